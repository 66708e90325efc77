/*
 * Downloads the remote files of one resource type into a folder of that name under the Activity's
 * files directory, off the UI thread. updateResources checks the network, then asks needsUpdate
 * whether the configured version differs from the one in PreferenceStore. It then fetches each
 * listed RemoteResource over HTTP and writes it by name. If any download throws, the stored
 * version is reset to "", so the next run sees a mismatch and downloads everything again.
 */
package net.tellalix.sdklite;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ResourceUpdateTask extends AsyncTask<Void, Integer, Integer> {

    private static String TAG = "MHAFResourceManager";

    /**
     * Supplies the config, session preferences, network state and Activity. Every step
     * dereferences it, so it must not be null.
     */
    private MhafController owner = null;
    /**
     * Expected to be "splash", "error" or "push". Any other value still passes needsUpdate,
     * because both versions stay "", but it then finds no resource list.
     */
    private String resourceType = "";

    public ResourceUpdateTask(MhafController owner, String resourceType) {
        Log.d(TAG, "constructor for resource type=" + resourceType);
        this.owner = owner;
        this.resourceType = resourceType;
    }

    /**
     * Returns whether the configured version differs from the stored one. As a side effect of the
     * check, it stores the configured version.
     */
    private boolean needsUpdate(String resource_type) {

        Log.d(TAG, "updateResources needsUpdate resource_type=" + resource_type);

        PreferenceStore store = owner.getSessionInfo();

        String resourceVersion = "";
        String localVersion = "";

        // The local version is read before the remote one overwrites it. For example, remote "3"
        // against local "2" means an update, and a second call then sees "3" and skips, unless a
        // download failed and updateResources cleared it.
        if( resource_type.equals("splash")) {
            resourceVersion = owner.getConfig().getSplashVersion();
            localVersion = store.getSplashVersion();
            store.setSplashVersion(resourceVersion);
        }
        if( resource_type.equals("error")) {
            resourceVersion = owner.getConfig().getErrorVersion();
            localVersion = store.getErrorVersion();
            store.setErrorVersion(resourceVersion);
        }
        if( resource_type.equals("push")) {
            resourceVersion = owner.getConfig().getPushVersion();
            localVersion = store.getPushVersion();
            store.setPushVersion(resourceVersion);
        }

        Log.d(TAG, "updateResources "
                + " resource_type=" + resource_type
                + " resourceVersion=" + resourceVersion
                + " localVersion=" + localVersion
        );

        // With an unknown type both strings stay "", which lands in the empty-version branch and
        // returns true.
        boolean doUpdate = true;
        if( resourceVersion.isEmpty() ) {       // if no resource version specified then assume an update is always needed
            Log.d(TAG,"updateResources No resource version specified, assume an update is always required");
            doUpdate = true;
        } else if( resourceVersion.equals(localVersion) ) {     // if same versions then no update required
            Log.d(TAG,"updateResources same versions, no update is required resource_type=" + resource_type);
            doUpdate = false;
        } else {
            // new version, so continue on to do an update for new resources
            Log.d(TAG, "updateResources different versions, update is required resource_type=" + resource_type);
            doUpdate = true;
        }

        return doUpdate;
    }

    /**
     * Runs on the AsyncTask worker thread. updateResources can also be called directly, and it
     * then blocks the caller on network I/O.
     */
    protected Integer doInBackground(Void... params) {
        return updateInBackground(params);
    }

    /**
     * Compares canonical paths, so names such as "../error/x" are resolved before the check. The
     * appended separator matters: with base "<filesDir>/splash/", the name "../splash2/x" resolves
     * to "<filesDir>/splash2/x" and is rejected, although it would match the bare prefix
     * "<filesDir>/splash". A path that can't be canonicalised counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns 0 whenever updateResources returns, so the result carries no success or failure
     * status.
     */
    protected Integer updateInBackground(Void... params) {
        updateResources();
        return 0;
    }

    public void updateResources() {

        Log.d(TAG, "updateResources for resource_type=" + resourceType);

        // The network check comes first so that an offline run never reaches needsUpdate.
        // Otherwise needsUpdate would record the new version without downloading anything.
        if (!owner.isNetworkAvailable()) {
            Log.d(TAG, "updateResources not updating resources, no network");
        } else if (!needsUpdate(resourceType)) {
                Log.d(TAG, "updateResources not updating resources, same version");
        } else {

            Activity act = owner.getActivity();

            // Files land in <filesDir>/<type>/<name>. For example, a splash resource named
            // logo.png goes to <filesDir>/splash/logo.png.
            String store_dir = act.getFilesDir() + "/" + resourceType;
            File resourceDir = new File(store_dir);
            if( !resourceDir.exists() ) {
                resourceDir.mkdir();
            }

            ArrayList<RemoteResource> resourceList = null;
            // An unknown type finds no list.
            if( resourceType.equals("splash")) {
                resourceList = owner.getConfig().getSplashResources();
            }
            if( resourceType.equals("error")) {
                resourceList = owner.getConfig().getErrorResources();
            }
            if( resourceType.equals("push")) {
                resourceList = owner.getConfig().getPushResources();
            }

            if( resourceList == null ) {

                Log.d(TAG, "no resources found for resource_type=" + resourceType + " resourcelist==null");

            } else {

                Log.d(TAG, "updateResources resourcelist.size()=" + resourceList.size());
                boolean downloadFailed = false;

                for (int i = 0; i < resourceList.size(); i++) {

                    String sampleUrl = null;
                    String sampleName = null;

                    sampleName = resourceList.get(i).getName();
                    sampleUrl = resourceList.get(i).getUrl();
                    // An entry with a null name or URL is skipped without marking the run as
                    // failed, so the new version stays stored.
                    if( sampleName != null && sampleUrl != null ) {
                        Log.d(TAG, "name=" + sampleName + " url=" + sampleUrl);
                        File sampleFile = new File(store_dir + "/" + sampleName);
                        // A rejected name is skipped and, like a null entry, does not reset the
                        // version.
                        if (!isInsideDir(resourceDir, sampleFile)) {
                            Log.e(TAG, "updateResources resource name outside of resource directory name=" + sampleName);
                            continue;
                        }
                        Log.d(TAG, "updateResources store local resource file=" + sampleFile.getAbsolutePath());
                        // This block only logs the file's URL form; a failure here doesn't stop
                        // the download below.
                        try {
                            URL localUrl = sampleFile.toURI().toURL();
                            Log.d(TAG, "updateResources local url=" + localUrl);
                        } catch( Exception e ) {
                            Log.e(TAG, e.getMessage());
                        }
                        try {

                            URL url = new URL(sampleUrl);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            InputStream inputStream = urlConnection.getInputStream();
                            // FileOutputStream truncates an existing file, so a newer version
                            // replaces the old content under the same name.
                            OutputStream os = new FileOutputStream(sampleFile);
                            int _byte;
                            // Copies in 4096-byte chunks, writing only the number of bytes each
                            // read returns.
                            byte[] buffer = new byte[1024 * 4];
                            while ((_byte = inputStream.read(buffer)) != -1) {
                                os.write(buffer, 0, _byte);
                            }
                            os.close();
                            inputStream.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Error " + e.getMessage());
                            // Any failure, whether network or file, marks the whole run as failed,
                            // but the loop continues with the remaining entries.
                            downloadFailed = true;
                        }

                    } // if
                } // for

                // A failed download clears the version that needsUpdate stored, so the next run
                // fetches the files again.
                if (downloadFailed) {
                    PreferenceStore store = owner.getSessionInfo();
                    if( resourceType.equals("splash")) {
                        store.setSplashVersion("");
                    }
                    if( resourceType.equals("error")) {
                        store.setErrorVersion("");
                    }
                    if( resourceType.equals("push")) {
                        store.setPushVersion("");
                    }
                }

                // Only logs the names in the Activity's private files directory; nothing below
                // depends on them.
                String[] list = act.fileList();     // names of all the private files associated with this Context
                Log.d(TAG, "stored files from fileList() are:");
                for (String s : list) {
                    Log.d(TAG, "name=" + s);
                }
            } // else
        } // else
    }
}
