/*
 * Keeps this image view square by letting the normal measure pass choose a width and then reusing
 * that width as the height; the three constructors only forward to the superclass.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

// Modified AppCompatImageView to force a square 1:1 ratio based on the width
public class RasterImageView extends AppCompatImageView {

    public RasterImageView(Context context) {
        super(context);
    }

    public RasterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RasterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This must run first, since getMeasuredWidth reads the width it sets; a measured 300x120
        // ends up 300x300.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Force to 1:1 square
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

}
