/*
 * Small windowed screen that shows and stores the GPS indicator mode. onCreate moves the window up
 * from center and clears the dim effect. It then checks the radio button that matches the saved
 * "gpsIndicatorMode" preference, 0 for keep-centered and 1 for keep-in-view, and writes the new
 * mode when the other button becomes checked.
 */
package gti.software.gtviewer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class LocationButtonsView extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_buttons_view);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        // Offset from the centered position, based on the real screen height: for 1920 pixels,
        // 1920 / 2 - 384 = 576.
        wmlp.y = (int)(((double)(size.y / 2)) - ((double)size.y * 0.2));
        wmlp.dimAmount = 0;
        getWindow().setAttributes(wmlp);

        RadioButton keepCentered = (RadioButton) findViewById(R.id.radioBtnKeepCentered);
        RadioButton keepInView = (RadioButton) findViewById(R.id.radioBtnKeepInView);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LocationButtonsView.this);
        final SharedPreferences.Editor editor = preferences.edit();
        int mode = preferences.getInt("gpsIndicatorMode", 0);

        // Any stored value other than 0 shows keep-in-view as selected.
        if (mode == 0)
            keepCentered.setChecked(true);
        else
            keepInView.setChecked(true);

        // The initial check is set before these listeners are attached, so opening the screen
        // writes nothing; each listener acts only on being checked and saves with commit.
        keepCentered.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    editor.putInt("gpsIndicatorMode", 0);
                    editor.commit();
                }
            }
        });

        keepInView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    editor.putInt("gpsIndicatorMode", 1);
                    editor.commit();
                }
            }
        });
    }

    public void onDestroy() {
        super.onDestroy();
    }

}
