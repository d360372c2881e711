/*
 * Holds the state every graphics element shares: a flag, packed symbology, a filter id, optional
 * keys and styles, and optional embedded data. It moves that state through binary records in a
 * GTV_Base_File, a "|" separated text form, and copies. Static factories read the leading type
 * code, build the matching subclass and, for a group, keep reading member records up to its count.
 * On reads the stored flag bits decide which optional fields follow; on writes, text output and
 * comparison the style and data bits are derived again from the field values. Subclasses override
 * the geometry, rendering and hit-test hooks, whose base versions return null, false, 0 or -1 or
 * do nothing.
 */
package gti.software.gtviewer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Root of every graphics element. A stored element is a record of
 *   u8 type code | header | type-specific body | embedded data (when the header flag says so)
 * with numbers little-endian. The header is
 *   s16 ElementHeaderFlag | u16 ElementProperties | u16 ElementFilterId
 * followed, in this order, by the optional fields its flag announces: u32 key1, u32 key2,
 * u16 ElementExtendedStyle, u32 ElementStyleDefinitionId. The embedded data is
 *   u8 DataType | u32 byte count n | n bytes ISO-8859-1.
 * The text form (ToAscii) is "code|flag|properties|filterId|" plus the optional header values, the
 * type-specific values and, when present, "dataType|data|"; a group's members follow on their own
 * lines.
 */
public abstract class GTV_Base_Element
{
    /* header flag bits */
    private static final int HDR_KEY1 = 0x0001;
    private static final int HDR_KEY2 = 0x0002;
    /**
     * The extended-style, style-definition and embedded-data bits are not trusted on output:
     * HeaderFlagToWrite clears them and sets them again from the fields, while the two key bits
     * pass through unchanged.
     */
    private static final int HDR_EXTENDED_STYLE = 0x0004;
    private static final int HDR_STYLE_DEFINITION = 0x0008;
    private static final int HDR_EMBEDDED_DATA = 0x0010;

    /* ElementProperties: colour id in bits 0-7, weight in 8-11, line style in 12-14, fill in 15 */
    private static final int PROP_COLOR_MASK = 0x00FF;
    private static final int PROP_WEIGHT_SHIFT = 8;
    private static final int PROP_WEIGHT_MASK = 0x0F00;
    private static final int PROP_STYLE_SHIFT = 12;
    private static final int PROP_STYLE_MASK = 0x7000;
    /**
     * Example: properties 0xA305 decode to colour 5, weight 3, style 2 (0xA000 & 0x7000 is 0x2000)
     * and filled, since bit 15 is set.
     */
    private static final int PROP_FILLED = 0x8000;

    /* type codes of the text and symbol records */
    static final int TYPE_CODE_TEXT32 = 107;
    static final int TYPE_CODE_SYMBOL32 = 108;

    /**
     * An absolute tolerance, the same whatever the size of the values compared.
     */
    private static final double COMPARE_TOLERANCE = 1.0E-6;

    /**
     * Each type carries the code its record starts with; 0 means the type has no stored form.
     */
    public enum GTV_ElementType
    {
        GTV_Header(1), GTV_Group(3), GTV_Category(5), GTV_DataOnly(6),
        GTV_Point32(100), GTV_Line32(101), GTV_LineString32(102), GTV_Shape32(103),
        GTV_Arc32(104), GTV_Circle32(105), GTV_Ellipse32(106),
        /**
         * With code 0, ToAscii prints 0 for this type, and none of the factories can build it from
         * a code.
         */
        GTV_Text32(TYPE_CODE_TEXT32), GTV_Symbol32(TYPE_CODE_SYMBOL32), GTV_ThreePointArc32(0),
        GTV_Dimension32(112), GTV_ShapeWithHoles32(114), GTV_Arc64(204), GTV_Ellipse64(206);

        /**
         * Printed by ToAscii as the first value of a text line.
         */
        private final int code;

        GTV_ElementType(int code)
        {
            this.code = code;
        }
    }

    public enum GTV_PointListType
    {
        GTV_PointListType_AllPoints,
        GTV_PointListType_FirstAndLastPoints,
        GTV_PointListType_KeyPoints
    }

    /* public fields */
    public short ElementHeaderFlag;
    /**
     * A char so the 16 bits stay unsigned: masks and shifts on it never see sign extension, and
     * the text form prints 0 to 65535.
     */
    public char ElementProperties;
    public int ElementFilterId;
    public int ElementExtendedStyle;
    public long ElementStyleDefinitionId;
    /**
     * Both keys hold unsigned 32-bit values in a long; SetKeys masks with 0xFFFFFFFFL, so an int
     * key of -1 becomes 4294967295.
     */
    public long key1;
    public long key2;
    /**
     * Null when the element has none; IsDataAvailable also treats a null or empty Data string as
     * none, and that test decides the embedded-data flag bit.
     */
    public GTV_Element_Data EmbeddedData;

    /* element API, overridden by the element classes */
    public abstract void ReadElement(GTV_Base_File file, boolean readHeaderFlags) throws GTI_Exception;

    public abstract boolean IsDisplayable();

    /**
     * ToAscii dereferences this result, so a subclass put through ToAscii must return a non-null
     * type.
     */
    public GTV_ElementType GetElementType()
    {
        return null;
    }

    /**
     * Null means no range; GetCenterPoint and GetRectangle both check for it.
     */
    public DoubleRange GetElementRange(GTV_Rendering_Context renderingContext)
    {
        return null;
    }

    public Object CopyElement()
    {
        return null;
    }

    public boolean WriteElementToFile(GTV_Base_File file) throws IOException
    {
        return false;
    }

    /**
     * Compares the header, its flag as it would be written, the keys and the embedded data;
     * elements of different classes never match.
     */
    public boolean Compare(GTV_Base_Element other)
    {
        // An exact class match rather than instanceof, so a subclass instance never matches an
        // instance of its parent class.
        if ((other == null) || (other.getClass() != getClass()))
        {
            return false;
        }

        // The flag is compared in its derived form, so two elements whose stored style or data
        // bits differ but whose fields agree still match.
        if ((HeaderFlagToWrite() != other.HeaderFlagToWrite()) || (ElementProperties != other.ElementProperties)
            || (ElementFilterId != other.ElementFilterId) || (ElementExtendedStyle != other.ElementExtendedStyle)
            || (ElementStyleDefinitionId != other.ElementStyleDefinitionId)
            || (key1 != other.key1) || (key2 != other.key2))
        {
            return false;
        }

        if (IsDataAvailable() != other.IsDataAvailable())
        {
            return false;
        }

        // Both sides agree here on whether data exists; with none they match, otherwise the data
        // type and the exact string must both be equal.
        return !IsDataAvailable() || ((EmbeddedData.DataType == other.EmbeddedData.DataType)
            && EmbeddedData.Data.equals(other.EmbeddedData.Data));
    }

    public GTV_ElementLongPoint[] GetPointList(GTV_PointListType pointListType, GTV_ElementLongPoint[] points, int offset, int count)
    {
        return null;
    }

    public int GetMaxPointListCount()
    {
        return 0;
    }

    public void Render(GTV_Rendering_Context renderingContext)
    {
    }

    /**
     * The point is in screen coordinates, the tolerance in pixels.
     */
    public boolean IsPointOnElement(DoublePoint point, GTV_Rendering_Context renderingContext, double tolerance)
    {
        return false;
    }

    public boolean IsPointInElement(DoublePoint point, GTV_Rendering_Context renderingContext)
    {
        return false;
    }

    public String ElementSpecificToAscii()
    {
        return "";
    }

    public void ScaleFromOriginXYByFactor(double originX, double originY, double factor)
    {
    }

    public void RotateFromOriginXYByAngle(double originX, double originY, double angle)
    {
    }

    public void MoveWithDeltaXY(double deltaX, double deltaY)
    {
    }

    /**
     * The centre of the element range, in element coordinates.
     */
    public DoublePoint GetCenterPoint(GTV_Rendering_Context renderingContext)
    {
        // The range may depend on the rendering context; when the element reports none the centre
        // is null.
        DoubleRange range = GetElementRange(renderingContext);
        return (range == null) ? null : range.GetCenter();
    }

    public int IsVertexAtPointXYWithTolerance(double x, double y, double tolerance)
    {
        // -1 means no vertex lies at that point; the base element has none.
        return -1;
    }

    public boolean UpdateVertexWithDeltaXY(int vertex, double deltaX, double deltaY)
    {
        return false;
    }

    public void RenderHandlesWithSelectedVertex(GTV_Rendering_Context renderingContext, int selectedVertex)
    {
    }

    public boolean AllowVertexEdit()
    {
        return false;
    }

    /**
     * Puts the outline of the element range, five points in element coordinates, into the point
     * buffer; an element without a range leaves the count at 0.
     */
    public void GetRectangle(GTV_Rendering_Context renderingContext)
    {
        DoubleRange range = GetElementRange(renderingContext);
        GTViewer_SegmentedLineInfo info = renderingContext.SegmentedLineInfo;

        // Reset first, so a caller reading the buffer after a null range sees an empty outline
        // rather than stale points.
        info.PointBufferCount = 0;
        if (range == null)
        {
            return;
        }

        // The outline starts and ends at the low corner; e.g. a range of 0..10 in X and 0..4 in Y
        // gives (0,0), (0,4), (10,4), (10,0), (0,0).
        double[] x = { range.XLow, range.XLow, range.XHigh, range.XHigh, range.XLow };
        double[] y = { range.YLow, range.YHigh, range.YHigh, range.YLow, range.YLow };
        // The point buffers must hold at least five entries.
        System.arraycopy(x, 0, info.PointBufferX, 0, 5);
        System.arraycopy(y, 0, info.PointBufferY, 0, 5);
        info.PointBufferCount = 5;
    }

    /* header and embedded data */

    /**
     * With readHeaderFlags false the caller has already read the flag, the properties and the
     * filter id; the optional fields are read either way.
     */
    public void ReadElementHeader(GTV_Base_File file, boolean readHeaderFlags) throws GTI_Exception
    {
        if (readHeaderFlags)
        {
            // Flag, properties and filter id are the fixed first six bytes after the type code;
            // the flag then gates each optional field.
            ElementHeaderFlag = file.ReadShort();
            ElementProperties = (char) file.ReadUShort();
            ElementFilterId = file.ReadUShort();
        }

        // The optional fields must be read in exactly this order, the order
        // WriteElementHeaderToFile uses; a set bit with no field behind it would shift every later
        // read.
        if ((ElementHeaderFlag & HDR_KEY1) != 0)
        {
            key1 = file.ReadUInt();
        }
        if ((ElementHeaderFlag & HDR_KEY2) != 0)
        {
            key2 = file.ReadUInt();
        }
        if ((ElementHeaderFlag & HDR_EXTENDED_STYLE) != 0)
        {
            // The extended style is only 16 bits in the record, unlike the 32-bit keys and style
            // definition id.
            ElementExtendedStyle = file.ReadUShort();
        }
        if ((ElementHeaderFlag & HDR_STYLE_DEFINITION) != 0)
        {
            ElementStyleDefinitionId = file.ReadUInt();
        }
    }

    public void ReadEmbeddedData(GTV_Base_File file, boolean decrypt) throws GTI_Exception
    {
        // Cleared first, so an element read again does not keep old data when the flag bit is off.
        EmbeddedData = null;
        if ((ElementHeaderFlag & HDR_EMBEDDED_DATA) != 0)
        {
            // Order in the record: data type byte, then the u32 byte count, then that many bytes,
            // read through ReadString with the caller's decrypt choice.
            short dataType = (short) file.ReadByte();
            int length = (int) file.ReadUInt();
            EmbeddedData = new GTV_Element_Data(dataType, file.ReadString(length, decrypt));
        }
    }

    /**
     * The style and embedded-data bits of the flag follow the fields before it is written.
     */
    public boolean WriteElementHeaderToFile(GTV_Base_File file) throws IOException
    {
        // Stores the derived flag back into the field, so after a write the element's flag matches
        // the fields that were written.
        ElementHeaderFlag = HeaderFlagToWrite();

        // The && chain stops at the first write that returns false. Each optional field is written
        // only when its bit is set, in the order ReadElementHeader reads them. The flag is masked
        // to 0-65535 so a negative short is written as its unsigned bits.
        return file.WriteUShort(ElementHeaderFlag & 0xFFFF)
            && file.WriteUShort(ElementProperties)
            && file.WriteUShort(ElementFilterId)
            && (((ElementHeaderFlag & HDR_KEY1) == 0) || file.WriteUInt(key1))
            && (((ElementHeaderFlag & HDR_KEY2) == 0) || file.WriteUInt(key2))
            && (((ElementHeaderFlag & HDR_EXTENDED_STYLE) == 0) || file.WriteUShort(ElementExtendedStyle))
            && (((ElementHeaderFlag & HDR_STYLE_DEFINITION) == 0) || file.WriteUInt(ElementStyleDefinitionId));
    }

    public boolean WriteEmbeddedDataToFile(GTV_Base_File file) throws IOException
    {
        // With no data nothing is written, and HeaderFlagToWrite has cleared the data bit to
        // match, so readers expect no data block.
        if (!IsDataAvailable())
        {
            return true;
        }

        // The count is in ISO-8859-1 bytes, one byte per character; e.g. "abc" gives 3.
        int length = EmbeddedData.Data.getBytes(StandardCharsets.ISO_8859_1).length;
        return file.WriteByte(EmbeddedData.DataType)
            && file.WriteUInt(length)
            && file.WriteString(EmbeddedData.Data, length);
    }

    private short HeaderFlagToWrite()
    {
        // Keeps the other bits, including both key bits, and rebuilds the three derived ones; e.g.
        // a stored 0x0013 with extended style 0, style definition 0 and no data becomes 0x0003.
        int flag = ElementHeaderFlag & ~(HDR_EXTENDED_STYLE | HDR_STYLE_DEFINITION | HDR_EMBEDDED_DATA);

        if (ElementExtendedStyle != 0)
        {
            flag |= HDR_EXTENDED_STYLE;
        }
        if (ElementStyleDefinitionId != 0)
        {
            flag |= HDR_STYLE_DEFINITION;
        }
        if (IsDataAvailable())
        {
            flag |= HDR_EMBEDDED_DATA;
        }
        return (short) flag;
    }

    /* symbology */
    public int ElementColorId()
    {
        return ElementProperties & PROP_COLOR_MASK;
    }

    public int ElementWeight()
    {
        return (ElementProperties & PROP_WEIGHT_MASK) >> PROP_WEIGHT_SHIFT;
    }

    public int ElementStyleId()
    {
        return (ElementProperties & PROP_STYLE_MASK) >> PROP_STYLE_SHIFT;
    }

    public int ElementExtendedStyleId()
    {
        return ElementExtendedStyle;
    }

    public boolean IsFilled()
    {
        return (ElementProperties & PROP_FILLED) != 0;
    }

    public void SetElementColorId(short colorId)
    {
        // Only the low 8 bits of colorId are kept and the other fields stay untouched; e.g. colour
        // 300 is stored as 44.
        ElementProperties = (char) ((ElementProperties & ~PROP_COLOR_MASK) | (colorId & PROP_COLOR_MASK));
    }

    public void SetElementWeight(short weight)
    {
        // The weight is cut to 4 bits after shifting, so weight 17 (0x1100 masked to 0x0100) is
        // stored as 1.
        ElementProperties = (char) ((ElementProperties & ~PROP_WEIGHT_MASK) | ((weight << PROP_WEIGHT_SHIFT) & PROP_WEIGHT_MASK));
    }

    public void SetElementStyleId(short styleId)
    {
        // The style keeps 3 bits: style 9 (0x9000 masked to 0x1000) is stored as 1.
        ElementProperties = (char) ((ElementProperties & ~PROP_STYLE_MASK) | ((styleId << PROP_STYLE_SHIFT) & PROP_STYLE_MASK));
    }

    /* linkage */
    public int LinkageCount()
    {
        // Counts keys by their flag bits, not their values, so a key of 0 with its bit on still
        // counts.
        return (((ElementHeaderFlag & HDR_KEY1) != 0) ? 1 : 0) + (((ElementHeaderFlag & HDR_KEY2) != 0) ? 1 : 0);
    }

    public void SetKeys(int newKey1, int newKey2)
    {
        key1 = newKey1 & 0xFFFFFFFFL;
        key2 = newKey2 & 0xFFFFFFFFL;
        // Both bits are set even for a zero key, so both keys are written and LinkageCount returns
        // 2.
        ElementHeaderFlag |= HDR_KEY1 | HDR_KEY2;
    }

    /* embedded data */
    public boolean IsDataAvailable()
    {
        // An empty string counts as no data, so it is neither flagged, written nor printed in the
        // text form.
        return (EmbeddedData != null) && (EmbeddedData.Data != null) && (EmbeddedData.Data.length() > 0);
    }

    public String GetEmbeddedDataString()
    {
        return IsDataAvailable() ? EmbeddedData.Data : "";
    }

    public void SetEmbeddedDataString(String data)
    {
        // This path always stores data type 1.
        SetElementEmbeddedData(this, (byte) 1, data);
    }

    public static void SetElementEmbeddedData(GTV_Base_Element element, byte dataType, String data)
    {
        // Masking with 0xFF widens the byte unsigned, so (byte) 200 keeps 200 instead of -56.
        element.EmbeddedData = new GTV_Element_Data((short) (dataType & 0xFF), data);
    }


    /**
     * The range of the box that a text or symbol element filled into the rendering context's point
     * buffer, or of its origin alone when it had no box.
     */
    protected static DoubleRange GetBoxRange(boolean boxFilled, GTV_ElementLongPoint origin, GTV_Rendering_Context renderingContext)
    {
        // Without a box the range shrinks to the single origin point.
        if (!boxFilled)
        {
            return new DoubleRange(origin);
        }

        GTViewer_SegmentedLineInfo info = renderingContext.SegmentedLineInfo;
        DoubleRange range = new DoubleRange();
        // The four corners bound the box; IsPointOnBox reads five buffer points for its tests.
        for (int i = 0; i < 4; i++)
        {
            range.AddPointFromXY(info.PointBufferX[i], info.PointBufferY[i]);
        }
        return range;
    }

    /**
     * Hit inside that box or within the tolerance of it; with no box, near the origin.
     */
    protected static boolean IsPointOnBox(boolean boxFilled, GTV_ElementLongPoint origin, DoublePoint point, GTV_Rendering_Context renderingContext, double tolerance)
    {
        if (!boxFilled)
        {
            // The origin is converted through the view because the point and the tolerance are
            // both in screen pixels.
            return GTI_Geometry.DistanceBetweenPoints(point.X, point.Y,
                renderingContext.View.ToScreenX(origin.X), renderingContext.View.ToScreenY(origin.Y)) <= tolerance;
        }

        GTViewer_SegmentedLineInfo info = renderingContext.SegmentedLineInfo;
        // Must run before the tests below, which read these same buffer arrays and compare them
        // with a screen point.
        renderingContext.ConvertPointBufferToScreenPoint();
        // A point inside the polygon, or within the tolerance of its outline, counts as a hit, so
        // a tap just outside the box edge still selects it.
        return GTI_Geometry.IsPointInPolygon(point, info.PointBufferX, info.PointBufferY, 5, 0)
            || GTI_Geometry.IsPointOnLinear(point, info.PointBufferX, info.PointBufferY, 5, tolerance);
    }
    /**
     * Copies the header, the keys and the embedded data; the element classes copy their geometry.
     */
    public void SetLikeElement(GTV_Base_Element source)
    {
        ElementHeaderFlag = source.ElementHeaderFlag;
        ElementProperties = source.ElementProperties;
        ElementFilterId = source.ElementFilterId;
        ElementExtendedStyle = source.ElementExtendedStyle;
        ElementStyleDefinitionId = source.ElementStyleDefinitionId;
        key1 = source.key1;
        key2 = source.key2;
        // Each element gets its own GTV_Element_Data object, so replacing data on the copy does
        // not touch the source.
        EmbeddedData = (source.EmbeddedData == null) ? null : new GTV_Element_Data(source.EmbeddedData);
    }

    public static boolean CompareValuesWithTolerance(double value1, double value2)
    {
        // E.g. 1.0000005 and 1.0 match; 1.00001 and 1.0 do not.
        return Math.abs(value1 - value2) <= COMPARE_TOLERANCE;
    }

    /* text form */

    /**
     * A group writes its own embedded data ahead of its members, so it is not appended here.
     */
    public String ToAscii()
    {
        // The derived flag, not the stored one, decides which optional values are printed, and
        // ParseAscii reads those values according to this printed flag.
        short flag = HeaderFlagToWrite();
        StringBuilder ascii = new StringBuilder();

        // Example: a text element with properties 0xA305, filter id 2 and no keys, styles or data
        // begins "107|0|41733|2|".
        ascii.append(GetElementType().code).append('|').append(flag & 0xFFFF).append('|')
            .append((int) ElementProperties).append('|').append(ElementFilterId).append('|');
        if ((flag & HDR_KEY1) != 0)
        {
            ascii.append(key1).append('|');
        }
        if ((flag & HDR_KEY2) != 0)
        {
            ascii.append(key2).append('|');
        }
        if ((flag & HDR_EXTENDED_STYLE) != 0)
        {
            ascii.append(ElementExtendedStyle).append('|');
        }
        if ((flag & HDR_STYLE_DEFINITION) != 0)
        {
            ascii.append(ElementStyleDefinitionId).append('|');
        }
        ascii.append(ElementSpecificToAscii());
        // ParseAscii likewise reads a group's data right after its member count, before the member
        // lines.
        if (GetElementType() != GTV_ElementType.GTV_Group)
        {
            ascii.append(EmbeddedDataToAscii());
        }
        return ascii.toString();
    }

    public String EmbeddedDataToAscii()
    {
        // The data type comes first, then the escaped data, each followed by '|'.
        return IsDataAvailable() ? (EmbeddedData.DataType + "|" + PrepareString(EmbeddedData.Data) + "|") : "";
    }

    /**
     * Escapes a value for a "|" separated line; GTI_Utilities.RestoreString reverses it.
     */
    public static String PrepareString(String value)
    {
        // Null becomes an empty value rather than the text "null".
        return (value == null) ? "" : GTI_Utilities.CleanString(value);
    }

    /**
     * Reads the text form written by ToAscii. Returns null when it cannot be read.
     */
    public static GTV_Base_Element CreateElementFromString(String ascii)
    {
        if (ascii == null)
        {
            return null;
        }

        try
        {
            // Splitting on LF with an optional CR accepts both line endings.
            return ParseAscii(new AsciiReader(ascii.split("\r?\n")));
        }
        catch (RuntimeException e)
        {
            // Any runtime failure while parsing, such as a number format error or reading past the
            // values of a line, turns into null instead of propagating.
            return null;
        }
    }

    private static GTV_Base_Element ParseAscii(AsciiReader in)
    {
        // Running out of lines yields no element; inside a group this ends member reading early.
        if (!in.NextLine())
        {
            return null;
        }

        // Each number here goes through L(), which parses a double and truncates, so "12.9" reads
        // as 12.
        int code = (int) in.L();
        // The cast keeps the low 16 bits, so a printed flag of 65535 becomes -1 with every bit
        // set.
        short flag = (short) in.L();
        char properties = (char) in.L();
        int filterId = (int) in.L();
        // Each optional header value is present only when its bit is set in the printed flag, in
        // the order ToAscii writes them.
        long readKey1 = ((flag & HDR_KEY1) != 0) ? in.L() : 0;
        long readKey2 = ((flag & HDR_KEY2) != 0) ? in.L() : 0;
        int extendedStyle = ((flag & HDR_EXTENDED_STYLE) != 0) ? (int) in.L() : 0;
        long styleDefinitionId = ((flag & HDR_STYLE_DEFINITION) != 0) ? in.L() : 0;

        GTV_Base_Element element;
        switch (code)
        {
            case 1:
                element = new GTV_Header_Element();
                break;
            case 3:
            {
                GTV_Group_Element group = new GTV_Group_Element();
                // The member count precedes the group's own embedded data on its line; members are
                // then parsed recursively, one line each, and a nested group consumes its own
                // member lines.
                int count = (int) in.L();
                ParseAsciiEmbeddedData(group, in);
                for (int i = 0; i < count; i++)
                {
                    GTV_Base_Element member = ParseAscii(in);
                    if (member == null)
                    {
                        // A missing or unknown member stops the loop and ElementCount is set to
                        // the members actually added, so a count of 3 with two readable members
                        // leaves 2.
                        break;
                    }
                    group.AddSubElement(member);
                }
                group.ElementCount = group.ElementList.size();
                element = group;
                break;
            }
            case 5:
            {
                GTV_Category_Element category = new GTV_Category_Element();
                category.DataId = in.L();
                category.CategoryId = in.L();
                element = category;
                break;
            }
            case 6:
                element = new GTV_DataOnly_Element();
                break;
            case 100:
            {
                GTV_Point32_Element point = new GTV_Point32_Element();
                point.origin = in.P();
                element = point;
                break;
            }
            case 101:
                element = new GTV_Line32_Element(in.Points(2));
                break;
            case 102:
                // in.L() runs first, reading the point count that precedes the points.
                element = new GTV_LineString32_Element(in.Points((int) in.L()));
                break;
            case 103:
            {
                int count = (int) in.L();
                element = new GTV_Shape32_Element(in.Points(count), count);
                break;
            }
            case 104:
            {
                GTV_Arc32_Element arc = new GTV_Arc32_Element();
                arc.Center = in.P();
                arc.Rotation = in.F();
                arc.StartAngle = in.F();
                arc.SweepAngle = in.F();
                arc.PrimaryAxis = in.F();
                arc.SecondaryAxis = in.F();
                element = arc;
                break;
            }
            case 105:
            {
                GTV_Circle32_Element circle = new GTV_Circle32_Element();
                circle.Center = in.P();
                circle.Radius = in.L();
                element = circle;
                break;
            }
            case 106:
            {
                GTV_Ellipse32_Element ellipse = new GTV_Ellipse32_Element();
                ellipse.Center = in.P();
                ellipse.Rotation = in.F();
                ellipse.PrimaryAxis = in.F();
                ellipse.SecondaryAxis = in.F();
                element = ellipse;
                break;
            }
            case TYPE_CODE_TEXT32:
            {
                GTV_Text32_Element text = new GTV_Text32_Element();
                text.Origin = in.P();
                text.Rotation = in.F();
                text.FontId = (short) in.L();
                text.Justification = (short) in.L();
                text.LengthMult = in.L();
                text.HeightMult = in.L();
                text.Text = GTI_Utilities.RestoreString(in.S());
                element = text;
                break;
            }
            case TYPE_CODE_SYMBOL32:
            {
                GTV_Symbol32_Element symbol = new GTV_Symbol32_Element();
                symbol.Origin = in.P();
                symbol.Rotation = in.F();
                element = symbol;
                break;
            }
            case 112:
            {
                GTV_Dimension32_Element dimension = new GTV_Dimension32_Element();
                dimension.InitializePointListWithPointList(in.Points(2), 2);
                dimension.FontId = (short) in.L();
                dimension.LengthMult = in.L();
                dimension.HeightMult = in.L();
                dimension.DimType = (short) in.L();
                dimension.DimStyle = (short) in.L();
                dimension.OrientationMode = (short) in.L();
                dimension.Text = GTI_Utilities.RestoreString(in.S());
                element = dimension;
                break;
            }
            case 114:
            {
                GTV_ShapeWithHoles32_Element shape = new GTV_ShapeWithHoles32_Element();
                shape.FillColorId = (short) in.L();
                // The loop uses PartCount as set by InitializePartList; the total point count
                // comes before the part values, and the points follow them.
                shape.InitializePartList(in.L());
                int count = (int) in.L();
                for (int i = 0; i < shape.PartCount; i++)
                {
                    shape.PartList[i] = in.L();
                }
                shape.InitializePointListWithPointList(in.Points(count), count);
                element = shape;
                break;
            }
            case 204:
            {
                GTV_Arc64_Element arc = new GTV_Arc64_Element();
                arc.Center = in.P();
                arc.Rotation = in.F();
                arc.StartAngle = in.F();
                arc.SweepAngle = in.F();
                // The 64-bit arc keeps fractional axes through D(), while its centre still goes
                // through P() and is truncated to whole numbers.
                arc.PrimaryAxis = in.D();
                arc.SecondaryAxis = in.D();
                element = arc;
                break;
            }
            case 206:
            {
                GTV_Ellipse64_Element ellipse = new GTV_Ellipse64_Element();
                // Java evaluates arguments left to right, so the first value read is passed first.
                ellipse.Center = new GTV_ElementDoublePoint(in.D(), in.D());
                ellipse.Rotation = in.F();
                ellipse.PrimaryAxis = in.D();
                ellipse.SecondaryAxis = in.D();
                element = ellipse;
                break;
            }
            default:
                // Unknown codes, 0 among them, give null; CreateElementFromString returns it, and
                // a group stops reading members.
                return null;
        }

        // A group has already consumed its embedded data before its member lines; any other type
        // takes it from what is left of its own line.
        if (code != 3)
        {
            ParseAsciiEmbeddedData(element, in);
        }
        // The printed flag is stored as it was read, not derived again, until the next write or
        // ToAscii derives it from the fields.
        element.ElementHeaderFlag = flag;
        element.ElementProperties = properties;
        element.ElementFilterId = filterId;
        element.key1 = readKey1;
        element.key2 = readKey2;
        element.ElementExtendedStyle = extendedStyle;
        element.ElementStyleDefinitionId = styleDefinitionId;
        return element;
    }

    /**
     * Values left on the line after the type-specific ones are the embedded data.
     */
    private static void ParseAsciiEmbeddedData(GTV_Base_Element element, AsciiReader in)
    {
        // An empty next value counts as none, so the trailing empty value after the last '|' is
        // not read as a data type.
        if (in.More())
        {
            short dataType = (short) in.L();
            element.EmbeddedData = new GTV_Element_Data(dataType, GTI_Utilities.RestoreString(in.S()));
        }
    }

    /**
     * Walks the "|" separated values of the text form, one line at a time.
     */
    private static class AsciiReader
    {
        private final String[] lines;
        private int line = -1;
        private String[] values;
        private int value;

        AsciiReader(String[] lines)
        {
            this.lines = lines;
        }

        boolean NextLine()
        {
            if (++line >= lines.length)
            {
                return false;
            }
            // Limit -1 keeps trailing empty strings, so a line ending in '|' yields a final empty
            // value that More() treats as the end.
            values = lines[line].split("\\|", -1);
            value = 0;
            return true;
        }

        boolean More()
        {
            return (value < values.length) && !values[value].isEmpty();
        }

        String S()
        {
            return values[value++];
        }

        double D()
        {
            return Double.parseDouble(S().trim());
        }

        float F()
        {
            return Float.parseFloat(S().trim());
        }

        long L()
        {
            // The double is truncated toward zero: "-3.7" gives -3.
            return (long) D();
        }

        GTV_ElementLongPoint P()
        {
            // X is read before Y.
            return new GTV_ElementLongPoint(L(), L());
        }

        GTV_ElementLongPoint[] Points(int count)
        {
            GTV_ElementLongPoint[] points = new GTV_ElementLongPoint[count];
            for (int i = 0; i < count; i++)
            {
                points[i] = P();
            }
            return points;
        }
    }

    /* element records in files */

    /**
     * Reads the record at the file position; a group's members follow it and are read with it.
     * Returns null at the end of the file or for an unknown type code.
     */
    public static GTV_Base_Element CreateElementFromFile(GTV_Base_File file) throws GTI_Exception
    {
        // Returns null before consuming anything at end of file.
        if (file.isEndOfFile())
        {
            return null;
        }

        GTV_Base_Element element;
        // The type code is one byte; each constructor gets the file positioned just after it.
        switch (file.ReadByte())
        {
            case 1: element = new GTV_Header_Element(file); break;
            case 3: element = new GTV_Group_Element(file); break;
            case 5: element = new GTV_Category_Element(file); break;
            case 6: element = new GTV_DataOnly_Element(file); break;
            case 100: element = new GTV_Point32_Element(file); break;
            case 101: element = new GTV_Line32_Element(file); break;
            case 102: element = new GTV_LineString32_Element(file); break;
            case 103: element = new GTV_Shape32_Element(file); break;
            case 104: element = new GTV_Arc32_Element(file); break;
            case 105: element = new GTV_Circle32_Element(file); break;
            case 106: element = new GTV_Ellipse32_Element(file); break;
            case TYPE_CODE_TEXT32: element = new GTV_Text32_Element(file); break;
            case TYPE_CODE_SYMBOL32: element = new GTV_Symbol32_Element(file); break;
            case 112: element = new GTV_Dimension32_Element(file); break;
            case 114: element = new GTV_ShapeWithHoles32_Element(file); break;
            case 204: element = new GTV_Arc64_Element(file); break;
            case 206: element = new GTV_Ellipse64_Element(file); break;
            default: return null;
        }
        return ReadGroupMembers(element, file);
    }

    /**
     * Like CreateElementFromFile, but returns null without reading the body when the mask is off
     * for the element's filter id.
     */
    public static GTV_Base_Element CreateElementFromFileWithFilter(GTV_File file, boolean[] filterMask) throws GTI_Exception
    {
        if (file.isEndOfFile())
        {
            return null;
        }

        // The fixed header part is read here so the filter id is known before any body bytes; the
        // constructors below receive these values instead of reading them again.
        int code = file.ReadByte();
        short flag = file.ReadShort();
        char properties = (char) file.ReadUShort();
        char filterId = (char) file.ReadUShort();

        // The filter id indexes the mask directly, so the mask needs an entry for every id that
        // can occur. A rejected element returns null with its body still unread at the file
        // position.
        if ((filterMask != null) && !filterMask[filterId])
        {
            return null;
        }

        GTV_Base_Element element;
        switch (code)
        {
            case 1: element = new GTV_Header_Element(file, flag, properties, filterId); break;
            case 3: element = new GTV_Group_Element(file, flag, properties, filterId); break;
            case 5: element = new GTV_Category_Element(file, flag, properties, filterId); break;
            case 6: element = new GTV_DataOnly_Element(file, flag, properties, filterId); break;
            case 100: element = new GTV_Point32_Element(file, flag, properties, filterId); break;
            case 101: element = new GTV_Line32_Element(file, flag, properties, filterId); break;
            case 102: element = new GTV_LineString32_Element(file, flag, properties, filterId); break;
            case 103: element = new GTV_Shape32_Element(file, flag, properties, filterId); break;
            case 104: element = new GTV_Arc32_Element(file, flag, properties, filterId); break;
            case 105: element = new GTV_Circle32_Element(file, flag, properties, filterId); break;
            case 106: element = new GTV_Ellipse32_Element(file, flag, properties, filterId); break;
            case TYPE_CODE_TEXT32: element = new GTV_Text32_Element(file, flag, properties, filterId); break;
            case TYPE_CODE_SYMBOL32: element = new GTV_Symbol32_Element(file, flag, properties, filterId); break;
            case 112: element = new GTV_Dimension32_Element(file, flag, properties, filterId); break;
            case 114: element = new GTV_ShapeWithHoles32_Element(file, flag, properties, filterId); break;
            case 204: element = new GTV_Arc64_Element(file, flag, properties, filterId); break;
            case 206: element = new GTV_Ellipse64_Element(file, flag, properties, filterId); break;
            default: return null;
        }
        return ReadGroupMembers(element, file);
    }

    /**
     * A group record holds only its member count; the member records follow it.
     */
    private static GTV_Base_Element ReadGroupMembers(GTV_Base_Element element, GTV_Base_File file) throws GTI_Exception
    {
        if (element instanceof GTV_Group_Element)
        {
            GTV_Group_Element group = (GTV_Group_Element) element;
            // Loops up to the stored member count; a null member (end of file or unknown code)
            // stops early and ElementCount is cut to the members read, e.g. a count of 4 ending
            // after 3 leaves 3.
            for (int i = 0; i < group.ElementCount; i++)
            {
                // Members are read with CreateElementFromFile, without the filter mask, even when
                // the group came through the filtered reader.
                GTV_Base_Element member = CreateElementFromFile(file);
                if (member == null)
                {
                    break;
                }
                group.AddSubElement(member);
            }
            group.ElementCount = group.ElementList.size();
        }
        return element;
    }
}
