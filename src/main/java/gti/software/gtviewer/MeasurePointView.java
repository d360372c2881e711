/*
 * Draggable marker image whose touch listener moves it within a MyAbsoluteLayout, keeps position
 * at the marker's bottom-center point and asks the measure view to redraw.
 */
package gti.software.gtviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

@SuppressLint("ViewConstructor")
class MeasurePointView extends AppCompatImageView
{
    /**
     * Not created here; the listener writes into it, so the owner must assign it before the first
     * touch.
     */
    public LongPoint position;
    public int diffX;
    public int diffY;

    public MeasurePointView(Context context, final MeasureToolDrawableImageView measureDiv)
    {
        super(context);

        OnTouchListener onTouchListener = new OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                final int X = (int) motionEvent.getRawX();
                final int Y = (int) motionEvent.getRawY();

                MyAbsoluteLayout.LayoutParams lParams = (MyAbsoluteLayout.LayoutParams) view.getLayoutParams();

                // Masking with 0xff strips the pointer-index bits, leaving the bare action code.
                switch (motionEvent.getAction() & 0xff)
                {
                    case MotionEvent.ACTION_DOWN:
                        // Keeps the finger's offset from the marker's corner, e.g. raw x 300 with
                        // layout x 280 gives 20, so a move to 350 places the marker at 330 without
                        // a jump.
                        diffX = X - lParams.x;
                        diffY = Y - lParams.y;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        lParams.x = X - diffX;
                        lParams.y = Y - diffY;
                        view.setLayoutParams(lParams);
                        break;
                }
                // Recomputed after every event, including up and cancel, as the bottom-center
                // point in layout coordinates.
                position.X = (lParams.x) + (MeasurePointView.this.getWidth() / 2);
                position.Y = (lParams.y) + MeasurePointView.this.getHeight();

                measureDiv.invalidate();
                // Returning true consumes the gesture so move events keep arriving.
                return true;
            }
        };
        MeasurePointView.this.setOnTouchListener(onTouchListener);
    }
}
