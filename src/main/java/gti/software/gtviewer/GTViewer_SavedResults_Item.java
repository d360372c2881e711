/*
 * Represents one saved result set: a name plus a table-data file and a highlight file, both stored
 * as length-prefixed strings under the viewer's base path. One constructor reads both lists from
 * existing files, and the other writes given lists out to new files. flag records the outcome: 0
 * when either file is missing or cannot be opened, and 1 when both succeed. Delete and UnDelete
 * move the flag between 1 and 2.
 */
package gti.software.gtviewer;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GTViewer_SavedResults_Item
{

	String Name = "";
	String TabFile = "";
	String HlFile = "";

	List<String> TabData = null;
	List<String> HlData = null;

	byte flag = 0;

	/**
	 * The context must be the GTViewer activity, since it is cast to reach the base path. If the
	 * table file is missing, the highlight file is not read.
	 */
	public GTViewer_SavedResults_Item(String pName, String pTabFile, String pHlFile, Context context) throws GTI_Exception
	{

		Name = pName;
		TabFile = pTabFile;
		HlFile = pHlFile;

		GTViewer gtviewer = (GTViewer) context;

		if ((pTabFile != null) && GTI_Utilities.FileExists(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, pTabFile)))
		{
			GTV_Unmapped_File ft = new GTV_Unmapped_File(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, pTabFile));
			TabData = new ArrayList<String>();
			while (!ft.isEndOfFile())
			{
				String str = ft.ReadStringWithIntSize();
				TabData.add(str);
			}
			ft.CloseFile();
		}
		else
		{
			flag = 0;
			return;
		}

		if ((pHlFile != null) && GTI_Utilities.FileExists(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, pHlFile)))
		{
			GTV_Unmapped_File fh = new GTV_Unmapped_File(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, pHlFile));
			HlData = new ArrayList<String>();
			while (!fh.isEndOfFile())
				HlData.add(fh.ReadStringWithIntSize());
			fh.CloseFile();
		}
		else
		{
			flag = 0;
			return;
		}
		flag = 1;
	}

	public GTViewer_SavedResults_Item(String pName, List<String> pTabData, List<String> pHlData, Context context) throws GTI_Exception, IOException
	{
		Name = pName;
		TabData = pTabData;
		HlData = pHlData;

		GTViewer gtviewer = (GTViewer) context;

		// File names come from the item name, so two items with the same name write to the same
		// files. Each stored string gets a trailing newline.
		TabFile = Name + "_table.txt";

		GTV_Unmapped_File ftd = new GTV_Unmapped_File(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, TabFile));

		if (ftd.OpenFileForWrite(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, TabFile)))
		{
			try
			{
				for (String str : TabData)
					ftd.WriteStringWithIntSize(str + "\n");
			}
			finally
			{
				ftd.CloseFile();
			}
		}
		else
		{
			flag = 0;
			return;
		}

		HlFile = Name + "_highlight.txt";

		GTV_Unmapped_File fhd = new GTV_Unmapped_File(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, HlFile));

		if (fhd.OpenFileForWrite(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, HlFile)))
		{
			try
			{
				for (String str : HlData)
					fhd.WriteStringWithIntSize(str + "\n");
			}
			finally
			{
				fhd.CloseFile();
			}
		}
		else
		{
			flag = 0;
			return;
		}
		flag = 1;
	}

	/**
	 * Writes the pipe-separated form that the manager's Load splits back into three fields.
	 */
	public boolean WriteElementToFile(GTV_Base_File mf) throws IOException
	{
		return mf.WriteStringWithIntSize(Name + "|" + TabFile + "|" + HlFile + "\n");
	}

	public void Delete()
	{
		if (flag == 1)
			flag = 2;
	}

	public void UnDelete()
	{
		if (flag == 2)
			flag = 1;
	}

	public boolean IsDeleted()
	{
		return (flag == 2);
	}

}
