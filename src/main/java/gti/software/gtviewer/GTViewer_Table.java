/*
 * Holds one table's display settings and its attributes in file order, and serves the attributes
 * by position, by case-insensitive name, or sorted by display priority. The sorted view is built
 * on first request and cached in SortedAttrList, which the constructor leaves null so that the
 * first call builds it.
 */
package gti.software.gtviewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GTViewer_Table
{
	//table name
	public String Name;

    //the table ID
    public Integer TableId;

	//table display status
	public int DisplayStatus;

	//table display priority
	public int DisplayPriority;

	//table alternative name
	public String AlernateName;

	//table reference flag
	public int ReferenceFlag;

	//table non-graphic flag
	public int NonGraphicFlag;

	//the list of attributes for this table
	public List<GTViewer_Attribute> AttrList;

	//the list of sorted attributes
	public List<GTViewer_Attribute> SortedAttrList;

	/**
	 * Stamps each attribute's pos with its index in AttrList, then sorts a copy by ascending
	 * DisplayPriority; Collections.sort is stable, so priorities 5,1,5 give order 1,0,2 while pos
	 * still points back into AttrList. Later changes to AttrList are not seen until SortedAttrList
	 * is set back to null.
	 */
	public List<GTViewer_Attribute> GetSortedAttributeList()
	{
		if (this.SortedAttrList == null)
		{
			int count = this.AttrList.size();
			for (int i = 0; i < count; i++)
			{
				GTViewer_Attribute attr = this.AttrList.get(i);
				attr.pos = i;
			}

			this.SortedAttrList = new ArrayList<GTViewer_Attribute>(this.AttrList);
			Collections.sort(this.SortedAttrList, new Comparator<GTViewer_Attribute>()
			{
				@Override
				public int compare(GTViewer_Attribute x, GTViewer_Attribute y)
				{
					Integer priX = new Integer(x.DisplayPriority);
					Integer priY = new Integer(y.DisplayPriority);
					return priX.compareTo(priY);
				}
			});
		}

		return this.SortedAttrList;
	}

	public GTViewer_Attribute GetAttributeByPos(int pos)
	{
        if (pos >= 0 && pos < this.AttrList.size()) {
            GTViewer_Attribute attr = this.AttrList.get(pos);
            return attr;
        }
        return null;
	}

    /**
     * Returns the first case-insensitive match, or -1 when none matches.
     */
    public int GetAttributePosByName (String attrName) {
        for (int i = 0; i < AttrList.size(); i++) {
            if (attrName.compareToIgnoreCase( AttrList.get(i).Name ) == 0) {
                return i;
            }
        }
        return -1;
    }

	public GTViewer_Table()
	{
		this.Name = "";
        this.TableId = 0;
		this.DisplayStatus = 1;
		this.DisplayPriority = 100;
		this.AlernateName = "";
		this.ReferenceFlag = 0;
		this.NonGraphicFlag = 0;
		this.AttrList = new ArrayList<GTViewer_Attribute>();
		this.SortedAttrList = null;
	}
}
