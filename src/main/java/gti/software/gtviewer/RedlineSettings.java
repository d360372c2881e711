/*
 * Runs a centered, titleless popup for choosing the color, dash style and weight of redline
 * drawing. Each control writes its choice straight into GetMap.redlineOverlay and into a
 * RedlinePreviewImageView, so the sample line changes as the user adjusts it. Each time the
 * activity starts, setupButtons attaches the listeners and then loads the overlay's current values
 * into the sliders and the preview. The Done button closes the popup and tells the overlay that
 * customizing has ended.
 */
package gti.software.gtviewer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

public class RedlineSettings extends FragmentActivity {
    // Messages
    protected static final int MSG_SHOW_PROGRESS = 22;          // Show progress bar

    // Variables
    GTViewer gtviewer;                                    // Global application reference

    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No title for popup dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request above has to come before setContentView below, because Android
        // rejects window feature requests once content has been set.
        super.onCreate(savedInstanceState);

        // Get access to global variables
        gtviewer = (GTViewer) this.getApplicationContext();

        // The layout must supply every view id that setupButtons looks up; a missing one gives
        // null and fails when its listener is attached.
        this.setContentView(R.layout.redline_settings);

        // Center the window on the display
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Centering and dimming are set on the window's own attributes after the content is set,
        // which makes the activity look like a dialog over the map.
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.3f; // Dim the background a little
        getWindow().setAttributes(params);
    }

    @Override
    public void onStart() {
        // Listeners and initial values are rebuilt on every start, so coming back to this screen
        // always shows the overlay's present settings.
        this.setupButtons();
        super.onStart();
    }

    /**
     * Every color button follows the same steps: find the closest entry in the app's color table,
     * preview that table color, and store its index on the overlay. The preview therefore shows
     * the color that will actually be drawn, not the exact Android constant.
     */
    public final void setupButtons() {
        // Get the buttons/views
        ImageButton btnBlack = findViewById(R.id.btnBlack);
        ImageButton btnWhite = findViewById(R.id.btnWhite);
        ImageButton btnRed = findViewById(R.id.btnRed);
        ImageButton btnGreen = findViewById(R.id.btnGreen);
        ImageButton btnBlue = findViewById(R.id.btnBlue);
        ImageButton btnYellow = findViewById(R.id.btnYellow);
        ImageButton btnCyan = findViewById(R.id.btnCyan);
        ImageButton btnMagenta = findViewById(R.id.btnMagenta);
        SeekBar sbStyle = findViewById(R.id.sbStyle);
        SeekBar sbWeight = findViewById(R.id.sbWeight);
        Button btnRedlineSettingsDone = findViewById(R.id.btnRedlineSettingsDone);
        final RedlinePreviewImageView ivPreview = findViewById(R.id.redlinePreview);
        // If the app is in high DPI mode, make the preview use it for drawing
        ivPreview.highDPI = gtviewer.GTVView.RenderingContext.highDPI;

        // Set up the listeners
        btnBlack.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View arg0) {
                // GetClosestColorId returns an index into CurrentColorTable.ColorTable, and the
                // next line reads that same table, so the two must refer to the same color table.
                int colorIndex = gtviewer.GTVData.GetClosestColorId(Color.BLACK);
                int androidColor = gtviewer.GTVView.RenderingContext.CurrentColorTable.ColorTable[colorIndex];
                ivPreview.setColor(androidColor);
                // The overlay keeps the color as a short table index, not as an ARGB value.
                GetMap.redlineOverlay.lineColorId = (short) colorIndex;
            }
        });

        btnWhite.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View arg0) {
                int colorIndex = gtviewer.GTVData.GetClosestColorId(Color.WHITE);
                int androidColor = gtviewer.GTVView.RenderingContext.CurrentColorTable.ColorTable[colorIndex];
                ivPreview.setColor(androidColor);
                GetMap.redlineOverlay.lineColorId = (short) colorIndex;
            }
        });

        btnRed.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View arg0) {
                int colorIndex = gtviewer.GTVData.GetClosestColorId(Color.RED);
                int androidColor = gtviewer.GTVView.RenderingContext.CurrentColorTable.ColorTable[colorIndex];
                ivPreview.setColor(androidColor);
                GetMap.redlineOverlay.lineColorId = (short) colorIndex;
            }
        });

        btnGreen.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View arg0) {
                int colorIndex = gtviewer.GTVData.GetClosestColorId(Color.GREEN);
                int androidColor = gtviewer.GTVView.RenderingContext.CurrentColorTable.ColorTable[colorIndex];
                ivPreview.setColor(androidColor);
                GetMap.redlineOverlay.lineColorId = (short) colorIndex;
            }
        });

        btnBlue.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View arg0) {
                int colorIndex = gtviewer.GTVData.GetClosestColorId(Color.BLUE);
                int androidColor = gtviewer.GTVView.RenderingContext.CurrentColorTable.ColorTable[colorIndex];	// Set the color to the selected color
                ivPreview.setColor(androidColor);
                GetMap.redlineOverlay.lineColorId = (short) colorIndex;
            }
        });

        btnYellow.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View arg0) {
                int colorIndex = gtviewer.GTVData.GetClosestColorId(Color.YELLOW);
                int androidColor = gtviewer.GTVView.RenderingContext.CurrentColorTable.ColorTable[colorIndex];
                ivPreview.setColor(androidColor);
                GetMap.redlineOverlay.lineColorId = (short) colorIndex;
            }
        });

        btnCyan.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View arg0) {
                int colorIndex = gtviewer.GTVData.GetClosestColorId(Color.CYAN);
                int androidColor = gtviewer.GTVView.RenderingContext.CurrentColorTable.ColorTable[colorIndex];
                ivPreview.setColor(androidColor);
                GetMap.redlineOverlay.lineColorId = (short) colorIndex;
            }
        });

        btnMagenta.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View arg0) {
                int colorIndex = gtviewer.GTVData.GetClosestColorId(Color.MAGENTA);
                int androidColor = gtviewer.GTVView.RenderingContext.CurrentColorTable.ColorTable[colorIndex];
                ivPreview.setColor(androidColor);
                GetMap.redlineOverlay.lineColorId = (short) colorIndex;
            }
        });

        sbStyle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar ObjSeekBar, int progress, boolean fromUser) {
                // Maps slider progress to a style number by dividing by 14.286 and rounding. For
                // example, progress 50 gives 3.49993, which rounds to 3, and progress 100 gives
                // 6.9999, which rounds to 7.
                short val = (short) Math.round((double)progress / 14.286);	// This value correlates to UI slider positions (0-7)
                ivPreview.lineStyle = val;
                GetMap.redlineOverlay.lineStyle = val;
                ivPreview.invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        sbWeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar ObjSeekBar, int progress, boolean fromUser) {
                // Weight uses the same method with a divisor of 7.143. Progress 100 gives 14;
                // progress 3 gives 0.42, which rounds to 0 and is then raised to 1 below.
                int val = (int) Math.round((double)progress / 7.143);	// This value correlates to UI slider positions (0-14)
                if (val == 0) { // A weight of 0 is drawn as 1
                    ivPreview.lineWeight = 1;
                } else {
                    ivPreview.lineWeight = val;
                }
                // The overlay receives the clamped preview weight, so it never gets 0 from this
                // slider.
                GetMap.redlineOverlay.lineWeight = (short) ivPreview.lineWeight;
                ivPreview.invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        btnRedlineSettingsDone.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View arg0) {
                // finish() only schedules the close, so the overlay notification on the next line
                // still runs.
                finish();
                // Inform the redlineView we are done customizing
                GetMap.redlineOverlay.finishedCustomizing();
            }
        });
        // Slider positions come from the stored values by multiplying and truncating. Style 3
        // becomes 42, and 42/14.286 = 2.94 rounds back to 3; weight 5 becomes 35, which rounds
        // back to 5. The listeners are already attached here, so any progress change writes the
        // rounded value back to the overlay.
        sbStyle.setProgress((int)(GetMap.redlineOverlay.lineStyle*14.286));
        sbWeight.setProgress((int)(GetMap.redlineOverlay.lineWeight*7.143));

        // Populate preview
        ivPreview.lineWeight = GetMap.redlineOverlay.lineWeight;
        ivPreview.lineStyle = GetMap.redlineOverlay.lineStyle;
        // lineColorId is used directly as an index into the current color table, so it has to be
        // inside that table's range.
        ivPreview.setColor(gtviewer.GTVView.RenderingContext.CurrentColorTable.ColorTable[GetMap.redlineOverlay.lineColorId]);
        ivPreview.invalidate();
    }
}
