package gti.software.gtviewer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps categories both in insertion order, for select features, and by Id for lookup.
 */
public class GTViewer_Category_Manager {
    public List<GTViewer_Category> CategoryList = new ArrayList<GTViewer_Category>();//array which stores the categories in order (for use by select features)
    public Map<Integer, GTViewer_Category> CategoryMap = new HashMap<Integer, GTViewer_Category>();

    public GTViewer_Category sessionCat = null;

    /**
     * Duplicate Ids are rejected, so the list and map hold the same categories.
     */
    public  boolean Add(GTViewer_Category newCat)
    {
        //check to see if the category already exists
        if (GetCategoryById(newCat.Id) != null) {return false;}

        CategoryList.add(newCat);
        CategoryMap.put(newCat.Id, newCat);

        return true;
    }
    public GTViewer_Category GetCategoryById(int catId)
    {
        GTViewer_Category cat = CategoryMap.get(catId);
        if (cat != null)
        {
            return cat; 
        }
        return null;
    }

    public List<GTViewer_Category> GetList()
    {
        //get all the categories, regardless of their state
        return GetListForZoomLevel(-1.0); 
    }

    /**
     * Exactly -1.0 returns every category, whatever its state. Any other negative zoom returns
     * only valid, non-ignored categories. Otherwise the category must also pass IsDisplayable.
     */
    public List<GTViewer_Category> GetListForZoomLevel(double zoom)
    {
        List<GTViewer_Category> resultList = new ArrayList<GTViewer_Category>();

        for (GTViewer_Category cat : CategoryList)
        {
            //check the variables
            if( zoom == -1.0)
            {
                //everything is fine, add the category to the list
                resultList.add(cat);
            }
            else
            {
                //we have to check a lot of things first
                if (cat.Ignore == true) {continue;} //not valid (probably means file didn't exist
                if (cat.IsValid != true) { continue; } //not valid
                if (zoom < 0.0)  {resultList.add(cat); continue;} //negative zoom means getting all valid categories, regardless of zoom level
                if (cat.IsDisplayable(zoom) == true) {resultList.add(cat); continue;} //is within the zoom thresholds
            }
        }

       return resultList;
    }

    /**
     * Each category's result is not checked here; callers read IsValid and Ignore afterwards.
     */
    public  void Initialize(GTViewer_AsciiData_Manager asciiMgr, GTViewer_Log katLog, Context context) throws GTI_Exception
    {
        for (GTViewer_Category cat: CategoryList)
        {
            cat.Initialize(asciiMgr, katLog,context);
        }
    }
    /**
     * Return values are not checked; a failed map leaves StyleNameMap as it was.
     */
    public void InitializeStyleNameMaps(GTViewer_StyleNameMap_Manager styleMgr, GTViewer_Style_Manager sMgr, GTViewer_Log log)
    {
        for (GTViewer_Category cat : CategoryList)
        {
            cat.InitializeStyleNameMap(styleMgr, sMgr, log);
        }
    }

    public  void Reset() throws GTI_Exception
    {
        for (GTViewer_Category g : CategoryList)
        {
            g.Reset();
        }
        
        CategoryList.clear();
        CategoryMap.clear();
    }
    /**
     * Stops at the first category whose files fail to close and rethrows as GTI_Exception.
     */
    public  void CloseAllGraphicsFiles() throws GTI_Exception
    {
        try
        {
            for (GTViewer_Category g : CategoryList)
            {
                g.CloseGraphicAndIndexFiles();
            }
        }
        catch (Exception ex)
        {
            throw new GTI_Exception(ex.getLocalizedMessage());
        }
    }
     //**********************************************************************************************************************************************************
    //helper functions
    //**********************************************************************************************************************************************************
     
    public    GTV_Base_Element GetElementInCategory(int categoryId, long offset) throws GTI_Exception
    {
        GTViewer_Category cat = GetCategoryById(categoryId);
        if (cat == null)    { return null; }

        return cat.GetElementAtOffset(offset);
    }
}
