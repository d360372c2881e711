/*
 * Collects highlight items in two stages. AddHighlight queues each item. PrepareNewItems, given a
 * view, computes a missing range for each queued item and moves it to the list that GetList
 * returns.
 */
package gti.software.gtviewer;

import java.util.ArrayList;
import java.util.List;

public class GTViewer_Highlight_Manager 
{
	public List<GTViewer_Highlight_Item> HighlightList = new ArrayList<GTViewer_Highlight_Item>(10);
	
	public List<GTViewer_Highlight_Item> newItemList = new ArrayList<GTViewer_Highlight_Item>(10);


	public boolean AddHighlight(GTViewer_Highlight_Item HighlightItem)
	{
		if(HighlightItem == null)
			return false;

		newItemList.add(HighlightItem);
		
		return true;
	}
	
	public void Clear()
	{
		newItemList.clear();
		HighlightList.clear();
	}
	
	public void PrepareNewItems(GTViewer_View v)
	{
		if(newItemList.size() == 0)
			return;
		
		for(GTViewer_Highlight_Item i : newItemList)
		{
			// An item with no range gets one from the element under the view's rendering context,
			// so the category and style are set on that context first.
			if(i.Range == null)
			{
				v.RenderingContext.CurrentCategory = i.Category;
				v.RenderingContext.CurrentStyleDefinition = v.StyleDefinitions.get(i.Ele.ElementFilterId);
				
				// When no style is found by filter id, the category's style name map supplies one
				// by the element's style id.
				if (v.RenderingContext.CurrentStyleDefinition == null && i.Ele.ElementStyleDefinitionId > 0 && i.Category.StyleNameMap != null)
				{
					v.RenderingContext.CurrentStyleDefinition = i.Category.StyleNameMap.GetStyleForId(i.Ele.ElementStyleDefinitionId);
				}
				
				DoubleRange dr = i.Ele.GetElementRange(v.RenderingContext);
				
				// An item whose range cannot be computed is skipped and never reaches
				// HighlightList.
				if(dr == null)
					continue;
				
				i.Range = dr.toLongRange();
			}
			
			HighlightList.add(i);
		}
		
		// The queue is emptied afterwards, skipped items included.
		newItemList.clear();
		
	}
	
	public List<GTViewer_Highlight_Item> GetList()
	{
		return HighlightList;
	}
}
