/*
 * Builds two lookup tables from text files: abstract style names that choose among several style
 * definitions by zoom range, and numeric ids that point to such an abstract item or directly to a
 * style definition. LoadAbstractMapFile must run before LoadStyleDefinitionIdMapFile, because the
 * id loader looks names up in AbstractStyleMap before asking the GTViewer_Style_Manager.
 * UpdateWithZoomLevel passes the zoom to every abstract item so each one picks its active
 * definition.
 */
package gti.software.gtviewer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

public class GTViewer_StyleNameMap
{
	/**
	 * Values are GTViewer_StyleNameMap_AbstractItem or GTViewer_StyleDef objects, hence Object; a
	 * later line with the same id replaces the earlier entry.
	 */
	HashMap<Long, Object>							IdToStyleMap = new HashMap<Long, Object>(250);
	/**
	 * Keys are upper-cased abstract names; each item collects every definition line given for that
	 * name, in file order.
	 */
	HashMap<String,GTViewer_StyleNameMap_AbstractItem>	AbstractStyleMap = new HashMap<String, GTViewer_StyleNameMap_AbstractItem>(25);
	
	/**
	 * Starts at -1 so the first update with any other zoom always runs.
	 */
	public double									LastZoomLevel = -1.0;
	
	public GTViewer_StyleNameMap()
	{	
	}
	
	/**
	 * Only lines inside a [Name to Style] section are used; each value is split on | into a style
	 * definition name, an optional minimum and an optional maximum zoom. Always returns true: an
	 * I/O or number error is logged and stops reading, keeping entries already added.
	 */
	public boolean LoadAbstractMapFile(String fName, GTViewer_Style_Manager sMgr, GTViewer_Log log)
	{
		try
		{
			FileInputStream				fis;
			InputStreamReader			isr;
			BufferedReader				br;
			String						line;
			int							type;
			AttrValuePair				avp;
			String						styleName;
			float						minRange;
			float						maxRange;
			GTViewer_StyleDef			sDef;
			GTViewer_StyleNameMap_AbstractItem	sAbs;
			
			fis = new FileInputStream(fName);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			try
			{
			type = 0;
			do
			{
				line = br.readLine();
				// In a do-while, continue jumps to the loop condition, so a null line ends the
				// loop and an empty one just reads the next line.
				if( line == null || line.isEmpty() )
					continue;
				line = line.trim();
				if( line.equals("") || line.startsWith("#") )
					continue;
				
				// Any other header turns the section off; the header line then falls through
				// unparsed because type is 0.
				if( line.startsWith("[") )
				{
					if( line.compareToIgnoreCase("[Name to Style]") == 0 )
					{
						type = 1;
						continue;
					}
					else
						type = 0;
				}
				
				if( type == 1 )
				{
					avp = GTI_Utilities.SplitAttrValue(line);
					if( avp == null || avp.Attr.compareToIgnoreCase("") == 0 || avp.Value.compareToIgnoreCase("") == 0 )
						continue;
					String []	sList;
					sList = avp.Value.split("\\|");
					minRange = 0;
					maxRange = 0;
					if( sList.length > 0 )
					{
						// An unknown definition name is logged and the entry dropped, so the
						// abstract name is not created for it.
						sDef = sMgr.GetStyleDefByName(sList[0]);
						if( sDef == null )
						{
							log.Add(0, "Style Definition (" + sList[0] + ") not defined for Abstract Style (" + avp.Attr + ")");
						}
						else
						{
							// Example: MAJOR|100|5000 gives min 100 and max 5000; MAJOR alone
							// leaves both at 0, which the item treats as no limit.
							if( sList.length > 1 )
								minRange = Float.parseFloat(sList[1]);
							if( sList.length > 2 )
								maxRange = Float.parseFloat(sList[2]);
							
							// Stored upper-case, so GetAbstractItemByName needs an upper-case key.
							styleName = avp.Attr.toUpperCase();
							sAbs = AbstractStyleMap.get(styleName);
							if( sAbs == null )
							{
								sAbs = new GTViewer_StyleNameMap_AbstractItem();
								AbstractStyleMap.put(styleName, sAbs);
							}
							sAbs.AddItem(new GTViewer_StyleNameMap_AbstractListItem(sDef,minRange,maxRange));
						}
					}
					else
					{
						log.Add(0, "Not a valid Abstract Style Entry: " + line);
						continue;
					}
					
				}
			}
			while( line != null );   	/* Just keep reading until EOF */
			}
			finally
			{
				br.close();
			}
		}
		catch( Exception ex )
		{
			log.Add(0, "Exception loading Abstract Map File: " + ex.toString());
		}
		return(true);
	}

	/**
	 * Only lines in an [Id to Name] section are used: the attribute is a numeric id, the value a
	 * style name matched first against abstract items, then against the manager's definitions. Ids
	 * of 0 or below are logged and skipped. Always returns true.
	 */
	public boolean LoadStyleDefinitionIdMapFile(String fName, GTViewer_Style_Manager sMgr, GTViewer_Log log)
	{
		try
		{
			FileInputStream				fis;
			InputStreamReader			isr;
			BufferedReader				br;
			String						line;
			int							type;
			AttrValuePair				avp;
			String						styleName;
			Object						sObj;
			
			fis = new FileInputStream(fName);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			try
			{
			type = 0;
			do
			{
				line = br.readLine();
				if( line == null || line.isEmpty() )
					continue;
				line = line.trim();
				if( line.equals("") || line.startsWith("#") )
					continue;
				
				if( line.startsWith("[") )
				{
					if( line.compareToIgnoreCase("[Id to Name]") == 0 )
					{
						type = 1;
						continue;
					}
					else
						type = 0;
				}
				
				if( type == 1 )
				{
					avp = GTI_Utilities.SplitAttrValue(line);
					if( avp == null || avp.Attr.compareToIgnoreCase("") == 0 )
						continue;
					if( avp.Value.compareToIgnoreCase("") != 0 )
					{
						styleName = avp.Value.toUpperCase();
						sObj = GetAbstractItemByName(styleName);
						if( sObj == null )
						{
							sObj = sMgr.GetStyleDefByName(styleName);  // find the style defn. object it is referring to
							if( sObj == null )
							{
								log.Add(0, "Not a valid Style Definition in Style Name Entry: " + line);
								continue;
							}
						}
						// A non-numeric id throws here and ends reading of the whole file through
						// the outer catch.
						long id = Long.parseLong(avp.Attr);
						if( id > 0 )
							IdToStyleMap.put(id,sObj);
						else
							log.Add(0, "Not a valid Style Definition Id in Style Name Entry: " + line);
					}
					else
					{
						log.Add(0, "Not a valid Style Map Entry: " + line);
						continue;
					}
					
				}
			}
			while( line != null );   	/* Just keep reading until EOF */
			}
			finally
			{
				br.close();
			}
		}
		catch( Exception ex )
		{
			log.Add(0, "Exception loading Abstract Map File: " + ex.toString());
		}
		return(true);
	}

	
	public GTViewer_StyleNameMap_AbstractItem		GetAbstractItemByName(String name)
	{
		return(AbstractStyleMap.get(name));
	}

	public void			UpdateWithZoomLevel(double zoomLevel)
	{
		String							key;
		GTViewer_StyleNameMap_AbstractItem	sAbs;
		
		if( zoomLevel == LastZoomLevel )
			return;
		
		Iterator<String> iter = AbstractStyleMap.keySet().iterator();
		
		while( iter.hasNext() )
		{
			key  = iter.next();
			sAbs = AbstractStyleMap.get(key);
			sAbs.UpdateWithZoomLevel(zoomLevel);
		}
		
		LastZoomLevel = zoomLevel;
	}

	/**
	 * Returns null when the id has no entry.
	 */
	public GTViewer_StyleDef			GetStyleForId(long styleId)
	{
		return((GTViewer_StyleDef)IdToStyleMap.get(styleId));
	}

	public boolean			IsAvailable()
	{
		return(IdToStyleMap.size() > 0);
	}
	
}
