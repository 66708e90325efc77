package net.tellalix.sdklite;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * MhafController controls the app flow (startup) and the cache mode of the WebView.
 */
public class MhafController implements ConnectionListener {
	/**
	 * Log tag shared with SoftExitTimerTask, so both classes' messages can be filtered under one
	 * name.
	 */
	static String TAG = "MHAFController";

	// the one and only instance of the set-up reference
	static MhafController instance = null;

	// config
	private AppConfig config = null;

	// sessionparameters
	private PreferenceStore sessionInfo = null;

	// the activity the framework is attached to 
	@SuppressWarnings("rawtypes")
	private BaseHybridActivity activity = null;

	// cached views
	// Create the views and add them to the container (once)
	private ViewFactory views = null; 
	
	// Broadcast receiver to handle network connection changes
	private ConnectivityReceiver networkReceiver = null;
	
	// Broadcast receiver to handle Push Actions
	private PushActionReceiver pushReceiver = null;

	// background task timing the splash screen
	private AsyncTask splashTask =  null;

	// a simple background thread to time the exit process
	private AsyncTask exitTimerTask =  null;

	// booleans storing activation state
	private boolean initialized = false;
	/**
	 * Set once the splash view has been added, so doSplash never adds it a second time for this
	 * controller.
	 */
	private boolean splashDone = false;
	private boolean networkReceiverRegistered = false;
	/**
	 * True once the splash has been removed or the main view set as content; setMainWebViewVisible
	 * skips its work while this is true.
	 */
	private boolean mainViewVisible = false;
	/**
	 * Refreshed on every finished page; while true, Back leaves the app instead of navigating
	 * back.
	 */
	private boolean showingErrorPage = false;	
	/**
	 * When true, the last Back finishes the activity instead of only moving it to the background.
	 */
	private boolean startedFromPush = false;	

	/**
	 * Constructor
	 * @param - activity
	 */
	public MhafController(@SuppressWarnings("rawtypes") BaseHybridActivity activity){
		this.activity      = activity;
		this.views = new ViewFactory(this); 
	}

	/**
	 * Checks if the background exit process is already running and cancels it if needed
	 */
	private void cancelExitTimer() {
		if (this.exitTimerTask !=  null) {
			Log.v(TAG, "cancelExitTimerTask calls softExitTimerTask.cancel()");
			// cancel thread if needed
			this.exitTimerTask.cancel(true);
		}
	}


	/**
	 * Creates and registers the push action receiver, if necessary
	 */
	private void startReceivingPushActions() {
		// Push actions are received only when a GCM sender id is configured; the null check on
		// pushReceiver makes repeated calls from onStart and onResume harmless.
		if(activity.getSenderId() != null) {
			if(pushReceiver ==  null) {
				Log.d(TAG, "startReceivingPushActions");
				pushReceiver = new PushActionReceiver(activity);
				IntentFilter filter =
					new IntentFilter("push_action");
				activity.registerReceiver(pushReceiver, filter);
			}
		} else {
			Log.w(TAG, "pushActionReceiver was already registered");
		}
	}

	/**
	 * Stops and unregisters the the push action receiver
	 */
	private void stopReceivingPushActions()
	{
		// Safe to call repeatedly from onPause, onStop and onDestroy; only the first call after
		// registration unregisters.
		if(pushReceiver !=  null) {
			Log.d(TAG, "stopReceivingPushActions");
			activity.unregisterReceiver(pushReceiver);
			pushReceiver = null;
		} else {
			Log.w(TAG, "pushActionReceiver was already unregistered");
		}
	}

	/**
	 * Build a random integer between min and max (e.g. for cache breaker)
	 * @param min
	 * @param max
	 * @return
	 */
	public static int randomInt(int min, int max) {
		// Inclusive range: randomInt(1, 100000) returns 1 to 100000. Requires min <= max, because
		// nextInt rejects a bound of zero or less.
		Random rand = new Random();
		int randomNum = rand.nextInt((max - min) + 1) + min;
		return randomNum;
	}

	/**
	 * Tries to make a readable error code from the combined input
	 * @param error_code
	 * @param error_message
	 * @return
	 */
	private String formatErrorId(int error_code, String error_message) {
		// here we use -error_code to avoid negative error ids
		return String.valueOf(-error_code);
	}

	//------------------------------------------------------------------------------------------------------
	// helper methods to eliminate null =="" problems by using a empty string as default
	private String getBundleString(Bundle bundle, String name) {
		// Missing, null and empty values all become "", so callers can call equals and isEmpty
		// directly.
		return getBundleStringOrDefault(bundle,name, "");
	}

	private static boolean isWebUrl(String url) {
		// Only http and https count; a string without a scheme gives a null scheme and is
		// rejected.
		String scheme = Uri.parse(url).getScheme();
		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	private  String getBundleStringOrDefault(Bundle bundle, String name, String default_value) {
		// An empty string counts as absent and is replaced by default_value.
		return (bundle != null &&
				bundle.getString(name) != null &&
				!bundle.getString(name).isEmpty() ? bundle.getString(name) : default_value);
	}


	/**
	 * Create (or get the one) instance of this class (only use from the activity)
	 * @param activity
	 */
	public static synchronized MhafController getInstance(BaseHybridActivity activity) {
		// Synchronized so concurrent callers get one controller; a reused controller is rebound to
		// the newest activity.
		if (instance ==  null) {
			Log.v(TAG, "getInstance is creating a new MHAFController");
			instance = new MhafController(activity);
		} else {
			Log.v(TAG, "getInstance is reusing the existing (singleton) MHAFController="+ instance);
			instance.activity = activity;
		}
		return instance;
	}

	/**
	 * Builds a special url in case of an error on the main view.
	 * Returns an error via the ERROR HTML page
	 * @param errorCode
	 * @param errorMessage
	 * @return
	 */
	final String buildErrorUrl(int errorCode, String errorMessage) {
		// the errorcode is used as hash to manage the error
		String hash = formatErrorId(errorCode, errorMessage);

		// random number as cache breaker
		int tid = randomInt(1,100000);
		// Example: error code -6 gives ".../error.html?4711#6". The query is a random cache
		// breaker and the fragment carries the error id for the page.
		return this.getErrorScreenLocation() + "?" + tid + "#" + hash;
	}

	/**
	 * Returns a comparison of the current url with the url triggering an error
	 */
	private  boolean isErrorPage(String currentUrl) {
		boolean ret = false;
		// Compares only paths, so any query or fragment added by buildErrorUrl still counts as the
		// error page.
		Uri currentUri = Uri.parse(currentUrl);
		Uri errorUri   = Uri.parse(getErrorScreenLocation());
		if(currentUri !=  null && errorUri !=  null) {
			String currentPath = currentUri.getPath();
			String errorPath   = errorUri.getPath();
			if(currentPath !=  null && errorPath !=  null) {
				Log.d(TAG, "isErrorPage current_uri path=" + currentPath);
				Log.d(TAG, "isErrorPage error_uri   path=" + errorPath);
				ret = currentPath.equals(errorPath);
			}
		}
		return ret;
	}

	/**
	 * Safe intent launch - testing if we can answer that intent
	 * @param url
	 */
	private void safeStartIntent(String url) {
		Log.d(TAG, "safeStartIntent url=" + url);
		Intent clickoutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Verify it resolves
		PackageManager package_manager = getActivity().getPackageManager();
		// Launches only when at least one activity can handle the VIEW intent; otherwise only
		// logs, so a missing handler cannot throw here.
		List<ResolveInfo> activities = package_manager.queryIntentActivities(clickoutIntent, PackageManager.MATCH_DEFAULT_ONLY);
		boolean is_intent_safe =  (activities.size() > 0);
		// Start an activity if it's safe
		if (is_intent_safe) {
			getActivity().startActivity(clickoutIntent);
		} else {
			Log.e(TAG, "url does not seem to be a valid intent url=" + url);
		}
	}

	/***
	 * ConnectionListener callback
	 */
	@Override
	public void onConnected() {
		// network connection might be back - load with LOAD_DEFAULT
		Log.d(TAG, "networkAvailable - use setting LOAD_DEFAULT");
		// Back online: normal caching, so content is fetched from the network again.
		this.getWebView().getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	/***
	 * ConnectionListener callback
	 */
	@Override
	public void onDisconnected() {
		Log.d(TAG, "networkUnavailable - use setting LOAD_CACHE_ONLY");
		// The no-reachability text is shown only when the activity enables that message;
		// the cache mode switches either way.
		if(instance.getActivity().isNoReachabilityMessageEnabled()) {
			if (config !=  null) {
				String message = config.getNoReachabilityUrl();
				Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}
		// While offline the WebView loads from its cache only and does not try the network.
		this.getWebView().getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
	}

	/***
	 * Checks the active Network information
	 */
	public boolean isNetworkAvailable() {
		Log.v(TAG, "isNetworkAvailable ...");
		NetworkState connectionStatus = getConnectionStatus();
		// CONNECTING also counts as available, because getConnectionStatus reports it as
		// CONNECTED.
		return connectionStatus == NetworkState.CONNECTED;
	}

	/***
	 * Checks the active Network information
	 */
	public NetworkState getConnectionStatus() {
		Log.v(TAG, "getConnectionStatus ...");
		NetworkState ret  = NetworkState.NOT_CONNECTED;
		Activity activity = getActivity();
		// get the reference to the ConnectivityManager
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network at all is reported as not connected.
		if (netInfo ==  null) {
			Log.v(TAG, "MHAFConnectionStatus did not get any network information => assume no connection");
			ret = NetworkState.NOT_CONNECTED;
		} else {
			NetworkInfo.State connectionStatus = netInfo.getState();
			Log.v(TAG, "MHAFConnectionStatus connectionStatus=" + connectionStatus);
			if (connectionStatus == NetworkInfo.State.CONNECTED) {
				Log.v(TAG, "MHAFConnectionStatus CONNECTED");
				ret = NetworkState.CONNECTED;
			}
			else if (connectionStatus == NetworkInfo.State.CONNECTING) {
				Log.v(TAG, "MHAFConnectionStatus CONNECTING");
				ret = NetworkState.CONNECTED;
			}
			else {
				Log.v(TAG, "MHAFConnectionStatus NOT_CONNECTED");
				ret = NetworkState.NOT_CONNECTED;
			}
		}
		return ret;
	}

	/***
	 * Getter for activity
	 */
	public BaseHybridActivity getActivity() {
		return this.activity;
	}

	/**
	 * Handles a failed page load: shows the offline content or the error page
	 */
	public void onPageFinishedError(int errorCode, String description, String failingUrl) {
		Log.d(TAG, "onPageFinishedError errorCode=" + errorCode);
		Log.d(TAG, "onPageFinishedError description=" + description); 
		Log.d(TAG, "onPageFinishedError url=" + failingUrl);
		//
		if(this.getConnectionStatus() == NetworkState.NOT_CONNECTED) {
			// Init the offline application
			String offlineContent = this.getActivity().getOfflineAlternativeContent();
			// When offline and offline content exists, that content is loaded instead of an
			// error page.
			if(offlineContent !=  null) {
				Log.e(TAG, "Error loading - we're offline if not shown already: show Offline content ");
				// Load the offline content
				this.loadUrl(offlineContent);
				// Remove the splash
				setSplashViewInvisible();
				// done
				return;
			}			
		}
		//
		// the error page itself failing is not reloaded again
		//
		boolean isErrorPage = isErrorPage(failingUrl);
		// If the error page itself fails, it is not loaded again; otherwise each failure would
		// trigger another load of the same page.
		if(!isErrorPage) {
			// a cache miss is reported like a missing connection
			if(description.contentEquals("net::ERR_CACHE_MISS")) {
				// Reported with the same code as the offline case, so the error page shows the
				// no-connection state.
				errorCode = -6;
			}
			//
			String error_url = this.buildErrorUrl(errorCode, description);
			loadUrl(error_url);
			// Remove the splash
			setSplashViewInvisible();
		} else {
			//
			Log.e(TAG, "blocked repeat error - missing error.html in your asset directory?");
		}
	}


	/**
	 * Callback for onCreate of the occuring activtity
	 * @param savedInstanceState 
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate initialized=" + initialized);
		//
		/*
		 * handle a lost session store
		 */
		if(this.sessionInfo ==  null) {
			// Created before logBuildInfo, which reads the referrer from it.
			this.sessionInfo = new PreferenceStore(activity.getApplicationContext());
		}
		//
		// Logging
		logBuildInfo();
		//
		// Action bar
		manageActionBarVisibility();
		//
		// set splash view invisible in case it is still visible from previous start
		mainViewVisible = false;
		// Forces the main view back onto the (possibly new) activity, since the flag was just
		// cleared.
		setMainWebViewVisible();
		//
		// create and show splash view as early as possible
		doSplash();
		//
		initializeGCM();
		//
		if (!initialized) {
			//
			ConfigFactory configFactory = new ConfigFactory(this.getActivity().getEnvironment());
			configFactory.setHost(this);
			configFactory.loadConfig();
			//
			this.splashTask = new SplashTimerTask(this).execute();
			//
		} else {
			// handle new intent in onCreate
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				activity.invalidateOptionsMenu();
			}
			//
			this.startedFromPush = this.checkGcmAction(activity.getIntent());
		}
	}

	/**
	 * Builds the menu and wires each menu item with a URL
	 * @param menu
	 * @param action_bar_menu
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void buildMenu(Menu menu, int action_bar_menu) {
		Log.v(TAG, "buildMenu config=" + config);
		if(config !=  null) {
			BaseHybridActivity activity = this.getActivity();
			//
			boolean showMenu = activity.isNativeMenuEnabled();
			//
			if(showMenu) {
				//
				ArrayList<RemoteResource> tabs = config.getTabs();
				if(tabs !=  null) {
					for(int i = 0; i < tabs.size(); i++) {
						String key = tabs.get(i).getName();
						Log.v(TAG, "buildMenu add name=" + key);
						// we use the index to map menu positons with the url names
						MenuItem mi = menu.add(Menu.NONE, i, i, key);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
						} else {
							mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						}
					}
					MenuInflater inflater = activity.getMenuInflater();
					// custom action bar menu
					inflater.inflate(action_bar_menu, menu);
				} else {
					Log.v(TAG, "buildMenu tablist was null, no menu has been build or updated");			
				}
			} else {
				Log.v(TAG, "buildMenu menu was disabled, not building menu");
			}
		} else {
			Log.v(TAG, "buildMenu config was null, no menu has been build or updated");			
		}
	}

	/**
	 * Loads the menu item on tab selection via webview.loadUrl
	 * @param item
	 */
	public void doMenuSelection(MenuItem item) {
		int id = item.getItemId();
		//
		Log.v(TAG, "doMenuSelection id=" + id);
		// iterate and find the position which has hit and load the matching uri
		ArrayList<RemoteResource> tabs = config.getTabs();
		if(tabs !=  null) {
			for(int i = 0; i < tabs.size(); i++) {
				if(id == i) {
					String url = tabs.get(i).getUrl();
					Log.v(TAG, "doMenuSelection url=" + url);
					// A URL containing "doHardExit" finishes the activity instead of being loaded.
					if(url.contains("doHardExit")) {
						doHardExit();
					} else {
						this.loadUrl(url);
					}
					break;
				}
			}
		}
	}

	/**
	 * define base domain name to the cookie so it get's not reset when setting it
	 * @param currentUrl
	 */
	public void setGcmCookie(String currentUrl) {
		Log.d(TAG, "setGCMCookie url=" + currentUrl);
		try {
			URI uri = new URI(currentUrl);
			//
			String domainName = uri.getScheme() + "://" + uri.getHost();
			Log.d(TAG, "setGCMCookie domainURL=" + domainName);
			String gcm_reg_id = this.sessionInfo.getRegistrationId();
			// An empty registration id means setup has not stored one yet; the cookie is then
			// skipped.
			if(!gcm_reg_id.isEmpty()) {
				Log.d(TAG, "setGCMCookie gcm_reg_id=" + gcm_reg_id);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setCookie(domainName, "gcm_reg_id=" + gcm_reg_id);
				Log.d(TAG, "setGCMCookie cookies=" + CookieManager.getInstance().getCookie(currentUrl));
			} else {
				Log.e(TAG, "setGCMCookie tried to set gcm_reg_idcookie but failed - won the race with setupGoogleCloudMessaging?");
			}
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Loads the configuration if read successfully
	 * @param config
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onReadyConfig(AppConfig config) {
		Log.v(TAG, "readyConfig callback config="  + config);
		// Stored first: the menu rebuild and getStartUrl below both read config.
		this.config = config;

		// Update error.html
		ResourceUpdateTask errorUpdate = new ResourceUpdateTask(this, "error");
		errorUpdate.execute();
		// Update splash.html
		ResourceUpdateTask splashUpdate = new ResourceUpdateTask(this, "splash");
		splashUpdate.execute();
		// Update push.html
		ResourceUpdateTask pushUpdate = new ResourceUpdateTask(this, "push");
		pushUpdate.execute();
		// create the menu if this is on API >= 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Log.d(TAG, "doing a activity.invalidateOptionsMenu()");
			// this calls onCreateOptionsMenu
			activity.invalidateOptionsMenu(); 
		} else {
			Log.d(TAG, "API Level < 11 not doing a invalidateOptionsMenu, native menu updated on open trough buildMenu");
		}
		//
		// is a GCM sender id defined ?
		if(activity.getSenderId() != null) {
			this.setGcmCookie(this.getStartUrl());
		}
		//
		this.doMain();
		// Without offline mode the splash goes right away; with it, the splash stays until
		// onLoadCompleted or the splash timer.
		if(!getActivity().isOfflineModeAllowed()){
			Log.d(TAG, "readyConfig does a setSplashViewInvisible");
			this.splashTask.cancel(true);
			this.setSplashViewInvisible();
		}
		// Must be set before checkGcmAction, which loads a push URL only when initialized.
		initialized = true;
		//
		// handle new intent in readyConfig
		this.startedFromPush = this.checkGcmAction(activity.getIntent());
	}

	/**
	 * Failed load of configuration
	 * @param config
	 */
	public void onReadyConfigError(AppConfig config, String errormessage, int error_code) {
		Log.v(TAG, "readyConfigError callback errormessage=" + errormessage);
		// initialized stays false, so the next onCreate loads the config again.
		this.config = config;
		//
		// Hide Splash
		this.splashTask.cancel(true);
		this.setSplashViewInvisible();
		// Show Error Page
		String error_url = this.buildErrorUrl(error_code, errormessage);
		loadUrl(error_url);
	}


	/**
	 * Method to process the Back/Menu Button via webview.goBack()
	 * @param keycode
	 * @param event
	 */
	public boolean  onKeyDown(int keycode, KeyEvent event) {
		Log.v(TAG, "onKeyDown");
		boolean result = false;
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keycode == KeyEvent.KEYCODE_BACK)) {
			WebView webView = this.getWebView();
			if(webView ==  null) {
				Log.w(TAG, "onKeyDown no WebView instance, return false");
			} else {				
				// On the error page Back leaves the app instead of returning to the page that
				// failed.
				if(this.showingErrorPage) {
					Log.d(TAG, "onKeyDown on error page - doSoftExit");
					this.doSoftExit();
					result = true;
				} else {
					boolean canGoBack = webView.canGoBack();
					//
					if(canGoBack) {
						Log.d(TAG, "onKeyDown canGoBack=true");
						if ((this.activity !=  null) && (this.activity.isFullscreen())) {
							// In fullscreen the page is notified through its script callback
							// before the history step.
							Log.d(TAG, "onKeyDown getTriggerNativeBackJSCall is true call javascript:mhafNativeBack()");
							webView.loadUrl(ScriptApi.checkedCallNativeBack());
						}
						webView.goBack();
					} else {
						Log.d(TAG, "onKeyDown canGoBack=false so its the last back");
						//
						// hard exit when the activity was started from a Push Notification
						//
						if(this.startedFromPush) {
							Log.d(TAG, "onKeyDown started from an Push Notification doHardExit");
							this.doHardExit();
						} else {
							Log.d(TAG, "onKeyDown - doSoftExit");
							doSoftExit();
						}
					}
					// Back is consumed whenever a WebView exists, so the activity's default Back
					// handling does not run.
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Checks the intent for a push "loadurl" action and loads its url
	 * @param intent
	 */
	public boolean checkGcmAction(Intent intent) {
		boolean loadUrlStarted = false;
		Log.d(TAG, "checkGCMAction...");
		Log.d(TAG, "checkGCMAction intent=" + intent.toString());
		//
		if (intent !=  null) {			
			Bundle extras = intent.getExtras();
			if (extras !=  null) {
				String title    = getBundleString(extras, "title");
				String start    = getBundleString(extras, "start");
				String action   = getBundleString(extras, "action");
				String data     = getBundleString(extras, "data");
				Log.v(TAG, "checkGCMAction parameters title="+ title + " start=" + start + " data=" + data);
				if (action.equals("loadurl")) {
					// A loadurl push is followed only for http or https data; other schemes are
					// ignored, and empty data does nothing.
					if(!data.isEmpty() && !isWebUrl(data)) {
						Log.w(TAG, "checkGCMAction ignoring loadurl action with unsupported url scheme");
					} else if(!data.isEmpty()) {
						Log.v(TAG, "checkGCMAction doing loadurl action...");
						// Before the config is ready the push URL is dropped, and the method
						// returns false.
						if(this.initialized) {
							this.loadUrl(data);
							loadUrlStarted = true;
							Log.v(TAG, "checkGCMAction - setMainWebViewIsVisible");
							this.setMainWebViewVisible();
							Log.v(TAG, "checkGCMAction - setSplashViewInvisible");
							setSplashViewInvisible();
						} else {
							Log.w(TAG, "checkGCMAction cannot do start action load url as we are not initialized");
						}
					}
				}
			} else {
				Log.v(TAG, "checkGCMAction  extras=null");				
			}
		} else {
			Log.v(TAG, "checkGCMAction intent=null");						
		}
		Log.d(TAG, "checkGCMAction done.");
		return loadUrlStarted;
	}


	/**
	 * Check for specific needs to continue the page load or show a toast message?
	 * @param view
	 * @param url
	 * @return
	 */
	boolean shouldOverrideUrlLoading(WebView view, String url) {

		Log.d(TAG, "shouldOverrideUrlLoading url=" + url);

		boolean startForeignActivity = false;

		// excluded assets directory for development on e.g. emulator
		if(url.contains("file:///android_asset")) {
			// Asset URLs always stay in the WebView.
			return startForeignActivity;	
		}

		// look for no reachability error message and display on screen
		NetworkState connectionStatus = this.getConnectionStatus();
		if(instance.getActivity().isNoReachabilityMessageEnabled()) {
			if(connectionStatus == NetworkState.NOT_CONNECTED) {
				if (config !=  null) {
					String message = config.getNoReachabilityUrl();
					Toast.makeText(getActivity().getApplicationContext(),message, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		// With caching enabled and no connection, every navigation shows the no-connection error
		// page instead.
		if(instance.getActivity().isCacheEnabled() && connectionStatus == NetworkState.NOT_CONNECTED) {
			Log.d(TAG, "shouldOverrideUrlLoading  - no connection - show error page");
			String error_url = this.buildErrorUrl(-6, "");
			loadUrl(error_url);
			startForeignActivity = true;
		} else if (url.startsWith("market://")) {
			Log.d(TAG, "shouldOverrideUrlLoading  - Google Play Market Link");
			this.safeStartIntent(url);
			startForeignActivity = true;
		} else if (url.contains("mm_clickout")) {
			// trim out the clickout and open in the default browser instead of the WebView
			url = url.replace("?mm_clickout", "");
			url = url.replace("&mm_clickout", "");
			url = url.replace(";mm_clickout", "");
			Log.d(TAG, "shouldOverrideUrlLoading click out after url=" + url);
			this.safeStartIntent(url);
			startForeignActivity = true;
		} else {
			// check if we should override the url
			if(this.config == null) {
				Log.w(TAG, "shouldOverrideUrlLoading config == null return false");
			} else {
				List<String> white_list = this.config.getWhitelist();
				if(white_list ==  null) {
					Log.d(TAG, "shouldOverrideUrlLoading white_list == null return false");
				} else {
					Uri uri = Uri.parse(url);
					// Hosts must match a whitelist entry exactly; subdomains are not matched.
					String domainName = uri.getHost();
					Log.d(TAG, "shouldOverrideUrlLoading white list check for host=" + domainName);
					// URLs without a host fall through and return false, so the WebView loads
					// them.
					if(domainName !=  null) {
						for (String domain : white_list) {
							if(domainName.equals(domain)) {
								Log.d(TAG, "shouldOverrideUrlLoading match found return false host=" + domainName);
								//
								// is a GCM sender id defined ?
								if(activity.getSenderId() != null) {
									this.setGcmCookie(url);
								}
								//
								return startForeignActivity;
							}
						}
						Log.d(TAG, "shouldOverrideUrlLoading domain name is not white listed");
						Log.d(TAG, "shouldOverrideUrlLoading starting default action for url and return true");
						// Non-whitelisted hosts open in another app and are not loaded in the
						// WebView.
						this.safeStartIntent(url);
						startForeignActivity = true;
					}
				}
			}
		}
		return startForeignActivity;	
	}

	/**
	 * Get the webview
	 * @return
	 */
	public WebView getWebView() {
		return this.views.getWebView();
	}

	/**
	 * Handle the case when MHAF is used in LaunchMode SingleTop and onNewIntent is called again
	 * @param intent
	 */
	public void onNewIntent(Intent intent) {
		Log.v(TAG, "onNewIntent...");
		this.startedFromPush = this.checkGcmAction(intent);
	}

	/**
	 * Public action method handled from push
	 * @param bundle
	 */
	public void pushAction(Bundle bundle) {
		Log.d(TAG, "pushAction called");
		if(bundle !=  null) {
			String action = bundle.getString("action", "");
			String data   = bundle.getString("data", "");
			// showing a toast with the pushed data
			if(!action.isEmpty() && action.equals("toast")) {
				if(!data.isEmpty()) {
					Toast.makeText(getActivity().getApplicationContext(),data, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Encapsulated to allow URL manipulation before loading if needed
	 * @param url
	 */
	public void loadUrl(String url) {
		Log.v(TAG, "loadUrl url=" + url);
		this.getWebView().loadUrl(url);
	}

	/**
	 * Getter for config
	 * @return
	 */
	public AppConfig getConfig() {
		return this.config;
	}

	/**
	 * Callback method for a finished page load
	 * @param url
	 */
	public void onPageFinished(String url) {
		Log.v(TAG, "onPageFinished url=" + url + " mainviewisvisible=" + mainViewVisible);
		//
		this.showingErrorPage = this.isErrorPage(url);	
		//
		Log.d(TAG, "onPageFinished showingerrorpage=" + this.showingErrorPage);
	}

	/**
	 * Return current sessionInfo instance
	 * @return
	 */
	public PreferenceStore getSessionInfo() {
		return this.sessionInfo;
	}

	/**
	 * Extract some useful information on start
	 */
	public void logBuildInfo() {
		Log.d(TAG, "Build.MODEL: " + android.os.Build.MODEL);
		Log.d(TAG, "Build.PRODUCT:" + android.os.Build.PRODUCT);
		Log.d(TAG, "android.os.Build.VERSION.CODENAME: " + android.os.Build.VERSION.CODENAME);
		Log.d(TAG, "android.os.Build.VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE);
		Log.d(TAG, "android.os.Build.VERSION.INCREMENTAL: " + android.os.Build.VERSION.INCREMENTAL);
		Log.d(TAG, "android.os.Build.VERSION.SDK_INT" + android.os.Build.VERSION.SDK_INT);
		//
		Log.d(TAG, "referrer=" + this.sessionInfo.getReferrer());
	}

	/**
	 * Place to handle the action bar visibility logic
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void manageActionBarVisibility() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Log.v(TAG, "manageActionBarVisibility activity.getActionBar()=" + activity.getActionBar());

			if (activity.getActionBar() !=  null) {
				if(activity.isActionBarVisible()) {
					Log.d(TAG, "manageActionBarVisibility show actionbar");
					activity.getActionBar().show();
				} else {
					Log.d(TAG, "manageActionBarVisibility hide actionbar");
					activity.getActionBar().hide();
				}
			}
		}
	}

	/**
	 * Initialize GCM
	 */
	public void initializeGCM() {
		//
		if(activity.getSenderId() != null) {
			Log.d(TAG, "initializeGCM getSenderId found - doing a setupGoogleCloudMessaging....");
			GcmSetup gcmSetup = new GcmSetup(activity);
			//
			gcmSetup.start();
			this.startReceivingPushActions();
		}
	}

	/**
	 * Get the configured start URL to load into the webview
	 */
	public String getStartUrl() {
		//
		if (config !=  null) {
			// the configured start url has precedence
			if(!config.getStartUrl().isEmpty()) {
				// Order of precedence: a non-empty configured start URL, then the first tab, then an
				// error page with id "9997".
				Log.d(TAG, "getStartUrl using starturl");
				return config.getStartUrl();
			}
			// fallback - try to grab the first tabs entry
			Log.d(TAG, "getStartUrl using first tabs.tab from native menu");
			ArrayList<RemoteResource> tabs = config.getTabs();
			if( tabs != null &&  !tabs.isEmpty()) {
				return tabs.get(0).getUrl();
			}
		}
		return buildErrorUrl(-9997, "no start url found via config");
	}

	/**
	 * Executes the main part of the mhaf by injecting the callback to the native side as
	 * soon the start is rendered into the WebView but not necesarily viewable its very early
	 */
	@SuppressLint("AddJavascriptInterface")
	public void doMain() {
		Log.v(TAG, "doMain ...");
		//
		if(getActivity().isOfflineModeAllowed()) {
			// Queued before the start URL, so the page can report onLoadCompleted and end the
			// splash.
			this.loadUrl(ScriptApi.getOnLoadJS());
			Log.d(TAG, "injected page onload code to trigger MHAFScriptAPI.onLoadCompleted()");
		}
		//
		NetworkState connectionStatus = this.getConnectionStatus();
		//
		if(connectionStatus ==  NetworkState.NOT_CONNECTED) {
			// Init the offline application
			String offlineContent = this.getActivity().getOfflineAlternativeContent();
			// Offline: the offline content if set; otherwise the error page only when caching is
			// enabled, and else nothing is loaded.
			if(offlineContent !=  null) {
				Log.d(TAG, "Device Offline -> display alternative Offline content: " + offlineContent);
				// Load the offline content
				this.loadUrl(offlineContent);
			} else {
				if(instance.getActivity().isCacheEnabled()) {
					Log.d(TAG, "Device Offline -> block request ");
					String error_url = buildErrorUrl(-6, "");
					loadUrl(error_url);
				}
			}
		} else {
			String startUrl = this.getStartUrl();
			//
			this.loadUrl(startUrl);
		}	
	}

	/**
	 * This method will return the splash screen location for the app and will prefer an updated version if exists.
	 * 
	 * @return String dir with location of splash screen
	 */

	public String getSplashScreenLocation() {
		// A copy under the files directory takes precedence over the bundled asset.
		File external = new  File(getActivity().getFilesDir() + "/splash/splash.html");
		//
		if(external.exists()){
			try {
				String location = external.toURI().toURL().toString();
				Log.v(TAG, "getSplashScreenLocation() using update_location_url=" + location);
				return location;
			} catch(Exception e){
				Log.e(TAG, e.getMessage());
			}
		}
		//
		String build_in_location = "file:///android_asset/splash.html";
		Log.v(TAG, "getSplashScreenLocation() using build_in_location=" + build_in_location);
		return build_in_location;
	}

	/**
	 * Adds the splash view on top of the content
	 */
	public void doSplash() {
		Log.d(TAG, "doSplash display splash screen via webview to support animations etc.");
		// check if we shall display a splash screen at all
		if(activity.getDisplaySplashScreen()) {
			Log.d(TAG, "doSplash this.splashdone=" + this.splashDone);
			// only add the splash view on start-up if not already displayed (!)
			if (!this.splashDone) {
				//
				View rlSplashView = this.views.getSplashView();
				//
				ViewGroup parentView = (ViewGroup) rlSplashView.getParent();
				// The cached view may still hang on a previous activity; a view with a parent
				// cannot be added again.
				if (parentView != null) {
					parentView.removeView(rlSplashView);
				}
				//
				Log.d(TAG, "doSplash setContentView mainview=" + rlSplashView);
				//
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				this.getActivity().addContentView( rlSplashView, layoutParams );
				//
				Log.d(TAG, "doSplash setting this.splashdone = true");
				this.splashDone = true;
			}
		}
	}

	/**
	 * A clear of the webview history
	 */
	public void clearWebViewHistory() {
		Log.v(TAG, "clearWebViewHistory");
		getWebView().clearHistory();
		Log.v(TAG, "clearWebViewHistory hasHistory=" + getWebView().canGoBack());
	}

	/**
	 * This method will return NativeMenuEnabled true, when the SDK is not in production mode
	 * 
	 * @return boolean enabled
	 */
	public boolean isNativeMenuEnabled() {
		Log.d(TAG, "getNativeMenuEnabled");
		return (getActivity().getEnvironment() != Environment.PROD);
	}

	/**
	 * Moves the app to the background and starts the soft exit timer
	 */
	public void doSoftExit() {
		Log.d(TAG, "doSoftExit");
		Log.d(TAG, "doSoftExit does a moveTaskToBack");
		getActivity().moveTaskToBack(true);
		this.exitTimerTask = new SoftExitTimerTask(this).execute();
	}


	/**
	 * Finishes the activity (the physical exit)
	 */
	public void doHardExit() {
		Log.d(TAG, "doHardExit");
		getActivity().finish();
	}

	/**
	 * This method will return the error screen location for the app and will prefer an updated version if exists.
	 * 
	 * @return String dir with location of error screen
	 */
	public String getErrorScreenLocation() {
		// A copy under the files directory takes precedence over the bundled asset.
		File external = new  File(getActivity().getFilesDir() + "/error/error.html");
		//
		if(external.exists()){
			try {
				String location = external.toURI().toURL().toString();
				Log.v(TAG, "getErrorScreenLocation() using update_location_url=" + location);
				return location;
			} catch(Exception e){
				Log.e(TAG, e.getMessage());
			}
		}
		//
		String build_in_location = "file:///android_asset/error.html";
		Log.v(TAG, "getErrorScreenLocation() using build_in_location=" + build_in_location);
		return build_in_location;
	}


	/**
	 * Hides the splashscreen (or better removes it)
	 */
	public void setSplashViewInvisible() {
		//
		Log.d(TAG, "setSplashViewInvisible mainviewisvisible=" + mainViewVisible);
		//
		View splashViewTop = views.getSplashView();
		// Detaching is enough to hide it; the view stays cached for the next start.
		ViewGroup parentView = (ViewGroup) splashViewTop.getParent();
		if (parentView != null) {
			parentView.removeView(splashViewTop);
		}		
		// Also marks the main view visible, so a later setMainWebViewVisible does not set the
		// content view again.
		this.mainViewVisible = true;
	}

	/**
	 * Sets the main view as content view if it is not visible yet
	 */
	public void setMainWebViewVisible() {
		//
		Log.d(TAG, "setMainWebViewisvisible mainviewisvisible=" + mainViewVisible);
		//
		if(!this.mainViewVisible) {
			//
			View mainView = views.getMainView();
			//
			ViewGroup parentView = (ViewGroup) mainView.getParent();
			// Detached from any previous activity first, because a view can have only one parent.
			if (parentView != null) {
				parentView.removeView(mainView);
			}
			//
			Log.d(TAG, "setMainWebViewisvisible does a setContentView(mainview)");
			this.activity.setContentView(mainView);
			
			this.mainViewVisible = true;
		}
	}
	
	
	/**
	 * Callback for a script API message indicating that we have reached the desired state
	 */
	public void onLoadCompleted() {
		// hide the splash screen
		this.setSplashViewInvisible();
		// Cancelling the timer keeps it from acting after the page has already loaded.
		Log.v(TAG, "onLoadCompleted mainviewisvisible=" + mainViewVisible);
		// cancel the splashscreen timeout thread
		this.splashTask.cancel(true);
	}
	
	/**
	 * Lifecycle method - called when the activity is started.
	 */
	public void onStart() {
		// The exit timer is cancelled first so returning within the timeout keeps the activity
		// alive.
		Log.v(TAG, "onStart this=" + this);
		//
		this.cancelExitTimer();
		//
		// turn on network state monitoring
		//
		this.registerNetworkReceiver();
		this.startReceivingPushActions();
	}

	/**
	 * Lifecycle method - called when the app is resumed or when app launched
	 */
	public void onResume() {
		// Also registered in onStart; the flags make the second call a no-op.
		Log.v(TAG, "onResume this=" + this);
		// cancel the clean exit thread after activating
		this.cancelExitTimer();
		//
		// turn on network state monitoring
		//
		this.registerNetworkReceiver();
		//
		this.startReceivingPushActions();
	}

	/**
	 * Lifecycle method - called when the app is paused.
	 * Syncs the cookies so they are stored before the app may be shut down.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onPause(){
		Log.v(TAG, "onPause this=" + this);
		//
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Log.v(TAG, "onPause CookieSyncManager.getInstance().sync()");
			CookieSyncManager.getInstance().sync();
		} else {
			Log.v(TAG, "onPause CookieManager.getInstance().flush()");
			CookieManager.getInstance().flush();
		}
		//
		this.unregisterNetworkReceiver();
		//
		this.stopReceivingPushActions();
	}

	/**
	 * Lifecycle method - called when the app is stopped
	 */
	public void onStop(){
		Log.v(TAG, "onStop this=" + this);
		this.unregisterNetworkReceiver();
		//
		this.stopReceivingPushActions();
		//
	}

	/**
	 * Unregisters the receivers and drops the singleton instance
	 */
	public void onDestroy() {
		Log.v(TAG, "onDestroy this=" + this);
		this.unregisterNetworkReceiver();
		//
		this.stopReceivingPushActions();
		//
		MhafController.instance = null;
	}


	/**
	 * Starts or re-registers the network receiver created and registered on start
	 */
	public void registerNetworkReceiver() {
		Log.v(TAG, "registerNetworkReceiver registered=" + this.networkReceiverRegistered);
		// test if we're still in middle of the activated stop state (e.g. after minimize of the application)
		if (!this.networkReceiverRegistered) {
			// A new receiver each time; the flag prevents registering twice without unregistering
			// in between.
			this.networkReceiver = new ConnectivityReceiver();
			//
			this.networkReceiver.addListener(this);
			getActivity().registerReceiver(this.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			this.networkReceiverRegistered = true;  // we just registered the network receiver
		} else {
			Log.w(TAG, "networkStateReceiver was already registered");
		}
	}

	/**
	 * Stops and unregisters the network receiver created and registered on start
	 */
	public void unregisterNetworkReceiver() {
		Log.v(TAG, "unregisterNetworkReceiver registered=" + this.networkReceiverRegistered);
		// test if we're still in middle of the activated listening state (e.g. after starting from minimized state)
		if (this.networkReceiverRegistered) {
			try {
				Log.v(TAG, "removeListener ....");
				this.networkReceiver.removeListener(this);
				Log.v(TAG, "unregisterReceiver ....");
				getActivity().unregisterReceiver(this.networkReceiver);
				// The flag is cleared only after a successful unregister; on failure it stays set
				// and the exception is logged.
				this.networkReceiverRegistered = false; // we just unregistered the network receiver
			} catch(Exception e) {
				Log.e(TAG, "unregisterNetworkReceiver Exception" + e.getMessage());
			}
		} else {
			Log.w(TAG, "networkStateReceiver was already unregistered");
		}
	}
}
