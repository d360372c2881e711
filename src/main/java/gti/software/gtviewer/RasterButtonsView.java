/*
 * Shows a small title-less window of three raster buttons, each of which posts a fixed message
 * code to GetMap.handler for that screen to act on. Download and manage close this window after
 * posting, while toggle leaves it open so it can be pressed again. The window is moved up from the
 * screen's vertical midpoint and drawn without dimming what lies behind it.
 */
package gti.software.gtviewer;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class RasterButtonsView extends Activity {
	
	protected static final int MSG_DOWNLOAD_RASTER = 36;
	protected static final int MSG_MANAGE_RASTER = 38;
	protected static final int MSG_TOGGLE_RASTER = 37;
	protected static final int THRESHOLD = 10;
	
	RasterButtonsView rasterButtonsView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		rasterButtonsView = this;
		
		// Window features must be requested before any content is added, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.raster_buttons_view);    
        
        Button downloadRasterButton = findViewById(R.id.download_raster_button);
        
        downloadRasterButton.setOnClickListener (v -> {
        	GetMap.handler.sendEmptyMessage(MSG_DOWNLOAD_RASTER);
            finish();
        });
        
        Button toggleRasterButton = findViewById(R.id.toggle_raster_button);
        
        toggleRasterButton.setOnClickListener (v -> {
        	GetMap.handler.sendEmptyMessage(MSG_TOGGLE_RASTER);
        });
        
        Button manageRasterButton = findViewById(R.id.manage_raster_button);
        
        manageRasterButton.setOnClickListener (v -> {
        	GetMap.handler.sendEmptyMessage(MSG_MANAGE_RASTER);
            finish();
        });
        
		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getRealSize(point);
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Shifts the window by half the real screen height minus 30 percent of it, e.g. 2000
		// pixels gives 1000 - 600 = 400.
		params.y = (int) ((point.y / 2) - (0.3 * point.y));
		params.dimAmount = 0.0f; // 0 (dim disabled) - 1 (dim enabled)
		getWindow().setAttributes(params);
		
	}
	
	@Override
    public void onDestroy()
	{
		super.onDestroy();
	}

}
