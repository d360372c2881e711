/*
 * Holds one name and value row of custom attribute information, or a header row that has only a
 * name.
 */
package gti.software.gtviewer;

public class GTViewer_CustomAttrInfo_Entry {
    public String AttrName;
    public String Value;
    public boolean HeaderFlag;

    public GTViewer_CustomAttrInfo_Entry()
    {
        AttrName = "";
        Value = "";
        HeaderFlag = false;
    }

    /**
     * HeaderFlag keeps its default of false here, and the header constructor leaves Value null.
     */
    public GTViewer_CustomAttrInfo_Entry(String value, String attrName)
    {
        AttrName = attrName;
        Value = value;
    }

    public GTViewer_CustomAttrInfo_Entry(String attrName)
    {
        //creates a header entry
        AttrName = attrName;
        HeaderFlag = true;
    }
}
