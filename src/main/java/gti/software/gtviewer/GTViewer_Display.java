/*
 * Holds one display filter per category id, plus the preset those filters came from and whether
 * they have been changed since. SetUsingGtm rebuilds a default filter for every category,
 * SetUsingPreset overlays filters and selectability from a preset, and SetCategoryDisplayStatus
 * changes one filter and marks the state as edited.
 */
package gti.software.gtviewer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GTViewer_Display {

    /**
     * Keyed by category id; the getters and SetCategoryDisplayStatus look up without a null check,
     * so the id must have been loaded here first.
     */
    public Map<Integer,GTViewer_Filter_File> CatMap = new HashMap<Integer,GTViewer_Filter_File>();
	GTViewer_Preset CurrentPreset=null;
	/**
	 * Becomes true on any status change after a preset or GTM load, which stops the presets list
	 * from highlighting the applied preset.
	 */
	boolean PresetEdited=false;
	
	public GTViewer_Display(GTViewer_GTM gtm) {
		SetUsingGtm(gtm);
	}
	
	public void Reset() {
		CatMap.clear();
		CurrentPreset=null;
		PresetEdited=false;
	}
	
	/**
	 * Loads the CatMap with a filter for every category of the GTM.
	 */
	public void 	SetUsingGtm(GTViewer_GTM gtm) {
		Reset();
		for(GTViewer_Category cat : gtm.CategoryMgr.CategoryList){
			GTViewer_Filter_File filter = new GTViewer_Filter_File(cat);
				CatMap.put(cat.Id,filter);
		}
		CurrentPreset=null;
		PresetEdited=false;
	}
	
	/**
	 * CatMap is not cleared, so categories missing from the preset keep their current filters; a
	 * selectability of -1 leaves the flag alone, and values of 10 or more lose 10, e.g. 12 becomes
	 * 2.
	 */
	public void SetUsingPreset(GTViewer_Preset preset) {
		if (preset==null) return;
		
		for (int n=0; n<preset.CatList.size();n++){
			GTViewer_Category cat = preset.CatList.get(n);
			if (n<preset.CatSelectabilityList.size()){
				int sel=preset.CatSelectabilityList.get(n);
				if (sel!=-1) {
					cat.SelectFlag=sel;  // This sets the selectability of the category
					if (cat.SelectFlag >=10)
						cat.SelectFlag-=10;
				}
				
			}
			
		    // With a filter list, the filter at the same index n is copied and a null entry leaves
		    // CatMap unchanged; without one, a default filter is built from the category.
		    if(preset.FilterList!=null&&preset.FilterList.size()>0){
				GTViewer_Filter_File filter = preset.FilterList.get(n);  // Is this filter in use?
				
				if (filter!=null){  
					GTViewer_Filter_File iF = new GTViewer_Filter_File(filter);
					iF.MaxThreshold=filter.MinThreshold;
					iF.MaxThreshold=filter.MaxThreshold;
					iF.DisplayStatus=filter.DisplayStatus;
					CatMap.put(cat.Id,iF);
				}
			  	
			}else{
				GTViewer_Filter_File filter = new GTViewer_Filter_File(cat);
				CatMap.put(cat.Id,filter);
			}
			
		}
		
		CurrentPreset = preset;
		PresetEdited=false;
		
	}
	
	public void  SetCategoryDisplayStatus(int displayFlag,int typeThis) {
		CatMap.get(typeThis).DisplayStatus=displayFlag;
		PresetEdited=true;
	}
	
	public boolean GetCategoryDisplayStatus(int typeThis) {
		// True only for status 0, while the display manager also treats status 2 as shown.
		return CatMap.get(typeThis).DisplayStatus == 0;
	}

	public GTViewer_Filter_File GetFilterForCategory (int categoryId){

		return CatMap.get(categoryId);

	}

	/**
	 * Each key's Attr part is parsed as the category id and its Value part as the status; each
	 * call sets PresetEdited, and a non-numeric part throws NumberFormatException.
	 */
	public void SetFilterDisplayStatusesFromSettings(Set<String> mapKeys) {

		for (String key: mapKeys){
			AttrValuePair keyParts = GTI_Utilities.SplitAttrValue(key,",");
			SetCategoryDisplayStatus(Integer.parseInt(keyParts.Value),Integer.parseInt(keyParts.Attr));
		}
	}
}
