/*
 * Lets the user review, delete, locate and clear the current project's raster images as a grid of
 * half-size thumbnails. loadRasterImages fills imageFilenames from the application's RasterMgr
 * item list, and ImageAdapter draws one cell per entry and toggles filenames in and out of
 * selectedRasters on tap. The toolbar buttons act on that selection through RasterMgr and save it.
 * They then either reload both lists and refresh the grid, or close the activity. An empty list
 * ends the activity through the no_rasters popup.
 */
package gti.software.gtviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toolbar;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RasterManager extends Activity {

	/**
	 * Paths of raster items whose files exist, in RasterMgr order; this is the adapter's data,
	 * indexed by grid position.
	 */
	private List<String> imageFilenames;
	/**
	 * Filenames the user has tapped on in the grid; the contains check in the click listener keeps
	 * each one at most once.
	 */
	private List<String> selectedRasters;
	private ImageAdapter imageAdapter;
	/**
	 * Kept so dialog listeners can finish this activity.
	 */
	private RasterManager rm;
	private int count = 0;
	
	protected static final int MSG_RELOAD_MAP = 28;
	/**
	 * The same code as RasterButtonsView.MSG_TOGGLE_RASTER, so both send the same
	 * request to GetMap.handler.
	 */
	protected static final int MSG_TOGGLE_RASTER = 37;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raster_man);

		Log.e("GTViewer", "ONCreate");
		
		Toolbar toolbar = findViewById(R.id.raster_man_toolbar);
		setActionBar(toolbar);
		
		rm = this;
		
		// Both lists are created before loadRasterImages, which clears them first, and before the
		// adapter, which reads imageFilenames on every layout.
		imageFilenames = new ArrayList<String>();
		selectedRasters = new ArrayList<String>();
		
		loadRasterImages();

		GridView imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
		imageAdapter = new ImageAdapter();
		imagegrid.setAdapter(imageAdapter); 
		
		setupToolbarButtons();
		
	}

	@Override
    protected void onResume() {
        super.onResume();

    }
	
	public void setupToolbarButtons() {
		Button delBtn = findViewById(R.id.rasterDeleteBtn);
        delBtn.setOnClickListener(new Button.OnClickListener()
        {
        	@Override
        	public void onClick (View v)
        	{
        		deleteRasterItems();
        	}
        });
        
		Button locateBtn = findViewById(R.id.rasterLocateBtn);
		locateBtn.setOnClickListener(new Button.OnClickListener()
        {
        	@Override
        	public void onClick (View v)
        	{
        		// Only exactly one selection reaches locateRasterItem, which reads entry 0; zero
        		// or several selected show the same message.
        		if (selectedRasters.size() == 1) {
        			locateRasterItem();
        		} else {
        			defaultErrorPopUp(getResources().getString(R.string.locate_one_raster));
        		}
        	}
        });
		
		Button cancelBtn = findViewById(R.id.rasterClearAllBtn);
		cancelBtn.setOnClickListener(new Button.OnClickListener()
        {
        	@Override
        	public void onClick (View v)
        	{
        		// Clearing goes through a confirmation dialog; deleting selected items does not.
        		clearAllConfirm();
        	}
        });

	}
	
	/**
	 * Used to load raster image files into "imageFilenames".
	 * Make sure to only load image files that are within the current
	 * project's raster manager.
	 */
	public void loadRasterImages() {
		
		imageFilenames.clear();
		selectedRasters.clear();
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String path = "";
		String project = prefs.getString("project", "none");
		
        // If the package lookup fails, path stays empty and the check below looks at
        // /<project>/rasters/ instead of the app data directory.
        try {
        	path = this.getPackageManager().getPackageInfo("gti.software.gtviewer", 0).applicationInfo.dataDir;
		  } catch (PackageManager.NameNotFoundException e) {
		    Log.e("GTViewer", "AppStoragePath fail: "+e.toString());
		  } 
        path += "/" + project + "/rasters/";
        
        File raster_images = new File(path);
        
        // The directory only gates the scan; entries come from RasterMgr.itemList, each kept only
        // if its own file exists, so the grid follows the manager's order rather than the folder's
        // contents.
        if (raster_images.exists()) {
	        
	        GTViewer gtviewer = (GTViewer) getApplicationContext();
	        List<GTViewer_Raster_Item> rasterItems = gtviewer.GTVData.RasterMgr.itemList;
	        
        	for (int i=0; i < rasterItems.size(); i++){
	        	String filename = rasterItems.get(i).filename;
	        	File file = new File(filename);
	        	if(file.exists())
	        	{
		        	imageFilenames.add(filename);
		        	Log.e("GTviewer", "Raster image added");
	        	}
	        }
        	
        }
        
        // This exact string makes defaultErrorPopUp close the activity when OK is pressed.
        if(imageFilenames.size() == 0){
        	defaultErrorPopUp(getResources().getString(R.string.no_rasters));
        }
		
	}
	
	/**
	 * Default popup class, 1 message, 1 ok button with default behavior.
	 * @param message : Message displayed to user
	 */
	public void defaultErrorPopUp(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("GTViewer");
    	alert.setMessage(message);
    	// The button's behavior is chosen by comparing message text, so only a message equal to
    	// the no_rasters string ends the activity; any other text just dismisses the dialog.
    	if (message.equals(this.getResources().getString(R.string.no_rasters))){
    		alert.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				rm.finish();
    			}
    		});
    	}
    	else {
	    	alert.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			});
    	}
    	alert.show();
	}

	public void deleteRasterItems() {

		GTViewer gtviewer = (GTViewer) getApplicationContext();
		
		// Items are only marked here; CompactDeleted and Save then run once for the whole
		// selection, even when it is empty.
		for(String filename : selectedRasters) {
			
			for(GTViewer_Raster_Item raster : gtviewer.GTVData.RasterMgr.itemList) {
				if(raster.filename.equals(filename)) {
					
					raster.Delete();
				}
			}
		}
		gtviewer.GTVData.RasterMgr.CompactDeleted();
		
		try {
			gtviewer.GTVData.RasterMgr.Save();
			
			
		} catch(GTI_Exception e) {
			defaultErrorPopUp(getResources().getString(R.string.error_save_rasters) + ": " + e.getLocalizedMessage());
		} catch(IOException e) {
			defaultErrorPopUp(getResources().getString(R.string.error_save_rasters) + ": " + e.getLocalizedMessage());
		}
		
		// Reloading runs whether or not the save failed, and it also clears selectedRasters, so
		// the refreshed grid shows no highlights.
		loadRasterImages();
		imageAdapter.notifyDataSetChanged();
		
	}
	
	public void clearAllConfirm() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("GTViewer");
		alert.setMessage(getResources().getString(R.string.confirm_delete_rasters));
		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				clearAllRasters();
			}
		});
		alert.show();
	}
	
	public void clearAllRasters() {
		String path = "";
		GTViewer gtviewer = (GTViewer) getApplicationContext();
		// The in-memory list is cleared first, and the rasters folder is then removed recursively,
		// with deleteQuietly swallowing any failure. Only the save result decides whether the
		// activity stays open.
		gtviewer.GTVData.RasterMgr.Clear();
		
		try {
	        	path = this.getApplicationContext().getPackageManager().getPackageInfo("gti.software.gtviewer", 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
		    Log.e("GTViewer", "AppStoragePath fail: "+e.toString());
		}
		// Same project folder that loadRasterImages builds, without the trailing slash.
		path += "/" + PreferenceManager.getDefaultSharedPreferences(this).getString("project", "none") + "/rasters";
		File rasterItems = new File(path);
		FileUtils.deleteQuietly(rasterItems);

		try {
			gtviewer.GTVData.RasterMgr.Save();
		}
		catch(GTI_Exception e) {
			defaultErrorPopUp(getResources().getString(R.string.error_clear_rasters) + ": " + e.getLocalizedMessage());
			// Returning here keeps the manager open so the error dialog stays visible.
			return;
		}
		catch(IOException e) {
			defaultErrorPopUp(getResources().getString(R.string.error_clear_rasters) + ": " + e.getLocalizedMessage());
			return;
		}
		// Closes the manager once the save has succeeded.
		this.finish();
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	public void locateRasterItem() {	
		

		if(selectedRasters.size() > 1)
		{
			defaultErrorPopUp(getResources().getString(R.string.locate_one_raster));
		}
		else
		{
			GTViewer GTV = (GTViewer) getApplicationContext();
			
			for(GTViewer_Raster_Item raster : GTV.GTVData.RasterMgr.itemList) {
				if(raster.filename.equals(selectedRasters.get(0))) 
				{
					
					// The view range is set and highlights cleared here, then drawRaster is set to
					// false before the toggle message is queued, so the flag is already in place
					// when GetMap.handler processes it.
					GTV.ClearViewInfo();
					GTV.GTVView.SetViewRange(raster.Range);
					//clear highlights before map shows
					GTV.GTVView.ClearHighlight();
			        GetMap.drawRaster = false;   
					GetMap.handler.sendEmptyMessage(MSG_TOGGLE_RASTER); 
					this.finish();

				}

			}
		}

	}

	/**
	 * Caches the thumbnail ImageView in the cell's tag so recycled cells skip findViewById.
	 */
	class ViewHolder {
		ImageView imageview;
	}

	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return imageFilenames.size();
		}

		@Override
		public Object getItem(int position) {
			return imageFilenames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call decodes the whole file and halves it, e.g. 400x300 becomes 200x150, with
			// no caching between calls.
			Bitmap bitmap = BitmapFactory.decodeFile(imageFilenames.get(position));
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, false);


			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.raster_man_item, parent, false);
				holder = new ViewHolder();
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The view is made 10 pixels wider and taller than the thumbnail, e.g. 210x160 for a
			// 200x150 bitmap.
			RelativeLayout.LayoutParams parms1 = new RelativeLayout.LayoutParams(
		            bitmap.getWidth()+10, bitmap.getHeight()+10); // Width , height

			
			holder.imageview.setLayoutParams(parms1);
			// The background is set from selectedRasters on every bind, since a recycled cell may
			// still show the color of the item it held before.
			holder.imageview.setBackgroundColor(getResources().getColor(selectedRasters.contains(imageFilenames.get(position)) ? R.color.holoBlue : R.color.transparent));
			holder.imageview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Taps update the color and the selection directly, without
					// notifyDataSetChanged; position is the one captured at this bind.
					if(selectedRasters.contains(imageFilenames.get(position)))
					{
						holder.imageview.setBackgroundColor(getResources().getColor(R.color.transparent));
						selectedRasters.remove(imageFilenames.get(position));
					}
					else{
						holder.imageview.setBackgroundColor(getResources().getColor(R.color.holoBlue));
						selectedRasters.add(imageFilenames.get(position));
					}

				}

			});

			holder.imageview.setImageBitmap(bitmap);
			return convertView;
	    }
		
		/**
		 * Use the following code to load images as big as your screen
		 * @param path : Path to the image to be resized to the screen
		 * @param reqWidth : return a scaled bitmap to this width
		 * @param reqHeight : return a scaled bitmap to this height
		 * @return bitmap : bitmap image to display on screen
		 */
		 public Bitmap decodeSampledBitmapFromUri(String path, int reqWidth, int reqHeight) {
		        final BitmapFactory.Options options = new BitmapFactory.Options();
		        // The first pass reads only outWidth and outHeight, with no pixel memory, so the
		        // sample size can be chosen before the real decode.
		        options.inJustDecodeBounds = true;
		        BitmapFactory.decodeFile(path, options);

		        // Calculate inSampleSize
		        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		        // Decode bitmap with inSampleSize set
		        options.inJustDecodeBounds = false;
		        return BitmapFactory.decodeFile(path, options);   
		    }
		 
		 public int calculateInSampleSize(BitmapFactory.Options options,  int reqWidth, int reqHeight) {
		        // Raw height and width of image
		        final int height = options.outHeight;
		        final int width = options.outWidth;
		        int inSampleSize = 1;

		        // The ratio is taken on the shorter side: a 4000x3000 image with a 1000x1000
		        // request gives round(3000/1000) = 3; images already within both limits keep 1.
		        if (height > reqHeight || width > reqWidth) {
		            if (width > height) {
		                    inSampleSize = Math.round((float)height / (float)reqHeight);     
		            } 
		            else {
		                 inSampleSize = Math.round((float)width / (float)reqWidth);   
		            }
		        }
		        return inSampleSize;
		    }
		 
	}
	

}
