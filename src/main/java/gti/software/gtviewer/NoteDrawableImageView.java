/*
 * Shows a note marker that the user drags with one finger while moved is false, and draws a dark
 * red 52 by 72 frame over its image.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class NoteDrawableImageView extends AppCompatImageView {
	/**
	 * Offset in raw screen pixels from the note's layout origin to the finger at touch-down.
	 */
	public int diffX;
	public int diffY;
	/**
	 * Once true, touches are still consumed but no longer move the note.
	 */
	public boolean moved = false;
	public boolean newNote;

	Paint mPaint = new Paint();
	public NoteDrawableImageView(Context context) {
		super(context);
	}
	public NoteDrawableImageView(Context context, boolean newNote) {
			super(context);
			Log.e("new", "noteImageView");
			this.newNote = newNote;
			this.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int RawX = (int) event.getRawX();
					int RawY = (int) event.getRawY();
		
					MyRelativeLayout.LayoutParams lp = (MyRelativeLayout.LayoutParams) v.getLayoutParams();
					// drag the note until it has been placed
					if (!moved) {
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_DOWN:
								// With lp.x at 100 and the finger at raw x 130, diffX is 30; a
								// move to 200 then sets lp.x to 170, which keeps the grab point
								// under the finger.
								diffX = RawX - lp.x;
								diffY = RawY - lp.y;
								break;
				
							case MotionEvent.ACTION_MOVE:
								lp.x = RawX - diffX;
								lp.y = RawY - diffY;
				
								v.setLayoutParams(lp);
								break;
				
							case MotionEvent.ACTION_UP:
								// Lifting the finger posts message 29 to GetMap's handler; this
								// listener never sets moved itself.
								GetMap.handler.sendEmptyMessage(29);
								break;
						}
					}
					// Returning true claims the touch-down, so the later move and up events reach
					// this listener.
					return true;
				}
			});
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.mPaint.setARGB(255, 173, 41, 38);
		this.mPaint.setStrokeWidth(6);
		canvas.drawLine(0, 0, 52, 0, this.mPaint);
		canvas.drawLine(0, 0, 0, 72, this.mPaint);
		canvas.drawLine(0, 72, 52, 72, this.mPaint);
		canvas.drawLine(52, 72, 52, 0, this.mPaint);
	}
};
