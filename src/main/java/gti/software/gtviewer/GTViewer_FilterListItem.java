/*
 * Pairs a category id with a filter id. GetFilterList builds one item for each filter turned on
 * within each category of a feature string.
 */
package gti.software.gtviewer;

public class GTViewer_FilterListItem
{
	//Members
	public int  categoryId = 0;
	public int  filterId = 0;

	//Constructors
	public GTViewer_FilterListItem(int category, int filter)
	{
		categoryId = category;
		filterId = filter;
	}

	//**************************************************************************
	//**************************************************************************
	public String ToString()
	{
		String s = "Cat: " + categoryId + " FltID: " + filterId;
		return s;
	}
}
