package gti.software.gtviewer;

// A single attribute with its value
public class GTViewer_Embedded_Attr {
	
	public GTViewer_Embedded_Attr(String AttrName, String Value){
		this.AttrName = AttrName;
		this.Value = Value;
	}
	
	// Attribute name
	public String AttrName = "";

	// Attribute value
	public String Value = "";
	
	//Returns a formatted string
	String ToString(){
		// Writes "\a" name "\v" value, the markers ParseData reads, with CleanString applied to
		// both parts.
		return "\\a" + GTI_Utilities.CleanString(AttrName) + "\\v" + GTI_Utilities.CleanString(Value);
	}
}
