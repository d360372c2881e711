/*
 * Signs a user in to a server and downloads the manifest that decides which projects the user may
 * open. onCreate fills the fields from the app settings. The login button hands the normalized
 * server to getRequest, which calls LoginRequest. When a group comes back, GetManifestFile starts
 * a DownloadFile task. Its onPostExecute writes the reply to disk and calls loadManifest, which
 * filters the manifest rows by group and opens DownloadProjectsActivity. The static fields login,
 * group, errorMessage and handler let the static code reach the current screen, so onCreate must
 * run before any of it.
 */
package gti.software.gtviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Login extends FragmentActivity {

	private ProgressDialog mDialog;
	private TextInputEditText etPassword;
	private TextInputEditText etUsername;
	private TextInputEditText etServer;
	private static MaterialButton btnLogin;
	private TextView tvVersionNumber;
	private String username;
	private String password;
	public String suffix;
	private String[] results;
	/**
	 * Set by loadManifest just before it sends MSG_ERROR; the handler reads it to fill the alert.
	 */
	private static String errorMessage = "";
	protected static final int MSG_ERROR = 1;
	private String server;
	private String serverDisplay;
	private String deviceID;
	/**
	 * The latest instance, set in onCreate; the static methods and the nested task reach the
	 * activity through it.
	 */
	private static Login login;
	/**
	 * Group returned by the login call; GetManifestFile puts it in the master URL and loadManifest
	 * filters manifest rows by it.
	 */
	public static String group;
	/**
	 * Lets loadManifest report "no projects" by setting errorMessage and sending MSG_ERROR; only
	 * that message code shows an alert.
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			new Thread(new Runnable() {
				public void run() {}
			});
			if (msg.what == MSG_ERROR) {
				login.errorAlert(errorMessage);
			}

		}

	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setActionBar(findViewById(R.id.login_toolbar));
		// Must be set before any listener, callback or task runs, since they all go through the
		// static reference.
		login = this;
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		GTViewer appState = (GTViewer) getApplicationContext();
		server = app_preferences.getString("server", "none");
		// The Settings values win over the preference read above; "none" marks an unset value and
		// is shown as an empty field.
		password = appState.Settings.Password;
		username = appState.Settings.Username;
		server = appState.Settings.Server;
		if (password.equals("none"))
			password = "";
		if (username.equals("none"))
			username = "";
		if (server.equals("none"))
			server = "";
		serverDisplay = app_preferences.getString("serverDisplay", "none");
		deviceID = app_preferences.getString("deviceID", "none");
		tvVersionNumber = findViewById(R.id.version_number);
		etUsername = findViewById(R.id.username);
		etPassword = findViewById(R.id.password);
		etServer = findViewById(R.id.server);
		btnLogin = findViewById(R.id.login_button);
		setupButtonHelperText();
		mDialog = new ProgressDialog(Login.this);
		mDialog.setMessage(getResources().getString(R.string.please_wait) + "...");
		mDialog.setCancelable(false);
		try {
			PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			tvVersionNumber.setText(getResources().getString(R.string.version) + " " + pInfo.versionName);
		} catch (android.content.pm.PackageManager.NameNotFoundException nnf) {
			nnf.printStackTrace();
		}
		etUsername.setText(username);
		etPassword.setText(password);
		// With no saved display name, the field shows the server itself and that becomes the
		// display value.
		if (serverDisplay.equals("none") && !server.equals("none")) {
			etServer.setText(server);
			serverDisplay = server;
		} else {
			etServer.setText(serverDisplay);
		}
		// When the typed server no longer matches Settings.Server, the username and password
		// fields are each cleared and removed from preferences, but only if they still hold the
		// stored values. Credentials saved for one server are then not left filled in for another.
		etServer.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				GTViewer appState = (GTViewer) login.getApplicationContext();
				if (!etServer.getText().toString().equals(appState.Settings.Server)) {
					if (appState.Settings.Password.trim().equals(etPassword.getText().toString().trim())) {
						appState.Settings.ResetLoginInfo();
						etPassword.setText("");
						app_preferences.edit().remove("password").apply();
					}
					if (appState.Settings.Username.trim().equals(etUsername.getText().toString().trim())) {
						appState.Settings.ResetLoginInfo();
						etUsername.setText("");
						app_preferences.edit().remove("username").apply();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
		});
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Values are trimmed, so stray spaces never reach the URL or the credentials.
				username = etUsername.getText().toString().trim();
				password = etPassword.getText().toString().trim();
				server = etServer.getText().toString().trim();
				if (server.equals("")) {
					errorAlert(getResources().getString(R.string.server_blank));
				} else {
					// Example: "host" becomes "host/", so getRequest always gets a trailing slash
					// to append "gtviewer/" to.
					if (!server.endsWith("/"))
						server = server + "/";
					// start a progress dialog so they don't press login
					// multiple times
					mDialog.show();
					try {
						GTViewer appState = (GTViewer) login.getApplicationContext();
						// Settings are updated before getRequest because getRequest and the
						// request read the server and credentials from them.
						appState.Settings.Server = server;
						appState.Settings.Username = username;
						appState.Settings.Password = password;
						getRequest();
					} catch (Exception e) {
						((GTViewer) login.getApplicationContext()).log.Add(0, "There was a problem logging into " + server + ". Exception: " + e.getLocalizedMessage());
						errorAlert(getResources().getString(R.string.cant_connect_server) + " " + e.getLocalizedMessage());
					}
				}
			}
		});

	}

	/**
	 * Takes three params in this order: URL, local file path and file type. It returns the
	 * downloaded lines, or null with thrownException set.
	 */
	private static class DownloadFile extends AsyncTask<String, Integer, List<String>> {
		public Exception thrownException = null;
		public Context appContext;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<String> doInBackground(String... params) {
			String url = "";
			List<String> result = null;
			List<String> argResult;
			String type = "master";
			HttpURLConnection urlConnection = null;
			try {
				// argResult starts with the path and the type. onPostExecute reads index 0 as the
				// path and writes lines from index 2, so the list from HttpGet.requestFile is
				// expected to keep this two-entry prefix.
				type = params[2];
				argResult = new ArrayList<String>();
				argResult.add(params[1]);
				argResult.add(params[2]);
				url = params[0];
				URL url1 = new URL(url);
				String userAgent = "";
				try {
					// Format is "GTI;Android;<SDK level>;V=<versionName>;"; it stays empty if the
					// package lookup fails.
					userAgent = "GTI;Android;" + android.os.Build.VERSION.SDK_INT + ";V=" + appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName + ";";
				} catch (PackageManager.NameNotFoundException nnf) {
				}
				urlConnection = (HttpURLConnection) url1.openConnection();
				urlConnection.setRequestProperty("User-Agent", userAgent);
				GTViewer appState = (GTViewer) appContext.getApplicationContext();
				// In Enhanced mode the request carries an "Info" header. It is a pipe-separated
				// string: a leading "|", GetString, short date, random UUID, file name ("<master>"
				// for the master file), device ID, username, then GetString again.
				if(appState.Settings.ServerInfo.SecurityMode.equals("Enhanced"))
				{
					String infoVal = "|";
					String deviceID = appState.Settings.DeviceID;
					String username = appState.Settings.Username;
					String urlFile = type;
					if(type.equals("master"))
					{
						urlFile = "<" + type + ">";
					}
					infoVal = infoVal + GTI_Utilities.GetString();
					infoVal = infoVal + "|" + GTI_Utilities.GetShortDateString();
					infoVal = infoVal + "|" + UUID.randomUUID();
					infoVal = infoVal + "|" + urlFile;
					infoVal = infoVal + "|" + deviceID;
					infoVal = infoVal + "|" + username;
					infoVal = infoVal + "|" + GTI_Utilities.GetString();
					// The string passes through GTV_DataEncryption in exactly this order of fields
					// and calls, and value3 after Reset is what gets sent. Example: an infoVal of
					// 60 characters gives value5 = 60*5+111 = 411.
					GTV_DataEncryption encryption = new GTV_DataEncryption();
					encryption.validFlag = 5;
					encryption.value5 = (infoVal.length() * 5) + 111;
					encryption.value7 = encryption.value5;
					encryption.value6 = 0;
					encryption.Clear();
					encryption.validFlag = 3;
					encryption.value3 = infoVal;
					encryption.Reset();
					urlConnection.setRequestProperty("Info",encryption.value3);

				}
				try {
					// Only status 200 counts as success; any other status becomes an exception
					// text such as "404 Not Found".
					if (urlConnection.getResponseCode() == 200) {
						result = HttpGet.requestFile(argResult, urlConnection.getInputStream());
					} else {
						thrownException = new Exception(urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
						return null;
					}
				} catch (Exception ex) {
					thrownException = ex;
					return null;
				}
			} catch (Exception e1) {
				thrownException = e1;
				return null;
			} finally {
				// Disconnects on every path, after requestFile has read the stream.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<String> result) {
			BufferedWriter writer;
			int count;
			// Index 0 is the local path and index 1 the type, so writing starts at 2.
			int startLine = 2;
			// A failed download returns null, so the else branch must not run on it.
			if (thrownException != null) {
				login.errorAlert(thrownException.getLocalizedMessage());
			} else {
				File fs = new File(result.get(0));
				try {
					FileWriter fw = new FileWriter(fs);
					writer = new BufferedWriter(fw);
					try {
						for (count = startLine; count < result.size(); count++) {
							writer.write(result.get(count));
							writer.newLine();
						}
					} finally {
						writer.close();
					}
					// Runs only after the writer is closed, so loadManifest reads the whole file.
					// It always reads filesDir/getmanifest.aspx, which matches the master download
					// path only when the "manifest" preference keeps its default.
					loadManifest();
				} catch (Exception e) {
					login.errorAlert(e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Builds the download URL and starts a DownloadFile task for it. Enhanced mode always targets
	 * getManifest.aspx, because the file name travels in the Info header instead. Otherwise
	 * non-master files come from server/description/fileName.
	 */
	public static void GetManifestFile(String _server, String fileDescription, String fileName, Context appContext) {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(login.getApplicationContext());
		GTViewer appState = (GTViewer) appContext.getApplicationContext();
		String username = appState.Settings.Username;
		String deviceID = appState.Settings.DeviceID;
		String url = "";
		if(appState.Settings.ServerInfo.SecurityMode.equals("Enhanced"))
		{
			url = _server + "getManifest.aspx";
		}
		else {
			if (fileDescription == "master")
				url = _server + fileName + "?id=" + deviceID + "&usr=" + Uri.encode(username) + "&group=" + Uri.encode(group) + "&mode=login";
			else
				url = _server + fileDescription + "/" + fileName;
		}
		DownloadFile downloadClient = new DownloadFile();
		downloadClient.appContext = appContext;
		// Master files are saved straight under filesDir; other files go into a subfolder named by
		// their description.
		if (!fileDescription.equals("master"))
			downloadClient.execute(url, appContext.getFilesDir() + "/" + fileDescription + "/" + fileName, fileDescription);
		else
			downloadClient.execute(url, appContext.getFilesDir() + "/" + fileName, fileDescription);

	}

	public static void loadManifest() throws GTI_Exception {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(login.getApplicationContext());
		SharedPreferences.Editor editor = app_preferences.edit();
		// "<default>" is stored as "Default" so it matches the rows' "Default" group names.
		if (group.trim().equals("<default>"))
			group = "Default";
		editor.putString("group", group);
		editor.commit();
		List<String> projectsAvailable = new ArrayList<String>();
		List<String> indexData = GTI_Utilities.LoadFileToList(login.getApplicationContext().getFilesDir() + "/getmanifest.aspx", login.getApplicationContext());
		String[] items;
		List<String> groups = new ArrayList<String>();
		// Each row is split on "|"; rows with fewer than 5 fields are skipped. Field 1 is a
		// comma-separated group list, and an empty list counts as "Default". A row matches when
		// any group equals the user's group, "Default" or "<default>", ignoring case. The break
		// keeps one row from being added twice. Example: "P1|Field,Office|a|b|c" with group
		// "office" adds "a|c|P1" and "P1".
		for (int count = 0; count < indexData.size(); count++) {
			if (indexData.get(count) != null && indexData.get(count) != "") {
				items = indexData.get(count).trim().split("\\|", -1);
				if (items.length >= 5) {
					String[] _groups;
					if (items[1].equals(""))
						_groups = "Default".split(",", -1);
					else
						_groups = items[1].split(",", -1);
					for (int counter = 0; counter < _groups.length; counter++) {
						if (!_groups[counter].equals("")) {
							if ((_groups[counter].compareToIgnoreCase(group) == 0) || (_groups[counter].compareToIgnoreCase("Default") == 0) || (_groups[counter].compareToIgnoreCase("<default>") == 0)) {
								projectsAvailable.add(items[2] + "|" + items[4] + "|" + items[0]);
								groups.add(items[0]);
								break;
							}
						}
					}
				}
			}
		}

		// This runs inside onPostExecute, so the error goes through the handler rather than a
		// direct alert.
		if (projectsAvailable.size() == 0) {
			errorMessage = login.getResources().getString(R.string.no_projects_available);
			handler.sendEmptyMessage(MSG_ERROR);
		} else {
			// Rows are joined with "*" and names with "|". Example: two matches give
			// "a|c|P1*d|f|P2" and "P1|P2".
			String results = "";
			String projectNamesAvailable = "";
			for (int i = 0; i < projectsAvailable.size(); i++)
				if (i == 0) {
					results = projectsAvailable.get(i);
					projectNamesAvailable = groups.get(i);
				} else {
					results = results + "*" + projectsAvailable.get(i);
					projectNamesAvailable = projectNamesAvailable + "|" + groups.get(i);
				}
			editor.putString("projectsArrayDisplay", results);
			editor.putString("projectNamesAvailable", projectNamesAvailable);
			editor.commit();
			// show the activity
			Intent intent = new Intent(login, gti.software.gtviewer.DownloadProjectsActivity.class);
			// Started through the static login reference, so it is flagged to start as a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			login.startActivity(intent);
		}

	}

	public void getRequest() {
		GTViewer appState = (GTViewer) getApplicationContext();
		if (!(server.toLowerCase().startsWith("http://") || (server.toLowerCase().startsWith("https://")))) {
			if (appState.Settings.ServerInfo.HttpsOnly) {
				server = "https://" + server;
			} else {
				server = "http://" + server;
			}
		}
		if (!(server.toLowerCase().endsWith("/gtviewer") || server.toLowerCase().endsWith("/gtviewer/"))) {
			if (server.endsWith("/"))
				server = server + "gtviewer/";
			else
				server = server + "/gtviewer/";
		}
		appState.Settings.Server = server;
		LoginRequest request = new LoginRequest();
		try {
			// connectionFinished maps "<default>" to "default". "<error>" means invalid
			// credentials and "" means an unknown failure. Any other value is taken as the group,
			// and the master manifest named by the "manifest" preference is then fetched. The
			// server is saved unless it is "blank".
			request.sendLoginRequest(this, new LoginCallback() {
				@Override
				public void connectionFinished(String group) {
					mDialog.dismiss();
					SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(login.getApplicationContext());
					SharedPreferences.Editor editor = app_preferences.edit();
					Login.group = group;
					server = appState.Settings.Server;
					if (Login.group.equals("<default>"))
						Login.group = "default";
					if (server != null && !server.trim().equals("blank")) {
						editor.putString("server", server);
						editor.apply();
					}
					if (Login.group.equals("<error>")) {
						appState.log.Add(0, "There was a problem logging into " + server);
						errorAlert(getResources().getString(R.string.invalid_creds));
					} else {
						if (Login.group.equals("")) {
							appState.log.Add(0, "There was a problem logging into " + server);
							errorAlert(getResources().getString(R.string.cant_connect_server) + " Unknown error.");
						} else {
							appState.log.Add(0, "Successfully logged into " + server);
							String manifest = app_preferences.getString("manifest", "getmanifest.aspx");
							appState.Settings.Group = Login.group;
							String url = server;
							GetManifestFile(url, "master", manifest, login.getApplicationContext());
						}
					}
				}

				@Override
				public void errorAlert(String message) {
					// runOnUiThread lets the request call this from any thread and still show the
					// dialog safely on the UI thread.
					login.runOnUiThread(() -> login.errorAlert(message));
				}

				@Override
				public void saveLoginInfo() {
					// Stores the current username, password and server fields as the request asks.
					SharedPreferences.Editor app_preferences_editor = PreferenceManager.getDefaultSharedPreferences(login.getApplicationContext()).edit();
					app_preferences_editor.putString("username", username);
					app_preferences_editor.putString("password", password);
					app_preferences_editor.putString("server", server);
					app_preferences_editor.commit();
				}
			});
		} catch (MalformedURLException e) {
			appState.log.Add(5, "There was a problem logging into the server " + e.getLocalizedMessage());
			errorAlert(e.getLocalizedMessage());
		}
	}

	/**
	 * Logs the message and shows it. The OK button cancels the please-wait dialog, which is how
	 * that dialog is cleared after each failure.
	 */
	public void errorAlert(String message) {
		((GTViewer) login.getApplicationContext()).log.Add(0, message);

		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("GTViewer");
		alertDialog.setMessage(message);
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, (login.getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// must cancel the dialog
				if (login.mDialog.isShowing())
					login.mDialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Gives the password, username and server layouts the same stroke colors and light-gray helper
	 * labels.
	 */
	private void setupButtonHelperText() {
		TextInputLayout tl = findViewById(R.id.login_password);
		TextInputLayout tl1 = findViewById(R.id.login_username);
		TextInputLayout tl2 = findViewById(R.id.login_server);
		tl.setHelperTextEnabled(true);
		tl.setBoxStrokeColorStateList(getColorStateList(R.color.text_input_colors));
		tl.setHelperText(getResources().getString(R.string.password));
		tl.setHelperTextColor(ColorStateList.valueOf(Color.LTGRAY));
		tl1.setHelperTextEnabled(true);
		tl1.setBoxStrokeColorStateList(getColorStateList(R.color.text_input_colors));
		tl1.setHelperText(getResources().getString(R.string.user));
		tl1.setHelperTextColor(ColorStateList.valueOf(Color.LTGRAY));
		tl2.setHelperTextEnabled(true);
		tl2.setBoxStrokeColorStateList(getColorStateList(R.color.text_input_colors));
		tl2.setHelperText(getResources().getString(R.string.server));
		tl2.setHelperTextColor(ColorStateList.valueOf(Color.LTGRAY));
	}
}
