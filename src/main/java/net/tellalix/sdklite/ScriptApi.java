/*
 * Bridge object whose @JavascriptInterface methods the page's script calls, plus two static
 * builders of javascript: URLs for the native side to load. Script calls arrive on a WebView
 * background thread. Every action except getReferrer is therefore wrapped in a small Runnable and
 * posted with runOnUiThread. getReferrer answers synchronously from PreferenceStore.
 */
package net.tellalix.sdklite;

import android.util.Log;
import android.webkit.JavascriptInterface;

final class ScriptApi {

    static String TAG = "MHAFScriptAPI";

    /**
     * The posted Runnables read it through api.owner, so it must be set before any script call
     * arrives.
     */
    MhafController owner;

    /**
     * Instantiate the interface and set the controller
     */
    public ScriptApi(MhafController controller) {
        owner = controller;
    }

    public static String checkedCallNativeBack() {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:") ;
        // The typeof guard turns the call into a no-op on pages that define no mhafNativeBack,
        // instead of a script error.
        builder.append("if (typeof mhafNativeBack == 'function') { mhafNativeBack(); }\n");

        return builder.toString();

    }

    public static String getOnLoadJS() {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append("(\n    function() { \n");
        // Uses addEventListener where it exists and falls back to attachEvent with 'onload'.
        builder.append(
                "window.addEventListener ?"
                        + "window.addEventListener('load',"
                        + "onLoadCompleted,false) :"
                        + "window.attachEvent && window.attachEvent('onload',"
                        + "onLoadCompleted);"
                        + "    })();\n"
        );
        // The load handler calls a global named mhafScriptAPI, so this object must be exposed to
        // the page under that name for onLoadCompleted to fire.
        builder.append("function onLoadCompleted() { mhafScriptAPI.onLoadCompleted(); }\n");
        return builder.toString();
    }

    @JavascriptInterface
    public void clearWebViewHistory() {
        Log.d(TAG, "MHAFScriptAPI.clearWebViewHistory called");
        owner.getActivity().runOnUiThread(new ClearHistoryRunnable(this));
    }

    @JavascriptInterface
    public void crashApp() {         // intentionally crash the app in a dev or test build
        Log.d(TAG, "mhafScriptAPi.crashApp called");
        // In any environment other than DEV or TEST, the call only logs and does nothing else.
        if( owner.getActivity().getEnvironment() == Environment.DEV || owner.getActivity().getEnvironment() == Environment.TEST) {
            Log.e(TAG,"Next statement causes a deliberate null pointer exception for dev and test purposes only");
            owner.getActivity().runOnUiThread(new CrashTestTask(this));
        }
    }

    @JavascriptInterface
    public String getReferrer() {
        Log.d(TAG, "MHAFScriptAPI.getReferrer called");
        // Returns "" when no referrer has been stored.
        return owner.getSessionInfo().getReferrer();
    }

    @JavascriptInterface
    public void hardExitApp() {         // notify native to shut down the app
        Log.d(TAG, "mhafScriptAPi.hardExitApp called");
        owner.getActivity().runOnUiThread(new HardExitRunnable(this));
    }

    @JavascriptInterface
    public void onLoadCompleted() {

        Log.d(TAG, "MHAFScriptAPI.onLoadCompleted called");

        owner.getActivity().runOnUiThread(new OnLoadCompletedRunnable(this));
    }

    @JavascriptInterface
    public void softExitApp() {         // notify native to go back in state, or shut down the app
        Log.d(TAG, "MHAFScriptAPI.softExitApp called");
        owner.getActivity().runOnUiThread(new SoftExitRunnable(this));
    }

}
