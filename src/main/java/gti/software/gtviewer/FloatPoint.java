/*
 * Holds a 2D point as two floats, built from values, an array, a narrowed DoublePoint, or read
 * from a file.
 */
package gti.software.gtviewer;

import java.io.IOException;

public class FloatPoint {
	public float X;
	public float Y;
	
	public FloatPoint(float x, float y) {
		X = x;
		Y = y;
	}
	
	/**
	 * Reads X then Y, the same order WriteToFile writes them.
	 */
	public FloatPoint(GTV_Base_File file) {
		 X = file.ReadFloat();
		 Y = file.ReadFloat();  
	}
	
	public FloatPoint(float[] pt) {
		X = pt[0];
		Y = pt[1];
		
	}

	public FloatPoint(DoublePoint doublePoint) {
		X = (float)doublePoint.X;
		Y = (float)doublePoint.Y; 
	}

	public boolean WriteToFile(GTV_Base_File file) throws IOException {
		// && short-circuits, so Y is not written when writing X returns false.
		return	file.WriteFloat(X) && file.WriteFloat(Y);
	}
}
