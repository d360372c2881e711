package gti.software.gtviewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import java.util.List;

/**
 * Map screen activity. Its state lives in static fields so that the static helpers below can reach
 * the running instance and its views through gm.
 */
public class GetMap extends AppCompatActivity {

	/**
	 * Refreshed to the live instance in onResume. Every static helper that needs a Context or a
	 * view goes through it.
	 */
	private static GetMap gm;
	private static GTViewer gtviewer;
	private static CoordinatorLayout mapViewLL;
	static MapDrawableImageView mapdiv;
	private static Bitmap image;
	private static Location currentLocation = null;
	private static String current_preset = "";
	private static String appVersion;
	private static String deviceID;
	
	static int screen_height;
	static int screen_width;
	static Matrix matrix = new Matrix();
	static Matrix savedMatrix = new Matrix();
	
	public static double reviewPtX;
	public static double reviewPtY;
	public static ReturnFromDetailViewButton returnButton;
	public static RedlineOverlayView redlineOverlay;
	
	public static String errorString = "";
	public static boolean fromAttrInfo = false;
	public static boolean drawRaster = false;
	private static boolean fromRasterMan = false;
	public static boolean fromPopup = false;
	
	private static boolean fromPersistentPopup = false;
	
	public static boolean firstMapLoad = true;
	
	private static RelativeLayout fl;
	private static MyAbsoluteLayout redlineLayout = null;
	
	private static boolean updatingView = false;
	private static boolean imageDrawCancelled = false;

	
	/**
	 * Starts high-accuracy location updates once the coordinate system, permissions and device
	 * settings allow it. Each failure is reported through errorGetMap instead of being thrown.
	 */
	public void getLocation() {
        try {
        	
        	if (gtviewer.GTVData.IsCoordSysAvailable() == false){
        		errorGetMap(getResources().getString(R.string.unsupported_loc));
        		return;
        	}
        	
        	// Both fine and coarse permission are required here, while checkPermissions accepts
        	// either one. Request code 0x7F identifies this request in the permission result.
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (gm.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || gm.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
        		String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        		gm.requestPermissions(permissions, 0x7F);
        	} else {
				// With no fix yet there is nothing to range-check, so the first update skips
				// DoesGpsRangeContainLocation.
				if (currentLocation == null)
					firstLocUpdate = true;
				else
					firstLocUpdate = false;
        		
        		mLocationRequest = new LocationRequest();
        		// Updates are requested every 5000 ms, i.e. every 5 seconds.
        		mLocationRequest.setInterval(5000);
        		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    			            		
		        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);		            
		       
		        Task<LocationSettingsResponse> locationSettingsResponseTask = 
						LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
		        
		        // Because the listener is bound to this activity, it is dropped if the activity
		        // stops before the settings check completes.
		        locationSettingsResponseTask.addOnSuccessListener(this, locationSettingsResponse -> {
					ImageButton locButton = (ImageButton)findViewById(R.id.locButton);

							// Ignore location settings outside of data range
					if (firstLocUpdate || gtviewer.GTVData.DoesGpsRangeContainLocation(currentLocation))
					{
						locButton.setSelected(true);
						wantLocation = true;
						showGPSIndicator = true;
						// Callbacks arrive on the looper of the thread running this listener.
						mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
					}
					else
					{
						locButton.setSelected(false);
						errorGetMap(getResources().getString(R.string.gps_out_of_range));
					}

		        });

		        // Only resolvable failures get the system settings dialog, and its result returns
		        // with request code 0x1. Any other failure is dropped without a message.
		        locationSettingsResponseTask.addOnFailureListener(this, e -> {
				    if (e instanceof ResolvableApiException) {
				        // Location settings are not satisfied, but this can be fixed
				        // by showing the user a dialog.
				        try {
				            // Show the dialog by calling startResolutionForResult().
				            ResolvableApiException resolvable = (ResolvableApiException) e;
				            resolvable.startResolutionForResult(this, 0x1);

				        } catch (IntentSender.SendIntentException sendEx) {
				            // Ignore the error.
				        }
				    }
				});
        	}
        }
        catch (Exception e) {
        	errorGetMap(getResources().getString(R.string.no_gps));
        }
    }
	
	
	private static LocationRequest mLocationRequest;
	public static boolean wantLocation = false;
	private static FusedLocationProviderClient mFusedLocationClient;
	private static LocationCallback mLocationCallback;
	public static boolean showGPSIndicator = false;
	private static boolean firstLocUpdate = true;
	
	/**
	 * Does nothing unless updates are active. wantLocation is cleared before the asynchronous
	 * removal, so a repeated call while removal is pending also does nothing.
	 */
	private static void stopLocationUpdates(boolean pauseOnly)
	{
		if (!wantLocation)
			return;
        wantLocation = false;
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
        	.addOnCompleteListener(gm, new OnCompleteListener<Void>() {
	        @Override
	        public void onComplete(Task<Void> task) {            
	        	wantLocation = false;
				// A pause keeps the "location" preference so onResume restarts updates. A full
				// stop removes it and redraws.
				if (!pauseOnly) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
					
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.remove("location");
					prefsEditor.commit();
					UpdateViewFromData();
				}
				ImageButton locButton = (ImageButton)gm.findViewById(R.id.locButton);
	    		locButton.setSelected(false);
	    		showGPSIndicator = false;
        	}
	     });
    }

	private void createLocationCallback() {
		mLocationCallback = new LocationCallback() {
	        @Override
	        public void onLocationResult(LocationResult locationResult) {
	            super.onLocationResult(locationResult);
	            // This compares object identity, not coordinates. Any result whose last location
	            // is a different object posts message 8, even when the position has not changed.
	            if (locationResult.getLastLocation() != currentLocation)
	            {
	            	currentLocation = locationResult.getLastLocation();
		     		handler.sendEmptyMessage(8);
	            }
	        }
		};
    }
	
	/**
	 * Always false below API M. On M and later, either location permission is enough.
	 */
	private boolean checkPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (gm.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || gm.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

	@Override
	protected void onPause() {
		// Pause only, so the saved preference survives and onResume turns location back on.
		stopLocationUpdates(true);
    	
    	Log.e("GTViewer", "onPause");
    	
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		Log.e("GTViewer", "onStop");
		
		// Flags any drawing still in progress as cancelled before the view is left.
		imageDrawCancelled = true;
		if (mapdiv != null && mapdiv.redlining)
			FinishRedlining();
		
		// The centre, zoom and preset are saved here so the next GetMap session opens on the same
		// view.
		if (gtviewer.GTVView != null) {
			// So we restore the right view when calling GetMap again:
			GTViewer_View_Position pos = gtviewer.GTVView.ViewPosition;
			gtviewer.SetSavedViewInfoWithX(pos.ViewCenter.X,
					pos.ViewCenter.Y, pos.GetViewZoomLevel(), gtviewer.GTVView.DisplaySettings.CurrentPreset);
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Back does nothing without a map view or while redlining. While measuring, it ends the
		// measurement instead of leaving the screen.
		if (mapdiv == null || mapdiv.redlining || mapdiv.measuring) {
			// Back is ignored while redlining
			if (mapdiv != null && !mapdiv.redlining && mapdiv.measuring)
				FinishMeasuring();
		}
		else
		    super.onBackPressed();
	}
	
		
	@Override
	protected void onResume() {
		super.onResume();
		imageDrawCancelled = false;
		Log.e("GTViewer", "GetMap onResume");
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
        
        // These statics are reassigned on every resume so static helpers never target an earlier
        // instance.
        gtviewer = (GTViewer)getApplicationContext();
        gm = this;
		if (gtviewer.GTVData == null || gtviewer.GTVView == null)
			ReloadProject();
		
		// Message 25 is skipped while the detail-view return button is showing.
		if(fromAttrInfo && !MapDrawableImageView.showDetailReturnButton) {
			Log.e("GTViewer", "fromAttrInfo");
			fromAttrInfo = false;
			handler.sendEmptyMessage(25);	
		}
		
		if (fromRasterMan) {
			fromRasterMan = false;
			handler.sendEmptyMessage(2);
		}  
		
		// Unlike fromRasterMan, this flag is not reset here.
		if (fromPopup) {
			Log.e("GTViewer", "from popup");
			handler.sendEmptyMessage(2);
		}
		
		if (fromPersistentPopup && !MapDrawableImageView.showDetailReturnButton) {
			Log.e("GTViewer", "from persistent popup");
			handler.sendEmptyMessage(2);
		}
		
        if (drawRaster) {
        	ImageButton rasterButton = (ImageButton)findViewById(R.id.rasterButton);
			rasterButton.setSelected(true);
        }
        
		// The preference records that location was switched on, so it is restored after a pause.
		if (prefs.getBoolean("location", false)) {
			if (checkPermissions()) { 
				getLocation(); 
			} else {
				if(!checkPermissions())
					requestPermissions(0x7F);
			}
		}
		
		if ( gtviewer != null) {
			gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
		}
	}	
	
	
    /********************
     * Attribute Info
     * ******************/
    private static List<GTViewer_Feature> attrInfoResults;
   
    /**
     * Index must be valid for attrInfoResults. An empty or null list builds the HTML from a null
     * feature. Element 1 of the returned array is handed to WebViewController under "attrInfo".
     */
    public static void goAttrInfo(GetMap gm, int index) {
        fromAttrInfo = true;
        // Narrow layout: go to full screen webview, else in popup
	    // Prepare intent and info for Web View Controller
	    Intent attrIntent = new Intent(gm.getApplicationContext(), WebViewController.class);
	    if (gtviewer.isTablet())
	    	attrIntent.putExtra("popup", true);
	
	    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).edit();
	    String attrInfoArr[];
	    
	    if (attrInfoResults == null || attrInfoResults.size() == 0)
	    	attrInfoArr = GetAttrInfoHtmlFromFeature(null);
	    else
	    	attrInfoArr = GetAttrInfoHtmlFromFeature(attrInfoResults.get(index));
	    
	    // A null result means no HTML was built. Message 25 is then sent and an error is shown
	    // instead of opening the viewer.
	    if (attrInfoArr != null) {
			prefsEditor.putString("attrInfo", attrInfoArr[1]);
			prefsEditor.commit();
			
			gm.startActivity(attrIntent);
	    }
	    else {
	    	// HTML failed to be generated, go back:
			handler.sendEmptyMessage(25);
			errorGetMap(gm.getResources().getString(R.string.problem_reviewing));
	    }
    }
	
  
	/**
	 * Replaces the map image view with a new one. The redlining and measuring flags carry over,
	 * the saved matrix is applied, and updatingView is cleared at the end.
	 */
	public static void setView() {
		Boolean isRedlining = false, isMeasuring = false;
		
		if (mapdiv != null) {
			isRedlining = mapdiv.redlining;
			isMeasuring = mapdiv.measuring;
			mapViewLL.removeView(mapdiv);
			mapdiv = null;
		}
		
		Log.e("GTViewer", "set view");
        
		mapdiv = new MapDrawableImageView (gm,screen_height,screen_width,appVersion,deviceID);
		mapdiv.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT,CoordinatorLayout.LayoutParams.MATCH_PARENT));
		mapdiv.layout(0, 0, screen_width, screen_height);
		mapdiv.setScaleType(ImageView.ScaleType.MATRIX);
        
        PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
        
        mapViewLL.addView(mapdiv);
        
        if (currentLocation != null) {
        	// With a fix, the map is turned by the device bearing. Otherwise it is drawn with
        	// bearing 0.
        	mapdiv.changeMap(image, (float) currentLocation.getBearing());
        }
        else {
        	mapdiv.changeMap(image, (float) 0.0);
        }		
		Log.e("GTViewer", "changeMap");
		
        mapdiv.redlining = isRedlining;
    	mapdiv.measuring = isMeasuring;
		if (showGPSIndicator) {
			try {
		    	mapdiv.drawGpsIndicator(gm, currentLocation);
	    	}
	        catch (Exception e) {
	        	errorGetMap(gm.getResources().getString(R.string.no_gps));
	        }
		}
    	
    	if (redlineOverlay != null)
    		redlineOverlay.redlineFinished = false;    	
    	
    	matrix.set(savedMatrix);
    	mapdiv.setImageMatrix(matrix);
    	
    	mapdiv.clearFlags();
    	
    	showProgressDialog(false);
    	if(drawRaster == true) {
			ImageButton rasterButton = (ImageButton)gm.findViewById(R.id.rasterButton);
			rasterButton.setSelected(true);
		}   
    	
		// A detail view gets the return button. Leaving detail removes the overlay layout that
		// held it.
		if (gtviewer.GTVView.ViewHistory.IsCurrentViewDetail())
			showDetailReturnButton();
		else if (MapDrawableImageView.showDetailReturnButton) {
			fl.removeView(redlineLayout);
			redlineLayout = null;
			returnButton = null;
			mapdiv.invalidate();
			MapDrawableImageView.showDetailReturnButton = false;
		}
		
		updatingView = false;
	}

	public static void informGetMap(double mapWidth, double mapHeight,
			List<String> dispList, String dispName, double rx, double ry,
			double controlCenterX, double controlCenterY,
			double controlHeight, double controlWidth, Matrix savedMatrix,
			boolean resumeRedlining) {
		
		
		// The first call stores "none" instead of dispName. Only later calls take dispName.
		if (current_preset.length() == 0) {
			// No preset yet
			current_preset = "none";
		} else 	
			current_preset = dispName;
		
		reviewPtX = rx;
		reviewPtY = ry;
		
		// savedMatrix here is the parameter, which shadows the static field. From now on matrix is
		// the caller's object.
		matrix = savedMatrix;
	}
	
	
	/***************
	 * Error and Options Popups
	 ***************************/
	public static void errorGetMap(String string) {
		// A single static slot holds the message. A second error before message 19 is handled
		// replaces the first.
		errorString = string;
		handler.sendEmptyMessage(19);
	}
	
	/******
	 * Error Popups
	 ******/
	public static void errorPopUp(GetMap gm) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(gm);
        dlgAlert.setTitle("GTViewer");
        dlgAlert.setMessage(gm.getResources().getString(R.string.default_error));
        dlgAlert.setPositiveButton(gm.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
         });
         dlgAlert.show();
	}
	
	public static void defaultErrorPopUp(GetMap gm, String error) {
		// Only this exact message stops location and clears the preference. A SecurityException
		// shows the GPS popup, and the default popup still follows.
		if (error.equals("GPS Out of Data Range Error")) {
			try
    		{
				stopLocationUpdates(false);
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
	            SharedPreferences.Editor prefsEditor = prefs.edit();
	            prefsEditor.remove("location");
	            prefsEditor.commit();
			} catch(SecurityException e) {
				gpsErrorPopUp(gm);
			}
		}
		
		Log.e("GTViewer", "Default error: " + error);
		
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(gm);
        dlgAlert.setTitle("GTViewer");
        dlgAlert.setMessage(error);
        dlgAlert.setPositiveButton(gm.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
         });
         dlgAlert.show();
	}
	
	public static void gpsErrorPopUp(GetMap gm) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(gm);
        dlgAlert.setTitle("GTViewer");
        dlgAlert.setMessage(gm.getResources().getString(R.string.verify_gps));
        dlgAlert.setPositiveButton(gm.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
         });
         dlgAlert.show();
	}
	
	
	/******
	 * Options Popups
	 ******/
	public static void openPresets (GetMap gm) {
		// Location is stopped before the guard below, so it stays off even when the presets screen
		// does not open.
		if (wantLocation)
				stopLocationUpdates(false);
		
		// Don't allow without a map or while being redrawn!
		if (mapdiv == null || mapdiv.updating)
			return;
		
		if (mapdiv.measuring)
			FinishMeasuring();
		
		if (redlineLayout != null)
			FinishRedlining();
		
		// Start Display Manager
		Intent intent = new Intent(gm.getApplicationContext(), GTViewer_DisplayManager.class);
    	
	    if (gtviewer.isTablet())
	    	intent.putExtra("popup", true);
	    
	    gm.startActivity(intent);
	}
	
	
	/**
	 * Runs on a new thread. Fixes outside the coordinate system return null and are ignored, and
	 * nothing moves while the map is updating.
	 */
	public static void locationUpdated()
	{
		Log.e("GTViewer", "Location updated");
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				DoublePoint pt = gtviewer.GTVData.CoordSys.FromLatLon(currentLocation.getLatitude(), currentLocation.getLongitude());
				
				if(pt == null)
					return;

				if (!mapdiv.updating) {
					DoublePoint systemCoordinate = gtviewer.GTVData.ComputeSystemCoordinateFromXY(pt.X,pt.Y);
					boolean shouldUpdate = false;
					
					DoubleRange viewEnvelope = gtviewer.GTVView.ViewRange;
					
					// Check if we are outside of DefaultZoomLevel
					if (gtviewer.GTVView.ViewPosition.GetViewZoomLevel() >= gtviewer.GTVData.DefaultZoomLevel)
						gtviewer.GTVView.SetViewZoomLevel(gtviewer.GTVData.DefaultZoomLevel);
					
					showGPSIndicator = true;
					
					// Custom GPS Preference Setting
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
				    Integer settingSelection = prefs.getInt("gpsIndicatorMode",0);
				    
					// Mode 0 recenters on every fix. Any other mode recenters only when the fix
					// leaves the current view range.
					if (settingSelection == 0) { // Center on Map
						// This is a reference comparison, not a coordinate comparison.
						if (gtviewer.GTVView.ViewPosition.ViewCenter == systemCoordinate)
							return;
						else {
							gtviewer.GTVView.SetViewPosition(systemCoordinate);
							handler.sendEmptyMessage(22);
						
							shouldUpdate = true;
						}
					}
					else {
						if (!viewEnvelope.ContainsPoint(systemCoordinate)) {
							gtviewer.GTVView.SetViewPosition(systemCoordinate);
							handler.sendEmptyMessage(22);
							shouldUpdate = true;
						}
					}
					
					if (shouldUpdate) {
						UpdateLocalsFromViewInfo();
						UpdateViewFromData();
					}
				}
			}
		}).start();

	}
	
	
	@Override
	public boolean onSearchRequested() {
		firstMapLoad = true;
		
		Intent GetQueriesIntent = new Intent(getApplicationContext(), GetQueries.class);
		GetQueriesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(GetQueriesIntent);    	
		// Returning false stops the system search UI from opening, since GetQueries is started
		// instead.
		return false;
    }
    
}
