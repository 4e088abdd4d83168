/*
 * Robolectric tests of MainActivity, the launcher screen that holds the site in a CustomWebView
 * under a SwipeRefreshLayout. setUp launches it as the launcher would. It keeps the inner system
 * web view, its shadow and the chrome client, which the tests call directly to imitate progress,
 * link clicks, load errors and touches. The tests cover the progress bar and the single reload
 * after the first full load, where links go, the title bar on errors, pull to refresh, sideways
 * drags that go back or forward, and pressing Back twice to exit. pullDown and request are also
 * used by BrowserActivityTest.
 */
package com.pellarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellarix.ui.activity.BrowserActivity;
import com.pellarix.ui.activity.MainActivity;
import com.tencent.smtt.sdk.WebSettings;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * All four fields are filled again by setUp before every test, so no test sees another's
     * activity.
     */
    private MainActivity main;
    private WebView inner;
    private ShadowWebView web;
    private WebChromeClient chrome;

    @Before
    public void setUp() throws Exception {
        main = StartTest.launchMain();
        inner = StartTest.innerWebView(main);
        web = shadowOf(inner);
        chrome = web.getWebChromeClient();
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void progressShowsTheBarAndTheFirstCompleteLoadReloadsOnce() {
        ProgressBar bar = main.findViewById(R.id.progress_bar);
        // Progress 40 shows the bar at 40, and the title bar stays visible while the page loads.
        chrome.onProgressChanged(inner, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, visibility(R.id.view_title_bar));

        // Gives the page a current URL, /a, for the reload that the first completion makes.
        web.pushEntryToHistory("https://m.app.example/a");
        // The first full load hides the bar, the placeholder and the title bar and shows the page.
        // It switches the cache mode from cache first to LOAD_DEFAULT and reloads the page, so the
        // last load is /a.
        chrome.onProgressChanged(inner, 100);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, visibility(R.id.view_placeholder));
        assertEquals(View.GONE, visibility(R.id.view_title_bar));
        assertEquals(View.VISIBLE, visibility(R.id.web_view));
        assertEquals(WebSettings.LOAD_DEFAULT, StartTest.webView(main).getSettings().getCacheMode());
        assertEquals("https://m.app.example/a", web.getLastLoadedUrl());

        // A later load stays silent. The title bar stays hidden at 60, and completing again does
        // not reload /b, so the last load is still /a.
        web.pushEntryToHistory("https://m.app.example/b");
        chrome.onProgressChanged(inner, 60);
        assertEquals(View.GONE, visibility(R.id.view_title_bar));
        chrome.onProgressChanged(inner, 100);
        assertEquals("https://m.app.example/a", web.getLastLoadedUrl());
    }

    @Test
    public void couponLinksOpenBrowserOtherSiteLinksLoadAndForeignOnesAreDropped() {
        WebViewClient client = web.getWebViewClient();
        // A youhuiquan path on the site's host is handed to BrowserActivity under key_url instead
        // of being loaded here.
        assertTrue(client.shouldOverrideUrlLoading(inner, "http://m.app.example/youhuiquan/7"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://m.app.example/youhuiquan/7", started.getStringExtra("key_url"));

        // The host is matched regardless of case. Other site pages load in place with the URL
        // unchanged.
        assertTrue(client.shouldOverrideUrlLoading(inner, "https://M.App.Example/list"));
        assertEquals("https://M.App.Example/list", web.getLastLoadedUrl());
        // A foreign host with the same path, and an ftp URL on the site's host, are both dropped
        // while still reported handled.
        assertTrue(client.shouldOverrideUrlLoading(inner, "https://other.example/youhuiquan/1"));
        assertTrue(client.shouldOverrideUrlLoading(inner, "ftp://m.app.example/list"));
        // Neither dropped link loaded a page or started an activity.
        assertEquals("https://M.App.Example/list", web.getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loadErrorShowsTheTitleBar() {
        // Completing the load first hides the title bar, so the error is what brings it back.
        chrome.onProgressChanged(inner, 100);
        // A main-frame GET that failed on a host lookup.
        web.getWebViewClient().onReceivedError(inner, request("https://m.app.example"),
                new WebResourceError() {
                    public int getErrorCode() {
                        return WebViewClient.ERROR_HOST_LOOKUP;
                    }

                    public CharSequence getDescription() {
                        return "net::ERR_NAME_NOT_RESOLVED";
                    }
                });
        // A load error brings the title bar back.
        assertEquals(View.VISIBLE, visibility(R.id.view_title_bar));
    }

    /**
     * Pulls the page down from its top. The spinner calls the refresh listener when its animation
     * ends, which needs real drawing (and the test's native graphics mode).
     */
    static void pullDown(Activity activity) {
        // This switch is global to Robolectric, so the finally block turns it off again for the
        // tests that follow.
        ShadowView.setUseRealDrawTraversals(true);
        try {
            // Every event is at x 160. Down at y 100, a short move to 150 starts the drag, the
            // move to 400 pulls 300 px down, and up at 400 releases.
            for (float[] step : new float[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 150},
                    {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
                // obtain takes down time, event time, action, x, y and meta state; the action is
                // stored as a float in the step table and cast back.
                activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) step[0], 160, step[1], 0));
            }
            // Runs a second of looper time so the spinner's animation ends and the refresh
            // listener runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullAtThePageTopReloadsAndStopsTheSpinner() {
        // The first completion makes its own reload, so it is done before the pull's reload is
        // checked.
        chrome.onProgressChanged(inner, 100);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        // At offset 80 the layout reports the page as scrollable and holds the pull back; at 0 it
        // lets the pull start.
        inner.scrollTo(0, 80);
        assertTrue(swipe.canChildScrollUp());
        inner.scrollTo(0, 0);
        assertFalse(swipe.canChildScrollUp());

        web.pushEntryToHistory("https://m.app.example/r");
        // The pull reloads the current entry /r, and the spinner is off again once the pull is
        // over.
        pullDown(main);
        assertEquals("https://m.app.example/r", web.getLastLoadedUrl());
        assertFalse(swipe.isRefreshing());

        // A spinner that is still on is turned off when the page finishes loading.
        swipe.setRefreshing(true);
        web.getWebViewClient().onPageFinished(inner, "https://m.app.example/r");
        assertFalse(swipe.isRefreshing());
    }

    /** Through the activity, which sets the swipe listener, then on to the web view's listener. */
    private void touch(int action, float x) {
        // The y position is always 200; only the action and x vary.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 200, 0);
        main.dispatchTouchEvent(event);
        // Robolectric's web view has no size, so no touch reaches it: hand it on as it would.
        shadowOf(inner).getOnTouchListener().onTouch(inner, event);
    }

    @Test
    public void horizontalDragsShowTheIconsAndLongOnesNavigate() {
        // The drags need the first load complete so the page is showing.
        chrome.onProgressChanged(inner, 100);
        View back = main.findViewById(R.id.tv_go_back);
        View ahead = main.findViewById(R.id.tv_go_ahead);
        // Three entries and one goBack leave the page on /2, so both back and forward are
        // possible.
        web.pushEntryToHistory("https://m.app.example/1");
        web.pushEntryToHistory("https://m.app.example/2");
        web.pushEntryToHistory("https://m.app.example/3");
        inner.goBack();

        // A 100 px drag to the right shows the back icon at scale 1.0.
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_MOVE, 110);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(1.0F, back.getScaleX(), 0.01F);
        // A 590 px drag grows the icon to 2.5.
        touch(MotionEvent.ACTION_MOVE, 600);
        assertEquals(2.5F, back.getScaleY(), 0.01F);
        // Releasing 150 px right of the start hides the icon and goes back once.
        touch(MotionEvent.ACTION_UP, 160);
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(1, web.getGoBackInvocations());

        // A 100 px drag to the left shows the forward icon, and the back icon stays hidden.
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_MOVE, 200);
        assertEquals(View.VISIBLE, ahead.getVisibility());
        assertEquals(View.GONE, back.getVisibility());
        // Releasing 260 px left of the start hides the icon and goes forward once.
        touch(MotionEvent.ACTION_UP, 40);
        assertEquals(View.GONE, ahead.getVisibility());
        assertEquals(1, web.getGoForwardInvocations());

        // At the end of the history there is nothing to go forward to.
        touch(MotionEvent.ACTION_DOWN, 300);
        // Back on the last entry after going forward, a left drag shows no icon; CANCEL ends the
        // gesture.
        touch(MotionEvent.ACTION_MOVE, 200);
        assertEquals(View.GONE, ahead.getVisibility());
        touch(MotionEvent.ACTION_CANCEL, 200);

        // A down and an up 250 px apart with no move in between still goes back, so the distance
        // at release decides.
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_UP, 260);
        assertEquals(2, web.getGoBackInvocations());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        // The first Back shows press_to_exit in the toast's custom message view and keeps the
        // screen open.
        main.onBackPressed();
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(main.getString(R.string.press_to_exit), message.getText().toString());
        assertFalse(main.isFinishing());

        // After more than two seconds, Back counts as a first press again: one more toast and
        // still no exit.
        Thread.sleep(2100);
        int shown = ShadowToast.shownToastCount();
        main.onBackPressed();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());

        // A second Back inside the window finishes the screen and kills the app's own process.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * A main-frame GET with no gesture, redirect or headers, enough for onReceivedError.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
