/*
 * Holds the candidate definitions for one abstract style name and, on each zoom change, copies the
 * first candidate whose range covers the zoom into the inherited Style.
 */
package gti.software.gtviewer;

import java.util.ArrayList;

public class GTViewer_StyleNameMap_AbstractItem extends GTViewer_StyleNameMap_StyleItem
{
	public ArrayList<GTViewer_StyleNameMap_AbstractListItem>	List;
	
	public GTViewer_StyleNameMap_AbstractItem()
	{
		super();
		List	= new ArrayList<GTViewer_StyleNameMap_AbstractListItem>();
	}
	
	public void			AddItem(GTViewer_StyleNameMap_AbstractListItem item)
	{
		List.add(item);
	}
	
	@Override
	public void			UpdateWithZoomLevel(double zoomLevel)
	{
		for(GTViewer_StyleNameMap_AbstractListItem item : List) 
		{
			// A bound of 0 is open and both ends are inclusive. Example: A(0,1000) then B(1000,0):
			// zoom 1000 picks A, being first, zoom 2000 picks B; if nothing matches, Style keeps
			// its previous value.
			if( (item.Min == 0 || item.Min <= zoomLevel) && (item.Max == 0 || item.Max >= zoomLevel) )
			{
				Style = item.Style;
				return;
			}
		}
		
	}
}
