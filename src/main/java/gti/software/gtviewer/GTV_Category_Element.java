/*
 * Holds a non-displayable element that links a data id to a category id, both stored as unsigned
 * 32-bit values after the common element header. ReadElement and WriteElementToFile use the same
 * field order, and the write is preceded by type byte 5.
 */
package gti.software.gtviewer;

import android.util.Log;

// GTV Category

public class GTV_Category_Element extends GTV_NonDisplayable_Element 
{                
    /**
     * Loaded with ReadUInt, so file values lie in 0..4294967295.
     */
    public long                     DataId = 0;
    public long                     CategoryId = 0;
    
    // Initializing Constructor
    public GTV_Category_Element()
    {
    }
    
    // Construct from file
    public GTV_Category_Element(GTV_Base_File fp) throws GTI_Exception
    {  	
    	this.ReadElement(fp, true);
    }
    
    // Construct from file once the header flags are already known
    public GTV_Category_Element(GTV_File fp, short Flag, char Properties, char FilterId) throws GTI_Exception
    {  	
    	ElementHeaderFlag = Flag;
        ElementProperties = Properties;
        ElementFilterId = FilterId;    	
        // The header fields are preset from the caller, so reading continues with ReadHeaderFlag
        // false.
        this.ReadElement(fp, false);
    }
    
    public GTV_Base_Element.GTV_ElementType GetElementType()
    {
        return GTV_Base_Element.GTV_ElementType.GTV_Category;
    }
    
    public GTV_Category_Element CopyElement()
    {
        GTV_Category_Element NewElement = new GTV_Category_Element();
        NewElement.SetLikeElement(this);
        NewElement.DataId = this.DataId;
        NewElement.CategoryId = this.CategoryId;

        return NewElement;
    }
    
    public void ReadElement(GTV_Base_File fp, boolean ReadHeaderFlag) throws GTI_Exception
    {
        //Read in the element header
        this.ReadElementHeader(fp, ReadHeaderFlag);

        // Body order after the header: DataId, CategoryId, then embedded data.
        this.DataId = fp.ReadUInt();
        this.CategoryId = fp.ReadUInt();

        this.ReadEmbeddedData(fp, false);
    }
    
    public boolean WriteElementToFile(GTV_Base_File fp) throws java.io.IOException
    {
        // Logs both ids at error level on every write.
        Log.e("GTViewer","Write Cat Ele to File: " + this.DataId + "|" + this.CategoryId);

        // ReadElement does not read this type byte, so it must be consumed before this class is
        // chosen.
        if(!fp.WriteByte(5)) return false;

        //Write the element header
        if(!this.WriteElementHeaderToFile(fp)) return false;

        //Now Data Id
        if(!fp.WriteUInt(this.DataId)) return false;

        //Now Category Id
        if(!fp.WriteUInt(this.CategoryId)) return false;

        if(!this.WriteEmbeddedDataToFile(fp)) return false;

        return true;
    }
    
    public boolean Compare(GTV_Base_Element ElementKA)
    {
        if(!super.Compare(ElementKA)) return false;
        // The cast relies on super.Compare having passed first.
        GTV_Category_Element Ele = (GTV_Category_Element) ElementKA;

        // Both ids must match exactly.
        if(this.DataId != Ele.DataId) return false;
        if(this.CategoryId != Ele.CategoryId) return false;

        return true;
    }
    
    public String ElementSpecificToAscii()
	{
		String display;
		String space;
		space = "|";

		// Each id is followed by '|', e.g. ids 7 and 3 give "7|3|".
		display = this.DataId + space;
		display += this.CategoryId + space;
		
		return display;				
	}
}
