/*
 * Downloads a list of project files from a server into local folders, with a progress dialog on
 * screen, and extracts each archive before deleting it. downloadFiles starts the batch. In
 * Enhanced security mode, each file first goes through RequestFileDownloadTask, which fetches a
 * token and then starts DownloadFileTask for the item at downloadCount; other modes start
 * DownloadFileTask straight from the '|'-separated line. Each finished DownloadFileTask advances
 * downloadCount and starts the next file, or at the end closes the dialog and runs checkComplete.
 * The tasks share downloadCount, totalDownloaded, currentConnection and the static mDialog, so
 * files are fetched one after another, and a failure ends the chain through errorAlert.
 */
package gti.software.gtviewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import gti.software.ValueObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

@SuppressLint("DefaultLocale")
public class ProjectDownloader extends FragmentActivity {
	
	/**
	 * Static, so downloadFiles dismisses any dialog left from an earlier call before it makes a
	 * new one; dismissing it also cancels currentConnection.
	 */
	public static ProgressDialog mDialog;
	private Timer timer;
	/**
	 * Byte total for the whole batch, used as the denominator of every progress percentage.
	 */
	int totalToDownload;
	/**
	 * Running byte count across all files of the batch; it is reset to 0 only after the last file
	 * succeeds.
	 */
	public int totalDownloaded = 0;
	/**
	 * Task for the file now in progress; it is replaced for each file and cancelled when the
	 * dialog is dismissed.
	 */
	public DownloadFileTask currentConnection;
    public ArrayList<String> filesToDownload = new ArrayList<>();
    /**
     * Index into filesToDownload and downloadItems of the file being fetched; it advances only
     * after a file succeeds.
     */
    public int downloadCount = 0;
    /**
     * Snapshot of totalDownloaded, taken before each later file starts in non-Enhanced mode.
     */
    public int downloadedTotalAtLastFile;
    public ArrayList<String> selectedProjects = new ArrayList<>();
	private boolean downloading = false;
	boolean downloadCancelled;

	/**
	 * Parsed form of filesToDownload, built only in Enhanced mode and read at downloadCount.
	 */
	List<DownloadItem> downloadItems;

	/**
	 * One parsed download line; token is filled in later from the server's reply to
	 * RequestFileDownloadTask.
	 */
	public class DownloadItem {
		String fileURL;
		String filePath;
		String fileEncrypted;
		String filename;
		String fileSize;
		String fileKey;
		String project;
		String token;

		public DownloadItem(String downloadLine) throws MalformedURLException {
			// The -1 limit keeps empty trailing fields, so a line ending in '|' still reaches
			// index 6; each line needs at least seven fields.
			String[] val = downloadLine.split("\\|", -1);
			//	0			1			2			3			4		5			6
			//	fileURL	|	filePath|	IsEncrypted|	File Type|	Size|	Key|	Project|
			this.fileURL = val[0];
			this.filePath = val[1];
			this.fileEncrypted = val[2];
			// filename is the text after the last '/', e.g. 'dir/sub/a.zip' gives 'a.zip'.
			String[] fileURLSplit = this.fileURL.split("/");
			this.filename = fileURLSplit[fileURLSplit.length-1];
			this.fileSize = val[4];
			this.fileKey = val[5];
			this.project = val[6];
			this.token = null;
		}
	}

	/**
	 * Starts a batch at index startAt, where downloadSize is the batch's total bytes used for all
	 * progress percentages; a null or empty list only shows an alert.
	 */
	public void downloadFiles(ArrayList<String> files, int downloadSize, int startAt) {
		GTViewer applicationContext = (GTViewer) getApplicationContext();
		// Keeps the screen on while the chain runs; the flag is cleared on completion or when a
		// task is cancelled.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		filesToDownload = files;
		downloadCount = startAt;
		if (filesToDownload == null || filesToDownload.size() == 0) {
			errorAlert(getResources().getString(R.string.no_new_files));
            return;
		}

		if(mDialog != null){
			mDialog.dismiss();
			mDialog = null;
		}
		// Resumes the bar from the bytes already counted, e.g. 300 of 1200 gives 25.
		float percent = ((float)totalDownloaded/(float)downloadSize) * 100;
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getResources().getString(R.string.updating_files) + "...");
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setIndeterminate(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setProgress((int) percent);
		mDialog.setMax(100);
		// Every dismissal stops the running task, including the normal one after the last file and
		// the cancel in errorAlert.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
		    @Override
		    public void onDismiss(DialogInterface dialog){
		    	if(currentConnection != null){
			    	currentConnection.cancel(true);
			    	currentConnection = null;
		    	}
		    }
		});

		mDialog.show();
		totalToDownload = downloadSize;
		// Enhanced mode parses every line up front and requests a token for each file; other modes
		// pass the current line's fields to DownloadFileTask directly.
		if (applicationContext.Settings.ServerInfo.SecurityMode.equals("Enhanced")) {
			downloadItems = new LinkedList<>();

			try {
				for (int i = 0; i < filesToDownload.size(); i++) {
					DownloadItem downloadItem = new DownloadItem(filesToDownload.get(i));
					downloadItems.add(downloadItem);
				}
				downloadCancelled = false;
				GetFile();
			} catch (MalformedURLException ex) {
				String e = ex.toString();
				errorAlert(e);
			}
		}
		else {
			// Fields 0 to 5 of the line become the task arguments: the URL is x[0], the folder and
			// file are x[1] and x[2], and fields 3 to 5 arrive as x[4] to x[6].
			String currentFile = filesToDownload.get(downloadCount);
			String[] val = currentFile.split("\\|", -1);

			currentConnection = new DownloadFileTask();
			currentConnection.appContext = getApplicationContext();
			String address = val[0];
            Log.e("url", address);

			currentConnection.execute(address, val[1], val[2], String.valueOf(totalToDownload), val[3], val[4], val[5]);
		}
	}
      
	/**
	 * Cancelling the progress dialog first also fires its dismiss listener, which cancels
	 * currentConnection, so an error ends the chain.
	 */
	public void errorAlert(final String error){
		if(mDialog != null && mDialog.isShowing()){
			mDialog.cancel();
		}
			
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
		// set title
		alertDialogBuilder.setTitle("GTViewer");
 
		// set dialog message
		alertDialogBuilder
			.setMessage(error)
			.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
				}
			  });
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			// show it
			alertDialog.show();
	}

	/**
	 * True only when the Wi-Fi network is both available and in the CONNECTED state.
	 */
	public boolean checkWifi(){
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    
	    if (wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
			return true;
	    } 
				
		return false;
	}

	/**
	 * For each selected project line, field 0 is the project name passed to
	 * GTViewer_Manifest.checkProjectForCompleteness; a null list does nothing.
	 */
	public void checkComplete(){
        if(selectedProjects == null) return;
		GTViewer applicationContext = (GTViewer) getApplicationContext();
        for(int i = 0; i < selectedProjects.size(); i++){
            String[] row = selectedProjects.get(i).split("\\|", -1);
            applicationContext.log.Add(5, "selectedProject: " + selectedProjects.get(i) + "Project: " + row[0]);
            GTViewer_Manifest.checkProjectForCompleteness(row[0], this.getApplicationContext(), null);
        }
	}

	/**
	 * In the background, downloads one file, extracts it and deletes the archive; then, on the UI
	 * thread, starts the next file or reports the error stored in thrownException. A null or empty
	 * x[0] selects the Enhanced path, which is driven by the current DownloadItem and its token.
	 */
	public class DownloadFileTask extends AsyncTask<String, Integer, List<String>>
	{
		private String securitySize;
		private String securityFilename;
		private String securityKey;
		private Context appContext;
		/**
		 * Set instead of thrown, so doInBackground always returns and onPostExecute decides
		 * whether to continue or to show an alert.
		 */
		public Exception thrownException = null;
		
		@Override
	    protected List<String> doInBackground(String... x) {
			InputStream input = null;
	        OutputStream output = null;
	        File file = null;
	        List<String> headerResponse = new ArrayList<String>();
	        HttpURLConnection connection = null;
	        DownloadItem currentDownloadItem = null;

			GTViewer applicationContext = (GTViewer) appContext;
			applicationContext.vo = new ValueObject();
	        
	        try {

	        		// A null or empty first argument, as RequestFileDownloadTask passes, means the
	        		// file is described by the DownloadItem at downloadCount.
	        		if(x[0] == null || x[0].equals("")){
	        			currentDownloadItem = GetCurrentDownloadItem();
	        			securityFilename = currentDownloadItem.filename;
	        			securitySize = currentDownloadItem.fileSize;
	        			securityKey = currentDownloadItem.fileKey;
	        			// The target path joins the item's folder with its encrypted-file field.
	        			file = new File(currentDownloadItem.filePath + "/" + currentDownloadItem.fileEncrypted);
	            
	        			String fileServer = applicationContext.Settings.Server + "GetFile.aspx";
	        			
	        			String user = GTI_Utilities.GetString();
	    	        	String upDate = GTI_Utilities.GetShortDateString();
	    	        	String add = GTI_Utilities.GetString();
	    	        	
	    	        	// Fields in order are user, date, filename, project, device ID, the token
	    	        	// from the earlier request and add, each wrapped in '|'.
	    	        	String infoString = "|" + user + "|" + upDate + "|" + currentDownloadItem.filename + "|" + currentDownloadItem.project + "|" + applicationContext.Settings.DeviceID + "|" + currentDownloadItem.token + "|" + add + "|";
	        			
	        			// Passes infoString through GTV_DataEncryption with these settings, and
	        			// the value3 left after Reset replaces it as the Info header; value5 is
	        			// 111 plus five times the length, e.g. 40 characters give 311.
	        			GTV_DataEncryption ade = new GTV_DataEncryption();
	    				ade.validFlag = 5;
	    				ade.value5 = (111+(infoString.length()*5));
	    				ade.value7 = ade.value5;
	    				ade.value6 = 0;
	    				ade.Clear();
	    				ade.validFlag = 3;
	    				ade.value3 = infoString;
	    				ade.Reset();
	    				infoString = ade.value3;

	        			URL url = new URL(fileServer);
	        			// An https address gets an HttpsURLConnection; any other address gets a
	        			// plain HttpURLConnection.
	        			if(fileServer.startsWith("https:")){
	     					 connection = (HttpsURLConnection) url.openConnection();
	     				 }else{
	     					 connection = (HttpURLConnection) url.openConnection();
	     				 }
                        connection.setRequestProperty("Info", infoString);
						connection.setConnectTimeout(30000);

						connection.setUseCaches(false);
		                connection.setRequestMethod("GET");
		                connection.setRequestProperty("Connection", "Keep-Alive");

		                String userAgent = "";
		                try {
		                    // e.g. SDK 33 with version name 4.1 gives 'GTI;Android;33;V=4.1;'.
		                    userAgent = "GTI;Android;" + Build.VERSION.SDK_INT + ";V=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + ";";
		                } catch (PackageManager.NameNotFoundException e) {
		                    thrownException = e;
		                }
		                connection.setRequestProperty("User-Agent", userAgent);
	            
	        		}else{
	        			// x[4] to x[6] are the name, size and key used by the decryption step and
	        			// in error messages.
	        			file = new File(x[1] + "/" + x[2]);
	            		securityFilename = x[4];
	            		securitySize = x[5];
	            		securityKey = x[6];
	            		
	        			// Escapes only spaces and tildes, e.g. 'a b~c' becomes 'a%20b%7ec'.
	        			String address = x[0].replace(" ", "%20").replace("~", "%7e");
	            		URL url = new URL(address);
	            		
	        			if(address.startsWith("https:")){
	        				connection = (HttpsURLConnection) url.openConnection();
	        			}else{
	        				connection = (HttpURLConnection) url.openConnection();
	        			}
		                connection.setConnectTimeout(30000);
	        		}
	            
	            // Only status 200 reads the body; any other code becomes an error that names the
	            // code and message.
	            if(connection.getResponseCode() == 200){
		            input = new BufferedInputStream(connection.getInputStream());
		            output = new FileOutputStream(file);
		
		            byte data[] = new byte[1024];
		            int count;
		            while ((count = input.read(data)) > 0)
		            {
		            	output.write(data, 0, count);
		            	//Each read adds up to 1024 bytes to the total.
		            	//Use that as the publishProgress step to increment the progress bar
		            	totalDownloaded += count;
						// e.g. 512 of 2048 bytes gives 25; the index is passed as well so that
						// onProgressUpdate rewrites the message.
						int percent = (int) ((float) totalDownloaded / (float) totalToDownload * 100);
						publishProgress(percent, downloadCount);
		            }
		            
		            input.close();
		            output.close();	               
		            String x2 = "";
				    
				    // Checked after the body is saved, so a non-empty first DownloadError header
				    // turns even a 200 reply into a failure.
				    List<String> list = connection.getHeaderFields().get("DownloadError");
				    if (list != null && !list.isEmpty() && !list.get(0).equals("")) {
						thrownException = new Exception("There was a problem downloading file: " + securityFilename + " Error: " + list.get(0));
					}else{
						if(file.exists()){
							x2 = securityKey;
							GTI_Common.DecryptPassword(x2);
							// x2 still equals securityKey here, so the branch depends on whether
							// the key field has text.
							if(x2.compareToIgnoreCase("") != 0){
								applicationContext.vo.deleteFlag = 368.0;
								applicationContext.vo.v1 = securitySize.toUpperCase(); //file size
								x2 = securityFilename.toUpperCase();
								// Cuts four characters off the uppercase name, e.g. 'PROJ.ZIP'
								// gives 'PROJ'; a name shorter than four characters throws and
								// ends in the catch below.
								String filename = x2.substring(0, securityFilename.length()-4); //remove the four-character extension from the filename
								applicationContext.vo.v2 = filename;
								applicationContext.vo.v3 = securityKey.toUpperCase();
								applicationContext.vo.deleteCount = 829.0;
								applicationContext.vo.Reset();
				    		}else{
				    			applicationContext.vo.v7 = UUID.randomUUID().toString();
				    			applicationContext.vo.v7 = "<ZIP_PASSWORD_PART_1>";
				    			applicationContext.vo.v7+= "-";
				    			applicationContext.vo.v7+= "<ZIP_PASSWORD_PART_2>";
				    			applicationContext.vo.v7+= "-";
				    			applicationContext.vo.v7+= "<ZIP_PASSWORD_PART_3>";
				    			applicationContext.vo.v7+= "-";
				    			applicationContext.vo.v7+= "<ZIP_PASSWORD_PART_4>";
				    			applicationContext.vo.v9 = UUID.randomUUID().toString();
				    			applicationContext.vo.v10 = UUID.randomUUID().toString();
				    			applicationContext.vo.v9 = UUID.randomUUID().toString();
				    		}
							
				    		// Extracts into the same folder and file that file was built from on
				    		// each path.
				    		if(x[0] == null || x[0].equals("")){
				    			deleteLocalFile(currentDownloadItem.filePath, currentDownloadItem.fileEncrypted);
				    		}else{
				    			deleteLocalFile(x[1], x[2]);
				    		}
				    		
				    		// The downloaded archive is removed once it has been extracted.
				    		file.delete();
						}
					}
				} else {
					thrownException = new Exception("There was a problem downloading file: " + securityFilename + " Error: " + connection.getResponseCode() + " " + connection.getResponseMessage());
				}
	        } catch (Exception e) {

				// Any failure, such as a URL, I/O or extraction error, is logged and stored so
				// that onPostExecute shows it.
				applicationContext.log.Add(5, "Exception DownloadFileTask: " + e.getLocalizedMessage());
				thrownException = new Exception("There was a problem downloading file: " + securityFilename + " Error: " + e.getLocalizedMessage());
	        } finally {
	            // Closes the output stream even when a read or write failed; input is closed only
	            // on the success path.
	            IOUtils.closeQuietly(output);
	            if (connection != null)
	                connection.disconnect();
	        }
	        
	        // headerResponse is always returned empty; results travel through thrownException and
	        // the shared counters.
	        return headerResponse;
	    }
		
		 /**
		  * On success, advances downloadCount; when it reaches the list size, the dialog closes,
		  * the screen flag and byte total reset and completeness is checked, otherwise the next
		  * file starts in the current mode.
		  */
		 @Override
		 protected void onPostExecute(List<String> result) 
	     {
			 if(thrownException == null){
				 downloadCount++;
				 
				 if(downloadCount == filesToDownload.size()){
					 mDialog.dismiss();
					 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					 totalDownloaded = 0;
					 
					 checkComplete();
				 }else{
					 GTViewer applicationContext = ((GTViewer) appContext);
					 // Enhanced mode needs a new token for every file, so it goes back through
					 // GetFile instead of starting a download task.
					 if(applicationContext.Settings.ServerInfo.SecurityMode.equalsIgnoreCase("Enhanced")){
						 try {
							 GetFile();
						 } catch(Exception e) {
							 errorAlert(e.getLocalizedMessage());
						 }
					 } else {
						 String currentFile = filesToDownload.get(downloadCount);
						 String[] val = currentFile.split("\\|", -1);
						 downloadedTotalAtLastFile = totalDownloaded;

						 currentConnection = null;
						 currentConnection = new DownloadFileTask();
						 currentConnection.appContext = applicationContext;
						 String address = val[0];
						 Log.e("url", address);

						 currentConnection.execute(address, val[1], val[2], String.valueOf(totalToDownload), val[3], val[4], val[5]);
					 }
				 }
			 }else{
				 Log.e("GTViewer", "errorAlert: " + thrownException.toString());
				 errorAlert(thrownException.getLocalizedMessage());
			 }
	     }
		 /**
		  * Runs instead of onPostExecute after cancel(true), so only the screen flag is cleared
		  * and no further file starts.
		  */
		 @Override 
		 protected void onCancelled() {
			 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		 }
		 
		 /**
		  * downloadCount is the index of the file in progress, so the first of three files reads
		  * '0 of 3'.
		  */
		 @Override
		 protected void onProgressUpdate(Integer... values) {
	         super.onProgressUpdate(values);
	         mDialog.setProgress(values[0]);
	         if(values.length > 1)
	        	 mDialog.setMessage(ProjectDownloader.this.getResources().getString(R.string.updating_files) + "...\n\n "
	        			 + ProjectDownloader.this.getResources().getString(R.string.file) + " "
	        			 + downloadCount + " "
	        			 + ProjectDownloader.this.getResources().getString(R.string.of) + " "
	        			 + filesToDownload.size() + " ("
	        			 + securityFilename + ")");
	     }
	}

	/**
	 * Extracts the archive at x1/x2 into folder x1, setting the password from
	 * applicationContext.vo.v7 when the archive is encrypted. Every entry name is checked before
	 * extraction, so a single entry outside x1 aborts with ZipException before anything is
	 * written.
	 */
	private boolean deleteLocalFile(String x1, String x2) throws ZipException {
        ZipFile zf = null;
        boolean rv = false;

		GTViewer applicationContext = ((GTViewer) getApplicationContext());

        File file = new File(x1 + "/" + x2);
        zf = new ZipFile(file);

        if (zf.isEncrypted())
        {
            zf.setPassword(applicationContext.vo.v7);
        }

        List<?> headers = zf.getFileHeaders();
        if (headers != null) {
            for (Object header : headers) {
                String entryName = ((FileHeader) header).getFileName();
                if (!isInsideFolder(x1, entryName)) {
                    throw new ZipException("Invalid entry in archive: " + entryName);
                }
            }
        }

        try {
            zf.extractAll(x1);
        }
        catch(ZipException ex)
        {
            // Extraction errors propagate to DownloadFileTask's catch and become that file's
            // error.
            throw ex;
        }
            
        rv = true;
        applicationContext.vo.Clear();
		return rv;
	}

	/**
	 * Canonical paths resolve '..' and links, so folder '/d/p' with entry '../x' becomes '/d/x'
	 * and is rejected. The trailing separator keeps '/d/p2/x' from passing as inside '/d/p', and
	 * an IOException rejects the entry.
	 */
	private static boolean isInsideFolder(String folder, String entryName) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(base, entryName).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * In Enhanced mode, asks RequestDownload.aspx for a token for the item at downloadCount; on a
	 * valid reply it stores the token and starts DownloadFileTask with a single null argument.
	 * Outside Enhanced mode, doInBackground does nothing and onPostExecute starts the first file
	 * directly.
	 */
	public class RequestFileDownloadTask extends AsyncTask<Void, Void, String> {
		private Exception thrownException = null;

		@Override
		protected String doInBackground(Void... params) {
			GTViewer applicationContext = (GTViewer) getApplicationContext();
			String server = applicationContext.Settings.Server;
			String user = applicationContext.Settings.Username;
			String deviceId = applicationContext.Settings.DeviceID;

			String URLString = server + "RequestDownload.aspx";

			HttpURLConnection connection = null;

			if (applicationContext.Settings.ServerInfo.SecurityMode.equals("Enhanced")) {

				DownloadItem currentDownloadItem = GetCurrentDownloadItem();
				String project = currentDownloadItem.project;

				String start = GTI_Utilities.GetString();
				String upDate = GTI_Utilities.GetShortDateString();
				String add = GTI_Utilities.GetString();
				// Fields in order are start, date, device ID, user, filename, project, size and
				// add.
				String infoString = "|" + start + "|" + upDate + "|" + deviceId + "|" + user + "|" + currentDownloadItem.filename + "|" + project + "|" + currentDownloadItem.fileSize + "|" + add + "|";

				Log.e("GTViewer", "infoString: " + infoString);

				GTV_DataEncryption ade = new GTV_DataEncryption();
				ade.validFlag = 5;
				ade.value5 = (111+(infoString.length()*5));
				ade.value7 = ade.value5;
				ade.value6 = 0;
				ade.Clear();
				ade.validFlag = 3;
				ade.value3 = infoString;
				ade.Reset();
				infoString = ade.value3;

				try {
					URL url = new URL(URLString);

					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestProperty("Info", infoString);

						// The reply must carry an Info header; a missing header, another status or
						// a short reply each record an error that names the file.
						if (connection.getResponseCode() == 200) {
							List<String> items = connection.getHeaderFields().get("Info");
							String item;
							if (items != null && !items.isEmpty()) {
								item = items.get(0);

								// Passes the reply through GTV_DataEncryption with value6 set to 1
								// and value5 set to two plus three times its length, e.g. 100
								// characters give 302.
								ade.validFlag = 5;
								ade.value5 = (2+(item.length()*3));
								ade.value7 = ade.value5;
								ade.value6 = 1;
								ade.Clear();
								ade.validFlag = 3;
								ade.value3 = item;
								ade.Reset();
								item = ade.value3;

								infoString = item;

								String[] retVal = infoString.split("\\|", -1);

								// At least six fields are needed, and field 4 becomes the token
								// that DownloadFileTask sends to GetFile.aspx.
								if (retVal.length >= 6) {
									currentDownloadItem.token = retVal[4];

									currentConnection = null;
									currentConnection = new DownloadFileTask();
									currentConnection.appContext = getApplicationContext();
									String address = null;
									// A single null argument makes x[0] null, which selects
									// DownloadFileTask's item-based path.
									currentConnection.execute(address);
								} else {
									thrownException = new Exception(ProjectDownloader.this.getResources().getString(R.string.problem_dloading_file) + " " + currentDownloadItem.filename + " ");
								}
							} else {
								thrownException = new Exception(ProjectDownloader.this.getResources().getString(R.string.problem_dloading_file) + " " + currentDownloadItem.filename + " ");
							}
						} else {
							thrownException = new Exception(ProjectDownloader.this.getResources().getString(R.string.problem_dloading_file) + " " + currentDownloadItem.filename + " ");
						}
				} catch (Exception e) {
					thrownException = new Exception(ProjectDownloader.this.getResources().getString(R.string.problem_dloading_file) + " " + currentDownloadItem.filename + " " + ProjectDownloader.this.getResources().getString(R.string.error) + ": " + e.getLocalizedMessage());
				} finally {
					if (connection != null)
						connection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (thrownException == null) {
				GTViewer applicationContext = ((GTViewer) getApplicationContext());
				// Only outside Enhanced mode does this start a download; in Enhanced mode
				// doInBackground has already started it.
				if (!applicationContext.Settings.ServerInfo.SecurityMode.equals("Enhanced")) {
					String currentFile = filesToDownload.get(0);
					String[] val = currentFile.split("\\|", -1);
					currentConnection = new DownloadFileTask();
					currentConnection.appContext = getApplicationContext();
					String address = val[0];
					Log.e("url", address);

					// Here fields 4 to 6 of the first line become x[4] to x[6].
					currentConnection.execute(address, val[1], val[2], String.valueOf(totalToDownload), val[4], val[5], val[6]);
				}
			} else {
				Log.e("GTViewer", "error: " + thrownException.getLocalizedMessage());
				errorAlert(thrownException.toString());
			}
		}
	}

	/**
	 * Requires a running task; cancel(true) leads to onCancelled instead of onPostExecute, so the
	 * chain stops.
	 */
	public void killDownload(){
		currentConnection.cancel(true);
    	currentConnection = null;
	}

	/**
	 * Valid only after downloadFiles has built downloadItems in Enhanced mode.
	 */
	public DownloadItem GetCurrentDownloadItem() { return downloadItems.get(downloadCount); }

	/**
	 * Starts the token request for the item at downloadCount; every Enhanced file begins here.
	 */
	public void GetFile() {
		RequestFileDownloadTask task = new RequestFileDownloadTask();
		task.execute();
	}
}
