package net.tellalix.sdklite;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands page finish and error events to the owning controller after WebView's default handling has
 * run.
 */
public class DefWebViewClient extends WebViewClient {

    private final String TAG = "MHAFDefWebViewClient";
    private final String clickoutMarker = "mm_clickout";

    private MhafController owner = null;      // controller that receives the page callbacks

    public DefWebViewClient (MhafController owner) {
        Log.v(TAG, "constructor");
        this.owner = owner;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v(TAG, "onPageFinished url=" + url);
        // Default handling runs first, then the controller is told.
        super.onPageFinished(view, url);
        owner.onPageFinished(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.v(TAG, "onReceivedError error code:" + errorCode);
        super.onReceivedError(view, errorCode, description, failingUrl);
        owner.onPageFinishedError(errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading url=" + url);

        boolean handled = false;                // true means we override default behavior
        // The activity gets the first say, and true keeps the WebView from loading the url.
        if (owner.getActivity().shouldOverrideUrl(view, url)) {
            handled = true;                     //      handled
        } else {
            Log.v(TAG, "shouldOverrideUrlLoading default return url=" + url);         //  load the url directly in the WebView

            handled = super.shouldOverrideUrlLoading(view,url);         // Let default web page handler to load the url, instead of returning false directly

            Log.v(TAG, "shouldOverrideUrlLoading return value=" + handled);
        }
        return handled;
    }

}
