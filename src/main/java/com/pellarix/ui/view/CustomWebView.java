/*
 * Shows the site's pages and can be linked to a SwipeRefreshLayout. Once linked, a pull starts
 * only while the page is at its top, and a finished page load turns the spinner off.
 */
package com.pellarix.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.smtt.sdk.WebView;

public class CustomWebView extends WebView {

	private SwipeRefreshLayout swipeRefreshLayout;

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The pages' scripts, their alerts among them, need JavaScript.
		getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * The layout's only child is the web view's container, which can't tell whether the page is
	 * scrolled, so the pull gesture is allowed only while the page is at its top.
	 * @param layout SwipeRefreshLayout
	 */
	public void setSwipeRefreshLayout(SwipeRefreshLayout layout) {
		swipeRefreshLayout = layout;
		layout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
			@Override
			public boolean canChildScrollUp(SwipeRefreshLayout parent, @Nullable View child) {
				// A positive page offset, such as 80 after scrollTo(0, 80), counts as scrollable,
				// so the layout leaves the drag to the page.
				return getWebScrollY() > 0;
			}
		});
	}

	/**
	 * Ends a refresh that is still showing.
	 */
	public void onPageLoaded() {
		// Does nothing before a layout is linked or when no refresh is showing.
		if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}
}
