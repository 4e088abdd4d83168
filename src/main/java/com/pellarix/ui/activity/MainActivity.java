/*
 * Hosts the app's main web view on the site's home page. It adds swipe-to-refresh, a load progress
 * bar, horizontal swipe gestures for going back and forward in history, a double back press to
 * exit, and an update check at startup. Links under the /youhuiquan/ path are handed to
 * BrowserActivity through the "key_url" extra, and other links stay on the own host. The first
 * page is read from cache and then reloaded once with default caching. The activity keeps itself
 * in a static field so BrowserActivity can tell whether it still exists.
 */
package com.pellarix.ui.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pellarix.R;
import com.pellarix.bean.Update;
import com.pellarix.config.CouponApplication;
import com.pellarix.ui.view.CustomWebView;
import com.pellarix.ui.view.IconFontTextView;
import com.pellarix.util.DisplayUtils;
import com.pellarix.util.ToastHelper;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends BaseActivity {
    /**
     * Set in setupViews and cleared in onDestroy only while it still points to this activity, so
     * destroying an older instance does not clear a newer one.
     */
    private static MainActivity instance;
    /**
     * Both distances are converted from dp to pixels once, when the class loads, through the
     * application context. 200 dp is the swipe length that triggers navigation, and 5 dp is the
     * drag needed before an arrow appears.
     */
    private static final float swipeThreshold = DisplayUtils.dpToPx(CouponApplication.getContext(), 200.0F);
    private static final float minSlideDistance = DisplayUtils.dpToPx(CouponApplication.getContext(), 5.0F);
    private CustomWebView webView;
    private ViewGroup webContainer;
    private ProgressBar progressBar;
    private IconFontTextView backButton;
    private IconFontTextView forwardButton;
    private SwipeRefreshLayout swipeContainer;
    private View titleBar;
    private View placeholderView;
    /**
     * Coordinates of the last ACTION_DOWN on the web view, the origin for every move and up
     * calculation.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Time in ms of the last back press that showed the exit toast. The starting value of 0 makes
     * the first press always show it.
     */
    private long lastBackPressTime = 0;
    /**
     * True until a page first reaches 100% progress. It controls the cache switch and the title
     * bar during loading.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the activity's views are
        // created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setupViews();
        checkUpdate();
    }

    /**
     * Set up view controls and register some event listeners.
     */
    private void setupViews() {
        instance = this;
        webView = new CustomWebView(this, null);
        // The first load serves cached content when there is any and falls back to the network
        // otherwise. onProgressChanged switches this back to the default mode.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webContainer = findViewById(R.id.web_view);
        webContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = findViewById(R.id.progress_bar);
        backButton = findViewById(R.id.tv_go_back);
        forwardButton = findViewById(R.id.tv_go_ahead);
        titleBar = findViewById(R.id.view_title_bar);
        placeholderView = findViewById(R.id.view_placeholder);
        // Center the title.
        ((TextView) findViewById(R.id.tv_title)).setGravity(Gravity.CENTER);
        // Logo animation.
        findViewById(R.id.tv_logo).startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha));
        // Swipe refresh layout.
        swipeContainer = findViewById(R.id.swipe_container);
        // Set color scheme resource.
        swipeContainer.setColorSchemeResources(R.color.green_end, R.color.violet_end, R.color.main_end);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.loadUrl(webView.getUrl());
                swipeContainer.setRefreshing(false);
            }
        });
        webView.setSwipeRefreshLayout(swipeContainer);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url != null) {
                    String httpsUrl = url.replace("http://", "https://");
                    if (httpsUrl.startsWith("https://m.app.example/youhuiquan/")) {
                        startActivity(new Intent(MainActivity.this, BrowserActivity.class)
                                .putExtra("key_url", url));
                    } else if (isOwnSite(url)) {  // Only load pages of the own site.
                        webView.loadUrl(url);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest,
                                        WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                // On a load error the title bar is shown again, whatever the loading state.
                titleBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                MainActivity.this.webView.onPageLoaded();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    webContainer.setVisibility(View.VISIBLE);
                    placeholderView.setVisibility(View.GONE);
                    titleBar.setVisibility(View.GONE);
                    // The first time a page completes, the cache mode is set to LOAD_DEFAULT and
                    // the current URL is reloaded, so content first shown from cache is replaced
                    // by a normal load. firstLoad is cleared first so the reload's own completion
                    // does not repeat this.
                    if (firstLoad) {
                        firstLoad = false;
                        // Switch to the default cache mode after the first load and reload the page.
                        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        webView.loadUrl(webView.getUrl());
                    }
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                    // While a page loads, the title bar stays visible only during the first load;
                    // later loads hide it.
                    titleBar.setVisibility(firstLoad ? View.VISIBLE : View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.loadUrl("https://m.app.example");
        // Sync cookies.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Check update version.
     */
    public void checkUpdate() {
        // The library requests the version URL and calls back with the response body. Returning
        // null from onRequestVersionSuccess gives it no UIData to show.
        AllenVersionChecker.getInstance().requestVersion()
                .setRequestUrl("https://m.app.example/api/check-update")
                .request(new RequestVersionListener() {
                    @Override
                    public UIData onRequestVersionSuccess(String result) {
                        Update update;
                        try {
                            // A body that is not valid JSON for Update counts as no update. Only
                            // JsonParseException is caught here.
                            update = new Gson().fromJson(result, Update.class);
                        } catch (JsonParseException e) {
                            return null;
                        }
                        // An update dialog is built only when the fetched version code is strictly
                        // greater than the installed one, e.g. 12 against 11. An equal or lower
                        // code, or a null result from an empty body, returns null.
                        if (update != null && update.getVersionCode() > CouponApplication.getVersionCode()) {
                            return UIData.create().setDownloadUrl(update.getUrl())
                                    .setTitle(getResources().getString(R.string.update_title))
                                    .setContent("发现新版本：" + update.getVersionName() + "\n更新日志：\n" +
                                            update.getContent());
                        }
                        return null;
                    }

                    // Request failures are ignored, so startup goes on with no message.
                    @Override
                    public void onRequestVersionFailure(String message) {
                    }
                })
                .executeMission(this);
    }

    /**
     * Returns the live MainActivity, or null after it is destroyed. BrowserActivity uses the null
     * case to start it again.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Same test as in BrowserActivity: the scheme must be http or https and the host
     * m.app.example, compared ignoring case.
     */
    private static boolean isOwnSite(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && "m.app.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        /*
         * 1. Slide right to go back.
         * 2. Slide left to go forward.
         */
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN://Finger touched Web View.
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL://Finger left Web View.
                        float upX = event.getX();
                        // Navigation needs a net horizontal movement greater than swipeThreshold
                        // between down and up. A rightward swipe goes back and a leftward one goes
                        // forward, each only when history allows it. For example, a 250 dp drag to
                        // the right calls goBack, while a 150 dp drag does nothing. Cancel is
                        // handled like up.
                        if (upX > touchDownX && webView.canGoBack() &&
                                (upX - touchDownX > swipeThreshold)) {
                            webView.goBack();
                        } else if (upX < touchDownX && webView.canGoForward() &&
                                (touchDownX - upX > swipeThreshold)) {
                            webView.goForward();
                        }
                        // Both arrows are hidden at the end of every gesture, whether or not it
                        // navigated.
                        backButton.setVisibility(View.GONE);
                        forwardButton.setVisibility(View.GONE);
                        break;
                    case MotionEvent.ACTION_MOVE://Finger moving in Web View.
                        float offsetXOnMove = event.getX() - touchDownX;
                        float offsetYOnMove = event.getY() - touchDownY;
                        float absXMove = Math.abs(offsetXOnMove);
                        float absYMove = Math.abs(offsetYOnMove);
                        float maxScale = 2.5F;
                        // The arrows react only when the drag is more horizontal than vertical.
                        // setScaleX and setScaleY need API 11, hence the version check.
                        if (absXMove > absYMove &&  // Horizontal dragging.
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            if (offsetXOnMove > minSlideDistance) {
                                // The scale grows with the drag length relative to swipeThreshold,
                                // starting from 0.5. A 100 dp drag gives 100/200 + 0.5 = 1.0, and
                                // the 2.5 cap is reached at 400 dp.
                                float scale = absXMove / swipeThreshold + 0.5F;
                                if (scale > maxScale) {
                                    scale = maxScale;
                                }
                                if (webView.canGoBack()) {
                                    backButton.setVisibility(View.VISIBLE);
                                    backButton.setScaleX(scale);
                                    backButton.setScaleY(scale);
                                } else {
                                    backButton.setVisibility(View.GONE);
                                }
                            }
                            // Leftward drags test the absolute offset against minSlideDistance,
                            // mirroring the rightward test on the signed offset.
                            if (offsetXOnMove < 0 && absXMove > minSlideDistance) {
                                float scale = absXMove / swipeThreshold + 0.5F;
                                if (scale > maxScale) {
                                    scale = maxScale;
                                }
                                if (webView.canGoForward()) {
                                    forwardButton.setVisibility(View.VISIBLE);
                                    forwardButton.setScaleX(scale);
                                    forwardButton.setScaleY(scale);
                                } else {
                                    forwardButton.setVisibility(View.GONE);
                                }
                            }
                        }
                        break;
                    default:
                        return false;
                }
                // Returning false leaves every event to the web view's own handling, so scrolling
                // and taps on links still work.
                return false;
            }
        });
        return super.dispatchTouchEvent(event);
    }

    /**
     * Press back twice to exit.
     */
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Presses less than 2000 ms apart exit the app. A press at t shows the toast and one at
        // t+1500 exits, but one at t+2500 shows the toast again and restarts the window.
        if ((currentTime - lastBackPressTime) >= 2000) {
            ToastHelper.showMessage(this, R.string.press_to_exit);
            lastBackPressTime = currentTime;
        } else {
            // MobclickAgent is told the process is ending before the activity finishes and the
            // process is killed.
            MobclickAgent.onKillProcess(this);
            finish();
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        if (webView != null) {
            // Destroying the web view releases it together with the activity, after the static
            // reference is handled above.
            webView.destroy();
        }
        super.onDestroy();
    }
}
