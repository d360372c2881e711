/*
 * Represents an area made of several rings that share one point list, where PartList gives how
 * many points each ring takes, in order. Reading takes the header, a fill color byte, part count,
 * point count, the part sizes, the points and embedded data, clamping part sizes so they never
 * cover more points than the list holds. WriteElementToFile emits type code 114 and the same
 * fields in that order. Render walks the prepared buffer part by part, building one path contour
 * for each, and the hit tests pass PartList and PartCount to the geometry routines.
 */
package gti.software.gtviewer;

import android.graphics.Paint;
import android.graphics.Path;

import java.io.IOException;

public class GTV_ShapeWithHoles32_Element extends GTV_Linear_Element {
	public short FillColorId; // fill color id; defaults to 0
	public long PartCount; // number of disjoint regions outlined by the point
							// list
	public long[] PartList = null; // the number of points in each region of the
									// point list
	

	public GTV_ShapeWithHoles32_Element() {
		FillColorId = 0;

		super.ClearPointList();
		ClearPartList();
	}

	/**
	 * Reads the whole element including the display header.
	 */
	public GTV_ShapeWithHoles32_Element(GTV_Base_File vFile) throws GTI_Exception {
		ReadElement(vFile, true);
	}

	/**
	 * The caller has already read flag, properties and filter id.
	 */
	public GTV_ShapeWithHoles32_Element(GTV_File vFile, short vFlag,char vProperties, char vFilterId) throws GTI_Exception {
		super.ElementHeaderFlag = vFlag;
		super.ElementProperties = vProperties;
		super.ElementFilterId = vFilterId;
		ReadElement(vFile, false);
	}

	public GTV_ElementType GetElementType() {
		return GTV_ElementType.GTV_ShapeWithHoles32;
	}

	/**
	 * Copies points and part sizes into new storage after the shared attributes.
	 */
	public GTV_ShapeWithHoles32_Element CopyElement() {
		GTV_ShapeWithHoles32_Element shape32 = new GTV_ShapeWithHoles32_Element();

		shape32.SetLikeElement(this);
		shape32.InitializePointListWithPointList(pointList, pointCount);
		shape32.InitializePartListWithPartList(PartList, PartCount);

		return shape32;
	}

	public void ReadElement(GTV_Base_File vFile, boolean vReadDisplayHeader) throws GTI_Exception {
		ReadElementHeader(vFile, vReadDisplayHeader);

		// The fill color id is stored as one byte.
		FillColorId = (short)(vFile.ReadByte());

		// Both counts are unsigned 32-bit values.
		long partCount = vFile.ReadUInt();
		long pointCount = vFile.ReadUInt();
		// The count is narrowed to int and floored at 0, so 40000 stays 40000 and only a count past
		// the int range becomes 0.
		long listPointCount = Math.max((int) pointCount, 0);

		// each part takes at least one point of the point list, and the parts
		// together cover no more points than the list holds
		InitializePartList(Math.min(partCount, listPointCount));

		// Sizes are clamped to the points left. With 10 points and sizes 4, 4, 5 the list becomes
		// 4, 4, 2. With 5 parts but 2 points only two sizes are kept, yet all five are still read
		// so the stream stays aligned for the points.
		long remainingPoints = listPointCount;
		for (long i = 0; i < partCount; i++) {
			long partSize = vFile.ReadUInt();
			if (i < PartCount) {
				partSize = Math.min(partSize, remainingPoints);
				PartList[(int) i] = partSize;
				remainingPoints -= partSize;
			}
		}

		// The cast cannot overflow because listPointCount came from an int.
		super.ReadLinearElement(vFile,(int) listPointCount);
		super.ReadEmbeddedData(vFile, false);
	}

	/**
	 * Stops at the first failed write and returns false.
	 */
	public boolean WritePartList(GTV_Base_File vFile) throws IOException {
		boolean success = true;

		for (int i = 0; (success && i < PartCount); i++) {
			success &= vFile.WriteUInt(PartList[i]);
		}

		return success;
	}

	/**
	 * The field order must match ReadElement exactly.
	 */
	public boolean WriteElementToFile(GTV_Base_File vFile) throws IOException {
		// 114 is the element type code written ahead of the header
		return vFile.WriteByte(114)
				&& WriteElementHeaderToFile(vFile)
				&& vFile.WriteByte(FillColorId)
				&& vFile.WriteUInt(PartCount)
				&& vFile.WriteUInt(pointCount)
				&& WritePartList(vFile)
				&& WriteLinearElement(vFile, pointCount)
				&& WriteEmbeddedDataToFile(vFile);

	}

	/**
	 * The base comparison already checks attributes and every point; this adds fill color, part
	 * count and each part size.
	 */
	public boolean Compare(GTV_Base_Element vRHS) {
		boolean match = false;

		if (super.Compare(vRHS) == false) {
			return match;
		}

		GTV_ShapeWithHoles32_Element rhs = (GTV_ShapeWithHoles32_Element) vRHS;

		if (FillColorId != rhs.FillColorId) {
			return match;
		}

		if (PartCount != rhs.PartCount) {
			return match;
		}

		for (int i = 0; i < PartCount; i++) {
			if (PartList[i] != rhs.PartList[i]) {
				return match;
			}
		}

		match = true;

		return match;
	}

	/**
	 * Creates a zeroed array of vPartCount sizes; the count is narrowed to int for the allocation.
	 */
	public void InitializePartList(long vPartCount) {
		PartList = null;
		PartCount = vPartCount;

		PartList = new long[(int) vPartCount];
	}

	/**
	 * Copies the first vPartCount sizes from vPartList.
	 */
	public void InitializePartListWithPartList(long[] vPartList, long vPartCount) {
		InitializePartList(vPartCount);

		System.arraycopy(vPartList, 0, PartList, 0, (int) vPartCount);
	}

	public void ClearPartList() {
		PartCount = 0;

		if (PartList != null) {
			PartList = null;
		}
	}

	public void Render(GTV_Rendering_Context vRenderingContext) {
		// The loops below index the buffer by part sizes, so the buffer must hold the points in
		// pointList order, one buffered point per listed point.
		vRenderingContext.PreparePointListNoFilter(super.pointList, super.pointCount);
		GTViewer_SegmentedLineInfo segmentedInfo = vRenderingContext.SegmentedLineInfo;
		
		 boolean needFill = vRenderingContext.IsFilledInContext(this);
		 
		
        if (needFill)
        {
            
		vRenderingContext.CreateAreaPenForShapeWithHoles(this, true);
		// drawing area with holes 
		Path SegPath = new Path();
		// one closed contour per part; holes come from the even-odd fill rule
		int pointIndex = 0;
		// Each part takes the next PartList[i] buffered points. Sizes 5 and 4 give one contour
		// from indices 0 to 4 and one from 5 to 8; the walk stops early if the buffer runs out.
		for (int i = 0; i < PartCount; i++) {
			long pointCount = PartList[i];

			if (pointIndex >= segmentedInfo.PointBufferCount) {
				break;
			}
			float x = (float) segmentedInfo.PointBufferX[pointIndex];
			float y = (float) segmentedInfo.PointBufferY[pointIndex];
			SegPath.moveTo(x, y);
			pointIndex++;
			for (int j = 1; j < pointCount && pointIndex < segmentedInfo.PointBufferCount; j++) {
				x = (float) segmentedInfo.PointBufferX[pointIndex];
				y = (float) segmentedInfo.PointBufferY[pointIndex];
				SegPath.lineTo(x, y);
				pointIndex++;
			}
			SegPath.close(); // just to make sure we have path closed
								// (start point and end point are equals)
		}

		// With the even-odd rule an inner ring cuts a hole in the ring around it.
		SegPath.setFillType(Path.FillType.EVEN_ODD);
		// draw non-filled border
		vRenderingContext.mapPaint.setColor(vRenderingContext.borderCol);
		vRenderingContext.mapPaint.setStyle(Paint.Style.STROKE);
		vRenderingContext.mapCanvas.drawPath(SegPath, vRenderingContext.mapPaint);
		// draw filled area
		vRenderingContext.mapPaint.setColor(vRenderingContext.fillCol);
		vRenderingContext.mapPaint.setStyle(Paint.Style.FILL);
		vRenderingContext.mapCanvas.drawPath(SegPath, vRenderingContext.mapPaint);
        }else
        {
            // draw no fill element
            vRenderingContext.mapPaint.setStyle(Paint.Style.STROKE);
            vRenderingContext.CreateAreaPenForShapeWithHoles(this, false);
            Path SegPath = new Path();
            int pointIndex = 0;
            for (int i = 0; i < PartCount; i++) {
                long pointCount = PartList[i];
                if (pointIndex >= segmentedInfo.PointBufferCount) {
                    break;
                }
                float x = (float) segmentedInfo.PointBufferX[pointIndex];
                float y = (float) segmentedInfo.PointBufferY[pointIndex];
                SegPath.moveTo(x, y);
                pointIndex++;
                for (int j = 1; j < pointCount && pointIndex < segmentedInfo.PointBufferCount; j++) {
                    x = (float) segmentedInfo.PointBufferX[pointIndex];
                    y = (float) segmentedInfo.PointBufferY[pointIndex];
                    SegPath.lineTo(x, y);
                    pointIndex++;
                }
               
                // draw non-filled border
              
                vRenderingContext.mapCanvas.drawPath(SegPath, vRenderingContext.mapPaint);
               
            }
            
        }
		return;

	}

	/**
	 * Produces "fill|parts|points|size|…|x|y|…"; fill 2 with one part of 3 points starts
	 * "2|1|3|3|".
	 */
	public String ElementSpecificToAscii() {
		StringBuffer OutputBuffer = new StringBuffer();

		OutputBuffer.append(FillColorId);
		OutputBuffer.append("|");
		OutputBuffer.append(PartCount);
		 OutputBuffer.append("|");
		 OutputBuffer.append(pointCount);
		 OutputBuffer.append("|");
		 
		for (int i = 0; i < PartCount; i++)
		{
		OutputBuffer.append(PartList[i]);
		 OutputBuffer.append("|");
		 }

		OutputBuffer.append(super.PointListToAscii(false));
		return OutputBuffer.toString();
	}

	public boolean IsPointOnElement(DoublePoint vPoint, GTV_Rendering_Context vRenderingContext, double vTol) {
		GTViewer_SegmentedLineInfo segmentedInfo = vRenderingContext.SegmentedLineInfo;
		// Hit tests prepare the buffer with PreparePointList and read it through the part sizes.
		vRenderingContext.PreparePointList(super.pointList, super.pointCount);

		// filled when the current style sets a fill, otherwise the element's own fill property decides
		boolean filledInContext = this.IsFilled();

		if (vRenderingContext.CurrentStyleDefinition != null && vRenderingContext.CurrentStyleDefinition.Fill != -1) {
			filledInContext = true;
		}

		if (filledInContext) {
			return GTI_Geometry.IsPointInPolygonWithHoles(vPoint, segmentedInfo.PointBufferX, segmentedInfo.PointBufferY,
					PartList, PartCount);
		}

		return GTI_Geometry.IsPointOnPolygonWithHoles(vPoint, segmentedInfo.PointBufferX, segmentedInfo.PointBufferY,
				PartList, PartCount, vTol);
	}

	/**
	 * Always tests the point as inside the area, holes excluded, regardless of fill.
	 */
	public boolean IsPointInElement(DoublePoint vPoint, GTV_Rendering_Context vRenderingContext) {
		GTViewer_SegmentedLineInfo segmentedInfo = vRenderingContext.SegmentedLineInfo;
		vRenderingContext.PreparePointList(super.pointList, super.pointCount);

		return GTI_Geometry.IsPointInPolygonWithHoles(vPoint, segmentedInfo.PointBufferX, segmentedInfo.PointBufferY,
				PartList, PartCount);
	}

}
