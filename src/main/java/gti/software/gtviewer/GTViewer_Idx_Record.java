/*
 * Plain holder for one index record as read from the index file, plus its record index;
 * RecordDisplayPriority defaults to 100.
 */
package gti.software.gtviewer;

public class GTViewer_Idx_Record 
{
	public short RecordType = 0;
	public long Key1 = 0;
	public long Key2 = 0;
	public int TableId = 0;
	public long Offset = 0;
	public int Flags = 0;
	public int RecordPosition = 0;
	public int RecordDisplayPriority = 100;
}
