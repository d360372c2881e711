/*
 * Builds an index entry from a record. It holds its own copy of the point, the offset rp and the
 * record's recordFlag; formId stays 0.
 */
package gti.software.gtviewer;

public class GTViewer_DataCollection_RecordIndex
{

    public Byte recFlag;
    public LongPoint pnt;
    public int offset;
    public Byte formId;

    public GTViewer_DataCollection_RecordIndex(GTViewer_DataCollection_Record rd, int rp)
    {
        this.pnt			= null;
        this.offset			= -1;
        this.recFlag		= 0;
        this.formId		    = 0;

        if ( rd.pnt != null)
            this.pnt = new LongPoint(rd.pnt);

        this.offset = rp;
        this.recFlag = rd.recordFlag;
    }
}
