package gti.software.gtviewer;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

/**
 * 
 * This class implements the ability to navigate the view history by calling
 * back into the GetMap handler using a specified message.
 */
public class GetViewHistory extends Activity {
	
	// navigate back to the previous map display
	protected static final int MSG_VIEW_HISTORY_PREV = 33;
	// navigate forward to the next map display
	protected static final int MSG_VIEW_HISTORY_NEXT = 34;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		
		//Removes title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_view_history);
		
		ImageButton imgbuttFwd = (ImageButton)findViewById(R.id.view_history_forward);
		// next view
	    imgbuttFwd.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	        	// A tap while the map is redrawing is dropped, not queued.
	        	if (!GetMap.isViewUpdating()) // doing this - may not be necessary, doing just in case..
	        	{
	        		Log.e("GTViewer", "get next map");
	        		GetMap.handler.sendEmptyMessage(MSG_VIEW_HISTORY_NEXT);
	        	}
	        	else {
	        		Log.e("GTViewer", "View updating, no get next");
	        	}
	        }
	        });
	    // previous view
	    ImageButton imgbuttBk = (ImageButton)findViewById(R.id.view_history_back);
	    imgbuttBk.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// check to see if the view is re-drawing
	        	if (!GetMap.isViewUpdating()) 
	        	{
	        		Log.e("GTViewer", "get previous map");
	        		// The map activity's handler does the navigation; this activity only sends the
	        		// message code.
	        		GetMap.handler.sendEmptyMessage(MSG_VIEW_HISTORY_PREV);
	        	}
	        	else {
	        		Log.e("GTViewer", "View updating, no get prev");
	        	}
	        }
	        });
	    
	    float loc = getIntent().getFloatExtra("toolbarTop", 0f);
	    
	    // calculate a reasonable start location on the screen for the activity
	    Display display = this.getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    // The real size includes system bars, so the offset below is based on the full screen
	    // height.
	    display.getRealSize(size);

	    DisplayMetrics display_Metrics = new DisplayMetrics();
	    display.getMetrics(display_Metrics);

	    WindowManager.LayoutParams params = this.getWindow().getAttributes();
	    
	    // This works out to about 35% of the screen height: for 1920, 960 - 288 = 672. Because
	    // size.y/2 is integer division, an odd height loses half a pixel first.
	    int ydiff = (int) (((double) (size.y/2)) - (((double) size.y) * 0.15D));
	    
	    params.y = ydiff;
	    // With a zero dim amount the map behind stays fully visible.
	    params.dimAmount = (float) 0.0;

	    getWindow().setAttributes(params);
	}
	
	@Override
	public void onDestroy () {
	    super.onDestroy();
	}	
	
}
