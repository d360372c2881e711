/*
 * Fetches a text file over HTTP on a worker thread and then, on the UI thread, writes its lines to
 * a local path, reporting the result through the callback. doInBackground takes the URL, the
 * destination path and a project path from params. It builds a User-Agent and, in Enhanced
 * security mode, an encoded Info header, then reads the response lines. onPostExecute writes the
 * file only when lines came back and no error was flagged. The context and callback fields must be
 * assigned before execute(), because both methods use them directly.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * This asynchronous task downloads a specified file and writes its lines
 * to a local file.
 */
public class DownloadManifestFile extends AsyncTask<String, Integer, List<String>>
{

    /**
     * Used for the package version lookup and to reach the GTViewer application object, so it must
     * be set before execute().
     */
    Context context;
    /**
     * Receives errorAlert when a step fails and finishDownloading after a successful write.
     */
    DownloadCallback callback;
    /**
     * Set from params[1] in doInBackground and read back in onPostExecute as the path to write.
     */
    String filename;
    /**
     * Set true when doInBackground catches an exception, so onPostExecute writes nothing even if
     * some lines were collected.
     */
    boolean error;

    public DownloadManifestFile()
    {
        error = false;
    }

    /**
     * params[0] is the URL, params[1] the destination path, and params[2] the project path, which
     * only Enhanced mode reads. An empty list, not null, comes back on a non-200 status or an
     * exception.
     */
    @Override
    /**
     *  Downloads the file at params[0] and returns its lines.
     */
    protected List<String> doInBackground(String... params)
    {

        HttpURLConnection urlConnect = null;
        List<String> completeFile = new ArrayList<>();
        filename = params[1];

        try
        {
            URL url = new URL(params[0]);

            // For example, SDK 30 with version name 2.1 gives "GTI;Android;30;V=2.1;". If the
            // package lookup fails, an empty User-Agent is sent.
            String userAgent = "";
            try
            {
                String pkgVersion =
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                userAgent =
                        "GTI;Android;" + Build.VERSION.SDK_INT + ";V=" + pkgVersion + ";";
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                userAgent = "";
            }

            urlConnect = (HttpURLConnection) url.openConnection();
            urlConnect.setRequestProperty("User-Agent", userAgent);
            GTViewer globalVarsRef = (GTViewer) context.getApplicationContext();
            // set the 'Info' header parameter if the security setting is set to 'Enhanced'
            if (globalVarsRef.Settings.ServerInfo.SecurityMode.equals("Enhanced"))
            {
                String projectPath = params[2];
                String deviceID = globalVarsRef.Settings.DeviceID;
                String userName = globalVarsRef.Settings.Username;
                // The master project is sent wrapped in angle brackets, so "master" becomes
                // "<master>"; other paths pass through unchanged.
                if(projectPath.equals("master"))
                {
                    projectPath = "<" + projectPath + ">";
                }
                // Pipe-delimited fields, with a fresh random UUID on each request so no two
                // headers are identical.
                String infoHeader =
                        "|" + GTI_Utilities.GetString() + "|" +
                                GTI_Utilities.GetShortDateString() + "|" +
                                UUID.randomUUID() + "|" +
                                projectPath + "|" +
                                deviceID + "|" +
                                userName + "|" + GTI_Utilities.GetString();
                // The Info header carries the encoder's value3 after Reset, not the plain
                // infoHeader string.
                GTV_DataEncryption highEncode = new GTV_DataEncryption();
                highEncode.validFlag = 5;
                highEncode.value5 = infoHeader.length() * 5 + 111;
                highEncode.value7 = highEncode.value5;
                highEncode.value6 = 0;
                highEncode.Clear();
                highEncode.validFlag = 3;
                highEncode.value3 = infoHeader;
                highEncode.Reset();
                urlConnect.setRequestProperty("Info", highEncode.value3);
            }

            // Any status other than 200 leaves the list empty and fires no error callback, so
            // nothing is written.
            if (urlConnect.getResponseCode() == HttpURLConnection.HTTP_OK)
                completeFile = HttpGet.requestFile(completeFile, urlConnect.getInputStream());

        }
        catch (Exception ex)
        {
            callback.errorAlert(ex.getLocalizedMessage());
            error = true;
        }
        finally
        {
            // Disconnect runs on both the success and the failure path; by then the lines are
            // already held in the list.
            if (urlConnect != null)
                urlConnect.disconnect();
        }
        return completeFile;
    }

    @Override
    protected void onPostExecute(List<String> completeFile)
    {
        // A null or empty list ends here with no callback at all.
        if (completeFile == null)
            return;

        if (completeFile.size() == 0)
            return;

        if(error) return;

        // FileWriter replaces any existing file at this path.
        File file = new File(filename);
        BufferedWriter bw = null;

        try
        {
            FileWriter fw = new FileWriter (file);
            bw = new BufferedWriter (fw);

            // A line separator follows every line, so the written file always ends with one.
            for (int x = 0; x < completeFile.size (); x++)
            {
                bw.write(completeFile.get(x));
                bw.newLine();
            }

            bw.close ();
            callback.finishDownloading(true, filename);

        }
        catch(Exception e)
        {
            Log.e("Exception", e.getLocalizedMessage());
            callback.errorAlert(e.getLocalizedMessage());
        }
        finally
        {
            // This covers the case where a write threw before the explicit close; after a normal
            // close it has nothing left to do.
            IOUtils.closeQuietly(bw);
        }
    }




}
