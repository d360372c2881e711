package gti.software.gtviewer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Text element: a string placed at an origin, with font, size multipliers, justification and a
 * rotation in radians. Stored with type code 107 as
 *   u16 text length n | u32 Origin.X | u32 Origin.Y | u8 FontId | u32 LengthMult | u32 HeightMult |
 *   u8 Justification | f32 Rotation | n bytes Text
 * between the element header and the embedded data.
 */
public class GTV_Text32_Element extends GTV_Displayable_Element
{
    public GTV_ElementLongPoint Origin = new GTV_ElementLongPoint(0, 0);
    public short FontId = 0;
    public long LengthMult = 0;
    public long HeightMult = 0;
    public float Rotation = 0;
    public short Justification = 0;
    public String Text = "";

    public GTV_Text32_Element()
    {
    }

    public GTV_Text32_Element(GTV_Base_File file) throws GTI_Exception
    {
        ReadElement(file, true);
    }

    public GTV_Text32_Element(GTV_Base_File file, short flag, char properties, char filterId) throws GTI_Exception
    {
        ElementHeaderFlag = flag;
        ElementProperties = properties;
        ElementFilterId = filterId;
        ReadElement(file, false);
    }

    @Override
    public GTV_ElementType GetElementType()
    {
        return GTV_ElementType.GTV_Text32;
    }

    @Override
    public void ReadElement(GTV_Base_File file, boolean readHeaderFlags) throws GTI_Exception
    {
        ReadElementHeader(file, readHeaderFlags);

        int length = file.ReadUShort();
        Origin = new GTV_ElementLongPoint(file.ReadUInt(), file.ReadUInt());
        FontId = (short) file.ReadByte();
        LengthMult = file.ReadUInt();
        HeightMult = file.ReadUInt();
        Justification = (short) file.ReadByte();
        Rotation = file.ReadFloat();
        Text = file.ReadString(length, false);

        ReadEmbeddedData(file, false);
    }

    @Override
    public boolean WriteElementToFile(GTV_Base_File file) throws IOException
    {
        int length = Text.getBytes(StandardCharsets.ISO_8859_1).length;

        return file.WriteByte(TYPE_CODE_TEXT32)
            && WriteElementHeaderToFile(file)
            && file.WriteUShort(length)
            && file.WriteUInt(Origin.X)
            && file.WriteUInt(Origin.Y)
            && file.WriteByte(FontId)
            && file.WriteUInt(LengthMult)
            && file.WriteUInt(HeightMult)
            && file.WriteByte(Justification)
            && file.WriteFloat(Rotation)
            && file.WriteString(Text, length)
            && WriteEmbeddedDataToFile(file);
    }

    /**
     * DrawText reads the screen origin from slot 0 of the point buffer.
     */
    @Override
    public void Render(GTV_Rendering_Context renderingContext)
    {
        renderingContext.CreatePen(this);
        renderingContext.PreparePointList(new GTV_ElementLongPoint[] { Origin }, 1);
        renderingContext.DrawText(this);
    }

    /**
     * Puts the text box, five points in element coordinates, into the point buffer. The font is
     * resolved as DrawText does; returns false when none resolves.
     */
    private boolean FillTextRectangle(GTV_Rendering_Context renderingContext)
    {
        if ((renderingContext == null) || (renderingContext.GtmFile == null) || (renderingContext.GtmFile.Fonts == null))
        {
            return false;
        }

        int fontId = FontId;
        if ((renderingContext.CurrentStyleDefinition != null) && (renderingContext.CurrentStyleDefinition.FontId != -1))
        {
            fontId = renderingContext.CurrentStyleDefinition.FontId;
        }

        GTViewer_Base_Font font = renderingContext.GtmFile.Fonts.GetFont(fontId);
        if (font == null)
        {
            return false;
        }

        // Text too small to measure leaves the buffer as it is, so it starts out at the origin.
        GTViewer_SegmentedLineInfo info = renderingContext.SegmentedLineInfo;
        for (int i = 0; i < 5; i++)
        {
            info.PointBufferX[i] = Origin.X;
            info.PointBufferY[i] = Origin.Y;
        }
        info.PointBufferCount = 5;

        renderingContext.GetTextRectangle(font, this);
        return true;
    }

    @Override
    public DoubleRange GetElementRange(GTV_Rendering_Context renderingContext)
    {
        return GetBoxRange(FillTextRectangle(renderingContext), Origin, renderingContext);
    }

    /**
     * Hit inside the text box or within the tolerance of it; without a font, near the origin.
     */
    @Override
    public boolean IsPointOnElement(DoublePoint point, GTV_Rendering_Context renderingContext, double tolerance)
    {
        return IsPointOnBox(FillTextRectangle(renderingContext), Origin, point, renderingContext, tolerance);
    }

    @Override
    public void GetRectangle(GTV_Rendering_Context renderingContext)
    {
        if (!FillTextRectangle(renderingContext))
        {
            super.GetRectangle(renderingContext);
        }
    }

    @Override
    public void MoveWithDeltaXY(double deltaX, double deltaY)
    {
        Origin.X = (long) (Origin.X + deltaX);
        Origin.Y = (long) (Origin.Y + deltaY);
    }

    @Override
    public void RotateFromOriginXYByAngle(double originX, double originY, double angle)
    {
        DoublePoint rotated = GTI_Geometry.RotatePoint(new DoublePoint(originX, originY), angle, new DoublePoint(Origin.X, Origin.Y));
        Origin.X = (long) rotated.X;
        Origin.Y = (long) rotated.Y;
        Rotation += (float) angle;
    }

    /**
     * Moves the origin and scales both multipliers, each kept within 1 to 1.9327352823E09.
     */
    @Override
    public void ScaleFromOriginXYByFactor(double originX, double originY, double factor)
    {
        Origin.X = (long) ((Origin.X - originX) * factor + originX);
        Origin.Y = (long) ((Origin.Y - originY) * factor + originY);
        HeightMult = (long) Math.min(Math.max(HeightMult * factor, 1), 1.9327352823E09);
        LengthMult = (long) Math.min(Math.max(LengthMult * factor, 1), 1.9327352823E09);
    }

    @Override
    public String ElementSpecificToAscii()
    {
        return Origin.X + "|" + Origin.Y + "|" + Rotation + "|" + FontId + "|" + Justification + "|"
            + LengthMult + "|" + HeightMult + "|" + PrepareString(Text) + "|";
    }
}
