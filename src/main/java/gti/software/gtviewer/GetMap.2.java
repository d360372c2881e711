package gti.software.gtviewer;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map screen activity. Nearly all state is held in static fields, so it outlives one instance and
 * is shared with the next; gm always points at the most recently created instance.
 */
public class GetMap extends AppCompatActivity {
    private static GetMap gm;
    private static LinearLayout attrInfoLayout;
    public static PopupWindow attrInfoPopUp;
    private static WebView wv;
    private static String current_preset = "";
    public static boolean wantLocation = false;
    public static boolean showGPSIndicator = false;
    public static boolean firstMapLoad = true;

    private static MyAbsoluteLayout redlineLayout = null;

    /* Dialogs used for error checking */
    static Toast toastGetAttr;
    static Toast toastNoRecords;
    static Toast toastNetwork;

    private static RelativeLayout fl;
    private static CoordinatorLayout mapViewLL;
    private static DrawerLayout mDrawerLayout;
    private static ExpandableListView mDrawerList;
    private static ActionBarDrawerToggle mDrawerToggle;
    private static FusedLocationProviderClient mFusedLocationClient;
    private static GTViewer gtviewer;
    private static String server, project, deviceID;

    static MapDrawableImageView mapdiv;
    static int screen_width, screen_height;

    static Matrix matrix = new Matrix();
    static Matrix savedMatrix = new Matrix();

    private static DrawMapImage drawMapTask = null;
    private static boolean imageDrawCancelled = false;
    
    public void onCreate( Bundle icicle) {
        super.onCreate( icicle);

        // Set first, because the preferences, toasts, popup and WebView below all use gm as their
        // context.
        gm = this;
        gtviewer = (GTViewer)getApplicationContext();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(gm);
        Log.e("GTViewer", "GetMap onCreate");

        // Application data can be gone while the activity is recreated, so the project is reloaded
        // before any GTVView or GTVData field is read.
        if(gtviewer.GTVData == null || gtviewer.GTVView == null){
            Log.e("GTViewer", "reload project");
            ReloadProject();
        }

        toastNoRecords = Toast.makeText(gm, getResources().getString(R.string.no_records), Toast.LENGTH_SHORT);
        toastGetAttr = Toast.makeText(gm, getResources().getString(R.string.getting_attr_info), Toast.LENGTH_SHORT);
        toastNetwork = Toast.makeText(gm, getResources().getString(R.string.network_not_ready), Toast.LENGTH_LONG);

        SharedPreferences.Editor editor = preferences.edit();
        server = gtviewer.Settings.Server;
        project = preferences.getString("project", "no project");

        String preset = preferences.getString(project + " preset", "none");
        deviceID = gtviewer.Settings.DeviceID;
        // Static fields keep the values of a previous instance, so the per-map flags are reset
        // here on every create.
        mapdiv = null;
        showGPSIndicator = false;
        imageDrawCancelled = false;
        // A project with no stored preset gets "none", the same default used for the lookup.
        if(!preset.equals("none"))
            current_preset = preset;
        else
            current_preset = "none";
        attrInfoPopUp = new PopupWindow(gm);
        wv = new WebView(gm);
        attrInfoLayout = new LinearLayout(gm);
        attrInfoLayout.setOrientation(LinearLayout.VERTICAL);
        attrInfoLayout.addView(wv);
        attrInfoPopUp.setContentView(attrInfoLayout);

        // When there is no view, the screen size keeps its previous static value or the one
        // restored from saved state.
        if(gtviewer.GTVView != null)
        {
            screen_width = gtviewer.GTVView.ViewPixelWidth;
            screen_height = gtviewer.GTVView.ViewPixelHeight;
        }

        matrix.preScale((float)1.0, (float)1.0);
        savedMatrix.preScale((float)1.0, (float)1.0);

        setContentView(R.layout.map);
        
        // "location" is a one-shot flag. It is removed as soon as it is read, so the GPS indicator
        // is turned on for this create only.
        if(preferences.getBoolean("location", false)) {
            showGPSIndicator = true;
            editor.remove("location");
            editor.commit();
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        createLocationCallback();

        fl = findViewById(R.id.fl);
        mapViewLL = findViewById(R.id.mapView);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);

        //set up the navigation view and load its items
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        loadMenuItems();

        ExpandableListAdapter adapter = new ExpandableListAdapter(this, listDataHeader, listDataChild, mDrawerList);

        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                List<String> headerItem = listDataChild.get(listDataHeader.get(groupPosition));

                // Commands are ignored while there is no map view or it is still updating, but the
                // drawer still closes.
                if (mapdiv != null && !mapdiv.updating) {
                    // Any active measurement is finished before a command runs.
                    if(mapdiv.measuring){
                        FinishMeasuring();
                    }

                    String command = headerItem.get(childPosition);

                    // Redlining ends for every command except redline itself, which toggles the
                    // mode below.
                    if(redlineLayout != null && !command.equals(getResources().getString(R.string.menu_redline))){
                        FinishRedlining();
                    }

                    if (command.equals(getResources().getString(R.string.menu_display_man))) {
                        Intent displayManager = new Intent(getApplicationContext(), GTViewer_DisplayManager.class);

                        // Tablets get the "popup" extra; phones open the display manager without
                        // it.
                        if(gtviewer.isTablet())
                        {
                            displayManager.putExtra("popup", true);
                        }
                        startActivity(displayManager);
                    }
                    else if (command.equals(getResources().getString(R.string.menu_add_fav))) {
                        addFavorite();
                    }
                    else if(command.equals(getResources().getString(R.string.menu_refresh))){
                        handler.sendEmptyMessage(22);
                        gtviewer.GTVView.ClearHighlight();
                        gtviewer.GTVView.ClearWebAppHighlight();
                        gtviewer.GTVView.EmphasizeSessionGraphicsActive = false;
                        handler.sendEmptyMessage(35);
                    }
                    else if(command.equals(getResources().getString(R.string.menu_emphasize))){
                        if(gtviewer.GTVView.EmphasizeSessionGraphicsActive)
                            gtviewer.GTVView.EmphasizeSessionGraphicsActive = false;
                        else
                            gtviewer.GTVView.EmphasizeSessionGraphicsActive = true;

                        // The redraw message is sent 300 ms later instead of at once.
                        handler.sendEmptyMessageDelayed(35, 300);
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
                        // Raster sources are tried in a fixed order: GTWeb, then Bing, then Google
                        // Maps. If none is available, nothing happens.
                        if (gtviewer.GTVData.IsGTWebRasterAvailable()) {
                            handler.sendEmptyMessage(22);
                            handler.sendEmptyMessage(30);
                        }else if (gtviewer.GTVData.IsBingRasterAvailable()) {
                            handler.sendEmptyMessage(29);
                        }else if(gtviewer.GTVData.IsGoogleMapsRasterAvailable()) {
                            handler.sendEmptyMessage(39);
                        }
                    }
                    else if (command.equals(getResources().getString(R.string.menu_man_raster))) {
                        Intent rasterManager = new Intent(getApplicationContext(), RasterManager.class);
                        startActivity(rasterManager);
                    }else if (command.equals(getResources().getString(R.string.menu_email_map))) {
                        handler.sendEmptyMessage(40);
                    }else if (command.equals(getResources().getString(R.string.menu_save_image))) {
                        requestSaveMapImagePermission();
                    }else if (command.equals(gm.getResources().getString(R.string.menu_preset))) {
                        openPresets(gm);
                    }
                }
                mDrawerLayout.closeDrawers();
                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                List<String> headerItem = listDataChild.get(listDataHeader.get(groupPosition));

                // Only groups 0, 1 and 3 have child lists. Every other header has no entry in
                // listDataChild and acts as a command itself.
                if (headerItem == null) { //no sub-items so this header was clicked
                    if (mapdiv != null && !mapdiv.updating) {
                        if(mapdiv.measuring)
                        {
                            FinishMeasuring();
                        }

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
                    // This runs before the list toggles the group, so an expanded group is about
                    // to collapse and gets the right arrow, and the reverse.
                    ImageView expandIcon = v.findViewById(R.id.expandable_icon);

                    if(parent.isGroupExpanded(groupPosition))
                        expandIcon.setImageResource(R.drawable.ic_keyboard_arrow_right_24dp);
                    else
                        expandIcon.setImageResource(R.drawable.ic_keyboard_arrow_down_24dp);
                }

                // Returning false lets the list do its own expand and collapse.
                return false;
            }
        });

        Toolbar bar = findViewById(R.id.map_actionBar);
        setSupportActionBar(bar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,  bar, R.string.drawer_open, R.string.drawer_close){
            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);

                // Opening the drawer stops location updates while they are wanted and hides the
                // attribute popup, so neither stays over the menu.
                if(wantLocation)
                    stopLocationUpdates(false);

                if(attrInfoPopUp.isShowing())
                    attrInfoPopUp.dismiss();
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        // Puts the toolbar's drawer icon in step with the drawer's current open or closed state.
        mDrawerToggle.syncState();
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        setupActionBarButtons();
    }

    /**
     * Size, location wish and detail-view state survive recreation. The detail flag is handed on
     * through preferences, because the first-focus step reads it from there.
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
        super.onRestoreInstanceState(savedInstanceState);

        // Missing keys read as 0 and false.
        screen_width = savedInstanceState.getInt("screenWidth");
        screen_height = savedInstanceState.getInt("screenHeight");
        wantLocation = savedInstanceState.getBoolean("location");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm);
        boolean isDetailView = savedInstanceState.getBoolean("isDetailView");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isDetailView", isDetailView);
        // commit writes synchronously, so the value is already stored when onWindowFocusChanged
        // reads it.
        editor.commit();
    }

    public void onDestroy () {
        super.onDestroy();
        Log.e("GTViewer", "onDestroy");

        // Pending handler messages are dropped so none of them runs against a destroyed instance.
        handler.removeCallbacksAndMessages( null );

        // Reset so the next instance loads its map on its first focus.
        firstMapLoad = true;
        // Only a running draw task is cancelled; a pending or finished one is left as it is.
        if (drawMapTask != null && drawMapTask.getStatus() == AsyncTask.Status.RUNNING){
            drawMapTask.cancel(true);
        }
    }

    /**
     * The first map load waits for window focus, when the layout has its size. It then runs once
     * per instance, until onDestroy sets firstMapLoad back to true.
     */
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && firstMapLoad) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm);
            boolean isDetailView = prefs.getBoolean("isDetailView", false);
            SharedPreferences.Editor editor = prefs.edit();
            // The detail-view flag is used once and removed, so a later fresh start reads the
            // default false.
            editor.remove("isDetailView");
            editor.apply();

            gtviewer.GTVView.AddInfoToViewHistory(isDetailView);
            firstMapLoad = false;
            Log.e("GTViewer", "onWindowFocusChanged");
            handler.sendEmptyMessage(2);
        }
    }

    List<ExpandedMenuModel> listDataHeader;
    HashMap<ExpandedMenuModel, List<String>> listDataChild;

    /**
     * Builds the drawer menu. Header order sets the group positions the click listeners index by,
     * and the child lists are attached by position 0, 1 and 3. Reordering headers means updating
     * those indices.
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

        listDataChild.put(listDataHeader.get(0), item1subItems);

        List<String> item2subItems = new ArrayList<>();
        item2subItems.add( getResources().getString(R.string.menu_tog_raster));
        item2subItems.add( getResources().getString(R.string.menu_dload_raster));
        item2subItems.add( getResources().getString(R.string.menu_man_raster));

        listDataChild.put(listDataHeader.get(1), item2subItems);

        List<String> item4subItems = new ArrayList<>();
        item4subItems.add( getResources().getString(R.string.menu_email_map));
        item4subItems.add( getResources().getString(R.string.menu_save_image));

        listDataChild.put(listDataHeader.get(3), item4subItems);
    }

    /**
     * Selecting a navigation item only checks it and closes the drawer. Returning true shows the
     * item as selected.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                (MenuItem menuItem) -> {
                    menuItem.setChecked(true);
                    mDrawerLayout.closeDrawers();
                    return true;
                });
    }
}
