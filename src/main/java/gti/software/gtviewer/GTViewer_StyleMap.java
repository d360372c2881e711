package gti.software.gtviewer;

// class to hold the style mapping information -- One to One Mapping of Filterid, CategoryId to StyleDef
public class GTViewer_StyleMap {
	public int FilterId;
	public int CategoryId;
	public double MinThreshold;
	public double MaxThreshold;
	public String StyleName;
	public GTViewer_StyleDef StyleDefinition = null;
	
	public GTViewer_StyleMap(int filterid, int categoryid, double minthreshold, double maxthreshold, String stylename)
	{
	   FilterId = filterid;
	   CategoryId  = categoryid;
	   MinThreshold =  minthreshold;
	   MaxThreshold = maxthreshold;
	   StyleName = stylename;
	}

    /**
     * A threshold of 0 removes that bound; the minimum is inclusive and the maximum exclusive.
     * Example: with Min 100 and Max 500 the map is active at 100 and at 499.9 but not at 500.
     */
    public boolean IsActiveForZoomLevel(double zoomlevel)
    {
        if ((MinThreshold == 0.0 || MinThreshold <= zoomlevel) && (MaxThreshold == 0.0 || MaxThreshold > zoomlevel))
        {
            return true;
        }
        else
        {
            return  false; // not active
        }
    }
	
}
