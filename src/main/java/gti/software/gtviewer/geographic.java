/*
 * Converts latitude, longitude and altitude into earth-centred Cartesian coordinates on a sphere.
 * It then gives the great-circle distance and initial bearing to another position. The
 * three-argument constructor fills degrees, radians and ECI in one step. The default constructor
 * marks the angles unconverted and creates no ECI, so get_radians_and_ECI must run before
 * ground_range_to or azimuth_to.
 */
package gti.software.gtviewer;

class geographic
{
    protected static final double radians_per_degree = 0.0174532925199432957692222;

    protected static final double pi_over_2 = 1.5707963267948966;

    protected static final double two_pi = 6.2831853071795865;

    protected static final double epsilon = 0.00001;
    /**
     * Sentinel for angles that have not been set yet.
     */
    protected static final double unconverted = 1e9;
    geodetic_point geo;
    ECI_point ECI;
    double mag;
    double cos_lon;
    double sin_lon;
    double cos_lat;
    double sin_lat;
    double colatitude;
    double colatitudeOther;
    double centralAngle;
    double sin_a_sin_b;
    double sin_c_sin_b;
    double az;
    double sin_az;
    double cos_az;


    private double magnitude(ECI_point value)
    {
        return(Math.sqrt(value.greenwich * value.greenwich + value.east * value.east + value.north * value.north));
    }

    /**
     * Clamps the input to [-1, 1] so rounding that pushes a sine slightly out of range yields plus
     * or minus pi/2 instead of NaN.
     */
    double arcsin(double value)
    {
        if(value > 1)
            return(pi_over_2);
        else if (value < -1)
            return(-pi_over_2);
        return(Math.asin(value));
    }
    /**
     * Same clamping for acos: above 1 gives 0, below -1 gives pi.
     */
    double arccos(double value)
    {
        if(value > 1)
            return(0);
        else if(value < -1)
            return(Math.PI);
        return(Math.acos(value));
    }

    public geographic()
    {
        if (geo == null)
            geo = new geodetic_point();
        geo.lon_radians = unconverted;
        geo.lat_radians = unconverted;
        geo.lon_degrees = unconverted;
        geo.lat_degrees = unconverted;
        geo.altitude = 0;
    }
    public geographic(double lat, double lon, double alt)
    {
        if (geo == null)
            geo = new geodetic_point();
        geo.lat_degrees = lat;
        geo.lon_degrees = lon;
        geo.altitude = alt;
        get_radians_and_ECI();
    }
    public void get_ECI()
    {
        if (ECI == null)
            ECI = new ECI_point();
        // 6371.3 km is the Earth radius used throughout
        mag = geo.altitude + 6371.3;
        // cos_lat holds the radius projected onto the equatorial plane, not a bare cosine.
        cos_lat = mag * Math.cos(geo.lat_radians);
        ECI.greenwich = cos_lat * Math.cos(geo.lon_radians);
        ECI.east = cos_lat * Math.sin(geo.lon_radians);
        ECI.north = mag * Math.sin(geo.lat_radians);
    }

    public void get_radians_and_ECI()
    {
        geo.lat_radians = Earth.degreesToRadians(geo.lat_degrees);
        geo.lon_radians = Earth.degreesToRadians(geo.lon_degrees);
        get_ECI();
    }

    public double ground_range_to(geographic value)
    {
        // The dot product divided by both magnitudes is the cosine of the angle between the
        // position vectors, independent of altitude; that angle times 6371.3 gives surface
        // distance in km, so two equator points 90 degrees of longitude apart come out at about
        // 10008 km.
        double cos_angle = (ECI.greenwich * value.ECI.greenwich + ECI.east * value.ECI.east + ECI.north * value.ECI.north)/(magnitude(ECI) * magnitude(value.ECI));
        double angle = arccos(cos_angle);
        return(angle * 6371.3);
    }
    /**
     * Uses the spherical law of cosines with this point's colatitude a, the other's colatitude c
     * and central angle b. The bearing from north is acos((cos c - cos a cos b) / (sin a sin b)),
     * returned in radians from 0 up to 2 pi.
     */
    public double azimuth_to(geographic value, double r1, double r2)
    {
        colatitude = pi_over_2 - geo.lat_radians;
        // divided by the Earth radius squared (6371.3 km)
        centralAngle = arccos((ECI.greenwich * value.ECI.greenwich + ECI.east * value.ECI.east + ECI.north * value.ECI.north) / 4.0593463690000005E07);
        colatitudeOther = pi_over_2 - value.geo.lat_radians;
        sin_a_sin_b = Math.sin(colatitude) * Math.sin(centralAngle);
        double temp;
        // A near-zero denominator, as when this point is at a pole or the points coincide or are
        // antipodal, gives bearing 0 instead of a near-zero division.
        if ((sin_a_sin_b > epsilon) || (sin_a_sin_b < -epsilon))
            temp = arccos((Math.cos(colatitudeOther) - Math.cos(colatitude) * Math.cos(centralAngle))/sin_a_sin_b);
        else
            temp = 0;
        // acos only returns 0 to pi, so a point to the west is mirrored to 2 pi minus the angle;
        // acos giving pi/2 for a point due west becomes 3 pi/2.
        if (Math.sin(value.geo.lon_radians - geo.lon_radians) < 0)
            temp = two_pi - temp;
        sin_c_sin_b = Math.sin(colatitudeOther) * Math.sin(centralAngle);
        if ((sin_c_sin_b > epsilon) || (sin_c_sin_b < -epsilon))
        {
            arccos((Math.cos(colatitude) - Math.cos(colatitudeOther) * Math.cos(centralAngle))/sin_c_sin_b);
        }
        double data = Math.sin(geo.lon_radians - value.geo.lon_radians);
        if (data < 0)
            data = -1;
        else if (data ==  0)
            data = 0;
        else
            data = 1;
        return(temp);
    }
}
