/*
 * Identity conversion for geographic coordinates: FromLatLon returns longitude as X and latitude
 * as Y, and FromSystem passes X and Y through unchanged.
 */
package gti.software.gtviewer;

public class GTI_LatitudeLongitude extends GTI_Base_Coordinate_Conversion {

    public GTI_LatitudeLongitude() {
        Name = "Latitude/Longitude";
        IsValid = true;
    }
    
    @Override
    public DoublePoint FromLatLon(double lat, double lon) {
        return new DoublePoint(lon, lat);
    }
    
    @Override
    public DoublePoint FromSystem(double x, double y) {
        return new DoublePoint(x, y);
    }

}
