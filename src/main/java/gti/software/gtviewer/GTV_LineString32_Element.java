/*
 * Represents an open polyline of 32-bit coordinate points that is read from and written to an
 * element file, drawn through the rendering context's segmented line buffer, and hit-tested as an
 * area only when it closes on itself. Reading takes the element header, an unsigned 16-bit point
 * count, the coordinate pairs and then embedded data. WriteElementToFile emits type code 102 and
 * then the same sequence, so the read and write orders must change together.
 */
package gti.software.gtviewer;

import java.io.IOException;

public class GTV_LineString32_Element extends GTV_Linear_Element
{
	public GTV_LineString32_Element()
	{ 
		super.ClearPointList(); 
	}
	
	/**
	 * Reads the whole element, display header included, from the file's current position.
	 */
	public GTV_LineString32_Element(GTV_Base_File vFile) throws GTI_Exception
	{
		ReadElement (vFile, true);
	}
	
	/**
	 * The caller has already read the header flag, properties and filter id, so they are stored
	 * here and the rest is read without the display header.
	 */
	public GTV_LineString32_Element(GTV_Base_File vFile, short vFlag, char vProperties, char vFilterId) throws GTI_Exception
	{
		super.ElementHeaderFlag = vFlag;
		super.ElementProperties = vProperties;
		super.ElementFilterId   = vFilterId;
		ReadElement(vFile, false);
	}
	
	public GTV_LineString32_Element(GTV_ElementLongPoint[] vPointList)
	{
		super.InitializePointListWithPointList(vPointList, vPointList.length);
	}
	
	public GTV_ElementType GetElementType()
	{
		return   GTV_ElementType.GTV_LineString32;
	}
	
	/**
	 * SetLikeElement carries over the shared element attributes; the points are then copied one by
	 * one, with the array length used as the count.
	 */
	public GTV_LineString32_Element CopyElement()
	{
		GTV_LineString32_Element lineElement = new GTV_LineString32_Element();
		lineElement.SetLikeElement(this);
		lineElement.InitializePointListWithPointList(super.pointList, super.pointList.length);
		
		return lineElement;
	}

	public void ReadElement(GTV_Base_File vFile, boolean vReadDisplayHeader) throws GTI_Exception
	{
		ReadElementHeader(vFile, vReadDisplayHeader);
		// The count is an unsigned 16-bit value, so at most 65535 points; WriteElementToFile
		// writes pointList.length the same way.
		int pointCount = vFile.ReadUShort();
		super.ReadLinearElement   (vFile, pointCount);
		super.ReadEmbeddedData      (vFile, false);
	}

	public boolean WriteElementToFile(GTV_Base_File vFile) throws IOException
	{
		// 102 is the element type code written ahead of the header
		return vFile.WriteByte (102)
		        && WriteElementHeaderToFile ( vFile)
		        && vFile.WriteUShort(pointList.length)
		        && WriteLinearElement(vFile, pointList.length)
		        && WriteEmbeddedDataToFile ( vFile);
	}
	
	public void Render(GTV_Rendering_Context vRenderingContext)
	{
		vRenderingContext.CreatePen(this);
		vRenderingContext.CheckForUdls(this);
		vRenderingContext.PreparePointList(super.pointList, super.pointList.length);
		
		// A segment needs two ends, so a prepared buffer holding fewer than two points draws
		// nothing.
		if (vRenderingContext.SegmentedLineInfo.PointBufferCount < 2)
		{
			return;
		}
		
		vRenderingContext.DrawLineSegments();
	}
	
	public String ElementSpecificToAscii()
	{
		return super.PointListToAscii(true);
	}
	
	public boolean IsPointInElement(DoublePoint vPoint, GTV_Rendering_Context vRenderingContext)
	{
		boolean foundPoint = false;
		
		GTViewer_SegmentedLineInfo segmentedInfo = vRenderingContext.SegmentedLineInfo;
		vRenderingContext.PreparePointList(super.pointList, super.pointList.length);
		
		// Only a line that prepares into exactly one segment is considered.
		if (segmentedInfo.SegmentBufferCount != 1)
		{
			return foundPoint;
		}
		
		// The line counts as an area only when its first and last buffered points coincide. For
		// example, a ring starting and ending at (0,0) goes to the polygon test, while an open
		// line returns false.
		if(segmentedInfo.PointBufferX[0] == segmentedInfo.PointBufferX[segmentedInfo.PointBufferCount - 1] 
		   && segmentedInfo.PointBufferY[0] == segmentedInfo.PointBufferY[segmentedInfo.PointBufferCount - 1])
		{
			foundPoint = GTI_Geometry.IsPointInPolygon (vPoint, segmentedInfo.PointBufferX, segmentedInfo.PointBufferY, segmentedInfo.PointBufferCount, 0);
		}
		
		return foundPoint;
	}
	
}
