/*
 * Describes one web-app form and the feature record it is currently being filled for. The Active
 * fields identify that record: keys, data id, location, mode and key. SetAttributeListFromString
 * turns a semicolon-separated attribute spec into attributes whose defaults come from a supplied
 * attribute map, the data manager or saved preferences, so the Active keys must be set before it
 * runs. ResetActive clears that state between records. GetHeadingForAttribute finds display
 * headings from the active attributes or, when none are loaded, from HeaderMap.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GTViewer_WebApp_FormItem 
{
	public String FormType="";
	public String FormName="";
	public String FormDescription="";
	public String FormFile="";
	GTViewer_FeatureString FeatureList=null;
	List <GTViewer_DataCollection_Attribute>  ActiveAttributeList=new ArrayList<GTViewer_DataCollection_Attribute>();
	
	String ActiveMode="";
	String ActiveKey="";
	long ActiveKey1=0;
	long ActiveKey2=0;
	long ActiveCatId=0;
	long ActiveOffset=0;
	long ActiveDataId=0;	
	double ActiveX=0;
	double ActiveY=0;
	String ActiveFilterName="";	
	String ActiveFeatureName="";
	int	ActiveRecordFlag=0;	
	String ActiveRecordFlagName="";
	boolean SaveCoordsOnEdit;
	HashMap<String, String> HeaderMap = new HashMap<String, String>();
	
	boolean Valid;
	
	public GTViewer_WebApp_FormItem(String formType, String formName, String formDescription, String formFile, GTViewer_FeatureString featureList)
	{
		FormType=formType;
		FormName=formName;
		FormFile=formFile;
		FeatureList=featureList;
		this.FormDescription= formDescription;
		HeaderMap = new HashMap<String,String>();
		Valid=true;
	}
	/**
	 * Replaces the active list. Empty segments from doubled or trailing semicolons are skipped,
	 * and attributes whose valid flag is false are dropped. For a Feature attribute, the atts map
	 * is looked up first by the upper-cased feature attribute name, and the data manager is
	 * queried with the active keys only when that lookup misses.
	 */
	public void SetAttributeListFromString(String attributeListString, GTViewer_AsciiData_Manager dm, HashMap atts, Context context) throws GTI_Exception
	{		
		ActiveAttributeList.clear();				
		GTViewer_DataCollection_Attribute attribute;			
				
		for (String attString : attributeListString.split(";")) {				
			if (!attString.equals(""))
			{	
				attribute = new GTViewer_DataCollection_Attribute(attString);					
				Log.e("GTViewer", "AttrType: " + attribute.attrType + " feaAttr: " + attribute.feaAttr );
				if (attribute.attrType.compareToIgnoreCase("Feature")==0)
				{
					String attName = attribute.feaAttr.toUpperCase();	
					if(atts.get(attName)!=null)
					{
						attribute.defaultValue = atts.get(attName).toString();
					}
					else
					{	
						attribute.defaultValue=dm.GetAttrValueFromDataId((int)ActiveDataId, ActiveKey1, ActiveKey2, attribute.feaTable, attribute.feaAttr);
					}					
					
				}
				else if (attribute.attrType.compareToIgnoreCase("Form")==0)
				{
					if (attribute.defaultMode.compareToIgnoreCase("Feature")==0)
					{
						attribute.defaultValue=dm.GetAttrValueFromDataId(ActiveDataId, ActiveKey1, ActiveKey2, attribute.feaTable, attribute.feaAttr);
					}
					else if (attribute.defaultMode.compareToIgnoreCase("Saved")==0)
					{
						// saved values are stored per project, form and attribute
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						String project = prefs.getString("project", "");
						// For example, project P, form Inspect and attribute id 3 give the key
						// P_Inspect_3; an empty stored value leaves the parsed default untouched.
						String pref = project + "_" + FormName + "_" + attribute.attrId;
						String savedValue = prefs.getString(pref, "");
						if (!savedValue.equals(""))
						{
							attribute.defaultValue=savedValue;
						}
					}
					else
					{
						// Any other default mode falls back to the atts map only, and a missing
						// entry leaves the default as parsed.
						String attName = attribute.feaAttr.toUpperCase();	
						if(atts.get(attName)!=null)
						{
							attribute.defaultValue = atts.get(attName).toString();
						}						
					}
				}
				
				if (attribute.valid)
				{
					ActiveAttributeList.add(attribute);		
				}			
			}		
		}		
	}
	public void SetMode(String Mode)
	{
		ActiveMode=Mode;
	}
	public void SetKey(String Key)
	{
		ActiveKey=Key;
	}
	
	public void ResetActive()
	{
		ActiveAttributeList.clear();
		ActiveMode="";
		ActiveKey="";
		ActiveKey1=0;
		ActiveKey2=0;
		ActiveDataId=0;
		ActiveCatId=0;
		ActiveOffset=0;
		ActiveX=0;
		ActiveY=0;
		ActiveRecordFlag=0;
		ActiveRecordFlagName="";
	}
	public GTViewer_DataCollection_Record GetActiveRecord(GTViewer_WebApp_Manager wman, Context context) throws GTI_Exception
	{
		return wman.GetRecordWithFormNameAndKey(FormName, ActiveKey, context);		
	}
	
	/**
	 * Once an attribute list is loaded, the match is made on recordAttr ignoring case and
	 * HeaderMap is not consulted. With no list loaded, HeaderMap is tried instead. In both cases
	 * an unmatched name is returned unchanged.
	 */
	public String GetHeadingForAttribute(String attrName)
	{
		if (ActiveAttributeList!=null && ActiveAttributeList.size()>0)
		{
			for (GTViewer_DataCollection_Attribute a:ActiveAttributeList)
			{
				if (attrName.compareToIgnoreCase(a.recordAttr)==0)
				{
					return a.heading;
				}
			}
		}
		else
		{	
			String heading = GetHeaderMap(attrName);		
			if (heading!=null)
			{
				return heading;
			}
		}
		return attrName;
	}
	
	/**
	 * Keys are upper-cased so that lookups ignore case, and the first heading registered for a
	 * name is kept while later ones are ignored.
	 */
	public void AddHeaderMap(String attName, String HeadingName)
	{
		String upperAtt = attName.toUpperCase();
		
		String hname = HeaderMap.get(upperAtt);
		
		if (hname == null)
			HeaderMap.put(upperAtt, HeadingName);
	}
	
	public String GetHeaderMap(String attName)
	{

		String upperAtt = attName.toUpperCase();
		
		String heading = HeaderMap.get(upperAtt);		
		if (heading!=null)
		{
			return heading;
		}
		return null;
	}

	
}
