/*
 * Builds the side panel used while placing a dimension redline and stores its choices in default
 * SharedPreferences. Text orientation, terminator orientation and text format are global int keys,
 * while the automatic-text flag is kept per project by adding the project name to its key. Each
 * setting dialog redraws GetMap.redlineOverlay right away only when the overlay's type is "edit".
 * Turning automatic text off, or opening the panel with it off outside edit mode, asks for the
 * text through setText, which writes it to the overlay. Back hands control to
 * GetMap.redlinePopUp.setSelect and then GetMap.redlineDimensionDone.
 */
package gti.software.gtviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

public class RedlineDimensionPopup extends Fragment {

	/**
	 * Kept so dialogs and lambdas can reach this fragment's context and resources.
	 */
	private RedlineDimensionPopup rdp;
	protected static final int MSG_SHOW_PROGRESS = 22;
	GTViewer gtviewer; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The application object is cast to GTViewer here, while the buttons act through GetMap's
		// static fields.
		gtviewer = (GTViewer) getActivity().getApplicationContext();
		rdp = this;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
		// Inflated without a parent, so the size is applied explicitly below.
		View view = inflater.inflate(R.layout.redline_dim_view, null);
		
		//converts the measurements from DPI to pixels so objects on screen will correctly fill the screen
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 530, getResources().getDisplayMetrics());
        int width =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
		
		// The panel gets a fixed pixel size, e.g. at density 2.0 it is 300 by 1060 pixels.
		MyAbsoluteLayout.LayoutParams layoutParams = new MyAbsoluteLayout.LayoutParams(width, height, 0, 0);
		view.setLayoutParams(layoutParams);
		
		setupRedliningButtons(view);
		
		return view;
	}
	
	public final void setupRedliningButtons(View v) 
	{
		// This runs from onCreateView, after onCreate has set rdp, so its context is available.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rdp.getContext());

		Button termOrigBtn = v.findViewById(R.id.btnDimTermOrientation);
		Button textFormatBtn = v.findViewById(R.id.btnDimTextFormat);
		Button textOrigBtn = v.findViewById(R.id.btnDimTextOrientation);
		Button backBtn = v.findViewById(R.id.btnDimBack);
		
		termOrigBtn.setOnClickListener (v1 -> loadTermOrientationPopup());

		textFormatBtn.setOnClickListener (v12 -> setTextFormat());

		textOrigBtn.setOnClickListener (v13 -> loadTextOrientationPopup());

		// setSelect runs before redlineDimensionDone, the order in which this panel hands control
		// back.
		backBtn.setOnClickListener (v14 -> {
        	GetMap.redlinePopUp.setSelect();
            GetMap.redlineDimensionDone();
        });
		
		Switch autoTextSwitch 	= v.findViewById(R.id.switchAutoText);
	    String project 			= prefs.getString("project", "");
	    
	    // The first time a project opens this panel, automatic text is written as on and a loaded
	    // flag is set, so the default is stored once and later user choices persist.
	    if (!prefs.getBoolean("dimAutoTextPrefLoaded " + project, false))
	    {
	    	SharedPreferences.Editor edit = prefs.edit();
	    	edit.putBoolean("dimAutoText " + project, true);
	    	edit.putBoolean("dimAutoTextPrefLoaded " + project, true);
	    	edit.apply();
	    }
	    
    	// Read with the same true default that the first-run block writes.
    	autoTextSwitch.setChecked(prefs.getBoolean("dimAutoText " + project, true));
    	
    	// Attached after setChecked so that restoring the saved state does not call
    	// setAutomaticText.
    	autoTextSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setAutomaticText(isChecked));
		
    	//If the switch is off and the overlay is not being edited
    	//Force popup screen to make user set text
    	if (!autoTextSwitch.isChecked() && !GetMap.redlineOverlay.type.equals("edit")) setText();
	}

	public void loadTextOrientationPopup()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rdp.getContext());
        
		AlertDialog.Builder alert = new AlertDialog.Builder(rdp.getContext());
        alert.setTitle(getResources().getString(R.string.select_text_orient));
        // The index picked, 0 to 3, is stored as is, so this array's order defines the saved
        // codes.
        final String[] orientationChoices = new String[4];
		
        orientationChoices[0] = getString(R.string.inline);
        orientationChoices[1] = getString(R.string.fixed);
        orientationChoices[2] = getString(R.string.right_top);
        orientationChoices[3] = getString(R.string.left_bottom);
		
        // Cancelling leaves the stored orientation untouched.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    //Intentionally blank
                }

        });
        
        alert.setItems(orientationChoices, (dialog, which) -> {
        	prefs.edit().putInt("dimensionTextOrientation", which).apply();
            // Outside edit mode nothing is redrawn here; only the preference changes.
            if (GetMap.redlineOverlay.type.equals("edit"))
            {
                GetMap.redlineOverlay.invalidate();
            }
        });
        alert.show();
    }

	public void loadTermOrientationPopup()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rdp.getContext());
        
		AlertDialog.Builder alert = new AlertDialog.Builder(rdp.getContext());
        alert.setTitle(getResources().getString(R.string.select_term_orient));
        // Six terminator choices, stored by index 0 to 5 under dimensionTermOrientation in this
        // order.
        final String[] orientationChoices = new String[6];
		
        orientationChoices[0] = getString(R.string.inside);
        orientationChoices[1] = getString(R.string.outside);
        orientationChoices[2] = getString(R.string.inside_start_arrow);
        orientationChoices[3] = getString(R.string.outside_start_arrow);
        orientationChoices[4] = getString(R.string.inside_end_arrow);
        orientationChoices[5] = getString(R.string.outside_end_arrow);
		
		
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    //Intentionally blank
                }

        });
        
        alert.setItems(orientationChoices, (dialog, which) -> {
        	prefs.edit().putInt("dimensionTermOrientation", which).apply();
            if (GetMap.redlineOverlay.type.equals("edit"))
            {
                GetMap.redlineOverlay.invalidate();
            }
        });
        alert.show();
    }
	
	public void setAutomaticText(boolean isChecked)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rdp.getContext());
	    String project = prefs.getString("project", "");
	    // Turning the switch off opens the text prompt first; the dialog is shown without waiting,
	    // so the flag is written before the user answers. Turning it on redraws the overlay in any
	    // mode, unlike the setting dialogs.
	    if(!isChecked)
	    {
	    	setText();
	    	prefs.edit().putBoolean("dimAutoText " + project, false).apply();
	    }
	    else 
	    {
	    	prefs.edit().putBoolean("dimAutoText " + project, true).apply();
	    	GetMap.redlineOverlay.invalidate();
	    }
	    		
	}
	
	public void setTextFormat()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rdp.getContext());
        
		AlertDialog.Builder alert = new AlertDialog.Builder(rdp.getContext());
        alert.setTitle(getResources().getString(R.string.select_text_format));
        final String[] formatChoices = new String[6];
		
        formatChoices[0] = getString(R.string.no_dec_unit);
        formatChoices[1] = getString(R.string.one_dec_unit);
        formatChoices[2] = getString(R.string.two_dec_unit);
        formatChoices[3] = getString(R.string.hash);
        formatChoices[4] = getString(R.string.hash_dot_hash);
        formatChoices[5] = getString(R.string.hash_dot_hash_hash);
		
		
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    //Intentionally blank
                }

        });
        
        // Stores 1 to 6 in the array order, the codes that calculateDistance reads; same redraw
        // rule as the orientation popups.
        alert.setItems(formatChoices, (dialog, which) -> {
        	prefs.edit().putInt("dimensionTextFormat", which + 1).apply();
            if (GetMap.redlineOverlay.type.equals("edit"))
            {
                GetMap.redlineOverlay.invalidate();
            }
        });
        alert.show();
	}
	
	public void setText()
	{
        final AlertDialog.Builder alert = new AlertDialog.Builder(rdp.getContext());
        // A plain EditText is the dialog's whole content; its value is read only when OK is
        // pressed.
        final EditText input = new EditText(rdp.getContext());
        alert.setTitle(rdp.getResources().getString(R.string.enter_dim_text));

        alert.setView(input);
        alert.setCancelable(true);
        alert.setPositiveButton(rdp.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
        {
        	@Override
        	public void onClick(DialogInterface dialog, int whichButton) 
        	{
        		// The text is trimmed before both the blank check and storing, so "  12 ft "
        		// becomes "12 ft" and whitespace alone counts as blank.
        		if(!input.getText().toString().trim().equals(""))
        		{
        			GetMap.redlineOverlay.redlineText = input.getText().toString().trim();
        			GetMap.redlineOverlay.invalidate();
        		} else {
        			//OVERLAY TEXT CAN'T BE BLANK
        			AlertDialog.Builder alert = new AlertDialog.Builder(rdp.getContext());
        			// A blank entry leaves redlineText as it was and only shows this notice; the
        			// prompt is not reopened.
        			alert.setTitle("GTViewer");
        	    	alert.setMessage(rdp.getString(R.string.no_blank_dim_text));
        	    	alert.setPositiveButton(rdp.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) {
        				}
        			});
        	    	alert.show();
        		}
        	}
        });
        // Cancelling keeps the overlay's existing text.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
        public void onCancel(DialogInterface dialog) {
            //Intentionally blank
        }
		
        });
        alert.show();
	}

	}
