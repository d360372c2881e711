package gti.software.gtviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GetMap extends AppCompatActivity {

	/**
	 * Handler message codes, read from Message.what in handleMessage. The MSG_ values must stay
	 * distinct from each other, but they may overlap the REQUEST_ codes, which are activity
	 * request codes in a separate space.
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
	private static final int REQUEST_CHECK_SETTINGS = 1;
	protected static final int REQUEST_CODE_SAVE_MAP_IMAGE = 551;
	protected static final int REQUEST_GET_LOCATION = 127;
	protected static final int REQUEST_INITIAL_MAP_LOCATION = 126;
	protected static final int REQUEST_REGISTER_LOCATION = 125;

	private static String appVersion;
	private static LinearLayout attrInfoLayout;
	public static PopupWindow attrInfoPopUp;
	private static List<GTViewer_Feature> attrInfoResults;
	private static String current_preset = "";
	private static String deviceID;
	private static RelativeLayout fl;
	/**
	 * The static handler uses this activity instance for every dialog, toast, view lookup and
	 * activity start, so it must be set before any message is sent.
	 */
	private static GetMap gm;
	private static GTViewer gtviewer;
	private static Bitmap image;
	private static DrawerLayout mDrawerLayout;
	private static ExpandableListView mDrawerList;
	private static ActionBarDrawerToggle mDrawerToggle;
	private static FusedLocationProviderClient mFusedLocationClient;
	private static LocationCallback mLocationCallback;
	private static LocationRequest mLocationRequest;
	private static CoordinatorLayout mapViewLL;
	static MapDrawableImageView mapdiv;
	public static MeasureToolDrawableImageView measureToolDiv;
	private static MyAbsoluteLayout measureToolLayout;
	private static DoublePoint multiFeaturePoint;
	private static String project;
	public static ReturnFromDetailViewButton returnButton;
	public static double reviewPtX;
	public static double reviewPtY;
	private static String server;
	static Toast toastGetAttr;
	static Toast toastNetwork;
	static Toast toastNoRecords;
	private static WebView wv;
	static Matrix matrix = new Matrix();
	static Matrix savedMatrix = new Matrix();

	static int screen_width;
	static int screen_height;

	public static boolean wantLocation = false;
	private static Location currentLocation = null;
	public static boolean showGPSIndicator = false;
	public static String errorString = "";
	private static boolean multipleFeatures = true;
	public static DoublePoint tapPoint;
	private static String theCurrentPreset = "";

	public static boolean fromAttrInfo = false; // track if coming from attrInfo
	private static boolean fromRasterMan = false;
	public static boolean fromPopup = false;
	private static boolean fromPersistentPopup = false;

	private static boolean firstLocUpdate = true;

	public static boolean firstMapLoad = true;

	private static MyAbsoluteLayout redlineLayout = null;
	public static RedlineOverlayView redlineOverlay;
	public static RedlinePopup redlinePopUp;
	public static boolean drawRaster;
	private static ProgressBar myProgressBar = null;
	public static boolean featureVisible = false;
	private static boolean updatingView = false;
	private static DrawMapImage drawMapTask = null;
	private static boolean imageDrawCancelled = false;
	private static ExtendedFloatingActionButton fab = null;

	// Dispatches the map and UI actions requested from other threads and activities.
	static Handler handler = new Handler() {
		// The restart thread below is built for every message, but only MSG_GET_MAP starts it.
		public void handleMessage(Message m) {

			// Loads the saved view information and reloads the map data
			final Thread restartViewThread = new Thread(new Runnable() {
				public void run() {
					// This runs off the handler's thread, so the progress display is requested
					// through a message, not shown directly.
					handler.sendEmptyMessage(MSG_SHOW_PROGRESS); // start the loading
					GTViewer gtv = (GTViewer) gm.getApplicationContext();
					if (gtv.GTVData != null) {

						// A zero width or height means the map view has not been laid out yet, so
						// the size stored from an earlier layout is reused.
						if (mapViewLL.getHeight() == 0
								|| mapViewLL.getWidth() == 0) {
							if (screen_width == 0 || screen_height == 0) {
								// no size is known for the map, so it can't be drawn
								gm.finish();
							}
						} else {
							// Kept so that a later restart can still size the view if layout has
							// not happened yet.
							screen_width = mapViewLL.getWidth();
							screen_height = mapViewLL.getHeight();
						}
						gtv.GTVView.SetViewPixelSize(screen_width, screen_height);
						GTViewer.SavedViewInfoObject savedViewInfo = gtv.GetSavedViewInfo();
						// Saved view info is used at most once: it is cleared whether it was
						// applied or rejected.
						if (savedViewInfo != null) {
							double savedCenterX = savedViewInfo.x;
							double savedCenterY = savedViewInfo.y;
							double savedZoomLevel = savedViewInfo.zoomLevel;
							String savedPreset = savedViewInfo.preset;
							// Any zero coordinate or zero zoom marks the saved info as unusable,
							// so a view centred exactly on x or y 0 is also discarded.
							if (savedCenterX == 0 || savedCenterY == 0 || savedZoomLevel == 0) {
								// this doesn't make sense so just ignore and clear
								// the saved info
							}
							else {
								gtv.GTVView.SetViewPositionWithZoom(savedCenterX, savedCenterY, savedZoomLevel);
								// A preset lookup failure is only logged; the saved position stays
								// applied and the view is still added to the history.
								try {
									gtv.GTVView.DisplaySettings.SetUsingPreset(gtv.GTVData.PresetMgr.GetPresetByName(savedPreset, gm.getApplicationContext()));
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm);
									// Key per server and project, e.g. server "alpha" and project
									// "roads" give "alpha + roads CatDisplayList".
									String prefCatListName = server + " + " + project + " CatDisplayList";
									// Null when no filter statuses were saved, which leaves the
									// current filters unchanged.
									Set<String> stringSet = prefs.getStringSet(prefCatListName, null);
									if (stringSet != null) {
										gtv.GTVView.DisplaySettings.SetFilterDisplayStatusesFromSettings(stringSet);
										// the saved filter statuses are applied once, then removed
										prefs.edit().remove(prefCatListName).apply();
									}
								} catch (GTI_Exception e) {
									Log.e("GTViewer", e.getLocalizedMessage());
									gtv.GTVData.GTViewerLog.Add(3, "Problem setting preset: " + e.getLocalizedMessage());
								}
								// add this view to the history
								gtv.GTVView.AddInfoToViewHistory(mapdiv.showDetailReturnButton);
							}
							// clear the information that was saved
							gtv.ClearViewInfo();
						}
						// Locals are refreshed before the redraw here, while MSG_RELOAD_MAP
						// redraws first and then refreshes them.
						UpdateLocalsFromViewInfo();
						Log.e("GTViewer", "reload map in thread");
						UpdateViewFromData();
					}
					else {
						// GTViewer is dead, so go set it up again
						Intent i = new Intent(gm.getApplicationContext(), GetProjects.class);
						// need to clear the backstack
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						gm.startActivity(i);
					}
				}
			});

			switch (m.what) {
			case MSG_SET_MAP:
				setView();
				break;
			case MSG_GET_MAP:
				// load the map data on a background thread
				restartViewThread.start(); 

				break;
			case MSG_LONG_PRESS:
				handleLongPress();
				mapdiv.AddCrosshair();
				break;
			case MSG_PRESETS:
				openPresets(gm);
				break;
			case MSG_CURRENT_LOC:
				// Without a location fix there is nothing to centre on, so the GPS error pop-up is
				// shown instead.
				if (currentLocation == null) {
					handler.sendEmptyMessage(MSG_GPS_ERROR);
				} else {
					Toast.makeText(gm,
							gm.getResources().getString(R.string.updating_loc),
							Toast.LENGTH_SHORT).show();
					locationUpdated();
				}
				break;
			case MSG_LOC_OFF:
				imageDrawCancelled = true;
				handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
				ImageButton iB = (ImageButton) gm.findViewById(R.id.locButton);
				iB.setSelected(false);
				stopLocationUpdates(false);
				showGPSIndicator = false;
				break;
			case MSG_DRAW_GPS_IND:
				mapdiv.drawGpsIndicator(gm, currentLocation);
				break;
			case MSG_UPDATE_UI:
				fl.addView(mapdiv);
				break;
			case MSG_GPS_ERROR:
				gpsErrorPopUp(gm);
				break;
			case MSG_BACK_ATTR:{
				// remove highlight and then redraw
				if (mapdiv != null) {
					gtviewer.GTVView.ClearHighlight();
					// The reload only runs after this message returns, so backFromAttrInfo on the
					// next line always runs before the redraw.
					handler.sendEmptyMessage(MSG_RELOAD_MAP);
					mapdiv.backFromAttrInfo();
				}
				break;
			}
			case MSG_FEATURES_POPUP:
				// when the user clicks on the map for attributes
				if (multipleFeatures) {
					AlertDialog.Builder mapPopUp = new AlertDialog.Builder(gm);

					mapPopUp.setTitle(gm.getResources().getString(R.string.features));
					mapPopUp.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mapdiv.backFromAttrInfo();
						}
					});
					// attrInfoResults must be set before this message is sent. The index chosen in
					// the list is an index into it.
					int count = attrInfoResults.size();
					String[] features = new String[count];
					for (int i = 0; i < count; i++) {
						features[i] = attrInfoResults.get(i).Description;
					}

					mapPopUp.setItems(features, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences settings =
								    PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("featurePos", which);
							// commit writes synchronously, so featurePos is stored before
							// goAttrInfo runs.
							editor.commit();

							toastGetAttr.show();

							goAttrInfo(gm, which);
						}
					});
					mapPopUp.show();
				} else {
					SharedPreferences settings =
						    PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();
					// With a single feature the list is skipped and index 0 is always used.
					editor.putInt("featurePos", 0);
					editor.commit();

					toastGetAttr.show();
					goAttrInfo(gm, 0);
					// set the selected features here
					gtviewer.SelectedFeaList = attrInfoResults;
				}

				break;
			case MSG_SHOW_PROGRESS:
				showProgressDialog(true);
				break;
			case MSG_STOP_PROGRESS:
				showProgressDialog(false);
				break;
			case MSG_DEFAULT_ERROR:
				defaultErrorPopUp(gm, errorString);
				break;
				
			case MSG_TOAST_NETWORK:
				toastNetwork.show();
				break;
				
			case MSG_RELOAD_MAP: {
				Log.e("GTViewer","MSG RELOAD MAP");
				// Redraws from the current view data without adding a history entry, unlike the
				// two history cases below.
				UpdateViewFromData();				
				UpdateLocalsFromViewInfo();
				break;
			}
			case MSG_RELOAD_MAP_WITH_HISTORY_FLAG: {
				// adds the current view to the view history and then reloads the map
				Log.e("GTViewer","Reload map with history flag");
				UpdateLocalsFromViewInfo();
				gtviewer.GTVView.AddInfoToViewHistory(false);
				UpdateViewFromData();
				break;
			}
			case MSG_RELOAD_MAP_FOR_DETAIL_LINK: {
				UpdateLocalsFromViewInfo();
				Log.e("GTViewer","reload map for detail");
				// The true argument marks a detail-link entry, as showDetailReturnButton does in
				// the restart thread. The plain history reload passes false.
				gtviewer.GTVView.AddInfoToViewHistory(true);
				UpdateViewFromData();
				break;
			}
			case MSG_SET_MAPINFO_LABEL: {
					SetMapInfoLabel();
				break;
			}
			case MSG_EMAIL_MAP: {
				emailMap();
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
			case MSG_REDLINE_TEXT: {
				// open a pop up for the text to redline
				AlertDialog.Builder builder = new AlertDialog.Builder(gm);
				final EditText input = new EditText(gm);
				input.setSingleLine(false);
				input.setLines(3);
				input.setMaxLines(5);
				input.setGravity(Gravity.TOP | Gravity.START);
				input.setHorizontalScrollBarEnabled(false);
				builder.setTitle(gm.getResources().getString(R.string.redline_text));
				builder.setView(input);

				builder.setPositiveButton(gm.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (!(input.getText().toString().equals(""))) {
							String enteredText = (input.getText().toString()).trim();

							// Editing needs both the edit mode and a chosen item. Otherwise the
							// text starts a new placement.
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
									// Reopens the text dialog with a new, empty input field.
									handler.sendEmptyMessage(MSG_REDLINE_TEXT);
								}

							});
							// make it so the user has to push the button
							errorDialog.setCancelable(false);
							errorDialog.show();
						}
					}
				});

				builder.setNegativeButton(gm.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelling sends the redline pop-up back to selection, so no text
						// placement is left pending.
						redlinePopUp.setSelect();
					}
				});

				// With cancel disabled, the dialog can only close through OK or Cancel, so one of
				// the two callbacks always runs.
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
			case MSG_DOWNLOAD_RASTER: {
				// pick the raster source that is available
				if (gtviewer.GTVData.IsGTWebRasterAvailable()) {
					handler.sendEmptyMessage(MSG_GET_GTWEB_RASTER);
				}
				else if (gtviewer.GTVData.IsBingRasterAvailable()) {
					handler.sendEmptyMessage(MSG_BING_MAP);
				}
				break;
			}
			case MSG_TOGGLE_RASTER: {
				gm.toggleRaster();
				break;
			}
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
			case MSG_GET_GTWEB_RASTER: {
				getRasterAddress();

				break;
				}
			case MSG_FROM_RASTER: {
				// Only records the flag here; no view is changed.
				fromRasterMan = true;
				break;
			}
			default:
				break;
			}
		}
	};

	private DeviceOrientationInfo deviceOrientationInfo;
	HashMap<ExpandedMenuModel, List<String>> listDataChild;
	List<ExpandedMenuModel> listDataHeader;
	private int redlineDiffX;
	private int redlineDiffY;

}
