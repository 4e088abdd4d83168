/*
 * Static checks used to gate behaviour: whether a URL points to a login or register page, and
 * whether another app is installed.
 */
package com.pellarix.util;

import android.content.pm.PackageInfo;

import com.pellarix.config.CouponApplication;

public class CheckUtils {

	/**
	 * 是否登录或者注册页面
	 * @param url String
	 * @return 是否登录或者注册页面
	 */
	public static boolean isNotAuthPage(String url) {
		// Null gives false. The match is a substring test anywhere in the URL, so
		// "x/login.html?a=1" is treated as an auth page.
		return url != null && !(url.contains("login.html") || url.contains("register.html"));
	}

	/**
	 * 是否安装了指定应用
	 * @param packageName 应用包名(e.g. com.taobao.taobao)
	 * @return 是否安装
	 */
	public static boolean isPackageInstalled(String packageName) {
		if (packageName == null || packageName.isEmpty()) {
			return false;
		}

		PackageInfo packageInfo = null;

		try {
			// getPackageInfo throws for a package that is not installed; the exception is caught,
			// logged and turned into false.
			packageInfo = CouponApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			Logger.logError(CheckUtils.class.getSimpleName(), e);
		}

		return packageInfo != null;
	}
}
