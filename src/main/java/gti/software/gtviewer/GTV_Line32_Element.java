/*
 * Represents a line element made of two points. It reads and writes the common header, a two-point
 * linear body and embedded data, with type byte 101 leading the written form. It renders by
 * preparing its points in the rendering context and draws only when exactly two prepared points
 * result.
 */
package gti.software.gtviewer;

import java.io.IOException;

public class GTV_Line32_Element extends GTV_Linear_Element
{
    /* constructors */
    public GTV_Line32_Element()
    {
        super();
    }

    public GTV_Line32_Element(final GTV_Base_File fp)
        throws GTI_Exception
    {
        super();
        ReadElement(fp, true);
    }

    public GTV_Line32_Element(final GTV_Base_File fp,
                              final short nElementHeaderFlag,
                              final char cElementTypeProperties,
                              final char cElementFilterId)
        throws GTI_Exception
    {
        super();
        ElementHeaderFlag = nElementHeaderFlag;
        ElementProperties = cElementTypeProperties;
        ElementFilterId = cElementFilterId;
        ReadElement(fp, false);
    }

    public GTV_Line32_Element(final GTV_ElementLongPoint[] oPointList)
    {
        super();
        // The 2 here and in CopyElement, ReadLinearElement and WriteLinearElement is the same
        // point count, and all four must stay in step.
        InitializePointListWithPointList(oPointList, 2);
    }

    /* public methods */
    @Override
	public GTV_ElementType GetElementType()
    {
        return GTV_ElementType.GTV_Line32;
    }

    @Override
    public Object CopyElement()
    {
        GTV_Line32_Element oCopiedElement = new GTV_Line32_Element();
        oCopiedElement.SetLikeElement(this);
        oCopiedElement.InitializePointListWithPointList(pointList, 2);
        return oCopiedElement;
    }

    @Override
    public void ReadElement(final GTV_Base_File fp,
                            final boolean bReadElementHeader)
        throws GTI_Exception
    {
        /* read element header */
        ReadElementHeader(fp, bReadElementHeader);

        /* read linear element */
        ReadLinearElement(fp, 2);

        /* read embedded data */
        ReadEmbeddedData(fp, false);
    }

    @Override
    public boolean WriteElementToFile(final GTV_Base_File fp)
        throws IOException
    {
        /* write element type see */
        if (!fp.WriteByte(101))
        {
            return false;
        }

        /* write element header */
        if (!WriteElementHeaderToFile(fp))
        {
            return false;
        }

        /* write linear element */
        if (!WriteLinearElement(fp, 2))
        {
            return false;
        }

        /* write embedded data */
        if (!WriteEmbeddedDataToFile(fp))
        {
            return false;
        }

        return true;
    }

    @Override
    public void Render(final GTV_Rendering_Context oRenderingContext)
    {
        oRenderingContext.CreatePen((GTV_Displayable_Element)this);
        oRenderingContext.CheckForUdls((GTV_Displayable_Element)this);

        oRenderingContext.PreparePointList(pointList, pointList.length);
        // Points are prepared into the shared SegmentedLineInfo, and any prepared count other than
        // 2 draws nothing.
        if (oRenderingContext.SegmentedLineInfo.PointBufferCount != 2) {
            return;
        }
        oRenderingContext.DrawLineSegments();
    }

	@Override
    public String ElementSpecificToAscii()
    {
        // The ASCII form is the point list alone, produced by PointListToAscii with false.
        return PointListToAscii(false);
    }
    
}
