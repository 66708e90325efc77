/*
 * Loads the configuration XML off the main thread for a ConfigFactory and then hands control back
 * to it. doInBackground resolves the environment URL, and retrieveXml downloads the XML when
 * connected and caches a non-empty result in session info. Otherwise it falls back to the cached
 * copy and, in debug mode, to config.xml in the app's assets. On success the task waits the
 * splash-screen time before returning 1, and any failure returns 0. onPostExecute marks the
 * factory failed on 0 and always calls prepareConfig.
 */
package net.tellalix.sdklite;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConfigLoadTask extends AsyncTask<ConfigFactory, Void, Long> {

    final ConfigFactory owner;
    protected String tag  = "getConfigXML";
    /**
     * Set from the execute argument in doInBackground; loadConfig passes the owner itself, so both
     * fields refer to one factory.
     */
    ConfigFactory config = null;

    public ConfigLoadTask(ConfigFactory owner) {
        this.owner = owner;
    }

    /**
     * Reads the config.xml packaged in the app's assets.
     * @return the file contents, or an empty string on error
     */
    private String readPackagedXml() {
        String ret;
        try {
            InputStream stream = owner.host.getActivity().getAssets().open("config.xml");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String str = "";
            StringBuilder buf = new StringBuilder();
            boolean done = false;
            while(!done) {
                // readLine strips line terminators, so lines are joined with nothing between them;
                // for example, lines "<a>" and "x</a>" become "<a>x</a>". At end of stream an
                // empty string is appended and the loop stops.
                if((str = reader.readLine())==null){
                    done = true;
                    str = "";
                }
                buf.append(str);
            }
            reader.close();
            stream.close();
            ret = buf.toString();
        } catch (IOException e) {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }

    @Override
    protected Long doInBackground(ConfigFactory... cfs) {
        Log.v(tag, "doInBackground start...");
        config = cfs[0];
        String url = null;
        try {
            url = config.getConfigUrl();
        } catch (SdkLiteException e) {
            Log.v(tag, "doInBackground.MHAFException");
            owner.setError(e.getMessage(), -9998);
            e.printStackTrace();
            return 0L;
        }
        // A null URL, as for environment NONE, ends the load without recording a message, and
        // onPostExecute still marks the factory failed.
        if(url == null) {
            Log.v(tag, "doInBackground url is null");
            return 0L;
        }
        boolean status = retrieveXml(url);
        if (!status) {
            Log.v(tag, "doInBackground retrieveXML failed");
            return 0L;
        } else {
            // sleep
            try {
                int sleepTime = owner.host.getActivity().getSplashScreenWaitTimeInMilliseconds();
                Log.v(tag, "doInBackground splash screen sleeptime=" + sleepTime);
                // The wait runs only after a successful load, on the worker thread. An
                // interruption records an error but still returns 1, so prepareConfig then takes
                // the error path.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
                owner.setError("doInBackground InterruptedException", -9998);
            }

        }
        Log.v(tag, "doInBackground end.");
        return 1L;
    }

    public String getCachedXml() {
        String ret = null;
        // Returns null when there is no activity, which retrieveXml treats like an empty cache.
        if(owner.host.getActivity() == null){
            Log.d(tag, "getCachedXML activity is null, return null");
        } else {
            Log.v(tag, "getCachedXML retrieves xml from preferences");
            ret = owner.host.getSessionInfo().getXml();
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Long result) {
        // Finished loading configuration
        Log.v(tag, "onPostExecute call readyConfig() result=" + result);
        if(result == 0L) { // error
            owner.failed = true;
        }
        config.prepareConfig();
    }

    public boolean retrieveXml(String url) {
        boolean ret = true;
        Log.v(tag, "retrieveXML start...");
        String xml = null;
        if(owner.host.getConnectionStatus() == NetworkState.CONNECTED) {
            Log.v(tag, "retrieveXML connected, using url=" + url);
            xml =  HttpTool.httpGet(url);
            // store xml
            if(xml != null && !xml.isEmpty()){
                storeXml(xml);
            } else {
                Log.w(tag, "retrieveXML no xml while connected try using stored config.xml");
                xml = getCachedXml();
            }
        } else {
            Log.v(tag, "retrieveXML not connected, try using stored config.xml");
            xml = getCachedXml();
        }
        if(xml != null && !xml.isEmpty()) {
            Log.v(tag, "retrieveXML, length= " + xml.length() + " xml=" + xml);
            config.setXml(xml);
        } else {
            // if not pushed relevant config.xml, try using contents from assets
            if(owner.host.getActivity().isDebugMode()){
                xml = readPackagedXml();
                if(xml == null || xml.isEmpty()) {
                    Log.i(tag, "No enclosed config.xml available");
                } else {
                    Log.i(tag, "No (cached) config.xml available, reading packaged config.xml.");
                    config.setXml(xml);
                    return ret;
                }
            }
            owner.setError("No (cached) config.xml available.", -9999);
            ret = false;
        }
        return ret;
    }

    public void storeXml(String xml) {
        if (owner.host.getActivity() == null) {
            Log.d(tag, "setCacheXML activity is null not storing xml");
        } else {
            Log.d(tag, "setCacheXML stores xml in preferences");
            owner.host.getSessionInfo().setXml(xml);
        }
    }

} // class
