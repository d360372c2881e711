/*
 * Horizontal row layout holding one icon image; only the constructor that takes a resource id
 * creates the icon.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ImageRowView extends LinearLayout
{

    /** The icon. */
    private ImageView mIcon;
    
    /**
     * Leaves mIcon null, so calling setIcon on a row built this way throws NullPointerException.
     */
    public ImageRowView(Context context){
    	super(context);
    }
    
    public ImageRowView(Context context, int icon) {
            super(context);
            
            //Layout
            setOrientation(HORIZONTAL);
            
            //Icon
            mIcon = new ImageView(context);
            mIcon.setImageResource(icon);
            // Padding is 2 pixels above and 5 pixels to the right; the other sides are 0.
            mIcon.setPadding(0, 2, 5, 0);
            addView(mIcon, new LayoutParams(                            LayoutParams.FILL_PARENT,
                            LayoutParams.WRAP_CONTENT));

            
    }
    
    /**
     * Changes the icon
     * @param icon The new icon drawable.
     */
    public void setIcon(Drawable icon) {
    	mIcon.setImageDrawable(icon);
    }
}
