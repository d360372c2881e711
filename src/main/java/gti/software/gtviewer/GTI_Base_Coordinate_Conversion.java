/*
 * Base for conversions that turn latitude and longitude into a DoublePoint; the reverse FromSystem
 * returns (0,0) unless overridden.
 */
package gti.software.gtviewer;

public abstract class GTI_Base_Coordinate_Conversion {
	public boolean IsValid = false;
	public GTI_Base_Datum Datum;

	public abstract DoublePoint FromLatLon(double lat, double lon);

	public String Name;
	
	public DoublePoint FromSystem(double system1, double system2) {
		return new DoublePoint(0,0);
		
	}
	public String GetName() {
		return Name;
	}
}
