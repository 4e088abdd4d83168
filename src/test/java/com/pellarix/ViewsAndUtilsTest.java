/*
 * Checks small helpers through the screens that use them. It covers the icon font of
 * IconFontTextView, the status-bar spacing in MainActivity's layout, ToastHelper's reuse of its
 * toast view, CheckUtils and DisplayUtils.
 */
package com.pellarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellarix.ui.activity.MainActivity;
import com.pellarix.ui.view.IconFontTextView;
import com.pellarix.util.CheckUtils;
import com.pellarix.util.DisplayUtils;
import com.pellarix.util.ToastHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndUtilsTest {

    @Test
    public void iconFontStatusBarViewsAndToastAsTheScreensUseThem() throws Exception {
        MainActivity main = StartTest.launchMain();
        IconFontTextView icon = main.findViewById(R.id.tv_go_back);
        // The icon view uses the iconfont.ttf asset.
        assertEquals(Typeface.createFromAsset(main.getAssets(), "fonts/iconfont.ttf"), icon.getTypeface());

        // The status bar height is read from the platform's status_bar_height dimen by name, and
        // must be positive for the checks below to mean anything.
        int statusBar = main.getResources().getDimensionPixelSize(
                main.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(statusBar > 0);
        // The spacer is the first child of the placeholder's grandparent; it and the title bar's
        // top padding both match the status bar.
        View spacer = ((ViewGroup) main.findViewById(R.id.view_placeholder).getParent().getParent()).getChildAt(0);
        assertEquals(statusBar, spacer.getHeight());
        assertEquals(statusBar, main.findViewById(R.id.view_title_bar).getPaddingTop());

        // Showing the same text twice reuses the message view; a different text gets a new one.
        ToastHelper.showMessage(main, "A");
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals("A", message.getText().toString());
        ToastHelper.showMessage(main, "A");
        assertSame(message, ShadowToast.getLatestToast().getView().findViewById(R.id.message));
        ToastHelper.showMessage(main, "B");
        assertNotSame(message, ShadowToast.getLatestToast().getView().findViewById(R.id.message));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void utilCalls() {
        // Login and register pages, even with a query, count as auth pages, and so does null.
        assertFalse(CheckUtils.isNotAuthPage("https://m.app.example/login.html"));
        assertFalse(CheckUtils.isNotAuthPage("https://m.app.example/register.html?from=x"));
        assertFalse(CheckUtils.isNotAuthPage(null));
        assertTrue(CheckUtils.isNotAuthPage("https://m.app.example/youhuiquan/1"));

        // The app's own package is installed; another package, an empty name and null are not.
        assertTrue(CheckUtils.isPackageInstalled("com.pellarix"));
        assertFalse(CheckUtils.isPackageInstalled("com.taobao.taobao"));
        assertFalse(CheckUtils.isPackageInstalled(""));
        assertFalse(CheckUtils.isPackageInstalled(null));

        assertEquals(200, DisplayUtils.dpToPx(RuntimeEnvironment.getApplication(), 100));
    }
}
