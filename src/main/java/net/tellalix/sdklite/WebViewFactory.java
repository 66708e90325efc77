/*
 * Creates and configures the main WebView. It inflates the view, attaches a ScriptApi bridge, and
 * enables JavaScript, DOM storage, file access and the app cache. It extends the user agent with
 * app and OS details and picks a cache mode from network availability at creation time. Every
 * input comes from the passed controller and its activity.
 */
package net.tellalix.sdklite;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Build.VERSION;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewFactory {

	private static String logTag = "MHAFWebViewFactory";

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static WebView createWebView(int layoutId, MhafController controller) {

		Log.v(logTag, "createNewWebView...");

		LayoutInflater inflater = (LayoutInflater) controller.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		WebView webView = (WebView) inflater.inflate(layoutId, null);

		addJavascriptBridge(webView, controller);

		// setWebContentsDebuggingEnabled is static and applies to every WebView in the process,
		// not just this one; it needs API 19, hence the version check.
		if (VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& controller.getActivity().getEnvironment() != Environment.PROD) {
			Log.v(logTag, "createNewWebView WebView.setWebContentsDebuggingEnabled(true) you can use chrome://inspect ");
			WebView.setWebContentsDebuggingEnabled(true);
		}

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());

		// Read before any change, so the suffix is added to the platform default agent.
		String userAgent = webSettings.getUserAgentString();

		Activity activity = controller.getActivity();
		Context context = activity.getApplicationContext();
		String packagename = context.getPackageName();

		// These fallbacks are kept when the package lookup throws, giving version=nan/0; if only
		// the second lookup fails, the version name already read is kept and the build stays 0.
		String app_version = "nan";
		int app_build = 0;

		try {

			app_version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			app_build = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;

		} catch (Exception e) {

			Log.e(logTag, "createNewWebView exception while getting app_version and app_build" + e.getMessage());

		}

		// We append some things to the original useragent

		userAgent += "; mvolvehybrid; appid=" + packagename + ";version=" + app_version + "/" + app_build + ";os=Android/" + VERSION.RELEASE
				+ "/" + VERSION.SDK_INT;

		// Example: with package com.example.app, versionName 1.2 and versionCode 12, the default
		// agent gains the marker, then appid=com.example.app;version=1.2/12;os=Android/ followed
		// by the OS release and SDK level.
		webView.getSettings().setUserAgentString(userAgent);

		Log.v(logTag, "createNewWebView userAgent=" + userAgent);

		webView.setWebViewClient(new DefWebViewClient(controller));

		webSettings.setDomStorageEnabled(true);
		String appCachePath = context.getCacheDir().getAbsolutePath();
		Log.i(logTag, "Using cache dir: " + appCachePath);
		webSettings.setAppCachePath(appCachePath);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);

		// if network is available use default or else use cache (only)
		if (!controller.isNetworkAvailable()) {

			Log.d(logTag, "createNewWebView no network available use setting LOAD_CACHE_ONLY ...");

			// The cache mode is fixed when the WebView is created; nothing here checks
			// connectivity again.
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);

		} else {

			Log.d(logTag, "createNewWebView network available use setting setting  LOAD_DEFAULT");

			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}

		return webView;

	}

	@SuppressLint("addJavascriptInterface")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void addJavascriptBridge(WebView webView, MhafController controller) {

		Log.d(logTag, "createNewWebView is adding JS interface mhafScriptAPi");

		ScriptApi scriptApi = new ScriptApi(controller);

		// Page scripts reach this ScriptApi instance as the global mhafScriptAPI; each WebView
		// gets its own new instance.
		webView.addJavascriptInterface(scriptApi, "mhafScriptAPI");

	}

}
