/*
 * Base holder for a selected style definition; Style stays null and zoom updates do nothing unless
 * a subclass overrides them.
 */
package gti.software.gtviewer;

public class GTViewer_StyleNameMap_StyleItem
{
	public GTViewer_StyleDef			Style;
	
	public GTViewer_StyleNameMap_StyleItem()
	{
		Style	= null;
	}
	
	public void			UpdateWithZoomLevel(double zoomLevel)
	{
		return;
	}
}
