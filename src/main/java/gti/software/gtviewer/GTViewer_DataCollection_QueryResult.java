/*
 * Holds one matched record's identity, flag, point and its attribute names and values. AttrList
 * and ValueList are kept as parallel lists.
 */
package gti.software.gtviewer;

import java.util.ArrayList;
import java.util.List;

public class GTViewer_DataCollection_QueryResult {

    public int RecordId;
    public int RecordFlag;
    public String RecordAppName;
    public String RecordKey;

    public LongPoint Pnt;

    public List<String> AttrList;
    public List<String> ValueList;

    public GTViewer_DataCollection_QueryResult(String ras, String rkey, LongPoint pnt , int recordId, int recordFlag)
    {
        AttrList	 = new ArrayList<>();
        ValueList	 = new ArrayList<>();

        Pnt				 = pnt;

        RecordAppName	 = ras;
        RecordKey		 = rkey;
        RecordId		 = recordId;
        RecordFlag		 = recordFlag;
    }

    /**
     * Appends to both lists together so that equal indexes stay paired. It always returns true.
     */
    public boolean AddAttrAndValue(String a, String v)
    {
        AttrList.add(a);
        ValueList.add(v);
        return true;
    }
}
