/*
 * Represents a group element whose sub-elements sit under one shared header and embedded data.
 * ReadElement reads the header, an unsigned 16-bit sub-element count and the embedded data,
 * keeping the count in ElementCount while ElementList starts empty. In this class entries are
 * added only through AddSubElement, and several methods index ElementList up to ElementCount, so
 * the list must hold at least that many entries before they run. Render chooses its behaviour from
 * ElementExtendedStyle: 0 and unlisted values render each child, 1 joins every child's points into
 * one stroked path, 2 strokes that path and may fill it, and 3 draws nothing.
 */
package gti.software.gtviewer;

import android.graphics.Paint;
import android.graphics.Path;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GTV_Group_Element extends GTV_Displayable_Element
{
    /* public fields */
    public List<GTV_Base_Element> ElementList = new ArrayList<GTV_Base_Element>();
    /**
     * The expected number of children. It is set from the file or by CopyElement and is not
     * changed by AddSubElement.
     */
    public int ElementCount;

    /* constructors */
    public GTV_Group_Element()
    {
        super();
        ElementCount = 0;
    }

    /**
     * Reads the element header itself. The four-argument constructor instead takes header fields
     * the caller has already read and skips that step.
     */
    public GTV_Group_Element(final GTV_Base_File fp)
        throws GTI_Exception
    {
        super();
        ReadElement(fp, true);
    }

    public GTV_Group_Element(final GTV_Base_File fp,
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
    public void InitializeElementList()
    {
        ElementList = new ArrayList<GTV_Base_Element>();
        ElementCount = 0;
    }

    /**
     * Only records the expected count; the list itself starts empty with no entries.
     */
    public void InitializeElementListWithSize(final int nListSize)
    {
        ElementList = new ArrayList<GTV_Base_Element>();
        ElementCount = nListSize;
    }

    public void ClearElementList()
    {
        // Leaves ElementList null, so AddSubElement, GetElementRange and any loop that reaches
        // ElementList.get throw until a new list is set.
        ElementList = null;
        ElementCount = 0;
    }

    public void AddSubElement(final GTV_Base_Element oElement)
    {
        ElementList.add(oElement);
    }

    @Override
	public GTV_ElementType GetElementType()
    {
        return GTV_ElementType.GTV_Group;
    }

    @Override
    public GTV_Group_Element CopyElement()
    {
        GTV_Group_Element oCopiedElement = new GTV_Group_Element();
        oCopiedElement.SetLikeElement(this);

        // Each of the first ElementCount children is copied through its own CopyElement rather
        // than added by reference.
        for (int i = 0; i < ElementCount; i++)
        {
            oCopiedElement.AddSubElement(
                (GTV_Base_Element)ElementList.get(i).CopyElement());
        }
        // Set explicitly because AddSubElement does not update the count.
        oCopiedElement.ElementCount = ElementCount;

        return oCopiedElement;
    }

    @Override
    public DoubleRange GetElementRange(final GTV_Rendering_Context oRenderingContext)
    {
        // An empty list gives null. Otherwise each child's range is added into one new DoubleRange
        // through AddRangeFromDoubleRange.
        if (ElementList.size() == 0)
        {
            return null;
        }
        DoubleRange oElementsRange = new DoubleRange();
        for (int i = 0; i < ElementList.size(); i++) 
        {
        	DoubleRange t = null;
        	t = ElementList.get(i).GetElementRange(oRenderingContext);
            oElementsRange.AddRangeFromDoubleRange(t);
        }
        return oElementsRange;
    }

    @Override
    public void ReadElement(final GTV_Base_File fp, 
                            final boolean bReadElementHeader)
        throws GTI_Exception
    {
        /* read element header */
        ReadElementHeader(fp, bReadElementHeader);

        /* read sub-element count */
        ElementCount = fp.ReadUShort();
        // The count lies in 0..65535 because it comes from an unsigned 16-bit field. These reads
        // must stay in the same order as the writes in WriteElementToFile.
        InitializeElementListWithSize(ElementCount);

        /* read embedded data */
        ReadEmbeddedData(fp, false);
    }

    /**
     * Writes type byte 3, the header, the count as an unsigned 16-bit value and the embedded data.
     * It returns false at the first write that fails, and after the type byte the order matches
     * ReadElement.
     */
    @Override
    public boolean WriteElementToFile(final GTV_Base_File fp)
        throws IOException
    {
        /* write element type see */
        if (!fp.WriteByte(3))
        {
            return false;
        }

        /* write element header */
        if (!WriteElementHeaderToFile(fp))
        {
            return false;
        }

        /* write sub-element count */
        if (!fp.WriteUShort(ElementCount))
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
    public GTV_ElementLongPoint[] GetPointList(
        final GTV_PointListType oPointListToGet,
        GTV_ElementLongPoint[] oReturnValue,
        final int nOptionalDoubleSizedArraySize,
        final int iStartIndex)
    {
        GTV_ElementLongPoint[] oPointList = null;

        // Returns null when there are no children. Every child gets the same oReturnValue array,
        // and the result is whatever the last child returns.
        if ((ElementList != null) && (ElementList.size() != 0))
        {
            // After the first sub element, the last argument is passed for both sizes
            int nArraySize = nOptionalDoubleSizedArraySize;

            // Get the point list of all the sub elements
            for (int i = 0; i < ElementList.size(); i++)
            {
                oPointList = ElementList.get(i).GetPointList(
                    oPointListToGet,
                    oReturnValue,
                    nArraySize,
                    iStartIndex);
                // For example, with three children and arguments (type, arr, 10, 0), the first
                // child gets size 10 and the next two get 0.
                nArraySize = iStartIndex;
            }
        }

        return oPointList;
    }

    @Override
    public int GetMaxPointListCount()
    {
        // Returns -1 when there is no list or the count is zero. Otherwise it sums every child's
        // count, so a child reporting -1 lowers the total; for example, children with 4, 3 and -1
        // give 6.
        if ((ElementList == null) || (ElementCount == 0))
        {
            return -1;
        }

        int nTotalNumberOfPoints = 0;

        for (int i = 0; i < ElementCount; i++)
        {
            nTotalNumberOfPoints += ElementList.get(i).GetMaxPointListCount();
        }

        return nTotalNumberOfPoints;
    }

    @Override
    public void Render(final GTV_Rendering_Context oRenderingContext)
    {
        // Style 0 skips null children, unlike the fallback branch at the end.
        if (ElementExtendedStyle == 0)
        {
            for (int i = 0; i < ElementCount; i++)
            {
                final GTV_Base_Element oElement = ElementList.get(i);
                if (oElement != null)
                {
                    oElement.Render(oRenderingContext);
                }
            }
        }
        else if (ElementExtendedStyle == 1)
        {
            oRenderingContext.CreatePen((GTV_Displayable_Element)this);
            oRenderingContext.CheckForUdls((GTV_Displayable_Element)this);

            // Takes the largest single child count, not the sum, because one buffer of this size
            // is handed to each child in turn. Negative child counts leave it at 0.
            int nMaxPointCount = 0;
            for (int iElementIndex = 0; iElementIndex < ElementCount; iElementIndex++)
            {
                final int nTmpPointCount = ElementList.get(iElementIndex).GetMaxPointListCount();
                if (nTmpPointCount > nMaxPointCount)
                {
                    nMaxPointCount = nTmpPointCount;
                }
            }

            if (nMaxPointCount == 0)  // Lets not crash if there are no points available
            {
                return;
            }

            GTV_ElementLongPoint[] oPointList = new GTV_ElementLongPoint[nMaxPointCount];

            int iPointCount = 0;
            Path oPath = new Path();

            for (int iElementIndex = 0; iElementIndex < ElementCount; iElementIndex++)
            {
                oPointList = ElementList.get(iElementIndex).GetPointList(GTV_PointListType.GTV_PointListType_AllPoints, oPointList, 0, 0);
                // A null point list is passed with length 0. The prepared points land in the
                // shared SegmentedLineInfo, which is read right after and overwritten for the next
                // child.
                oRenderingContext.PreparePointList(oPointList, (oPointList != null) ? oPointList.length : 0);
                final GTViewer_SegmentedLineInfo oLineInfo = oRenderingContext.SegmentedLineInfo;

                if (oLineInfo.PointBufferCount < 1)
                {
                    continue;
                }

                for (int iIndex = 0; iIndex < oLineInfo.PointBufferCount; iIndex++)
                {
                    // Only the very first point across all children starts the path with moveTo.
                    // Every later point, each later child's first point included, is joined with
                    // lineTo, so the children form one continuous polyline. For example, child A
                    // with 2 points and child B with 3 give moveTo A0, then lineTo A1, B0, B1, B2.
                    if (iPointCount == 0)
                    {
                        oPath.moveTo((float) oLineInfo.PointBufferX[iIndex], (float) oLineInfo.PointBufferY[iIndex]);
                    }
                    else
                    {
                        oPath.lineTo((float) oLineInfo.PointBufferX[iIndex], (float) oLineInfo.PointBufferY[iIndex]);
                    }
                    iPointCount++;
                }
            }    

            oRenderingContext.mapPaint.setStyle(Paint.Style.STROKE);
            oRenderingContext.mapCanvas.drawPath(oPath, oRenderingContext.mapPaint);

        }
        else if (ElementExtendedStyle == 2)
        {
            // Builds the path as style 1 does, but with CreateAreaPen and without CheckForUdls.
            oRenderingContext.CreateAreaPen((GTV_Displayable_Element)this);

            int nMaxPointCount = 0;
            for (int iElementIndex = 0; iElementIndex < ElementCount; iElementIndex++)
            {
                final int nTmpPointCount = ElementList.get(iElementIndex).GetMaxPointListCount();
                if (nTmpPointCount > nMaxPointCount)
                {
                    nMaxPointCount = nTmpPointCount;
                }
            }

            if (nMaxPointCount == 0)  // Lets not crash if there are no points available
            {
                return;
            }

            GTV_ElementLongPoint[] oPointList = new GTV_ElementLongPoint[nMaxPointCount];

            int iPointCount = 0;
            Path oPath = new Path();

            for (int iElementIndex = 0; iElementIndex < ElementCount; iElementIndex++)
            {
                oPointList = ElementList.get(iElementIndex).GetPointList(GTV_PointListType.GTV_PointListType_AllPoints, oPointList, 0, 0);
                oRenderingContext.PreparePointList(oPointList, (oPointList != null) ? oPointList.length : 0);

                if (oRenderingContext.SegmentedLineInfo.PointBufferCount < 1)
                {
                    continue;
                }

                final GTViewer_SegmentedLineInfo oLineInfo = oRenderingContext.SegmentedLineInfo;
                for (int iIndex = 0; iIndex < oLineInfo.PointBufferCount; iIndex++)
                {
                    if (iPointCount == 0)
                    {
                        oPath.moveTo((float) oLineInfo.PointBufferX[iIndex], (float) oLineInfo.PointBufferY[iIndex]);
                    }
                    else
                    {
                        oPath.lineTo((float) oLineInfo.PointBufferX[iIndex], (float) oLineInfo.PointBufferY[iIndex]);
                    }
                    iPointCount++;
                }
            }

            final boolean bFilled = oRenderingContext.IsFilledInContext(this);

            // Draw the border, then the fill if the area is filled
            oRenderingContext.mapPaint.setColor(oRenderingContext.borderCol);
            oRenderingContext.mapPaint.setStyle(Paint.Style.STROKE);
            oRenderingContext.mapCanvas.drawPath(oPath, oRenderingContext.mapPaint);

            if (bFilled)
            {
                // The fill reuses the same path after the border. Android's FILL style closes each
                // open contour implicitly, so the path need not end on its first point.
                oRenderingContext.mapPaint.setColor(oRenderingContext.fillCol);
                oRenderingContext.mapPaint.setStyle(Paint.Style.FILL);
                oRenderingContext.mapCanvas.drawPath(oPath, oRenderingContext.mapPaint);
            }
        }
        else if (ElementExtendedStyle == 3)
        {
            // Nothing is rendered for this style
        }

        else
        {
            // Unlike style 0, this branch does not check for null children.
            for (int i = 0; i < ElementCount; i++)
            {
                final GTV_Base_Element oElement = ElementList.get(i);
                oElement.Render(oRenderingContext);
            }
        }
    }

    @Override
    public boolean IsPointOnElement(
        final DoublePoint oPoint,
        final GTV_Rendering_Context oRenderingContext,
        final double dEpsilonInDispCoord)
    {
        boolean bReturnValue = false;
        // Returns true at the first child that reports a hit, so a group with a zero count never
        // hits.
        for (int i = 0; i < ElementCount; i++)
        {
            if (ElementList.get(i).IsPointOnElement(oPoint, oRenderingContext, dEpsilonInDispCoord))
            {
                bReturnValue = true;
                break;
            }
        }
        return bReturnValue;
    }

    @Override
    public String ElementSpecificToAscii()
    {
        StringBuffer oElementAsciiString = new StringBuffer();

        // The layout is "count|embedded data" followed by each child's ToAscii on its own line;
        // for example, two children give "2|<embedded>\n<child 1>\n<child 2>".
        oElementAsciiString.append(ElementCount);

        oElementAsciiString.append("|");
        oElementAsciiString.append(EmbeddedDataToAscii());

        for (int i = 0; i < ElementCount; i++)
        {
            final GTV_Base_Element oElement = ElementList.get(i);
            oElementAsciiString.append("\n");

            //Append the string that is created by oElement.ToAscii();
            oElementAsciiString.append(oElement.ToAscii());

        }
        return (oElementAsciiString).toString();
    }

    @Override
    public boolean IsPointInElement(final DoublePoint oPointToCheck,
                                                    final GTV_Rendering_Context oRenderingContext) {
        // A hit in any single child is enough.
        for (int i = 0; i < ElementCount; i++)
        {
            if (ElementList.get(i).IsPointInElement(oPointToCheck, oRenderingContext))
            {
                return true;
            }
        }

        // Only groups made of lines can form a closed polygon
        for (int i = 0; i < ElementCount; i++)
        {
            final GTV_ElementType eElementType = ElementList.get(i).GetElementType();

            if ((eElementType != GTV_ElementType.GTV_Line32) &&
                (eElementType != GTV_ElementType.GTV_LineString32))
            {
                return false;
            }
        }

        // Sums the children's counts to size one buffer for all points.
        final int nMaxPointCount = GetMaxPointListCount();
        if (nMaxPointCount <= 0)
            return false;

        final GTViewer_SegmentedLineInfo oLineInfo = oRenderingContext.SegmentedLineInfo;

        GTV_ElementLongPoint[] oPointList = new GTV_ElementLongPoint[nMaxPointCount];
        // Every child is asked for all its points into this buffer. The closed check below uses
        // the first and last entries of the array that comes back.
        oPointList = GetPointList(GTV_PointListType.GTV_PointListType_AllPoints, oPointList, 0, 0);

        // Check if the first and last points are the same
        if ((oPointList[0].X == oPointList[oPointList.length - 1].X) &&
            (oPointList[0].Y == oPointList[oPointList.length - 1].Y))
        {
            oRenderingContext.PreparePointList(oPointList, oPointList.length);
            // Fewer than two prepared points cannot form a polygon, so the result is false.
            if (oRenderingContext.SegmentedLineInfo.PointBufferCount < 2) {
                return false;
            }

            return GTI_Geometry.IsPointInPolygon(
                oPointToCheck, oLineInfo.PointBufferX, oLineInfo.PointBufferY, oLineInfo.PointBufferCount, 0);
        }

        return false;
    }
}
