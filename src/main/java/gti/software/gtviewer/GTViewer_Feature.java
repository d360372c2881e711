package gti.software.gtviewer;

/**
 * Holds the data for one feature: category, offset, two keys, filter id, description and style.
 * The constructor sets defaults first and then overwrites every field with its argument.
 */
public class GTViewer_Feature {
    public int CategoryId;
    public int Offset;
    public long Key1;
    public long Key2;
    public int FilterId;
    public String Description;
    public GTViewer_StyleDef Style;
    
    public GTViewer_Feature(int categoryId, int offset, long key1, long key2, int filterId, String description, GTViewer_StyleDef styleDef){
    	CategoryId = 0;
    	Offset = 0;
    	Key1 = 0;
    	Key2 = 0;
    	FilterId = 0;
    	Description = "";
    	Style = null;
    	
    	CategoryId = categoryId;
    	Offset = offset;
    	Key1 = key1;
    	Key2 = key2;
    	FilterId = filterId;
    	Description = description;
    	Style = styleDef;
    }

}
