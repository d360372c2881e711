/*
 * Axis-aligned bounding box in long coordinates that grows as points or other ranges are added.
 * The Initialized flag decides whether an add replaces the box or extends it, so an empty range
 * never absorbs (0,0). Width, height, center, overlap, containment and clipping tests read the
 * four edges directly.
 */
package gti.software.gtviewer;

public class LongRange
{
    public long XLow;
    public long YLow;

    public long XHigh;
    public long YHigh;

    /**
     * Only the no-argument constructor leaves this false; then the first add sets the box exactly:
     * add (5,7) gives (5,7)-(5,7), then add (2,9) gives (2,7)-(5,9).
     */
    public boolean Initialized = false;

    public LongRange()
    {
        XLow = 0; YLow = 0; XHigh = 0; YHigh = 0;
    }

    public LongRange(long xlow, long ylow)
    {
        SetRangeFromXY(xlow, ylow);
    }

    /**
     * Orders the corners by growing from the first point, so (10,0,2,5) yields XLow 2 and XHigh
     * 10.
     */
    public LongRange(long xlow, long ylow, long xhigh, long yhigh)
    {
        SetRangeFromXY(xlow, ylow);
        AddPointFromXY(xhigh, yhigh);
        Initialized = true;
    }

    public LongRange(LongPoint point)
    {
        SetRangeFromUIntPoint(point);
    }

    public LongRange(LongPoint low, LongPoint high)
    {
        SetRangeFromUIntPoint(low);
        AddPointFromUIntPoint(high);
    }

    public void SetRangeFromXY(long xlow, long ylow)
    {
        XLow = xlow; YLow = ylow; XHigh = xlow; YHigh = ylow;
        Initialized = true;
    }

    /**
     * Stores the edges as given without ordering them; Width or Height turns negative if a low
     * exceeds its high.
     */
    public void SetRange(long xlow, long ylow, long xhigh, long yhigh)
    {
        XLow = xlow; YLow = ylow; XHigh = xhigh; YHigh = yhigh;
        Initialized = true;
    }

    public void SetRangeFromUIntPoint(LongPoint point)
    {
        SetRangeFromXY(point.X, point.Y);
    }

    public void SetRangeFromUIntPoints(LongPoint low, LongPoint high)
    {
        SetRange(low.X, low.Y, high.X, high.Y);
    }

    public void AddPointFromXY(long x, long y)
    {
        if(!Initialized)
            SetRangeFromXY(x, y);
        else
        {
            if(x < XLow) XLow = x;
            if(y < YLow) YLow = y;
            if(x > XHigh) XHigh = x;
            if(y > YHigh) YHigh = y;
        }
    }

    public void AddPointFromUIntPoint(LongPoint point)
    {
        AddPointFromXY(point.X, point.Y);
    }

    public void AddRange(long xlow, long ylow, long xhigh, long yhigh)
    {
        if(!Initialized)
            SetRange(xlow, ylow, xhigh, yhigh);
        else
        {
            if(xlow < XLow) XLow = xlow;
            if(ylow < YLow) YLow = ylow;
            if(xhigh > XHigh) XHigh = xhigh;
            if(yhigh > YHigh) YHigh = yhigh;
        }
    }

    /**
     * An uninitialized source is skipped rather than merging its zero edges.
     */
    public void AddRangeFromUIntRange(LongRange range)
    {
        if(range.Initialized)
            AddRange(range.XLow, range.YLow, range.XHigh, range.YHigh);
    }

    public long Width()
    {
        return XHigh - XLow;
    }

    public long Height()
    {
        return YHigh - YLow;
    }

    /**
     * Moves both edges, so the width grows by 2 × ext; a negative ext shrinks it.
     */
    public void ExpandWidth(long ext)
    {
        XLow -= ext; XHigh += ext;
    }

    public void ExpandHeight(long ext)
    {
        YLow -= ext; YHigh += ext;
    }

    public void Expand(long ext)
    {
        ExpandWidth(ext);
        ExpandHeight(ext);
    }

    /**
     * Integer division rounds toward zero: (0,0)-(5,5) gives (2,2).
     */
    public LongPoint GetCenter()
    {
        return new LongPoint(Width() / 2 + XLow, Height() / 2 + YLow);
    }

    /**
     * Edges are inclusive, so ranges that share only a border count as overlapping.
     */
    public boolean Overlapping(LongRange other)
    {
        return (XLow <= other.XHigh) &&
                (XHigh >= other.XLow) &&
                (YLow <= other.YHigh) &&
                (YHigh >= other.YLow);
    }

    /**
     * True if any edge lies outside clipTo, e.g. (0,0)-(10,10) against (2,2)-(8,8).
     */
    public boolean IsClippable(LongRange clipTo)
    {
        return (XLow < clipTo.XLow || XHigh > clipTo.XHigh || YLow < clipTo.YLow || YHigh > clipTo.YHigh);
    }

    public DoubleRange ToDoubleRange()
    {
        return new DoubleRange(XLow, YLow, XHigh, YHigh);
    }

    public String description()
    {
        return "(" + XLow + "," + YLow + ")-(" + XHigh + "," + YHigh + ")";
    }

    public boolean ContainsPoint(LongPoint point)
    {
        return ((point.X >= XLow && point.X <= XHigh) && (point.Y >= YLow && point.Y <= YHigh));
    }
}
