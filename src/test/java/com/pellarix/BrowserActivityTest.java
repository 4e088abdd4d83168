/*
 * Robolectric tests of BrowserActivity, the screen that shows one page of the site. They cover
 * which start URLs it accepts, how its title, progress bar and placeholder follow the page, which
 * links it loads or drops, the launch alert and what Back does. Each test opens the activity with
 * the key_url extra and reads loads through the shadow of the system web view under the SDK one.
 * The pull and Back tests use MainActivityTest.pullDown and StartTest.launchMain. The last test
 * clears MainActivity's static field named instance by reflection, so it depends on that name.
 */
package com.pellarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellarix.ui.activity.BrowserActivity;
import com.pellarix.ui.activity.MainActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /** Opens the screen with the intent that MainActivity sends. */
    private static BrowserActivity open(String url) {
        // An explicit intent for BrowserActivity carrying the URL under key_url, the extra name
        // the activity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("key_url", url);
        // setup drives the activity through create, start and resume, so the layout exists and the
        // first load has been made before the test looks.
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    private static String loaded(BrowserActivity browser) {
        // The last URL handed to loadUrl; after a pull it names the current history entry, which
        // is how the pull test sees the reload.
        return shadowOf(StartTest.innerWebView(browser)).getLastLoadedUrl();
    }

    @Test
    public void opensOwnSitePagesFallsBackToHomeAndShowsTitleAndProgress() {
        BrowserActivity browser = open("https://m.app.example/youhuiquan/1");
        assertEquals("https://m.app.example/youhuiquan/1", loaded(browser));
        // Null, empty, a foreign host and a file URL all fall back to the site root. The file URL
        // shows that naming the host in the path is not enough.
        for (String url : new String[] {null, "", "https://other.example/", "file:///m.app.example/x"}) {
            assertEquals("https://m.app.example", loaded(open(url)));
        }
        // This screen shows its back control.
        assertEquals(View.VISIBLE, browser.findViewById(R.id.view_back).getVisibility());

        WebView inner = StartTest.innerWebView(browser);
        WebChromeClient chrome = shadowOf(inner).getWebChromeClient();
        // The page title from the chrome client is copied into tv_title.
        chrome.onReceivedTitle(inner, "Deals");
        assertEquals("Deals", ((TextView) browser.findViewById(R.id.tv_title)).getText().toString());
        ProgressBar bar = browser.findViewById(R.id.progress_bar);
        // At 30 the bar shows with progress 30; at 100 it hides, the placeholder goes and the web
        // view container is shown.
        chrome.onProgressChanged(inner, 30);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(30, bar.getProgress());
        chrome.onProgressChanged(inner, 100);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.view_placeholder).getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.web_view).getVisibility());
    }

    /**
     * pullDown needs real drawing, and so native graphics, for the spinner to finish and call the
     * refresh listener.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownSiteLinksLoadOthersAreDroppedAndPullReloads() {
        BrowserActivity browser = open("https://m.app.example/youhuiquan/1");
        WebView inner = StartTest.innerWebView(browser);
        ShadowWebView web = shadowOf(inner);
        // Returning true means the activity handled the link itself. A same-site link, even over
        // http, is loaded on this screen.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(inner, "http://m.app.example/youhuiquan/2"));
        assertEquals("http://m.app.example/youhuiquan/2", loaded(browser));
        // A foreign link is also reported handled but loads nothing, so the last loaded URL is
        // still page 2.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(inner, "https://other.example/"));
        assertEquals("http://m.app.example/youhuiquan/2", loaded(browser));

        // Completing the load hides the placeholder and shows the page before the pull, as the
        // first test shows.
        web.getWebChromeClient().onProgressChanged(inner, 100);
        // Gives the web view a current URL for the pull's reload to load.
        web.pushEntryToHistory("https://m.app.example/youhuiquan/3");
        // The logo's endless animation would keep the real drawing of the pull busy.
        browser.findViewById(R.id.tv_logo).clearAnimation();
        // The pull reloads the current entry, page 3, not the last URL passed to loadUrl.
        MainActivityTest.pullDown(browser);
        assertEquals("https://m.app.example/youhuiquan/3", loaded(browser));
    }

    /** Whether the alert was handled, and whether its result was cancelled. */
    private static boolean[] alert(BrowserActivity browser, String message) {
        // A JsResult with no receiver; its shadow only records whether it was confirmed or
        // cancelled.
        WebView inner = StartTest.innerWebView(browser);
        JsResult result = new JsResult(null);
        boolean handled = shadowOf(inner).getWebChromeClient().onJsAlert(inner, loaded(browser), message, result);
        return new boolean[] {handled, shadowOf(result).wasCancelled()};
    }

    @Test
    public void launchTaobaoAlertOpensTheAppWhenInstalledAndNeverShowsADialog() {
        // Without the target app installed, the launch alert is still handled and cancelled, so no
        // dialog appears and nothing starts.
        BrowserActivity browser = open("https://m.app.example/youhuiquan/1");
        assertTrue(alert(browser, "launch-taobao")[0]);
        assertTrue(alert(browser, "launch-taobao")[1]);
        assertNull(shadowOf(browser).getNextStartedActivity());

        // Installing the package alone gives it no launch intent. The MAIN/LAUNCHER filter on a
        // component lets a launcher lookup find its Home activity.
        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        shadowOf(browser.getPackageManager()).installPackage(taobao);
        ComponentName home = new ComponentName("com.taobao.taobao", "com.taobao.Home");
        shadowOf(browser.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(browser.getPackageManager()).addIntentFilterForActivity(home, launcher);
        // The message matches regardless of case: "Launch-Taobao" works like "launch-taobao".
        assertTrue(alert(browser, "Launch-Taobao")[1]);
        // Once installed, the alert starts that package's launcher activity.
        assertEquals(home, shadowOf(browser).getNextStartedActivity().getComponent());

        // Any other message is not handled and its result is not cancelled, leaving the default
        // alert path.
        assertFalse(alert(browser, "hello")[0]);
        assertFalse(alert(browser, "hello")[1]);
    }

    @Test
    public void backFinishesAndStartsMainOnlyWhenNoneRuns() throws Exception {
        // Runs MainActivity first so its static instance is set, as when the browser is opened
        // from it.
        StartTest.launchMain();
        BrowserActivity browser = open("https://m.app.example/youhuiquan/1");
        // The on-screen back control finishes the screen and, with MainActivity still recorded,
        // starts nothing.
        browser.findViewById(R.id.tv_back).performClick();
        assertTrue(browser.isFinishing());
        assertNull(shadowOf(browser).getNextStartedActivity());

        // As in a new process, where no MainActivity has run yet.
        Field instance = MainActivity.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        browser = open("https://m.app.example/youhuiquan/1");
        // Back now finishes the screen and also starts MainActivity, so the app is not left with
        // no screen.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }
}
