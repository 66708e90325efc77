/*
 * Keeps the SDK's string settings in one private SharedPreferences file named "mhafgcmprefs": the
 * referrer, three resource versions, the registration id and an XML value. Each public setter and
 * getter pair maps to a fixed key and goes through the two private helpers. A key that was never
 * stored reads back as "".
 */
package net.tellalix.sdklite;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferenceStore {

    Context context = null;

    public PreferenceStore(Context context) {
        this.context = context;
    }

    private void storePreferenceValue(String name, String value) {
        Log.d("MHAFPreferenceStore", "storePreferenceValue name=" + name + " value=" + value);

        // A null or empty key, or a null value, is ignored, so null can't clear a setting. Storing
        // "" does clear it, and ResourceUpdateTask relies on this to reset versions.
        if( name == null || name.isEmpty() || value == null ) {
            Log.d("MHAFPreferenceStore", "storePreferenceValue nothing to store");
        } else {
            SharedPreferences prefs = context.getSharedPreferences("mhafgcmprefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(name, value);
            // apply updates the in-memory values at once and writes to disk asynchronously, so a
            // get that follows sees the new value.
            editor.apply();
            Log.d("MHAFPreferenceStore", "storePreferenceValue done.");
        }

    }

    private String getPreferenceValue(String name) {
        SharedPreferences prefs = context.getSharedPreferences("mhafgcmprefs", Context.MODE_PRIVATE);
        String ret = "";
        if( prefs != null ) {
            ret = prefs.getString(name, "");
        }
        return ret;
    }

    public void setReferrer(String value) { storePreferenceValue("referrer", value); }

    public String getReferrer() { return getPreferenceValue("referrer"); }

    public void setSplashVersion(String value) { storePreferenceValue("splash_version", value); }

    public String getSplashVersion() { return getPreferenceValue("splash_version"); }

    public void setErrorVersion(String value) { storePreferenceValue("error_version", value); }

    public String getErrorVersion() { return getPreferenceValue("error_version"); }

    public void setPushVersion(String value) { storePreferenceValue("push_version", value); }

    public String getPushVersion() { return getPreferenceValue("push_version"); }

    public void setRegistrationId(String value) { storePreferenceValue("registration_id", value); }

    public String getRegistrationId() { return getPreferenceValue("registration_id"); }

    public void setXml(String value) { storePreferenceValue("XML", value); }

    public String getXml() { return getPreferenceValue("XML"); }

}
