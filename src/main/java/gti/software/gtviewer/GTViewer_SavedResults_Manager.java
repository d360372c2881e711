/*
 * Keeps the list of saved result items, persisted as one pipe-separated line per item in a file of
 * length-prefixed strings. Load rebuilds the items from that file, and each item reads its own
 * data files. Save rewrites the list only after a change. Deletion takes two steps: DeleteAtIndex
 * marks an item, and CompactDeleted removes its two data files and then drops it from the list.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GTViewer_SavedResults_Manager
{

	public List<GTViewer_SavedResults_Item> itemList = new ArrayList<GTViewer_SavedResults_Item>();
	public boolean modified = false;
	public String filename = "";
	public boolean initialized = false;

	public GTViewer_SavedResults_Manager(String Filename)
	{
		filename = Filename;
	}

	public boolean IsInitialized()
	{
		return initialized;
	}

	public boolean IsAvailable()
	{
		if (itemList.size() > 0)
			return true;
		return false;
	}

	public boolean IsModified()
	{
		return modified;
	}

	public boolean Load(Context context) throws GTI_Exception
	{
		initialized = true;
		File f = new File(filename);

		if ((filename == null) || !f.exists() || (f.length() == 0))
			return false;

		GTV_Unmapped_File uf = new GTV_Unmapped_File(filename);

		List<String> l = new ArrayList<String>();
		while (!uf.isEndOfFile())
		{
			String tempstring = uf.ReadStringWithIntSize();
			l.add(tempstring);
		}
		uf.CloseFile();

		for (int i = 0; i < l.size(); i++)
		{
			// Trimming removes the newline that WriteElementToFile appends. The -1 limit keeps
			// empty fields, so a||b still yields three parts, and lines with any other field count
			// are skipped.
			String sitem = l.get(i).trim();
			if (!sitem.equals(""))
			{
				String[] tempstrings = sitem.split("\\|", -1);
				if (tempstrings.length == 3)
				{
					GTViewer_SavedResults_Item itm = new GTViewer_SavedResults_Item(tempstrings[0], tempstrings[1], tempstrings[2], context);
					itemList.add(itm);
				}
			}
		}
		return true;
	}

	public boolean Save() throws GTI_Exception, IOException
	{
		if (!IsModified())
			return true;

		GTV_Unmapped_File mf = new GTV_Unmapped_File(filename);
		if (!mf.OpenFileForWrite(filename))
			return false;

		try
		{
			for (GTViewer_SavedResults_Item item : itemList)
				item.WriteElementToFile(mf);
		}
		finally
		{
			mf.CloseFile();
		}
		return true;
	}

	/**
	 * The list is emptied even when CompactDeleted stops early, so items whose files could not be
	 * removed are dropped from memory too.
	 */
	public void Clear(Context context)
	{
		modified = true;
		for (GTViewer_SavedResults_Item item : itemList)
			item.Delete();

		CompactDeleted(context);
		itemList.clear();
	}

	public boolean Add(GTViewer_SavedResults_Item item)
	{
		// At most 20 items are kept.
		if (itemList.size() < 20)
		{
			itemList.add(item);
			Modified();
			return true;
		}
		return false;
	}

	public boolean DeleteAtIndex(int Idx)
	{
		if ((Idx >= 0) && (Idx < itemList.size()))
		{
			GTViewer_SavedResults_Item item = itemList.get(Idx);
			item.Delete();
			return true;
		}
		return false;
	}

	public void Modified()
	{
		modified = true;
	}

	/**
	 * Stops at the first file that cannot be deleted and returns false before any item is removed
	 * from the list. Files of items handled earlier are already gone, but those items stay listed.
	 */
	public boolean CompactDeleted(Context context)
	{
		List<GTViewer_SavedResults_Item> dl = new ArrayList<GTViewer_SavedResults_Item>(25);

		for (GTViewer_SavedResults_Item item : itemList)
		{
			if (item.IsDeleted())
			{
				dl.add(item);
				GTViewer gtviewer = (GTViewer) context;

				File ft = new File(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, item.TabFile), "");

				if (!ft.delete())
				{
					Log.e("GTViewer", "There was a problem deleting old file: " + item.TabFile);
					return false;
				}

				File fh = new File(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, item.HlFile), "");

				if (!fh.delete())
				{
					Log.e("GTViewer", "There was a problem deleting old file: " + item.HlFile);
					return false;
				}
			}
		}
		itemList.removeAll(dl);
		if (dl.size() > 0)
			Modified();
		return true;
	}

}
