/*
 * Shows a rendered map bitmap and turns touch gestures into requests for a new map. A touch
 * listener, registered by the GetMap constructor, sorts each MotionEvent into a numbered state.
 * While fingers move it pans or pinch-zooms the shared static matrix. On release it converts the
 * matrix offset and scale into a new world center and view scale for GetMap.getNextMap, then sets
 * updating so later events are dropped until clearFlags runs. Quick repeat taps zoom in, a quick
 * second-finger tap zooms out, and a held touch reports the touched world point to GetMap.
 * changeMap installs each map into an editable copy that onDraw paints through the matrix and that
 * crosshairs and the GPS marker draw onto.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapDrawableImageView extends AppCompatImageView {
	
	/**
	 * Static, so it is shared by every instance; it holds the pan and zoom applied to the current
	 * bitmap since the last map request, and it is handed to GetMap as GetMap.matrix.
	 */
	static Matrix matrix = new Matrix();

	/**
	 * Opaque red; the constructor loads these into mPaint.
	 */
	private int alpha = 255;
	private int red = 255;
	private int green = 0;
	private int blue = 0;

	private Canvas mCanvas;
	private Paint mPaint;
	Matrix savedMatrix =  new Matrix();

	/**
	 * Set by the constructor; used for the screen center and for pixel-to-world conversion, and
	 * static so convertCoords can read them.
	 */
	static int screen_width;
	static int screen_height;

	/**
	 * SDK level; at 10 or below, the icon bitmap is drawn over the map.
	 */
	private int version = 0;

	/**
	 * Set true when a map request or long press starts; while true the listener swallows every
	 * event, and only clearFlags resets it.
	 */
	public boolean updating = false;

	/**
	 * World extents copied from GTVView.ViewRange when a gesture finishes or a double tap fires;
	 * they stay 0 until then, and long press and convertCoords reuse them.
	 */
	private static double x_low;
	private static double x_high;
	private static double y_low;
	private static double y_high;

	/**
	 * Raw position of the latest touch event, used by the long-tap branch and by AddCrosshair().
	 */
	private float x;
	private float y;
	float lastX;
	float lastY;

	/**
	 * World center computed for the next map request or long-press query.
	 */
	private static double cenX;
	private static double cenY;

	private static double view_scale;
	private static String current_preset = "";
	private static boolean raster;
	private static GetMap gm;

	private static List<String> presets = new ArrayList<String>();

	/**
	 * Pointer count, capped at 2, seen at the previous handled event; the lastPoint fields hold
	 * those pointers' positions as the reference for pan and zoom deltas and for the stillness
	 * test.
	 */
	private static int lastTouchPoints = 0;
	private static float lastPoint1X = 0.0F;
	private static float lastPoint1Y = 0.0F;
	private static float lastPoint2X = 0.0F;
	private static float lastPoint2Y = 0.0F;
	/**
	 * Where the current gesture began; doLongPress converts this point, not the latest one.
	 */
	private static float touchPoint1X;
	private static float touchPoint1Y;
	/**
	 * Time of the last ACTION_DOWN and ACTION_POINTER_DOWN in milliseconds; -1 means none since
	 * the last reset.
	 */
	private  static long lastTouchTime1 = -1;
	private  static long lastTouchTime2 = -1;
	/**
	 * Replaced on every event after cancelling the old one, so a scheduled long press fires only
	 * if no further event arrives first.
	 */
	private Timer timer;
	/**
	 * Set once a long press fires; the listener then consumes the rest of that gesture until up or
	 * cancel.
	 */
	private static boolean longTouchActiveFlag = false;
	private static boolean gestureStarted = false;
	/**
	 * Counts pointer-up events since the last reset; the two-finger zoom-out needs it to be 1.
	 */
	private static int tapCount = 0;
	public static boolean showDetailReturnButton = false;

	/**
	 * True once the matrix has moved in this gesture; it blocks double-tap and held-still
	 * detection and makes a new down finish the gesture.
	 */
	private boolean panZoomActiveFlag = false;
	PointF start = new PointF();
	/**
	 * Unmodified map from changeMap, used by Undo to wipe overlays.
	 */
	private Bitmap currentImage; 

	private Bitmap mapGTIIcon = BitmapFactory.decodeResource(getResources(), R.drawable.mapicon32);

	public boolean redlining = false;
	/**
	 * When true, no long-press timers are scheduled, pinch zoom is ignored, and pans also shift
	 * the measure points.
	 */
	public boolean measuring = false;
	public float last_measured_bearing = 0;
	boolean first = true;
	boolean move = false;
	float firstX = 0.0F;
	float firstY = 0.0F;

	/**
	 * Editable RGB_565 copy of the map that onDraw paints and that mCanvas draws overlays onto.
	 */
	private Bitmap mBitmap;
	
	/**
	 * Message codes; 7 also serves as the long-tap state in the listener.
	 */
	protected static final int MSG_LONG_PRESS = 1;
	protected static final int MSG_CANCEL_ADD_MEASURE_POINT = 7;
	protected static final int MSG_SHOW_PROGRESS = 22;

	/**
	 * Distance of the latest still-check from its reference point; ACTION_UP schedules the tap
	 * query only when it is at most 10.
	 */
	private float panDist;
	
	/**
	 * Leaves mPaint and mCanvas unset and registers no touch listener.
	 */
	public MapDrawableImageView(Context context) {
		super(context);
	}

	/**
	 * Stores getMap statically, records the screen size (height first), sets up the paint and
	 * installs the gesture listener.
	 */
	public MapDrawableImageView(final GetMap getMap, int h, int w, String currentPreset, String currentPresetFile) {
		super(getMap.getApplicationContext());
		
		gm = getMap;
		version = Build.VERSION.SDK_INT;

		screen_height = h;
		screen_width = w;
		
		matrix.preScale(1, 1);
		savedMatrix.preScale(1, 1);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setARGB(alpha, red, green, blue);
	    
	    setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent mev) {
				
				// After a long press, every event is consumed; lifting or cancelling clears the
				// flag for the next gesture.
				if (longTouchActiveFlag == true) {
					int action = mev.getAction();
					int actionCode = action & MotionEvent.ACTION_MASK; 
					if (actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL) {
						longTouchActiveFlag = false;
						Log.e("action", "Resetting longTouchActiveFlag");
						return true;
					}
					return true;
				}
				
				// Drops input while a new map is being fetched, so no gesture acts on an image
				// that is about to be replaced.
				if (updating == true) {
					Log.e("action", "Skipping event because view is updating...");
					return true;
				}
				// check for long press
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				// Runs doLongPress on the Timer's own thread rather than the UI thread; it is
				// scheduled only at gesture start (1500 ms) or after a short tap release (225 ms).
				TimerTask t = new TimerTask() {
				    @Override
				    public void run() {
				    	doLongPress();
				    	return;
				    }
				};
				
			    x = mev.getX();
			    y = mev.getY();
			    
			    Log.e("GTViewer", "X: " + x +" y: " + y);
			    
		        float fx1 = 0.0f;
		        float fy1 = 0.0f;
		        float fx2 = 0.0f;
		        float fy2 = 0.0f;
		        // Only the first two pointers matter; with one finger fx2 and fy2 stay 0.
		        int count = mev.getPointerCount();
		        if (count > 2)
		        	count = 2;
		        if (count > 0) {
		        	fx1 = mev.getX(0);
		        	fy1 = mev.getY(0);	        	
		        }
			    if (count > 1) {
			        fx2 = mev.getX(1);
			        fy2 = mev.getY(1);	        	
			    }
			    // States: 0 unknown, 1 begin, 2 continue, 3 finish, 4 cancel, 5 ignore, 6
			    // double-tap zoom in, 7 long tap, 8 two-finger zoom out.
			    int state;
			    int action = mev.getAction();
				int actionCode = action & MotionEvent.ACTION_MASK; 

		        switch (actionCode) {
		            case MotionEvent.ACTION_DOWN:
		            	
		            	// See if attribute information window is active; if so, go back to map
		            	if (GetMap.attrInfoPopUp.isShowing()) {
		            		GetMap.attrInfoPopUp.dismiss();
		            		backFromAttrInfo();
		            		return true;
		            	}
		            	
		            	Log.e("action", "Action_Down - Count: " + mev.getPointerCount());
		            	long currentTouchTime = System.currentTimeMillis();
		            	// Downs at 1000 and 1200 ms differ by 200 < 250, giving state 6; a down
		            	// during an active pan gives 3, so lifting and retouching ends the pan.
		            	if ((panZoomActiveFlag == false) && lastTouchTime1 != -1 && (currentTouchTime - lastTouchTime1) < 250)
		            		state = 6;
		            	else
		            		state = 1;
		            	if (panZoomActiveFlag == true)
		            		state = 3;
		            	// Updated even for a double tap, so each further quick tap counts again.
		            	lastTouchTime1 = currentTouchTime;
		            	break;
		            case MotionEvent.ACTION_UP:
		            	Log.e("action", "Action_UP - Count: " + mev.getPointerCount());
		            	// A release within 150 ms of the down is a tap: it queues a query at that
		            	// point after 225 ms, which a quick second down cancels, and it resets the
		            	// gesture state.
		            	if (lastTouchTime1 != -1) {
		            		Log.e("GTViewer", "touch time: " + (System.currentTimeMillis() - lastTouchTime1));

		            		if ((System.currentTimeMillis() - lastTouchTime1) < 150) {
		            			Log.e("GTViewer", "Skipping because time wasn't long enough");

		            			//Attr info box
		            			if (GetMap.attrInfoPopUp.isShowing()) {
			    	            	GetMap.attrInfoPopUp.dismiss();
		            			} else {
			            			if (panDist <= 10 && !measuring) {
			    	            		timer.schedule(t, 225);
			    	            	}
		            			
					            	lastTouchPoints = 0;
							        lastPoint1X = 0.0f;
							        lastPoint1Y = 0.0f;
							        lastPoint2X = 0.0f;
							        lastPoint2Y = 0.0f;
							        tapCount = 0;
							        panDist = 0.0f;
						        	// setTranslate replaces the whole matrix, so it ends as the
						        	// identity.
						        	matrix.setScale(1.0f, 1.0f);
						        	matrix.setTranslate(0.0f, 0.0f);
						        	setImageMatrix(matrix);
						        	panZoomActiveFlag = false;
						        	gestureStarted = false;
		            			}
		            			
							    state = 5;
		            			break;
		            		} 
		            	} 
		            	state = 3;
		                break;
		            case MotionEvent.ACTION_POINTER_UP:
		            	Log.e("action", "Action_Pointer_Up - Count: " + mev.getPointerCount() + "   TapCount: " + tapCount + "  panZoomActiveFlag: " + panZoomActiveFlag + "  lastTouchTime2: " + lastTouchTime2);
		            	// The first pointer-up only increments tapCount; with tapCount already 1,
		            	// a pointer down at 5000 ms and up at 5150 ms (150 < 200) gives state 8.
		            	if (lastTouchTime2 != -1 && tapCount == 1) {
		            		// second touch
		            		if ((System.currentTimeMillis() - lastTouchTime2) < 200) {
		            			state = 8; // Double tap
		            			lastTouchPoints = 0;
						        lastPoint1X = 0.0f;
						        lastPoint1Y = 0.0f;
						        lastPoint2X = 0.0f;
						        lastPoint2Y = 0.0f;
						        tapCount = 0;
						        panDist = 0.0f;
						        break;
		            		} else {
		            			state = 2; // Continue
		            			break;
		            		}
		            	}
		            	tapCount += 1;
		            	state = 2; // Continue
		                break;
		            case MotionEvent.ACTION_POINTER_DOWN:
		            	Log.e("action", "Action_Pointer_Down - Count: " + mev.getPointerCount());
		            	state = 2; // Continue
		            	// Start time for the two-finger tap check above.
		            	lastTouchTime2 = System.currentTimeMillis();
		                break;
		            case MotionEvent.ACTION_MOVE:
		            	Log.e("action", "Action_Move - Count: " + mev.getPointerCount());
		            	state = 2; // Continue
		                break;
		            case MotionEvent.ACTION_CANCEL:
		            	Log.e("action", "Action_CANCEL - Count: " + mev.getPointerCount());
		            	state = 4; // Canceled
		                break;
		            default:
		            	state = 0; // Unknown 
		                break;
		        }
		        // Ignore touches that have not moved; a single touch held still long enough becomes a long tap
		        if (state != 5 && state != 3 && state != 6 && state != 8 && count == lastTouchPoints) {
		        	// One finger within 10 px of its reference, such as (103,104) against
		        	// (100,100) at distance 5, counts as still (state 5); held still for 1000 ms
		        	// without panning, it draws a crosshair and switches to the long-tap state 7.
		        	if (count == 1) {
		        		float dist = 0.0f;
		        		dist = (float)Math.sqrt(((fx1 - lastPoint1X) * (fx1 - lastPoint1X) + (fy1 - lastPoint1Y) * (fy1 - lastPoint1Y)));
		        		panDist = dist;
		        		if (dist < 10) {
		        			state = 5;
			        		//wait for long tap
		        			if (!panZoomActiveFlag) {
			        			if (lastTouchTime1 != -1) {
			        				if ((System.currentTimeMillis() - lastTouchTime1) >= 1000) {
			        					mPaint.setARGB(0xFF, 0xD0, 0x6C, 0x6C);
			        			        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			        			        mPaint.setStrokeWidth(5);
			        			        mCanvas.drawLine(x, y, x + 50, y, mPaint);
			        			        mCanvas.drawLine(x, y, x, y + 50, mPaint);
			        			        mCanvas.drawLine(x, y, x - 50, y, mPaint);
			        			        mCanvas.drawLine(x, y, x, y - 50, mPaint);
			        			        invalidate();
			        			        state = MSG_CANCEL_ADD_MEASURE_POINT;
			        				}	
			        			}
		        			} 
		        		}
		        	} else if (count == 2) {
			        	// Two fingers exactly on their previous positions are ignored.
			        	if (lastPoint1X == fx1 && lastPoint1Y == fy1 && lastPoint2X == fx2 && lastPoint2Y == fy2) {
			        		state = 5;
				        }	   		
		        	}
		        }
		        Log.e("Action", "State: " + state + "   longTouchActiveFlag=" + longTouchActiveFlag);
		        // Records the reference points and start point and arms the 1500 ms long press,
		        // except in measuring mode.
		        if (state == 1 && updating != true) {
		        	// Begin a new event
	            	Log.e("action", "Begin - Count: " + count);
		        	lastPoint1X = fx1;
		        	lastPoint1Y = fy1;
		        	lastPoint2X = fx2;
		        	lastPoint2Y = fy2;
			        touchPoint1X = fx1;
			        touchPoint1Y = fy1;
			        lastTouchPoints = count;
			        longTouchActiveFlag = false;
			        gestureStarted = true;

			        if (measuring != true) {
			        	//wait for long tap
				        timer.schedule(t, 1500);
			        }
		        } else if (state == 2 && gestureStarted == true) {
		        	// Continue
		        	if (measuring == true) {
		    	        // In measuring mode, any movement cancels a pending measure-point add.
		    	        MeasureToolDrawableImageView.handler.sendEmptyMessage(MSG_CANCEL_ADD_MEASURE_POINT);
		        	}
		        	
		        	if (count == 1 && lastTouchPoints == 1) {
		            	Log.e("action", "Continue Pan");

		        		// Reference (200,300) and finger (215,290) give a post-translation of
		        		// (15,-10); moving the reference forward keeps each step incremental.
		        		float deltaX = fx1 - lastPoint1X;
		        		float deltaY = fy1 - lastPoint1Y;
		        		if (measuring == true) {
		        			MeasureToolDrawableImageView.adjustMeasurePoints(deltaX, deltaY);
		        		}
		        		matrix.postTranslate(deltaX, deltaY);
			        	setImageMatrix(matrix);
			        	lastPoint1X = fx1;
			        	lastPoint1Y = fy1;
			        	panZoomActiveFlag = true;
		        	} else if (count == 2 && lastTouchPoints == 2) {
		        		if (measuring != true) {
			            	Log.e("action", "Continue Zoom");

		        			// Finger spacing growing from 100 to 150 px gives scale 1.5; a zero
		        			// old spacing keeps scale 1 to avoid dividing by zero.
		        			float oldDist = (float)Math.sqrt(((lastPoint2X - lastPoint1X) * (lastPoint2X - lastPoint1X) + (lastPoint2Y - lastPoint1Y) * (lastPoint2Y - lastPoint1Y)));
		        			float newDist = (float)Math.sqrt(((fx2 - fx1) * (fx2 - fx1) + (fy2 - fy1) * (fy2 - fy1)));
		        			float scale = 1.0f;
		        	        if (oldDist > 0)
		        	            scale = newDist / oldDist;
		        			// (a-b)/2+b equals (a+b)/2, the midpoint of the old pair; x2,y2 is the
		        			// new midpoint. The view shifts by the midpoint's motion, then scales
		        			// about the new midpoint.
		        			double x1 = (lastPoint1X - lastPoint2X) / 2 + lastPoint2X;
		        			double y1 = (lastPoint1Y - lastPoint2Y) / 2 + lastPoint2Y;
		        			double x2 = (fx1 - fx2) / 2 + fx2;
		        			double y2 = (fy1 - fy2) / 2 + fy2;
		        			matrix.postTranslate((float)x2 - (float)x1, (float)y2 - (float)y1);

		        	        matrix.postScale(scale, scale, (float)x2, (float)y2);
				        	setImageMatrix(matrix);
				        	lastPoint1X = fx1;
				        	lastPoint1Y = fy1;
				        	lastPoint2X = fx2;
				        	lastPoint2Y = fy2;
				        	panZoomActiveFlag = true;
		        		}
		        	} else if (count == 2 && lastTouchPoints == 1) {
		            	Log.e("action", "Upgrade from Pan to Zoom");

		        		 // Only resets the reference to both fingers, so the first zoom step does
		        		 // not jump.
		        		 lastPoint1X = fx1;
		        		 lastPoint1Y = fy1;
		        		 lastPoint2X = fx2;
		        		 lastPoint2Y = fy2;
		        	} else if (count == 1 && lastTouchPoints == 2) {
		            	Log.e("action", "Downgrade from Zoom to Pan");

		        		// The remaining finger takes over whichever old reference point it is
		        		// nearer to, so the pan continues without a jump.
		        		double dist1 = Math.sqrt(((fx1 - lastPoint1X) * (fx1 - lastPoint1X) + (fy1 - lastPoint1Y) * (fy1 - lastPoint1Y)));
		        		double dist2 = Math.sqrt(((fx1 - lastPoint2X) * (fx1 - lastPoint2X) + (fy1 - lastPoint2Y) * (fy1 - lastPoint2Y)));
		        		if (dist1 > dist2) {
		        			lastPoint1X = lastPoint2X;
		        			lastPoint1Y = lastPoint2Y;
		        		}
		        	}
		        	lastTouchPoints = count;	        	
		        } else if (state == 3 && gestureStarted == true) {
		        	// Finished
		        	Log.e("action", "Finished");

		        	if (longTouchActiveFlag == true) {
		            	Log.e("action", "Finished - nothing");
		        	} else {
		            	Log.e("action", "Finished - get new map");

	        	        // The matrix scale and the screen center mapped through the matrix give
	        	        // the gesture's total zoom and its pixel displacement.
	        	        float matrixvalues[] = new float[9];
	        	        matrix.getValues(matrixvalues);
	        	        float scale_x = matrixvalues[Matrix.MSCALE_X];
		        	    float scale_y = matrixvalues[Matrix.MSCALE_Y];
	        	        
	        	        final float centerX = screen_width / 2f;
	        		    final float centerY = screen_height / 2f;
	        	        float src[] = new float[2];
	        	        float dst[] = new float[2];
	        	        src[0] = centerX;
	        	        src[1] = centerY;
	        	        matrix.mapPoints(dst, src);
	        	        
	        	        GTViewer GTv = (GTViewer) gm.getApplicationContext();
	        	        x_low = GTv.GTVView.ViewRange.XLow;
					    y_low = GTv.GTVView.ViewRange.YLow;
					    x_high = GTv.GTVView.ViewRange.XHigh;
					    y_high = GTv.GTVView.ViewRange.YHigh;
					    
	        	        double x = dst[0] - centerX;
		        	    double y = dst[1] - centerY;
			        	double width_x = x_high - x_low;
						double width_y = y_high - y_low;
						// Each screen pixel covers width/(screen*scale) world units; with a width
						// of 1000, a 500 px screen, scale 2 and a 50 px shift, cenX moves by -50.
						// Y uses the opposite sign to X, as in doLongPress.
						cenX = GTv.GTVView.ViewPosition.ViewCenter.X - (width_x / (screen_width * scale_x) * x);
						cenY = GTv.GTVView.ViewPosition.ViewCenter.Y + (width_y / (screen_height * scale_y) * y);
		        		view_scale = GTv.GTVView.ViewPosition.ViewScale * scale_x;
		        		GetMap.matrix = matrix;
		        		
		        		// Set before requesting, so events are dropped until clearFlags.
		        		updating = true;
			        	GetMap.getNextMap(cenX, cenY, view_scale);
	        	        
						lastTouchPoints = 0;
				        lastPoint1X = 0.0f;
				        lastPoint1Y = 0.0f;
				        lastPoint2X = 0.0f;
				        lastPoint2Y = 0.0f;
				        tapCount = 0;
				        panDist = 0.0f;
			        	panZoomActiveFlag = false;
			        	gestureStarted = false;
		        	}
		        	
		        } else if (state == 6 || state == 8) {
		        	// Double touch
		        	float scale = 2.75f;
		        	float x = fx1;
		        	float y = fy1;
		        	if (state == 8) {
		        		scale = 1f/2.75f;
		        		x = fx2;
		        		y = fy2;
		        	} 
		        	final float newCenterX = screen_width / 2f;
		    	    final float newCenterY = screen_height / 2f;

					// On a 480 px wide screen, a tap at x=140 gives transX=(240-140)/2.75≈36.4;
					// the 200 ms animation previews the zoom while the map loads.
					final float transX = (newCenterX - x)/scale;
		    	    final float transY = (newCenterY - y)/scale;
					AnimationSet as = new AnimationSet(true);
					
					Animation ev = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, transX, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, transY);
					ev.setFillAfter(true);
					as.addAnimation(ev);
					ev = new ScaleAnimation(1, scale, 1, scale, x, y);
					ev.setFillAfter(true);
					as.addAnimation(ev);
					as.setFillAfter(true);
					as.setFillEnabled(true);
					as.setDuration(200);
					
					startAnimation(as);
		        	
					GTViewer GTv = (GTViewer) gm.getApplicationContext();
					x_low = GTv.GTVView.ViewRange.XLow;
				    y_low = GTv.GTVView.ViewRange.YLow;
				    x_high = GTv.GTVView.ViewRange.XHigh;
				    y_high = GTv.GTVView.ViewRange.YHigh;
	        		
		    	    double width_x = x_high - x_low;
				    double width_y = y_high - y_low;

					// The offset is converted at scale 1, because the matrix is not applied here;
					// a tap right of center makes center-x negative, so cenX increases.
					cenX = GTv.GTVView.ViewPosition.ViewCenter.X - (width_x / (screen_width * 1) * ((double) newCenterX - x));
			    	cenY = GTv.GTVView.ViewPosition.ViewCenter.Y + (width_y / (screen_height * 1) * ((double) newCenterY - y));
		        		
					view_scale = GTv.GTVView.ViewPosition.ViewScale * scale;
					GetMap.matrix = matrix;
		        		
					updating = true;
					GetMap.getNextMap(cenX, cenY, view_scale);

					gestureStarted = false;

		        } else if (state == 4) {
		        	Log.e("action", "Canceled");

		        	lastTouchPoints = 0;
			        lastPoint1X = 0.0f;
			        lastPoint1Y = 0.0f;
			        lastPoint2X = 0.0f;
			        lastPoint2Y = 0.0f;
			        tapCount = 0;
			        panZoomActiveFlag = false;
			        gestureStarted = false;
		        } else if (state == 7) {
		        	// Long tap
		        	Log.e("action", "Long Tap");

					longTouchActiveFlag = true;

					double low_x = (double)screen_width / 2;
			        double low_y = (double)screen_height / 2;
			        double dx = (double)x - low_x;
			        double dy = (double)y - low_y;
			        
			        double width_x = x_high - x_low;
			        double width_y = y_high - y_low;
			        
			        double X = (double)screen_width;
			        double Y = (double)screen_height;
			        
					GTViewer GTv = (GTViewer) gm.getApplicationContext();
					// A 480x800 screen, a touch at (340,400) and width_x 1200 give dx=100, so cenX
					// rises by 1200/480*100=250.
					cenX = GTv.GTVView.ViewPosition.ViewCenter.X + (width_x / X * dx) * 1;
					cenY = GTv.GTVView.ViewPosition.ViewCenter.Y - (width_y / Y * dy) * 1;
		        		
		        	GetMap.informGetMap(cenX, cenY, presets, current_preset, x, y, x_low, x_high, y_low, y_high, matrix, raster);
			        GetMap.handler.sendEmptyMessage(MSG_LONG_PRESS);
			        lastTouchPoints = 0;
			        lastPoint1X = 0.0f;
			        lastPoint1Y = 0.0f;
			        lastPoint2X = 0.0f;
			        lastPoint2Y = 0.0f;
			        tapCount = 0;
			        lastTouchTime1 = -1;
			        lastTouchTime2 = -1;
			        gestureStarted = false;
		        }
		        return true;
		    }
	    });
	}
	
	/**
	 * Component-wise average; (0,0) and (4,6) give (2,3).
	 */
	public float [] midpoint(float[] a, float[] b) {
	    return new float[]{((a[0] + b[0]) / 2), ((a[1] + b[1]) / 2)};
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	/**
	 * Erases overlays by redrawing the unmodified map at the origin; it needs changeMap to have
	 * run first.
	 */
	public void Undo() {
		mCanvas.drawBitmap(currentImage, 0.0f, 0.0f, null);
		invalidate();

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    // Draws nothing until a map is installed; drawing through the static matrix shows pan and
	    // zoom without re-rendering.
	    if (mBitmap != null) {
	        canvas.drawBitmap(mBitmap, matrix, null);
	        if (version <= 10)
	        	canvas.drawBitmap(mapGTIIcon,5, 5, null);
	    }
	}
	
	/**
	 * Splits on '|' keeping empty fields; field 0 is ignored, fields 1-2 bound latitude and fields
	 * 3-4 bound longitude, all inclusive, so "a|30|31|-98|-97" accepts (30.5,-97.5). Fewer than
	 * five fields throws ArrayIndexOutOfBoundsException, and non-numeric fields throw
	 * NumberFormatException.
	 */
	public boolean isLocationInRange(Location location, String currentPresetFile) {
		String nums[] = currentPresetFile.split("\\|", -1);
		
		if (location.getLatitude() < Double.valueOf(nums[1]) || location.getLatitude() > Double.valueOf(nums[2])) {
			return false;
		}
		if (location.getLongitude() < Double.valueOf(nums[3]) || location.getLongitude() > Double.valueOf(nums[4])) {
			return false;
		}
		return true;
	}
	
	/**
	 * Copies the map into a new bitmap, so overlays never alter currentImage; setAnimation(null)
	 * drops any fill-after zoom animation from a double tap.
	 */
	public void changeMap(Bitmap map, float map_scale) {
		currentImage = map;
		Bitmap b = Bitmap.createBitmap(currentImage.getWidth(), currentImage.getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas();
		c.setBitmap(b);
		if (currentImage != null)
			c.drawBitmap(currentImage, 0.0f, 0.0f, null);
		
		mBitmap = b;
		mCanvas = c;
		mCanvas.setBitmap(mBitmap);
		
		if (version <= 10)
        	mCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mapicon32),5, 5, null);
		
		matrix.preScale(1, 1);
		matrix.preTranslate(0, 0);
		setAnimation(null);
		invalidate();
	}

	/**
	 * Maps the location from lat/lon to the coordinate system, then to system coordinates, then to
	 * screen pixels; a null location draws at the screen center.
	 */
	public void drawGpsIndicator(final GetMap getMap, Location location) {
		GTViewer GTv = (GTViewer) getMap.getApplicationContext();
		LongPoint longp = null;
		if (location != null) {
			DoublePoint dp = GTv.GTVData.CoordSys.FromLatLon(location.getLatitude(), location.getLongitude());
			dp = GTv.GTVData.ComputeSystemCoordinateFromXY(dp.X, dp.Y);
			LongPoint lp = new LongPoint((int)dp.X, (int)dp.Y);
			longp = GTv.GTVView.ToScreenCoordinate(lp);
		} else {
			longp = new LongPoint(screen_width/2, screen_height/2);
		}
		// Skipped when a coordinate is exactly 0 or beyond the screen width or height.
		if (longp.X <= screen_width && longp.X != 0 &&
		    longp.Y <= screen_height && longp.Y != 0) {
			int background_color = GTv.GTVView.RenderingContext.CurrentBackgroundColor;
	    	mPaint.setColor(Color.BLACK);
	    	// Relative luminance with weights 0.2126, 0.7152 and 0.0722; below 0.5 it rounds to 0,
	    	// so a black background gets a white marker and a white one a black marker.
	    	double luminance = (0.2126 * Color.red(background_color) / 255.0 + 0.7152 * Color.green(background_color) / 255.0 + 0.0722 * Color.blue(background_color) / 255.0);
	    	if (Math.round(luminance) == 0) {
	    		// use white on dark backgrounds
	    		mPaint.setColor(Color.WHITE);
	    	}
			mPaint.setStrokeWidth(5);
			mPaint.setStyle(Paint.Style.STROKE);
		    // Four ticks from 15 to 25 px out in each direction, plus a 25 px circle.
		    float [] gps = {
		    	longp.X, longp.Y - 0 - 15,  longp.X, longp.Y - 0 - 25, // up
		    	longp.X, longp.Y + 0 + 15,  longp.X, longp.Y + 0 + 25, // down
		    	longp.X - 0 - 15, longp.Y,  longp.X - 0 - 25, longp.Y, // left
		    	longp.X + 0 + 15, longp.Y,  longp.X + 0 + 25, longp.Y  // right
		    };
		    mCanvas.drawLines(gps, mPaint);
		    mCanvas.drawCircle(longp.X, longp.Y, (0+25), mPaint);

		    invalidate();
		}
		// Turns the indicator flag off once a location is no longer wanted.
		if (GetMap.showGPSIndicator == true && GetMap.wantLocation == false) {
			GetMap.showGPSIndicator = false;
		}
	}
	
	/**
	 * Four 50 px arms from the point, drawn onto the editable copy.
	 */
	public void AddCrosshair(float x1, float y1) {
		mPaint.setARGB(0xFF, 0xAD, 0x29, 0x26);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(5);
        mCanvas.drawLine(x1, y1, x1 + 50, y1, mPaint);
        mCanvas.drawLine(x1, y1, x1, y1 + 50, mPaint);
        mCanvas.drawLine(x1, y1, x1 - 50, y1, mPaint);
        mCanvas.drawLine(x1, y1, x1, y1 - 50, mPaint);
        invalidate();
	}
	
	public void AddCrosshair() {
        // Uses the latest touch position.
        AddCrosshair(x, y);
	}
	
	/**
	 * Converts the gesture's start point to world coordinates around the current view center,
	 * using the extents stored by the last finished gesture. It sets updating, so touches stop
	 * until clearFlags, then hands the point to GetMap and posts MSG_LONG_PRESS.
	 */
	public void doLongPress() {
    	Log.e("action", "Long Tap");
		longTouchActiveFlag = true;
        updating = true;
        Log.e("GTViewer", "updating true");

        double low_x = (double)screen_width / 2;
        double low_y = (double)screen_height / 2;
        double dx = (double)touchPoint1X - low_x;
        double dy = (double)touchPoint1Y - low_y;
        
        double width_x = x_high - x_low;
        double width_y = y_high - y_low;
        
        double X = (double)screen_width;
        double Y = (double)screen_height;
        
		GTViewer GTv = (GTViewer) gm.getApplicationContext();
		// Each pixel covers width_x/screen_width world units; this mirrors the Y sign flip of the
		// long-tap branch.
		cenX = GTv.GTVView.ViewPosition.ViewCenter.X + (width_x / X * dx) * 1;
		cenY = GTv.GTVView.ViewPosition.ViewCenter.Y - (width_y / Y * dy) * 1;
   		
		GetMap.informGetMap(cenX, cenY, presets, current_preset, touchPoint1X, touchPoint1Y, x_low, x_high, y_low, y_high, matrix, raster);
        GetMap.handler.sendEmptyMessage(MSG_LONG_PRESS);
        lastTouchPoints = 0;
        lastPoint1X = 0.0f;
        lastPoint1Y = 0.0f;
        lastPoint2X = 0.0f;
        lastPoint2Y = 0.0f;
        tapCount = 0;
        lastTouchTime1 = -1;
        lastTouchTime2 = -1;
        gestureStarted = false;
	}
	
	/**
	 * Re-enables input after a map update or long press; gestureStarted and the matrix are left as
	 * they are.
	 */
	public void clearFlags() {
		Log.e("GTViewer", "CLEAR FLAGS!");
		lastTouchPoints = 0;
        lastPoint1X = 0.0f;
        lastPoint1Y = 0.0f;
        lastPoint2X = 0.0f;
        lastPoint2Y = 0.0f;
        lastTouchTime1 = -1;
        lastTouchTime2 = -1;
        tapCount = 0;
		longTouchActiveFlag = false;
		panZoomActiveFlag = false;
		updating = false;
	}
	
	public static String[] convertCoords(int direction, String output1, String output2) {
		String output[] = new String[2];
		NumberFormat formatter = DecimalFormat.getInstance();
	    formatter.setMaximumFractionDigits(0);
	    formatter.setGroupingUsed(false);
	    double[] coords;
	    // Built from the stored extents and screen size, so results reflect the view at the last
	    // finished gesture.
	    ViewManager vm = new ViewManager(x_low, y_low, x_high, y_high, screen_width, screen_height);
	    
    	// Direction 1 converts world to view and direction 2 converts view to world. Any other
    	// value returns both entries as null. Results are rounded to whole numbers with no grouping
    	// separators. Non-numeric input throws NumberFormatException.
    	if (direction == 1) {
    		// World to View
			coords = vm.RealWorldToView(Double.valueOf(output1), Double.valueOf(output2));
			output[0] = String.valueOf(formatter.format(coords[0]));
			output[1] = String.valueOf(formatter.format(coords[1]));
		} else if (direction == 2) {
			// View to Real World
			coords = vm.ViewToRealWorld(Double.valueOf(output1), Double.valueOf(output2));
    		output[0] = String.valueOf(formatter.format(coords[0]));
    		output[1] = String.valueOf(formatter.format(coords[1]));
    	}
		return output;
	}
	
	/**
	 * Repaints the map through the current matrix onto the editable copy, then clearFlags
	 * re-enables touch input; the listener calls this when a down dismisses the attribute popup.
	 */
	public void backFromAttrInfo() {
		mCanvas.drawBitmap(currentImage, matrix, mPaint);
    	if (version <= 10)
    		mCanvas.drawBitmap(mapGTIIcon,5, 5, null);
    	invalidate();
    	clearFlags();
	}
}
