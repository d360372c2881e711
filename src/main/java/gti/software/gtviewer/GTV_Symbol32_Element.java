package gti.software.gtviewer;

import java.io.IOException;

/**
 * Symbol element: a position and a rotation in radians; the font and the symbol come from the
 * style. Stored with type code 108 as
 *   u32 Origin.X | u32 Origin.Y | f32 Rotation
 * between the element header and the embedded data.
 */
public class GTV_Symbol32_Element extends GTV_Displayable_Element
{
    public GTV_ElementLongPoint Origin = new GTV_ElementLongPoint(0, 0);
    public float Rotation = 0;

    public GTV_Symbol32_Element()
    {
    }

    public GTV_Symbol32_Element(GTV_Base_File file) throws GTI_Exception
    {
        ReadElement(file, true);
    }

    public GTV_Symbol32_Element(GTV_Base_File file, short flag, char properties, char filterId) throws GTI_Exception
    {
        ElementHeaderFlag = flag;
        ElementProperties = properties;
        ElementFilterId = filterId;
        ReadElement(file, false);
    }

    @Override
    public GTV_ElementType GetElementType()
    {
        return GTV_ElementType.GTV_Symbol32;
    }

    @Override
    public void ReadElement(GTV_Base_File file, boolean readHeaderFlags) throws GTI_Exception
    {
        ReadElementHeader(file, readHeaderFlags);
        Origin = new GTV_ElementLongPoint(file.ReadUInt(), file.ReadUInt());
        Rotation = file.ReadFloat();
        ReadEmbeddedData(file, false);
    }

    @Override
    public boolean WriteElementToFile(GTV_Base_File file) throws IOException
    {
        return file.WriteByte(TYPE_CODE_SYMBOL32)
            && WriteElementHeaderToFile(file)
            && file.WriteUInt(Origin.X)
            && file.WriteUInt(Origin.Y)
            && file.WriteFloat(Rotation)
            && WriteEmbeddedDataToFile(file);
    }

    /**
     * DrawSymbol reads the screen origin from slot 0 of the point buffer.
     */
    @Override
    public void Render(GTV_Rendering_Context renderingContext)
    {
        renderingContext.CreatePen(this);
        renderingContext.PreparePointList(new GTV_ElementLongPoint[] { Origin }, 1);
        renderingContext.DrawSymbol(this);
    }

    /**
     * Puts the symbol box, five points in element coordinates, into the point buffer. Returns
     * false when the style gives no font and symbol, as DrawSymbol then draws only a marker.
     */
    private boolean FillSymbolRectangle(GTV_Rendering_Context renderingContext)
    {
        GTViewer_StyleDef style = (renderingContext == null) ? null : renderingContext.CurrentStyleDefinition;
        if ((style == null) || (style.FontId == -1) || (style.SymbolId == -1)
            || (renderingContext.GtmFile == null) || (renderingContext.GtmFile.Fonts == null))
        {
            return false;
        }

        GTViewer_Base_Font font = renderingContext.GtmFile.Fonts.GetFont(style.FontId);
        if (font == null)
        {
            return false;
        }

        // A symbol too small to measure leaves the buffer as it is, so it starts out at the origin.
        GTViewer_SegmentedLineInfo info = renderingContext.SegmentedLineInfo;
        for (int i = 0; i < 5; i++)
        {
            info.PointBufferX[i] = Origin.X;
            info.PointBufferY[i] = Origin.Y;
        }
        info.PointBufferCount = 5;

        if (font.IsTrueType)
        {
            renderingContext.GetTrueTypeFontSymbolRectangle2((GTViewer_TrueType_Font) font, this);
        }
        else
        {
            renderingContext.GetStandardSymbolRectangle((GTViewer_Standard_Font) font, this);
        }
        return true;
    }

    @Override
    public DoubleRange GetElementRange(GTV_Rendering_Context renderingContext)
    {
        return GetBoxRange(FillSymbolRectangle(renderingContext), Origin, renderingContext);
    }

    /**
     * Hit inside the symbol box or within the tolerance of it; for a marker, near the origin.
     */
    @Override
    public boolean IsPointOnElement(DoublePoint point, GTV_Rendering_Context renderingContext, double tolerance)
    {
        return IsPointOnBox(FillSymbolRectangle(renderingContext), Origin, point, renderingContext, tolerance);
    }

    @Override
    public String ElementSpecificToAscii()
    {
        return Origin.X + "|" + Origin.Y + "|" + Rotation + "|";
    }
}
