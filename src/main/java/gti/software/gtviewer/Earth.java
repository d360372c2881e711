/*
 * Supplies a fixed Earth radius in kilometres, its square, and conversions between degrees and
 * radians; for example, 180 degrees gives pi.
 */
package gti.software.gtviewer;

public class Earth
{
    protected static final double pi = Math.PI;
    // earth's radius (km)
    protected static final double r_earth = 6371.3;
    // earth's radius (km) squared
    protected static final double r_earth_2 = (r_earth * r_earth);

    public static double degreesToRadians(final double degrees)
    {
        return degrees * (2.0 * pi / 360.0);
    }

    public static double radiansToDegrees(final double radians)
    {
        return radians / (2.0 * pi / 360.0);
    }

    double earth_radius()
    {
        return r_earth;
    }

}
