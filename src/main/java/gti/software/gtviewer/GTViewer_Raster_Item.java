/*
 * Describes one raster file by name, coordinate range and zoom level, read from or written as a
 * six-field pipe-separated line, with a flag marking it live or deleted.
 */
package gti.software.gtviewer;

import java.io.IOException;

public class GTViewer_Raster_Item 
{
    public String filename = "";
    public DoubleRange Range = null;
    public double zoomLevel = -1;
    public byte flag = 0;
	
    // from string
    public GTViewer_Raster_Item(String line)
    {
        // read the line into parts
        String[] parts = line.split("\\|", -1);
        // A line such as "a.tif|1|2|3|4|5" gives filename a.tif and zoom 5; any other field count
        // leaves flag at 0 and Range null.
        if (parts.length == 6)
        {
            filename = parts[0];
            Range = new gti.software.gtviewer.DoubleRange(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), Double.parseDouble(parts[4]));
            zoomLevel = Double.parseDouble(parts[5]);
            flag = 1;
        }
    }

    // from parameters
    public GTViewer_Raster_Item(String filename, gti.software.gtviewer.DoubleRange range, double zoomLevel)
    {
        this.filename = filename;
		Range = range;
		this.zoomLevel = zoomLevel;
		flag = 1;
    }

    /**
     * Writes the same six pipe-separated fields the string constructor reads; Range must be
     * non-null here.
     */
    public boolean WriteElementToFile(GTV_Base_File tf) throws IOException
    {
        // create the line
        String toWrite = filename + "|" + Range.XLow + "|" + Range.YLow + "|" + Range.XHigh + "|" + Range.YHigh + "|" + zoomLevel;
        return tf.WriteStringWithIntSize(toWrite);
    }

    /**
     * Flag 1 means live and 2 deleted; Delete and UnDelete only swap these two, so an item with
     * flag 0 stays 0.
     */
    public void Delete()
    {
        if (flag == 1)
        {
            flag = 2;
        }
    }

    public void UnDelete()
    {
        if (flag == 2)
        {
            flag = 1;
        }
    }

    public boolean IsDeleted()
    {
        return flag == 2;
    }
}
