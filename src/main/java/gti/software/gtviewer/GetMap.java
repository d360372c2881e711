/*
 * Runs the map screen: it draws the current view into a bitmap off the UI thread, shows it, and
 * hosts the tools that act on it, such as attribute lookup, location tracking, redlining,
 * measuring, raster download, favorites and view history. Nearly all state is static and shared
 * with the handler, and background threads post message codes to that handler, whose cases change
 * views and open dialogs. A load runs in this order: onWindowFocusChanged or a command sends
 * MSG_GET_MAP, a worker thread restores any saved view and starts DrawMapImage, and its
 * onPostExecute stores the bitmap and sends MSG_SET_MAP so setView can rebuild the map view. A
 * long press runs handleLongPress, then MSG_FEATURES_POPUP, then goAttrInfo. goAttrInfo calls
 * GetAttrInfoHtmlFromFeature, which flattens the picked feature into pipe-delimited records,
 * renders them as HTML pages and stores one under "attrInfo" for WebViewController.
 */
package gti.software.gtviewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import gti.software.ExpEngine.Exp_Obj;
import gti.software.ExpEngine.Exp_Variable_Table;
import gti.software.ExpEngine.GTV_Expression;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.io.FilenameUtils;

/**
 * Map screen activity. Nearly all state is held in static fields, so it outlives one instance and
 * is shared with the next; gm always points at the most recently created instance. The state is
 * static so that the static helpers below can reach the running instance and its views through gm.
 */
public class GetMap extends AppCompatActivity {

	/**
	 * Message codes for the static handler. They are all distinct, and each is matched by value in
	 * handleMessage. MSG_CANCEL_ADD_MEASURE_POINT has no case there, so it falls through to
	 * default and does nothing in this class.
	 */
	protected static final int MSG_ADD_FLOATING_CANCEL_BTN = 43;
	protected static final int MSG_BACK_ATTR = 25;
	protected static final int MSG_BING_MAP = 29;
	protected static final int MSG_CANCEL_ADD_MEASURE_POINT = 7;
	protected static final int MSG_CURRENT_LOC = 8;
	protected static final int MSG_DEFAULT_ERROR = 19;
	protected static final int MSG_DOWNLOAD_RASTER = 36;
	protected static final int MSG_DRAW_GPS_IND = 15;
	protected static final int MSG_EMAIL_MAP = 40;
	protected static final int MSG_FEATURES_POPUP = 20;
	protected static final int MSG_FROM_RASTER = 31;
	protected static final int MSG_GET_GTWEB_RASTER = 30;
	protected static final int MSG_GET_MAP = 2;
	protected static final int MSG_GOOGLE_MAP = 39;
	protected static final int MSG_GPS_ERROR = 11;
	protected static final int MSG_LOC_OFF = 14;
	protected static final int MSG_LONG_PRESS = 1;
	protected static final int MSG_MANAGE_RASTER = 38;
	protected static final int MSG_PRESETS = 9;
	protected static final int MSG_REDLINE_TEXT = 32;
	protected static final int MSG_RELOAD_MAP = 28;
	protected static final int MSG_RELOAD_MAP_FOR_DETAIL_LINK = 41;
	protected static final int MSG_RELOAD_MAP_WITH_HISTORY_FLAG = 35;
	protected static final int MSG_REMOVE_FLOATING_CANCEL_BTN = 44;
	protected static final int MSG_SET_MAP = 0;
	protected static final int MSG_SET_MAPINFO_LABEL = 42;
	protected static final int MSG_SHOW_PROGRESS = 22;
	protected static final int MSG_STOP_PROGRESS = 21;
	protected static final int MSG_TOAST_NETWORK = 27;
	protected static final int MSG_TOGGLE_RASTER = 37;
	protected static final int MSG_UPDATE_UI = 13;
	protected static final int MSG_VIEW_HISTORY_NEXT = 34;
	protected static final int MSG_VIEW_HISTORY_PREV = 33;
	/**
	 * Request code passed to startResolutionForResult when the location settings need changing.
	 * onActivityResult matches on the same value to learn whether the user accepted.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 1;
	/**
	 * Request code for the WRITE_EXTERNAL_STORAGE prompt raised by requestSaveMapImagePermission.
	 * onRequestPermissionsResult saves the image when it is granted.
	 */
	protected static final int REQUEST_CODE_SAVE_MAP_IMAGE = 551;
	/**
	 * Request code used by both location permission paths, requestPermissions(int) and
	 * getLocation. It routes the grant result back to getLocation.
	 */
	protected static final int REQUEST_GET_LOCATION = 127;
	protected static final int REQUEST_INITIAL_MAP_LOCATION = 126;
	protected static final int REQUEST_REGISTER_LOCATION = 125;

	/**
	 * Passed unchanged to each new MapDrawableImageView and to serverRequests.getGTWebRaster.
	 */
	private static String appVersion;
	/**
	 * Vertical container built in onCreate that holds wv. It is the content of attrInfoPopUp.
	 */
	private static LinearLayout attrInfoLayout;
	/**
	 * Popup used on tablets by loadInfo to show project info beside the map. Opening the drawer
	 * dismisses it.
	 */
	public static PopupWindow attrInfoPopUp;
	//holds attr info results
	private static List<GTViewer_Feature> attrInfoResults;
	/**
	 * Preset name read in onCreate from the "<project> preset" preference, or "none" when there is
	 * none. handleLongPress turns "none" into "-1", and informGetMap replaces the value.
	 */
	private static String current_preset = "";
	/**
	 * Filled from GTViewer.Settings.DeviceID in onCreate. getRasterAddress overwrites it with the
	 * "deviceID" preference before building its request.
	 */
	private static String deviceID;
	/**
	 * Layout found by R.id.fl. It receives the redline, measure and detail-return overlays, which
	 * are added and removed as whole MyAbsoluteLayout children.
	 */
	private static RelativeLayout fl;
	/**
	 * A reference to this activity that can be used anywhere in the application.
	 * Refreshed to the live instance in onResume. Every static helper that needs a Context or a
	 * view goes through it. The static methods here dereference gm without a null check, so it
	 * must be set before any of them runs. The static handler uses this activity instance for every
	 * dialog, toast, view lookup and activity start, so it must be set before any message is sent.
	 */
	private static GetMap gm;
    // Global variables
    /**
     * Both gtviewer and gm are dereferenced without null checks, so they must be set before
     * GetAttrInfoHtmlFromFeature is called.
     */
	//GTViewer library object
	//placeholder to set as the instance of GTViewer to be modified
	// a reference to the GTViewer application
	private static GTViewer gtviewer;
	/**
	 * Last bitmap produced by DrawMapImage. setView hands it to the new map view, and emailMap and
	 * saveMapImage compress it, so all three expect a draw to have finished first.
	 */
	private static Bitmap image;
	private static DrawerLayout mDrawerLayout;
	private static ExpandableListView mDrawerList;
	private static ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Created in onCreate. getLocation and stopLocationUpdates add and remove mLocationCallback
	 * through it.
	 */
	private static FusedLocationProviderClient mFusedLocationClient;
	/**
	 * Set once per onCreate by createLocationCallback. The same instance must be passed to both
	 * requestLocationUpdates and removeLocationUpdates for removal to match.
	 */
	private static LocationCallback mLocationCallback;
	/**
	 * Rebuilt by each getLocation call with a 5000 ms interval and high accuracy priority.
	 */
	private static LocationRequest mLocationRequest;
	/**
	 * Container found by R.id.mapView. The map view and the floating cancel button are added to
	 * it, and its measured size becomes screen_width and screen_height in the restart thread.
	 */
	private static CoordinatorLayout mapViewLL;
    // Drawable image views
	//view to draw map in
	static MapDrawableImageView mapdiv;
	public static MeasureToolDrawableImageView measureToolDiv;
	/**
	 * Holds the measure overlay and popup while measuring. FinishMeasuring removes it from fl and
	 * sets it back to null.
	 */
	private static MyAbsoluteLayout measureToolLayout;
    /**
     * Passed to GetWAIInfoHtmlFromPoint so that where-am-I records are appended after the
     * feature's own records.
     */
	//point at which attr info query was requested
	private static DoublePoint multiFeaturePoint;
	/**
	 * Project name from the "project" preference. It forms keys such as "GTWebRaster <project>"
	 * and "mapInfoLabel <project>", and the raster folder path.
	 */
	private static String project;
	/**
	 * Fragment shown while a detail view is active. setView, ReturnFromDetailView and
	 * showDetailReturnButton set it to null when they remove the overlay.
	 */
	public static ReturnFromDetailViewButton returnButton;
	/**
	 * Screen coordinates of the review point, set only by informGetMap. handleLongPress, the
	 * cancel button and GetAttrInfoHtmlFromFeature turn them into map coordinates with
	 * FromScreenCoordinate.
	 */
	public static double reviewPtX;
	public static double reviewPtY;
	/**
	 * Server name from GTViewer.Settings.Server. With project it forms the "<server> <project>
	 * CatDisplayList" key read by the restart thread and is shown by loadInfo.
	 */
	private static String server;
    /* Dialogs used for error checking */
	static Toast toastGetAttr;
	/**
	 * Built in onCreate from string resources so the handler can show them without a Context.
	 * MSG_TOAST_NETWORK shows toastNetwork.
	 */
	static Toast toastNetwork;
	static Toast toastNoRecords;
	/**
	 * WebView inside attrInfoLayout. loadInfo loads the tablet info HTML into it.
	 */
	private static WebView wv;
	/**
	 * setView copies savedMatrix into this matrix and applies it to each new map view.
	 * informGetMap replaces the matrix object with the one it receives.
	 */
	static Matrix matrix = new Matrix();
	static Matrix savedMatrix = new Matrix();

    // Other
	static int screen_width;
	/**
	 * With screen_width, the map size in pixels. It comes from GTVView in onCreate, from mapViewLL
	 * in the restart thread, or from the saved instance state. Zero means no size is known yet.
	 */
	static int screen_height;

	/**
	 * True while location updates are requested. requestGetLocation treats it as a toggle, and
	 * stopLocationUpdates clears it before removal so that a second call returns at once.
	 */
	public static boolean wantLocation = false;
	/**
	 * Most recent fix from mLocationCallback. It is null until the first fix arrives, and
	 * MSG_CURRENT_LOC reports a GPS error while it is null.
	 */
	private static Location currentLocation = null;
	/**
	 * When true, setView draws the location marker on each new map view. It is set when updates
	 * start or a fix is applied, and cleared when updates stop.
	 */
	public static boolean showGPSIndicator = false;
    /**
     * Holds the message of the last GTI_Exception caught in GetAttrInfoHtmlFromFeature, read after
     * MSG_DEFAULT_ERROR.
     */
	public static String errorString = "";
	/**
	 * Chooses the MSG_FEATURES_POPUP branch. handleLongPress sets it false when the lookup returns
	 * zero or one feature, so no list dialog appears.
	 */
	private static boolean multipleFeatures = true;
	/**
	 * Long-press point in the coordinate system, set only when one is available.
	 * GetWAIInfoHtmlFromPoint reads Y as latitude and X as longitude, and getDrivingDirs does the
	 * same.
	 */
	public static DoublePoint tapPoint;
	/**
	 * Preset name shown by loadInfo, or "Default" when none is active.
	 */
	private static String theCurrentPreset = "";

	/**
	 * Set before WebViewController opens. onResume then clears it and sends MSG_BACK_ATTR to
	 * remove the highlight, unless the detail return button is showing.
	 */
	public static boolean fromAttrInfo = false; // track if coming from attrInfo
	/**
	 * Set by MSG_FROM_RASTER. onResume clears it and sends MSG_GET_MAP.
	 */
	private static boolean fromRasterMan = false;
	public static boolean fromPopup = false;
	/**
	 * Set when LocationButtonsView opens. onResume clears it and reloads the map, but only when no
	 * detail return button is showing.
	 */
	private static boolean fromPersistentPopup = false;

	/**
	 * True when getLocation starts with no previous fix. The settings success listener then skips
	 * the GPS range test, which needs a location to check.
	 */
	private static boolean firstLocUpdate = true;

	/**
	 * While true, the next window focus restores the saved detail flag, adds a history entry and
	 * sends MSG_GET_MAP. Phone paths set it before opening a full-screen activity so that
	 * returning redraws the map.
	 */
	public static boolean firstMapLoad = true;

    // Layouts
	private static MyAbsoluteLayout redlineLayout = null;
	/**
	 * Drawing surface for redlines, created by loadRedlinePopup with the toolbar height taken off
	 * the screen height. setView resets its redlineFinished flag.
	 */
	public static RedlineOverlayView redlineOverlay;
    // Redline popup classes
	public static RedlinePopup redlinePopUp;
	/**
	 * Whether the raster layer is on. toggleRaster flips it and stores it under "GTWebRaster
	 * <project>", and a finished raster download sets it to true.
	 */
	public static boolean drawRaster;
	private static ProgressBar myProgressBar = null;
	public static boolean featureVisible = false;
	/**
	 * True from a history step until setView installs the new view. isViewUpdating exposes it.
	 */
	private static boolean updatingView = false;
	/**
	 * Latest map draw. UpdateViewFromData cancels it before starting a new one, so only the newest
	 * draw can reach onPostExecute.
	 */
	private static DrawMapImage drawMapTask = null;
	/**
	 * When true, DrawMapImage.onPostExecute drops its result. MSG_LOC_OFF and onStop set it, while
	 * onResume and each task's onPreExecute clear it.
	 */
	private static boolean imageDrawCancelled = false;
	/**
	 * Floating cancel button in mapViewLL. It is replaced by each addFloatingCancelButton call.
	 */
	private static ExtendedFloatingActionButton fab = null;

	// Dispatches the map and UI actions requested from other threads and activities.
	static Handler handler = new Handler() {
		// Every case touches views or opens dialogs through gm, so messages must be handled where
		// the handler's looper runs. Background threads only send codes here. A restartViewThread
		// is built for every message but started only by MSG_GET_MAP.
		public void handleMessage(Message m) {

			// Loads the saved view information and reloads the map data
			final Thread restartViewThread = new Thread(new Runnable() {
				public void run() {
					// Progress is shown first. setView hides it after a successful draw, and
					// DrawMapImage hides it when the draw returns no bitmap.
					handler.sendEmptyMessage(MSG_SHOW_PROGRESS); // start the loading
					GTViewer gtv = (GTViewer) gm.getApplicationContext();
					if (gtv.GTVData != null) {

						// A layout that has not been measured yet reports zero. The last stored
						// size is then kept, and the activity closes only when no size was ever
						// stored.
						if (mapViewLL.getHeight() == 0
								|| mapViewLL.getWidth() == 0) {
							if (screen_width == 0 || screen_height == 0) {
								// no size is known for the map, so it can't be drawn
								gm.finish();
							}
						} else {
							// The measured container size wins over any stored value. For example,
							// a 1080 by 1500 container gives screen_width 1080 and screen_height
							// 1500.
							screen_width = mapViewLL.getWidth();
							screen_height = mapViewLL.getHeight();
						}
						// The pixel size is set before the saved position is applied, so the zoom
						// is computed for the current screen.
						gtv.GTVView.SetViewPixelSize(screen_width, screen_height);
						// onStop saved this info with SetSavedViewInfoWithX. ClearViewInfo below
						// discards it after one use, so later loads keep the current position.
						GTViewer.SavedViewInfoObject savedViewInfo = gtv.GetSavedViewInfo();
						if (savedViewInfo != null) {
							double savedCenterX = savedViewInfo.x;
							double savedCenterY = savedViewInfo.y;
							double savedZoomLevel = savedViewInfo.zoomLevel;
							String savedPreset = savedViewInfo.preset;
							// A zero in any of the three values marks the info as unset. A saved
							// center with X exactly 0 is therefore also skipped, and only the
							// clear below runs.
							if (savedCenterX == 0 || savedCenterY == 0 || savedZoomLevel == 0) {
								// this doesn't make sense so just ignore and clear
								// the saved info
							}
							else {
								// This restores the center and zoom that were current when the
								// activity stopped.
								gtv.GTVView.SetViewPositionWithZoom(savedCenterX, savedCenterY, savedZoomLevel);
								try {
									// The preset is looked up by its saved name. A GTI_Exception
									// is logged, and the view still goes into history.
									gtv.GTVView.DisplaySettings.SetUsingPreset(gtv.GTVData.PresetMgr.GetPresetByName(savedPreset, gm.getApplicationContext()));
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm);
									// Key per server and project, as GTViewer saves it, e.g. server
									// "alpha" and project "roads" give "alpha roads CatDisplayList".
									String prefCatListName = server + " " + project + " CatDisplayList";
									Set<String> stringSet = prefs.getStringSet(prefCatListName, null);
									if (stringSet != null) {
										// Category filter statuses saved for this server and
										// project override the preset's own filters.
										gtv.GTVView.DisplaySettings.SetFilterDisplayStatusesFromSettings(stringSet);
										// the saved filter statuses are applied once, then removed
										prefs.edit().remove(prefCatListName).apply();
									}
								} catch (GTI_Exception e) {
									// The failure is logged with level 3 to GTViewerLog as well as
									// logcat.
									Log.e("GTViewer", e.getLocalizedMessage());
									gtv.GTVData.GTViewerLog.Add(3, "Problem setting preset: " + e.getLocalizedMessage());
								}
								// add this view to the history
								gtv.GTVView.AddInfoToViewHistory(mapdiv.showDetailReturnButton);
							}
							// clear the information that was saved
							gtv.ClearViewInfo();
						}
						// This only restores gtviewer if it is null. The draw below reads the
						// application object directly.
						UpdateLocalsFromViewInfo();
						Log.e("GTViewer", "reload map in thread");
						// Starts DrawMapImage from this worker thread. The bitmap arrives in
						// onPostExecute.
						UpdateViewFromData();
					}
					else {
						// GTViewer is dead, so go set it up again
						Intent i = new Intent(gm.getApplicationContext(), GetProjects.class);
						// need to clear the backstack
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// FLAG_ACTIVITY_CLEAR_TOP clears the activities above GetProjects when it
						// is already in the task, so project setup runs again from a clean stack.
						gm.startActivity(i);
					}
				}
			});

			switch (m.what) {
			// Sent by DrawMapImage after image is stored, so setView can show it.
			case MSG_SET_MAP:
				setView();
				break;
			// Each MSG_GET_MAP starts its own thread. Two messages close together start two loads,
			// and UpdateViewFromData cancels the older draw.
			case MSG_GET_MAP:
				// load the map data on a background thread
				restartViewThread.start(); 

				break;
			// The feature lookup runs on a background thread, while the crosshair is added at
			// once.
			case MSG_LONG_PRESS:
				handleLongPress();
				mapdiv.AddCrosshair();
				break;
			case MSG_PRESETS:
				openPresets(gm);
				break;
			// Sent by the location callback on each new Location object. The map moves only when a
			// fix exists.
			case MSG_CURRENT_LOC:
				if (currentLocation == null) {
					handler.sendEmptyMessage(MSG_GPS_ERROR);
				} else {
					Toast.makeText(gm,
							gm.getResources().getString(R.string.updating_loc),
							Toast.LENGTH_SHORT).show();
					locationUpdated();
				}
				break;
			// Any draw still in flight is discarded. stopLocationUpdates(false) then starts a new
			// draw when removal completes, and that draw's onPreExecute clears imageDrawCancelled
			// again.
			case MSG_LOC_OFF:
				imageDrawCancelled = true;
				handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
				ImageButton iB = (ImageButton) gm.findViewById(R.id.locButton);
				iB.setSelected(false);
				stopLocationUpdates(false);
				showGPSIndicator = false;
				break;
			// Moves only the GPS marker on the current map view, without redrawing the map.
			// locationUpdated sends it when the view did not need to move.
			case MSG_DRAW_GPS_IND:
				mapdiv.drawGpsIndicator(gm, currentLocation);
				break;
			// Adds mapdiv directly to fl instead of mapViewLL.
			case MSG_UPDATE_UI:
				fl.addView(mapdiv);
				break;
			case MSG_GPS_ERROR:
				gpsErrorPopUp(gm);
				break;
			// Sent after returning from WebViewController. The highlight from
			// GetAttrInfoHtmlFromFeature is cleared, then the map is redrawn without it.
			case MSG_BACK_ATTR:{
				// remove highlight and then redraw
				if (mapdiv != null) {
					// ClearHighlight runs before MSG_RELOAD_MAP is queued, so the redraw no longer
					// shows the picked feature.
					gtviewer.GTVView.ClearHighlight();
					handler.sendEmptyMessage(MSG_RELOAD_MAP);
					mapdiv.backFromAttrInfo();
				}
				break;
			}
			// attrInfoResults must be set by handleLongPress before this message. With zero
			// results, multipleFeatures is false, so the else branch passes index 0 and goAttrInfo
			// turns the empty list into a where-am-I page.
			case MSG_FEATURES_POPUP:
				// when the user clicks on the map for attributes
				if (multipleFeatures) {
					// Lists each feature's Description. Canceling the dialog runs backFromAttrInfo
					// on the map view.
					AlertDialog.Builder mapPopUp = new AlertDialog.Builder(gm);

					mapPopUp.setTitle(gm.getResources().getString(R.string.features));
					mapPopUp.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mapdiv.backFromAttrInfo();
						}
					});
					// The item order in the dialog matches attrInfoResults, so the clicked index
					// selects that feature.
					int count = attrInfoResults.size();
					String[] features = new String[count];
					for (int i = 0; i < count; i++) {
						features[i] = attrInfoResults.get(i).Description;
					}

					// The chosen index is stored as "featurePos" before goAttrInfo builds the page
					// for that feature.
					mapPopUp.setItems(features, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// commit() writes synchronously, so "featurePos" is stored before the
							// viewer starts.
							SharedPreferences settings =
								    PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("featurePos", which);
							editor.commit();

							toastGetAttr.show();

							goAttrInfo(gm, which);
						}
					});
					mapPopUp.show();
				} else {
					// With a single feature, index 0 is stored in "featurePos" without asking.
					SharedPreferences settings =
						    PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("featurePos", 0);
					editor.commit();

					// In this branch, SelectedFeaList is set after goAttrInfo and gets the whole
					// result list.
					toastGetAttr.show();
					goAttrInfo(gm, 0);
					// set the selected features here
					gtviewer.SelectedFeaList = attrInfoResults;
				}

				break;
			// MSG_SHOW_PROGRESS and MSG_STOP_PROGRESS only toggle the progress bar's visibility.
			// They keep no count, so one stop hides the bar even after several shows.
			case MSG_SHOW_PROGRESS:
				showProgressDialog(true);
				break;
			case MSG_STOP_PROGRESS:
				showProgressDialog(false);
				break;
			// The dialog text is read from errorString when the message is handled, so the writer
			// must set it before sending.
			case MSG_DEFAULT_ERROR:
				defaultErrorPopUp(gm, errorString);
				break;
				
			// toastNetwork is created in onCreate, so this code must follow onCreate.
			case MSG_TOAST_NETWORK:
				toastNetwork.show();
				break;
				
			// Redraws the current view without touching history or any saved view info.
			case MSG_RELOAD_MAP: {
				Log.e("GTViewer","MSG RELOAD MAP");
				UpdateViewFromData();				
				UpdateLocalsFromViewInfo();
				break;
			}
			// The false flag records the entry as an ordinary view. Refresh, emphasize and invert
			// background use this path.
			case MSG_RELOAD_MAP_WITH_HISTORY_FLAG: {
				// adds the current view to the view history and then reloads the map
				Log.e("GTViewer","Reload map with history flag");
				UpdateLocalsFromViewInfo();
				gtviewer.GTVView.AddInfoToViewHistory(false);
				UpdateViewFromData();
				break;
			}
			// The same as MSG_RELOAD_MAP_WITH_HISTORY_FLAG, except the history entry is marked as
			// a detail view.
			case MSG_RELOAD_MAP_FOR_DETAIL_LINK: {
				UpdateLocalsFromViewInfo();
				Log.e("GTViewer","reload map for detail");
				// The true flag lets setView find IsCurrentViewDetail and show the return button.
				gtviewer.GTVView.AddInfoToViewHistory(true);
				UpdateViewFromData();
				break;
			}
			// Sent from the draw thread after a successful bitmap, so the zoom or element count
			// shown matches the new view.
			case MSG_SET_MAPINFO_LABEL: {
					SetMapInfoLabel();
				break;
			}
			case MSG_EMAIL_MAP: {
				gm.emailMap();
				break;
			}
			case MSG_ADD_FLOATING_CANCEL_BTN: {
				addFloatingCancelButton();
				break;
			}
			case MSG_REMOVE_FLOATING_CANCEL_BTN: {
				removeFloatingCancelButton();
				break;
			}
			// Asks for the redline text. A blank answer shows an error whose OK resends this
			// message, so the prompt reopens until text is entered or cancel is pressed.
			case MSG_REDLINE_TEXT: {
				// open a pop up for the text to redline
				AlertDialog.Builder builder = new AlertDialog.Builder(gm);
				// The field is multi-line, starts at three lines and can grow to five. Text starts
				// at the top-left.
				final EditText input = new EditText(gm);
				input.setSingleLine(false);
				input.setLines(3);
				input.setMaxLines(5);
				input.setGravity(Gravity.TOP | Gravity.START);
				input.setHorizontalScrollBarEnabled(false);
				builder.setTitle(gm.getResources().getString(R.string.redline_text));
				builder.setView(input);

				// The emptiness test uses the untrimmed text, and the trimmed text is what gets
				// placed.
				builder.setPositiveButton(gm.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (!(input.getText().toString().equals(""))) {
							String enteredText = (input.getText().toString()).trim();

							// When in edit mode with an item selected, the item's text is
							// replaced. Otherwise, placement of a new text item starts.
							if (redlineOverlay.type.equals("edit") && redlineOverlay.redlineItemToEdit != null) {
								// replace the text of the item being edited
								redlineOverlay.SetEditedText(enteredText);
							}
							else {
								redlineOverlay.StartTextPlacement(enteredText);
							}
						} else {
							// blank text is not allowed, so ask again
							AlertDialog.Builder errorDialog = new AlertDialog.Builder(gm);
							errorDialog.setTitle(gm.getResources().getString(R.string.no_blank_red_text));
							errorDialog.setPositiveButton(gm.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									handler.sendEmptyMessage(MSG_REDLINE_TEXT);
								}

							});
							// make it so the user has to push the button
							errorDialog.setCancelable(false);
							errorDialog.show();
						}
					}
				});

				// Cancel returns the redline popup to selection mode.
				builder.setNegativeButton(gm.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						redlinePopUp.setSelect();
					}
				});

				// The dialog can't be dismissed by back or an outside tap, so one of the two
				// buttons always runs.
				builder.setCancelable(false);
				builder.show();
				input.requestFocus();
				break;
			}
			case MSG_VIEW_HISTORY_NEXT: {
				goToNextView();
				break;
			}
			case MSG_VIEW_HISTORY_PREV: {
				returnToPreviousView();
				break;
			}
			// GTWebRaster takes priority over Bing. Unlike the drawer command, Google Maps is not
			// tried, and with neither source available nothing happens.
			case MSG_DOWNLOAD_RASTER: {
				// pick the raster source that is available
				if (gtviewer.GTVData.IsGTWebRasterAvailable()) {
					// The GTWebRaster path needs no choice of map type, so it starts at once. Bing
					// opens a type dialog first.
					handler.sendEmptyMessage(MSG_GET_GTWEB_RASTER);
				}
				else if (gtviewer.GTVData.IsBingRasterAvailable()) {
					handler.sendEmptyMessage(MSG_BING_MAP);
				}
				break;
			}
			// The same toggle as the raster toolbar button. It also ends redlining and reloads.
			case MSG_TOGGLE_RASTER: {
				gm.toggleRaster();
				break;
			}
			// Opens RasterManager without touching the current map.
			case MSG_MANAGE_RASTER: {
				// this opens up the raster manager window
				 Intent i = new Intent(gm.getApplicationContext(),
				 RasterManager.class);
				 gm.startActivity(i);
				break;
			}
			case MSG_GOOGLE_MAP: {
				openGoogleMapOptions(gm);
				break;
			}
			case MSG_BING_MAP: {
				openBingMapOptions(gm);
				break;
			}
			// getRasterAddress shows progress, then requests and downloads on background threads.
			case MSG_GET_GTWEB_RASTER: {
				getRasterAddress();

				break;
				}
			// Only sets the flag here. onResume clears it and sends MSG_GET_MAP.
			case MSG_FROM_RASTER: {
				fromRasterMan = true;
				break;
			}
			default:
				break;
			}
		}
	};

	private DeviceOrientationInfo deviceOrientationInfo;
	/**
	 * Maps each header to its child titles. Headers with no entry act as commands in onGroupClick.
	 */
	HashMap<ExpandedMenuModel, List<String>> listDataChild;
	/**
	 * Drawer headers in display order, built by loadMenuItems. Group positions index this list.
	 */
	List<ExpandedMenuModel> listDataHeader;
    // Offset between the touch point and the dragged redline popup
	private int redlineDiffX;
	private int redlineDiffY;

    /**
     * Stores gm and gtviewer first, because every static helper reads them. It then reloads the
     * project if the app data was lost and reads per-project preferences. After that it builds the
     * tablet info popup, wires the drawer and the toolbar, and sets up location objects. The first
     * draw is not started here: onWindowFocusChanged sends MSG_GET_MAP once the window has focus.
     */
    public void onCreate( Bundle icicle) {
        super.onCreate( icicle);

        // Set before anything else, since ReloadProject and the static helpers dereference gm.
        gm = this;
        // The application object is cast to GTViewer, so the manifest must name GTViewer as the
        // Application class.
        gtviewer = (GTViewer)getApplicationContext();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(gm);
        Log.e("GTViewer", "GetMap onCreate");

        // The data can be missing after the process restarts. ReloadProject then builds the view
        // from screen_width and screen_height, which are zero in a fresh process, and the restart
        // thread sets the real size before drawing.
        if(gtviewer.GTVData == null || gtviewer.GTVView == null){
            Log.e("GTViewer", "reload project");
            ReloadProject();
        }

        // Toasts are built once here so the static handler can show them without a Context.
        toastNoRecords = Toast.makeText(gm, getResources().getString(R.string.no_records), Toast.LENGTH_SHORT);
        toastGetAttr = Toast.makeText(gm, getResources().getString(R.string.getting_attr_info), Toast.LENGTH_SHORT);
        toastNetwork = Toast.makeText(gm, getResources().getString(R.string.network_not_ready), Toast.LENGTH_LONG);

        SharedPreferences.Editor editor = preferences.edit();
        // The server comes from app settings, while the project comes from preferences and
        // defaults to "no project".
        server = gtviewer.Settings.Server;
        project = preferences.getString("project", "no project");

        // The key combines project and suffix, for example "roads preset" for project "roads".
        // "none" means no preset was saved.
        String preset = preferences.getString(project + " preset", "none");
        deviceID = gtviewer.Settings.DeviceID;
        // With mapdiv null, the toolbar and drawer ignore input until setView builds the first
        // view.
        mapdiv = null;
        showGPSIndicator = false;
        imageDrawCancelled = false;
        // current_preset ends up either the saved name or "none".
        if(!preset.equals("none"))
            current_preset = preset;
        else
            current_preset = "none";
        // Tablet-only info popup: a WebView inside a vertical LinearLayout, shown later by
        // loadInfo.
        attrInfoPopUp = new PopupWindow(gm);
        wv = new WebView(gm);
        attrInfoLayout = new LinearLayout(gm);
        attrInfoLayout.setOrientation(LinearLayout.VERTICAL);
        attrInfoLayout.addView(wv);
        attrInfoPopUp.setContentView(attrInfoLayout);

        // Uses the existing view's size as a first guess. The restart thread replaces it with the
        // measured container size.
        if(gtviewer.GTVView != null)
        {
            screen_width = gtviewer.GTVView.ViewPixelWidth;
            screen_height = gtviewer.GTVView.ViewPixelHeight;
        }

        // Scaling by 1.0 leaves both matrices unchanged. Being static, they keep transforms from
        // an earlier instance.
        matrix.preScale((float)1.0, (float)1.0);
        savedMatrix.preScale((float)1.0, (float)1.0);

        // The content view must be set before any findViewById call below.
        setContentView(R.layout.map);
        
        // "location" is true when tracking was on when LocationButtonsView opened. The indicator
        // is switched on and the key removed, so onResume after this create finds no key and does
        // not restart updates.
        if(preferences.getBoolean("location", false)) {
            showGPSIndicator = true;
            editor.remove("location");
            editor.commit();
        }

        // The client and callback must exist before getLocation or stopLocationUpdates is called.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        createLocationCallback();

        // The overlay host, map container and drawer are looked up once and kept in static fields
        // for the static helpers.
        fl = findViewById(R.id.fl);
        mapViewLL = findViewById(R.id.mapView);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);

        //set up the navigation view and load its items
        NavigationView navigationView = findViewById(R.id.nav_view);
        // setupDrawerContent only runs when the layout has a NavigationView.
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        // listDataHeader and listDataChild must be filled before the adapter is built from them.
        loadMenuItems();

        ExpandableListAdapter adapter = new ExpandableListAdapter(this, listDataHeader, listDataChild, mDrawerList);

        mDrawerList.setAdapter(adapter);
        // Child commands are matched by comparing the tapped title with localized strings. Nothing
        // runs while mapdiv is null or updating. Measuring ends first, and redlining ends unless
        // the command is the redline entry.
        mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // The child titles of the tapped group. Only groups with children reach this
                // listener.
                List<String> headerItem = listDataChild.get(listDataHeader.get(groupPosition));

                if (mapdiv != null && !mapdiv.updating) {
                    if(mapdiv.measuring){
                        FinishMeasuring();
                    }

                    String command = headerItem.get(childPosition);

                    if(redlineLayout != null && !command.equals(getResources().getString(R.string.menu_redline))){
                        FinishRedlining();
                    }

                    // On tablets it opens as a popup. On phones firstMapLoad is set so focusing
                    // the map again reloads it.
                    if (command.equals(getResources().getString(R.string.menu_display_man))) {
                        Intent displayManager = new Intent(getApplicationContext(), GTViewer_DisplayManager.class);

                        // Tablets get the "popup" extra; phones open the display manager without
                        // it and redraw the map on their next focus.
                        if(gtviewer.isTablet())
                        {
                            displayManager.putExtra("popup", true);
                        }
                        else
                        {
                            firstMapLoad = true;
                        }
                        startActivity(displayManager);
                    }
                    else if (command.equals(getResources().getString(R.string.menu_add_fav))) {
                        addFavorite();
                    }
                    else if(command.equals(getResources().getString(R.string.menu_refresh))){
                        // Highlights and session graphic emphasis are all cleared before the
                        // reload, so the refreshed map shows none of them.
                        handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                        gtviewer.GTVView.ClearHighlight();
                        gtviewer.GTVView.ClearWebAppHighlight();
                        gtviewer.GTVView.EmphasizeSessionGraphicsActive = false;
                        handler.sendEmptyMessage(MSG_RELOAD_MAP_WITH_HISTORY_FLAG);
                    }
                    else if(command.equals(getResources().getString(R.string.menu_emphasize))){
                        // Flips session-graphics emphasis. The redraw is posted 300 ms later.
                        if(gtviewer.GTVView.EmphasizeSessionGraphicsActive)
                            gtviewer.GTVView.EmphasizeSessionGraphicsActive = false;
                        else
                            gtviewer.GTVView.EmphasizeSessionGraphicsActive = true;

                        handler.sendEmptyMessageDelayed(MSG_RELOAD_MAP_WITH_HISTORY_FLAG, 300);
                    }
                    else if (command.equals(getResources().getString(R.string.menu_loc))) {
                        requestGetLocation();
                    }
                    else if (command.equals(getResources().getString(R.string.menu_view_history))) {
                        popupPreviousViewButtons();
                    }
                    else if(command.equals(getResources().getString(R.string.menu_invert_bg))){
                        changeBackgroundColor();
                    }
                    else if (command.equals(getResources().getString(R.string.menu_tog_raster))) {
                        gm.toggleRaster();
                    }
                    else if (command.equals(getResources().getString(R.string.menu_dload_raster))) {
                        // Source priority is GTWebRaster, then Bing, then Google Maps. Progress is
                        // shown here only for GTWebRaster, because the Bing and Google options
                        // show it after a map type is picked.
                        if (gtviewer.GTVData.IsGTWebRasterAvailable()) {
                            handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                            handler.sendEmptyMessage(MSG_GET_GTWEB_RASTER);
                        }else if (gtviewer.GTVData.IsBingRasterAvailable()) {
                            handler.sendEmptyMessage(MSG_BING_MAP);
                        }else if(gtviewer.GTVData.IsGoogleMapsRasterAvailable()) {
                            handler.sendEmptyMessage(MSG_GOOGLE_MAP);
                        }
                    }
                    else if (command.equals(getResources().getString(R.string.menu_man_raster))) {
                        Intent rasterManager = new Intent(getApplicationContext(), RasterManager.class);
                        startActivity(rasterManager);
                    }else if (command.equals(getResources().getString(R.string.menu_email_map))) {
                        handler.sendEmptyMessage(MSG_EMAIL_MAP);
                    }else if (command.equals(getResources().getString(R.string.menu_save_image))) {
                        requestSaveMapImagePermission();
                    }else if (command.equals(gm.getResources().getString(R.string.menu_preset))) {
                        openPresets(gm);
                    }
                }
                // The drawer closes after any child tap. Returning false leaves default handling
                // in place.
                mDrawerLayout.closeDrawers();
                return false;
            }
        });

        // A header with no children runs its command and closes the drawer. A header with children
        // only swaps its arrow icon and stays open.
        mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                List<String> headerItem = listDataChild.get(listDataHeader.get(groupPosition));

                // Only the view commands, raster and share map headers have children, so measure,
                // saved results, data collection, redline and help are commands.
                if (headerItem == null) { //no sub-items so this header was clicked
                    if (mapdiv != null && !mapdiv.updating) {
                        if(mapdiv.measuring)
                        {
                            FinishMeasuring();
                        }

                        // The header title is the command string compared below.
                        String command = listDataHeader.get(groupPosition).title;

                        if(redlineLayout != null && !command.equals(getResources().getString(R.string.menu_redline))){
                            FinishRedlining();
                        }

                        if (command.equals(getResources().getString(R.string.menu_measure))) {
                            StartMeasuring();
                        }
                        else if (command.equals(getResources().getString(R.string.menu_saved_results))) {
                            BrowseSavedResults();
                        }
                        else if (command.equals(getResources().getString(R.string.menu_data_coll))) {
                            DataCollectionSettingsPopup();
                        }
                        else if (command.equals(getResources().getString(R.string.menu_redline))) {
                            // The redline header toggles: it opens the redline popup when none is
                            // shown and ends redlining otherwise.
                            if (redlineLayout == null)
                                loadRedlinePopup();
                            else { //the map is currently in a redlining mode so exit the mode
                                FinishRedlining();
                            }
                        }
                        else if (command.equals(getResources().getString(R.string.menu_help))) {
                            openHelpDialog();
                        }
                    }
                    mDrawerLayout.closeDrawers();
                }
                else //this is just opening/closing the group, leave the drawer open
                {
                    ImageView expandIcon = v.findViewById(R.id.expandable_icon);

                    // The test reads the state before the list toggles it. A group expanded now is
                    // about to collapse, so it gets the right-pointing arrow.
                    if(parent.isGroupExpanded(groupPosition))
                        expandIcon.setImageResource(R.drawable.ic_keyboard_arrow_right_24dp);
                    else
                        expandIcon.setImageResource(R.drawable.ic_keyboard_arrow_down_24dp);
                }

                // Returning false lets ExpandableListView expand or collapse the group itself.
                return false;
            }
        });

        // The toolbar becomes the support action bar, so getSupportActionBar below returns
        // non-null.
        Toolbar bar = findViewById(R.id.map_actionBar);
        setSupportActionBar(bar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);

        // Opening the drawer stops location tracking and closes the tablet info popup, so neither
        // stays active behind the menu.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,  bar, R.string.drawer_open, R.string.drawer_close){
            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);

                // With pauseOnly false, this also clears the "location" preference and redraws
                // when removal completes.
                if(wantLocation)
                    stopLocationUpdates(false);

                if(attrInfoPopUp.isShowing())
                    attrInfoPopUp.dismiss();
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        // syncState sets the toggle icon to match the drawer, and the listener keeps it in step
        // afterward.
        mDrawerToggle.syncState();
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Toolbar buttons are wired last, after gm, gtviewer and the map container exist.
        setupActionBarButtons();
    }

    /**
     * Saves the map size, the location toggle and whether a detail view is showing, so a recreated
     * activity can restore them.
     */
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt("screenWidth", screen_width);
        outState.putInt("screenHeight", screen_height);
        outState.putBoolean("location", wantLocation);
        outState.putBoolean("isDetailView", MapDrawableImageView.showDetailReturnButton);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Restores the size and location flag. The detail flag goes through preferences because
        // onWindowFocusChanged reads it from there and then removes it.
        super.onRestoreInstanceState(savedInstanceState);

        screen_width = savedInstanceState.getInt("screenWidth");
        screen_height = savedInstanceState.getInt("screenHeight");
        wantLocation = savedInstanceState.getBoolean("location");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm);
        // Defaults to false when the bundle has no such key.
        boolean isDetailView = savedInstanceState.getBoolean("isDetailView");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isDetailView", isDetailView);
        editor.commit();
    }

    /**
     * Removes pending handler messages and cancels a running draw, so neither runs against a
     * destroyed window.
     */
    public void onDestroy () {
        super.onDestroy();
        Log.e("GTViewer", "onDestroy");

        // The handler is static, so this clears messages queued by any instance, not just this
        // one.
        handler.removeCallbacksAndMessages( null );

        // Set so the next instance's first focus starts a full load.
        firstMapLoad = true;
        // cancel(true) interrupts the draw thread. A cancelled AsyncTask calls onCancelled instead
        // of onPostExecute, so this draw never replaces image.
        if (drawMapTask != null && drawMapTask.getStatus() == AsyncTask.Status.RUNNING){
            drawMapTask.cancel(true);
        }
    }

    /**
     * On the first focus after create, or after firstMapLoad was set, this records the current
     * view in history and sends MSG_GET_MAP. Later focus changes do nothing.
     */
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // firstMapLoad is cleared below, so this branch runs once for each time it is set.
        if(hasFocus && firstMapLoad) {

            // isDetailView is written by onRestoreInstanceState. It is read once and removed,
            // defaulting to false.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm);
            boolean isDetailView = prefs.getBoolean("isDetailView", false);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("isDetailView");
            editor.apply();

            // The history entry is added before the load, flagged as detail when the restored
            // state says so.
            gtviewer.GTVView.AddInfoToViewHistory(isDetailView);
            firstMapLoad = false;
            Log.e("GTViewer", "onWindowFocusChanged");
            // MSG_GET_MAP restores any saved view info and draws.
            handler.sendEmptyMessage(MSG_GET_MAP);
        }
    }

    /**
     * Builds eight headers in fixed order and attaches children to positions 0, 1 and 3. The put
     * calls fetch headers by index, so reordering the headers changes which one gets which child
     * list. Moving the share map header, for example, would move its email and save image items.
     */
    private void loadMenuItems(){
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        ExpandedMenuModel item1 = new ExpandedMenuModel();
        item1.setItemTitle(getResources().getString(R.string.menu_view_commands));
        listDataHeader.add(item1);

        ExpandedMenuModel item2 = new ExpandedMenuModel();
        item2.setItemTitle(getResources().getString(R.string.menu_raster));
        listDataHeader.add(item2);

        ExpandedMenuModel item3 = new ExpandedMenuModel();
        item3.setItemTitle(getResources().getString(R.string.menu_measure));
        listDataHeader.add(item3);

        ExpandedMenuModel item4 = new ExpandedMenuModel();
        item4.setItemTitle(getResources().getString(R.string.menu_share_map));
        listDataHeader.add(item4);

        ExpandedMenuModel item5 = new ExpandedMenuModel();
        item5.setItemTitle(getResources().getString(R.string.menu_saved_results));
        listDataHeader.add(item5);

        ExpandedMenuModel item6 = new ExpandedMenuModel();
        item6.setItemTitle(getResources().getString(R.string.menu_data_coll));
        listDataHeader.add(item6);

        ExpandedMenuModel item7 = new ExpandedMenuModel();
        item7.setItemTitle(getResources().getString(R.string.menu_redline));
        listDataHeader.add(item7);

        ExpandedMenuModel item8 = new ExpandedMenuModel();
        item8.setItemTitle(getResources().getString(R.string.menu_help));
        listDataHeader.add(item8);

        // Adding child data
        List<String> item1subItems = new ArrayList<>();
        item1subItems.add(getResources().getString(R.string.menu_display_man));
        item1subItems.add(getResources().getString(R.string.menu_preset));
        item1subItems.add(getResources().getString(R.string.menu_add_fav));
        item1subItems.add(getResources().getString(R.string.menu_refresh));
        item1subItems.add(getResources().getString(R.string.menu_emphasize));
        item1subItems.add(getResources().getString(R.string.menu_loc));
        item1subItems.add(getResources().getString(R.string.menu_view_history));
        item1subItems.add(getResources().getString(R.string.menu_invert_bg));

        // View commands get display manager, preset, add favorite, refresh, emphasize, location,
        // view history and invert background.
        listDataChild.put(listDataHeader.get(0), item1subItems);

        List<String> item2subItems = new ArrayList<>();
        item2subItems.add( getResources().getString(R.string.menu_tog_raster));
        item2subItems.add( getResources().getString(R.string.menu_dload_raster));
        item2subItems.add( getResources().getString(R.string.menu_man_raster));

        // The raster header gets toggle, download and manage.
        listDataChild.put(listDataHeader.get(1), item2subItems);

        List<String> item4subItems = new ArrayList<>();
        item4subItems.add( getResources().getString(R.string.menu_email_map));
        item4subItems.add( getResources().getString(R.string.menu_save_image));

        // The share map header, at index 3, gets email map and save image.
        listDataChild.put(listDataHeader.get(3), item4subItems);
    }

    /**
     * Marks a tapped NavigationView item as checked and closes the drawer. It runs no command.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                (MenuItem menuItem) -> {
                    menuItem.setChecked(true);
                    mDrawerLayout.closeDrawers();
                    return true;
                });
    }

	//method to setup up all the button listeners
	private void setupActionBarButtons()
	{
		//attempt to retrieve all the ImageButtons from the action bar and set their listeners
        ImageButton infoButton = findViewById(R.id.infoButton);
        // Every toolbar button follows the same guard: it does nothing until mapdiv exists and is
        // not updating, then ends measuring and redlining before its own action. The info button
        // shows project details through loadInfo.
        infoButton.setOnClickListener(new View.OnClickListener()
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

                    loadInfo();
                }
            }
        });

        ImageButton presetButton = findViewById(R.id.presetsButton);

        // Presets go through MSG_PRESETS, and openPresets applies the same checks again.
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

                    handler.sendEmptyMessage(MSG_PRESETS);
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

                    // Tablets open favorites as a popup and set fromPopup, so onResume reloads.
                    // Phones clear the activities above it and set firstMapLoad so the next focus
                    // reloads.
                    Intent getFavoritesActivity = new Intent(getApplicationContext(), GetFavorites.class);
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

                    // "failed" is reset to 0 and "first" set to false before favorites open.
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

                    // The redline button toggles: it opens the redline tools when no overlay
                    // exists and finishes otherwise.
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


        // A tap toggles location tracking through requestGetLocation. A long press opens the
        // location options.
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

        // Returning true consumes the long press, so the click listener does not also run.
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

        // Zooms to the whole data range and records the view in history.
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
        // A tap steps back one view in history. A long press opens the full history list.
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
        // Stops location tracking before queries open, so a moving fix can't re-center the map
        // meanwhile.
        queryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mapdiv != null && !mapdiv.updating)
                {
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

                    // The tablet and phone handling matches the favorites button, with no
                    // preference writes.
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
            // A tap toggles the raster layer. A long press opens RasterButtonsView.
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

            // This long-press listener calls FinishRedlining directly instead of through gm, which
            // reaches the same static method.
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

		// The label shows either the zoom level or the element count, chosen by "mapInfoLabel
		// <project>" (true by default). A tap flips the choice.
		Button mapinfo_button = findViewById(R.id.btn_mapinfo);
		if ( mapinfo_button != null )
        {
            mapinfo_button.setOnClickListener(view -> ToggleMapInfoLabel());

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
            // The default of true shows the zoom level before the user has toggled anything.
            boolean showZoomLevel = settings.getBoolean("mapInfoLabel " + project, true);

           if ( showZoomLevel )
            {
				// Show the zoom level button
                GTViewer_View_Position position = gtviewer.GTVView.ViewPosition;
                // Locale-aware format with at most one decimal. Zoom 12.345 shows as "12.3", or
                // "12,3" in a locale that uses decimal commas.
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
	 * Only restores gtviewer when it is null. Otherwise it changes nothing.
	 */
	private static void UpdateLocalsFromViewInfo()
	{
		if (gtviewer == null)
		{
			gtviewer = (GTViewer) gm.getApplicationContext();
		}
	}
	/**
	 * Marks the map view busy, which blocks toolbar and drawer commands. It then cancels the
	 * previous draw and starts a new DrawMapImage.
	 */
	private static void UpdateViewFromData() { if (mapdiv != null) {mapdiv.updating = true;}

        // Only the newest draw should deliver its bitmap. cancel(true) interrupts the older one,
        // and its onPostExecute is then not called.
        if (drawMapTask != null) drawMapTask.cancel(true);

        drawMapTask = new DrawMapImage();
        // THREAD_POOL_EXECUTOR runs draws in parallel instead of queueing them behind other
        // AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            drawMapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            drawMapTask.execute();
    }

	/**
	 * Returns false without acting while the map is missing or redrawing. The raster, download
	 * raster and manage raster items do not end redlining before acting.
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

				handler.sendEmptyMessage(MSG_PRESETS);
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
				// Refresh here sends MSG_GET_MAP, so any saved view info is also applied. The
				// drawer's refresh uses MSG_RELOAD_MAP_WITH_HISTORY_FLAG instead.
				handler.sendEmptyMessage(MSG_GET_MAP);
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
				// toggleRaster itself ends redlining before reloading.
				toggleRaster();
			}
			else if (itemId== R.id.downloadRaster) // the download raster button
			{
				handler.sendEmptyMessage(MSG_DOWNLOAD_RASTER);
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
	 * then ends redlining and sends MSG_GET_MAP, the same message the refresh menu item sends.
	 */
	public void toggleRaster()
	{
		// Progress shows before the reload. setView hides it when the new map is installed.
		handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
		ImageButton rasterButton = findViewById(R.id.rasterButton);
		// Both branches store the new value with commit(), end redlining and reload. Only the
		// button state and the stored value differ.
		if(drawRaster)
		{
			rasterButton.setSelected(false);
			drawRaster = false;
			// commit() writes synchronously, so the value is saved before the reload starts.
			PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).edit().putBoolean("GTWebRaster " + project, drawRaster).commit();

			FinishRedlining();
			handler.sendEmptyMessage(MSG_GET_MAP);
		}
		else
		{
			rasterButton.setSelected(true);
			drawRaster = true;
			PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).edit().putBoolean("GTWebRaster " + project, drawRaster).commit();

			FinishRedlining();
			handler.sendEmptyMessage(MSG_GET_MAP);
		}
	}

	/**
	 * Runs on a long press. It vibrates, then does the lookup on a background thread, because
	 * reading features from the data files can take time.
	 */
	static void handleLongPress()
	{
		vibrate();

		// "none" becomes "-1" before the lookup. Any other preset name is left as is.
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
				// A non-empty "previousHTMLFormURL" means a data collection form is waiting for a
				// map location. The tap then supplies that location and no feature lookup runs.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
				String previousHTMLForm = settings.getString("previousHTMLFormURL", "");
				if(!previousHTMLForm.equals(""))
                {
                    DoublePoint location = gtviewer.GTVView.FromScreenCoordinate(new LongPoint(reviewPtX, reviewPtY));
                    handler.sendEmptyMessage(MSG_REMOVE_FLOATING_CANCEL_BTN);
                    // Stored as "X|Y" in map coordinates, for example "1250.5|880.25". The
                    // floating cancel button is removed first.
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
                    // Reset to true on every lookup. The size check below may clear it.
                    multipleFeatures = true;
                    DoublePoint location = gtviewer.GTVView.FromScreenCoordinate(new LongPoint(reviewPtX, reviewPtY));
                    // The screen point becomes map coordinates, then actual coordinates. With a
                    // coordinate system, tapPoint is converted from those; without one, tapPoint
                    // keeps its previous value.
                    DoublePoint actualCoords = gtviewer.GTVData.ComputeActualCoordinateFromXY(location.X, location.Y);


                    if(gtviewer.GTVData.IsCoordSysAvailable())
					{
                        tapPoint = gtviewer.GTVData.CoordSys.FromSystem(actualCoords.X, actualCoords.Y);
                    }
                    // GetWAIInfoHtmlFromPoint later uses this point for the where-am-I rows.
                    multiFeaturePoint = location;

                    try
					{
                        // The lookup uses an empty filter string. The result list becomes the
                        // items of MSG_FEATURES_POPUP.
                        attrInfoResults = //get a list of features at the point that is long pressed
                                gtviewer.GTVView.GetFeaturesAtPoint(location, "", true, true, 10.0, 10, gm.getApplicationContext());

                    }
					catch(GTI_Exception e)
					{
                        // On failure an error dialog is queued and attrInfoResults set to null, so
                        // no feature popup follows.
                        Log.e("GTViewer", "longpress exception " + e.toString());
                        errorGetMap(e.getLocalizedMessage());
                        attrInfoResults = null;
                        if (mapdiv != null)
                            mapdiv.clearFlags();
                    }
                    if(attrInfoResults != null)
                    {
						for(GTViewer_Feature f : attrInfoResults)
						{
							Log.e("GTViewer", "Fea - Desc: " + f.Description + " Cat: " + f.CategoryId + " Offset: " + f.Offset + " Key1: " + f.Key1 + " Key2: " + f.Key2);
						}

						// Zero or one result selects the single-feature path, which skips the list
						// dialog.
						if(attrInfoResults.size() <= 1)
						{
							multipleFeatures = false;
						}
                        // The handler reads attrInfoResults and multipleFeatures later, so both
                        // are final values by the time the message is sent.
                        handler.sendEmptyMessage(MSG_FEATURES_POPUP);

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
		// A request made while location is already wanted goes to MSG_LOC_OFF instead of asking for
		// location again.
		if(wantLocation)
		{
			// MSG_LOC_OFF stops updates, resets the button and redraws without the indicator.
			handler.sendEmptyMessage(MSG_LOC_OFF);
		}
		else if(checkPermissions())
		{
			getLocation();
		}
		else
		{
			// REQUEST_GET_LOCATION must match the case in onRequestPermissionsResult, or the grant result is passed
			// to the superclass and ignored here.
			requestPermissions(REQUEST_GET_LOCATION);
		}
	}
	// method to request user permission to access location
	private void requestPermissions(final int requestCode)
	{
		boolean shouldProvideRationale =
				ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.ACCESS_FINE_LOCATION);

		// if no rationale is needed, request the permission directly
		if(!shouldProvideRationale)
		{
			// No rationale is needed, so fine and coarse location are requested together at once.
			String[] perms = new String[2];
			perms[0]=Manifest.permission.ACCESS_FINE_LOCATION;
			perms[1]=Manifest.permission.ACCESS_COARSE_LOCATION;
			requestPermissions(perms, requestCode);
		}
		// otherwise show the rationale and ask for permission
		else
		{
			// A rationale is needed, so an indefinite snackbar explains why, and its OK button
			// makes the same request.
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
		// An empty grantResults array means the prompt was dismissed. Neither case acts then, so
		// nothing is shown.
		switch (requestCode)
		{
			// get location permission result
			case REQUEST_GET_LOCATION:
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
					handler.sendEmptyMessage(MSG_GPS_ERROR);
				}
				break;
			}
			// save map image result
			case REQUEST_CODE_SAVE_MAP_IMAGE:
			{
				// The save runs as soon as storage permission is granted. A denial shows an error
				// dialog naming GTViewer.
				if(grantResults.length > 0
						&& grantResults[0]==PackageManager.PERMISSION_GRANTED)
				{
					saveMapImage();
				}
				else if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_DENIED)
				{
					errorString = getResources().getString(R.string.error_saving_map_image) + " GTViewer.";

					handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
				}
				break;
			}
			default:
			{
				// Request codes other than REQUEST_GET_LOCATION and REQUEST_CODE_SAVE_MAP_IMAGE are left to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
	//method to show an indefinite snack bar with an action
	private void showSnackbar(final int mainTextStringId, final int actionStringId, final View.OnClickListener listener) {
		// The snackbar is attached to the content view and stays until its action is tapped.
		Snackbar.make(findViewById(android.R.id.content), getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE)
				.setAction(getString(actionStringId), listener).show();
	}

	/**
	 * Starts location tracking: it refuses without a coordinate system, asks for permission if
	 * missing, then checks device location settings before requesting updates. The success
	 * listener turns tracking on, unless a previous fix lies outside the data range. A resolvable
	 * settings failure shows the system dialog instead.
	 */
	public void getLocation() {
        try {
        	
        	// Without a coordinate system, a latitude and longitude can't be placed on the map, so
        	// an error is shown and no updates are requested.
        	if (gtviewer.GTVData.IsCoordSysAvailable() == false){
        		errorGetMap(getResources().getString(R.string.unsupported_loc));
        		return;
        	}
        	
        	// Both fine and coarse permission are required here, while checkPermissions accepts
        	// either one. REQUEST_GET_LOCATION identifies this request in the permission result.
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (gm.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || gm.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
        		String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        		gm.requestPermissions(permissions, REQUEST_GET_LOCATION);
        	} else {
				// firstLocUpdate is true when no fix exists yet. The range test below then has
				// nothing to test.
				if (currentLocation == null)
					firstLocUpdate = true;
				else
					firstLocUpdate = false;
        		
        		// Asks for a fix about every 5000 ms with high-accuracy priority.
        		mLocationRequest = new LocationRequest();
        		mLocationRequest.setInterval(5000);
        		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    			            		
		        // The settings check uses the same request, so it tests the settings this request
		        // needs.
		        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);		            
		       
		        Task<LocationSettingsResponse> locationSettingsResponseTask = 
						LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
		        
		        // The listener runs on this activity's thread, so Looper.myLooper() below delivers
		        // fixes on that looper. It tests the previous fix, currentLocation, not a new one.
		        locationSettingsResponseTask.addOnSuccessListener(this, locationSettingsResponse -> {
					ImageButton locButton = (ImageButton)findViewById(R.id.locButton);

							// Ignore location settings outside of data range
					if (firstLocUpdate || gtviewer.GTVData.DoesGpsRangeContainLocation(currentLocation))
					{
						// Tracking is now on: the button is selected, the toggle flag set and the
						// marker enabled before updates start.
						locButton.setSelected(true);
						wantLocation = true;
						showGPSIndicator = true;
						// mLocationCallback must be the same instance that stopLocationUpdates
						// passes to removeLocationUpdates.
						mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
					}
					else
					{
						locButton.setSelected(false);
						errorGetMap(getResources().getString(R.string.gps_out_of_range));
					}

		        });

		        // Only resolvable failures get the system settings dialog, and its result returns
		        // with REQUEST_CHECK_SETTINGS. Any other failure is dropped without a message.
		        locationSettingsResponseTask.addOnFailureListener(this, e -> {
				    if (e instanceof ResolvableApiException) {
				        // Location settings are not satisfied, but this can be fixed
				        // by showing the user a dialog.
				        try {
				            // Show the dialog by calling startResolutionForResult().
				            ResolvableApiException resolvable = (ResolvableApiException) e;
				            resolvable.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);

				        } catch (IntentSender.SendIntentException sendEx) {
				            // Ignore the error.
				        }
				    }
				});
        	}
        }
        catch (Exception e) {
        	// Any exception, such as a missing permission at request time, is reported with the
        	// no-GPS message.
        	errorGetMap(getResources().getString(R.string.no_gps));
        }
    }
	
	
	/**
	 * Stops tracking. pauseOnly true, used by onPause, only stops updates. false also clears the
	 * "location" preference and redraws without the marker. The button reset and marker flag run
	 * in the completion listener, after removal finishes.
	 */
	private static void stopLocationUpdates(boolean pauseOnly)
	{
		// The early return makes a second call harmless. wantLocation is cleared before removal
		// starts, so overlapping calls skip too.
		if (!wantLocation)
			return;
        // Cleared before the asynchronous removal, so the checks that read it see tracking as off
        // at once.
        wantLocation = false;
        // The completion listener is bound to gm and runs on its thread, where it changes the
        // button.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
        	.addOnCompleteListener(gm, new OnCompleteListener<Void>() {
	        @Override
	        public void onComplete(Task<Void> task) {            
	        	wantLocation = false;
				// A pause keeps the preference and the picture as they are. Only a full stop
				// clears "location" and starts a redraw.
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
	            // is a different object posts MSG_CURRENT_LOC, even when the position has not changed.
	            if (locationResult.getLastLocation() != currentLocation)
	            {
	            	// The last location in the batch becomes currentLocation before
	            	// MSG_CURRENT_LOC is sent, so the handler reads the new fix.
	            	currentLocation = locationResult.getLastLocation();
		     		handler.sendEmptyMessage(MSG_CURRENT_LOC);
	            }
	        }
		};
    }
	
	/**
	 * True when either fine or coarse location is granted. Below API 23 it always returns false.
	 */
	private boolean checkPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (gm.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || gm.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

	@Override
	protected void onPause() {
		// Only pauses updates, keeping the "location" preference, and runs before super.onPause.
		stopLocationUpdates(true);
    	
    	Log.e("GTViewer", "onPause");
    	
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		Log.e("GTViewer", "onStop");
		
		// Any draw still in flight is dropped. The drawing is then taken down and the view saved
		// for the restart thread.
		imageDrawCancelled = true;
		// Ending redlining here also saves the session graphics and queues a reload.
		if (mapdiv != null && mapdiv.redlining)
			FinishRedlining();
		
		// The center, zoom and preset saved here are read and then cleared by the restart thread
		// on the next MSG_GET_MAP.
		if (gtviewer.GTVView != null) {
			// So we restore the right view when calling GetMap again:
			GTViewer_View_Position pos = gtviewer.GTVView.ViewPosition;
			gtviewer.SetSavedViewInfoWithX(pos.ViewCenter.X,
					pos.ViewCenter.Y, pos.GetViewZoomLevel(), gtviewer.GTVView.DisplaySettings.CurrentPreset);
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Back is ignored while no map exists or while redlining. While measuring it only ends
		// measuring. Otherwise the default back runs.
		if (mapdiv == null || mapdiv.redlining || mapdiv.measuring) {
			// Back is ignored while redlining
			if (mapdiv != null && !mapdiv.redlining && mapdiv.measuring)
				FinishMeasuring();
		}
		else
		    super.onBackPressed();
	}
	
		
	/**
	 * Re-points gm at this instance and reloads lost data. Flags set before leaving decide which
	 * reload message to send. Several flags can be set together, and each one sends its own
	 * message.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		imageDrawCancelled = false;
		Log.e("GTViewer", "GetMap onResume");
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
        
        // gm must be this instance before any message below is handled, since the handler uses it
        // for every view and dialog.
        gtviewer = (GTViewer)getApplicationContext();
        gm = this;
		if (gtviewer.GTVData == null || gtviewer.GTVView == null)
			ReloadProject();
		
		// MSG_BACK_ATTR is skipped while the detail-view return button is showing.
		if(fromAttrInfo && !MapDrawableImageView.showDetailReturnButton) {
			// The flag is cleared before the message is sent, so one return sends one
			// MSG_BACK_ATTR.
			Log.e("GTViewer", "fromAttrInfo");
			fromAttrInfo = false;
			handler.sendEmptyMessage(MSG_BACK_ATTR);	
		}
		
		// Set via MSG_FROM_RASTER before RasterManager returns.
		if (fromRasterMan) {
			fromRasterMan = false;
			handler.sendEmptyMessage(MSG_GET_MAP);
		}  
		
		// Set when a tablet popup opened from the toolbar or menu. onResume does not clear it
		// here.
		if (fromPopup) {
			Log.e("GTViewer", "from popup");
			handler.sendEmptyMessage(MSG_GET_MAP);
		}
		
		// Set by popupCurrentLocationButtons. It is cleared once the map reloads.
		if (fromPersistentPopup && !MapDrawableImageView.showDetailReturnButton) {
			Log.e("GTViewer", "from persistent popup");
			fromPersistentPopup = false;
			handler.sendEmptyMessage(MSG_GET_MAP);
		}
		
        // The raster toggle state survives in the static flag, so the button is selected again on
        // resume.
        if (drawRaster) {
        	ImageButton rasterButton = (ImageButton)findViewById(R.id.rasterButton);
			rasterButton.setSelected(true);
        }
        
		// Tracking is restarted when "location" is still stored, either directly or after a
		// permission prompt.
		if (prefs.getBoolean("location", false)) {
			if (checkPermissions()) { 
				getLocation(); 
			} else {
				if(!checkPermissions())
					requestPermissions(REQUEST_GET_LOCATION);
			}
		}
		
		// Session graphic selection is cleared on every resume.
		if ( gtviewer != null) {
			gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
		}
	}	
	
	
    /********************
     * Attribute Info
     * ******************/
   
    public static void goAttrInfo(GetMap gm, int index) {
        // fromAttrInfo makes onResume send MSG_BACK_ATTR on return, which clears the highlight
        // GetAttrInfoHtmlFromFeature added. The gm parameter shadows the static field.
        fromAttrInfo = true;
        // Narrow layout: go to full screen webview, else in popup
	    // Prepare intent and info for Web View Controller
	    Intent attrIntent = new Intent(gm.getApplicationContext(), WebViewController.class);
	    // Tablets open the viewer as a popup over the map. Phones open it full screen.
	    if (gtviewer.isTablet())
	    	attrIntent.putExtra("popup", true);
	
	    // The page reaches WebViewController through the "attrInfo" preference, not as an intent
	    // extra.
	    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).edit();
	    String attrInfoArr[];
	    
	    // An empty or null result list gives a null feature, which produces only the where-am-I
	    // page.
	    if (attrInfoResults == null || attrInfoResults.size() == 0)
	    	attrInfoArr = GetAttrInfoHtmlFromFeature(null);
	    else
	    	attrInfoArr = GetAttrInfoHtmlFromFeature(attrInfoResults.get(index));
	    
	    // A null result means no HTML was built. MSG_BACK_ATTR is then sent and an error is shown
	    // instead of opening the viewer.
	    if (attrInfoArr != null) {
			// Element 0 holds the feature names, so element 1 is the first HTML page. For one
			// feature the array is its name followed by its page, and that page is stored.
			prefsEditor.putString("attrInfo", attrInfoArr[1]);
			prefsEditor.commit();
			
			gm.startActivity(attrIntent);
	    }
	    else {
	    	// HTML failed to be generated, go back:
			handler.sendEmptyMessage(MSG_BACK_ATTR);
			errorGetMap(gm.getResources().getString(R.string.problem_reviewing));
	    }
    }
	
  
	/**
	 * Replaces the map view with one built from image at the current size. It carries over the
	 * redlining and measuring flags, applies the saved matrix, and shows or removes the detail
	 * return button to match the current history entry. It ends by hiding progress and clearing
	 * updatingView.
	 */
	public static void setView() {
		Boolean isRedlining = false, isMeasuring = false;
		
		// The old view's tool flags are read before it is removed, so the new view continues the
		// same tool.
		if (mapdiv != null) {
			isRedlining = mapdiv.redlining;
			isMeasuring = mapdiv.measuring;
			mapViewLL.removeView(mapdiv);
			mapdiv = null;
		}
		
		Log.e("GTViewer", "set view");
        
		// The new view is sized to screen_width and screen_height and laid out at 0,0, which puts
		// the map at the container's top-left.
		mapdiv = new MapDrawableImageView (gm,screen_height,screen_width,appVersion,deviceID);
		mapdiv.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT,CoordinatorLayout.LayoutParams.MATCH_PARENT));
		mapdiv.layout(0, 0, screen_width, screen_height);
		mapdiv.setScaleType(ImageView.ScaleType.MATRIX);
        
        PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
        
        mapViewLL.addView(mapdiv);
        
        // The bitmap is passed with the last fix's bearing, or 0 when there is no fix.
        if (currentLocation != null) {
        	mapdiv.changeMap(image, currentLocation.getBearing());
        }
        else {
        	mapdiv.changeMap(image, (float) 0.0);
        }		
		Log.e("GTViewer", "changeMap");
		
        // The flags are restored after changeMap.
        mapdiv.redlining = isRedlining;
    	mapdiv.measuring = isMeasuring;
		// A failure to draw the marker shows the no-GPS message. The map itself stays displayed.
		if (showGPSIndicator) {
			try {
		    	mapdiv.drawGpsIndicator(gm, currentLocation);
	    	}
	        catch (Exception e) {
	        	errorGetMap(gm.getResources().getString(R.string.no_gps));
	        }
		}
    	
    	// Marks the redline overlay as unfinished, since the new view may be drawn on again.
    	if (redlineOverlay != null)
    		redlineOverlay.redlineFinished = false;    	
    	
    	// The matrix is reset from savedMatrix, dropping any unsaved pan or zoom, and applied to
    	// the new view.
    	matrix.set(savedMatrix);
    	mapdiv.setImageMatrix(matrix);
    	
    	mapdiv.clearFlags();
    	
    	showProgressDialog(false);
    	if(drawRaster == true) {
			ImageButton rasterButton = (ImageButton)gm.findViewById(R.id.rasterButton);
			rasterButton.setSelected(true);
		}   
    	
		// A detail entry in history shows the return button. Otherwise a leftover button is
		// removed and its flag cleared.
		if (gtviewer.GTVView.ViewHistory.IsCurrentViewDetail())
			showDetailReturnButton();
		else if (MapDrawableImageView.showDetailReturnButton) {
			fl.removeView(redlineLayout);
			redlineLayout = null;
			returnButton = null;
			mapdiv.invalidate();
			MapDrawableImageView.showDetailReturnButton = false;
		}
		
		// Cleared last, so isViewUpdating reports true until the new view is fully set up.
		updatingView = false;
	}

	/**
	 * Reads only dispName, rx, ry and savedMatrix, and ignores the other arguments. An empty
	 * current_preset becomes "none". Otherwise it takes dispName: "" turns into "none", and a
	 * later call with "Ops" then stores "Ops".
	 */
	public static void informGetMap(double mapWidth, double mapHeight,
			List<String> dispList, String dispName, double rx, double ry,
			double controlCenterX, double controlCenterY,
			double controlHeight, double controlWidth, Matrix savedMatrix,
			boolean resumeRedlining) {
		
		
		// An empty current_preset marks the state before any preset was set.
		if (current_preset.length() == 0) {
			// No preset yet
			current_preset = "none";
		} else 	
			current_preset = dispName;
		
		reviewPtX = rx;
		reviewPtY = ry;
		
		// matrix now refers to the caller's object. Later changes the caller makes to it will show
		// on the next setView.
		matrix = savedMatrix;
	}
	
	
	/***************
	 * Error and Options Popups
	 ***************************/
	public static void errorGetMap(String string) {
		// A single static slot holds the message. A second error before MSG_DEFAULT_ERROR is handled
		// replaces the first.
		errorString = string;
		// The dialog shows the message that is in errorString when the handler reaches it.
		handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
	}
	
	/******
	 * Error Popups
	 ******/
	public static void errorPopUp(GetMap gm) {
		// Always shows the default_error resource text. It ignores errorString.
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
	
	/**
	 * Shows error in a dialog titled "GTViewer". Only a message equal to the exact text "GPS Out
	 * of Data Range Error" also stops tracking and removes the "location" preference.
	 */
	public static void defaultErrorPopUp(GetMap gm, String error) {
		// The match is an exact comparison with a fixed English string, so a differently worded or
		// translated message skips this branch.
		if (error.equals("GPS Out of Data Range Error")) {
			try
    		{
				stopLocationUpdates(false);
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
	            SharedPreferences.Editor prefsEditor = prefs.edit();
	            prefsEditor.remove("location");
	            prefsEditor.commit();
			} catch(SecurityException e) {
				// A SecurityException while stopping adds the verify-GPS dialog before the error
				// dialog.
				gpsErrorPopUp(gm);
			}
		}
		
		Log.e("GTViewer", "Default error: " + error);
		
		// The OK button only closes the dialog.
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
	
	/**
	 * Shows the verify_gps text with an OK button that only closes the dialog.
	 */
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
		// Location tracking stops even when the guard below then returns without opening anything.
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
    	
	    // Tablets show the display manager as a popup. Phones set firstMapLoad so focus returning
	    // to the map reloads it with the chosen preset.
	    if (gtviewer.isTablet())
	    	intent.putExtra("popup", true);
	    else
	    	firstMapLoad = true;
	    
	    gm.startActivity(intent);
	}
	
	
	/**
	 * Moves the map for a new fix on a background thread. It converts latitude and longitude to
	 * system coordinates, caps the zoom, then either re-centers and redraws or only redraws the
	 * marker. Nothing happens while a draw is in progress.
	 */
	public static void locationUpdated()
	{
		Log.e("GTViewer", "Location updated");
		
		// Both the coordinate conversion and the view change run off the UI thread, and only
		// messages go back to the handler.
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Latitude comes first and longitude second. A null result, such as a fix the
				// coordinate system can't convert, ends the update.
				DoublePoint pt = gtviewer.GTVData.CoordSys.FromLatLon(currentLocation.getLatitude(), currentLocation.getLongitude());
				
				if(pt == null)
					return;

				// Fixes that arrive while a draw is running are ignored. The next fix moves the
				// map.
				if (!mapdiv.updating) {
					// The converted point is turned from actual coordinates into the view's system
					// coordinates.
					DoublePoint systemCoordinate = gtviewer.GTVData.ComputeSystemCoordinateFromXY(pt.X,pt.Y);
					boolean shouldUpdate = false;
					
					// The envelope is read before the zoom is capped, so the containment test
					// below uses the range from before any zoom change.
					DoubleRange viewEnvelope = gtviewer.GTVView.ViewRange;
					
					// Check if we are outside of DefaultZoomLevel
					if (gtviewer.GTVView.ViewPosition.GetViewZoomLevel() >= gtviewer.GTVData.DefaultZoomLevel)
						gtviewer.GTVView.SetViewZoomLevel(gtviewer.GTVData.DefaultZoomLevel);
					
					// With the marker enabled here, the redraw below also draws it.
					showGPSIndicator = true;
					
					// Custom GPS Preference Setting
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
				    // "gpsIndicatorMode" defaults to 0, which keeps the fix centered.
				    Integer settingSelection = prefs.getInt("gpsIndicatorMode",0);
				    
					// Mode 0 re-centers on every fix. The == test compares object references, so a
					// newly computed point never matches and each fix re-centers.
					if (settingSelection == 0) { // Center on Map
						// When re-centering, progress is shown at once, since the map is about to
						// redraw.
						if (gtviewer.GTVView.ViewPosition.ViewCenter == systemCoordinate)
							return;
						else {
							gtviewer.GTVView.SetViewPosition(systemCoordinate);
							handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
						
							shouldUpdate = true;
						}
					}
					else {
						// Other modes re-center only when the fix leaves the visible range. A fix
						// inside the range only moves the marker.
						if (!viewEnvelope.ContainsPoint(systemCoordinate)) {
							gtviewer.GTVView.SetViewPosition(systemCoordinate);
							handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
							shouldUpdate = true;
						}
					}
					
					// A move redraws the map, which draws the marker through setView. Otherwise
					// MSG_DRAW_GPS_IND moves only the marker.
					if (shouldUpdate) {
						UpdateLocalsFromViewInfo();
						UpdateViewFromData();
					}
					else
						handler.sendEmptyMessage(MSG_DRAW_GPS_IND);
				}
			}
		}).start();

	}
	
	
	/**
	 * Search opens the query screen. firstMapLoad is set so the map reloads when focus comes back.
	 */
	@Override
	public boolean onSearchRequested() {
		firstMapLoad = true;
		
		Intent GetQueriesIntent = new Intent(getApplicationContext(), GetQueries.class);
		GetQueriesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(GetQueriesIntent);    	
		// Returning false tells the system search UI not to open.
		return false;
    }

   /**
    * Asks for a name, rejects blank and duplicate names by reopening the prompt, then saves the
    * current view as a favorite. The favorite is stored as a pipe-delimited record of name,
    * center, zoom, preset and detail flag, plus category filters when the preset was edited.
    */
   public void addFavorite()
   {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      final EditText input = new EditText(this);

      alert.setTitle(gm.getResources().getString(R.string.enter_desc));
      alert.setView(input);
      alert.setCancelable(false);
      alert.setPositiveButton(gm.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int whichButton)
         {
            // The trimmed text is escaped because "|" separates the record's fields. "Main|North*"
            // becomes "Main<~pipe~>North<~asterisk~>".
            String theDesc = input.getText().toString().trim();
            theDesc = theDesc.replace("*","<~asterisk~>").replace("|","<~pipe~>");
            // All existing favorite names are collected for the case-insensitive duplicate check
            // below.
            List<String> existingDesc = new ArrayList<String>();
            List<GTViewer_Favorite> favsList = gtviewer.GTVData.FavoriteMgr.FavoriteList;
            for (int i = 0; i < favsList.size(); i++)
            {
               existingDesc.add(favsList.get(i).Name);
            }

            // A blank name shows an error whose OK calls addFavorite again, so the prompt reopens.
            if (theDesc.equals(""))
            {
               // -- show an error when the input is a blank string
               AlertDialog.Builder builderError = new AlertDialog.Builder(gm);

               builderError.setTitle("GTViewer");
               builderError.setMessage(getResources().getString(R.string.no_blank_fav));
               builderError.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                     addFavorite();
                  }
               });
               builderError.show();
            }
            else if (containsIgnoreCase(existingDesc,theDesc))
            {
               // -- input is not unique so it must be replaced
               //    show an error with instructions
               AlertDialog.Builder builderError = new AlertDialog.Builder(gm);

               builderError.setTitle("GTViewer");
               builderError.setMessage(getResources().getString(R.string.enter_unique_desc));
               builderError.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                     addFavorite();
                  }
               });
               builderError.show();
            }
            else
            {
               //--- add the favorite
               GTViewer_Preset existingPreset = gtviewer.GTVView.DisplaySettings.CurrentPreset;
               // Stays empty when no preset is active, which leaves the preset field blank in the
               // record.
               String presetName = "";
               if (existingPreset != null)
               {
                  presetName = existingPreset.Name;
               }

               //--- add the current center and zoom level for the favorite
               NumberFormat format = DecimalFormat.getInstance();
               // Up to nine decimals with no grouping. Commas become dots, so a decimal-comma
               // locale also writes "1234567.5".
               format.setMaximumFractionDigits(9);
               format.setGroupingUsed(false);
               StringBuilder theNewFav = new StringBuilder("");
               // The record reads, for example, "Depot|1234567.5|7654321.25|12|Ops|0|". The sixth
               // field is 1 when the current view is a detail view.
               theNewFav.append(theDesc + "|" +
                  format.format(gtviewer.GTVView.ViewPosition.ViewCenter.X).replace(",",".") + "|" +
                  format.format(gtviewer.GTVView.ViewPosition.ViewCenter.Y).replace(",",".") + "|" +
                  format.format(gtviewer.GTVView.ViewPosition.GetViewZoomLevel()).replace(",",".") + "|" +
                  presetName + "|" + (gtviewer.GTVView.ViewHistory.IsCurrentViewDetail() ? "1" : "0") + "|");
               //----------------------
               //--- save any current category filters in case the user modified the filter of a saved preset
               if (gtviewer.GTVView.DisplaySettings.PresetEdited)
               {
                  // Only for an edited preset, each category's filter status is appended as
                  // "catId,status|", for example "5,1|".
                  Set keys = gtviewer.GTVView.DisplaySettings.CatMap.keySet();
                  Iterator<Integer> iterator = keys.iterator();
                  while (iterator.hasNext())
                  {
                     int catId = iterator.next();
                     theNewFav.append(catId + "," + gtviewer.GTVView.DisplaySettings.GetFilterForCategory(catId).DisplayStatus + "|");
                  }
               }
               //--- done adding the category filters for a preset that has been modified
               //---------------------

               gtviewer.log.Add(5,theNewFav.toString());
               // GTViewer_Favorite is built from the record text, with the same fields in the same
               // order.
               GTViewer_Favorite fav = new GTViewer_Favorite(theNewFav.toString());
               gtviewer.GTVData.FavoriteMgr.AddFavorite(fav);
               gtviewer.log.Add(5,"Added favorite");
               // The list is saved straight away, so the new favorite survives a restart.
               GetFavorites.saveFavorites(gm.getApplicationContext());
               gtviewer.log.Add(5,"Saved Favorites");
               Toast.makeText(gm,getResources().getString(R.string.fav_saved),Toast.LENGTH_SHORT).show();
            }
         }
      });

      alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() // --- this is the code to handle a cancel operation
      {
         public void onClick(DialogInterface dialog, int whichButton)
         {
            dialog.cancel();  // this needs to double as the cancel operation
         }
      });

      alert.show();
   }


   /**
    * Picks the help PDF by device language. German gets the _de file and every other language the
    * default. OpenLocalPDF opens it.
    */
   private void openHelpDialog()
   {
      String strHelpFile = "GTViewer_Android_Help.pdf";

      Locale currLocale = Locale.getDefault();
      String strLang = currLocale.getLanguage();

      if (strLang.equals("de"))
      {
         strHelpFile = "GTViewer_Android_Help_de.pdf";
      }


      // The file name is given without a path, so OpenLocalPDF looks the file up itself.
      OpenLocalPDF openFile = new OpenLocalPDF(this.getApplicationContext(),strHelpFile);
      openFile.execute();
   }


   public static void showProgressDialog(boolean show)
   {
      // The progress bar is looked up again on each call, because gm may be a newer instance than
      // last time.
      myProgressBar = (ProgressBar) gm.findViewById(R.id.map_progress_bar);
      if (show)
         myProgressBar.setVisibility(View.VISIBLE);
      else
         myProgressBar.setVisibility(View.GONE);
   }


   /**
    * Vibrates for 50 ms to confirm a long press. It needs the VIBRATE permission.
    */
   public static void vibrate()
   {
      Vibrator v = (Vibrator) gm.getSystemService(Context.VIBRATOR_SERVICE);

      // Vibrate for 50 milliseconds
      v.vibrate(50);
   }


   /**
    * Builds an HTML page of project, view and version details. On a tablet it shows the page in
    * the popup. On a phone it passes the page through the "attrInfo" preference to
    * WebViewController. Location tracking stops first.
    */
   private void loadInfo()
   {
      if (wantLocation)
      {
         stopLocationUpdates(false);
      }

      SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
      // "projectDesc" falls back to the project name when unset.
      String projDesc = mPrefs.getString("projectDesc", project);

      String versionName;
      try
      {
         versionName = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
         e.printStackTrace();
         versionName = "";
      }

      // The preset name is taken from the view's current display settings. theCurrentPreset is
      // shown as "Default" when there is none.
      if (gtviewer.GTVView.DisplaySettings.CurrentPreset != null)
         theCurrentPreset = gtviewer.GTVView.DisplaySettings.CurrentPreset.Name;
      else
         theCurrentPreset = "Default";

      String strCoordSys = gtviewer.GTVData.CoordSys.GetName();

      // This local deviceID comes from the "deviceID" preference, defaulting to "none", and
      // shadows the static field.
      String deviceID = mPrefs.getString("deviceID", "none");
      // At most two decimals and no grouping. A zoom of 12.3456 shows as "12.35".
      NumberFormat format = DecimalFormat.getInstance();
      format.setMaximumFractionDigits(2);
      format.setGroupingUsed(false);

      String strZoomLevel = String.valueOf(format.format(gtviewer.GTVView.ViewPosition.GetViewZoomLevel()));
      DoublePoint cenXY;
      cenXY = gtviewer.GTVView.ViewPosition.ViewCenter;

      // The view center is converted to actual coordinates, so the shown X,Y match the coordinates
      // a user would read elsewhere.
      DoublePoint cenCoords = gtviewer.GTVData.ComputeActualCoordinateFromXY(cenXY.X, cenXY.Y);
      String strCenterXY = format.format(cenCoords.X) + ", " + format.format(cenCoords.Y);
      String strAttrInfo = "";

      // Sections open and close in pairs. Each StartAttrInfoTable needs a matching
      // EndAttrInfoTable before the next one.
      strAttrInfo += CommonFunctions.StartAttrInfo(this.getResources().getString(R.string.menu_info));

         // put in the project related values (name, description, server)
         strAttrInfo += CommonFunctions.StartAttrInfoTable(this.getResources().getString(R.string.project));

            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.name),project);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.desc),projDesc);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.server),server);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.current_preset),theCurrentPreset);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.current_zoom),strZoomLevel);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.cen_xy),strCenterXY);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.coordsys),strCoordSys);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.device_id),deviceID);

            // raster is available when the GTM offers a raster source: GTWeb, Bing or Google Maps
            String strRaster;
            if (gtviewer.GTVData.IsGTWebRasterAvailable() || gtviewer.GTVData.IsBingRasterAvailable() || gtviewer.GTVData.IsGoogleMapsRasterAvailable())
            {
               strRaster = this.getResources().getString(R.string.yes);
            }
            else
            {
               strRaster = this.getResources().getString(R.string.no);
            }
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.raster_avail),strRaster);

            // Each project row appears only when its name is non-null and non-empty.
            if ((gtviewer.GTVData.GTShareProject!=null) && (!gtviewer.GTVData.GTShareProject.equals("")))
              strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.redline_project),gtviewer.GTVData.GTShareProject);
            if ((gtviewer.GTVData.DataCollectionMgr.ProjectName != null) && (!gtviewer.GTVData.DataCollectionMgr.ProjectName.equals("")))
               strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.webapp_project),gtviewer.GTVData.DataCollectionMgr.ProjectName);

            if(gtviewer.GTVView.EmphasizeSessionGraphicsActive) strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.menu_emphasize),this.getResources().getString(R.string.yes));
            else strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.menu_emphasize),this.getResources().getString(R.string.no));
         strAttrInfo += CommonFunctions.EndAttrInfoTable();

         // put in the version number
         strAttrInfo += CommonFunctions.StartAttrInfoTable(this.getResources().getString(R.string.version));
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.number),versionName);
         strAttrInfo += CommonFunctions.EndAttrInfoTable();

      strAttrInfo += CommonFunctions.EndAttrInfo();

      // Tablets load the page into wv. The base URL is null and the text is passed as ISO-8859-1.
      if(gtviewer.isTablet())
      {
         wv.loadDataWithBaseURL(null, strAttrInfo, "text/html", "ISO-8859-1", null);
         wv.pageUp(true);
         int attrViewHeight;
         int attrViewWidth;
         // Both branches give the same result: half the view's width and height. A 1200 by 800
         // view gets a 600 by 400 popup.
         if(gtviewer.GTVView.ViewPixelHeight < gtviewer.GTVView.ViewPixelWidth)
         {
            attrViewHeight = (int)(gtviewer.GTVView.ViewPixelHeight * 0.5);

            attrViewWidth = gtviewer.GTVView.ViewPixelWidth / 2;
         }
         else
         {
            attrViewHeight = (int)(gtviewer.GTVView.ViewPixelHeight * 0.5);
            attrViewWidth = gtviewer.GTVView.ViewPixelWidth / 2;
         }
         // The popup is shown at the bottom-left with a 10-pixel offset, then resized to the
         // computed size.
         attrInfoPopUp.showAtLocation(attrInfoLayout, Gravity.BOTTOM|Gravity.START, 10 , 10);
         attrInfoPopUp.update(attrViewWidth,attrViewHeight);
      }
      else
      {
         // On phones the page goes through preferences to a full-screen viewer. fromAttrInfo makes
         // onResume clear the highlight on return.
         fromAttrInfo = true;

         SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).edit();
         prefsEditor.putString("attrInfo", strAttrInfo);
         prefsEditor.commit();

         Intent doIt = new Intent(gm.getApplicationContext(), WebViewController.class);
         gm.startActivity(doIt);
      }
   }


   /**
    * Case-insensitive search that stops at the first match. An empty list returns false.
    */
   public boolean containsIgnoreCase(List<String> l, String s)
   {
      Iterator<String> it = l.iterator();
      while (it.hasNext())
      {
         if (it.next().equalsIgnoreCase(s))
            return true;
      }
      return false;
   }


   /**
    * Writes the current map bitmap to a temporary PNG and offers it through a share chooser. The
    * file is exposed by a FileProvider URI with read access granted.
    */
   private void emailMap()
   {
      Intent i = new Intent(Intent.ACTION_SEND);
      i.setType("text/plain");

      i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_map_sub) + " GTViewer");
      i.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.email_map_text));

      Uri mapImgUri;
      try
      {
         // createTempFile puts "gtviewer_img*.png" in the app's external Pictures folder.
         File mapImg = gm.createTempFile("gtviewer_img");

         mapdiv.updating = false;

         FileOutputStream fos = new FileOutputStream(mapImg);
         // PNG is lossless, so the quality value of 100 has no effect on the output.
         image.compress(Bitmap.CompressFormat.PNG, 100, fos);
         fos.close();

         // The authority is the package name plus ".provider" and must match a FileProvider
         // declared in the manifest, or getUriForFile throws.
         String providerID = gm.getApplicationContext().getPackageName() + ".provider";
         mapImgUri = FileProvider.getUriForFile(gm, providerID, mapImg);

         i.putExtra(android.content.Intent.EXTRA_STREAM, mapImgUri);
         i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         i.putExtra(Intent.EXTRA_STREAM, mapImgUri);
         i.putExtra("file", mapImg);
         // The chooser starts for a result with request code 1.
         gm.startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.send_email_in)), 1);
      }
      catch (IOException e)
      {
         gtviewer.log.Add(1, gm.getResources().getString(R.string.problem_email_map) + e.getLocalizedMessage());
         errorGetMap(gm.getResources().getString(R.string.problem_email_map) + e.getLocalizedMessage());
      }
   }


   /**
    * Saves the map as a PNG named from the current date text. Below API 29 the file goes into
    * Pictures/savedMapImages; from 29 on it goes into DCIM through MediaStore. Success is reported
    * through the MSG_DEFAULT_ERROR dialog.
    */
   private void saveMapImage()
   {
      DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
      // Date.toString() text is used for the name and can contain spaces and colons.
      String dateTime = Calendar.getInstance().getTime().toString();
      String imageFileName = dateTime + ".png";

      OutputStream fos = null;
      File mapImgFile = null;

      try
      {
         // Below API 29 the file is written directly to public storage. This path needs
         // WRITE_EXTERNAL_STORAGE from API 23 on.
         if (Build.VERSION.SDK_INT < 29)
         {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File mapImgDir = new File(root, "savedMapImages");
            if (!mapImgDir.exists())
               mapImgDir.mkdir();

            mapImgFile = new File(mapImgDir, imageFileName);
            fos = new FileOutputStream(mapImgFile);
         }
         else
         {
            // From API 29 on, the image goes into MediaStore's external images under the DCIM
            // relative path, so no storage permission is needed.
            ContentResolver resolver = gm.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName);
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            Uri imgUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            fos = resolver.openOutputStream(imgUri);
         }

         // Any failure from here on, including a missing bitmap, is caught below and reported as
         // an error.
         image.compress(Bitmap.CompressFormat.PNG, 100, fos);

      }
      catch (Exception e)
      {
         errorGetMap(getResources().getString(R.string.exception) + ": " + e.getLocalizedMessage() + " " + getResources().getString(R.string.saving_map_image));
         return;
      }
      finally
      {
         try
         {
            if (fos != null)
            {
               fos.close();
            }
         }
         catch (IOException e2)
         {
            errorGetMap(getResources().getString(R.string.exception) + ": " + e2.getLocalizedMessage() + " " + getResources().getString(R.string.saving_map_image));
            return;
         }
      }

      // Only direct file writes need a media scan to appear in galleries. MediaStore inserts are
      // indexed already.
      if (Build.VERSION.SDK_INT < 29)
      {
         mapdiv.updating = false;
         // Scanning with the "image/png" type adds the new file to the media store.
         MediaScannerConnection.scanFile(this,new String[]{mapImgFile.toString()},new String[]{"image/png"},null);
      }

      // The success text travels in errorString, which must be set before MSG_DEFAULT_ERROR is posted.
      errorString = getResources().getString(R.string.success_saving_map);
      handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
   }


   /**
    * Moves the view to the given center and scale, then loads it. The move is recorded in history
    * unless a detail view is showing.
    */
   public static void getNextMap(double centerX, double centerY, double viewScale)
   {
      Log.e("GTViewer", "centerX: " + centerX + " cenY: " + centerY);
      // The pixel size is set first, so the new scale applies to the current screen.
      gtviewer.GTVView.SetViewPixelSize(screen_width,screen_height);
      gtviewer.GTVView.SetViewPosition(centerX,centerY,viewScale);

      Log.e("GTViewer", "viewPosX: " + gtviewer.GTVView.ViewPosition.ViewCenter.X + " viewPosY: " + gtviewer.GTVView.ViewPosition.ViewCenter.Y);

      // A move inside a detail view is not recorded, so returning from the detail view skips it.
      if (!MapDrawableImageView.showDetailReturnButton)
      {
         // add info to the view history info so it can be returned to later
         gtviewer.GTVView.AddInfoToViewHistory(false);
      }

      handler.sendEmptyMessage(MSG_GET_MAP);
   }


   /**
    * Zooms to the full data extent and records it in history.
    */
   private static void fitData()
   {
      // The data range is copied before ExpandByPercentage(.05) enlarges it, so the data's own
      // range stays unchanged. ReloadProject uses the same expansion for the first view.
      DoubleRange range = new DoubleRange(gtviewer.GTVData.DataRange);
      range.ExpandByPercentage(.05);
      gtviewer.GTVView.SetViewRange(range);

      // add info to the view history info so it can be returned to later
      gtviewer.GTVView.AddInfoToViewHistory(false);

      handler.sendEmptyMessage(MSG_GET_MAP);
   }


   /**
    * Opens the history list. Choosing an entry there is handled outside this class.
    */
   private static void popupPreviousViewButtons()
   {
      Intent intent = new Intent(gm.getApplicationContext(), GetViewHistory.class);
      gm.startActivity(intent);
   }


   /**
    * Opens the location options, storing the current tracking state under "location" first.
    * fromPersistentPopup makes onResume reload when it closes.
    */
   private static void popupCurrentLocationButtons()
   {
      SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).edit();
      // commit() writes synchronously, so the stored value is in place before the popup starts.
      prefsEditor.putBoolean("location", wantLocation);
      prefsEditor.commit();

      Intent intent = new Intent(gm.getApplicationContext(), LocationButtonsView.class);
      fromPersistentPopup = true;
      gm.startActivity(intent);
   }


   /**
    * Location tracking stops before the raster options open.
    */
   private static void popupRasterButtons()
   {
      if (wantLocation)
         stopLocationUpdates(false);

      Intent intent = new Intent(gm.getApplicationContext(), RasterButtonsView.class);
      gm.startActivity(intent);
   }


   /**
    * Steps back in history. A missing entry or position does nothing. Otherwise the entry's preset
    * is restored and the view reloaded without adding a new history entry.
    */
   private static void returnToPreviousView()
   {
      // GetLastView decides the step back. Stepping only reads history, so the list is not
      // extended.
      ViewHistoryItem viewInfo = gtviewer.GTVView.GetLastView();
      if (viewInfo != null)
      {
         if (viewInfo.position == null)
         {
            return;
         }

         // Set until setView installs the new view, so isViewUpdating reports true in between.
         updatingView = true;
         if (viewInfo.preset != null)
         {
            gtviewer.GTVView.DisplaySettings.SetUsingPreset(viewInfo.preset);
         }
         // resetViewHistory is false, so revisiting an entry does not add it again.
         refreshMapViewWithData(viewInfo.position.ViewCenter.X, viewInfo.position.ViewCenter.Y, viewInfo.position.ViewScale, false);
      }
   }


   /**
    * The same as returnToPreviousView, except it steps forward with GetNextView.
    */
   private static void goToNextView()
   {
      ViewHistoryItem viewInfo = gtviewer.GTVView.GetNextView();
      if (viewInfo != null)
      {
         if (viewInfo.position == null)
         {
            return;
         }

         updatingView = true;
         if (viewInfo.preset != null)
         {
            gtviewer.GTVView.DisplaySettings.SetUsingPreset(viewInfo.preset);
         }

         refreshMapViewWithData(viewInfo.position.ViewCenter.X, viewInfo.position.ViewCenter.Y, viewInfo.position.ViewScale, false);
      }
   }


   // sets the view to the given center and scale and refreshes it, optionally
   // recording the current view in the view history first
   private static void refreshMapViewWithData(double cenX, double cenY, double newScale, boolean resetViewHistory)
   {
      if (resetViewHistory)
      {
         gtviewer.GTVView.AddInfoToViewHistory(false);
      }
      // The pixel size is set before the position, as getNextMap does.
      gtviewer.GTVView.SetViewPixelSize(screen_width,screen_height);
      gtviewer.GTVView.SetViewPosition(cenX,cenY,newScale);

      UpdateLocalsFromViewInfo();

      handler.sendEmptyMessage(MSG_GET_MAP);
   }


   /**
    * True between a history step and the setView that shows it.
    */
   public static boolean isViewUpdating()
   {
      return updatingView;
   }

    /**
     * Builds the attribute-info HTML for a picked feature. The feature and its forms are first
     * flattened into pipe-delimited records in attrInfoList, and a second pass renders those
     * records. Returns an array whose element 0 holds the feature names joined with "|", followed
     * by one HTML string per "~fea~" record. Returns null when there is nothing to show, or when
     * the element, category or shared note data cannot be read. A null feature produces only the
     * where-am-I entry and its forms.
     */
    public static String[] GetAttrInfoHtmlFromFeature(GTViewer_Feature feature) {
        // htmlList collects one page per "~fea~" record, and element 0 is inserted at the end.
        // attrInfoList holds the flat records both passes share.
        List<String> htmlList = new ArrayList<String>();
        List<String> attrInfoList = new ArrayList<String>();
        HashMap<Integer, String> dcFormNames = new HashMap<Integer, String>();
        String filterName;
        String featureName;
        String key1 = null;
        // The review point in map coordinates. Every form record embeds it as the location passed
        // to the form.
        DoublePoint dpoint = gtviewer.GTVView.FromScreenCoordinate(new LongPoint(reviewPtX, reviewPtY));

        // Both names start as the upper-cased "new" string. Records built without a category
        // element carry these values.
        filterName = gm.getResources().getString(R.string.newstring).toUpperCase();
        featureName = gm.getResources().getString(R.string.newstring).toUpperCase();

        try {


            if (feature != null) {

                // The feature is highlighted and a redraw queued before its data is read, so the
                // map shows the selection behind the viewer.
                gtviewer.GTVView.AddHighlight(feature.CategoryId, feature.Offset, gtviewer);

                handler.sendEmptyMessage(MSG_RELOAD_MAP);

                GTViewer_Category c = null;
                if (feature.CategoryId == 0) {
                    // session graphic item
                    GTViewer_SessionItem si = gtviewer.GTVData.SessionGraphicsMgr.GetItemAtPosition(feature.Offset);
                    // A missing session item ends with null, and goAttrInfo then shows an error.
                    if (si == null) {
                        return null;
                    }

                    // Shared-note items keep their text in EmbeddedData. Other session graphics
                    // only get a heading.
                    if (si.IsSharedDataItem()) {
                        GTV_Base_Element ele = si.Ele;
                        if (ele ==  null) {
                            return null;
                        }

                        if (!ele.IsDataAvailable()) {
                            return null;
                        }

                        // The labels are localized. With labels Time, User, Group and Note, the
                        // text "\aTime\v0915\aUser\vu1\aGroup\vg1\aNote\vleaning\tmore" yields
                        // "0915", "u1", "g1" and "leaning".
                        String src = ele.EmbeddedData.Data;

                        int timeIndex = src.indexOf("\\a" + gm.getResources().getString(R.string.time) + "\\v");
                        int userIndex = src.indexOf("\\a" + gm.getResources().getString(R.string.user) + "\\v");
                        int groupIndex = src.indexOf("\\a" + gm.getResources().getString(R.string.group) + "\\v");
                        int noteIndex = src.indexOf("\\a" + gm.getResources().getString(R.string.note) + "\\v");

                        // A note missing any of the four labels gives null rather than a partial
                        // page.
                        if ((timeIndex == -1) || (userIndex == -1) || (groupIndex == -1) || (noteIndex == -1)) {
                            return null;
                        }

                        // Each skip covers the two-character "\a", the localized label and the
                        // two-character "\v". The substrings
                        // also require the fields to appear in the order time, user, group, note.
                        // Any other order throws StringIndexOutOfBoundsException, which the
                        // GTI_Exception handler does not catch.
                        String timeStr = src.substring(timeIndex + 4 + gm.getResources().getString(R.string.time).length(), userIndex);
                        String userStr = src.substring(userIndex + 4 + gm.getResources().getString(R.string.user).length(), groupIndex);
                        String groupStr = src.substring(groupIndex + 4 + gm.getResources().getString(R.string.group).length(), noteIndex);
                        String noteStr = src.substring(noteIndex + 4 + gm.getResources().getString(R.string.note).length());
                        // The note ends at the first "\t" when there is one, so trailing fields
                        // are dropped.
                        int ttIx = noteStr.indexOf("\\t");
                        if (ttIx != -1) {
                            noteStr = noteStr.substring(0, ttIx);
                        }

                        // The records follow the same grammar the renderer reads: "FeaCount", then
                        // "~fea~|cat|key1|key2|title", then "~table~|name", then label|value rows.
                        attrInfoList.add("FeaCount|1");
                        attrInfoList.add("~fea~|0|0|" + feature.Key2 + "|" + gm.getResources().getString(R.string.sess_graphic));
                        attrInfoList.add("~table~|" + gm.getResources().getString(R.string.shared_note));
                        attrInfoList.add(gm.getResources().getString(R.string.time) + "|" + timeStr);
                        attrInfoList.add(gm.getResources().getString(R.string.user) + "|" + userStr);
                        attrInfoList.add(gm.getResources().getString(R.string.group) + "|" + groupStr);
                        attrInfoList.add(gm.getResources().getString(R.string.note) + "|" + noteStr);

                    } else {
                        // Session graphics without shared data get a heading and an empty table.
                        attrInfoList.add("FeaCount|1");
                        attrInfoList.add("~fea~|0|0|" + feature.Key2 + "|" + gm.getResources().getString(R.string.sess_graphic));
                        attrInfoList.add("~table~|" + gm.getResources().getString(R.string.loc_session_graphics));
                    }
                } else {

                    // An unknown category gives null.
                    c = gtviewer.GTVData.CategoryMgr.GetCategoryById(feature.CategoryId);
                    if (c == null) {
                        return null;
                    }

                    // The files are opened for one read and closed in the finally block, even when
                    // the read throws.
                    c.OpenGraphicAndIndexFiles();

                    GTV_Base_Element ele;
                    try {
                        ele = c.GraphicsFile.ReadElementAtOffset(feature.Offset);
                    } finally {
                        c.CloseGraphicAndIndexFiles();
                    }

                    if (ele == null) {
                        return null;
                    }

                    // Both names are cleaned with CleanString2 before they go into pipe-delimited
                    // records.
                    filterName = GTI_Utilities.CleanString2(GTViewer_Common.GetFilterNameFromCategoryAndElement(c, ele, gm.getApplicationContext()));
                    featureName = GTI_Utilities.CleanString2(GTViewer_Common.GetFeatureNameFromCategoryAndElement(c, ele, gm.getApplicationContext()));

                    attrInfoList.add("FeaCount|1");
                    // The title field becomes the page heading and one entry of element 0.
                    attrInfoList.add("~fea~|" + c.Id + "|" + feature.Key1 + "|" + feature.Key2 + "|" + filterName);

                    List<GTViewer_WebApp_FormItem> webForms = null;
                    try {
                        // An encoding error shows a dialog and leaves webForms null, so no web app
                        // section is added.
                        webForms = gtviewer.GTVData.DataCollectionMgr.GetWebAppFormsForCategoryIdAndFilterId(c.Id, ele.ElementFilterId);
                    } catch (UnsupportedEncodingException e)
                    {
                        errorGetMap(e.getLocalizedMessage());
                    }

                    // Web app links are bracketed by "~wa_start~" and "~wa_end~" so the renderer
                    // can wrap them in one section. Each "~wa~" record has 12 fields.
                    if (webForms != null && webForms.size() > 0)
                    {
                        attrInfoList.add("~wa_start~");
                        for (GTViewer_WebApp_FormItem fi : webForms)
                        {
                            attrInfoList.add("~wa~|" + c.DataId + "," + feature.Key1 + "," + feature.Key2 + "|" + fi.FormName + "|0|" + feature.CategoryId + "|" + feature.Offset + "|" + dpoint.X + "|" + dpoint.Y + "|0|" + filterName + "|" + featureName + "|" + fi.FormType);
                        }
                        attrInfoList.add("~wa_end~");
                    }

                    List<GTViewer_WebApp_FormItem> dcForms = null;
                    try {

                        // On an encoding error, an empty list lets the loop below run with no
                        // forms.
                        dcForms = gtviewer.GTVData.DataCollectionMgr.GetDataCollectionFormsForCategoryId(c.Id, ele.ElementFilterId, 2);

                    } catch (UnsupportedEncodingException e) {
                        errorGetMap(e.getLocalizedMessage());
                        dcForms = new ArrayList<GTViewer_WebApp_FormItem>();
                    }

                    for (GTViewer_WebApp_FormItem fi : dcForms) {
                        int recordExists = 0;
                        String recordStatusMarker = "";
                        byte recordFlag = 0;

                        // The lookup key is "DataId,key1,key2" from the element. DataId 5 with
                        // keys 10 and 20 gives "5,10,20".
                        key1 = c.DataId + "," + ele.key1 + "," + ele.key2;

                        // A saved record for this form and key sets recordExists to 1 and supplies
                        // its flag and marker name.
                        GTViewer_DataCollection_Record r = gtviewer.GTVData.DataCollectionMgr.GetRecordWithFormNameAndKey(fi.FormName, key1, gm.getApplicationContext());

                        if (r != null) {
                            recordExists = 1;
                            recordFlag = r.recordFlag;
                            recordStatusMarker = gtviewer.GTVData.GetDataCollectionMarkerName(recordFlag);
                        }

                        // The 13 fields here match the indexes the "~dc~" renderer reads: s1[1] is
                        // the key and s1[12] the marker name.
                        attrInfoList.add("~dc~|" + c.DataId + "," + feature.Key1 + "," + feature.Key2 + "|" + fi.FormName + "|" + recordExists + "|" + feature.CategoryId + "|" + feature.Offset + "|" + dpoint.X + "|" + dpoint.Y + "|" + filterName + "|" + featureName + "|" + fi.FormType + "|" + recordFlag + "|" + recordStatusMarker);
                        // Form names are stored under 1, 2, 3 and so on. The new-item pass below
                        // checks these values to skip forms already listed.
                        dcFormNames.put(dcFormNames.size() + 1, fi.FormName);

                        // A "~dc_rec~" record then heading|value rows. Attributes whose heading is
                        // "<hidden>" are left out.
                        if (recordExists == 1) {
                            attrInfoList.add("~dc_rec~");
                            for (AttrValuePair av : r.attrValueList) {
                                String s = fi.GetHeadingForAttribute(av.Attr);
                                if (s.compareToIgnoreCase("<hidden>") != 0) {
                                    attrInfoList.add(s + "|" + av.Value);
                                }
                            }
                        }
                    }

                    // Records saved near the tap point are appended as form links, along with
                    // their values.
                    attrInfoList = AddExistingNewFormLinksToList(attrInfoList, dpoint, filterName, featureName);

                    // custom attribute info for the feature
                    GTViewer_AsciiData ad = gtviewer.GTVData.AsciiData.GetAsciiDataById(c.DataId);
                    Boolean customTabModeForFeature = false;
                    // A custom layout applies when the element's filter names a GisFeatureNum that
                    // CustomAttrInfoMgr knows.
                    GTViewer_Filter filter = c.Filter.GetFilter(ele.ElementFilterId);
                    if (filter != null) {
                        String customFeaId = filter.GisFeatureNum;
                        // An empty GisFeatureNum means no custom layout, and the default rows
                        // below are used.
                        if (customFeaId.equals("") ==  false) {
                            GTViewer_CustomAttrInfo_Feature customFeature = gtviewer.GTVData.CustomAttrInfoMgr.GetFeature(customFeaId);
                            if (customFeature != null) {
                                customTabModeForFeature = true;
                                // The attribute values for this feature's keys, used by plain
                                // custom entries.
                                HashMap<String, String> attrValuesHash = gtviewer.GTVData.AsciiData.GetAttrValueMapFromDataId(ad.DataId, feature.Key1, feature.Key2);
                                String tab = customFeature.TabName;
                                if (tab.equals("")) {
                                    tab = customFeature.FeatureId;
                                }
                                // Only some custom features want a tab header. The tab name falls
                                // back to the feature id when blank.
                                if (customFeature.IsTabHeaderNeeded()) {
                                    attrInfoList.add("~table~|" + tab);
                                }
                                Exp_Variable_Table vTable = null;
                                for (GTViewer_CustomAttrInfo_Entry customEntry : customFeature.EntryList) {
                                    // Entries are handled three ways: header rows, "Exp(...)"
                                    // expressions, and plain attribute names looked up in the
                                    // value map.
                                    if (customEntry.HeaderFlag) {
                                        attrInfoList.add("~table~|" + customEntry.AttrName);
                                    } else if (GTI_Utilities.Left(customEntry.Value, 4).compareToIgnoreCase("Exp(") ==  0) {
                                        if (customEntry.Value.endsWith(")") ==  false) {
                                            continue;
                                        }
                                        // Start 4 and length minus 5 take the text inside "Exp("
                                        // and ")". For "Exp(A+B)", of length 8, that is 3
                                        // characters.
                                        String expStr = GTI_Utilities.Mid(customEntry.Value, 4, customEntry.Value.length() - 5);
                                        // The variable table is built once, on the first
                                        // expression, and reused for the rest.
                                        if (vTable ==  null) {
                                            vTable = GTViewer_Expression_Tools.GetVariableTableForDataId(ad.DataId, feature.Key1, feature.Key2, gm.getApplicationContext());
                                        }
                                        GTV_Expression expression = new GTV_Expression(expStr, vTable);
                                        expression.VariablesMustBeDefined = false;
                                        // VariablesMustBeDefined is false, so undefined variables
                                        // do not make the expression invalid.
                                        String resultStr = expression.GetStringValue();
                                        if (expression.ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                                            // A "<*skip*>" result leaves the row out. An invalid
                                            // expression adds "***Invalid Exp***" instead.
                                            if (resultStr.compareToIgnoreCase("<*skip*>") != 0) {
                                                attrInfoList.add(customEntry.AttrName + "|" + resultStr);
                                            }
                                        } else {
                                            attrInfoList.add(customEntry.AttrName + "|***Invalid Exp***");
                                        }
                                    } else {
                                        // A missing attribute counts as empty, and empty values
                                        // are left out.
                                        String attrValue = attrValuesHash.get(customEntry.Value);
                                        if (attrValue ==  null) {
                                            attrValue = "";
                                        }

                                        if (attrValue.equals("") ==  false) {
                                            attrInfoList.add(customEntry.AttrName + "|" + attrValue);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The standard rows are added unless custom tab mode is on and this feature
                    // has a custom layout. Only that combination skips them.
                    if ((gtviewer.GTVData.CustomAttrInfoTabMode ==  false) || (customTabModeForFeature == false)) {

                        // AttrList and ValueList run in parallel, so index n pairs a name with its
                        // value.
                        GTViewer_AttrInfo_Record record = ad.GetAttrInfoWithKey(feature.Key1, feature.Key2);
                        for (int n = 0; n < record.AttrList.size(); n++) {
                            String key = record.AttrList.get(n);
                            String value = record.ValueList.get(n);
                            if (value.toLowerCase().startsWith("gtv://")) {
                                // gtv detail link.
                                value = "~gtvDetail~|" + key + "|" + value ;
                            } else {
                                value = record.AttrList.get(n)+"|"+record.ValueList.get(n);
                            }
                            attrInfoList.add(value);

                        }

                        // Project-specific links are appended after the standard rows.
                        attrInfoList = GetCustomLinkInfo(attrInfoList);

                    }
                }
            } else {
                // entry for the where-am-I location
                attrInfoList.add("~fea~|0|0|0|" + gm.getResources().getString(R.string.wai));
                // A null feature gives a where-am-I page that lists the nearby saved records.
                attrInfoList = AddExistingNewFormLinksToList(attrInfoList, dpoint, filterName, featureName);
            }

            // An empty list still gets a where-am-I heading, so the where-am-I rows below belong
            // to a page.
            if (attrInfoList.size() == 0) {
                // entry for the where-am-I location
                attrInfoList.add("~fea~|0|0|0|" + gm.getResources().getString(R.string.wai));
            }

            // The where-am-I rows join the last page. multiFeaturePoint must have been set by
            // handleLongPress.
            attrInfoList = gm.GetWAIInfoHtmlFromPoint(multiFeaturePoint, attrInfoList);

            // add new-item forms that are not already listed
            List<GTViewer_WebApp_FormItem> newForms = gtviewer.GTVData.DataCollectionMgr.GetNewItemForms();
            for (GTViewer_WebApp_FormItem fi : newForms) {
                // Only DC-NEW and DC-ALL forms qualify, and forms already listed for the feature
                // are skipped.
                if ((fi.FormType.compareToIgnoreCase("DC-NEW") != 0) && (fi.FormType.compareToIgnoreCase("DC-ALL") != 0)) {
                    continue;
                }

                if (dcFormNames.containsValue(fi.FormName)) {
                    continue;
                }

                // With no key yet, a random "0,0,<uuid>" key is made once. Every later new form
                // and web form then reuses it.
                if (key1 == null) {
                    key1 = "0,0," + UUID.randomUUID().toString();
                }

                // New-item links carry 0 for existing, category and offset, and the upper-cased
                // "new" string as marker name.
                attrInfoList.add("~dc~|" + key1 + "|" + fi.FormName +"|0|0|0|" + dpoint.X + "|" + dpoint.Y + "|" + filterName + "|" + featureName + "|" + fi.FormType + "|0|" + gm.getResources().getString(R.string.newstring).toUpperCase());

            }

            // add web app forms not tied to a category or element
            List<GTViewer_WebApp_FormItem> WIAforms = gtviewer.GTVData.DataCollectionMgr.GetWebAppFormsForWhereAmI();

            // Where-am-I web forms get their own section, even when the feature already has one.
            if (WIAforms.size() > 0)
            {
                attrInfoList.add("~wa_start~");
                for (GTViewer_WebApp_FormItem fi : WIAforms)
                {
                    if (key1 == null) {
                        key1 = "0,0," + UUID.randomUUID().toString();
                    }

                    // This recomputes the same review point as dpoint.
                    DoublePoint p = gtviewer.GTVView.FromScreenCoordinate(new LongPoint(reviewPtX, reviewPtY));
                    attrInfoList.add("~wa~|" + key1 + "|" + fi.FormName + "|0|0|0|" + p.X + "|" + p.Y + "|0|" + filterName + "|" + featureName + "|" + fi.FormType);
                }
                attrInfoList.add("~wa_end~");
            }

            // A list holding nothing but the where-am-I heading has nothing to show, so null is
            // returned and goAttrInfo reports it.
            if ((attrInfoList.size() == 1) && attrInfoList.get(0).equals("~fea~|0|0|0|" + gm.getResources().getString(R.string.wai))) {
                return null;
            }

            String attrInfoTableName = "";
            String attrInfoHtml = "";
            String value = "";
            String linkLabel = "";
            String path = "";
            String name = "";
            String file = "";

            // addedEndToTable is true whenever no table is open. inTable marks a form or record
            // block, where rows with empty values are dropped.
            Boolean firstFeature = true;
            Boolean inTable = false;
            Boolean addedEndToTable = true;

            String[] s1 = null;
            // tableCountHash counts how often each table name occurs. tableCountIndexList holds,
            // per record, which occurrence it is.
            HashMap<String, Integer> tableCountHash = new HashMap<String, Integer>();
            List<Long> tableCountIndexList = new ArrayList<Long>();
            long tableCount = 0;

            // number each occurrence of a table name
            for (String s : attrInfoList) {
                // Records that are not tables get 1, so both lists keep one entry per record.
                tableCount = 1;
                // The limit of -1 keeps trailing empty fields, so "Attr|" splits into two parts
                // and index 1 exists.
                s1 = s.split("\\|", -1);

                // Tables named "Pole", "Pole" and "Wire" give occurrences 1, 2 and 1, with Pole
                // counted twice. The renderer then titles them "Pole (1 of 2)", "Pole (2 of 2)"
                // and "Wire".
                if (s1[0].equals("~table~")) {
                    attrInfoTableName = CommonFunctions.StripSquareBrackets(s1[1]);
                    if (tableCountHash.get(attrInfoTableName) != null) {
                        tableCount = tableCountHash.get(attrInfoTableName) + 1;
                        tableCountHash.put(attrInfoTableName, (int)tableCount);
                    } else {
                        tableCountHash.put(attrInfoTableName, (int)tableCount);
                    }
                }

                tableCountIndexList.add(tableCount);
            }

            // featureKeys collects each page's title joined with "|" and becomes element 0 of the
            // result.
            String featureKeys = "";
            String[] arr = null;
            Boolean featureExists = false;

            // The second pass dispatches each record on its first field. Each tag handler ends
            // with continue, and any other record falls through to the label|value handling at the
            // bottom.
            for (int i = 0; i < attrInfoList.size(); i++) {

                value = attrInfoList.get(i);

                s1 = value.split("\\|", -1);

                // A new feature closes any open table, adds the previous page, and starts a new
                // page with the encoded title.
                if (s1[0].equals("~fea~")) {
                    if (firstFeature) {
                        featureKeys = s1[4];
                        firstFeature = false;
                    } else {
                        featureKeys += "|" + s1[4];
                    }

                    if (addedEndToTable == false) {
                        attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                        addedEndToTable = true;
                        inTable = false;
                    }

                    // featureExists is false only before the first feature, so no empty page is
                    // ever added.
                    if (featureExists == true) {
                        htmlList.add(attrInfoHtml);
                    }

                    attrInfoHtml = CommonFunctions.StartAttrInfo(TextUtils.htmlEncode(CommonFunctions.CleanStr(s1[4])));
                    featureExists = true;

                    continue;
                }

                // Count and custom attribute markers carry nothing to render.
                if (s1[0].equals("FeaCount")) {
                    continue;
                }

                if (s1[0].equals("~custAttr~")) {
                    continue;
                }

                // Closes the open table before starting the next one. Repeated names get their "n
                // of m" suffix.
                if (s1[0].equals("~table~")) {
                    if (addedEndToTable == false) {
                        attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                        addedEndToTable = true;
                    }

                    attrInfoTableName = CommonFunctions.StripSquareBrackets(s1[1]);

                    // The suffix uses this record's own occurrence number from the first pass.
                    if ((tableCountHash.get(attrInfoTableName) != null) && ((int)tableCountHash.get(attrInfoTableName) > 1)) {
                        attrInfoTableName = attrInfoTableName + " (" + tableCountIndexList.get(i) + " of " + tableCountHash.get(attrInfoTableName) + ")";
                    }

                    attrInfoHtml += CommonFunctions.StartAttrInfoTable(attrInfoTableName);

                    addedEndToTable = false;

                    continue;
                }

                // Headers render exactly like tables.
                if (s1[0].equals("~header~")) {
                    if (addedEndToTable == false) {
                        attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                        addedEndToTable = true;
                    }

                    attrInfoTableName = CommonFunctions.StripSquareBrackets(s1[1]);

                    if ((tableCountHash.get(attrInfoTableName) != null) && ((int)tableCountHash.get(attrInfoTableName) > 1)) {
                        attrInfoTableName = attrInfoTableName + " (" + tableCountIndexList.get(i) + " of " + tableCountHash.get(attrInfoTableName) + ")";
                    }

                    attrInfoHtml += CommonFunctions.StartAttrInfoTable(attrInfoTableName);

                    addedEndToTable = false;

                    continue;
                }

                if (s1[0].equals("~blank~")) {
                    // skip blank line
                    continue;
                }

                // Detail links are rendered inside the current table without closing it.
                if (s1[0].equals("~gtvDetail~")) {
                    // special gtv detail link
                    attrInfoHtml += CommonFunctions.AddAttrInfoDetail(GTI_Utilities.CleanString(s1[1]), GTI_Utilities.CleanString(s1[2]), gm.getApplicationContext());
                    continue;
                }

                // Links close the current table. The fields are label, path, then name.
                if (s1[0].equals("~link~")) {
                    if (addedEndToTable == false) {
                        attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                        addedEndToTable = true;
                        inTable = false;
                    }

                    linkLabel = CommonFunctions.CleanStr(s1[1]);
                    name = CommonFunctions.CleanStr(s1[3]);
                    path = CommonFunctions.CleanStr(s1[2]);

                    // A missing name is taken from the end of the path. "docs/a/map.pdf" gives
                    // "map.pdf".
                    if (name.equals("") && !path.equals("")) {
                        name = path.substring(path.lastIndexOf("/") + 1, path.length());
                    }

                    // Photo paths get a link with a photo preview, other files a plain link.
                    if (CommonFunctions.IsFileAPhoto(path)) {
                        attrInfoHtml += CommonFunctions.AddAttrInfoLinkWithPhoto(linkLabel, name, path);
                    } else {
                        attrInfoHtml += CommonFunctions.AddAttrInfoLink(linkLabel, name, path);
                    }

                    continue;
                }

                // A record block replaces any open table. Setting inTable makes empty values in it
                // get skipped.
                if (s1[0].equals("~dc_rec~")) {
                    if (addedEndToTable == false) {
                        attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                    }

                    addedEndToTable = false;

                    attrInfoHtml += CommonFunctions.StartAttrInfoForm();

                    inTable = true;

                    continue;
                }

                // Fields are parsed by position. A malformed number throws NumberFormatException,
                // which the GTI_Exception handler below does not catch.
                if (s1[0].equals("~dc~")) {
                    key1 = s1[1];
                    String formName = s1[2];
                    // key1 is reused here as scratch, since the earlier pass is done with it.
                    int recExists = Integer.parseInt(s1[3]);
                    long catId = Long.parseLong(s1[4]);
                    long offset = Long.parseLong(s1[5]);
                    double x = Double.parseDouble(s1[6]);
                    double y = Double.parseDouble(s1[7]);
                    String g = s1[8];
                    String g1 = s1[9];
                    String formType = s1[10];
                    int recFlag = Integer.parseInt(s1[11]);
                    String markerName = s1[12];

                    // A form that is no longer defined is skipped without output.
                    GTViewer_WebApp_FormItem fi = gtviewer.GTVData.DataCollectionMgr.GetFormByName(formName);

                    if (fi != null) {
                        if (addedEndToTable ==  false) {
                            attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                        }

                        String formDesc2 = "";
                        // New-item forms are labeled "<description> - NEW", others "<description>
                        // - <feature name>".
                        if ((formType.compareToIgnoreCase("DC-NEW") == 0) || (formType.compareToIgnoreCase("DC-ALL") == 0)) {
                            formDesc2 = fi.FormDescription + " - " + gm.getResources().getString(R.string.newstring).toUpperCase();
                        } else {
                            formDesc2 = fi.FormDescription + " - " + g1;
                        }

                        // posted (4) or completed (8) records are read-only unless edits are allowed
                        boolean iBlockEdits = false;
                        // Flag 12 (4 and 8) with posted edits disallowed is blocked by the first
                        // test. With posted edits allowed but completed edits not, the second test
                        // blocks it.
                        if ((gtviewer.GTVData.DataCollectionMgr.AllowPostedEdits ==  0) && ((recFlag & 4) ==  4)) {
                            iBlockEdits = true;
                        } else if ((gtviewer.GTVData.DataCollectionMgr.AllowCompletedEdits ==  0) && ((recFlag & 8) ==  8)) {
                            iBlockEdits = true;
                        }

                        // A blocked record shows only a header. Other records get an editable link
                        // that carries all the fields.
                        if (iBlockEdits) {
                            attrInfoHtml += CommonFunctions.AddDataCaptureHeader(fi.FormName, formDesc2, markerName);

                        } else {
                            attrInfoHtml += CommonFunctions.AddDataCaptureLink(fi.FormName, formDesc2, key1, recExists, catId, offset, x, y, GTI_Utilities.CleanString3(g), GTI_Utilities.CleanString3(g1), recFlag, markerName , gm.getApplicationContext());
                        }

                        inTable = true;
                        addedEndToTable = false;
                    }

                    continue;
                }


                if (s1[0].equals("~wa_start~")) {
                    attrInfoHtml += CommonFunctions.StartWebAppSection(gm.getApplicationContext());
                    continue;
                }

                if (s1[0].equals("~wa_end~")) {
                    attrInfoHtml += CommonFunctions.EndWebAppSection();
                    continue;
                }

                boolean bDes = false;
                String formDescStr = "";

                // Field 8 is the record flag and fields 9 and 10 are the names. Field 11, the form
                // type, is not read.
                if (s1[0].equals("~wa~")) {
                    String keyStr = s1[1];
                    String formName = s1[2];
                    int recExists = Integer.parseInt(s1[3]);
                    long catId = Long.parseLong(s1[4]);
                    long editOffset = Long.parseLong(s1[5]);
                    double x = Double.parseDouble(s1[6]);
                    double y = Double.parseDouble(s1[7]);
                    int recFlag = Integer.parseInt(s1[8]);
                    String g = s1[9];
                    String g1 = s1[10];

                    // A form that is no longer defined is skipped.
                    GTViewer_WebApp_FormItem fi = gtviewer.GTVData.DataCollectionMgr.GetFormByName(formName);
                    if (fi != null) {
                        formDescStr = fi.FormDescription;

                        bDes = true;

                    }

                    if (bDes ==  true) {
                        attrInfoHtml += CommonFunctions.AddWebAppLink(fi.FormName, formDescStr, keyStr, recExists, catId, editOffset, x, y, recFlag, GTI_Utilities.CleanString3(g), GTI_Utilities.CleanString3(g1));
                        addedEndToTable = false;

                    }

                    continue;
                }


                // Label|value rows are rendered only while a table is open, so rows outside any
                // table are dropped.
                if (s1.length > 1) {
                    if (addedEndToTable == false) {
                        String attrValue = CommonFunctions.CleanStr(s1[0]);
                        value = CommonFunctions.CleanStr(s1[1]);
                        // Inside a form or record block, empty values are skipped. In a plain
                        // table they still show.
                        if ((inTable == true) && value.equals("")) {
                            continue;
                        } else {
                            // Any attribute whose name contains "image" is treated as a photo
                            // reference.
                            if( attrValue.toLowerCase().contains("gtv_image") == true || attrValue.toLowerCase().contains("image") == true) {
                                String filename = "";
                                String sUrl ="";
                                String img = "";
                                String photoTitle = "";

                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
                                String projectName = sharedPref.getString("project", "");

                                // The value is a photo name. The local copy is looked for as
                                // "<project>savedPhotos/<value>.jpg" in app-private storage.
                                filename = value;
                                img = gm.getApplicationContext().getDir(projectName + "savedPhotos",
                                        MODE_PRIVATE)+ "/" +filename + ".jpg";
                                final Bitmap photoBitmap = BitmapFactory.decodeFile(img);

                                // Without a local copy, the server's WebAppImages folder supplies
                                // a ".tn.jpg" thumbnail and the full ".jpg". Value "p17" gives
                                // "…/WebAppImages/p17.tn.jpg".
                                if (photoBitmap == null){
                                    String photoURL = gtviewer.GTVData.DataCollectionMgr.ServerURL;
                                    sUrl = photoURL + "/WebAppImages/"+ FilenameUtils.removeExtension(filename) + ".tn.jpg";
                                    filename = photoURL + "/WebAppImages/"+FilenameUtils.removeExtension(filename) + ".jpg";
                                } else {
                                    // With a local copy, "<value>.jpg" is used as both thumbnail
                                    // and full image.
                                    filename += ".jpg";
                                    sUrl = filename;
                                }
                                photoTitle = attrValue;
                                attrInfoHtml += CommonFunctions.AddAttrInfoAttrValueWithPhoto(TextUtils.htmlEncode(attrValue), TextUtils.htmlEncode(photoTitle), TextUtils.htmlEncode(sUrl), TextUtils.htmlEncode(filename));
                            } else {
                                // Values starting with "http" become links. The encoded text is
                                // used for both the href and the label.
                                String encodedValue = TextUtils.htmlEncode(value);
                                if (value.startsWith("http")) {
                                    value = "<a href=\"" + encodedValue + "\">" + encodedValue + "</a>";
                                } else {
                                    value = encodedValue;
                                }
                                if (attrValue.equals("File")) {

                                    file = "test.pdf";
                                    value = file;
                                    File photoFile = null;
                                    String fileWithPath = GTI_Utilities.ConvertPath(gm.getApplicationContext().getFilesDir() + "/" + project.toLowerCase(), file);
                                    photoFile = new File(fileWithPath);

                                    if (file.toUpperCase(Locale.US).endsWith("JPG") || file.toUpperCase(Locale.US).endsWith("PNG")) {
                                    } else if (file.toUpperCase(Locale.US).endsWith("PDF")) {
                                    }

                                    if (photoFile.exists()) {
                                        value = "<a href=\"" + photoFile.getAbsolutePath() + "\">" + file + "</a>";
                                    }
                                }
                                attrInfoHtml += CommonFunctions.AddAttrInfoAttrValue(TextUtils.htmlEncode(attrValue), value);
                            }
                        }
                    }
                }

            }


            // The last table and page are closed and added, so every page is well-formed.
            if (addedEndToTable == false) {
                attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                addedEndToTable = true;
            }

            attrInfoHtml += CommonFunctions.EndAttrInfo();

            if (featureExists) {
                htmlList.add(attrInfoHtml);
            }

            // Element 0 goes in front of the pages, so element i for i of 1 or more is the page of
            // the i-th feature.
            htmlList.add(0, featureKeys);

            arr = new String[htmlList.size()];

            for (int i = 0; i < htmlList.size(); i++) {
                arr[i] = htmlList.get(i);
            }

            return arr;

        } catch (GTI_Exception e) {
            // MSG_DEFAULT_ERROR tells the handler to report errorString.
            errorString = e.getLocalizedMessage();
            handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
            return null;
        }

    }

    // Adds the data collection records found around the point to the list as form links

    public static List<String> AddExistingNewFormLinksToList(List<String> strArray,DoublePoint map_point,String popupNumber,String popupMarkerNumber)
    {
        // Searches within 25 divided by ViewScale. A scale of 0.5 gives a radius of 50.
        double radius = 25.0 / gtviewer.GTVView.ViewPosition.ViewScale;
        LongPoint sp_point = new LongPoint(map_point.X,map_point.Y);
        List<GTViewer_DataCollection_Record> DataCollectionRecords = null;
        try {
            DataCollectionRecords = gtviewer.GTVData.DataCollectionMgr.GetRecordsAroundPoint(sp_point,radius,gm.getApplicationContext());
        } catch (GTI_Exception e) {
            errorGetMap(e.getLocalizedMessage());
        }
        // On a lookup error, or when the lookup returns null, the list is returned unchanged.
        if(DataCollectionRecords == null)
            return strArray;
        for(GTViewer_DataCollection_Record rec: DataCollectionRecords)
        {
            GTViewer_WebApp_FormItem form = gtviewer.GTVData.DataCollectionMgr.GetFormByName(rec.recordAppName);
            // Records whose form is no longer defined are skipped.
            if(form == null)
                continue;

            // Records with no key2 are skipped.
            String key2 = rec.GetKey2FromRecordKey();
            if(!key2.equals("")) {
                byte recFlag = rec.recordFlag;
                String Symb = gtviewer.GTVData.GetDataCollectionMarkerName(recFlag);

                // A record key containing "-" is sent as "0,0,<key2>", any other as is. Existing
                // is always 1, category and offset 0, and the two string parameters fill the name
                // fields.
                strArray.add("~dc~|" + ((rec.recordKey.contains("-")) ? "0,0," + key2 : rec.recordKey) + "|" + rec.recordAppName + "|1|0|0|" + map_point.X + "|" + map_point.Y + "|" + popupNumber + "|" + popupMarkerNumber + "|" + form.FormType + "|" + recFlag + "|" + Symb);
                strArray.add("~dc_rec~");
                for (AttrValuePair ob : rec.attrValueList) {
                    String header = form.GetHeadingForAttribute(ob.Attr);
                    // Attributes with a "<hidden>" heading are left out.
                    if (header.compareToIgnoreCase("<hidden>") == 0)
                        continue;
                    strArray.add(header + "|" + ob.Value);
                }
            }
        }
        return strArray;
    }

    /**
     * Opens the redline tools. It builds a screen-sized layout below the action bar, holding the
     * drawing overlay and a draggable container for the RedlinePopup fragment, adds it to fl and
     * marks the map view as redlining. It does nothing while location tracking is on.
     */
    public void loadRedlinePopup() {
        // Redlining can't start while tracking is on, since each fix may move the map under the
        // drawing.
        if (wantLocation)
            return;

        MyAbsoluteLayout.LayoutParams layoutParams;

        View creatingView = LayoutInflater.from(gm).inflate(R.layout.redline_container, null, false);

        // 490 by 150 dp converted to pixels. At density 2 that is 980 by 300.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 490, getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());

        //Layout Params
        layoutParams = new MyAbsoluteLayout.LayoutParams(
                width, // width
                height, // height
                0, // x
                0); // y

        creatingView.setLayoutParams(layoutParams);

        // The layout is sized to the map and placed below the action bar.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                screen_width,     // Width of layout
                screen_height);    // Height of layout
        rlp.addRule(RelativeLayout.BELOW, R.id.map_actionBar);
        redlineLayout = new MyAbsoluteLayout(gm);
        redlineLayout.setLayoutParams(rlp);

        // The overlay is shortened by the toolbar height, so it ends above the bottom toolbar.
        int heightTol = findViewById(R.id.map_toolBar).getHeight();
        redlineOverlay = new RedlineOverlayView(gm, screen_height-heightTol, screen_width);

        // The two rules below go on rlp, the layout's parameters, not on overlayParams.
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(screen_width, screen_height);
        rlp.addRule(RelativeLayout.BELOW, R.id.map_actionBar);
        rlp.addRule(RelativeLayout.ABOVE, R.id.map_toolBar);

        redlineOverlay.setLayoutParams(overlayParams);
        redlineOverlay.layout(0, 0, screen_width, screen_height-heightTol);
        redlineOverlay.setScaleType(ImageView.ScaleType.MATRIX);

        redlineLayout.addView(redlineOverlay);

        // The fragment goes into R.id.redlineContainer inside the inflated container. commit()
        // applies it asynchronously.
        redlinePopUp = new RedlinePopup();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.redlineContainer,redlinePopUp);
        fragmentTransaction.commit();


        // Lets the user drag the redline popup around
        View.OnTouchListener myViewTouchListener = new View.OnTouchListener() {
            // A press records the distance from the finger to the view's corner, and a move keeps
            // that distance. Down at raw (300,400) with the view at (100,150) gives (200,250), so
            // moving to (350,420) places the view at (150,170).
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // get the touch event x,y position
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();

                MyAbsoluteLayout.LayoutParams layoutParams = (MyAbsoluteLayout.LayoutParams) v.getLayoutParams();

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // Raw screen coordinates are used, so the offset does not change as the view
                    // itself moves.
                    case MotionEvent.ACTION_DOWN:	// handle this when the button has been pressed
                        redlineDiffX = X - layoutParams.x;
                        redlineDiffY = Y - layoutParams.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // calculate display location
                        layoutParams.x = X - (redlineDiffX);
                        layoutParams.y = Y - (redlineDiffY);
                        //Set new parameters to View
                        v.setLayoutParams(layoutParams);
                        break;
                }
                // Returning true consumes the touches, so the map underneath does not pan.
                return true;
            }
        };

        creatingView.setOnTouchListener(myViewTouchListener);

        // add the view to the relative layout
        redlineLayout.addView(creatingView);

        MyAbsoluteLayout lin = redlineLayout;
        // redlineLayout is added last, on top of the map.
        fl.addView(lin);
        // This flag makes back presses, toolbar commands and setView treat the map as redlining.
        mapdiv.redlining = true;
    }
    /**
     * Tablets open the login screen as a popup.
     */
    public static void LoadLoginPopup()
    {
        Intent mIntent = new Intent(gm.getApplicationContext(), LoginPopup.class);
        if(gtviewer.isTablet()) {
            mIntent.putExtra("popup", true);
        }
        gm.startActivity(mIntent);
    }

    /**
     * Shows the return-from-detail button, removing any earlier one first. It is centered at the
     * top in a screen-sized layout below the action bar and shares the redlineLayout field with
     * redlining.
     */
    public static void showDetailReturnButton() {

        View creatingView;

        //check for the previously created layout
        if(returnButton != null) {
             //-- remove the layout from this object
            fl.removeView(redlineLayout);
            // -- Clear the static layout object (it will be recreated below)
            redlineLayout = null;
            returnButton = null;
            mapdiv.invalidate();
        }
        // The layout holds the R.id.return_from_detail_container that the fragment is added to.
        creatingView = LayoutInflater.from(gm).inflate(R.layout.return_from_detail_container, null, false);

        // 530 by 150 dp. The x position centers it: at density 2 the width is 300, so on a
        // 1080-wide screen x is 390.
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 530, gm.getResources().getDisplayMetrics());
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, gm.getResources().getDisplayMetrics());
        MyAbsoluteLayout.LayoutParams layoutParams = new MyAbsoluteLayout.LayoutParams(
                width, // width
                height, // height
                (screen_width / 2)-(width/2), // x
                0); // y

        creatingView.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                screen_width,		// Width of layout
                screen_height);     // Height of layout
        rlp.addRule(RelativeLayout.BELOW, R.id.map_actionBar);
        redlineLayout = new MyAbsoluteLayout(gm);
        redlineLayout.setLayoutParams(rlp);
        returnButton = new ReturnFromDetailViewButton();
        FragmentTransaction fragmentTransaction = gm.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.return_from_detail_container,returnButton);
        // commitAllowingStateLoss does not throw when the activity state is already saved, which
        // happens when setView runs during a reload.
        fragmentTransaction.commitAllowingStateLoss();
        // add the return button view to the relative layout
        redlineLayout.addView(creatingView);

        MyAbsoluteLayout lin = redlineLayout;
        fl.addView(lin);
        // Read by setView, getNextMap and onResume to treat the map as a detail view.
        mapdiv.showDetailReturnButton = true;
    }

    /**
     * Ends redlining. It places any pending text, removes the overlay, clears the selection,
     * reloads the map and saves session graphics, reporting a save failure in a dialog. It does
     * nothing when not redlining or while the overlay is customizing.
     */
    public static void FinishRedlining()
    {
        if(mapdiv.redlining)
        {
            // While customizing, redlining stays active and the caller's next step runs anyway.
            if(redlineOverlay.customizing) {
                return;
            }
            // Text typed but not yet placed is committed before the overlay goes away.
            if(redlineOverlay.type.equals("text") && !redlineOverlay.redlineText.equals(""))
                redlineOverlay.FinishTextPlacement();

            // The overlay's children are removed before the layout leaves fl.
            redlineLayout.removeAllViews();
            redlinePopUp = null;
            fl.removeView(redlineLayout);
            redlineLayout = null;
            mapdiv.redlining = false;
            mapdiv.invalidate();
            gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
            // The reload is queued before the save, so the new map draws from the graphics in
            // memory.
            handler.sendEmptyMessage(MSG_GET_MAP);
            try {
                gtviewer.GTVData.SessionGraphicsMgr.Save();
            } catch (GTI_Exception e) {
                errorString=gm.getResources().getString(R.string.error_saving_redline) + ": " + e.getLocalizedMessage();
                handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
            } catch (IOException e) {
                errorString=gm.getResources().getString(R.string.error_saving_redline) + ": " + e.getLocalizedMessage();
                handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
            }
        }
    }

    /**
     * Tablets open redline settings as a popup.
     */
    public static void loadRedlineSettingsPopup() {
        Intent mIntent = new Intent(gm.getApplicationContext(), RedlineSettings.class);
        if(gtviewer.isTablet()) {
            mIntent.putExtra("popup", true);
        }
        gm.startActivity(mIntent);
    }

    public static void LoadSymbolChooser() {
        Intent mIntent = new Intent(gm.getApplicationContext(), RedlineSymbolView.class);
        if(gtviewer.isTablet()) {
            mIntent.putExtra("popup", true);
        }
        gm.startActivity(mIntent);
    }

    public static void DataCollectionSettingsPopup(){
        Intent mIntent = new Intent(gm.getApplicationContext(), DataCollectionSettings.class);
        if(gtviewer.isTablet()) {
            mIntent.putExtra("popup", true);
        }
        gm.startActivity(mIntent);
    }

    /**
     * Refused while redlining or measuring. Tablets open the records list as a popup.
     */
    public static void	BrowseRecords(){
        if(mapdiv.redlining || mapdiv.measuring) {
            return;
        }
        Intent mIntent = new Intent(gm.getApplicationContext(), GetRecords.class);
        if(gtviewer.isTablet()) {
            mIntent.putExtra("popup", true);
        }
        gm.startActivity(mIntent);

    }

    /**
     * Refused while redlining or measuring. Tablets open saved results as a popup.
     */
    public static void	BrowseSavedResults(){
        if(mapdiv.redlining || mapdiv.measuring) {
            return;
        }
        Intent mIntent = new Intent(gm.getApplicationContext(), GetSavedResults.class);
        if(gtviewer.isTablet()) {
            mIntent.putExtra("popup", true);
        }
        gm.startActivity(mIntent);
    }

    /**
     * Leaves a detail view. The highlight is cleared, a step back is queued, and the return
     * button's layout is removed at once.
     */
    public static void ReturnFromDetailView() {
        gtviewer.GTVView.ClearHighlight();
        // The step back is queued, so the overlay below is removed before the previous view loads.
        handler.sendEmptyMessage(MSG_VIEW_HISTORY_PREV);
        fl.removeView(redlineLayout);
        redlineLayout = null;
        returnButton = null;
        mapdiv.invalidate();
        mapdiv.showDetailReturnButton = false;
    }

    /**
     * Asks for a Bing map type. It then fits a static image to the current view, sized from the
     * screen, and downloads it on a new thread. The corners passed along place the image on the
     * map.
     */
    public static void openBingMapOptions(final GetMap gm) {
        final String[] option = {gm.getResources().getString(R.string.road), gm.getResources().getString(R.string.aerial), gm.getResources().getString(R.string.aerial_labels)};
        AlertDialog.Builder builder = new AlertDialog.Builder(gm);
        builder.setTitle(gm.getResources().getString(R.string.choose_bing_type));
        // -1 starts with nothing checked, so tapping an item both selects and confirms it.
        builder.setSingleChoiceItems(option, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DoubleRange dRange;
                DoublePoint location;
                DoublePoint pt1;
                DoublePoint pt2;

                String locationType = "";

                // The chosen label maps to the imagery type "road", "aerial" or
                // "aerialWithLabels".
                if(option[which].equals(gm.getResources().getString(R.string.road)))
                    locationType = "road";
                else if(option[which].equals(gm.getResources().getString(R.string.aerial)))
                    locationType = "aerial";
                else if(option[which].equals(gm.getResources().getString(R.string.aerial_labels)))
                    locationType = "aerialWithLabels";

                // The view's top-left (XLow, YHigh) and bottom-right (XHigh, YLow) corners are
                // converted to actual coordinates, then to longitude and latitude.
                dRange = gtviewer.GTVView.ComputeViewRange(gtviewer.GTVView.ViewPosition);
                //Convert to Bing coordinate system
                pt1 = gtviewer.GTVData.ComputeActualCoordinateFromXY(dRange.XLow, dRange.YHigh);
                pt1 = gtviewer.GTVData.CoordSys.FromSystem(pt1.X, pt1.Y);
                pt2 = gtviewer.GTVData.ComputeActualCoordinateFromXY(dRange.XHigh, dRange.YLow);
                pt2 = gtviewer.GTVData.CoordSys.FromSystem(pt2.X, pt2.Y);

                GTI_MercatorProjection merc = new GTI_MercatorProjection();
                DisplayMetrics dm = gm.getResources().getDisplayMetrics();
                // Screen size in dp, halved for the request. 1080 by 1920 pixels at density 3
                // becomes 360 by 640 dp, so the size is 180 by 320.
                float height = dm.heightPixels / dm.density;
                float width = dm.widthPixels / dm.density;
                int[] size = {(int)width / 2, (int)height / 2};
                //Calculating zoom
                DoublePoint[] ext = {pt1, pt2};
                // The zoom is chosen so the two corners fit the requested size, and the center is
                // taken from the same bounds.
                int zoom = merc.CalculateBoundsZoomLevel(ext, size);
                //Calculating center
                location = merc.CalcCenterFromBounds(ext);

                // Corners of the image actually returned at that zoom and center.
                // downloadRasterImage uses them to place the raster.
                final DoublePoint[] corners = merc.getCorners(location, zoom, size);
                // The center is written latitude first (Y), then longitude (X).
                final String address = "http://dev.virtualearth.net/REST/V1/Imagery/Map/" + locationType + "/" + location.Y
                        + "," + location.X + "/" + zoom + "?mapSize=" + size[0] + "," + size[1] +
                        "&key=" + gtviewer.GTVData.GTWebRasterPassword ;

                gm.handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                // Downloading runs off the UI thread. Progress is shown here and hidden by
                // downloadRasterImage.
                new Thread(new Runnable() { public void run() { downloadRasterImage(address, corners); }}).start();

                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same steps as the Bing options, but with Google static maps: road, satellite or hybrid. The
     * request adds scale=2.
     */
    public static void openGoogleMapOptions(final GetMap gm) {
        final String[] option = {gm.getResources().getString(R.string.road), gm.getResources().getString(R.string.satellite), gm.getResources().getString(R.string.satellite_labels)};
        AlertDialog.Builder builder = new AlertDialog.Builder(gm);
        builder.setTitle(gm.getResources().getString(R.string.choose_google_type));
        builder.setSingleChoiceItems(option, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DoubleRange dRange;
                DoublePoint location;
                DoublePoint pt1;
                DoublePoint pt2;
                String locationType = "";

                // The chosen label maps to the map type "roadmap", "satellite" or "hybrid".
                if(option[which].equals(gm.getResources().getString(R.string.road)))
                    locationType = "roadmap";
                else if(option[which].equals(gm.getResources().getString(R.string.satellite)))
                    locationType = "satellite";
                else if(option[which].equals(gm.getResources().getString(R.string.satellite_labels)))
                    locationType = "hybrid";

                dRange = gtviewer.GTVView.ComputeViewRange(gtviewer.GTVView.ViewPosition);
                //Convert to Google coordinate system
                pt1 = gtviewer.GTVData.ComputeActualCoordinateFromXY(dRange.XLow, dRange.YHigh);
                pt1 = gtviewer.GTVData.CoordSys.FromSystem(pt1.X, pt1.Y);
                pt2 = gtviewer.GTVData.ComputeActualCoordinateFromXY(dRange.XHigh, dRange.YLow);
                pt2 = gtviewer.GTVData.CoordSys.FromSystem(pt2.X, pt2.Y);

                GTI_MercatorProjection merc = new GTI_MercatorProjection();
                DisplayMetrics dm = gm.getResources().getDisplayMetrics();
                float height = (dm.heightPixels) / dm.density;
                float width = (dm.widthPixels) / dm.density;
                // As with Bing, the size is half the screen in dp. scale=2 asks for an image at
                // twice that pixel density.
                int[] size = {(int)width / 2, (int)height / 2};
                //Calculating zoom
                DoublePoint[] ext = {pt1, pt2};
                int zoom = merc.CalculateBoundsZoomLevel(ext, size);
                //Calculating center
                location = merc.CalcCenterFromBounds(ext);

                final DoublePoint[] corners = merc.getCorners(location, zoom, size);
                //<MapType>&center=<Latitude,Longitude>&zoom=<level>&size=<X>x<Y>
                final String address = "https://maps.googleapis.com/maps/api/staticmap?maptype=" + locationType + "&center=" + location.Y
                        + "," + location.X + "&zoom=" + zoom + "&size=" + size[0] + "x" + size[1] +
                        "&scale=2&key=" + gtviewer.GTVData.GTWebRasterPassword ;

                // Like Bing, the download runs on a new thread with progress shown.
                gm.handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                new Thread(new Runnable() { public void run() { downloadRasterImage(address, corners); }}).start();

                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Starts the measure tool. It adds a screen-sized layout holding the measuring overlay and a
     * 310 by 200 dp container for the MeasurePopup fragment, links the popup and overlay, and
     * marks the map view as measuring.
     */
    public static void StartMeasuring() {
        MyAbsoluteLayout.LayoutParams layoutParams;

        // Create a view object from Redline XML container and apply layout parameters
        View creatingView = LayoutInflater.from(gm).inflate(R.layout.redline_container, null, false);

        // 310 by 200 dp in pixels. At density 2 that is 620 by 400.
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, gm.getResources().getDisplayMetrics());
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, gm.getResources().getDisplayMetrics());
        layoutParams = new MyAbsoluteLayout.LayoutParams(
                width, // width
                height, // height
                0, // x
                0); // y

        // The layout fills the map area between the action bar and the bottom toolbar.
        creatingView.setLayoutParams(layoutParams);
        // Create a relativeLayout object and set the width and height of the layout parameters
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                screen_width,     // Width of layout
                screen_height);    // Height of layout
        rlp.addRule(RelativeLayout.BELOW, R.id.map_actionBar);
        rlp.addRule(RelativeLayout.ABOVE, R.id.map_toolBar);
        // Apply that relativeLayout to the measure tool layout
        measureToolLayout = new MyAbsoluteLayout(gm);
        // A fresh layout is made on each start and dropped by FinishMeasuring.
        measureToolLayout.setLayoutParams(rlp);

        MeasurePopup measurePopup = new MeasurePopup();

        // The measure overlay is drawn at the full screen size, on top of the map.
        measureToolDiv = new MeasureToolDrawableImageView(gm, screen_height, screen_width, measureToolLayout);

        CoordinatorLayout.LayoutParams layout = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);

        // apply the layout parameters to the measure tool view
        measureToolDiv.setLayoutParams(layout);

        //Layout is where we are actually able to modify the location and size on the layout.
        measureToolDiv.layout(0, 0, screen_width, screen_height);

        //make the image scalable
        measureToolDiv.setScaleType(ImageView.ScaleType.MATRIX);
        // The popup and overlay are linked both ways before the fragment is committed.
        MeasureToolDrawableImageView.measurePopup = measurePopup;
        measurePopup.measureDiv = measureToolDiv;

        // The container comes from the inflated view, which is added to the layout below. commit()
        // runs later, after the view is attached.
        FragmentTransaction fragmentTransaction = gm.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.redlineContainer,measurePopup);
        fragmentTransaction.commit();
        // The overlay is added before the container, so the popup sits on top.
        measureToolLayout.addView(measureToolDiv);
        // add the view to the relative layout
        measureToolLayout.addView(creatingView);
        MyAbsoluteLayout lin = measureToolLayout;
        fl.addView(lin);
        // This flag makes toolbar and drawer commands end measuring before they act.
        mapdiv.measuring = true;
    }

    /**
     * Removes the measure layout only when measuring. A second call does nothing.
     */
    public static void FinishMeasuring() {
        if (mapdiv.measuring) {
            fl.removeView(measureToolLayout);
            measureToolLayout = null;
            mapdiv.measuring = false;
        }
    }

	/**
	 * Appends project-specific link records to an attribute list, keyed by which custom
	 * functionality is available. With the first key, a link is built from the first service point
	 * id in a "Meter" table. With the second, every file name starting with "\\" in a "Hyperlink
	 * Attributes" table becomes an http link.
	 */
	public static List<String> GetCustomLinkInfo(List<String> strArray)
	{
		// Only one of the two custom keys applies, and the first one checked wins.
		boolean custom = gtviewer.GTVData.IsCustomFunctionalityAvailable("BLACKHILLS");
		if(custom)
		{
			// gasTable tracks whether the current table is named "Meter". Each "~table~" row
			// resets it.
			boolean gasTable = false;
			for(int i = 0; i < strArray.size(); i++)
			{

				String[] row = strArray.get(i).split("\\|", -1);
				// Table names are compared with square brackets stripped and case ignored.
				if(row[0].equals("~table~"))
				{
					if(CommonFunctions.StripSquareBrackets(row[1]).compareToIgnoreCase("Meter")== 0)
						gasTable = true;
					else
						gasTable = false;
				}else if(gasTable)
				{
					// Only the first non-empty id adds a link. The break then ends the scan.
					if(row[0].compareToIgnoreCase("service_point_id")== 0)
					{
						String id = row[1];
						if(!id.equals(""))
						{
							StringBuffer link = new StringBuffer();
							link.append("http://docserver.example:9081/WorkplaceXT/integrationWebBasedCommand?_commandId=2060&objectStore=Gas.__.Operations&searchCriteria=");
							link.append(id).append("&maxResults=100&viewStyle=searchViewDetailed");
							String desc = "Service Point Id: " + id;
							strArray.add("~link~|" + "Gas Service Card" + "|" + link + "|" + desc);
							// The new link is added at the end of the list, and the break stops
							// iterating right after.
							break;
						}
					}
				}
			}
		}
		else if((gtviewer).GTVData.IsCustomFunctionalityAvailable("SNOPUD"))
		{
			// Links are collected here and appended after the loop, so the list doesn't grow while
			// it is scanned.
			List<String> linkFiles = new ArrayList<>(10);
			Boolean hyperlink = false;
			String desc = "";
			int tableStart = 0;
			int i = 0;
			for(i = 0; i < strArray.size(); i++)
			{
				String[] row = strArray.get(i).split("\\|", -1);
				if(row[0].equals("~table~"))
				{
					// tableStart marks the first row of the current table, where the description
					// search begins.
					tableStart = i + 1;
					if(CommonFunctions.StripSquareBrackets(row[1]).compareToIgnoreCase("Hyperlink Attributes")== 0)
					{
						hyperlink = true;
						desc = "";
					}
					else
						hyperlink = false;
				}else if(hyperlink)//is hyperlink
				{
					// Case-insensitive match on the attribute name.
					if(row[0].compareToIgnoreCase("absolute file name")== 0)//is the name
					{
						String file = row[1];
						// Only values beginning with two backslashes are turned into links.
						if((file.startsWith("\\\\")))
						{
							file = GTI_Utilities.Mid(file, 2);
							// look for the description within the current table
							for(int j = tableStart; j < strArray.size(); j++)
							{
								row = strArray.get(j).split("\\|", -1);
								if(row[0].equals("~table~"))
									break;
								else if(row[0].compareToIgnoreCase("Description")== 0)
								{
									desc = row[1];
									break;//found the desc
								}
							}
							// desc is the table's Description value, or empty when the table has
							// none. It is reset for each hyperlink table.
							linkFiles.add("~link~|" + "Hyperlink" + "|http://" + file + "|" + desc);
						}
					}
				}
			}
			// The collected links are appended in the order their rows appeared.
			for(String val: linkFiles)
				strArray.add(val);
		}
		return strArray;
	}

    /**
     * Appends where-am-I rows for a map point: coordinate rows (skipped under one custom key),
     * boundary names from custom lookups, then rows from the project's WAIList expressions. Rows
     * are label|value records under "~table~" headings, in the grammar GetAttrInfoHtmlFromFeature
     * renders.
     */
    private List<String> GetWAIInfoHtmlFromPoint(DoublePoint tappoint, List<String> WAIinfo) throws GTI_Exception
    {

        // Coordinate rows are skipped under the third custom key checked below. Every other
        // project gets them.
        if(!gtviewer.GTVData.IsCustomFunctionalityAvailable("SNOPUD")) {
            WAIinfo.add("~table~|" + gm.getResources().getString(R.string.wai_location));


            //add X/Y
            DoublePoint PickPoint = gtviewer.GTVData.ComputeActualCoordinateFromXY(tappoint.X, tappoint.Y);
            // CoordinateReadoutPrecision sets the maximum decimals for X and Y.
            int precision = gtviewer.GTVData.CoordinateReadoutPrecision;
            if (gtviewer.GTVData.IsCoordSysAvailable()) {
                // In a latitude-longitude system the X and Y rows are left out, since the latitude
                // and longitude rows show the same values.
                if (!gtviewer.GTVData.CoordSys.GetName().equals("Latitude_Longitude")) {
                    NumberFormat fmtNum = DecimalFormat.getInstance();
                    fmtNum.setMaximumFractionDigits(precision);
                    WAIinfo.add("X" + "|" + fmtNum.format(PickPoint.X));
                    WAIinfo.add("Y" + "|" + fmtNum.format(PickPoint.Y));
                }
                // Latitude and longitude come from tapPoint, set by handleLongPress, with up to
                // six decimals. 45.1234567 shows as "45.123457".
                NumberFormat fmtLL = DecimalFormat.getInstance();
                fmtLL.setMaximumFractionDigits(6);
                WAIinfo.add(gm.getResources().getString(R.string.lat) + "|" + fmtLL.format(tapPoint.Y));
                WAIinfo.add(gm.getResources().getString(R.string.lon) + "|" + fmtLL.format(tapPoint.X));
            } else {
                NumberFormat fmtNum = DecimalFormat.getInstance();
                fmtNum.setMaximumFractionDigits(precision);
                WAIinfo.add("X" + "|" + fmtNum.format(PickPoint.X));
                WAIinfo.add("Y" + "|" + fmtNum.format(PickPoint.Y));
            }
        }

        // The three custom branches are exclusive. Each one returns early when the point lies in
        // no shape, which also skips the WAIList rows at the end.
        if(gtviewer.GTVData.IsCustomFunctionalityAvailable("GTI.WORLD")){
            //Get the features at the tap point
            String searchCategory="1:*,3:*,2000:*";
            //Get Shapes Containing point
            List<GTViewer_Feature> Features = null;
            // Shapes containing the point are searched in the categories listed in searchCategory.
            Features = gtviewer.GTVView.GetShapesContainingPointWithFilterStr(tappoint, searchCategory, gm.getApplicationContext());
            // An empty result returns the rows gathered so far.
            if (Features.size() == 0) {
                return WAIinfo;
            }

            // Now check results
            String county = "";
            String state = "";
            String country = "";
            String park = "";
            String landmark = "";
            String water = "";
            for(GTViewer_Feature Feature : Features)
            {
                if(Feature.Description.compareToIgnoreCase("Spatial_US_Counties")==0){
                    county=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1000,Feature.Key1,Feature.Key2,"Spatial_US_Counties","County");
                }else if(Feature.Description.compareToIgnoreCase("Spatial_US_STATES")==0){
                    state=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1000,Feature.Key1,Feature.Key2,"Spatial_US_States","State");
                }  else if (Feature.Description.compareToIgnoreCase("Spatial_World_Countries")==0){
                    country=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1000,Feature.Key1,Feature.Key2,"Spatial_World_Countries","Cntry_Name");
                } else if (Feature.Description.compareToIgnoreCase("Spatial_US_Parks")==0){
                    park=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1000,Feature.Key1,Feature.Key2,"Spatial_US_Parks","Name");
                } else if (Feature.Description.compareToIgnoreCase("Landmark Areas")==0){
                    landmark=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1000,Feature.Key1,Feature.Key2,"Landmarks_Areas","landName");
                } else if (Feature.Description.compareToIgnoreCase("Water Bodies")==0){
                    water=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1000,Feature.Key1,Feature.Key2,"Water_Bodies","landName");
                }
            }
            // The boundary table is added only when at least one name was found, and each name
            // gets its own row.
            if(county.length()>0 || state.length()>0 || country.length()>0 || park.length()>0 || landmark.length()>0 || water.length()>0) {
                WAIinfo.add("~table~|Where Am I - Boundary");
                if(county.length()>0) WAIinfo.add("County|"+county);
                if(state.length()>0) WAIinfo.add("State|"+state);
                if (country.length()>0) WAIinfo.add("Country|"+country);
                if (park.length()>0) WAIinfo.add("Park|"+park);
                if (landmark.length()>0) WAIinfo.add("Landmark|"+landmark);
                if (water.length()>0) WAIinfo.add("Water|"+water);
            }
        } else if(gtviewer.GTVData.IsCustomFunctionalityAvailable("BLACKHILLS")){

            //Get the features at the tap point
            String searchCategory="1:*,60:*,61:*";
            //Get Shapes Containing point
            List<GTViewer_Feature> Features = null;
            // This branch searches its own category list and returns early on no shapes.
            Features = gtviewer.GTVView.GetShapesContainingPointWithFilterStr(tappoint, searchCategory, gm.getApplicationContext());
            if (Features.size() == 0) {
                return WAIinfo;
            }
            String city = "";
            String state = "";
            String county = "";
            String section = "";
            String tierNum = "";
            String tierDir = "";
            String rangeNum = "";
            String rangeDir = "";

            for(GTViewer_Feature Feature : Features)
            {
                if(Feature.Description.compareToIgnoreCase("City Area - Extent")==0){
                    city=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1,Feature.Key1,Feature.Key2,"lnd_annexation","Name");
                }else if(Feature.Description.compareToIgnoreCase("STATES - <DEFAULT>")==0){
                    state=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(60,Feature.Key1,Feature.Key2,"STATES","Name");
                } else if (Feature.Description.compareToIgnoreCase("COUNTIES - <DEFAULT>")==0){
                    county=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(60,Feature.Key1,Feature.Key2,"COUNTIES","Name");
                } else if (Feature.Description.compareToIgnoreCase("Section - Extent")==0) {
                    tierNum = gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1, Feature.Key1, Feature.Key2, "lnd_section", "Tier_number");
                    tierDir = gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1, Feature.Key1, Feature.Key2, "lnd_section", "Tier_direction");
                    rangeNum = gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1, Feature.Key1, Feature.Key2, "lnd_section", "Range_number");
                    rangeDir = gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1, Feature.Key1, Feature.Key2, "lnd_section", "Range_direction");
                    section = gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1, Feature.Key1, Feature.Key2, "lnd_section", "number");

                }
            }
            // The section row is shown when a tier number exists, formatted as "Sec <n>,
            // T<tier><dir>, R<range><dir>".
            if(city.length()>0 || state.length()>0 || county.length()>0 || tierNum.length()>0) {
                WAIinfo.add("~table~|Where Am I - Boundary");
                if(state.length()>0) WAIinfo.add("State|"+state);
                if(county.length()>0) WAIinfo.add("County|"+county);
                if (city.length()>0) WAIinfo.add("City|"+city);
                if (tierNum.length()>0) WAIinfo.add("Section|"+"Sec "+section+", T"+tierNum+tierDir+", R"+rangeNum+rangeDir);
            }

        } else if(gtviewer.GTVData.IsCustomFunctionalityAvailable("SNOPUD")){
            //Get the features at the tap point
            List<String> key1s = new ArrayList<String>();
            List<String> key2s = new ArrayList<String>();
            List<String> plot = new ArrayList<String>();
            List<String> plot2 = new ArrayList<String>();
            String searchCategory="75:*,50:*,200:*";
            //Get Shapes Containing point
            List<GTViewer_Feature> Features = null;
            // This branch also searches its own categories and returns early on no shapes.
            Features = gtviewer.GTVView.GetShapesContainingPointWithFilterStr(tappoint, searchCategory, gm.getApplicationContext());
            if (Features.size() == 0) {
                return WAIinfo;
            }
            // Now check results
            for(GTViewer_Feature Feature : Features)
            {
                // Only corporate operations boundaries are read. Their type picks which name
                // attribute to use.
                if(Feature.Description.startsWith("Boundary - Corporate Operations Boundary")){
                    String bndyType=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1,Feature.Key1,Feature.Key2,"corpbndy_n","corpbndy_description");
                    if(bndyType.compareToIgnoreCase("Geographic Area")==0){
                        String bndyName=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1,Feature.Key1,Feature.Key2,"corpbndy_n","geo_area_name");
                        if (bndyName.compareTo("")!=0){
                            key1s.add("Geographic Area");
                            key2s.add(bndyName);
                        }

                    }else if(bndyType.compareToIgnoreCase("Local Area")==0){
                        String bndyName=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1,Feature.Key1,Feature.Key2,"corpbndy_n","local_area_name");
                        if (bndyName.compareTo("")!=0){
                            key1s.add("Local Area");
                            key2s.add(bndyName);
                        }

                    }else if(bndyType.compareToIgnoreCase("Meter Reading Route")==0){
                        String bndyName=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1,Feature.Key1,Feature.Key2,"corpbndy_n","meter_reading_rt_no");
                        if (bndyName.compareTo("")!=0){
                            key1s.add("Meter Reading Route");
                            key2s.add(bndyName);
                        }

                    }
                }
            }
            // Rows are grouped by boundary type, not by the order the shapes were found.
            if(key1s.size()>0 || plot.size()>0) {
                WAIinfo.add("~table~|Where Am I - Boundary");
                for (int i =0;i<key1s.size();i++) {
                    if (key1s.get(i).compareToIgnoreCase("Local Area")==0) WAIinfo.add(key1s.get(i)+"|"+key2s.get(i));
                }
                for (int i =0;i<key1s.size();i++) {
                    if (key1s.get(i).compareToIgnoreCase("Geographic Area")==0) WAIinfo.add(key1s.get(i)+"|"+key2s.get(i));
                }
                for (int i =0;i<key1s.size();i++) {
                    if (key1s.get(i).compareToIgnoreCase("Service Area")==0) WAIinfo.add(key1s.get(i)+"|"+key2s.get(i));
                }

                for (int i =0;i<key1s.size();i++) {
                    if (key1s.get(i).compareToIgnoreCase("Meter Reading Route")==0) WAIinfo.add(key1s.get(i)+"|"+key2s.get(i));
                }
                for (int i=0;i<plot.size();i++){
                    if(plot2.get(i).compareTo("UMAP")==0) WAIinfo.add("Plot"+"|"+plot.get(i));
                }
                for (int i=0;i<plot.size();i++){
                    if(plot2.get(i).compareTo("UMAP")!=0) WAIinfo.add("Plot"+"|"+plot.get(i));
                }
            }
        }
        // Each WAIList entry describes one expression row. Its parts are split on "|", with the
        // data id in part 1, the description in part 2 and the value in part 3.
        List<String> wai = gtviewer.GTVData.WAIList;
        if(wai.size()>0) {
            for (String waiitem : wai){
                String[] waiparts = waiitem.split("\\|");
                // Entries with fewer than four parts are skipped.
                if(waiparts.length<4) continue;
                String waiDataId = waiparts[1];
                String waiDesc = waiparts[2];
                String waiExp = waiparts[3];

                // "<*comma*>" stands for a comma inside the stored text and is turned back here.
                waiDesc=waiDesc.replace("<*comma*>",",");
                waiExp=waiExp.replace("<*comma*>",",");
                List<GTViewer_Feature> Features;
                try {
                    Features = gtviewer.GTVView.GetShapesContainingPoint(tappoint, waiDataId, gm.getApplicationContext());
                } catch (UnsupportedEncodingException e) {
                    // An encoding failure stops the whole lookup. MSG_DEFAULT_ERROR shows errorString,
                    // and rows gathered so far are returned.
                    errorString = e.getLocalizedMessage();
                    handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                    return WAIinfo;
                }
                // Data sets with no shape at the point add no rows.
                if (Features.size() == 0) continue;
                // Now check results
                for (GTViewer_Feature Feature : Features) {
                    // Each shape's expressions are evaluated against its own attribute values.
                    Exp_Variable_Table variableTable = GTViewer_Expression_Tools.GetVariableTableForDataId(gtviewer.GTVData.CategoryMgr.GetCategoryById(Feature.CategoryId).DataId, Feature.Key1, Feature.Key2, gm.getApplicationContext());
                    GTV_Expression waiDescExp = new GTV_Expression(waiDesc, variableTable);
                    GTV_Expression waiValueExp = new GTV_Expression(waiExp, variableTable);
                    waiDescExp.VariablesMustBeDefined=false;
                    waiValueExp.VariablesMustBeDefined=false;
                    String waiDescResult = waiDescExp.GetStringValue();
                    String waiValueResult = waiValueExp.GetStringValue();
                    // An invalid description or value is logged at level 0, and that shape's row
                    // is skipped.
                    if(waiDescExp.ErrorCode!= Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID){
                        String errStr = "WAI Desc Exp Error: "+waiDescExp.ErrorMessage+" ("+waiDesc+")";
                        gtviewer.log.Add(0,errStr);
                        continue;
                    } else if(waiValueExp.ErrorCode!=Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID){
                        String errStr = "WAI Value Exp Error: "+waiValueExp.ErrorMessage+" ("+waiExp+")";
                        gtviewer.log.Add(0,errStr);
                        continue;
                    }

                    // Pipes in results are replaced with "<*pipe*>", so each row stays two fields
                    // when split. Empty results give no row.
                    waiDescResult=waiDescResult.replace("|","<*pipe*>");
                    waiValueResult=waiValueResult.replace("|","<*pipe*>");
                    if(waiDescResult.compareTo("")!=0 && waiValueResult.compareTo("")!=0) WAIinfo.add(waiDescResult+"|"+waiValueResult);
                }
            }
        }

        return WAIinfo;
    }

    /**
     * MSG_SHOW_PROGRESS is sent on the calling thread before the request starts. The network request and
     * the download run on background threads, so this returns at once.
     */
    public static void getRasterAddress(){
        handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        // The view range is read on the thread, at the moment the request is built.
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //request a raster from GTWeb for the current view
                DoubleRange viewRange = gtviewer.GTVView.ComputeViewRange(gtviewer.GTVView.ViewPosition);
                //then device ID
                deviceID = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).getString("deviceID", "none");

                // The query string carries the project, the user fields, the view box corners, the
                // map pixel size, RasterInfo and the device id.
                String gtwebURL = gtviewer.GTVData.GTWebRasterServer+"?prj="+gtviewer.GTVData.GTWebRasterProject+"&usr="+gtviewer.GTVData.GTWebRasterUser+"&pwd="+gtviewer.GTVData.GTWebRasterPassword+
                        "&xlo="+viewRange.XLow+"&ylo="+viewRange.YLow+"&xhi="+viewRange.XHigh+"&yhi="+viewRange.YHigh+"&height="+screen_height+"&width="+screen_width+
                        "&RasterInfo="+gtviewer.GTVData.GTWebRasterInfo+"&id="+deviceID;
                Log.e("GTViewer", "gtwebURL: "+gtviewer.GTVData.GTWebRasterServer );

                // An "ERROR: " prefix in the returned URL marks a failed request, and
                // downloadRasterImage reports it.
                String rasterURL = serverRequests.getGTWebRaster(gtwebURL, appVersion, gm.getApplicationContext());
                //then send that URL to the rasterDownload method
                downloadRasterImage(rasterURL, null);
            }
        });
        downloadThread.start();
    }

    /**
     * Downloads an image from address on a new thread. It saves it as a JPEG in the project's
     * rasters folder, registers it with RasterMgr together with the range it covers and the
     * current zoom, then turns raster drawing on and reloads. corners is null for GTWebRaster
     * images and holds the image's corner coordinates for Bing and Google.
     */
    public static void downloadRasterImage(String address, DoublePoint[] corners) {
        // getGTWebRaster marks failure with an "ERROR: " prefix. On this path MSG_STOP_PROGRESS is not
        // sent.
        if (address.startsWith("ERROR: ")) {//error downloading
            errorString = gm.getResources().getString(R.string.error_downloading_raster);
            handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
        } else {
            // Both the download and the file write run on this thread. Only messages go back to
            // the handler.
            Thread drawThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //download the bitmap
                    Bitmap image = GTI_Utilities.ImageOperations(address);
                    //we will need the path, so go here
                    String appDataDir = "";
                    // The data directory comes from package info. If the lookup fails it stays "",
                    // and the path becomes "/<project>/rasters".
                    try {
                        appDataDir = gm.getPackageManager().getPackageInfo("gti.software.gtviewer", 0).applicationInfo.dataDir;
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("GTViewer", "AppStoragePath fail: "+e.toString());
                    }
                    //get a filename (timestamp)
                    long tsLong = System.currentTimeMillis();
                    // The name is the current time in milliseconds with ".jpg".
                    String fileName = String.valueOf(tsLong)+".jpg";

                    //write bitmap to app directory
                    String rastersPath = appDataDir +"/"+ project +"/rasters";
                    // The folder is created on first use. mkdirs failing leaves haveRastersDir
                    // false and shows the save error.
                    Log.e("GTViewer", "RastersPath: "+rastersPath );
                    //first make sure the rasters directory is there
                    File rastersDir = new File(rastersPath);
                    // Starts true, so an existing folder counts as ready.
                    boolean haveRastersDir=true;
                    if(!rastersDir.exists()){
                        haveRastersDir=rastersDir.mkdirs();
                    }
                    //now save the raster to the directory
                    if(haveRastersDir && image!=null){
                        // The image is written only when it downloaded and the folder exists. A
                        // failed download shows the save error.
                        File rasterLocalImage = new File(rastersPath, fileName);
                        FileOutputStream fos;
                        try {
                            fos = new FileOutputStream(rasterLocalImage.getAbsolutePath());
                            // JPEG quality 100. A write failure is only logged, and the raster is
                            // still registered.
                            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.close();
                        } catch (IOException e) {
                            Log.e("GTViewer", "Write Bitmap fail: "+e.toString());
                        }
                        //Now we should add a raster to the raster manager, and save it
                        String rasterFilePath = rastersPath+"/"+fileName;
                        // A static map (Bing, Google) covers the corners computed for its zoom and
                        // size, in longitude and latitude, taken here to the project's coordinates. A
                        // GTWeb raster, asked for the view's box, keeps the view's range, read at save
                        // time like the zoom, so it matches the request only if the view has not moved.
                        DoubleRange origRange=gtviewer.GTVView.ComputeViewRange(gtviewer.GTVView.ViewPosition);
                        if (corners != null) {
                            DoublePoint sw = gtviewer.GTVData.CoordSys.FromLatLon(corners[0].Y, corners[0].X);
                            DoublePoint ne = gtviewer.GTVData.CoordSys.FromLatLon(corners[1].Y, corners[1].X);
                            sw = gtviewer.GTVData.ComputeSystemCoordinateFromXY(sw.X, sw.Y);
                            ne = gtviewer.GTVData.ComputeSystemCoordinateFromXY(ne.X, ne.Y);
                            origRange = new DoubleRange(sw.X, sw.Y, ne.X, ne.Y);
                        }
                        // The zoom is read when the image is saved, not when it was requested.
                        double origZoom = gtviewer.GTVView.ViewPosition.GetViewZoomLevel();
                        GTViewer_Raster_Item rasterItem = new GTViewer_Raster_Item(rasterFilePath, origRange, origZoom);
                        // RasterMgr.Add returning false shows the raster-limit message. The map
                        // still reloads below.
                        boolean rasterAdded = gtviewer.GTVView.GtmFile.RasterMgr.Add(rasterItem);
                        // The raster list is saved only after an accepted add. A save failure is
                        // only logged.
                        if (rasterAdded) {
                            try {
                                gtviewer.GTVView.GtmFile.RasterMgr.Save();
                            } catch (GTI_Exception e) {
                                Log.e("GTViewer", "Save Raster error: "+e.toString());
                            } catch (IOException e) {
                                Log.e("GTViewer", "Save Raster error: "+e.toString());
                            }
                        } else {
                            errorString = gm.getResources().getString(R.string.raster_limit);
                            handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                        }
                        // Raster drawing is turned on so the new image shows in the reload.
                        drawRaster = true;
                        handler.sendEmptyMessage(MSG_GET_MAP);
                    } else {
                        errorString = gm.getResources().getString(R.string.error_saving_raster);
                        handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                    }
                    // Progress is hidden on both the saved and failed paths of this thread.
                    handler.sendEmptyMessage(MSG_STOP_PROGRESS);
                }
            });
            drawThread.start();
        }
    }


    /**
     * Swaps the main redline popup for the "more" panel in the same container.
     */
    public static void loadRedlineMoreView(){
        RedlineMorePopup morePopup = new RedlineMorePopup();
        FragmentManager fm = gm.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.redlineContainer, morePopup);
        fragmentTransaction.commit();
    }
    /**
     * Restores the main redline popup. It acts only when the last fragment in the manager's list
     * is a RedlineMorePopup, so a stale call does nothing.
     */
    public static void redlineMoreBack(){
        //get fragment manager, but only change if we are still the active fragment
        FragmentManager fm = gm.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        List<Fragment> fragments = fm.getFragments();
        // The last entry of getFragments is taken as the active panel.
        Fragment activeFragment = fragments.get(fragments.size() - 1);
        if(activeFragment.getClass().equals(RedlineMorePopup.class)) {//check if the active fragment is "more"
            fragmentTransaction.replace(R.id.redlineContainer, redlinePopUp);
            fragmentTransaction.commit();
            // The main popup's Done button is enabled again.
            redlinePopUp.enableDoneButton(true);//reenable the done button
        }
    }

    /**
     * Swaps in the shape menu in the same container.
     */
    public static void loadRedlineShapeMenuView(){
        RedlineShapeMenuPopup shapeMenuPopUp = new RedlineShapeMenuPopup();
        FragmentManager fm = gm.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.redlineContainer, shapeMenuPopUp);
        fragmentTransaction.commit();
    }

    /**
     * Restores the main popup only when the shape menu is the last fragment.
     */
    public static void redlineShapeMenuDone(){
        //get fragment manager, only if active
        FragmentManager fm = gm.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        List<Fragment> fragments = fm.getFragments();
        Fragment activeFragment = fragments.get(fragments.size() - 1);
        if(activeFragment.getClass() == RedlineShapeMenuPopup.class) {//check if the active fragment is shapeMenu
            fragmentTransaction.replace(R.id.redlineContainer, redlinePopUp);
            fragmentTransaction.commit();
        }
    }

	/**
	 * The local variable shadows the static redlinePopUp, so the static field still holds the main
	 * popup that the Done methods restore.
	 */
	public static void loadRedlineLineMenuView(){
		RedlineLineMenuPopup redlinePopUp = new RedlineLineMenuPopup();
		FragmentTransaction ft = gm.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.redlineContainer, redlinePopUp);
		ft.commit();
	}

	/**
	 * Restores the main popup only when the line menu is the last fragment.
	 */
	public static void redlineLineMenuDone(){
		FragmentManager fragmentManager = gm.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		List<Fragment> fragments = fragmentManager.getFragments();
		if(fragments.get(fragments.size()-1).getClass().equals(RedlineLineMenuPopup.class))
		{
			ft.replace(R.id.redlineContainer, redlinePopUp);
			ft.commit();
		}
	}

	/**
	 * Like loadRedlineLineMenuView, the local variable leaves the static main popup untouched.
	 */
	public static void loadRedlineDimensionView(){
		RedlineDimensionPopup redlinePopUp = new RedlineDimensionPopup();
		FragmentTransaction ft = gm.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.redlineContainer, redlinePopUp);
		ft.commit();
	}

	/**
	 * Restores the main popup only when the dimension panel is the last fragment.
	 */
	public static void redlineDimensionDone(){
		FragmentManager fragmentManager = gm.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		List<Fragment> fragments = fragmentManager.getFragments();
		if(fragments.get(fragments.size()-1).getClass().equals(RedlineDimensionPopup.class))
		{
			ft.replace(R.id.redlineContainer, redlinePopUp);
			ft.commit();
		}
	}

	/**
	 * Saves the selected session graphics to a file and copies it to a temp ".gtg" file. It
	 * deletes the original and offers the copy through a share chooser with read access granted.
	 */
	public static void emailSelectedRedlines()
	{
		// The file name is appended straight onto the cache directory's path text.
		String fileLocation = gm.getExternalCacheDir() + "selected_graphics.gtg";
		try
		{
			// A save error shows a dialog, but the steps below still run.
			gtviewer.GTVData.SessionGraphicsMgr.SaveSelectedToFile(fileLocation);
		}
		catch (GTI_Exception e)
		{
			errorString = e.getLocalizedMessage();
			handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
		}
		catch (IOException e)
		{
			errorString = e.getLocalizedMessage();
			handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
		}

		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/plain");
		// Under the first custom key, the subject is the project description and a fixed recipient
		// is set. Otherwise a generic redline subject is used.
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
			// The temp file is created in the app's external Pictures folder with a ".gtg" suffix.
			tempFile = gm.createTempFile("session_graphics");
			InputStream in = new FileInputStream(originalFile);
			// The original is copied in 1024-byte chunks. The streams close and the original is
			// deleted even when the copy fails.
			OutputStream out = new FileOutputStream(tempFile, true);
			try
			{
				byte[] buf = new byte[1024];
				int len;

				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			finally
			{
				out.close();
				in.close();
				originalFile.delete();
			}

			//Attach the file
			Uri u = FileProvider.getUriForFile(gm, gm.getApplicationContext().getPackageName() + ".provider",
					tempFile);

			// The attachment is a FileProvider URI under the package's ".provider" authority, with
			// read access granted to the receiving app.
			email.putExtra(Intent.EXTRA_STREAM, u);
			email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			email.putExtra(Intent.EXTRA_STREAM, u);
			email.putExtra("file", fileLocation);
			// The chooser is started with request code 1234, which onActivityResult does not
			// match.
			gm.startActivityForResult(Intent.createChooser(email, gm.getResources().getString(R.string.send_email_in) + ":"), 1234);
		}
		catch (IOException ex)
		{
			gtviewer.log.Add(1, gm.getResources().getString(R.string.problem_email_redlines) + ex.getLocalizedMessage());
			errorGetMap(gm.getResources().getString(R.string.problem_email_redlines) + ex.getLocalizedMessage());
		}
	}

	/**
	 * Creates a uniquely named temp file in the app's external Pictures folder. It knows only
	 * "session_graphics", which gets ".gtg", and "gtviewer_img", which gets ".png". Any other name
	 * returns null.
	 */
	private File createTempFile(String name) throws IOException {
		File storageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File file = null;

		// File.createTempFile adds random characters between the prefix and the suffix, so
		// repeated calls do not overwrite each other.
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
			// REQUEST_CHECK_SETTINGS covers the location change prompt. Declining clears wantLocation, and
			// approving leaves it as it was.
			case REQUEST_CHECK_SETTINGS:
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

	/**
	 * Checks the drawer list item at position and closes the left drawer with animation.
	 */
	private void selectItem(int position)
	{

		mDrawerList.setItemChecked(position, true);

		mDrawerLayout.closeDrawer(Gravity.LEFT, true);
	}

	private void requestSaveMapImagePermission() {
		// WRITE_EXTERNAL_STORAGE is requested at runtime only on API 23 to 28. Other versions go
		// straight to saving. The grant result arrives in onRequestPermissionsResult with code
		// REQUEST_CODE_SAVE_MAP_IMAGE.
		if ((Build.VERSION.SDK_INT >= 23) && (Build.VERSION.SDK_INT < 29)) {
			//ask for permission

			int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (permission != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						REQUEST_CODE_SAVE_MAP_IMAGE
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

	/**
	 * Forwards list item clicks to selectItem.
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			selectItem(position);
		}
	}

	/**
	 * Opens turn-by-turn navigation to the last long-pressed point in the Google Maps app.
	 * startActivity throws ActivityNotFoundException when that package isn't installed.
	 */
	public static void getDrivingDirs()
	{
		// The navigation URI takes latitude first, so tapPoint's Y comes before its X.
		Uri gmmIntentUri = Uri.parse("google.navigation:q=" + tapPoint.Y + "," + tapPoint.X);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		mapIntent.setPackage("com.google.android.apps.maps");
		gm.startActivity(mapIntent);
	}
	
	/**
	 * Inverts the map background and redraws, adding a history entry.
	 */
	private void changeBackgroundColor()
	{
		gtviewer.GTVView.InvertBackgroundColor();
		handler.sendEmptyMessage(MSG_RELOAD_MAP_WITH_HISTORY_FLAG);
	}


	/**
	 * Loads the saved project's GTM data, then builds a new view sized to the current screen. The
	 * view is fitted to the data range and uses the display settings from the GTM and its default
	 * preset. A failed load shows an error and leaves GTVData null.
	 */
	private void ReloadProject()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
		// The local project shadows the static field and reads the "project" preference,
		// defaulting to "".
		String project = settings.getString("project", "");
		String gtmFileName = GTViewer_Manifest.GetGtmFileNameForProject(project, gm.getApplicationContext());
		// With no GTM file name the load is skipped, and the view below is built over whatever
		// GTVData holds.
		if(gtmFileName != null)
		{
			gtviewer.GTVData = new GTViewer_GTM(gm.getApplicationContext());
			gtviewer.GTVView = null;
			try
			{

				// The view is reset to null before loading, so a failed load leaves no view built
				// on old data.
				boolean ok = gtviewer.GTVData.Load(gtmFileName, gm.getApplicationContext(), project, gtviewer.log);
                if (ok == false)
                {
                    defaultErrorPopUp(gm,getResources().getString(R.string.data_problem));
                    gtviewer.GTVData = null;
                    return;
                }
			}
			catch (GTI_Exception | IOException e) {
				// A load exception shows a dialog and returns before the view is built.
				errorString = e.getLocalizedMessage();
				handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
				Log.e("GTViewer exception", e.toString());
				return;
			}
		}
		// The view size comes from screen_width and screen_height, which may still be zero. The
		// restart thread sets the real size before drawing.
		gtviewer.GTVView = new GTViewer_View(gtviewer.GTVData,screen_width,screen_height, gm.getApplicationContext());
		// The data range is copied and enlarged with ExpandByPercentage(.05), as fitData does.
		DoubleRange dr = new DoubleRange(gtviewer.GTVData.DataRange);
		dr.ExpandByPercentage(.05);
		gtviewer.GTVView.SetViewRange(dr);
		gtviewer.GTVView.DisplaySettings.SetUsingGtm(gtviewer.GTVData);
		// The default preset, when there is one, overrides the display settings from the GTM.
		if(gtviewer.GTVData.PresetMgr.DefaultPreset != null)
		{
			gtviewer.GTVView.DisplaySettings.SetUsingPreset(gtviewer.GTVData.PresetMgr.DefaultPreset);	
		}
	}


	/**
	 * Flips the "mapInfoLabel <project>" preference, which defaults to true, and redraws the
	 * label.
	 */
	private void ToggleMapInfoLabel()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		boolean displayZoom = settings.getBoolean("mapInfoLabel " + project, true);
		editor.putBoolean("mapInfoLabel " + project, !displayZoom);
		editor.commit();
		SetMapInfoLabel();
	}

	/**
	 * Shows either "zoom <level>" or "elements <count>", following the preference. A missing
	 * button leaves everything unchanged.
	 */
	private static void SetMapInfoLabel() {
		Button mapinfo = gm.findViewById(R.id.btn_mapinfo);

		if (mapinfo != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
			boolean displayZoom = settings.getBoolean("mapInfoLabel " + project, true);
			if (displayZoom) {
				GTViewer_View_Position vp = gtviewer.GTVView.ViewPosition;
				NumberFormat format = DecimalFormat.getInstance();
				// One decimal at most, so a zoom of 8.25 shows as "8.2" or "8.3" depending on the
				// format's rounding.
				format.setMaximumFractionDigits(1);
				String zoom = String.valueOf(format.format(vp.GetViewZoomLevel()));
				mapinfo.setText(gm.getResources().getString(R.string.zoom) + " " + zoom);
			} else {
				int countFeatures = gtviewer.GTVView.featuresCount;
				mapinfo.setText(gm.getResources().getString(R.string.elements) + " " + countFeatures);
			}
		}
	}

	/**
	 * Adds an extended cancel button at the bottom-end of the map, above the toolbar, replacing
	 * any existing one. A tap reopens a pending data collection form if one is stored, and the
	 * button is then removed.
	 */
	private static void addFloatingCancelButton() {
		if(fab != null) {
			mapViewLL.removeView(fab);
			fab = null;
		}
		Toolbar toolbar = gm.findViewById(R.id.map_toolBar);
		// The toolbar's height is read now, so the margin keeps the button above the toolbar.
		int height = toolbar.getHeight();

		fab = new ExtendedFloatingActionButton(gm);
		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
				CoordinatorLayout.LayoutParams.WRAP_CONTENT,
				CoordinatorLayout.LayoutParams.WRAP_CONTENT);

		// Margins are raw pixels. A 168-pixel toolbar gives a bottom margin of 178.
		params.setMargins(25, 25, 25, 10 + height);
		params.gravity = Gravity.BOTTOM | Gravity.END;


		fab.setLayoutParams(params);
		fab.setContentDescription(gm.getResources().getString(R.string.cancel));
		fab.setText(gm.getResources().getString(R.string.cancel));
		fab.setIcon(gm.getResources().getDrawable(R.drawable.twotone_clear_black_36));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A stored "previousHTMLFormURL" means a form is waiting. Tapping cancel returns
				// to that form without a location.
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
				// MSG_REMOVE_FLOATING_CANCEL_BTN is sent whether or not a URL was found.
				handler.sendEmptyMessage(MSG_REMOVE_FLOATING_CANCEL_BTN);
			}
		});

		mapViewLL.addView(fab);

	}

	/**
	 * Removes the button from mapViewLL but keeps the fab reference. The next
	 * addFloatingCancelButton removes it again and replaces it.
	 */
	private static void removeFloatingCancelButton() {
		if (fab != null) {
			mapViewLL.removeView(fab);
		}
	}

	/**
	 * Draws the current view into a bitmap on a background thread. onPostExecute hands a good
	 * result to the handler. A task that was cancelled, or a result arriving after
	 * imageDrawCancelled was set, never replaces image.
	 */
	private static class DrawMapImage extends AsyncTask<Void, Integer, Bitmap>
	{
		/**
		 * When set, onPostExecute shows its message instead of the map.
		 */
		public Exception thrownException = null;

		protected Bitmap doInBackground(Void... params)
		{
			Bitmap bmp = null;
			// The local gtviewer shadows the static field and is read from gm's application
			// context.
			GTViewer gtviewer = (GTViewer) gm.getApplicationContext();

			Log.e("GTViewer", "DrawMapImage");
			try 
	        {
            // Runs off the UI thread. MSG_SET_MAPINFO_LABEL is sent only after the bitmap is returned without
            // an exception.
            bmp = gtviewer.GTVView.GetBitmap(gtviewer, gm.getApplicationContext());
				handler.sendEmptyMessage(MSG_SET_MAPINFO_LABEL);
	    	} 
	        catch (GTI_Exception e1) 
	        {
	        	gtviewer.log.Add(5, "Draw Map Image exception: " + e1.getLocalizedMessage());
	        	// bmp stays null after a failure, so onPostExecute leaves the stored image as it
	        	// is. A draw cancelled by a newer one or by leaving the map fails when its file
	        	// reads are interrupted; that is no error to show.
	        	if (!isCancelled())
	        		errorGetMap(gm.getResources().getString(R.string.problem_map_load));
	        }
			// Returns null after a failure.
			return bmp;
		}

		protected void onPreExecute()
		{
			super.onPreExecute();

			// Each new draw clears the flag, so a discard requested earlier by MSG_LOC_OFF or
			// onStop ends here.
			imageDrawCancelled = false;
		}

		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(Bitmap result)
		{
			// A result is used only when no discard was requested since this task started.
			if (imageDrawCancelled == false)
			{
				if (thrownException != null)
				{
					errorString = thrownException.getLocalizedMessage();
					handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
				}
				else
				{
					// A good bitmap becomes image before MSG_SET_MAP is sent, so setView shows
					// this result.
					if (result != null)
					{
						// The image is stored before MSG_SET_MAP and MSG_STOP_PROGRESS are sent, in that order.
						image = result;
						handler.sendEmptyMessage(MSG_SET_MAP);
						handler.sendEmptyMessage(MSG_STOP_PROGRESS);
					}
					else
					{
						// A null result releases the busy flag and hides progress, so commands
						// work again on the old view.
						if (mapdiv != null)
							mapdiv.updating = false;
						handler.sendEmptyMessage(MSG_STOP_PROGRESS);
					}
				}
			}
		}
	}

}
