/*
 * Holds a datum's ellipsoid values, taking squared eccentricity as given and deriving eccentricity
 * and the semi-major axis in feet from it.
 */
package gti.software.gtviewer;

public class GTI_Base_Datum {
	public static final double FEET_PER_METER = 3.280833333;
	
	public double semiMajorAxis = 0.0;
	public double semiMajorAxisInFt = 0.0;
	public double inverseFlattening = 0.0;
	public double e = 0.0;     //eccentricity
	public double e_2 = 0.0;   //eccentricity squared
	
	public GTI_Base_Datum(double semiMajorAxisIn, double inverseFlatteningIn, double e_2_In) {
		InitializeWithSemiMajorAxis(semiMajorAxisIn, inverseFlatteningIn, e_2_In);
	}


	private void InitializeWithSemiMajorAxis(double semiMajorAxisIn, double inverseFlatteningIn, double e_2_In) {
		
		e_2 = e_2_In;
		// Eccentricity comes only from e_2_In; inverseFlattening is stored but not used to derive
		// it.
		e = Math.sqrt(e_2);
		semiMajorAxis = semiMajorAxisIn;
		// E.g. 6378137 m times 3.280833333 gives about 20925604 ft.
		semiMajorAxisInFt = semiMajorAxis * FEET_PER_METER;
		inverseFlattening = inverseFlatteningIn;
		
	}
}
