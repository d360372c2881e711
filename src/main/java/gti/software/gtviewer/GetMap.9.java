package gti.software.gtviewer;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class GetMap extends AppCompatActivity
{
	private static GetMap gm;
	private static GTViewer gtviewer;

	public static boolean wantLocation = false; 
	
	static int screen_height;
	static int screen_width;

	public static String errorString = "";
	private static DrawerLayout mDrawerLayout;
	private static ExpandableListView mDrawerList;
	
	public static RedlinePopup redlinePopUp;
	private static CoordinatorLayout mapViewLL;

	public static DoublePoint tapPoint;
	public static boolean fromAttrInfo=false;
	private static Bitmap image = null;
	private static String project;
	public static double reviewPtX;
	public static double reviewPtY;

	private static boolean imageDrawCancelled = false;

	private static ExtendedFloatingActionButton fab = null;


	public static void loadRedlineLineMenuView(){
		RedlineLineMenuPopup redlinePopUp = new RedlineLineMenuPopup();
		FragmentTransaction ft = gm.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.redlineContainer, redlinePopUp);
		ft.commit();
	}

	public static void redlineLineMenuDone(){
		FragmentManager fragmentManager = gm.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		List<Fragment> fragments = fragmentManager.getFragments();
		// Assumes at least one fragment is attached. The saved popup is put back only when the
		// line menu is the most recently added fragment.
		if(fragments.get(fragments.size()-1).getClass().equals(RedlineLineMenuPopup.class))
		{
			// This is the static redlinePopUp field. The local in loadRedlineLineMenuView shadows
			// it, so the field still holds the popup that was shown before the menu.
			ft.replace(R.id.redlineContainer, redlinePopUp);
			ft.commit();
		}
	}

	public static void loadRedlineDimensionView(){
		RedlineDimensionPopup redlinePopUp = new RedlineDimensionPopup();
		FragmentTransaction ft = gm.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.redlineContainer, redlinePopUp);
		ft.commit();
	}

	public static void redlineDimensionDone(){
		FragmentManager fragmentManager = gm.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		List<Fragment> fragments = fragmentManager.getFragments();
		if(fragments.get(fragments.size()-1).getClass().equals(RedlineDimensionPopup.class))
		{
			// Restores the static popup, which the dimension view's local variable left untouched.
			ft.replace(R.id.redlineContainer, redlinePopUp);
			ft.commit();
		}
	}

	public static void emailSelectedRedlines()
	{
		String fileLocation = gm.getExternalCacheDir() + "selected_graphics.gtg";
		try
		{
			gtviewer.GTVData.SessionGraphicsMgr.SaveSelectedToFile(fileLocation);
		}
		catch (GTI_Exception e)
		{
			errorString = e.getLocalizedMessage();
			handler.sendEmptyMessage(19);
		}
		catch (IOException e)
		{
			errorString = e.getLocalizedMessage();
			// Even after a save failure, execution continues and builds the email.
			handler.sendEmptyMessage(19);
		}

		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("plain/text");
		if(gtviewer.GTVData.IsCustomFunctionalityAvailable("BLACKHILLS"))
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
			email.putExtra(Intent.EXTRA_SUBJECT, settings.getString("projectDesc", project));
			email.putExtra(Intent.EXTRA_EMAIL, new String[] {"redlines@utility.example"});
		}
		else
		{
			email.putExtra(Intent.EXTRA_SUBJECT, "GTViewer " + gm.getResources().getString(R.string.menu_redline));
		}
		email.putExtra(Intent.EXTRA_TEXT, gm.getResources().getString(R.string.redlines_attached));

		File originalFile = new File(fileLocation);
		File tempFile = null;
		try
		{
			// The copy gets a unique name on every send, so earlier attachments are never
			// overwritten.
			tempFile = gm.createTempFile("session_graphics");
			InputStream in = new FileInputStream(originalFile);
			OutputStream out = new FileOutputStream(tempFile, true);
			try
			{
				byte[] buf = new byte[1024];
				int len;

				// read returns -1 at end of stream, and the loop also stops on a zero-length read.
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			finally
			{
				// Both streams are closed and the original is deleted even if copying fails, so at
				// most the temp copy remains.
				out.close();
				in.close();
				originalFile.delete();
			}

			//Attach the file
			Uri u = FileProvider.getUriForFile(gm, gm.getApplicationContext().getPackageName() + ".provider",
					tempFile);

			email.putExtra(Intent.EXTRA_STREAM, u);
			// setFlags replaces any earlier flags. The read grant lets the chosen app open the
			// content URI.
			email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			email.putExtra(Intent.EXTRA_STREAM, u);
			email.putExtra("file", fileLocation);
			// The result comes back with request code 1234. onActivityResult takes no action for
			// it.
			gm.startActivityForResult(Intent.createChooser(email, gm.getResources().getString(R.string.send_email_in) + ":"), 1234);
		}
		catch (IOException ex)
		{
			gtviewer.log.Add(1, gm.getResources().getString(R.string.problem_email_redlines) + ex.getLocalizedMessage());
			errorGetMap(gm.getResources().getString(R.string.problem_email_redlines) + ex.getLocalizedMessage());
		}
	}

	/**
	 * Returns null for any name other than the two handled here.
	 */
	private File createTempFile(String name) throws IOException {
		File storageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File file = null;

		if(name.equals("session_graphics")){
			file = File.createTempFile(name,".gtg",storageDirectory);
		}
		else if (name.equals("gtviewer_img")){
			file = File.createTempFile(name,".png",storageDirectory);
		}
		return file;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request code 1 covers the location change prompt. Declining clears wantLocation, and
			// approving leaves it as it was.
			case 1:
			if(resultCode==RESULT_OK)
			{
				Log.i("GTViewer", "User agreed to make required location changes");
			}
			else if(resultCode==RESULT_CANCELED)
			{
				Log.i("GTViewer", "User chose not to make required location changes");
				wantLocation = false;
			}
				break;
			default:
				break;
		}

	}

	private void selectItem(int position)
	{

		mDrawerList.setItemChecked(position, true);

		mDrawerLayout.closeDrawer(Gravity.LEFT, true);
	}

	private void requestSaveMapImagePermission() {
		// WRITE_EXTERNAL_STORAGE is requested at runtime only on API 23 to 28. Other versions go
		// straight to saving. The grant result arrives in onRequestPermissionsResult with code
		// 551.
		if ((Build.VERSION.SDK_INT >= 23) && (Build.VERSION.SDK_INT < 29)) {
			//ask for permission

			int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (permission != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						551
				);
			} else {
				//save image (show dialog)
				saveMapImage();

			}
		}
		else
		{
			//show saveImage dialog
			saveMapImage();
		}
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			selectItem(position);
		}
	}

	public static void getDrivingDirs()
	{
		// The navigation query takes latitude first, so Y comes before X.
		Uri gmmIntentUri = Uri.parse("google.navigation:q=" + tapPoint.Y + "," + tapPoint.X);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		mapIntent.setPackage("com.google.android.apps.maps");
		gm.startActivity(mapIntent);
	}
	
	private void changeBackgroundColor()
	{
		gtviewer.GTVView.InvertBackgroundColor();
		handler.sendEmptyMessage(35);
	}


	private void ReloadProject()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
		// This local shadows the static project field, which this method leaves unchanged.
		String project = settings.getString("project", "");
		String gtmFileName = GTViewer_Manifest.GetGtmFileNameForProject(project, gm.getApplicationContext());
		// If the project has no GTM file, the view below is rebuilt on the GTVData that is already
		// loaded.
		if(gtmFileName != null)
		{
			gtviewer.GTVData = new GTViewer_GTM(gm.getApplicationContext());
			// Clears the old view so it is never paired with the newly created data.
			gtviewer.GTVView = null;
			try
			{

				boolean ok = gtviewer.GTVData.Load(gtmFileName, gm.getApplicationContext(), project, gtviewer.log);
                if (ok == false)
                {
                    defaultErrorPopUp(gm,getResources().getString(R.string.data_problem));
                    gtviewer.GTVData = null;
                    return;
                }
			}
			catch (GTI_Exception | IOException e) {
				errorString = e.getLocalizedMessage();
				handler.sendEmptyMessage(19);
				Log.e("GTViewer exception", e.toString());
				return;
			}
		}
		gtviewer.GTVView = new GTViewer_View(gtviewer.GTVData,screen_width,screen_height, gm.getApplicationContext());
		DoubleRange dr = new DoubleRange(gtviewer.GTVData.DataRange);
		dr.ExpandByPercentage(.05);
		gtviewer.GTVView.SetViewRange(dr);
		gtviewer.GTVView.DisplaySettings.SetUsingGtm(gtviewer.GTVData);
		// Applied after the GTM settings, so the default preset overrides them.
		if(gtviewer.GTVData.PresetMgr.DefaultPreset != null)
		{
			gtviewer.GTVView.DisplaySettings.SetUsingPreset(gtviewer.GTVData.PresetMgr.DefaultPreset);	
		}
	}


	private void ToggleMapInfoLabel()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		// The flag is stored per project. It defaults to true, which means the zoom label is
		// shown.
		boolean displayZoom = settings.getBoolean("mapInfoLabel " + project, true);
		editor.putBoolean("mapInfoLabel " + project, !displayZoom);
		// commit writes synchronously, so SetMapInfoLabel reads the new value.
		editor.commit();
		SetMapInfoLabel();
	}

	private static void SetMapInfoLabel() {
		Button mapinfo = gm.findViewById(R.id.btn_mapinfo);

		if (mapinfo != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
			boolean displayZoom = settings.getBoolean("mapInfoLabel " + project, true);
			if (displayZoom) {
				GTViewer_View_Position vp = gtviewer.GTVView.ViewPosition;
				NumberFormat format = DecimalFormat.getInstance();
				// Locale formatting with at most one decimal place, for example 12.345 becomes
				// "12.3".
				format.setMaximumFractionDigits(1);
				String zoom = String.valueOf(format.format(vp.GetViewZoomLevel()));
				mapinfo.setText(gm.getResources().getString(R.string.zoom) + " " + zoom);
			} else {
				int countFeatures = gtviewer.GTVView.featuresCount;
				mapinfo.setText(gm.getResources().getString(R.string.elements) + " " + countFeatures);
			}
		}
	}

	private static void addFloatingCancelButton() {
		// Removes any existing button so only one cancel button is ever attached.
		if(fab != null) {
			mapViewLL.removeView(fab);
			fab = null;
		}
		Toolbar toolbar = gm.findViewById(R.id.map_toolBar);
		int height = toolbar.getHeight();

		fab = new ExtendedFloatingActionButton(gm);
		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
				CoordinatorLayout.LayoutParams.WRAP_CONTENT,
				CoordinatorLayout.LayoutParams.WRAP_CONTENT);

		// The bottom margin adds the toolbar height to keep the button above it. The height is 0
		// if the toolbar has not been laid out yet.
		params.setMargins(25, 25, 25, 10 + height);
		params.gravity = Gravity.BOTTOM | Gravity.END;


		fab.setLayoutParams(params);
		fab.setContentDescription(gm.getResources().getString(R.string.cancel));
		fab.setText(gm.getResources().getString(R.string.cancel));
		fab.setIcon(gm.getResources().getDrawable(R.drawable.twotone_clear_black_36));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty string, the default, means no form URL was stored.
				boolean hasURL = !(PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).getString("previousHTMLFormURL", "").equals(""));
				if(hasURL){
					gtviewer.GTVView.FromScreenCoordinate(new LongPoint(reviewPtX, reviewPtY));
					removeFloatingCancelButton();
					fromAttrInfo = true;
					Intent i = new Intent(gm.getApplicationContext(), WebViewController.class);
					if(gtviewer.isTablet())
						i.putExtra("popup", true);
					gm.startActivity(i);
				}
				// Message 44 is sent whether or not a URL was found.
				handler.sendEmptyMessage(44);
			}
		});

		mapViewLL.addView(fab);

	}

	private static void removeFloatingCancelButton() {
		if (fab != null) {
			// fab keeps its reference here. addFloatingCancelButton removes it again before
			// creating a new one.
			mapViewLL.removeView(fab);
		}
	}

	private static class DrawMapImage extends AsyncTask<Void, Integer, Bitmap>
	{
		public Exception thrownException = null;

		protected Bitmap doInBackground(Void... params)
		{
			Bitmap bmp = null;
			// This local shadows the static gtviewer field.
			GTViewer gtviewer = (GTViewer) gm.getApplicationContext();

			Log.e("GTViewer", "DrawMapImage");
			try 
	        {
            // Runs off the UI thread. Message 42 is sent only after the bitmap is returned without
            // an exception.
            bmp = gtviewer.GTVView.GetBitmap(gtviewer, gm.getApplicationContext());
				handler.sendEmptyMessage(42);
	    	} 
	        catch (GTI_Exception e1) 
	        {
	        	gtviewer.log.Add(5, "Draw Map Image exception: " + e1.getLocalizedMessage());
	        	// bmp stays null after a failure, so onPostExecute leaves the stored image as it
	        	// is.
	        	errorGetMap(gm.getResources().getString(R.string.problem_map_load));
	        }
			return bmp;
		}

		protected void onPreExecute()
		{
			super.onPreExecute();

			// The flag is reset on the UI thread before the background work starts.
			imageDrawCancelled = false;
		}

		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(Bitmap result)
		{
			// A draw cancelled while running never replaces the image.
			if (imageDrawCancelled == false)
			{
				if (thrownException != null)
				{
					errorString = thrownException.getLocalizedMessage();
					handler.sendEmptyMessage(19);
				}
				else
				{
					if (result != null)
					{
						// The image is stored before messages 0 and 21 are sent, in that order.
						image = result;
						handler.sendEmptyMessage(0);
						handler.sendEmptyMessage(21);
					}
				}
			}
		}
	}

}
