/*
 * Represents an arc given by a center point, two axis lengths, a rotation and start/sweep angles,
 * with the center and axes stored in the file as unsigned 32-bit integers. ReadElement loads the
 * body in a fixed order after the common header. WriteElementToFile writes it back in that order,
 * behind type byte 104. Drawing and hit testing both stroke the arc through
 * GTV_ElementUtilities.StrokeArc32 into a 73-slot array, then pass the points through the
 * rendering context's shared segmented-line buffer.
 */
package gti.software.gtviewer;

public class GTV_Arc32_Element extends GTV_Displayable_Element 
{             
    /**
     * Center coordinates come from ReadUInt, so values loaded from a file lie in 0..4294967295.
     */
    public GTV_ElementLongPoint  Center = new GTV_ElementLongPoint(0,0);
    public float                 Rotation = (float)0.0;
    public float                 StartAngle = (float)0.0;
    public float                 SweepAngle = (float)0.0;
    /**
     * Axes are read as unsigned integers but held as float, and a float holds whole numbers
     * exactly only up to 16,777,216, so larger file values round.
     */
    public float                 PrimaryAxis = (float)0.0;
    public float                 SecondaryAxis = (float)0.0;
    
    public GTV_Arc32_Element()
    {
    }
    
    public GTV_Arc32_Element(GTV_Base_File fp) throws GTI_Exception
    {
        this.ReadElement(fp, true);
    }    
    
    /**
     * For callers that have already read the header flag, properties and filter id; these are
     * stored first, then the body is read with ReadHeaderFlag false.
     */
    public GTV_Arc32_Element(GTV_Base_File fp, short Flag, char Properties, char FilterId) throws GTI_Exception
    { 
        ElementHeaderFlag = Flag;
        ElementProperties = Properties;
        ElementFilterId = FilterId;  
        this.ReadElement(fp, false);   
    }

    public GTV_Base_Element.GTV_ElementType GetElementType()
    {
        return GTV_Base_Element.GTV_ElementType.GTV_Arc32;
    }
    
    public DoubleRange GetElementRange(GTV_Rendering_Context RenderingContext)
    {
        GTV_ElementUtilities.StrokeArc32(this, new GTV_ElementLongPoint[73], 0, GTViewer_Constants.STROKE_ANGLE);

        return new DoubleRange();
    }
    
    public GTV_Arc32_Element CopyElement()
    {
        GTV_Arc32_Element NewElement = new GTV_Arc32_Element();
        NewElement.SetLikeElement(this);
        // Coordinates are copied into the new element's own Center point, so the copy and the
        // original share no mutable point.
        NewElement.Center.X = this.Center.X;
        NewElement.Center.Y = this.Center.Y;
        NewElement.PrimaryAxis = this.PrimaryAxis;
        NewElement.SecondaryAxis = this.SecondaryAxis;
        NewElement.StartAngle = this.StartAngle;
        NewElement.SweepAngle = this.SweepAngle;
        NewElement.Rotation = this.Rotation;

        return NewElement;
    }

    public void ReadElement(GTV_Base_File fp, boolean ReadHeaderFlag) throws GTI_Exception
    {        
        this.ReadElementHeader(fp, ReadHeaderFlag);
        

        // Body order after the header: center X, center Y, primary axis, secondary axis (unsigned
        // 32-bit each), then start angle, sweep angle and rotation as floats, then embedded data.
        this.Center.X = fp.ReadUInt();
        this.Center.Y = fp.ReadUInt();
        this.PrimaryAxis = (float)(fp.ReadUInt());
        this.SecondaryAxis = (float)(fp.ReadUInt());
        this.StartAngle = fp.ReadFloat();
        this.SweepAngle = fp.ReadFloat();
        this.Rotation = fp.ReadFloat();

        this.ReadEmbeddedData(fp,false);
    }
    
    public boolean WriteElementToFile(GTV_Base_File fp) throws java.io.IOException
    {
        // ReadElement does not consume this type byte, so whoever picks this class to read an
        // element must have read it already.
        if(!fp.WriteByte(104)) return false;

        if(!this.WriteElementHeaderToFile(fp)) return false;

        if(!fp.WriteUInt(this.Center.X)) return false;
        if(!fp.WriteUInt(this.Center.Y)) return false;
        // Casting the float axes to long drops any fraction, e.g. 12.75 is written as 12.
        if(!fp.WriteUInt((long)this.PrimaryAxis)) return false;
        if(!fp.WriteUInt((long)this.SecondaryAxis)) return false;
        if(!fp.WriteFloat(this.StartAngle)) return false;
        if(!fp.WriteFloat(this.SweepAngle)) return false;
        if(!fp.WriteFloat(this.Rotation)) return false;
        if(!this.WriteEmbeddedDataToFile(fp)) return false;

        return true;
    }
    
    public boolean Compare(GTV_Base_Element ElementKA)
    {
        if(!super.Compare(ElementKA)) return false;
        // The cast assumes ElementKA is an Arc32 element and runs only after super.Compare has
        // passed.
        GTV_Arc32_Element Ele = (GTV_Arc32_Element) ElementKA;

        // Center and axes must match exactly; only the three angles go through the tolerance
        // comparison.
        if(this.Center.X !=Ele.Center.X) return false;
        if(this.Center.Y !=Ele.Center.Y) return false;
        if(this.PrimaryAxis != Ele.PrimaryAxis) return false;
        if(this.SecondaryAxis != Ele.SecondaryAxis) return false;

        if(!CompareValuesWithTolerance(this.StartAngle, Ele.StartAngle)) return false;
        if(!CompareValuesWithTolerance(this.SweepAngle, Ele.SweepAngle)) return false;
        if(!CompareValuesWithTolerance(this.Rotation, Ele.Rotation)) return false;

        return true;
    }

    public GTV_ElementLongPoint[] GetPointList(GTV_Base_Element.GTV_PointListType PointListType, GTV_ElementLongPoint[] PointList, int PointListSize)
    {
        if(PointListType ==  GTV_Base_Element.GTV_PointListType.GTV_PointListType_KeyPoints)
        {
            // Key points are only the center: slot 0 receives this element's own Center object,
            // not a copy, and the caller's array is returned.
            PointList[0] = this.Center;
            return PointList;
        }

        // A fresh array of PointListSize + 73 slots is built, and PointListSize is passed as the
        // start index; e.g. PointListSize 10 gives an 83-slot array whose stroke part starts at
        // index 10.
        return GTV_ElementUtilities.StrokeArc32(this, new GTV_ElementLongPoint[PointListSize + 73], PointListSize, GTViewer_Constants.STROKE_ANGLE);
    }
    
    public void Render(GTV_Rendering_Context RenderingContext)
    {
    	// Pen and line-style setup come before PreparePointList and DrawLineSegments, which draw
    	// from the context's SegmentedLineInfo buffer.
    	RenderingContext.CreatePen(this);
    	RenderingContext.CheckForUdls(this);

    	GTV_ElementLongPoint PointList[] = GTV_ElementUtilities.StrokeArc32(this, new GTV_ElementLongPoint[73], 0, GTViewer_Constants.STROKE_ANGLE);

    	RenderingContext.PreparePointList(PointList, PointList.length);

    	// Fewer than two prepared points cannot form a segment, so nothing is drawn.
    	if(RenderingContext.SegmentedLineInfo.PointBufferCount<2) return;

    	RenderingContext.DrawLineSegments();
    }
    
    public boolean IsPointOnElement(DoublePoint PointLocErrUnits, GTV_Rendering_Context RenderingContext, double PixelFuzzFactor)
    {
        GTViewer_SegmentedLineInfo SegmentedLineInfo;
        // The count checked and the X/Y buffers tested below are read from this object after
        // PreparePointList has run.
        SegmentedLineInfo = RenderingContext.SegmentedLineInfo;

        GTV_ElementLongPoint[] PointList = GTV_ElementUtilities.StrokeArc32(this, new GTV_ElementLongPoint[73], 0, GTViewer_Constants.STROKE_ANGLE);
        RenderingContext.PreparePointList(PointList, PointList.length);
        if(RenderingContext.SegmentedLineInfo.PointBufferCount < 2) return false;

        return GTI_Geometry.IsPointOnLinear(PointLocErrUnits, SegmentedLineInfo.PointBufferX, SegmentedLineInfo.PointBufferY, SegmentedLineInfo.PointBufferCount, PixelFuzzFactor);
    }
    
    public String ElementSpecificToAscii()
    {
    	String display;
    	String space;
    	space = "|";

    	// Fields appear in a different order from the file layout, each followed by '|', e.g.
    	// center (10,20) with everything else zero gives "10|20|0.0|0.0|0.0|0.0|0.0|".
    	display = this.Center.X + space;
    	display += this.Center.Y + space;
    	display += this.Rotation + space;
    	display += this.StartAngle + space;
    	display +=  this.SweepAngle + space;
    	display += this.PrimaryAxis + space;
    	display += this.SecondaryAxis + space;
    
    	return display;
    }

    public int GetMaxPointListCount()
    {
        // Matches the 73-slot arrays handed to StrokeArc32 above.
        return 73;
    }
}
