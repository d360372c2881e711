package gti.software.gtviewer;

import android.view.MotionEvent;

/**
 * Reports the absolute angle between the first two pointers, not a change since the last event.
 * onTouch never updates mRotation.
 */
public class RotationGestureDetector {
    protected float mRotation;

    private RotationListener mListener;

    public interface RotationListener {
        void onRotate(float rotationAngle);
    }

    public RotationGestureDetector(RotationListener listener) {
        mListener = listener;
    }

    // Calculates the angle (in radians) of the line between the first two pointers
    private float rotation(MotionEvent event) {
        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        // atan2 gives a value in -pi..pi. Pointer 0 at (100,0) and pointer 1 at (0,100) give dx
        // 100, dy -100, so -pi/4.
        double radians = Math.atan2(deltaY, deltaX);

        return (float) radians;
    }

    // Checks that there are exactly 2 pointers and then reports the rotation angle to the listener
    public void onTouch(MotionEvent event) {
        // Events with one pointer or with three or more are ignored.
        if(event.getPointerCount() != 2) {
            return;
        }

        float rotationAngle = rotation(event);	// Calculate the rotation angle

        if(mListener != null) {	// Make sure a listener is available
            mListener.onRotate(rotationAngle);	// Tell that listener about the new rotation angle
        }
    }

    // Just resets the rotation back to 0
    public void resetRotation() {
        mRotation = 0;
    }
}
