/*
 * Abstract activity base that hands its lifecycle, key, menu and new-intent callbacks to a single
 * MhafController. It also supplies defaults the controller can query: environment, per-environment
 * config URLs, splash and soft-exit timings, and offline, cache, fullscreen and debug flags. Each
 * lifecycle override calls the superclass first and then the controller. Subclasses override only
 * the hooks they need, but the four config URL getters throw unless overridden.
 */
package net.tellalix.sdklite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

public abstract class BaseHybridActivity extends Activity {

	private String logTag = "MHAFActivity";

	private MhafController controller = null;

	private final int splashWaitTimeMs = 500;

	private final int splashTimeoutMs = 20000;

	/**
	 * 1800000 ms is 30 minutes; the splash timeout above is 20000 ms (20 seconds), and the splash
	 * wait is 500 ms.
	 */
	private final int softExitTimeoutMs = 1800000;

	public String getStoreRegistrationIdUrl(final String registrationId) {
		return "";
	}

	/**
	 * WebViewFactory enables WebView contents debugging for any environment other than PROD, so a
	 * subclass that keeps this DEV default gets debugging on API 19 and later.
	 */
	public Environment getEnvironment() {

		Log.w(logTag, "default getYNENV() returns default DEV");

		return Environment.DEV;

	};

	public void pushAction(Bundle extras) {

		getController().pushAction(extras);

	}

	boolean shouldOverrideUrl(WebView webView, String url) {

		return getController().shouldOverrideUrlLoading(webView, url);

	}

	/**
	 * Each of these four getters throws SdkLiteException by default, so any call to one that the
	 * subclass has not overridden fails.
	 */
	public String getDevConfigUrl() throws SdkLiteException {

		throw new SdkLiteException("virtual getDevConfigUrl() call should not happen!");

	}

	public String getTestConfigUrl() throws SdkLiteException {

		throw new SdkLiteException("virtual getTestConfigUrl() call should not happen!");

	}

	public String getStagingConfigUrl() throws SdkLiteException {

		throw new SdkLiteException("virtual getStagingConfigUrl() call should not happen!");

	}

	public String getProdConfigUrl() throws SdkLiteException {

		throw new SdkLiteException("virtual getProdConfigUrl() call should not happen!");

	}

	public boolean isActionBarVisible() {

		return true;

	};

	public boolean getDisplaySplashScreen() {

		Log.v(logTag, "default getDisplaySplashScreen() default return false");

		return false;

	};

	public boolean isCacheEnabled() {

		return true;

	};

	public int getSplashScreenTimeoutInMilliSeconds() {

		Log.v(logTag, "default getSplashScreenTimeoutInMilliSeconds() default return 20000");

		return splashTimeoutMs;

	};

	public int getSplashScreenWaitTimeInMilliseconds() {

		Log.v(logTag, "default getSplashScreenWaitTimeInMilliseconds() default return 500");

		return splashWaitTimeMs;

	};

	public int getSoftExitTimeoutInMilliSeconds() {

		Log.v(logTag, "default getSoftExitTimeoutInMilliSeconds() default return 1800000");

		return softExitTimeoutMs;

	};

	public String getSenderId() {

		return null;

	};

	public boolean isOfflineModeAllowed() {

		return false;

	};

	public boolean isFullscreen() {

		return false;

	};

	public String getOfflineAlternativeContent() {

		return null;

	};

	public boolean isDebugMode() {

		return false;

	};

	public boolean getStoreGCMRegistrationId() {

		return true;

	};

	public boolean isNoReachabilityMessageEnabled() {

		return false;

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.v(logTag, "onCreate this=" + this);

		getController().onCreate(savedInstanceState);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		Log.v(logTag, "onCreateOptionsMenu ...");

		// The controller fills the menu from getMenuResource; returning true makes the menu
		// display.
		getController().buildMenu(menu, getMenuResource());

		return true;

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		Log.v(logTag, "onDestroy this=" + this);

		getController().onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.d(logTag, "onKeyDown");

		// The controller returns true when it has consumed the key; otherwise Activity's default
		// key handling runs.
		if (!getController().onKeyDown(keyCode, event)) {

			return super.onKeyDown(keyCode, event);

		}

		return true;

	}

	@Override
	public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		Log.v(logTag, "onNewIntent intent=" + intent);

		getController().onNewIntent(intent);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.v(logTag, "onOptionsItemSelected ...");

		// The controller acts on the item first, but the return value still comes from the
		// superclass, so the item is not reported as consumed here.
		getController().doMenuSelection(item);

		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onPause() {

		super.onPause();

		Log.v(logTag, "onPause this=" + this);

		getController().onPause();

	}

	@Override
	public void onResume() {

		super.onResume();

		Log.v(logTag, "onResume this=" + this);

		getController().onResume();

	}

	@Override
	public void onStart() {

		super.onStart();

		Log.v(logTag, "onStart this=" + this);

		getController().onStart();

	}

	@Override
	public void onStop() {

		super.onStop();

		Log.v(logTag, "onStop this=" + this);

		getController().onStop();

	}

	public MhafController getController() {

		Log.v(logTag, "getController() controller=" + controller);

		// Binds the controller on first use, passing this activity, and reuses the cached
		// reference afterwards; every forwarding method goes through this getter rather than the
		// field, so none of them sees null.
		controller = (controller == null) ? MhafController.getInstance(this)
				: controller;

		return controller;

	}

	public boolean isNativeMenuEnabled() {

		return getController().isNativeMenuEnabled();

	}

	public int getMenuResource() {

		Log.v(logTag, "using the default main_menu resource");

		// A subclass overrides this to build its own menu instead of the SDK's.
		return MenuIds.main_menu;

	}

}
