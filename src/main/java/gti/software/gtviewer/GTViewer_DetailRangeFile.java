/*
 * Looks up a named rectangle in a text file of locate ranges. Each call reloads the whole file,
 * skips blank, '#' and '[' lines, and splits each remaining line on '=' or '|', as in
 * Pole7=3|10|20|30|40|1. Lines whose trimmed first field matches the name, ignoring case, and
 * whose id matches give a range. Coordinate system 1 converts both corners to system coordinates;
 * otherwise the corners are used as written. The last matching line wins, and null means nothing
 * matched.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class GTViewer_DetailRangeFile {

    public String filename;

    public GTViewer_DetailRangeFile(String fnx)
    {
        this.filename = fnx;
    }

    public DoubleRange GetRange(String DName,GTViewer_GTM pGTMFile, Context cx) throws GTI_Exception
    {
        // An Id of -1 disables the id filter, so the first name match would do if it is the only
        // one.
        return GetRange(DName,pGTMFile,-1, cx);
    }

    public DoubleRange GetRange(String DName,GTViewer_GTM pGTMFile,int Id, Context cx) throws GTI_Exception
    {
        Log.e("GTViewer", "Load Name from Detail Range File: " + filename);

        DoubleRange r = null;

        //从定位文件中读出相应对象
        List<String> lines = GTI_Utilities.LoadFileToList(this.filename, cx);

        for (String line : lines)
        {
            if ( line == null ) continue;

            if ( line.trim().equals("")) continue;

            if ( line.trim().startsWith("#") ) continue;

            if ( line.trim().startsWith("[")) continue;

            String[] et = line.split("=|\\|");

            String ttp = DName.trim(); //Description name

            // Lines with five or fewer fields are ignored without error. A non-numeric id or
            // coordinate throws NumberFormatException.
            if (et.length > 5)
            {
                if ( et[0].trim().compareToIgnoreCase(ttp) != 0 )  //根据ID找相关的对象
                    continue;

                int t = Integer.parseInt(et[1]);

                if ( Id != -1 && t != Id )
                    continue;

                double x1 = Double.parseDouble(et[2]);
                double y1 = Double.parseDouble(et[3]);

                double x2 = Double.parseDouble(et[4]);
                double y2 = Double.parseDouble(et[5]);

                int CrdSys = 0;

                // Without a seventh field, the coordinates are taken as already in system units.
                if (et.length > 6) CrdSys = Integer.parseInt(et[6]);

                if ( CrdSys == 1 )
                {
                    // 转换坐标
                    DoublePoint ulpt = pGTMFile.ComputeSystemCoordinateFromXY(x1,y1);
                    DoublePoint lrpt = pGTMFile.ComputeSystemCoordinateFromXY(x2,y2);

                    r = new DoubleRange(ulpt,lrpt);

                }
                else
                {
                    r = new DoubleRange(x1,y1,x2,y2);

                }
            }
        }
        // The loop does not stop at a match, so a later line with the same name and id replaces an
        // earlier one.
        return r;
    }
}
