/*
 * Integer 2-D point built from raw values, arrays, a DoublePoint or a GTV_Base_File, and written
 * to a file as X then Y.
 */
package gti.software.gtviewer;

import java.io.IOException;

public class IntPoint {
	public int X;
	public int Y;
	
	public IntPoint(int x, int y)
	{
		X = x;
		Y = y;
	}
	
	public IntPoint(GTV_Base_File Input) 
	{
		X = Input.ReadInt();
		Y = Input.ReadInt();
	}
	
	public IntPoint(DoublePoint Input)
	{
		// Casts truncate toward zero, e.g. -2.7 becomes -2.
		X = (int)Input.X;
		Y = (int)Input.Y;
	}
	
	public IntPoint(int[] Input)
	{
		X = Input[0];
		Y = Input[1];
	}
	
	public IntPoint(float[] Input)
	{
		X = (int)Input[0];
		Y = (int)Input[1];
	}

	public IntPoint(float x, float y)
	{
		X = (int)x;
		Y = (int)y;
	}

	public boolean WriteToFile(GTV_Base_File Out) throws IOException 
	{
		 // && short-circuits, so Y is not written when writing X returns false.
		 return ( Out.WriteInt(X) && Out.WriteInt(Y));
	}

}
