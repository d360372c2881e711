package gti.software.gtviewer;

import android.content.Context;
import android.widget.LinearLayout;

/*Simple class that inherits from LinearLayout.
 *Captures the measured dimensions of the layout*/
public class LinearLayoutMeasure extends LinearLayout 
{

	public static int windowW;
	public static int windowH;

	/*Constructor to initialize*/
	public LinearLayoutMeasure(Context context) {
		super(context);
	}
	
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		windowW = getMeasuredWidth();
		windowH = getMeasuredHeight();
	}

}
