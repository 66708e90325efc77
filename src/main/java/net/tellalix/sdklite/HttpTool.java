package net.tellalix.sdklite;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Blocking GET helper, so it must not be called on the UI thread.
 */
public class HttpTool {

    /**
     * Reads in 1024-byte chunks and decodes the bytes once at the end, so a character split
     * between two chunks stays whole. On an error it returns whatever was read so far.
     */
    private static String readStream(InputStream is) {
        ByteArrayOutputStream returnBytes = new ByteArrayOutputStream();
        try {
            byte[] readByte = new byte[1024];
            int readCount = -1;
            while ((readCount = is.read(readByte)) != -1) {
                returnBytes.write(readByte, 0, readCount);
            }
        } catch (Exception e){
            Log.e("MHAFHTTPTool", "readStream exception error " + e.getMessage());
        }
        return returnBytes.toString();
    }

    /**
     * Returns the body as text, or "" on any failure. The connect and read timeouts are each
     * 5*1000 = 5000 ms.
     */
    public static String httpGet(String location){
        Log.v("MHAFHTTPTool", "GET location=" + location);
        String returnString = "";
        HttpURLConnection con = null;
        try{
            URL url = new URL(location);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(5*1000);
            con.setReadTimeout(5*1000);
            BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
            if(bis != null){
                returnString = readStream(bis);
            }
        } catch (SocketTimeoutException e){
            Log.e("MHAFHTTPTool", "GET error " + e.getMessage());
        } catch(IOException e){
            if (con != null) {
                Log.e("MHAFHTTPTool", "GET error " + readStream(con.getErrorStream()));
            } else {
                Log.e("MHAFHTTPTool", "GET error " + e.getMessage());
            }

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return returnString;
    }

}
