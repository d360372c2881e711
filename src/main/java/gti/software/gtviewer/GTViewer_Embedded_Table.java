package gti.software.gtviewer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Attributes are keyed by upper-cased name, so lookups ignore case. AttrList keeps insertion order
 * for ToString.
 */
public class GTViewer_Embedded_Table {
	public GTViewer_Embedded_Table(String TableName){
		this.TableName = TableName;
		AttrList = new LinkedList<GTViewer_Embedded_Attr>();
		AttrMap = new HashMap<String, GTViewer_Embedded_Attr>(20);
	}
	
	// Table name
	public String TableName = "";
	
	// List of attributes in the order in which they were added
	public List<GTViewer_Embedded_Attr> AttrList = null;
	
	// Map used to store attributes
	public HashMap<String, GTViewer_Embedded_Attr> AttrMap = null;
	
	// Returns a formatted string
	String ToString(){
		StringBuffer ssString = new StringBuffer(512);
		
		// Writes the "\t" marker and table name, then each attribute's "\a"/"\v" pair.
		ssString.append("\\t" + GTI_Utilities.CleanString(TableName));
		for(GTViewer_Embedded_Attr eAttr : AttrList) {
			ssString.append(eAttr.ToString());
		}
		
		return ssString.toString();
	}
	
	// Sets the value of an attribute in the table
	void SetAttr(String AttrName, String Value){
		// See if the field name was previously inserted
		GTViewer_Embedded_Attr attr = AttrMap.get(AttrName.toUpperCase());

		// ===========================================================================
		// Creating a new field name
		// ==========================================================================
		if (attr == null) {
			// A new attribute keeps its first spelling. Later sets in another case only change the
			// value.
			attr = new GTViewer_Embedded_Attr(AttrName, Value);
			AttrMap.put(AttrName.toUpperCase(), attr);
			AttrList.add(attr);
		} else {
			// ====================================================================
			// Editing an existing item
			// ====================================================================
			attr.Value = Value;

		}	
	}
	
	String GetValueForAttr(String AttrName){
		GTViewer_Embedded_Attr attr = AttrMap.get(AttrName.toUpperCase());
		// A missing attribute and an empty value both give "".
		if(attr == null) return "";
		return attr.Value;
	}
	
	// Removes the attribute from the table
	boolean RemoveAttr(String AttrName){
		GTViewer_Embedded_Attr attr = AttrMap.get(AttrName.toUpperCase());
		if(attr == null) return false;
		
		AttrMap.remove(AttrName.toUpperCase());
		AttrList.remove(attr);
		
		return true;
	}
	
	int GetNonBlankValueCount(){
		int iCount = 0;
		for(GTViewer_Embedded_Attr Attr : AttrList){
			// Names starting with "GTI_" are skipped. This check is case-sensitive, unlike the
			// lookups.
			if(Attr.AttrName.startsWith("GTI_")) continue;
			
			if(Attr.Value.compareTo("") != 0){
				iCount++;
			}
		}
		
		return iCount;
	}
	
	// Gets the value of state from a state table
	int GetState(){
		// State field name
		String AttrValue = GetValueForAttr("GTI_STATE");
		
		if(AttrValue == null) return 0;
		
		int State;
		
		try {
	    	  // Any non-integer text, including "", gives 0. For example, "3" gives 3.
	    	  State = Integer.parseInt(AttrValue);
	      }
	      catch (Exception e) {
	        return 0;
	      }
		
		return State;
	}
}
