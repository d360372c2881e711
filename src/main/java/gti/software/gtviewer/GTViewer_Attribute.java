/*
 * One attribute column from a definition file; pos stays -1 until it is set, and
 * GetAttrInfoWithKey uses it to index a record's tokens.
 */
package gti.software.gtviewer;

public class GTViewer_Attribute {

    public String	Name = "";
    public String	AttrType = "";
    public int Size = 0;
    public int Decimals = 0;
    public int DisplayStatus = 1;
    public int DisplayPriority = 100;
    public String	AlternateName = "";
    public String	CodelistTable = "";
    public String	CodelistColumn = "";
    public String	ReferenceColumn = "";
    public String	keyFieldFlag = "";
    public int pos = -1;	
    	
}
