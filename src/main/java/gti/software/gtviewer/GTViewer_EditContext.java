/*
 * Holds the state of pan, rotate and scale gestures on a view. Each gesture has a state field that
 * is 0 after Reset or its Ended call, 1 after its Started call and 2 once an update arrives. Each
 * update stores the latest position, pivot, angle or scale factor. The constructor must allocate
 * every Point before calling Reset, because Reset writes into their fields.
 */
package gti.software.gtviewer;

import android.graphics.Point;

public class GTViewer_EditContext {

	
	public GTViewer_EditContext() {
		StartPoint = new Point();

		PanOrigin = new Point();
		RotateOrigin = new Point();
		RotatePosition = new Point();
		ScalePosition = new Point();
		StartPointInitialized = false;

		PanPositionX = PanPositionY = 0.0;
		Reset();
	}

	public Point StartPoint; // Position of first touch
	public boolean StartPointInitialized;

	// Panning
	public Point PanOrigin; // Original point of pan (i.e. image point under the
					// finger)
	public double PanPositionX, PanPositionY;
	public int PanState; // 0: none, 1: started, 2: panning

	// Rotating
	public Point RotateOrigin; // Unused
	public Point RotatePosition; // Pivot point of rotation (screen
								// coordinates)
	public double RotateAngle;
	public int RotateState; // 0: none, 1: started, 2: rotating
	public double RotateAngleLast; // Angle of previous position

	// Scaling (Zooming)
	public Point ScalePosition; // Pivot point of scaling (screen coordinates)
	public double ScaleFactor;
	public int ScaleState; // 0: none, 1: started, 2: scaling

	/**
	 * The caller's Point object is kept, not copied, so a later Reset zeroes that same object's x
	 * and y.
	 */
	public void SetStartPoint(Point p) {
		StartPoint = p;
		StartPointInitialized = true;
	}

	/**
	 * PanPositionX, PanPositionY and RotateOrigin are left untouched here. ScaleFactor goes back
	 * to 1.0, meaning no zoom.
	 */
	public void Reset() {
		StartPoint.x = 0;
		StartPoint.y = 0;
		StartPointInitialized = false;

		PanOrigin.x = 0;
		PanOrigin.y = 0;
		PanState = 0;

		RotatePosition.x = 0;
		RotatePosition.y = 0;
		RotateAngle = 0.0;
		RotateState = 0;
		RotateAngleLast = 0.0;

		ScalePosition.x = 0;
		ScalePosition.y = 0;
		ScaleFactor = 1.0;
		ScaleState = 0;
	}

	public void PanStartedWithXY(double x, double y) {
		PanState = 1;
		// The cast truncates toward zero, so an x of 12.7 is stored as 12.
		PanOrigin.x = (int) x;
		PanOrigin.y = (int) y;
	}
	public void PanEnded() {
		PanState = 0;
	}
	public void PanWithXY(double x, double y) {
		PanPositionX = x;
		PanPositionY = y;
		PanState = 2;
	}

	public void RotateStartedWithAngle(double angle) {
		RotateState = 1;
		// This seeds the previous angle so the first rotation update can be measured against where
		// the gesture began.
		RotateAngleLast = angle;
	}

	public void RotateEnded() {
		RotateState = 0;
		RotateAngleLast = 0.0;
	}

	public void Rotate(float[] pivot, double angle) {
		// Each call replaces the Point object rather than updating it, so pivot must hold at least
		// two values (x then y).
		RotatePosition = new Point((int)pivot[0], (int)pivot[1]);
		RotateAngle = angle;
		RotateState = 2;
	}

	public void ScaleStarted() {
		ScaleState = 1;
	}

	public void ScaleEnded() {
		ScaleState = 0;
	}

	/**
	 * As with Rotate, a focus of {40.9, 80.2} becomes the point (40, 80).
	 */
	public void ScaleFrom(float[] focus, double scale) {
		ScalePosition = new Point((int)focus[0], (int)focus[1]);
		ScaleFactor = scale;
		ScaleState = 2;
	}

}
