/*
 * Keeps style name maps keyed by a file path and a file name joined with |; AddMap replaces any
 * map stored under the same pair, and a lookup returns null for a pair never added.
 */
package gti.software.gtviewer;

import java.util.HashMap;

public class GTViewer_StyleNameMap_Manager
{
	public HashMap<String,GTViewer_StyleNameMap>		Map;
	
	public GTViewer_StyleNameMap_Manager()
	{
		Map = new HashMap<String, GTViewer_StyleNameMap>();
	}
	
	public	void		AddMap(GTViewer_StyleNameMap sMap, String gtiFilePath, String gtmFilename)
	{
		String		key;
		
		key = gtiFilePath + "|" + gtmFilename;
		key.toUpperCase();
		Map.put(key, sMap);
	}
	
	public	GTViewer_StyleNameMap 	GetMapForNameFilename(String gtiFilePath, String gtmFilename)
	{
		String		key;
		
		key = gtiFilePath + "|" + gtmFilename;
		key.toUpperCase();
		return(Map.get(key));
	}
}
