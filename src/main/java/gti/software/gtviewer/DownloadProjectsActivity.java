/*
 * Lists the projects offered by the server, marks each one against a matching downloaded project
 * as newer, current or older, and lets the user tick projects to download. onCreate parses the
 * "projectsArrayDisplay" preference into the static projectsAvailable and projectDisplayNames
 * lists, which the fragment hands to the adapter. The view holder adds and removes
 * "fileName|displayName" keys in the inherited selectedProjects. It takes the file name from the
 * "projectNamesAvailable" preference at the same row index. The download button runs sortProjects
 * and then GTViewer_Manifest.updateFiles, and checkComplete returns to GetProjects. Static fields
 * let the nested static classes reach the live activity, so onDestroy clears them only when this
 * instance still owns them.
 */
package gti.software.gtviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity displays a list of projects that can be downloaded to the device, as well as check boxes that
 * allows the user to select the projects to download.
 */
public class DownloadProjectsActivity extends ProjectDownloader implements ProjectDownloaderCallback{

    /**
     * The current instance, kept static so the nested static holder, adapter and fragment can show
     * dialogs and read resources through it.
     */
    private static DownloadProjectsActivity dp;
    private static RecyclerView mRecyclerView;
    private static DownloadProjectsAdapter myAdapter;
    /**
     * One entry per row, either "displayName|localDate" or "displayName|localDate|status", or a
     * single no-projects message.
     */
    private static List<String> projectsAvailable = new ArrayList<String>();
    /**
     * Display names in the same order as projectsAvailable. A row position indexes both this list
     * and the file names stored under "projectNamesAvailable".
     */
    private static List<String> projectDisplayNames = new ArrayList<String>();
    private static Button downloadButton;
    /**
     * The projects already on the device, taken from the application object.
     */
    private List<GTViewer_Project> projects;
    public int pos;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned first so the nested classes' dialogs and resource lookups use this instance.
        dp = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_projects);
        final Toolbar myToolbar = (Toolbar) findViewById(R.id.available_projects_toolbar);
        setActionBar(myToolbar);

        GTViewer gtvInfo = (GTViewer) getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String pa = prefs.getString("projectsArrayDisplay", "none");

        // The static lists outlive the activity, so they are emptied before being rebuilt;
        // otherwise rows from an earlier instance would repeat.
        if (!projectsAvailable.isEmpty()) projectsAvailable.clear();
        if (!projectDisplayNames.isEmpty()) projectDisplayNames.clear();

        // Entries are separated by "*". Within an entry, field 0 is matched against a display
        // name, field 1 is the available date and field 2 is matched against the project name.
        if ((!pa.equals("")) && (pa != "none"))
        {

            // With limit -1, trailing empty pieces are kept and then skipped by the empty check;
            // for example "A|d|a*B|d|b*" gives three pieces, and the last is empty.
            String[] pas = pa.split("\\*", -1);

            for (int i = 0; i < pas.length; i++)
            {
                if (!pas[i].equals(""))
                {
                    String[] curr_proj = pas[i].split("\\|", -1);
                    Date dateAvailable = null;
                    String status = "";

                    projects = gtvInfo.projectsList;
                    if (projects != null)
                    {
                        int projArraySize = projects.size();
                        for (int j = 0; j < projArraySize; j++)
                        {
                            GTViewer_Project proj = projects.get(j);
                            // A downloaded project counts only when it is complete and both names
                            // match case-insensitively. Otherwise status stays empty and the row
                            // shows no status.
                            if ((proj.getDisplayName().equalsIgnoreCase(curr_proj[0])) &&
                                    (proj.isComplete()) &&
                                    (proj.getName().equalsIgnoreCase(curr_proj[2])))
                            {
                                // get date of downloaded project
                                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
                                // A fallback pattern that includes seconds, used when a date does
                                // not fit the minutes-only pattern.
                                SimpleDateFormat exceptionFormat;
                                exceptionFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                                Date dateDownloaded = null;
                                // Three attempts cover the format combinations: both dates without
                                // seconds, the downloaded date with seconds, and both dates with
                                // seconds. Each attempt re-parses only the dates that are still
                                // null.
                                try
                                {
                                    dateDownloaded = format.parse(proj.getDateDownloaded());
                                    dateAvailable = format.parse(curr_proj[1].trim());
                                    // Compares the parsed instants: a later available date means
                                    // newer, an equal one means current, and an earlier one means
                                    // older.
                                    if (dateAvailable.after(dateDownloaded))
                                        status = getResources().getString(R.string.newer_available);
                                    else if (dateAvailable.equals(dateDownloaded)) status = getResources().getString(R.string.current);
                                    else
                                        status = getResources().getString(R.string.older);
                                }
                                catch (ParseException ex)
                                {
                                    try
                                    {
                                        // The downloaded date is re-parsed only if the first
                                        // attempt left it null, so a value that already parsed is
                                        // kept.
                                        if (dateDownloaded == null) dateDownloaded = exceptionFormat.parse(proj.getDateDownloaded());
                                        dateAvailable = format.parse(curr_proj[1].trim());
                                        if (dateAvailable.after(dateDownloaded))
                                            status = getResources().getString(R.string.newer_available);
                                        else if (dateAvailable.equals(dateDownloaded)) status = getResources().getString(R.string.current);
                                        else
                                            status = getResources().getString(R.string.older);
                                    }
                                    catch (ParseException exx)
                                    {
                                        try
                                        {
                                            if (dateDownloaded == null) dateDownloaded = exceptionFormat.parse(proj.getDateDownloaded());
                                            // Reached when the available date also carries
                                            // seconds; it is parsed with the fallback pattern only
                                            // if the short pattern failed.
                                            if (dateAvailable == null) dateAvailable = exceptionFormat.parse(curr_proj[1].trim());

                                            if (dateAvailable.after(dateDownloaded))
                                                status = getResources().getString(R.string.newer_available);
                                            else if (dateAvailable.equals(dateDownloaded))
                                                status = getResources().getString(R.string.current);
                                            else
                                                status = getResources().getString(R.string.older);
                                        }
                                        catch (ParseException exxx)
                                        {
                                            // When neither pattern fits, the parse error is shown
                                            // and status stays empty, but the row is still listed.
                                            AlertDialog.Builder downloadAlert = new AlertDialog.Builder(dp);
                                            downloadAlert.setTitle("GTViewer");
                                            downloadAlert.setMessage(exxx.getLocalizedMessage());
                                            downloadAlert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                                            {
                                                public void onClick (DialogInterface dialog, int arg1)
                                                {
                                                }
                                            });

                                            downloadAlert.show();
                                        }
                                    }
                                }
                            }
                        }
                    }



                    // The raw available date is converted for display here; the comparison above
                    // used the unconverted string.
                    String goodDate = GTI_Utilities.GetLocalDateString(curr_proj[1].trim(), dp.getApplicationContext());

                    String item;

                    // Rows without a matching downloaded project get two fields, and the adapter
                    // appends " - status" only when a third field exists.
                    if (status.equals(""))
                        item = curr_proj[0] + "|" + goodDate;
                    else
                        item = curr_proj[0] + "|" + goodDate + "|" + status;
                    projectsAvailable.add(item);
                    projectDisplayNames.add(curr_proj[0]);
                }

            }

            // Every piece was empty, so a single no-projects row stands in for the list.
            if (projectsAvailable.isEmpty())
            {
                projectsAvailable.add(getResources().getString(R.string.no_projects_available));
            }
        }
        else
        {
            projectsAvailable.add(getResources().getString(R.string.no_projects_available));
        }

        downloadButton = (Button)findViewById(R.id.downloadButton);
        // A GTI_Exception from downloadProjects is shown as an alert that starts with the
        // error-downloading text followed by the exception message.
        downloadButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                try
                {
                    downloadProjects();
                }
                catch (GTI_Exception ex)
                {
                    AlertDialog.Builder downloadAlert = new AlertDialog.Builder(dp);
                    downloadAlert.setTitle("GTViewer");
                    String downloadError = getResources().getString(R.string.error_downloading_project) + " - " + ex.getLocalizedMessage();
                    downloadAlert.setMessage(downloadError);
                    downloadAlert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick (DialogInterface dialog, int arg1)
                        {
                        }
                    });

                    downloadAlert.show();
                }

            }

        }

        );

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would create a second list.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().
                    beginTransaction().
                    add(R.id.dload_projLL, new DownloadProjectsFragment()).commit();
        }

    }

    /**
     * Opens the Login activity on top of this one.
     */
    public void goToLogin()
    {
        Intent intent = new Intent(this.getApplicationContext(), Login.class);
        startActivity(intent);
    }

    /**
     * Rebuilds selectedProjects in row order, keeping "fileName|displayName" only for rows whose
     * display name and file name both appear among the current selections. For example, selections
     * "f2|B" and "f1|A" with rows A then B become "f1|A", "f2|B". The file name and the display
     * name are checked against separate lists, not as a pair.
     */
    private void sortProjects()
    {
        List<String> validProjects = new ArrayList<>();
        List<String> projectsSelected = new ArrayList<>();
        List<String> downloadFileNames = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dp.getApplicationContext());
        String names = prefs.getString("projectNamesAvailable", null);
        // Indexed by row in the loop below, so it needs at least as many entries as
        // projectDisplayNames.
        String[] dFileNames = names.split("\\|", -1);
        for(int i = 0; i < selectedProjects.size(); i++)
        {
            String[] curr_project = selectedProjects.get(i).split("\\|", -1);
            String dateNameCS = curr_project[0];

            projectsSelected.add(curr_project[1]);
            downloadFileNames.add(dateNameCS);
        }

        for(int j = 0; j < projectDisplayNames.size(); j++)
        {
            if((projectsSelected.contains(projectDisplayNames.get(j))) &&
                    (downloadFileNames.contains(dFileNames[j])))
            {
                validProjects.add(dFileNames[j]+"|"+projectDisplayNames.get(j));
            }
        }

        // Cleared and refilled in place, so every holder of this list reference sees the filtered
        // order.
        selectedProjects.clear();

        for(int k = 0; k < validProjects.size(); k++)
        {
            selectedProjects.add(validProjects.get(k));
        }


    }

    /**
     * Updates the project(s) selected.
     *
     * @throws GTI_Exception
     */
    private void downloadProjects() throws GTI_Exception
    {
        // mDialog is inherited. It blocks the screen and cannot be cancelled by the user, and
        // errorAlert dismisses it on failure.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getResources().getString(R.string.please_wait) + "...");
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.show();
        GTViewer globalVars = (GTViewer) getApplicationContext();
        // Must run before updateFiles so that it receives the filtered list in row order.
        sortProjects();
        GTViewer_Manifest.updateFiles(globalVars.Settings.Server, selectedProjects, getApplicationContext(), this);
    }

    @Override
    public void onDestroy()
    {
        // A download still in progress is stopped when the activity is destroyed.
        if (currentConnection != null)
        {
            killDownload();
        }
        // A newer instance may already have replaced dp, for example after a rotation. Clearing
        // only this instance's references leaves the newer instance's views in place.
        if (dp == this)
        {
            dp = null;
            mRecyclerView = null;
            myAdapter = null;
            downloadButton = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {

        // Progress is saved only while a connection is open, so a restore with nothing saved finds
        // no file list and resumes nothing.
        if (currentConnection != null)
        {
            outState.putInt("downloadSize", totalToDownload);
            outState.putInt("totalDownloaded", downloadedTotalAtLastFile);
            outState.putInt("downloadCount", downloadCount);
            outState.putStringArrayList("filesToDownload", filesToDownload);
            outState.putStringArrayList("selectedProjects", selectedProjects);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState)
    {

        int downSize = 0, downCount = 0;

        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<String> downloadFileNames;
        downloadFileNames = savedInstanceState.getStringArrayList("filesToDownload");
        downSize = savedInstanceState.getInt("downloadSize");
        downCount = savedInstanceState.getInt("downloadCount");
        // A missing file list, or a zero size or count, means no download was in progress, so
        // nothing resumes.
        if ((downloadFileNames != null) && (downSize != 0) && (downCount != 0))
        {
            selectedProjects = savedInstanceState.getStringArrayList("selectedProjects");
            // Saved from downloadedTotalAtLastFile and restored into totalDownloaded before
            // downloadFiles resumes with the saved list, size and count.
            totalDownloaded = savedInstanceState.getInt("totalDownloaded");
            downloadFiles(downloadFileNames, downSize, downCount);
        }
    }

    /**
     * Returns to the project list once downloading is complete.
     */
    @Override
    public void checkComplete()
    {
        super.checkComplete();
        Intent intent = new Intent(getApplicationContext(), GetProjects.class);
        // CLEAR_TOP brings an existing GetProjects to the front and finishes the activities above
        // it, including this one, instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }



    public boolean isTablet()
    {
        // Returns true only on API 13 or later with a smallest width of at least 700dp; for
        // example, a width of 600 gives false.
        if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= 13)
        {
            Configuration config = getResources().getConfiguration();
            Log.e("screenWidthDP", String.valueOf(config.smallestScreenWidthDp));
            if (config.smallestScreenWidthDp >= 700)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void errorAlert(String error)
    {
        // The progress dialog is cancelled first so the alert is not left behind it.
        if (mDialog != null) if (mDialog.isShowing()) mDialog.cancel();

        AlertDialog.Builder downloadAlert = new AlertDialog.Builder(dp);
        downloadAlert.setTitle("GTViewer");
        downloadAlert.setMessage(error);
        downloadAlert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick (DialogInterface dialog, int arg1)
            {
            }
        });

        downloadAlert.show();
    }


    /**
     * Binds the static projectsAvailable rows to cards, and records the last long-pressed row for
     * the context menu that the activity builds.
     */
    public static class DownloadProjectsAdapter extends RecyclerView.Adapter<DownloadProjectsAdapter.DownloadProjectsViewHolder>
    {
        private List<String> mDataset;
        /**
         * Set by the long-click listener in onBindViewHolder and read through getPosition.
         */
        private int position;

        public int getPosition()
        {
            return position;
        }

        public void setPosition(int pos)
        {
            this.position = pos;
        }

        public DownloadProjectsAdapter(List<String> data)
        {
            mDataset = data;
        }

        public static class DownloadProjectsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public CardView mCardView;
            public TextView tvProjectName;
            public TextView tvProjectDate;
            public CheckBox cbProjectSelected;


            public DownloadProjectsViewHolder(View v)
            {
                super(v);
                v.setOnClickListener(this);
                // Context menus for every card are built by the activity held in dp.
                v.setOnCreateContextMenuListener(dp);
                mCardView = (CardView) v.findViewById(R.id.proj_card_view);
                tvProjectName = (TextView) v.findViewById(R.id.tv_proj_name);
                tvProjectDate = (TextView) v.findViewById(R.id.tv_proj_date);
                cbProjectSelected = (CheckBox) v.findViewById(R.id.cb_proj_selected);

            }

            public void onClick(View v)
            {
                // The clicked row's index, used for projectsAvailable, projectDisplayNames and the
                // file names alike.
                int position = mRecyclerView.getChildLayoutPosition(v);
                // if there are no projects available, make sure nothing happens on a (meaningless) click
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dp.getApplicationContext());
                String names = prefs.getString("projectNamesAvailable", "none");
                String[] dFileNames = names.split("\\|", -1);
                // The placeholder is recognised by the text of the first row, so clicks do nothing
                // when no projects are listed.
                if (projectsAvailable.get(0).equals(dp.getResources().getString(R.string.no_projects_available)))
                {
                    return;
                }
                else if (projectsAvailable.get(position).equals(dp.getResources().getString(R.string.cant_dload_older)))
                {
                    AlertDialog.Builder downloadAlert = new AlertDialog.Builder(dp);
                    downloadAlert.setTitle("GTViewer");

                    downloadAlert.setMessage(dp.getResources().getString(R.string.cant_dload_older));
                    downloadAlert.setPositiveButton(dp.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick (DialogInterface dialog, int arg1)
                        {
                        }
                    });

                    downloadAlert.show();
                }
                else
                {
                    // The checkbox state decides whether this click removes or adds the selection,
                    // and selectedProjects is then updated to match.
                    if (cbProjectSelected.isChecked())
                    {
                        // unselect

                        cbProjectSelected.setChecked(false);

                        // The i-- after each removal keeps the entry that shifts into the freed
                        // slot from being skipped, so every matching duplicate is removed.
                        for (int i = 0; i < dp.selectedProjects.size(); i++)
                        {
                            boolean matchProjName = false;
                            String[] proj_str = dp.selectedProjects.get(i).split("\\|", -1);
                            String dateNameCS = proj_str[0];
                            matchProjName = proj_str[1].equals(projectDisplayNames.get(position));
                            if((matchProjName) && dateNameCS.equals(dFileNames[position]))
                                dp.selectedProjects.remove(i--);
                        }

                        // The download button is disabled once the last selection is removed.
                        if ((dp.selectedProjects.size() == 0) && (downloadButton != null))
                            downloadButton.setEnabled(false);
                    }
                    else
                    {
                        // select

                        cbProjectSelected.setChecked(true);

                        // Uses the same "fileName|displayName" key that sortProjects and
                        // onBindViewHolder read.
                        dp.selectedProjects.add(dFileNames[position] + "|" + projectDisplayNames.get(position));

                        if (downloadButton != null) downloadButton.setEnabled(true);
                    }
                }

            }
        }



        @Override
        public DownloadProjectsViewHolder onCreateViewHolder (ViewGroup viewGroup, int i)
        {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dload_proj_card_item, viewGroup, false);
            DownloadProjectsViewHolder mDownloadProjectsViewHolder = new DownloadProjectsViewHolder(v);
            return mDownloadProjectsViewHolder;
        }

        @Override
        public void onBindViewHolder (DownloadProjectsViewHolder holder, int i)
        {
            // An empty list or the placeholder shows an alert, and OK closes the activity.
            if ((mDataset == null) || (mDataset.size() == 0) ||
                    (mDataset.get(0).equals(dp.getResources().getString(R.string.no_projects_available))))
            {
                AlertDialog.Builder downloadAlert = new AlertDialog.Builder(dp);
                downloadAlert.setTitle("GTViewer");
                downloadAlert.setMessage(dp.getResources().getString(R.string.no_projects_available));
                downloadAlert.setPositiveButton(dp.getResources().getString(R.string.ok), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dp.finish();
                            }
                        });
                downloadAlert.show();

            }

            else
            {
                // Split without a limit drops trailing empty strings, so proj_info.length tells
                // whether a status field is present.
                String[] proj_info = mDataset.get(i).split("\\|");
                // Captured as final for the long-click listener below.
                final int pos = holder.getAdapterPosition();

                String projName = "";
                String projDate = "";

                if (proj_info[0].equals(dp.getResources().getString(R.string.no_projects_device)))
                {
                    projName = proj_info[0];
                    projDate = "";
                    holder.tvProjectName.setText(projName);
                    holder.tvProjectDate.setText(projDate);

                }
                else
                {
                    // The checkbox is set on every bind from selectedProjects, where the selection
                    // itself lives, not the view.
                    String[] dFileNames = PreferenceManager.getDefaultSharedPreferences(dp.getApplicationContext()).getString("projectNamesAvailable", "none").split("\\|", -1);
                    // Recycled holders keep their old check state, so it is recomputed from
                    // selectedProjects; a row beyond the file-name list stays unchecked.
                    holder.cbProjectSelected.setChecked((i < dFileNames.length) &&
                            dp.selectedProjects.contains(dFileNames[i] + "|" + projectDisplayNames.get(i)));

                    // The activated state follows the checkbox, so any activated-state styling
                    // matches the selection.
                    holder.itemView.setActivated(holder.cbProjectSelected.isChecked());
                    projName = proj_info[0];
                    projDate = proj_info[1];
                    if (proj_info.length == 3)
                    {
                        projDate = projDate + " - " + proj_info[2];
                    }

                    holder.tvProjectName.setText(projName);
                    holder.tvProjectDate.setText(projDate);
                }

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        setPosition(pos);
                        // Returning false leaves the long press unconsumed, so the context menu
                        // registered on the view can still open.
                        return false;
                    }
                });
            }

        }

        @Override
        public int getItemCount ()
        {
            // The placeholder counts as one row.
            return mDataset.size();
        }
    }

    /**
     * Hosts the RecyclerView and builds the adapter over projectsAvailable, which onCreate has
     * already filled.
     */
    public static class DownloadProjectsFragment extends Fragment
    {

        @Override
        public void onCreate (Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_blank, container, false);
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_recycler_view);
            mRecyclerView.setHasFixedSize(true);

            // The adapter keeps this same list object, so changes to projectsAvailable are visible
            // to it without a copy.
            myAdapter = new DownloadProjectsAdapter(projectsAvailable);
            mRecyclerView.setAdapter(myAdapter);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);


            return rootView;
        }
    }
}
