/*
 * Builds a menu of actions and shows it as a list of cards: fixed entries (show map, locate
 * current position, favorites, locate by X/Y) followed by the names of the app's stored queries.
 * Tapping a card runs one action: opening GetMap through the static handler, doing a location
 * lookup, or starting GetFavorites, LocateXY or GetPrompts. The activity, the list, the tap guard
 * and the location objects are held in static fields, so the nested fragment, adapter and handler
 * reach the most recently created instance through gq. A location lookup runs
 * requestLocationPermissions, then getCurrentLocation (last known fix, or a settings check
 * followed by live updates), then locationReceived, which centres the view and opens the map. When
 * started with the "popup" extra, the activity sizes itself as a bottom-left window and closes on
 * touches outside it.
 */
package gti.software.gtviewer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class GetQueries extends AppCompatActivity {
    /**
     * Also used as the request code for LocateXY and GetPrompts, so results from those children
     * pass through the settings branch of onActivityResult too.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    private static final int MSG_SHOW_MAP = 1;
    /**
     * Receives MSG_SHOW_MAP from a card tap; it works through the static gq, so it acts on
     * whichever instance was created last.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Thread showMap;
            // A thread object is built for every message, but it is started only for MSG_SHOW_MAP;
            // other message codes leave it unused.
            showMap = new Thread(new Runnable() {
                public void run() {
                    GTViewer a = (GTViewer) gq.getApplicationContext();

                    // GetMap opens only when the app holds a view; otherwise the tap ends here and
                    // isLoading stays set until the next onResume.
                    if (a.GTVView != null) {
                        a.GTVView.ClearHighlight();
                        Intent intent = new Intent(gq.getApplicationContext(), GetMap.class);
                        gq.startActivity(intent);
                    }
                }
            });
            switch (msg.what) {
                case MSG_SHOW_MAP:
                    showMap.start();
                    break;
            }
        }
    };

    // instance variables
    private boolean isPopup = false;
    /**
     * Set in onCreate; the static adapter, view holder, handler and finishFromOrientationChange
     * all reach the activity through this reference.
     */
    private static GetQueries gq;
    private static QueryAdapter myAdapter = null;
    private static RecyclerView mRecyclerView;
    /**
     * Backing list for every QueryAdapter; it is cleared and refilled in place rather than
     * replaced, so an adapter built earlier still sees the current entries.
     */
    private static List<String> queries = new ArrayList<String>();
    /**
     * Lets the first onResume after onCreate skip rebuilding the list, since onCreate has just
     * filled it.
     */
    private boolean isNew = true;
    /**
     * Tap guard: set when a card is handled and cleared on resume or on a lookup failure, so extra
     * taps while an action is starting are ignored.
     */
    private static boolean isLoading = false;
    /**
     * Created anew by each lookup and set to null once updates are removed; the listeners test it
     * for null before using it.
     */
    private static FusedLocationProviderClient mFusedLocationClient;
    private static final int REQUEST_CODE_LOCATION = 125;
    private static LocationCallback mLocationCallback;
    /**
     * Non-cancelable progress dialog shown during a lookup; onActivityResult treats "still
     * showing" as "a lookup is pending".
     */
    private static ProgressDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getResources().getString(R.string.loading_map) + "...");
        mDialog.setCancelable(false);
        gq = this;

        Intent intent = getIntent();
        // Read before the layout is set because it decides both which entries are listed and how
        // the window is sized.
        isPopup = intent.getBooleanExtra("popup", false);

        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.queries);

        // The default "none" means no project description is stored, and the toolbar keeps its
        // layout title.
        String projName = prefs.getString("projectDesc", "none");
        Toolbar toolbar = findViewById(R.id.queries_toolbar);
        if (!projName.equals("none")) {
            toolbar.setTitle(getResources().getString(R.string.menu_query) +
                    " - " + projName);
        }
        setActionBar(toolbar);

        GTViewer a = (GTViewer) getApplicationContext();
        // The list is static and may still hold the entries of an earlier instance.
        if (!queries.isEmpty())
            queries.clear();

        if (a.GTVData != null) {
            List<GTViewer_Query> quickQueries = a.GTVData.QueryMgr.QueryList;

            // In a pop-up the list starts with the locate-X/Y entry; otherwise it starts with show
            // map, which the tap handler relies on to tell the two modes apart.
            if (!isPopup) {
                // we don't need to populate the show_map/locate_loc if we are a pop-up
                queries.add(getResources().getString(R.string.show_map));
                // The locate-current-position entry appears only when a valid coordinate system is
                // loaded.
                if (a.GTVData.CoordSys != null && a.GTVData.CoordSys.IsValid)
                    queries.add(getResources().getString(R.string.menu_loc));
                queries.add(getResources().getString(R.string.menu_favs));
            }

            queries.add(getResources().getString(R.string.locate_xy));
            // The match ignores case, so of two queries named "Parcels" and "Valves <HIDDEN>",
            // only "Parcels" is listed.
            for (int i = 0; i < quickQueries.size(); i++) {
                String name = quickQueries.get(i).Name;
                if (!name.toLowerCase().endsWith("<hidden>")) {
                    queries.add(quickQueries.get(i).Name);
                }
            }//end loop
        }

        // On recreation the fragment manager restores the existing fragment; adding another would
        // put a second list in queryLL.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.queryLL, new MyFragment()).commit();
        }

        // These starting values are overwritten in the pop-up branch and unused otherwise.
        int height = 1;
        int width = 1;
        if (isPopup) {
            // Pop-up sizing reads a.GTVView without a null check, so pop-up mode requires the app
            // to hold a view. For a 1200 x 1920 view the window is 900 pixels high (75%) and 960
            // wide (half).
            if (a.GTVView.ViewPixelHeight < a.GTVView.ViewPixelWidth) {
                height = (int) ((double) a.GTVView.ViewPixelHeight * 0.75);
                width = a.GTVView.ViewPixelWidth / 2;
            } else {
                height = (int) ((double) a.GTVView.ViewPixelHeight * 0.75);
                width = a.GTVView.ViewPixelWidth / 2;
            }
            Log.e("GTVIewer", "height: " + a.GTVView.ViewPixelHeight + " width: " + a.GTVView.ViewPixelWidth);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.height = height;
            params.width = width;
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            // The dim flag is set with an amount of 0, so the screen behind the pop-up is not
            // darkened.
            params.dimAmount = 0F;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setAttributes(params);

        } else {
            // Outside pop-up mode the window fills the screen.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            getWindow().setAttributes(params);
        }
    }//end onCreate

    @Override
    public void onResume() {
        super.onResume();
        Log.e("GTViewer", "queries onREsume");
        // Reset on every resume so the cards respond again after a child activity returns or a
        // lookup is abandoned.
        isLoading = false;

        if (isNew)
            isNew = false;
        else {
            GTViewer a = (GTViewer) getApplicationContext();

            if (!queries.isEmpty())
                queries.clear();

            if (a.GTVData != null) {
                List<GTViewer_Query> quickQueries = a.GTVData.QueryMgr.QueryList;
                if (!isPopup) {
                    // we don't need to populate this if we are a pop-up
                    queries.add(getResources().getString(R.string.show_map));
                    if (a.GTVData.CoordSys != null && a.GTVData.CoordSys.IsValid)
                        queries.add(getResources().getString(R.string.menu_loc));
                    queries.add(getResources().getString(R.string.menu_favs));
                }

                queries.add(getResources().getString(R.string.locate_xy));

                for (int i = 0; i < quickQueries.size(); i++) {
                    String name = quickQueries.get(i).Name;
                    if (!name.toLowerCase().endsWith("<hidden>")) {
                        queries.add(quickQueries.get(i).Name);
                    }
                }//end loop
            }
            // The adapter must be told about the in-place change; the view can be null if the
            // fragment has not created its view yet.
            RecyclerView rv = findViewById(R.id.rv_recycler_view);
            if (rv != null && rv.getAdapter() != null)
                rv.getAdapter().notifyDataSetChanged();
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In pop-up mode, a touch outside the window's hit rectangle closes the activity. The
        // popup extra and GetMap.fromPopup are cleared before it finishes, and the event is still
        // passed on.
        if (isPopup) {
            // closes dialog when clicking outside the dialog
            Rect dialogBounds = new Rect();
            getWindow().getDecorView().getHitRect(dialogBounds);
            if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
                getIntent().removeExtra("popup");
                GetMap.fromPopup = false;
                finish();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hosts the list: it inflates the RecyclerView, wraps the shared static list in a new
     * QueryAdapter, and stores the view in mRecyclerView so the view holder can look up tapped
     * positions.
     */
    public static class MyFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            //observe that we are using fragment -- so we also use getActivity()
            View view = inflater.inflate(R.layout.fragment_blank, container, false);

            mRecyclerView = view.findViewById(R.id.rv_recycler_view);
            // Changes to the entries never change the RecyclerView's own size, so layout passes
            // can skip measuring it.
            mRecyclerView.setHasFixedSize(true);

            // A new adapter is made for each view creation, but each one wraps the same static
            // list.
            QueryAdapter adapter = new QueryAdapter(queries);
            // Set adapter to the RecyclerView
            mRecyclerView.setAdapter(adapter);

            LinearLayoutManager horizontalLayout = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(horizontalLayout);

            return view;
        }//end onCreateView
    }//end class

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);

        // If we are a pop-up and GetPrompts gave us the OK to finish, we finish
        if (isPopup && resultCode == RESULT_OK && data.getBooleanExtra("finish", false)) {
            // A pop-up finishes when its child returns OK with "finish" set, and it passes the
            // same "finish" flag back to its own caller. The data intent is read only in this
            // case.
            Log.e("GTViewer", "activity result test");
            Intent returnIntent = new Intent();
            returnIntent.putExtra("finish", true);
            setResult(RESULT_OK, returnIntent);
            getIntent().removeExtra("popup");
            GetMap.fromPopup = false;
            finish();
        }

        // This check is separate from the one above. An OK result from LocateXY or GetPrompts also
        // lands here, but it restarts the lookup only while the progress dialog is showing.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == RESULT_OK) {
                Log.i("GTViewer", "User agreed to make required location changes");
                // After the user accepts the settings dialog, the lookup runs again from the start
                // with a new client and callback.
                if (mDialog != null && mDialog.isShowing())
                    getCurrentLocation();
            } else if (resultCode == RESULT_CANCELED) {
                Log.i("GTViewer", "User chose not to make required location changes");
                if(mFusedLocationClient != null)
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                // With the client set to null, the last-location listener will not start a
                // settings check, and the callback skips removeLocationUpdates.
                mFusedLocationClient = null;
                if (mDialog != null)
                    mDialog.hide();
            }
        }
    }//end onActivityResult


    /**
     * Shows each string as a card. It keeps the given list by reference, so changes to queries
     * appear after a notify.
     */
    public static class QueryAdapter extends RecyclerView.Adapter<QueryAdapter.QueryViewHolder> {
        private List<String> mDataset;
        // Constructor
        public QueryAdapter(List<String> myDataset) {
            mDataset = myDataset;
        }// end adapter constructor

        // Create new views (invoked by the layout manager)
        @Override
        public QueryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_item, parent, false);

            return new QueryViewHolder(view);
        }//end onCreateViewHolder

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(QueryViewHolder holder, int position) {
            // The card text is the entry itself; the tap handler later compares this same text to
            // decide the action.
            holder.mTextView.setText(mDataset.get(position));
        }//end onBindViewHolder

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Follows the live size of the shared list.
            return mDataset.size();
        }//end

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public static class QueryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public CardView mCardView;
            public TextView mTextView;

            /**
             * The whole card view is clickable, and the holder is its own click listener.
             */
            public QueryViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                mCardView = itemView.findViewById(R.id.card_view);
                mTextView = itemView.findViewById(R.id.tv_text);
            }//end QueryViewHolder constructor

            public void onClick(View v) {
                Log.e("GTViewer", "isLoading: " + isLoading);
                // While a previous tap is still being handled, further taps are ignored.
                if (!isLoading) {
                    isLoading = true;

                    // The position comes from the static RecyclerView, which is the one most
                    // recently created by MyFragment.
                    int position = mRecyclerView.getChildLayoutPosition(v);
                    // Non-pop-up lists start with the show-map entry and pop-up lists do not, so
                    // the first entry resets isPopup. The value is then passed on to LocateXY and
                    // GetPrompts.
                    if (queries.get(0).equals(gq.getResources().getString(R.string.show_map)))
                        gq.isPopup = false;
                    else
                        gq.isPopup = true;

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gq);
                    SharedPreferences.Editor editor = prefs.edit();
                    GTViewer a = (GTViewer) gq.getApplicationContext();

                    // Branches compare the tapped text with resource strings, so a user query
                    // whose name equals one of these strings takes that branch. Every branch
                    // except locate-position clears the "location" preference, which only
                    // locationReceived sets.
                    if (queries.get(position).equals(gq.getResources().getString(R.string.show_map))) {
                        // Show Map
                        editor.remove("location");
                        editor.commit();
                        // The map is opened through the handler; isLoading stays set until the
                        // next onResume.
                        handler.sendEmptyMessage(MSG_SHOW_MAP);

                    } else if (queries.get(position).equals(gq.getResources().getString(R.string.menu_loc))) {
                        // Locate if we are in fact valid
                        if (a.GTVData.IsCoordSysAvailable()) {
                            // Check our location permissions - if that works, request the location
                            gq.requestLocationPermissions();
                        } else {
                            // Clears isLoading because no lookup will start.
                            gq.errorAlert(gq.getResources().getString(R.string.unsupported_loc));
                            isLoading = false;
                        }
                    } else if (queries.get(position).equals(gq.getResources().getString(R.string.menu_favs))) {
                        // Favorites
                        Intent intent = new Intent(v.getContext(), GetFavorites.class);
                        intent.putExtra("popup", false);
                        editor.remove("location");
                        editor.commit();
                        gq.startActivity(intent);

                    } else if (queries.get(position).equals(gq.getResources().getString(R.string.locate_xy))) {
                        // Locate XY
                        Intent intent = new Intent(v.getContext(), LocateXY.class);
                        intent.putExtra("popup", gq.isPopup);
                        editor.remove("location");
                        editor.commit();
                        // Started for a result so the child can tell this activity
                        // whether it needs to be dismissed; the answer comes back to
                        // onActivityResult via the Intent data object
                        gq.startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
                    } else { // it must be the user queries
                        // Go to first found query by name
                        editor.remove("location");
                        editor.commit();
                        // With no data loaded, the tap does nothing further and isLoading stays
                        // set until the next onResume. The query matching the name is stored on
                        // the application object before GetPrompts starts.
                        if (a.GTVData != null) {
                            a.GTVQuery = a.GTVData.QueryMgr.GetQueryByName(queries.get(position));
                            Intent intent = new Intent(v.getContext(), GetPrompts.class);
                            intent.putExtra("popup", gq.isPopup);
                            gq.startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
                        }
                    }
                }
            }
        }//end class
    }//end adapter class

    /**
     * Shows a single-button alert; the button's listener does nothing, so pressing it only closes
     * the dialog.
     */
    public void errorAlert(String errorString)
    {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("GTViewer");

        alert.setMessage(errorString);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }});
        alert.show();
    }//end

    /**
     * From Android M onward, both fine and coarse location must be granted at runtime; below M
     * they are granted at install, so the lookup starts at once.
     */
    private void requestLocationPermissions() {
        // check for permissions
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasPhonePermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                int hasPhonePermission2 = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (hasPhonePermission != PackageManager.PERMISSION_GRANTED || hasPhonePermission2 != PackageManager.PERMISSION_GRANTED) {
                    // The answer arrives in onRequestPermissionsResult under
                    // REQUEST_CODE_LOCATION.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
                } else // if permission have already granted then call following method
                    getCurrentLocation();
            } else // if phone's version less then M then call following method
                getCurrentLocation();
    }// end requestLocationPermissions


    /**
     * Creates the callback first so it exists before any requestLocationUpdates call, then shows
     * the progress dialog and asks for the last known location.
     */
    public void getCurrentLocation() {
        createLocationCallback();
        try {
            if (mDialog != null) {
                mDialog.show();
            }

            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                // A cached fix is used directly, with no settings check or live
                                // updates.
                                locationReceived(location);
                            } else if (mFusedLocationClient != null){
                                // With no cached fix, a high-accuracy request is built with a
                                // 10-second interval (7-second fastest), and the device settings
                                // are checked against it before updates start.
                                LocationRequest mLocationRequest = new LocationRequest();
                                mLocationRequest.setInterval(10000);
                                mLocationRequest.setFastestInterval(7000);
                                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                                        .addLocationRequest(mLocationRequest);

                                SettingsClient client = LocationServices.getSettingsClient(gq);
                                Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
                                task.addOnSuccessListener(gq, response -> {
                                    // The listener is registered with the activity, so it runs on
                                    // the main thread and updates are delivered on the main
                                    // looper.
                                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());

                                });
                                task.addOnFailureListener(gq, e -> {
                                    if (e instanceof ResolvableApiException) {
                                        //Location settings might not be satisfied, but this can be fixed by showing the user a dialog.

                                        try {
                                            // Show the popup to let the user allow app to change settings.
                                            ResolvableApiException resolvable = (ResolvableApiException) e;
                                            // The user's answer returns to onActivityResult with
                                            // REQUEST_CHECK_SETTINGS, which retries or cancels the
                                            // lookup.
                                            resolvable.startResolutionForResult(GetQueries.this, REQUEST_CHECK_SETTINGS);
                                        } catch (IntentSender.SendIntentException sendEx) {
                                            if (mDialog != null)
                                                mDialog.hide();
                                            isLoading = false;
                                            errorAlert(getResources().getString(R.string.verify_gps));
                                        }
                                    } else {
                                        if (mDialog != null)
                                            mDialog.hide();
                                        isLoading = false;
                                        // Unresolvable settings failures end the lookup: the
                                        // dialog is hidden and taps are allowed again.
                                        errorAlert(getResources().getString(R.string.verify_gps));
                                    }
                                });
                            } else {
                                Log.e("GTViewer", "mgr is null");
                            }
                        }
                    });

        } catch (SecurityException sex) {
            // Raised when location permission is missing at the time of the call.
            gq.errorAlert(getResources().getString(R.string.verify_gps));
            Log.e("GTViewer", "security exception: " + sex.getLocalizedMessage());
        } catch (Exception ex) {
            gq.errorAlert(ex.getLocalizedMessage());
            Log.e("GTViewer", "exception: " + ex.getLocalizedMessage());
        }
    }// end getCurrentLocation()

    /**
     * Uses a fix from either the cached or the live path. It converts latitude and longitude to
     * X/Y through the coordinate system, then to system coordinates, centres the view at the
     * default zoom and opens GetMap. On success isLoading stays set until the next onResume.
     */
    public void locationReceived(Location l) {
        GTViewer a = (GTViewer) getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gq);
        SharedPreferences.Editor editor = prefs.edit();

        if (mDialog != null)
            mDialog.hide();

        // Reads a.GTVData without a null check; fixes outside the data's GPS range end the lookup
        // with an alert.
        if (!a.GTVData.DoesGpsRangeContainLocation(l)) {
            gq.errorAlert(getResources().getString(R.string.gps_out_of_range));
            isLoading = false;
        } else {
            DoublePoint xyPt = a.GTVData.CoordSys.FromLatLon(l.getLatitude(), l.getLongitude());
            if (xyPt != null) {
                // we need to go from x,y to the coordinate system - this may be the same, depending on your implementation,
                // but you cannot assume this in the general case
                DoublePoint newPt = a.GTVData.ComputeSystemCoordinateFromXY(xyPt.X, xyPt.Y);

                Log.e("newPt", "x: " + newPt.X + " Y: " + newPt.Y);

                DoublePoint pt = newPt;
                a.GTVView.SetViewPosition(pt, a.GTVData.DefaultZoomLevel);
                a.GTVView.ClearHighlight();
                a.ClearViewInfo();
                // Set only here, so GetMap can tell this arrival from the other entries, which
                // clear the flag.
                editor.putBoolean("location", true);
                editor.commit();

                Intent intent = new Intent(gq, GetMap.class);
                startActivity(intent);
            } else {
                // A fix the coordinate system cannot convert ends the lookup without an alert.
                isLoading = false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes go to the default handling.
        if(requestCode != REQUEST_CODE_LOCATION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        //
        // If request is cancelled, the result arrays are empty
        //
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted, request the location
            getCurrentLocation();
        }
        else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
            errorAlert(getResources().getString(R.string.error_loc));
        }
    }// END onRequestPermissionsResult

    /**
     * Static so callers without a reference can close the most recently created instance through
     * gq.
     */
    public static void finishFromOrientationChange()
    {
        gq.finish();
    }

    private void createLocationCallback() {
        // A new callback is made for each lookup. The first result carrying a location stops
        // updates and nulls the client, so only one fix is used; results without a location are
        // ignored and updates continue.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (locationResult.getLastLocation() != null) {
                    if (mFusedLocationClient != null) {
                        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                        mFusedLocationClient = null;
                    }
                    locationReceived(locationResult.getLastLocation());
                }// end
            }
        };
    }
}// end GetQueries class
