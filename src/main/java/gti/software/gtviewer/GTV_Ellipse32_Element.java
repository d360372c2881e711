/*
 * Represents an ellipse with an integer center, axes stored as floats and a float rotation, read
 * from and written to a binary element stream. Bounds, drawing, hit tests and non-key point lists
 * all work on a closed polyline made by GTV_ElementUtilities.StrokeEllipse32 at
 * GTViewer_Constants.STROKE_ANGLE, not on the exact curve. Drawing and hit tests pass that
 * polyline to the rendering context's PreparePointList and then read SegmentedLineInfo's buffers,
 * so that call must come first.
 */
package gti.software.gtviewer;

import java.io.IOException;

public class GTV_Ellipse32_Element extends  GTV_Displayable_Element {

    public GTV_ElementLongPoint Center = new GTV_ElementLongPoint(0L, 0L); //Center of the Ellipse
    public float Rotation = 0;                //Rotation in radians. 0 is flat, horizontal.
    public float PrimaryAxis = 0;             //X Axis of the ellipse
    public float SecondaryAxis = 0;           //Y Axis of the ellipse

    public GTV_Ellipse32_Element() {
        Center = new GTV_ElementLongPoint(0L, 0L);
        Rotation = 0;
        PrimaryAxis = 0;
        SecondaryAxis = 0;
    }

    public GTV_Ellipse32_Element(GTV_Base_File pFile) throws GTI_Exception {
        ReadElement(pFile, true);
    }

    /**
     * The header values arrive as arguments and are stored before reading, so ReadElement is told
     * not to read a header and goes on with the body fields.
     */
    public GTV_Ellipse32_Element(GTV_File pFile, short elementHeaderFlag, char elementProperties, char elementFilterId) throws GTI_Exception {
        this.ElementHeaderFlag = elementHeaderFlag;
        this.ElementProperties = elementProperties;
        this.ElementFilterId = elementFilterId;

        ReadElement(pFile,false);
    }

    @Override
    public GTV_ElementType GetElementType() { return GTV_ElementType.GTV_Ellipse32; }

    @Override
    public DoubleRange GetElementRange(GTV_Rendering_Context pContext) {
        // 72 steps at the STROKE_ANGLE degree stroke used below, plus 2, gives the 74 points
        // StrokeEllipse32 returns.
        int nNumberOfPoints = 72;
        // The buffer must hold at least 2 + (int)(360 / STROKE_ANGLE) points, the count
        // StrokeEllipse32 writes, or that call throws ArrayIndexOutOfBoundsException.
        int nNumberOfPointsReal = nNumberOfPoints + 2;

        GTV_ElementLongPoint[] pPointList = GTV_ElementUtilities.StrokeEllipse32(this,
                0, GTViewer_Constants.STROKE_ANGLE, new GTV_ElementLongPoint[nNumberOfPointsReal]);

        DoubleRange nElementRange = new DoubleRange();

        // The range is the bounding box of the stroked vertices, which lie on the curve but are
        // truncated to ints, so it can sit slightly inside the true ellipse where the curve bulges
        // between vertices.
        for (int i = 0; i < pPointList.length; ++i )
            nElementRange.AddPointFromElementUIntPoint(pPointList[i]);

        return nElementRange;
    }

    @Override
    public GTV_Ellipse32_Element CopyElement() {
        //Use SetLikeElement to set common element data
        GTV_Ellipse32_Element pEllipse32Element = new GTV_Ellipse32_Element();
        pEllipse32Element.SetLikeElement(this);

        // Set this Element's specific data members
        pEllipse32Element.Center = new GTV_ElementLongPoint(this.Center.X, this.Center.Y);
        pEllipse32Element.PrimaryAxis = this.PrimaryAxis;
        pEllipse32Element.SecondaryAxis = this.SecondaryAxis;
        pEllipse32Element.Rotation = this.Rotation;

        return pEllipse32Element;
    }

    @Override
    public void ReadElement(GTV_Base_File pFile, boolean bReadHeader)
            throws GTI_Exception {
        ReadElementHeader(pFile, bReadHeader);

        // Field order must match WriteElementToFile: center X, center Y, primary axis and
        // secondary axis as unsigned ints, then rotation as a float, then embedded data.
        this.Center = new GTV_ElementLongPoint(pFile.ReadUInt(), pFile.ReadUInt());
        this.PrimaryAxis = (float)pFile.ReadUInt();
        this.SecondaryAxis = (float)pFile.ReadUInt();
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
        bOK = pFile.WriteByte(106); //element type code
        bOK = bOK && WriteElementHeaderToFile(pFile);

        bOK = bOK && pFile.WriteUInt((int)this.Center.X);
        bOK = bOK && pFile.WriteUInt((int)this.Center.Y);
        // The axes are floats but are written as ints, so any fraction is dropped, e.g. 10.7 is
        // written as 10.
        bOK = bOK && pFile.WriteUInt((int)this.PrimaryAxis);
        bOK = bOK && pFile.WriteUInt((int)this.SecondaryAxis);
        bOK = bOK && pFile.WriteFloat(this.Rotation);

        // write embedded data to file
        bOK = bOK && WriteEmbeddedDataToFile(pFile);
        return bOK;
    }
    
    @Override
    public boolean Compare(GTV_Base_Element pElement) {
        if(!super.Compare(pElement))
            return false;   // Failed Comparison on the basic types

        // The cast throws ClassCastException if super.Compare accepts an element of another class.
        GTV_Ellipse32_Element pEllipse32 = (GTV_Ellipse32_Element)pElement;

        // Center and axes must match exactly; only the float rotation is allowed a tolerance.
        if (this.Center.X != pEllipse32.Center.X || this.Center.Y != pEllipse32.Center.Y)
            return false;   // Failed Comparison on Center

        if (this.PrimaryAxis != pEllipse32.PrimaryAxis)
            return false;   // Failed Comparison on Primary Axis

        if (this.SecondaryAxis != pEllipse32.SecondaryAxis)
            return false;   // Failed Comparison on Secondary Axis

        //Compare this element's geo type specific data
        if (!CompareValuesWithTolerance(this.Rotation, pEllipse32.Rotation))
            return false;   // Failed Comparison on Rotation

        return true;
    }

    @Override
    public GTV_ElementLongPoint[] GetPointList(GTV_PointListType enPointListType, GTV_ElementLongPoint[] pAllocatedArray, int nOffset, int nNumberOfPoints) {
        if (enPointListType == GTV_PointListType.GTV_PointListType_KeyPoints) {
            // The only key point is the center, put in slot 0 of the caller's array; it is this
            // element's own Center object, not a copy.
            pAllocatedArray[0] = this.Center;
            return pAllocatedArray;
        }
        // The scratch array is sized nOffset + 74 because StrokeEllipse32 writes from index
        // nOffset; the returned array is new and holds only the stroked points, starting at index
        // 0.
        return GTV_ElementUtilities.StrokeEllipse32(this, nOffset, GTViewer_Constants.STROKE_ANGLE, new GTV_ElementLongPoint[nOffset + 74]);
    }

    @Override
    public void Render(GTV_Rendering_Context pRenderingContext) {

        pRenderingContext.CreateAreaPen(this);

        GTV_ElementLongPoint[] pPointList = GTV_ElementUtilities.StrokeEllipse32(
                this, 0, GTViewer_Constants.STROKE_ANGLE, new GTV_ElementLongPoint[74]);
        pRenderingContext.PreparePointList(pPointList, pPointList.length);

        // With fewer than two prepared points there is no segment to draw, so rendering stops.
        if  (pRenderingContext.SegmentedLineInfo.PointBufferCount < 2)
            return;

        if (pRenderingContext.IsFilledInContext(this)) {
            pRenderingContext.DrawFilledShape();
        } else {
            // CheckForUdls runs only on the outline path; filled shapes go straight to
            // DrawFilledShape.
            pRenderingContext.CheckForUdls(this);
            pRenderingContext.DrawLineSegments();
        }
    }

    @Override
    public boolean IsPointOnElement(DoublePoint pWorldPoint, GTV_Rendering_Context pContext, double dfTolerance) {
        GTViewer_SegmentedLineInfo pPointListInfo = pContext.SegmentedLineInfo;

        GTV_ElementLongPoint[] pPointList = GTV_ElementUtilities.StrokeEllipse32(this, 0, GTViewer_Constants.STROKE_ANGLE, new GTV_ElementLongPoint[74]);
        pContext.PreparePointList(pPointList, pPointList.length);

        if (pContext.SegmentedLineInfo.PointBufferCount < 2)
            return false;

        boolean bIsFilled = IsFilled();
        // The ellipse counts as filled if the current style's Fill is 1 or the element itself is
        // filled; then a point anywhere inside hits, otherwise only a point within dfTolerance of
        // the outline.
        if ((pContext.CurrentStyleDefinition != null && pContext.CurrentStyleDefinition.Fill == 1) || bIsFilled) {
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

        GTV_ElementLongPoint[] pPointList = GTV_ElementUtilities.StrokeEllipse32(this, 0, GTViewer_Constants.STROKE_ANGLE, new GTV_ElementLongPoint[74]);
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
