/*
 * Lists the saved favorite map views, lets the user rename, remove or reload them, and applies a
 * tapped favorite to the shared map view. The activity stores itself in the static getFavs and its
 * row names in the static favoritesDisplay, so the static handler, the list fragment, the adapter
 * and its view holders all reach the same instance and list. A tap records the row in
 * selectedPosition and posts MSG_SHOW_PROGRESS. The handler then shows a progress dialog and
 * starts a worker thread that moves the view, then starts GetMap or, in popup mode, posts a reload
 * code to GetMap.handler. Each change to the favorites is written back through saveFavorites as a
 * string set in the default shared preferences.
 */
package gti.software.gtviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs full screen or, with the "popup" intent extra, as a small bottom-left window that closes on
 * an outside touch; popup mode is also kept under the "favsPopup" preference because the worker
 * thread reads preferences, not the intent.
 */
public class GetFavorites extends FragmentActivity {

    /**
     * Message codes for the static handler: show the dialog and start applying the favorite, close
     * the dialog, and forward a detail or plain reload to GetMap.
     */
    private static final int MSG_SHOW_PROGRESS = 1;
    private static final int MSG_CLOSE_PROGRESS = 2;
    private static final int MSG_DETAIL = 3;
    private static final int MSG_NO_DETAIL = 4;

    /**
     * Current activity instance, set in onCreate and onResume; the handler, fragment, adapter,
     * view holders and errorPopUp all reach the activity through it.
     */
    private static GetFavorites getFavs;
    /**
     * Row names in the same order as the favorite manager's list, so a row index doubles as the
     * manager position used by remove and rename; with no favorites it holds one placeholder
     * string instead.
     */
    private static List<String> favoritesDisplay = new ArrayList<String>();
    /**
     * Set when the fragment view is created; the view holder uses it to turn a tapped card into a
     * layout position.
     */
    private static RecyclerView mRecyclerView;
    private FavsAdapter myAdapter;

    private String tempFavorites;
    /**
     * True while favoritesDisplay holds only the placeholder; rename, remove and remove-all check
     * it so the placeholder row is not passed to the manager.
     */
    private boolean empty;
    private boolean isPopup = false;
    /**
     * Static so both the worker thread's close request and onResume can reach the dialog shown
     * while a favorite is applied.
     */
    private static ProgressDialog mDialog;
    /**
     * Codes sent to GetMap.handler after a favorite is applied in popup mode: this one for a plain
     * reload, MSG_RELOAD_MAP_FOR_DETAIL_LINK when the favorite has a nonzero detail flag.
     */
    protected static final int MSG_RELOAD_MAP_WITH_HISTORY_FLAG = 35;
    protected static final int MSG_RELOAD_MAP_FOR_DETAIL_LINK = 41;


    private static int selectedPosition; // static so the message handler can use it


    /**
     * A new worker thread is built for every message but started only in the MSG_SHOW_PROGRESS
     * case, so the other three cases just close the dialog or forward a code to GetMap.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Applies the selected favorite off the UI thread while the progress dialog is shown
                    GTViewer GTVGlobals;
                    GTVGlobals = (GTViewer) getFavs.getApplicationContext();
                    GTVGlobals.ClearViewInfo();
                    GTVGlobals.GTVView.ClearHighlight();
                    // The favorite is found by its displayed name, so names must stay unique;
                    // editFavorite rejects a name that matches another one without regard to case.
                    GTViewer_Favorite selectedFavorite = GTVGlobals.GTVData.FavoriteMgr.GetFavoriteByName(favoritesDisplay.get(selectedPosition));

                    double X = selectedFavorite.X;
                    double Y = selectedFavorite.Y;
                    double xZoom = selectedFavorite.ZoomLevel;
                    String displayPreset = selectedFavorite.DisplayPreset; // name of display preset

                    try {
                        GTViewer_Preset temp_preset;
                        temp_preset = GTVGlobals.GTVData.PresetMgr.GetPresetByName(displayPreset, getFavs.getApplicationContext());
                        Log.d("GTViewer", "Preset Info - (" + X + "," + Y + ") Zoom: " + xZoom + " Preset: " + displayPreset);

                        // The view is moved as soon as the preset lookup returns; if the lookup
                        // throws, this and the preset steps are skipped but the code after the
                        // catch still runs.
                        GTVGlobals.GTVView.SetViewPositionWithZoom(X, Y, xZoom);

                        // A null preset leaves the current display settings as they are, with the
                        // view already moved to the favorite.
                        if (temp_preset != null) {
                            GTVGlobals.GTVView.DisplaySettings.SetUsingPreset(temp_preset);
                        }

                        // Display statuses are applied only when the favorite carries some;
                        // saveFavorites writes them only while the current preset is marked
                        // edited.
                        if (selectedFavorite.DisplayStatusList != null && selectedFavorite.DisplayStatusList.size() > 0) {
                            GTVGlobals.GTVView.DisplaySettings.SetFilterDisplayStatusesFromSettings(selectedFavorite.DisplayStatusList);
                        }

                    } catch (GTI_Exception e) {
                        final String errorMessage = e.getMessage();
                        // errorPopUp builds and shows a dialog, which needs the UI thread, so the
                        // message is handed over with runOnUiThread while this thread carries on.
                        getFavs.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GetFavorites.errorPopUp(errorMessage);
                            }
                        });

                    }

                    // Closing goes through the handler so the dialog is cancelled on the handler's
                    // thread, not on this worker.
                    if (mDialog != null && mDialog.isShowing()) {
                        handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);
                    }

                    GTVGlobals.ClearViewInfo();
                    GTVGlobals.GTVView.ClearHighlight();

                    SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getFavs);

                    // Popup mode is read back from the preference written in onCreate, because the
                    // intent extra has already been removed.
                    getFavs.isPopup = shared.getBoolean("favsPopup", false);
                    // Marks the next map load as a detail view; this code sets the flag only to
                    // true and never back.
                    if (selectedFavorite.DetailFlag != 0)
                        shared.edit().putBoolean("isDetailView", true).apply();


                    // Full screen: GetMap is started with FLAG_ACTIVITY_CLEAR_TOP, so an existing
                    // GetMap in the task is brought up and the activities above it are finished.
                    // Popup: GetMap is told to reload through its own handler instead.
                    if (!getFavs.isPopup) {
                        Log.e("GTViewer", "favorites create GetMap intent");
                        Intent gotoMap;
                        gotoMap = new Intent(getFavs.getApplicationContext(), GetMap.class);
                        gotoMap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getFavs.startActivity(gotoMap);
                    } else {
                        if (selectedFavorite.DetailFlag == 0)
                            handler.sendEmptyMessage(MSG_NO_DETAIL);
                        else
                            handler.sendEmptyMessage(MSG_DETAIL);
                    }

                }
            });

            switch (msg.what) {

                // The dialog uses getFavs as its context, and the worker is started only after the
                // dialog has been shown.
                case MSG_SHOW_PROGRESS:
                    mDialog = new ProgressDialog(getFavs);
                    mDialog.setMessage("Please wait...");
                    mDialog.setCancelable(false);

                    if (mDialog != null && !mDialog.isShowing()) {
                        mDialog.show();
                    }

                    mThread.start();

                    break; // Show Progress Dialog

                case MSG_CLOSE_PROGRESS:
                    // Relies on MSG_SHOW_PROGRESS having created mDialog; both senders post this
                    // only after checking that a dialog is showing.
                    mDialog.cancel(); // Close Progress Dialog

                    break;

                case MSG_DETAIL:
                    // If favorite with detail link:
                    // GetMap handles the detail reload

                    GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP_FOR_DETAIL_LINK);

                    Log.e("GTViewer", "favs detail reload");

                    break;

                case MSG_NO_DETAIL:
                    // If favorite with NO detail link:


                    GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP_WITH_HISTORY_FLAG);

                    Log.e("GTViewer", "favs non-detail reload");

                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Published first because the fragment and view holders read getFavs while they are being
        // created.
        getFavs = this;

        GTViewer GTVGlobals;
        GTVGlobals = (GTViewer) getApplicationContext();
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);

        isPopup = getIntent().getBooleanExtra("popup", false);
        // Once removed, a recreation from this same intent reads false; the "favsPopup" preference
        // holds popup mode instead until onDestroy removes it.
        getIntent().removeExtra("popup");

        SharedPreferences.Editor editor = shared.edit();

        if (isPopup) {
            editor.putBoolean("favsPopup", true);
            // commit writes synchronously, so the flag is stored before the activity goes on.
            editor.commit();
        }

        // The theme is set before super.onCreate so the window and the inflated layout use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.get_favorites);

        Toolbar toolbar = (Toolbar) findViewById(R.id.favorites_navbar);
        setActionBar(toolbar);

        // After a recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            try {
                getSupportFragmentManager().beginTransaction().replace(R.id.favs_temp_fav_frag, new MyFavsFragment()).commit();
            } catch (Exception e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("GTViewer");
                alert.setMessage(this.getResources().getString(R.string.couldnt_get_favs) + " " + e.getLocalizedMessage());
                alert.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
                alert.show();
            }
        }

        // Popup window size comes from the map view: a 1920 x 1080 view gives a height of 810
        // (1080 x 0.75) and a width of 960 (1920 / 2).
        if (isPopup) {
            int yHeight;
            int xWidth;

            if (GTVGlobals.GTVView.ViewPixelHeight < GTVGlobals.GTVView.ViewPixelWidth) {
                yHeight = (int) (GTVGlobals.GTVView.ViewPixelHeight * 0.75);
                xWidth = GTVGlobals.GTVView.ViewPixelWidth / 2;
            } else {
                yHeight = (int) (GTVGlobals.GTVView.ViewPixelHeight * 0.75);
                xWidth = GTVGlobals.GTVView.ViewPixelWidth / 2;
            }

            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.height = yHeight; //numbers of the height
            params.width = xWidth; //numbers of the width

            // FLAG_DIM_BEHIND is set, but dimAmount 0 leaves the map behind fully visible.
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;//or use numbers
            params.dimAmount = 0.0f;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setAttributes(params);
        }

        // Remove-all asks for confirmation first; restore rebuilds the rows from the manager's
        // current favorites.
        Button removeAllButton = (Button) findViewById(R.id.remAllButton);
        removeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAllFavorites(true);
            }
        });

        Button restoreButton = (Button) findViewById(R.id.restoreFavsButton);
        restoreButton.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFavorites();
            }
        });

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (isPopup) {

            // Close the popup when touched outside of it
            Rect dialogBounds = new Rect();
            // The hit rectangle comes from the decor view and is compared with the event's own
            // coordinates, so a point outside it counts as a touch beyond the popup. The activity
            // then finishes and clears GetMap.fromPopup, and the event is still dispatched
            // afterwards.
            getWindow().getDecorView().getHitRect(dialogBounds);
            if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
                getIntent().removeExtra("popup");
                GetMap.fromPopup = false;
                finish();
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onResume() {
        getFavs = this;

        GTViewer GTVGlobals;
        GTVGlobals = (GTViewer) getApplicationContext();

        // Rebuilt from the manager's list on every resume so the rows match its current content
        // and order.
        favoritesDisplay.clear();
        empty = false;

        List<GTViewer_Favorite> tmpFavs = GTVGlobals.GTVData.FavoriteMgr.GetFavoriteList();

        for (GTViewer_Favorite mTmpFav : tmpFavs) {
            favoritesDisplay.add(mTmpFav.Name);
        }

        if (favoritesDisplay.size() == 0) {
            // Placeholder row shown when there are no favorites; empty marks it so edits skip the
            // manager.
            favoritesDisplay.add(this.getResources().getString(R.string.no_favs));
            empty = true;
        }

        // The adapter wraps this same list object, so a notify is enough; it is null until the
        // fragment view exists.
        if (myAdapter != null) myAdapter.notifyDataSetChanged();

        // Close progress dialog after a favorite was applied
        if (mDialog != null && mDialog.isShowing()) {
            // A progress dialog still showing when the activity resumes is closed here through the
            // handler.
            handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);
        }

        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove the popup flag

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = shared.edit();
        // Clears popup mode so a later worker run from a full-screen list takes the GetMap intent
        // path.
        editor.remove("favsPopup");
        editor.apply();
    }

    /**
     * pos is a row index, which matches the manager position because the rows mirror the manager
     * list; callers remove the row and save themselves.
     */
    public void removeFavorite(int pos) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);

        if (!empty) {
            ((GTViewer) this.getApplicationContext()).GTVData.FavoriteMgr.RemoveFavoriteAtPos(pos);
        }
    }

    /**
     * Serializes each favorite that is not a default one as pipe-separated text: Name, X, Y,
     * ZoomLevel, DisplayPreset and DetailFlag, each followed by "|", then one field per display
     * status while the current preset is edited. A favorite Home with preset P and statuses A and
     * B becomes "Home|x|y|zoom|P|flag|A|B|".
     */
    public static void saveFavorites(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();

        GTViewer GTVGlobals;
        GTVGlobals = (GTViewer) context.getApplicationContext();

        // The key joins server and project, so each server and project pair keeps its own stored
        // set.
        String Server = GTVGlobals.Settings.Server;
        String Project = shared.getString("project", "");

        if (!GTVGlobals.GTVData.FavoriteMgr.isEmpty()) {


            List<GTViewer_Favorite> curFavs = GTVGlobals.GTVData.FavoriteMgr.GetFavoriteList();

            StringBuilder str = new StringBuilder();

            // A HashSet keeps no order and merges identical strings. It is stored under "<Server>
            // <Project> favorites" inside the loop, so a manager holding only default favorites
            // stores an empty set, while an empty manager removes the key.
            Set<String> favoritesStringSet = new HashSet<String>();
            // Write out entire list of favorites each time
            for (GTViewer_Favorite Favorite : curFavs) {
                if (!Favorite.DefaultFavorite) {
                    // One builder is reused, so it is reset for each favorite.
                    str.setLength(0);
                    str.append(Favorite.Name + "|");
                    str.append(Favorite.X + "|");
                    str.append(Favorite.Y + "|");
                    str.append(Favorite.ZoomLevel + "|");
                    str.append(Favorite.DisplayPreset + "|");
                    str.append(Favorite.DetailFlag + "|");

                    if (GTVGlobals.GTVView.DisplaySettings.PresetEdited && Favorite.DisplayStatusList != null) {//Record the display status of every object type in the favorite
                        for (String dispType : Favorite.DisplayStatusList)
                            str.append(dispType + "|");
                    }

                    favoritesStringSet.add(str.toString());
                    Log.e("GTViewer", "Favorite to add: " + str.toString());
                }


                //Finally save Favorite groups
                editor.putStringSet(Server + " " + Project + " favorites", favoritesStringSet);
            }
        } else {
            editor.remove(Server + " " + Project + " favorites");
        }


        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    @Override
    public boolean onSearchRequested() {
        // The search key opens the queries screen; returning false reports that no search UI was
        // started here.
        startActivity(new Intent(getFavs, GetQueries.class));
        return false;
    }

    /**
     * Prompts for a new name, prefilled with the current one. The trimmed input is compared
     * without case against every row, the edited row included, so an unchanged name also counts as
     * taken; a taken or blank name shows a message whose OK reopens this prompt.
     */
    public void editFavorite(final int position) {
        if (!empty) {
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = shared.edit();

            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);

            alert.setTitle(this.getResources().getString(R.string.enter_new_desc));
            input.setText(favoritesDisplay.get(position));
            alert.setView(input);
            alert.setCancelable(false);

            alert.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (containsIgnoreCase(favoritesDisplay, input.getText().toString().trim())) {
                        AlertDialog.Builder uniquealert = new AlertDialog.Builder(getFavs);
                        uniquealert.setTitle("GTViewer");
                        uniquealert.setMessage(getResources().getString(R.string.enter_unique_desc));
                        uniquealert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                editFavorite(position);
                            }
                        });
                        uniquealert.show();
                        return;
                    } else if (!input.getText().toString().trim().equals("")) {
                        // The row, the manager and the stored preferences are updated in that
                        // order, then only this row is redrawn.
                        favoritesDisplay.set(position, input.getText().toString().trim());
                        ((GTViewer) getFavs.getApplicationContext()).GTVData.FavoriteMgr.ChangeNameOfFavoriteAtPos(position, input.getText().toString().trim());
                        saveFavorites(getFavs.getApplicationContext());
                        myAdapter.notifyItemChanged(position);
                    } else {
                        AlertDialog.Builder uniquealert = new AlertDialog.Builder(getFavs);
                        uniquealert.setTitle("GTViewer");
                        uniquealert.setMessage(getResources().getString(R.string.enter_desc));
                        uniquealert.setPositiveButton(getResources().getString(R.string.ok), new
                                DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        editFavorite(position);
                                    }
                                });
                        uniquealert.show();
                    }
                }

            });

            alert.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.show();
        }
    }

    /**
     * Reads the manager's FavoriteList field directly, unlike onResume. If the first name equals
     * the placeholder text, ignoring case, the list is treated as empty and reduced to the single
     * placeholder row.
     */
    public void getFavorites() {
        GTViewer GTVGlobals;
        GTVGlobals = (GTViewer) getApplicationContext();

        List<GTViewer_Favorite> tmpFavs = GTVGlobals.GTVData.FavoriteMgr.FavoriteList;

        favoritesDisplay.clear();
        for (GTViewer_Favorite mTmpFav : tmpFavs) {
            favoritesDisplay.add(mTmpFav.Name);
        }

        if ((favoritesDisplay.size() != 0) && (favoritesDisplay.get(0).compareToIgnoreCase(this.getResources().getString(R.string.no_favs)) != 0)) {
            empty = false;
        } else {
            favoritesDisplay.clear();
            favoritesDisplay.add(this.getResources().getString(R.string.no_favs));
            empty = true;
        }
        if (myAdapter != null) myAdapter.notifyDataSetChanged();
    }

    /**
     * With message true the user confirms before anything is cleared; with false the rows are
     * cleared at once and left without the placeholder. Either way the cleared manager is saved,
     * which removes the stored key.
     */
    public void removeAllFavorites(boolean message) {

        final GTViewer gv = ((GTViewer) getFavs.getApplicationContext());
        if (!empty) {

            if (message) {
                AlertDialog removeFavs = new AlertDialog.Builder(getFavs).create();
                removeFavs.setTitle("GTViewer");
                removeFavs.setMessage(this.getResources().getString(R.string.confirm_rem_favs));
                removeFavs.setButton(removeFavs.BUTTON_NEUTRAL, this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The placeholder is added back so the list shows a no-favorites row and
                        // card taps are caught by the view holder check.
                        favoritesDisplay.clear();
                        favoritesDisplay.add(getResources().getString(R.string.no_favs));
                        gv.GTVData.FavoriteMgr.Clear();
                        empty = true;
                        GetFavorites.saveFavorites(getFavs.getApplicationContext());
                        myAdapter.notifyDataSetChanged();
                    }
                });

                removeFavs.setButton(removeFavs.BUTTON_NEGATIVE, this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                removeFavs.show();
            } else {
                favoritesDisplay.clear();
                gv.GTVData.FavoriteMgr.Clear();
                empty = true;
                saveFavorites(getFavs.getApplicationContext());
                if (myAdapter != null) myAdapter.notifyDataSetChanged();
            }
        }
    }

    public static class MyFavsFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Inflate the layout for this fragment
            View rootView = inflater.inflate(
                    R.layout.fragment_blank, container, false);

            // Kept in the static field so view holder clicks can map a card view to its layout
            // position.
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_recycler_view);
            mRecyclerView.setHasFixedSize(true);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView


            getFavs.myAdapter = new FavsAdapter(favoritesDisplay);

            // The adapter wraps the shared favoritesDisplay list itself, so the activity's edits
            // show after a notify call.
            mRecyclerView.setAdapter(getFavs.myAdapter);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(layoutManager);

            return rootView;
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {

            // The row comes from the last long-press, which opened this context menu; the menu
            // item carries no position of its own.
            final int itemPosition = getFavs.myAdapter.getPosition();
            int itemId = item.getItemId();

            if (itemId == R.id.rem_favorite) {
                // The manager entry is removed while the index still matches, then the row. With
                // only the placeholder showing, removeFavorite skips the manager, the placeholder
                // row is removed and then added back below.
                getFavs.removeFavorite(itemPosition);
                favoritesDisplay.remove(itemPosition);
                getFavs.myAdapter.notifyItemRemoved(itemPosition);

                // Adds the placeholder back when no favorites remain.
                getFavs.empty = favoritesDisplay.isEmpty();
                if (getFavs.empty) {
                    favoritesDisplay.add(getResources().getString(R.string.no_favs));
                    getFavs.myAdapter.notifyDataSetChanged();
                }

                // Every single removal is written to preferences at once.
                GetFavorites.saveFavorites(getFavs.getApplicationContext());
                return true;
            }

            if (itemId == R.id.rem_all_favorites) {
                getFavs.removeAllFavorites(true);
                return true;
            }

            if (itemId == R.id.get_favorites) {
                getFavs.getFavorites();
                return true;
            }

            if (itemId == R.id.edit_favorite) {
                getFavs.editFavorite(itemPosition);
                return true;
            }

            return super.onContextItemSelected(item);
        }
    }

    /**
     * Binds each name to a card and remembers the row last long-pressed, so the fragment's context
     * menu handler knows which favorite to act on.
     */
    public static class FavsAdapter extends RecyclerView.Adapter<FavsAdapter.FavsViewHolder> {

        private List<String> mDataset;
        private int position;

        public FavsAdapter(List<String> dataset) {
            mDataset = dataset;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public FavsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_item, parent, false);


            return new FavsViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final FavsViewHolder holder, int position) {
            holder.mTextView.setText(mDataset.get(position));

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // getAdapterPosition accounts for pending list changes. Returning false leaves
                    // the long click unconsumed, so the view goes on to show its context menu.
                    FavsAdapter.this.setPosition(holder.getAdapterPosition());
                    return false;

                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        public static class FavsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public CardView mCardView;
            public TextView mTextView;


            public FavsViewHolder(View itemView) {

                super(itemView);
                itemView.setOnClickListener(this);
                // The activity builds the context menu for every card, from the inflated menu
                // resource.
                itemView.setOnCreateContextMenuListener(getFavs);
                mCardView = (CardView) itemView.findViewById(R.id.card_view);
                mTextView = (TextView) itemView.findViewById(R.id.tv_text);
            }

            @Override
            public void onClick(View view) {
                // While only the placeholder is shown, a tap just repeats the no-favorites message
                // instead of applying anything.
                if (favoritesDisplay.get(0).equals(getFavs.getResources().getString(R.string.no_favs))) {
                    Toast.makeText(getFavs, getFavs.getResources().getString(R.string.no_favs), Toast.LENGTH_SHORT).show();
                    return;
                }

                // This layout position indexes favoritesDisplay, which the worker thread reads
                // once the handler starts it.
                selectedPosition = mRecyclerView.getChildLayoutPosition(view);

                handler.sendEmptyMessage(MSG_SHOW_PROGRESS);

            }
        }

    }

    /**
     * Linear scan with equalsIgnoreCase; an empty list returns false.
     */
    public boolean containsIgnoreCase(List<String> list, String soughtFor) {
        for (String current : list) {
            if (current.equalsIgnoreCase(soughtFor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds and shows a dialog on getFavs, so it must be called on the UI thread.
     */
    public static void errorPopUp(String error) {

        AlertDialog errorPopUp = new AlertDialog.Builder(getFavs).create();
        errorPopUp.setTitle("GTViewer");
        errorPopUp.setMessage(error);
        errorPopUp.setButton(errorPopUp.BUTTON_NEUTRAL, getFavs.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        errorPopUp.show();
    }

    /**
     * Inflated on each card long-press; the chosen item is handled in
     * MyFavsFragment.onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuinfo) {

        super.onCreateContextMenu(menu, view, menuinfo);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.get_favorites_context, menu);


    }
}
