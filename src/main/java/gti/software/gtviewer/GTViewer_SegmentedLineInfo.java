/*
 * Holds reusable scratch buffers for line processing: parallel X/Y arrays for an input point list,
 * a second pair for output points, a float per point, and a segment array of point counts that
 * splits the second buffer into runs. The buffers start at 1024 points and 100 segments and only
 * grow. The Dump methods log their contents for debugging.
 */
package gti.software.gtviewer;

import android.util.Log;

public class GTViewer_SegmentedLineInfo
{
	public double[] PointBufferX;
	public double[] PointBufferY;
	public int PointBufferCount;

	public double[] PointBufferX2;
	public double[] PointBufferY2;
	public int PointBufferCount2;

	public float[] DistBuffer1;

	public int[] SegmentBuffer;
	public int SegmentBufferCount;

	public int PointBufferSize = 0;
	public int SegmentBufferSize = 0;

	public GTViewer_SegmentedLineInfo()
	{
		ResetPointBuffer();
		ResetSegmentBuffer();
		InitializePointListSize(1024);
		InitializeSegmentListSize(100);
	}

	public void ResetPointBuffer()
	{
		PointBufferX = null;
		PointBufferY = null;
		PointBufferCount = 0;

		PointBufferX2 = null;
		PointBufferY2 = null;

		DistBuffer1 = null;

		PointBufferCount2 = 0;

		PointBufferSize = 0;
	}

	public void ResetSegmentBuffer()
	{
		SegmentBufferSize = 0;
		SegmentBuffer = null;
		SegmentBufferCount = 0;
	}

	public void InitializePointListSize(int ntPointCount)
	{
		// we do not want to shrink
		if (ntPointCount < PointBufferSize)
			return;

		// Growing reallocates all five arrays, so existing points and counts are discarded rather
		// than copied.
		ResetPointBuffer();

		PointBufferX = new double[ntPointCount];
		PointBufferY = new double[ntPointCount];
		PointBufferX2 = new double[ntPointCount];
		PointBufferY2 = new double[ntPointCount];

		DistBuffer1 = new float[ntPointCount];

		PointBufferSize = ntPointCount;
		return;
	}

	public void InitializeSegmentListSize(int ntSegmentCount)
	{
		// we do not want to shrink
		if (ntSegmentCount < SegmentBufferSize)
			return;

		ResetSegmentBuffer();

		SegmentBuffer = new int[ntSegmentCount];
		SegmentBufferSize = ntSegmentCount;
		return;
	}

	public void DumpPointBuffer()
	{
		Log.d("GTViewer", "");
		Log.d("GTViewer", "Point Buffer");
		for (int xi = 0; xi < PointBufferCount; xi++)
		{
			Log.d("GTViewer", "      Point[" + xi + "] = (" + PointBufferX[xi] + "," + PointBufferY[xi] + ")");
		}
		Log.d("GTViewer", "");
	}

	public void DumpPointBuffer2()
	{
		Log.d("GTViewer", "");
		Log.d("GTViewer", "Point Buffer2 - Segments " + SegmentBufferCount + ":");
		int Idx = 0;
		// SegmentBuffer holds point counts whose runs sit back to back in the second buffer. For
		// example, counts 3 and 2 print points 0 to 2 and then points 3 to 4.
		for (int xi = 0; xi < SegmentBufferCount; xi++)
		{
			if (SegmentBuffer[xi] > 0)
			{
				int end = Idx + SegmentBuffer[xi];
				for (int ii = Idx; ii < end; ii++)
				{
					Log.d("GTViewer", "  Segment: " + xi + "  - Point[" + ii + "] = (" + PointBufferX2[ii] + "," + PointBufferY2[ii] + ")");
				}
			}
			Idx += SegmentBuffer[xi];
		}
		Log.d("GTViewer", "");
	}

	/**
	 * Appends a copy of the first point unless it already equals the last, so A,B,C becomes
	 * A,B,C,A. The arrays need room for one more point.
	 */
	public void ClosePointBuffer()
	{
		if (PointBufferCount < 2)
			return;

		if ((PointBufferX[0] == PointBufferX[PointBufferCount - 1]) && (PointBufferY[0] == PointBufferY[PointBufferCount - 1]))
			return;

		PointBufferX[PointBufferCount] = PointBufferX[0];
		PointBufferY[PointBufferCount] = PointBufferY[0];
		PointBufferCount++;
		return;
	}
}
