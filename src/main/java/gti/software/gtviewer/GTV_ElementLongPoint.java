/*
 * A mutable pair of long coordinates; the dimension label uses one as its text origin.
 */
package gti.software.gtviewer;

public class GTV_ElementLongPoint
{
    public long X;
    public long Y;

    public GTV_ElementLongPoint(long new_X, long new_Y)
    {
        X = new_X;
        Y = new_Y;
    }
}
