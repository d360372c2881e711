/*
 * Builds the redline toolbar fragment: each tool button switches the shared
 * `GetMap.redlineOverlay` into a drawing mode by setting its `type` string and showing that
 * button's "_selected" drawable. Before a mode changes, the current session-graphics selection is
 * cleared and an overlay in "edit" mode is saved; a map redraw is then requested by posting
 * `MSG_GET_MAP` to `GetMap.handler`. `clearSelectedIcon` decides which icon to reset from the
 * current `type`, so every mode setter calls it before assigning the new `type`. Server sync runs
 * in two `AsyncTask`s: a POST of selected items and a GET of records above the highest shared id,
 * whose lines go to `SessionGraphicsMgr.ProcessUpdate`. `updateMessage` is shared across these
 * steps to label the final success or failure message.
 */
package gti.software.gtviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Every redline UI action goes through static state on `GetMap`: the overlay, the handler and
 * `errorString`. So this fragment assumes `GetMap` has set those up before any button is tapped.
 */
public class RedlinePopup extends Fragment {
    /**
     * Codes posted to `GetMap.handler`. `MSG_DEFAULT_ERROR` shows whatever `GetMap.errorString`
     * holds, so callers assign `errorString` first, and it also carries success messages.
     */
    protected static final int MSG_GET_MAP = 2;
    protected static final int MSG_DEFAULT_ERROR = 19;
    protected static final int MSG_STOP_PROGRESS = 21;
    protected static final int MSG_SHOW_PROGRESS = 22;
    protected static final int     MSG_REDLINE_TEXT = 32;

    /**
     * Application object, cast in `onCreate`; it holds `GTVData` (session graphics, symbols, share
     * settings) and `Settings` used for requests.
     */
    GTViewer gtviewer;
    /**
     * Self-reference set in `onCreate`, used by dialogs and the async tasks to reach the
     * fragment's context, activity and methods.
     */
    private RedlinePopup rp;
    /**
     * Label placed before the outcome text, e.g. "Upload" plus the successful string. Reset to ""
     * after each completed sync or failed precondition.
     */
    private String updateMessage = "";
    /**
     * Note typed in the upload dialog, read by `buildPost` when it builds the post body.
     */
    private String note = "";

    /**
     * Tool buttons whose backgrounds toggle between the plain drawable and the "_selected"
     * drawable to show the active mode. Set in `setupRedliningButtons`, so every method using them
     * needs the view created first.
     */
    private ImageButton btnFreehand = null;
    private ImageButton btnCircle = null;
    private ImageButton btnDelete = null;
    private ImageButton btnSelect = null;
    private ImageButton btnText = null;
    private ImageButton btnRect = null;
    private ImageButton btnShape = null;
    private ImageButton btnLine = null;
    private ImageButton btnDim = null;
    private ImageButton btnLL = null;
    private ImageButton btnSymbol = null;
    private Button btnDone = null;
    private ImageButton btnEdit = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is expected to be the `GTViewer` application class; the cast
        // fails otherwise.
        gtviewer = (GTViewer)getActivity().getApplicationContext();
        rp = this;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        // Inflated with a null parent, so layout attributes on the layout's root element are not
        // applied. The fragment is attached by the caller.
        View v = inflater.inflate(R.layout.redline_popup_new, null);
        setupRedliningButtons(v);
        return v;
    }

    /**
     * Wires every toolbar button. Most listeners share the same guard: taps are ignored once
     * `redlineFinished` is set or while the overlay is in "text" mode. This blocks mode changes
     * mid-text entry; Edit is the only button without the guard.
     */
    public final void setupRedliningButtons(View v) {
        btnFreehand = (ImageButton)v.findViewById(R.id.btnFreehand);
        btnCircle = (ImageButton)v.findViewById(R.id.btnCircle);
        btnDelete = (ImageButton)v.findViewById(R.id.btnDelete);
        btnSelect = (ImageButton)v.findViewById(R.id.btnSelect);
        btnText = (ImageButton)v.findViewById(R.id.btnText);
        btnRect = (ImageButton)v.findViewById(R.id.btnRect);
        btnShape = (ImageButton)v.findViewById(R.id.btnShape);
        btnEdit = (ImageButton)v.findViewById(R.id.btnEdit);
        btnLine = (ImageButton)v.findViewById(R.id.btnLine);
        btnDim = (ImageButton)v.findViewById(R.id.btnDimension);
        btnLL = (ImageButton)v.findViewById(R.id.btnLL);
        btnSymbol = (ImageButton)v.findViewById(R.id.btnSymbol);

        btnFreehand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same guard used by the tool listeners below. `type` must be non-null for
                // `equals` to run.
                if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                    return;

                setFreehand();
            }
        });

        btnCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                    return;

                setCircle();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                    return;

                deleteSelectedRedlines();
            }
        });

        btnRect.setOnClickListener(v1 -> {
            if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                return;

            setRect();
        });

        btnText.setOnClickListener(v12 -> {
            if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                return;

            setText();
        });


        btnSelect.setOnClickListener(v13 -> {
            if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                return;

            setSelect();
        });

        btnShape.setOnClickListener(v14 -> {
            if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                return;

            setShape();
        });

        // Edit is not blocked in text mode or after finishing, so `editSelectedRedlines` handles
        // those states itself.
        btnEdit.setOnClickListener(v15 -> editSelectedRedlines());

        btnLine.setOnClickListener(v16 -> {
            if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                return;

            setLine();
        });

        btnDim.setOnClickListener(v17 -> {
            if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                return;

            SetDimension();
        });

        btnLL.setOnClickListener(v18 -> {
            if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                return;

            SetLeaderLine();
        });

        btnSymbol.setOnClickListener(v19 -> {
            if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                return;

            SetSymbol();
        });

        final Button btnRedMore = (Button)v.findViewById(R.id.btnRedlineMore);
        final Button btnUpdates = (Button)v.findViewById(R.id.btnGetUpdates);
        btnDone = (Button)v.findViewById(R.id.btnRedlineDone);
        final Button btnSettings = (Button)v.findViewById(R.id.btnRedlineSettings);

        btnRedMore.setOnClickListener(v23 -> {
            if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                return;

            // The overlay is put in select mode before the extra-tools view opens, so no drawing
            // tool stays active behind it.
            setSelect();
            GetMap.loadRedlineMoreView();
        });

        btnUpdates.setOnClickListener(v24 -> {
            if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                return;

            // Both the share project and server URL must be set. `buildGetRequest` appends paths
            // to the URL and encodes the project without its own null checks.
            if (gtviewer.GTVData.GTShareProject != null && gtviewer.GTVData.GTShareServerURL != null) {
                GetMap.handler.sendEmptyMessage(MSG_SHOW_PROGRESS);

                // If something besides delete before, make sure this makes updates
                if (!updateMessage.equals("Delete") && !updateMessage.equals("Upload"))
                    updateMessage = "Get Updates";

                // Build & send get request
                buildGetRequest(gtviewer.GTVData.SessionGraphicsMgr.GetHighestSharedId());
            } else {
                GetMap.errorString = getResources()
                        .getString(R.string.unable_get_redlines);
                GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
            }
        });

        btnDone.setOnClickListener(v25 -> {
            if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                return;

            // `GetMap` ends the session. Later taps on guarded buttons are ignored while
            // `redlineFinished` is true.
            GetMap.FinishRedlining();
        });

        btnSettings.setOnClickListener(v26 -> {
            if (GetMap.redlineOverlay.redlineFinished || GetMap.redlineOverlay.type.equals("text"))
                return;

            GetMap.loadRedlineSettingsPopup();
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    // Deletes all of the selected redlines
    public void deleteSelectedRedlines(){

        if(GetMap.redlineOverlay.type.equals("edit")){
            GetMap.redlineOverlay.resetRedlineOverlay();
            GetMap.redlineOverlay.invalidate();
            setSelect();
        }

        // Remove from itemList
        if (!GetMap.redlineOverlay.customizing && !GetMap.redlineOverlay.selectingSymbol) {
            boolean modified = false;
            // Calls `Delete` on each selected item and marks the manager modified once per item.
            // For example, two selected out of three gives two `Delete` calls and two `Modified`
            // calls, but one redraw below.
            for (int k = 0; k < gtviewer.GTVData.SessionGraphicsMgr.itemList.size(); k++) {
                GTViewer_SessionItem SI = gtviewer.GTVData.SessionGraphicsMgr.itemList.get(k);

                if (SI.IsSelected()) {
                    SI.Delete();
                    gtviewer.GTVData.SessionGraphicsMgr.Modified();
                    modified = true;
                }
            }

            // Update screen, go back to select mode
            if (modified) {
                GetMap.handler.sendEmptyMessage(MSG_GET_MAP);
                setSelect();
                GetMap.redlineOverlay.resetRedlineOverlay();
            }
        }
    }

    // Sets the current type to free hand
    public void setFreehand(){
        // Clear selections
        clearSelectedIcon();


        // Just to be safe, clear session graphics selection
        boolean modified = false;
        // Drawing a new graphic with items still selected would leave them highlighted, so the
        // selection is dropped and a redraw is requested.
        if(gtviewer.GTVData.SessionGraphicsMgr.HasSelectedItems()){
            gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
            modified = true;
        }
        // An in-progress edit is committed with `saveSessionGraphic` before `type` changes away
        // from "edit"; after the change the overlay no longer treats it as an edit.
        if(GetMap.redlineOverlay.type.equals("edit")){
            GetMap.redlineOverlay.saveSessionGraphic();
            modified = true;
        }

        // Update, if necessary
        if(modified)
            GetMap.handler.sendEmptyMessage(MSG_GET_MAP);

        // `type` is the mode string the overlay acts on; "free" selects freehand drawing.
        GetMap.redlineOverlay.type = "free";
        GetMap.redlineOverlay.redlineFinished = false;
        // Delete shows its plain icon because selection was cleared above.
        btnDelete.setBackgroundResource(R.drawable.delete);
        btnFreehand.setBackgroundResource(R.drawable.freehand_selected);
    }

    /**
     * Same sequence as `setFreehand`: reset icons, clear selection, save any edit, redraw if
     * needed, then switch the overlay to "circle" and highlight the circle button.
     */
    public void setCircle(){
        // Clear selections
        clearSelectedIcon();

        // Just to be safe, clear session graphics selection
        boolean modified = false;
        if(gtviewer.GTVData.SessionGraphicsMgr.HasSelectedItems()){
            gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
            modified = true;
        }
        if(GetMap.redlineOverlay.type.equals("edit")){
            GetMap.redlineOverlay.saveSessionGraphic();
            modified = true;
        }

        // Update, if necessary
        if(modified)
            GetMap.handler.sendEmptyMessage(MSG_GET_MAP);

        GetMap.redlineOverlay.type = "circle";
        GetMap.redlineOverlay.redlineFinished = false;
        btnDelete.setBackgroundResource(R.drawable.delete);
        btnCircle.setBackgroundResource(R.drawable.circle_selected);
    }

    /**
     * Only clears the finished flag; it changes neither the mode nor any icon.
     */
    public void setDelete(){
        GetMap.redlineOverlay.redlineFinished = false;
    }

    /**
     * Same sequence as `setFreehand`, switching the overlay to "rect" mode.
     */
    public void setRect(){
        // Clear selections
        clearSelectedIcon();

        // Just to be safe, clear session graphics selection
        boolean modified = false;
        if(gtviewer.GTVData.SessionGraphicsMgr.HasSelectedItems()){
            gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
            modified = true;
        }
        if(GetMap.redlineOverlay.type.equals("edit")){
            GetMap.redlineOverlay.saveSessionGraphic();
            modified = true;
        }

        // Update, if necessary
        if(modified)
            GetMap.handler.sendEmptyMessage(MSG_GET_MAP);

        GetMap.redlineOverlay.type = "rect";
        GetMap.redlineOverlay.redlineFinished = false;
        btnDelete.setBackgroundResource(R.drawable.delete);
        btnRect.setBackgroundResource(R.drawable.rectangle_selected);
    }

    // Sets the current type to text
    public void setText(){
        // Clear selections
        clearSelectedIcon();

        // Selected text items are captured before `ClearSelected` runs. Afterwards `IsSelected`
        // would no longer report them.
        List<GTViewer_SessionItem> selectedNotes = getSelectedTextRedlines();
        // Deselect selected item, if there is one
        boolean refresh = false;
        if(gtviewer.GTVData.SessionGraphicsMgr.HasSelectedItems()){
            gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
            refresh = true;
        }
        if(GetMap.redlineOverlay.type.equals("edit")){
            GetMap.redlineOverlay.saveSessionGraphic();
            refresh = true;
        }

        // Update, if necessary
        if(refresh)
            GetMap.handler.sendEmptyMessage(MSG_GET_MAP);

        // Text setup
        GetMap.redlineOverlay.type = "text";
        GetMap.redlineOverlay.redlineFinished = false;
        btnDelete.setBackgroundResource(R.drawable.delete);
        btnText.setBackgroundResource(R.drawable.text_selected);
        // With exactly one selected text item, the edit dialog opens. With zero or several, text
        // mode starts with nothing being edited.
        if(selectedNotes.size() == 1){ // Exactly one item is checked
            // Allow them to edit the text (same prompt is used in here)
            editRedlineText(selectedNotes.get(0));
        }
        GetMap.redlineOverlay.redlineFinished = false;
        // Text mode always starts with size 50 here, even after editing an existing note.
        // `MSG_REDLINE_TEXT` then asks `GetMap` to begin text entry.
        GetMap.redlineOverlay.redTextSize = 50;
        GetMap.handler.sendEmptyMessage(MSG_REDLINE_TEXT);
    }

    // Switches the redline overlay to select mode
    public void setSelect(){
        // Select mode cannot be entered while the overlay is customizing or choosing a symbol.
        // Callers such as `deleteSelectedRedlines` rely on this returning with no change.
        if(GetMap.redlineOverlay.customizing || GetMap.redlineOverlay.selectingSymbol)
            return;

        if(GetMap.redlineOverlay.type.equals("edit")){
            GetMap.redlineOverlay.saveSessionGraphic();
        }

        // Leaving a leader-line dimension removes the "dimensionLeaderLine" preference, so the
        // next dimension starts as a plain one. The file name is the package name plus
        // "_preferences", which is the app's default shared preferences file.
        if (GetMap.redlineOverlay.type.equals("dimension") && GetMap.redlineOverlay.subType.equals("leaderLine"))
            GetMap.redlinePopUp.getContext().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                    .edit().remove("dimensionLeaderLine").apply();

        // Clear selections
        clearSelectedIcon();

        GetMap.redlineOverlay.type = "select";
        GetMap.redlineOverlay.redlineFinished = false;
        // Unlike the drawing setters, the selection is not cleared, since select mode works on the
        // existing selection.
        btnSelect.setBackgroundResource(R.drawable.select_selected);
    }

    /**
     * Same sequence as `setFreehand`, then opens the shape menu. No shape icon is highlighted, and
     * `clearSelectedIcon` has no "shape" branch.
     */
    public void setShape(){
        // Clear selections
        clearSelectedIcon();

        // Just to be safe, clear session graphics selection
        boolean modified = false;
        if(gtviewer.GTVData.SessionGraphicsMgr.HasSelectedItems()){
            gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
            modified = true;
        }
        if(GetMap.redlineOverlay.type.equals("edit")){
            GetMap.redlineOverlay.saveSessionGraphic();
            modified = true;
        }

        // Update, if necessary
        if(modified)
            GetMap.handler.sendEmptyMessage(MSG_GET_MAP);

        GetMap.redlineOverlay.type = "shape";
        GetMap.redlineOverlay.redlineFinished = false;
        btnDelete.setBackgroundResource(R.drawable.delete);
        GetMap.loadRedlineShapeMenuView();
    }

    /**
     * Unlike the earlier setters, this one is blocked during customizing or symbol choice. Icons
     * are reset after saving but before `type` changes, which keeps the order `clearSelectedIcon`
     * needs.
     */
    public void setLine(){
        if(GetMap.redlineOverlay.customizing || GetMap.redlineOverlay.selectingSymbol)
            return;

        // Just to be safe, clear session graphics selection
        boolean refresh = false;
        if(gtviewer.GTVData.SessionGraphicsMgr.HasSelectedItems()){
            gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
            refresh = true;
        }
        if(GetMap.redlineOverlay.type.equals("edit")){
            GetMap.redlineOverlay.saveSessionGraphic();
            refresh = true;
        }

        // Update, if necessary
        if(refresh)
            GetMap.handler.sendEmptyMessage(MSG_GET_MAP);

        clearSelectedIcon();
        GetMap.redlineOverlay.type = "line";
        GetMap.redlineOverlay.redlineFinished = false;
        // The overlay is reset so no partial geometry from the previous tool carries into line
        // mode before the line menu opens.
        GetMap.redlineOverlay.resetRedlineOverlay();
        btnDelete.setBackgroundResource(R.drawable.delete);
        GetMap.loadRedlineLineMenuView();

    }

    /**
     * Plain dimension mode. Removing "dimensionLeaderLine" tells the dimension tool this is not a
     * leader line; `SetLeaderLine` sets the same key to 1.
     */
    public void SetDimension(){
        if(GetMap.redlineOverlay.customizing || GetMap.redlineOverlay.selectingSymbol)
            return;

        // Just to be safe, clear session graphics selection
        boolean refresh = false;
        if(gtviewer.GTVData.SessionGraphicsMgr.HasSelectedItems()){
            gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
            refresh = true;
        }
        if(GetMap.redlineOverlay.type.equals("edit")){
            GetMap.redlineOverlay.saveSessionGraphic();
            refresh = true;
        }

        // Update, if necessary
        if(refresh)
            GetMap.handler.sendEmptyMessage(MSG_GET_MAP);

        clearSelectedIcon();
        GetMap.redlineOverlay.type = "dimension";
        GetMap.redlineOverlay.redlineFinished = false;
        GetMap.redlineOverlay.resetRedlineOverlay();
        btnDelete.setBackgroundResource(R.drawable.delete);
        GetMap.redlinePopUp.getContext().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().remove("dimensionLeaderLine").apply();
        GetMap.loadRedlineDimensionView();
    }

    /**
     * Leader lines share the "dimension" mode and differ only by the "dimensionLeaderLine"
     * preference set to 1 here. `clearSelectedIcon` resets `btnLL` for any "dimension" type, and
     * `setSelect` removes the key.
     */
    public void SetLeaderLine(){
        if(GetMap.redlineOverlay.customizing || GetMap.redlineOverlay.selectingSymbol)
            return;

        // Just to be safe, clear session graphics selection
        boolean refresh = false;
        if(gtviewer.GTVData.SessionGraphicsMgr.HasSelectedItems()){
            gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
            refresh = true;
        }
        if(GetMap.redlineOverlay.type.equals("edit")){
            GetMap.redlineOverlay.saveSessionGraphic();
            refresh = true;
        }

        // Update, if necessary
        if(refresh)
            GetMap.handler.sendEmptyMessage(MSG_GET_MAP);

        // The preference is written with `apply`, which saves asynchronously while updating the
        // in-memory value at once. So a read of the preference in this process straight after sees
        // it.
        GetMap.redlinePopUp.getContext().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putInt("dimensionLeaderLine", 1).apply();

        clearSelectedIcon();
        GetMap.redlineOverlay.type = "dimension";
        GetMap.redlineOverlay.redlineFinished = false;
        GetMap.redlineOverlay.resetRedlineOverlay();
        btnDelete.setBackgroundResource(R.drawable.delete);
        btnLL.setBackgroundResource(R.drawable.leader_selected);
    }

    /**
     * Does nothing when no symbol groups are loaded, so the chooser never opens empty.
     */
    public void SetSymbol(){
        if(gtviewer.GTVData.SymbolMgr.symbolGroups.size() == 0)
            return;

        if(GetMap.redlineOverlay.customizing || GetMap.redlineOverlay.selectingSymbol)
            return;

        // Taken before the selection is cleared, as in `setText`.
        List<GTViewer_SessionItem> selectedNotes = getSelectedTextRedlines();
        if(gtviewer.GTVData.SessionGraphicsMgr.HasSelectedItems())
            gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();

        if (GetMap.redlineOverlay.type.equals("edit"))
            GetMap.redlineOverlay.saveSessionGraphic();

        // One selected text item goes to the overlay's text editor; otherwise the symbol chooser
        // opens. Either way the overlay ends in "text" mode, which blocks the guarded buttons
        // until it leaves.
        if(selectedNotes.size() == 1){ // Exactly one item is checked
            // Allow them to edit the text (same prompt is used in here)
            GetMap.redlineOverlay.editRedlineTextItem(selectedNotes.get(0));
            GetMap.redlineOverlay.type = "text";
        } else
            GetMap.LoadSymbolChooser();

        // In the single-note branch `type` is already "text", so this resets the text and symbol
        // icons rather than the previous tool's icon.
        clearSelectedIcon();
        GetMap.redlineOverlay.type = "text";
        GetMap.redlineOverlay.redlineFinished = false;
        gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();

        btnDelete.setBackgroundResource(R.drawable.delete);
        btnSymbol.setBackgroundResource(R.drawable.symbol_selected);
    }

    // Allows them to edit a selected redline
    public void editSelectedRedlines(){
        if(GetMap.redlineOverlay.type.equals("edit")){
            GetMap.loadRedlineSettingsPopup();
        }else{
            if(GetMap.redlineOverlay.customizing)
                return;
            List<GTViewer_SessionItem> selItems = new ArrayList<GTViewer_SessionItem>();

            // Check to see if they're trying to edit multiple symbols
            for(int i=0; i<gtviewer.GTVData.SessionGraphicsMgr.itemList.size(); i++){
                GTViewer_SessionItem SI = gtviewer.GTVData.SessionGraphicsMgr.itemList.get(i);
                if(SI.IsSelected())
                    selItems.add(SI);
            }

            // Feedback goes through the error channel; `updateMessage` is cleared so no stale sync
            // label remains.
            if(selItems.size() == 0){
                updateMessage = "";
                GetMap.errorString = "There are no selected items.";
                GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
            } else if(selItems.size() == 1) { // Edit this SI
                GTViewer_SessionItem SI = selItems.get(0);

                // Edit this graphic
                GetMap.redlineOverlay.editRedline(SI);
                clearSelectedIcon();
                btnEdit.setBackgroundResource(R.drawable.edit_selected);
                // `setSelected` changes the view's selected state only; the delete background was
                // already reset by `clearSelectedIcon`.
                btnDelete.setSelected(false);
            } else {
                // More than 1 item is selected, set as multi for updating all under control
                clearSelectedIcon();

                //Display redline menu
                GetMap.loadRedlineSettingsPopup();

                // Set type to "edit"
                GetMap.redlineOverlay.type = "edit";
            }
        }
    }

    // Clears all selected icons from redline view
    public void clearSelectedIcon(){
        if(GetMap.redlineOverlay.type.equals("free")){
            btnFreehand.setBackgroundResource(R.drawable.freehand);
        }else if(GetMap.redlineOverlay.type.equals("rect")){
            btnRect.setBackgroundResource(R.drawable.rectangle);
        }else if(GetMap.redlineOverlay.type.equals("text")){
            btnText.setBackgroundResource(R.drawable.text);
            btnSymbol.setBackgroundResource(R.drawable.symbol);
        }else if(GetMap.redlineOverlay.type.equals("select")){
            btnSelect.setBackgroundResource(R.drawable.select);
        }else if(GetMap.redlineOverlay.type.equals("circle")){
            btnCircle.setBackgroundResource(R.drawable.circle);
        }else if(GetMap.redlineOverlay.type.equals("line")){
            btnLine.setBackgroundResource(R.drawable.line);
        }else if(GetMap.redlineOverlay.type.equals("dimension")){
            btnLL.setBackgroundResource(R.drawable.leader);
        }

        // Always clear these regardless
        btnEdit.setBackgroundResource(R.drawable.edit);
        btnDelete.setBackgroundResource(R.drawable.delete);
    }

    /**
     * Highlights the select, delete and edit icons together to show that items are selected and
     * can be deleted or edited.
     */
    public void setButtonsForSelect(){
        //DO NOT CLEAR SELECTED ITEMS LIST
        btnSelect.setBackgroundResource(R.drawable.select_selected);
        btnDelete.setBackgroundResource(R.drawable.delete_selected);
        btnEdit.setBackgroundResource(R.drawable.edit_selected);
    }

    /**
     * Runs on the UI thread from the get task's `onPostExecute` with every response line.
     * `ProcessUpdate` returning false marks the sync as failed.
     */
    private void redlineConnectionFinished(List<String> results){
        // Logged at error level so it shows in the error log output.
        Log.e("GTViewer", "redlineConnFinished");

        // See if it processed updating local items
        if(!gtviewer.GTVData.SessionGraphicsMgr.ProcessUpdate(results, gtviewer.GTVView.RenderingContext)) {
            GetMap.errorString = updateMessage + " " + getResources().getString(R.string.unsuccessful);
            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
        } else {
            // After a successful merge the selection is cleared and the map redrawn, then the
            // success message goes through `MSG_DEFAULT_ERROR` like every other message.
            gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
            btnDelete.setBackgroundResource(R.drawable.delete);
            GetMap.handler.sendEmptyMessage(MSG_GET_MAP);
            GetMap.errorString = updateMessage + " " + getResources().getString(R.string.successful);
            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
        }

        // Re-enables Done after `getUpdates` disabled it, on both outcomes. Clearing
        // `updateMessage` makes the next fetch start as "Get Updates".
        btnDone.setEnabled(true);
        updateMessage = "";
    }

    /**
     * Checks that at least one item is selected and that sharing is set up. It then asks for a
     * note, and only the dialog's OK button starts the post.
     */
    private void UploadSelectedRedlines(){
        boolean selected = false;
        for(int i=0; i<gtviewer.GTVData.SessionGraphicsMgr.itemList.size(); i++) {
            if(gtviewer.GTVData.SessionGraphicsMgr.itemList.get(i).IsSelected()) {
                selected = true;
                break;
            }
        }
        if(!selected) {
            GetMap.errorString = getResources().getString(R.string.no_selected);
            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
        } else if(gtviewer.GTVData.GTShareProject != null && gtviewer.GTVData.GTShareServerURL != null){
            // The builder and `EditText` use the fragment's context through `rp`, so the fragment
            // must be attached when this runs.
            AlertDialog.Builder alert = new AlertDialog.Builder(rp.getContext());
            final EditText input = new EditText(rp.getContext());
            alert.setTitle(getResources().getString(R.string.note_redline));
            alert.setView(input);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    GetMap.handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                    // "Upload" is set before posting so the fetch that follows a successful post
                    // keeps this label instead of "Get Updates".
                    updateMessage = "Upload";
                    rp.note = input.getText().toString().trim();
                    // Post once the note has been entered
                    buildPost("add");
                }
            });
            alert.show();
        } else {
            updateMessage = "";
            GetMap.errorString = getResources().getString(R.string.unable_upload_redlines);
            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
        }
    }

    /**
     * `type` "del" or "add" chooses how `SessionGraphicsMgr` builds the body from the note and
     * highest shared id. Any other value posts an empty body.
     */
    private void buildPost(String type){
        int id = gtviewer.GTVData.SessionGraphicsMgr.GetHighestSharedId();
        String data = "";
        if(type.equals("del")){
            // Build data from SessionItemList
            data = gtviewer.GTVData.SessionGraphicsMgr.GetPostInfoForDeleteWithNote(note, id);
        } else if(type.equals("add")) {
            // Build data from SessionItemList
            data = gtviewer.GTVData.SessionGraphicsMgr.GetPostInfoForAddWithNote(note, id);
        }

        String url = gtviewer.GTVData.GTShareServerURL;
        // The device id comes from default shared preferences and falls back to "none" when the
        // key is absent.
        String deviceID = GetMap.redlinePopUp.getContext().getSharedPreferences(getActivity().getPackageName()
                + "_preferences", Context.MODE_PRIVATE).getString("deviceID",
                "none");
        // Adds a "/" only when missing. For example, ".../app" and ".../app/" both become
        // ".../app/post.aspx?id=" followed by the device id.
        if(url.endsWith("/")){
            url += "post.aspx?id=" + deviceID;
        } else { // doesn't end in "/", so need to add one
            url += "/post.aspx?id=" + deviceID;
        }
        // The post task expects exactly one array holding `{url, body}`.
        String[][] connParams = {{url, data}};
        // Open a connection for updating redlines
        RedlineHttpRequest r = new RedlineHttpRequest();
        r.execute(connParams);
    }

    /**
     * Queries records newer than `highestId` for the share project. For example, id 42 with
     * project "My Proj" gives "getrecs.aspx?lastid=42&prj=My%20Proj&id=" plus the device id.
     */
    private void buildGetRequest(int highestId){
        // Make call to get updates for the specific project
        String prj = Uri.encode(gtviewer.GTVData.GTShareProject);
        String serverURL = gtviewer.GTVData.GTShareServerURL;
        String deviceID = GetMap.redlinePopUp.getContext().getSharedPreferences(getActivity().getPackageName()
                + "_preferences", Context.MODE_PRIVATE).getString("deviceID",
                "none");

        // Determine whether or not to add a "/"
        String url = "";
        if(serverURL.endsWith("/")){
            url = serverURL + "getrecs.aspx?lastid=" + highestId + "&prj=" + prj + "&id=" + deviceID;
        } else { // doesn't end in "/", so need to add one
            url = serverURL + "/getrecs.aspx?lastid=" + highestId + "&prj=" + prj + "&id=" + deviceID;
        }

        // Instantiate AsyncTask subclass for running this
        RedlineGetRequest r = new RedlineGetRequest();
        // The request runs on the `AsyncTask` executor; the result is handled in `onPostExecute`
        // on the UI thread.
        r.execute(url);
    }

    // For redline updates (adding/deleting only)
    private class RedlineHttpRequest extends AsyncTask<String[], Integer, Void> {
        /**
         * Any failure during the request is kept here and reported from `onPostExecute`, because
         * the background thread does not report it itself.
         */
        private Exception thrownException = null;
        private String data;

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(String[]... params) {

            HttpURLConnection urlConnection = null;
            String urlStr = "", userAgent = "";

            try {
                // Arguments will always be in the format: {{url,postData}}
                String[] args = params[0];
                urlStr = String.valueOf(args[0]);
                data = String.valueOf(args[1]);
                URL url = new URL(urlStr);

                // If the package lookup fails, `userAgent` stays "" and the request still goes out
                // with an empty User-Agent.
                int sdkVersion = Build.VERSION.SDK_INT;
                try {
                    PackageInfo pInfo = rp.getActivity().getPackageManager()
                            .getPackageInfo(rp.getActivity().getPackageName(), 0);
                    String versionName = pInfo.versionName;
                    userAgent = "GTI;Android;" + sdkVersion + ";V=" + versionName + ";";
                } catch (PackageManager.NameNotFoundException e) { }

                // Set value for request method to POST
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", userAgent);
                urlConnection.setDoOutput(true);
                // Content-Length and the fixed streaming length both count the UTF-8 bytes that are
                // sent, so a note with characters beyond ASCII reaches the server whole.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(data.getBytes(StandardCharsets.UTF_8).length));
                urlConnection.setFixedLengthStreamingMode(data.getBytes(StandardCharsets.UTF_8).length);
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data");

                // In "Enhanced" security mode an "Info" header is added. It is built from a
                // pipe-separated string containing a random UUID, the device id and the username.
                // The encryptor fields are set in this order: `Clear` before `value3` is assigned,
                // `Reset` after; the header takes `value3` as it stands after `Reset`.
                if(gtviewer.Settings.ServerInfo.SecurityMode.equals("Enhanced")){
                    String authorization = gtviewer.Settings.DeviceID;
                    String username = gtviewer.Settings.Username;
                    String uuid = "|" + GTI_Utilities.GetString()
                            + "|" + GTI_Utilities.GetShortDateString()
                            + "|" + UUID.randomUUID().toString()
                            + "|" + GTI_Utilities.GetString()
                            + "|" + authorization + "|" + username + "|" + GTI_Utilities.GetString();
                    GTV_DataEncryption encryptor = new GTV_DataEncryption();
                    encryptor.validFlag = 5;
                    encryptor.value5 = 5 * uuid.length() + 111;
                    encryptor.value7 = encryptor.value5;
                    encryptor.value6 = 0;
                    encryptor.Clear();
                    encryptor.validFlag = 3;
                    encryptor.value3 = uuid;
                    encryptor.Reset();
                    urlConnection.setRequestProperty("Info", encryptor.value3);
                }

                // Write data
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(data.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();

                // Read data
                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    // Set up input reading function
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                    List<String> results = new LinkedList<String>();
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        Log.e("action", "Redline Data: " + line);
                        results.add(line);
                    }

                    // An "Error" first line means the message follows on the second line
                    if(results.get(0).equals("Error")) {
                        String errStr = results.get(1).split("\n")[0].trim();
                        GetMap.errorString = errStr;
                        GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                    } else {
                        // `getUpdates` touches buttons and resources, so it is posted to the UI
                        // thread.
                        rp.getActivity().runOnUiThread(() -> rp.getUpdates());
                    }

                    // Close reader now
                    reader.close();
                }
            } catch (Exception e) {
                thrownException = e;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            if (thrownException != null){
                GetMap.errorString = thrownException.toString();
                GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
            }
        }
    }

    /**
     * Fetches server records newer than the highest shared id. Done stays disabled until
     * `redlineConnectionFinished` or the get task's failure branch enables it again.
     */
    private void getUpdates(){
        if(gtviewer.GTVData.GTShareProject != null && gtviewer.GTVData.GTShareServerURL != null){
            // If something besides delete before, make sure this makes updates
            if(!updateMessage.equals("Delete") && !updateMessage.equals("Upload"))
                updateMessage = "Get Updates";

            // Open button up at very end
            btnDone.setEnabled(false);

            // Build & send get request
            buildGetRequest(gtviewer.GTVData.SessionGraphicsMgr.GetHighestSharedId());
        } else {
            updateMessage = "";
            GetMap.errorString = getResources().getString(R.string.unable_upload_redlines);
            GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
        }
    }

    // For redline getting updates from server
    private class RedlineGetRequest extends AsyncTask<String, Void, List<String>> {
        private Exception thrownException = null;

        @Override
        protected void onPreExecute() {}

        @Override
        protected List<String> doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            List<String> result = null;
            String userAgent;

            try {
                URL url = new URL(params[0]);

                int sdkVersion = Build.VERSION.SDK_INT;
                userAgent = "";
                try {
                    PackageInfo pInfo = rp.getActivity().getPackageManager()
                            .getPackageInfo(rp.getActivity().getPackageName(), 0);
                    String versionName = pInfo.versionName;
                    userAgent = "GTI;Android;" + sdkVersion + ";V=" + versionName + ";";
                } catch (PackageManager.NameNotFoundException e) { }

                // Setup connection
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", userAgent);

                // Same "Info" header construction as in the post task.
                if(gtviewer.Settings.ServerInfo.SecurityMode.equals("Enhanced")){
                    String authorization = gtviewer.Settings.DeviceID;
                    String username = gtviewer.Settings.Username;

                    String uuid = "|" + GTI_Utilities.GetString()
                            + "|" + GTI_Utilities.GetShortDateString()
                            + "|" + UUID.randomUUID().toString()
                            + "|" + GTI_Utilities.GetString()
                            + "|" + authorization + "|" + username + "|" + GTI_Utilities.GetString();
                    GTV_DataEncryption encryptor = new GTV_DataEncryption();
                    encryptor.validFlag = 5;
                    encryptor.value5 = 5 * uuid.length() + 111;
                    encryptor.value7 = encryptor.value5;
                    encryptor.value6 = 0;
                    encryptor.Clear();
                    encryptor.validFlag = 3;
                    encryptor.value3 = uuid;
                    encryptor.Reset();
                    urlConnection.setRequestProperty("Info", encryptor.value3);
                }

                // Success
                int responseCode = urlConnection.getResponseCode();
                // For any non-200 response, result stays null and onPostExecute shows the status
                // as an error.
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    // Read response
                    result = HttpGet.requestRedlineGet(urlConnection.getInputStream(), RedlinePopup.this.rp.getActivity().getApplicationContext());
                } else {
                    thrownException = new IOException("HTTP " + responseCode);
                }
            } catch (Exception e) {
                thrownException = e;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }

        /**
         * Runs on the UI thread. Errors from the background step stop progress, enable Done again
         * and show the exception text.
         */
        @Override
        protected void onPostExecute(List<String> result) {
            if (thrownException == null) {
                if(result != null){
                    // Make sure that there was no error sent
                    String data = result.get(0);
                    // The limit -1 keeps trailing empty fields, so "Error|" still splits into two
                    // parts.
                    String[] strSplit = data.split("\\|", -1);

                    // Check for an error
                    if(strSplit[0].equals("Error")){
                        // In case multiple are sent, use the first
                        String errStr = strSplit[1].split("\n")[0].trim();
                        GetMap.errorString = errStr;
                        GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                    } else if(rp != null) {
                        // No errors found, process response
                        rp.redlineConnectionFinished(result);
                    }
                }
            } else {
                // Redirect to Get Map to show error popup
                btnDone.setEnabled(true);
                GetMap.handler.sendEmptyMessage(MSG_STOP_PROGRESS);
                GetMap.errorString = thrownException.toString();
                GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Returns selected items whose element is a `GTV_Text32_Element`. The result is empty when
     * none match.
     */
    private List<GTViewer_SessionItem> getSelectedTextRedlines(){
        // Collects every selected text redline
        List<GTViewer_SessionItem> items = new LinkedList<GTViewer_SessionItem>();
        for(int i=0; i<gtviewer.GTVData.SessionGraphicsMgr.itemList.size(); i++){
            GTViewer_SessionItem SI = gtviewer.GTVData.SessionGraphicsMgr.itemList.get(i);

            if(SI.IsSelected() && SI.Ele instanceof GTV_Text32_Element)
                items.add(SI);
        }

        return items;
    }

    /**
     * Saves the overlay's current session graphic and then resets the overlay for the next shape.
     */
    public void finishShapePlacement(){
        // Stamp this shape in place - it's finalized
        GetMap.redlineOverlay.saveSessionGraphic();
        GetMap.redlineOverlay.resetRedlineOverlay();
    }

    /**
     * Shows a dialog pre-filled with the note's text and returns true at once, before the user
     * answers. Cancelling returns the toolbar to select mode.
     */
    public boolean editRedlineText(final GTViewer_SessionItem textItemToEdit){
        // Text item editing menu
        AlertDialog.Builder alert = new AlertDialog.Builder(rp.getContext());
        final EditText input = new EditText(rp.getContext());
        input.setText(((GTV_Text32_Element)(textItemToEdit.Ele)).Text);
        alert.setTitle(rp.getResources().getString(R.string.edit_session_graphic_text));
        alert.setView(input);
        alert.setCancelable(true);

        alert.setPositiveButton(rp.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The element is edited in place and wrapped in a new session item with the same
                // range. The old item is deleted and the new one added, so the change is stored as
                // a replacement record.
                GTV_Text32_Element Text32 = (GTV_Text32_Element)(textItemToEdit.Ele);
                Text32.Text = input.getText().toString().trim();

                // Delete this record and add a new one
                GTViewer_SessionItem SI = new GTViewer_SessionItem(textItemToEdit.Range, Text32);
                textItemToEdit.Delete();
                gtviewer.GTVData.SessionGraphicsMgr.Add(SI);

                // A failed save is reported but the redraw is still requested, so the map shows
                // the in-memory change.
                try {
                    gtviewer.GTVData.SessionGraphicsMgr.Save();
                } catch (GTI_Exception e) {
                    GetMap.errorString = e.getLocalizedMessage();
                    GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                } catch (IOException e) {
                    GetMap.errorString = e.getLocalizedMessage();
                    GetMap.handler.sendEmptyMessage(MSG_DEFAULT_ERROR);
                }

                GetMap.handler.sendEmptyMessage(MSG_GET_MAP);
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                // Icons are reset while `type` is still the text mode, then `setSelect` switches
                // to select mode.
                clearSelectedIcon();
                setSelect();
            }
        });

        // Show dialog
        alert.show();

        return true;
    }

    /**
     * Lets other screens enable or disable Done; it needs the view created first.
     */
    public void enableDoneButton(boolean enable){
        btnDone.setEnabled(enable);
    }

}
