package gti.software.gtviewer;

import java.util.ArrayList;

public class GTViewer_CustomAttrInfo_Feature {

    public String FeatureId;
    public ArrayList<GTViewer_CustomAttrInfo_Entry> EntryList = null;
    public int DisplayPriority;
    public String TabName;

    public GTViewer_CustomAttrInfo_Feature(String id)
    {
        EntryList = new ArrayList<GTViewer_CustomAttrInfo_Entry>();
        TabName = "";
        FeatureId = id;
        DisplayPriority = 0;
    }
    /**
     * Always returns true. The same entry object can be added to more than one feature.
     */
    public boolean AddEntry(GTViewer_CustomAttrInfo_Entry entry)
    {
        //the entry is stored by reference
        EntryList.add(entry);
        return true;
    }

    /**
     * True when the first entry is not a header, so the tab name has to head the rows.
     */
    public boolean IsTabHeaderNeeded()
    {
        if (EntryList.size() == 0) {return false;}
        return EntryList.get(0).HeaderFlag == false;
    }
}
