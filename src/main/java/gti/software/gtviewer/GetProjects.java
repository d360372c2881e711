/*
 * Shows the projects stored on the device as a reorderable list of cards and opens, updates,
 * deletes or verifies them. A tap runs a background thread, started through the static handler,
 * that loads the project's GTM data, builds the map view and opens the query or map screen.
 * Incoming intents either import a GTG file or open a project from URL parameters at a location or
 * with a named query. Logging into the server either updates the chosen projects or downloads the
 * manifest, and that manifest is compared with the download dates to mark projects that have a
 * newer version. Most state is static (the activity in gp, the row list, the adapter, the
 * preference editor, the pending error text), so onCreate must run before the adapter, fragment or
 * handler touch any of it.
 */
package gti.software.gtviewer;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Activity that inherits the download machinery (connection, progress fields, progress dialog) and
 * receives its completion through checkComplete, which this class overrides to recheck and redraw
 * the updated projects.
 */
public class GetProjects extends ProjectDownloader implements ProjectDownloaderCallback
{
    public String suffix;
    /**
     * The server address used to log in and download the project
     */
    public String server;
    /**
     * The group of the logged in user, used for retrieving the manifest
     */
    public String group;
    String[] projects;
    /**
     * Index into readableProjects of the row whose context menu was opened, copied from the
     * adapter's long-press position; getFileList and deleteProject read it.
     */
    private int contextSelection = 0;
    public int pos;
    /**
     * Filled from the application settings in onCreate and onResume, or replaced by the "user" and
     * "pass" URL parameters in handleIntent, where they become null if those parameters are
     * absent.
     */
    private String username; //used for logging into the server
    private String password; //used for logging into the server
    /**
     * Each entry is "displayName|localDate" or "displayName|<incomplete text>", optionally
     * followed by "|<newer available text>", or the single no-projects placeholder with no
     * separator. The adapter holds this same list object, so any change needs a notify call on the
     * adapter.
     */
    private static List<String> readableProjects = new ArrayList<>(); //contains string representation of project names and download dates

    /**
     * finishedDownloading reads this value when a manifest download ends, and the login callback
     * uses it to choose between updating and fetching the manifest.
     */
    private String loginType = ""; //"update" for updating projects, "updateCheck" for checking for updates, "urlSchemeGetManifest" for getting a manifest for a URL

    /**
     * List of projects (name|display name) to update
     */
    private List<String> projToUpdate = new ArrayList<>();

    /**
     * String that is used to identify this device, saved in the preferences
     */
    private String deviceID = null;
    /**
     * Lets the first onResume skip reloading the list, because onCreate has just loaded it.
     */
    private boolean firstLoad = true;

    /**
     * The current activity instance, set first in onCreate; the static handler, adapter, view
     * holders and fragment all reach the activity through it.
     */
    private static GetProjects gp;
    private static Context appContext;
    private static SharedPreferences app_preferences = null;
    /**
     * One editor shared by the whole class, so values put by one method may be written by a commit
     * in another.
     */
    private static SharedPreferences.Editor editor = null;
    private static ProjectsAdapter myAdapter = null;
    /**
     * Pending message that errorPopUp shows instead of its argument and then clears; background
     * code sets it and sends MSG_ERROR_STRING so the popup is built from the handler.
     */
    private static String errorString = "";
    private static GTViewer gtviewer;
    /**
     * Path of a saved GTG file the user agreed to import; while non-empty, the next project opened
     * from the list imports this file instead of opening the query screen, and it is reset to
     * empty after the attempt.
     */
    private String gtgFileToImport = "";
    /**
     * Row index saved by a tap before the progress message is sent, because the loading thread
     * reads the row from this field rather than from the view.
     */
    private static int selectedPosition;
    /**
     * When true the loading thread loads a local project instead of the tapped row; the thread
     * resets it to false when it finishes.
     */
    private static boolean loadLocalProj = false;
    private static RecyclerView mRecyclerView;
    /**
     * Root view of the fragment; the loading thread uses its current width and height as the size
     * of the map view.
     */
    private static View windowView;
    /**
     * Set from the real display size in onCreate, then overwritten by the fragment view's size
     * each time a project is loaded from the list.
     */
    private static int screenHeight; //height and width of the screen in pixels
    private static int screenWidth;

    /**
     * Message codes for the handler: SHOW displays the progress dialog and starts the loading
     * thread, CLOSE cancels the dialog and ERROR opens errorPopUp with the pending errorString.
     */
    private static final int MSG_SHOW_PROGRESS = 1;
    private static final int MSG_CLOSE_PROGRESS = 2;
    private static final int MSG_ERROR_STRING = 3;
    private static final int MSG_LOAD_LOCAL_PROJ = 4;

    /**
     * Simple interface for starting a drag for a card view holder
     */
    public interface OnStartDragListener
    {
        /**
         * Called by a row's drag handle on touch down; the fragment passes the holder to its
         * ItemTouchHelper.
         */
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * The adapter class for this particular RecyclerView
     */
    public static class ProjectsAdapter extends RecyclerView.Adapter<ProjectsAdapter.ProjectViewHolder> implements ItemMoveCallback.ItemTouchHelperContract {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public static class ProjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * The inflated card view; it is the view passed to onClick, so its layout position
             * identifies the row.
             */
            public View rowView;
            // each data item is just a string in this case
            public CardView mCardView;
            public TextView tvProjectName;
            public TextView tvProjectDate;
            public final ImageView handleView;

            /**
             * Each new holder routes taps to onClick and registers the activity as context menu
             * creator, so a long press opens the project context menu.
             */
            public ProjectViewHolder(View v) {
                super(v);
                rowView = v;
                v.setOnClickListener(this);
                v.setOnCreateContextMenuListener(gp);
                mCardView = v.findViewById(R.id.proj_card_view);
                tvProjectName = v.findViewById(R.id.tv_proj_name);
                tvProjectDate = v.findViewById(R.id.tv_proj_date);
                handleView = itemView.findViewById(R.id.handle);
            }

            @Override
            public void onClick(View v){
                // The layout position indexes readableProjects directly, since the adapter's
                // dataset is that list.
                int pos = mRecyclerView.getChildLayoutPosition(v);
                // The placeholder row and rows marked incomplete cannot be opened, so they send
                // the user to the login screen to download projects instead.
                if (readableProjects.get(pos).equals(gp.getResources().getString(R.string.no_projects_device)) ||
                        readableProjects.get(pos).endsWith(gp.getResources().getString(R.string.incomplete))){
                    Intent i = new Intent(gp.getApplicationContext(), Login.class);
                    gp.startActivity(i);
                } else {
                    try {
                        // The agreement flag is stored per app version name, so each new version
                        // asks the user to agree again.
                        String eulaKey = "EULA_" + gp.getApplicationContext().getPackageManager().getPackageInfo(gp.getPackageName(), 0).versionName;
                        if (!app_preferences.getBoolean(eulaKey, false))
                        {
                            gp.LoadEulaPopup();
                        } else {
                            // A dialog that is still showing means a load is running, so repeated
                            // taps start no second thread.
                            if (mDialog == null || !mDialog.isShowing())
                            {
                                mDialog = new ProgressDialog(gp);
                                mDialog.setMessage(gp.getResources().getString(R.string.loading_proj) + "...");
                                mDialog.setIndeterminate(true);
                                mDialog.setCancelable(false);
                                // Stored before the message is sent so the thread started by
                                // MSG_SHOW_PROGRESS reads the row that was tapped.
                                selectedPosition = pos;
                                handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Moves a data item in the RecyclerView every time it is dragged
         */
        @Override
        public void onRowMoved(int fromPosition, int toPosition){
            // Moves the item one step at a time so the items in between shift by one; for example
            // moving index 1 to 3 in [A,B,C,D] swaps (1,2) then (2,3) and gives [A,C,D,B]. Only
            // the shown list changes order; this method writes nothing to the preferences or to
            // the project list.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mDataset, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mDataset, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Does nothing on drag select
         */
        @Override
        public void onRowSelected(ProjectViewHolder myViewHolder) {

        }

        /**
         * Does nothing on drag clear
         */
        @Override
        public void onRowClear(ProjectViewHolder myViewHolder) {

        }

        /**
         * Adapter position of the last long-pressed row, set by the long-click listener before the
         * context menu opens and read in onContextItemSelected.
         */
        private int position;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        private final OnStartDragListener mDragStartListener;
        private List<String> mDataset;

        // Provide a suitable constructor (depends on the kind of dataset)
        public ProjectsAdapter(List<String> myDataset, OnStartDragListener dragListener) {
            mDragStartListener = dragListener;
            mDataset = myDataset;
        }



        @NonNull
        @Override
        public ProjectsAdapter.ProjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.proj_card_item, parent, false);

            ProjectViewHolder vh = new ProjectViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(@NonNull ProjectViewHolder holder, int position)
        {
            // setting the data for each item in the recyclerview so that they display the correct data
            String proj_name, proj_date;
            // Splits a row into display name, date or incomplete text and, when a newer version
            // was found, a third marker part.
            String[] parts = mDataset.get(position).split("\\|");
            // The placeholder has no "|" and so only one part; it is shown with an empty date
            // line.
            if (parts[0].equals(gp.getResources().getString(R.string.no_projects_device)))
            {
                proj_name = parts[0];
                proj_date = "";
                holder.tvProjectName.setText(proj_name);
                holder.tvProjectDate.setText(proj_date);
            } else
            {
                proj_name = parts[0];
                proj_date = parts[1];
                String proj_info = proj_date;

                // A third part is appended to the date line after " - ", so a row
                // "Roads|date|newer" shows "date - newer".
                if (parts.length == 3)
                {
                    String newerAvail = " - " + parts[2];
                    proj_info = proj_info + newerAvail;
                }

                holder.tvProjectName.setText(proj_name);
                holder.tvProjectDate.setText(proj_info);
            }

            //adds functionality for when the user long clicks on an item
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Returning false leaves the long click unconsumed, so the view still shows
                    // its context menu after the position is recorded.
                    setPosition(holder.getAdapterPosition());
                    return false;
                }
            });
            holder.handleView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Dragging starts as soon as the handle is touched down, without waiting for a
                    // long press.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        mDragStartListener.onStartDrag(holder);
                    }
                    return false;
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount(){
            return mDataset.size();
        }
    }

    /**
     * Fragment holding the projects list; it wires the shared adapter to the RecyclerView and
     * handles the context menu choices for the selected row.
     */
    public static class MyFragment extends Fragment implements OnStartDragListener
    {
        private ItemTouchHelper mItemTouchHelper;

        public MyFragment(){

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        // Inflate the layout containing the projects list.
        @Override
        public View onCreateView
        (
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
        )
        {
            // The adapter is rebuilt over the static readableProjects list each time the view is
            // created, and the RecyclerView and root view are kept in statics for the loading
            // thread and row taps.
            View rootView = inflater.inflate(R.layout.fragment_blank, container, false);

            mRecyclerView = rootView.findViewById(R.id.rv_recycler_view);
            mRecyclerView.setHasFixedSize(true);

            //sets the adapter for the recyclerview (this way, it can change every time it needs to)
            myAdapter = new ProjectsAdapter(readableProjects, this);
            mRecyclerView.setAdapter(myAdapter);

            // use a linear layout manager
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            windowView = rootView;

            return rootView;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            // The touch helper is created after the view exists, wrapping the adapter whose
            // onRowMoved and related methods satisfy the callback's contract.
            ItemTouchHelper.Callback callback = new ItemMoveCallback(myAdapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        }

        @Override
        public void onStartDrag(RecyclerView.ViewHolder viewHolder){
            mItemTouchHelper.startDrag(viewHolder);
        }

        @Override
        public boolean onContextItemSelected(MenuItem aItem)
        {
            // The adapter's recorded long-press position tells which row the menu item applies to.
            gp.contextSelection = myAdapter.getPosition();
            if (aItem.getItemId() == R.id.upd_project)
            {
                //updates the selected project
                gp.loginType = "update";
                // The row text begins with the display name; the loop turns it into the
                // "shortName|displayName" form that checkComplete later splits on "|". If no
                // project matches, the row text is sent as it stands.
                String pShortName = readableProjects.get(gp.contextSelection);

                gtviewer.log.Add(5, "Project to update from readableProjs: " + pShortName);
                //gets the project shortname
                for (GTViewer_Project p : gtviewer.projectsList){
                    if (pShortName.startsWith(p.getDisplayName())){
                        pShortName = p.getName() + "|" + p.getDisplayName();
                        break;
                    }
                }
                gtviewer.log.Add(5, "Project to update to send: " + pShortName);
                // Cleared first so a single update does not also update projects left over from an
                // earlier request.
                gp.projToUpdate.clear();
                gp.projToUpdate.add(pShortName);
                gp.LoginRequest();
                return true;
            }
            if (aItem.getItemId() == R.id.upd_all_projects)
            {
                //gets the project shortnames
                gp.loginType = "update";
                // Every project in memory is queued in "shortName|displayName" form and the login
                // that follows updates them all.
                List<String> projShortNames = new ArrayList<>();
                for (GTViewer_Project p : gtviewer.projectsList){
                    projShortNames.add(p.getName() + "|" + p.getDisplayName());
                }
                gp.projToUpdate.clear();
                gp.projToUpdate.addAll(projShortNames);
                gp.LoginRequest();
                return true;
            } else if (aItem.getItemId() == R.id.del_project)
            {
                //deletes the selected project
                AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(gp);
                alertDialog2.setTitle(gp.getResources().getString(R.string.confirm_del_proj));

                alertDialog2.setPositiveButton(gp.getResources().getString(R.string.yes),new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, int which)
                    {
                        gp.deleteProject();
                    }
                });
                alertDialog2.setNegativeButton(gp.getResources().getString(R.string.no),new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });
                alertDialog2.show();
                return true;
            } else if (aItem.getItemId() == R.id.see_file_list){
                // Any exception from opening the file list is shown through the handler's error
                // popup rather than thrown out of the menu handler.
                try {
                    gp.getFileList();
                } catch (GTI_Exception e){
                    Log.e("exception", e.toString());
                    GetProjects.errorString = e.getLocalizedMessage();
                    GetProjects.handler.sendEmptyMessage(GetProjects.MSG_ERROR_STRING);
                }

                return true;
            } else if (aItem.getItemId() == R.id.verify_projects){
                //verifies completeness of project
                readableProjects.clear();
                String dialogMsg = "";
                for (GTViewer_Project p : gtviewer.projectsList){
                    String result = GTViewer_Manifest.checkProjectForCompleteness(p.getName(), gp.getApplicationContext(), null);
                    dialogMsg = dialogMsg + result + "\n";
                    String proj;
                    if (p.isComplete()) {
                        proj = p.getDisplayName() + "|" + GTI_Utilities.GetLocalDateString(p.getDateDownloaded(), gp);
                    } else {
                        proj = p.getDisplayName() + "|" + gp.getResources().getString(R.string.incomplete);
                    }
                    readableProjects.add(proj);
                }
                if (myAdapter != null)
                    myAdapter.notifyDataSetChanged();
                // The collected lines are shown unless an errorString is already pending, which
                // errorPopUp shows instead.
                errorPopUp(dialogMsg);
                return true;
            } else if (aItem.getItemId() == R.id.view_log_file){
                // view log file for user
                gp.viewLogFile();
                return true;
            }

            return super.onContextItemSelected(aItem);
        }
    }


    /**
     * Static handler shared by the view holders and the loading code; each message creates a
     * loading thread, but only MSG_SHOW_PROGRESS starts it, right after showing the dialog.
     */
    static Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Thread pThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Normal path: find the tapped row's project, load its GTM data and view, then
                    // open the query screen or import a pending GTG file.
                    if (!loadLocalProj) {
                        String selectedProj = readableProjects.get(selectedPosition);
                        //gets the project shortname
                        String pShortName = "";
                        String manifestFile = "";
                        GTViewer_Project currentProj = null;
                        for (GTViewer_Project p : gtviewer.projectsList) {
                            // A row matches only when it starts with the display name, "|" and the
                            // local download date, the same text loadReadableProjects builds for
                            // complete projects.
                            if (selectedProj.startsWith(p.DisplayName + "|" +
                                    GTI_Utilities.GetLocalDateString(p.getDateDownloaded(), gp))){
                                pShortName = p.getName();
                                manifestFile = p.getGtmFilename();
                                currentProj = p;
                                break;
                            }
                        }

                        //gets the display name of the project
                        String[] projNames = selectedProj.split("\\|");
                        // The saved description joins the display name and date with " - ", for
                        // example "Roads|date" becomes "Roads - date".
                        String projDisplayName = projNames[0] + " - " + projNames[1];
                        editor.putString("project",pShortName); //saves the projects to prefs
                        editor.putString("projectDesc", projDisplayName);
                        editor.commit();
                        // When the project has no stored GTM file name it is looked up from the
                        // project's manifest; a found name is stored in the matching project and
                        // persisted, and no name ends the load with an error.
                        if (manifestFile == null || manifestFile.equals(""))
                        {
                            manifestFile = GTViewer_Manifest.GetGtmFileNameForProject(pShortName, appContext);
                            if (manifestFile == null)
                            {
                                errorString = gp.getResources().getString(R.string.no_manifest);
                                handler.sendEmptyMessage(MSG_ERROR_STRING);
                                handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);
                                gtviewer.GTVData = null;
                                return;
                            }
                            for (GTViewer_Project p : gtviewer.projectsList) {
                                // Compared by identity so only the exact project matched above
                                // gets the new file name.
                                if (p == currentProj){
                                    p.GtmFilename = manifestFile;
                                    saveProjects(gp.getApplicationContext());
                                }
                            }
                        }

                        if (manifestFile != null && !manifestFile.equals(""))
                        {
                            // Fresh data replaces any loaded project, and the old view is dropped
                            // because it refers to the old data.
                            gtviewer.GTVData = new GTViewer_GTM(appContext);
                            gtviewer.GTVView = null;
                            try {
                                if (!gtviewer.GTVData.Load(manifestFile, appContext, pShortName, gtviewer.log)) {
                                    errorString = gp.getResources().getString(R.string.data_problem);
                                    handler.sendEmptyMessage(MSG_ERROR_STRING);
                                    handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);
                                    gtviewer.GTVData = null;
                                    return;
                                }
                            } catch (GTI_Exception | IOException e) {
                                errorString = e.getLocalizedMessage();
                                handler.sendEmptyMessage(MSG_ERROR_STRING);
                                Log.e("GTViewer exception", e.toString());
                                handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);
                                return;
                            }
                            // The fragment's current size, not the full display, becomes the map
                            // view's size.
                            screenHeight = windowView.getHeight();
                            screenWidth = windowView.getWidth();

                            gtviewer.GTVView = new GTViewer_View(gtviewer.GTVData, screenWidth, screenHeight, gp);
                            Log.e("GTViewer", "PROJECTS Width: " + screenWidth + " height: " + screenHeight);
                            // The initial view covers the whole data range widened by 5 percent on
                            // top of the data range.
                            DoubleRange v = new DoubleRange(gtviewer.GTVData.DataRange);
                            v.ExpandByPercentage(0.05);
                            gtviewer.GTVView.SetViewRange(v);
                            gtviewer.GTVView.DisplaySettings.SetUsingGtm(gtviewer.GTVData);
                            // Set the default preset if it is present
                            if (gtviewer.GTVData.PresetMgr.DefaultPreset != null)
                                gtviewer.GTVView.DisplaySettings.SetUsingPreset(gtviewer.GTVData.PresetMgr.DefaultPreset);

                            // If a GTG file was chosen for import, import it into this project
                            if (!gp.gtgFileToImport.equals(""))
                            {
                                try {
                                    if (gp.gtgFileToImport.endsWith(".gtg"))
                                    {
                                        // The project's existing session graphics are loaded
                                        // first, then the file is imported into them using the
                                        // view's rendering context.
                                        gtviewer.GTVData.SessionGraphicsMgr.Load(gtviewer.GTVView.RenderingContext);
                                        if (gtviewer.GTVData.SessionGraphicsMgr.ImportFromFile(gp.gtgFileToImport,
                                                gtviewer.GTVView.RenderingContext))
                                        {
                                            gp.gtgFileToImport = "";
                                            Intent intent = new Intent(gp, GetMap.class);
                                            // The map opens in a new task that clears this one, so
                                            // back navigation does not return to the list.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            gp.startActivity(intent);
                                        } else
                                        {
                                            //populate failure alert box
                                            gp.gtgFileToImport = "";
                                            errorString = gp.getResources().getString(R.string.problem_gtg_import);
                                            handler.sendEmptyMessage(MSG_ERROR_STRING);
                                        }
                                        handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);
                                        return;

                                    } else {
                                        gp.gtgFileToImport = "";
                                        errorString = gp.getResources().getString(R.string.not_a_gtg);
                                        handler.sendEmptyMessage(MSG_ERROR_STRING);
                                        handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);
                                        return;
                                    }
                                } catch (GTI_Exception e) {
                                    gtviewer.log.Add(5, e.getLocalizedMessage());
                                    errorString = gp.getResources().getString(R.string.cant_load_gtg_file);
                                    handler.sendEmptyMessage(MSG_ERROR_STRING);
                                    handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);
                                    return;
                                }
                            } else {
                                // The dialog is closed before the query screen opens so it is not
                                // left behind this activity.
                                if (mDialog != null && mDialog.isShowing())
                                    handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);

                                Intent in = new Intent(gp.getApplicationContext(), GetQueries.class);
                                in.putExtra("popup", false);
                                gp.startActivity(in);
                                return;
                            }
                        } else {
                            errorString = gp.getResources().getString(R.string.data_problem);
                            handler.sendEmptyMessage(MSG_ERROR_STRING);
                            handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);
                            gtviewer.GTVData = null;
                            return;
                        }
                    } else
                    {
                        // Local project path; on failure both the error popup and the dialog close
                        // are queued through the handler.
                        boolean done = GTI_Load_Local_Project.loadLocalProject("gtviewer", gp);
                        if (!done)
                        {
                            errorString = gp.getResources().getString(R.string.problem_data_local);
                            handler.sendEmptyMessage(MSG_ERROR_STRING);
                            handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);
                        }
                    }
                    // Every branch of the normal path returns earlier, so only the local path
                    // reaches these lines, which close the dialog and clear the local flag.
                    mDialog.cancel();
                    loadLocalProj = false;
                }
            });
            // Runs on the handler's thread; only MSG_SHOW_PROGRESS starts the loading thread, the
            // other codes just close the dialog or show the error.
            switch (msg.what)
            {
                case MSG_SHOW_PROGRESS:
                    if (mDialog != null) { mDialog.show(); } //display progress dialog
                    pThread.start();
                    break;
                case MSG_CLOSE_PROGRESS:
                    if (mDialog != null) { mDialog.cancel(); }
                    break;
                case MSG_ERROR_STRING:
                    errorPopUp("");
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Sets the static references before anything else, since the adapter, fragment and handler
     * read gp, the preferences, the editor and the application object.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        gp = this;
        appContext = getApplicationContext();
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = app_preferences.edit();
        // The "favsPopup" preference is removed each time this screen is created.
        editor.remove("favsPopup");
        editor.apply();
        gtviewer = (GTViewer) getApplicationContext();
        setContentView(R.layout.projects);
        Toolbar toolbar = findViewById(R.id.project_toolbar);
        setActionBar(toolbar);

        // An active connection held by the application is adopted, so onDestroy and
        // onSaveInstanceState treat it as this screen's download.
        if (gtviewer.connection != null) {
            currentConnection = gtviewer.connection;
        }

        // The device id is generated once and stored; later launches read the same value from the
        // preferences, and the commit below writes it together with the manifest name.
        deviceID = app_preferences.getString("deviceID", "none");
        if (deviceID.equals("none")) {
            deviceID = UUID.randomUUID().toString();
            editor.putString("deviceID", deviceID);
        }
        gtviewer.Settings.DeviceID = deviceID;

        // Fixes the manifest file name that the login and update check later read back from the
        // preferences.
        editor.putString("manifest","getmanifest.aspx"); //saves the manifest file name to prefs
        editor.commit();

        //gets screen size for displaying files for a project
        Display display = gp.getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getRealSize(outSize);
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        Log.e("gtviewer", "project width: " + outSize.x + " height: " + outSize.y);
        screenWidth = outSize.x;
        screenHeight = outSize.y;

        // Handles an incoming file, content or URL intent before the list is loaded.
        handleIntent();

        //getting the project passed by a launcher shortcut (used to send the user to GetMap instead of GetProjects)
        Intent appLinkIntent = getIntent();
        // Extras set by addShortcut; when both are present the project is opened directly and the
        // map is shown over this screen.
        String applink_project = appLinkIntent.getStringExtra("projectName");
        String applink_projectDesc = appLinkIntent.getStringExtra("projectDesc");

        if (applink_project != null && applink_projectDesc != null)
        {
            editor.putString("project",applink_project); //saves the projects to prefs
            editor.putString("projectDesc", applink_projectDesc);
            editor.commit();

            // Get new GTM data from file or server
            String manifestFile = GTViewer_Manifest.GetGtmFileNameForProject(applink_project, appContext);

            // With no manifest file on the device nothing is opened and the project list is shown
            // as usual.
            if (manifestFile != null)
            {
                gtviewer.GTVData = new GTViewer_GTM(appContext);
                gtviewer.GTVView = null;

                try {
                    if (!gtviewer.GTVData.Load(manifestFile, appContext, applink_project, gtviewer.log))
                    {
                        errorPopUp(getResources().getString(R.string.data_problem));
                        gtviewer.GTVData = null;

                        return;
                    }

                } catch (GTI_Exception | IOException e) {
                    errorString = e.getLocalizedMessage();
                    handler.sendEmptyMessage(MSG_ERROR_STRING);
                    Log.e("GTViewer exception", e.toString());
                    return;
                }
                // Built from the full display size because the fragment view does not exist yet.
                gtviewer.GTVView = new GTViewer_View(gtviewer.GTVData, screenWidth, screenHeight, gp);
                DoubleRange v = new DoubleRange(gtviewer.GTVData.DataRange);
                v.ExpandByPercentage(0.05);
                gtviewer.GTVView.SetViewRange(v);
                gtviewer.GTVView.DisplaySettings.SetUsingGtm(gtviewer.GTVData);
                gtviewer.GTVView.ClearHighlight();
                gtviewer.ClearViewInfo();

                Intent intent = new Intent(gp, GetMap.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent resultPendingIntent =
                        TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(intent)
                        .getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

                new NotificationCompat.Builder(this)
                        .setContentIntent(resultPendingIntent);

                // The map is opened with SINGLE_TOP; this activity continues below and still
                // builds the project list.
                startActivity(intent);
            }
        }

        //gets the server, username, and password strings
        server = gtviewer.Settings.Server;
        username = gtviewer.Settings.Username;
        password = gtviewer.Settings.Password;

        // Loads the rows and then starts the update check when there are projects.
        loadReadableProjects();

        // On recreation the fragment manager restores the existing fragment, so a second one is
        // added only on a fresh start.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.projLL, new MyFragment()).commit();

        Button btn = findViewById(R.id.serverButton);

        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                goToLogin();
            }
        });

        // Shows the user agreement when the current version's agreement flag is not yet set.
        try {
            String eulaKey = "EULA_" + getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (!app_preferences.getBoolean(eulaKey, false)) {
                LoadEulaPopup();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The new intent replaces the stored one so handleIntent and onResume read its data.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent();
    }

    /**
     * An unfinished download is stopped before the activity is destroyed.
     */
    @Override
    public void onDestroy(){
        if (currentConnection != null)
            killDownload();
        super.onDestroy();
    }

    /**
     * Download progress is saved only while a connection is active, so a restore without these
     * keys finds null lists and does not resume.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        if (currentConnection != null) {
            state.putInt("downloadSize", totalToDownload);
            state.putInt("totalDownloaded", downloadedTotalAtLastFile);
            state.putInt("downloadCount", downloadCount);
            state.putStringArrayList("filesToDownload", filesToDownload);
            state.putStringArrayList("selectedProjects", selectedProjects);
        }
        super.onSaveInstanceState(state);
    }

    /**
     * Resumes the download with the saved list, size and count when both file and project lists
     * were saved; the saved downloadedTotalAtLastFile value is restored into totalDownloaded.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<String> files = savedInstanceState.getStringArrayList("filesToDownload");
        int download_size = savedInstanceState.getInt("downloadSize");
        int download_count = savedInstanceState.getInt("downloadCount");
        selectedProjects = savedInstanceState.getStringArrayList("selectedProjects");
        totalDownloaded = savedInstanceState.getInt("totalDownloaded");
        if (files != null && selectedProjects != null){
            downloadFiles(files, download_size, download_count);
        }
    }

    /**
     * Reloads the rows on every later return unless the intent carries data, then refreshes the
     * credentials from the settings.
     */
    @Override
    public void onResume()
    {
        Log.e("GTViewer", "OnResume");
        super.onResume();
        Uri data = getIntent().getData();
        // reloads the projects when coming back to this screen without a URL to handle
        if (!firstLoad && data == null) {
            loadReadableProjects();
        }
        if (gtviewer == null) {
            gtviewer = (GTViewer) getApplicationContext();
        }
        server = gtviewer.Settings.Server;
        username = gtviewer.Settings.Username;
        password = gtviewer.Settings.Password;
        firstLoad = false;
    }

    /**
     * Handles an intent that opens a GTG file or a URL with project, position, preset and query parameters
     */
    private void handleIntent()
    {
        // File and content URIs are copied into the app's files directory and offered for GTG
        // import; any other scheme is read as a link with server, login, project, location, preset
        // and query parameters.
        Uri data = getIntent().getData();
        if (data == null)
            return;
        Log.e("GTViewer", "Custom URL scheme: " + data.getScheme());
        if (data.getScheme().equals("file"))
        {
            List<String> pathSegments = data.getPathSegments();
            if (pathSegments.size() > 0)
            {
                // only the plain file name is used so the copy stays in the files directory
                String fileName = new File(pathSegments.get(pathSegments.size() - 1)).getName();
                String filePath = getFilesDir() + "/" + fileName;
                // The copy is offered for import only if saving succeeded; otherwise an import
                // error is shown.
                if (GTI_Utilities.SaveFileFromImport(data, filePath, gp.getApplicationContext())) {
                    loadGTGFromIntent(filePath);
                } else {
                    errorPopUp(getResources().getString(R.string.problem_gtg_import));
                }
            }
        } else if (data.getScheme().equals("content"))
        {
            // The content provider's display name column gives the file name for the local copy.
            Cursor cursor = getContentResolver().query(data, new String[]{"_display_name"}, null, null, null);
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex("_display_name");
            if (nameIndex >= 0)
            {
                String displayName = cursor.getString(nameIndex);
                // only the plain file name is used so the copy stays in the files directory
                String filePath = getFilesDir() + "/" + new File(String.valueOf(displayName)).getName();
                if (GTI_Utilities.SaveFileFromImport(data, filePath, gp.getApplicationContext())) {
                    loadGTGFromIntent(filePath);
                } else {
                    errorPopUp(getResources().getString(R.string.problem_gtg_import));
                }
            }
            cursor.close();
        } else
        {
            // These fields are overwritten even when a parameter is absent, in which case they
            // become null.
            server = data.getQueryParameter("server");
            username = data.getQueryParameter("user");
            password = data.getQueryParameter("pass");
            String lat = data.getQueryParameter("lat");
            String lon = data.getQueryParameter("lon");
            String projectName = data.getQueryParameter("prj");
            String presetName = data.getQueryParameter("preset");
            String zoom = data.getQueryParameter("zoom");
            String queryName = data.getQueryParameter("query");
            String centerX = data.getQueryParameter("cenX");
            String centerY = data.getQueryParameter("cenY");

            // prompt values are given as two character parameters starting with "p" or "P"
            List<String> promptValues = new ArrayList<>();
            // Names come in order of first appearance, so "?P1=a&p2=b" gives [a, b]; any
            // two-character name starting with p or P counts, while "prj" and "preset" are too
            // long.
            for (String name : data.getQueryParameterNames())
            {
                if ((name.startsWith("p") || name.startsWith("P")) && name.length() == 2)
                {
                    promptValues.add(data.getQueryParameter(name));
                }
            }

            //finds the display name of the requested project
            String projectDesc = "";
            boolean projectFound = false;
            // The project must already be on the device; the name is compared ignoring case and
            // the stored display name is used.
            for (GTViewer_Project p : gtviewer.projectsList)
            {
                if (p.Name.equalsIgnoreCase(projectName))
                {
                    projectDesc = p.DisplayName;
                    projectFound = true;
                    break;
                }
            }
            if (!projectFound)
            {
                projectName = "";
            }

            if (projectName.equals(""))
            {
                errorPopUp(getResources().getString(R.string.cant_open_project));
                return;
            }

            editor.putString("project", projectName);
            editor.putString("projectDesc", projectDesc);
            editor.commit();
            String manifestFile = GTViewer_Manifest.GetGtmFileNameForProject(projectName, appContext);
            // Without a local GTM file the manifest must first come from the server in the link,
            // and the link is handled again once it arrives.
            if (manifestFile == null)
            {
                // no GTM file yet, so the manifest is downloaded from the server first
                if (server == null)
                {
                    errorPopUp(getResources().getString(R.string.cant_open_project));
                    return;
                }
                if (!server.startsWith("http://") && !server.startsWith("https://"))
                {
                    server = "http://" + server;
                }
                if (!server.endsWith("/gtviewer") && !server.endsWith("/gtviewer/"))
                {
                    if (server.endsWith("/"))
                    {
                        server = server + "gtviewer/";
                    } else
                    {
                        server = server + "/gtviewer/";
                    }
                }
                gtviewer.Settings.Server = server;
                gtviewer.Settings.Username = username;
                gtviewer.Settings.Password = password;
                // Logs in and downloads the manifest; finishedDownloading then calls handleIntent
                // again for this same intent. The login only happens when the list holds at least
                // one real project.
                checkForUpdates("urlSchemeGetManifest");
                return;
            }

            // loads the project data unless the same project is already loaded
            if (gtviewer != null && gtviewer.GTVData != null && gtviewer.GTVData.GTMFilename != null
                    && !manifestFile.equals(gtviewer.GTVData.GTMFilename)
                    || gtviewer.GTVData == null)
            {
                gtviewer.GTVData = new GTViewer_GTM(appContext);
                gtviewer.GTVView = null;
                try {
                    if (!gtviewer.GTVData.Load(manifestFile, appContext, projectName, gtviewer.log))
                    {
                        errorPopUp(getResources().getString(R.string.data_problem));
                        gtviewer.GTVData = null;
                        return;
                    }
                } catch (GTI_Exception | IOException e) {
                    errorString = e.getLocalizedMessage();
                    handler.sendEmptyMessage(MSG_ERROR_STRING);
                    Log.e("GTViewer exception", e.toString());
                    return;
                }
            }
            // The view is always rebuilt, even when the data was kept, so link parameters apply to
            // a fresh view.
            gtviewer.GTVView = new GTViewer_View(gtviewer.GTVData, screenWidth, screenHeight, gp);
            DoubleRange v = new DoubleRange(gtviewer.GTVData.DataRange);
            v.ExpandByPercentage(0.05);
            gtviewer.GTVView.SetViewRange(v);
            gtviewer.GTVView.DisplaySettings.SetUsingGtm(gtviewer.GTVData);
            // A named preset from the link takes priority over the project's default preset; an
            // unknown name shows the error and stops handling the link.
            if (presetName != null)
            {
                try {
                    gtviewer.GTVView.DisplaySettings.SetUsingPreset(gtviewer.GTVData.PresetMgr.GetPresetByName(presetName, gp));
                } catch (GTI_Exception e) {
                    errorString = e.getLocalizedMessage();
                    handler.sendEmptyMessage(MSG_ERROR_STRING);
                    Log.e("GTViewer exception", e.toString());
                    handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);
                    return;
                }
            } else if (gtviewer.GTVData.PresetMgr.DefaultPreset != null)
            {
                gtviewer.GTVView.DisplaySettings.SetUsingPreset(gtviewer.GTVData.PresetMgr.DefaultPreset);
            }

            if (queryName == null)
            {
                // shows the map at the given center or latitude/longitude
                if (centerX != null && centerY != null ? !isNumber(centerX) || !isNumber(centerY) : !isNumber(lat) || !isNumber(lon))
                {
                    errorAlert(getResources().getString(R.string.cant_open_project));
                    return;
                }
                DoublePoint point;
                if (centerX != null && centerY != null)
                {
                    // Center coordinates are taken as data X/Y and must fall inside the data
                    // range.
                    point = gtviewer.GTVData.ComputeSystemCoordinateFromXY(Double.parseDouble(centerX), Double.parseDouble(centerY));
                    if (!gtviewer.GTVData.DataRange.ContainsPoint(point))
                    {
                        errorAlert(getResources().getString(R.string.gps_out_of_range));
                        return;
                    }
                } else
                {
                    // Longitude is checked as X and latitude as Y against the project's GPS range
                    // before converting through the coordinate system.
                    if (!gtviewer.GTVData.DoesGpsRangeContainPointAtX(Double.parseDouble(lon), Double.parseDouble(lat)))
                    {
                        errorAlert(getResources().getString(R.string.gps_out_of_range));
                        return;
                    }
                    DoublePoint latLonPoint = gtviewer.GTVData.CoordSys.FromLatLon(Double.valueOf(lat), Double.valueOf(lon));
                    point = gtviewer.GTVData.ComputeSystemCoordinateFromXY(latLonPoint.X, latLonPoint.Y);
                    // Records that the map was opened at a geographic location.
                    editor.putBoolean("location", true);
                    editor.commit();
                }
                if (point != null)
                {
                    // A missing or empty zoom uses the project's default zoom level.
                    if (zoom != null && !zoom.equals(""))
                    {
                        gtviewer.GTVView.SetViewPosition(point, Double.valueOf(zoom).doubleValue());
                    } else
                    {
                        gtviewer.GTVView.SetViewPosition(point, gtviewer.GTVData.DefaultZoomLevel);
                    }
                    gtviewer.GTVView.ClearHighlight();
                    gtviewer.ClearViewInfo();
                    Intent intent = new Intent(gp, GetMap.class);
                    // The map opens in a new task that clears this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                return;
            }

            // runs the named query with the given prompt values
            String trimmedQueryName = queryName.trim();
            gtviewer.GTVQuery = gtviewer.GTVData.QueryMgr.GetQueryByName(trimmedQueryName);
            if (gtviewer.GTVQuery != null)
            {
                // Every prompt gets an empty answer, and link values fill only the displayable
                // prompts in order; with prompts [hidden, shown, shown] and values [a], the
                // answers are ["", "a", ""], and extra values are dropped.
                int promptCount = gtviewer.GTVQuery.PromptList.size();
                List<Integer> displayableIndices = new ArrayList<>(promptCount);
                List<String> promptAnswers = new ArrayList<>();
                for (int i = 0; i < gtviewer.GTVQuery.PromptList.size(); i++)
                {
                    if (gtviewer.GTVQuery.PromptList.get(i).PromptDisplayable)
                    {
                        displayableIndices.add(i);
                    }
                    promptAnswers.add("");
                }
                for (int i = 0; i < promptValues.size() && i < displayableIndices.size(); i++)
                {
                    promptAnswers.set(displayableIndices.get(i), promptValues.get(i));
                }
                // A search error is shown, but the results screen still opens.
                try {
                    gtviewer.GTVQuery.SearchForRecordsUsingPromptValues(promptAnswers);
                } catch (GTI_Exception e) {
                    errorAlert(e.getLocalizedMessage());
                }
                Intent intent = new Intent(gp, GetQueryResults.class);
                // The results screen gets the popup setting from this screen's own intent.
                intent.putExtra("popup", gp.getIntent().getBooleanExtra("popup", false));
                startActivity(intent);
            }
        }
    }

    /**
     * Null or text that Double.parseDouble rejects gives false; forms such as "1e3" count as
     * numbers.
     */
    private static boolean isNumber(String value)
    {
        if (value == null)
            return false;
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Asks the user to select the project that the given GTG file gets imported into
     */
    private void loadGTGFromIntent(final String filename)
    {
        // An empty name shows nothing; OK only stores the path, and the import happens when the
        // user next opens a project from the list, while Cancel leaves no import pending.
        if (!filename.equals(""))
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(gp);
            alertDialog.setTitle(getResources().getString(R.string.importing_gtg));
            alertDialog.setMessage(getResources().getString(R.string.gtg_select_project));
            alertDialog.setPositiveButton(gp.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, int which)
                {
                    gtgFileToImport = filename;
                }
            });
            alertDialog.setNegativeButton(gp.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, int which)
                {
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Passes straight through to the inherited download code.
     */
    @Override
    public void downloadFiles(ArrayList<String> filesToDownload, int totalToDownload, int downloadCount) {
        super.downloadFiles(filesToDownload, totalToDownload, downloadCount);
    }

    /**
     * After the download ends, projects whose short name (the text before "|" in each queued
     * entry) matches are checked again for completeness, the rows are rebuilt and the dialog is
     * dismissed and cleared so the next tap creates a new one.
     */
    @Override
    public void checkComplete() {
        super.checkComplete();
        Log.e("getprojects", "checkcomplete");
        //checks to make sure all data downloaded successfully
        for (int i=0; i < gtviewer.projectsList.size(); i++){
            GTViewer_Project p = gtviewer.projectsList.get(i);
            if (projToUpdate != null && projToUpdate.size() != 0) {
                for (int j=0; j < projToUpdate.size(); j++) {
                    String sn = projToUpdate.get(j).split("\\|")[0];
                    if (sn.equals(p.Name)) {
                        GTViewer_Manifest.checkProjectForCompleteness(gtviewer.projectsList.get(i).getName(), getApplicationContext(), null);
                    }
                }
            }
        }
        loadReadableProjects(); //reloads the projects, then dismisses the dialog
        mDialog.dismiss();
        mDialog = null;
    }

    /**
     * This function saves the screen size and opens the activity that displays the files of the selected project.
     */
    private void getFileList() throws GTI_Exception {
        // The screen size is stored before the file list screen opens.
        editor.putInt("screenWidth", screenWidth);
        editor.putInt("screenHeight", screenHeight);
        editor.commit();

        Intent intent = new Intent(getApplicationContext(), FilesListPopup.class);
        // The row text (display name and date) is passed, not the project's short name.
        intent.putExtra("selectedProject",readableProjects.get(contextSelection));
        startActivity(intent);
    }

    /**
     * This function shows the log file to allow the user to view current log file
     */
    private void viewLogFile()
    {
        // On tablets the log screen is asked to show as a popup.
        Intent intent = new Intent(gp.getApplicationContext(), GetLogFile.class);
        if (gtviewer.isTablet()){
            intent.putExtra("popup", true);
        }
        gp.startActivity(intent);
    }

    /**
     * This function deletes the project of the selected contextSelection and refreshes the listview.
     */
    private void deleteProject()
    {
        // Maps the selected row's display name to the project's short name, deletes its files,
        // photos and per-server preferences, then removes the row; with no matching project
        // nothing is deleted.
        gtviewer = (GTViewer) getApplicationContext();
        //finds the shortname so that the project files can be deleted
        String projToDelete = readableProjects.get(contextSelection);
        String[] parsedName = projToDelete.split("\\|");
        projToDelete = parsedName[0];
        String projectName = "";
        for (int i=0; i < gtviewer.projectsList.size(); i++){
            GTViewer_Project p = gtviewer.projectsList.get(i);
            if (p.getDisplayName().equals(projToDelete)){
                projectName = p.getName();
                break;
            }
        }
        if (projectName.equals(""))
            return;
        // Files inside the project directory are deleted first because File.delete cannot remove a
        // directory that still has entries; only top-level entries are removed.
        String cd = getFilesDir() + "/" + projectName;
        File file = new File(cd);
        if (file.isDirectory()){
            File[] entries = file.listFiles();
            for (File entry : entries){
                entry.delete();
            }
            boolean pDirDel = file.delete();
            Log.e("directory deleted", String.valueOf(pDirDel));
        }


        Log.e("directory", String.valueOf(file.isDirectory()));

        // getDir creates the photos directory when it does not exist, so the listing below always
        // has a directory to read.
        File directory = gp.getApplicationContext().getDir(projectName + "savedPhotos",MODE_PRIVATE);
        File[] files = directory.listFiles();
        for (File savedPhoto : files) {
            File photoFile = savedPhoto;
            photoFile.delete();
        }

        //removes the project from the names and dates list
        String projNamesDates = app_preferences.getString("namesDatesList", "none");
        String newProjList = "";
        String[] splitAr = projNamesDates.split("\\*", -1);
        for (int i=0; i < splitAr.length; i++)
        {
            String s = splitAr[i];
            if (!s.startsWith(projectName)) // keeps the entries of the other projects
            {
                if (newProjList.equals(""))
                {
                    newProjList = s;
                } else
                {
                    newProjList = newProjList + "*" + s;
                }
            }
        }
        if (!newProjList.equals(""))
        {
            editor.putString("namesDatesList", newProjList);
        } else
        {
            editor.remove("namesDatesList");
        }
        // The project is removed from memory along with its preferences for the current server,
        // whose keys have the form "server name suffix".
        for (int i=0; i < gtviewer.projectsList.size(); i++){
            GTViewer_Project p = gtviewer.projectsList.get(i);
            if (p.getDisplayName().equals(projToDelete)){
                // updates project list in memory, then preference cache
                gtviewer.projectsList.remove(i);

                editor.remove(server + " " + p.getName() + " favorites");
                editor.remove(server + " " + p.getName() + " viewCenterX");
                editor.remove(server + " " + p.getName() + " viewCenterY");
                editor.remove(server + " " + p.getName() + " zoomLevel");
                editor.remove(server + " " + p.getName() + " currentPreset");
                editor.remove(server + " " + p.getName() + " GTWebRaster");
                editor.commit();
            }
        }
        // Rewrites the saved project list from the updated list in memory.
        saveProjects(getApplicationContext());
        if (myAdapter != null){

            // The row goes from the list and the view; an empty list gets the placeholder row back
            // so the screen never shows zero rows.
            readableProjects.remove(contextSelection);
            myAdapter.notifyItemRemoved(contextSelection);

            if (readableProjects.size() == 0){
                readableProjects.add(getResources().getString(R.string.no_projects_device));
                myAdapter.notifyItemInserted(0);
            }

            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This function gets called once a request from DownloadFile() has retrieved a file from the
     * server, finishedDownloading() checks what to do next depending on the tag.
     */
    private void finishedDownloading(String fName, String fPath, String tag)
    {
        // "filesList" stores the downloaded path and project and opens the file list;
        // "getManifest" either checks for newer projects or handles the pending link again,
        // depending on loginType.
        if (tag.equals("filesList")){
            editor.putString("filesListFilename",fName);
            editor.putString("filesListProj",fPath);
            editor.putInt("screenWidth", screenWidth);
            editor.putInt("screenHeight", screenHeight);
            editor.commit();

            Intent intent = new Intent(getApplicationContext(), FilesListPopup.class);
            if (gtviewer.isTablet()){
                intent.putExtra("popup", true);
            }
            startActivity(intent);
        } else if (tag.equals("getManifest")){
            if (loginType.equals("updateCheck")) {
                checkForNewerProjects();
            } else if (loginType.equals("urlSchemeGetManifest"))
            {
                handleIntent();
            }
        }
    }

    /**
     * Compares the download dates of the projects with the dates in the manifest file and marks the projects
     * that have a newer version available. Both date formats, with and without seconds, are accepted.
     */
    private void checkForNewerProjects(){
        // Reads the downloaded manifest, keeps the lines visible to the user's group, and marks
        // matching rows whose manifest date is later than the download date.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String filename = prefs.getString("manifest", "getmanifest.aspx"); //gets the current manifest filename to check for updates
        String manFilePath = gp.getFilesDir() + "/" + filename;
        //makes sure there is an available manifest file for the server
        try {
            List<String> manifestResult = GTI_Utilities.LoadFileToList(manFilePath, gp.getApplicationContext());
            List<String> projUpdateList = new ArrayList<>();
            List<String> shNames = new ArrayList<>();
            for (int i=0; i < manifestResult.size(); i++) {
                String line = manifestResult.get(i);
                if (line != null && !line.trim().equals("")) {
                    // Lines split on "|" with empty fields kept; cell 0 is the short name, 1 the
                    // comma-separated groups, 2 the display name and 4 the date, and lines with
                    // fewer than five cells are skipped.
                    String[] cells = line.trim().split("\\|", -1);
                    if (cells.length < 5) {
                        continue;
                    }
                    String groups = cells[1];
                    String[] groupArr;
                    // An empty group field counts as "Default", so such projects are visible to
                    // everyone.
                    if (groups.compareTo("") == 0) {
                        groups = "Default";
                        groupArr = groups.split(",");
                    } else {
                        groupArr = groups.split(",");
                    }
                    for (String s : groupArr) {
                        //finds the projects available to the user for their selected group
                        if (s.compareTo("") != 0 && (s.compareToIgnoreCase(group) == 0 || s.compareToIgnoreCase("Default") == 0 ||
                                s.compareToIgnoreCase("<default>") == 0)) {
                            // An entry matches the user's group ignoring case or a default group;
                            // for example groups "a,b" with user group "b" gives
                            // "Display|date|short". The first matching group adds the entry once.
                            projUpdateList.add(cells[2] + "|" + cells[4] + "|" + cells[0]);
                            shNames.add(cells[0]);
                            break;
                        }
                    }
                }
            }
            for (int x=0; x < projUpdateList.size(); x++){
                String info = projUpdateList.get(x);
                String[] properties = info.split("\\|",-1);
                gtviewer = (GTViewer) getApplicationContext();
                boolean newerAvailable = false;
                for (int i=0; i < gtviewer.projectsList.size(); i++){
                    GTViewer_Project p = gtviewer.projectsList.get(i);
                    // A project on the device must match both the display name and the short name,
                    // each ignoring case.
                    if (p.getDisplayName().equalsIgnoreCase(properties[0]) && p.getName().equalsIgnoreCase(properties[2])){
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
                        SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                        Date current = null;
                        Date upd = null;

                        // Tries the dates in order: both with minutes only, then the download date
                        // with seconds, then both with seconds; the first attempt that parses
                        // decides, and break skips the rest.
                        dateCheck:
                        {
                            try {
                                current = sdf.parse(p.getDateDownloaded());
                                upd = sdf.parse(properties[1].trim());
                                if (current.before(upd)) {
                                    newerAvailable = true;
                                }
                                break dateCheck;
                            } catch (ParseException ignored) {
                            }

                            try {
                                if (current == null) {
                                    current = sdf2.parse(p.getDateDownloaded());
                                }
                                upd = sdf.parse(properties[1].trim());
                                if (current.before(upd)) {
                                    newerAvailable = true;
                                }
                                break dateCheck;
                            } catch (ParseException ignored) {
                            }

                            try {
                                if (current == null) {
                                    current = sdf2.parse(p.getDateDownloaded());
                                }
                                if (upd == null) {
                                    upd = sdf2.parse(properties[1].trim());
                                }
                                if (upd.after(current)) {
                                    newerAvailable = true;
                                }
                            } catch (ParseException e) {
                                errorAlert(e.toString());
                            }
                        }
                    }
                    String pDisplayName = properties[0];

                    // Rows starting with the display name get the newer-version marker appended
                    // once; incomplete rows and rows already marked are left as they are.
                    for (int z=0; z < readableProjects.size(); z++){
                        if (readableProjects.get(z).startsWith(pDisplayName)){
                            if (newerAvailable){
                                if (!readableProjects.get(z).endsWith(getResources().getString(R.string.incomplete)) &&
                                        !readableProjects.get(z).endsWith(getResources().getString(R.string.newer_available))){
                                    readableProjects.set(z, readableProjects.get(z) + "|" + getResources().getString(R.string.newer_available));
                                }
                            }
                        }
                    }
                }
                if (myAdapter != null){
                    myAdapter.notifyDataSetChanged();
                }
            }
        } catch (GTI_Exception e){
            errorAlert(e.getLocalizedMessage());
        }
    }

    /**
     * Logs into the server, then updates the selected projects or downloads the manifest file,
     * depending on the login type.
     */
    public void LoginRequest()
    {
        // Sends the login request; the callback normalises the returned group, then either updates
        // the queued projects or downloads the manifest for the update check or link.
        LoginRequest capRequest = new LoginRequest();
        try {
            capRequest.sendLoginRequest(this, new LoginCallback()
            {
                @Override
                public void connectionFinished(String userGroup)
                {
                    if (mDialog != null) { mDialog.dismiss(); }
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gp.getApplicationContext());
                    group = userGroup;
                    // The server's "<default>" group is stored as "default", and "<error>" or an
                    // empty group ends in an error popup.
                    if (group.equals("<default>"))
                        group = "default";

                    if (group.equals("<error>"))
                    {
                        gtviewer.log.Add(0, "There was a problem logging into " + server);
                        errorPopUp(getResources().getString(R.string.invalid_creds));
                    } else if (group.equals("")) {
                        gtviewer.log.Add(0, "There was a problem logging into " + server);
                        errorPopUp(getResources().getString(R.string.cant_connect_server) + " Unknown error.");
                    } else {
                        gtviewer.log.Add(0, "Successfully logged into " + server);
                        gtviewer.Settings.Group = group;
                        try
                        {
                            if (loginType.equals("update")) {
                                if (group == null || group.equals("<error>") || group.equals(""))
                                {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(gp);
                                    alertDialog.setTitle("GTViewer");
                                    alertDialog.setMessage(getResources().getString(R.string.bad_login));
                                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(final DialogInterface dialog, int which) {
                                        }
                                    });
                                    alertDialog.show();
                                } else
                                {
                                    // Downloads the projects queued in projToUpdate; completion
                                    // comes back through checkComplete.
                                    GTViewer_Manifest.updateFiles(server, projToUpdate, gp.getApplicationContext(), gp);
                                }
                            } else if (group != null && !group.equals("<error>") && !group.equals(""))
                            {
                                if (group.compareToIgnoreCase("<default>") == 0)
                                {
                                    group = "default";
                                }
                                editor.putString("group", group);
                                prefs = PreferenceManager.getDefaultSharedPreferences(gp.getApplicationContext());
                                String id = gtviewer.Settings.DeviceID;
                                String filenm = prefs.getString("manifest", "getmanifest.aspx");
                                String uname = gtviewer.Settings.Username;

                                if (!server.endsWith("/"))
                                {
                                    server = server + "/";
                                }
                                String fName = server + filenm + "?id=" + id + "&usr=" + Uri.encode(uname) + "&group=" + Uri.encode(group) + "&mode=upd";
                                Log.e("manifest URL", fName);
                                DownloadFile task = new DownloadFile();
                                task.appContext = gp.getApplicationContext();
                                Log.e("url", fName);
                                // Arguments are URL, local path, project (empty) and the tag that
                                // finishedDownloading dispatches on.
                                task.execute(fName, gp.getFilesDir() + "/" + filenm, "", "getManifest");
                            }
                        } catch (GTI_Exception e)
                        {
                            errorPopUp(e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void errorAlert(String err)
                {
                    // Login errors are always logged, but a popup appears only during a project
                    // update, posted to the UI thread.
                    Log.e("GTViewer", err);
                    if (loginType.equals("update"))
                    {
                        gp.runOnUiThread(() -> errorPopUp(err));
                    }
                }

                @Override
                public void saveLoginInfo()
                {
                    // Stores the credentials and server currently held by this activity.
                    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(gp.getApplicationContext()).edit();
                    // saves user credentials
                    e.putString("username", username);
                    e.putString("password", password);
                    e.putString("server", server);
                    e.commit();
                }
            });
        } catch (MalformedURLException e) {
            gtviewer.log.Add(5, "There was a problem logging into the server " + e.getLocalizedMessage());
            errorAlert(e.getLocalizedMessage());
        }
    }

    public void goToLogin()
    {
        // Opens the login screen from the server button.
        Intent intent = new Intent(getApplicationContext(), Login.class);
        startActivity(intent);
    }

    /**
     * This method loads the projects saved in the preferences to show the user
     */
    private void loadReadableProjects()
    {
        // Rebuilds the rows from the saved "projectsList" preference, or shows the placeholder
        // when nothing was saved, and finishes by starting the update check.
        Log.e("GTViewer", "loadReadableProjects");
        //make sure list is cleared
        if (!readableProjects.isEmpty())
            readableProjects.clear();
        String projNamesDates = app_preferences.getString("projectsList", "none");
        if (projNamesDates == "none"){
            //add empty message about no projects
            readableProjects.add(getResources().getString(R.string.no_projects_device));
        } else {
            // Entries are separated by "*" in the format saveProjects writes, and are parsed into
            // the application's project list.
            String[] splitAr = projNamesDates.split("\\*", -1);
            gtviewer = (GTViewer) getApplicationContext();
            if (splitAr.length != 0) {
                gtviewer.projectsList = GTI_Utilities.LoadProjectsToList(splitAr, this);
            }

            List<GTViewer_Project> projInfo = gtviewer.projectsList;

            //load up the standard projects
            for (int i = 0; i < projInfo.size(); i++){
                GTViewer_Project p = projInfo.get(i);
                String dD = GTI_Utilities.GetLocalDateString(p.getDateDownloaded(), getApplicationContext());
                String proj;
                // Complete projects show the download date in local form; incomplete ones show the
                // incomplete text, which also routes taps to the login screen.
                if (p.isComplete()) {
                    proj = p.getDisplayName() + "|" + dD;
                } else {
                    proj = p.getDisplayName() + "|" + getResources().getString(R.string.incomplete);
                }
                readableProjects.add(proj);
            }
            if (myAdapter != null){
                myAdapter.notifyDataSetChanged();
            }
        }
        // Called on both branches; checkForUpdates does nothing when only the placeholder row is
        // present.
        checkForUpdates("updateCheck");
    }

    /**
     * This function saves the project list to the preferences
     */
    public static void saveProjects(Context context){
        // Joins each project as "name|display|date|complete|gtmFile|server" and separates projects
        // with "*", for example "a|A|d|true|a.gtm|s*b|B|...". An empty list removes the key. The
        // application object is taken from gp, not from the parameter.
        Log.e("save", "projects");
        gtviewer = (GTViewer) gp.getApplicationContext();
        if (gtviewer.projectsList == null || gtviewer.projectsList.size() == 0){
            editor.remove("projectsList");
        } else {
            String projectsList = "";
            for (int i=0; i < gtviewer.projectsList.size(); i++) {
                GTViewer_Project p = gtviewer.projectsList.get(i);
                if (i == 0){
                    projectsList = p.getName() + "|" + p.getDisplayName() + "|" + p.getDateDownloaded() + "|" + p.isComplete() + "|" + p.getGtmFilename() + "|" + p.Server;
                } else {
                    projectsList = projectsList + "*" + p.getName() + "|" + p.getDisplayName() + "|" + p.getDateDownloaded() + "|" + p.isComplete() + "|" + p.getGtmFilename() + "|" + p.Server;
                }
            }
            editor.putString("projectsList", projectsList);
        }

        editor.commit();
    }

    /**
     * Logs into the server with the given login type if there are projects on the device.
     */
    public void checkForUpdates(String logtype){
        // Logs in only when the first row is a real project, with loginType set first because the
        // login callback reads it.
        if (!readableProjects.isEmpty() && !readableProjects.get(0).equals(getResources().getString(R.string.no_projects_device))){
            loginType = logtype;
            LoginRequest();
        }
    }

    public void LoadEulaPopup()
    {
        // Only an agree button is offered; dismissing the dialog leaves the flag unset, so the
        // agreement appears again on the next launch or project tap.
        AlertDialog alertDialog = new AlertDialog.Builder(GetProjects.gp).create();
        alertDialog.setTitle(getResources().getString(R.string.user_agreement));
        alertDialog.setMessage(getResources().getString(R.string.eula_body));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, gp.getResources().getString(R.string.agree),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final String key;
                        try {
                            // Uses the same per-version key that onCreate and the row taps check.
                            key = "EULA_" + getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            app_preferences.edit().putBoolean(key, true).commit();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
        alertDialog.show();
    }

    public static void errorPopUp(String error){
        // A pending errorString wins over the argument and is cleared after use, so each pending
        // message is shown once.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(GetProjects.gp);
        alertDialog.setTitle("GTViewer");
        if (!errorString.equals("")) {
            alertDialog.setMessage(errorString);
            errorString = "";
        } else {
            alertDialog.setMessage(error);
        }
        alertDialog.setPositiveButton(GetProjects.gp.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    @Override
    public void onCreateContextMenu (
            ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        // The activity is the context menu listener of every row, so each row gets the same
        // project menu.
        MenuInflater inflater = gp.getMenuInflater();
        inflater.inflate(R.menu.get_projects_context, menu);
    }

    private static void addShortcut(String projectName, String projectDescription)
    {
        // Keeps at most five dynamic shortcuts, newest first, keyed by project name; an existing
        // shortcut for the project moves to the front instead of being duplicated.
        ShortcutManager shortcutManager = gp.getSystemService(ShortcutManager.class);

        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
        List<ShortcutInfo> newShortcuts = new LinkedList<>(shortcuts);

        Intent intent = new Intent(gp.getApplicationContext(), GetProjects.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("projectName",projectName);
        intent.putExtra("projectDesc",projectDescription);

        ShortcutInfo newShortcut = new ShortcutInfo.Builder(gp, projectName)
                .setShortLabel(projectDescription)
                .setLongLabel(projectDescription)
                .setIntent(intent)
                .build();

        if (shortcuts.size() == 0)
        {
            shortcutManager.setDynamicShortcuts(Arrays.asList(newShortcut));
        } else
        {
            int index = -1;
            boolean shortcutExists = false;

            for (int i=0; i<shortcuts.size(); i++)
            {
                if (shortcuts.get(i).getId().equals(newShortcut.getId()))
                {
                    shortcutExists = true;
                    index = i;
                }
            }

            if (shortcutExists)
            {
                newShortcuts.remove(index);
            }

            // With five or more left, the entry at index 4 is removed; for example five shortcuts
            // plus a new one leave the first four with the new one in front.
            if (newShortcuts.size() >= 5)
            {
                newShortcuts.remove(4);
            }
            newShortcuts.add(0,newShortcut);

            shortcutManager.setDynamicShortcuts(newShortcuts);
        }
    }

    /**
     * Downloads a file from the server and writes it to the given path.
     * Parameters: URL, local file path, project (or empty) and the tag used in finishedDownloading().
     */
    private class DownloadFile extends AsyncTask<String, Integer, List<String>>
    {
        /**
         * Must be set before execute, because doInBackground reads the package info and settings
         * through it.
         */
        public Context appContext;
        /**
         * Non-null after a failure; onPostExecute checks it instead of the result.
         */
        public Exception thrownException = null;

        @Override
        protected List<String> doInBackground(String... params)
        {
            HttpURLConnection connection = null;
            try {
                // The result starts with the local path, project and tag, which onPostExecute
                // expects in positions 0 to 2, followed by the downloaded lines.
                String project = params[2];
                List<String> result = new ArrayList<>();
                result.add(params[1]);
                result.add(params[2]);
                result.add(params[3]);
                URL url = new URL(params[0]);
                String userAgent = "";
                try {
                    // Agent text has the form "GTI;Android;<sdk>;V=<version>;", or is empty if the
                    // package info cannot be read.
                    userAgent = "GTI;Android;" + Build.VERSION.SDK_INT + ";V="
                            + appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName + ";";
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                GTViewer appState = (GTViewer) appContext.getApplicationContext();
                // the enhanced security mode needs an encrypted info header
                if (appState.Settings.ServerInfo.SecurityMode.equals("Enhanced"))
                {
                    String id = appState.Settings.DeviceID;
                    String uname = appState.Settings.Username;
                    // The "master" project is sent as "<master>"; other names are sent as they
                    // are.
                    String projectInfo = project.equals("master") ? "<" + project + ">" : project;
                    String info = "|" + GTI_Utilities.GetString() + "|" + GTI_Utilities.GetShortDateString() + "|"
                            + UUID.randomUUID() + "|" + projectInfo + "|" + id + "|" + uname + "|" + GTI_Utilities.GetString();
                    GTV_DataEncryption encryption = new GTV_DataEncryption();
                    encryption.validFlag = 5;
                    encryption.value5 = info.length() * 5 + 111;
                    encryption.value7 = encryption.value5;
                    encryption.value6 = 0;
                    encryption.Clear();
                    encryption.validFlag = 3;
                    encryption.value3 = info;
                    encryption.Reset();
                    connection.setRequestProperty("Info", encryption.value3);
                }
                try {
                    // Any status other than 200 is recorded as an IOException with the code and
                    // message, for example "404 Not Found", and the result is null.
                    if (connection.getResponseCode() == 200) {
                        result = HttpGet.requestFile(result, connection.getInputStream());
                    } else {
                        thrownException = new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                        return null;
                    }
                } catch (Exception e) {
                    thrownException = e;
                    return null;
                }
                return result;
            } catch (Exception e) {
                thrownException = e;
                return null;
            } finally {
                if (connection != null) {
                    // The connection is released on every path, including failures.
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<String> result)
        {
            // Runs on the UI thread; a failure is reported through the activity, otherwise lines
            // from index 3 onward overwrite the local file before finishedDownloading receives the
            // path, project and tag.
            Exception exception = this.thrownException;
            if (exception != null)
            {
                GetProjects.this.errorAlert(exception.getLocalizedMessage());
            } else
            {
                File file = new File(result.get(0));
                try {
                    FileWriter fileWriter = new FileWriter(file);
                    BufferedWriter writer = new BufferedWriter(fileWriter);
                    try {
                        for (int i = 3; i < result.size(); i++) {
                            writer.write(result.get(i));
                            writer.newLine();
                        }
                    } finally {
                        writer.close();
                    }
                    finishedDownloading(result.get(0), result.get(1), result.get(2));
                } catch (Exception e) {
                    Log.e("Exception", e.getLocalizedMessage());
                    errorString = e.getLocalizedMessage();
                    // A write failure is shown through the handler's error popup, and
                    // finishedDownloading is not called.
                    handler.sendEmptyMessage(MSG_ERROR_STRING);
                }
            }
        }
    }

}
