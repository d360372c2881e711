/*
 * Lets the user place measure points on a map, joins them with a red line, and shows the total
 * length and the length of the last segment in a popup. dispatchTouchEvent arms a 225 ms Timer on
 * touch-down; when it fires, the timer posts a message to the static handler, which calls
 * addMeasurePoint to add a marker view at the last touch position to the shared layout and list.
 * onDraw strokes a path through the markers and calls calculateDistance. calculateDistance maps
 * each marker from screen to reference coordinates and writes the formatted totals into the popup
 * labels. Points, layout, popup, paint and touch position are static, so all instances share them;
 * the second constructor must run, and measurePopup must be assigned, before touches or draws
 * arrive.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MeasureToolDrawableImageView extends AppCompatImageView {
	private static GetMap gm;
	protected static final int MSG_ADD_MEASURE_POINT = 1;
	protected static final int MSG_CANCEL_ADD_MEASURE_POINT = 7;
	/**
	 * Coordinates of the most recent touch event; addMeasurePoint places the new marker here.
	 */
	private static float x;
	private static float y;
	/**
	 * At most one pending timer exists, because each touch event cancels the previous one before
	 * creating another.
	 */
	private static Timer timer;
	/**
	 * Markers in the order they were added; onDraw and calculateDistance treat each consecutive
	 * pair as one segment.
	 */
	public static List<MeasurePointView> measurePoints;
	public static MyAbsoluteLayout measureLayout;
	private static MeasureToolDrawableImageView measureView;

	public static MeasurePopup measurePopup;
	private static Paint mPaint;
	/**
	 * Only used for the initial ARGB in the constructor; onDraw sets the colour to opaque red
	 * before every draw.
	 */
	private int alpha = 0; 
    private int red = 255; 
    private int green = 0; 
    private int blue = 0; 
    int screenHeight;
    int screenWidth;

    public MeasureToolDrawableImageView(Context context) {
  		super(context);
  		measurePoints = new ArrayList<MeasurePointView>();
  	}
    
    public MeasureToolDrawableImageView(GetMap gm, int screenHeight, int screenWidth, MyAbsoluteLayout measureLayout) {
  		super(gm.getApplicationContext());
  		// These static assignments make this instance the one that addMeasurePoint and
  		// adjustMeasurePoints redraw, replacing any earlier instance.
  		MeasureToolDrawableImageView.gm = gm; 	
  		MeasureToolDrawableImageView.measureView = this;
  		MeasureToolDrawableImageView.measureLayout = measureLayout;
  		this.screenHeight = screenHeight;
  		this.screenWidth = screenWidth;
  		
  		mPaint = new Paint();    
		mPaint.setAntiAlias(true); 
		mPaint.setARGB(this.alpha, this.red, this.green, this.blue); 
		
		measurePoints = new ArrayList<MeasurePointView>();
  		
  	}
    
    /**
     * The no-argument Handler uses the looper of the thread that initialises this class, so
     * addMeasurePoint runs there and not on the Timer thread.
     */
    static Handler handler = new Handler() { 
		@Override  
	    public void handleMessage(Message msg) {  
	         new Thread(new Runnable() { 
	 			@Override
	 			public void run() {				
	 			}
	 		}); 
	         switch (msg.what) {  	 
	            case MSG_ADD_MEASURE_POINT:  
	            	MeasureToolDrawableImageView.addMeasurePoint();
	            	break;  	           
	            // Stops a pending add-point timer; no code in this file sends this message.
	            case MSG_CANCEL_ADD_MEASURE_POINT:
	            	MeasureToolDrawableImageView.timer.cancel();
	            	break;
	         }  	
		 };     
	}; 
	
	/**
	 * Per-gesture state that clearFlags resets; of these fields, only gestureStarted, gestureEnded
	 * and panZoomActiveFlag steer the dispatch below.
	 */
	int tapCount = 0;
	float lastPoint1X = 0;
	float lastPoint1Y = 0;
	float lastPoint2X = 0;
	float lastPoint2Y = 0;
	float touchPoint1X = 0;
	float touchPoint1Y = 0;
	int lastTouchPoints = 0;
	boolean gestureStarted = true;
	boolean gestureEnded = false;
	boolean panZoomActiveFlag = false;
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	
        // Recorded for every event, so a pending add uses the position of the latest event and not
        // only the touch-down.
        MeasureToolDrawableImageView.x = event.getX();
    	MeasureToolDrawableImageView.y = event.getY();
    	
    	// touches on the popup are not handled here
    	Rect rect = new Rect();
    	measurePopup.getView().getHitRect(rect);
    	if (rect.contains((int) event.getX(), (int) event.getY()))
    		return false;
    	
    	// Every event cancels the previous timer, the up event included, so a point needs the
    	// finger to stay down with no further events for 225 ms.
    	if(MeasureToolDrawableImageView.timer != null){
	        MeasureToolDrawableImageView.timer.cancel();
    	}
    	// The new timer is scheduled only on touch-down; for any other event it stays idle until
    	// the next event cancels it.
    	MeasureToolDrawableImageView.timer = new Timer();
	    TimerTask task = new TimerTask() {
			@Override
			public void run() {
		    	MeasureToolDrawableImageView.handler.sendEmptyMessage(MSG_ADD_MEASURE_POINT);
			}
		};

		// Only the first two pointers are read; a third finger is ignored, and an absent second
		// pointer leaves x1 and y1 at 0.
		int maxPointers = event.getPointerCount();
    	if (maxPointers > 2)
    		maxPointers = 2;

		float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        if (maxPointers > 0) {
        	x0 = event.getX(0);
        	y0 = event.getY(0);
        }
        if (maxPointers > 1) {
        	x1 = event.getX(1);
        	y1 = event.getY(1);
        }

    	int action = event.getAction();
	    int maskedAction = action & MotionEvent.ACTION_MASK;

	    // Pointer down and pointer up fold into the move state 2, so only the first finger down
	    // (1) and the last finger up (3) start and end a gesture.
	    int state = 0;
	    switch (maskedAction) {
	        case MotionEvent.ACTION_DOWN:
	        	state = 1;
	        	break;

	        case MotionEvent.ACTION_MOVE:
	        	state = 2;
	        	break;

	        case MotionEvent.ACTION_UP:
	        	state = 3;
	        	break;

	        case MotionEvent.ACTION_CANCEL:
	        	state = 4;
	        	break;

	        case MotionEvent.ACTION_POINTER_DOWN:
	        	state = 2;
	            break;

	    	case MotionEvent.ACTION_POINTER_UP:
		    	tapCount++;
	        	state = 2;
	        	break;
	    }

        if (state == 1) {
        	lastPoint1X = x0;
        	lastPoint1Y = y0;
        	lastPoint2X = x1;
        	lastPoint2Y = y1;

        	touchPoint1X = x0;
        	touchPoint1Y = y0;

        	lastTouchPoints = maxPointers;
        	
        	gestureStarted = true;
        	// a measure point is added unless another touch event arrives within 225 ms
        	MeasureToolDrawableImageView.timer.schedule(task,225);
			// The touch-down never reaches super and is reported as not handled.
			return false;
        }
        if (state == 3) {
        	if (gestureStarted == true) {
        		gestureEnded = true;
        		Log.e("GTViewer", "Gesture ended");
        	}
        }
        
        Log.e("GTViewer", "panning: " + panZoomActiveFlag); 
        
        // While pan/zoom is active, an event reaches super only if it lands on a marker's hit
        // rectangle; otherwise it is reported unhandled so the map beneath can pan.
        if (panZoomActiveFlag) {
        	Rect rect1 = new Rect();
        	
        	// With no markers nothing can be hit, so the event passes through, and an ended
        	// gesture still resets the flags.
        	if (MeasureToolDrawableImageView.measurePoints.size() == 0) {
	        	if (gestureEnded) {
    				Log.e("GTViewer", "measure clear flags");
	        		clearFlags();
	        	}
	        	return false;
        	}

        	Iterator<MeasurePointView> it = MeasureToolDrawableImageView.measurePoints.iterator();
        	while (it.hasNext()) {
        		MeasurePointView view = it.next();
        		view.getHitRect(rect1);
        		if (rect1.contains((int) event.getX(), (int) event.getY())) {
        			break;
        		}
        		// Reached only when the last marker was also missed, meaning no marker contains
        		// the touch.
        		if (it.hasNext() == false) {
        			Log.e("GTViewer", "measuring pass through to mapView for pan");
        			if (gestureEnded) {
        				Log.e("GTViewer", "measure clear flags");
        	        	clearFlags();
        			}
        			
    	        	return false;
        		}
        	}        	
        }
        
    	// Resets after the gesture's up event so the next touch-down starts clean; clearFlags also
    	// turns panZoomActiveFlag off.
    	if (gestureEnded) {
    		clearFlags();
    	}
        
        return super.dispatchTouchEvent(event);
    }

    /**
     * Restores every per-gesture field to its initial value, with gestureStarted back to true as
     * in its field default.
     */
    public void clearFlags() {
    	tapCount = 0;
		lastPoint1X = 0;
		lastPoint1Y = 0;
		lastPoint2X = 0;
		lastPoint2Y = 0;
		touchPoint1X = 0;
		touchPoint1Y = 0;
		lastTouchPoints = 0;
		gestureStarted = true;
		gestureEnded = false;
		panZoomActiveFlag = false;
    }

/**
 * Anchors the icon bottom-centre on the touch: with x=100, y=200 and a 20×30 icon, left is 90 and
 * top is 170. Index 0 puts the view first among the layout's children, while the list append makes
 * it the last point of the path. position keeps the touch point itself for drawing and distances.
 */
private static void addMeasurePoint(){
	MeasurePointView view = new MeasurePointView(MeasureToolDrawableImageView.gm, MeasureToolDrawableImageView.measureView);
	view.setScaleType(ImageView.ScaleType.CENTER);
	view.position = new LongPoint(MeasureToolDrawableImageView.x , MeasureToolDrawableImageView.y );
	view.setImageResource(R.drawable.measure_symbol);
	int width = view.getDrawable().getIntrinsicWidth();
	int height = view.getDrawable().getIntrinsicHeight();
	MyAbsoluteLayout.LayoutParams params = null;
	int left = (int)MeasureToolDrawableImageView.x - width / 2;
	int top = (int)MeasureToolDrawableImageView.y - height;
	params = new MyAbsoluteLayout.LayoutParams(width, height, left, top);
	
	MeasureToolDrawableImageView.measureLayout.addView(view, 0, params);
	MeasureToolDrawableImageView.measurePoints.add(view);
	MeasureToolDrawableImageView.measureView.invalidate();
}

/**
 * Shifts every marker by the pan offset and keeps the bottom-centre anchor used by
 * addMeasurePoint. position is truncated after each shift, so X=100 with dx=2.7 becomes 102.
 */
public static void adjustMeasurePoints(float dx, float dy){
	for( MeasurePointView view : MeasureToolDrawableImageView.measurePoints){
		MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams)view.getLayoutParams();
		lp.x = (int)(view.position.X + dx - view.getWidth() / 2);
		lp.y = (int)(view.position.Y + dy ) - view.getHeight();
		view.setLayoutParams(lp);
		view.position.X= (int)(view.position.X + dx);
		view.position.Y = (int)(view.position.Y + dy );
	}
	MeasureToolDrawableImageView.measureView.invalidate();
}

    @Override     
    protected void onDraw(Canvas canvas) {
    	
		// The paint is reset at the start of each draw because the previous draw left the dash
		// effect on it.
		mPaint.setColor(Color.RED); 
        mPaint.setStyle(Paint.Style.STROKE); 
        mPaint.setStrokeWidth((float) 5.0);
       
        mPaint.setPathEffect(null);
        
        // With fewer than two points nothing is drawn and calculateDistance is not called, so the
        // popup keeps its previous figures.
        if( MeasureToolDrawableImageView.measurePoints.size() < 2){
        	return;
        }
        
        Path path= new Path();
        
        // solid line up to the second last point, dashed line for the last segment
        for( int i =0; i < MeasureToolDrawableImageView.measurePoints.size();i++){
        	MeasurePointView view= MeasureToolDrawableImageView.measurePoints.get(i);
        	// With exactly two points, index 0 takes this branch rather than the second-last one,
        	// so the single segment is drawn dashed only.
        	if(i == 0){
        		path.moveTo(view.position.X,view.position.Y);
        	}
        	else if( i == MeasureToolDrawableImageView.measurePoints.size() - 2){
        		// Strokes the solid run up to the second-last point, then restarts the path there
        		// so that only the last segment remains.
        		path.lineTo(view.position.X,view.position.Y);
        		canvas.drawPath(path, mPaint); 
        		path.reset();
        		path.moveTo(view.position.X,view.position.Y);
        	}
        	else if ( i == MeasureToolDrawableImageView.measurePoints.size() - 1){
        		path.lineTo(view.position.X,view.position.Y);
        		float[] intervals = new float[]{6.0f, 6.0f};           
                // The pattern is 6 px on and 6 px off, starting 2 px into the pattern; it is set
                // after the solid stroke, so it affects only the final drawPath.
                PathEffect effects = new DashPathEffect(intervals, 2.0f); 
                mPaint.setPathEffect(effects);  
        		        		 
        	}
        	else{
        		  path.lineTo(view.position.X,view.position.Y);
        	}
        }
        
        // Recomputes the popup figures on every redraw, including redraws caused by
        // adjustMeasurePoints while panning.
        this.calculateDistance();
	     
		canvas.drawPath(path, mPaint); 
    }
    
    public void calculateDistance()
    {
    	double distance = 0.0;
        double last_distance = 0.0;

		GTViewer viewerApp = (GTViewer)MeasureToolDrawableImageView.gm.getApplicationContext();
		
		List<DoublePoint> measureRefPos = new ArrayList<DoublePoint>();

		//calculate all points in current coordinate position
		for (int i = 0; i < MeasureToolDrawableImageView.measurePoints.size(); i++) {
			MeasurePointView measurePos = MeasureToolDrawableImageView.measurePoints.get(i);
   
			// Each screen position is converted to view coordinates, then to the data's reference
			// coordinates, before any distance is taken.
			DoublePoint screenPos = viewerApp.GTVView.FromScreenCoordinate(measurePos.position);
    	
			DoublePoint refPos = viewerApp.GTVData.ComputeActualCoordinateFromXY(screenPos.X, screenPos.Y);
    	
			measureRefPos.add(refPos);			
		}
    
		//measure segments based on the calculated coordinates
    	int startnode = 0;
    	int endnode = 0;

    	// Walks consecutive pairs, so n points give n-1 segments.
    	while (startnode < measureRefPos.size() - 1) {
 
    		endnode = startnode + 1;
 
    		DoublePoint startMeasurePos = measureRefPos.get(startnode);
    		DoublePoint endMeasurePos = measureRefPos.get(endnode);
    
    		DoublePoint ll_start = new DoublePoint(0, 0);
    		DoublePoint ll_end = new DoublePoint(0, 0);
    
    		// Without a coordinate system, both ends stay at (0,0) when passed to
    		// ComputeMeasuredDistance.
    		if (viewerApp.GTVData.IsCoordSysAvailable()){
    			ll_start = viewerApp.GTVData.CoordSys.FromSystem(startMeasurePos.X, startMeasurePos.Y);
    			ll_end = viewerApp.GTVData.CoordSys.FromSystem(endMeasurePos.X, endMeasurePos.Y);
    		}
 
    		double segDistance = viewerApp.GTVView.ComputeMeasuredDistance(ll_start.X, ll_start.Y, ll_end.X, ll_end.Y);

    		// 1000 and 3280.84 are the metres and the feet in one kilometre.
    		if (viewerApp.GTVData.majorUnit.compareToIgnoreCase("M") == 0)
    			segDistance *= 1000;
    		else
    			segDistance *= 3280.84;
    		
    		// The pair that ends at the last point is the final segment, which the popup shows
    		// separately.
    		if( startnode== measureRefPos.size() - 2){
        		last_distance = segDistance;
    		}
    		distance += segDistance;
    		startnode = startnode + 1;
    	}
   
		String weightedUnit = viewerApp.GTVData.GetMeasuredUnit();
		// The data's precision is truncated to an int and used as the maximum number of fraction
		// digits in the plain-unit case.
		int weightedPrecision = (int)viewerApp.GTVData.GetMeasuredPrecision();
		// map units and feet are both shown as feet
		if(weightedUnit.compareToIgnoreCase("MU")==0 || weightedUnit.compareToIgnoreCase("FT")==0)
		{
			weightedUnit = "feet";
		}
		
		// Values above the strict thresholds switch to a larger unit with four decimals: 6000 feet
		// shows as 1.1364 miles, while exactly 5280 stays in feet.
		if(weightedUnit.compareToIgnoreCase("feet")==0 && distance > 5280){
			
			NumberFormat nf = DecimalFormat.getInstance();
  			nf.setMaximumFractionDigits(4);
  			measurePopup.distanceLabel.setText(nf.format(distance/5280));
  		    measurePopup.unitLabel.setText(getResources().getString(R.string.miles));
		}
		else if(weightedUnit.compareToIgnoreCase("M")== 0 && distance > 1000){
			NumberFormat nf = DecimalFormat.getInstance();
  			nf.setMaximumFractionDigits(4);
  			measurePopup.distanceLabel.setText(nf.format(distance/1000));
  		    measurePopup.unitLabel.setText(getResources().getString(R.string.kilometers));			
		}
		else{
			NumberFormat nf = DecimalFormat.getInstance();
  			nf.setMaximumFractionDigits(weightedPrecision);		  			
  			measurePopup.distanceLabel.setText(nf.format(distance));  		  			
  		    measurePopup.unitLabel.setText(weightedUnit);
		}
		
		// The unit is chosen separately for the last segment, so it can show feet while the total
		// shows miles.
		if(weightedUnit.compareToIgnoreCase("feet")==0 && last_distance > 5280){
			NumberFormat nf = DecimalFormat.getInstance();
  			nf.setMaximumFractionDigits(4);
  			measurePopup.lastSegDistanceLabel.setText(nf.format(last_distance/5280));
  		    measurePopup.lastSegUnitLabel.setText(getResources().getString(R.string.miles));
		}
		else if(weightedUnit.compareToIgnoreCase("M")== 0 && last_distance > 1000){
			NumberFormat nf = DecimalFormat.getInstance();
  			nf.setMaximumFractionDigits(4);
  			measurePopup.lastSegDistanceLabel.setText(nf.format(last_distance/1000));
  		    measurePopup.lastSegUnitLabel.setText(getResources().getString(R.string.kilometers));
		}
		else{
			NumberFormat nf = DecimalFormat.getInstance();
  			nf.setMaximumFractionDigits(weightedPrecision);		  			
  			measurePopup.lastSegDistanceLabel.setText(nf.format(last_distance));  		  			
  		    measurePopup.lastSegUnitLabel.setText(weightedUnit);
		}
    }

	/**
	 * Removes each marker from the layout before clearing the list, so no marker view remains on
	 * screen without a list entry.
	 */
	public void clearPoints() {
		Iterator<MeasurePointView> i = measurePoints.iterator();
		while (i.hasNext()) {
			MeasurePointView view = i.next();
	        measureLayout.removeView(view);
		}
    	
		measurePoints.clear();
		
		invalidate();
	}
	
	public void undoLast() {
		// Removes the last point only when more than two exist, so undo never leaves fewer than
		// two.
		if (measurePoints.size() > 2) {
			MeasurePointView view = measurePoints.get(measurePoints.size() - 1);
	        measureLayout.removeView(view);
	        measurePoints.remove(view);
	        
	        invalidate();				
		}
	}
};
