/*
 * Loads a project description file made of bracketed section headers and attribute/value lines
 * into the public fields and manager objects that the rest of the viewer reads, then builds the
 * managers that depend on them. Load reads the file line by line, and the Section counter sends
 * each line to the handler for the last header seen. Lines from the additional-properties section,
 * and from any supplemental file it names, go through ProcessAdditionalProperty. Presets, queries
 * and query indexes are only collected during the read and are built after the file is closed,
 * followed by session graphics, raster and data-collection setup. The other methods answer
 * questions from the loaded state, such as converting file XY to system coordinates, checking the
 * GPS range and reporting which features are available; Reset drops most of that state.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One instance holds one loaded project. Most fields keep their declared defaults until Load
 * overwrites them from the file, so code that reads them before Load sees those defaults; the
 * fields that start as null stay null until Load creates them.
 */
public class GTViewer_GTM {

    //
    // GTStartup
    //
    public String GTMFilename                          = "";
    /**
     * Set by Load to the app files directory joined with the lower-cased project name; every
     * relative file name in the project file is resolved against it through ConvertPath.
     */
    public String BasePath                             = "";
    public String Description                          = "";
    /**
     * Stays null unless General Info has a Range or RangeFile entry; a later entry of either kind
     * replaces an earlier one.
     */
    public DoubleRange DataRange                       = null;
    /**
     * The three X and three Y factors define the mapping in ComputeSystemCoordinateFromXY: add
     * factor 1, multiply by factor 2, then add factor 3. The defaults 0, 1 and 0 make that mapping
     * the identity.
     */
    public double CoordFactorX1                        = 0.0;
    public double CoordFactorX2                        = 1.0;
    public double CoordFactorX3                        = 0.0;
    public double CoordFactorY1                        = 0.0;
    public double CoordFactorY2                        = 1.0;
    public double CoordFactorY3                        = 0.0;
    /**
     * Fully opaque by default. A HighlightTransparency property replaces only the alpha of the
     * colour held at that moment, so a HighlightColor line read after it sets the whole colour
     * again, including its alpha.
     */
    public int HighlightColor                          = Color.rgb(255, 0, 255);
    public int BackgroundColor                         = Color.WHITE;
    /**
     * Project-wide display thresholds. Each new category copies the values held when its header
     * line is read, so a threshold line affects only the categories whose headers come after it in
     * the file.
     */
    public double WeightDisplayThreshold               = 0.0;
    public double StyleDisplayThreshold                = 0.0;
    public double PriorityDisplayThreshold             = 0.0;
    public double DefaultZoomLevel                     = 500.0;
    public GTViewer_Font_Manager Fonts                 = new GTViewer_Font_Manager();
    public GTViewer_AsciiData_Manager AsciiData        = null;
    public GTViewer_Additional_Property_Manager AddProp = new GTViewer_Additional_Property_Manager();
    public GTViewer_ColorTable_Manager ColorTables     = new GTViewer_ColorTable_Manager();
    public String StyleDefFilename                     = "";
    public String StyleMapFilename                     = "";
    public String UdlsFilename                         = "";
    public double UdlsScaleFactor                      = 1.0;
    public GTViewer_Style_Manager StyleManager         = null;
    /**
     * The constructor fills six opaque black entries, and the Font Color section overwrites only
     * indexes 1 to 5, so index 0 always stays black.
     */
    public List<Integer> FontColor                     = new ArrayList<Integer>();
    public GTViewer_Category_Manager CategoryMgr       = new GTViewer_Category_Manager();
    /**
     * Each Message entry in General Info is appended in file order; entries with an empty value
     * are skipped before they get here.
     */
    public List<String> MessageList                    = new ArrayList<String>();
    public GTViewer_Preset_Manager PresetMgr           = new GTViewer_Preset_Manager();
    public GTViewer_Query_Manager QueryMgr             = new GTViewer_Query_Manager();
    /**
     * Null until Load creates it before parsing. Favorite properties are added to it while the
     * file is read, which is why it has to exist first.
     */
    public GTViewer_Favorite_Manager FavoriteMgr       = null;
    public GTViewer_UDLS_Manager UdlsMgr               = new GTViewer_UDLS_Manager();
    /**
     * Built at the end of Load from CoordSysName and its two parameters; IsCoordSysAvailable
     * checks for null and for validity.
     */
    public GTI_Base_Coordinate_Conversion CoordSys     = null;
    public GTViewer_Log GTViewerLog                    = null;
    //
    // Session Graphics
    //
    public GTViewer_Session_Manager SessionGraphicsMgr = null;
    /**
     * Set from the decrypted GTShareProject property. When that value held project-name tokens,
     * Load names the session graphics files after the resolved value instead of the project name.
     */
    public String GTShareProject                       = null;
    public String GTShareServerURL                     = null;
    //
    // Raster Images
    //
    public GTViewer_Raster_Manager RasterMgr           = null;

    //
    // GT Web Raster
    //
    public String GTWebRasterServer                    = "";
    public String GTWebRasterProject                   = "";
    public String GTWebRasterUser                      = "";
    public String GTWebRasterPassword                  = "";
    public String GTWebRasterInfo                      = "";
    /**
     * Set directly from the CoordinateReadoutPrecision entry in General Info; a non-numeric value
     * throws out of Load.
     */
    public int CoordinateReadoutPrecision              = 2;
    /**
     * Used as a set of upper-cased names: only the keys are read back, and every value stored is
     * an empty string.
     */
    public Map<String, String> CustomFunctionalityInfo = new HashMap<String, String>();

    //
    // Web Application
    //
    public GTViewer_WebApp_Manager DataCollectionMgr;
    public String majorUnit = "MU";
    public String minorUnit = "SU";
    public double minorPerMajor = 10.0;
    /**
     * The negative defaults of measureFactor and measurePrecision mark them as not set;
     * GetMeasuredPrecision reports a negative precision as 2.
     */
    public double measureFactor = -1.0;
    public String measureUnitLabel = "";
    public long measurePrecision = -1;
    public double measureDegreeFactor = 1.0;
    // Data Collection symbology
    public GTViewer_WebApp_Marker DataCollectionSymbology[] = new GTViewer_WebApp_Marker[16];

    /**
     * Filled from several alias property names and turned into CoordSys only after parsing ends,
     * so the name and both parameters may appear in any order or in a supplemental file.
     */
    public String CoordSysName = "";
    public String CoordSysParam1 = "";
    public String CoordSysParam2 = "";
    public GTViewer_CustomAttrInfo_Manager CustomAttrInfoMgr = new GTViewer_CustomAttrInfo_Manager();

    // when using tokens to create project names for Session Graphics or WebApp forms
    // we set flags to true for each of these if they're used and we recognise the tokens
    public boolean useNewSGProjectName = false;
    public boolean useNewWAProjectName = false;
    /**
     * WAI_INFO lines append to this list in file order and a WAI_RESET line empties it, so a reset
     * drops only the entries read before it.
     */
    public List <String> WAIList = new ArrayList<String>();

    public boolean CustomAttrInfoTabMode = false;

    public GTViewer_Symbol_Manager SymbolMgr = new GTViewer_Symbol_Manager();

    public String BingAddressQueryUrl = "";
    public String BingAutosuggestQueryUrl = "";
    public String BingAddressKey = "";
    /**
     * The minimum character count defaults to 3 and the zoom to -1; both are replaced only by
     * their additional-property entries.
     */
    public int BingAddressQueryMinCharacters = 3;
    public double BingAddressQueryZoom = -1.0;

    /**
     * Holds 0 as an int field until a FillOffForRaster property sets it.
     */
    public int FillOffForRaster;

    /**
     * Null means no GPS restriction: DoesGpsRangeContainPointAtX then accepts every point.
     */
    public DoubleRange GpsRange = null;
    /**
     * Null unless a Detail Info entry names a file that exists; a missing file is logged and
     * leaves this null.
     */
    public GTViewer_DetailRangeFile DetailRangeFile;

    /**
     * Creates the ASCII data manager, which needs the context, and seeds six black font colours so
     * that the Font Color section can use List.set on indexes 1 to 5 without growing the list.
     * Every symbology slot starts null so Load can tell which marker states the file defined.
     */
    public GTViewer_GTM(Context aContext) {
        AsciiData = new GTViewer_AsciiData_Manager(aContext);
        FontColor.add(Color.argb(255, 0, 0, 0));
        FontColor.add(Color.argb(255, 0, 0, 0));
        FontColor.add(Color.argb(255, 0, 0, 0));
        FontColor.add(Color.argb(255, 0, 0, 0));
        FontColor.add(Color.argb(255, 0, 0, 0));
        FontColor.add(Color.argb(255, 0, 0, 0));

        for(int i = 0; i < 16; i++)
            DataCollectionSymbology[i] = null;
    }

    /**
     * Returns false after logging when the file cannot be opened or decoded, or when the
     * data-collection project name still holds unreplaced tokens. Errors raised through
     * AddAndThrow, number parse failures and IO failures in the later steps leave as exceptions.
     * The order of steps matters: the data-collection and favorite managers must exist before
     * parsing; queries, query indexes and presets are built only after the file is closed; and the
     * session-graphics and data-collection file names depend on flags set while parsing.
     */
    public boolean Load(String FileName, Context aContext, String ProjectName, GTViewer_Log LogObject) throws GTI_Exception, IOException {
        // These lists only collect values during the read and are turned into objects after the
        // file is closed. A QueryIndex line can therefore come before the Query line it refers to.
        List<String> PresetList = new ArrayList<String>();
        List<String> QueryList = new ArrayList<String>();
        List<String> QueryIndexList = new ArrayList<String>();

        // Asks the runtime to collect garbage and run pending finalizers before the new project is
        // read; both calls are only requests.
        System.gc();
        System.runFinalization();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);

        // The application object must be a GTViewer, whose Settings supply the server written to
        // the log.
        GTViewer CurrentApplication = (GTViewer) aContext.getApplicationContext();

        GTViewerLog = LogObject;

        LogObject.Add(5, "Server: " + CurrentApplication.Settings.Server);
        GTViewerLog.Add(5, "Project: " + ProjectName);

        // The file name and the project folder are both lower-cased, so lookups use the lower-case
        // form whatever case the caller passes. The file name uses Locale.US and the folder uses
        // the default locale.
        GTMFilename = FileName.toLowerCase(Locale.US);
        BasePath = aContext.getFilesDir() + "/" + ProjectName.toLowerCase();
        String GTMPathname = GTI_Utilities.ConvertPath(BasePath, GTMFilename);
        // created before the GTM is parsed, since the additional properties fill these in
        DataCollectionMgr = new GTViewer_WebApp_Manager(aContext);
        // FavoriteMgr is replaced on every Load, so favorites from an earlier project are not
        // carried over; CustomAttrInfoMgr is reinitialized in place instead of being replaced.
        FavoriteMgr = new GTViewer_Favorite_Manager(aContext);
        CustomAttrInfoMgr.Initialize();
        //
        // load GTM
        //
        FileInputStream fis;

        // A missing file is logged at level 5 and makes Load return false before any other state
        // is changed.
        try {
            fis = new FileInputStream(GTMPathname);
        } catch (FileNotFoundException ex) {
            LogObject.Add(5, ex.getLocalizedMessage());
            return false;
        }

        InputStreamReader isr;
        try {
            // ISO-8859-1 maps each byte to exactly one character, so any file content decodes
            // without error; the catch only covers a runtime that lacks that charset.
            isr = new InputStreamReader(fis, "ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            LogObject.Add(5, ex.getLocalizedMessage());
            return false;
        }
        BufferedReader br = new BufferedReader(isr);

        // Section 0 stands for an unrecognised bracketed header, and lines under it are skipped
        // until the next known header.
        int Section = 0; // 1 - General Info 2 - Category Info 3 - Ascii Data Info 4 - Additional Properties 5 - Font Color 6 - Filter Presets 7 - Query Info 8 - Detail Info 9 - Symbols
        String Line = "";
        // Holds the category from the most recent [Category n] header; every Section 2 line writes
        // into this object.
        GTViewer_Category Category = null;

        try {
        do {
            try {
                // readLine returns null at end of file, which ends the do-while after this pass.
                // An IOException is printed and not rethrown.
                Line = br.readLine();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Null and empty lines are skipped here. Trimming happens after this test, so a
            // whitespace-only line is trimmed to empty and caught by the next one.
            if (Line != null && !Line.isEmpty()) {

                Line = Line.trim();

                // Lines starting with '#' are comments. Headers are tested before section content,
                // so any line that starts with '[' changes the section and never reaches a
                // handler.
                if(!Line.equals("") && !Line.startsWith("#")) {

                    if(Line.compareToIgnoreCase("[General Info]") == 0) {
                        Section = 1;
                    } else if(Line.toUpperCase(Locale.US).startsWith("[CATEGORY ") && Line.endsWith("]")) {
                        Category = new GTViewer_Category();
                        String id = Line.substring(10).replace("]", "");
                        try {
                            Category.Id = Integer.parseInt(id);
                            Category.StyleDisplayThreshold = StyleDisplayThreshold;
                            Category.WeightDisplayThreshold = WeightDisplayThreshold;
                            Category.PriorityDisplayThreshold = PriorityDisplayThreshold;

                            CategoryMgr.Add(Category);
                            Section = 2;
                        } catch (Exception e) {
                            GTViewerLog.AddAndThrow(aContext.getResources().getString(R.string.invalid_catid) + ": " + id, e);
                        }
                    } else if (Line.compareToIgnoreCase("[ASCII Data Info]") == 0) {
                        Section = 3;
                    } else if(Line.compareToIgnoreCase("[Additional Properties]") == 0) {
                        Section = 4;
                    } else if(Line.compareToIgnoreCase("[Font Color]") == 0) {
                        Section = 5;
                    } else if(Line.compareToIgnoreCase("[Filter Presets]") == 0) {
                        Section = 6;
                    } else if(Line.compareToIgnoreCase("[Query Info]") == 0) {
                        Section = 7;
                    } else if(Line.compareToIgnoreCase("[Detail Info]") == 0) {
                        Section = 8;
                    } else if(Line.compareToIgnoreCase("[Symbols]") == 0) {
                        Section = 9;
                    } else if (Line.startsWith("[")) {
                        Section = 0;
                    } else if (Section == 1) {
                        // SplitAttrValue divides the line into attribute and value. Entries with
                        // an empty value are ignored, so a General Info setting cannot be cleared
                        // by leaving its value blank.
                        AttrValuePair AttrValPair = GTI_Utilities.SplitAttrValue(Line);

                        if (AttrValPair.Value != null && !AttrValPair.Value.isEmpty()) {

                            if(AttrValPair.Attr.compareToIgnoreCase("Description") == 0) {
                                Description = AttrValPair.Value;
                            } else if(AttrValPair.Attr.compareToIgnoreCase("Message") == 0) {
                                MessageList.add(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("Range") == 0) {
                                // Range parses the value directly; a later Range or RangeFile line
                                // replaces the earlier DataRange.
                                DataRange = DoubleRange.ParseRangeString(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("RangeFile") == 0) {
                                // Only the first line of the range file is parsed. An empty or
                                // unreadable file, or one whose first line fails to parse, is
                                // reported through AddAndThrow together with the resolved file
                                // name.
                                String Filename = GTI_Utilities.ConvertPath(BasePath, AttrValPair.Value);
                                try {
                                    List<String> Lines = GTI_Utilities.LoadFileToList(Filename, aContext);
                                    if(Lines == null || Lines.size() < 1)
                                        GTViewerLog.AddAndThrow(aContext.getResources().getString(R.string.invalid_rangefile) + ": " + Filename);

                                    DataRange = DoubleRange.ParseRangeString(Lines.get(0));
                                } catch (Exception e) {
                                    GTViewerLog.AddAndThrow(aContext.getResources().getString(R.string.unable_read_rangefile) + ": " + Filename, e);
                                }
                            } else if(AttrValPair.Attr.compareToIgnoreCase("Font") == 0) {
                                // The value splits on '=' or '|' into id and file; for example
                                // '3|sym.fnt' gives font id 3 and a file resolved under BasePath.
                                // A value with no separator goes to AddAndThrow, and a non-numeric
                                // id throws NumberFormatException out of Load because no catch
                                // surrounds it.
                                String[] Arr = AttrValPair.Value.split("=|\\|", -1);
                                if(Arr.length > 1) {
                                    int ID = Integer.parseInt(Arr[0]);
                                    String Filename = Arr[1];

                                    String FullFilename = GTI_Utilities.ConvertPath(BasePath, Filename);
                                    GTViewer_Standard_Font Font = new GTViewer_Standard_Font(FullFilename, aContext);
                                    Fonts.AddFont(ID, Font, "", aContext);
                                } else {
                                    GTViewerLog.AddAndThrow("Unable to Intialize Font " + String.valueOf(-1) + " - File: ");
                                }
                            } else if(AttrValPair.Attr.compareToIgnoreCase("TTFont") == 0) {
                                try {
                                    // Fields by position after splitting on '=' or '|': id, file
                                    // name, type code (0 is text, 1 is symbol, any other code
                                    // keeps text), italic, weight, strikethrough, underline,
                                    // scalable and display name. Missing trailing fields keep the
                                    // defaults below; '2|Sans|0|true' gives id 2, a text font,
                                    // italic, weight 1. Unlike Font entries, the file name is
                                    // passed without being joined to BasePath. Any parse failure
                                    // is reported with the raw value.
                                    String[] Arr = AttrValPair.Value.split("=|\\|", -1);
                                    GTViewer_Base_Font.GTViewer_FontType FontType = GTViewer_Base_Font.GTViewer_FontType.Text;
                                    if(Arr.length != 0) { // skip a blank entry
                                        int ID = 0;
                                        String Filename = "";
                                        // With a single field, the font is added with id 0 and an
                                        // empty file name.
                                        if(Arr.length > 1) {
                                            ID = Integer.parseInt(Arr[0]);
                                            Filename = Arr[1];
                                        }
                                        if(Arr.length > 2) {
                                            int code = Integer.parseInt(Arr[2]);
                                            if(code == 0) {
                                                FontType = GTViewer_Base_Font.GTViewer_FontType.Text;
                                            }else if(code == 1) {
                                                FontType = GTViewer_Base_Font.GTViewer_FontType.Symbol;
                                            }
                                        }
                                        boolean Italic = false;
                                        if(Arr.length > 3)
                                            Italic = Boolean.parseBoolean(Arr[3]);
                                        int Weight = 1;
                                        if(Arr.length > 4)
                                            Weight = Integer.parseInt(Arr[4]);
                                        boolean StrikeThru = false;
                                        if(Arr.length > 5)
                                            StrikeThru = Boolean.parseBoolean(Arr[5]);

                                        boolean Underline = false;
                                        if(Arr.length > 6)
                                            Underline = Boolean.parseBoolean(Arr[6]);
                                        boolean Scalable = false;
                                        if(Arr.length > 7)
                                            Scalable = Boolean.parseBoolean(Arr[7]);
                                        String DisplayName = "";
                                        if(Arr.length > 8)
                                            DisplayName = Arr[8];

                                        GTViewer_TrueType_Font Font = new GTViewer_TrueType_Font(Filename, FontType, Italic, Weight,
                                                StrikeThru, Underline, Scalable, DisplayName);
                                        Fonts.AddFont(ID, Font, DisplayName, aContext);
                                    }
                                } catch (Exception e) {
                                    GTViewerLog.AddAndThrow(aContext.getResources().getString(R.string.invalid_ttfont) + ": " + AttrValPair.Value, e);
                                }
                            } else if(AttrValPair.Attr.toUpperCase(Locale.US).contains("COLORFILE")) {
                                String[] Arr = AttrValPair.Value.split("=|\\|", -1);
                                if(Arr.length != 0) { // skip a blank entry
                                    String Filename = GTI_Utilities.ConvertPath(BasePath, Arr[0]);
                                    String FileDescription = "";
                                    if(Arr.length > 1) {
                                        FileDescription = Arr[1];
                                    }

                                    ColorTables.AddColorTable(AttrValPair.Attr, Filename, FileDescription, aContext);
                                }
                            } else if(AttrValPair.Attr.compareToIgnoreCase("CoordinateFactor1X") == 0) {
                                // Each coordinate factor is parsed as a double, and a malformed
                                // number throws out of Load. The factors must come before any XY
                                // favourite that should be converted with them.
                                CoordFactorX1 = Double.parseDouble(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("CoordinateFactor2X") == 0) {
                                CoordFactorX2 = Double.parseDouble(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("CoordinateFactor3X") == 0) {
                                CoordFactorX3 = Double.parseDouble(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("CoordinateFactor1Y") == 0) {
                                CoordFactorY1 = Double.parseDouble(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("CoordinateFactor2Y") == 0) {
                                CoordFactorY2 = Double.parseDouble(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("CoordinateFactor3Y") == 0) {
                                CoordFactorY3 = Double.parseDouble(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("HighlightColor") == 0) {
                                // Replaces the whole highlight colour, including any alpha set by
                                // an earlier HighlightTransparency.
                                HighlightColor = GTI_Utilities.GetColorFromString(AttrValPair.Value, aContext);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("WeightDisplayThreshold") == 0) {
                                // A project threshold changed here reaches only the categories
                                // whose headers come later, because each category copies the
                                // values at its header.
                                WeightDisplayThreshold = Double.parseDouble(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("StyleDisplayThreshold") == 0) {
                                StyleDisplayThreshold = Double.parseDouble(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("PriorityDisplayThreshold") == 0) {
                                PriorityDisplayThreshold = Double.parseDouble(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("StyleDefinitionFile") == 0) {
                                // The style definition and style map files are only stored here;
                                // StyleManager reads them after parsing ends.
                                StyleDefFilename = GTI_Utilities.ConvertPath(BasePath, AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("StyleMapFile") == 0) {
                                StyleMapFilename = GTI_Utilities.ConvertPath(BasePath, AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("DefaultZoomLevel") == 0) {
                                DefaultZoomLevel = Double.parseDouble(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("MaxRecordsReturned") == 0) {
                                // ignored
                            } else if(AttrValPair.Attr.compareToIgnoreCase("CoordinateReadoutPrecision") == 0) {
                                CoordinateReadoutPrecision = Integer.parseInt(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("MajorUnit") == 0) {
                                majorUnit = AttrValPair.Value;
                            } else if(AttrValPair.Attr.compareToIgnoreCase("MinorUnit") == 0) {
                                minorUnit = AttrValPair.Value;
                            } else if(AttrValPair.Attr.compareToIgnoreCase("MinorPerMajor") == 0) {
                                minorPerMajor = Double.parseDouble(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("LinestyleDefinitionFile") == 0) {
                                // Stored for the UDLS manager, which loads it after parsing
                                // together with the fonts read so far.
                                UdlsFilename = GTI_Utilities.ConvertPath(BasePath, AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("LinestyleDefinitionFileScaleFactor") == 0) {
                                // Parsed as a float and widened into the double field; Load
                                // narrows it back to float when it hands it to UdlsMgr.
                                UdlsScaleFactor = Float.parseFloat(AttrValPair.Value);
                            } else if(AttrValPair.Attr.compareToIgnoreCase("BackgroundColor") == 0){
                                BackgroundColor = GTI_Utilities.GetColorFromString(AttrValPair.Value, aContext);

                                //This is just to make sure we update any colortables that were created before background color was set
                                Map<String, GTViewer_ColorTable> Map = ColorTables.ColorTableMap;
                                Set set = Map.keySet();
                                Iterator itr = set.iterator();

                                while (itr.hasNext()) {
                                    String ct = (String) itr.next();
                                    GTViewer_ColorTable ctObj = Map.get(ct);
                                    ctObj.BackgroundColor = BackgroundColor;
                                }
                            }
                        }
                    } else if (Section == 2) {
                        // Attribute lines apply to the category from the latest header. A Name of
                        // 'Session Graphics', in any case, also marks that category as the session
                        // category, and a later category with that name replaces it.
                        AttrValuePair AttrValPair = GTI_Utilities.SplitAttrValue(Line);
                        if(AttrValPair!=null) {
                            // The empty statement lets lines with a blank attribute pass through
                            // the chain without matching anything.
                            if(AttrValPair.Attr.compareToIgnoreCase("") == 0);//Blank Attr so not setting value

                            else if(AttrValPair.Attr.compareToIgnoreCase("Type") == 0)
                                Category.CategoryType = Integer.parseInt(AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("Name") == 0){
                                Category.Name = AttrValPair.Value;
                                if(AttrValPair.Value.compareToIgnoreCase("Session Graphics") == 0) {
                                    CategoryMgr.sessionCat = Category;
                                }
                            }else if(AttrValPair.Attr.compareToIgnoreCase("IndexFile") == 0)
                                Category.SpatialIndexFilename = GTI_Utilities.ConvertPath(BasePath, AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("GraphicsFile") == 0)
                                Category.GraphicsFilename = GTI_Utilities.ConvertPath(BasePath, AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("Filter") == 0)
                                Category.FilterFilename = GTI_Utilities.ConvertPath(BasePath, AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("MaxDisplayThreshold") == 0)
                                Category.MaxDisplayThreshold = Double.parseDouble(AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("MinDisplayThreshold") == 0)
                                Category.MinDisplayThreshold = Double.parseDouble(AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("DisplayStatus") == 0)
                                Category.DisplayStatus = Integer.parseInt(AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("SelectFlag") == 0)
                                Category.SelectFlag = Integer.parseInt(AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("OptionalFlag") == 0)
                                Category.OptionalFlag = Boolean.parseBoolean(AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("DataId") == 0)
                                Category.DataId = Integer.parseInt(AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("WeightDisplayThreshold") == 0)
                                Category.WeightDisplayThreshold = Double.parseDouble(AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("StyleDisplayThreshold") == 0)
                                Category.StyleDisplayThreshold = Double.parseDouble(AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("PriorityDisplayThreshold") == 0)
                                Category.PriorityDisplayThreshold = Double.parseDouble(AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("StyleNameMap") == 0)
                                Category.StyleNameMapFilename = GTI_Utilities.ConvertPath(BasePath, AttrValPair.Value);
                            else if(AttrValPair.Attr.compareToIgnoreCase("StyleAbstractMap") == 0)
                                Category.StyleAbstractMapFilename = GTI_Utilities.ConvertPath(BasePath, AttrValPair.Value);
                        }
                    } else if (Section == 3) {
                        // Lines here take the form Name=DataId|Value and are split on '=' or '|'.
                        // For example, 'DataFile=3|d3.dat' sets the data file of ASCII data 3,
                        // resolved under BasePath. Lines with fewer than three fields are skipped
                        // and unknown names are ignored.
                        String[] Arr = Line.split("=|\\|", -1);

                        if(Arr.length >= 3) {
                            int DataId = Integer.parseInt(Arr[1]);
                            String Name = Arr[0];
                            String Value = Arr[2];

                            GTViewer_AsciiData aData = AsciiData.GetAsciiDataById(DataId);

                            if(Name.compareToIgnoreCase("DataType") == 0)
                                aData.DataType = Integer.parseInt(Value);
                            else if(Name.compareToIgnoreCase("DataFile") == 0)
                                aData.AsciiDataFilename = GTI_Utilities.ConvertPath(BasePath, Value);
                            else if(Name.compareToIgnoreCase("IndexFile") == 0)
                                aData.IndexFilename = GTI_Utilities.ConvertPath(BasePath, Value);
                            else if(Name.compareToIgnoreCase("RefFile") == 0)
                                aData.ReferenceFilename = GTI_Utilities.ConvertPath(BasePath, Value);
                            else if(Name.compareToIgnoreCase("TableFile") == 0)
                                aData.DefinitionFilename = GTI_Utilities.ConvertPath(BasePath, Value);
                        }
                    } else if (Section == 4) {
                        AttrValuePair AttrValPair = GTI_Utilities.SplitAttrValue(Line);

                        // Lines with a blank attribute are ignored. The four measure settings are
                        // handled here, and everything else, including each line of a supplemental
                        // file, goes to ProcessAdditionalProperty. A measure setting or a
                        // LoadSupplementalFile line inside a supplemental file is therefore stored
                        // as a plain additional property.
                        if(AttrValPair != null && AttrValPair.Attr.compareToIgnoreCase("") != 0) {

                            // Both spellings of the attribute are accepted. If LoadFileToList
                            // returns null, the supplemental file is skipped without a message.
                            if(AttrValPair.Attr.compareToIgnoreCase("LoadSupplimentalFile") == 0 ||
                               AttrValPair.Attr.compareToIgnoreCase("LoadSupplementalFile") == 0) {
                                //get filename
                                String fname = AttrValPair.Value;
                                String FullFilename = GTI_Utilities.ConvertPath(BasePath, fname);
                                List<String> Lines = GTI_Utilities.LoadFileToList(FullFilename, aContext);
                                if(Lines != null) {
                                    for ( String ln : Lines) {
                                        AttrValuePair AVPair = GTI_Utilities.SplitAttrValue(ln);
                                        if(AVPair == null || AVPair.Attr.compareToIgnoreCase("") == 0) {
                                            continue;
                                        }

                                        ProcessAdditionalProperty(AVPair, aContext);
                                    }
                                }
                            }else if(AttrValPair.Attr.compareToIgnoreCase("MeasureFactor") == 0){
                                measureFactor = Double.parseDouble(AttrValPair.Value);
                            }else if(AttrValPair.Attr.compareToIgnoreCase("MeasureDegreeFactor") == 0){
                                measureDegreeFactor = Double.parseDouble(AttrValPair.Value);
                            }else if(AttrValPair.Attr.compareToIgnoreCase("MeasurePrecision") == 0 ||
                                     AttrValPair.Attr.compareToIgnoreCase("MeasurePrecison") == 0) {
                                measurePrecision = Long.parseLong(AttrValPair.Value);
                            }else if(AttrValPair.Attr.compareToIgnoreCase("MeasureUnitLabel") == 0){
                                measureUnitLabel = AttrValPair.Value;
                            }else
                                ProcessAdditionalProperty(AttrValPair, aContext);
                        }
                    } else if (Section == 5) {
                        AttrValuePair AttrValPair = GTI_Utilities.SplitAttrValue(Line);
                        // The sixth character of an attribute such as Color3 is the index, so only
                        // single digits are read. 'Color3' sets FontColor index 3, while index 0
                        // and digits above 5 are ignored.
                        if(AttrValPair.Attr.toUpperCase(Locale.US).startsWith("COLOR")) {
                            int ID = Integer.parseInt(AttrValPair.Attr.substring(5, 6));
                            if(ID > 0 && ID <= 5) {
                                FontColor.set(ID, GTI_Utilities.GetColorFromString(AttrValPair.Value, aContext));
                            }
                        }
                    } else if (Section == 6) {
                        AttrValuePair AttrValPair = GTI_Utilities.SplitAttrValue(Line);
                        if(AttrValPair.Attr.compareToIgnoreCase("Preset") == 0) {
                            // presets are loaded once the whole file has been read
                            PresetList.add(AttrValPair.Value);
                        }
                    } else if (Section == 7) {
                        // Query values take the form file|name and QueryIndex values are file
                        // names. Both are only collected here and built after the whole file has
                        // been read.
                        AttrValuePair AttrValPair = GTI_Utilities.SplitAttrValue(Line);
                        if(AttrValPair.Attr.compareToIgnoreCase("Query") == 0) {
                            QueryList.add(AttrValPair.Value);
                        } else if(AttrValPair.Attr.compareToIgnoreCase("QueryIndex") == 0) {
                            QueryIndexList.add(AttrValPair.Value);
                        }
                    } else if (Section == 8) {
                        // A missing detail range file is logged at level 0 and leaves the field
                        // null instead of failing the load; a later DetailRangeFile line replaces
                        // an earlier one.
                        AttrValuePair AttrValPair = GTI_Utilities.SplitAttrValue(Line);
                        if(AttrValPair.Attr.compareToIgnoreCase("DetailRangeFile") == 0) {
                            String FullFilename = GTI_Utilities.ConvertPath(BasePath, AttrValPair.Value);
                            if(GTI_Utilities.FileExists(FullFilename))
                                DetailRangeFile = new GTViewer_DetailRangeFile(FullFilename);
                            else {
                                String MessageStr = "Detail Range File not found: " + FullFilename;
                                GTViewerLog.Add(0, MessageStr);
                                DetailRangeFile = null;
                            }
                        }
                    } else if (Section == 9) {
                        // Values split on '|', and the first field is a numeric group id. Group
                        // lines carry id|name, while a Sym line looks up its group by that id
                        // through GroupForId and hands its whole value to the symbol constructor.
                        AttrValuePair AttrValPair = GTI_Utilities.SplitAttrValue(Line);
                        String [] symbolsArray = AttrValPair.Value.split("\\|", -1);

                        if (AttrValPair.Attr.compareToIgnoreCase("Group") == 0) {
                            SymbolMgr.AddGroup(symbolsArray[1], Long.parseLong(symbolsArray[0]));
                        } else if (AttrValPair.Attr.compareToIgnoreCase("Sym") == 0) {
                            SymbolMgr.GroupForId(Long.parseLong(symbolsArray[0])).AddSymbol(new GTViewer_Symbol(AttrValPair.Value));
                        }

                    }
                }
            }
        } while (Line != null);
        } finally {
            //Close GTM file
            try {
                // Closing in finally releases the file even when a handler throws; a failure to
                // close is only printed.
                br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        //Initialize ASCII Link Data
        AsciiData.Initialize(GTViewerLog);

        //Initialize Category Objects
        CategoryMgr.Initialize(AsciiData, GTViewerLog, aContext);

        //Intialize Styles
        StyleManager = new GTViewer_Style_Manager(StyleMapFilename, StyleDefFilename, GTViewerLog, aContext);

        // UDLS Linestyle definition
        UdlsMgr.InitializeWithFile(UdlsFilename, Fonts, (float)UdlsScaleFactor, GTViewerLog, aContext);

        //Initialize Style Name Maps for Categories
        GTViewer_StyleNameMap_Manager styleNameMgr = new GTViewer_StyleNameMap_Manager();
        // Runs after StyleManager has been created, because the style name maps are built against
        // it.
        CategoryMgr.InitializeStyleNameMaps(styleNameMgr, StyleManager, GTViewerLog);

        //Add Query Objects
        for ( String Line2 : QueryList) {
            // Each value is file|name: the file is resolved under BasePath and the optional second
            // field names the query. For example, 'q.qry|Parcels' adds a query named Parcels. The
            // query is added only when the resolved file name is not empty.
            String QueryFileName = "";
            String Name = "";
            String[] Arr = Line2.split("\\|", -1);
            if(Arr.length > 0)
                QueryFileName = GTI_Utilities.ConvertPath(BasePath, Arr[0]);
            if(Arr.length > 1)
                Name = Arr[1];
            if(QueryFileName.compareToIgnoreCase("") != 0) {
                GTViewer_Query Query = new GTViewer_Query(QueryFileName);
                QueryMgr.AddQuery(Query, Name);
            }
        }

        //Add Query Index Objects
        for ( String Line3 : QueryIndexList) {
            // Runs after every query has been added, so each index finds its query by the name
            // stored in the index file, whatever the order of lines. A missing file, a Status of 0
            // or an unknown query name is logged at level 0 and that index is skipped without
            // failing the load.
            String FullFileName = GTI_Utilities.ConvertPath(BasePath, Line3);
            if(!GTI_Utilities.FileExists(FullFileName)) {
                String MessageStr = "Query Index File not found - " + Line3;
                GTViewerLog.Add(0, MessageStr);
                continue;
            }

            GTViewer_QueryIndex QueryIndex = new GTViewer_QueryIndex(FullFileName);

            if (QueryIndex.Status == 0) {
                String MessageStr = "Unable to load Query Index File - " + Line3;
                GTViewerLog.Add(0, MessageStr);
                continue;
            }

            GTViewer_Query Query = QueryMgr.GetQueryByName(QueryIndex.QueryName);
            if (Query == null) {
                String MessageStr = "Query undefined for Query Index File - Query: " + QueryIndex.QueryName
                        + " File: " + Line3;
                GTViewerLog.Add(0, MessageStr);
                continue;
            }

            Query.AddIndex(QueryIndex);
        }

        //Add PresetObjects
        for ( String Line4 : PresetList) {
            // Preset files that do not exist are skipped without a message. Each preset receives
            // this object while being built, after categories, styles and queries are ready.
            String FullFilename = GTI_Utilities.ConvertPath(BasePath, Line4);
            if(GTI_Utilities.FileExists(FullFilename)) {
                GTViewer_Preset Preset = new GTViewer_Preset(FullFilename, this, aContext);
                PresetMgr.AddPreset(Preset, 1);
            }
        }

        // now try and set the default preset
        PresetMgr.SetDefaultPreset(AddProp.GetValue("DefaultPreset"), aContext);

        // throw in the Arial font if it wasn't in the gtm already
        if (Fonts.GetFont(0) == null) {
            // The fallback occupies font id 0 with weight 0, whereas TTFont entries default to
            // weight 1.
            GTViewer_TrueType_Font Font = new GTViewer_TrueType_Font("Arial", GTViewer_Base_Font.GTViewer_FontType.Text,
                    false, 0, false, false, false, "");
            Fonts.AddFont(0, Font, "", aContext);
        }

        // superseded by the new one using tokens stuff if it's used
        String sessionGraphicsFileName = "";
        // Without tokens the working file is Session_Graphics_File_<project>.gtg; with tokens it
        // uses the resolved GTShareProject, so a value of 'field_a' gives
        // Session_Graphics_field_a.gtg.
        if (!useNewSGProjectName) {
            sessionGraphicsFileName = GTI_Utilities.ConvertPath("sessiongraphics", "Session_Graphics_File_" + ProjectName + ".gtg", aContext);
        } else { // have to use the name from the GTShareProject reference if it uses project name tokens
            sessionGraphicsFileName = GTI_Utilities.ConvertPath("sessiongraphics", "Session_Graphics_" + GTShareProject + ".gtg", aContext);
        }
// copying session graphics file

        String session_graphics_pathname = "";
        if (!useNewSGProjectName) { // wasn't built using project name tokens
            // The source file searched for in the project folder follows the same pattern as the
            // working file name but starts with a lower-case 's'.
            session_graphics_pathname = GTI_Utilities.ConvertPath(BasePath, "session_Graphics_File_" + ProjectName + ".gtg");
        } else {
            session_graphics_pathname = GTI_Utilities.ConvertPath(BasePath, "session_graphics_" + GTShareProject + ".gtg");
        }

        // make sure the session graphics folder exists
        String sessiongraphics_path = GTI_Utilities.ConvertPath("sessiongraphics", aContext);
        File sessiongraphics_dir = new File(sessiongraphics_path);
        if(!sessiongraphics_dir.exists()) {
            sessiongraphics_dir.mkdir();
        }
        // only copy if it's there
        if(GTI_Utilities.FileExists(session_graphics_pathname)) {
            // The bundled file is copied only when it exists, and CopyFile is given the folder,
            // not a file name, as its target.
            GTI_Utilities.CopyFile(new File(session_graphics_pathname), sessiongraphics_dir);
        }

        //Create SessionGraphics Manager
        SessionGraphicsMgr = new GTViewer_Session_Manager(sessionGraphicsFileName, aContext);

        //Create RasterImageManager
        String RasterFullFilename = GTI_Utilities.ConvertPath(BasePath, "Raster_Images_File.gtg");

        // The raster list uses a fixed file name in the project folder. aContext is cast directly,
        // so the Context passed to Load must itself be the GTViewer application.
        RasterMgr = new GTViewer_Raster_Manager(RasterFullFilename, (GTViewer)aContext);
        RasterMgr.Load();

        // check to see if the data collection project name still contains token values
        // if it does, the tokens could not be replaced, so report it
        String wapfilename = "";
        // If token replacement left a token in the data-collection project name, Load logs at
        // level 3 and returns false here, after session graphics and rasters are already set up.
        // For example, <%group%> remains when the value holds it and the settings have no group
        // name.
        String tmp = DataCollectionMgr.ProjectName;
        if (tmp.contains("<%user%>") || tmp.contains("<%project%>") || tmp.contains("<%group%>")) {
            GTViewerLog.Add(3,"Can't create/check Data Collection directory using tokens because of secure server settings. Please verify that you've logged into the server.");
            return false;
        }

        //Create WebApp Manager
        // superseded by the new one using tokens stuff if it's used
        if (!useNewWAProjectName) {
            // Without tokens the base name is WebApp_File_<project> in the datacollection folder;
            // with tokens the resolved DataCollectionMgr.ProjectName takes the project's place.
            // The _Posted.txt and _Unposted.txt suffixes are added below.
            wapfilename = GTI_Utilities.ConvertPath("datacollection", "WebApp_File_" + ProjectName, aContext);
        } else { // have to use the name from the WebAppProject reference if it uses project name tokens
            wapfilename = GTI_Utilities.ConvertPath("datacollection", "WebApp_File_" + DataCollectionMgr.ProjectName, aContext);
        }

        // making the app data folder if it's not there already
        File datacollection_dir = new File(GTI_Utilities.ConvertPath("datacollection", aContext));
        if(!datacollection_dir.exists()) {
            datacollection_dir.mkdir(); //make folder
        }

        // copy these into the app data folder
        String dataCollection_pathname = "";
        String dc_posted_fullpathname = "";
        String dc_unposted_fullpathname = "";

        // if the project name tokens were used
        // pathnames are going to be different
        if (!useNewWAProjectName) {
            // Without tokens the bundled copies in the project folder are WebApp_File_Posted.txt
            // and WebApp_File_Unposted.txt; with tokens they carry the resolved project name.
            dataCollection_pathname = GTI_Utilities.ConvertPath(BasePath, "WebApp_File");
        } else { // use the project name value directly
            dataCollection_pathname = GTI_Utilities.ConvertPath(BasePath, "WebApp_File_" + DataCollectionMgr.ProjectName);
        }
        dc_posted_fullpathname = dataCollection_pathname + "_Posted.txt";
        dc_unposted_fullpathname = dataCollection_pathname + "_Unposted.txt";

        // Each bundled file is copied only if present, under the name built from wapfilename; the
        // outer test only saves the two inner checks when neither file exists.
        boolean OrigPostedExists = GTI_Utilities.FileExists(dc_posted_fullpathname);
        boolean OrigUnpostedExists = GTI_Utilities.FileExists(dc_unposted_fullpathname);

        // copying the posted and unposted files over for the data collection project
        if(OrigPostedExists || OrigUnpostedExists) { // copy posted and unposted data from map if they're there
            if(OrigPostedExists) {
                // The copies take the names that DataCollectionMgr.init reads.
                String Postedfilename = wapfilename + "_Posted.txt";
                GTI_Utilities.CopyFile(new File(dc_posted_fullpathname), new File(Postedfilename));
            }

            if(OrigUnpostedExists) {
                String Unpostedfilename = wapfilename + "_Unposted.txt";
                GTI_Utilities.CopyFile(new File(dc_unposted_fullpathname), new File(Unpostedfilename));
            }
        }

        // copy the saved photos into the data collection photos folder
        String datacollectionphotos_pathname = "";

        // Photos in the project's savedphotos folder are copied one by one into a per-project
        // folder under datacollection/savedphotos, keeping their file names.
        String savedpath = GTI_Utilities.ConvertPath(BasePath, aContext) + "/savedphotos";
        File savedphotodir = new File(savedpath);
        datacollectionphotos_pathname = GTI_Utilities.ConvertPath("datacollection/savedphotos", ProjectName, aContext);

        // make sure it exists first
        if(!GTI_Utilities.FileExists(datacollectionphotos_pathname)){
            // mkdir creates only this final folder, and its result is not checked.
            new File(datacollectionphotos_pathname).mkdir();
        }
        if(GTI_Utilities.FileExists(savedpath)){ // copy the photos into the project folder
            File[] files = savedphotodir.listFiles();
            for(int i = 0; i < files.length; i++) {
                File f = files[i];
                GTI_Utilities.CopyFile(f, new File(datacollectionphotos_pathname + "/" + f.getName()));
            }
        }
        // init receives the same wapfilename that the copies above were named from, so it runs
        // after them. PhotosFolder is assigned after init.
        DataCollectionMgr.init(aContext, wapfilename, 0);
        DataCollectionMgr.PhotosFolder = datacollectionphotos_pathname;

        // initialise any data collection markers that weren't defined in the GTM
        for(int i = 0; i < DataCollectionSymbology.length; i++) {
            if(DataCollectionSymbology[i] == null) {
                GTViewer_WebApp_Marker Marker = new GTViewer_WebApp_Marker();
                Marker.initWithState(i);
                DataCollectionSymbology[i] = Marker;
            }
        }

        // Built only after parsing, so the name and both parameters may come from any line of the
        // file or from a supplemental file.
        CoordSys = GTI_Coordinate_System.CreateCoordinateSystem(CoordSysName, CoordSysParam1, CoordSysParam2, GTViewerLog);

        // The saved redline colour, weight and style are written as -1 only while the '<project>
        // prefsLoaded' preference is false or absent; this method never sets that preference
        // itself.
        if(!prefs.getBoolean(ProjectName + " prefsLoaded", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("redlineSavedColor " + ProjectName, -1);
            editor.putInt("redlineSavedWeight " + ProjectName, -1);
            editor.putInt("redlineSavedStyle " + ProjectName, -1);
            editor.apply();
        }

        return true;
    }

    /**
     * Handles one attribute/value pair from the additional-properties section or a supplemental
     * file, comparing the attribute case-insensitively with the known names in order; any
     * attribute not matched is stored in AddProp. Server, project, raster, permission and
     * address-query values pass through DecryptString first. Number parse errors propagate to Load
     * as exceptions.
     */
    private void ProcessAdditionalProperty(AttrValuePair AttrValPair, Context aContext) throws GTI_Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
        if(AttrValPair.Attr.compareToIgnoreCase("Favorite") == 0) {
            DoublePoint ConvertedCoordinate;
            // A favorite needs at least nine fields split on '=' or '|': type, name, data id,
            // group, coordinate type, X, Y, zoom and display preset; shorter values are dropped
            // without a message. A tenth field is a detail flag, set to 0 when it is not numeric,
            // and any further fields are collected as display statuses.
            String[] Arr = AttrValPair.Value.split("=|\\|", -1);
            if(Arr.length < 9) {
                return;
            }

            GTViewer_Favorite Favorite = new GTViewer_Favorite();
            Favorite.FavoriteType = Arr[0];
            Favorite.Name = Arr[1];
            Favorite.DataId = Arr[2];
            Favorite.Group = Arr[3];
            Favorite.CoordinateType = Integer.parseInt(Arr[4]);
            Favorite.X = Double.parseDouble(Arr[5]);
            Favorite.Y = Double.parseDouble(Arr[6]);
            Favorite.ZoomLevel = Double.parseDouble(Arr[7]);
            Favorite.DisplayPreset = Arr[8];
            // just in case it happens...
            Favorite.DisplayPreset = Favorite.DisplayPreset.replace("<*none*>", "");
            // Favorites read from the project file are marked as defaults.
            Favorite.DefaultFavorite = true; // everything from the gtm is a default

            if(Arr.length >= 10) {
                try {
                    Favorite.DetailFlag = Integer.parseInt(Arr[9]);
                } catch (Exception ex) {
                    Favorite.DetailFlag = 0;
                }
            }

            if(Arr.length >= 11) {
                for(int i = 10; i < Arr.length; i++) {
                    Favorite.DisplayStatusList.add(Arr[i]);
                }
            }

            // Type 1 coordinates are file XY values: they are converted with the coordinate
            // factors and the type is then stored as 0. With X factors 100, 2 and 5, an X of 10
            // becomes (100 + 10) * 2 + 5 = 225. The factors must be read before this line to be
            // applied.
            if(Favorite.CoordinateType == 1){ // If type is XY
                ConvertedCoordinate = ComputeSystemCoordinateFromXY(Favorite.X, Favorite.Y);
                Favorite.X = ConvertedCoordinate.X;
                Favorite.Y = ConvertedCoordinate.Y;
                Favorite.CoordinateType = 0;
            }

            FavoriteMgr.AddFavorite(Favorite);
        } else if(AttrValPair.Attr.compareToIgnoreCase("GpsRange") == 0) {
            GpsRange = DoubleRange.ParseRangeString(AttrValPair.Value);
            // swap XHigh and YLow of the parsed range
            double Temp = GpsRange.XHigh;
            GpsRange.XHigh = GpsRange.YLow;
            GpsRange.YLow = Temp;
        } else if((AttrValPair.Attr.compareToIgnoreCase("CustomCoordConversion") == 0 ) ||
                  (AttrValPair.Attr.compareToIgnoreCase("CoordSys") == 0 ) ||
                  (AttrValPair.Attr.compareToIgnoreCase("GTI_CoordinateSystem") == 0)) {
            // Three aliases set the system name and two set the first parameter, and the last
            // matching line wins. CoordSys is built from these values only at the end of Load.
            CoordSysName = AttrValPair.Value;
        } else if((AttrValPair.Attr.compareToIgnoreCase("CustomCoordParam1") == 0 ) ||
                  (AttrValPair.Attr.compareToIgnoreCase("CoordSysParam1") == 0)) {
            CoordSysParam1 = AttrValPair.Value;
        } else if(AttrValPair.Attr.compareToIgnoreCase("CustomCoordParam2") == 0) {
            CoordSysParam2 = AttrValPair.Value;
        } else if(AttrValPair.Attr.compareToIgnoreCase("GTShareServerURL") == 0) {
            // After decryption, the literal <*default*>, in any case, means the server from the
            // application settings; any other value is used as the URL.
            String value = GTI_Utilities.DecryptString(AttrValPair.Value);
            if(value.compareToIgnoreCase("<*default*>") == 0) {
                GTViewer CurrentApplication = (GTViewer) aContext.getApplicationContext();
                GTShareServerURL = CurrentApplication.Settings.Server;
            } else {
                GTShareServerURL = value;
            }
        }else if(AttrValPair.Attr.compareToIgnoreCase("GTShareProject") == 0) {
            // the project name may contain user, project, group or dummy tokens,
            // which are replaced with the user's session values
            // if those are blank (i.e. not through login) we can still get an
            // empty project name
            String value = GTI_Utilities.DecryptString(AttrValPair.Value).toLowerCase();
            if (value.contains("<%user%>") || value.contains("<%project%>") ||
                    value.contains("<%group%>") || value.contains("<%dummy%>")) {
                GTViewer CurrentApplication = (GTViewer) aContext.getApplicationContext();
                // replace the tokens with the user name, the project name from the
                // preferences and the group associated to the user
                if (CurrentApplication.Settings != null && CurrentApplication.Settings.Username != null &&
                        !CurrentApplication.Settings.Username.equals("")) {
                    value = value.replace("<%user%>", CurrentApplication.Settings.Username);
                } else {
                    value = "";
                }
                value = value.replace("<%project%>", prefs.getString("project", ""));
                if (CurrentApplication.Settings != null && CurrentApplication.Settings.Group != null &&
                        !CurrentApplication.Settings.Group.equals("")) {
                    value = value.replace("<%group%>", CurrentApplication.Settings.Group);
                }
                // the dummy token is simply dropped
                value = value.replace("<%dummy%>", "");
                useNewSGProjectName = true;
                GTShareProject = value;
            } else {
                // this is the value that will be checked later in the process if needed
                GTShareProject = GTI_Utilities.DecryptString(AttrValPair.Value);
            }
        } else if(AttrValPair.Attr.compareToIgnoreCase("TabularEncryptionSeed") == 0) {
            // The value is itself an attribute/value pair whose attribute is the ASCII data id and
            // whose value is the seed. An id with no ASCII data entry is ignored.
            String str = AttrValPair.Value;
            AttrValuePair AttrValPair2 = GTI_Utilities.SplitAttrValue(str);
            if(AttrValPair2 != null) {
                int seed = Integer.parseInt(AttrValPair2.Value);
                int dataId = Integer.parseInt(AttrValPair2.Attr);
                GTViewer_AsciiData aData = AsciiData.GetAsciiDataById(dataId);
                if(aData != null)
                    aData.SetEncryptionWithSeed(seed);
            }
        }
        //Process URL for Raster Image
        else if(AttrValPair.Attr.compareToIgnoreCase("GTWebRasterServer") == 0) {
            GTWebRasterServer = GTI_Utilities.DecryptString(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("GTWebRasterProject") == 0) {
            GTWebRasterProject = GTI_Utilities.DecryptString(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("GTWebRasterUser") == 0) {
            GTWebRasterUser = GTI_Utilities.DecryptString(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("GTWebRasterPassword") == 0) {
            GTWebRasterPassword = GTI_Utilities.DecryptString(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("GTWebRasterInfo") == 0) {
            GTWebRasterInfo = GTI_Utilities.DecryptString(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("CustomFunctionalityInfo") == 0) {
            String str = AttrValPair.Value;
            // Names split on commas or semicolons and are upper-cased, so 'Edit;Print' registers
            // EDIT and PRINT, and IsCustomFunctionalityAvailable upper-cases its argument the same
            // way. Spaces are kept, so 'Edit, Print' stores ' PRINT'.
            String[] Arr = str.split("[,;]");
            for( String E : Arr)
            {
                String Entry = E;
                CustomFunctionalityInfo.put(Entry.toUpperCase(), "");
            }
        } else if(AttrValPair.Attr.compareToIgnoreCase("WebAppServer") == 0) {
            // Follows the same <*default*> rule as GTShareServerURL, but writes the
            // data-collection server URL.
            String value = GTI_Utilities.DecryptString(AttrValPair.Value);
            if(value.compareToIgnoreCase("<*default*>") == 0) {
                GTViewer CurrentApplication = (GTViewer) aContext.getApplicationContext();
                DataCollectionMgr.ServerURL = CurrentApplication.Settings.Server;
            } else {
                DataCollectionMgr.ServerURL = value;
            }
        } else if(AttrValPair.Attr.compareToIgnoreCase("WebAppProject") == 0) {
            // the project name may contain user, project, group or dummy tokens,
            // which are replaced with the user's session values
            // if those are blank (i.e. not through login) we can still get an
            // empty project name
            String value = GTI_Utilities.DecryptString(AttrValPair.Value).toLowerCase();
            if(value.contains("<%user%>") || value.contains("<%project%>") ||
               value.contains("<%group%>") || value.contains("<%dummy%>")) {
                GTViewer CurrentApplication = (GTViewer) aContext.getApplicationContext();
                // replace the tokens with the user name, the project name from the
                // preferences and the group associated to the user
                if (CurrentApplication.Settings != null && CurrentApplication.Settings.Username != null &&
                        !CurrentApplication.Settings.Username.equals("")) {
                    value = value.replace("<%user%>", CurrentApplication.Settings.Username);
                } else {
                    value = "";
                }
                value = value.replace("<%project%>", prefs.getString("project", ""));
                if (CurrentApplication.Settings != null && CurrentApplication.Settings.Group != null &&
                    !CurrentApplication.Settings.Group.equals("")) {
                    value = value.replace("<%group%>", CurrentApplication.Settings.Group);
                }
                // the dummy token is simply dropped
                value = value.replace("<%dummy%>", "");
                useNewWAProjectName = true;
                DataCollectionMgr.ProjectName = value;
            } else {
                // this is the value that will be checked later in the process if needed
                DataCollectionMgr.ProjectName = GTI_Utilities.DecryptString(AttrValPair.Value);
            }
        } else if(AttrValPair.Attr.compareToIgnoreCase("WebAppForm") == 0) {
            // A form needs name|file|title|options, with an optional fifth field for filters;
            // values with fewer than four fields are ignored. The form is added only when its
            // constructor marks it Valid, and each form added is logged at level 5.
            String[] Arr = AttrValPair.Value.split("\\|", -1);
            if(Arr.length < 4)
                return;

            String FormName = Arr[0];
            String FormFile = Arr[1];
            String Title = Arr[2];
            String Options = Arr[3];
            String Filters;

            if(Arr.length >= 5) {
                Filters = Arr[4];
            } else {
                Filters = "";
            }

            // Create FeatureString object
            GTViewer_FeatureString StrFeature = new GTViewer_FeatureString(Filters, this);

            GTViewer_WebApp_FormItem Form = new GTViewer_WebApp_FormItem(FormName, FormFile, Title, Options, StrFeature);
            if(Form.Valid) {
                DataCollectionMgr.AddForm(Form);
                String MessageStr = "WebApp Name: " + Form.FormName + " File: " + Form.FormFile + " loaded.";
                GTViewerLog.Add(5, MessageStr);
            }
        } else if (AttrValPair.Attr.compareToIgnoreCase("WebAppMaxImageSize") == 0) {
            DataCollectionMgr.MaxImageSize = Integer.parseInt(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("WebAppDefaultStates") == 0) {
            // A per-project showRecords preference, when present, overrides the file and ends the
            // method. Otherwise four 0/1 fields set bits, but not in bit order: the first field
            // sets bit 1, the second bit 0, the third bit 2 and the fourth bit 3, so '1|0|1|1'
            // gives 2 + 4 + 8 = 14. The flag is zeroed first, so with fewer than four fields it
            // stays 0.
            DataCollectionMgr.DisplayFlag = 0;
            int ShowFlags = prefs.getInt(prefs.getString("project", "") + "showRecords", -1);
            if(ShowFlags != -1) {
                DataCollectionMgr.DisplayFlag = ShowFlags;
                return;
            }
            String[] Arr = AttrValPair.Value.split("=|\\|", -1);

            if(Arr.length < 4)
                return;

            if(Arr[0].equals("1"))
                DataCollectionMgr.DisplayFlag |= (1 << 1); // 0x0002
            else
                DataCollectionMgr.DisplayFlag &= ~(1 << 1);

            if(Arr[1].equals("1"))
                DataCollectionMgr.DisplayFlag |= (1 << 0); // 0x0001
            else
                DataCollectionMgr.DisplayFlag &= ~(1 << 0);

            if(Arr[2].equals("1"))
                DataCollectionMgr.DisplayFlag |= (1 << 2); // 0x0004
            else
                DataCollectionMgr.DisplayFlag &= ~(1 << 2);

            if(Arr[3].equals("1"))
                DataCollectionMgr.DisplayFlag |= (1 << 3); // 0x0008
            else
                DataCollectionMgr.DisplayFlag &= ~(1 << 3);

        } else if(AttrValPair.Attr.compareToIgnoreCase("WebAppState") == 0) {
            // The marker parses its own value. Only states 0 to 15 are stored, and a later line
            // for the same state replaces the earlier marker.
            GTViewer_WebApp_Marker Marker = new GTViewer_WebApp_Marker();
            Marker.initWithString(AttrValPair.Value, aContext);

            if((Marker.MarkerState >= 0) && (Marker.MarkerState < 16))
                DataCollectionSymbology[Marker.MarkerState] = Marker;
        } else if(AttrValPair.Attr.compareToIgnoreCase("WebAppAllowPostedEdits") == 0) {
            DataCollectionMgr.AllowPostedEdits = Integer.parseInt(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("WebAppAllowCompletedEdits") == 0) {
            DataCollectionMgr.AllowCompletedEdits = Integer.parseInt(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("WebAppAllowClearAll") == 0) {
            DataCollectionMgr.AllowClearAll = GTI_Utilities.DecryptString(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("WebAppAllowClearUnposted") == 0) {
            DataCollectionMgr.AllowClearUnposted = GTI_Utilities.DecryptString(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("WebAppDisplayMaxThreshold") == 0) {
            DataCollectionMgr.MaxDisplayThreshold = Double.parseDouble(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("CA_Feature") == 0) {
            String Feature = AttrValPair.Value;
            CustomAttrInfoMgr.AddFeature(Feature);
        } else if(AttrValPair.Attr.compareToIgnoreCase("CA_Attr") == 0) {
            // The value splits on '|' into attribute name and display value. Names starting with
            // EXP( keep their original case; other names are upper-cased and get '.0' appended
            // when they have fewer than three dot-separated parts, so 'pole.height' becomes
            // 'POLE.HEIGHT.0' while 'A.B.C' stays as it is.
            AttrValuePair AttrValPair2 = GTI_Utilities.SplitAttrValue(AttrValPair.Value, "|");
            if(AttrValPair2 == null) {
                return;
            }
            String AttrName = AttrValPair2.Attr.toUpperCase();
            String[] Arr = new String[0];

            if(AttrName.startsWith("EXP(")) {
                AttrName = AttrValPair2.Attr;
            } else {
                Arr = AttrName.split("\\.");
                if(Arr.length < 3) {
                    AttrName = AttrName + ".0";
                }
            }
            GTViewer_CustomAttrInfo_Entry Entry = new GTViewer_CustomAttrInfo_Entry(AttrName, AttrValPair2.Value);
            CustomAttrInfoMgr.AddEntry(Entry);
        } else if(AttrValPair.Attr.compareToIgnoreCase("CA_Header") == 0) {
            // A header entry carries only its text, with no attribute name, and is added in file
            // order among the attribute entries.
            GTViewer_CustomAttrInfo_Entry Entry = new GTViewer_CustomAttrInfo_Entry(AttrValPair.Value);
            CustomAttrInfoMgr.AddEntry(Entry);
        } else if(AttrValPair.Attr.compareToIgnoreCase("CA_TabName") == 0) {
            // need to strip the square brackets from the tab name
            String name = CommonFunctions.StripSquareBrackets(AttrValPair.Value);
            CustomAttrInfoMgr.SetTabName(name);
        } else if(AttrValPair.Attr.compareToIgnoreCase("CA_DisplayPriority") == 0){
            CustomAttrInfoMgr.SetDisplayPriority(Integer.parseInt(AttrValPair.Value));
        } else if(AttrValPair.Attr.compareToIgnoreCase("FillOffForRaster") == 0){
            FillOffForRaster = Integer.parseInt(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("WAI_INFO") == 0){
            // WAI_INFO values are appended in order; WAI_RESET below empties everything collected
            // so far.
            WAIList.add(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("WAI_RESET") == 0){
            WAIList.clear();
        } else if(AttrValPair.Attr.compareToIgnoreCase("BingAddressQueryUrl") == 0) {
            BingAddressQueryUrl = GTI_Utilities.DecryptString(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("BingAutosuggestQueryUrl") == 0) {
            BingAutosuggestQueryUrl = GTI_Utilities.DecryptString(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("BingAddressQueryKey") == 0) {
            BingAddressKey = GTI_Utilities.DecryptString(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("BingAddressQueryMinCharacters") == 0) {
            BingAddressQueryMinCharacters = Integer.parseInt(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("BingAddressQueryZoom") == 0){
            BingAddressQueryZoom = Double.parseDouble(AttrValPair.Value);
        } else if(AttrValPair.Attr.compareToIgnoreCase("HighlightTransparency") == 0){
            // transparency is given as a percentage
            int R = Color.red(HighlightColor);
            int G = Color.green(HighlightColor);
            int B = Color.blue(HighlightColor);

            int A = Integer.parseInt(AttrValPair.Value);
            A = (int) ((0.01 * A) * 255);
            HighlightColor = Color.argb(A, R, G, B);
        } else if(AttrValPair.Attr.compareToIgnoreCase("CustomAttributeInfoTabMode") == 0){
            CustomAttrInfoTabMode = Boolean.parseBoolean(AttrValPair.Value);
        } else {
            // Attributes not matched above, DefaultPreset among them, are kept in AddProp for
            // lookup by name.
            AddProp.Add(AttrValPair.Attr, AttrValPair.Value);
        }
    }

    /** @param X X Coordinate
    * @param Y Y Coordinate
    * @return Converted Coordinate
    */
    public DoublePoint ComputeSystemCoordinateFromXY(double X, double Y) {
        // Applies (value + factor 1) * factor 2 + factor 3 to each axis. With the defaults 0, 1
        // and 0 the point comes back unchanged; with X factors 100, 2 and 5, an X of 10 gives 225.
        double CoordinateSystemX = CoordFactorX1 + X;
        CoordinateSystemX *= CoordFactorX2;
        CoordinateSystemX += CoordFactorX3;

        double CoordinateSystemY = CoordFactorY1 + Y;
        CoordinateSystemY *= CoordFactorY2;
        CoordinateSystemY += CoordFactorY3;

        return new DoublePoint(CoordinateSystemX, CoordinateSystemY);
    }

    /**
     * Undoes ComputeSystemCoordinateFromXY step by step: subtract factor 3, divide by factor 2,
     * then subtract factor 1, so 225 with X factors 100, 2 and 5 returns 10. A factor 2 of zero
     * gives infinity or NaN, since double division does not throw.
     */
    public DoublePoint ComputeActualCoordinateFromXY(double X, double Y) {
        double xActual = ((X - CoordFactorX3) / CoordFactorX2) - CoordFactorX1;

        double YActual = ((Y - CoordFactorY3) / CoordFactorY2) - CoordFactorY1;

        return new DoublePoint(xActual, YActual);
    }

    /**
     * False before Load builds CoordSys, and also when the system that was built reports itself
     * invalid.
     */
    public boolean IsCoordSysAvailable() {
        if(CoordSys != null && CoordSys.IsValid)
            return true;
        return false;
    }

    /**
     * With no GpsRange every point counts as inside; otherwise the range's ContainsPoint decides.
     */
    public boolean DoesGpsRangeContainPointAtX(double X, double Y) {
        if(GpsRange!= null) {
            return GpsRange.ContainsPoint(new DoublePoint(X,Y));
        } else {
            return true; // no gps range in the GTM. Just continue.
        }
    }

    /**
     * Passes longitude as X and latitude as Y.
     */
    public boolean DoesGpsRangeContainLocation(Location location) {
        return(DoesGpsRangeContainPointAtX(location.getLongitude(), location.getLatitude()));
    }

    /**
     * Always uses the table registered under the attribute name ColorFile and leaves the matching
     * to that table.
     */
    public int GetClosestColorId(int AndroidColor) {
        GTViewer_ColorTable Table = ColorTables.GetColorTable("ColorFile");
        return Table.GetClosestColorId(AndroidColor);
    }

    /**
     * Upper-cases the name the same way the stored names were upper-cased, so the check ignores
     * case but otherwise needs an exact match, spaces included.
     */
    public boolean IsCustomFunctionalityAvailable(String Name) {
        return CustomFunctionalityInfo.get(Name.toUpperCase()) != null;
    }

    /**
     * All four settings must be non-empty; Reset empties them, which makes this false.
     */
    public boolean IsGTWebRasterAvailable() {
        return !GTWebRasterServer.equals("") && !GTWebRasterProject.equals("") && !GTWebRasterUser.equals("") && !GTWebRasterPassword.equals("");
    }

    /**
     * This check and the next one each need the server setting to equal their literal, ignoring
     * case, plus a non-empty password; unlike IsGTWebRasterAvailable, they ignore the project and
     * user.
     */
    public boolean IsBingRasterAvailable() {
        return (GTWebRasterServer.compareToIgnoreCase("bing") == 0) && !GTWebRasterPassword.equals("");
    }

    public boolean IsGoogleMapsRasterAvailable() {
        return (GTWebRasterServer.compareToIgnoreCase("google") == 0) && !GTWebRasterPassword.equals("");
    }

    /**
     * An empty unit label falls back to majorUnit, which defaults to MU.
     */
    public String GetMeasuredUnit(){
        return (measureUnitLabel.equals("") ? majorUnit : measureUnitLabel);
    }

    /**
     * A negative precision, including the -1 default, is reported as 2.
     */
    public long GetMeasuredPrecision(){
        return (measurePrecision < 0 ? 2 : measurePrecision);
    }

    /**
     * Drops the loaded project: most managers and strings become null; the coordinate factors,
     * thresholds, zoom and highlight colour return to their defaults; and an empty colour table
     * manager replaces the old one. Fields not listed here keep their values. Load relies on
     * Fonts, CategoryMgr, AddProp and the other managers set to null here, so a reset instance
     * cannot load a project again.
     */
    public void Reset() throws GTI_Exception {
        GTMFilename = null;
        BasePath    = null;
        Description = null;
        MessageList = null;
        DataRange   = null;
        CoordFactorX1 = 0.0;
        CoordFactorX2 = 1.0;
        CoordFactorX3 = 0.0;
        CoordFactorY1 = 0.0;
        CoordFactorY2 = 1.0;
        CoordFactorY3 = 0.0;
        HighlightColor = Color.rgb(255, 0, 255);
        WeightDisplayThreshold = 0.0;
        StyleDisplayThreshold = 0.0;
        PriorityDisplayThreshold = 0.0;
        DefaultZoomLevel = 500.0;
        Fonts = null;
        AsciiData = null;
        AddProp = null;
        ColorTables = new GTViewer_ColorTable_Manager();
        StyleDefFilename = null;
        StyleMapFilename = null;
        StyleManager = null;
        FontColor.clear();
        GTViewerLog = null;
        // CategoryMgr is reset before its reference is dropped, while FontColor below is only
        // emptied and keeps its list.
        CategoryMgr.Reset();
        CategoryMgr = null;
        MessageList = null;
        PresetMgr = null;
        QueryMgr = null;
        CoordSys = null;
        GpsRange = null;
        SessionGraphicsMgr = null;
        RasterMgr = null;
        GTShareProject = null;
        GTShareServerURL = null;
        GTWebRasterServer = "";
        GTWebRasterProject = "";
        GTWebRasterUser = "";
        GTWebRasterPassword = "";
        GTWebRasterInfo = "";
    }

    /**
     * Returns null after Reset has released CategoryMgr; otherwise the lookup by category id and
     * feature id is delegated to it.
     */
    public GTV_Base_Element GetElementInCategory(int CategoryId, long FeatureId) throws GTI_Exception {
        if(CategoryMgr == null) {
            return null;
        } else {
            return CategoryMgr.GetElementInCategory(CategoryId, FeatureId);
        }
    }

    /**
     * States outside 0 to 15 return null. Inside that range, a slot is null only if Load has not
     * reached its default fill.
     */
    public GTViewer_WebApp_Marker GetDataCollectionMarker(int MarkerState) {
        if((MarkerState >= 0) && (MarkerState < 16)) {
            return DataCollectionSymbology[MarkerState];
        } else {
            return null;
        }
    }

    /**
     * Returns an empty string when there is no marker for the state.
     */
    public String GetDataCollectionMarkerName(int MarkerState) {
        String StateName = "";

        GTViewer_WebApp_Marker Marker = GetDataCollectionMarker(MarkerState);
        if(Marker != null) {
            StateName = Marker.MarkerStateName;
        }

        return StateName;
    }

    /**
     * Needs a valid coordinate system as well as a non-empty query URL, autosuggest URL and key;
     * all three strings default to empty.
     */
    public boolean IsBingAddressQueryAvailable() {
        if(!IsCoordSysAvailable()) {
            return false;
        }
        if((BingAddressQueryUrl.length() == 0) || (BingAutosuggestQueryUrl.length() == 0) || (BingAddressKey.length() == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Maps an element's type to a display word, with several types sharing one word; any type not
     * listed in the switch is reported as 'Session Graphic'.
     */
    String GetElementNameFromType(GTV_Base_Element Element) {
        String name = "";

        GTV_Base_Element.GTV_ElementType Type = Element.GetElementType();

        switch(Type) {
            case GTV_Point32:
                name = "Point";
                break;
            case GTV_Line32:
            case GTV_LineString32:
                name = "Line";
                break;
            case GTV_Shape32:
            case GTV_ShapeWithHoles32:
                name = "Shape";
                break;
            case GTV_Arc32:
            case GTV_Arc64:
            case GTV_ThreePointArc32:
                name = "Arc";
                break;
            case GTV_Circle32:
                name = "Circle";
                break;
            case GTV_Ellipse32:
            case GTV_Ellipse64:
                name = "Ellipse";
                break;
            case GTV_Text32: {
                // A text element is reported as Symbol when its font is loaded and its FontType is
                // not Text, for example a TTFont declared with type code 1; an unknown font id
                // counts as Text.
                short FontId = ((GTV_Text32_Element)Element).FontId;
                GTViewer_Base_Font Font = Fonts.GetFont(FontId);
                if((Font == null) || (Font.FontType == GTViewer_Base_Font.GTViewer_FontType.Text )) {
                    name = "Text";
                } else {
                    name = "Symbol";
                }
                }break;
            case GTV_Symbol32:
                name = "Symbol";
                break;
            case GTV_Dimension32:
                name = "Dimension";
                break;
            default:
                name = "Session Graphic";
                break;
        }

        return name;
    }

    public List<String> GetFilterListFromFeatureString(String InputValue) {
        return null;

    }
}
