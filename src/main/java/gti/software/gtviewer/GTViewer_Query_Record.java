/*
 * Holds one matching search row: its prompt values in prompt order, plus the category, file offset
 * and two keys read from the record head.
 */
package gti.software.gtviewer;

import java.util.ArrayList;
import java.util.List;

public class GTViewer_Query_Record
{
    public List<String> Values = new ArrayList<>();
    public int CategoryId;
    public long Offset;
    public long key1;
    public long key2;

    public GTViewer_Query_Record(int CheckListIn)
    {
        Values = new ArrayList<>(CheckListIn);
        CategoryId = 0;
        Offset = 0;
        key1 = 0;
        key2 = 0;
    }
}
