package gti.software.gtviewer;

import java.util.ArrayList;

public class GTViewer_View_History 
{
	private ArrayList<ViewHistoryItem> ViewHistory=new ArrayList<ViewHistoryItem>();
	private int currentPos=-1;
	
	/**
	 * Entries after currentPos are kept; the new item goes to the end and becomes current.
	 */
	public void Add(ViewHistoryItem item)
	{
		// a detail view is kept only once, at its newest place
		if (item.isDetail)
		{
			int i = HasDetailView(item);
			if (i!=-1) ViewHistory.remove(i);
		}		
		
		ViewHistory.add(item);	
		currentPos=GetSize()-1;	
		
		// keep at most VIEW_HISTORY_SIZE entries
		if (GetSize()>GTViewer_Constants.VIEW_HISTORY_SIZE)
		{
			// Shift currentPos so it stays on the newest entry.
			ViewHistory.remove(0);
			currentPos--;
		}
						
	}
	
	public ViewHistoryItem GetNext()
	{
		if (currentPos==GetSize()-1)
		{					
			return null;			
		}
		else
		{
			currentPos++;
			return ViewHistory.get(currentPos);
		}
	}
	
	public ViewHistoryItem GetPrevious()
	{
		if (currentPos==0)
		{
			return null;
		}
		else
		{
			currentPos--;
			return ViewHistory.get(currentPos);
		}
	}
	
	public ViewHistoryItem GetCurrent()
	{		
		// In this case the newest entry is at currentPos-1.
		if (currentPos==GetSize()) 
		{
			return ViewHistory.get(currentPos-1);
		}
		else
		{
			return ViewHistory.get(currentPos);		
		}	
	}
	
	public boolean IsCurrentViewDetail()
	{
		if (currentPos==GetSize()) 
		{
			return ViewHistory.get(currentPos-1).isDetail;
		}
		else
		{
			return ViewHistory.get(currentPos).isDetail;
		}
	}
	
	public int GetSize()
	{
		return ViewHistory.size();
	}
	
	/**
	 * Index of the first matching detail entry, or -1.
	 */
	public int HasDetailView(ViewHistoryItem item)
	{		
		int i;		
		for (i=0;i<ViewHistory.size();i++)
		{
			ViewHistoryItem vhi=ViewHistory.get(i);
			if (vhi.isDetail)
			{
				if (vhi.position.Compare(item.position))
				{
					if (vhi.preset==item.preset) return i;
				}
			}
		}
			
		return -1;
	}
}
