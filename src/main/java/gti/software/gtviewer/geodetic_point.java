/*
 * Holds a position as latitude and longitude in both degrees and radians, plus altitude.
 */
package gti.software.gtviewer;

class geodetic_point
{
    double lon_radians;
    double lat_radians;
    double lon_degrees;
    double lat_degrees;
    double altitude;
}
