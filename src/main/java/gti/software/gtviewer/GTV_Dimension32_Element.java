/*
 * Holds a two-point dimension element. It reads and writes its binary record, copies and compares
 * itself, and exports an ASCII line. It draws the measured line with arrowheads or cross ticks,
 * plus a text label at the midpoint. Render and IsPointOnText place the label the same way: both
 * run PreparePointList on the shared rendering context and require exactly two buffered points.
 * Both then compute the line angle and midpoint and build a temporary GTV_Text32_Element whose
 * rectangle is measured through the context. Render draws through the context's canvas and paint,
 * changing paint style and color as it goes; IsPointOnText hands the hit test to the temporary
 * text element.
 */
package gti.software.gtviewer;

import android.graphics.Paint;
import android.graphics.Path;

import java.io.IOException;

/**
 * The fields beyond the linear element's points are serialized in a fixed order, and ReadElement
 * and WriteElementToFile must keep that order in step.
 */
public class GTV_Dimension32_Element extends GTV_Linear_Element
{
    /**
     * Looked up in the file's font table when drawing. If it is missing, font 0 is used; if that
     * is missing too, nothing past the main line is drawn.
     */
    public short FontId;
    /**
     * Copied into the label's text element, and scaled and clamped by ScaleFromOriginXYWithFactor.
     */
    public long LengthMult;
    /**
     * Sets both the label height and the arrow size: the arrow length is three quarters of the
     * text height derived from this value.
     */
    public long HeightMult;
    public String Text;
    /**
     * 0 turns the label along the line, 1 keeps it unrotated behind a background box, and 2 and 3
     * shift it off the midpoint. With DimType 1 this value also chooses which ends get arrows.
     */
    public short OrientationMode;
    /**
     * Read together with DimType in Render. For DimType 0, values 2 to 5 pick a single tail end
     * and then fold to 0 or 1. Style 0 draws the line; style 1 omits it and turns the barbs
     * outward.
     */
    public short DimStyle;
    /**
     * 0 draws open arrowheads and 1 filled ones; any other value draws the line and label but no
     * tail shapes.
     */
    public short DimType;
    /**
     * Only read, written, copied and compared; no drawing code reads it.
     */
    public short Holder3;

    /**
     * The five flag words are stored, copied and compared, but no drawing code here reads them.
     */
    public long flags2;
    public long flags3;
    public long flags4;
    public long flags5;
    public long flags6;

    /**
     * Creates an empty element for CopyElement to fill; the point list is not set here.
     */
    public GTV_Dimension32_Element()
    {
        FontId = 0;
        LengthMult = 0;
        HeightMult = 0;
        Text = "";

        OrientationMode = 0;

        DimType = 0;
        DimStyle = 0;

        Holder3 = 0;

        flags2 = 0;
        flags3 = 0;
        flags4 = 0;
        flags5 = 0;
        flags6 = 0;
    }

    /**
     * Reads a full record from the stream, header included.
     */
    public GTV_Dimension32_Element(GTV_Base_File readFile) throws GTI_Exception
    {
        ReadElement(readFile, true);
    }

    /**
     * For callers that have already consumed the header: its three values are stored first, then
     * ReadElement skips the header read.
     */
    public GTV_Dimension32_Element(GTV_File readFile, short headerFlags, char properties, char filterId) throws GTI_Exception
    {
        this.ElementHeaderFlag = headerFlags;
        this.ElementProperties = properties;
        this.ElementFilterId = filterId;

        ReadElement(readFile, false);
    }

    public GTV_ElementType GetElementType()
    {
        return GTV_ElementType.GTV_Dimension32;
    }

    /**
     * Builds a new element field by field. The point count passed is the array length rather than
     * pointCount. The Text string is shared between the two elements, which is harmless because
     * Java strings are immutable.
     */
    public GTV_Dimension32_Element CopyElement()
    {
        GTV_Dimension32_Element newElement = new GTV_Dimension32_Element();

        newElement.SetLikeElement(this);
        newElement.InitializePointListWithPointList(this.pointList, this.pointList.length);
        newElement.FontId = this.FontId;
        newElement.LengthMult = this.LengthMult;
        newElement.HeightMult = this.HeightMult;
        newElement.Text = this.Text;

        newElement.DimType = this.DimType;
        newElement.DimStyle = this.DimStyle;

        newElement.OrientationMode = this.OrientationMode;

        newElement.Holder3 = this.Holder3;

        newElement.flags2 = this.flags2;
        newElement.flags3 = this.flags3;
        newElement.flags4 = this.flags4;
        newElement.flags5 = this.flags5;
        newElement.flags6 = this.flags6;

        return newElement;
    }

    /**
     * Field order: header; text length as an unsigned short; linear-element data; font byte;
     * length and height multipliers as unsigned ints; four single bytes; five unsigned-int flag
     * words; the text; then embedded data. The length comes before the points but the characters
     * come after the fixed fields, so the length is held in a local until then.
     */
    public void ReadElement(GTV_Base_File readFile, boolean readHeader) throws GTI_Exception
    {
        ReadElementHeader(readFile, readHeader);

        int textLength = 0;

        textLength = readFile.ReadUShort();

        ReadLinearElement(readFile, 2);

        FontId = (short)readFile.ReadByte();
        LengthMult = readFile.ReadUInt();
        HeightMult = readFile.ReadUInt();

        OrientationMode = (short)readFile.ReadByte();

        DimType = (short)readFile.ReadByte();
        DimStyle = (short)readFile.ReadByte();

        Holder3 = (short)readFile.ReadByte();

        flags2 = readFile.ReadUInt();
        flags3 = readFile.ReadUInt();
        flags4 = readFile.ReadUInt();
        flags5 = readFile.ReadUInt();
        flags6 = readFile.ReadUInt();

        Text = readFile.ReadString(textLength, false);

        ReadEmbeddedData(readFile, false);
    }

    /**
     * Writes the same layout ReadElement reads, preceded by the record byte 112. Each step returns
     * false on the first failed write, so a failure can leave a partly written record behind.
     */
    public boolean WriteElementToFile(GTV_Base_File writeFile) throws IOException
    {
        // The count is Text.length() in chars, and the same count is passed to WriteString, so an
        // empty Text writes a zero length and no characters.
        int lengthString = Text.length();

        if (writeFile.WriteByte(112) == false) {
            return false;
        }

        if (WriteElementHeaderToFile(writeFile) == false) {
            return false;
        }

        if (writeFile.WriteUShort(lengthString) == false) {
            return false;
        }

        if (WriteLinearElement(writeFile, 2) == false) {
            return false;
        }

        if (writeFile.WriteByte((int)FontId) == false) {
            return false;
        }

        if (writeFile.WriteUInt(LengthMult) == false) {
            return false;
        }

        if (writeFile.WriteUInt(HeightMult) == false) {
            return false;
        }

        if (writeFile.WriteByte((int)OrientationMode) == false) {
            return false;
        }

        if (writeFile.WriteByte((int)DimType) == false) {
            return false;
        }

        if (writeFile.WriteByte((int)DimStyle) == false) {
            return false;
        }

        if (writeFile.WriteByte((int)Holder3) == false) {
            return false;
        }

        if (writeFile.WriteUInt(flags2) == false) {
            return false;
        }

        if (writeFile.WriteUInt(flags3) == false) {
            return false;
        }

        if (writeFile.WriteUInt(flags4) == false) {
            return false;
        }

        if (writeFile.WriteUInt(flags5) == false) {
            return false;
        }

        if (writeFile.WriteUInt(flags6) == false) {
            return false;
        }

        if (writeFile.WriteString(Text, lengthString) == false) {
            return false;
        }

        return WriteEmbeddedDataToFile(writeFile);
    }

    /**
     * Adds this type's fields to the base comparison. The cast throws ClassCastException if the
     * argument is another element type and super.Compare has not already returned false.
     */
    public boolean Compare(GTV_Base_Element compareElement)
    {
        if (super.Compare(compareElement) == false) {
            return false;
        }

        GTV_Dimension32_Element dim32Element = (GTV_Dimension32_Element)compareElement;

        if (Text.equals(dim32Element.Text) == false) {
            return false;
        }

        if (FontId != dim32Element.FontId) {
            return false;
        }

        if (LengthMult != dim32Element.LengthMult) {
            return false;
        }

        if (HeightMult != dim32Element.HeightMult) {
            return false;
        }

        if (OrientationMode != dim32Element.OrientationMode) {
            return false;
        }

        if (DimType != dim32Element.DimType) {
            return false;
        }

        if (DimStyle != dim32Element.DimStyle) {
            return false;
        }

        if (Holder3 != dim32Element.Holder3) {
            return false;
        }

        if (flags2 != dim32Element.flags2) {
            return false;
        }

        if (flags3 != dim32Element.flags3) {
            return false;
        }

        if (flags4 != dim32Element.flags4) {
            return false;
        }

        if (flags5 != dim32Element.flags5) {
            return false;
        }

        if (flags6 != dim32Element.flags6) {
            return false;
        }

        return true;
    }

    /**
     * Draws in this order: the dimension line, the tail shape at each chosen end, optional cross
     * ticks, a background box for orientations 0 and 1, and finally the label. The paint color is
     * restored after the box, but paint style and stroke width are left as set here for whatever
     * draws next.
     */
    public void Render(GTV_Rendering_Context renderingContext)
    {
        boolean renderTail1 = true;
        boolean renderTail2 = true;
        boolean renderCrossLine = true;

        // Sets up mapPaint from this element before anything is drawn.
        renderingContext.CreatePen(this);

        DoublePoint linePoint1;
        DoublePoint linePoint2;
        DoublePoint lineTailPoint1;
        DoublePoint lineTailPoint2;
        DoublePoint rotationCenterPoint;

        // Fills the context's shared segmented-line buffer from the points. Only a two-point
        // result is drawn; any other count renders nothing.
        renderingContext.PreparePointList(pointList, pointCount);

        GTViewer_SegmentedLineInfo mapSegmentedInfo = renderingContext.SegmentedLineInfo;

        if (mapSegmentedInfo.PointBufferCount != 2) {
            return;
        }

        linePoint1 = new DoublePoint(mapSegmentedInfo.PointBufferX[0], mapSegmentedInfo.PointBufferY[0]);
        linePoint2 = new DoublePoint(mapSegmentedInfo.PointBufferX[1], mapSegmentedInfo.PointBufferY[1]);

        lineTailPoint1 = new DoublePoint();
        lineTailPoint2 = new DoublePoint();

        rotationCenterPoint = new DoublePoint();

        // A local copy, so the folding below does not change the stored DimStyle.
        short dimStyle = DimStyle;

        // Example: DimType 0 with DimStyle 3 draws a tail at point 1 only and keeps
        // renderCrossLine true, so there are no cross ticks. The style then folds to 1, which
        // means no main line, outward barbs and an extension stroke.
        if (this.DimType == 0)          // arrows
        {
            if (dimStyle == 2 || dimStyle == 3)       // tail at point 1 only
            {
                renderTail1 = true;
                renderTail2 = false;
                renderCrossLine = true;
            }

            else
            if (dimStyle == 4 || dimStyle == 5) // tail at point 2 only
            {
                renderTail1 = false;
                renderTail2 = true;
                renderCrossLine = true;
            }

            else    // both tails
            {
                // Styles 0, 1 and anything above 5 give arrows at both ends. Clearing
                // renderCrossLine here is what enables the cross ticks drawn further down.
                renderTail1 = true;
                renderTail2 = true;
                renderCrossLine = false;
            }

            if (dimStyle == 2 || dimStyle == 4)
            {
                dimStyle = 0;
            }

            else
            if (dimStyle == 3 || dimStyle == 5)
            {
                dimStyle = 1;
            }
        }

        else if (this.DimType == 1)     // filled arrows
        {
            // Filled arrows always use style 0, so the line is drawn and the barbs point inward.
            // OrientationMode chooses the ends: 0 gives point 1, 1 gives point 2, 2 gives neither,
            // and higher values give both.
            dimStyle = 0;

            if (this.OrientationMode == 0)
            {
                renderTail1 = true;
                renderTail2 = false;
                renderCrossLine = true;
            }

            else
            if (this.OrientationMode == 1)
            {
                renderTail1 = false;
                renderTail2 = true;
                renderCrossLine = true;
            }

            else
            if (this.OrientationMode == 2)
            {
                renderTail1 = false;
                renderTail2 = false;
                renderCrossLine = true;
            }

            else
            {
                renderTail1 = true;
                renderTail2 = true;
                renderCrossLine = true;
            }
        }

        // After folding, only style 0 draws the segment between the two points.
        if (dimStyle == 0)
        {
            Path drawingPath = new Path();

            drawingPath.moveTo((float)renderingContext.SegmentedLineInfo.PointBufferX[0], (float)renderingContext.SegmentedLineInfo.PointBufferY[0]);
            drawingPath.lineTo((float)renderingContext.SegmentedLineInfo.PointBufferX[1], (float)renderingContext.SegmentedLineInfo.PointBufferY[1]);

            renderingContext.mapCanvas.drawPath(drawingPath, renderingContext.mapPaint);
        }

        // Coincident endpoints stop here: after the line is drawn, but before the division by the
        // zero length below.
        if (linePoint1.X == linePoint2.X  && linePoint1.Y == linePoint2.Y) {
            return;
        }

        double angle_Norm = 0;

        GTViewer_Base_Font dimFont;

        int verticleFontHeight = 0;

        dimFont = renderingContext.GtmFile.Fonts.GetFont(this.FontId);

        // Falls back to font 0. With neither font available, no tails, ticks or label are drawn.
        if (dimFont == null)
        {
            dimFont = renderingContext.GtmFile.Fonts.GetFont(0);

            if (dimFont == null) {
                return;
            }
        }

        // Arrow length is three quarters of the text height
        if (dimFont.IsTrueType)
        {
            verticleFontHeight = (int)((renderingContext.View.ViewPosition.ViewScale * 0.006) * (double)HeightMult * 0.75);
        }

        else
        {
            verticleFontHeight = (int)(dimFont.Scale * 0.001 * renderingContext.View.ViewPosition.ViewScale * (double)dimFont.Height * (double)HeightMult * 0.75);
        }

        double totalDistance;
        double textArrowLength;

        double tailPointMoveX;
        double tailPointMoveY;

        totalDistance = GTI_Geometry.DistanceBetweenPoints(linePoint1.X, linePoint1.Y, linePoint2.X, linePoint2.Y);
        // Fraction of the line the arrow spans. A height of 900 on an 1800-long line gives 0.5, so
        // tailPointMove is half the vector from point 1 to point 2. A height larger than the line
        // puts the tail point beyond the opposite end.
        textArrowLength = verticleFontHeight / totalDistance;

        tailPointMoveX = textArrowLength * (linePoint2.X - linePoint1.X);
        tailPointMoveY = textArrowLength * (linePoint2.Y - linePoint1.Y);

        double exactAngle;

        if (renderTail1) {
            lineTailPoint1.X = linePoint1.X;
            lineTailPoint1.Y = linePoint1.Y;

            // Always true at this point, since equal endpoints returned earlier.
            if (totalDistance > 0)
            {
                lineTailPoint1.X = linePoint1.X + (tailPointMoveX);
                lineTailPoint1.Y = linePoint1.Y + (tailPointMoveY);
            }

            // Each barb end is the inward tail point rotated about the endpoint.
            rotationCenterPoint.X = linePoint1.X;
            rotationCenterPoint.Y = linePoint1.Y;

            DoublePoint newRatotedPoint12 = new DoublePoint();

            newRatotedPoint12.X = lineTailPoint1.X;
            newRatotedPoint12.Y = lineTailPoint1.Y;

            DoublePoint newRatotedPoint13 = new DoublePoint();

            newRatotedPoint13.X = lineTailPoint1.X;
            newRatotedPoint13.Y = lineTailPoint1.Y;

            // Style 0 rotates by plus and minus 3.14159/6, leaving the barbs pointing inward along
            // the line. Other styles rotate by seven times that, which swings the barbs to the
            // outside of the endpoint.
            if (dimStyle == 0) {
                newRatotedPoint12 = GTI_Geometry.RotatePoint(rotationCenterPoint, 0.5235983333333333, newRatotedPoint12);
                newRatotedPoint13 = GTI_Geometry.RotatePoint(rotationCenterPoint, -0.5235983333333333, newRatotedPoint13);
            }

            else {
                newRatotedPoint12 = GTI_Geometry.RotatePoint(rotationCenterPoint, 3.665188333333333, newRatotedPoint12);
                newRatotedPoint13 = GTI_Geometry.RotatePoint(rotationCenterPoint, -3.665188333333333, newRatotedPoint13);
            }

            // Open arrows are stroked as a two-segment V through the endpoint.
            if (DimType == 0)   // arrows
            {
                Path drawingPath = new Path();

                drawingPath.moveTo((float)newRatotedPoint12.X, (float)newRatotedPoint12.Y);
                drawingPath.lineTo((float)linePoint1.X, (float)linePoint1.Y);
                drawingPath.lineTo((float)newRatotedPoint13.X, (float)newRatotedPoint13.Y);

                // Style 1 adds an extension one arrow length long, pointing away from the line
                // outside point 1.
                if (dimStyle == 1)
                {
                    double cBaseX = linePoint1.X - tailPointMoveX;
                    double cBaseY = linePoint1.Y - tailPointMoveY;

                    drawingPath.moveTo((float)linePoint1.X, (float)linePoint1.Y);
                    drawingPath.lineTo((float)cBaseX, (float)cBaseY);
                }

                renderingContext.mapPaint.setStyle(Paint.Style.STROKE);
                renderingContext.mapCanvas.drawPath(drawingPath, renderingContext.mapPaint);
            }

            else if (DimType == 1)
            {
                // Drawn with FILL_AND_STROKE, which fills the open V as a solid triangle.
                Path drawingPath = new Path();

                drawingPath.moveTo((float)newRatotedPoint12.X, (float)newRatotedPoint12.Y);
                drawingPath.lineTo((float)linePoint1.X, (float)linePoint1.Y);
                drawingPath.lineTo((float)newRatotedPoint13.X, (float)newRatotedPoint13.Y);

                renderingContext.mapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                renderingContext.mapCanvas.drawPath(drawingPath, renderingContext.mapPaint);
            }
        }


        if (renderTail2)
        {
            // Same as the point 1 branch with the direction reversed: the tail point moves back
            // toward point 1, and the style 1 extension goes outward past point 2.
            lineTailPoint2.X = linePoint2.X;
            lineTailPoint2.Y = linePoint2.Y;

            if (totalDistance > 0)
            {
                lineTailPoint2.X = linePoint2.X - (tailPointMoveX);
                lineTailPoint2.Y = linePoint2.Y - (tailPointMoveY);
            }

            rotationCenterPoint.X = linePoint2.X;
            rotationCenterPoint.Y = linePoint2.Y;

            DoublePoint newRatotedPoint12 = new DoublePoint();

            newRatotedPoint12.X = lineTailPoint2.X;
            newRatotedPoint12.Y = lineTailPoint2.Y;

            DoublePoint newRatotedPoint13 = new DoublePoint();

            newRatotedPoint13.X = lineTailPoint2.X;
            newRatotedPoint13.Y = lineTailPoint2.Y;

            if (dimStyle == 0)
            {
                newRatotedPoint12 = GTI_Geometry.RotatePoint(rotationCenterPoint, 0.5235983333333333, newRatotedPoint12);
                newRatotedPoint13 = GTI_Geometry.RotatePoint(rotationCenterPoint, -0.5235983333333333, newRatotedPoint13);
            }

            else
            {
                newRatotedPoint12 = GTI_Geometry.RotatePoint(rotationCenterPoint, 3.665188333333333, newRatotedPoint12);
                newRatotedPoint13 = GTI_Geometry.RotatePoint(rotationCenterPoint, -3.665188333333333, newRatotedPoint13);
            }

            if (DimType == 0)
            {
                Path drawingPath = new Path();

                drawingPath.moveTo((float)newRatotedPoint12.X, (float)newRatotedPoint12.Y);
                drawingPath.lineTo((float)linePoint2.X, (float)linePoint2.Y);
                drawingPath.lineTo((float)newRatotedPoint13.X, (float)newRatotedPoint13.Y);

                if (dimStyle == 1)
                {
                    double cBaseX = linePoint2.X + tailPointMoveX;
                    double cBaseY = linePoint2.Y + tailPointMoveY;

                    drawingPath.moveTo((float)linePoint2.X, (float)linePoint2.Y);
                    drawingPath.lineTo((float)cBaseX, (float)cBaseY);
                }

                renderingContext.mapPaint.setStyle(Paint.Style.STROKE);
                renderingContext.mapCanvas.drawPath(drawingPath, renderingContext.mapPaint);
            }

            else if (DimType == 1)
            {
                Path drawingPath = new Path();

                drawingPath.moveTo((float)newRatotedPoint12.X, (float)newRatotedPoint12.Y);
                drawingPath.lineTo((float)linePoint2.X, (float)linePoint2.Y);
                drawingPath.lineTo((float)newRatotedPoint13.X, (float)newRatotedPoint13.Y);

                renderingContext.mapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                renderingContext.mapCanvas.drawPath(drawingPath, renderingContext.mapPaint);
            }
        }

        // Only reached for DimType 0 with both tails. Each tick is the tail point rotated a
        // quarter turn (1.570795, half of 3.14159) each way about its endpoint. The tick therefore
        // crosses the line at the endpoint, with a half-length equal to the arrow length.
        if (DimType == 0 && !renderCrossLine)
        {
            DoublePoint crossPoint1;
            DoublePoint crossPoint2;

            Path drawingPath = new Path();

            //---------------------------------------------------
            // Cross line at the tail near point 2
            //---------------------------------------------------

            lineTailPoint2.X = linePoint2.X - tailPointMoveX;
            lineTailPoint2.Y = linePoint2.Y - tailPointMoveY;

            rotationCenterPoint.X = linePoint2.X;
            rotationCenterPoint.Y = linePoint2.Y;

            crossPoint1 = new DoublePoint();
            crossPoint1.X = lineTailPoint2.X;
            crossPoint1.Y = lineTailPoint2.Y;

            crossPoint2 = new DoublePoint();
            crossPoint2.X = lineTailPoint2.X;
            crossPoint2.Y = lineTailPoint2.Y;

            crossPoint1 = GTI_Geometry.RotatePoint(rotationCenterPoint, 1.570795, crossPoint1);
            crossPoint2 = GTI_Geometry.RotatePoint(rotationCenterPoint, -1.570795, crossPoint2);

            drawingPath.moveTo((float)crossPoint1.X, (float)crossPoint1.Y);
            drawingPath.lineTo((float)crossPoint2.X, (float)crossPoint2.Y);

            //---------------------------------------------------
            // Cross line at the tail near point 1
            //---------------------------------------------------

            lineTailPoint1.X = linePoint1.X + tailPointMoveX;
            lineTailPoint1.Y = linePoint1.Y + tailPointMoveY;

            rotationCenterPoint.X = linePoint1.X;
            rotationCenterPoint.Y = linePoint1.Y;

            crossPoint1 = new DoublePoint();
            crossPoint1.X = lineTailPoint1.X;
            crossPoint1.Y = lineTailPoint1.Y;

            crossPoint2 = new DoublePoint();
            crossPoint2.X = lineTailPoint1.X;
            crossPoint2.Y = lineTailPoint1.Y;

            crossPoint1 = GTI_Geometry.RotatePoint(rotationCenterPoint, 1.570795, crossPoint1);
            crossPoint2 = GTI_Geometry.RotatePoint(rotationCenterPoint, -1.570795, crossPoint2);

            drawingPath.moveTo((float)crossPoint1.X, (float)crossPoint1.Y);
            drawingPath.lineTo((float)crossPoint2.X, (float)crossPoint2.Y);

            // Both ticks go into one path and are drawn with the paint style last set by the tail
            // drawing, which is STROKE for DimType 0.
            renderingContext.mapCanvas.drawPath(drawingPath, renderingContext.mapPaint);
        }

        // The line direction is converted to degrees using 3.14159 as pi. The range tests for
        // orientations 2 and 3 read this raw value, not angle_Norm.
        exactAngle = GTI_Geometry.GetExactAngle(linePoint2.X - linePoint1.X, linePoint2.Y - linePoint1.Y) * 180.0 / 3.14159;

        // Normalize Angle
        if (exactAngle < 0) {
            // Example: -45 becomes 315. Angles between 90.5 and 270.5 are then turned half round
            // so the label never reads upside down: 135 becomes 315, and 200 becomes 380.
            angle_Norm = (360 + exactAngle);
        }

        else {
            angle_Norm = exactAngle;
        }

        // Check for upright text
        if (angle_Norm > 90.5 && angle_Norm < 270.5) {
            angle_Norm += 180;
        }

        GTV_ElementLongPoint newElementPosition = new GTV_ElementLongPoint(0, 0);



        //======================================================
        //    Now we have the angle so let's make the text
        //======================================================

        newElementPosition.X = (long)((linePoint2.X - linePoint1.X) / 2.0 + linePoint1.X);
        newElementPosition.Y = (long)((linePoint2.Y - linePoint1.Y) / 2.0 + linePoint1.Y);

        mapSegmentedInfo.PointBufferX[0] = newElementPosition.X;
        mapSegmentedInfo.PointBufferY[0] = newElementPosition.Y;

        DoublePoint fromScreenOut;
        fromScreenOut = renderingContext.View.FromScreenCoordinate(new LongPoint(newElementPosition.X, newElementPosition.Y));

        newElementPosition.X = (long)fromScreenOut.X;
        newElementPosition.Y = (long)fromScreenOut.Y;


        // Only orientation 0 rotates the label, by the negated normalized angle in radians; the
        // other modes draw it unrotated.
        float textRotation = 0;  // Text Rotation  (Radians)

        if (OrientationMode == 0) {
            textRotation = (float)((-angle_Norm * 3.14159) / 180.0);
        }

        GTV_Text32_Element tailTextElement;
        tailTextElement = new GTV_Text32_Element();

        tailTextElement.Origin = newElementPosition;

        tailTextElement.FontId = this.FontId;
        tailTextElement.HeightMult = this.HeightMult;
        tailTextElement.LengthMult = this.LengthMult;
        tailTextElement.Rotation = textRotation;  // Text Rotation  (Radians)
        tailTextElement.Justification = 104;
        tailTextElement.Text = this.Text;

        // For TrueType fonts the rectangle is measured with HeightMult raised by 4 percent (200
        // gives 208). The value is then restored so the drawn text keeps its stored height,
        // leaving the box slightly larger than the text.
        if (dimFont.IsTrueType) {
            tailTextElement.HeightMult = (long)((double)tailTextElement.HeightMult * 1.04);
            renderingContext.GetTrueTypeFontTextRectangle((GTViewer_TrueType_Font)dimFont, tailTextElement);
            tailTextElement.HeightMult = this.HeightMult;
        }

        else {
            renderingContext.GetStandardFontTextRectangle((GTViewer_Standard_Font)dimFont, tailTextElement);
        }

        double cOffset;
        double angleTwo = 0;

        double xTemp = newElementPosition.X;
        double yTemp = newElementPosition.Y;

        // Modes 0 and 1 paint the measured text rectangle in the background color, so the
        // dimension line is covered where the label sits. The rectangle is read as five buffered
        // vertices after conversion to screen points, and the pen color is saved and restored
        // around the fill.
        if (OrientationMode == 0 || OrientationMode == 1) {
            renderingContext.ConvertPointBufferToScreenPoint();

            int textFillColor = renderingContext.mapPaint.getColor();

            renderingContext.mapPaint.setColor(renderingContext.CurrentBackgroundColor);

            Path textBoxPath = new Path();

            textBoxPath.moveTo((float)mapSegmentedInfo.PointBufferX[0], (float)mapSegmentedInfo.PointBufferY[0]);

            for (int iVertex = 1; iVertex < 5; iVertex++)
            {
                textBoxPath.lineTo((float)mapSegmentedInfo.PointBufferX[iVertex], (float)mapSegmentedInfo.PointBufferY[iVertex]);
            }


            renderingContext.mapPaint.setColor(renderingContext.CurrentBackgroundColor);
            renderingContext.mapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            renderingContext.mapCanvas.drawPath(textBoxPath, renderingContext.mapPaint);

            renderingContext.mapPaint.setColor(textFillColor);

        }

        else
        {

            // Modes 2 and 3 instead measure two edges of the text rectangle from the buffer:
            // cOffset runs from vertex 0 to vertex 1, and angleTwo from vertex 1 to vertex 2.
            cOffset = GTI_Geometry.DistanceBetweenPoints(mapSegmentedInfo.PointBufferX[0], mapSegmentedInfo.PointBufferY[0], mapSegmentedInfo.PointBufferX[1], mapSegmentedInfo.PointBufferY[1]);
            angleTwo = GTI_Geometry.DistanceBetweenPoints(mapSegmentedInfo.PointBufferX[2], mapSegmentedInfo.PointBufferY[2], mapSegmentedInfo.PointBufferX[1], mapSegmentedInfo.PointBufferY[1]);

          // When the raw angle lies in 10..170 or 190..350, mode 2 moves the label by cOffset
          // toward smaller X; otherwise it moves it by 1.05 times angleTwo toward larger Y. Mode 3
          // moves it the opposite way. A negative raw angle such as -45 fails both ranges and
          // takes the Y branch, and modes above 3 leave the position unchanged.
          if (OrientationMode == 2)
          {
              if ((exactAngle >= 10 && exactAngle <= 170) || (exactAngle >= 190 && exactAngle <= 350))
              {
                  xTemp -= cOffset;
                  newElementPosition.X = (long)xTemp;
              }

              else
              {
                  yTemp += (angleTwo * 1.05);
                  newElementPosition.Y = (long)yTemp;
              }
          }

          else if (OrientationMode == 3)
          {
              if ((exactAngle >= 10 && exactAngle <= 170) || (exactAngle >= 190 && exactAngle <= 350))
              {
                  xTemp += (cOffset);
                  newElementPosition.X = (long)xTemp;
              }

              else
              {
                  yTemp -= (angleTwo * 1.05);
                  newElementPosition.Y = (long)yTemp;
              }
          }

          tailTextElement.Origin = newElementPosition;

        }

        // Stroke width is forced to 1 for the text and stays that way afterward.
        renderingContext.mapPaint.setStrokeWidth(1.0f);

        // Slot 0 of the shared buffer is set to the label origin in screen coordinates before
        // DrawText.
        renderingContext.SegmentedLineInfo.PointBufferX[0] = renderingContext.View.ToScreenX(tailTextElement.Origin.X);
        renderingContext.SegmentedLineInfo.PointBufferY[0] = renderingContext.View.ToScreenY(tailTextElement.Origin.Y);

        renderingContext.DrawText(tailTextElement);

    }

    /**
     * Hit-tests the label only. It repeats Render's placement of the temporary text element
     * without drawing and without the coincident-endpoint check, then asks that element whether
     * searchPoint lies within tolerance. Returns false when no font is found or the points do not
     * reduce to two.
     */
    public boolean IsPointOnText(DoublePoint searchPoint, GTV_Rendering_Context renderingContext, double tolerance)
    {
        double angle_Norm = 0;
        double exactAngle = 0;

        GTViewer_Base_Font dimFont;

        DoublePoint linePoint1;
        DoublePoint linePoint2;

        dimFont = renderingContext.GtmFile.Fonts.GetFont(FontId);

        if (dimFont == null)
        {
            dimFont = renderingContext.GtmFile.Fonts.GetFont(0);

            if (dimFont == null) {
                return false;
            }
        }


        renderingContext.PreparePointList(pointList, pointCount);

        GTViewer_SegmentedLineInfo mapSegmentedInfo = renderingContext.SegmentedLineInfo;

        if (mapSegmentedInfo.PointBufferCount != 2) {
            return false;
        }

        linePoint1 = new DoublePoint(mapSegmentedInfo.PointBufferX[0], mapSegmentedInfo.PointBufferY[0]);
        linePoint2 = new DoublePoint(mapSegmentedInfo.PointBufferX[1], mapSegmentedInfo.PointBufferY[1]);


        exactAngle = GTI_Geometry.GetExactAngle(linePoint2.X - linePoint1.X, linePoint2.Y - linePoint1.Y) * 180.0 / 3.14159;

        // Normalize Angle
        if (exactAngle < 0)
        {
            angle_Norm = (360 + exactAngle);
        }

        else
        {
            angle_Norm = exactAngle;
        }

        // Check for upright text

        if (angle_Norm > 90.5 && angle_Norm < 270.5) {
            angle_Norm += 180;
        }


        GTV_ElementLongPoint newElementPosition = new GTV_ElementLongPoint(0, 0);

        //======================================================
        //    Now we have the angle so let's make the text
        //======================================================

        newElementPosition.X = (long)((linePoint2.X - linePoint1.X) / 2.0 + linePoint1.X);
        newElementPosition.Y = (long)((linePoint2.Y - linePoint1.Y) / 2.0 + linePoint1.Y);

        mapSegmentedInfo.PointBufferX[0] = newElementPosition.X;
        mapSegmentedInfo.PointBufferY[0] = newElementPosition.Y;

        DoublePoint fromScreenOut = renderingContext.View.FromScreenCoordinate(new LongPoint(newElementPosition.X, newElementPosition.Y));

        newElementPosition.X = (long)fromScreenOut.X;
        newElementPosition.Y = (long)fromScreenOut.Y;

        float textRotation = 0;  // Text Rotation  (Radians)

        if (OrientationMode == 0) {
            textRotation = (float)((-angle_Norm * 3.14159) / 180.0);
        }

        GTV_Text32_Element tailTextElement;
        tailTextElement = new GTV_Text32_Element();

        tailTextElement.Origin = newElementPosition;

        tailTextElement.FontId = this.FontId;
        tailTextElement.HeightMult = this.HeightMult;
        tailTextElement.LengthMult = this.LengthMult;
        tailTextElement.Rotation = textRotation;  // Text Rotation  (Radians)
        tailTextElement.Justification = 104;
        tailTextElement.Text = this.Text;

        if (dimFont.IsTrueType) {
            tailTextElement.HeightMult = (long)((double)tailTextElement.HeightMult * 1.04);
            renderingContext.GetTrueTypeFontTextRectangle((GTViewer_TrueType_Font)dimFont, tailTextElement);
            tailTextElement.HeightMult = this.HeightMult;
        }

        else {
            renderingContext.GetStandardFontTextRectangle((GTViewer_Standard_Font)dimFont, tailTextElement);
        }

        double cOffset;
        double angleTwo = 0;

        double xTemp = newElementPosition.X;
        double yTemp = newElementPosition.Y;

        // Applies the same offsets as Render for modes other than 0 and 1; those two modes keep
        // the label at the midpoint.
        if (OrientationMode != 0 && OrientationMode != 1) {
            cOffset = GTI_Geometry.DistanceBetweenPoints(mapSegmentedInfo.PointBufferX[0], mapSegmentedInfo.PointBufferY[0], mapSegmentedInfo.PointBufferX[1], mapSegmentedInfo.PointBufferY[1]);
            angleTwo = GTI_Geometry.DistanceBetweenPoints(mapSegmentedInfo.PointBufferX[2], mapSegmentedInfo.PointBufferY[2], mapSegmentedInfo.PointBufferX[1], mapSegmentedInfo.PointBufferY[1]);

            if (OrientationMode == 2)
            {
                if ((exactAngle >= 10 && exactAngle <= 170) || (exactAngle >= 190 && exactAngle <= 350))
                {
                    xTemp -= cOffset;
                    newElementPosition.X = (long)xTemp;
                }

                else
                {
                    yTemp += (angleTwo * 1.05);
                    newElementPosition.Y = (long)yTemp;
                }
            }

            else if (OrientationMode == 3)
            {
                if ((exactAngle >= 10 && exactAngle <= 170) || (exactAngle >= 190 && exactAngle <= 350))
                {
                    xTemp += (cOffset);
                    newElementPosition.X = (long)xTemp;
                }

                else
                {
                    yTemp -= (angleTwo * 1.05);
                    newElementPosition.Y = (long)yTemp;
                }
            }

            tailTextElement.Origin = newElementPosition;
        }

        return tailTextElement.IsPointOnElement(searchPoint, renderingContext, tolerance);
    }

    /**
     * After the point list, writes pipe-separated FontId, LengthMult, HeightMult, DimType,
     * DimStyle, OrientationMode and the prepared Text. Holder3 and the flag words are not written,
     * so this line cannot rebuild the full record.
     */
    public String ElementSpecificToAscii()
    {
        String asciiRecord = "";

        asciiRecord = PointListToAscii(false) +
                String.valueOf((int)FontId) + '|' +
                String.valueOf(LengthMult) + '|' +
                String.valueOf(HeightMult) + '|' +
                String.valueOf((int)DimType) + '|' +
                String.valueOf((int)DimStyle) + '|' +
                String.valueOf((int)OrientationMode) + '|' +
                GTV_Base_Element.PrepareString(Text) + '|';


        return asciiRecord;
    }

    /**
     * PreparePointList runs first, so the shared buffer holds this element's points before the
     * base method runs.
     */
    public void RenderHandlesWithSelectedVertex(GTV_Rendering_Context renderingContext, int selectedVertex)
    {
        renderingContext.PreparePointList(pointList, pointCount);

        super.RenderHandlesWithSelectedVertex(renderingContext, selectedVertex);
    }

    /**
     * Scales only the two text multipliers, each clamped to the range 1 to 1.9327352823E09 and
     * truncated to a long. HeightMult 250 with factor 0.5 gives 125; HeightMult 3 with factor 0.2
     * gives 0.6, which is raised to 1.
     */
    public void ScaleFromOriginXYWithFactor( double origin_X, double origin_Y, double scaleFactor)
    {
        double heightMultiplier = HeightMult;
        double widthMutiplier = LengthMult;

        heightMultiplier *= scaleFactor;
        widthMutiplier *= scaleFactor;

        if (heightMultiplier < 1) {
            heightMultiplier = 1;
        }

        if (widthMutiplier < 1) {
            widthMutiplier = 1;
        }

        if (widthMutiplier > 1.9327352823E09) {
            widthMutiplier = 1.9327352823E09;
        }

        if (heightMultiplier > 1.9327352823E09) {
            heightMultiplier = 1.9327352823E09;
        }

        HeightMult = (long)heightMultiplier;
        LengthMult = (long)widthMutiplier;
    }
}
