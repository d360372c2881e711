/*
 * An Activity shown as a centred, dimmed window where the user picks which data-collection record
 * states appear on the map, and runs sync, browse, clear and refresh actions against the
 * data-collection manager held by the GTViewer application object. The four switches map to bits
 * of a display flag stored per project in the default SharedPreferences, and each change asks
 * GetMap.handler to reload the map. Sync runs as a chain. PostPhoto uploads saved photos one at a
 * time with FileUploadTask, then finishRecordPost posts unposted records with
 * DataCollectionHttpRequest, then GetUpdates fetches changes with DataCollectionGetRequest, and
 * dataCollectionConnectionFinished applies them and reports counts. The static ds reference and
 * static handler let background tasks and static methods reach the current instance, and the Done
 * button is disabled once records are posted and re-enabled by MSG_ENABLE_DONE messages from the
 * later steps.
 */
package gti.software.gtviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class DataCollectionSettings extends Activity{
	/**
	 * Bound in onCreate; their checked state mirrors bits of dcDisplayFlag: proposed is 1,
	 * unposted 2, posted 4, completed 8.
	 */
	public Switch unpostedSwitch;
	public Switch postedSwitch;
	public Switch proposedSwitch;
	public Switch completedSwitch;
	
	/**
	 * The application object, cast in onCreate; it gives access to GTVData.DataCollectionMgr,
	 * Settings and the log used throughout the sync chain.
	 */
	GTViewer gtviewer;
	
	/**
	 * Codes 1 to 3 are handled by this class's own handler, while MSG_RELOAD_MAP is always sent to
	 * GetMap.handler.
	 */
	protected static final int MSG_DISABLE_DONE = 1;
	protected static final int MSG_ENABLE_DONE = 2;
	protected static final int MSG_ERROR_ALERT = 3;
	protected static final int MSG_RELOAD_MAP = 28;
	protected static final int MSG_SHOW_PROGRESS = 22;
	
	/**
	 * The most recently created instance, set in onCreate. The static handler, the static
	 * PostPhoto and the upload task reach views, resources and instance methods through it, so it
	 * must be set before any of them runs.
	 */
	private static DataCollectionSettings ds;
	/**
	 * Assigned in setupButtons; the handler enables and disables it while records are posted and
	 * fetched.
	 */
	private Button btnDone = null;
	/**
	 * Bit set of record states to show, -1 until onCreate loads it.
	 */
	private int dcDisplayFlag = -1;
	
	/**
	 * Refilled from the saved-photo directory on every PostPhoto call; only its first entry is
	 * uploaded per call.
	 */
	private static List<File> imageFiles = new ArrayList<File>();
	/**
	 * Error text stored by finishRecordPost and shown by defaultErrorAlert as the alert body.
	 */
	private static String errorMessage = "";
	
	@Override
	public void onCreate(Bundle bundle)
	{
		// Window features must be requested before setContentView, so this has to come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(bundle);
		
		gtviewer = (GTViewer) this.getApplicationContext();
		
		// Stored before any button can start a sync, because every alert and task below builds on
		// ds.
		DataCollectionSettings.ds = this;
		this.setContentView(R.layout.data_collection_settings);
		
		unpostedSwitch = (Switch) findViewById(R.id.unpostedSwitch);
		postedSwitch = (Switch) findViewById(R.id.postedSwitch);
		proposedSwitch = (Switch) findViewById(R.id.proposedSwitch);
		completedSwitch = (Switch) findViewById(R.id.completedSwitch);
		
		// All four start unchecked, so only bits set in the flag turn switches on. This happens
		// before the listeners are attached, so these calls and the ones below neither write
		// preferences nor reload the map.
		unpostedSwitch.setChecked(false);
		postedSwitch.setChecked(false);
		proposedSwitch.setChecked(false);
		completedSwitch.setChecked(false);
		
		// Final so the four listeners can capture it.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		// The key is the current "project" preference followed by "showRecords", so each project
		// keeps its own flag. For example, project "Roads" reads "RoadsshowRecords"; with no
		// stored value the manager's DisplayFlag is used.
		dcDisplayFlag = prefs.getInt(prefs.getString("project", "") + "showRecords", gtviewer.GTVData.DataCollectionMgr.DisplayFlag);
		// -1 means no choice is stored, and 15 sets all four bits so every record state shows.
		if (dcDisplayFlag == -1) {
			dcDisplayFlag = 15;
		}
		
		Log.e("GTViewer","flag: " + dcDisplayFlag);
		// Example: a flag of 5 (1 | 4) checks proposed and posted and leaves unposted and
		// completed off.
		if ((dcDisplayFlag & 1) != 0) {
			proposedSwitch.setChecked(true);
		}
		if ((dcDisplayFlag & 2) != 0) {
			unpostedSwitch.setChecked(true);
		}
		if ((dcDisplayFlag & 4) != 0) {
			postedSwitch.setChecked(true);
		}
		if ((dcDisplayFlag & 8) != 0) {
			completedSwitch.setChecked(true);
		}
		
		// Each listener sets or clears only its own bit, stores the flag under the same project
		// key, then asks the map to reload. For example, flag 15 with proposed turned off becomes
		// 15 & ~1 = 14.
		proposedSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				if (b) {
					dcDisplayFlag = dcDisplayFlag | 1;
				} else {
					dcDisplayFlag = dcDisplayFlag & ~1;
				}
				
				Editor editor = prefs.edit();
				editor.putInt(prefs.getString("project", "") + "showRecords", dcDisplayFlag);
				// commit writes synchronously, so the new flag is stored before the reload message
				// goes out.
				editor.commit();
				
				// refresh map
				GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP);
			}
		});
		
		// Bit 2: turning it off from 15 gives 13.
		unpostedSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				if (b) {
					dcDisplayFlag = dcDisplayFlag | 2;
				} else {
					dcDisplayFlag = dcDisplayFlag & ~2;
				}
				
				Editor editor = prefs.edit();
				editor.putInt(prefs.getString("project", "") + "showRecords", dcDisplayFlag);
				editor.commit();
				
				// refresh map
				GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP);
			}
		});
		
		// Bit 4: turning it off from 15 gives 11.
		postedSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				if (b) {
					dcDisplayFlag = dcDisplayFlag | 4;
				} else {
					dcDisplayFlag = dcDisplayFlag & ~4;
				}
				
				Editor editor = prefs.edit();
				editor.putInt(prefs.getString("project", "") + "showRecords", dcDisplayFlag);
				editor.commit();
				
				// refresh map
				GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP);
			}
		});
		
		// Bit 8: turning it off from 15 gives 7.
		completedSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				if (b) {
					dcDisplayFlag = dcDisplayFlag | 8;
				} else {
					dcDisplayFlag = dcDisplayFlag & ~8;
				}
				
				Editor editor = prefs.edit();
				editor.putInt(prefs.getString("project", "") + "showRecords", dcDisplayFlag);
				editor.commit();
				
				// refresh map
				GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP);
			}
		});
		
		// Centres the window and dims what lies behind it to 30%, so the activity shows as a
		// dialog over the map.
		LayoutParams params = this.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		params.dimAmount = (float) .3;
		this.getWindow().setAttributes(params);
	}
	
	/**
	 * setupButtons runs on every start, before super.onStart, so the click listeners are attached
	 * again each time the activity becomes visible.
	 */
	@Override
	public void onStart(){
		// set up button handlers
		setupButtons();
		
		super.onStart();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * A touch whose point falls outside the decor view's hit rectangle returns false and is not
	 * dispatched to any view; touches inside it go through normally.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Rect rect = new Rect();
		this.getWindow().getDecorView().getHitRect(rect);
		
		if (!rect.contains( (int) event.getX(), (int) event.getY())) {
		    return false;
		}
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Finds the six buttons and attaches their click listeners. Sync, clear and refresh each ask
	 * for confirmation in an AlertDialog first, and nothing changes on Cancel.
	 */
	public final void setupButtons() {
		
		final Button btnDCSync = (Button) findViewById(R.id.btnDCSettingsSync);
		final Button btnDCBrowse = (Button) findViewById(R.id.btnDCSettingsBrowseRecords);
		final Button btnDCClearUnposted = (Button) findViewById(R.id.btnDCSettingsClearUnposted);
		final Button btnDCClearAll = (Button) findViewById(R.id.btnDCSettingsClearAll);
		final Button btnDCRefresh = (Button) findViewById(R.id.btnDCSettingsRefresh);

		// set up sync button
		btnDCSync.setOnClickListener(new View.OnClickListener() {	
			// OK on the confirmation starts the sync chain at its first step, the photo upload.
			@Override
			public void onClick(View arg0) {
				
				// Verify user wants to proceed
				AlertDialog.Builder alert = new AlertDialog.Builder(DataCollectionSettings.ds);
				alert.setTitle(getResources().getString(R.string.confirm_server_sync));
				
				alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
						
					// Upload saved photos, then post the records to the server
					PostPhoto();
				}
				});
				
				alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
				});
				
				alert.show();
			}					
		});
		
		// Set up browse button
		btnDCBrowse.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				// Hands browsing to GetMap and closes this window.
				GetMap.BrowseRecords();
				finish();
				
			}					
		});
		
		// Set up allow clear unposted records button
		btnDCClearUnposted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// An empty AllowClearUnposted means no password is set. A plain confirmation
				// passes "" to clearUnpostedRecords; otherwise the user's trimmed input is passed
				// on and checked there.
				if (gtviewer.GTVData.DataCollectionMgr.AllowClearUnposted.equals(""))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(DataCollectionSettings.ds);
					alert.setTitle(getResources().getString(R.string.confirm_delete_unposted));
	
					alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
								clearUnpostedRecords("");
					}
					});
					
					alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
					});
					alert.show();
				}
				else
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(DataCollectionSettings.ds);
					// The password field is shown as the dialog's content view, and its text is
					// read only when OK is tapped.
					final EditText input = new EditText(DataCollectionSettings.ds);
				    alert.setTitle(getResources().getString(R.string.password_clear_unposted));
				    alert.setView(input);
	
				    alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString().trim();
				    	clearUnpostedRecords(value);
				      }
				    });
	
				    alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				        dialog.cancel();
				      }
				    });
	
				   alert.show();
				}					
			}					
		});
		
		// Set up allow clear all local data button
		btnDCClearAll.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				// Same pattern as clearing unposted records, using AllowClearAll and clearAll.
				if (gtviewer.GTVData.DataCollectionMgr.AllowClearAll.equals(""))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(DataCollectionSettings.ds);
					alert.setTitle(getResources().getString(R.string.confirm_delete_records));
	
					alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
								clearAll("");
					}
					});
					
					alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
					});
					alert.show();
				}
				else
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(DataCollectionSettings.ds);
					final EditText input = new EditText(DataCollectionSettings.ds);
				    alert.setTitle(getResources().getString(R.string.password_clear_all));
				    alert.setView(input);
	
				    alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString().trim();
				    	clearAll(value);
				      }
				    });
	
				    alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				        dialog.cancel();
				      }
				    });
	
				   alert.show();
				}					
			}					
		});
		
		// Set up refresh button
		btnDCRefresh.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				
				// ResetAllRecords clears the local records. Only when it returns true does
				// GetUpdates request records from the server; on false an alert is shown and no
				// request is made.
				AlertDialog.Builder alert = new AlertDialog.Builder(DataCollectionSettings.ds);
				alert.setTitle(getResources().getString(R.string.confirm_refresh_all));

				alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (!gtviewer.GTVData.DataCollectionMgr.ResetAllRecords())  //re-initialize, deleting all records
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(DataCollectionSettings.ds);
						alert.setTitle(getResources().getString(R.string.unable_to_refresh));
	
						alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
						});
						
						alert.show();
					}
					else
					{
						GetUpdates();
					}
				}
				});
				
				alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
				});
				alert.show();
									
			}					
		});
		
		// Set up done button handler
		btnDone = (Button) findViewById(R.id.btnDCSettingsDone);
		// Done only closes the window; the handler disables it while records are posted and
		// fetched.
		btnDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
		    public void onClick(View v) {
				
				finish();
				
		    }
		});
		
	}

	/**
	 * The second sync step, run after the photos are uploaded. A non-empty resolution is error
	 * text from the photo step: it is stored in errorMessage and shown via MSG_ERROR_ALERT, and no
	 * records are posted. Going through the handler lets FileUploadTask call this from its
	 * background thread.
	 */
	private void finishRecordPost(String resolution){
		if (!resolution.equals(""))
		{
			errorMessage = resolution;
			handler.sendEmptyMessage(MSG_ERROR_ALERT);
			
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DataCollectionSettings.this.getApplicationContext());
		
		// The <%user%> and <%group%> placeholders are replaced only when the matching setting is
		// non-empty. For example, "Survey_<%user%>" with user "field1" becomes "Survey_field1".
		String proj = gtviewer.GTVData.DataCollectionMgr.ProjectName;
		
		if (gtviewer.Settings != null && gtviewer.Settings.Username != null && !gtviewer.Settings.Username.equals(""))
		{
			proj = proj.replaceAll("<%user%>", gtviewer.Settings.Username);
		}
		if (gtviewer.Settings != null && gtviewer.Settings.Group != null && !gtviewer.Settings.Group.equals(""))
		{
			proj = proj.replaceAll("<%group%>", gtviewer.Settings.Group);
		}
	
		// An empty or "<*default*>" manager URL falls back to the server from Settings.
		String server = gtviewer.GTVData.DataCollectionMgr.ServerURL;
		if (server.equals("") || server.equals("<*default*>"))
		{
			server = gtviewer.Settings.Server;
		}
		String user = gtviewer.Settings.Username.trim();
		String id = "";
		user = Uri.encode(user);
		
		GTViewer gtviewer = (GTViewer) ds.getApplicationContext();
		gtviewer.log.Add(5, "Data Collection server: " + server + " Project: " + proj);
		// Records are posted only when both a server and a project are known; otherwise the
		// dc_not_configured alert is shown.
		if (!server.equals("") && !proj.equals(""))
		{
			// disable done button
			handler.sendEmptyMessage(MSG_DISABLE_DONE);
	
			String data = "";
			try
			{
				// Builds the request body from unposted records. On an exception its message is
				// shown and Done is re-enabled, because nothing was sent.
				data = gtviewer.GTVData.DataCollectionMgr.GetPostInfoForUnpostedRecordsWithNote("", ds.getApplicationContext());
			}
			catch (Exception e)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ds);
				alert.setTitle(e.getLocalizedMessage());
			
				alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
				});
				
				alert.show();
				handler.sendEmptyMessage(MSG_ENABLE_DONE);
				return;
			}
			
			// An empty body means nothing to post, so sync goes straight to fetching updates.
			if(data.equals(""))
			{
				GetUpdates();
				return;
			}
			
			id = prefs.getString("deviceID", "").trim();
			String addr = "", newServer = "";
			// Adds a slash only when the server lacks a trailing one, so exactly one slash
			// separates server and page name.
			if ((server.endsWith("/")))
			{
				addr = "";
			}
			else
			{
				addr = "/";
			}
			newServer = server + addr + "WebAppPost.aspx?usr=" + Uri.encode(user) + "&id=" + id;
			
			// The URL and the body travel together as one String[] argument to the task.
			String[] args = {newServer, data};
			
			gtviewer.log.Add(5, "DC Post: " + newServer);
			
			DataCollectionHttpRequest genInfoGetter = new DataCollectionHttpRequest();
		    genInfoGetter.execute(args);
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(ds);
			alert.setTitle(getResources().getString(R.string.dc_not_configured));
		
			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
			});
			
			alert.show();
		}
	}
	
	/**
	 * A static Handler bound to the looper of the thread that loads the class. It runs UI changes
	 * on the current ds for codes 1 to 3 and ignores any other code.
	 */
	static Handler	handler	= new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Thread thread = new Thread(new Runnable()
			{
				public void run()
				{
				}
			});

			// check msg type and then perform appropriate actions on UI as
			// necessary
			switch (msg.what)
			{
				// disable done button
				case MSG_DISABLE_DONE:
					{
						ds.btnDone.setEnabled(false);

						break;
					}
				// enable done button
				case MSG_ENABLE_DONE:
					{
						ds.btnDone.setEnabled(true);

						break;
					}
				case MSG_ERROR_ALERT:
				{
					defaultErrorAlert();
					
					break;
				}
				
			}
		}
	};
	
	/**
	 * Used for failures passed to finishRecordPost: the unsuccessful_sync title, with errorMessage
	 * as the body.
	 */
	public static void defaultErrorAlert()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(ds);
		alert.setTitle(ds.getResources().getString(R.string.unsuccessful_sync));
		alert.setMessage(errorMessage);

		alert.setPositiveButton(ds.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
		});
		
		alert.show();
	}
	
	/**
	 * value is compared with AllowClearUnposted only when that setting is non-empty. For example,
	 * setting "1234" with value "1234" clears, while "123" shows invalid_password. A GTI_Exception
	 * from ResetUnpostedRecords is shown as the alert title.
	 */
	private void clearUnpostedRecords(String value){
		
		boolean passwordValid = true;

		if(!gtviewer.GTVData.DataCollectionMgr.AllowClearUnposted.equals("") && !value.equals(gtviewer.GTVData.DataCollectionMgr.AllowClearUnposted))
		{
			passwordValid = false;
		}

		if(passwordValid){
			try
			{
				if (!gtviewer.GTVData.DataCollectionMgr.ResetUnpostedRecords(ds.getApplicationContext()))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(ds);
					alert.setTitle(getResources().getString(R.string.unable_to_clear_unposted));

					alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
					});
					
					alert.show();
				}
				else
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(ds);
					alert.setTitle(getResources().getString(R.string.clear_unposted_success));

					alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The map reload is sent only when the success alert is dismissed with OK.
						GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP);  //repaint the map
					}
					});
					
					alert.show();
				}
			}
			catch (GTI_Exception e)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ds);
				alert.setTitle(e.getLocalizedMessage());
			
				alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
				});
				
				alert.show();
			}
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(ds);
			alert.setTitle(getResources().getString(R.string.invalid_password));
		
			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
			});
			
			alert.show();
		}
	}
	
	/**
	 * Same password rule as clearUnpostedRecords but checked against AllowClearAll, and
	 * ResetAllRecords reports failure only by returning false.
	 */
	private void clearAll(String value){		
		boolean passwordValid = true;

		if(!gtviewer.GTVData.DataCollectionMgr.AllowClearAll.equals("") && !value.equals(gtviewer.GTVData.DataCollectionMgr.AllowClearAll))
		{
			passwordValid = false;
		}

		if(passwordValid){
			if (!gtviewer.GTVData.DataCollectionMgr.ResetAllRecords())
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ds);
				alert.setTitle(getResources().getString(R.string.unable_to_clear_all));

				alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
				});
				
				alert.show();
			}
			else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ds);
				alert.setTitle(getResources().getString(R.string.clear_all_success));

				alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP);  //repaint the map
				}
				});
				
				alert.show();
			}
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(ds);
			alert.setTitle(getResources().getString(R.string.invalid_password));
		
			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
			});
			
			alert.show();
		}
	}
	
	/**
	 * Builds the update request from the manager's LastId, the project with its placeholders
	 * replaced, the device id and the user, then runs DataCollectionGetRequest. With no server
	 * resolvable it opens the login popup instead. It is called from the UI and also from
	 * DataCollectionHttpRequest's background thread.
	 */
	public void GetUpdates(){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		String proj = gtviewer.GTVData.DataCollectionMgr.ProjectName;

		if (gtviewer.Settings != null && gtviewer.Settings.Username != null && !gtviewer.Settings.Username.equals(""))
		{
			proj = proj.replaceAll("<%user%>", gtviewer.Settings.Username);
		}
		if (gtviewer.Settings != null && gtviewer.Settings.Group != null && !gtviewer.Settings.Group.equals(""))
		{
			proj = proj.replaceAll("<%group%>", gtviewer.Settings.Group);
		}
		String server = gtviewer.GTVData.DataCollectionMgr.ServerURL;
		if (server.equals("") || server.equals("<*default*>"))
		{
			server = gtviewer.Settings.Server;
		}
		if (server.equals(""))
		{
			GetMap.LoadLoginPopup();
			return;
		}
		String user = gtviewer.Settings.Username.trim();
		
		 
		String lastid = Integer.toString(gtviewer.GTVData.DataCollectionMgr.LastId);
		// An empty string is used when no deviceID preference is stored.
		String id = prefs.getString("deviceID", "").trim();
		
		
		id = Uri.encode(id);
		user = Uri.encode(user);

		String addr = "", newServer = "";
		if (server.endsWith("/"))
		{
			addr = "";
		}
		else
		{
			addr = "/";
		}

		newServer = server + addr + "WebAppGet.aspx?lastid=" + lastid+ "&prj=" + Uri.encode(proj) + "&id=" + id + "&usr=" + Uri.encode(user);

		// The same application object as gtviewer, reached through ds.
		GTViewer go = (GTViewer) ds.getApplicationContext();
		go.log.Add(5, "Data Collection Get Updates url: " + newServer);
		
		DataCollectionGetRequest genGetter = new DataCollectionGetRequest();
	    genGetter.execute(newServer);
	}
	
	/**
	 * Runs from DataCollectionGetRequest.onPostExecute with the server's reply lines.
	 * ProcessUpdateFromServer returning false or throwing counts as a failed sync, and the posted
	 * and received counters are read from the manager afterwards in either case.
	 */
	public void dataCollectionConnectionFinished(List<String> text) {
		
		boolean connectionFailed = false;
		int total = 0;
		
		//process the server's reply
		try {
			boolean ok = gtviewer.GTVData.DataCollectionMgr.ProcessUpdateFromServer(text, ds.getApplicationContext());
			if (!ok)
			{
				connectionFailed = true;
			}
		} 
		catch (Exception e) 
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(ds);
			alert.setTitle(e.getLocalizedMessage());
		
			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
			});
			
			alert.show();
			
			connectionFailed = true;
		}
		int recPosted = gtviewer.GTVData.DataCollectionMgr.recordsPosted;
		int recReceived = gtviewer.GTVData.DataCollectionMgr.recordsReceived;

		// The received figure shown excludes the posted count and is clamped at zero. For example,
		// 7 received and 3 posted shows 4; 2 received and 5 posted shows 0.
		total = recReceived - recPosted;
		if(total < 0){
			total = 0;
		}
		
		if(connectionFailed)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(ds);
			alert.setTitle(getResources().getString(R.string.unsuccessful_sync_please));
		
			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
			});
			
			alert.show();
		}
		else
		{
			// DeleteUnpostedFile and the map reload run only on the success path.
			gtviewer.GTVData.DataCollectionMgr.DeleteUnpostedFile();
			
			GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP);  //repaint the map
			
			StringBuffer buffer = new StringBuffer();
			
			// With nothing posted or received, the nothing_to_sync text is shown. Otherwise a
			// posted line and a received line appear, each only when its count is above zero, with
			// a line separator between them.
			if(recPosted==0 && total == 0)
			{
				buffer.append(getResources().getString(R.string.nothing_to_sync));
			}
			else
			{
				if(recPosted > 0){
					buffer.append(" ").append(getResources().getString(R.string.posted)).append(": ").append(recPosted);
				}
				
				buffer.append(System.getProperty("line.separator"));
				
				if(total > 0){
					buffer.append(" ").append(getResources().getString(R.string.received)).append(": ").append(total);
				}
			}
			
			//Display an alert about the success
			AlertDialog.Builder alert = new AlertDialog.Builder(ds);
			alert.setTitle(getResources().getString(R.string.successful_sync));
			
				alert.setMessage(buffer);

			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
			});
			
			alert.show();
		}
		// Done is re-enabled whether the sync succeeded or failed.
		handler.sendEmptyMessage(MSG_ENABLE_DONE);
	}
	
	/**
	 * The first sync step, re-entered after each successful upload. It lists the project's
	 * savedPhotos directory, uploads the first file by base name, and once the directory is empty
	 * moves on to finishRecordPost(""). Each success deletes its file before calling this again,
	 * so the list shrinks by one per round. With no server resolvable it opens the login popup and
	 * stops.
	 */
	public static void PostPhoto(){
		// Send files in savedphotos
		Log.e("GTViewer", "post photos");
		Log.e("GTViewer", "get photos folder");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ds);
		
		GTViewer go = (GTViewer) ds.getApplicationContext();
		String user = go.Settings.Username;
		// The photo directory comes from the "project" preference as it is, where WebViewController
		// saves the photos, not from the manager's ProjectName. The upload task must derive the
		// same directory name.
		String proj = prefs.getString("project", "");
		String server = go.GTVData.DataCollectionMgr.ServerURL;
		String waprj = go.GTVData.DataCollectionMgr.ProjectName;
		
		if (server.equals("") || server.equals("<*default*>"))
		{
			server = go.Settings.Server;
		}
		if (server.equals(""))
		{
			GetMap.LoadLoginPopup();
			return;
		}
		
		ContextWrapper cw = new ContextWrapper(ds.getApplicationContext());
		// getDir creates the directory if it does not exist, so on first use the listing is simply
		// empty.
		File directory = cw.getDir(proj + "savedPhotos", Context.MODE_PRIVATE);

		File[] files = directory.listFiles();
		
		// listFiles returns null on an I/O error, and that case is treated the same as having no
		// photos.
		if(files != null && files.length > 0){

			imageFiles.clear();
			for (int i = 0; i < files.length; i++) {
				imageFiles.add(files[i]);
			}
			
			Log.e("GTViewer", "Image files to upload: " + imageFiles.size());

			String[] arguments = new String[1];
			// The extension is stripped here and FileUploadTask appends ".jpg" again; for example
			// "p1.jpg" is passed as "p1".
			arguments[0] = FilenameUtils.removeExtension(imageFiles.get(0).getName());
			
			Log.e("GTViewer", "File upload task execute");
			
			FileUploadTask task = new FileUploadTask();
		    task.execute(arguments);
		}
		else
		{
			ds.finishRecordPost("");
		}
	}
	
	/**
	 * Logs the text, then passes it to finishRecordPost as a non-empty resolution, so records are
	 * not posted and the sync error alert is shown.
	 */
	private void errorUploadingPhoto(String errMsg){
		GTViewer gtviewer = (GTViewer) ds.getApplicationContext();
		gtviewer.GTVData.GTViewerLog.Add(5, errMsg);
		
		finishRecordPost(errMsg);
	}
	
	/**
	 * The alert is titled with msg, and Done is re-enabled only when OK is tapped.
	 */
	public void errorAlert(String msg){
		AlertDialog.Builder alert = new AlertDialog.Builder(ds);
		alert.setTitle(msg);
	
		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			handler.sendEmptyMessage(MSG_ENABLE_DONE);
		}
		});
		
		alert.show();
	}
	
	/**
	 * Uploads one photo per execution. onPostExecute does nothing, so the outcome flows on through
	 * the handler on success and through errorUploadingPhoto on failure.
	 */
	private static class FileUploadTask extends AsyncTask<String, Integer, Void> {
		
		private String imageName;
		private String uploadURL;

		public FileUploadTask() {}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... args) {
		
			Log.e("GTViewer", "doInBackground file upload task");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ds.getApplicationContext());
			
			GTViewer go = (GTViewer) ds.getApplicationContext();
			HttpURLConnection urlConnection = null;
			
			String userAgent = "";
			try {
				// If the package lookup fails, the error is reported through errorUploadingPhoto
				// and the method continues with an empty user agent.
				userAgent =  "GTI;Android;" + android.os.Build.VERSION.SDK_INT + ";V=" + ds.getApplicationContext().getPackageManager().getPackageInfo(ds.getPackageName(), 0).versionName + ";";
		    } catch (NameNotFoundException e1) {
				ds.errorUploadingPhoto(ds.getResources().getString(R.string.problem_photo_upload) + " " + e1.getLocalizedMessage());
		    }
			
			DataOutputStream outputStream = null;
			int totalSize;
			
			// An empty argument leaves imageName unset, so it stays null on a new task.
			if(!args[0].equals("")){
				imageName = args[0];
			}
			
			try
			{
				String server = go.GTVData.DataCollectionMgr.ServerURL;
				String proj = prefs.getString("project", "");
				String user = go.Settings.Username;
				String waprj = go.GTVData.DataCollectionMgr.ProjectName;
				
				// Without a manager server URL, the failure is reported and the task ends before
				// any request.
				if(server == null || server.equals("")){
					ds.errorUploadingPhoto(ds.getResources().getString(R.string.problem_photo_upload) + " " + ds.getResources().getString(R.string.problem_dc_photo_upload_server));
					return null;
				}
				
				String uploadServerUri = "";
				if (server.endsWith("/"))
				{
					uploadServerUri = server;
				}
				else
				{
					uploadServerUri = server + "/" ;
				}
				// The query carries the "project" preference, the user, the image base name and
				// the manager's ProjectName as waprj.
				uploadServerUri = uploadServerUri + "postimage.aspx?prj=" + Uri.encode(proj) + "&usr=" + Uri.encode(user) + "&name=" + Uri.encode(imageName) + "&waprj=" + waprj;
				uploadURL = uploadServerUri;
				Log.e("GTViewer", "upload URL: " + uploadURL);
				
				String imagePath = "";
				
				ContextWrapper cw = new ContextWrapper(ds.getApplicationContext());
				File directory = cw.getDir(proj + "savedPhotos", Context.MODE_PRIVATE);
				
				URL url = new URL(uploadServerUri);
				
				//create file path
				File f_input = new File(directory, imageName + ".jpg");
				imagePath = f_input.getAbsolutePath();
				boolean fileExists = f_input.exists();
				Log.e("GTViewer", "imagePath: " + imagePath + " Test: " + fileExists);
				
				Log.e("GTViewer", "image bytes: " + f_input.length());
				
				FileInputStream fis = new FileInputStream(f_input);
				
				//read the file into a byte array so we can get the file length
				int dataSize = (int) f_input.length();
				byte[] data = new byte[dataSize];
				fis.read(data);
				fis.close();
				
				totalSize = dataSize;
				// Open a HTTP connection to the URL
				urlConnection = (HttpURLConnection) url.openConnection(); 
				
				// In "Enhanced" security mode an Info header is added. A pipe-joined string of
				// GTI_Utilities values, a short date, a random UUID, the device id and the user is
				// loaded into GTV_DataEncryption, and the value3 it holds after Reset() is sent.
				// The other two tasks repeat this sequence.
				if(go.Settings.ServerInfo.SecurityMode.equals("Enhanced")){
					Log.e("GTviewer", "enhanced");
					String id = go.Settings.DeviceID;
					String infoString = "|" + GTI_Utilities.GetString() + "|" + GTI_Utilities.GetShortDateString() + "|" + UUID.randomUUID().toString() + "|" + GTI_Utilities.GetString() + "|" + id + "|" + user + "|" + GTI_Utilities.GetString();
					GTV_DataEncryption ge = new GTV_DataEncryption();
					ge.validFlag = 5;
					ge.value5 = (infoString.length()*5) + 111;
					ge.value7 = ge.value5;
					ge.value6 = 0;
					ge.Clear();
					ge.validFlag = 3;
					ge.value3 = infoString;
					ge.Reset();
					urlConnection.setRequestProperty("Info", ge.value3);
				}
	            
	            urlConnection.setDoInput(true); // Allow Inputs
	            urlConnection.setDoOutput(true); // Allow Outputs
	            urlConnection.setUseCaches(false); // Don't use a Cached Copy
	            urlConnection.setRequestMethod("POST");
	            urlConnection.setRequestProperty("Connection", "Keep-Alive");
	            // The body is the file's bytes alone. Content-Length and fixed-length streaming
	            // mode both use the file size, so exactly totalSize bytes must be written.
	            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;" + " boundary=" + "----------------------ERTHEAHHhetah35h3thHH35hh"); 
	            urlConnection.setRequestProperty("User-Agent", userAgent);
	            urlConnection.setRequestProperty("Content-Length", String.valueOf(totalSize));

	            urlConnection.setFixedLengthStreamingMode(totalSize);
	       
	            outputStream = new DataOutputStream(urlConnection.getOutputStream());

	            // Write the file in 1024 byte chunks
	            int RESPONSE_LENGTH = totalSize;
	            int bytesProcessed = 0;

	            // Example: 2500 bytes are written as 1024, 1024 and 452. bytesProcessed reaches
	            // 3072, which ends the loop.
	            while(bytesProcessed<RESPONSE_LENGTH) {
	        
	              int chunkSize = RESPONSE_LENGTH - bytesProcessed;
	        
	              if(chunkSize>=1024)
	                outputStream.write(data, bytesProcessed, 1024);
	              else
	                outputStream.write(data, bytesProcessed, chunkSize);
	              bytesProcessed+=1024;
	            }

	            outputStream.flush();
	         
	            // close streams
	            outputStream.close();
	            fis.close();
	            // getResponseCode waits for the server's reply after the body is sent.
	            int serverCode = urlConnection.getResponseCode();
	            String serverResponseMessage = urlConnection.getResponseMessage();
	            Log.e("ServerCode", "" + serverCode);
	            Log.e("serverResponseMessage", ""+serverResponseMessage);
		        // Each reply line is split on "|", and lines with fewer than two fields are
		        // ignored, so "Success|" counts but a bare "Success" does not. "Error" logs the
		        // second field and reports the whole line. "Success" deletes the uploaded photo
		        // and starts the next round.
		        InputStream in = urlConnection.getInputStream();
		        if (in != null) {
		        	BufferedReader reader;
		            reader = new BufferedReader(new InputStreamReader(in));
		            
		            String line = "";
		            while ((line = reader.readLine()) != null) {
		            	Log.e("GTViewer","upload response: " + line);
		            	
		            	String arr[] = line.split("\\|", -1);
		            	if (arr.length > 1) {
			            	if (arr[0].trim().equals("Error"))
			            	{
			        			GTViewer go2 = (GTViewer) ds.getApplicationContext();
			        			go2.log.Add(1, "Data Collection Settings sync failed:  " + arr[1]);
			        			ds.errorUploadingPhoto(ds.getResources().getString(R.string.problem_photo_upload) + "\n" + line);
			            	}
			            	else if(arr[0].trim().equals("Success<*end*>") || arr[0].trim().equals("Success")){
			            		File deleteFile = new File(directory, imageName + ".jpg");
			            		deleteFile.delete();
			            		// PostPhoto is posted to the handler rather than called here, so
			            		// the next upload task and any UI it shows start from the
			            		// handler's looper, not from this background thread.
			            		handler.post(new Runnable() {
			            			public void run() {
			            				PostPhoto();
			            			}
			            		});
			            	}
		            	}
		            }
	            }
			}
			catch (MalformedURLException ex)
			{
    			// Malformed URLs and I/O failures, including a missing photo file, are logged and
    			// reported through errorUploadingPhoto.
    			GTViewer go2 = (GTViewer) ds.getApplicationContext();
    			go2.log.Add(1, "Data Collection Settings photo sync failed:  " + ex.getLocalizedMessage());
    			ds.errorUploadingPhoto(ds.getResources().getString(R.string.problem_photo_upload) + " " + ex.getLocalizedMessage().trim());
			}
			catch (IOException ex)
			{
    			GTViewer go2 = (GTViewer) ds.getApplicationContext();
    			go2.log.Add(1, "Data Collection Settings photo sync failed:  " + ex.getLocalizedMessage());
    			ds.errorUploadingPhoto(ds.getResources().getString(R.string.problem_photo_upload) + " " + ex.getLocalizedMessage().trim());
			}
			finally
			{
		        // The connection is disconnected on every path, including early failures.
		        if (urlConnection != null) urlConnection.disconnect(); 
			}
			return null;
		
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Void result) {
		}

	}
	
	/**
	 * An inner class that posts the unposted-record body. Any failure is kept in thrownException
	 * and shown by onPostExecute on the UI thread through errorAlert.
	 */
	private class DataCollectionHttpRequest extends AsyncTask<String[], Integer, Void> {
		private Exception thrownException = null;
		private String data;

	    @Override
	    protected void onPreExecute() {
	    }

	    @Override
	    protected Void doInBackground(String[]... args) {
			
			
			HttpURLConnection urlConnection = null;
			DataOutputStream out = null;
			
			GTViewer go = (GTViewer) ds.getApplicationContext();
		  	try {
		  		String userAgent = "";
		  		try {
					userAgent =  "GTI;Android;" + android.os.Build.VERSION.SDK_INT + ";V=" + ds.getPackageManager().getPackageInfo(ds.getPackageName(), 0).versionName + ";";
			    } catch (NameNotFoundException e1) {

			    }
		  		// args[0] is the {url, body} array built in finishRecordPost.
		  		URL url = new URL(String.valueOf(args[0][0]));
		  		data = String.valueOf(args[0][1]);
		    
		        urlConnection = (HttpURLConnection) url.openConnection();
		       
		        urlConnection.setRequestMethod("POST");
		        urlConnection.setRequestProperty("User-Agent", userAgent);
		        urlConnection.setDoOutput(true);
		        
		        // The length counts UTF-8 bytes, not characters; for example, "é" counts as 2.
		        urlConnection.setRequestProperty("Content-Length", Integer.toString(data.getBytes(StandardCharsets.UTF_8).length));
		        urlConnection.setFixedLengthStreamingMode(data.getBytes(StandardCharsets.UTF_8).length);
		        urlConnection.setRequestProperty("Content-Type", "multipart/form-data");
		        GTViewer gtviewer = (GTViewer)ds.getApplicationContext();
		    
		        String userName = gtviewer.Settings.Username;
		        
		        // With no user name set, nothing is sent and the cant_connect_server text becomes
		        // the reported exception.
		        if (userName == null || userName.equals(""))
		        {
		    		thrownException = new Exception(ds.getResources().getString(R.string.cant_connect_server));
		    		
		        }
		        else
		        {
				 	if (gtviewer.Settings.ServerInfo.SecurityMode.equals("Enhanced"))
				    {
				     	String midPart = gtviewer.Settings.DeviceID;
				     	String encryptedData = "|" + GTI_Utilities.GetString() + "|" + GTI_Utilities.GetShortDateString() + "|"  + UUID.randomUUID().toString() + "|" + GTI_Utilities.GetString() + "|" + midPart  + "|" + userName   + "|" + GTI_Utilities.GetString();
				    	GTV_DataEncryption ge = new GTV_DataEncryption();
					    ge.validFlag = 5;
					    ge.value5 = (encryptedData.length()*5) + 111;
					    ge.value7 = ge.value5;
					    ge.value6 = 0;
					    ge.Clear();
					    ge.validFlag = 3;
					    ge.value3 = encryptedData;
					    ge.Reset(); 
					    
					    
					    urlConnection.setRequestProperty("Info",ge.value3);
				    }
		    		
		    		out = new DataOutputStream(urlConnection.getOutputStream());
		            out.write(data.getBytes(StandardCharsets.UTF_8));
		            out.flush();
		            out.close();
			        InputStream in = urlConnection.getInputStream();
			        if (in != null) {
			        	BufferedReader reader;
			            reader = new BufferedReader(new InputStreamReader(in));
			            
			            String line = "";
			            // A line "Error|text" logs the first line of text and makes it the
			            // exception, so with several error lines the last one is shown. Any other
			            // line with two or more fields calls GetUpdates from this background
			            // thread, which starts the GET task. Lines without a pipe are ignored.
			            while ((line = reader.readLine()) != null) {
			            	String[] lineData = line.split("\\|", -1);
			            	if (lineData.length > 1)
			            	{
			                	if (lineData[0].equals("Error"))
			                	{
			                		line = lineData[1];
			                		line = line.split("\n")[0].trim();
			                		go.log.Add(5, line);
			                		
			                		thrownException = new Exception(line);
			                	}
			                	else
			                	{
			                		GetUpdates();
			                	}
			            	}
			            }

			            reader.close();
			        }
		        }
		  }
		  catch (Exception e)
		  {
			  // Any failure while connecting, writing or reading ends up here and is shown in
			  // onPostExecute.
			  thrownException = e;
		  }
		  finally
		  {
			    if (urlConnection != null) urlConnection.disconnect();
		  }	
		  
	      return null;
	    }


	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	  
    		// Only the error case is handled here; on success the chain has already continued
    		// through GetUpdates.
    		if (thrownException != null)
    		{
    			Log.e("GTViewer", "Exception: " + thrownException.toString());
    			GTViewer go2 = (GTViewer)ds.getApplicationContext();
	    		go2.log.Add(5, thrownException.getLocalizedMessage());
	    		
	    		errorAlert(thrownException.getLocalizedMessage());
    		}
	    }
	}
	
	/**
	 * Sends the update GET request. The result list stays null unless the server answers 200, and
	 * those lines are parsed by HttpGet.requestRedlineGet.
	 */
	private class DataCollectionGetRequest extends AsyncTask<String, Void, List<String>> {
		private Exception thrownException = null;


	  @Override
	  protected List<String> doInBackground(String... args) {
		
		List<String> result = null;
  		HttpURLConnection urlConnection = null;
	  	try {
	  		String userAgent = "";
	  		try {
				userAgent =  "GTI;Android;" + android.os.Build.VERSION.SDK_INT + ";V=" + ds.getPackageManager().getPackageInfo(ds.getPackageName(), 0).versionName + ";";
		    } catch (NameNotFoundException e1) {
	
		    }
	  		
	  		URL url = new URL(args[0]);
	  		        
	        urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setRequestProperty("User-Agent", userAgent);
	
	        GTViewer gtviewer = (GTViewer)ds.getApplicationContext();
	        
		 	if (gtviewer.Settings.ServerInfo.SecurityMode.equals("Enhanced"))
		    {
		     	String midPart = gtviewer.Settings.DeviceID;
		     	String userName = gtviewer.Settings.Username;
		     	String encryptedData = "|" + GTI_Utilities.GetString() + "|" + GTI_Utilities.GetShortDateString() + "|"  + UUID.randomUUID().toString() + "|" + GTI_Utilities.GetString() + "|" + midPart  + "|" + userName   + "|" + GTI_Utilities.GetString();
		    	GTV_DataEncryption ge = new GTV_DataEncryption();
			    ge.validFlag = 5;
			    ge.value5 = (encryptedData.length()*5) + 111;
			    ge.value7 = ge.value5;
			    ge.value6 = 0;
			    ge.Clear();
			    ge.validFlag = 3;
			    ge.value3 = encryptedData;
			    ge.Reset(); 
			    
			    
			    urlConnection.setRequestProperty("Info",ge.value3);
		    }
		        // getResponseCode sends the request and waits for the status.
		        int responseCode = urlConnection.getResponseCode();
		        if (responseCode == 200)
		        {
			        result = HttpGet.requestRedlineGet(urlConnection.getInputStream(), ds.getApplicationContext());
		        }
	        
	  }
	  catch (Exception e)
	  {
		    thrownException = e;
	  }
	   finally
	  {
		    if (urlConnection != null) urlConnection.disconnect();
	 }	
		  
	      return result;
	    }


	    @Override
	    protected void onPostExecute(List<String> result) {
	    	
	  		
	    	if (thrownException == null)
	        {
	   
	    		// A null result, such as from a non-200 response, ends the sync without an alert
	    		// and only re-enables Done.
	    		if(result == null){
	    			handler.sendEmptyMessage(MSG_ENABLE_DONE);
	    			return;
	    		}
	    		// If an error is returned instead of an update, show the error
	    		// and do not store the update
	    		boolean goodData = true;
	    		for (int i = 0; i < result.size(); i++)
	    		{
	    			String line = result.get(i);
	    			
	    			// The prefix check ignores case, so "ERROR|bad project" shows "bad project".
	    			// Each such line shows its own alert, and none of the reply is passed on for
	    			// processing.
	    			if (line.toLowerCase(Locale.US).startsWith("error|"))
	    			{
	    				goodData = false;
	    				String[] arr = line.split("\\|", -1);
	    				line = arr[1];
	    				AlertDialog.Builder alert = new AlertDialog.Builder(ds);
	    				alert.setTitle(line.trim());

	    				alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    					
	    				}
	    				});
	    					
	    				alert.show();
	    			}
	    		}
	    		
	    		if (goodData)
	    		{
		    		//Finish up
		    		dataCollectionConnectionFinished(result);
	    		}
	    		else
	    		{
	    			handler.sendEmptyMessage(MSG_ENABLE_DONE);
	    		}
	    		
	        }
	        else
	        {
	    		// An exception is logged, Done is re-enabled, and the alert title uses toString,
	    		// which includes the exception's class name as well as its message.
	    		if (thrownException != null)
	    		{
	    			GTViewer go = (GTViewer)ds.getApplicationContext();
	    			go.log.Add(5, thrownException.toString());
	    			handler.sendEmptyMessage(MSG_ENABLE_DONE);
	    			
	    			AlertDialog.Builder alert = new AlertDialog.Builder(ds);
	    			alert.setTitle(thrownException.toString());

	    			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				
	    			}
	    			});
	    				
	    			alert.show();
	    		}
	        }
	  
	  		
	    }
	    
	    @Override
		protected void onCancelled() {
		}
	}
}
