/*
 * Represents a closed area element with the same file layout as a line string but type code 103.
 * Render and the hit tests first prepare the points into the rendering context's SegmentedLineInfo
 * and then call ClosePointBuffer, so the buffer forms a closed ring. Whether the ring is filled
 * decides both how it is drawn and whether a click must fall inside it or only near its outline.
 * IsPointInElement always uses the polygon test.
 */
package gti.software.gtviewer;

import android.graphics.Paint;

import java.io.IOException;

public class GTV_Shape32_Element extends GTV_Linear_Element
{
	public GTV_Shape32_Element()
	{
	    super.ClearPointList();
	}
	
	public GTV_Shape32_Element(GTV_Base_File vFile) throws GTI_Exception
	{
		ReadElement(vFile, true);
	}
	
	/**
	 * Flag, properties and filter id come from the caller, which has already read them, so the
	 * display header is skipped.
	 */
	public GTV_Shape32_Element(GTV_Base_File vFile, short vFlag, char vProperties, char vFilterId) throws GTI_Exception
	{
		super.ElementHeaderFlag = vFlag;
		super.ElementProperties = vProperties;
		super.ElementFilterId   = vFilterId;
		ReadElement(vFile, false);
	}
	
	/**
	 * Copies the first vPointCount points into new point objects.
	 */
	public GTV_Shape32_Element(GTV_ElementLongPoint[] vPointList, int vPointCount)
	{
	    super.InitializePointListWithPointList(vPointList, vPointCount);
	}
	
	public GTV_ElementType GetElementType()
	{
		return   GTV_ElementType.GTV_Shape32;
	}
	
	public GTV_Shape32_Element CopyElement()
	{
		GTV_Shape32_Element shapeElement = new GTV_Shape32_Element();
		shapeElement.SetLikeElement(this);
		// Uses pointCount, not the array length, to size the copy.
		shapeElement.InitializePointListWithPointList(super.pointList, super.pointCount);
		
		return shapeElement;
	}
	
	public void ReadElement(GTV_Base_File vFile, boolean vReadDisplayHeader) throws GTI_Exception
	{
		ReadElementHeader(vFile, vReadDisplayHeader);
		
		// This local shadows the field; ReadLinearElement sets the field from the array it builds.
		int pointCount = vFile.ReadUShort();
		super.ReadLinearElement   (vFile, pointCount);
		super.ReadEmbeddedData        (vFile, false);
	}

	/**
	 * The write order must match ReadElement: type code, header, unsigned 16-bit count, points,
	 * embedded data.
	 */
	public boolean WriteElementToFile(GTV_Base_File vFile) throws IOException
	{
		// 103 is the element type code written ahead of the header
		return vFile.WriteByte (103)
		        && WriteElementHeaderToFile ( vFile)
		        && vFile.WriteUShort(pointCount)
		        && WriteLinearElement(vFile, pointCount)
		        && WriteEmbeddedDataToFile ( vFile);
	}
	
	public void Render(GTV_Rendering_Context vRenderingContext)
	{
	    vRenderingContext.CreateAreaPen(this);
	    // Prepares the points with one more than the point count as a third argument, then closes
	    // the buffer into a ring.
	    vRenderingContext.PreparePointList(super.pointList, super.pointCount, super.pointCount + 1);
	    GTViewer_SegmentedLineInfo segmentedInfo = vRenderingContext.SegmentedLineInfo;
	    segmentedInfo.ClosePointBuffer();

		boolean needFill = vRenderingContext.IsFilledInContext(this);
		
		// Filled shapes draw as one filled area; otherwise the outline is stroked at the element's
		// weight with square caps after the line style check.
		if (needFill)
		{
		    vRenderingContext.DrawFilledShape();
		}
		else
		{
		    vRenderingContext.CheckForUdls(this);
		    vRenderingContext.mapPaint.setStrokeCap(Paint.Cap.SQUARE);
		    vRenderingContext.DrawLineSegments(this.ElementWeight());
		}
	}
	
	public boolean IsPointOnElement(DoublePoint vPoint, GTV_Rendering_Context vRenderingContext, double vTol)
	{
		boolean success = false;
		GTViewer_SegmentedLineInfo segmentedInfo = vRenderingContext.SegmentedLineInfo;
		// The buffer must be closed before testing, otherwise the outline test would miss the edge
		// from last point back to first.
		vRenderingContext.PreparePointList(super.pointList, super.pointCount);
		segmentedInfo.ClosePointBuffer();
		
		/* The element is treated as filled when the current style definition
		   specifies a fill (Fill != -1); otherwise the element's own fill
		   property decides. Filled elements are hit-tested as polygons,
		   others as outlines.
		*/
		boolean filledInContext = this.IsFilled();

		if (vRenderingContext.CurrentStyleDefinition != null)
		{
			if (vRenderingContext.CurrentStyleDefinition.Fill != -1)
			{
				filledInContext = true;
			}
		}
		
		if (filledInContext)
		{
			success = GTI_Geometry.IsPointInPolygon(vPoint,  segmentedInfo.PointBufferX, segmentedInfo.PointBufferY, segmentedInfo.PointBufferCount, 0);
		}
		else
		{
			success = GTI_Geometry.IsPointOnLinear (vPoint, segmentedInfo.PointBufferX, segmentedInfo.PointBufferY, 
					segmentedInfo.PointBufferCount, vTol);
		}
		
		return success;
	}

	/**
	 * Treats the shape as an area whatever its fill, testing only whether the point lies inside
	 * the closed ring.
	 */
	public boolean IsPointInElement(DoublePoint vPoint, GTV_Rendering_Context vRenderingContext)
	{
		boolean success = false;
		GTViewer_SegmentedLineInfo segmentedInfo = vRenderingContext.SegmentedLineInfo;
		vRenderingContext.PreparePointList(super.pointList, super.pointCount);
		segmentedInfo.ClosePointBuffer();

		success = GTI_Geometry.IsPointInPolygon(vPoint,  segmentedInfo.PointBufferX, segmentedInfo.PointBufferY, segmentedInfo.PointBufferCount, 0);
		return success;
	}

	/**
	 * Dumps "count|x|y|…" including the point count.
	 */
	public String ElementSpecificToAscii()
	{
	    return super.PointListToAscii(true);
	}
}
