/*
 * Plain holder for three doubles, named north, east and greenwich.
 */
package gti.software.gtviewer;

class ECI_point
{
    double north;
    double east;
    double greenwich;
    public ECI_point() { }
}
