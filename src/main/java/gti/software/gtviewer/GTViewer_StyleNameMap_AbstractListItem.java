/*
 * Pairs one style definition with the zoom range in which an abstract style uses it; 0 for Min or
 * Max leaves that side unbounded.
 */
package gti.software.gtviewer;

public class GTViewer_StyleNameMap_AbstractListItem
{
	public GTViewer_StyleDef					Style;
	public float								Min;
	public float								Max;
	
	public GTViewer_StyleNameMap_AbstractListItem(GTViewer_StyleDef style, float minRange, float maxRange)
	{
		Style = style;
		Min = minRange;
		Max = maxRange;
	}
}
