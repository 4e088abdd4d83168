/*
 * Shows one page of the site in an in-app web view with a title bar, swipe-to-refresh and a load
 * progress bar. It loads the URL from the "key_url" extra, or the site's home page when that URL
 * is missing or not on the own host. The web view client keeps navigation on the own host through
 * isOwnSite, while the chrome client drives the progress bar, placeholder and title as pages load.
 * A page can ask, through a fixed alert message, to launch a specific installed app. Leaving by
 * the back control or the system back key returns to MainActivity, starting it first when no
 * instance is registered.
 */
package com.pellarix.ui.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellarix.R;
import com.pellarix.ui.view.CustomWebView;
import com.pellarix.util.CheckUtils;
import com.pellarix.util.Logger;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class BrowserActivity extends BaseActivity implements View.OnClickListener {
    private TextView backView;
    private TextView titleView;
    private CustomWebView webView;
    private ViewGroup webContainer;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeContainer;
    private View placeholderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // The window gets a translucent pixel format and forced hardware acceleration before
        // setupViews builds and attaches the web view.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setupViews();
    }

    /**
     * Set up view controls and register some event listeners.
     */
    private void setupViews() {
        // Show back button.
        findViewById(R.id.view_back).setVisibility(View.VISIBLE);
        // Show Logo animator.
        findViewById(R.id.tv_logo).startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha));
        // Back to MainActivity.
        backView = findViewById(R.id.tv_back);
        backView.setOnClickListener(this);
        // Title Bar.
        titleView = findViewById(R.id.tv_title);
        // Web View.
        webView = new CustomWebView(this, null);
        webContainer = findViewById(R.id.web_view);
        webContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Web loading progress bar.
        progressBar = findViewById(R.id.progress_bar);
        // Placeholder view, hidden once the page has loaded.
        placeholderView = findViewById(R.id.view_placeholder);
        // Swipe refresh layout.
        swipeContainer = findViewById(R.id.swipe_container);
        // Set color scheme resource.
        swipeContainer.setColorSchemeResources(R.color.green_end, R.color.violet_end, R.color.main_end);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads the current URL and clears the spinner at once, so the
                // progress bar, not the swipe indicator, shows the reload's progress.
                webView.loadUrl(webView.getUrl());
                swipeContainer.setRefreshing(false);
            }
        });
        webView.setSwipeRefreshLayout(swipeContainer);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true on every path means the web view never follows a link by itself.
                // Only URLs that pass isOwnSite are loaded explicitly, and any other link,
                // including a null one, is dropped.
                if (url != null && isOwnSite(url)) {  // Only load pages of the own site.
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The outer field is named explicitly because the parameter webView shadows it, so
                // onPageLoaded reaches the CustomWebView the activity holds.
                BrowserActivity.this.webView.onPageLoaded();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only a progress of exactly 100 reveals the web content and hides the progress
                // bar and placeholder. Any lower value shows the bar at that value, e.g. 40 shows
                // it at 40.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    webContainer.setVisibility(View.VISIBLE);
                    placeholderView.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                titleView.setText(title);
                super.onReceivedTitle(webView, title);
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                // The alert message is compared to a fixed command, ignoring case. A match
                // launches the app of a fixed package instead of showing a dialog.
                if ("launch-taobao".equalsIgnoreCase(message)) {
                    try {
                        // The launch is tried only when CheckUtils reports the package installed.
                        // Any exception while starting it is logged under the activity's tag and
                        // not rethrown.
                        if (CheckUtils.isPackageInstalled("com.taobao.taobao")) {
                            startActivity(getPackageManager()
                                    .getLaunchIntentForPackage("com.taobao.taobao"));
                        }
                    } catch (Exception ex) {
                        Logger.logError(tag, ex);
                    }
                    // Cancelling the result and returning true marks the alert as handled, so no
                    // dialog appears and the page's alert call returns.
                    jsResult.cancel();
                    return true;
                } else {
                    return super.onJsAlert(webView, url, message, jsResult);
                }
            }
        });
        String url = getIntent().getStringExtra("key_url");  // Get URL from intent.
        // The fallback home URL is used when the extra is missing, empty or fails isOwnSite, so
        // this screen opens only pages of the own host.
        webView.loadUrl(TextUtils.isEmpty(url) || !isOwnSite(url) ? "https://m.app.example" : url);
        // Sync cookies.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
    }

    private static boolean isOwnSite(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && "m.app.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                // When no MainActivity instance is registered, one is started before this activity
                // finishes, so the user lands on the main screen instead of leaving the app.
                if (MainActivity.getInstance() == null) {
                    startActivity(new Intent(BrowserActivity.this, MainActivity.class));
                }
                finish();
                break;
            default:
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the back control's click handler also runs, applying
        // the same MainActivity check.
        backView.performClick();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
