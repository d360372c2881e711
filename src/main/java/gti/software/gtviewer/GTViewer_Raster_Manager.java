/*
 * Keeps an in-memory list of raster items that are loaded from, and saved back to, a file of
 * length-prefixed strings, one string per item. Load fills the list, while Add and Clear change it
 * and set the modified flag. DeleteAtIndex only marks an item, and CompactDeleted later removes
 * marked items from the list and their files from disk. GetItemsInRange and GetItemAtPosition read
 * the list without changing it.
 */
package gti.software.gtviewer;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GTViewer_Raster_Manager
{

	public List<GTViewer_Raster_Item> itemList = new ArrayList<GTViewer_Raster_Item>();
	public boolean modified = false;
	public String filename = null;
	public boolean initialized = false;

	private GTViewer gtviewer = null;

	public GTViewer_Raster_Manager(String Filename, GTViewer gtviewer)
	{
		this.filename = Filename;
		this.gtviewer = gtviewer;
	}

	public boolean IsInitialized()
	{
		return initialized;
	}

	public boolean IsAvailable()
	{
		if (this.itemList.size() > 0)
			return true;
		return false;
	}

	public boolean IsModified()
	{
		return modified;
	}

	/**
	 * Sets initialized before any check, so a missing file still counts as initialized and returns
	 * false. Parsed items are appended to whatever is already in the list.
	 */
	public boolean Load() throws GTI_Exception
	{
		initialized = true;
		File f = new File(filename);
		if (filename == null || !f.exists())
			return false;
		GTV_Unmapped_File uf = new GTV_Unmapped_File(filename);
		try
		{
		List<String> l = new ArrayList<String>();
		while (!uf.isEndOfFile())
		{
			String tempstring = uf.ReadStringWithIntSize();
			l.add(tempstring);
		}

		// Blank entries and lines that do not parse are skipped, so the item count can be lower
		// than the number of strings read.
		for (int i = 0; i < l.size(); i++)
		{
			String Text = l.get(i);
			if (!Text.equals(""))
			{
				GTViewer_Raster_Item ri = new GTViewer_Raster_Item(l.get(i));
				if (ri.Range != null)
					itemList.add(ri);
			}
		}
		}
		finally
		{
			uf.CloseFile();
		}
		return true;
	}

	public boolean Save() throws GTI_Exception, IOException
	{
		GTV_Unmapped_File mf = new GTV_Unmapped_File(filename);
		if (!mf.OpenFileForWrite(filename))
			return false;
		try
		{
			for (GTViewer_Raster_Item item : itemList)
				item.WriteElementToFile(mf);
		}
		finally
		{
			mf.CloseFile();
		}
		return true;
	}

	public void Clear()
	{
		Modified();
		itemList.clear();
		GetMap.handler.sendEmptyMessage(GetMap.MSG_RELOAD_MAP);

	}

	/**
	 * Caps the list at 20 items. A 21st call returns false and leaves both the list and the flag
	 * unchanged.
	 */
	public boolean Add(GTViewer_Raster_Item item)
	{
		if (itemList.size() < 20)
		{
			itemList.add(item);
			Modified();
			return true;
		}
		return false;
	}

	/**
	 * Only marks the item. It stays in the list until CompactDeleted runs.
	 */
	public boolean DeleteAtIndex(int Idx)
	{
		if ((Idx >= 0) && (Idx < itemList.size()))
		{
			GTViewer_Raster_Item item = itemList.get(Idx);
			item.Delete();
			return true;
		}
		return false;
	}

	/**
	 * Returns the items whose Range lies wholly inside the given range, in list order.
	 */
	public List<GTViewer_Raster_Item> GetItemsInRange(DoubleRange range, GTV_Rendering_Context trc)
	{
		List<GTViewer_Raster_Item> tl = new ArrayList<GTViewer_Raster_Item>();

		for (int i = 0; i < itemList.size(); i++)
		{
			GTViewer_Raster_Item item = itemList.get(i);
			if (range.ContainsRange(item.Range))
			{
				tl.add(item);
			}
		}
		return tl;
	}

	/**
	 * Removes each deleted item's file from disk. A failed file delete is logged, but the item is
	 * still dropped from the list.
	 */
	public void CompactDeleted()
	{
		List<GTViewer_Raster_Item> dl = new ArrayList<GTViewer_Raster_Item>();

		for (GTViewer_Raster_Item item : itemList)
		{
			if (item.IsDeleted())
			{
				dl.add(item);

				File f = new File(item.filename);
				boolean deleted = f.delete();
				if (!deleted)
					Log.e("GTViewer", "Remove raster error");
			}
		}

		itemList.removeAll(dl);

		if (itemList.size() > 0 || dl.size() > 0)
			Modified();
	}

	public void Modified()
	{
		modified = true;
	}

	public GTViewer_Raster_Item GetItemAtPosition(int dragover_position)
	{
		GTViewer_Raster_Item item = null;
		if ((dragover_position >= 0) && (dragover_position < itemList.size()))
			item = itemList.get(dragover_position);

		return item;
	}
}
