/*
 * Screen where the user types a coordinate pair and the map is moved to that point. onCreate
 * builds two numeric fields in tvs, a switch that chooses between system X/Y and
 * latitude/longitude, and Search and Clear buttons. Search copies the field text and calls
 * locateXY, which validates, converts and range-checks the point before moving the shared map
 * view. When launched with the "popup" extra, the activity becomes a small bottom-left window. A
 * tap outside that window, or a child result carrying "finish", closes it and returns "finish" to
 * the caller.
 */
package gti.software.gtviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class LocateXY extends AppCompatActivity {

    /**
     * Message code posted to GetMap.handler in popup mode, where the map is already open and only
     * needs reloading.
     */
    protected static final int MSG_RELOAD_MAP_WITH_HISTORY_FLAG = 35;
    static private String server, username, deviceID, project, suffix;
    /**
     * Holds the two coordinate fields in creation order: index 0 is X (or latitude), index 1 is Y
     * (or longitude). The switch listener, search, clear, save and restore all depend on this
     * order.
     */
    ArrayList<TextInputLayout> tvs = new ArrayList<TextInputLayout>();
    /**
     * queries[0] is the header title; entries 1 and 2 are the hints for the two fields, so loops
     * over queries start at 1 and use cnt - 1 as the index into tvs and values.
     */
    String[] queries, xyResults;
    String[] values = null;
    private static String x = "", y = "";
    private SwitchMaterial coordTypeSwitch;
    private ProgressDialog mDialog;

    public void onCreate(Bundle savedInstanceState) {
        // Server, user and device settings are read from the application object before
        // super.onCreate, so they are in place before any view is built.
        GTViewer app = (GTViewer) getApplicationContext();
        project = PreferenceManager.getDefaultSharedPreferences(this).getString("project", "none");
        server = app.Settings.Server;
        username = app.Settings.Username;
        deviceID = app.Settings.DeviceID;

        Intent i = getIntent();
        boolean popup = i.getBooleanExtra("popup", false);
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locatexy);

        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getResources().getString(R.string.please_wait) + "...");
        mDialog.setCancelable(false);

        // One title plus one entry per input field; the field loop below runs queries.length - 1
        // times.
        queries = new String[3];
        queries[0] = getResources().getString(R.string.locate);
        queries[1] = getResources().getString(R.string.x);
        queries[2] = getResources().getString(R.string.y);

        LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        buttonparams.weight = 1;
        buttonparams.setMargins(20, 20, 20, 20);

        MaterialButton search = new MaterialButton(this);
        search.setText(getResources().getString(R.string.search));
        search.setLayoutParams(buttonparams);
        search.setTextColor(Color.WHITE);

        MaterialButton clear = new MaterialButton(this);
        clear.setLayoutParams(buttonparams);
        clear.setText(getResources().getText(R.string.clear));
        clear.setTextColor(Color.WHITE);

        LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout input_ll = new LinearLayout(this);
        input_ll.setLayoutParams(linearparams);
        input_ll.setWeightSum(2f);
        input_ll.setOrientation(LinearLayout.HORIZONTAL);
        input_ll.addView(search);
        input_ll.addView(clear);

        ScrollView sv = (ScrollView) findViewById(R.id.locatexy_scroll_view);
        LinearLayout ll = (LinearLayout) findViewById(R.id.locatexy_ll);

        //Add the Locate XY Header:
        TextView locateText = new TextView(this);
        locateText.setText(queries[0]);
        locateText.setTextSize(25);
        locateText.setTextColor(Color.BLACK);
        locateText.setGravity(Gravity.CENTER);
        ll.addView(locateText);

        String latlText = getResources().getString(R.string.use_latlon);
        TextView coordTypeText = new TextView(this);
        coordTypeText.setText(latlText);
        coordTypeText.setTextColor(Color.BLACK);

        LinearLayout switchContainer = new LinearLayout(this);
        ViewGroup.LayoutParams switchParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        switchContainer.setLayoutParams(switchParams);
        switchContainer.setGravity(Gravity.CENTER);
        switchContainer.addView(coordTypeText);

        coordTypeSwitch = new SwitchMaterial(this);
        coordTypeSwitch.setUseMaterialThemeColors(true);
        coordTypeSwitch.setChecked(false);
        // Both fields are emptied on every toggle, so a number typed as X is never reused as a
        // latitude, or the reverse.
        coordTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextInputLayout xLayout = tvs.get(0);
                TextInputLayout yLayout = tvs.get(1);
                xLayout.getEditText().setText("");
                yLayout.getEditText().setText("");

                if (isChecked) {
                    xLayout.setHint(getResources().getString(R.string.lat));
                    xLayout.setHelperText(getResources().getString(R.string.lat));
                    yLayout.setHint(getResources().getString(R.string.lon));
                    yLayout.setHelperText(getResources().getString(R.string.lon));
                } else {
                    xLayout.setHint(getResources().getString(R.string.x));
                    xLayout.setHelperText(getResources().getString(R.string.x));
                    yLayout.setHint(getResources().getString(R.string.y));
                    yLayout.setHelperText(getResources().getString(R.string.y));
                }
            }
        });
        switchContainer.addView(coordTypeSwitch);
        ll.addView(switchContainer);

        // ColorStateList uses the first row whose states all match, so an enabled field always
        // takes the primary color and black applies only when none match, such as a disabled
        // field.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_hovered}, // Hover
                new int[]{android.R.attr.state_enabled}, // Enabled
                new int[]{android.R.attr.state_focused}, // Focus
                new int[]{}                              // Default
        };

        int[] attributes = new int[]{getResources().getColor(R.color.primaryColor),
                getResources().getColor(R.color.primaryColor),
                getResources().getColor(R.color.primaryColor),
                Color.BLACK};

        ColorStateList strokeColorStateList = new ColorStateList(states, attributes);

        // Builds one outlined field per query; with three queries this makes the X and Y fields,
        // added to tvs in that order.
        for (int cnt = 1; cnt < queries.length; cnt++) {
            TextInputLayout inputlayout = new TextInputLayout(this);
            inputlayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
            inputlayout.setBoxCornerRadii(5f, 5, 5, 5);
            LinearLayout.LayoutParams textinputparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            textinputparams.setMargins(20, 20, 20, 20);
            inputlayout.setLayoutParams(textinputparams);
            inputlayout.setHelperTextEnabled(true);
            inputlayout.setBoxStrokeColorStateList(strokeColorStateList);
            inputlayout.setHint(queries[cnt]);
            inputlayout.setHelperText(queries[cnt]);
            inputlayout.setHelperTextColor(ColorStateList.valueOf(Color.LTGRAY));

            TextInputEditText input_et = new TextInputEditText(inputlayout.getContext());
            // Allows a sign and a decimal point on the numeric keyboard, so negative coordinates
            // such as -81.5 can be entered.
            input_et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            input_et.setTextColor(Color.BLACK);

            inputlayout.addView(input_et);
            ll.addView(inputlayout);

            // Only the first field takes focus, and the soft keyboard is forced open so typing can
            // start at once.
            if (cnt == 1) {
                inputlayout.getEditText().requestFocus();
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            inputlayout.getEditText().setSingleLine(true);
            // Prefills a field from values when that array has been filled; values[cnt - 1] lines
            // up with the field being built.
            if (values != null) {
                inputlayout.getEditText().setText(values[cnt - 1]);
            }
            tvs.add(inputlayout);
        }
        ll.addView(input_ll);

        sv.setOverScrollMode(ScrollView.OVER_SCROLL_ALWAYS);
        setContentView(sv);
        setActionBar((Toolbar) findViewById(R.id.locatexy_toolbar));

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is copied into the static x and y, but locateXY reads the fields again
                // itself.
                x = tvs.get(0).getEditText().getText().toString();
                y = tvs.get(1).getEditText().getText().toString();
                locateXY();
            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (TextInputLayout tl : tvs) {
                    tl.getEditText().setText("");
                }
            }
        });

        // Popup window size is based on the map view: for example, a 1920 by 1080 view gives
        // height (int)(1080 * 0.75) = 810 and width 1920 / 2 = 960, anchored bottom-left.
        if (popup) {
            int height, width;
            if (app.GTVView.ViewPixelHeight < app.GTVView.ViewPixelWidth) {
                height = (int) ((double) app.GTVView.ViewPixelHeight * 0.75);
                width = app.GTVView.ViewPixelWidth / 2;
            } else {
                height = (int) ((double) app.GTVView.ViewPixelHeight * 0.75);
                width = app.GTVView.ViewPixelWidth / 2;
            }

            Window window = getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.height = height;
            wlp.width = width;
            wlp.gravity = Gravity.BOTTOM | Gravity.LEFT;

            // A dim amount of 0 together with FLAG_DIM_BEHIND keeps the map behind the popup fully
            // visible.
            wlp.dimAmount = 0;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(wlp);
        }
    }

    /**
     * Stores the trimmed text of each field under "values", in tvs order, so it survives
     * re-creation.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        values = new String[queries.length - 1];
        for (int cnt = 1; cnt < queries.length; cnt++) {
            values[cnt - 1] = tvs.get(cnt - 1).getEditText().getText().toString().trim();
        }
        savedInstanceState.putStringArray("values", values);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs after onCreate, so tvs is already filled and the saved text can be written straight
     * back into the fields.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        values = savedInstanceState.getStringArray("values");
        if (values != null) {
            for (int cnt = 1; cnt < queries.length; cnt++) {
                tvs.get(cnt - 1).getEditText().setText(values[cnt - 1]);
            }
        }
    }

    /**
     * In popup mode, an ACTION_DOWN whose position lies outside the window's decor view bounds
     * ends the activity with a "finish" result; the event is still passed on either way.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Intent i = getIntent();
        boolean popup = i.getBooleanExtra("popup", false);

        if (!popup) {
            return super.dispatchTouchEvent(ev);
        }

        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);

        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            Intent finishIntent = new Intent();
            finishIntent.putExtra("finish", true);
            setResult(RESULT_OK, finishIntent);
            finish();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Passes on a child's "finish" result in popup mode, so a chain of popup screens closes
     * together.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent i = getIntent();
        boolean popup = i.getBooleanExtra("popup", false);

        if (popup) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getBooleanExtra("finish", false)) {
                    Intent finishIntent = new Intent();
                    finishIntent.putExtra("finish", true);
                    setResult(RESULT_OK, finishIntent);
                    finish();
                }
            }
        }
    }

    /**
     * Reads both fields, checks their format, and turns them into a system point.
     * Latitude/longitude conversion runs only when the switch is on and a coordinate system
     * exists; otherwise the numbers are taken as X/Y even with the switch on. A point that is null
     * or outside DataRange shows an error and leaves the map unchanged.
     */
    public void locateXY() {
        List<String> users = new ArrayList<>();

        for (int cnt = 1; cnt < this.queries.length; cnt++) {
            TextInputLayout tl = tvs.get(cnt - 1);
            EditText user = tl.getEditText();
            // A null Editable is recorded as an empty string, which then fails validation instead
            // of throwing.
            if (user.getText() != null) {
                users.add(user.getText().toString());
            } else {
                users.add("");
            }
        }

        if (!validateNumber(users.get(0)) || !validateNumber(users.get(1))) {
            errorPopup(getResources().getString(R.string.invalid_coords));
            return;
        }

        // A decimal comma, which validateNumber accepts, is read as the decimal point.
        double numX = (Double.parseDouble(users.get(0).replace(',', '.')));
        double numY = (Double.parseDouble(users.get(1).replace(',', '.')));
        GTViewer app = (GTViewer) getApplicationContext();
        DoublePoint point = null;

        if (app.GTVData.IsCoordSysAvailable() && coordTypeSwitch.isChecked()) {
            DoublePoint gisPoint = app.GTVData.CoordSys.FromLatLon(numX, numY);
            // FromLatLon may return null, for example when conversion is not possible; point then
            // stays null and the range check below reports invalid coordinates.
            if (gisPoint != null) {
                point = app.GTVData.ComputeSystemCoordinateFromXY(gisPoint.X, gisPoint.Y);
            }
        } else {
            point = app.GTVData.ComputeSystemCoordinateFromXY(numX, numY);
        }

        if (point == null || !app.GTVData.DataRange.ContainsPoint(point)) {
            errorPopup(getResources().getString(R.string.invalid_coords));
            return;
        }

        // Centers the shared map view on the point at the default zoom, then clears any highlight
        // and feature info left from an earlier selection.
        app.GTVView.SetViewPosition(point, app.GTVData.DefaultZoomLevel);
        app.GTVView.ClearHighlight();
        app.ClearViewInfo();

        Intent i = getIntent();
        boolean popup = i.getBooleanExtra("popup", false);

        // Without a popup, the map screen is started; in popup mode GetMap is already running, so
        // only a reload message is posted to its static handler.
        if (!popup) {
            Intent callgetmap = new Intent(getApplicationContext(), GetMap.class);
            startActivity(callgetmap);
        } else {
            GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP_WITH_HISTORY_FLAG);
        }
    }

    /**
     * Shows a single-button alert; the OK handler is empty because the button's default behavior
     * closes the dialog.
     */
    public void errorPopup(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("GTViewer");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialog.show();
    }

    /**
     * matches() requires the whole string to fit the pattern: for example "12.5" passes as the
     * group "12." followed by the digit "5", while an empty string fails.
     */
    public boolean validateNumber(String number) {
        boolean valid = Pattern.compile("(-?[0-9]+(.|,))+([0-9])+").matcher(number).matches();
        return (valid);
    }
}
