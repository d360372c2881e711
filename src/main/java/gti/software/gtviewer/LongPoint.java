/*
 * Mutable pair of long coordinates; the double, DoublePoint and float[] constructors truncate
 * toward zero, e.g. (-2.7, 3.9) becomes (-2, 3).
 */
package gti.software.gtviewer;

public class LongPoint
{
    public long X = 0;
    public long Y = 0;

    public LongPoint()
    {

    }

    public LongPoint(long newX, long newY)
    {
        X = newX; Y = newY;
    }

    public LongPoint(LongPoint point)
    {
        X = point.X; Y = point.Y;
    }

    public LongPoint(double x, double y)
    {
        X = (long)x; Y = (long)y;
    }

    public LongPoint(DoublePoint point)
    {
        X = (long)point.X; Y = (long)point.Y;
    }

    /**
     * Needs at least two elements; any beyond index 1 are ignored.
     */
    public LongPoint(float[] point)
    {
        X = (long)point[0]; Y = (long)point[1];
    }
}
