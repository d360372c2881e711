/*
 * Models an axis-aligned bounding box in doubles that grows to cover points and other ranges,
 * tests overlap and containment, and reads or writes itself as XLow, YLow, XHigh, YHigh.
 * Initialized records whether the bounds hold real data. The first point or range added sets the
 * bounds outright, and later ones only widen them, so an empty range never takes in its default
 * zeros. Constructors given one point produce a zero-size box. ParseRangeString reads the same
 * four values from a pipe-separated string.
 */
package gti.software.gtviewer;

import java.io.IOException;

public class DoubleRange
{
    public double XLow = 0;
    public double XHigh = 0;
    public double YLow = 0;
    public double YHigh = 0;
    /**
     * Stays false until some bounds are set. While it is false, the Add methods replace the bounds
     * instead of widening them, and WriteToFile writes nothing.
     */
    public boolean Initialized = false;

    public DoubleRange()
    {
        //calling this means you have to manually set the range
    }

    public DoubleRange(double x, double y)
    {
        this.SetRangeFromXY(x, y);
    }

    /**
     * Starts at the first corner and widens to the second, so swapped corners still come out
     * ordered: (5, 1, 2, 3) gives X 2..5 and Y 1..3.
     */
    public DoubleRange(double xLow, double yLow, double xHigh, double yHigh)
    {
        this.SetRangeFromXY(xLow, yLow);
        this.AddPointFromXY(xHigh, yHigh);
        Initialized = true;
    }

    public DoubleRange(DoublePoint point)
    {
        this.SetRangeFromDoublePoint(point);
    }

    public DoubleRange(DoublePoint cornerOne, DoublePoint cornerTwo)
    {
        this.SetRangeFromDoublePoint(cornerOne);
        this.AddPointFromDoublePoint(cornerTwo);
    }
    
    public DoubleRange(DoubleRange range)
    {
        XHigh = range.XHigh;
        YHigh = range.YHigh;
        XLow = range.XLow;
        YLow = range.YLow;
        Initialized = true;
    }

    /**
     * Reads XLow, YLow, XHigh and YHigh, the order WriteToFile writes them.
     */
    public DoubleRange(GTV_Base_File sampleFile)
    {
        XLow = sampleFile.ReadDouble();
        YLow = sampleFile.ReadDouble();
        XHigh = sampleFile.ReadDouble();
        YHigh = sampleFile.ReadDouble();
        Initialized = true;
    }

    public DoubleRange(GTV_ElementLongPoint elementUIntPoint)
    {
        this.SetRangeFromXY(elementUIntPoint.X,elementUIntPoint.Y);
    }

    /**
     * An empty array leaves the range uninitialized with zero bounds. Null entries are skipped by
     * AddPointFromElementUIntPoint.
     */
    public DoubleRange(GTV_ElementLongPoint[] pointArray)
    {
        if (pointArray.length != 0)
        {
            for (int i = 0; i < pointArray.length; i++)
            {
                this.AddPointFromElementUIntPoint(pointArray[i]);
            }
        }
    }

    private void SetRangeFromXY(double x, double y)
    {
        XLow=x;
        YLow=y;
        XHigh = x;
        YHigh = y;
        Initialized = true;
    }

    /**
     * Stores the values as given without sorting them, so callers must pass low values before high
     * ones.
     */
    private void SetRange(double xLow, double yLow, double xHigh, double yHigh)
    {
        XLow=xLow;
        YLow=yLow;
        XHigh = xHigh;
        YHigh = yHigh;
        Initialized = true;
    }

    public void SetRangeFromDoublePoint(DoublePoint point)
    {
        if (point !=null)
        {
            this.SetRangeFromXY(point.X, point.Y);
        }
    }

    /**
     * Treats point1 as the low corner and point2 as the high corner without ordering them. If
     * either point is null, the range is left unchanged.
     */
    public void SetRangeFromDoublePoints(DoublePoint point1, DoublePoint point2)
    {
        if (point1 !=null && point2 != null)
        {
            this.SetRange(point1.X, point1.Y, point2.X, point2.Y);
        }
   }

    /**
     * Widens each bound on its own: from X 0..10 and Y 0..10, adding (-2, 15) gives X -2..10 and Y
     * 0..15.
     */
    public void AddPointFromXY(double x, double y)
    {
        if (!Initialized)
        {
            this.SetRangeFromXY(x, y);
        }
        else
        {
            //we expand the range if anything lower or higher is found

            //set low X
            if(x < this.XLow)
            {
                this.XLow = x;
            }
            //set low Y
            if(y < this.YLow)
            {
                this.YLow = y;
            }
            //set High X
            if(x > this.XHigh)
            {
                this.XHigh = x;
            }
            //set hight Y
            if(y > this.YHigh)
            {
                this.YHigh = y;
            }
        }
    }

    public void AddPointFromDoublePoint(DoublePoint point)
    {
        if (point !=null)
        {
            this.AddPointFromXY(point.X, point.Y);
        }
    }

    /**
     * Forms the union with another box. Each bound is compared only with its counterpart, so the
     * box passed in must already have low values at or below high values.
     */
    public void AddRange(double xLow, double yLow, double xHigh, double yHigh)
    {
        if (!Initialized)
        {
            this.SetRange(xLow, yLow, xHigh, yHigh);
        }
        else
        {
            // set low X
            if (xLow < this.XLow)
            {
                this.XLow = xLow;
            }
            // set low Y
            if (yLow < this.YLow)
            {
                this.YLow = yLow;
            }
            // set High X
            if (xHigh > this.XHigh)
            {
                this.XHigh = xHigh;
            }
            // set hight Y
            if (yHigh > this.YHigh)
            {
                this.YHigh = yHigh;
            }
        }
        
    }
    /**
     * Ignores null or uninitialized ranges so that their zero bounds are not merged in.
     */
    public void AddRangeFromDoubleRange(DoubleRange doubleRange)
    {
        if (doubleRange !=null && doubleRange.Initialized)
        {
            this.AddRange(doubleRange.XLow, doubleRange.YLow, doubleRange.XHigh, doubleRange.YHigh);
        }
        
    }

    public void AddPointFromElementUIntPoint(GTV_ElementLongPoint elementUIntPoint)
    {
        if(elementUIntPoint != null)
        {
            this.AddPointFromXY(elementUIntPoint.X, elementUIntPoint.Y);
        }
    }

    
    
    public double Width()
    {
        return (XHigh - XLow);
    }

    public double Height()
    {
        return (YHigh - YLow);
    }

    public void ExpandWidth(double amount)
    {
        XLow -= amount;
        XHigh += amount;
    }

    public void ExpandHeight(double amount)
    {
        YLow -= amount;
        YHigh += amount;
    }

    public void Expand(double amount)
    {
        this.ExpandWidth(amount);
        this.ExpandHeight(amount);
    }

    /**
     * Moves every side out by percentage times the longer dimension, and the percentage is a
     * fraction: width 100 and height 40 with 0.1 add 10 on each side, giving width 120 and height
     * 60.
     */
    public void ExpandByPercentage(double percentage)
    {
        double amount = this.Width() > this.Height() ? this.Width(): this.Height();
        amount *= percentage;
        this.Expand(amount);
    }
    /**
     * Returns the midpoint: X 2..6 and Y 0..4 give (4, 2).
     */
    public DoublePoint GetCenter()
    {
        return new DoublePoint((this.Width() / 2) + this.XLow, (this.Height() / 2) + this.YLow);
    }
    /**
     * Reports no overlap only when the boxes are separated on some axis. Because the comparisons
     * are strict, boxes that only share an edge count as overlapping.
     */
    public boolean Overlapping(DoubleRange viewedRange)
    {
        if (      this.XLow > viewedRange.XHigh
            || this.XHigh < viewedRange.XLow
            || this.YLow > viewedRange.YHigh
            || this.YHigh < viewedRange.YLow)
        {
            return false;
        }
        //if it didnt fail, we got an overlap!
        return true;
    }

    /**
     * Returns true when any side reaches past BigRange, meaning the range is not wholly inside it.
     * A range lying entirely outside BigRange is also reported as clippable.
     */
    public boolean IsClippable(DoubleRange BigRange)
    {
        boolean clippable = false;

        if (this.XLow < BigRange.XLow)
        {
            clippable = true;
        }

        if (this.XHigh > BigRange.XHigh)
        {
            clippable = true;
        }

        if (this.YLow < BigRange.YLow)
        {
            clippable = true;
        }

        if (this.YHigh > BigRange.YHigh)
        {
            clippable = true;
        }

        return clippable;
    }

    /**
     * The bounds are inclusive, so a point on an edge counts as contained.
     */
    public boolean ContainsPoint(DoublePoint point)
    {
        if (point.X < this.XLow)
        {
            return false;
        }

        if (point.X > this.XHigh)
        {
            return false;
        }

        if (point.Y < this.YLow)
        {
            return false;
        }

        if (point.Y > this.YHigh)
        {
            return false;
        }

        return true;
    }

    /**
     * The bounds are inclusive, so an identical range counts as contained.
     */
    public boolean ContainsRange(DoubleRange range)
    {
        if (range.XLow < this.XLow)
        {
            return false;
        }

        if (range.YLow < this.YLow)
        {
            return false;
        }

        if (range.XHigh > this.XHigh)
        {
            return false;
        }

        if (range.YHigh > this.YHigh)
        {
            return false;
        }

        return true;
    }

    public String description()
    {
        return "(" + String.valueOf(XLow) + "," + String.valueOf(YLow) + ")-(" + String.valueOf(XHigh) + "," + String.valueOf(YHigh) + ")";
    }    
    
    /**
     * Splits on "|" and keeps empty fields: "0|0|10|5" gives X 0..10 and Y 0..5. Fewer than four
     * parts returns null, extra parts are ignored, and an empty or non-numeric part throws
     * NumberFormatException.
     */
    static public DoubleRange ParseRangeString(String rangeString)
    {
        String rangeArray[] = rangeString.split("\\|", -1);

        if (rangeArray.length < 4)
            return null;

        DoubleRange newRange = new DoubleRange(Double.parseDouble(rangeArray[0]), Double.parseDouble(rangeArray[1]), Double.parseDouble(rangeArray[2]), Double.parseDouble(rangeArray[3]));

        return newRange;
    }

    /**
     * The casts truncate toward zero, so -1.5 becomes -1 and 2.9 becomes 2.
     */
    public LongRange toLongRange()
    {
        return new LongRange((long)this.XLow, (long)this.YLow, (long)this.XHigh, (long)this.YHigh);
    }
    /**
     * Returns false without writing when the range is uninitialized. Otherwise it stops at the
     * first write that reports failure.
     */
    public boolean WriteToFile(GTV_Base_File sampleFile) throws IOException
    {
        boolean blnResult = false;

        blnResult = Initialized;

        if(blnResult)
        {
            blnResult = sampleFile.WriteDouble(XLow);
        }

        if(blnResult)
        {
            blnResult = sampleFile.WriteDouble(YLow);
        }

        if(blnResult)
        {
            blnResult = sampleFile.WriteDouble(XHigh);
        }

        if(blnResult)
        {
            blnResult = sampleFile.WriteDouble(YHigh);
        }

        return blnResult;
    }
}
