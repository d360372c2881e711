/*
 * Holds a map view's center and scale, and converts the scale to and from a zoom level through
 * GTViewer_View.
 */
package gti.software.gtviewer;

public class GTViewer_View_Position 
{
	public double ViewScale=1.0;
	public DoublePoint ViewCenter=new DoublePoint(0,0);
	
	public GTViewer_View_Position(DoublePoint center, double scale)
	{
		ViewCenter=center;
		ViewScale=scale;
	}
	
	/**
	 * The new position shares pos's DoublePoint object rather than copying it, so changing its X
	 * or Y later affects both positions.
	 */
	public GTViewer_View_Position(GTViewer_View_Position pos)
	{
		ViewCenter=pos.ViewCenter;
		ViewScale=pos.ViewScale;
	}
	
	public double GetViewZoomLevel()
	{
		return GTViewer_View.ToZoomLevel(ViewScale);
	}
	
	public void SetViewZoomLevel(double value)
	{
		ViewScale=GTViewer_View.ToScale(value);
	}
	
	/**
	 * Uses exact double equality on center and scale, so positions that differ only by rounding
	 * count as different; GTViewer_View_History relies on this to find a repeated detail view.
	 */
	public boolean Compare(GTViewer_View_Position cmp)
	{
		if (ViewCenter.X!=cmp.ViewCenter.X)
		{
			return false;
		}
		
		if (ViewCenter.Y!=cmp.ViewCenter.Y)
		{
			return false;
		}
		
		if (ViewScale!=cmp.ViewScale)
		{
			return false;
		}
		else
		{
			return true;	
		}		
		
	}
	
	public String description()
	{
		String desc="";
		desc+="ViewScale: " + ViewScale;
		desc+=" " + "ViewCenterX: " + ViewCenter.X;
		desc+=" " + "ViewCenterY: " + ViewCenter.Y;
		return desc;
	}
}
