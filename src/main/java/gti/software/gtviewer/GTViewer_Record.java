/*
 * Holds one row of attribute values whose positions follow the attribute order of its Table, and
 * looks values up by attribute name.
 */
package gti.software.gtviewer;

public class GTViewer_Record
{
	public String[] ValueList;

	public GTViewer_Table Table;

	public boolean IsAttributeAvailable(String AttributeName)
	{
		if (Table.GetAttributePosByName(AttributeName) == -1)
			return false;
		return true;
	}

	/**
	 * Returns an empty string whenever the table, the attribute, the value array or the index is
	 * missing or out of range.
	 */
	public String GetValueForAttribute(String attributeName)
	{
		if (Table == null)
			return "";

		int AttributePos = Table.GetAttributePosByName(attributeName);
		if (AttributePos == -1)
			return "";

		if (Table.GetAttributeByPos(AttributePos) == null)
			return "";

		if (ValueList == null)
			return "";

		if ((AttributePos < 0) || (AttributePos >= ValueList.length))
			return "";

		return ValueList[AttributePos];
	}
}
