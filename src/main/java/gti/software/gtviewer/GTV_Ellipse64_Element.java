/*
 * Represents an ellipse with a double-precision center and axes and a float rotation, read from
 * and written to a binary element stream. Bounds, drawing, hit tests and non-key point lists all
 * use a closed polyline made by GTV_ElementUtilities.StrokeEllipse64 at
 * GTViewer_Constants.STROKE_ANGLE, whose vertices are truncated to integer points. Drawing and hit
 * tests hand that polyline to the rendering context's PreparePointList and then read
 * SegmentedLineInfo's buffers, so that call must come first. Comparison applies a tolerance to
 * every geometric field.
 */
package gti.software.gtviewer;

import java.io.IOException;

public class GTV_Ellipse64_Element extends  GTV_Displayable_Element {

    /**
     * ReadElement overwrites this object's X and Y in place, so this initializer must create it
     * before any constructor body runs.
     */
    public GTV_ElementDoublePoint Center = new GTV_ElementDoublePoint(0.0, 0.0);   //Center of the Ellipse
    public float Rotation = 0.0F;            //Rotation in radians. 0 is flat, horizontal.
    public double PrimaryAxis = 0.0;         //X Axis of the ellipse
    public double SecondaryAxis = 0.0;       //Y Axis of the ellipse

    public GTV_Ellipse64_Element() {
        Center = new GTV_ElementDoublePoint(0, 0);
        Rotation = 0;
        PrimaryAxis = 0;
        SecondaryAxis = 0;
    }

    public GTV_Ellipse64_Element(GTV_Base_File pFile) throws GTI_Exception {
        ReadElement(pFile, true);
    }

    /**
     * The header values arrive as arguments and are stored before reading, so ReadElement is told
     * not to read a header and goes on with the body fields.
     */
    public GTV_Ellipse64_Element(GTV_File pFile, short elementHeaderFlag, char elementProperties, char elementFilterId) throws GTI_Exception {
        this.ElementHeaderFlag = elementHeaderFlag;
        this.ElementProperties = elementProperties;
        this.ElementFilterId = elementFilterId;

        ReadElement(pFile,false);
    }

    @Override
    public GTV_ElementType GetElementType() { return GTV_ElementType.GTV_Ellipse64; }

    @Override
    public DoubleRange GetElementRange(GTV_Rendering_Context pContext) {

        int nNumberOfPoints = 72 ;
        // 72 + 2 = 74 slots, the count StrokeEllipse64 produces at a STROKE_ANGLE degree stroke.
        int nNumberOfPointsReal = nNumberOfPoints + 2;

        GTV_ElementLongPoint[] pPointList =
                GTV_ElementUtilities.StrokeEllipse64(this, 0, GTViewer_Constants.STROKE_ANGLE,
                new GTV_ElementLongPoint[nNumberOfPointsReal]);

        DoubleRange nElementRange = new DoubleRange();

        // The stroke casts each vertex to int, truncating toward zero, so the range loses
        // fractions of the double geometry, e.g. a vertex at x = 3.9 counts as 3.
        for (int i = 0; i < pPointList.length; ++i)
            nElementRange.AddPointFromElementUIntPoint(pPointList[i]);

        return nElementRange;
    }

    @Override
    public GTV_Ellipse64_Element CopyElement() {
        //Use SetLikeElement to set common element data
        GTV_Ellipse64_Element pEllipse64Element = new GTV_Ellipse64_Element();
        pEllipse64Element.SetLikeElement(this);

        // Set this Element's specific data members
        pEllipse64Element.Center = new GTV_ElementDoublePoint(this.Center.X, this.Center.Y);
        pEllipse64Element.PrimaryAxis = this.PrimaryAxis;
        pEllipse64Element.SecondaryAxis = this.SecondaryAxis;
        pEllipse64Element.Rotation = this.Rotation;

        return pEllipse64Element;
    }

    @Override
    public void ReadElement(GTV_Base_File pFile, boolean bReadHeader)
            throws GTI_Exception {

        ReadElementHeader(pFile, bReadHeader);

        // Order must match WriteElementToFile: center X, center Y, primary and secondary axes as
        // doubles, then rotation as a float, then embedded data; the center is changed in place
        // rather than replaced.
        this.Center.X = pFile.ReadDouble();
        this.Center.Y = pFile.ReadDouble();
        this.PrimaryAxis = pFile.ReadDouble();
        this.SecondaryAxis = pFile.ReadDouble();
        this.Rotation = pFile.ReadFloat();

        //read embedded data
        ReadEmbeddedData(pFile, false);

    }

    @Override
    public boolean WriteElementToFile(GTV_Base_File pFile)
            throws IOException {

        boolean bOK = true;
        // The type code result replaces the initial true; each later && short-circuits, so after
        // the first failed write nothing more is written and false is returned.
        bOK = pFile.WriteByte(206); //element type code
        bOK = bOK && WriteElementHeaderToFile(pFile);

        bOK = bOK && pFile.WriteDouble(this.Center.X);
        bOK = bOK && pFile.WriteDouble(this.Center.Y);
        bOK = bOK && pFile.WriteDouble(this.PrimaryAxis);
        bOK = bOK && pFile.WriteDouble(this.SecondaryAxis);
        bOK = bOK && pFile.WriteFloat(this.Rotation);

        // write embedded data to file
        bOK = bOK && WriteEmbeddedDataToFile(pFile);
        return bOK;
    }

    @Override
    public boolean Compare(GTV_Base_Element pElement) {

        if(!super.Compare(pElement))
            return false;   // Failed Comparison on the basic types

        GTV_Ellipse64_Element pEllipse64 = (GTV_Ellipse64_Element)pElement;

        // Unlike the 32-bit ellipse, the center and axes are compared with a tolerance, not
        // exactly.
        if (!CompareValuesWithTolerance(this.Center.X, pEllipse64.Center.X))
            return false;   // Failed Comparison on Center

        if (!CompareValuesWithTolerance(this.Center.Y, pEllipse64.Center.Y))
            return false;   // Failed Comparison on Center

        if (!CompareValuesWithTolerance(this.PrimaryAxis, pEllipse64.PrimaryAxis))
            return false;   // Failed Comparison on Primary Axis

        if (!CompareValuesWithTolerance(this.SecondaryAxis, pEllipse64.SecondaryAxis))
            return false;   // Failed Comparison on Secondary Axis

        //Compare this element's geo type specific data
        if (!CompareValuesWithTolerance(this.Rotation, pEllipse64.Rotation))
            return false;   // Failed Comparison on Rotation

        return true;
    }

    @Override
    public GTV_ElementLongPoint[] GetPointList(GTV_PointListType enPointListType, GTV_ElementLongPoint[] pAllocatedArray, int nOffset, int nNumberOfPoints) {
        if (enPointListType == GTV_PointListType.GTV_PointListType_KeyPoints) {
            // The key point is a new integer point cast from the double center, truncating toward
            // zero, e.g. (12.9, -3.7) becomes (12, -3).
            pAllocatedArray[0] = new GTV_ElementLongPoint((long) Center.X, (long) Center.Y);
            return pAllocatedArray;
        }
        // The scratch array is sized nOffset + 74 because StrokeEllipse64 writes from index
        // nOffset; the returned array is new and holds only the stroked points, starting at index
        // 0.
        return GTV_ElementUtilities.StrokeEllipse64(this, nOffset, GTViewer_Constants.STROKE_ANGLE, new GTV_ElementLongPoint[nOffset + 74]);
    }

    @Override
    public void Render(GTV_Rendering_Context pRenderingContext) {
        pRenderingContext.CreateAreaPen(this);

        GTV_ElementLongPoint[] pPointList =
                GTV_ElementUtilities.StrokeEllipse64(this, 0, GTViewer_Constants.STROKE_ANGLE, new GTV_ElementLongPoint[74]);
        pRenderingContext.PreparePointList(pPointList, pPointList.length);

        // With fewer than two prepared points there is no segment to draw, so rendering stops.
        if (pRenderingContext.SegmentedLineInfo.PointBufferCount < 2)
            return;

        boolean bIsFilled = IsFilled();
        // Any style Fill value other than -1, or the element's own fill flag, draws a filled
        // shape; hit testing in IsPointOnElement decides fill through IsFilledInContext.
        if ((pRenderingContext.CurrentStyleDefinition != null && (pRenderingContext.CurrentStyleDefinition.Fill != -1)) || bIsFilled) {
            pRenderingContext.DrawFilledShape();
        } else {
            // CheckForUdls runs only on the outline path, before the segments are drawn.
            pRenderingContext.CheckForUdls(this);
            pRenderingContext.DrawLineSegments();
        }
    }

    @Override
    public boolean IsPointOnElement(DoublePoint pWorldPoint, GTV_Rendering_Context pContext, double dfTolerance) {
        GTViewer_SegmentedLineInfo pPointListInfo = pContext.SegmentedLineInfo;

        GTV_ElementLongPoint[] pPointList = GTV_ElementUtilities.StrokeEllipse64(this, 0, GTViewer_Constants.STROKE_ANGLE, new GTV_ElementLongPoint[74]);
        pContext.PreparePointList(pPointList, pPointList.length);

        if (pContext.SegmentedLineInfo.PointBufferCount < 2)
            return false;

        // A filled ellipse is hit anywhere inside its polygon; an unfilled one is hit only within
        // dfTolerance of the outline.
        if (pContext.IsFilledInContext(this)) {
            return GTI_Geometry.IsPointInPolygon(pWorldPoint, pPointListInfo.PointBufferX,
                    pPointListInfo.PointBufferY, pPointListInfo.PointBufferCount, 0);
        } else {
            return GTI_Geometry.IsPointOnLinear(pWorldPoint, pPointListInfo.PointBufferX,
                    pPointListInfo.PointBufferY, pPointListInfo.PointBufferCount, dfTolerance);
        }
    }

    @Override
    public String ElementSpecificToAscii() {
        // Fields are pipe-terminated in the order center X, center Y, rotation, primary axis,
        // secondary axis, which puts rotation before the axes, unlike the binary layout.
        return "" + this.Center.X + "|" + this.Center.Y + "|" + this.Rotation + "|" + this.PrimaryAxis + "|" + this.SecondaryAxis + "|";
    }

    @Override
    public boolean IsPointInElement(DoublePoint pWorldPoint, GTV_Rendering_Context pContext) {
        GTViewer_SegmentedLineInfo pPointListInfo = pContext.SegmentedLineInfo;

        GTV_ElementLongPoint[] pPointList = GTV_ElementUtilities.StrokeEllipse64(this, 0, GTViewer_Constants.STROKE_ANGLE, new GTV_ElementLongPoint[74]);
        pContext.PreparePointList(pPointList, pPointList.length);

        if (pContext.SegmentedLineInfo.PointBufferCount < 2)
            return false;

        // Containment is tested whatever the fill state, treating the stroked outline as a
        // polygon.
        return GTI_Geometry.IsPointInPolygon(pWorldPoint, pPointListInfo.PointBufferX,
                    pPointListInfo.PointBufferY, pPointListInfo.PointBufferCount, 0);
    }

    @Override
    public int GetMaxPointListCount() {
        final int nNumberOfPoints = 70;
        // Returns a fixed 70 + 3 = 73, whatever the ellipse's size or rotation.
        return nNumberOfPoints + 3 ;
    }
}
