package gti.software.gtviewer;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import gti.software.ExpEngine.Exp_Obj;
import gti.software.ExpEngine.Exp_Variable_Table;
import gti.software.ExpEngine.GTV_Expression;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class GetMap extends AppCompatActivity {

    private static GetMap gm;
    static int screen_width;
    static int screen_height;
    private static GTViewer gtviewer;
    public static DoublePoint tapPoint;
    public static String errorString="";
    public static boolean drawRaster;
    private static String deviceID;
    public static RedlinePopup redlinePopUp;
    private static String appVersion;
    private static String project;

    private List<String> GetWAIInfoHtmlFromPoint(DoublePoint tappoint, List<String> WAIinfo) throws GTI_Exception
    {

        if(!gtviewer.GTVData.IsCustomFunctionalityAvailable("SNOPUD")) {
            WAIinfo.add("~table~|" + gm.getResources().getString(R.string.wai_location));


            //add X/Y
            DoublePoint PickPoint = gtviewer.GTVData.ComputeActualCoordinateFromXY(tappoint.X, tappoint.Y);
            int precision = gtviewer.GTVData.CoordinateReadoutPrecision;
            if (gtviewer.GTVData.IsCoordSysAvailable()) {
                // With a Latitude_Longitude system the X/Y rows are left out and only the latitude
                // and longitude rows below are shown.
                if (!gtviewer.GTVData.CoordSys.GetName().equals("Latitude_Longitude")) {
                    // DecimalFormat.getInstance follows the default locale, so with precision 2 a
                    // value of 1234567.891 prints as "1,234,567.89" in a US locale.
                    NumberFormat fmtNum = DecimalFormat.getInstance();
                    fmtNum.setMaximumFractionDigits(precision);
                    WAIinfo.add("X" + "|" + fmtNum.format(PickPoint.X));
                    WAIinfo.add("Y" + "|" + fmtNum.format(PickPoint.Y));
                }
                // Latitude and longitude come from the static tapPoint field, not the tappoint
                // parameter; Y is latitude and X is longitude.
                NumberFormat fmtLL = DecimalFormat.getInstance();
                // Six fraction digits, so 47.12345678 prints as "47.123457".
                fmtLL.setMaximumFractionDigits(6);
                WAIinfo.add(gm.getResources().getString(R.string.lat) + "|" + fmtLL.format(tapPoint.Y));
                WAIinfo.add(gm.getResources().getString(R.string.lon) + "|" + fmtLL.format(tapPoint.X));
            } else {
                NumberFormat fmtNum = DecimalFormat.getInstance();
                fmtNum.setMaximumFractionDigits(precision);
                WAIinfo.add("X" + "|" + fmtNum.format(PickPoint.X));
                WAIinfo.add("Y" + "|" + fmtNum.format(PickPoint.Y));
            }
        }

        if(gtviewer.GTVData.IsCustomFunctionalityAvailable("GTI.WORLD")){
            //Get the features at the tap point
            String searchCategory="1:*,3:*,2000:*";
            //Get Shapes Containing point
            List<GTViewer_Feature> Features = null;
            Features = gtviewer.GTVView.GetShapesContainingPointWithFilterStr(tappoint, searchCategory, gm.getApplicationContext());
            if (Features.size() == 0) {
                return WAIinfo;
            }

            // Now check results
            String county = "";
            String state = "";
            String country = "";
            String park = "";
            String landmark = "";
            String water = "";
            // If several shapes share a description, the value from the last one wins.
            for(GTViewer_Feature Feature : Features)
            {
                if(Feature.Description.compareToIgnoreCase("Spatial_US_Counties")==0){
                    county=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1000,Feature.Key1,Feature.Key2,"Spatial_US_Counties","County");
                }else if(Feature.Description.compareToIgnoreCase("Spatial_US_STATES")==0){
                    state=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1000,Feature.Key1,Feature.Key2,"Spatial_US_States","State");
                }  else if (Feature.Description.compareToIgnoreCase("Spatial_World_Countries")==0){
                    country=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1000,Feature.Key1,Feature.Key2,"Spatial_World_Countries","Cntry_Name");
                } else if (Feature.Description.compareToIgnoreCase("Spatial_US_Parks")==0){
                    park=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1000,Feature.Key1,Feature.Key2,"Spatial_US_Parks","Name");
                } else if (Feature.Description.compareToIgnoreCase("Landmark Areas")==0){
                    landmark=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1000,Feature.Key1,Feature.Key2,"Landmarks_Areas","landName");
                } else if (Feature.Description.compareToIgnoreCase("Water Bodies")==0){
                    water=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1000,Feature.Key1,Feature.Key2,"Water_Bodies","landName");
                }
            }
            // The section title is added only when at least one value was found, and rows appear
            // in this fixed order.
            if(county.length()>0 || state.length()>0 || country.length()>0 || park.length()>0 || landmark.length()>0 || water.length()>0) {
                WAIinfo.add("~table~|Where Am I - Boundary");
                if(county.length()>0) WAIinfo.add("County|"+county);
                if(state.length()>0) WAIinfo.add("State|"+state);
                if (country.length()>0) WAIinfo.add("Country|"+country);
                if (park.length()>0) WAIinfo.add("Park|"+park);
                if (landmark.length()>0) WAIinfo.add("Landmark|"+landmark);
                if (water.length()>0) WAIinfo.add("Water|"+water);
            }
        } else if(gtviewer.GTVData.IsCustomFunctionalityAvailable("BLACKHILLS")){

            //Get the features at the tap point
            String searchCategory="1:*,60:*,61:*";
            //Get Shapes Containing point
            List<GTViewer_Feature> Features = null;
            Features = gtviewer.GTVView.GetShapesContainingPointWithFilterStr(tappoint, searchCategory, gm.getApplicationContext());
            if (Features.size() == 0) {
                return WAIinfo;
            }
            String city = "";
            String state = "";
            String county = "";
            String section = "";
            String tierNum = "";
            String tierDir = "";
            String rangeNum = "";
            String rangeDir = "";

            for(GTViewer_Feature Feature : Features)
            {
                if(Feature.Description.compareToIgnoreCase("City Area - Extent")==0){
                    city=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1,Feature.Key1,Feature.Key2,"lnd_annexation","Name");
                }else if(Feature.Description.compareToIgnoreCase("STATES - <DEFAULT>")==0){
                    state=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(60,Feature.Key1,Feature.Key2,"STATES","Name");
                } else if (Feature.Description.compareToIgnoreCase("COUNTIES - <DEFAULT>")==0){
                    county=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(60,Feature.Key1,Feature.Key2,"COUNTIES","Name");
                } else if (Feature.Description.compareToIgnoreCase("Section - Extent")==0) {
                    // All five section attributes come from the same lnd_section record. For
                    // section 12, tier 3 N, range 45 W, the row reads "Sec 12, T3N, R45W".
                    tierNum = gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1, Feature.Key1, Feature.Key2, "lnd_section", "Tier_number");
                    tierDir = gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1, Feature.Key1, Feature.Key2, "lnd_section", "Tier_direction");
                    rangeNum = gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1, Feature.Key1, Feature.Key2, "lnd_section", "Range_number");
                    rangeDir = gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1, Feature.Key1, Feature.Key2, "lnd_section", "Range_direction");
                    section = gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1, Feature.Key1, Feature.Key2, "lnd_section", "number");

                }
            }
            // The section row depends only on tierNum being non-empty; the other section parts may
            // still be empty strings.
            if(city.length()>0 || state.length()>0 || county.length()>0 || tierNum.length()>0) {
                WAIinfo.add("~table~|Where Am I - Boundary");
                if(state.length()>0) WAIinfo.add("State|"+state);
                if(county.length()>0) WAIinfo.add("County|"+county);
                if (city.length()>0) WAIinfo.add("City|"+city);
                if (tierNum.length()>0) WAIinfo.add("Section|"+"Sec "+section+", T"+tierNum+tierDir+", R"+rangeNum+rangeDir);
            }

        } else if(gtviewer.GTVData.IsCustomFunctionalityAvailable("SNOPUD")){
            //Get the features at the tap point
            List<String> key1s = new ArrayList<String>();
            List<String> key2s = new ArrayList<String>();
            List<String> plot = new ArrayList<String>();
            List<String> plot2 = new ArrayList<String>();
            String searchCategory="75:*,50;*,200:*";
            //Get Shapes Containing point
            List<GTViewer_Feature> Features = null;
            Features = gtviewer.GTVView.GetShapesContainingPointWithFilterStr(tappoint, searchCategory, gm.getApplicationContext());
            if (Features.size() == 0) {
                return WAIinfo;
            }
            // Now check results
            for(GTViewer_Feature Feature : Features)
            {
                // This is a prefix match, unlike the exact case-insensitive matches in the other
                // blocks.
                if(Feature.Description.startsWith("Boundary - Corporate Operations Boundary")){
                    String bndyType=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1,Feature.Key1,Feature.Key2,"corpbndy_n","corpbndy_description");
                    if(bndyType.compareToIgnoreCase("Geographic Area")==0){
                        String bndyName=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1,Feature.Key1,Feature.Key2,"corpbndy_n","geo_area_name");
                        // Boundaries with an empty name add no row.
                        if (bndyName.compareTo("")!=0){
                            key1s.add("Geographic Area");
                            key2s.add(bndyName);
                        }

                    }else if(bndyType.compareToIgnoreCase("Local Area")==0){
                        String bndyName=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1,Feature.Key1,Feature.Key2,"corpbndy_n","local_area_name");
                        if (bndyName.compareTo("")!=0){
                            key1s.add("Local Area");
                            key2s.add(bndyName);
                        }

                    }else if(bndyType.compareToIgnoreCase("Meter Reading Route")==0){
                        String bndyName=gtviewer.GTVData.AsciiData.GetAttrValueFromDataId(1,Feature.Key1,Feature.Key2,"corpbndy_n","meter_reading_rt_no");
                        if (bndyName.compareTo("")!=0){
                            key1s.add("Meter Reading Route");
                            key2s.add(bndyName);
                        }

                    }
                }
            }
            // key1s and key2s are parallel lists that share each index. Rows are grouped by type
            // in this order, whatever order the shapes came in.
            if(key1s.size()>0 || plot.size()>0) {
                WAIinfo.add("~table~|Where Am I - Boundary");
                for (int i =0;i<key1s.size();i++) {
                    if (key1s.get(i).compareToIgnoreCase("Local Area")==0) WAIinfo.add(key1s.get(i)+"|"+key2s.get(i));
                }
                for (int i =0;i<key1s.size();i++) {
                    if (key1s.get(i).compareToIgnoreCase("Geographic Area")==0) WAIinfo.add(key1s.get(i)+"|"+key2s.get(i));
                }
                for (int i =0;i<key1s.size();i++) {
                    if (key1s.get(i).compareToIgnoreCase("Service Area")==0) WAIinfo.add(key1s.get(i)+"|"+key2s.get(i));
                }

                for (int i =0;i<key1s.size();i++) {
                    if (key1s.get(i).compareToIgnoreCase("Meter Reading Route")==0) WAIinfo.add(key1s.get(i)+"|"+key2s.get(i));
                }
                for (int i=0;i<plot.size();i++){
                    if(plot2.get(i).compareTo("UMAP")==0) WAIinfo.add("Plot"+"|"+plot.get(i));
                }
                for (int i=0;i<plot.size();i++){
                    if(plot2.get(i).compareTo("UMAP")!=0) WAIinfo.add("Plot"+"|"+plot.get(i));
                }
            }
        }
        // Each WAIList entry is pipe-separated: index 1 is the data id, 2 the description
        // expression, 3 the value expression. Index 0 is not read, and entries with fewer than
        // four fields are skipped.
        List<String> wai = gtviewer.GTVData.WAIList;
        if(wai.size()>0) {
            for (String waiitem : wai){
                String[] waiparts = waiitem.split("\\|");
                if(waiparts.length<4) continue;
                String waiDataId = waiparts[1];
                String waiDesc = waiparts[2];
                String waiExp = waiparts[3];

                // Commas arrive encoded as "<*comma*>" and are restored before the expressions are
                // parsed.
                waiDesc=waiDesc.replace("<*comma*>",",");
                waiExp=waiExp.replace("<*comma*>",",");
                List<GTViewer_Feature> Features;
                try {
                    Features = gtviewer.GTVView.GetShapesContainingPoint(tappoint, waiDataId, gm.getApplicationContext());
                } catch (UnsupportedEncodingException e) {
                    // An encoding failure stops the whole lookup. Message 19 shows errorString,
                    // and rows gathered so far are returned.
                    errorString = e.getLocalizedMessage();
                    handler.sendEmptyMessage(19);
                    return WAIinfo;
                }
                if (Features.size() == 0) continue;
                // Now check results
                for (GTViewer_Feature Feature : Features) {
                    Exp_Variable_Table variableTable = GTViewer_Expression_Tools.GetVariableTableForDataId(gtviewer.GTVData.CategoryMgr.GetCategoryById(Feature.CategoryId).DataId, Feature.Key1, Feature.Key2, gm.getApplicationContext());
                    GTV_Expression waiDescExp = new GTV_Expression(waiDesc, variableTable);
                    GTV_Expression waiValueExp = new GTV_Expression(waiExp, variableTable);
                    // Set before GetStringValue so it applies to that evaluation.
                    waiDescExp.VariablesMustBeDefined=false;
                    waiValueExp.VariablesMustBeDefined=false;
                    String waiDescResult = waiDescExp.GetStringValue();
                    String waiValueResult = waiValueExp.GetStringValue();
                    // A failure in either expression logs it and skips only this shape. The
                    // description error is checked first, so only it is logged when both fail.
                    if(waiDescExp.ErrorCode!= Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID){
                        String errStr = "WAI Desc Exp Error: "+waiDescExp.ErrorMessage+" ("+waiDesc+")";
                        gtviewer.log.Add(0,errStr);
                        continue;
                    } else if(waiValueExp.ErrorCode!=Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID){
                        String errStr = "WAI Value Exp Error: "+waiValueExp.ErrorMessage+" ("+waiExp+")";
                        gtviewer.log.Add(0,errStr);
                        continue;
                    }

                    // A pipe separates label from value in each row, so pipes inside results are
                    // escaped: "A|B" becomes "A<*pipe*>B".
                    waiDescResult=waiDescResult.replace("|","<*pipe*>");
                    waiValueResult=waiValueResult.replace("|","<*pipe*>");
                    // Rows with an empty description or an empty value are dropped.
                    if(waiDescResult.compareTo("")!=0 && waiValueResult.compareTo("")!=0) WAIinfo.add(waiDescResult+"|"+waiValueResult);
                }
            }
        }

        return WAIinfo;
    }

    /**
     * Message 22 is sent on the calling thread before the request starts. The network request and
     * the download run on background threads, so this returns at once.
     */
    public static void getRasterAddress(){
        handler.sendEmptyMessage(22);
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //request a raster from GTWeb for the current view
                DoubleRange viewRange = gtviewer.GTVView.ComputeViewRange(gtviewer.GTVView.ViewPosition);
                //then device ID
                deviceID = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).getString("deviceID", "none");

                // The request uses the current view range in map units and the screen size in
                // pixels, so the image matches what is on screen.
                String gtwebURL = gtviewer.GTVData.GTWebRasterServer+"?prj="+gtviewer.GTVData.GTWebRasterProject+"&usr="+gtviewer.GTVData.GTWebRasterUser+"&pwd="+gtviewer.GTVData.GTWebRasterPassword+
                        "&xlo="+viewRange.XLow+"&ylo="+viewRange.YLow+"&xhi="+viewRange.XHigh+"&yhi="+viewRange.YHigh+"&height="+screen_height+"&width="+screen_width+
                        "&RasterInfo="+gtviewer.GTVData.GTWebRasterInfo+"&id="+deviceID;
                // Only the server address is logged, not the full query string.
                Log.e("GTViewer", "gtwebURL: "+gtviewer.GTVData.GTWebRasterServer );

                String rasterURL = serverRequests.getGTWebRaster(gtwebURL, appVersion, gm.getApplicationContext());
                //then send that URL to the rasterDownload method
                downloadRasterImage(rasterURL);
            }
        });
        downloadThread.start();
    }

    public static void downloadRasterImage(String address) {
        // getGTWebRaster marks failure with an "ERROR: " prefix. On this path message 21 is not
        // sent.
        if (address.startsWith("ERROR: ")) {//error downloading
            errorString = gm.getResources().getString(R.string.error_downloading_raster);
            handler.sendEmptyMessage(19);
        } else {
            Thread drawThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //download the bitmap
                    Bitmap image = GTI_Utilities.ImageOperations(address);
                    //we will need the path, so go here
                    String appDataDir = "";
                    try {
                        appDataDir = gm.getPackageManager().getPackageInfo("gti.software.gtviewer", 0).applicationInfo.dataDir;
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("GTViewer", "AppStoragePath fail: "+e.toString());
                    }
                    //get a filename (timestamp)
                    long tsLong = System.currentTimeMillis();
                    // Names are millisecond timestamps, so two saves within the same millisecond
                    // get the same name.
                    String fileName = String.valueOf(tsLong)+".jpg";

                    //write bitmap to app directory
                    String rastersPath = appDataDir +"/"+ project +"/rasters";
                    Log.e("GTViewer", "RastersPath: "+rastersPath );
                    //first make sure the rasters directory is there
                    File rastersDir = new File(rastersPath);
                    // Stays true when the directory already exists. Otherwise it reflects whether
                    // mkdirs succeeded.
                    boolean haveRastersDir=true;
                    if(!rastersDir.exists()){
                        haveRastersDir=rastersDir.mkdirs();
                    }
                    //now save the raster to the directory
                    if(haveRastersDir && image!=null){
                        File rasterLocalImage = new File(rastersPath, fileName);
                        FileOutputStream fos;
                        try {
                            fos = new FileOutputStream(rasterLocalImage.getAbsolutePath());
                            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        } catch (FileNotFoundException e) {
                            Log.e("GTViewer", "Write Bitmap fail: "+e.toString());
                        }
                        //Now we should add a raster to the raster manager, and save it
                        String rasterFilePath = rastersPath+"/"+fileName;
                        // Range and zoom are read from the view at save time, so they match the
                        // requested image only if the view has not moved since the request.
                        DoubleRange origRange=gtviewer.GTVView.ComputeViewRange(gtviewer.GTVView.ViewPosition);
                        double origZoom = gtviewer.GTVView.ViewPosition.GetViewZoomLevel();
                        GTViewer_Raster_Item rasterItem = new GTViewer_Raster_Item(rasterFilePath, origRange, origZoom);
                        // A false result is reported as reaching the raster limit. The map is
                        // still redrawn below either way.
                        boolean rasterAdded = gtviewer.GTVView.GtmFile.RasterMgr.Add(rasterItem);
                        if (rasterAdded) {
                            try {
                                gtviewer.GTVView.GtmFile.RasterMgr.Save();
                            } catch (GTI_Exception e) {
                                Log.e("GTViewer", "Save Raster error: "+e.toString());
                            } catch (IOException e) {
                                Log.e("GTViewer", "Save Raster error: "+e.toString());
                            }
                        } else {
                            errorString = gm.getResources().getString(R.string.raster_limit);
                            handler.sendEmptyMessage(19);
                        }
                        drawRaster = true;
                        handler.sendEmptyMessage(2);
                    } else {
                        errorString = gm.getResources().getString(R.string.error_saving_raster);
                        handler.sendEmptyMessage(19);
                    }
                    // Sent at the end of every path of this thread, after any error message.
                    handler.sendEmptyMessage(21);
                }
            });
            drawThread.start();
        }
    }


    /**
     * Replaces whatever fragment is in redlineContainer, without adding to the back stack.
     */
    public static void loadRedlineMoreView(){
        RedlineMorePopup morePopup = new RedlineMorePopup();
        FragmentManager fm = gm.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.redlineContainer, morePopup);
        fragmentTransaction.commit();
    }
    public static void redlineMoreBack(){
        //get fragment manager, but only change if we are still the active fragment
        FragmentManager fm = gm.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        List<Fragment> fragments = fm.getFragments();
        // The last entry of getFragments is taken as the active fragment; with an empty list,
        // get(-1) throws.
        Fragment activeFragment = fragments.get(fragments.size() - 1);
        // An exact class match, so subclasses do not count. When it fails, the begun transaction
        // is never committed and nothing changes.
        if(activeFragment.getClass().equals(RedlineMorePopup.class)) {//check if the active fragment is "more"
            fragmentTransaction.replace(R.id.redlineContainer, redlinePopUp);
            fragmentTransaction.commit();
            // The done button is re-enabled only when returning from the more view.
            redlinePopUp.enableDoneButton(true);//reenable the done button
        }
    }

    public static void loadRedlineShapeMenuView(){
        RedlineShapeMenuPopup shapeMenuPopUp = new RedlineShapeMenuPopup();
        FragmentManager fm = gm.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.redlineContainer, shapeMenuPopUp);
        fragmentTransaction.commit();
    }

    public static void redlineShapeMenuDone(){
        //get fragment manager, only if active
        FragmentManager fm = gm.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        List<Fragment> fragments = fm.getFragments();
        Fragment activeFragment = fragments.get(fragments.size() - 1);
        // An exact class match, as in redlineMoreBack. Otherwise the transaction is left
        // uncommitted.
        if(activeFragment.getClass() == RedlineShapeMenuPopup.class) {//check if the active fragment is shapeMenu
            fragmentTransaction.replace(R.id.redlineContainer, redlinePopUp);
            fragmentTransaction.commit();
        }
    }

}
