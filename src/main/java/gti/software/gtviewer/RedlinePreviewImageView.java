/*
 * Draws a preview of a redline stroke: one horizontal line across the middle of the view, using
 * the public color, weight, style and highDPI fields. onDraw builds a fresh Paint each time and
 * calls setLineStyle to pick a dash pattern from lineStyle; setColor updates the color and asks
 * for a redraw.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RedlinePreviewImageView extends AppCompatImageView {
	
	/**
	 * Shared by every instance and replaced at the start of each onDraw, so it holds only the
	 * settings of the latest draw.
	 */
	private static Paint mPaint;
	
	//on/off intervals for the dashed line styles
	private static float[] Linestyle_1 = new float[] {1, 4};
	private static float[] Linestyle_2 = new float[] {3.5f, 1.5f};
	private static float[] Linestyle_3 = new float[] {11, 4};
	/**
	 * Intervals alternate on and off lengths, so this one is a 4 dash, 4 gap, 2 dash, 4 gap.
	 */
	private static float[] Linestyle_4 = new float[] {4, 4, 2, 4};
	private static float[] Linestyle_5 = new float[] {4, 6};
	private static float[] Linestyle_6 = new float[] {6, 4, 1.5f, 4, 1.5f, 4};
	private static float[] Linestyle_7 = new float[] {11, 4, 2, 4};
	private static int Linestyle_1_Count = Linestyle_1.length;
	private static int Linestyle_2_Count = Linestyle_2.length;
	private static int Linestyle_3_Count = Linestyle_3.length;
	private static int Linestyle_4_Count = Linestyle_4.length;
	private static int Linestyle_5_Count = Linestyle_5.length;
	private static int Linestyle_6_Count = Linestyle_6.length;
	private static int Linestyle_7_Count = Linestyle_7.length;
	private int alpha = 0;
	private int red = 255;
	private int green = 0;
	private int blue = 0;
	public int lineWeight = 2;
	/**
	 * 0 draws a solid line, 1 to 7 select the matching Linestyle array, and any other value falls
	 * back to solid.
	 */
	public int lineStyle = 0;
	public int lineColorId = Color.RED;
	public boolean highDPI = false;
	
	public RedlinePreviewImageView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		mPaint = new Paint();
	     mPaint.setAntiAlias(true);
		mPaint.setARGB(alpha, red, green, blue);
		mPaint.setColor(lineColorId);
		setLineStyle();
		mPaint.setStyle(Paint.Style.STROKE);
		// Doubles the stroke on high-density screens, so a lineWeight of 2 becomes 4.
		if(highDPI)
			mPaint.setStrokeWidth(lineWeight * 2);
		else
			mPaint.setStrokeWidth(lineWeight);

		Path path = new Path();
		
		// The line runs the full width at half the height, rounded down by integer division.
		path.moveTo(0, getHeight() / 2);
		path.lineTo(getWidth(), getHeight() / 2);
		
		//background
		if(lineColorId != Color.WHITE)
			canvas.drawColor(Color.WHITE);
		else {
			// A white line on the usual white background would be invisible, so white gets a black
			// background instead.
			canvas.drawColor(Color.BLACK);
		}
		
		//draw
		canvas.drawPath(path, mPaint);

	}
	
	public void setColor(int in) {
		lineColorId = in;
		
		//force draw
		this.invalidate();
	}
	
	/**
	 * Uses mPaint, which onDraw creates just before calling this.
	 */
	public void setLineStyle() {
		
		//set line style
		switch(lineStyle) {
			case 0:
				mPaint.setPathEffect(null);
				break;
				
			case 1:
				mPaint.setPathEffect(new DashPathEffect(Linestyle_1, Linestyle_1_Count));
				break;
				
			case 2:
				mPaint.setPathEffect(new DashPathEffect(Linestyle_2, Linestyle_2_Count));
		        break;
		        
			case 3:
		        mPaint.setPathEffect(new DashPathEffect(Linestyle_3, Linestyle_3_Count));
		        break;
		        
			case 4:
		        mPaint.setPathEffect(new DashPathEffect(Linestyle_4, Linestyle_4_Count));
		        break;
		        
			case 5:
		        mPaint.setPathEffect(new DashPathEffect(Linestyle_5, Linestyle_5_Count));
		        break;
		        
			case 6:
		        mPaint.setPathEffect(new DashPathEffect(Linestyle_6, Linestyle_6_Count));
		        break;
		        
			case 7:
		        mPaint.setPathEffect(new DashPathEffect(Linestyle_7, Linestyle_7_Count));
		        break;
		        
			default:
		        mPaint.setPathEffect(null);
		        break;
		}
	}
}
