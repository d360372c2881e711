/*
 * Pairs a display element with its range and a state flag: 1 means shown, 3 means shown and
 * selected, 2 means deleted, and 0 is inert, a state that none of the methods enter or leave.
 */
package gti.software.gtviewer;

public class GTViewer_SessionItem
{

    public GTV_Base_Element Ele = null;
    public LongRange Range = null;
    public byte flag = 0;

    public GTViewer_SessionItem(LongRange pRange, GTV_Base_Element pElement)
    {
        Range = pRange;
        Ele = pElement;
        flag = 1;
    }

    public void Select()
    {
        if (flag != 1)
            return;
        flag = 3;
    }

    public void UnSelect()
    {
        if (flag != 3)
            return;
        flag = 1;
    }

    public boolean IsSelected()
    {
        return (flag == 3);
    }

    public void ToggleSelect()
    {
        if ((flag == 0) || (flag == 2))
            return;
        if (flag == 1)
            flag = 3;
        else
            flag = 1;
    }

    public void Delete()
    {
        if ((flag == 1) || (flag == 3))
            flag = 2;
    }

    /**
     * Undeleting returns the flag to 1, so any selection held before Delete is lost.
     */
    public void UnDelete()
    {
        if (flag == 2)
            flag = 1;
    }

    public boolean IsDeleted()
    {
        return (flag == 2);
    }

	public boolean IsDisplayable()
	{
		return ((flag == 1) || (flag == 3));
	}


    /**
     * True only when the element has embedded data of type 1 that starts with the share prefix,
     * exactly two linkages, and key1 equal to SharedKey0Value.
     */
    public boolean IsSharedDataItem()
    {
    	if (Ele == null) return false;
		if (!Ele.IsDataAvailable())
		    return false;
		//the follows are all required to make this true
		if (Ele.EmbeddedData.DataType != 1)
		    return false;
		if (!Ele.EmbeddedData.Data.startsWith("\\tGTShare"))
		    return false;
		if (Ele.LinkageCount() != 2)
		    return false;
		if (Ele.key1 != GTViewer_Constants.SharedKey0Value)
		    return false;

		return true;
    }

}
