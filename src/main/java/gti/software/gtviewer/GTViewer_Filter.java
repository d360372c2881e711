/*
 * Holds one filter's display settings and the GIS keys used to find it. IsDisplayable decides
 * visibility from the display status and scale thresholds. UpdateGisInfoFromComment fills the Gis*
 * fields by parsing the upper-cased Comment in one of several prefixed formats. The filter file
 * loader calls it after setting Comment, and the feature string code then matches filters on
 * GisFeatureNum and GisComponentNum.
 */
package gti.software.gtviewer;

//==============================================================================
//	Class:		GTViewer_Filter
//
//	This class holds a single filter
//	
//
//==============================================================================
public class GTViewer_Filter
{
	//Members
	public int	 FeatureNumber = 0;
	public int	 ComponentNumber = 0;
	public byte  EntryType = 0;
	public int	 DisplayPriority = 0;

	public String Name = "";
	public String Comment = "";
	public int	 DisplayStatus = 0;
	public double MinThreshold = 0;
	public double MaxThreshold = 0;
	public byte	 Flags = 0;
	public String AltName = "";
	
	/**
	 * These GIS fields are derived from Comment by UpdateGisInfoFromComment, so they hold
	 * upper-case text.
	 */
	public String GisFeatureNum = "";
	public String GisComponentNum = "";
	public String GisStyleRuleNum = "";
	public String GisStyleName = "";
	public String GisFeatureName = "";
	public String GisComponentName = "";


	//Constructors
	public GTViewer_Filter(){}
	
	/**
	 * Only the display status and thresholds are set, and every other field keeps its default.
	 */
	public GTViewer_Filter(int dispStatus, double minThreshold, double maxThreshold)
	{
		DisplayStatus = dispStatus;
		MinThreshold = minThreshold;
		MaxThreshold = maxThreshold;
	}


	/**
	 * Copy con'str
	 * @param copyMe
	 */
	public GTViewer_Filter(GTViewer_Filter copyMe)
	{
		// Copies field by field. Strings are immutable, so sharing their references keeps the copy
		// independent.
		FeatureNumber = copyMe.FeatureNumber;
		ComponentNumber = copyMe.ComponentNumber;
		EntryType = copyMe.EntryType;
		DisplayPriority = copyMe.DisplayPriority;
		Name = copyMe.Name;
		Comment = copyMe.Comment;
		DisplayStatus = copyMe.DisplayStatus;
		MinThreshold = copyMe.MinThreshold;
		MaxThreshold = copyMe.MaxThreshold;
		Flags = copyMe.Flags;
		AltName = copyMe.AltName;
		
		GisFeatureNum = copyMe.GisFeatureNum;
		GisComponentNum = copyMe.GisComponentNum;
		GisStyleRuleNum = copyMe.GisStyleRuleNum;
		GisStyleName = copyMe.GisStyleName;
		GisFeatureName = copyMe.GisFeatureName;
		GisComponentName = copyMe.GisComponentName;
	}

	//**********************************************************************************************
	//returns true if the filter is displayable
	//**********************************************************************************************
	public boolean IsDisplayable(double scale, boolean localGolbalFix)
	{
		// Only status 0 can be shown. Any other status returns false whatever the scale or the fix
		// flag.
		if(DisplayStatus == 0)
		{
			if(localGolbalFix)
				return true;

			// A zero threshold means no bound on that side. The minimum is inclusive and the
			// maximum exclusive, so with min 500, max 1000 and scale 1000 the filter is hidden.
			if((MinThreshold == 0 || MinThreshold <= scale)
				&& (MaxThreshold == 0 || MaxThreshold > scale))
			{
				return true;
			}
		}
		return false;
	}

	//**********************************************************************************************
	public boolean UpdateGisInfoFromComment()
	{
		//go thorugh all the supported GIS strings and do out thing
		String comment = this.Comment.toUpperCase();
		
		//init the gis values
		this.GisFeatureNum = "";
		// Every GIS field except GisStyleRuleNum is cleared first, so a false return leaves them
		// empty rather than stale.
		this.GisComponentNum = "";
		this.GisFeatureName = "";
		this.GisComponentName = "";
		this.GisStyleName = "";
		
		//GIS:cat_f, cat_c, ini_f, ini_c, style_rule_num, rule_f, rule_c, method, def_color
		if(comment.startsWith("GIS:"))
		{
			comment = GTI_Utilities.Mid(comment, 4);

			// A limit of -1 keeps empty fields, so "GIS:12,3,,,ROAD" gives feature 12, component 3
			// and style ROAD at index 4.
			String gValues[] = comment.split("\\,", -1);
			if (gValues.length < 2)
				return false;

			this.GisFeatureNum = gValues[0];
			this.GisComponentNum = gValues[1];
			
			if (gValues.length > 4) this.GisStyleName = gValues[4];
			
			if (gValues.length > 5) this.GisFeatureName = gValues[5];
			
			if (gValues.length > 6) this.GisComponentName = gValues[6];
		}		
		else if(comment.startsWith("GIS1:"))
		{
			comment = GTI_Utilities.Mid(comment, 5);

			String gValues[] = comment.split("\\,", -1);
			if (gValues.length < 4)
				return false;

			// GIS1 takes the feature and component from the third and fourth fields. For
			// "GIS1:A,B,12,12 - 4" the component "12 - 4" loses the prefix "12 - " and becomes
			// "4".
			this.GisFeatureNum = gValues[2];
			this.GisComponentNum = gValues[3];
			
			//look for a feature_num - component_num pair and get the component num out of it
			String prefx = this.GisFeatureNum + " - ";
			if(this.GisComponentNum.startsWith(prefx))
			{
				this.GisComponentNum = GTI_Utilities.Mid(this.GisComponentNum, prefx.length());
			}
			
			//copy in the style name
			this.GisStyleName = gValues[3];
		}
		else if(comment.startsWith("SW:"))
		{
			comment = GTI_Utilities.Mid(comment, 3);
			
			String gValues[] = comment.split("\\,", -1);
			if (gValues.length < 1) return false;
			
			this.GisFeatureNum = gValues[0];
			
			if (gValues.length > 1)	this.GisComponentNum = gValues[1];
			
			if (gValues.length > 2) this.GisStyleName = gValues[2];
		}
		else if(comment.startsWith("FEATURE "))
		{
			//Normal feature_num - component_num
			String featureStr = GTI_Utilities.Mid(comment, 8);
			// With "FEATURE 12.3" the text after the prefix is split on the dot. The whole comment
			// is kept as the feature name either way.
			AttrValuePair p = GTI_Utilities.SplitAttrValue(featureStr, ".");
			if(p != null)
			{
				this.GisFeatureNum = p.Attr;
				this.GisComponentNum = p.Value;
				this.GisFeatureName = comment;
			}
			else
			{
				this.GisFeatureNum = featureStr;
				this.GisFeatureName = comment;
			}
		}
		else if(comment.startsWith("FME:"))
		{
			//just pass the rest back as the feature number
			this.GisFeatureNum = GTI_Utilities.Mid(comment, 4);
		}
		else
		{
			//just the feature in upper case
			this.GisFeatureNum = comment;
			// Any other comment becomes both the feature number and the feature name.
			this.GisFeatureName = comment;
		}
		
		return true;
	}
}
