/*
 * Pairs an element with its category, highlight color, mode and the range it covers; a null Range
 * is filled in later by the highlight manager from the element's extent.
 */
package gti.software.gtviewer;

public class GTViewer_Highlight_Item 
{
	public GTViewer_Category Category;
	public GTV_Base_Element Ele;
	public int Color;
	public LongRange Range;
	public String HighlightMode;
	
	public GTViewer_Highlight_Item(GTViewer_Category Category, GTV_Base_Element ele, int Color,
				LongRange Range, String HighlightMode)
	{
		this.Category = Category;
		Ele = ele;
		this.Color = Color;
		this.Range = Range;
		this.HighlightMode = HighlightMode;
	}
}
