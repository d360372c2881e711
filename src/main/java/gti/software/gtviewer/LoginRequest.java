/*
 * Runs a two-stage login against the configured server on background AsyncTasks. sendLoginRequest
 * stores the caller's context and callback in static fields, resets the server info and sends a
 * probe with a random token to login.aspx. LoginRequestTask either rebuilds the server info from a
 * ServerInfo response header or, when error lines appear in the body, falls back; both paths call
 * tryLogin. tryLogin builds the real login URL from the stored settings and runs LoginTask, which
 * reduces the reply to a group name for callback.connectionFinished and routes failures to
 * callback.errorAlert. tryLogin and removeLoginInfo read the static context, so sendLoginRequest
 * must run first.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.UUID;

public class LoginRequest
{
    /**
     * Shared by the static tasks and helpers below; each sendLoginRequest call overwrites it, so
     * only the latest caller is notified.
     */
    public static LoginCallback callback;
    public static Context context;

    public void sendLoginRequest(Context appContext, LoginCallback loginCallback) throws MalformedURLException
    {
        GTViewer gtViewer = (GTViewer)(appContext.getApplicationContext());

        // Build a login URL using the custom server info to see if we can load real server info.
        // The connection result will be handed back to the callback and then the call to get the map or the login info can be made.
        callback = loginCallback;
        context = appContext;

        // Drops any server info from an earlier login before the probe, so later checks see
        // default values until the probe replaces them.
        gtViewer.Settings.ServerInfo = new GTVDServerInfo();
        String url = gtViewer.Settings.Server + "login.aspx?usr=dummy&pwd=dummy";

        // Sent as the Token header and needed again to compute the checksum that unpacks field 8
        // of the reply.
        String token = UUID.randomUUID().toString();
        LoginRequestTask requestTask = new LoginRequestTask();
        requestTask.appContext = appContext;
        requestTask.execute(url, token);
    }

    /**
     * Probe task; it returns null on every path, so its outcome shows only through side effects
     * and thrownException.
     */
    private static class LoginRequestTask extends AsyncTask<String, Integer, String> // string arguments are (url, token)
    {
        public Exception thrownException = null;
        public Context appContext;

        @Override
        protected String doInBackground(String... strings)
        {
            HttpURLConnection connection = null;

            try
            {
                URL url = new URL(strings[0]);
                String token = strings[1];

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Mode", "Request");
                connection.setRequestProperty("Token", token);

                connection.connect();

                // Any non-200 status becomes a cant_connect_server error that onPostExecute
                // reports.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) // 200
                {
                    // We made a connection! Now check what we got.
                    String info = connection.getHeaderField("ServerInfo");

                    // Without a ServerInfo header the server info exchange did not happen, so the
                    // body is scanned instead.
                    if (info == null || info.equals(""))
                    {
                        // We apparently didn't get the server info. Process the response and see if it was an error.
                        InputStream in = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line;

                        while ((line = reader.readLine()) != null)
                        {
                            // Each body line equal to "Error" or starting with "Group|<error>"
                            // triggers the fallback: login info is saved when server info was not
                            // loaded, then tryLogin runs for that line; other lines are ignored.
                            if (!line.equals("<*end*>") && (line.equals("Error") || line.startsWith("Group|<error>")))
                            {
                                // We can't connect to the newer server info features. Start the attempt at logging in.
                                GTViewer gtViewer = (GTViewer) (appContext.getApplicationContext());
                                if (!gtViewer.Settings.ServerInfo.LoadedFromServer)
                                    callback.saveLoginInfo();
                                tryLogin();
                            }
                        }
                        in.close();
                    }
                    else
                    {
                        // Decrypt the exchanged info.
                        GTViewer gtViewer = (GTViewer) (appContext.getApplicationContext());

                        // The header goes through GTV_DataEncryption in two steps: validFlag 0x05
                        // with value5 and value7 set to 3 × length + 2 (a 40-character header
                        // gives 122) and value6 = 1, then Clear(); then validFlag 0x03 with the
                        // text in value3, then Reset(), and the result is read back from value3.
                        GTV_DataEncryption serverInfo = new GTV_DataEncryption();
                        serverInfo.validFlag = 0x05;
                        serverInfo.value5 = (3 * info.length()) + 2;
                        serverInfo.value7 = serverInfo.value5;
                        serverInfo.value6 = 1;
                        serverInfo.Clear();

                        serverInfo.validFlag = 0x03;
                        serverInfo.value3 = info;
                        serverInfo.Reset();
                        info = serverInfo.value3;

                        String sep = "\\|";

                        // Limit -1 keeps trailing empty fields, so "a|b||" gives four entries and
                        // positions stay fixed; fields 0–2 are not read, and each later field is
                        // applied only if the reply reaches it.
                        String[] values = info.split(sep, -1);
                        int len = values.length;

                        GTVDServerInfo SInfo = new GTVDServerInfo();

                        if (values.length > 3) // Version
                            SInfo.ServerVersion = values[3].trim();
                        if (values.length > 4) // HTTPSOnly
                            SInfo.HttpsOnly = GTI_Utilities.ParseBool(values[4]);
                        if (values.length > 5) // AllowPasswordSave
                            SInfo.AllowPasswordSave = GTI_Utilities.ParseBool(values[5]);
                        if (values.length > 6) // EnhancedSecurityFlag
                            SInfo.EnhancedSecurityOnly = GTI_Utilities.ParseBool(values[6]);
                        if (values.length > 7) // SecurityMode
                            SInfo.SecurityMode = values[7];
                        if (values.length > 8) // LoginToken
                        {
                            // Field 8 uses the same two-step pattern with value6 = 0, validFlag
                            // 0x07 then 0x01, and value5/value7 derived from the probe token: 7 ×
                            // the sum of its character codes, tripled, e.g. "ab" gives (97 + 98) ×
                            // 7 = 1365 and value5 = 4095.
                            GTV_DataEncryption token64 = new GTV_DataEncryption();
                            token64.validFlag = 0x07;

                            int checksum = 0;
                            
                            for(int i  = 0; i < token.length(); i++)
                                checksum += ((int)(token.charAt(i)) * 7);

                            token64.value7 = token64.value5 = checksum * 3;
                            token64.value6 = 0;
                            token64.Clear();

                            token64.validFlag = 0x01;
                            token64.value3 = values[8];
                            token64.Reset();

                            SInfo.LoginToken = token64.value3;
                        }
                        // Setting LoadedFromServer before tryLogin keeps LoginTask from raising
                        // its cant_connect_server alert on the enhanced path.
                        SInfo.LoadedFromServer = true;
                        gtViewer.Settings.ServerInfo = SInfo;
                        tryLogin();
                        // Once login has started, credentials are kept via callback.saveLoginInfo
                        // only if the server allows password saving; otherwise username and
                        // password are removed from preferences.
                        if (gtViewer.Settings.ServerInfo.AllowPasswordSave)
                            callback.saveLoginInfo();
                        else
                            removeLoginInfo();
                    }
                }
                else
                    thrownException = new Exception(appContext.getResources().getString(R.string.cant_connect_server));
            }
            catch (Exception ex)
            {
                // Any failure, including one from GTV_DataEncryption or tryLogin, is kept for
                // onPostExecute; the finally block still disconnects.
                thrownException = ex;
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String response)
        {
            // Only failures are reported here; success is reported later by LoginTask.
            if (thrownException != null)
            {
                // Something went wrong--a servlet error, a malformed request, or an IOException. Report it to the callback interface.
                callback.errorAlert(thrownException.getLocalizedMessage());
            }
        }
    }

    /**
     * Reads the stored settings through the static context, builds the login URL and starts
     * LoginTask on the calling thread.
     */
    private static void tryLogin()
    {
        GTViewer app = (GTViewer)(context.getApplicationContext());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Build a login URL using the custom server info to see if we can get a map.
        // The connection result will be handed back to the callback and then the call to get the map or the login info can be made.
        String deviceID = app.Settings.DeviceID;
        String username = app.Settings.Username;
        String settingsServer = app.Settings.Server;
        String password = app.Settings.Password;

        if (app.Settings.ServerInfo.HttpsOnly)
        {
            // Drop any "http://" declaration and replace it with https.
            settingsServer = settingsServer.replace("http:", "https:");
            app.Settings.Server = settingsServer;
            prefs.edit().putString("server", settingsServer).apply();
        }
        String serverURL = (settingsServer.endsWith("/") ? "" : "/") + "login.aspx";

        String url;

        // An empty SecurityMode selects the query-string login; any other value, such as
        // "Enhanced", uses the bare URL and LoginTask sends the credentials in the Info header
        // instead.
        if (app.Settings.ServerInfo.SecurityMode.equals("") && !app.Settings.ServerInfo.SecurityMode.equals("Enhanced")) // default security mode
        {
            // Username and password are URI-encoded; deviceID is appended without encoding.
            url = serverURL + "?usr=" + Uri.encode(username) + "&pwd=" + Uri.encode(password) + "&os=2&id=" + deviceID;
            // A deviceID other than "none" is also sent as devid.
            if (!deviceID.equals("none")) // a deviceID exists--compare it
                url = settingsServer + url + "&devid=" + deviceID + "&os=2";
            else
                url = settingsServer + url + "&os=2";
        }
        else
        {
            url = settingsServer + "login.aspx";
        }

        LoginTask loginTask = new LoginTask();
        loginTask.appContext = context;
        loginTask.execute(url);
    }

    /**
     * Performs the real login; the result holds the group name or "<error>" at index 0 and a
     * Server value at index 1, and null means the outcome was already alerted or an exception
     * occurred.
     */
    private static class LoginTask extends AsyncTask<String, Void, String[]> // string arguments are (url)
    {
        public Exception thrownException = null;
        public Context appContext;

        @Override
        protected String[] doInBackground(String... strings)
        {
            String[] ret = new String[2];
            HttpURLConnection connection = null;

            try
            {
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();

                GTViewer gtViewer = (GTViewer) (appContext.getApplicationContext());

                if (gtViewer.Settings.ServerInfo.SecurityMode.equals("") && !gtViewer.Settings.ServerInfo.SecurityMode.equals("Enhanced"))
                {
                    connection.connect();

                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;

                    while ((line = reader.readLine()) != null)
                    {
                        // These commands should take the form: code|value, to be parsed (1 = "Group" GroupName --> GroupName)
                        // The <*end*> line is skipped.
                        String[] toParse = line.split("\\|", -1);

                        // Lines are code|value; a Group or Server line with no '|' makes
                        // toParse[1] throw, which is caught and reported. Later lines overwrite
                        // earlier ones, so the last Group or Error line decides ret[0].
                        if (toParse[0].equals("<*end*>"))
                            continue;

                        if (toParse[0].equals("Group"))
                            ret[0] = toParse[1];
                        else if (toParse[0].equals("Error"))
                            // Return <error> and let the caller deal with it.
                            ret[0] = "<error>";
                        else if (toParse[0].equals("Server"))
                            ret[1] = toParse[1];
                    }
                    in.close();
                }
                else
                {
                    // Without server-loaded info an alert is raised, yet the request still goes
                    // out with the current ServerInfo values.
                    if (!gtViewer.Settings.ServerInfo.LoadedFromServer)
                        callback.errorAlert(appContext.getResources().getString(R.string.cant_connect_server));
                    // Generate random padding.
                    StringBuilder builder = new StringBuilder("");
                    Random rand = new Random();
                    // nextInt(15) gives 0–14 asterisks for IP; OM continues the same builder, so
                    // it is IP plus another 0–14, e.g. 3 then 4 gives "***" and "*******".
                    int len = rand.nextInt(15); // just getting a good segment of random text

                    for (int i = 0; i < len; i++)
                        builder.append("*"); // doesn't matter what it is

                    String IP = builder.toString();

                    len = rand.nextInt(15);
                    for (int i = 0; i < len; i++)
                        builder.append("*");

                    String OM = builder.toString();
                    String rightNow = GTI_Utilities.GetShortDateString();
                    String token = gtViewer.Settings.ServerInfo.LoginToken;
                    String policy = gtViewer.Settings.Username;

                    String msg = gtViewer.Settings.Password;
                    String deviceID = gtViewer.Settings.DeviceID;

                    // The leading '|' leaves field 0 empty; fields 1–8 are IP, date, username, a
                    // fresh UUID, password, login token, device ID and OM.
                    String t_msg = "|" + IP + "|" + rightNow + "|" + policy + "|" + UUID.randomUUID().toString() + "|" + msg + "|" + token + "|" + deviceID + "|" + OM;

                    // Same two-step pattern as the probe, but with value6 = 0 and value5 = 111 + 5
                    // × length, so a 100-character message gives 611; the result goes out as the
                    // Info request header.
                    GTV_DataEncryption encryption = new GTV_DataEncryption();
                    encryption.validFlag = 0x05;
                    encryption.value5 = 111 + (5 * t_msg.length());
                    encryption.value7 = encryption.value5;
                    encryption.value6 = 0;
                    encryption.Clear();

                    encryption.validFlag = 0x03;
                    encryption.value3 = t_msg;
                    encryption.Reset();

                    String Login06 = encryption.value3; // some encrypted message.

                    connection.setRequestProperty("Info", Login06);
                    connection.connect();

                    // Returning ret with both entries null makes onPostExecute pass null to
                    // connectionFinished.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        return ret;

                    String info = connection.getHeaderField("Info");

                    if (info == null || info.equals(""))
                    {
                        // Something went wrong.
                        callback.errorAlert(appContext.getResources().getString(R.string.cant_connect_server));
                        // Returning null after the alert keeps onPostExecute from calling
                        // connectionFinished.
                        return null;
                    }
                    else
                    {
                        // Now decrypt.
                        encryption.validFlag = 0x05;
                        encryption.value5 = 2 + (3 * info.length());
                        encryption.value7 = encryption.value5;
                        encryption.value6 = 1;
                        encryption.Clear();

                        encryption.validFlag = 0x03;
                        encryption.value3 = info;
                        encryption.Reset();

                        String plainText = encryption.value3;
                        String sep = "\\|";

                        String[] pieces = plainText.split(sep, -1);

                        // Reply fields 3 and 4 carry the code and value; fewer than five fields
                        // throws and is caught below. An Error code is alerted with its text and
                        // ends in null, and a code other than Group or Error leaves ret[0] null.
                        String code = pieces[3];
                        String response = pieces[4];

                        if (code.equals("Error"))
                        {
                            callback.errorAlert(response);
                            return null;
                        }
                        if (code.equals("Group"))
                            ret[0] = response;
                    }
                }
                return ret;
            }
            catch (Exception ex)
            {
                thrownException = ex;
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(String[] s)
        {
            // connectionFinished receives ret[0], which may be a group name, "<error>" or null.
            if (thrownException == null)
            {
                // Log in was successful! Now we can make the map request. We can leave the task to die right after this.
                if (s != null)
                    callback.connectionFinished(s[0]);
            }
            else
            {
                // Something failed during the call. We need to handle the error.
                callback.errorAlert(thrownException.getLocalizedMessage());
            }
        }
    }

    public static void removeLoginInfo()
    {
        // Removes only the saved username and password; apply() writes them out asynchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("username");
        editor.remove("password");
        editor.apply();
    }
}
