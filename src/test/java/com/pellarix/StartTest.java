package com.pellarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        return (MainActivity) Robolectric.buildActivity(launcher.asSubclass(MainActivity.class), intent)
                .setup().get();
    }

    @Test
    public void launcherOpensMainWithTheSiteCacheFirst() throws Exception {
        MainActivity main = launchMain();
        assertTrue(RuntimeEnvironment.getApplication() instanceof CouponApplication);
        assertSame(main, MainActivity.getInstance());
        ViewGroup container = main.findViewById(R.id.web_view);
        CustomWebView webView = (CustomWebView) container.getChildAt(0);
        assertEquals("https://m.app.example", shadowOf((android.webkit.WebView) webView.getView())
                .getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    }
}
