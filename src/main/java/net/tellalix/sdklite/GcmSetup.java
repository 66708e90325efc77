package net.tellalix.sdklite;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Gets a registration id for this install. A stored id is reused, and otherwise registration runs
 * in the background.
 */
public class GcmSetup {
    GoogleCloudMessaging gcmClient = null;
    private BaseHybridActivity sdk = null;
    public Context context = null;
    public String registrationId = "";

    public GcmSetup(BaseHybridActivity sdk) {
        this.sdk = sdk;
        this.context = sdk.getApplicationContext();
    }

    final void storeRegistrationId(Context context, String registrationId) {

        Log.d("MHAFGCMSetup", "storeRegistrationId regId=" + registrationId);
        // When getStoreGCMRegistrationId() is false nothing is stored, so start() registers again on
        // the next launch.
        if(!sdk.getStoreGCMRegistrationId()) {
            Log.d("MHAFGCMSetup", "storeRegistrationId store registration_id is disabled via getStoreGCMRegistrationId()");
        } else {
            sdk.getController().getSessionInfo().setRegistrationId(registrationId);
            Log.d("MHAFGCMSetup", "storeRegistrationId done.");
        }

    }

    final String getSenderId() {
        return sdk.getSenderId();
    }

    /**
     * Check the device to make sure it has a usable Google Play Services APK.
     */
    private boolean checkPlayServices() {

        Log.v("MHAFGCMSetup", "checkPlayServices");

        boolean ret = false;

        // Only a result code of 0 returns true. Any other code returns false, whichever message is
        // logged.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.v("MHAFGCMSetup", "This device is supported");
            } else {
                Log.e("MHAFGCMSetup", "This device is not supported.");
            }
        } else {
            ret = true;
        }
        return ret;

    }

    /**
     * Gets the current registration_id for application on GCM service, if there is one.
     * retrieve the registration_id if exists, or an empty string if the
     * registration_id doesn't exist.
     *
     * @return registration_id, or empty string if there is no existing
     * registration_id.
     */
    private String loadRegistrationId() {

        String registrationId = "";
        // This is the same switch as in storeRegistrationId. When it is off, "" is returned and
        // start() registers anew.
        if(!sdk.getStoreGCMRegistrationId()) {
            Log.d("MHAFGCMSetup", "store registration_id is disabled via getStoreGCMRegistrationId()");
        } else {
            registrationId = sdk.getController().getSessionInfo().getRegistrationId();
            if (registrationId.isEmpty()) {
                Log.i("MHAFGCMSetup", "Registration not found.");
                registrationId = "";
            }
        }

        return registrationId;

    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration_id in the application's shared preferences.
     */
    private void registerInBackground() {
        // execute() returns at once. doRegister runs on a worker thread and sets registrationId
        // there.
        RegisterTask task = new RegisterTask(this);
        task.execute(null, null, null);
    }

    /**
     * Sends the registration_id to the backend over HTTP, using the url the activity builds for it.
     */
    final void sendRegistrationIdToBackend() {
        Log.v("MHAFGCMSetup", "sendRegistrationIdToBackend registration_id=" + registrationId);
        // A null or empty url skips the request, and the response body is ignored.
        String url = sdk.getStoreRegistrationIdUrl(registrationId);
        if( url != null && !url.isEmpty() ) {
            HttpTool.httpGet(url);
        }
        Log.v("MHAFGCMSetup", "sendRegistrationIdToBackend done.");
    }


    public void start() {

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration registration_id.
        if (checkPlayServices()) {
            gcmClient = GoogleCloudMessaging.getInstance(context);
            registrationId = loadRegistrationId();
            // An empty id means none is stored, so registration runs. Otherwise the stored id is
            // reused and no request is made.
            if (registrationId.isEmpty()) {
                Log.i("MHAFGCMSetup", "Valid Google Play Services APK found, registerInBackground to get registration_id");
                registerInBackground();
            } else {
                Log.i("MHAFGCMSetup", "Valid Google Play Services APK found, registration_id=" + registrationId);
            }
        } else {
            // Here no client is created, and registrationId keeps its current value.
            Log.i("MHAFGCMSetup", "No valid Google Play Services APK found, registration_id=" + registrationId);
        }

    }


}
