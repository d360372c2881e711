/*
 * Holds a header record: 32-bit flags read as unsigned, an origin point, a coordinate range, a
 * scale, and embedded data that GetHeaderInfo turns into text. ReadElement and WriteElementToFile
 * handle these fields in the same order, with the written form led by type byte 1. Compare checks
 * them one by one after the base comparison.
 */
package gti.software.gtviewer;

import java.io.IOException;

public class GTV_Header_Element extends GTV_NonDisplayable_Element
{
    /* public fields */
    public long HeaderElementFlags = 0;
    /**
     * Defaults before any read: origin (0,0), range 0..Integer.MAX_VALUE on both axes, and scale
     * 1.
     */
    public DoublePoint Origin = new DoublePoint(0.0, 0.0);
    public DoubleRange Range = new DoubleRange(0.0, 0.0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    public double Scale = 1;
    public String HeaderInfo = "";


    /* constructors */
    public GTV_Header_Element()
    {
        super();
    }

    public GTV_Header_Element(final GTV_Base_File fp)
        throws GTI_Exception
    {
        super();
        ReadElement(fp, true);
    }

    public GTV_Header_Element(final GTV_Base_File fp,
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

    /* public methods */
    @Override
	public GTV_ElementType GetElementType()
    {
        return GTV_ElementType.GTV_Header;
    }

    @Override
    public GTV_Header_Element CopyElement()
    {
        // The copy gets only what SetLikeElement carries over, since flags, Origin, Range and
        // Scale are not copied here.
        GTV_Header_Element oCopiedElement = new GTV_Header_Element();
        oCopiedElement.SetLikeElement(this);
        return oCopiedElement;
    }

    /**
     * Reads the header, then the flags as unsigned 32-bit (kept in a long so 0..4294967295 stays
     * positive), then origin, range, scale and embedded data. The order must match
     * WriteElementToFile.
     */
    @Override
    public void ReadElement(final GTV_Base_File fp, final boolean bReadElementHeader)
        throws GTI_Exception
    {
        /* read element header */
        ReadElementHeader(fp, bReadElementHeader);

        /* read header flags */
        HeaderElementFlags = fp.ReadUInt();

        /* read origin */
        Origin = new DoublePoint(fp);

        /* read range */
        Range = new DoubleRange(fp);

        /* read scale */
        Scale = fp.ReadDouble();

        /* read embedded data */
        ReadEmbeddedData(fp, false);
    }

    /**
     * Returns false at the first write that fails. The leading byte 1 is the type this class
     * writes.
     */
    @Override
    public boolean WriteElementToFile(final GTV_Base_File fp)
        throws IOException
    {
        /* write element type see */
        if (!fp.WriteByte(1))
        {
            return false;
        }

        /* write element header */
        if (!WriteElementHeaderToFile(fp))
        {
            return false;
        }

        /* write header flags */
        if (!fp.WriteUInt(HeaderElementFlags))
        {
            return false;
        }

        /* write origin */
        if (!Origin.WriteToFile(fp))
        {
            return false;
        }

        /* write range */
        if (!Range.WriteToFile(fp))
        {
            return false;
        }

        /* write scale */
        if (!fp.WriteDouble(Scale))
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
    public boolean Compare(final GTV_Base_Element oElementToCompare)
    {
        if (!super.Compare(oElementToCompare))
        {
            return false;
        }

        // The cast assumes the other element is a header, so another class throws
        // ClassCastException unless super.Compare has already returned false. Doubles are compared
        // exactly, so values that differ only in the last bit count as different.
        final GTV_Header_Element oHeaderElementToCompare = (GTV_Header_Element)oElementToCompare;
        if (HeaderElementFlags != oHeaderElementToCompare.HeaderElementFlags)
        {
            return false;
        }

        if ((Origin.X != oHeaderElementToCompare.Origin.X) || (Origin.Y != oHeaderElementToCompare.Origin.Y))
        {
            return false;
        }

        if ((Range.XLow != oHeaderElementToCompare.Range.XLow) || (Range.YLow != oHeaderElementToCompare.Range.YLow)
            || (Range.XHigh != oHeaderElementToCompare.Range.XHigh) || (Range.YHigh != oHeaderElementToCompare.Range.YHigh))
        {
            return false;
        }

        if (Scale != oHeaderElementToCompare.Scale)
        {
            return false;
        }

        return true;
    }

    public String GetHeaderInfo()
    {
        // Returns null when the element carries no embedded data. Otherwise the embedded bytes go
        // through GTI_Common.DecryptString.
        if (IsDataAvailable())
        {
            return GTI_Common.DecryptString(EmbeddedData.Data);
        }
        return null;
    }

    public void SetHeaderInfo(final String sHeaderInfo)
    {
        // Stores the text as embedded data through SetElementEmbeddedData; GetHeaderInfo later
        // reads it back from there.
        SetElementEmbeddedData(this, (byte) 1, sHeaderInfo);
    }

	@Override
    public String ElementSpecificToAscii()
    {
        // Adds nothing element-specific to the ASCII form, so the result is an empty string.
        StringBuffer oElementAsciiString = new StringBuffer();

        return (oElementAsciiString).toString();
    }

}
