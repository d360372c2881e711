/*
 * Holds one name/value pair of strings.
 */
package gti.software.gtviewer;

public class GTViewer_Additional_Property {
	public String Name = "";
	public String Value = "";

	public GTViewer_Additional_Property(String Name, String Value)
	{
		this.Name = Name;
		this.Value = Value;
		
	}
}
