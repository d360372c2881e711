/*
 * Groups orientation sensor state in public fields with no logic of their own. It holds
 * three-value gravity, magnetic field and orientation readings, two nine-float matrix buffers
 * sized for SensorManager.getRotationMatrix, a three-value result array and the sensor handles.
 */
package gti.software.gtviewer;

import android.hardware.Sensor;
import android.hardware.SensorManager;

public class DeviceOrientationInfo
{
    public SensorManager sensorManager = null;
    public float[] valuesGravity = new float[3];
    public float[] valuesMagneticField = new float[3];
    public float[] valuesOrientation = new float[3];

    public float[] matrixR = new float[9];
    public float[] matrixI = new float[9];
    public float[] matrixValues = new float[3];

    public Sensor sensorGravity = null;
    public Sensor sensorMagneticField = null;
    public Sensor sensorOrientation = null;



    public DeviceOrientationInfo()
    {
    }
}
