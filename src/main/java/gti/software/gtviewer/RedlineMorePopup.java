package gti.software.gtviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Fragment holding the redline action buttons. Upload and server delete post first, and only a
 * reply whose first line is not "Error" leads to fetching updates. The fetched records are then
 * applied to the session graphics and reported with updateMessage as prefix.
 */
public class RedlineMorePopup extends Fragment {
	
	GTViewer gtviewer;//global reference
	private RedlineMorePopup rmp;
	/**
	 * Prefix for the success or failure message once fetched records are applied. It is reset to
	 * empty after each applied update and on early exits, so a later fetch is not labelled with an
	 * old action.
	 */
	private String updateMessage = "";
	/**
	 * Trimmed note from the upload or delete dialog, read by buildPost. It may be empty.
	 */
	private String note = "";
	
	//messages
	protected static final int MSG_DEFAULT_ERROR = 19;
	protected static final int MSG_GET_MAP = 2;
	protected static final int MSG_SHOW_PROGRESS = 22;
	protected static final int MSG_STOP_PROGRESS = 21;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//get reference to the application
		gtviewer = ((GTViewer)getActivity().getApplicationContext());
				
		// Lets the anonymous listeners and dialog callbacks below reach this fragment's private
		// methods and fields.
		rmp = this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		 View v = inflater.inflate(R.layout.redline_more, null);
		 
		 //use the absolute layout
		 int myHeight;
		 int myWidth;
		 
		 //height
		 {
			 // 530 dp converted to pixels for the current density, e.g. 1060 px at density 2.0;
			 // the cast truncates any fraction.
			 int px = 530;
				Resources r = getResources();
				float gdp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				                                    px,
				                                    r.getDisplayMetrics());
				myHeight = (int)gdp;
		 }
		 
		 //width
		 {
			 // 150 dp, e.g. 300 px at density 2.0.
			 int px = 150;
			 Resources r = getResources();
			 float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	                                    px,
	                                    r.getDisplayMetrics());
			 myWidth = (int)dp;
		 }
		 
		 // The popup is placed at the origin of the absolute layout with the pixel size computed
		 // above.
		 v.setLayoutParams(new MyAbsoluteLayout.LayoutParams(myWidth, myHeight, 0, 0));
		 
		 //setup buttons
		 setupRedliningButtons(v);
		 
		    
		 return v;
	}
	
	/*
	 * Setting up redlining buttons
	 */
	public final void setupRedliningButtons(View v) {
		Button btnPost = (Button)v.findViewById(R.id.btnRedlinePost);
		Button btnDelete = (Button)v.findViewById(R.id.btnRedlineDelete);
		Button btnRefresh = (Button)v.findViewById(R.id.btnRedlineRefresh);
		Button btnClear = (Button)v.findViewById(R.id.btnRedlineClear);
		Button btnEmail = (Button)v.findViewById(R.id.btnRedlineEmail);
		Button btnSettings = (Button)v.findViewById(R.id.btnRedlineBack);
		
		btnPost.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rmp.UploadSelectedRedlines();
			}
		});
		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rmp.deleteSelectedFromServer();
			}
		});
		btnRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rmp.RefreshAll();
			}
		});
		btnClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rmp.ClearAll();
			}
		});
		btnEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emailSelected();
			}
		});
		btnSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GetMap.redlineMoreBack();
			}
		});
		
		
	}

	/*
	 * This function handles reading the results of the connection with
	 * the server.
	 */
	private void redlineConnectionFinished(List<String> result) {
		
		// If ProcessUpdate returns false, the selection is kept and the message is updateMessage
		// followed by the unsuccessful string.
		if(!gtviewer.GTVData.SessionGraphicsMgr.ProcessUpdate(result, gtviewer.GTVView.RenderingContext))
		{
			GetMap.errorString = updateMessage + " " + getResources().getString(R.string.unsuccessful);
			GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
		}else{
			//unselect all because it will change what the user
			//sees
			gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
			
			//update screen
			GetMap.handler.sendEmptyMessage(MSG_GET_MAP);
			
			GetMap.errorString = updateMessage + " " + getResources().getString(R.string.successful);
			GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
		}
		
		// Reset so a later getUpdates does not keep "Upload" or "Delete" from this round.
		updateMessage = "";
	}
	
	/*
	 * Asks for confirmation, then clears all session graphics from the screen.
	 */
	private void ClearAll() {
		// Clears only the local session graphics and sends no request to the server. Choosing no
		// does nothing.
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setTitle(getResources().getString(R.string.confirm_refresh_all_redline));
		bld.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				//show progress dialog
				GetMap.handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
				
				// No fetch follows, so this label stays until a later action overwrites or resets
				// it.
				updateMessage = getResources().getString(R.string.clear_all);
				
				//clear out screen
				GetMap.redlineOverlay.SetClearFlag(true);
				gtviewer.GTVData.SessionGraphicsMgr.Clear();
				
				//update screen
				GetMap.handler.sendEmptyMessage(MSG_GET_MAP);	
			}
		});
		bld.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		bld.show();
	}
	
	/*
	 * Emails the selected redlines, or reports that nothing is selected.
	 */
	private void emailSelected() {
		// Any single selected item is enough; an empty list counts as none selected.
		boolean noneSelected = true;
		
		//see if anything is selected
		for(int i = 0; i < gtviewer.GTVData.SessionGraphicsMgr.itemList.size(); i++) {
			if(gtviewer.GTVData.SessionGraphicsMgr.itemList.get(i).IsSelected())
				noneSelected = false;
		}
		
		if(noneSelected) {
			GetMap.errorString = getResources().getString(R.string.no_selected);
			GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
		}else {
			//show email activity
			GetMap.emailSelectedRedlines();
		}
	}
	
	/*
	 * Asks for confirmation, then clears all session graphics and
	 * downloads every redline from the server again.
	 */
	private void RefreshAll() {
		//if they are not logged in, don't ask for update
		if(gtviewer.GTVData.GTShareProject == null || gtviewer.GTVData.GTShareServerURL == null) {
			// The login check runs before the dialog, so nothing is cleared when no project or
			// server URL is set.
			updateMessage = "";
			GetMap.errorString = getResources().getString(R.string.unable_refresh_redline);
			GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
			return;
		}
		
		//display dialog before deleting all
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setTitle(getResources().getString(R.string.confirm_refresh_all_redline));
		bld.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//show progress dialog
				GetMap.handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
				
				updateMessage = getResources().getString(R.string.refresh_all);
				
				//mark all graphics cleared for new download
				GetMap.redlineOverlay.SetClearFlag(true);
				gtviewer.GTVData.SessionGraphicsMgr.Clear();
				// Id 0 asks for every record, not only those above the highest shared id, because
				// the local list was just emptied.
				rmp.buildGetRequest(0);//get all updates
			}
		});
		bld.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		bld.show();
	}
	
	
	
	/**
	 * Needs at least one selected item and both a project and a server URL. Without them it shows
	 * the login popup and posts nothing. The note dialog has only an OK button, so dismissing it
	 * posts nothing.
	 */
	private void UploadSelectedRedlines() {
		boolean noSelectedItems = true;
		
		//check to see if there are selected items
		for(int i = 0; i < gtviewer.GTVData.SessionGraphicsMgr.itemList.size(); i++) {
			if(gtviewer.GTVData.SessionGraphicsMgr.itemList.get(i).IsSelected())
				noSelectedItems = false;
		}
		
		if(noSelectedItems) {
			GetMap.errorString = getResources().getString(R.string.no_selected);
			GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
		}else {
			
			//if they are not logged in
			if(gtviewer.GTVData.GTShareProject == null || gtviewer.GTVData.GTShareServerURL == null) {
				//show login dialog
				GetMap.LoadLoginPopup();
				return;
			}
			
			//display dialog asking for a note
			AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
			final EditText input = new EditText(rmp.getContext());
			
			bld.setTitle(getResources().getString(R.string.note_redline));
			bld.setView(input);
			bld.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//show progress dialog
					GetMap.handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
					
					// With "Upload", getUpdates keeps this label after the post succeeds.
					updateMessage = "Upload";
					
					//save off the note
					rmp.note = input.getText().toString().trim();
					
					rmp.buildPost("add");
				}
			});
			bld.show();
		}
	}
	
	/*
	 * Builds the post request.
	 * Pass in "add" to add or "del" to delete; any other action posts empty data.
	 */
	private void buildPost(String action) {
		// The highest shared id at posting time is passed to the post builders.
		int id = gtviewer.GTVData.SessionGraphicsMgr.GetHighestSharedId();
		String postInfo = "";
		
		// Any action other than "del" or "add" leaves postInfo empty, but the post is still sent.
		if(action.equals("del")) {
			postInfo = gtviewer.GTVData.SessionGraphicsMgr.GetPostInfoForDeleteWithNote(note,id);
		}else if(action.equals("add")) {
			postInfo = gtviewer.GTVData.SessionGraphicsMgr.GetPostInfoForAddWithNote(note,id);
		}
		
		//get the device id
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(rmp.getActivity().getApplicationContext());
       
        // "none" is used when no device id is stored, and it is sent as-is in the URL.
        String ID = pref.getString("deviceID", "none");
		
		//create url for post [url]/post.aspx?id=
		String url = gtviewer.GTVData.GTShareServerURL + "/post.aspx?id=" + ID;
		
		//send off the post
		String[] strings = {url, postInfo};
		RedlineHttpRequest request = new RedlineHttpRequest();
		request.execute(strings);//post string
				
	}
	
	/*
	 * Builds the get request.
	 * We send the highest shared id because we get all
	 * the updates that are available.
	 */
	private void buildGetRequest(int id) {
		//get the device id
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(rmp.getActivity().getApplicationContext());
       
        String ID = pref.getString("deviceID", "none");
        
        //get project name
        String project = gtviewer.GTVData.GTShareProject;
        
        // E.g. id 42, project P and no stored device id give
        // [server]/getrecs.aspx?lastid=42&prj=P&id=none.
        String url = gtviewer.GTVData.GTShareServerURL + "/getrecs.aspx?lastid="+ id + "&prj=" + Uri.encode(project) +"&id=" + Uri.encode(ID);
        
        //send off the request
        String[] strings = {url};
        // The request runs off the UI thread; its result is handled in onPostExecute.
        RedlineGetRequest request = new RedlineGetRequest();
        request.execute(strings);
	}
	
	/*
	 * Requests all updates above the highest shared id from the server.
	 * 
	 * Called after a successful post; keeps an "Upload" or "Delete"
	 * updateMessage, otherwise uses "Get Updates".
	 */
	private void getUpdates() {
		
		if(gtviewer.GTVData.GTShareProject == null || gtviewer.GTVData.GTShareServerURL == null) {
			updateMessage = "";
			GetMap.errorString = getResources().getString(R.string.unable_get_redlines);
			GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
			return;
		}
		
		// Only "Delete" and "Upload" survive here; any other label is replaced.
		if(!updateMessage.equals("Delete") && !updateMessage.equals("Upload"))
			updateMessage = "Get Updates";
		
		//determine largest id, this could be zero
		int id = gtviewer.GTVData.SessionGraphicsMgr.GetHighestSharedId();
		
		//send off request
		buildGetRequest(id);
	}

	
	
	/*
	 * This is part of the delete process.
	 * 
	 * 1. Set Delete flag for selected items(this doesn't update Shared Id).
	 */
	public void deleteSelectedRedlines() {
		// Marks selected items deleted locally only and posts nothing. A redraw is requested once
		// per selected item. If nothing is selected, it shows the no_selected message.
		boolean cleared = false;
		for(int i = 0;i < gtviewer.GTVData.SessionGraphicsMgr.itemList.size();i++) {
			GTViewer_SessionItem gi = gtviewer.GTVData.SessionGraphicsMgr.itemList.get(i);
			
			if(gi.IsSelected()) {
				gi.Delete();
				GetMap.handler.sendEmptyMessage(MSG_GET_MAP);
				cleared = true;
			}
		}
		
		if(!cleared) {
			updateMessage = "";
			GetMap.errorString = getResources().getString(R.string.no_selected);
			GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
		}
	}
	
	/**
	 * Checks selection and login, then asks for a note and posts a delete. Items are not marked
	 * locally here; the records fetched after the post do that.
	 */
	public void deleteSelectedFromServer() {
		boolean cleared = false;
		for(int i = 0;i < gtviewer.GTVData.SessionGraphicsMgr.itemList.size();i++) {
			GTViewer_SessionItem gi = gtviewer.GTVData.SessionGraphicsMgr.itemList.get(i);
			
			if(gi.IsSelected()) {
				cleared = true;
			}
		}
		
		if(!cleared) {
			updateMessage = "";//reset
			GetMap.errorString = getResources().getString(R.string.no_selected);
			GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
		}else {
			//if they are not logged in
			if(gtviewer.GTVData.GTShareProject == null || gtviewer.GTVData.GTShareServerURL == null) {
				updateMessage = "";
				GetMap.errorString = getResources().getString(R.string.unable_delete_redlines);
				GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
				return;
			}
			
			//display dialog asking for a note
			AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
			final EditText input = new EditText(rmp.getContext());
			
			bld.setTitle(getResources().getString(R.string.note_redline));
			bld.setView(input);
			bld.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//show progress dialog
					GetMap.handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
					
					updateMessage = "Delete";
					
					//save off the note
					rmp.note = input.getText().toString().trim();
					
					//2. post the delete, then get updates to mark deleted items (this will update Shared Id)
					rmp.buildPost("del");
				}
			});
			bld.show();
		}
	}
	
	/**
	 * params[0] is the URL and params[1] the body. A reply whose first line is not "Error"
	 * triggers getUpdates. Failures are only reported in onPostExecute.
	 */
	private class RedlineHttpRequest extends AsyncTask<String, Integer, Void> {
		private Exception thrownException = null;
	    private boolean postSucceeded = false;
	    private String data;
	    
	    @Override
	    protected void onPreExecute() {}
	    
	    @Override
	    protected Void doInBackground(String... params) {
			HttpURLConnection httpConnection = null;
			
	    	try {
	    		// A single-element params array throws here; the exception is caught below and
	    		// reported.
	    		data = params[1];
	    		URL url = new URL(params[0]);
	    		
	    		String userAgentProperty = "";
	    		
				// If the package lookup fails, the User-Agent header is sent as an empty string.
				try {
					userAgentProperty = "GTI;Android;"+ Build.VERSION.SDK_INT + ";V=" + 
			    	getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + ";";
				} catch (PackageManager.NameNotFoundException e) {}
				
	    		httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestMethod("POST");
				httpConnection.setRequestProperty("User-Agent", userAgentProperty);
				
				httpConnection.setDoOutput(true);//tell the client to post data
				
				httpConnection.setRequestProperty("Content-Length", Integer.toString(data.getBytes(StandardCharsets.UTF_8).length));
				// Both lengths count the UTF-8 bytes written below, as fixed-length mode requires.
				httpConnection.setFixedLengthStreamingMode(data.getBytes(StandardCharsets.UTF_8).length);//tell the client how much data to send
				httpConnection.setRequestProperty("Content-Type", "multipart/form-data");

				// The Info header is added only when SecurityMode is "Enhanced".
				if(gtviewer.Settings.ServerInfo.SecurityMode.equals("Enhanced")) {
					/* Encrypted data */
					String DeviceID = gtviewer.Settings.DeviceID;
					String UserName = gtviewer.Settings.Username;

					// The random UUID makes the seed, and so the header, differ on every request.
					String seed = "|"+ GTI_Utilities.GetString() + "|" + GTI_Utilities.GetShortDateString() + "|" + UUID.randomUUID().toString() + "|" + 
					              GTI_Utilities.GetString() + "|" + DeviceID + "|" + UserName + "|" + GTI_Utilities.GetString();


					// Two passes over the same object: first validFlag 5 with a length-derived
					// value and Clear, then validFlag 3 with the seed and Reset. The header value
					// is read back from value3.
					GTV_DataEncryption secData = new GTV_DataEncryption();
					secData.validFlag = 5;//tells the class we set value5 instead of rawData
					secData.value5 = seed.length();
					// E.g. a 100-character seed gives 100 * 5 + 111 = 611.
					secData.value5 = (secData.value5 * 5) + 111;//magic number
					secData.value7 = secData.value5;
					secData.value6 = 0;
					secData.Clear();

					secData.validFlag = 3;//tells the class we set value3 instead of rawData
					secData.value3 = seed;
					secData.Reset();//set all the values
					String encryptedData = secData.value3;
					
					httpConnection.setRequestProperty("Info", encryptedData);//encrypted data
				}


				// The body is written before the response is read. getInputStream throws on an
				// HTTP error status, and that exception is reported through toString.
				DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
				wr.write(data.getBytes(StandardCharsets.UTF_8));//writes the data to the output stream of the connection
				wr.flush();//send the data to the sever
				wr.close();
				
				InputStream stream = httpConnection.getInputStream();
				
	    		if (stream != null) {
	    			// converts Stream to String
	    			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
	    			String line;
	    			List<String> recs = new LinkedList<String>();
	    			while ((line = reader.readLine()) != null) {
	    				Log.e("action", "Redline Data: " + line);
	    				recs.add(line);
	    			}
	    			
	    			//check for an error from the server
	    			if(recs.get(0).equals("Error")) {
	    				//set error string
	    				String[] temp = recs.get(1).split("\n");
	    				String error = temp[0].trim();
	    				GetMap.errorString = error;
	    				GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
	    			}else {
	    				//query data for updates once back on the UI thread
	    				postSucceeded = true;
	    			}
	    			
	    			reader.close();
	    		}
	    	} catch (Exception ex) {
	    		// Stored here and reported from onPostExecute on the UI thread.
	    		thrownException = ex;
	    	} finally {
				if(httpConnection != null) {
					httpConnection.disconnect();
				}
	    	}
	    	
	    	return null;
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {}

	    @Override
	    protected void onPostExecute(Void result) {		
	    	// A successful post reports nothing here; the user-visible result comes from the
	    	// follow-up fetch.
	    	if (thrownException != null) {
	    		//print out the error
	    		GetMap.errorString = thrownException.toString();
				GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
	    	} else if (postSucceeded) {
	    		getUpdates();
	    	}
	    }
	}
	
	/**
	 * Returns the parsed records for a 200 response, or null for any other status.
	 */
	private class RedlineGetRequest extends AsyncTask<String, Void, List<String>> {
		public Exception thrownException = null;

	    @Override
	    protected List<String> doInBackground(String... params) {	    	
	    	List<String> recs = null;
	    	HttpURLConnection httpConnection = null;
	    	
	    	try {
	    		URL url = new URL(params[0]);
	    		
	    		String userAgentProperty = "";
	    		
				try {
					userAgentProperty = "GTI;Android;"+ Build.VERSION.SDK_INT + ";V=" + 
			    	getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + ";";
				} catch (PackageManager.NameNotFoundException e) {}
	    		
	    		
	    		httpConnection = (HttpURLConnection) url.openConnection();
	    		httpConnection.setRequestMethod("GET");
				httpConnection.setRequestProperty("User-Agent", userAgentProperty);
				

				if(gtviewer.Settings.ServerInfo.SecurityMode.equals("Enhanced")) {
					/* Encrypted data */
					String DeviceID = gtviewer.Settings.DeviceID;
					String UserName = gtviewer.Settings.Username;

					String seed = "|"+ GTI_Utilities.GetString() + "|" + GTI_Utilities.GetShortDateString() + "|" + UUID.randomUUID().toString() + "|" + 
					              GTI_Utilities.GetString() + "|" + DeviceID + "|" + UserName + "|" + GTI_Utilities.GetString();


					GTV_DataEncryption secData = new GTV_DataEncryption();
					secData.validFlag = 5;//tells the class we set value5 instead of rawData
					secData.value5 = seed.length();
					secData.value5 = (secData.value5 * 5) + 111;//magic number
					secData.value7 = secData.value5;
					secData.value6 = 0;
					secData.Clear();

					secData.validFlag = 3;//tells the class we set value3 instead of rawData
					secData.value3 = seed;
					secData.Reset();//set all the values
					String encryptedData = secData.value3;
					
					httpConnection.setRequestProperty("Info", encryptedData);//encrypted data
				}
	    		
				int responseCode = httpConnection.getResponseCode();
				
				// Any non-200 status leaves recs null, and onPostExecute then reports it as unsuccessful.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream stream = httpConnection.getInputStream();
					recs = HttpGet.requestRedlineGet(stream, getActivity().getApplicationContext());
				}
	    	} catch (Exception ex) {
	    		thrownException = ex;
	    	} finally {
				if(httpConnection != null) {
					httpConnection.disconnect();
				}
	    	}
	    	
	    	return recs;
	    }

	    //This runs on the UI thread.
	    //We will need to post the error to the map.
	    @Override
	    protected void onPostExecute(List<String> result) {
	    	if (thrownException == null) {
	    		if(result != null) {
	    			//check to see if there was an error
	    			String[] temp = result.get(0).split("\\|", -1);//keep trailing empty fields
	    			
	    			if(temp[0].equals("Error")) {
	    				//set error string
	    				String[] error = temp[1].split("\n");
	    				String errorMessage = error[0].trim();
	    				GetMap.errorString = errorMessage;
	    				GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
	    			}else {//apply the update
	    				redlineConnectionFinished(result);
	    			}
	    		}else {
	    			GetMap.errorString = updateMessage + " " + getResources().getString(R.string.unsuccessful);
	    			GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
	    			GetMap.handler.sendEmptyMessage(MSG_STOP_PROGRESS);
	    			updateMessage = "";
	    		}
			}else {
	    		GetMap.errorString = thrownException.toString();
				GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
			}
	    }
	    
	    @Override
	    protected void onCancelled() {}
	}
}
