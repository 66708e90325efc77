/*
 * AsyncTask that registers with GCM on a worker thread for GcmSetup and writes the resulting id
 * into that object's registrationId field. After a successful register call, the id goes to the
 * backend first and then into storage. The result message, either success or error text, is only
 * logged, by onPostExecute on the UI thread.
 */
package net.tellalix.sdklite;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

class RegisterTask extends AsyncTask<Void, Void, String> {

    final GcmSetup setup;

    RegisterTask(GcmSetup setup) {
        this.setup = setup;
    }

    protected String doInBackground(final Void... params) {
        return doRegister(params);
    }

    protected String doRegister(Void... params) {

        String msg;
        try {

            // GcmSetup.start creates the client before starting this task; this check covers a
            // task that is started without one.
            if (setup.gcmClient == null) {
                setup.gcmClient = GoogleCloudMessaging.getInstance(setup.context);
            }
            setup.registrationId = setup.gcmClient.register(setup.getSenderId());      // returns a registration_id unique to this device

            msg = "Device registered, registration ID=" + setup.registrationId;

            // Send the registration ID to the backend over HTTP.
            setup.sendRegistrationIdToBackend();

            // Save the registration_id - no need to register again.
            setup.storeRegistrationId(setup.context, setup.registrationId);
        } catch (IOException ex) {
            // An IOException from register skips both the backend call and the storing step,
            // leaving registrationId as it was.
            msg = "Error :" + ex.getMessage();
        }
        return msg;
    }

    protected void logResult(String msg) {
        Log.v("MHAFGCMSetup", "registerInBackground onPostExecute msg=" + msg);
    }


    @Override
    protected void onPostExecute(String msg) {
        logResult(msg);
    }

}
