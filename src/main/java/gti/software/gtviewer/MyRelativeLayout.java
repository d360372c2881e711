package gti.software.gtviewer;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose children with MyRelativeLayout.LayoutParams are moved to the x,y of those
 * params, in pixels, after the relative layout pass; a dragged child follows its params.
 */
public class MyRelativeLayout extends RelativeLayout
{
	public MyRelativeLayout(Context context)
	{
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() != GONE && child.getLayoutParams() instanceof LayoutParams)
			{
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
			}
		}
	}

	public static class LayoutParams extends RelativeLayout.LayoutParams
	{
		public int x;
		public int y;

		public LayoutParams(int width, int height, int x, int y)
		{
			super(width, height);
			this.x = x;
			this.y = y;
		}
	}
}
