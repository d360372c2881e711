/*
 * A mutable pair of double coordinates, set by its constructor.
 */
package gti.software.gtviewer;

public class GTV_ElementDoublePoint
{
    public double X;
    public double Y;

    public GTV_ElementDoublePoint(double new_X, double new_Y)
    {
        X = new_X;
        Y = new_Y;
    }
}
