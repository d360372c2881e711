/*
 * Holds the point list shared by line strings, shapes and shapes with holes, and gives them raw
 * coordinate reading and writing, comparison, range, hit tests, transforms, an ASCII dump and
 * vertex editing with handles. pointList and pointCount travel together, and most loops run to
 * pointCount, so the two must match. Subclasses read their own point count and pass it to
 * ReadLinearElement. Hit tests and handle drawing work on the rendering context's
 * SegmentedLineInfo, which PreparePointList fills from pointList before it is read.
 */
package gti.software.gtviewer;

import android.util.Log;

import java.io.IOException;

/*
 * GTV_Linear_Element includes the functionality that is common to the
 * following: GTV_LineString32_Element GTV_Shape32_Element
 * GTV_ShapeWithHoles32_Element
 */

public class GTV_Linear_Element extends GTV_Displayable_Element {
	public GTV_ElementLongPoint[] pointList;
	/**
	 * Number of valid points; loops use this rather than the array length.
	 */
	public int pointCount;

	/**
	 * Creates vPointCount fresh points, all at (0,0).
	 */
	public void InitializePointList(int vPointCount) {
		pointList = new GTV_ElementLongPoint[vPointCount];

		pointCount = vPointCount;

		for (int i = 0; i < vPointCount; i++) {
			pointList[i] = new GTV_ElementLongPoint(0, 0);
		}
	}

	/**
	 * Each point is copied, so editing X or Y through one list does not show in the other.
	 */
	public void InitializePointListWithPointList(GTV_ElementLongPoint[] vPointList, int vPointCount) {
		pointList = new GTV_ElementLongPoint[vPointCount];
		pointCount = vPointCount;

		for (int i = 0; i < pointCount; i++)
			pointList[i] = new GTV_ElementLongPoint(vPointList[i].X, vPointList[i].Y);
	}

	/**
	 * Drops the list and zeroes the count; when the list is already null the count is left as it
	 * is.
	 */
	public void ClearPointList() {
		if (pointList != null) {
			for (GTV_ElementLongPoint ptix : pointList) {
			}

			pointCount = 0;
			pointList = null;
		}
	}
	
	/**
	 * Each point is two unsigned 32-bit values, X then Y; pointCount is set from the new array
	 * afterwards.
	 */
	public void ReadLinearElement(GTV_Base_File vFile, int vPointCount) throws GTI_Exception
	{
		pointList = new GTV_ElementLongPoint[vPointCount];
	
		for (int i = 0; i < vPointCount; i++)
		{
			   long x = vFile.ReadUInt();
			   long y = vFile.ReadUInt();
		
			   pointList[i] = new GTV_ElementLongPoint(x,y);
			   
		}
		
		pointCount = pointList.length;

	}

	/**
	 * Writes X then Y for the first vPointCount points. The result is true unless a write throws
	 * IOException.
	 */
	public boolean WriteLinearElement(GTV_Base_File vFile,int vPointCount) throws IOException
	{
		for (int i = 0; i < vPointCount; i++)
		{
			vFile.WriteUInt (pointList[i].X);
			vFile.WriteUInt (pointList[i].Y);
		}
	
		return true;
	}
		
	
	/**
	 * The base comparison runs first, so the cast is reached only after it passes; then counts and
	 * every coordinate must match exactly.
	 */
	public boolean Compare(GTV_Base_Element vRHS)
	{
		boolean match = false;
	
		if ( super.Compare(vRHS) == false )
		{
			return match;
		}
	
		GTV_Linear_Element rhs = (GTV_Linear_Element)vRHS;
	
		if (pointCount != rhs.pointCount )
		{
			return match;
		}
	
		for ( int i = 0; i < pointCount; i++)
		{
			if ( (pointList[i].X != rhs.pointList[i].X) || (pointList[i].Y != rhs.pointList[i].Y)  )
			{
				return match;
			}
		}
	
		match = true;
	
		return match;
	}
	
	/**
	 * The range covers every entry of the pointList array.
	 */
	public DoubleRange GetElementRange (GTV_Rendering_Context vRenderingContext)
	{
		 return (new DoubleRange(pointList)); 
		
	}
	
	public GTV_ElementLongPoint[] GetPointList (GTV_PointListType vPointList, GTV_ElementLongPoint[] vReturnPointList, int vReturnPointMax, int vReturnPointCount)
	{
		GTV_ElementLongPoint[] pointList = null;
		
		// Returns null when there are no points.
		if ((this.pointList == null) || (this.pointCount <= 0))
		 {		 
		 return pointList;
		 }
		
		
		pointList = new GTV_ElementLongPoint[this.pointCount];
		
		if (vPointList == GTV_PointListType.GTV_PointListType_FirstAndLastPoints)
		{
			pointList[vReturnPointMax] = this.pointList[0];
			pointList[vReturnPointMax + 1] = this.pointList[this.pointCount-1];
		}
		else
		{
			// arraycopy copies references, so the returned array shares its point objects with
			// this element.
			System.arraycopy(this.pointList,0,pointList,0,this.pointCount);
		}
		
		return  pointList; 
	}
	
	public int GetMaxPointListCount()
	{
		return pointCount;
	}

	/**
	 * Prepares this element's points into the shared buffer and tests whether vPoint lies within
	 * vTol of the buffered polyline.
	 */
	public boolean IsPointOnElement(DoublePoint vPoint, GTV_Rendering_Context vRenderingContext, double vTol)
	{
		boolean success = false;
		GTViewer_SegmentedLineInfo segmentedInfo = vRenderingContext.SegmentedLineInfo;
		vRenderingContext.PreparePointList(pointList, pointCount);

		success = GTI_Geometry.IsPointOnLinear (vPoint, segmentedInfo.PointBufferX, segmentedInfo.PointBufferY,
		        segmentedInfo.PointBufferCount, vTol);
		
		return success;
	}
	
	/**
	 * Produces "count|x|y|x|y|…"; for points (1,2) and (3,4) with the count it gives "2|1|2|3|4|".
	 */
	public String PointListToAscii( boolean vPrintPointCount )
	{
		
	StringBuffer OutputBuffer = new StringBuffer();
	
	if (vPrintPointCount)
		{
			OutputBuffer.append (pointCount);
			OutputBuffer.append ("|");
		}
	
	for (int i = 0; i < pointCount; i++)
		{
			OutputBuffer.append (pointList[i].X);
			OutputBuffer.append( "|");
			OutputBuffer.append (pointList[i].Y);
			OutputBuffer.append ("|");
		}
		return OutputBuffer.toString();
			
	}
	public void RotateFromOriginXYByAngle(double vOriginX, double vOriginY, double vAngle)
	{
		DoublePoint pivotPoint = new DoublePoint(vOriginX,vOriginY);
	
		for (int i = 0; i < pointCount; i++)
		{
			DoublePoint rotatedPoint = GTI_Geometry.RotatePoint(pivotPoint, vAngle, new DoublePoint
					(pointList[i].X, pointList[i].Y));
				
			// The rotated double result is cast to long, truncating toward zero, so repeated
			// rotations can drift.
			pointList[i].X = (long) rotatedPoint.X;
			pointList[i].Y = (long) rotatedPoint.Y;
		}
	}
	
	public void ScaleFromOriginXYByFactor(double vOriginX, double vOriginY, double vFactor)
	{
		for (int i = 0; i < pointCount; i++)
		{
			// Scales each offset from the origin; origin (10,10), factor 2 and point (15,10) give
			// (20,10).
			pointList[i].X = (long)((pointList[i].X -vOriginX) * vFactor +  vOriginX);
			pointList[i].Y = (long)((pointList[i].Y -vOriginY) * vFactor +  vOriginY);
		}
	}
	public void MoveWithDeltaXY(double vDeltaX, double vDeltaY)
	{
		for(int i =0; i< pointCount; i++)
		{
			// The compound assignment adds a double to a long and narrows back, truncating: X 5
			// plus 0.7 stays 5.
			pointList[i].X += vDeltaX;
			pointList[i].Y += vDeltaY;
		}
	
    }
	
	/**
	 * Centre of the range built from the full point list.
	 */
	public DoublePoint GetCenterPoint(GTV_Rendering_Context vRenderingContext)
	{
		 return GetElementRange(vRenderingContext).GetCenter();
		

	}
	
	public boolean AllowVertexEdit()
	{
		// Vertex editing is allowed only for 1 to 20 points.
		return ((pointCount > 0) && (pointCount <= 20));
	}
	 
	 // model coordinates
 public int IsVertexAtPointXYWithTolerance (double vPointX, double vPointY, double vTolerance)
	 {
		 // Returns the index of the first vertex inside the range around the point expanded by
		 // vTolerance, or -1 when none is.
		 int index = -1;
		 
	     DoubleRange vertexRange  = new DoubleRange(vPointX, vPointY);
	     vertexRange.Expand(vTolerance);
	 
	 DoublePoint  vertex =new DoublePoint(); 
 
    for (int i = 0; i < pointCount; i++)
    {
     
        vertex.X = pointList[i].X;
      
        vertex.Y = pointList[i].Y;

        if ( vertexRange.ContainsPoint (vertex) )
        {
            index = i;
            break;
        }
    }

     return (index);
}
 
 public boolean UpdateVertexWithDeltaXY (int vVertex, double vDeltaX, double vDeltaY)
 {
     boolean rc = true;

     // An index outside 0 to pointCount-1 changes nothing and returns false; in-range moves
     // truncate as in MoveWithDeltaXY.
     if (((vVertex) >= 0) && ((vVertex) < pointCount))
     {
         pointList[vVertex].X += vDeltaX;
         pointList[vVertex].Y += vDeltaY;
     }
     else
     {
         rc = false;
     }

     return (rc);
 }
	
	/**
	 * Handles are placed from the prepared point buffer, not from pointList, so this element's
	 * points must have been prepared first. The selected vertex gets size SELECTED_HANDLE_SIZE and mode 3; the
	 * others get size HANDLE_SIZE and mode 0.
	 */
	public void RenderHandlesWithSelectedVertex (GTV_Rendering_Context vRenderingContext, int vVertex)
    {
     
    // The save and restore pair keeps canvas state set while drawing handles from leaking into
    // later drawing.
    vRenderingContext.mapCanvas.save();
     
   GTViewer_SegmentedLineInfo lineInfo = vRenderingContext.SegmentedLineInfo;   
    
    for (int i = 0; i < pointCount; i++)
    {
        int handleMode;
        int handleSize;

         
         
            if (vVertex == i)
            {
                
            	handleSize = GTViewer_Constants.SELECTED_HANDLE_SIZE;
                handleMode = 0x03;
            }
            else
            {
                handleSize = GTViewer_Constants.HANDLE_SIZE;
                handleMode = 0x00;
            }
            if (handleMode == 0x03)
        	 {
        		Log.e("GTViewer", "Vertex: "+ i);
        	 }
        	 vRenderingContext.DrawHandleAtXYUsingSizeAndMode( (float)lineInfo.PointBufferX[i],(float) lineInfo.PointBufferY[i], handleSize, handleMode);    	 
         
        
            
         
    }
    
   vRenderingContext.mapCanvas.restore();
}
 
	}
