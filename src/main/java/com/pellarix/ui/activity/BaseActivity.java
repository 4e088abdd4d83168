/*
 * Gives each subclass a log tag set to its runtime class's simple name.
 */
package com.pellarix.ui.activity;

import android.app.Activity;

public class BaseActivity extends Activity {
    protected final String tag = getClass().getSimpleName();
}
