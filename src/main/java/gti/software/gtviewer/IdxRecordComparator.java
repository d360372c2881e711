/*
 * Orders GTViewer_Idx_Record objects by ascending RecordDisplayPriority; any other argument type
 * throws ClassCastException.
 */
package gti.software.gtviewer;

import java.util.Comparator;

class IdxRecordComparator implements Comparator<Object>
{

	public int compare(Object o1, Object o2) {
		Integer intAge1 = Integer.valueOf(((GTViewer_Idx_Record)o1).RecordDisplayPriority);
		Integer intAge2 = Integer.valueOf(((GTViewer_Idx_Record)o2).RecordDisplayPriority);
		return (intAge1.compareTo(intAge2));
	}
}
