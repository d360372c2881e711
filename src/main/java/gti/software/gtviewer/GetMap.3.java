package gti.software.gtviewer;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.google.android.material.snackbar.Snackbar;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class GetMap extends AppCompatActivity
{
	/**
	 * The static methods here dereference gm without a null check, so it must be set before any of
	 * them runs.
	 */
	static private GetMap gm; // this object

	private static GTViewer gtviewer; //GTViewer library object
	static MapDrawableImageView mapdiv; //view to draw map in
    private static List<GTViewer_Feature> attrInfoResults; //holds attr info results
	private static DoublePoint multiFeaturePoint; //point at which attr info query was requested
    public static DoublePoint tapPoint;

	public static boolean drawRaster;
	private static String project;
	private static String current_preset="";

	public static boolean wantLocation = false;
	public static String errorString="";

	public static double reviewPtX, reviewPtY;
	private static boolean multipleFeatures = true;

	public static boolean fromAttrInfo = false;
	public static boolean fromPopup = false;
	public static boolean firstMapLoad = true;
	
	private static MyAbsoluteLayout redlineLayout = null;
	
	private static DrawMapImage drawMapTask = null;

	//method to setup up all the button listeners
	private void setupActionBarButtons()
	{
		//attempt to retrieve all the ImageButtons from the action bar and set their listeners
        ImageButton infoButton = findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Every toolbar action is ignored while the map is missing or still drawing.
                // Measuring and redlining are finished first so those modes do not stay active
                // under the new action.
                if (mapdiv != null && !mapdiv.updating)
                {
                    if (mapdiv.measuring)
                    {
                        FinishMeasuring();
                    }

                    if (redlineLayout != null)
                    {
                        gm.FinishRedlining();
                    }

                    loadInfo();
                }
            }
        });

        ImageButton presetButton = findViewById(R.id.presetsButton);

        presetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mapdiv != null && !mapdiv.updating)
                {
                    if (mapdiv.measuring)
                    {
                        FinishMeasuring();
                    }

                    if (redlineLayout != null)
                    {
                        gm.FinishRedlining();
                    }

                    handler.sendEmptyMessage(9);
                }
            }
        });

        ImageButton favoritesButton = findViewById(R.id.favoritesButton);
        favoritesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mapdiv != null && !mapdiv.updating)
                {
                    if (mapdiv.measuring)
                    {
                        FinishMeasuring();
                    }

                    if (redlineLayout != null)
                    {
                        gm.FinishRedlining();
                    }

                    Intent getFavoritesActivity = new Intent(getApplicationContext(), GetFavorites.class);
                    // On tablets the target opens as a popup. On phones FLAG_ACTIVITY_CLEAR_TOP is
                    // set and firstMapLoad is raised.
                    if(gtviewer.isTablet())
                    {
                        fromPopup = true;
                        getFavoritesActivity.putExtra("popup", true);
                    }
                    else
                    {
                        firstMapLoad = true;
						getFavoritesActivity.putExtra("popup", false);
                        getFavoritesActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }

                    // Resets "failed" and "first" before leaving for favorites. commit() writes
                    // synchronously, so the values are stored before the next activity starts.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).edit();
                    editor.putInt("failed", 0);
                    editor.putBoolean("first", false);
                    editor.commit();

                    startActivity(getFavoritesActivity);
                }
            }
        });

        ImageButton drawButton = findViewById(R.id.redlineButton);
        drawButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mapdiv != null && !mapdiv.updating)
                {
                    if (mapdiv.measuring)
                    {
                        FinishMeasuring();
                    }

                    if (redlineLayout == null)
                    {
                        loadRedlinePopup();
                    }
                    else
                    {
                        gm.FinishRedlining();
                    }
                }
            }
        });


        ImageButton zoomToLocationButton = findViewById(R.id.locButton);
		zoomToLocationButton.setFocusable(true);
        zoomToLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mapdiv != null && !mapdiv.updating)
                {
                    if (mapdiv.measuring)
                    {
                        FinishMeasuring();
                    }

                    if (redlineLayout != null)
                    {
                        gm.FinishRedlining();
                    }

                    requestGetLocation();
                }
            }
        });

        // Returning true below consumes the long press, so no click, and no location request,
        // follows it.
        zoomToLocationButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                if (mapdiv != null && !mapdiv.updating)
                {
                    if (mapdiv.measuring)
                    {
                        FinishMeasuring();
                    }

                    if (redlineLayout != null)
                    {
                        gm.FinishRedlining();
                    }

                    popupCurrentLocationButtons();
                }

                return true;
            }
        });

        ImageButton fitDataButton = findViewById(R.id.fitButton);
        fitDataButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mapdiv != null && !mapdiv.updating)
                {
                    if (mapdiv.measuring)
                    {
                        FinishMeasuring();
                    }

                    if (redlineLayout != null)
                    {
                        gm.FinishRedlining();
                    }

                    fitData();
                }
            }
        });

        ImageButton restorePrevViewButton = findViewById(R.id.lastMapButton);
        restorePrevViewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mapdiv != null && !mapdiv.updating)
                {
                    if (mapdiv.measuring)
                    {
                        FinishMeasuring();
                    }

                    if (redlineLayout != null)
                    {
                        gm.FinishRedlining();
                    }

                    returnToPreviousView();
                }
            }
        });

        restorePrevViewButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view) {
                if (mapdiv != null && !mapdiv.updating)
                {
                    if (mapdiv.measuring)
                    {
                        FinishMeasuring();
                    }

                    if (redlineLayout != null)
                    {
                        gm.FinishRedlining();
                    }

                    popupPreviousViewButtons();
                }

                return true;
            }
        });

        final ImageButton queryButton = findViewById(R.id.queryButton);
        queryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mapdiv != null && !mapdiv.updating)
                {
                    // Only the query button also stops location updates before leaving the map.
                    if (wantLocation)
                    {
                        stopLocationUpdates(false);
                    }

                    if (mapdiv.measuring)
                    {
                        FinishMeasuring();
                    }

                    if (redlineLayout != null)
                    {
                        gm.FinishRedlining();
                    }

                    Intent getQueriesActivity = new Intent(getApplicationContext(), GetQueries.class);
                    if(gtviewer.isTablet())
                    {
                        fromPopup = true;
                        getQueriesActivity.putExtra("popup", true);
                    }
                    else
                    {
                        firstMapLoad = true;
                        getQueriesActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }

                    startActivity(getQueriesActivity);
                }
            }
        });




        final ImageButton rasterButton = findViewById(R.id.rasterButton);
		rasterButton.setFocusable(true);

        if (rasterButton != null)
        {
            rasterButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mapdiv != null && !mapdiv.updating)
                    {
                        if (mapdiv.measuring)
                        {
                            FinishMeasuring();
                        }

                        if (redlineLayout != null)
                        {
                            gm.FinishRedlining();
                        }

                        gm.toggleRaster();
                    }
                }
            });

            // Returning true consumes the long press, so the raster click handler does not also
            // fire.
            rasterButton.setOnLongClickListener(view -> {
				if ( mapdiv != null && !mapdiv.updating)
				{
					if (mapdiv.measuring)
					{
						FinishMeasuring();
					}

					if (redlineLayout != null)
					{
						FinishRedlining();
					}

					popupRasterButtons();
				}

				return true;
			});
        }

		Button mapinfo_button = findViewById(R.id.btn_mapinfo);
		if ( mapinfo_button != null )
        {
            mapinfo_button.setOnClickListener(view -> ToggleMapInfoLabel());

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
            // The label mode is stored per project under "mapInfoLabel " plus the project name.
            // The default of true shows the zoom level.
            boolean showZoomLevel = settings.getBoolean("mapInfoLabel " + project, true);

           if ( showZoomLevel )
            {
				// Show the zoom level button
                GTViewer_View_Position position = gtviewer.GTVView.ViewPosition;
                // The formatter is locale-aware and keeps at most one decimal: a zoom of 12.34
                // shows as "12.3" and 5.0 shows as "5".
                NumberFormat formatter = DecimalFormat.getInstance();
                formatter.setMaximumFractionDigits(1);
                String zoom_level = String.valueOf(formatter.format(position.GetViewZoomLevel()));
                mapinfo_button.setText(gm.getResources().getString(R.string.zoom) + " " + zoom_level);
            }
            else
            {
                // Show the feature count button
                mapinfo_button.setText(gm.getResources().getString(R.string.elements) + " " + gtviewer.GTVView.featuresCount);
            }
        }
	}
	/**
	 * Lazily takes the library object from the application context; the cast requires the
	 * application class to be GTViewer.
	 */
	private static void UpdateLocalsFromViewInfo()
	{
		if (gtviewer == null)
		{
			gtviewer = (GTViewer) gm.getApplicationContext();
		}
	}
	/**
	 * Sets updating first so every button and menu handler ignores input until the draw finishes.
	 * Any running draw is cancelled, so only the newest DrawMapImage task stays in drawMapTask.
	 */
	private static void UpdateViewFromData() { if (mapdiv != null) {mapdiv.updating = true;}

        if (drawMapTask != null) drawMapTask.cancel(true);

        drawMapTask = new DrawMapImage();
        // The thread-pool executor lets the draw run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            drawMapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            drawMapTask.execute();
    }

	/**
	 * While there is no map or a draw is in progress, this returns false and the selection is not
	 * handled. Otherwise every item, known or not, returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (mapdiv != null && !mapdiv.updating)
		{
			int itemId = item.getItemId();
			if (itemId == R.id.help)
			{
				if (redlineLayout != null)
				{
					FinishRedlining();
				}

				openHelpDialog(); // the help button in options menu

			}
			else if (itemId == R.id.info)
			{
				if (redlineLayout != null)
				{
					FinishRedlining();
				}

				loadInfo(); // the info button in options menu
			}
			else if (itemId == R.id.location)
			{
				if (redlineLayout != null)
				{
					FinishRedlining();
				}

				requestGetLocation();
			}
			else if (itemId == R.id.preset) // the presets button
			{
				if (redlineLayout != null)
				{
					FinishRedlining();
				}

				handler.sendEmptyMessage(9);
			}
			else if (itemId == R.id.favorites) // the show favorites button
			{
				if (redlineLayout != null)
				{
					FinishRedlining();
				}

				Intent getFavoritesActivity = new Intent(getApplicationContext(), GetFavorites.class);
				if(gtviewer.isTablet())
				{
					fromPopup = true;
					getFavoritesActivity.putExtra("popup", true);
				}
				else
				{
					getFavoritesActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    firstMapLoad = true;
				}

				// Same preference reset as the favorites toolbar button.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).edit();
				editor.putInt("failed", 0);
				editor.putBoolean("first", false);
				editor.commit();

				startActivity(getFavoritesActivity);
			}
			else if (itemId == R.id.add_favorite) // the add favorite button
			{
				if (redlineLayout != null)
				{
					FinishRedlining();
				}

				addFavorite();
			}
			else if (itemId== R.id.fitData) // the fit button
			{
				if (redlineLayout != null)
				{
					FinishRedlining();
				}

				fitData();
			}
			else if (itemId== R.id.prev_view) // the prev view button
			{
				if (redlineLayout != null)
				{
					FinishRedlining();
				}

				returnToPreviousView();
			}
			else if (itemId== R.id.refresh_view) // the refresh button
			{
				if (redlineLayout != null)
				{
					FinishRedlining();
				}

				gtviewer.GTVView.ClearHighlight();
				handler.sendEmptyMessage(2);
			}
            else if (itemId== R.id.query)
            {
                if (redlineLayout != null)
                {
                    FinishRedlining();
                }

                Intent getQueriesActivity = new Intent(getApplicationContext(), GetQueries.class);
                if(gtviewer.isTablet())
                {
                    fromPopup = true;
                    getQueriesActivity.putExtra("popup", true);
                }
                else
                {
                    firstMapLoad = true;
                    getQueriesActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                startActivity(getQueriesActivity);
            }
			else if (itemId== R.id.raster) // the raster button
			{
				// toggleRaster ends redlining itself, so this branch does not call FinishRedlining
				// first.
				toggleRaster();
			}
			else if (itemId== R.id.downloadRaster) // the download raster button
			{
				handler.sendEmptyMessage(36);
			}
			else if (itemId== R.id.manageRaster) // the manage raster button
			{
				startActivity(new Intent(getApplicationContext(), RasterManager.class));
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Flips drawRaster and stores it per project under "GTWebRaster " plus the project name. It
	 * then ends redlining and sends message 2, the same message the refresh menu item sends.
	 */
	public void toggleRaster()
	{
		handler.sendEmptyMessage(22);
		ImageButton rasterButton = findViewById(R.id.rasterButton);
		if(drawRaster)
		{
			rasterButton.setSelected(false);
			drawRaster = false;
			PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).edit().putBoolean("GTWebRaster " + project, drawRaster).commit();

			FinishRedlining();
			handler.sendEmptyMessage(2);
		}
		else
		{
			rasterButton.setSelected(true);
			drawRaster = true;
			PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).edit().putBoolean("GTWebRaster " + project, drawRaster).commit();

			FinishRedlining();
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * The query runs on a background thread, so results go back through handler messages. It uses
	 * reviewPtX and reviewPtY, which must already hold the screen position of the press.
	 */
	static void handleLongPress()
	{
		vibrate();

		// A preset of "none" is stored as "-1" before the query thread starts.
		if(current_preset.equals("none"))
        {
            current_preset = "-1";
        }

		//retrieve the attribute info for this point in the background on a separate thread
		Thread bgThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
				String previousHTMLForm = settings.getString("previousHTMLFormURL", "");
				// When a previous form URL is stored, a long press opens the web form instead of
				// querying features. The tap point is saved as "X|Y", for example
				// "1500.5|2300.25".
				if(!previousHTMLForm.equals(""))
                {
                    // Converts the pressed screen pixel into view coordinates before querying.
                    DoublePoint location = gtviewer.GTVView.FromScreenCoordinate(new LongPoint(reviewPtX, reviewPtY));
                    handler.sendEmptyMessage(44);
                    settings.edit().putString("DCFormTapPoint", location.X + "|" + location.Y).commit();
                    fromAttrInfo = true;

                    Intent webViewActivity = new Intent(gm.getApplicationContext(), WebViewController.class);
                    if(gtviewer.isTablet())
                    {
                        webViewActivity.putExtra("popup", true);
                    }

                    gm.startActivity(webViewActivity);
                }
                else
                {
                    // Starts as true on every press. It is cleared below only when the query
                    // returns one feature or none.
                    multipleFeatures = true;
                    DoublePoint location = gtviewer.GTVView.FromScreenCoordinate(new LongPoint(reviewPtX, reviewPtY));
                    DoublePoint actualCoords = gtviewer.GTVData.ComputeActualCoordinateFromXY(location.X, location.Y);


                    // tapPoint is only updated when a coordinate system is loaded; otherwise it
                    // keeps its value from an earlier press.
                    if(gtviewer.GTVData.IsCoordSysAvailable())
					{
                        tapPoint = gtviewer.GTVData.CoordSys.FromSystem(actualCoords.X, actualCoords.Y);
                    }
                    multiFeaturePoint = location;

                    try
					{
                        attrInfoResults = //get a list of features at the point that is long pressed
                                gtviewer.GTVView.GetFeaturesAtPoint(location, "", true, true, 10.0, 10, gm.getApplicationContext());

                    }
					catch(GTI_Exception e)
					{
                        Log.e("GTViewer", "longpress exception " + e.toString());
                        errorGetMap(e.getLocalizedMessage());
                    }
                    if(attrInfoResults != null)
                    {
						for(GTViewer_Feature f : attrInfoResults)
						{
							Log.e("GTViewer", "Fea - Desc: " + f.Description + " Cat: " + f.CategoryId + " Offset: " + f.Offset + " Key1: " + f.Key1 + " Key2: " + f.Key2);
						}

						// An empty list counts as a single feature here, so multipleFeatures is
						// false for both 0 and 1 results.
						if(attrInfoResults.size() <= 1)
						{
							multipleFeatures = false;
						}
                        handler.sendEmptyMessage(20);

						if (mapdiv != null)
						{
							mapdiv.clearFlags();
						}
                    }
                }
			}
		});
		bgThread.start(); //start the bg thread
	}


	//method to get location
	private void requestGetLocation()
	{
		// A request made while location is already wanted goes to message 14 instead of asking for
		// location again.
		if(wantLocation)
		{
			handler.sendEmptyMessage(14);
		}
		else if(checkPermissions())
		{
			getLocation();
		}
		else
		{
			// 127 must match the case in onRequestPermissionsResult, or the grant result is passed
			// to the superclass and ignored here.
			requestPermissions(127);
		}
	}
	// method to request user permission to access location
	private void requestPermissions(final int requestCode)
	{
		// A rationale is due after the user has denied the permission once. Both fine and coarse
		// location are requested in either path.
		boolean shouldProvideRationale =
				ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.ACCESS_FINE_LOCATION);

		// if no rationale is needed, request the permission directly
		if(!shouldProvideRationale)
		{
			String[] perms = new String[2];
			perms[0]=Manifest.permission.ACCESS_FINE_LOCATION;
			perms[1]=Manifest.permission.ACCESS_COARSE_LOCATION;
			requestPermissions(perms, requestCode);
		}
		// otherwise show the rationale and ask for permission
		else
		{
			showSnackbar(R.string.permission_fine_rationale,
					android.R.string.ok, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Request permission
					String[] perms = new String[2];
					perms[0]=Manifest.permission.ACCESS_FINE_LOCATION;
					perms[1]=Manifest.permission.ACCESS_COARSE_LOCATION;
					requestPermissions(perms, requestCode);
				}
			});
		}
	}

	// method to handle results of user permission request
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
	{
		// A cancelled request delivers an empty array and matches neither branch, so nothing
		// happens. Only the first entry, fine location, decides the outcome.
		switch (requestCode)
		{
			// get location permission result
			case 127:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					getLocation();
				}
				else if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_DENIED)
				{
					handler.sendEmptyMessage(11);
				}
				break;
			}
			// save map image result
			case 551:
			{
				if(grantResults.length > 0
						&& grantResults[0]==PackageManager.PERMISSION_GRANTED)
				{
					saveMapImage();
				}
				else if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_DENIED)
				{
					errorString = getResources().getString(R.string.error_saving_map_image) + " GTViewer.";

					handler.sendEmptyMessage(19);
				}
				break;
			}
			default:
			{
				// Request codes other than 127 and 551 are left to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
	//method to show an indefinite snack bar with an action
	private void showSnackbar(final int mainTextStringId, final int actionStringId, final View.OnClickListener listener) {
		// LENGTH_INDEFINITE keeps the bar up until its action is tapped, so the permission request
		// only runs on that tap.
		Snackbar.make(findViewById(android.R.id.content), getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE)
				.setAction(getString(actionStringId), listener).show();
	}
}
