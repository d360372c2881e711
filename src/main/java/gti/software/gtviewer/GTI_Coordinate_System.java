/*
 * Builds coordinate conversions from a name and a projection definition, and lets an instance
 * forward conversions to one it holds. CreateCoordinateSystem picks latitude/longitude, spherical
 * Mercator or a Proj4 conversion. An instance starts invalid and delegates FromLatLon and
 * FromSystem to CoordSys once setupCustomConversion has filled it.
 */
package gti.software.gtviewer;

public class GTI_Coordinate_System extends GTI_Base_Coordinate_Conversion {

    /**
     * This field hides the IsValid inherited from the base class, so code reading it through a
     * base-class reference sees the other flag.
     */
    public boolean IsValid = false;
    public GTI_Base_Coordinate_Conversion CoordSys = null;
    
    public GTI_Coordinate_System(String escrittura, String def, GTViewer_Log errLog) {
        IsValid = false;
    }
    
    // ----------------------------------------------------------------------------------------------------------------------------
    //					Coordinate System Factory
    // ----------------------------------------------------------------------------------------------------------------------------
    
    public static GTI_Base_Coordinate_Conversion CreateCoordinateSystem(String name, String def, String datum, GTViewer_Log errLog) {
        GTI_Base_Coordinate_Conversion newSc = null;
        try {
            int i;
            String tmpStr;
            String coordsysName;
            
            if ((name.compareTo("")==0) || (name.compareToIgnoreCase("Latitude_Longitude")==0) || 
                (def.compareToIgnoreCase("+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs")==0)) {
                newSc = new GTI_LatitudeLongitude();
                return newSc;
            } else if (name.compareToIgnoreCase("Spherical_Mercator")==0) {
                newSc = new GTI_SphericalMercator();
                return newSc;
            } else {
                newSc = new GTI_Proj4_Coordinate_System(name, def, datum);
                // the display name is the text between the parentheses
                i = name.indexOf("(");
                if (i!=-1) {
                    tmpStr = name.substring(i);
                    i = tmpStr.indexOf(")");
                    if (i!=-1) {
                        coordsysName = tmpStr.substring(1, i);
                        newSc.Name = coordsysName;
                    }
                }
            }
            return newSc;
        } catch (Exception e) {
            // Any exception, such as one from a null name or definition, is logged, and whatever
            // was built so far is returned, which may be null.
            errLog.Add(5, e.getLocalizedMessage());
            return newSc;
        }
    } 
    
    public void setupCustomConversion(String proj4srs) {
        // An existing CoordSys must be a GTI_Proj4_Coordinate_System or the cast throws; it is
        // reconfigured in place rather than replaced.
        GTI_Proj4_Coordinate_System converter = CoordSys == null ? new GTI_Proj4_Coordinate_System(Name, proj4srs, "") : (GTI_Proj4_Coordinate_System)CoordSys;
        converter.setupProjectionConversion(proj4srs);
        CoordSys = converter;
        IsValid = true;
    }
    
    public void setupDatum(String datumWKT) {
    }
    
    
    // ---------------------------------------------------------------------------------------
    //					Coordinate System Conversion
    // ---------------------------------------------------------------------------------------
    @Override
    public DoublePoint FromLatLon(double lat, double lon) {
        // Both conversions return null until CoordSys has been set.
        if (CoordSys==null) return null;
        return CoordSys.FromLatLon(lat, lon);
    }
    
    @Override
    public DoublePoint FromSystem(double x, double y) {
        if (CoordSys==null) return null;
        return CoordSys.FromSystem(x, y);
    }
}
