package gti.software.gtviewer;

import android.graphics.Paint;

import java.io.IOException;

/**
 * Circle32 Element
 */
public class GTV_Circle32_Element extends GTV_Displayable_Element
{
    /**
     * Circle center
     */
    public GTV_ElementLongPoint Center;

    /**
     * Radius
     */
    public long Radius;

    /**
     * Constructor
     */
    public GTV_Circle32_Element()
    {
        Center = new GTV_ElementLongPoint(0, 0);
        Radius = 0;
    }

    public GTV_Circle32_Element(GTV_Base_File AFile) throws GTI_Exception
    {
        ReadElement(AFile, true);
    }

    /**
     * Constructor
     */
    public GTV_Circle32_Element(GTV_File AFile, short AHeaderFlag, char AProperties, char AFilterId) throws GTI_Exception
    {
        ElementHeaderFlag = AHeaderFlag;
        ElementProperties = AProperties;
        ElementFilterId = AFilterId;
        ReadElement(AFile, false);
    }

    /* GTV_Base_File */
    @Override
    public GTV_ElementType GetElementType() { return GTV_ElementType.GTV_Circle32; }

    /**
     * Get the range of this element
     * @param RenderContext The rendering context
     * @return The element range
     */
    @Override
    public DoubleRange GetElementRange(GTV_Rendering_Context RenderContext) {
        double DeltaAngle = GTViewer_Constants.STROKE_ANGLE;
        GTV_ElementLongPoint[] Points = new GTV_ElementLongPoint[74];
        Points = GTV_ElementUtilities.StrokeCircle32(true, this, 0, DeltaAngle, Points);
        DoubleRange Result = new DoubleRange();
        for (int i = 0; i < Points.length; ++i)
            Result.AddPointFromElementUIntPoint(Points[i]);
        return Result;
    }

    /**
     * @return A copy of this element
     */
    @Override
    public GTV_Circle32_Element CopyElement() {
        GTV_Circle32_Element Result = new GTV_Circle32_Element();
        Result.SetLikeElement(this);
        Result.Center = new GTV_ElementLongPoint(this.Center.X, this.Center.Y); Result.Radius = this.Radius;
        return Result;
    }

    @Override
    public void ReadElement(GTV_Base_File AFile, boolean ABaseElement) throws GTI_Exception
    {
        ReadElementHeader(AFile, ABaseElement);
        Center = new GTV_ElementLongPoint(AFile.ReadUInt(), AFile.ReadUInt());
        Radius = AFile.ReadUInt();
        ReadEmbeddedData(AFile, false);
    }

    @Override
    public boolean WriteElementToFile(GTV_Base_File AFile) throws IOException
    {
        boolean Result = false;
        Result = AFile.WriteByte(105); // 'i'
        if (!Result) return false;
        Result = WriteElementHeaderToFile(AFile);
        if (!Result) return false;
        Result = AFile.WriteUInt(Center.X);
        if (!Result) return false;
        Result = AFile.WriteUInt(Center.Y);
        if (!Result) return false;
        Result = AFile.WriteUInt(Radius);
        if (!Result) return false;
        return WriteEmbeddedDataToFile(AFile);
    }
    /* GTV_Base_File */

    /**
     * Compare this element to another
     * @param AnElement The other element
     * @return true if contents are identical, false otherwise
     */
    @Override
    public boolean Compare(GTV_Base_Element AnElement) {
        boolean Result = super.Compare(AnElement);
        if (!Result) return Result;
        GTV_Circle32_Element Element = (GTV_Circle32_Element) AnElement;
        if (Center.X != Element.Center.X) return false;
        if (Center.Y != Element.Center.Y) return false;
        if (Radius != Element.Radius) return false;
        return true; }

    @Override
    public GTV_ElementLongPoint[] GetPointList(GTV_PointListType APointListType, GTV_ElementLongPoint[] APoints, int APointCount, int MaxDeltaLength) {
        if (APointListType == GTV_PointListType.GTV_PointListType_KeyPoints) {
            APoints[0] = Center; return APoints; }
        return GTV_ElementUtilities.StrokeCircle32(true, this, APointCount, GTViewer_Constants.STROKE_ANGLE, new GTV_ElementLongPoint[APointCount + 74]); }

    /**
     * Displays the element on the canvas using a rendering context
     * @param RenderContext A rendering context
     */
    @Override
    public void Render(GTV_Rendering_Context RenderContext)
    {
        RenderContext.CreateAreaPen(this);
        double DeltaAngle = GTViewer_Constants.STROKE_ANGLE;
        GTV_ElementLongPoint[] Points = new GTV_ElementLongPoint[74];
        Points = GTV_ElementUtilities.StrokeCircle32(true, this, 0, DeltaAngle, Points);
        RenderContext.PreparePointList(Points, Points.length);
        if (RenderContext.SegmentedLineInfo.PointBufferCount < 2) return;
        if (RenderContext.IsFilledInContext(this)) RenderContext.DrawFilledShape();
        else { RenderContext.CheckForUdls(this); RenderContext.DrawLineSegments(); }
    }

    @Override
    public boolean IsPointOnElement(DoublePoint APoint, GTV_Rendering_Context ARenderContext, double ATolerance)
    {
        GTViewer_SegmentedLineInfo SegmentedLineInfo = ARenderContext.SegmentedLineInfo;
        double DeltaAngle = GTViewer_Constants.STROKE_ANGLE;
        GTV_ElementLongPoint[] Points = new GTV_ElementLongPoint[74];
        Points = GTV_ElementUtilities.StrokeCircle32(true, this, 0, DeltaAngle, Points);
        ARenderContext.PreparePointList(Points, Points.length);
        if (ARenderContext.SegmentedLineInfo.PointBufferCount < 2)
            return false;
        boolean HasFiller = IsFilled();
        if (ARenderContext.CurrentStyleDefinition != null)
            if (ARenderContext.CurrentStyleDefinition.Fill == 1)
                HasFiller = true;

        if (HasFiller)
        {
            if (GTI_Geometry.IsPointInPolygon(APoint, SegmentedLineInfo.PointBufferX,
                    SegmentedLineInfo.PointBufferY,
                    SegmentedLineInfo.PointBufferCount, 0))
                return true;
        }
        else
            return GTI_Geometry.IsPointOnLinear(APoint, SegmentedLineInfo.PointBufferX,
                    SegmentedLineInfo.PointBufferY,
                    SegmentedLineInfo.PointBufferCount, ATolerance);
        return false;
    }

    /**
     * Saves element specific data in a string for exchange in ASCII format
     * @return The ASCII data
     */
    @Override
    public String ElementSpecificToAscii()
    {
        return Center.X + "|" +
                Center.Y + "|" +
                Radius + "|";
    }

    /**
     * Determines if the input point is inside the element area
     * @param APoint A point in world coordinates
     * @param RenderContext The rendering context
     * @return True if point is inside, false otherwise
     */
    @Override
    public boolean IsPointInElement(DoublePoint APoint, GTV_Rendering_Context RenderContext)
    {
        GTViewer_SegmentedLineInfo SegmentedLineInfo = RenderContext.SegmentedLineInfo;
        double DeltaAngle = GTViewer_Constants.STROKE_ANGLE;
        GTV_ElementLongPoint[] Points = new GTV_ElementLongPoint[74];
        Points = GTV_ElementUtilities.StrokeCircle32(true, this, 0, DeltaAngle, Points);
        RenderContext.PreparePointList(Points, Points.length);
        if (RenderContext.SegmentedLineInfo.PointBufferCount < 2)
            return false;
        return GTI_Geometry.IsPointInPolygon(APoint, SegmentedLineInfo.PointBufferX,
                SegmentedLineInfo.PointBufferY,
                SegmentedLineInfo.PointBufferCount, 0);
    }

    /**
     * Scales the element by a given factor about a point specified in world coordinates
     * @param AOriginX World X coordinate of origin point
     * @param AOriginY World Y Coordinate of origin point
     * @param AFactor Scale factor ant both dimensions
     */
    @Override
    public void ScaleFromOriginXYByFactor(double AOriginX, double AOriginY, double AFactor) {
        double NewX = (((double) Center.X - AOriginX) * AFactor + AOriginX);
        Center.X = (long) NewX;
        double NewY = ((Center.Y - AOriginY) * AFactor + AOriginY);
        Center.Y = (long) NewY;
        NewY = (Radius * AFactor);
        if (NewY < 1) NewY = 1;
        if (NewY > 1.9327352823E09) NewY = 1.9327352823E09;
        Radius = (long)(NewY);
    }

    /**
     * Offsets the element dXdY in world coordinates
     * @param Deltax Delta in world X (Model Space) coordinates
     * @param Deltay Delta in world Y (Model Space) coordinates
     */
    @Override
    public void MoveWithDeltaXY(double Deltax, double Deltay)
    {
        Center.X = (long)(Center.X + Deltax);
        Center.Y = (long)(Center.Y + Deltay);
    }

    /**
     * @param RenderContext The rendering context
     * @return The center of the element in World coordinates
     */
    @Override
    public DoublePoint GetCenterPoint(GTV_Rendering_Context RenderContext)
    {
        return new DoublePoint((double)Center.X, (double)Center.Y);
    }

    /**
     * Determines which handle, if any, lies at the given point
     * @param X World X of the point to be tested
     * @param Y World Y of the point to be tested
     * @param AHandleSize Tolerance in World units for to locate vertices
     * @return The vertex index, or -1 if no vertex is within tolerance of the input point
     */
    @Override
    public int IsVertexAtPointXYWithTolerance(double X, double Y, double AHandleSize) {
        DoubleRange HandleRange = new DoubleRange(X, Y);
        HandleRange.Expand(AHandleSize);

        DoublePoint VertexPoint = new DoublePoint();

        // first check center
        VertexPoint.X = Center.X;
        VertexPoint.Y = Center.Y;

        if (HandleRange.ContainsPoint(VertexPoint))
            return 0;

        // then the radius vertex to the right of the center
        VertexPoint.X = Center.X + Radius;
        VertexPoint.Y = Center.Y;

        if (HandleRange.ContainsPoint(VertexPoint))
            return 1;

        return -1;
    }

    /**
     * Moves a vertex by a delta
     * @param AVertexIndex index of the vertex to be updated
     * @param DeltaX The x offset in world coordinates
     * @param DeltaY The y offset in world coordinates
     */
    @Override
    public boolean UpdateVertexWithDeltaXY(int AVertexIndex, double DeltaX, double DeltaY)
    {
        if (AVertexIndex == 0)
        {
            Center.X = (long) (Center.X + DeltaX);
            Center.Y = (long) (Center.Y + DeltaY);
            return true;
        }

        if (AVertexIndex == 1)
        {
            double OldX = Center.X;
            double OldY = Center.Y;

            double NewX = Center.X + Radius + DeltaX;
            double NewY = Center.Y + DeltaY;

            Radius = (long)GTI_Geometry.DistanceBetweenPoints(OldX, OldY, NewX, NewY);
            return true;
        }

        return false;
    }

    /**
     * Renders the handles of the element using the current render context and the selected vertex will be renders
     * larger to indicate which one is being moved
     * @param RenderContext The rendering context
     * @param ASelectedVertexIndex The vertex to be renders larger; -1 for none
     */
    @Override
    public void RenderHandlesWithSelectedVertex(GTV_Rendering_Context RenderContext, int ASelectedVertexIndex)
    {
        Paint SavedPen;
        Paint.Style SavedBrush;
        SavedPen = RenderContext.mapPaint;
        SavedBrush = RenderContext.mapPaint.getStyle();
        double ScreenX = 0;
        double ScreenY = 0;
        ScreenX = RenderContext.View.ToScreenX(Center.X);
        ScreenY = RenderContext.View.ToScreenY(Center.Y);
        RenderContext.DrawHandleAtXYUsingSizeAndMode((float)ScreenX, (float)ScreenY, ASelectedVertexIndex == 0 ? GTViewer_Constants.SELECTED_HANDLE_SIZE : GTViewer_Constants.HANDLE_SIZE, ASelectedVertexIndex == 0 ? 3 : 0);
        ScreenX = RenderContext.View.ToScreenX(Center.X + Radius);
        ScreenY = RenderContext.View.ToScreenY(Center.Y);
        RenderContext.DrawHandleAtXYUsingSizeAndMode((float)ScreenX, (float)ScreenY, ASelectedVertexIndex == 1 ? GTViewer_Constants.SELECTED_HANDLE_SIZE : GTViewer_Constants.HANDLE_SIZE, ASelectedVertexIndex == 1 ? 3 : 0);
        RenderContext.mapPaint = SavedPen;
        RenderContext.mapPaint.setStyle(SavedBrush);
    }

    /**
     *
     * @return True if vertices can be edited in this type of element
     */
    @Override
    public boolean AllowVertexEdit() { return true; }

    /**
     * @return The number of points to be used to render this element
     */
    @Override
    public int GetMaxPointListCount() { return 73; }
}
