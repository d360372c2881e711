/*
 * Converts points between WGS84 longitude/latitude and a coordinate system given as a Proj.4
 * parameter string, using two native functions from the proj4-jni library. The constructor stores
 * the strings and splits Param1 into Params, but both conversions pass the whole Param1 string to
 * the native code.
 */
package gti.software.gtviewer;

import java.util.ArrayList;
import java.util.List;

public class GTI_Proj4_Coordinate_System extends GTI_Base_Coordinate_Conversion
{

    public  String Param1;
    public  String Param2;
    public  String[] Params;


    public GTI_Proj4_Coordinate_System(java.lang.String name_, java.lang.String param1_, java.lang.String param2_)
    {
        Name = name_;
        Param1 = param1_;
        Param2 = param2_;
        Initialize();

    }

    /**
     * Runs when the class is first initialised; if the library cannot be loaded, the class cannot
     * be used.
     */
    static
    {
        System.loadLibrary("proj4-jni");
    }

    public void Initialize()
    {
        setupProjectionConversion(Param1);
        IsValid = true;
    }

    public void setupProjectionConversion(String projRecord)
    {


        int i;
        // Splitting on '+' and re-adding it turns " +proj=utm +zone=33" into {"+proj=utm",
        // "+zone=33"}; the blank piece before the first '+' is dropped.
        String[] arr1 = projRecord.trim().split("\\+");
        List<String> arrlist = new ArrayList<>();

        for (i = 0; i < arr1.length; i++)
        {
            if (arr1[i].trim().compareTo("") != 0)
            {
                arrlist.add("+" + arr1[i]);
            }
        }
        Params = new String[arrlist.size()];
        for (i = 0; i < arrlist.size(); i++)
        {
            Params[i] = arrlist.get(i).trim();
        }
    }


    @Override
    public DoublePoint FromLatLon(double Lat, double Lon)
    {
        DoublePoint nr = null;
        // Longitude goes in as x and latitude as y, converting from WGS84 to the Param1 system.
        double[] x = pjTransformLatLon("+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs",
                Param1, 1, 1, Lon, Lat, -1, "");
        nr = new DoublePoint(x[0], x[1]);
        return nr;
    }

    @Override
    public DoublePoint FromSystem(double X, double Y)
    {
        DoublePoint nr = null;
        // Reverse direction, from system X/Y to WGS84; the pair comes back in the order the native
        // call returns it.
        double[] x = pjTransformSys(Param1, "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs",
                1, 1, X, Y, -1, "");
        nr = new DoublePoint(x[0], x[1]);
        return nr;

    }


    public static native double[] pjTransformLatLon(String fromParams,
                                                    String toParams, int Latlonorder, int X_Y_order, double startx,
                                                    double starty, double startz, String projname);

    public static native double[] pjTransformSys(String fromParams,
                                                 String toParams, int Latlonorder, int X_Y_order, double startx,
                                                 double starty, double startz, String projname);


}
