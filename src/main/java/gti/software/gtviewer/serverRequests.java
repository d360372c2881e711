/*
 * Fetches a raster over HTTP. It opens the URL with a User-Agent built from the Android SDK level
 * and the given version. On HTTP 200 it returns whatever HttpGet.requestRaster reads from the
 * response stream. Any other status returns an empty string, and an exception also posts MSG_ERROR
 * to GetMap's handler. The finally block disconnects the connection whenever one was opened.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;

public class serverRequests {
    private static String suffix="";
    protected static final int MSG_ERROR = 6;

    public static String getGTWebRaster(String URL, String version, Context context){
        URL WebRasterURL = null;
        String UA = "";
        String Raster = "";
        HttpURLConnection urlConnection = null;
        try {
            try {
                WebRasterURL = new URL(URL);
                UA = "GTI" + ";" + "Android"  +  ";" + Build.VERSION.SDK_INT + ";V=" + version + ";";

                urlConnection = (HttpURLConnection)WebRasterURL.openConnection();
                urlConnection.setRequestProperty ( "User-Agent", UA);

                if(urlConnection.getResponseCode() == 200){
                    Raster = HttpGet.requestRaster(urlConnection.getInputStream(), context);
                    return Raster;
                }
            }
            catch(Exception e){
                // The error is reported only through the handler message; the caller still
                // receives the empty string.
                GetMap.handler.sendEmptyMessage(MSG_ERROR);
                return Raster;
            }
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return Raster;
    }
}
