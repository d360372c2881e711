/*
 * Fetches the master manifest and then the manifest of each selected project, one HTTP request at
 * a time, and turns them into a list of files to download. updateFiles clears the shared static
 * state and requests the master manifest. Each DownloadFile task writes its response to disk and,
 * in onPostExecute, starts the next step: readMainManifestFile for the master, otherwise the next
 * project manifest, and addFilesToDownload after the last one. addFilesToDownload compares each
 * listed file with the local copy and the saved name/date list, then hands the queued files and
 * their total size to the callback. checkProjectForCompleteness and GetGtmFileNameForProject read
 * the manifests already saved on the device.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class GTViewer_Manifest {

	/**
	 * Lines of the master manifest, kept between calls; checkProjectForCompleteness reuses them
	 * instead of reloading the file when the list is not empty.
	 */
	private static List<String> manifestArray = new ArrayList<String>();
	/**
	 * Set on first use in getProjectManifestsToDownload; DownloadFile.onPostExecute logs through
	 * this field for project manifests, so it must be set before any project manifest arrives.
	 */
	private static  GTViewer gtviewer = null;
	/**
	 * Keys of the form name|field2 that are matched against master manifest lines.
	 */
	private static List<String> selectedProjects = new ArrayList<String>();
	/**
	 * Project names in download order; manifestCount is the index of the project whose manifest is
	 * being fetched.
	 */
	private static List<String> manifestsToDownload = new ArrayList<String>();
	/**
	 * Base server URL recorded by GetManifestFile and later prefixed to every queued file
	 * location.
	 */
	private static String server = "";
    private static Context appContext;
    private static int manifestCount = 0;
    /**
     * Flat list of pairs: a project name followed by that project's manifest lines joined with
     * "*".
     */
    private static List<String> projManifestsArray= new ArrayList<String>();
	/**
	 * Saved entries project|file|date; fileNames and fileDates hold the same entries split apart
	 * at the same indexes.
	 */
	private static List<String> fileNamesDates= new ArrayList<String>();
	private static List<String> fileNames= new ArrayList<String>();
	private static List<String> fileDates= new ArrayList<String>();
	
	/**
	 * Returns once the master request is started; all later steps run asynchronously on the
	 * DownloadFile chain. The state is reset first so that entries from an earlier run are not
	 * mixed into this one.
	 */
	public static void updateFiles(String _manifestString, List<String> _projects, Context _context, ProjectDownloaderCallback _callback) throws GTI_Exception 
	{
		appContext = _context;
		manifestCount = 0;
		projManifestsArray.clear();
		manifestsToDownload.clear();
		fileNamesDates.clear();
		fileNames.clear();
		fileDates.clear();

		GTViewer viewer = (GTViewer) _context;
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
	    String manifestFile = settings.getString("manifest", "getManifest.aspx");
	    selectedProjects = _projects;
	    
    	GetManifestFile("master", appContext, _callback, "upd");
	}
	
	private static void readMainManifestFile(ProjectDownloaderCallback callback) throws GTI_Exception 
	{
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
		String namesDatesListString = settings.getString("namesDatesList", "none");
		// The limit of -1 keeps trailing empty fields; the "none" default marks that no list was
		// ever saved, and the isEmpty check stops a saved empty string from adding one empty
		// entry.
		String[] namesDatesList = namesDatesListString.split("\\*", -1);
		if(!namesDatesList[0].equals("none") && !namesDatesListString.isEmpty())
		{Collections.addAll(fileNamesDates, namesDatesList);}
		
		if(fileNamesDates.size() != 0)
		{
			for(int i = 0; i < fileNamesDates.size(); i++)
			{
				// Each entry needs at least three fields: project|file|date goes into fileNames as
				// project|file and into fileDates as date, at the same index as in fileNamesDates.
				String[] nameDate = fileNamesDates.get(i).split("\\|", -1);
				fileNames.add(nameDate[0] + "|" + nameDate[1]);
				fileDates.add(nameDate[2]);
			}
		}
		
    	String manifestName = settings.getString("manifest", "getManifest.aspx");
    	manifestArray = new ArrayList<String>();
    	// Reads back the master manifest that onPostExecute has just written.
    	manifestArray = GTI_Utilities.LoadFileToList(appContext.getFilesDir() + "/" + manifestName, appContext);
    	getProjectManifestsToDownload(callback);
    }
	
	
    /**
     * Throws if a project directory cannot be created; DownloadFile.onPostExecute catches that and
     * reports it through the callback.
     */
    private static void getProjectManifestsToDownload(ProjectDownloaderCallback callback) throws GTI_Exception
    {
    	if (gtviewer == null)
    	{
    		gtviewer = (GTViewer) appContext;
    	}
    	
        for (String line : manifestArray)
	    {
	    	if(line != null)
	    	{
	        	if (!line.trim().equals(""))
	        	{
                // A master line needs at least five pipe-separated fields, since indexes up to 4
                // are read.
                String[] comps = line.trim().split("\\|", -1);
                String name = comps[0];
                String selectedProjKey = name + "|" + comps[2];
                if (selectedProjects.contains(selectedProjKey))
                {
                	// A name that resolves outside the app files directory, for example one
                	// containing "../", is logged and skipped.
                	if (!isInsideDir(appContext.getFilesDir(), new File(appContext.getFilesDir(), name)))
                	{
                		gtviewer.log.Add(1, "manifest project name rejected: " + name);
                		continue;
                	}
                	GTViewer_Project proj = new GTViewer_Project(name, comps[2], comps[4], false, comps[3], gtviewer.Settings.Server);
                	boolean addProj = true;
                    // A project counts as already listed only when both name and display name
                    // match; the list is saved after each addition.
                    for (GTViewer_Project checkProj : gtviewer.projectsList)
                    {
                    	// see if the project already exists in the list
                    	if (checkProj.getName().equals(proj.getName()) && checkProj.getDisplayName().equals(proj.getDisplayName()))
                    	{
                    		addProj = false;
                    		break;
                    	}
                    }
                    
                    if(addProj)
                    {
                        gtviewer.projectsList.add(proj);
                        GetProjects.saveProjects(appContext);
                    }
                    
                    File projFile = appContext.getFileStreamPath(name);
                    File projDir = new File(appContext.getFilesDir(),  name);
                    // getFileStreamPath and the File built from getFilesDir point to the same
                    // path, so the directory is made only when nothing exists there.
                    if (!projFile.exists()){
                    	if (!projDir.mkdir()){
	                        throw new GTI_Exception(appContext.getResources().getString(R.string.problem_new_proj_dir));
	                    }
                    }
                    
                    // Projects already in the list are still queued, so their manifests are always
                    // refreshed.
                    manifestsToDownload.add(name);
                    Log.e("manifest Added",  name);
                    gtviewer.log.Add(5, "manifest added to download: " + name);
                }
	        	}
	    	}
	    }
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
	    if (manifestsToDownload.isEmpty() == false)
	    {
	        // Only the first manifest is requested here; each later one is started from
	        // onPostExecute when the previous one finishes.
	        String manifestName = manifestsToDownload.get(0);
	        GetManifestFile(manifestName, appContext, callback, "dload");
	    }
	    else
	    {
	    	callback.errorAlert(appContext.getResources().getString(R.string.no_proj_manifest));
	    }
    }

    /**
     * Downloads one manifest. Arguments are the URL, the local file path and the project name, in
     * that order. Errors are stored in thrownException and reported from onPostExecute on the UI
     * thread.
     */
    private static class DownloadFile extends AsyncTask<String, Integer, List<String>>
    {
        private Exception thrownException = null;
        private ProjectDownloaderCallback callback;

        @Override
        protected List<String> doInBackground(String... args) {
            HttpURLConnection connection = null;
            List<String> returnLines = new ArrayList<String>();
            // The first two entries carry the local path and the project name through to
            // onPostExecute, which writes only the entries from index 2 onward.
            returnLines.add(args[1]);
            returnLines.add(args[2]);
            try {
                URL url = new URL(args[0]);
                CookieManager cookieManager = null;
                String userAgent = "";
                try
                {
                	// If the package lookup fails, the request is sent with an empty User-Agent.
                	userAgent = "GTI;Android;" + Build.VERSION.SDK_INT + ";"  
                			+ "V=" + appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName + ";";
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                
                // Check to see if the Server security is set to enhanced, if so get the needed headers
                GTViewer gtviewer = (GTViewer)appContext.getApplicationContext();
                // In Enhanced mode the request identity goes into an "Info" header built from a
                // pipe-separated string and encoded by GTV_DataEncryption, instead of being sent
                // as query parameters.
                if(gtviewer.Settings.ServerInfo.SecurityMode.equals("Enhanced")){

	                    // Note: RequestorID is DeviceID
	                    String prj = args[2];
	                    String RequestorID = gtviewer.Settings.DeviceID;
	                    String LoginName = gtviewer.Settings.Username;
	                    
	                    // The master manifest is named in the header as "<master>".
	                    if (prj.equals("master")) { prj = '<' + prj + '>';}
	                    
	                    String encryptInfo = "|" + GTI_Utilities.GetString()
	                                                       + "|" + GTI_Utilities.GetShortDateString()
	                                                       + "|" + UUID.randomUUID()
	                                                       + "|" + prj
	                                                       + "|" + RequestorID
	                                                       + "|" + LoginName
	                                                       + "|" + GTI_Utilities.GetString();
	                    
	                    GTV_DataEncryption encrypt = new GTV_DataEncryption();
	                    encrypt.validFlag = 5;
	                    encrypt.value5 = encryptInfo.length() * 5 + 111;
	                    encrypt.value7 = encrypt.value5;
	                    encrypt.value6 = 0x00000000;
	                    encrypt.Clear();
	                    encrypt.validFlag = 3;
	                    encrypt.value3 = encryptInfo;
	                    encrypt.Reset();
	                    
	                    encryptInfo = encrypt.value3;

	                    connection.setRequestProperty("Info", encryptInfo);
                }
                // End Custom Header ///////////////////////////////////////////////////////////////////////////////

                // Start Cookie Header ////////////////////////////////////////////////////////////////////////////    
                cookieManager = (CookieManager)CookieHandler.getDefault();
              
                // The cast requires a CookieManager to be installed as the default CookieHandler;
                // stored cookies for this URL are sent joined with ";".
                if (cookieManager.getCookieStore().getCookies().size() > 0) {
                    // Cookies are joined with ';'
                    connection.setRequestProperty("Cookie",  TextUtils.join(";",  cookieManager.getCookieStore().get(connection.getURL().toURI())));
                }

                // Receive response and set cookie manager
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                List<String> cookiesHeader = headerFields.get("Set-Cookie");
                if(cookiesHeader!=null){
                    for(String c:cookiesHeader){
                    	// Only the first cookie parsed from each Set-Cookie header is stored.
                    	cookieManager.getCookieStore().add (null,HttpCookie.parse(c).get(0));
                    }
                }

                // Download file
                int responseCode = connection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK){
                    returnLines = HttpGet.requestFile(returnLines, connection.getInputStream());
                }else{
                    // Any status other than 200 is reported as a connection failure, and nothing
                    // is written to disk.
                    this.thrownException = new Exception(appContext.getResources().getString(R.string.cant_connect_server));
                }
            } catch (Exception e) {
                this.thrownException =  new Exception(appContext.getResources().getString(R.string.exception_dload_file) + ": " + e.getLocalizedMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Returned even on failure; onPostExecute checks thrownException before using the
            // list.
            return returnLines;
        }

        @Override
        protected void onPostExecute(List<String> downloadLines) {
            if(this.thrownException == null)
            {
                // Write lines to file
                File downloadFile = new File(downloadLines.get(0));
                try {
                    // Overwrites any earlier copy of this manifest.
                    FileWriter writer = new FileWriter(downloadFile);
                    BufferedWriter filebuffer = new BufferedWriter(writer);
                    try {

                    for(int i = 2; i < downloadLines.size(); i++)
                    {
                        filebuffer.write(downloadLines.get(i));
                        filebuffer.newLine();
                    }
                    } finally {
                        filebuffer.close();
                    }
                    // Index 1 holds the project name passed to execute.
                    if(downloadLines.get(1).equals("master"))
                    {
                        readMainManifestFile(callback);
                    }
                    else
                    {
                    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
                        String manifestName = settings.getString("manifest", "getManifest.aspx");
                        // Relies on manifestCount still pointing at this project, which holds
                        // because the next request starts only after this point.
                        String fileName = appContext.getFilesDir() + "/" + manifestsToDownload.get(manifestCount) + "/" + manifestName;
                        List<String> lines = new ArrayList<String>();
                        lines = GTI_Utilities.LoadFileToList(fileName, appContext);
                        gtviewer.log.Add(5, "manifest name: " + fileName);
                        projManifestsArray.add(manifestsToDownload.get(manifestCount));
                        // Lines a, b and c become "a*b*c"; addFilesToDownload splits on "*" again.
                        String projFilesString= "";
                        for (int i = 0; i < lines.size(); i++){
                        	if (i == 0){
                        		projFilesString = lines.get(i);
                        	}
                        	else{
                        		projFilesString += "*" + lines.get(i);
                        	}
                        }
                        projManifestsArray.add(projFilesString);
                        gtviewer.log.Add(5, "projFilesString: " + projFilesString);
                        
                        manifestCount = manifestCount + 1;
                        // With three projects, counts 1 and 2 start the next request and count 3
                        // moves on to addFilesToDownload.
                        if(manifestCount < manifestsToDownload.size())
                        {
                            GetManifestFile(manifestsToDownload.get(manifestCount), appContext, callback, "project");
                        }else
                        {
                            addFilesToDownload(callback);
                        }
                    }
                } catch (Exception e) {
                    Log.e("GTViewer", "exception: " + e.getLocalizedMessage());
                    callback.errorAlert(appContext.getResources().getString(R.string.exception_post_dload)+ ": " + e.getLocalizedMessage());
                }
            }else
            {
               callback.errorAlert(thrownException.getLocalizedMessage());
            }
        }

        /**
         * A cancelled download calls neither callback method.
         */
        @Override
        protected void onCancelled() {
        }
    }

	/**
	 * Rewrites Settings.Server to https when the server requires it, builds the request URL and
	 * local file path for the master or a project manifest, and starts a DownloadFile task.
	 */
	public static void GetManifestFile(String projName,	Context _context, ProjectDownloaderCallback callback, String mode) 
	{   	
		appContext = _context;
		Log.e("GTViewer", "Get manifest file: " + projName);
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
	    GTViewer gtviewer = (GTViewer)appContext.getApplicationContext();
	    
	    if (gtviewer == null)
        {
            gtviewer = (GTViewer)appContext.getApplicationContext();
        }

        if(gtviewer.Settings.Server != null){
            if(gtviewer.Settings.ServerInfo.HttpsOnly){
                // The replacement is stored back into Settings, so later requests also use https.
                gtviewer.Settings.Server = gtviewer.Settings.Server.replace("http:", "https:");
            }
        }


        server = gtviewer.Settings.Server;
        String deviceID = gtviewer.Settings.DeviceID;
        String group = gtviewer.Settings.Group;
        String manifestName = settings.getString("manifest", "getmanifest.aspx");
        String username = gtviewer.Settings.Username;

        // A group written as "<all>" is sent as "all".
        if (group.startsWith("<") && group.endsWith(">"))
        {
            group = group.replace("<", "");
            group = group.replace(">", "");
        }

        String stringUrlProjectFile = "";
        // In Enhanced mode the URL carries no query string; the device, user and project go in the
        // encoded header instead.
        if(gtviewer.Settings.ServerInfo.SecurityMode.equals("Enhanced"))
            stringUrlProjectFile = server + "getManifest.aspx";
        else
        {
        	if(projName.equals("master")){
        		stringUrlProjectFile = server + manifestName + "?id=" + deviceID + "&usr=" + Uri.encode(username) + "&group=" + Uri.encode(group) + "&mode=" + mode;
        	}
        	else{
        		stringUrlProjectFile = server + "/" + manifestName + "?id=" + deviceID + "&usr=" + Uri.encode(username) + "&group=" + Uri.encode(group) + "&mode=" + mode + "&prj=" + Uri.encode(projName);
            }
        }

        Log.e("manifest URL", stringUrlProjectFile);
        gtviewer.log.Add(5, "manifest URL to download: " + stringUrlProjectFile);
        DownloadFile DF = new DownloadFile();
        DF.callback = callback;
        String fileType = "master";
        String fileName;
        // Project manifests are stored in the project's own directory and the master manifest in
        // the files directory root, both under the configured manifest name.
        if (!projName.equals("master")){
        	fileName = appContext.getFilesDir() + "/" + projName + "/" + manifestName;
        	fileType = "project";
        }
        else{
        	fileName = _context.getFilesDir() + "/" + manifestName;
        }
        gtviewer.log.Add(5, "file: " + fileName + " type: " + fileType);
        // The argument order must match the indexes read in doInBackground.
        DF.execute(stringUrlProjectFile, fileName, projName);
	}
	
	public static void GetManifestFileWithProject(String projectName, String mode, DownloadCallback callback) {
		
	}
	
	/**
	 * Queues every file that is missing locally, newer on the server, or a different size, and
	 * saves the updated name/date list before passing the queue to the callback.
	 */
	private static void addFilesToDownload(ProjectDownloaderCallback callback) 
	{
		String projManName;
		Boolean addFile = false;
		ArrayList<String> filesToDownload = new ArrayList<String>();
		int fileSize = 0;
		// projManifestsArray holds pairs of project name and its manifest lines
		for(int i = 1; i < projManifestsArray.size()  ; i += 2){
	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
	        String mName = settings.getString("manifest", "getmanifest.aspx");
	    	String projManifest =  projManifestsArray.get(i - 1);
	    	String projDirName = appContext.getFilesDir() + "/" + projManifest;
	    	File projDir = new File(projDirName, "");
	    	File[] dirFiles = projDir.listFiles();
	    	String[] fileNamesLocal = new String[dirFiles.length];
	    	for (int z = 0; z < dirFiles.length; z++){
	    		fileNamesLocal[z] = dirFiles[z].getName();
	    	}
	    	
	    	String[] lines = projManifestsArray.get(i).split("\\*", -1);
	    	String[] arr;
	    	// Entries of type 3 are skipped, type 2 entries are zip files
	    	for (int y = 0; y < lines.length; y++){
	    		arr = lines[y].split("\\|", -1);
        		Date serverDate;
        		Date localDate;
                if(!arr[0].equals("3"))
                {
                	projManName = arr[2];
                	// Names that resolve outside the project directory are skipped.
                	if (!isInsideDir(projDir, new File(projDir, projManName)))
                	{
                		continue;
                	}
                	boolean isZip = arr[0].equals("2");
                	String fileSizeStr = arr[4];
                	String remoteFileType = arr[1];
                	String routeFileID = arr.length > 6 ? arr[6] : "";
	                String nameNoExt = FilenameUtils.removeExtension(projManName);
	            	// The local copy is stored without its extension, so a listed "map.zip" is
	            	// checked as "map".
	            	File f = new File(appContext.getFilesDir()+ "/" + projManifest + "/" + nameNoExt);
	            	if(f.exists())
	            	{
	            		addFile = false;
	            		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
	            		SimpleDateFormat sdfSec = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);

	            		// A local file with no saved date leaves addFile false and is not queued.
	            		int fileIndex = fileNames.indexOf(projManifest + "|" + nameNoExt);
	            		if(fileIndex != -1)
	            		{
	            			localDate = null;
	            			serverDate = null;
	            			try{
		            			localDate = sdf.parse(fileDates.get(fileIndex));
		            			serverDate = sdf.parse(arr[3]);
		            			// A newer server date queues the file; otherwise the manifest size
		            			// is compared with the local length, and any difference queues it.
		            			if(serverDate.after(localDate))
		            			{
		            				addFile = true;
		            			}else
		            			{
		            				long localSize = Long.parseLong(arr[4]);
		                			long actualSize = f.length();
		                			addFile = actualSize == localSize ? false : true;
		            			}
	            			} catch(ParseException e)
	            			{
	            				// Retry with the format that includes seconds
	            				try{
	            					// Reached when a date lacks minutes-only form: a null
	            					// localDate means the saved date failed, so it is retried with
	            					// the seconds format.
	            					if(localDate == null)
	            						localDate = sdfSec.parse(fileDates.get(fileIndex));

	            					serverDate = sdf.parse(arr[3]);
	            					addFile = localDate.before(serverDate) ? true : false;
	            				} catch(ParseException e1)
	            				{
	            					try{
	            						// If the server date was the one that failed, it is
	            						// retried trimmed with the seconds format.
	            						if(serverDate == null)
	            							serverDate = sdfSec.parse(arr[3].trim());

	            						addFile = serverDate.after(localDate) ? true : false;
	            					} catch(ParseException e2)
	            					{
	            						callback.errorAlert(appContext.getResources().getString(R.string.exception_add_dload_files) + ": " + e.getLocalizedMessage());
	            						addFile = false;
	            					}
	            				}
	            			}
	            		}
	            	}else{
	            		// A file missing locally is always queued.
	            		addFile = true;
	            	}

                	if(addFile)
                	{
	                		String fileLocation = server + projManifest + "/" + projManName;
			                String projLoc = appContext.getFilesDir() + "/" + projManifest;
			                // Queued entry:
			                // url|localDir|isZip|remoteType|size|routeFileID|project.
			                String cpy = fileLocation + "|" + projLoc + "|" + isZip + "|" + remoteFileType + "|" + fileSizeStr + "|" + routeFileID + "|" + projManifest;
			                filesToDownload.add(cpy);
			                // A type 0 entry adds field 4 and types 1 and 2 add field 5, so a type
			                // 0 of 500 plus a type 2 of 1200 gives 1700.
			                if (arr[0].equals("0")){
			                	int tempFileSize =  Integer.parseInt(arr[4]);
			                	fileSize += tempFileSize;
			                }else if (arr[0].equals("1") || arr[0].equals("2")){
			                	int tempFileSize =  Integer.parseInt(arr[5]);
			                	fileSize += tempFileSize;
			                }
			                // The server date is recorded when the file is queued, before it has
			                // been downloaded.
			                String date = projManifest + "|" + FilenameUtils.removeExtension(projManName) + "|" + arr[3];
			                int index = -1;
			                if(fileNames.size() == 0)
			                	fileNamesDates.add(date);
			                else if(fileNames.contains(projManifest + "|" + FilenameUtils.removeExtension(projManName)))
			                {
			                	// fileNames and fileNamesDates come from the same saved list, so
			                	// an index found in one points at the same entry in the other.
			                	index = fileNames.indexOf(projManifest + "|" + FilenameUtils.removeExtension(projManName));
			                	fileNamesDates.set(index, date);
			                }else
			                	fileNamesDates.add(date);
		                }
                	}
            	}
	    	}
	    	
	    Log.e("files To download",  String.valueOf(filesToDownload.size()));
	    Log.e("fileSize of downloads",  String.valueOf(fileSize));
	    
	    // Save all the file names with dates
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
	    SharedPreferences.Editor editor = settings.edit();
	    
	    String namesDatesString = "";
	    // Joined with "*", the format readMainManifestFile splits on the next run.
	    for(int z = 0; z < fileNamesDates.size(); z++)
	    {
	    	if(z == 0)
	    		namesDatesString = fileNamesDates.get(z);
	    	else
	    		namesDatesString += "*" + fileNamesDates.get(z);
	    }
	    
		editor.putString("namesDatesList", namesDatesString);
	    // commit writes synchronously, so the list is stored before downloads begin.
	    editor.commit();
	    
        callback.downloadFiles(filesToDownload, fileSize, 0);
	}
	
	/**
	 * A non-empty list replaces the shared master manifest, otherwise the last one loaded is used,
	 * or the one on the device when none was loaded since the app started.
	 * If no project has this name, an unsaved blank project is checked and the returned label is
	 * "".
	 */
	public static String checkProjectForCompleteness(String projName, Context context, List<String> _manifestArray){
			
		if (_manifestArray != null)
		{
			if(_manifestArray.size() > 0)
			{
				manifestArray = _manifestArray;
			}
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String manifestName = settings.getString("manifest", "getmanifest.aspx");
		if (manifestArray.isEmpty())
		{
			try {
				manifestArray = GTI_Utilities.LoadFileToList(context.getFilesDir() + "/" + manifestName, context);
			}
			catch (GTI_Exception e) {
				Log.e("exception", e.toString());
			}
		}
		GTViewer_Project projToCheck = new GTViewer_Project();
		String displayName = "";
		GTViewer gtviewer = (GTViewer) context;
    	// When several projects share the name, the last one wins.
    	for(GTViewer_Project p :  gtviewer.projectsList){
    		if(p.getName().equals(projName)){
    			projToCheck = p;
    			displayName = p.getDisplayName() + " - " + context.getResources().getString(R.string.complete);
    		}
    	}
		String[] manifestLineSplit;
		List<String> projManifestArray = new ArrayList<String>();
		boolean manifestLoaded = true;
		String projectDateInfo = "";
    	for (String line : manifestArray){
    		gtviewer.log.Add(5, "manifest array line: " + line);
        	if (line != null)
        	{
            	if (!line.trim().equals("")){
            		// After the break below, this holds the matching master line, whose field 4
            		// becomes the download date.
            		projectDateInfo = line.trim();
                	manifestLineSplit = line.trim().split("\\|", -1);
                	if (projName.equals(manifestLineSplit[0])){
                		String manifestNameLoc = context.getFilesDir() + "/" + projName + "/" + manifestName;
                		try{
                			projManifestArray = GTI_Utilities.LoadFileToList(manifestNameLoc, context);
                			break;
                		}
                		catch (GTI_Exception e){
                			Log.e("exception", e.toString());
                			manifestLoaded = false;
                			displayName = projToCheck.getDisplayName() + " - " + context.getResources().getString(R.string.incomplete_missing);
                		}
                	}
            	}
        	}
    	}
    	
    	// If no master line matches, the project manifest list stays empty and the project counts
    	// as complete.
    	Boolean complete = manifestLoaded;
    	// Each project manifest line needs field 2 as the file name and field 4 as the expected
    	// size.
    	for (int i = 0; i < projManifestArray.size(); i++ ){
	    	String line = projManifestArray.get(i);
	    	gtviewer.log.Add(5, "ProjManArray Line: " + i + " - " + line); 
	    	String[] lineSplit = line.split("\\|", -1);
	    	long fileSize =  Long.parseLong(lineSplit[4]);
	    	String fileLocation = lineSplit[2];
	    	// The local name is formed by dropping the extension, as in addFilesToDownload.
	    	String localFileName = FilenameUtils.removeExtension(fileLocation);
	    	String theFile = context.getFilesDir() + "/" + projName + "/" + localFileName;
	    	File fileLoc = new File(theFile);
	    	if (fileLoc.exists()){
	    		long fileSizeLocal = fileLoc.length();
	    		// A size mismatch ends the check at once; a missing file does not, so a later
	    		// mismatch can still change the label.
	    		if (fileSizeLocal != fileSize){
	    			displayName = projToCheck.getDisplayName() + " - " + context.getResources().getString(R.string.incomplete_file_size);
	    			complete = false;
	    			break;
	    		}
	    	}
	    	else{
	    		displayName = projToCheck.getDisplayName() + " - " + context.getResources().getString(R.string.incomplete_missing);
	    		complete = false;
	    	}
    	}
    	if (complete){
    		projToCheck.setComplete(true);
        	gtviewer.log.Add(5, "Proj Complete");
        	String[] splitArray = projectDateInfo.split("\\|", -1);
    		if((splitArray.length > 3) && (splitArray[0].equalsIgnoreCase(projToCheck.getName()))){
    			projToCheck.setDateDownloaded(splitArray[4]);
    		}
    	}
    	else{
	    	projToCheck.setComplete(false);
        	gtviewer.log.Add(5, "Proj incomplete");
    	}
    	// Saved whether or not the project is complete, so the flag persists.
    	GetProjects.saveProjects(context);
    	return displayName;
	}

	/**
	 * Both paths are made canonical first, so base /data/files and target /data/files/../x give
	 * /data/x and return false; adding the separator also keeps /data/files2 from matching
	 * /data/files.
	 */
	private static boolean isInsideDir(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns field 3, in lower case, of the first master line whose name matches ignoring case,
	 * or null if the file cannot be read or no line matches.
	 */
	public static String GetGtmFileNameForProject(String ProjectName, Context _context) {
		String gtmFileName = null;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
	    String manifestName = settings.getString("manifest", "getmanifest.aspx");
	    String manifestNameLoc = _context.getFilesDir() + "/" + manifestName;

		List<String> lines = new ArrayList<String>();
		try
		{
			lines = GTI_Utilities.LoadFileToList(manifestNameLoc, _context);
		}
		catch (GTI_Exception e)
		{
			GTViewer gtviewer = (GTViewer)_context.getApplicationContext();
			gtviewer.log.Add(1, "Get gtm filename exception: " + e.getLocalizedMessage());
			return null;
		}

		for (String line : lines){
        	String[] lineSplit = line.trim().split("\\|", -1);
        	if(lineSplit.length > 3 && lineSplit[0].equalsIgnoreCase(ProjectName)){
        		gtmFileName = lineSplit[3].toLowerCase(Locale.US);
        		break;
        	}
    	}

		return gtmFileName;
	}

}
