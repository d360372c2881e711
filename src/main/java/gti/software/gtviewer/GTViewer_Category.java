package gti.software.gtviewer;

import android.content.Context;

import java.io.File;

/**
 * One layer of map data: a graphics file plus its spatial index, with zoom limits and optional
 * filter, attribute and style data. Only types 0, 1 and 4 are checked and marked valid by
 * Initialize.
 */
public class GTViewer_Category {
    public GTViewer_GTG_File GraphicsFile;
    public GTViewer_GTN_File SpatialIndexFile;
    public int Id = 0;
    public String Name = null;
    public String GraphicsFilename = null;
    public String SpatialIndexFilename = null;
    public double MinDisplayThreshold = 0.0;
    public double MaxDisplayThreshold = 0.0;
    public int DisplayStatus = 0;
    public int CategoryType = 0;
    public int SelectFlag = 0;

    public String FilterFilename = null;
    public int DataId = 0;
    public boolean OptionalFlag = false;
    public double StyleDisplayThreshold = 0.0;
    public double WeightDisplayThreshold = 0.0;
    public double PriorityDisplayThreshold = 0.0;
    public boolean IsValid = false;
    public boolean Ignore = false;
    public GTViewer_Filter_File Filter = null;
    public GTViewer_AsciiData AsciiData = null;
    public GTViewer_StyleNameMap StyleNameMap = null;
    public String StyleNameMapFilename = "";
    public String StyleAbstractMapFilename = "";
    

    /**
     * A threshold of 0.0 means no limit on that side; both limits are inclusive. With Min 100 and
     * Max 5000, zoom 100 and 5000 pass, and 5001 fails.
     */
    public boolean IsDisplayable(double zoom)
    {
        if (MinDisplayThreshold == 0.0 || (MinDisplayThreshold <= zoom))
        {
            // passed first check
            if (MaxDisplayThreshold == 0.0 || (MaxDisplayThreshold >= zoom))
            {
                // everything is valid
                return true;
            }
        }
        
        return false;
    }

    public boolean Initialize(GTViewer_AsciiData_Manager asciiMgr, GTViewer_Log katLog, Context context) throws GTI_Exception
    {
        // Both flags are cleared first so a re-run leaves no state from an earlier call.
        IsValid = false;
        Ignore = false;
        
        // Type 2 is marked Ignore and reported as success without checking any file, so IsValid
        // stays false.
        if (CategoryType == 2)
        {
            //this category type is not initialized here
            Ignore = true;
            return true;
        }
        
        if ((CategoryType == 0) || (CategoryType == 1) || (CategoryType == 4) )
        {
            // make sure the graphics file and the spatial index file both exist
            if (GraphicsFilename == null || GraphicsFilename.equals(""))  {return false;}
            File test = new File(GraphicsFilename);
            if (test.exists() != true)
            {
                // A missing optional file returns true, but IsValid stays false, so the
                // zoom-filtered lists still leave this category out.
                Ignore = true;

                //if the file does not exist and that is ok, just return true instead of false
                if (OptionalFlag == true)  {return true;}
                else {return false; }
            }

            if ((SpatialIndexFilename == null) || SpatialIndexFilename.equals("")) {return false;}
            test = new File(SpatialIndexFilename);
            if (test.exists() != true)
            {
                Ignore = true;

                //if the file does not exist and that is ok, just return true instead of false
                if (OptionalFlag == true)  {return true;}
                else {return false; }
            }

            //open the files and close again (to make sure they exist and can be read)
            if (OpenGraphicAndIndexFiles() != true ) { CloseGraphicAndIndexFiles(); return false; }
            CloseGraphicAndIndexFiles();

            //load the filter file
            if ((FilterFilename != null) && (new File(FilterFilename)).exists())
            {    Filter = new GTViewer_Filter_File(FilterFilename, context);}

            //load the ascii if there is one
            if (DataId != 0)
            {
                AsciiData = asciiMgr.GetAsciiDataById(DataId);
            }

            IsValid = true;
            return true;
        }

        // Reached only for types other than 0, 1, 2 and 4, where IsValid is still false.
        return IsValid;
    }

    /**
     * Maps are shared across categories and keyed by both the name map and abstract map filenames.
     * Only a successful load is cached, so a failing file is tried again for each category that
     * names it.
     */
    public  boolean InitializeStyleNameMap(GTViewer_StyleNameMap_Manager styleMgr, GTViewer_Style_Manager sMgr, GTViewer_Log katLog)
    {
        if ((StyleNameMapFilename == null) || StyleNameMapFilename.equals("") ) {return false;}

        // first, see if this namemap has already been created.
        GTViewer_StyleNameMap map = styleMgr.GetMapForNameFilename(StyleNameMapFilename, StyleAbstractMapFilename);
        if (map != null)
        {
            // map has already been loaded.
            StyleNameMap = map;
            return true;
        }

        // make sure the filename exists
        if (new File(StyleNameMapFilename).exists()  != true)
        {
            //namemap file is missing
            katLog.Add(0, "StyleNameMap File was not found: " + StyleNameMapFilename);
            return false;
        }

        //the map has not already been loaded, so create one and load the mapping file
        map = new GTViewer_StyleNameMap();
        // The abstract map is loaded into the same map object before the name map; a missing
        // abstract map is skipped without a log entry.
        if ((StyleAbstractMapFilename  != null) && (!StyleAbstractMapFilename.equals(""))
                && new File(StyleAbstractMapFilename).exists())
        {
            //abstract map exists, load it; a missing abstract map is skipped
            map.LoadAbstractMapFile(StyleAbstractMapFilename, sMgr, katLog);
        }

        if (map.LoadStyleDefinitionIdMapFile(StyleNameMapFilename, sMgr, katLog) != true)
        {
            //there was a problem loading the namemap file
            katLog.Add(0, "StyleNameMap File could not be loaded: " + StyleNameMapFilename);
            return false;
        }

        styleMgr.AddMap(map,StyleNameMapFilename, StyleAbstractMapFilename);
        StyleNameMap = map;
        return true;
    }

    /**
     * Files are closed before the fields are cleared. The filenames and style map fields keep
     * their values.
     */
    public void Reset() throws GTI_Exception
    {
        Id = 0;
        Name = null;
        CloseGraphicAndIndexFiles();
        MinDisplayThreshold = 0.0;
        MaxDisplayThreshold = 0.0;
        Filter = null;
        AsciiData = null;
        DisplayStatus = 0;
        CategoryType = 0;
        SelectFlag = 0;

        FilterFilename = null;
        DataId = 0;
        OptionalFlag = false;
        WeightDisplayThreshold = 0.0;
        StyleDisplayThreshold = 0.0;
        PriorityDisplayThreshold = 0.0;
        IsValid = false;
        Ignore = false;
    }

    //********************************************************************************************************************************************
    // Handle functions
    //********************************************************************************************************************************************
    public  boolean isGraphicsFileOpen()
    {
        if (GraphicsFile != null)  {return true;}
        return false;
    }

    /**
     * Each handle is set to null after closing, so calling this again does nothing. Any failure is
     * rethrown as GTI_Exception.
     */
    public void CloseGraphicAndIndexFiles() throws GTI_Exception
    {
        try
        {
            //check to see if graphics file is open 
            if (GraphicsFile != null)
            {
                GraphicsFile.CloseFile();
                GraphicsFile = null;
            }

            //check to see if index file is open
            if (SpatialIndexFile != null)
            {
                SpatialIndexFile.CloseFile();
                SpatialIndexFile = null;
            }
        }
        catch (Exception ex)
        {
            throw new GTI_Exception("CloseGraphicAndIndexFiles: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Only handles that are still null get opened. A file that is already open is kept as it is.
     */
    public boolean OpenGraphicAndIndexFiles() throws GTI_Exception
    {
        try
        {
            //check to see if graphics file is open 
            if (GraphicsFile == null)
            {
                GraphicsFile = new GTViewer_GTG_File(GraphicsFilename);
                if (GraphicsFile.IsValid != true) { return false;}
            }

            //check to see if index file is open
            if (SpatialIndexFile == null)
            {
                SpatialIndexFile = new GTViewer_GTN_File(SpatialIndexFilename);
                if (SpatialIndexFile.IsValid != true) { return false;    }
            }
        }
        catch (Exception ex)
        {
            throw new GTI_Exception("cat OpenGraphicAndIndexFiles: " + ex.getLocalizedMessage());
        }

        return true;
    }

    //opens the files, reads the element and closes the files again
    public GTV_Base_Element GetElementAtOffset(long offset) throws GTI_Exception
    {
        try
        {
            OpenGraphicAndIndexFiles();
            GTV_Base_Element element = GraphicsFile.ReadElementAtOffset(offset);
            return element;
        }
        finally
        {
            CloseGraphicAndIndexFiles();
        }
    }
}
