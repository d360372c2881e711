/*
 * Shows three tabs of files: project files checked against a downloaded manifest, data-collection
 * files, and session-graphic files. Each tab's fragment, when created, asks the activity through
 * the static flp to fill its list. The project tab reads the locally stored manifest to find the
 * selected project, downloads that project's manifest, and compares each listed file's size on
 * disk with the size given in the manifest. Rows that are missing or have the wrong size are shown
 * in red, and tapping one either reports it missing or offers to delete it. Loaders fill the
 * fragment's list and post the adapter refresh to the main looper, whatever thread filled the
 * list.
 */
package gti.software.gtviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilesListPopup extends FragmentActivity {

	/**
	 * Starts as the intent's "selectedProject" string; loadFilesList replaces it with the internal
	 * name of the project whose display name matches.
	 */
	private String project;
	
	/**
	 * Static handle to the instance that last ran onCreate, used by the nested static classes and
	 * by the pager adapter's field initializer.
	 */
	private static FilesListPopup flp;
	
	/**
	 * One row of a tab: display text, whether it passed the size check, and the file to act on
	 * (null when the file is missing on disk).
	 */
	public class FileItem {
		
		private String fileInfo = "";
		private boolean isValid = false;
		private File file;
		
		public FileItem(String fileInfoStr, boolean isItValid, File f) {
			fileInfo = fileInfoStr;
			isValid = isItValid;
			file = f;
		}
	}
	
	/**
	 * Tab titles double as fragment type keys, so FilesFragment.onCreate picks its loader by
	 * comparing against the same strings.
	 */
	public class FilesPagerAdapter extends FragmentPagerAdapter {
		final int PAGE_COUNT = 3;
		/**
		 * Array order sets tab positions: 0 files, 1 data collection, 2 session graphics; it reads
		 * flp, so the adapter must be built after onCreate sets flp.
		 */
		private String tabTitles[] = new String[] {
		flp.getResources().getString(R.string.files),
		flp.getResources().getString(R.string.menu_data_coll), 
		flp.getResources().getString(R.string.sess_graphic)};
		public FilesPagerAdapter(FragmentManager fm) {
		    super(fm);
		}
		@Override
		public int getCount() {
		    return PAGE_COUNT;
		}
				    
		@Override
		public Fragment getItem(int position) {
			return FilesFragment.newInstance(tabTitles[position]);
		}
				     
		@Override
		public CharSequence getPageTitle(int position) {
		    return tabTitles[position];
		}	
				    
		@Override
		public void setPrimaryItem(android.view.ViewGroup container, int position,Object object){
			flp.currentFragment = ((FilesListPopup.FilesFragment)object);
		    super.setPrimaryItem(container, position, object);
		}	    
	}
	
	 public static class FilesListAdapter extends RecyclerView.Adapter<FilesListAdapter.FilesListViewHolder> {
	    	/**
	    	 * Each adapter holds its own tab's list; onClick indexes into the tapped list's adapter.
	    	 */
	    	public List<FileItem> mDataset;
	    	
	    	
	    	public static class FilesListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	    		public CardView mCardView;
	    		public TextView mTextView;	
	    		/**
	    		 * Captured once per holder so a recycled holder can be reset after it was painted
	    		 * red.
	    		 */
	    		public int defaultBackgroundColor;
	    		
	    		public FilesListViewHolder(View v) {
	    			super(v);
	    			v.setOnClickListener(this);
	    			mCardView = (CardView) v.findViewById(R.id.card_view);
	    			mTextView = (TextView) v.findViewById(R.id.tv_text);
	    			defaultBackgroundColor = mTextView.getDrawingCacheBackgroundColor();
	    		}
	    		
	    		/**
	    		 * Finds the tapped row's position in its parent RecyclerView and reads that
	    		 * adapter's list; valid rows do nothing, invalid rows without a file show a
	    		 * "doesn't exist" alert, and invalid rows with a file ask for deletion.
	    		 */
	    		public void onClick(View view) {
		            // Cast assumes the card view is a direct child of the RecyclerView.
		            RecyclerView r_view = (RecyclerView) view.getParent();
		            int itemPosition = r_view.getChildLayoutPosition(view);
		            FileItem fileItem = null;
		            fileItem = ((FilesListAdapter) r_view.getAdapter()).mDataset.get(itemPosition);
		            if (!fileItem.isValid) {
		            	if (fileItem.file == null) {
		            		//indicates that the file could not be found on filesystem
		            		String err = flp.getResources().getString(R.string.file) + flp.getResources().getString(R.string.doesnt_exist);
		            		// errorAlert's OK button finishes the activity, so acknowledging a
		            		// missing file closes the list.
		            		flp.errorAlert(err);
		            	}
		            	else {
		            		flp.ConfirmDeleteFile(fileItem.file);
		            	}
		            }
		        }
	    	}
	    	
	    	public FilesListAdapter(List<FileItem> filesList) {
	    		mDataset = filesList;
	    	}
	    	
	    	@Override
	    	public FilesListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    		View v = LayoutInflater.from(parent.getContext())
	                    .inflate(R.layout.card_item, parent, false);
	    		
	    		return new FilesListViewHolder(v);
	    	}
	    	
	    	@Override
	    	public void onBindViewHolder(FilesListViewHolder holder, int position) {
	    		// Both colour branches are needed because holders are recycled; without the reset,
	    		// a row once red would stay red when rebound to a valid item.
	    		holder.mTextView.setText(mDataset.get(position).fileInfo);
	    		//if it's not valid set to red, otherwise set to default
	    		if (!mDataset.get(position).isValid)
	    			holder.mTextView.setBackgroundColor(Color.RED);
	    		else
	    			holder.mTextView.setBackgroundColor(holder.defaultBackgroundColor);
	    	}
	    	
	    	
	    	public int getItemCount() {
	            return mDataset.size();
	        }
	    }
	 
	 /**
	  * filesList is created with the fragment and filled by the loaders; the adapter made in
	  * onCreateView wraps the same list, so loaders refresh by notifying myAdapter.
	  */
	 public static class FilesFragment extends Fragment {
	        public String type;
	        public FilesListAdapter myAdapter;
	        public ArrayList<FileItem> filesList = new ArrayList<FileItem>();

	        // creates a fragment for the given tab type
	        static FilesFragment newInstance(String type) {
	        	FilesFragment fragmentTab = new FilesFragment();
	            fragmentTab.type = type;
	            Bundle args = new Bundle();
	            args.putString("type", type);
	            fragmentTab.setArguments(args);
	            return fragmentTab;
	        }

	        // loads the list matching the tab type
	        @Override
	        public void onCreate(Bundle savedInstanceState) {
	            super.onCreate(savedInstanceState);
	            // A fragment recreated by the system gets its type back from the arguments. A
	            // non-null type matching none of the three titles loads nothing.
	            if (type == null && getArguments() != null)
	            	type = getArguments().getString("type");
	            // A null type also falls through to the project-files list.
	            if (type != null && (!type.equals(flp.getResources().getString(R.string.files)))) {
	            	if (type.equals(getResources().getString(R.string.menu_data_coll))) {
	            		flp.loadDCList(this);
	    			}
	    			else if (type.equals(getResources().getString(R.string.sess_graphic))) {
	    				flp.loadSGList(this);
	    			}
	            }
	            else {
	            	// May start an asynchronous download; the list is filled later by
	            	// addFileItems.
	            	flp.loadFilesList(this);
	            }
	        }
	        
	        
	        @Override 
	        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	            View contentView = inflater.inflate(
	                    R.layout.file_view_blank, container, false);
	            
	            RecyclerView r_view = (RecyclerView) contentView.findViewById(R.id.files_recycler_view);
	            r_view.setHasFixedSize(true);
	            // myAdapter is null until this runs, which is why every refresh checks it; items
	            // the loaders added during onCreate are already in filesList and show directly.
	            FilesListAdapter adapter = new FilesListAdapter(filesList);
	            r_view.setAdapter(adapter);
	            myAdapter = adapter;
	            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
	            r_view.setLayoutManager(layoutManager);
	        	return contentView;
	        }
	    }
	 
	//the currently showing (active) fragment
	private FilesFragment currentFragment = null;
	
	/**
	 * flp is assigned before anything else, and the theme is set before super.onCreate. A popup
	 * gets the dialog theme.
	 */
	public void onCreate(Bundle savedInstanceState) {
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		flp = this;
		
		// The same flag also decides whether the window is resized at the end of onCreate.
		boolean isPopup = getIntent().getBooleanExtra("popup", false);
		if (isPopup) {
			setTheme(R.style.Theme_UserDialog);
		} else {
			setTheme(R.style.AppTheme);
		}
		// Holds the raw selection; loadFilesList keeps only the text before the first '|' as the
		// display name.
		project = getIntent().getStringExtra("selectedProject");
		
		super .onCreate(savedInstanceState);
		setContentView(R.layout.files_list);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.files_list_toolbar);
		setActionBar(myToolbar);
		
		//set up stuff for the tabs
		{
			
			TabLayout filesTabLayout = (TabLayout) findViewById(R.id.files_sliding_tabs);
			ViewPager filesViewPager = (ViewPager)findViewById(R.id.files_viewpager);
			// Built here, after flp is set, because the adapter's title array reads flp.
			filesViewPager.setAdapter(new FilesPagerAdapter(flp.getSupportFragmentManager()));
			filesTabLayout.setupWithViewPager(filesViewPager);
			filesViewPager.setCurrentItem(0);
		}
		
		final GTViewer app = (GTViewer)getApplicationContext();
	
		
		if (isPopup) {
			
			int PIXELS_HEIGHT;
			int popUpHeightPixels;
			int PIXELS_WIDTH;
			int popUpWidthPixels;
			
			// Uses the live view's size when it exists, else screen size saved in preferences;
			// with neither saved, both are 0 and the popup gets a 0x0 window.
			if (app.GTVView != null) {
				PIXELS_HEIGHT = app.GTVView.ViewPixelHeight;
				PIXELS_WIDTH = app.GTVView.ViewPixelWidth;
			}
			else {
				PIXELS_HEIGHT = sharedPrefs.getInt("screenHeight", 0);
				PIXELS_WIDTH = sharedPrefs.getInt("screenWidth", 0);
			}
			// Both branches give the same size: 75% of the height and half the width, e.g. 1080
			// high by 1920 wide gives 810 by 960.
			if (PIXELS_HEIGHT < PIXELS_WIDTH) {
				popUpHeightPixels = (int)((double)PIXELS_HEIGHT * .75);
				popUpWidthPixels = (PIXELS_WIDTH/2);
			} else {
				popUpHeightPixels = (int)((double)PIXELS_HEIGHT * .75);
				popUpWidthPixels = (PIXELS_WIDTH/2);
			}
			
			WindowManager.LayoutParams popupParams = getWindow().getAttributes();
			popupParams.height = popUpHeightPixels;
			popupParams.width = popUpWidthPixels;				
			popupParams.gravity = Gravity.CENTER;
			// With a zero dim amount the dim flag leaves the content behind undimmed.
			popupParams.dimAmount=0f;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			getWindow().setAttributes(popupParams);
		}
		
			
	}
	
	
	
		
	/**
	 * Shows the message; pressing OK finishes the whole activity.
	 */
	public void errorAlert(String err) {
		AlertDialog.Builder builder = new AlertDialog.Builder(flp);
		builder.setTitle("GTViewer");
		builder.setMessage(err);
	    builder.setPositiveButton(getResources().getString(
				R.string.ok), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int i) {
	    			finish();
	    		};});
    builder.show();
	}
	
	/**
	 * Yes tries to delete the file and, if delete returns false, shows a second alert whose only
	 * button just dismisses it; No does nothing.
	 */
	public void ConfirmDeleteFile(final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("GTViewer");
		builder.setMessage(getResources().getString(R.string.confirm_del_file));
	    builder.setPositiveButton(getResources().getString(
				R.string.yes), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int i) {
	    			if (!file.delete()) {
	    				AlertDialog.Builder builder2 = new AlertDialog.Builder(flp);
	    				builder2.setTitle("GTViewer");
	    				builder2.setMessage(getResources().getString(R.string.unable_del_file));
	    			    builder2.setPositiveButton(getResources().getString(
	    						R.string.yes), new DialogInterface.OnClickListener() {
	    			    	public void onClick(DialogInterface dialog, int i) {
	    			    	}
	    			    });
	    			    builder2.show();
	    			}
		};});
	    
	    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int i) {
	    		//do nothing
	    		return;
	    	}
	    });
	    
	    builder.show();
	}
	
    // Network Helpers
    private void loadFilesList(FilesFragment filesFragment) {
    	// Resolves the selected project, stores it in preferences, then for each line of the local
    	// manifest naming that project builds a manifest URL and starts an asynchronous download
    	// whose result goes to addFileItems.
    	List<String> manifestList;
    	GTViewer app = ((GTViewer)getApplicationContext());
    	List<GTViewer_Project> projects = app.projectsList;
    	
    	// E.g. "Roads|extra" gives "Roads"; if several projects share that display name the last
    	// one wins, and with no match project keeps the raw string.
    	String selProjectDisplayName = project.split("\\|")[0];
    	for(int i = 0; i < projects.size(); i++) {
    		
    		GTViewer_Project p = projects.get(i);
    		
    		if (p.getDisplayName().equals(selProjectDisplayName)) {
    			project = p.getName();
    		}
    	}
    	
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	String prjKey = "project";
    	// Saved under "project" so addFileItems can read it back to build file paths.
    	sharedPrefs.edit().putString(prjKey, project).apply();

    	String manifestFileName = sharedPrefs.getString("manifest", "getmanifest.aspx");
    	manifestList = new ArrayList<String>();
    	try {
			// A load failure shows an alert and returns, and OK on that alert closes the activity.
			manifestList = GTI_Utilities.LoadFileToList(getFilesDir() + "/" + manifestFileName, getApplicationContext());
		} catch (GTI_Exception e) {
			errorAlert(e.getLocalizedMessage());
			return;
		} 

    	Iterator<String> it = manifestList.iterator();

    	
    	while (it.hasNext()) {
    		String manifestLine = it.next();
    		if (manifestLine == null || manifestLine.trim().equals(""))
    			continue;
    		// Limit -1 keeps trailing empty fields; only field 0, the project name, is used here.
    		String[] split = manifestLine.trim().split("\\|", -1);
    			String projectinfo = split[0];
    			
    			if (project.equals(projectinfo)) {
    				// The project directory under the files dir is created if absent; failing to
    				// create it aborts with an alert.
    				if (!getFileStreamPath(projectinfo).exists()) {
    					File newFile;
    					if (!(newFile = new File(this.getFilesDir(), projectinfo)).mkdir()) {
    						errorAlert(getResources().getString(R.string.problem_new_proj_dir));
    						return;
    					}
    				}
    				
    				// force https when the server requires it
    				if (app.Settings.Server != null && app.Settings.ServerInfo.HttpsOnly) {
    					// Changes the shared settings object, so later uses of Server also see
    					// https.
    					app.Settings.Server = app.Settings.Server.replace("http:", "https:");
    				}
    			
    				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    		    	String url = app.Settings.Server;
    		    	String device = app.Settings.DeviceID;
    		    	String group = app.Settings.Group;
    		    	String manifest = sharedPref.getString("manifest", "getmanifest.aspx");
    		    	String user = app.Settings.Username;
    		    	
    		    	//check for <> and remove if needed
    		    	if (group.startsWith("<") && group.endsWith(">")) {
            			// E.g. "<crew>" becomes "crew"; replace removes every bracket, not only
            			// the outer pair.
            			group = group.replace("<", "");
            			group = group.replace(">", "");
            		}
    		    	
    		    	String urlString = "";
    		    	
    		    	// check the security mode
            		if (app.Settings.ServerInfo.SecurityMode.equals("Enhanced")) {
            			
            			// Enhanced mode requests a fixed page with no query parameters; any other
            			// mode sends device, user, group, mode and project as encoded query
            			// parameters.
            			urlString = url + "getManifest.aspx";
            			
            		} else {
            		
            			// admin server basic mode url
            			urlString = url + manifest + "?" + "id=" + 
            			Uri.encode(device) + "&usr=" + Uri.encode(user) + "&group=" + Uri.encode(group)
	    				+ "&mode=getFiles" + "&prj=" + Uri.encode(projectinfo);
            		}
    		    	
    		    	// The same URL is also written to the application's own log.
    		    	Log.e("manifest URL", urlString);
					app.log.Add(5, "manifest URL to download: " + urlString);
    		    	
    		    	final FilesListPopup popup = this;

    		    	// On success the message is passed to addFileItems, which loads it as a file
    		    	// path; the progress and result hooks do nothing and no network info is
    		    	// supplied.
    		    	class ManifestDownloadCallback implements DownloadCallback {

						@Override
						public void finishDownloading(boolean success, String message) {
							if (success) {
								addFileItems(message, filesFragment);
							}
						}
						
						@Override
						public void errorAlert(String message) {
							final String msg = message;
							// Alerts are shown through runOnUiThread so this can be called from
							// whatever thread reports the failure.
							popup.runOnUiThread(new Runnable() {
								public void run() {
									popup.errorAlert(msg);
								}
							});
						}

						@Override
						public NetworkInfo getActiveNetworkInfo() {
							return null;
						}

						@Override
						public void onProgressUpdate(int progressCode,
								int percentComplete) {
						}

						@Override
						public void updateFromDownload(Object result) {
						}
    		    		
    		    	}
    		    	DownloadCallback callback = new ManifestDownloadCallback();
    		    	
    		    	DownloadManifestFile manifestFile = new DownloadManifestFile();
    		    	manifestFile.callback = callback;
    		    	manifestFile.context = popup;
    		    	//get the filename for manifest
    		    	String newFileLocation = getFilesDir() + "/" + projectinfo + "/" + manifestFileName;
    		    	String oldFileName = getFilesDir() + "/" + projectinfo + "/old_" + manifestFileName;
    		    	File oldFile = new File(oldFileName, "");
    		    	File newFile = new File(newFileLocation, "");
    		    	
					//save the old manifest file to compare
					if (oldFile.exists()) {
						try {
							GTI_Utilities.CopyFile(newFile, oldFile);
						} catch (IOException e) {
							Log.e("GTViewer", "Error saving old manifest error: " + e.toString());
						}
					}
    		    	
    		    	//execute manifest download task
    		    	manifestFile.execute(urlString, newFileLocation, projectinfo, "filesList");
    			
    			}
    	}
    		
    }
    
	/**
	 * Lists the data-collection directory; the "savedphotos" subfolder is expanded into one row
	 * per photo. If the directory can't be listed, the list is left empty and no refresh is
	 * posted.
	 */
	public void loadDCList(FilesFragment filesFragment) {
		filesFragment.filesList.clear();
		String appDataDir = GTI_Utilities.ConvertPath("datacollection", getApplicationContext());
		File file = new File(appDataDir);
		if (file.listFiles() != null) {
			for (File f : file.listFiles()) {
				if (f.getName().equals("savedphotos")) {
					if (f.listFiles() != null) {
						for (File photo : f.listFiles()) {
							// Photo rows store the savedphotos folder rather than the photo; since
							// every row here is valid, onClick never uses it.
							FileItem item = new FileItem(photo.getName(), true, f);
							filesFragment.filesList.add(item);
						}
					}
					continue;
				}
				String fileName = getResources().getString(R.string.filename);
				FileItem item = new FileItem(fileName + ": " + f.getName(), true, f);
				filesFragment.filesList.add(item);
			}
			//refresh the list on the main UI thread
			final FilesFragment files = filesFragment;
			Handler refresh = new Handler(Looper.getMainLooper());
			refresh.post(new Runnable() {
				public void run() {
					if (files.myAdapter != null) {
						files.myAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	/**
	 * Same as loadDCList for the session-graphics directory, with no subfolder expansion; every
	 * row is valid, so taps do nothing.
	 */
	public void loadSGList(FilesFragment filesFragment) {
		filesFragment.filesList.clear();
		String appDataDir = GTI_Utilities.ConvertPath("sessiongraphics", getApplicationContext());
		File file = new File(appDataDir);
		if (file.listFiles() != null) {
			for (File f : file.listFiles()) {
				String fileName = getResources().getString(R.string.filename);
				FileItem item = new FileItem(fileName + ": " + f.getName(), true, f);
				filesFragment.filesList.add(item);
			}
			//refresh the list on the main UI thread
			final FilesFragment files = filesFragment;
			Handler refresh = new Handler(Looper.getMainLooper());
			refresh.post(new Runnable() {
				public void run() {
					if (files.myAdapter != null) {
						files.myAdapter.notifyDataSetChanged();
					}
				}
			});
		}	
	}
    
    /**
     * Parses the downloaded manifest, using field 1 as a path relative to the project directory
     * and field 4 as the expected size in bytes, and builds one row per file.
     */
    public void addFileItems(String file, FilesFragment filesFragment) {
    	// clear out old items from previous project
    	filesFragment.filesList.clear();
    	
    	List<String> manifestList = new ArrayList<String>();
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    	// Project name saved by loadFilesList; the "" default would point paths at the files dir
    	// itself.
    	final String projectName = sharedPref.getString("project", "");
		try {
			// A load failure is only logged; the empty list is then refreshed, showing no rows.
			manifestList = GTI_Utilities.LoadFileToList(file, getApplicationContext());
		} catch (GTI_Exception e) {
			Log.e("exception", e.toString());
		} 
		for (int i = 0; i < manifestList.size(); i++) {
			String line = manifestList.get(i);
			// A line starting with "Error" shows an alert and returns; rows added before it stay
			// in the list but no refresh is posted.
			if (line.startsWith("Error")) {
				errorAlert(getResources().getString(R.string.error_files_list));
				return;
			}
			String[] split = line.split("\\|", -1);
			// A line with fewer than five fields, or a non-numeric size, is skipped.
			if (split.length < 5) {
				continue;
			}
			int expectedFileSize;
			try {
				// Sizes outside the int range fail to parse and the line is skipped.
				expectedFileSize = Integer.parseInt(split[4]);
			} catch (NumberFormatException e) {
				continue;
			}
			File projectDir = new File(flp.getFilesDir() + "/" + projectName);
			File f = new File(flp.getFilesDir() + "/" + projectName + "/" + split[1]);
			// Drops entries such as "../x" whose canonical path lands outside the project
			// directory.
			if (!isInsideFolder(projectDir, f)) {
				continue;
			}
			if (f.exists()) {
				long actualFileSize = f.length();
				boolean isValid = true;
				String info = getResources().getString(R.string.filename) + ":" + projectName + "/" + split[1] + "\n " + getResources().getString(R.string.actual_size) + ":" + 
								String.valueOf(actualFileSize) + "\n " + getResources().getString(R.string.manifest_size) + ":" + expectedFileSize;
				// E.g. 2048 bytes on disk against 2000 in the manifest marks the row invalid; it
				// shows red and tapping it offers deletion.
				if (!(actualFileSize == expectedFileSize)) {
					isValid = false;
				}
				FileItem fileItem = new FileItem(info, isValid, f);
				filesFragment.filesList.add(fileItem);
			}
			else {
				String info = getResources().getString(R.string.filename) + ":" + projectName + "/" + split[1] + "\n " +
								getResources().getString(R.string.actual_size) + ": " + getResources().getString(R.string.doesnt_exist) + "\n " + getResources().getString(R.string.manifest_size) + 
								":" + expectedFileSize;
				// The null file makes a tap show the "doesn't exist" alert instead of the delete
				// prompt.
				FileItem fileItem = new FileItem(info, false, null);
				filesFragment.filesList.add(fileItem);
			}
		}
		//refresh the list on the main UI thread
		final FilesFragment files = filesFragment;
		Handler refresh = new Handler(Looper.getMainLooper());
		refresh.post(new Runnable() {
			public void run() {
				if (files.myAdapter != null) {
					files.myAdapter.notifyDataSetChanged();
				}
			}
		});
		
    }

    /**
     * The separator is appended so "/files/proj2/a" is not treated as inside "/files/proj"; any
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File f) {
    	try {
    		String basePath = base.getCanonicalPath() + File.separator;
    		return f.getCanonicalPath().startsWith(basePath);
    	} catch (IOException e) {
    		return false;
    	}
    }
	
}
