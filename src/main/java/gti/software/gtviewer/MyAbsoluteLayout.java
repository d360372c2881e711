/*
 * Every child carries this class's own LayoutParams, because the three params methods at the end
 * make sure of it. That is why onMeasure and onLayout can cast without checking. onMeasure
 * measures the children first, then takes as its own size the furthest right and bottom child
 * edges plus the padding. onLayout then puts each child at the padding plus its x,y, at the size
 * that was measured.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places each child at the x,y of its LayoutParams, in pixels from the top left corner inside the
 * padding, with its measured size. Children added with another kind of params are placed at 0,0
 * and keep their width and height, so MATCH_PARENT fills the layout.
 */
public class MyAbsoluteLayout extends ViewGroup
{
	public MyAbsoluteLayout(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// measureChildren skips GONE children, so the loops below skip them as well.
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		int maxWidth = 0;
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Take a child at x = 40 with a measured width of 100: it reaches 140, and with 8
			// pixels of padding on each side the layout asks for 156.
			maxWidth = Math.max(maxWidth, lp.x + child.getMeasuredWidth());
			maxHeight = Math.max(maxHeight, lp.y + child.getMeasuredHeight());
		}
		maxWidth = Math.max(maxWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
		maxHeight = Math.max(maxHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());

		// An EXACTLY spec overrides the wanted size and an AT_MOST spec caps it; the child state
		// flags are not merged.
		setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, 0),
				resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// The padding is added here because onMeasure counted it in the size.
			int left = getPaddingLeft() + lp.x;
			int top = getPaddingTop() + lp.y;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		// Returning false makes addView convert foreign params through generateLayoutParams.
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		// Only width and height carry over, so such a child lands at 0,0.
		return new LayoutParams(p.width, p.height, 0, 0);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams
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
