/*
 * Loads style definitions from a sectioned attribute file into StyleDefMap, keyed by upper-case
 * section name, and style map lines from a |-separated file into StyleMapList, then links each map
 * entry to its definition by name. The constructor runs these in that order because linking needs
 * every definition already loaded. Afterwards GetStyleDefWithCategoryId returns the definition of
 * the first map entry matching a category, filter and zoom.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GTViewer_Style_Manager
{
	public	String 										mapFilename = "";
	public	String 										defFilename = "";
	public List<GTViewer_StyleMap> 						StyleMapList = new ArrayList<GTViewer_StyleMap>();
	public Map<String,GTViewer_StyleDef>				StyleDefMap = new HashMap<String,GTViewer_StyleDef>();
	/**
	 * Highest display priority found in any definition; stays 0 when no Priority attribute is
	 * read.
	 */
	public int											MaxDisplayPriorities;
	public Context 										appContext;
	
	public GTViewer_Style_Manager(String mapFilename, String defFilename, GTViewer_Log log, Context ctx) throws GTI_Exception
	{	
		appContext = ctx;
		
		this.mapFilename = mapFilename;
		this.defFilename = defFilename;
		
		MaxDisplayPriorities = 0;
		
		// Style map entries are resolved to their definitions once both files are loaded.
		
		LoadStyleDef(defFilename, log);
		LoadStyleMap(mapFilename,log);
		InitializeStyleMap(log);
	}	

	
	/**
	 * Each [NAME] header starts a definition under the upper-cased name, and the attribute lines
	 * after it fill that definition until the next header. An empty file name returns false
	 * without reading; otherwise returns true after InitializeStyleDefinitions.
	 */
	private boolean LoadStyleDef(String fileName, GTViewer_Log log) throws GTI_Exception
	{
		List<String> 			style_Def;
		GTViewer_StyleDef 		styleDef = null;
		AttrValuePair			avp;
		Iterator<String> 		itr;
		String					name;
		String					line;
		String 					line1;
		int 					count;
		short 					weight;

		Log.d("GTViewer", "Style Def File: " + fileName);
		if (fileName.compareTo("") == 0)
			return (false);
		 style_Def = GTI_Utilities.LoadFileToList(fileName,appContext);
		for (itr = style_Def.iterator(); itr.hasNext();)
		{
			line1 = itr.next();
			if (line1 == null || line1.trim().equals(""))
				continue;
			line = line1.trim();
	          if (line.startsWith("#"))
	            {
	                continue;
	            }
			if (line.startsWith("["))
			{
				// A header without a closing bracket is skipped and leaves the current definition
				// active, so following attributes still go to it.
				if (!line.endsWith("]"))
					continue;
				name = line.substring(1, line.length() - 1).toUpperCase();
				if (name.compareToIgnoreCase("Style Definitions") == 0)
				{
					continue;
				}
				styleDef = new GTViewer_StyleDef();
				styleDef.Name = name;
				if (StyleDefMap.get(name) != null)
				{
					log.Add(1, "Duplicate Style Definition: " + name);
					// Skip the attributes of the duplicate section
					styleDef = null;
					continue;
				}
				StyleDefMap.put(name, styleDef);

				continue;
			}
			// Attribute lines before the first header, or inside a duplicated section, are dropped
			// here.
			if (styleDef == null)
				continue;
			if ((avp = GTI_Utilities.SplitAttrValue(line)) != null
					&& avp.Attr.compareToIgnoreCase("") != 0)
			{
				
				if (avp.Attr.compareToIgnoreCase("Display") == 0)
					styleDef.Display = Byte.parseByte(avp.Value);
				else if (avp.Attr.compareToIgnoreCase("ColorId") == 0)
				{
					// ColorId and ColorValue share ColorMode, so whichever appears last in the
					// section sets it.
					styleDef.ColorId = Byte.parseByte(avp.Value);
					styleDef.ColorMode = 0;
				}
				else if (avp.Attr.compareToIgnoreCase("ColorValue") == 0)
				{
					styleDef.ColorValue = GTI_Utilities.GetColorFromString(avp.Value, appContext);
					styleDef.ColorMode = 1;
				}
				else if (avp.Attr.compareToIgnoreCase("Weight") == 0)
				{
					// Weights of 15 or more are capped at 14: 20 becomes 14, 9 stays 9.
					weight = Byte.parseByte(avp.Value);
					if (weight >= 15)
						styleDef.Weight = 14;
					else
						styleDef.Weight = Byte.parseByte(avp.Value);
				}
				else if (avp.Attr.compareToIgnoreCase("Style") == 0)
				{
					styleDef.StyleId = Byte.parseByte(avp.Value);
				}
				else if (avp.Attr.compareToIgnoreCase("UdlsStyle") == 0)
				{
					// If SymbolMaskId already holds a value other than -1, UdlsStyle goes back to
					// -1; the SymbolMask branch also sets -1 when it comes later, so a mask
					// overrides UdlsStyle in either order.
					styleDef.UdlsStyle = Short.parseShort(avp.Value);
					if (styleDef.SymbolMaskId != -1)
						styleDef.UdlsStyle = -1;
				}
				else if (avp.Attr.compareToIgnoreCase("DashPattern") == 0)
				{
					String[] temp;
					int x;
					int total = 0;
					boolean noPattern = true;
					temp = avp.Value.split("\\|", -1);
					styleDef.DashPatternCount = (short) temp.length;
					if (styleDef.DashPatternCount == 0)
						continue;
					styleDef.DashPatternSize = 0;
					styleDef.DashPattern = new float[styleDef.DashPatternCount];
					count = 0;
					for (x = 0; x < styleDef.DashPatternCount; x++)
					{
						// Empty and zero fields are dropped and the rest packed to the front, so
						// the array can be longer than DashPatternCount; decimals truncate, 2.7
						// giving 2. Example: 4||2|0|3 keeps 4, 2, 3, count 3, size 9.
						if (temp[x].equals(""))
							continue;
						if (temp[x].contains("."))
							total = Double.valueOf(Double.parseDouble(temp[x]))
									.shortValue();
						else
							total = Short.parseShort(temp[x]);
						if (total != 0)
						{
							styleDef.DashPattern[count] = total;
							styleDef.DashPatternSize += total;
							count++;
						}
					}
					styleDef.DashPatternCount = (short) count;
					// A pattern without any gap is drawn as a solid line
					for (x = 1; x < styleDef.DashPatternCount; x += 2)
					{
						// Odd positions are gaps: with 4, 2, 3 the gap 2 keeps the pattern, while
						// a single value like 5 has no odd position and is cleared.
						if (styleDef.DashPattern[x] > 0)
						{
							noPattern = false;
							break;
						}
					}
					if (noPattern)
					{
						styleDef.DashPattern = null;
						styleDef.DashPatternCount = 0;
						styleDef.DashPatternSize = 0;
					}
				}
				else if (avp.Attr.compareToIgnoreCase("Font") == 0)
					styleDef.FontId = Short.parseShort(avp.Value);
				else if (avp.Attr.compareToIgnoreCase("Symbol") == 0)
					styleDef.SymbolId = Short.parseShort(avp.Value);
				else if (avp.Attr.compareToIgnoreCase("SymbolMask") == 0)
				{
					styleDef.SymbolMaskId = Short.parseShort(avp.Value);
					styleDef.UdlsStyle = -1;
				}
				else if (avp.Attr.compareToIgnoreCase("OffsetX") == 0)
					styleDef.OffsetX = Double.parseDouble(avp.Value);
				else if (avp.Attr.compareToIgnoreCase("OffsetY") == 0)
					styleDef.OffsetY = Double.parseDouble(avp.Value);
				else if (avp.Attr.compareToIgnoreCase("OriginOffsetX") == 0)
					styleDef.OriginOffsetX = Double.parseDouble(avp.Value);
				else if (avp.Attr.compareToIgnoreCase("OriginOffsetY") == 0)
					styleDef.OriginOffsetY = Double.parseDouble(avp.Value);
				else if (avp.Attr.compareToIgnoreCase("AngleOffset") == 0)
					styleDef.AngleOffset = Math.PI
							* Double.parseDouble(avp.Value) / 180.0;
				else if (avp.Attr.compareToIgnoreCase("Fill") == 0)
					styleDef.Fill = Byte.parseByte(avp.Value);
				else if (avp.Attr.compareToIgnoreCase("Scale") == 0)
					styleDef.Scale = Double.parseDouble(avp.Value);
				else if (avp.Attr.compareToIgnoreCase("FixedScaleFlag") == 0)
				{
					// Only the exact text 1 sets the flag; any other value clears it.
					if (avp.Value.equals("1"))
						styleDef.FixedScaleFlag = true;
					else
						styleDef.FixedScaleFlag = false;

				}
				else if (avp.Attr.compareToIgnoreCase("Justification") == 0)
				{
					styleDef.Justification = Byte.parseByte(avp.Value);
				}
				else if (avp.Attr.compareToIgnoreCase("FillStyle") == 0)
				{
					styleDef.FillStyle = Byte.parseByte(avp.Value);
				}

				else if (avp.Attr.compareToIgnoreCase("TextExtendedStyleMode") == 0)
				{
					styleDef.TextExtendedStyleMode = Byte.parseByte(avp.Value);
				}
				else if (avp.Attr.compareToIgnoreCase("TextExtendedStyleWeight") == 0)
				{
					styleDef.TextExtendedStyleWeight = Byte.parseByte(avp.Value);
				}
				else if (avp.Attr.compareToIgnoreCase("TextExtendedStyleColorId") == 0)
				{
					// Here the Id form sets mode 1 and the Value form mode 2, unlike ColorId and
					// ColorValue, which use 0 and 1.
					styleDef.TextExtendedStyleColorId = Integer.parseInt(avp.Value);
					styleDef.TextExtendedStyleColorMode = 1;
				}
				else if (avp.Attr.compareToIgnoreCase("TextExtendedStyleColorValue") == 0)
				{
					styleDef.TextExtendedStyleColorValue = GTI_Utilities.GetColorFromString(avp.Value, appContext);
					styleDef.TextExtendedStyleColorMode = 2;
				}
				else if (avp.Attr.compareToIgnoreCase("StrokeAngle") == 0)
					styleDef.StrokeAngle = Short.parseShort(avp.Value);
				else if (avp.Attr.compareToIgnoreCase("Priority") == 0)
				{
					styleDef.Priority = Byte.parseByte(avp.Value);
					// Priorities above MAX_PRIORITIES fall back to 0. MaxDisplayPriorities keeps the highest
					// priority seen, never more than MAX_PRIORITIES.
					if (styleDef.Priority > GTViewer_Constants.MAX_PRIORITIES)
						styleDef.Priority = 0;
					if (styleDef.Priority > MaxDisplayPriorities)
						MaxDisplayPriorities = styleDef.Priority;
				}
				else if (avp.Attr.compareToIgnoreCase("ShapeBorderColorId") == 0)
				{
					styleDef.ShapeBorderColorId = Byte.parseByte(avp.Value);
					styleDef.ShapeBorderColorMode = 0;
				}
				else if (avp.Attr.compareToIgnoreCase("ShapeBorderColorValue") == 0)
				{
					styleDef.ShapeBorderColorValue = GTI_Utilities.GetColorFromString(avp.Value, appContext);
					styleDef.ShapeBorderColorMode = 1;
				}
				else if (avp.Attr.compareToIgnoreCase("HeightMult") == 0)
				{
					if (avp.Value.contains("."))
						styleDef.HeightMult = Double
								.valueOf(Double.parseDouble(avp.Value))
								.intValue();
					else
						styleDef.HeightMult = Integer.parseInt(avp.Value);
				}
				else if (avp.Attr.compareToIgnoreCase("LengthMult") == 0)
				{
					if (avp.Value.contains("."))
						styleDef.LengthMult = Double.valueOf(
								Double.parseDouble(avp.Value)).intValue();
					else
						styleDef.LengthMult = Integer.parseInt(avp.Value);
				}
			}
		}
		InitializeStyleDefinitions();
		return (true);
	}

	/**
	 * Runs after every attribute is read, so FillStyle and ColorValue may appear in either order.
	 * Only definitions with FillStyle of 1 or more change, and red, green and blue are kept:
	 * FillStyle 50 on 0xFF112233 gives alpha 50, FillStyle 120 gives alpha 63.
	 */
	public boolean InitializeStyleDefinitions()
	{
		GTViewer_StyleDef styleDef = null;
		Object elem;
		byte temp1;
		Iterator<String> itr = StyleDefMap.keySet().iterator();

		while (itr.hasNext())
		{
			elem = itr.next();
			styleDef = StyleDefMap.get(elem);
			if (styleDef == null || styleDef.FillStyle < 1 || Integer.valueOf(styleDef.ColorValue).equals(null))
				continue;
			// The fill style becomes the alpha channel of filled shapes
			if (styleDef.FillStyle > 100)
				temp1 = 63;
			else
				temp1 = styleDef.FillStyle;

			styleDef.ColorValue = Color.argb((temp1),
					Color.red(styleDef.ColorValue),
					Color.green(styleDef.ColorValue),
					Color.blue(styleDef.ColorValue));
		}
		return (true);
	}

	/**
	 * Lines need at least seven |-separated fields: 1 and 2 are zoom limits, 3 the filter type, 4
	 * and 5 an inclusive code range, 6 the style name; field 0 is not read. One entry is added per
	 * code, so x|0|500|2|10|12|ROAD adds three, and a low end above the high end adds none. A bad
	 * number is logged and only that line skipped.
	 */
	public boolean LoadStyleMap(String fileName, GTViewer_Log log) throws GTI_Exception
	{
		List<String> gtm;
		GTViewer_StyleMap newStyleMap;
		Iterator<String> itr1;

		Log.d("GTViewer", "Style Map File: " + fileName);
		if (fileName.compareTo("") == 0)
			return (false);
		gtm = GTI_Utilities.LoadFileToList(fileName, appContext);
		for (itr1 = gtm.iterator(); itr1.hasNext();)
		{
			String line1 = itr1.next();
			if (line1 == null || line1.trim().equals("")
					|| line1.trim().startsWith("#"))
				continue;
			String[] line2 = line1.split("\\|", -1);
			if (line2.length < 7)
				continue;
			try
			{
				int sCodeLow = Integer.parseInt(line2[4]);
				int sCodeHigh = Integer.parseInt(line2[5]);

				// Fields 1 to 3 are parsed inside the loop, so a bad one fails on the first code
				// and the line adds nothing.
				for (int j = sCodeLow; j <= sCodeHigh; j++)
				{
					int fType = Integer.parseInt(line2[3]);
					double zoomMin = Double.parseDouble(line2[1]);
					double zoomMax = Double.parseDouble(line2[2]);
					String styletext = line2[6].trim();

					newStyleMap = new GTViewer_StyleMap(j, fType, zoomMin,
							zoomMax, styletext);
					StyleMapList.add(newStyleMap);
				}

			}
			catch (Exception ex)
			{
				log.Add(5, 
						appContext.getResources().getString(R.string.exception)
						+ ": " + ex
						+ " "
						+ appContext.getResources().getString(R.string.with_style_map)
						+ ": " + fileName
						+ " "
						+ appContext.getResources().getString(R.string.line)
						+ ": " + line1);
			}
		}
		return (true);
	}

	/**
	 * Upper-cases the name to match how LoadStyleDef stores keys; returns null for unknown names.
	 */
	public GTViewer_StyleDef GetStyleDefByName(String name)
	{
		GTViewer_StyleDef sdf = StyleDefMap.get(name.toUpperCase());
		return sdf;
	}

	/**
	 * Entries whose name has no definition are logged and keep a null StyleDefinition, so lookups
	 * reaching them return null.
	 */
	public void InitializeStyleMap(GTViewer_Log log)
	{
		for (GTViewer_StyleMap stylemap : StyleMapList)
		{
			stylemap.StyleDefinition = GetStyleDefByName(stylemap.StyleName);
			if (stylemap.StyleDefinition == null)
			{
				log.Add(0, "Style definition not defined: "
						+ stylemap.StyleName);
				stylemap.StyleDefinition = null;
			}
		}
	}

	public void ResetStyleMap()
	{
		StyleMapList.clear();
	}

	public void ResetStyleDef()
	{
		StyleDefMap.clear();
	}

	public int GetStyleDefCount()
	{
		return (StyleDefMap.size());
	}

	public int GetStyleMapCount()
	{
		return (StyleMapList.size());
	}

	/**
	 * The first match in StyleMapList order wins, so earlier map lines take precedence over later
	 * overlapping ones; returns null when nothing matches.
	 */
	public GTViewer_StyleDef GetStyleDefWithCategoryId(long categoryId,
			int filterId, double zoomLevel)
	{
		for (GTViewer_StyleMap stylemap : StyleMapList)
		{
			if (stylemap.CategoryId == categoryId
					&& stylemap.FilterId == filterId
					&& stylemap.IsActiveForZoomLevel(zoomLevel))
			{
				return stylemap.StyleDefinition;
			}
		}
		return (null);
	}

	/**
	 * elements must already hold at least filterCount slots because set is used, not add; each
	 * slot from 0 to filterCount-1 is overwritten, with null where no style applies, and the same
	 * list is returned.
	 */
	public List<GTViewer_StyleDef> InitializeStyleInformationWithCategoryId(
			long categoryId, double zoomLevel, boolean[] filterFlags,
			int filterCount, List<GTViewer_StyleDef> elements)
	{
		GTViewer_StyleDef styleDef = null;
		for (int filterId = 0; filterId < filterCount; filterId++)
		{
			styleDef = GetStyleDefWithCategoryId(categoryId, filterId,
					zoomLevel);

			if (styleDef != null)
			{
				elements.set(filterId, styleDef);
			}
			else
				elements.set(filterId, null);
		}
		return (elements);
	}

}
