/*
 * One node of the spatial index tree: its type, bounding range, item count, parent and own id, and
 * the child items read with it.
 */
package gti.software.gtviewer;

import java.util.List;

public class GTViewer_IndexBlock 
{
	public short BlockType;
	public LongRange BlockRng;
	public short BlockCount;
	public long ParentId;
	public long Id;
	public List<GTViewer_SpatialIndexItem> ItemList;
}
