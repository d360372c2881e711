/*
 * Keeps added name/value properties in insertion order in a list, plus a case-insensitive map
 * keyed by the upper-cased name that serves GetValue.
 */
package gti.software.gtviewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GTViewer_Additional_Property_Manager 
{
	List<GTViewer_Additional_Property> List = new ArrayList<GTViewer_Additional_Property>();
	Map<String, GTViewer_Additional_Property> ListMap = new HashMap<String, GTViewer_Additional_Property>();

	public void Add(String Name, String Value)
	{
		GTViewer_Additional_Property aAddProp= new GTViewer_Additional_Property(Name,Value);

		List.add(aAddProp);
		
		// The map entry is set only while the current lookup gives "": after Add("Color","") and
		// Add("COLOR","red"), a later Add("color","blue") still leaves "red".
		if ((GetValue(Name)).compareToIgnoreCase("") == 0)
			ListMap.put(aAddProp.Name.toUpperCase(), aAddProp);

	}
	
	public String GetValue(String Name)
	{

		GTViewer_Additional_Property aAddProp = ListMap.get(Name.toUpperCase());
		
		if (aAddProp != null)
			return aAddProp.Value;
		return "";
	}

}
