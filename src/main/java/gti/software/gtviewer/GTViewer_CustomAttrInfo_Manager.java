/*
 * Collects custom attribute features, each holding ordered entries, in a list that keeps insertion
 * order and a map keyed by upper-cased id. Initialize must run before AddFeature, since AddFeature
 * refuses to add while the map is null. Each added feature becomes CurrentFeature, and AddEntry,
 * SetDisplayPriority and SetTabName all act on that feature. These calls fail with false until
 * some feature has been added.
 */
package gti.software.gtviewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GTViewer_CustomAttrInfo_Manager {
    public int FeatureLookupMode;
    public List<GTViewer_CustomAttrInfo_Feature> FeatureList = null;
    public HashMap<String, GTViewer_CustomAttrInfo_Feature> FeatureMap = null;

    public  GTViewer_CustomAttrInfo_Feature CurrentFeature = null;

    public GTViewer_CustomAttrInfo_Manager()
    {
        FeatureList = null;
        CurrentFeature = null;
        FeatureMap = null; 
    }

    public  boolean IsInitialized()
    {
        if (FeatureList != null) {return true;}
        return false;
    }

    /**
     * Replaces the list and map with empty ones, so calling it again discards every feature added
     * so far.
     */
    public  void Initialize()
    {
        FeatureList = new ArrayList<GTViewer_CustomAttrInfo_Feature>();
        FeatureMap = new HashMap<String, GTViewer_CustomAttrInfo_Feature>();
        CurrentFeature = null;
    }

    public  boolean AddFeature(String id)
    {
        // Ids are compared case-insensitively, so adding "ab" after "AB" fails, while the feature
        // keeps the id as it was given.
        String key = id.toUpperCase();
        GTViewer_CustomAttrInfo_Feature pEntry = null;

        if (FeatureMap == null) {return false;} // not initialized
        pEntry = FeatureMap.get(key);
        if (pEntry != null) {return false;} // already exists in the map

        if (IsInitialized() != true)  {Initialize();}

        pEntry = new GTViewer_CustomAttrInfo_Feature(id);
        FeatureList.add(pEntry);

        FeatureMap.put(key, pEntry);
        // Later entries, the priority and the tab name go to this feature until another one is
        // added.
        CurrentFeature = pEntry;
        return true;
    }

    public boolean AddEntry(GTViewer_CustomAttrInfo_Entry pEntry)
    {
        //add the entry to the current feature
        if (CurrentFeature == null) {return false;}

        return CurrentFeature.AddEntry(pEntry);
    }

    public GTViewer_CustomAttrInfo_Feature GetFeature(String id)
    {
        // Returns null before Initialize instead of reading the null map.
        if (IsInitialized() != true) {return null;}
        
        id = id.toUpperCase();

        GTViewer_CustomAttrInfo_Feature pEntry = null;
        pEntry = FeatureMap.get(id); 

        return pEntry;
    }
    
    public  boolean SetDisplayPriority(int priority)
    {
        if (CurrentFeature == null) {return false;}
        CurrentFeature.DisplayPriority = priority;
        return true;
    }

    public  boolean SetTabName(String name)
    {
        if (CurrentFeature == null) {return false;}
        CurrentFeature.TabName = name;
        return true;
    }
}
