/*
 * Holds the viewer's fonts in a list pre-filled with MAX_FONTS null entries, so a font id is used
 * directly as a list index. AddFont resolves the font file path against the application's base
 * path before it stores the font in its slot. GetFont falls back to slot 0 for an empty slot.
 * GetFontList filters the occupied slots by whether each font is TrueType.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fixed table of MAX_FONTS font slots indexed by font id; unused slots hold null.
 */
public class GTViewer_Font_Manager 
{
	public List<GTViewer_Base_Font> FontList;
	
	public GTViewer_Font_Manager()
	{
		FontList = new ArrayList<GTViewer_Base_Font>();
		
		// Every slot is added up front because List.set in AddFont and Clear needs the index to
		// exist already.
		for(int i = 0; i < GTViewer_Base_Font.MAX_FONTS; i++)
			FontList.add(null);
	}

	public boolean AddFont(int FontId, GTViewer_Base_Font Font, String Path, Context ctx)
	{
		if(FontId < 0 || FontId >= GTViewer_Base_Font.MAX_FONTS)
			return false;
		
		GTViewer MyApp = (GTViewer)ctx.getApplicationContext();
		
		File MyFile = new File(GTI_Utilities.ConvertPath(MyApp.GTVData.BasePath, Path));
				
		// The absolute path is stored on the font even when Path is empty or the file does not
		// exist.
		Font.Filename = MyFile.getAbsolutePath();
		
		// The font name is checked only when a file was given and found; otherwise the font keeps
		// the name it came with.
		if(!Path.equals("") && MyFile.exists())
		{
			// check to see if font name is valid
			Typeface tf = Typeface.create(Font.FontName,Typeface.NORMAL);
			
			if(tf == null)
			{
				Font.FontName = "Arial";
			}
		}
		
		// Replaces whatever font was in the slot; ids outside 0 to MAX_FONTS-1 were already
		// rejected above.
		FontList.set(FontId, Font);
		
		return true;
	}

	public GTViewer_Base_Font GetFont(int FontId)
	{
		if(FontId < 0 || FontId >= GTViewer_Base_Font.MAX_FONTS)
			return null;
		
		GTViewer_Base_Font Retval = FontList.get(FontId);
		
		// An empty slot yields the font in slot 0, which is itself null if no font was added with
		// id 0.
		if(Retval == null)
		{
			Retval = FontList.get(0);
		}
		
		return Retval;
	}

	public List<GTViewer_Base_Font> GetFontList(GTViewer_Base_Font.GTViewer_FontListType ListType)
	{
		List<GTViewer_Base_Font> Retval;
		Retval = new ArrayList<GTViewer_Base_Font>();
		
		for(int Lp = 0; Lp < GTViewer_Base_Font.MAX_FONTS; Lp++)
		{
			GTViewer_Base_Font Font = FontList.get(Lp);
			
			if(Font != null)
			{
				if(ListType == GTViewer_Base_Font.GTViewer_FontListType.GTV_FontListType_All ||
						(!Font.IsTrueType && ListType == GTViewer_Base_Font.GTViewer_FontListType.GTV_FontListType_Standard) ||
						(Font.IsTrueType && ListType == GTViewer_Base_Font.GTViewer_FontListType.GTV_FontListType_TrueType))
				{
					Retval.add(Font);
				}
			}
		}
		
		return Retval;
	}

	public void Clear()
	{
		for(int Lp = 0; Lp < GTViewer_Base_Font.MAX_FONTS; Lp++)
		{
			// Slots are nulled rather than removed, so the list keeps MAX_FONTS entries for later
			// set calls.
			FontList.set(Lp, null);
		}
	}
}
