/*
 * An Android activity that shows HTML in a WebView, either as an attribute or saved-results page
 * or as a data-collection or web-app form, and turns links clicked in that page into actions on
 * the map and on stored records. MyWebViewClient intercepts every navigation. Custom "inapp" links
 * are split into a command and parameters and sent to methods that save, delete or cancel records,
 * apply highlights, locate the map, take photos or read GPS. Loading a form through
 * ProcessHtmlForm sets DataCollectionFormFlag, and onPageFinished reads that flag to fill the form
 * through chained evaluateJavascript callbacks. A static reference to the newest instance, the
 * static DCImages map and static location state are shared with a static Handler that runs the
 * photo steps one message after another. Results and errors reach the map screen through GetMap's
 * static fields and its handler.
 */
package gti.software.gtviewer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * When started with the boolean extra "popup" set to true, the window is shrunk and pinned to the
 * bottom-left corner over the map, and a touch outside it closes the activity; otherwise it fills
 * the screen. One instance can show a plain info page, a data-collection form in NEW or EDIT mode
 * or a web-app form, switching as links in the page load new content.
 */
public class WebViewController extends FragmentActivity {

    /**
     * Most recently created instance, assigned at the start of onCreate. The static handler, the
     * static photo steps and the location listeners reach the WebView, the dialogs and the photo
     * fields only through this reference, so they act on whichever instance was created last.
     */
    private static WebViewController wvc;
    /** GTViewer main application class */
    private GTViewer gtviewer;
    /**
     * Non-cancelable "please wait" dialog built in onCreate. It is shown and dismissed only
     * through showProgressDialog, which the handler calls for MSG_SHOW_PROGRESS and
     * MSG_STOP_PROGRESS.
     */
    private ProgressDialog mDialog;
    /**
     * Maps a form image attribute id to the base file name, without extension, of its photo. In
     * the project's savedPhotos directory the full-size photo is "<name>.jpg" and its 150-pixel
     * thumbnail is "temp<name>.jpg". Being static, the map outlives a single activity;
     * onPageFinished clears it when a NEW form opens, and EDIT mode refills it from the stored
     * record.
     */
    private static HashMap<String, String> DCImages = new HashMap<String, String>();
    private static boolean uploading = false;
    /**
     * LocationManager fetched on each registerLocationListeners call; saving a GPS attribute uses
     * it to stop both listeners.
     */
    private static LocationManager mgr = null;
    /**
     * Latest fix passed to setLocation by either listener or by the last-known lookup.
     * ProcessDataCollectionSave and ProcessDataCollectionTempSave read it for GPS_Lat and GPS_Lon.
     */
    private static Location currentLocation = null;
    /**
     * Coarse and fine listeners, created together by createLocationListeners the first time either
     * is missing and then reused on later registrations.
     */
    private static LocationListener listenerCoarse = null;
    private static LocationListener listenerFine = null;

    /** CurrentDataCollectionForm - pointer to original or new data collection form
     * when either is requested */
    private GTViewer_WebApp_FormItem CurrentDataCollectionForm = null;
    /**
     * Pending page setup: 1 for a NEW form, 2 for EDIT, 3 for a web app, 0 for none.
     * ProcessHtmlForm sets it after starting the load, and onPageFinished resets it to 0 before
     * filling the form, so the setup runs once for each load.
     */
    private int DataCollectionFormFlag = 0;

    /**
     * Assigned in onCreate only when a preference holds content to show; every later method that
     * runs scripts uses it.
     */
    private WebView myWebView;
    /**
     * HTML string shown when the activity opened. onBackPressed reloads it after a photo page, and
     * onSaveInstanceState writes it to shared preferences.
     */
    private String currentDataString;
    /**
     * Scroll view around the page, scrolled back to the top each time a page finishes loading.
     */
    private ScrollView sv = null;

    /**
     * Receives the message ids declared below. Photo work is split into separate messages (take or
     * choose, set, save) so that each step runs only after the previous one has returned, with the
     * progress dialog shown at the start and dismissed at the end of the chain.
     */
    static Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            new Thread(new Runnable() {
                public void run() {
                }
            });
            // TAKE and CHOOSE queue MSG_SHOW_PROGRESS before they start the camera or picker. That
            // message is handled only after the current one returns, so the dialog appears once
            // the external activity has been started.
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    showProgressDialog(true);
                    break;
                case MSG_STOP_PROGRESS:
                    showProgressDialog(false);
                    break;
                case MSG_TAKE_NEW_PHOTO:
                    handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                    takeNewPhoto();
                    break;
                case MSG_CHOOSE_PHOTO:
                    handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                    chooseSavedPhoto();
                    break;
                // Sent 15 ms after onActivityResult. setPickedPhoto writes the thumbnail and then
                // queues MSG_SAVE_PHOTO, whose handler ends the chain with MSG_STOP_PROGRESS.
                case MSG_SET_PHOTO:
                    setPickedPhoto();
                    break;
                case MSG_SAVE_PHOTO:
                    savePhotoForUpload();
                    break;
                // Outcome of the saved-results dialog in SaveWebAppResults, shown to the user as
                // an alert.
                case MSG_SUCCESS:
                    saveResultsAlert(true);
                    break;
                case MSG_FAILED:
                    saveResultsAlert(false);
                    break;
            }
        }
    };

    /** URL of the active data collection form, stored when the form is hidden for map interaction */
    private String previousURL;

    /**
     * Request code for the camera and storage permission request, matched in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_CAMERA = 550;
    /**
     * Attribute id of the image field being worked on, taken from the link's "id" parameter. It is
     * the key into DCImages for every photo step and the element id passed to SetImage.
     */
    private String currentImageID = "";
    /**
     * Absolute path of the file the camera is told to write; onActivityResult reads the photo from
     * it and then deletes it.
     */
    private String currentImagePath = "";
    /**
     * Request codes for the camera and gallery activities. MSG_SUCCESS and MSG_FAILED reuse the
     * values 1 and 2, but those go to the handler, not to onActivityResult.
     */
    protected static final int CAPTURE_IMAGE = 1;
    protected static final int PICK_IMAGE = 2;
    /**
     * Bitmap handed from onActivityResult to setPickedPhoto and savePhotoForUpload. setPickedPhoto
     * does nothing while it is null, and savePhotoForUpload recycles it and clears it.
     */
    private Bitmap selectedPhoto = null;
    /**
     * True while a photo page generated by onPageFinished replaces the original HTML;
     * onBackPressed then reloads currentDataString instead of closing the activity.
     */
    private boolean backFlag = false;
    /** Message id for a generic error */
    protected static final int MSG_DEFAULT_ERROR = 19;
    protected static final int MSG_RELOAD_MAP = 28;
    protected static final int MSG_RELOAD_MAP_WITH_HISTORY_FLAG = 35;
    protected static final int MSG_RELOAD_MAP_FOR_DETAIL_LINK = 41;
    protected static final int MSG_SHOW_PROGRESS = 4;
    protected static final int MSG_STOP_PROGRESS = 5;
    protected static final int MSG_TAKE_NEW_PHOTO = 6;
    protected static final int MSG_CHOOSE_PHOTO = 7;
    protected static final int MSG_SET_PHOTO = 8;
    protected static final int MSG_SAVE_PHOTO = 9;
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_FAILED = 2;
    protected static final int MSG_HIDE_WV_CANCEL = 43;
    /**
     * Request code for the location permission request, matched in onRequestPermissionsResult.
     */
    protected static final int REQUEST_REGISTER_LOCATION = 125;

    /**
     * Chooses the content and the window shape. The "attrInfoSR" preference (saved results) wins
     * and is removed once read; otherwise "attrInfo" is shown and left in place. The preference
     * value is the HTML itself, loaded with loadDataWithBaseURL, not a URL.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else so that static code triggered during creation already sees
        // this instance.
        wvc = this;
        boolean popup = getIntent().getBooleanExtra("popup", false);
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_controller);
        sv = (ScrollView)findViewById(R.id.sv);
        Toolbar actionBar = (Toolbar) findViewById(R.id.webview_controller_toolbar);
        setActionBar(actionBar);
        gtviewer = (GTViewer)this.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getResources().getString(R.string.please_wait) + "..." );
        mDialog.setCancelable(false);
        // "none" stands for an absent key in both lookups.
        String url = prefs.getString("attrInfoSR", "none");
        if (url.equals("none"))
            url = prefs.getString("attrInfo", "none");
        else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("attrInfoSR");
            editor.commit();
            actionBar.setTitle(R.string.menu_saved_results);
        }
        // When neither preference holds content, nothing is loaded and myWebView stays unassigned.
        if (!url.equals("none")){
            myWebView =(WebView)findViewById(R.id.wv);
            WebSettings settings = myWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowUniversalAccessFromFileURLs(false);
            // ISO-8859-1 matches the encoding passed to every loadDataWithBaseURL call in the
            // class.
            settings.setDefaultTextEncodingName("ISO-8859-1");
            myWebView.setWebViewClient(new MyWebViewClient(this));
            String projectName = prefs.getString("project", "");
            // The base URL is the project's private savedPhotos directory, so relative image names
            // in the HTML resolve to photos saved there. Context.getDir creates the directory when
            // it does not exist.
            String baseUrl = "file://" + wvc.getApplicationContext().getDir(projectName + "savedPhotos", Context.MODE_PRIVATE) + "/";
            myWebView.loadDataWithBaseURL(baseUrl, url, "text/html;", "ISO-8859-1", "");
            currentDataString = url;
        }
        // The driving-directions button appears only when the data has a valid coordinate system
        // and the map has recorded a tap point.
        if (gtviewer != null && gtviewer.GTVData != null){
            if (gtviewer.GTVData.CoordSys != null
                    && gtviewer.GTVData.CoordSys.IsValid
                    && GetMap.tapPoint != null) {
                Button btn = (Button)findViewById(R.id.drivingDirsButton);
                btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { GetMap.getDrivingDirs(); } });
                btn.setVisibility(View.VISIBLE);
            }
        }
        // Both branches compute the same size: three quarters of the map view's height and half of
        // its width. For a 1920 x 1200 map view the popup is 960 wide and 900 high.
        if (popup){
            int height = 0;
            int width = 0;
            if (gtviewer.GTVView.ViewPixelHeight < gtviewer.GTVView.ViewPixelWidth){
                int factor = 4;
                height = (int)((double)gtviewer.GTVView.ViewPixelHeight * (3.0 / (double)factor));
                width = (gtviewer.GTVView.ViewPixelWidth / 2);
            } else {
                int factor = 4;
                height = (int)((double)gtviewer.GTVView.ViewPixelHeight*(3.0 / (double)factor));
                width = (gtviewer.GTVView.ViewPixelWidth/2);
            }

            WindowManager.LayoutParams wmlp = getWindow().getAttributes();
            wmlp.height = height;
            wmlp.width = width;
            // Pinned to the bottom-left corner. dimAmount 0 with FLAG_DIM_BEHIND keeps the map
            // behind it visible at full brightness.
            wmlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            wmlp.dimAmount = 0.0f;

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setAttributes(wmlp);
        }
    }

    /**
     * The current HTML goes into default shared preferences under "dataString" rather than into
     * the Bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dataString", currentDataString);
        editor.commit();
    }

    /**
     * Removes the "dataString" key without reading it; the page content itself comes from onCreate
     * again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("dataString");
        editor.commit();
    }

    /**
     * Clearing the map's tap point means a later instance shows the driving-directions button only
     * if GetMap records a new tap.
     */
    @Override
    protected void onPause() {
        super.onPause();
        GetMap.tapPoint = null;
    }

    /**
     * The first back press after a photo page restores the original HTML using the same base URL
     * as onCreate. Otherwise the temporary thumbnails of the open form are deleted before the
     * activity closes.
     */
    @Override
    public void onBackPressed() {
        if (backFlag){
            backFlag = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String projectName = prefs.getString("project", "");
            String baseUrl = "file://" + wvc.getApplicationContext().getDir(projectName + "savedPhotos", Context.MODE_PRIVATE) + "/";
            myWebView.loadDataWithBaseURL(baseUrl, currentDataString, "text/html;", "ISO-8859-1", "");
        } else {
            deleteTempImageOnCancel();
            super.onBackPressed();
        }
    }

    /**
     * In popup mode, a touch-down outside the window's hit rectangle closes the activity with
     * RESULT_OK and the extra "finish" set to true. While a form is open (GetMap.featureVisible),
     * that touch is consumed by returning false and the activity stays open. All other events are
     * dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // close the popup when touched outside of it
        if (wvc.getIntent().getBooleanExtra("popup", false)){
            Rect dialogBounds = new Rect();
            getWindow().getDecorView().getHitRect(dialogBounds);

            if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN){
                    if (GetMap.featureVisible) return false;
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("finish", true);
                    setResult(RESULT_OK,returnIntent);
                    finish();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void ProcessLocate(String params, int DataCollectionRequestFlag){
        String DetailLinkString = "GTV://" + "locate?" + params;
        try {
            ProcessDetailLink(DetailLinkString, DataCollectionRequestFlag);
        } catch (GTI_Exception e) {
            GetMap.errorString = e.getLocalizedMessage();
            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
        }
    }

    /**
     * GTViewer_CustomDetailInfo parses the link; the fields it fills drive each step. LocateMode 0
     * fits the view to a range, LocateMode 1 centres on a point, and any other mode moves nothing.
     * After a successful locate the preset, raster state, map reload and crosshair are applied. A
     * GeoFlag of 0 then closes this view without confirmation.
     */
    public void ProcessDetailLink(String DetailLinkString, int DataCollectionRequestFlag) throws GTI_Exception {
        boolean LocateSuccess = false;
        Log.e("GTViewer", "Process Detail Link: " + DetailLinkString);

        // clear web app highlights only if ClearFlag is set
        GTViewer_CustomDetailInfo Link = new GTViewer_CustomDetailInfo(DetailLinkString, DataCollectionRequestFlag, wvc.getApplicationContext());

        // Bit 0 of ClearFlag clears the existing web-app highlights; the other bits are not tested
        // here.
        if ((Link.ClearFlag & 1) != 0)
            gtviewer.GTVView.ClearWebAppHighlight();

        if (Link.LocateMode == 0){
            DoublePoint Pnt1;
            DoublePoint Pnt2;
            // CoordMode 0 uses the values as system coordinates and 1 converts them with
            // ComputeSystemCoordinateFromXY. Any other mode returns at once, which also skips the
            // preset, reload and GeoFlag steps below.
            if (Link.CoordMode == 0)
            {
                Pnt1 = new DoublePoint(Link.Range.XLow, Link.Range.YLow);
                Pnt2 = new DoublePoint(Link.Range.XHigh, Link.Range.YHigh);
            }
            else if (Link.CoordMode == 1)
            {
                Pnt1 = gtviewer.GTVData.ComputeSystemCoordinateFromXY(Link.Range.XLow, Link.Range.YLow);
                Pnt2 = gtviewer.GTVData.ComputeSystemCoordinateFromXY(Link.Range.XHigh, Link.Range.YHigh);
            }
            else
            {
                return;
            }

            DoubleRange dr = new DoubleRange(Pnt1.X, Pnt1.Y, Pnt2.X, Pnt2.Y);
            // A MaskFlag of 1 masks the view to the same range it is fitted to; any other value
            // removes an existing mask.
            if (Link.MaskFlag == 1){
                gtviewer.GTVView.SetViewMask(dr);
            } else
                gtviewer.GTVView.ResetViewMask();
            gtviewer.GTVView.SetViewRange(dr);

            LocateSuccess = true;
        }
        else if (Link.LocateMode == 1){
            double ZoomLevel;
            // A negative Zoom keeps the current zoom level and only moves the centre.
            if (Link.Zoom < 0.0){
                ZoomLevel = gtviewer.GTVView.ViewPosition.GetViewZoomLevel();
            } else {
                ZoomLevel = Link.Zoom;
            }
            DoublePoint Pnt;
            if (Link.CoordMode == 0){
                Pnt = new DoublePoint(Link.Point.X, Link.Point.Y);
            } else if (Link.CoordMode == 1)
                Pnt = gtviewer.GTVData.ComputeSystemCoordinateFromXY(Link.Point.X, Link.Point.Y);
            else
                return;

            gtviewer.GTVView.SetViewPosition(new DoublePoint(Pnt.X, Pnt.Y), ZoomLevel);

            // Moves the centre so that the located point is not hidden under the popup. Example:
            // with a 1600 x 1000 map view and an 800 x 750 popup, heightOfMapToDraw is 250,
            // heightShift is 250 - 100 = 150, midPoint is 1000 - 75 = 925 and xValue is 400. The
            // view is then re-centred on the map point that lies under screen pixel (400, 925), so
            // the located point moves up and to the right of the centre.
            if (Link.AdjustView == 1){
                DoublePoint ScreenCoord;
                WindowManager.LayoutParams wmlp = getWindow().getAttributes();
                int cWidth = wmlp.width;
                int cHeight = wmlp.height;
                int mWidth = gtviewer.GTVView.ViewPixelWidth;
                int mHeight = gtviewer.GTVView.ViewPixelHeight;
                int heightOfMapToDraw = mHeight - cHeight;
                double percentShift = 0.1;
                double heightShift = heightOfMapToDraw - (mHeight * percentShift);
                double midPoint = (double)mHeight - (heightShift / 2.0);
                double xValue = (double)(mWidth - cWidth)/2.0;

                ScreenCoord = gtviewer.GTVView.FromScreenCoordinate(new LongPoint(xValue, midPoint));
                gtviewer.GTVView.SetViewPosition(new DoublePoint(ScreenCoord.X, ScreenCoord.Y), ZoomLevel);
            }
            // Point locates always drop any view mask, unlike range locates with a MaskFlag of 1.
            gtviewer.GTVView.ResetViewMask();

            LocateSuccess = true;
        }

        if (LocateSuccess)
        {
            // update preset if one was specified
            if (Link.Preset != null)
                if (!Link.Preset.equals(""))
                    gtviewer.GTVView.DisplaySettings.SetUsingPreset(gtviewer.GTVData.PresetMgr.GetPresetByName(Link.Preset, wvc.getApplicationContext()));

            // A RasterFlag of 0 turns raster drawing off and 1 turns it on; -1 and any other value
            // leave it unchanged.
            if (Link.RasterFlag > -1) {
                if (Link.RasterFlag == 0) {
                    GetMap.drawRaster = false;
                } else if (Link.RasterFlag == 1) {
                    GetMap.drawRaster = true;
                }
            }

            // The map is reloaded through its handler, on phones too, where it shows again once
            // this view closes. GeoFlag 0 uses the detail-link reload.
            if (Link.GeoFlag == 0){
                GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP_FOR_DETAIL_LINK);
            } else {
                GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP);
            }

            // Set up crosshair footprint if applicable
            if (Link.MarkerMode == 1){
                double XValue = 0.0;
                double YValue = 0.0;

                if (Link.MarkerMode == 1)
                {
                    XValue = Link.Point.X;
                    YValue = Link.Point.Y;
                    if (Link.CoordMode == 1){
                        DoublePoint Pnt =
                                gtviewer.GTVData.ComputeActualCoordinateFromXY(XValue, YValue);
                        XValue = Pnt.X;
                        YValue = Pnt.Y;
                    }
                }
                else if (Link.MarkerMode == 2)
                {
                    XValue = Link.MarkerPoint.X;
                    YValue = Link.MarkerPoint.Y;

                    if (Link.MarkerCoordMode == 1)
                    {
                        DoublePoint Pnt =
                                gtviewer.GTVData.ComputeActualCoordinateFromXY(XValue, YValue);
                        XValue = Pnt.X;
                        YValue = Pnt.Y;
                    }
                }
                LongPoint Pnt = gtviewer.GTVView.ToScreenCoordinate(new LongPoint(XValue, YValue));
                GetMap.mapdiv.AddCrosshair(Pnt.X, Pnt.Y);

                // On phones the map activity is brought to the front with FLAG_ACTIVITY_CLEAR_TOP
                // so the crosshair is visible; on tablets the map is already on screen.
                if (!gtviewer.isTablet()){
                    Intent ourIntent = new Intent(wvc.getApplicationContext(), GetMap.class);
                    ourIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    wvc.startActivity(ourIntent);
                }
            }
        }

        // Runs whether or not a locate was applied, but not after the early returns for an unknown
        // CoordMode. The map shows its detail-return button, and this view closes without a
        // confirmation dialog.
        if (Link.GeoFlag == 0) {
            GetMap.mapdiv.showDetailReturnButton = true;
            ProcessDataCollectionCancelNoConfirm();
        }
    }

    /**
     * Reads the page's result table and highlights through a chain of scripts: record count,
     * header, one call per record, footer, highlight count, one call per highlight. It then asks
     * for a name and stores everything as one saved-results item. tabData collects header, records
     * and footer in the order their callbacks arrive, and hlData collects the highlight strings.
     */
    public void SaveWebAppResults(final String info) {
        final List<String> tabData = new ArrayList<String>(1024);
        final List<String> hlData = new ArrayList<String>(1024);
        myWebView.evaluateJavascript("GetRecordCount()", new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String s) {
                // evaluateJavascript hands back the JSON text of the script's result, so a missing
                // function or undefined result arrives as the text "null". A valid count arrives
                // as a bare number such as "3".
                if (s == null || s.equals("null")) {
                    GetMap.featureVisible = false;
                    wvc.finish();
                    GetMap.errorString = getResources().getString(R.string.unable_save_webapp_results);
                    GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                    return;
                }
                // A non-numeric result, such as a quoted string, makes Integer.parseInt throw
                // NumberFormatException.
                final int recCount = Integer.parseInt(s);
                myWebView.evaluateJavascript("GetResultHeader(\"saved\")", new ValueCallback<String>(){

                    @Override
                    public void onReceiveValue(String s) {
                        // parseJsonString unwraps a JSON string literal and returns null for
                        // anything else; a null result reports the save error and finishes the
                        // activity.
                        String hd = parseJsonString(s);
                        if (hd == null) {
                            GetMap.featureVisible = false;
                            wvc.finish();
                            GetMap.errorString = getResources().getString(R.string.unable_save_webapp_results);
                            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                        }
                        tabData.add(hd);
                        // One script per record, indexed from 0 to recCount - 1. With a count of 0
                        // the table holds only the header and footer.
                        for (int i = 0; i < recCount; i++){
                            myWebView.evaluateJavascript("GetResultRecord(" + i + ", \"saved\")", new ValueCallback<String>(){

                                @Override
                                public void onReceiveValue(String s) {
                                    String rec = parseJsonString(s);
                                    if (rec == null) {
                                        GetMap.featureVisible = false;
                                        wvc.finish();
                                        GetMap.errorString = getResources().getString(R.string.unable_save_webapp_results);
                                        GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                    }
                                    tabData.add(rec);
                                }
                            });
                        }
                        myWebView.evaluateJavascript("GetResultFooter(\"saved\")", new ValueCallback<String>() {

                            @Override
                            public void onReceiveValue(String s) {
                                String ft = parseJsonString(s);
                                if (ft == null) {
                                    GetMap.featureVisible = false;
                                    wvc.finish();
                                    GetMap.errorString = getResources().getString(R.string.unable_save_webapp_results);
                                    GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                }
                                tabData.add(ft);
                                // Highlight calls use single-quoted arguments and the same "saved"
                                // tag as the table calls.
                                myWebView.evaluateJavascript("GetHighlightCount('saved')", new ValueCallback<String>() {

                                    @Override
                                    public void onReceiveValue(String s) {
                                        if (s == null || s.equals("null")) {
                                            GetMap.featureVisible = false;
                                            wvc.finish();
                                            GetMap.errorString = getResources().getString(R.string.unable_save_webapp_results);
                                            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                            return;
                                        }
                                        int hlCount = Integer.parseInt(s);
                                        for (int j = 0; j < hlCount; j++){
                                            myWebView.evaluateJavascript("GetHighlight(" + j + ", 'saved')", new ValueCallback<String>() {

                                                @Override
                                                public void onReceiveValue(String s) {
                                                    String rec = parseJsonString(s);
                                                    if (rec == null) {
                                                        GetMap.featureVisible = false;
                                                        wvc.finish();
                                                        GetMap.errorString = getResources().getString(R.string.unable_save_webapp_results);
                                                        GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                                        return;
                                                    }
                                                    // In these strings "<~ast~>" stands for a literal
                                                    // asterisk, because a bare "*" separates entries in
                                                    // the page's combined highlight list; the
                                                    // placeholder is turned back into "*" before
                                                    // storage.
                                                    hlData.add(rec.replace("<~ast~>", "*"));
                                                }

                                            });
                                        }

                                        // The name dialog is built once the highlight requests
                                        // have been issued. The trimmed name gives
                                        // "<name>_table.txt" and "<name>_highlight.txt" under the
                                        // data's BasePath; these two files are only checked for
                                        // existence, while the item itself is written through the
                                        // saved-results manager.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(wvc);
                                        final EditText input = new EditText(wvc);
                                        builder.setTitle(getResources().getString(R.string.results_name));
                                        builder.setView(input);
                                        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                String value = input.getText().toString().trim();
                                                String newfnRes = value + "_table.txt";
                                                String saveFileNameRes = GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, newfnRes);
                                                String newfnHigh = value + "_highlight.txt";
                                                String saveFileNameHigh = GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, newfnHigh);
                                                // If either file already exists the name counts as
                                                // taken. After the user confirms the message,
                                                // SaveWebAppResults runs again from the start and
                                                // reads everything from the page a second time.
                                                if (GTI_Utilities.FileExists(saveFileNameRes) || GTI_Utilities.FileExists(saveFileNameHigh)){
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(wvc);
                                                    builder.setTitle("GTViewer");
                                                    builder.setMessage(getResources().getString(R.string.unique_name));
                                                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            SaveWebAppResults(info);
                                                        }
                                                    });
                                                    builder.show();
                                                    return;
                                                }
                                                // All saved results share one index file,
                                                // "Saved_Results_File.txt", under BasePath. It is
                                                // loaded, extended with the new item and written
                                                // back.
                                                String SavedResultsFileName = GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, "Saved_Results_File.txt");
                                                GTViewer_SavedResults_Manager mgr = new GTViewer_SavedResults_Manager(SavedResultsFileName);
                                                try {
                                                    mgr.Load(wvc.getApplicationContext());
                                                    mgr.Add(new GTViewer_SavedResults_Item(value, tabData, hlData, wvc.getApplicationContext()));
                                                    mgr.Save();
                                                    dialog.dismiss();
                                                    // Success and failure go to this class's handler,
                                                    // which shows saveResultsAlert; any GTI_Exception or
                                                    // IOException counts as failure.
                                                    handler.sendEmptyMessage(MSG_SUCCESS);
                                                } catch (GTI_Exception e) {
                                                    dialog.dismiss();
                                                    handler.sendEmptyMessage(MSG_FAILED);
                                                } catch (IOException e) {
                                                    dialog.dismiss();
                                                    handler.sendEmptyMessage(MSG_FAILED);
                                                }
                                            }
                                        });
                                        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                        builder.show();
                                    }
                                });
                            }
                        });
                    }

                });
            }
        });
    }

    /**
     * Replaces the web-app highlights with every entry returned by the page's GetAllHighlights.
     * Each entry is converted by GTI_Utilities.CreateHighlightItemFromStringAndUpdateRange, which
     * also widens a shared range. Here the view is fitted whenever that range was initialized;
     * fitFlag and url are not read.
     */
    public void ProcessHighlight(String url, int emphFlag, int fitFlag) {
        gtviewer = (GTViewer)this.getApplicationContext();
        myWebView.evaluateJavascript("GetAllHighlights()", new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String s) {
                String highlightPre = parseJsonString(s);
                // A null result, or a JSON string whose text is "null", reports a highlighting
                // problem and closes the view.
                if (highlightPre == null || highlightPre.equals("null")) {
                    GetMap.featureVisible = false;
                    wvc.finish();
                    GetMap.errorString = getResources().getString(R.string.problem_highlighting);
                    GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                    return;
                }
                if (highlightPre != null){
                    // The limit of -1 keeps trailing empty entries, so "a*b*" gives three strings,
                    // the last one empty.
                    String[] highlight = highlightPre.split("\\*", -1);
                    gtviewer.GTVView.ClearWebAppHighlight();
                    GTViewer_Highlight_Manager mgr = gtviewer.GTVView.WebAppHighlightMgr;
                    DoubleRange range = new DoubleRange();
                    for (int i = 0; i < highlight.length; i++){
                        if (highlight.length == 0) continue;
                        String value = highlight[i].trim();
                        // An entry equal to "END" (any case, after trimming) ends the list.
                        // Example: "a*b*END*c" adds a and b and ignores c.
                        if (value.compareToIgnoreCase("END") == 0) break;
                        value = value.replace("<~ast~>", "*");
                        Log.e("GTViewer", "i: " + i + " length: " + highlight.length);
                        GTViewer_Highlight_Item Highlight = GTI_Utilities.CreateHighlightItemFromStringAndUpdateRange(value, range, wvc.getApplicationContext());
                        if (Highlight != null) mgr.AddHighlight(Highlight);
                    }
                    if (range.Initialized)
                        gtviewer.GTVView.SetViewRange(range);

                    // emphFlag 1 turns session-graphics emphasis on and 0 turns it off; any other
                    // value keeps the current setting. The same rule holds in every method that
                    // reads emphFlag.
                    if (emphFlag == 1){
                        gtviewer.GTVView.EmphasizeSessionGraphicsActive = true;
                    } else if (emphFlag == 0){
                        gtviewer.GTVView.EmphasizeSessionGraphicsActive = false;
                    }

                    // Tablets redraw the map beside this view. Phones close the view, and the map
                    // redraws when it becomes visible again.
                    if (gtviewer.isTablet()){
                        GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP_WITH_HISTORY_FLAG);
                    } else {
                        GetMap.featureVisible = false;
                        wvc.finish();
                    }
                }
            }

        });

    }

    /**
     * Shows only the highlights picked by index from the page's GetAllHighlights list. items is a
     * comma list of zero-based indexes: "2,0,,5" gives 2, 0 and 5, with empty parts skipped. A
     * non-numeric part throws NumberFormatException before any script runs.
     */
    public void ProcessHighlightList(String url, String items, int emphFlag, int fitFlag)
    {
        List<Integer> idList = new LinkedList<Integer>();
        String[] parts = items.split(",");
        for (String id : parts) {
            if(id.equals("")) continue;
            idList.add(Integer.parseInt(id));
        }
        myWebView.evaluateJavascript("GetAllHighlights()", new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String s) {
                // The full list is split on "*" exactly as in ProcessHighlight; the requested
                // indexes select entries from it.
                String[] allLinks =  parseJsonString(s).split("\\*", -1);

                int count = idList.size();
                // With an empty id list nothing changes: no highlights are cleared, the map is not
                // reloaded and the view stays open.
                if(count > 0){
                    gtviewer.GTVView.ClearWebAppHighlight();

                    GTViewer_Highlight_Manager mgr = gtviewer.GTVView.WebAppHighlightMgr;
                    DoubleRange range = new DoubleRange();
                    for (int i = 0; i < count; i++)
                    {
                        int Id = idList.get(i);
                        // Indexes outside the split list are skipped. Example: with four entries,
                        // the ids 2, 0 and 5 add entries 2 and 0 and ignore 5.
                        if(Id < 0 || Id >= allLinks.length) continue;

                        String value = allLinks[Id].replace("<~ast~>", "*");
                        // Uses this class's own parser, which reads the category id, colour and
                        // optional alpha from the attribute part of the entry.
                        GTViewer_Highlight_Item Highlight = CreateHighlightItemFromString(value, range);
                        if (Highlight != null) mgr.AddHighlight(Highlight);
                    }

                    // Unlike ProcessHighlight, the view is fitted only when fitFlag is 1.
                    if (range.Initialized && fitFlag == 1)
                        gtviewer.GTVView.SetViewRange(range);

                    if (emphFlag == 1){
                        gtviewer.GTVView.EmphasizeSessionGraphicsActive = true;
                    } else if (emphFlag == 0){
                        gtviewer.GTVView.EmphasizeSessionGraphicsActive = false;
                    }

                    if (gtviewer.isTablet()){
                        GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP_WITH_HISTORY_FLAG);
                    } else {
                        GetMap.featureVisible = false;
                        wvc.finish();
                    }

                }
            }

        });

    }

    /**
     * Shows a saved-results item whose highlight strings were left in the one-shot
     * "savedResultItem" preference set. Existing web-app highlights are cleared before the
     * preference is read, even when the set is absent; in that case nothing else happens.
     */
    public void ProcessSavedHighlight(String url, int emphFlag, int fitFlag) {
        gtviewer = (GTViewer)this.getApplicationContext();
        gtviewer.GTVView.ClearWebAppHighlight();
        GTViewer_Highlight_Manager mgr = gtviewer.GTVView.WebAppHighlightMgr;
        DoubleRange range = new DoubleRange();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final Set<String> stringSet = prefs.getStringSet("savedResultItem", null);
        if (stringSet != null){
            // The set is removed as soon as it has been read, so a second call for the same
            // request finds nothing.
            prefs.edit().remove("savedResultItem").commit();
            // An empty set reports a highlighting problem and closes the view.
            if (stringSet == null || stringSet.size() == 0){
                GetMap.featureVisible = false;
                wvc.finish();
                GetMap.errorString = getResources().getString(R.string.problem_highlighting);
                GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                return;
            }
            // Highlights are added in the set's iteration order, which need not match the order in
            // which they were saved.
            Iterator i = stringSet.iterator();
            while (i.hasNext()) {
                String value = (String)i.next();
                GTViewer_Highlight_Item Highlight =
                        GTI_Utilities.CreateHighlightItemFromStringAndUpdateRange(value, range, wvc.getApplicationContext());
                if (Highlight != null)
                    mgr.AddHighlight(Highlight);
            }
            // Fitting the view also switches emphasis on, but emphFlag 0 or 1 below overrides that
            // choice.
            if (range.Initialized && fitFlag == 1){
                gtviewer.GTVView.SetViewRange(range);
                gtviewer.GTVView.EmphasizeSessionGraphicsActive = true;
            }
            if (emphFlag == 1){
                gtviewer.GTVView.EmphasizeSessionGraphicsActive = true;
            } else if (emphFlag == 0){
                gtviewer.GTVView.EmphasizeSessionGraphicsActive = false;
            }

            GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP_WITH_HISTORY_FLAG);

            // On phones the activity closes with RESULT_OK and "finish" set to true, the same
            // result a touch outside the popup produces.
            if (!gtviewer.isTablet()){
                Intent returnIntent = new Intent();
                returnIntent.putExtra("finish", true);
                setResult(RESULT_OK,returnIntent);
                wvc.finish();
            }
        }
    }

    /**
     * Parses one highlight of the form "<attr>=<element>", split by GTI_Utilities.SplitAttrValue.
     * The attr part is pipe-separated: field 0 is ignored, fields 1 to 4 are the category id and
     * the red, green and blue values, and the optional field 5 is alpha, 100 when absent. Example:
     * "HL|3|255|0|0|50=..." gives category 3, pure red and alpha 50. It returns null, leaving
     * range untouched, when the split fails, when there are fewer than five fields or when the
     * element string does not parse. Non-numeric fields throw NumberFormatException.
     */
    public GTViewer_Highlight_Item CreateHighlightItemFromString(String str, DoubleRange range)
    {
        AttrValuePair pair = GTI_Utilities.SplitAttrValue(str, "=");
        if (pair == null) return null;
        String AttrString = pair.Attr;
        String ValueString = pair.Value;

        int CategoryId;
        int RedValue;
        int GreenValue;
        int BlueValue;
        String[] AttrStringParts = AttrString.split("\\|");
        if(AttrStringParts.length < 5)
            return null;
        CategoryId = Integer.parseInt(AttrStringParts[1]);
        RedValue = Integer.parseInt(AttrStringParts[2]) ;
        GreenValue = Integer.parseInt(AttrStringParts[3]);
        BlueValue = Integer.parseInt(AttrStringParts[4]);
        int Alpha = 100;
        if (AttrStringParts.length > 5){
            Alpha = Integer.parseInt(AttrStringParts[5]);
        }

        GTV_Base_Element Element = GTV_Base_Element.CreateElementFromString(ValueString);

        if (Element != null){
            // The element's extent is added to the caller's range before the item is built, so the
            // caller can fit the view to all items at the end.
            DoubleRange ElementRange = Element.GetElementRange(null);
            range.AddRangeFromDoubleRange(ElementRange);

            GTViewer_Category Category = null;
            // A category id of 0 or below leaves the item without a category.
            if (CategoryId > 0)
                Category = gtviewer.GTVData.CategoryMgr.GetCategoryById(CategoryId);

            int Color = GTI_Utilities.GetColorFromRGBA(RedValue, GreenValue, BlueValue, Alpha);
            String Note = "0";
            return new GTViewer_Highlight_Item(Category, Element, Color, ElementRange.toLongRange(), Note);
        } else
            return null;
    }

    /**
     * Opens a form from an inapp link. DataCollectionRequestFlag is 1 for NEW, 2 for EDIT, 3 for a
     * web app or 4 for reopening a form left to interact with the map. The query supplies the form
     * name, record key, category, offset, tap point and display names. These are stored on the
     * named form item, which becomes CurrentDataCollectionForm, and the form file is loaded.
     * onPageFinished finishes the setup according to the flag recorded at the end.
     */
    public void ProcessHtmlForm(String url, int DataCollectionRequestFlag){
        gtviewer = (GTViewer)this.getApplicationContext();
        DoublePoint Pnt = null;
        // Reopening uses the tap point saved as "x|y" in "DCFormTapPoint", when present, in place
        // of the query's x and y; that preference is consumed here. A reopened form is then
        // handled exactly like a NEW one.
        if (DataCollectionRequestFlag == 4){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc);
            String tapPoint = prefs.getString("DCFormTapPoint", "");
            if (!tapPoint.equals("")){
                String[] tapPointParts = tapPoint.split("\\|");
                Pnt = new DoublePoint(Double.parseDouble(tapPointParts[0]), Double.parseDouble(tapPointParts[1]));
                prefs.edit().remove("DCFormTapPoint").commit();
            }
            // a restored form is reopened as a new form
            DataCollectionRequestFlag = 1;
        } else {
            // Only a fresh request records its URL, for closeFormForMapInteraction to store when
            // the form is hidden.
            this.previousURL = url;
        }
        // Marks a form as open; dispatchTouchEvent then keeps a popup open on outside touches, and
        // the driving-directions button is hidden.
        GetMap.featureVisible = true;
        Button btn = (Button)findViewById(R.id.drivingDirsButton);
        btn.setVisibility(View.INVISIBLE);
        Log.e("GTViewer", "New Form");
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        // Uri.getQuery returns the decoded query, and each "name=value" pair is matched by exact,
        // case-sensitive name. A pair without "=" throws ArrayIndexOutOfBoundsException.
        String[] queryParts = query.split("&", -1);
        String cmd = "";
        String key = "";
        String dataId = "";
        String indKey1 = "";
        String indKey2 = "";
        String catId = "";
        String Offset = "";
        double xVal = 0.0;
        double yVal = 0.0;
        String filterName = "";
        String featureName = "";
        int recFlag = 0;
        String recFlagName = "";
        for (String line : queryParts){
            Log.e("GTViewer", "form line: " + line);
            String[] parts = line.split("=", -1);
            if (parts[0].equals("key")){
                key = parts[1];
                // The key is "dataId,indKey1,indKey2"; with fewer than three comma parts none of
                // the three is set.
                String[] keyParts = key.split(",", -1);
                if (keyParts.length > 2){
                    dataId = keyParts[0];
                    indKey1 = keyParts[1];
                    indKey2 = keyParts[2];
                }
            } else if (parts[0].equals("Form")){
                cmd = parts[1];
            } else if (parts[0].equals("catId")){
                catId = parts[1];
            } else if (parts[0].equals("offset")){
                Offset = parts[1];
            } else if (parts[0].equals("x")){
                if (Pnt != null)
                    xVal = Pnt.X;
                else
                    xVal = Double.parseDouble(parts[1]);
            } else if (parts[0].equals("y")){
                if (Pnt != null)
                    yVal = Pnt.Y;
                else
                    yVal = Double.parseDouble(parts[1]);
            } else if (parts[0].equals("filterName") ) {
                filterName = parts[1];
            } else if (parts[0].equals("featureName") ) {
                featureName = parts[1];
            } else if (parts[0].equals("recFlag") ) {
                recFlag = Integer.parseInt(parts[1]);
            } else if (parts[0].equals("recFlagName") ) {
                recFlagName = parts[1];
            }
        }

        GTViewer_WebApp_FormItem FormItem;

        // A form is opened only when both Form and key were given.
        if (!cmd.equals("") && !key.equals("") && Boolean.valueOf(true))
        {
            FormItem = gtviewer.GTVData.DataCollectionMgr.GetFormByName(cmd);
            CurrentDataCollectionForm = FormItem;
            // dataId, catId and offset must be numeric, since Long.parseLong on them has no
            // fallback. Only the two index keys fall back to 0 when they do not parse.
            CurrentDataCollectionForm.ActiveDataId = Long.parseLong(dataId);
            Log.e("GTViewer", "DC key: " + indKey1);
            Log.e("GTViewer", "DC key2: " + indKey2);
            try {
                FormItem.ActiveKey1 = Long.parseLong(indKey1);
            } catch (Exception e) {
                FormItem.ActiveKey1 = 0L;
            }
            try {
                FormItem.ActiveKey2 = Long.parseLong(indKey2);
            } catch (Exception e) {
                FormItem.ActiveKey2 = 0L;
            }
            FormItem.ActiveCatId = Long.parseLong(catId);
            FormItem.ActiveOffset = Long.parseLong(Offset);
            FormItem.ActiveKey = key;
            FormItem.ActiveX = xVal;
            FormItem.ActiveY = yVal;
            String folName = FormItem.FormFile;
            FormItem.ActiveFilterName = GTI_Utilities.RestoreString3(filterName);
            FormItem.ActiveFeatureName = GTI_Utilities.RestoreString3(featureName);
            FormItem.ActiveRecordFlag = recFlag;
            FormItem.ActiveRecordFlagName = recFlagName;

            // The form file is resolved against the data's BasePath. The decoded query is
            // re-encoded as a whole with Uri.encode and appended after "?", so the page receives
            // it as a single percent-encoded string.
            String formPath =GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, folName);
            if (formPath != null) {
                if (GTI_Utilities.FileExists(formPath)){
                    Log.e("GTViewer", "URL: " + "file:///" + formPath + "?" + Uri.encode(query));
                    myWebView.loadUrl("file:///" + formPath + "?" + Uri.encode(query));
                    // Set only when the load was actually started, so onPageFinished runs form
                    // setup just for real form pages.
                    DataCollectionFormFlag = DataCollectionRequestFlag;
                }
            }
        }
    }

    /**
     * Saves the open form as an unposted record; web-app forms are skipped entirely. Each
     * attribute is handled by type. Feature attributes store their default, and Image attributes
     * store the photo name from DCImages and drop its thumbnail. GPS attributes store the current
     * fix and stop location updates. Form attributes, except "Location", are read back from the
     * page in one GetValues call, and the record is added in NEW or EDIT mode before the view
     * closes.
     */
    public void ProcessDataCollectionSave(){
        gtviewer = (GTViewer)this.getApplicationContext();

        if (CurrentDataCollectionForm.FormType.compareToIgnoreCase("WEBAPP") != 0){
            GTViewer_DataCollection_Record Record = new GTViewer_DataCollection_Record();

            Record.recordKey = CurrentDataCollectionForm.ActiveKey;
            Record.recordAppName = CurrentDataCollectionForm.FormName;
            Record.recordFlag = (byte)CurrentDataCollectionForm.ActiveRecordFlag;
            Record.pnt = new LongPoint((CurrentDataCollectionForm.ActiveX), (CurrentDataCollectionForm.ActiveY));
            HashMap<String, String> Attributes = new HashMap<String,String>();
            LinkedList<String> computedAttrListToSave = new LinkedList<String>();
            for (int i = 0; i < CurrentDataCollectionForm.ActiveAttributeList.size(); i++){
                GTViewer_DataCollection_Attribute attr = CurrentDataCollectionForm.ActiveAttributeList.get(i);
                if (attr.attrType.compareToIgnoreCase("Feature") == 0){
                    String newFeatureName = attr.defaultValue;
                    Record.AddAttrValue(attr.recordAttr, newFeatureName);
                    Log.e("GTViewer", "Feature - Attr: " + attr.attrId + "  Default Value: " + newFeatureName + "   ");
                } else if (attr.attrType.compareToIgnoreCase("Form") == 0){
                    if (attr.attrId.compareToIgnoreCase("Location") == 0)
                        continue;
                    // Maps page element id to record attribute name for the GetValues request.
                    Attributes.put(attr.attrId, attr.recordAttr);
                    // Attributes whose defaultMode is "Saved" also keep their last value in
                    // per-form storage, listed here as "recordAttr|attrId".
                    if (attr.defaultMode.equalsIgnoreCase("Saved"))
                        computedAttrListToSave.add(attr.recordAttr + "|" + attr.attrId);
                } else if (attr.attrType.compareToIgnoreCase("Image") == 0){
                    // Only the thumbnail "temp<name>.jpg" is deleted; the full-size "<name>.jpg"
                    // stays, since the record refers to it by name.
                    if (DCImages.containsKey(attr.attrId)) {
                        Record.AddAttrValue(attr.recordAttr, DCImages.get(attr.attrId));
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc.getApplicationContext());
                        String projectName = prefs.getString("project", "");

                        File tempDir = wvc.getApplicationContext().getDir(projectName + "savedPhotos", Context.MODE_PRIVATE);
                        File tempFile = new File(tempDir, "/temp" + DCImages.get(attr.attrId) + ".jpg");
                        Log.e("GTViewer", "delete temp file on save: " + tempFile.getAbsolutePath());
                        if (tempFile.exists()){
                            boolean rem = tempFile.delete();
                            Log.e("GTViewer", "delete test: " + rem);
                        }
                    }
                } else if (attr.attrType.compareToIgnoreCase("GPS") == 0){
                    // Without a fix no GPS values are stored. With one, both listeners are removed
                    // once the values are taken.
                    if (currentLocation != null){
                        Record.AddAttrValue("GPS_Lat", String.valueOf(currentLocation.getLatitude()));
                        Record.AddAttrValue("GPS_Lon", String.valueOf(currentLocation.getLongitude()));
                        if (mgr != null){
                            if (listenerCoarse != null) mgr.removeUpdates(listenerCoarse);
                            if (listenerFine != null) mgr.removeUpdates(listenerFine);
                        }
                    }
                }
            }

            // Builds "attrId|recordAttr*attrId|recordAttr...". The order follows HashMap
            // iteration, not the attribute list; the page matches pairs by id.
            StringBuffer buffer = new StringBuffer();
            Set<Map.Entry<String, String>> entrySet = Attributes.entrySet();
            Iterator<Map.Entry<String, String>> it = entrySet.iterator();
            if (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                buffer.append(entry.getKey()).append("|").append(entry.getValue());
            }
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                buffer.append("*").append(entry.getKey()).append("|").append(entry.getValue());
            }
            String command = "GetValues(\"" + buffer.toString() + "\")";
            Log.e("GTViewer", "Command: " + command);
            this.myWebView.evaluateJavascript(command, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String s) {
                    // The reply is "value|recordAttr" entries separated by "*". In each entry the
                    // placeholders "<~ast~>" and "<~pipe~>" are turned back into "*" and "|"
                    // before the entry is split on "|", so tpl[0] is the value and tpl[1] the
                    // record attribute.
                    String p = parseJsonString(s);
                    if (p != null){
                        String[] attrs = p.split("\\*", -1);
                        for (int i = 0; i < attrs.length; i++){
                            attrs[i] = attrs[i].replace("<~ast~>", "*").replace("<~pipe~>", "|");
                            String[] tpl = attrs[i].split("\\|", -1);
                            for (int j = 0; j < computedAttrListToSave.size(); j++){
                                // A prefix test, so a record attribute name that begins another
                                // listed name also matches it. Each match stores the value under
                                // the listed element id via saveLocalStorageValueForKey.
                                if (computedAttrListToSave.get(j).startsWith(tpl[1])){
                                    String[] ttl = computedAttrListToSave.get(j).split("\\|");
                                    saveLocalStorageValueForKey(tpl[0], ttl[1]);
                                }
                            }
                            Record.AddAttrValue(tpl[1], tpl[0]);
                        }

                        Boolean b = null;
                        try {
                            // ActiveMode "NEW" adds a new unposted record and "EDIT" replaces one;
                            // in any other mode b stays null and nothing is stored.
                            if(CurrentDataCollectionForm.ActiveMode.equals("NEW"))
                                b = gtviewer.GTVData.DataCollectionMgr.AddUnpostedRecord(Record, true, wvc.getApplicationContext());
                            else if(CurrentDataCollectionForm.ActiveMode.equals("EDIT"))
                                b = gtviewer.GTVData.DataCollectionMgr.AddUnpostedRecord(Record, false, wvc.getApplicationContext());
                        } catch (IOException e) {
                            GetMap.errorString = e.getLocalizedMessage();
                            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                            GetMap.featureVisible = false;
                            wvc.finish();
                        } catch (GTI_Exception e) {
                            GetMap.errorString = e.getLocalizedMessage();
                            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                            GetMap.featureVisible = false;
                            wvc.finish();
                        }
                        Log.e("GTViewer", "Save Stat: " + b);

                        // The view closes after the attempt whatever its outcome; failures were
                        // already reported through GetMap.
                        GetMap.featureVisible = false;
                        wvc.finish();
                    } else {
                        GetMap.featureVisible = false;
                        wvc.finish();
                        GetMap.errorString = getResources().getString(R.string.unable_save_dc);
                        GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);

                    }
                }
            });

        }
    }

    /**
     * Asks for confirmation, then records an unposted delete for the form name and active key. On
     * success every photo file of "gtv_image" attributes is removed from savedPhotos, both full
     * size and thumbnail, and the view closes. A failed delete shows a message and leaves the form
     * open. "No" does nothing.
     */
    public void ProcessDataCollectionDelete(){
        AlertDialog.Builder builder = new AlertDialog.Builder(wvc);
        builder.setTitle("GTViewer");
        builder.setMessage(getResources().getString(R.string.confirm_del_record));
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                boolean b = false;
                try {
                    b = gtviewer.GTVData.DataCollectionMgr.AddUnpostedDeleteRecordWithFormName(CurrentDataCollectionForm.FormName, CurrentDataCollectionForm.ActiveKey, wvc.getApplicationContext());
                } catch (IOException e) {
                    b = false;
                } catch (GTI_Exception e){
                    b = false;
                }
                Log.e("GTViewer", "Delete Stat: " + b);
                if (!b){
                    AlertDialog.Builder builder = new AlertDialog.Builder(wvc);
                    builder.setTitle("GTViewer");
                    builder.setMessage(getResources().getString(R.string.unable_del_record));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });
                    builder.show();
                } else {
                    // The attribute list must be non-empty here, since get(0) throws on an empty
                    // list.
                    GTViewer_DataCollection_Attribute attr = wvc.CurrentDataCollectionForm.ActiveAttributeList.get(0);

                    for (int i = 0; i < wvc.CurrentDataCollectionForm.ActiveAttributeList.size(); i++){
                        attr = wvc.CurrentDataCollectionForm.ActiveAttributeList.get(i);
                        // Image attributes are recognised here by a record attribute name starting
                        // with "gtv_image" in any case, not by attrType as in the save paths.
                        if (attr.recordAttr.toLowerCase().startsWith("gtv_image")){
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc.getApplicationContext());
                            String projectName = prefs.getString("project", "");

                            File tempDir = wvc.getApplicationContext().getDir(projectName + "savedPhotos", Context.MODE_PRIVATE);
                            String photoToSaveUrl = tempDir + "/" + DCImages.get(attr.attrId) + ".jpg";
                            String photoToSaveUrl2 = tempDir + "/temp" + DCImages.get(attr.attrId) + ".jpg";
                            File photoToSave = new File(photoToSaveUrl);
                            File photoToSave2 = new File(photoToSaveUrl2);
                            if (photoToSave.exists()){
                                photoToSave.delete();
                            }
                            if (photoToSave2.exists()){
                                photoToSave2.delete();
                            }
                        }
                    }

                    GetMap.featureVisible = false;
                    wvc.finish();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
        return;
    }

    /**
     * "Yes" discards the form: thumbnails are deleted and the view closes without saving. "No"
     * leaves everything as it was.
     */
    public void ProcessDataCollectionCancel(){
        AlertDialog.Builder builder = new AlertDialog.Builder(wvc);
        builder.setTitle("GTViewer");
        builder.setMessage(getResources().getString(R.string.confirm_cancel));
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                GetMap.featureVisible = false;
                deleteTempImageOnCancel();
                wvc.finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
        return;
    }

    /**
     * Same discard as the confirmed cancel, used by detail links with GeoFlag 0.
     */
    public void ProcessDataCollectionCancelNoConfirm(){
        GetMap.featureVisible = false;
        deleteTempImageOnCancel();
        wvc.finish();
    }

    /**
     * Deletes only the "temp<name>.jpg" thumbnails of Image attributes that have a DCImages entry;
     * full-size photos stay on disk. The null checks allow calls from onBackPressed when no form
     * was opened.
     */
    private void deleteTempImageOnCancel() {
        if (CurrentDataCollectionForm == null) return;
        if (CurrentDataCollectionForm.ActiveAttributeList == null) return;
        for (int i = 0; i < CurrentDataCollectionForm.ActiveAttributeList.size(); i++){
            GTViewer_DataCollection_Attribute a = CurrentDataCollectionForm.ActiveAttributeList.get(i);
            if (a.attrType.compareToIgnoreCase("Image") == 0) {
                if (DCImages.containsKey(a.attrId)) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc.getApplicationContext());
                    String projectName = prefs.getString("project", "");

                    File tempDir = wvc.getApplicationContext().getDir(projectName + "savedPhotos", Context.MODE_PRIVATE);
                    File tempFile = new File(tempDir, "/temp" + DCImages.get(a.attrId) + ".jpg");
                    Log.e("GTViewer", "delete temp file on save: " + tempFile.getAbsolutePath());
                    if (tempFile.exists()){
                        boolean rem = tempFile.delete();
                        Log.e("GTViewer", "delete test: " + rem);
                    }
                }
            }
        }
    }

    /**
     * Collects the GTI_* values a form can use as defaults: app and project identity, filter and
     * feature names, record state, zoom, view centre and bounds, coordinate factors, and the tap
     * point in actual, system and, when a coordinate system exists, longitude and latitude form.
     * Each value goes through GTI_Utilities.CleanString2. CurrentDataCollectionForm must be set.
     */
    public HashMap GetCommonWebAppValues(){
        HashMap map = new HashMap(15);
        String AppVer = "";
        // Gives "GTI;Android;<SDK level>;V=<versionName>;". If the package lookup fails, GTI_APP
        // is an empty string.
        try { AppVer = "GTI;Android;" + Build.VERSION.SDK_INT + ";" +
                "V=" + wvc.getApplicationContext().getPackageManager().getPackageInfo(wvc.getPackageName(), 0).versionName + ";";
        } catch (PackageManager.NameNotFoundException e) { }
        map.put("GTI_APP", AppVer);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc.getApplicationContext());
        String projectName = prefs.getString("project", "");
        map.put("GTI_PROJECT", GTI_Utilities.CleanString2(projectName));
        map.put("GTI_FILTER_NAME", GTI_Utilities.CleanString2(CurrentDataCollectionForm.ActiveFilterName));
        map.put("GTI_FEATURE_NAME", GTI_Utilities.CleanString2(CurrentDataCollectionForm.ActiveFeatureName));
        map.put("GTI_DC_STATE", GTI_Utilities.CleanString2(String.valueOf(CurrentDataCollectionForm.ActiveRecordFlag)));
        map.put("GTI_DC_STATE_NAME", GTI_Utilities.CleanString2(CurrentDataCollectionForm.ActiveRecordFlagName));
        map.put("GTI_VIEW_ZOOM", GTI_Utilities.CleanString2(String.valueOf(gtviewer.GTVView.ViewPosition.GetViewZoomLevel())));
        // View coordinates are stored in system units and are converted to actual coordinates
        // before being handed to the form.
        DoublePoint Pnt = gtviewer.GTVData.ComputeActualCoordinateFromXY(gtviewer.GTVView.ViewPosition.ViewCenter.X,
                gtviewer.GTVView.ViewPosition.ViewCenter.Y);
        map.put("GTI_VIEW_X", GTI_Utilities.CleanString2(String.valueOf(Pnt.X)));
        map.put("GTI_VIEW_Y", GTI_Utilities.CleanString2(String.valueOf(Pnt.Y)));

        map.put("GTI_CFX1", GTI_Utilities.CleanString2(String.valueOf(gtviewer.GTVData.CoordFactorX1)));
        map.put("GTI_CFX2", GTI_Utilities.CleanString2(String.valueOf(gtviewer.GTVData.CoordFactorX2)));
        map.put("GTI_CFX3", GTI_Utilities.CleanString2(String.valueOf(gtviewer.GTVData.CoordFactorX3)));
        map.put("GTI_CFY1", GTI_Utilities.CleanString2(String.valueOf(gtviewer.GTVData.CoordFactorY1)));
        map.put("GTI_CFY2", GTI_Utilities.CleanString2(String.valueOf(gtviewer.GTVData.CoordFactorY2)));
        map.put("GTI_CFY3", GTI_Utilities.CleanString2(String.valueOf(gtviewer.GTVData.CoordFactorY3)));
        Pnt = gtviewer.GTVData.ComputeActualCoordinateFromXY(CurrentDataCollectionForm.ActiveX,
                CurrentDataCollectionForm.ActiveY);
        map.put("GTI_TAP_X", GTI_Utilities.CleanString2(String.valueOf(Pnt.X)));
        map.put("GTI_TAP_Y", GTI_Utilities.CleanString2(String.valueOf(Pnt.Y)));
        // The tap point is offered both converted (TAP_X, TAP_Y) and as stored on the form
        // (TAP_SYSX, TAP_SYSY).
        map.put("GTI_TAP_SYSX", GTI_Utilities.CleanString2(String.valueOf(CurrentDataCollectionForm.ActiveX)));
        map.put("GTI_TAP_SYSY", GTI_Utilities.CleanString2(String.valueOf(CurrentDataCollectionForm.ActiveY)));
        if (gtviewer.GTVData.IsCoordSysAvailable()){
            // Longitude and latitude come from the converted tap point; without a coordinate
            // system these two keys are left out.
            DoublePoint p = gtviewer.GTVData.CoordSys.FromSystem(Pnt.X, Pnt.Y);
            map.put("GTI_TAP_LON", GTI_Utilities.CleanString2(String.valueOf(p.X)));
            map.put("GTI_TAP_LAT", GTI_Utilities.CleanString2(String.valueOf(p.Y)));
        }
        DoublePoint Pnt1 = gtviewer.GTVData.ComputeActualCoordinateFromXY(gtviewer.GTVView.ViewRange.XLow, gtviewer.GTVView.ViewRange.YLow);
        map.put("GTI_VIEW_XLOW", GTI_Utilities.CleanString2(String.valueOf(Pnt1.X)));
        map.put("GTI_VIEW_YLOW", GTI_Utilities.CleanString2(String.valueOf(Pnt1.Y)));
        Pnt1 = gtviewer.GTVData.ComputeActualCoordinateFromXY(gtviewer.GTVView.ViewRange.XHigh, gtviewer.GTVView.ViewRange.YHigh);
        map.put("GTI_VIEW_XHIGH", GTI_Utilities.CleanString2(String.valueOf(Pnt1.X)));
        map.put("GTI_VIEW_YHIGH", GTI_Utilities.CleanString2(String.valueOf(Pnt1.Y)));

        return map;
    }

    /**
     * Pushes each map entry into the page with its own SetValue('key','value') script, after
     * cleaning the value with GTI_Utilities.CleanString; the results are only logged.
     */
    public void SetCommonWebAppValues(HashMap map){
        Iterator mit = map.keySet().iterator();
        while (mit.hasNext()){
            final Object key = mit.next();
            final String defaultValue = String.valueOf(map.get(key));
            final String command = "SetValue('" + key + "','" +  GTI_Utilities.CleanString(defaultValue) + "')";
            this.myWebView.evaluateJavascript(command, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String s) {
                    Log.e("GTViewer", "Attr: " + String.valueOf(key) + " Default Value: " + defaultValue + " Result: " + s);
                }

            });
        }
    }

    /**
     * Routes every navigation in the page. This field shadows the outer static wvc, so inside this
     * class wvc is the activity that created the client.
     */
    private class MyWebViewClient extends WebViewClient {

        private WebViewController wvc;

        public MyWebViewClient(WebViewController wvc){
            this.wvc = wvc;
        }
        /**
         * Returning true keeps the WebView from loading the URL itself. The scheme is compared
         * case-sensitively: "inapp" runs a command, "gtv" processes a detail link, "file" shows
         * photos and web pages but opens PDFs externally, and "gtviewer" goes to GetProjects. Any
         * other scheme is opened by an external viewer.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The outer gtviewer field is refreshed before any command uses it.
            gtviewer = (GTViewer)wvc.getApplicationContext();

            Toolbar actionBar = (Toolbar) findViewById(R.id.webview_controller_toolbar);

            Uri uri = Uri.parse(url);
            final String scheme = uri.getScheme();
            List<String> paramsPairs = new LinkedList<String>();
            if (scheme.equals("inapp")){
                final String mode = Uri.parse(url).getHost();
                Log.e("GTViewer", "INAPP - Mode: " + mode);
                String secondQuery = Uri.parse(url).getQuery();
                String command = Uri.parse(url).getHost();
                int index = command.indexOf("&");
                String query;
                String queryForError = "";
                if (index != -1){
                    query = GTI_Utilities.Left(command, index);
                    queryForError = GTI_Utilities.Mid(command, index+1);
                    String[] preParts =  queryForError.split("&");
                    for (String line : preParts){
                        paramsPairs.add(line);
                    }
                } else {
                    query = command;
                }
                if (secondQuery != null && !secondQuery.equals("")){
                    String[] preParts =  secondQuery.split("&");
                    for (String line : preParts){
                        paramsPairs.add(line);
                    }
                }
                String[] pair;
                String items = "";
                String errorMsg = "";
                String debugMsg = "";
                String key = "";
                String val = "";
                String oldPointFeatureId = "0";
                String newPointType = "";
                // Defaults when a parameter is absent: emphasis on, fit on, id "0".
                int emphFlag = 1;
                int fitFlag = 1;
                for (int i = 0; i < paramsPairs.size(); i++){
                    // A pair is split on every "=" and only the first two parts are used, so
                    // "val=a=b" gives "a". Pairs without a value are ignored, and a non-numeric
                    // emph or fit throws NumberFormatException.
                    pair = paramsPairs.get(i).split("=");
                    if (pair.length > 1){
                        if (pair[0].compareToIgnoreCase("emph") == 0){
                            emphFlag = Integer.parseInt(pair[1]);
                        } else if (pair[0].compareToIgnoreCase("id") == 0){
                            oldPointFeatureId = pair[1];
                        } else if (pair[0].compareToIgnoreCase("fit") == 0){
                            fitFlag = Integer.parseInt(pair[1]);
                        } else if (pair[0].compareToIgnoreCase("items") == 0){
                            items = pair[1];
                        } else if (pair[0].compareToIgnoreCase("key") == 0){
                            key = pair[1];
                        } else if (pair[0].compareToIgnoreCase("val") == 0){
                            val = pair[1];
                        } else if (pair[0].compareToIgnoreCase("msg") == 0){
                            errorMsg = pair[1];
                            Log.e("GTViewer", "msg: " + errorMsg);
                        } else if (pair[0].compareToIgnoreCase("debugMsg") == 0){
                            debugMsg = pair[1];
                            Log.e("GTViewer", "debugMsg: " + debugMsg);
                        } else if (pair[0].compareToIgnoreCase("saveCoordsOnEdit") == 0){
                            if (pair[1].compareToIgnoreCase("true") == 0){
                                // Requires an open form, because CurrentDataCollectionForm is
                                // dereferenced.
                                CurrentDataCollectionForm.SaveCoordsOnEdit = true;
                            } else {
                                CurrentDataCollectionForm.SaveCoordsOnEdit = false;
                            }
                        } else if (pair[0].compareToIgnoreCase("newPointType") == 0){
                            newPointType = pair[1];
                        }
                    }
                }
                // Save Method
                if (query.compareToIgnoreCase("save") == 0) {
                    Log.e("GTViewer", "Save...");
                    ProcessDataCollectionSave();
                }
                // Delete Method
                else if (query.compareToIgnoreCase("delete") == 0) {
                    Log.e("GTViewer", "Delete...");
                    ProcessDataCollectionDelete();
                }
                // Cancel Method
                else if (query.compareToIgnoreCase("cancel") == 0) {
                    Log.e("GTViewer", "Cancel...");
                    ProcessDataCollectionCancel();
                }
                else if (query.compareToIgnoreCase("cancel-noconfirm") == 0) {
                    Log.e("GTViewer", "Cancel no confirm...");
                    // Unlike "cancel", this skips the dialog and the thumbnail cleanup, and also
                    // clears the map's tap point.
                    GetMap.tapPoint = null;
                    GetMap.featureVisible = false;
                    wvc.finish();
                }
                // New Method
                else if (query.compareToIgnoreCase("DC_NEW") == 0) {
                    actionBar.setTitle(R.string.menu_data_coll);
                    Log.e("GTViewer", "New Form");
                    ProcessHtmlForm(url, 1);
                }
                // Edit Method
                else if (query.compareToIgnoreCase("DC_EDIT") == 0) {
                    actionBar.setTitle(R.string.menu_data_coll);
                    Log.e("GTViewer", "Edit Form");
                    ProcessHtmlForm(url, 2);
                }
                // Web App Method
                else if (query.compareToIgnoreCase("WEBAPP") == 0) {
                    actionBar.setTitle(R.string.web_app);
                    Log.e("GTViewer", "Web App Form");
                    ProcessHtmlForm(url, 3);
                }
                // Locate Method
                else if (query.compareToIgnoreCase("Locate") == 0 || query.compareToIgnoreCase("Locate0") == 0 ||
                        query.compareToIgnoreCase("Loc") == 0 || query.compareToIgnoreCase("Loc0") == 0){
                    Log.e("GTViewer", "Locate Request");
                    ProcessLocate(TextUtils.join("&", paramsPairs), 0);
                } else if (query.compareToIgnoreCase("Locate1") == 0 || query.compareToIgnoreCase("Loc1") == 0){
                    ProcessLocate(TextUtils.join("&", paramsPairs), 1);
                } else if (query.compareToIgnoreCase("HL") == 0){
                    Log.e("GTViewer", "Highlight Request");
                    ProcessHighlight(Uri.parse(url).getHost(), emphFlag, fitFlag);
                } else if (query.compareToIgnoreCase("HL-LIST") == 0){
                    ProcessHighlightList(url, items, emphFlag, fitFlag);
                } else if (query.compareToIgnoreCase("HL-SAVED") == 0){
                    Log.e("GTViewer", "Highlight Saved");
                    ProcessSavedHighlight(Uri.parse(url).getHost(), emphFlag, fitFlag);
                } else if (query.compareToIgnoreCase("saveResults") == 0) {
                    Log.e("GTViewer", "SaveResults");
                    SaveWebAppResults(Uri.parse(url).getHost());
                } else if (query.compareToIgnoreCase("camera") == 0) {
                    // The link's "id" parameter names the image element that the following photo
                    // steps target.
                    currentImageID = oldPointFeatureId;
                    requestCameraPermissions();
                } else if (query.compareToIgnoreCase("clear") == 0 || query.compareToIgnoreCase("clearImage") == 0){
                    currentImageID = oldPointFeatureId;
                    clearPhoto();
                } else if (query.compareToIgnoreCase("mapImage") == 0){
                    currentImageID = oldPointFeatureId;
                    getMapImage();

                } else if (query.compareToIgnoreCase("HL-Clear") == 0){
                    gtviewer.GTVView.ClearWebAppHighlight();
                    if (emphFlag == 1){
                        gtviewer.GTVView.EmphasizeSessionGraphicsActive = true;
                    } else if (emphFlag == 0){
                        gtviewer.GTVView.EmphasizeSessionGraphicsActive = false;
                    }
                    GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP_WITH_HISTORY_FLAG);
                } else if (query.compareToIgnoreCase("EMPHASIZE") == 0){
                    if (emphFlag == 1){
                        gtviewer.GTVView.EmphasizeSessionGraphicsActive = true;
                    } else if (emphFlag == 0){
                        gtviewer.GTVView.EmphasizeSessionGraphicsActive = false;
                    } else if (emphFlag == 2){
                        gtviewer.GTVView.EmphasizeSessionGraphicsActive = !gtviewer.GTVView.EmphasizeSessionGraphicsActive;
                    }
                    GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP_WITH_HISTORY_FLAG);
                } else if (query.compareToIgnoreCase("gps") == 0){
                    requestRegisterLocationListeners();
                } else if (query.compareToIgnoreCase("saveValue") == 0){
                    // The value is stored under the key for the open form; both key and val must
                    // be non-empty.
                    if (key.compareToIgnoreCase("") != 0 && val.compareToIgnoreCase("") != 0)
                        saveLocalStorageValueForKey(val, key);
                } else if (query.compareToIgnoreCase("getSavedValue") == 0){
                    // Reads storage key "key" and writes the value into the element named by "id".
                    if (key.compareToIgnoreCase("") != 0 && oldPointFeatureId.compareToIgnoreCase("") != 0)
                        loadSavedValueToElement(key, oldPointFeatureId);
                } else if (query.compareToIgnoreCase("resetSavedValues") == 0){
                    resetLocalStorageForForm();
                } else if (query.compareToIgnoreCase("hideWindow") == 0){
                    closeFormForMapInteraction(newPointType);
                }

                // Whatever command ran, a "msg" parameter is shown as an error on the map and a
                // "debugMsg" parameter in a dialog here.
                if (errorMsg.equals("") == false){
                    GetMap.errorString = errorMsg;
                    GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                }
                if (debugMsg.equals("") == false){
                    final AlertDialog.Builder debugBuilder = new AlertDialog.Builder(wvc);
                    debugBuilder.setTitle("GTViewer Data Collection");
                    debugBuilder.setMessage(debugMsg);
                    debugBuilder.setPositiveButton(wvc.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    debugBuilder.show();
                }

                return true;
            } else if (scheme.equals("gtv")) {
                try {
                    // On failure false is returned, so the WebView tries to load the gtv URL
                    // itself after the error has been posted.
                    ProcessDetailLink(url, 1);
                    return true;
                } catch (GTI_Exception e) {
                    GetMap.errorString = e.getLocalizedMessage();
                    GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                    return false;
                }
            } else if (scheme.equals("file")){
                // Photo URLs load in the WebView; onPageFinished then wraps them in a scaled page.
                if (CommonFunctions.IsFileAPhoto(url)){
                    return false;
                } else if (url.toUpperCase(Locale.US).endsWith("PDF")){
                    Uri ur = FileProvider.getUriForFile(wvc, wvc.getApplicationContext().getPackageName() + ".provider", new File(uri.getPath()));
                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    intent1.setDataAndType(ur, "application/pdf");
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    Intent intent = Intent.createChooser(intent1, "Open File");
                    try { WebViewController.this.startActivity(intent); }
                    catch (ActivityNotFoundException e) {
                    }
                    return true;

                } else {
                    return false;
                }
            } else if (scheme.equals("gtviewer")){
                Intent intent = new Intent(wvc.getApplicationContext(), GetProjects.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setData(Uri.parse(url));
                wvc.startActivity(intent);
                return true;
            }
            else {
                // Web and other links open in an external app as a new task, not inside this view.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(i);
                return true;

            }

        }
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.e("GTViewer", "onPageFinished");
            sv.scrollTo(0, 0);
            WebSettings settings = myWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            // File access is enabled so that form pages and images under app directories load.
            settings.setAllowFileAccess(true);
            settings.setDefaultTextEncodingName("ISO-8859-1");

            if (CommonFunctions.IsFileAPhoto(url)){
                String un = "<img src=\"" + url + "\"/>";
                String htmlData = "<html><head><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body>"+un+"</body></html>";
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc.getApplicationContext());
                String projectName = prefs.getString("project", "");
                String baseUrl = "file://" + wvc.getApplicationContext().getDir(projectName + "savedPhotos", Context.MODE_PRIVATE) + "/";

                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                // The generated page uses the savedPhotos base URL, and backFlag makes the next
                // back press return to the original HTML.
                myWebView.loadDataWithBaseURL(baseUrl, htmlData, "text/html;", "ISO-8859-1", "");
                backFlag = true;
            }

            if (url.startsWith("file:///")){
                gtviewer = (GTViewer)wvc.getApplicationContext();
                // The flag is reset before the first script runs, so a later load of the same page
                // does not repeat the setup.
                if (wvc.DataCollectionFormFlag == 1){
                    wvc.DataCollectionFormFlag = 0;
                    myWebView.evaluateJavascript("SetMode('NEW')", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String s) {
                            // A page without a SetMode function returns "null", which is reported
                            // as an invalid form.
                            String test = s;
                            if (test == null || test.equals("null")){
                                GetMap.featureVisible = false;
                                wvc.finish();
                                GetMap.errorString = getResources().getString(R.string.invalid_dc_form);
                                GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                            }
                            myWebView.evaluateJavascript("GetAttributeList()", new ValueCallback<String>() {

                                @Override
                                public void onReceiveValue(String s) {
                                    String ActiveFormAttrString = parseJsonString(s);
                                    if (ActiveFormAttrString == null){
                                        GetMap.featureVisible = false;
                                        wvc.finish();
                                        GetMap.errorString = getResources().getString(R.string.invalid_dc_form);
                                        GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                    }
                                    HashMap map = GetCommonWebAppValues();
                                    try {
                                        // Fills ActiveAttributeList from the page's attribute
                                        // list, using the common values for defaults.
                                        wvc.CurrentDataCollectionForm.SetAttributeListFromString(ActiveFormAttrString, gtviewer.GTVData.AsciiData, map, wvc.getApplicationContext());
                                    } catch (GTI_Exception e) {
                                        GetMap.featureVisible = false;
                                        wvc.finish();
                                        GetMap.errorString = e.getLocalizedMessage();
                                        GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                    }
                                    wvc.CurrentDataCollectionForm.SetMode("NEW");
                                    wvc.CurrentDataCollectionForm.SetKey(wvc.CurrentDataCollectionForm.ActiveKey);
                                    StringBuilder builder = new StringBuilder();
                                    GTViewer_DataCollection_Attribute attr = wvc.CurrentDataCollectionForm.ActiveAttributeList.get(0);
                                    // "*" separates fields in SetValues, so a literal asterisk in
                                    // a default is sent as "<~ast~>". For the first attribute "|"
                                    // is also sent as "<~pipe~>".
                                    String DefaultValue = attr.defaultValue.replace("*", "<~ast~>");
                                    DefaultValue = DefaultValue.replace("|", "<~pipe~>");
                                    Log.e("GTViewer", "Attr: " + attr.attrId + " Record Attr: " +  attr.recordAttr + " Default Value: " + GTI_Utilities.CleanString2(attr.defaultValue));
                                    builder.append(attr.attrId).append("|").append(GTI_Utilities.CleanString2(DefaultValue));
                                    // A new form starts with no photos attached.
                                    DCImages.clear();
                                    DCImages = new HashMap<String,String>();
                                    for (int i = 1; i < wvc.CurrentDataCollectionForm.ActiveAttributeList.size(); i++){
                                        attr = wvc.CurrentDataCollectionForm.ActiveAttributeList.get(i);
                                        Log.e("GTViewer", "Attr: " + attr.attrId + " Record Attr: " +  attr.recordAttr + " Default Value: " + GTI_Utilities.CleanString2(attr.defaultValue));
                                        final String defaultValue = GTI_Utilities.ReplaceTokenInString(attr.defaultValue, "*", "<~ast~>");
                                        builder.append("*").append(attr.attrId).append("|").append(GTI_Utilities.CleanString2(defaultValue));

                                        // Image fields show the project's "take_photo.png"
                                        // placeholder from the app files directory until a photo
                                        // is taken.
                                        if (attr.recordAttr.toLowerCase().startsWith("gtv_image")){
                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc.getApplicationContext());
                                            String projectName = prefs.getString("project", "");
                                            String url = GTI_Utilities.ConvertPath(wvc.getApplicationContext().getFilesDir() + "/" + projectName.toLowerCase(), "take_photo.png");
                                            final String command = "SetImage(\"file:///" + url + "\",'" + attr.attrId + "')";
                                            myWebView.evaluateJavascript(command, new ValueCallback<String>() {

                                                @Override
                                                public void onReceiveValue(String s) {}
                                            });
                                        }
                                    }
                                    // SetValues is issued after all SetImage calls for this form.
                                    final String command = "SetValues(\"" + builder.toString() + "\")";
                                    myWebView.evaluateJavascript(command, new ValueCallback<String>() {

                                        @Override
                                        public void onReceiveValue(String s) {}
                                    });
                                }
                            });
                        }
                    });
                } else if (wvc.DataCollectionFormFlag == 2){
                    wvc.DataCollectionFormFlag = 0;
                    try {
                        // EDIT needs the stored record before the page is touched; without one the
                        // view closes with an error.
                        final GTViewer_DataCollection_Record rec = wvc.CurrentDataCollectionForm.GetActiveRecord(gtviewer.GTVData.DataCollectionMgr, wvc.getApplicationContext());
                        if (rec == null){
                            GetMap.featureVisible = false;
                            wvc.finish();
                            GetMap.errorString = getResources().getString(R.string.invalid_dc_form);
                            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                            return;
                        }

                        myWebView.evaluateJavascript("SetMode('EDIT')", new ValueCallback<String>() {

                            @Override
                            public void onReceiveValue(String s) {
                                String test = s;
                                if (test == null || test.equals("null")) {
                                    GetMap.featureVisible = false;
                                    wvc.finish();
                                    GetMap.errorString = getResources().getString(R.string.unable_get_prev_record);
                                    GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                }
                                // The common values are computed once here and reused when the
                                // attribute list arrives.
                                HashMap map = GetCommonWebAppValues();
                                myWebView.evaluateJavascript("GetAttributeList()", new ValueCallback<String>() {

                                    @Override
                                    public void onReceiveValue(String s) {
                                        String ActiveFormAttrString = parseJsonString(s);
                                        if (ActiveFormAttrString == null){
                                            GetMap.featureVisible = false;
                                            wvc.finish();
                                            GetMap.errorString = getResources().getString(R.string.unable_get_prev_record);
                                            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                        }
                                        try {
                                            wvc.CurrentDataCollectionForm.SetAttributeListFromString(ActiveFormAttrString, gtviewer.GTVData.AsciiData, map, wvc.getApplicationContext());
                                        } catch (GTI_Exception e) {
                                            GetMap.featureVisible = false;
                                            wvc.finish();
                                            GetMap.errorString = e.getLocalizedMessage();
                                            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                        }
                                        wvc.CurrentDataCollectionForm.SetMode("EDIT");
                                        wvc.CurrentDataCollectionForm.SetKey(wvc.CurrentDataCollectionForm.ActiveKey);
                                        StringBuilder builder = new StringBuilder();
                                        GTViewer_DataCollection_Attribute attr = wvc.CurrentDataCollectionForm.ActiveAttributeList.get(0);
                                        String val = rec.GetAttrValue(attr.recordAttr);
                                        // An empty stored value falls back to the attribute's
                                        // default.
                                        if (val.equals(""))
                                            val = attr.defaultValue;
                                        builder.append(attr.attrId).append("|").append(GTI_Utilities.CleanString2(val));
                                        for (int i = 1; i < wvc.CurrentDataCollectionForm.ActiveAttributeList.size(); i++){
                                            attr = wvc.CurrentDataCollectionForm.ActiveAttributeList.get(i);
                                            String val2 = rec.GetAttrValue(attr.recordAttr);
                                            if (val2.equals(""))
                                                val2 = attr.defaultValue;
                                            val2 = val2.replace("*", "<~ast~>");
                                            builder.append("*").append(attr.attrId).append("|").append(GTI_Utilities.CleanString2(val2));

                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc.getApplicationContext());
                                            String projectName = prefs.getString("project", "");
                                            String url = wvc.getApplicationContext().getFilesDir() + "/" + projectName.toLowerCase();

                                            // An image field with no stored photo name gets the
                                            // placeholder image.
                                            if (attr.recordAttr.toLowerCase().startsWith("gtv_image") && val2.equals("")){
                                                String command = GTI_Utilities.ConvertPath(url, "take_photo.png");
                                                final String command2 = "SetImage(\"file:///" + command + "\",'" + attr.attrId + "')";
                                                myWebView.evaluateJavascript(command2, new ValueCallback<String>() {

                                                    @Override
                                                    public void onReceiveValue(String s) {}
                                                });

                                            } else if (attr.recordAttr.toLowerCase().startsWith("gtv_image")){
                                                if (DCImages == null) DCImages = new HashMap<String,String>();
                                                // Editing re-registers each stored photo name so
                                                // that save, clear and delete can find its files.
                                                DCImages.put(attr.attrId, val2);
                                                String savePath = wvc.getApplicationContext().getDir(projectName + "savedPhotos", Context.MODE_PRIVATE) + "/" + val2 + ".jpg";
                                                File f = new File(savePath);
                                                // When the full-size photo is not on the device, the
                                                // page shows the server thumbnail at ServerURL +
                                                // "/WebAppImages/" + name without extension +
                                                // ".tn.jpg".
                                                if (!f.exists()){
                                                    // image not on the device, show the server thumbnail
                                                    String newUrl = gtviewer.GTVData.DataCollectionMgr.ServerURL + "/WebAppImages/" +
                                                            FilenameUtils.removeExtension(val2) + ".tn.jpg";
                                                    final String command2 = "SetImage(\"" + newUrl + "\",'" + attr.attrId + "')";
                                                    myWebView.evaluateJavascript(command2, new ValueCallback<String>() {

                                                        @Override
                                                        public void onReceiveValue(String s) {
                                                        }
                                                    });
                                                } else {

                                                    String tempPath = url + "/temp" + val2;
                                                    Bitmap tempPhoto = BitmapFactory.decodeFile(savePath);
                                                    int width = tempPhoto.getWidth();
                                                    int height = tempPhoto.getHeight();
                                                    // The longer side becomes 150 pixels and the shorter
                                                    // side is scaled in integer arithmetic. Example:
                                                    // 4000 x 3000 gives 150 x 112 (3000 * 150 / 4000 =
                                                    // 112.5, truncated), and 3000 x 4000 gives 112 x
                                                    // 150.
                                                    int newWidth = 150;
                                                    int newHeight = 150;
                                                    if (width > height){
                                                        newHeight = tempPhoto.getHeight()*150 / tempPhoto.getWidth();
                                                    } else {
                                                        newWidth = tempPhoto.getWidth()*150 / tempPhoto.getHeight();
                                                    }
                                                    Bitmap scaledPhoto = Bitmap.createScaledBitmap(tempPhoto, newWidth, newHeight, true);
                                                    // This thumbnail is written under the app files
                                                    // directory of the lower-cased project as
                                                    // "temp<name>", without an extension, not in
                                                    // savedPhotos.
                                                    File tempFile = new File(tempPath);
                                                    BitmapFactory.Options options= new BitmapFactory.Options();
                                                    options.inPurgeable = true;
                                                    options.inInputShareable = true;
                                                    options.inSampleSize = 2;
                                                    try {
                                                        FileOutputStream out = new FileOutputStream(tempFile.getAbsolutePath());
                                                        scaledPhoto.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                                        scaledPhoto.recycle();
                                                        tempPhoto.recycle();
                                                        out.close();
                                                    }
                                                    catch (IOException e)
                                                    {
                                                        GetMap.featureVisible = false;
                                                        wvc.finish();
                                                        GetMap.errorString = getResources().getString(R.string.problem_dc_photo);
                                                        GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                                    }
                                                    final String tempFilePath = tempPath;
                                                    Log.e("GTViewer", "tempFilePath: " +tempFilePath);
                                                    final String command2 = "SetImage(\"file:///" + tempFilePath + "\",'" + attr.attrId + "')";
                                                    myWebView.evaluateJavascript(command2, new ValueCallback<String>() {
                                                        @Override
                                                        public void onReceiveValue(String s) {

                                                        }
                                                    });
                                                }
                                            }
                                        }
                                        final String command = "SetValues(\"" + builder.toString() + "\")";
                                        Log.e("GTViewer", "command: " + command);
                                        myWebView.evaluateJavascript(command, new ValueCallback<String>() {

                                            @Override
                                            public void onReceiveValue(String s) {
                                                String test = s;
                                                if (test == null || test.equals("null")) {
                                                    GetMap.featureVisible = false;
                                                    wvc.finish();
                                                    GetMap.errorString = getResources().getString(R.string.unable_get_prev_record);
                                                    GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                                }
                                                GTViewer_DataCollection_Record DataCollectionRecord = null;
                                                try {
                                                    // Once the first SetValues has run, the record is
                                                    // fetched again by form name and key so that the
                                                    // FORM-type attributes can be sent in a second
                                                    // SetValues call.
                                                    DataCollectionRecord = gtviewer.GTVData.DataCollectionMgr.
                                                            GetRecordWithFormNameAndKey(wvc.CurrentDataCollectionForm.FormName, wvc.CurrentDataCollectionForm.ActiveKey, wvc.getApplicationContext());
                                                } catch (GTI_Exception e) {
                                                    GetMap.featureVisible = false;
                                                    wvc.finish();
                                                    GetMap.errorString = e.getLocalizedMessage();
                                                    GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                                }
                                                if (DataCollectionRecord != null)
                                                {
                                                    GTI_Utilities.CleanString2(wvc.CurrentDataCollectionForm.ActiveFilterName);
                                                    StringBuffer buffer = new StringBuffer();
                                                    GTViewer_DataCollection_Attribute formAttr = wvc.CurrentDataCollectionForm.ActiveAttributeList.get(0);
                                                    if (formAttr.attrType.compareToIgnoreCase("FORM") == 0){
                                                        String formVal = DataCollectionRecord.GetAttrValue(formAttr.recordAttr);
                                                        buffer.append(formAttr.attrId).append("|").append(GTI_Utilities.CleanString2(formVal));
                                                    }
                                                    for (int i = 0; i < wvc.CurrentDataCollectionForm.ActiveAttributeList.size(); i++){
                                                        formAttr = wvc.CurrentDataCollectionForm.ActiveAttributeList.get(i);
                                                        if (formAttr.attrType.compareToIgnoreCase("FORM") == 0){
                                                            String formVal = DataCollectionRecord.GetAttrValue(formAttr.recordAttr);
                                                            formVal = formVal.replace("*", "<~ast~>");
                                                            buffer.append("*").append(formAttr.attrId).append("|").append(GTI_Utilities.CleanString2(formVal));

                                                            Log.e("GTViewer", "Attr: " + formAttr.recordAttr + "  Default Value: " + formAttr.defaultValue + "   Result: " + s);
                                                        }
                                                    }
                                                    final String command = "SetValues(\"" + buffer.toString() + "\")";
                                                    Log.e("GTViewer", "command: " + command);
                                                    myWebView.evaluateJavascript(command, new ValueCallback<String>() {

                                                        @Override
                                                        public void onReceiveValue(String s2) {
                                                            // "READY" is sent only after the second SetValues
                                                            // has run, and only when that record was found.
                                                            myWebView.evaluateJavascript("SetMode('READY')", new ValueCallback<String>(){

                                                                @Override
                                                                public void onReceiveValue(String arg0) {
                                                                }

                                                            });

                                                        }
                                                    });
                                                }

                                            }
                                        });
                                    }
                                });
                            }
                        });
                    } catch (GTI_Exception e) {
                        GetMap.featureVisible = false;
                        wvc.finish();
                        GetMap.errorString = e.getLocalizedMessage();
                        GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                    }
                } else if (wvc.DataCollectionFormFlag == 3){
                    wvc.DataCollectionFormFlag = 0;
                    myWebView.evaluateJavascript("GetAttributeList()", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String s) {
                            String attrString = parseJsonString(s);
                            if (attrString == null) {
                                GetMap.featureVisible = false;
                                wvc.finish();
                                GetMap.errorString = getResources().getString(R.string.invalid_web_app_form);
                                GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                return;
                            }
                            // If the unwrapped value still starts and ends with a double quote,
                            // that outer pair is removed.
                            if (attrString.startsWith("\"") && attrString.endsWith("\"")){
                                attrString = attrString.substring(1, attrString.length()-1);
                            }
                            try {
                                HashMap attributeMap = GetCommonWebAppValues();
                                wvc.CurrentDataCollectionForm.SetAttributeListFromString(attrString, gtviewer.GTVData.AsciiData, attributeMap, wvc.getApplicationContext());
                                wvc.CurrentDataCollectionForm.SetMode("WEBAPP");
                                wvc.CurrentDataCollectionForm.SetKey(wvc.CurrentDataCollectionForm.ActiveKey);
                                StringBuilder builder = new StringBuilder();
                                GTViewer_DataCollection_Attribute attr = wvc.CurrentDataCollectionForm.ActiveAttributeList.get(0);
                                // Web-app defaults are sent after cleaning only; "*" in them is
                                // not turned into a placeholder.
                                builder.append(attr.attrId).append("|").append(GTI_Utilities.CleanString2(attr.defaultValue));
                                for (int i = 1; i < wvc.CurrentDataCollectionForm.ActiveAttributeList.size(); i++){
                                    attr = wvc.CurrentDataCollectionForm.ActiveAttributeList.get(i);
                                    builder.append("*").append(attr.attrId).append("|").append(GTI_Utilities.CleanString2(attr.defaultValue));
                                }
                                final String command = "SetValues(\"" + builder.toString() + "\")";
                                myWebView.evaluateJavascript(command, new ValueCallback<String>() {

                                    @Override
                                    public void onReceiveValue(String s) {
                                        String test = s;
                                        if (test == null) {
                                            GetMap.featureVisible = false;
                                            wvc.finish();
                                            GetMap.errorString = getResources().getString(R.string.invalid_web_app_form);
                                            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                        }
                                        // Mode changes run in sequence: values, then "WEBAPP",
                                        // then "READY".
                                        final String command2 = "SetMode('WEBAPP')";
                                        myWebView.evaluateJavascript(command2, new ValueCallback<String>() {

                                            @Override
                                            public void onReceiveValue(String s) {
                                                String test = s;
                                                if (test == null) {
                                                    GetMap.featureVisible = false;
                                                    wvc.finish();
                                                    GetMap.errorString = getResources().getString(R.string.invalid_web_app_form);
                                                    GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                                                }
                                                final String command3 = "SetMode('READY')";
                                                myWebView.evaluateJavascript(command3, new ValueCallback<String>() {

                                                    @Override
                                                    public void onReceiveValue(String s) {

                                                    }});
                                            }});

                                    }});
                            } catch (GTI_Exception e) {
                                GetMap.featureVisible = false;
                                wvc.finish();
                                GetMap.errorString = e.getLocalizedMessage();
                                GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                            }
                        }});
                }
                // A form hidden for map interaction left its link in "previousHTMLFormURL". It is
                // reopened with request type 4 and the key is removed, so the reopened page's own
                // onPageFinished does not reopen it again.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc);
                String previousForm = prefs.getString("previousHTMLFormURL", "");
                String tapPoint = prefs.getString("DCFormTapPoint", "");
                if (previousForm.equals("") == false){
                    WebViewController.this.ProcessHtmlForm(previousForm, 4);
                    prefs.edit().remove("previousHTMLFormURL").commit();
                    // Type 4 does not record previousURL, so it is restored here; when a tap point
                    // was stored it is not restored.
                    if (tapPoint.equals(""))
                        WebViewController.this.previousURL = previousForm;
                }
            }
        }
    }

    /**
     * Shows "results saved" or "problem saving results" with a single OK button; called from the
     * handler for MSG_SUCCESS and MSG_FAILED.
     */
    private static void saveResultsAlert(boolean success){
        Log.e("GTViewer", "saveResultsAlerT: " + success);
        if (success){
            AlertDialog.Builder builder = new AlertDialog.Builder(wvc);
            builder.setTitle(wvc.getResources().getString(R.string.save_results));
            builder.setMessage(wvc.getResources().getString(R.string.results_saved));
            builder.setPositiveButton(wvc.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(wvc);
            builder.setTitle(wvc.getResources().getString(R.string.save_results));
            builder.setMessage(wvc.getResources().getString(R.string.problem_saving_results));
            builder.setPositiveButton(wvc.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();

        }
    }

    /**
     * Requests only the permissions that are missing, camera and external storage writing. When
     * both are already granted it goes straight to the photo-source dialog.
     */
    private void requestCameraPermissions() {
        List<String> PermissionsNeeded = new ArrayList<String>();

        final String[] Permissions = new String[2];
        Permissions[0] = Manifest.permission.CAMERA;
        Permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.
                checkSelfPermission(wvc, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            PermissionsNeeded.add(Permissions[0]);
        if (ContextCompat.
                checkSelfPermission(wvc, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            PermissionsNeeded.add(Permissions[1]);
        if (!PermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(wvc,
                    PermissionsNeeded.toArray(new String[PermissionsNeeded.size()]),
                    REQUEST_CODE_CAMERA );
        } else {
            getPhoto();
        }
    }

    /**
     * For the camera request, both permissions start out as granted in the map, so one that was
     * not part of the request counts as granted. The actual results then overwrite the entries
     * that were requested. Example: only CAMERA was requested and granted, so storage is still
     * marked granted and getPhoto runs. An empty grantResults, as after a cancelled request, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_CODE_CAMERA:
                Map<String, Integer> perms =new HashMap<>();
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    )
                        getPhoto();
                    else {
                        // When Android says a rationale should be shown, a dialog explains the
                        // need and OK asks again; otherwise a toast points the user to system
                        // settings.
                        if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.CAMERA) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        )  {
                            showDialogOK("Camera and Write External Storage Permissions are required to add a photo.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    requestCameraPermissions();
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    break;
                                            }
                                        }
                                    });
                        } else {
                            Toast.makeText(wvc, "Camera and Write External Storage permissions are required to add a photo. Please enable through the settings app.", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case REQUEST_REGISTER_LOCATION:

                // Only the first result, fine location, is checked, since
                // requestRegisterLocationListeners lists it first.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    registerLocationListeners();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
                    String errorString = wvc.getResources().getString(R.string.verify_gps);
                    GetMap.errorString = errorString;
                    GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                }
                break;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }


    /**
     * Offers camera (index 0) or gallery (index 1). The screen orientation is locked before either
     * starts, and onActivityResult releases the lock.
     */
    private void getPhoto(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(wvc.getResources().getString(R.string.choose_photo_source));
        builder.setSingleChoiceItems(new CharSequence[]
                        {wvc.getResources().getString(R.string.take_new_photo), wvc.getResources().getString(R.string.pick_photo_album)}, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        lockOrientation();
                        if(which == 0)
                        {
                            handler.sendEmptyMessage(MSG_TAKE_NEW_PHOTO);
                        }else if(which == 1)
                        {
                            handler.sendEmptyMessage(MSG_CHOOSE_PHOTO);
                        }
                    }
                }
        );
        builder.create().show();
    }

    /**
     * Creates the output file and its DCImages entry first, then starts the camera with that file
     * shared through the FileProvider authority "<package>.provider". If file creation fails, the
     * error is reported, the progress dialog is dismissed and no camera is started. Devices
     * without any camera get a message instead.
     */
    private static void takeNewPhoto(){
        File photoFile = null;
        try {
            photoFile = wvc.createImageFile();
            wvc.currentImagePath = photoFile.getAbsolutePath();
        } catch (IOException ex) {
            GetMap.errorString = wvc.getResources().getString(R.string.problem_dc_photo) + " " + ex.getLocalizedMessage().trim();
            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
            handler.sendEmptyMessage(MSG_STOP_PROGRESS);
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            if (wvc.getPackageManager().hasSystemFeature("android.hardware.camera.any")) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(wvc, wvc.getApplicationContext().getPackageName() + ".provider", photoFile));
                takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                wvc.startActivityForResult(takePictureIntent, CAPTURE_IMAGE);
            } else {
                handler.sendEmptyMessage(MSG_STOP_PROGRESS);
                AlertDialog.Builder builderDevice = new AlertDialog.Builder(wvc);
                builderDevice.setTitle("GTViewer");
                builderDevice.setMessage(wvc.getResources().getString(R.string.no_camera));
                builderDevice.create().show();
            }
        }

    }


    /**
     * Creates an image file only to register a fresh DCImages name; the picked photo is later
     * saved under that name, not copied into this file.
     */
    private static void chooseSavedPhoto(){
        File photoFile = null;
        try {
            photoFile = wvc.createImageFile();
            wvc.currentImagePath = photoFile.getAbsolutePath();
        } catch (IOException ex) {
            GetMap.errorString = wvc.getResources().getString(R.string.problem_dc_photo) + " " + ex.getLocalizedMessage().trim();
            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
            handler.sendEmptyMessage(MSG_STOP_PROGRESS);
        }
        Intent pickPhoto = new Intent(Intent.ACTION_PICK);
        pickPhoto.setType("image/*");
        wvc.startActivityForResult(pickPhoto , PICK_IMAGE);
    }


    /**
     * The UUID entry is replaced once the file exists, because createTempFile adds generated
     * digits to the prefix. Example: prefix "<uuid>" becomes "<uuid>1234567890.jpg", stored as
     * "<uuid>1234567890". The file is created in the app's external Pictures directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = UUID.randomUUID().toString();
        DCImages.put(currentImageID, imageFileName);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)  /* directory */
        );

        DCImages.put(currentImageID, FilenameUtils.removeExtension(image.getName()));
        return image;
    }


    /**
     * Releases the orientation lock, loads the chosen photo into selectedPhoto and, whatever the
     * outcome, schedules MSG_SET_PHOTO after 15 ms. When the photo was cancelled, selectedPhoto
     * stays null, setPickedPhoto does nothing and the progress dialog is dismissed here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        BitmapFactory.Options options= new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        // An inSampleSize of 2 decodes camera photos at half width and half height, a quarter of
        // the pixels. Gallery photos are loaded by getBitmap without these options.
        options.inSampleSize = 2;
        Log.e("resultCode", String.valueOf(resultCode));

        if (resultCode == RESULT_OK){
            if (requestCode == CAPTURE_IMAGE) {
                if (!currentImagePath.equals("")){
                    final File imgFile = new File(currentImagePath);
                    int rotate = 0;
                    try {
                        // The EXIF orientation tag gives the rotation needed to show the photo
                        // upright; an unreadable tag leaves the rotation at 0.
                        ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
                        int orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotate = 270;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotate = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotate = 90;
                                break;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    selectedPhoto = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    selectedPhoto = Bitmap.createBitmap(selectedPhoto, 0, 0,selectedPhoto.getWidth(), selectedPhoto.getHeight(), matrix, true);
                    // After decoding, the camera file is announced to the media scanner and then
                    // deleted; from here on the photo exists only as the bitmap.
                    galleryAddPic(imgFile);
                    if (imgFile.exists()) imgFile.delete();

                }
            } else if (requestCode == PICK_IMAGE) {
                Uri selectedImage = data.getData();
                try {
                    selectedPhoto = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                } catch (IOException e) {
                    GetMap.errorString = wvc.getResources().getString(R.string.problem_dc_photo);
                    GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                    handler.sendEmptyMessage(MSG_STOP_PROGRESS);
                }
            }
        } else {
            handler.sendEmptyMessage(MSG_STOP_PROGRESS);
        }
        handler.sendEmptyMessageDelayed(MSG_SET_PHOTO, 15);
    }

    /**
     * Writes a 150-pixel thumbnail "temp<name>.jpg" into savedPhotos, shows it in the image
     * element with SetImage and queues MSG_SAVE_PHOTO for the full-size copy. Example: 4000 x 3000
     * gives 150 x 112 and 3000 x 4000 gives 112 x 150; a square photo takes the second branch and
     * gives 150 x 150.
     */
    private static void setPickedPhoto(){
        // set image to webview with file:///
        if(wvc.selectedPhoto != null){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc.getApplicationContext());
            String projectName = prefs.getString("project", "");
            File tempDir = wvc.getApplicationContext().getDir(projectName + "savedPhotos", Context.MODE_PRIVATE);
            int width = wvc.selectedPhoto.getWidth();
            int height = wvc.selectedPhoto.getHeight();
            int newWidth = 150;
            int newHeight = 150;
            if (width > height){
                newHeight = (int) ((double)wvc.selectedPhoto.getHeight()*150.0 / (double)wvc.selectedPhoto.getWidth());
            } else {
                newWidth = (int) (150/((double )wvc.selectedPhoto.getHeight() / (double )wvc.selectedPhoto.getWidth()));
            }
            Bitmap scaledPhoto = Bitmap.createScaledBitmap(wvc.selectedPhoto, newWidth, newHeight, true);
            File tempFile = null;
            try {
                tempFile = new File(tempDir, "temp" + DCImages.get(wvc.currentImageID)+ ".jpg");
                Log.e("GTViewer", "scaledPHoto (temp): " +  tempFile.getAbsolutePath());
                Log.e("GTViewer", "photoToSave path: " + (new File(tempDir, DCImages.get(wvc.currentImageID) + ".jpg")).getAbsolutePath());
                FileOutputStream out = new FileOutputStream(tempFile.getAbsolutePath());
                scaledPhoto.compress(Bitmap.CompressFormat.JPEG, 80, out);
                scaledPhoto.recycle();
                out.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            if (tempFile != null){
                final String command = "SetImage(\"file:///" + tempFile.getAbsolutePath() + "\", '" + wvc.currentImageID + "')";
                Log.e("GTViewer", "tempFilePath: " +  tempFile.getAbsolutePath());
                Log.e("GTViewer", "Command: " +  command);

                wvc.myWebView.evaluateJavascript(command, new ValueCallback<String>() {

                    @Override
                    public void onReceiveValue(String s) {
                        wvc.parseJsonString(s);
                    }
                });
            }
            // The orientation is locked again while the full-size copy is written.
            wvc.lockOrientation();
            handler.sendEmptyMessage(MSG_SAVE_PHOTO);
        }
    }
    /**
     * Writes the upload copy "<name>.jpg" into savedPhotos, with the longer side scaled to the
     * form manager's MaxImageSize. Example with 1024: 4000 x 3000 becomes 1024 x 768 and 3000 x
     * 4000 becomes 768 x 1024. Smaller photos are scaled up to the same size.
     */
    private static void savePhotoForUpload(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc.getApplicationContext());

        int maxSize = wvc.gtviewer.GTVData.DataCollectionMgr.MaxImageSize;
        String projectName = prefs.getString("project", "");
        File tempDir = wvc.getApplicationContext().getDir(projectName + "savedPhotos", Context.MODE_PRIVATE);

        if (DCImages.containsKey(wvc.currentImageID)){
            // The file checked here is the name without ".jpg", not the upload copy written below.
            String one = tempDir + "/" + DCImages.get(wvc.currentImageID);
            File tempFile1 = new File(one);
            if (tempFile1.exists()){
                tempFile1.delete();
            }
        }
        int width = wvc.selectedPhoto.getWidth();
        int height = wvc.selectedPhoto.getHeight();
        int newWidth = maxSize;
        int newHeight = maxSize;
        if (width > height){
            newHeight = (int) ((double)maxSize * (double)wvc.selectedPhoto.getHeight() / (double)wvc.selectedPhoto.getWidth());
        } else {
            newWidth = (int) ((double)maxSize / ((double )wvc.selectedPhoto.getHeight() / (double )wvc.selectedPhoto.getWidth()));
        }
        Bitmap photoToScale= Bitmap.createScaledBitmap(wvc.selectedPhoto, newWidth, newHeight, true);

        File photoToSave = new File(tempDir, DCImages.get(wvc.currentImageID) + ".jpg");

        try {
            FileOutputStream out = new FileOutputStream(photoToSave.getAbsolutePath());
            photoToScale.compress(Bitmap.CompressFormat.JPEG, 80, out);
            photoToScale.recycle();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // If writing fails, the thumbnail is deleted and clearPhoto resets the image element
            // and removes the DCImages entry, so the form no longer refers to the photo.
            new File(tempDir, "temp" + DCImages.get(wvc.currentImageID) + ".jpg").delete();
            wvc.clearPhoto();
            GetMap.errorString = wvc.getResources().getString(R.string.problem_dc_photo);
            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
        }
        // The bitmap is released and cleared after each save, so a new photo must come through
        // onActivityResult again.
        wvc.selectedPhoto.recycle();
        wvc.selectedPhoto = null;

        handler.sendEmptyMessage(MSG_STOP_PROGRESS);
    }

    /**
     * Broadcasts the file's URI to the media scanner.
     */
    private void galleryAddPic(File photofile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photofile);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column.
     * CursorLoader.loadInBackground runs the query synchronously on the calling thread.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader cursorLoader = new CursorLoader(wvc, contentUri, proj, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        res = cursor.getString(column_index);
        cursor.close();

        return res;
    }

    // lock the screen to its current orientation, including reversed rotations
    private void lockOrientation() {
        // Locks the current orientation, including the reversed forms. In landscape, rotation 0 or
        // 90 gives landscape and any other gives reverse landscape. In portrait, rotation 90 or
        // 180 gives reverse portrait and any other gives portrait.
        int currentOrientation = getResources().getConfiguration().orientation;
        switch (currentOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (Build.VERSION.SDK_INT < 8){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if (Build.VERSION.SDK_INT < 8){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                break;
        }
    }

    /**
     * Static so that the handler can call it; it acts on the newest instance's dialog.
     */
    public static void showProgressDialog(boolean show){
        if (show){
            wvc.mDialog.show();
            wvc.setProgressBarIndeterminateVisibility(true);
        } else {
            wvc.mDialog.dismiss();
            wvc.setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Deletes the full-size photo of the current image field and, when it is gone or was never
     * there, puts back the placeholder image and removes the DCImages entry. If the delete fails,
     * an error is reported and the entry is kept. The thumbnail is not touched here.
     */
    public void clearPhoto(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc.getApplicationContext());
        String projectName = prefs.getString("project", "");
        File tempDir = wvc.getApplicationContext().getDir(projectName + "savedPhotos", Context.MODE_PRIVATE);
        File photoToRemove = new File(tempDir + "/" + DCImages.get(currentImageID) + ".jpg");
        boolean fileOnDisk = photoToRemove.exists();

        if (photoToRemove.delete() || !fileOnDisk){
            String url = GTI_Utilities.ConvertPath(wvc.getApplicationContext().getFilesDir()+ "/" + projectName.toLowerCase(), "take_photo.png");
            final String command = "SetImage(\"file:///" + url + "\",'" + currentImageID + "')";
            Log.e("GTViewer", "clear photo: " +  command);
            myWebView.evaluateJavascript(command, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String s) {}
            });
            DCImages.remove(currentImageID);
        } else {
            GetMap.errorString = wvc.getResources().getString(R.string.problem_dc_rem_photo);
            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
        }
    }

    /**
     * From API 23 both fine and coarse location must be granted at run time; otherwise they are
     * requested and onRequestPermissionsResult registers the listeners once fine location is
     * granted. Earlier versions register at once.
     */
    private void requestRegisterLocationListeners(){
        if (Build.VERSION.SDK_INT >= 23){
            if (
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                registerLocationListeners();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_REGISTER_LOCATION);
            }
        } else {
            registerLocationListeners();
        }
    }

    /**
     * Shows any last known fine fix at once, then asks the best enabled provider of each accuracy
     * for updates. Coarse updates come at most every 60000 ms and 1000 m, fine updates every 60000
     * ms and 50 m. The listeners are created once and reused. Any failure, including no enabled
     * provider, is reported as verify_gps.
     */
    private static void registerLocationListeners(){
        // getBestProvider with enabledOnly true considers only enabled providers; when none fits,
        // the resulting exception is caught and reported as verify_gps.
        try {
            mgr =  (LocationManager)wvc.getSystemService(Context.LOCATION_SERVICE);

            Criteria criteriaFine = new Criteria();
            criteriaFine.setAccuracy(Criteria.ACCURACY_FINE);

            Criteria criteriaCoarse = new Criteria();
            criteriaCoarse.setAccuracy(Criteria.ACCURACY_COARSE);

            Location lastLocation = mgr.getLastKnownLocation(mgr.getBestProvider(
                    criteriaFine, true));
            if (lastLocation != null) wvc.setLocation(lastLocation);

            if (listenerFine == null || listenerCoarse == null) {
                createLocationListeners();
            }
            mgr.requestLocationUpdates(mgr.getBestProvider(
                    criteriaCoarse, true), 60000l, 1000f, listenerCoarse);
            mgr.requestLocationUpdates(mgr.getBestProvider(
                    criteriaFine, true), 60000l, 50f, listenerFine);

        } catch (SecurityException e) {
            String errorString = wvc.getResources().getString(
                    R.string.verify_gps);
            GetMap.errorString = errorString;
            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
        } catch (Exception e) {
            String errorString = wvc.getResources().getString(
                    R.string.verify_gps);
            GetMap.errorString = errorString;
            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
        }

    }

    /**
     * Builds both listeners. The coarse one ignores a fix that is the same object as
     * currentLocation and stops its own updates when accuracy is worse than 1000 m. The fine one
     * reports an error for a null fix and passes any other fix on. Both send each fix to the page
     * through setLocation.
     */
    private static void createLocationListeners() {
        try {
            listenerCoarse = new LocationListener() {
                public void onLocationChanged(Location loc) {

                    try {
                        if (loc != currentLocation) {
                            wvc.setLocation(loc);

                            if (loc.hasAccuracy()){
                                if (loc.getAccuracy() > 1000f){
                                    mgr.removeUpdates(this);
                                }
                            }
                        }
                    } catch (SecurityException e) {
                        String errorString = wvc.getResources().getString(
                                R.string.verify_gps);
                        GetMap.errorString = errorString;
                        GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                    }
                }

                public void onProviderDisabled(String provider) {}

                public void onProviderEnabled(String provider) {}

                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {
                }
            };

            listenerFine = new LocationListener() {
                public void onLocationChanged(Location loc) {

                    if (loc == null){
                        String errorString = wvc.getResources().getString(
                                R.string.verify_gps);
                        GetMap.errorString = errorString;
                        GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                    } else {
                        wvc.setLocation(loc);
                    }

                }

                public void onProviderDisabled(String provider) {}

                public void onProviderEnabled(String provider) {}

                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {
                }
            };
        } catch (Exception e) {
            String errorString = wvc.getResources().getString(
                    R.string.no_gps);
            GetMap.errorString = errorString;
            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
        }
    }


    /**
     * Stores the fix and writes "lat, lon" into the page element "Location". Example: latitude
     * 34.5 and longitude -86.6 give "34.5, -86.6".
     */
    public void setLocation(Location location){
        currentLocation = location;
        String command = "SetValue('Location','" + currentLocation.getLatitude() + ", " + currentLocation.getLongitude() + "')";
        wvc.myWebView.evaluateJavascript(command, new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String s) {
                Log.e("GTViewer", "Command: " + command + " -- Result: " + s);
            }
        });
    }

    /**
     * Unwraps the JSON text that evaluateJavascript returns. A top-level JSON string gives its
     * content, for example "\"a*b\"" gives a*b. JSON null, numbers such as "3", objects and read
     * errors all give null. Lenient mode also accepts loosely formatted input.
     */
    private String parseJsonString (String json) {
        JsonReader reader = null;
        String value = null;
        reader = new JsonReader(new StringReader(json));
        reader.setLenient(true);
        try {
            if (reader.peek() != JsonToken.NULL) {
                if (reader.peek() == JsonToken.STRING) {
                    String msg = reader.nextString();
                    if (msg != null) {
                        value = msg;
                    }
                }
            }
        } catch (IOException e) {
            Log.e("TAG", "MainActivity: IOException", e);
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        return value;
    }

    /**
     * Stores val under "<project>_<form>_<key>" in default shared preferences; for example project
     * "Demo", form "Pole" and key "Height" give "Demo_Pole_Height". An open form is required.
     */
    public void saveLocalStorageValueForKey(String val, String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String projectName = prefs.getString("project", "");
        String formName = this.CurrentDataCollectionForm.FormName;
        String formAttrPair = projectName + "_" + formName + "_" + key;
        prefs.edit().putString(formAttrPair, val).commit();
    }

    /**
     * Reads "<project>_<form>_<attr>" and writes it into the page element named key; a missing
     * entry writes an empty value.
     */
    public void loadSavedValueToElement(final String attr, String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String projectName = prefs.getString("project", "");
        String formName = this.CurrentDataCollectionForm.FormName;
        String formAttrPair = projectName + "_" + formName + "_" + attr;
        String value = prefs.getString(formAttrPair, "");
        final String command = "SetValue('" + key + "','" +  GTI_Utilities.CleanString2(value) + "')";
        wvc.myWebView.evaluateJavascript(command, new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String s) {
                Log.e("GTViewer", "Command: " + command + " -- Result: " + s);
            }
        });
    }

    /**
     * Removes every preference whose key starts with "<project>_<form>", committing each removal
     * separately. The prefix has no trailing underscore, so clearing form "Pole" also clears keys
     * of a form named "PoleTop".
     */
    public void resetLocalStorageForForm(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String projectName = prefs.getString("project", "");
        Map<String,?> keys = prefs.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            if(entry.getKey().startsWith(projectName + "_" + CurrentDataCollectionForm.FormName)){
                prefs.edit().remove(entry.getKey()).commit();
            }

        }
    }

    /**
     * With an empty type the form is parked. Its link is stored for reopening, the map's Cancel
     * button is hidden and the current values are saved temporarily. The type "gps" and any other
     * value do nothing.
     */
    public void closeFormForMapInteraction(String type){
        if (type.equals("")){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String previousForm = this.previousURL;
            prefs.edit().putString("previousHTMLFormURL", previousForm).commit();
            // hide Cancel button
            GetMap.handler.sendEmptyMessage(MSG_HIDE_WV_CANCEL);
            //Save current values to ensure users data is retained when interacting with the map
            ProcessDataCollectionTempSave();
        } else if (type.equals("gps")){

        }
    }

    /**
     * Reads the form's values as ProcessDataCollectionSave does, but stores no record. "Saved"
     * attributes go to per-form storage, thumbnails are deleted and GPS updates stop. A DC_NEW
     * link carrying the form's key, name, category, offset, tap point and names is then rebuilt
     * and stored in "previousHTMLFormURL", replacing the link closeFormForMapInteraction stored.
     * Of the assembled record only recordKey is used afterwards.
     */
    private void ProcessDataCollectionTempSave(){
        GTViewer_DataCollection_Record Record = new GTViewer_DataCollection_Record();

        Record.recordKey = CurrentDataCollectionForm.ActiveKey;
        Record.recordAppName = CurrentDataCollectionForm.FormName;
        Record.recordFlag = (byte)CurrentDataCollectionForm.ActiveRecordFlag;
        Record.pnt = new LongPoint((CurrentDataCollectionForm.ActiveX), (CurrentDataCollectionForm.ActiveY));
        HashMap<String, String> Attributes = new HashMap<String,String>();
        LinkedList<String> computedAttrListToSave = new LinkedList<String>();

        for (int i = 0; i < CurrentDataCollectionForm.ActiveAttributeList.size(); i++){
            GTViewer_DataCollection_Attribute attr = CurrentDataCollectionForm.ActiveAttributeList.get(i);
            if (attr.attrType.compareToIgnoreCase("Feature") == 0){
                String newFeatureName = attr.defaultValue;
                Record.AddAttrValue(attr.recordAttr, newFeatureName);
                Log.e("GTViewer", "Feature - Attr: " + attr.attrId + "  Default Value: " + newFeatureName + "   ");
            } else if (attr.attrType.compareToIgnoreCase("Form") == 0){
                if (attr.attrId.compareToIgnoreCase("Location") == 0)
                    continue;
                Attributes.put(attr.attrId, attr.recordAttr);
                if (attr.defaultMode.equalsIgnoreCase("Saved"))
                    computedAttrListToSave.add(attr.recordAttr + "|" + attr.attrId);
            } else if (attr.attrType.compareToIgnoreCase("Image") == 0){
                if (DCImages.containsKey(attr.attrId)) {
                    Record.AddAttrValue(attr.recordAttr, DCImages.get(attr.attrId));
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc.getApplicationContext());
                    String projectName = prefs.getString("project", "");
                    File tempDir = wvc.getApplicationContext().getDir(projectName + "savedPhotos", Context.MODE_PRIVATE);
                    File tempFile = new File(tempDir, "/temp" + DCImages.get(attr.attrId) + ".jpg");
                    Log.e("GTViewer", "delete temp file on save: " + tempFile.getAbsolutePath());
                    if (tempFile.exists()){
                        boolean rem = tempFile.delete();
                        Log.e("GTViewer", "delete test: " + rem);
                    }
                }
            } else if (attr.attrType.compareToIgnoreCase("GPS") == 0){
                if (currentLocation != null){
                    Record.AddAttrValue("GPS_Lat", String.valueOf(currentLocation.getLatitude()));
                    Record.AddAttrValue("GPS_Lon", String.valueOf(currentLocation.getLongitude()));
                    if (mgr != null){
                        if (listenerCoarse != null) mgr.removeUpdates(listenerCoarse);
                        if (listenerFine != null) mgr.removeUpdates(listenerFine);
                    }
                }
            }
        }

        StringBuffer buffer = new StringBuffer();
        Set<Map.Entry<String, String>> entrySet = Attributes.entrySet();
        Iterator<Map.Entry<String, String>> it = entrySet.iterator();
        if (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            buffer.append(entry.getKey()).append("|").append(entry.getValue());
        }
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            buffer.append("*").append(entry.getKey()).append("|").append(entry.getValue());
        }
        final String command = "GetValues(\"" + buffer.toString() + "\")";
        Log.e("GTViewer", "Command: " + command);
        this.myWebView.evaluateJavascript(command, new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String s) {
                String p = parseJsonString(s);
                // Without a readable reply the link is not replaced and the activity stays open.
                if (p != null){
                    String[] attrs = p.split("\\*", -1);
                    for (int i = 0; i < attrs.length; i++){
                        attrs[i] = attrs[i].replace("<~ast~>", "*").replace("<~pipe~>", "|");
                        String[] tpl = attrs[i].split("\\|", -1);
                        for (int j = 0; j < computedAttrListToSave.size(); j++){

                            if (computedAttrListToSave.get(j).startsWith(tpl[1])){
                                String[] ttl = computedAttrListToSave.get(j).split("\\|");
                                saveLocalStorageValueForKey(tpl[0], ttl[1]);
                            }
                        }
                        Record.AddAttrValue(tpl[1], tpl[0]);
                    }
                    StringBuffer queryBuff = new StringBuffer();
                    // The rebuilt link's values are appended without URL encoding. ProcessHtmlForm
                    // reads it back with request type 4, and onPageFinished finds it after the
                    // next file page loads.
                    queryBuff.append("inapp://").append("DC_NEW");
                    queryBuff.append("?key=").append(Record.recordKey);
                    queryBuff.append("&Form=").append(CurrentDataCollectionForm.FormName);
                    queryBuff.append("&catId=").append(CurrentDataCollectionForm.ActiveCatId);
                    queryBuff.append("&offset=").append(CurrentDataCollectionForm.ActiveOffset);
                    queryBuff.append("&x=").append(CurrentDataCollectionForm.ActiveX);
                    queryBuff.append("&y=").append(CurrentDataCollectionForm.ActiveY);
                    queryBuff.append("&filterName=").append(CurrentDataCollectionForm.ActiveFilterName);
                    queryBuff.append("&featureName=").append(CurrentDataCollectionForm.ActiveFeatureName);
                    queryBuff.append("&recFlag=").append(CurrentDataCollectionForm.ActiveRecordFlag);
                    queryBuff.append("&recFlagName=").append(CurrentDataCollectionForm.ActiveRecordFlagName);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wvc);
                    prefs.edit().putString("previousHTMLFormURL", queryBuff.toString()).commit();
                    GetMap.featureVisible = false;
                    wvc.finish();
                }
            }});

    }

    public void getMapImage(){

    }

    /**
     * Closes the newest instance through the static reference.
     */
    public static void resizeWindow(){
        wvc.finish();
    }

}
