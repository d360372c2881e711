/*
 * Keeps color tables by name, building each table from its file when it is added and looking it up
 * later by name.
 */
package gti.software.gtviewer;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GTViewer_ColorTable_Manager {
    public Map<String,  GTViewer_ColorTable> ColorTableMap = new HashMap<String, GTViewer_ColorTable>();
    public boolean AddColorTable(String colorTableName, String filename, String Description, Context context  ) throws GTI_Exception
    {
        // The key is upper-cased on both add and lookup, so "Default" and "DEFAULT" refer to the
        // same table.
        String key = colorTableName.toUpperCase();
        if (ColorTableMap.get(key) != null)
        {
            // this colorTable already exists
            // cannot add twice
            return false;
        }

        GTViewer_ColorTable colorTable = null;
        // The table is built before it is stored, so an exception while loading leaves the map
        // unchanged.
        colorTable = new GTViewer_ColorTable(filename, context);

        colorTable.Description = Description;
        colorTable.Name = colorTableName;

        ColorTableMap.put(key,colorTable);

        return true;
    }

    public GTViewer_ColorTable GetColorTable(String colorTableName)
    {
        GTViewer_ColorTable colorTable = null;

        colorTableName = colorTableName.toUpperCase();
        colorTable =  ColorTableMap.get(colorTableName);
        return colorTable;
    }


}
