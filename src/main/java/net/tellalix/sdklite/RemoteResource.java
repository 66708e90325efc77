/*
 * Serializable name and URL pair describing one downloadable file. ResourceUpdateTask writes the
 * file under the name and skips any entry whose name or URL is null.
 */
package net.tellalix.sdklite;

import android.util.Log;

import java.io.Serializable;

public class RemoteResource implements Serializable  {

    private static String TAG = "MHAFRemoteResource";

    private String url = null;
    private String name = null;

    public RemoteResource(String name, String url) {
        Log.d(TAG, "MHAFRemoteResource name=" + name + " url=" + url);
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
