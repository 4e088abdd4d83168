/*
 * Helpers shared by the Robolectric tests, plus one test of a cold start. launchMain asks the
 * package manager for the app's launch intent, loads the class it names and drives that activity
 * to resumed, as the system would. webView takes child 0 of the R.id.web_view container as the
 * CustomWebView. innerWebView reaches the android.webkit.WebView under it, whose shadow records
 * loads and clients.
 */
package com.pellarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.pellarix.config.CouponApplication;
import com.pellarix.ui.activity.MainActivity;
import com.pellarix.ui.view.CustomWebView;
import com.tencent.smtt.sdk.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the launcher activity that the manifest names, as Android does. */
    static MainActivity launchMain() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pellarix");
        // asSubclass throws a ClassCastException if the manifest's launcher is not a MainActivity.
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        return (MainActivity) Robolectric.buildActivity(launcher.asSubclass(MainActivity.class), intent)
                .setup().get();
    }

    static CustomWebView webView(Activity activity) {
        // R.id.web_view is a container; the web view itself is its first child.
        return (CustomWebView) ((ViewGroup) activity.findViewById(R.id.web_view)).getChildAt(0);
    }

    /** The system web view inside the app's tbssdk web view, which Robolectric shadows. */
    static android.webkit.WebView innerWebView(Activity activity) {
        return (android.webkit.WebView) webView(activity).getView();
    }

    @Test
    public void launcherOpensMainWithTheSiteCacheFirst() throws Exception {
        MainActivity main = launchMain();
        assertTrue(RuntimeEnvironment.getApplication() instanceof CouponApplication);
        // Launching also records this activity as MainActivity's static instance.
        assertSame(main, MainActivity.getInstance());
        // A cold start loads the site root in cache-first mode; MainActivityTest shows the first
        // full load switching this to LOAD_DEFAULT.
        assertEquals("https://m.app.example", shadowOf(innerWebView(main)).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView(main).getSettings().getCacheMode());
    }
}
