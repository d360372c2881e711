/*
 * Parallel label and value lists filled by GetAttrInfoWithKey, where a "~table~" label starts each
 * table's entries.
 */
package gti.software.gtviewer;

import java.util.ArrayList;
import java.util.List;

public class GTViewer_AttrInfo_Record {
	public List<String> AttrList;
	public List<String> ValueList;
	
	
	public GTViewer_AttrInfo_Record() {
		super();
		AttrList = new ArrayList<String>(100);
		ValueList = new ArrayList<String>(100);
	}

}
