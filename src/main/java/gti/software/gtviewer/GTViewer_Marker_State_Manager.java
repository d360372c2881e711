/*
 * Keeps one marker state per form, keyed by the upper-cased form name so lookups ignore case. The
 * constructor seeds a "<DEFAULT>" entry, and AddItem creates a state only when
 * GetStateInfoForFormName finds none.
 */
package gti.software.gtviewer;

import java.util.HashMap;

/**
 * Stores information about the tool state for a form.
 * 
 */
public class GTViewer_Marker_State_Manager 
{
	HashMap<String, GTViewer_Marker_State> FormMap = new HashMap<String, GTViewer_Marker_State>(10);
	
	
	public GTViewer_Marker_State_Manager()
	{
		InitializeDefault();
	}
	
	void InitializeDefault()
	{
		GTViewer_Marker_State NewState = new GTViewer_Marker_State();
		
        FormMap.put("<DEFAULT>", NewState);
	}

	/**
	 * Id is not used, and an existing entry is kept, so repeating a name in any case adds nothing;
	 * the result is always true.
	 */
	boolean AddItem(String Id, String Form_Name)
	{
	  	if (GetStateInfoForFormName(Form_Name) == null)
    	{
			GTViewer_Marker_State NewState = new GTViewer_Marker_State();
			
             FormMap.put(Form_Name.toUpperCase(), NewState);
    	}

    return true;
	}

	GTViewer_Marker_State GetStateInfoForFormName(String FormName)
	{
		GTViewer_Marker_State State;
		
		State = FormMap.get(FormName.toUpperCase());
	     
		return State;
	}
	
    void InitializeWithStyleInfo(GTViewer_Style_Manager Style_Manager)
    {
            GTViewer_Marker_State NextState;

            for (String Key : FormMap.keySet())
            {
              NextState = FormMap.get(Key);
            }
    }
}
