/*
 * Builds and caches the activity's two screens. The splash screen is a container holding a plain
 * WebView that loads the controller's splash location; the main screen is a container holding a
 * WebView configured by WebViewFactory. Layout ids are looked up by name in the resourceIds bundle
 * filled by the constructor. getSplashView and getMainView create their view on the first call and
 * reuse it afterwards, and getWebView goes through getMainView so the main WebView exists before
 * it is returned.
 */
package net.tellalix.sdklite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class ViewFactory {

	private MhafController controller = null;
	public Bundle resourceIds = new Bundle();

	private ViewGroup splashView = null;
	private ViewGroup mainView = null;
	private WebView webView = null;

	public ViewFactory(MhafController controller) {

		Log.d("MHAFViewFactory", "constructor");

		// Must be assigned before loadResources runs, because the logging in registerResource
		// calls controller.getActivity().
		this.controller = controller;

		loadResources();

	}

	/**
	 * Initialize Resource Ids
	 */
	private void registerResource(String resourceType, int id) {

		Log.d("MHAFViewFactory", "initializeResource packageName=" + controller.getActivity().getPackageName() + " resource=" + resourceType
				+ " id=" + id);

		// Bundle.getInt yields 0 for a name never put here, and 0 is never a valid resource id, so
		// every layout read below must first be registered in loadResources.
		resourceIds.putInt(resourceType, id);
	}

	private void loadResources() {

		Log.d("MHAFViewFactory", "Initializing local resources ....");

		registerResource("aml_activity_relative", LayoutIds.aml_activity_relative);
		registerResource("aml_webview", LayoutIds.aml_webview);

		Log.d("MHAFViewFactory", "Initializing local resources done.");

	}

	public View getSplashView() {

		return (splashView == null) ? createSplashView() : splashView;

	}

	public View getMainView() {

		return (mainView == null) ? createMainView() : mainView;

	}

	public WebView getWebView() {

		getMainView();
		return webView;

	}

	@SuppressLint("SetJavaScriptEnabled")
	public ViewGroup createSplashView() {

		Log.d("MHAFViewFactory", "createSplashView inflate aml_activity_relative");

		LayoutInflater inflater = (LayoutInflater) controller.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		splashView = (ViewGroup) inflater.inflate(resourceIds.getInt("aml_activity_relative"), null);

		Log.d("MHAFViewFactory", "createSplashView inflate aml_webview");
		// This local WebView is separate from the webView field, so getWebView never returns it;
		// it gets none of WebViewFactory's settings or script bridge.
		WebView webView = (WebView) inflater.inflate(resourceIds.getInt("aml_webview"), null);

		String splashImageLocation = controller.getSplashScreenLocation();

		Log.d("MHAFViewFactory", "createSplashView + splashScreenImageLocation=" + splashImageLocation);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.loadUrl(splashImageLocation);

		// Index 0 makes the WebView the first child, drawn beneath any children the inflated
		// layout already declares.
		splashView.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return splashView;

	}

	public ViewGroup createMainView() {

		Log.d("MHAFViewFactory", "createMainView inflate using layout " + "aml_activity_relative");

		LayoutInflater inflater = (LayoutInflater) controller.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Calling createMainView directly replaces mainView and webView with new instances instead
		// of reusing the cached ones.
		mainView = (ViewGroup) inflater.inflate(resourceIds.getInt("aml_activity_relative"), null);

		Log.d("MHAFViewFactory", "createMainView inflate aml_webview");

		webView = WebViewFactory.createWebView(resourceIds.getInt("aml_webview"), controller);

		webView.setVerticalScrollBarEnabled(false);

		mainView.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return mainView;

	}

}
