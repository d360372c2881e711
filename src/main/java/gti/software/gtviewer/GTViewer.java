/*
 * Android Application subclass holding app-wide state shared across screens: map data, view,
 * query, project list, selected features, settings and log. onCreate rebuilds the project list
 * from the "projectsList" preference, fills Settings from the stored server, username, password
 * and group, starts the log, and installs a default CookieManager so java.net HTTP connections
 * keep and resend cookies. The saved map view (center, zoom, preset and category display states)
 * lives in the default SharedPreferences under keys prefixed with the server and project names.
 * SetSavedViewInfoWithX writes these keys, GetSavedViewInfo reads them back and ClearViewInfo
 * removes them. All three read Settings.Server, so they rely on onCreate having created Settings.
 */
package gti.software.gtviewer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import gti.software.ValueObject;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class GTViewer extends Application
{

	public GTViewer_GTM GTVData = null;
	public GTViewer_View GTVView = null;	
    public GTViewer_Query GTVQuery = null;
    /**
     * Replaced in onCreate when a stored project list exists.
     */
    public List<GTViewer_Project> projectsList = new ArrayList<GTViewer_Project>();
    public List<GTViewer_Feature> SelectedFeaList = new ArrayList<GTViewer_Feature>();
    public GTViewer_Settings Settings = null;
    public ProjectDownloader.DownloadFileTask connection = null;
    public GTViewer_Log log = null;
    public ValueObject vo = null;
	GTViewer_SessionItem SelectedElementForSessionGraphicsDataCollection=null;//session item of the element selected for graphics data collection
    
	
	public void onCreate()
	{
		super.onCreate();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String projectsString = sharedPrefs.getString("projectsList", "none");
		// "none" is the default returned when the key is absent. The -1 limit keeps trailing empty
		// fields, so "a*b*" splits into "a", "b" and "".
		if (projectsString.equals("none") == false)
		{
	        String[] data = projectsString.split("\\*",-1);
	        List<GTViewer_Project> tempProjectsList = GTI_Utilities.LoadProjectsToList(data, this);
	        // A null result from the loader falls back to an empty list.
	        if (tempProjectsList != null)
	        	projectsList = tempProjectsList;
	        else
	        	projectsList = new ArrayList<GTViewer_Project>();
		}
        
		Settings = new GTViewer_Settings();
		
		String tempString;
		
		tempString = sharedPrefs.getString("server", "");
		// Empty stored values leave the corresponding Settings defaults untouched.
		if (tempString.equals("") == false)
			Settings.Server = tempString;
		tempString = sharedPrefs.getString("username", "");
		if (tempString.equals("") == false)
			Settings.Username = tempString;
		tempString = sharedPrefs.getString("password", "");
		if (tempString.equals("") == false)
			Settings.Password = tempString;
		tempString = sharedPrefs.getString("group", "");
		if (tempString.equals("") == false)
			Settings.Group = tempString;

        // set up the log
		log = new GTViewer_Log(this);
		// The version stays "" if the lookup fails, and the header is logged either way.
		String version = "";
		try
		{
			version = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// log is created just above, so it is usable here.
			log.Add(5, "Exception getting Version Number: " + e.getLocalizedMessage());
		}
		
		log.Add(5, "GTViewer Version " + version);
		log.Add(5, "");
		log.Add(5, "*******************************************************************");
		log.Add(5, "");
		
		
		CookieHandler.setDefault( new CookieManager() );    
    }
	
	public boolean isTablet()
	{
		// smallestScreenWidthDp needs API 13, so older devices always report false. Otherwise
		// 700dp or more counts as a tablet, and a 600dp device returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			int screenWidthDP = getResources ( ).getConfiguration ( ).smallestScreenWidthDp;
			Log.e("screenWidthDP", String.valueOf(screenWidthDP));
			if (screenWidthDP >= 700)
				return true;
			else
			{
				return false;
			}
		}
		else
			return false;
	}
	
    /**
     * Session graphics are saved first. A failure is reported, but the view is still saved.
     */
    public void SetSavedViewInfoWithX(double vcX, double vcY, double zl, GTViewer_Preset currentPreset)
	{
		// save session graphics
		try
		{
			GTVData.SessionGraphicsMgr.Save();
		} catch (GTI_Exception e)
		{
			errorAlert(e.getLocalizedMessage());
		} catch (IOException e)
		{
			errorAlert(e.getLocalizedMessage());
		}

		// save view
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Keys join server and project with spaces, e.g. server "srv" and project "p1" give "srv
		// p1 viewCenterX".
		SharedPreferences.Editor ed = sharedPrefs.edit();
		String server = Settings.Server;
		String project = sharedPrefs.getString("project", "");

		// Values are stored as strings so GetSavedViewInfo can parse them back with
		// Double.parseDouble.
		ed.putString(server + " " + project + " viewCenterX", String.valueOf(vcX));
		ed.putString(server + " " + project + " viewCenterY", String.valueOf(vcY));
		ed.putString(server + " " + project + " zoomLevel", String.valueOf(zl));
		
		// preset
		if (currentPreset != null)
		{
			ed.putString(server + " " + project + " currentPreset", currentPreset.Name);
		}
		else
		{
			// Removing the key when there is no preset keeps an earlier preset name from being
			// restored.
			ed.remove(server + " " + project + " currentPreset");
		}
		
		// category display edits if the preset was edited
		if (GTVView.DisplaySettings.PresetEdited)
		{
			// Each entry is the category number, a comma, and that category filter's
			// DisplayStatus.
			Set<String> displayList = new HashSet<String>();
			Integer catInt;
			for (Integer key : GTVView.DisplaySettings.CatMap.keySet())
			{
				catInt = key;
				int intVal = catInt;
				displayList.add(intVal + "," + GTVView.DisplaySettings.GetFilterForCategory(intVal).DisplayStatus);
			}
			ed.putStringSet(server + " " + project + " CatDisplayList", displayList);
		}
		else
			ed.remove(server + " " + project + " CatDisplayList");
		
		// commit writes synchronously before returning.
		ed.commit();

	}
	
	/**
	 * Holds one saved view; preset is "" when no preset name was stored.
	 */
	public class SavedViewInfoObject
	{
		double x;
		double y;
		double zoomLevel;
		String preset;
		
		public SavedViewInfoObject(double xValue, double yValue, double zl, String presetValue)
		{
			x = xValue;
			y = yValue;
			zoomLevel = zl;
			preset = presetValue;
		}
	}
	
	public SavedViewInfoObject GetSavedViewInfo()
	{
		SharedPreferences sharedPrefs;
		String viewCenterXstring, viewCenterYstring, zoomLevelString, currentPresetName;
		sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String server = Settings.Server;
		String project = sharedPrefs.getString("project", "");
		viewCenterXstring = sharedPrefs.getString(
				server + " " + project + " viewCenterX", "");
		viewCenterYstring = sharedPrefs.getString(
				server + " " + project + " viewCenterY", "");
		zoomLevelString = sharedPrefs.getString(
				server + " " + project + " zoomLevel", "");
		// All three values must be present; if any one is missing, no view is restored.
		if (viewCenterXstring.equals("") || viewCenterYstring.equals("")
				|| zoomLevelString.equals(""))
		{
			return null;
		}
		
		// Values written by SetSavedViewInfoWithX parse back; any other text would throw
		// NumberFormatException.
		double vcX = Double.parseDouble(viewCenterXstring);
		double vcY = Double.parseDouble(viewCenterYstring);
		double zl = Double.parseDouble(zoomLevelString);
		
		currentPresetName = sharedPrefs.getString(
				server + " " + project + " currentPreset", "");
		
		SavedViewInfoObject ret = new SavedViewInfoObject(vcX, vcY, zl, currentPresetName);

		return ret;

	}

	/**
	 * Removes the center, zoom and preset keys but leaves the category display list.
	 */
	public void ClearViewInfo()
	{
		SharedPreferences sharedPrefs;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor ed = sharedPrefs.edit();
		String project = sharedPrefs.getString("project", "none");
		String server = Settings.Server;
		// Returns without changes when no project is stored or the server is the string "none".
		if (server.equals("none") || project.equals("none"))
			return;

		ed.remove(server + " " + project + " viewCenterX");
		ed.remove(server + " " + project + " viewCenterY");
		ed.remove(server + " " + project + " zoomLevel");
		ed.remove(server + " " + project + " currentPreset");
		ed.commit();

	}
	
	/**
	 * Shows a dialog whose OK button only dismisses it.
	 */
	private void errorAlert(String error)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(error);
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});
		try
		{
			builder.show();
		}
		catch (WindowManager.BadTokenException e)
		{
			// no activity window to attach the dialog to; record the error instead
			log.Add(5, "Error: " + error);
		}
	}

	public String DecryptPassword(String s)
	{
		String UUIDstring = UUID.randomUUID().toString();
		if((s == null) || (s.length() == 0))
			return UUIDstring;	
		StringBuilder DecryptedString = new StringBuilder(UUIDstring.length());
		for(int x = 0; x < UUIDstring.length();x++)
		{
			if(x >=s.length())
				break;
			String TempString1 = GTI_Utilities.Mid(UUIDstring,x,1);
			String TempString2 = GTI_Utilities.Mid(s,x,1);
			if(x % 2 == 0)
			{
				DecryptedString.append(TempString1);
			}
			else
			{
				DecryptedString.append(TempString2);
			}
		}
		return DecryptedString.toString();
	}
}
