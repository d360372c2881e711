package gti.software.gtviewer;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import androidx.appcompat.app.AppCompatActivity;

import gti.software.ExpEngine.Exp_Obj;
import gti.software.ExpEngine.Exp_Variable_Table;
import gti.software.ExpEngine.GTV_Expression;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * Builds the attribute-info HTML for a picked feature. The feature and its forms are first
 * flattened into pipe-delimited records in attrInfoList, and a second pass renders those records.
 */
public class GetMap extends AppCompatActivity {

    /**
     * Screen coordinates of the review point. They are converted to map coordinates for every form
     * link this class builds.
     */
    public static double reviewPtX = 0.0D;
    public static double reviewPtY = 0.0D;

    /**
     * Passed to GetWAIInfoHtmlFromPoint so that where-am-I records are appended after the
     * feature's own records.
     */
    private static DoublePoint multiFeaturePoint = null;

    /**
     * Both gtviewer and gm are dereferenced without null checks, so they must be set before
     * GetAttrInfoHtmlFromFeature is called.
     */
    private static GTViewer gtviewer;
    private static GetMap gm;
    private static String project;

    /**
     * Holds the message of the last GTI_Exception caught in GetAttrInfoHtmlFromFeature, read after
     * handler message 19.
     */
    public static String errorString = "";

    /**
     * Returns an array whose element 0 holds the feature names joined with "|", followed by one
     * HTML string per "~fea~" record. Returns null when there is nothing to show, or when the
     * element, category or shared note data cannot be read. A null feature produces only the
     * where-am-I entry and its forms.
     */
    public static String[] GetAttrInfoHtmlFromFeature(GTViewer_Feature feature) {
        List<String> htmlList = new ArrayList<String>();
        List<String> attrInfoList = new ArrayList<String>();
        HashMap<Integer, String> dcFormNames = new HashMap<Integer, String>();
        String filterName;
        String featureName;
        String key1 = null;
        // This is the map point used for every form link built below.
        DoublePoint dpoint = gtviewer.GTVView.FromScreenCoordinate(new LongPoint(reviewPtX, reviewPtY));

        // These are the filter and feature names used when the feature has no category element,
        // such as session graphics and where-am-I.
        filterName = gm.getResources().getString(R.string.newstring).toUpperCase();
        featureName = gm.getResources().getString(R.string.newstring).toUpperCase();

        try {


            if (feature != null) {

                // The highlight is added before any early return, so it stays even when null is
                // returned.
                gtviewer.GTVView.AddHighlight(feature.CategoryId, feature.Offset, gtviewer);

                handler.sendEmptyMessage(28);

                GTViewer_Category c = null;
                if (feature.CategoryId == 0) {
                    // session graphic item
                    GTViewer_SessionItem si = gtviewer.GTVData.SessionGraphicsMgr.GetItemAtPosition(feature.Offset);
                    if (si == null) {
                        return null;
                    }

                    if (si.IsSharedDataItem()) {
                        GTV_Base_Element ele = si.Ele;
                        if (ele ==  null) {
                            return null;
                        }

                        if (!ele.IsDataAvailable()) {
                            return null;
                        }

                        String src = ele.EmbeddedData.Data;

                        // Each field in the shared note data is delimited by a literal
                        // backslash-a, the localized label, and a literal backslash-v.
                        int timeIndex = src.indexOf("\\a" + gm.getResources().getString(R.string.time) + "\\v");
                        int userIndex = src.indexOf("\\a" + gm.getResources().getString(R.string.user) + "\\v");
                        int groupIndex = src.indexOf("\\a" + gm.getResources().getString(R.string.group) + "\\v");
                        int noteIndex = src.indexOf("\\a" + gm.getResources().getString(R.string.note) + "\\v");

                        if ((timeIndex == -1) || (userIndex == -1) || (groupIndex == -1) || (noteIndex == -1)) {
                            return null;
                        }

                        // A skip of 8 covers the two-character "\a", a four-character label and
                        // the two-character "\v". The group skip of 9 assumes a five-character
                        // label, so both match only for labels of those lengths. The substrings
                        // also require the fields to appear in the order time, user, group, note.
                        // Any other order throws StringIndexOutOfBoundsException, which the
                        // GTI_Exception handler does not catch.
                        String timeStr = src.substring(timeIndex + 8, userIndex);
                        String userStr = src.substring(userIndex + 8, groupIndex);
                        String groupStr = src.substring(groupIndex + 9, noteIndex);
                        String noteStr = src.substring(noteIndex + 8);
                        // The note runs to the end of the data, or up to the first literal "\t"
                        // marker if one is present.
                        int ttIx = noteStr.indexOf("\\t");
                        if (ttIx != -1) {
                            noteStr = noteStr.substring(0, ttIx);
                        }

                        // Record layout is "~fea~|categoryId|key1|key2|displayName". The second
                        // pass uses field 4 as the feature title.
                        attrInfoList.add("FeaCount|1");
                        attrInfoList.add("~fea~|0|0|" + feature.Key2 + "|" + gm.getResources().getString(R.string.sess_graphic));
                        attrInfoList.add("~table~|" + gm.getResources().getString(R.string.shared_note));
                        attrInfoList.add(gm.getResources().getString(R.string.time) + "|" + timeStr);
                        attrInfoList.add(gm.getResources().getString(R.string.user) + "|" + userStr);
                        attrInfoList.add(gm.getResources().getString(R.string.group) + "|" + groupStr);
                        attrInfoList.add(gm.getResources().getString(R.string.note) + "|" + noteStr);

                    } else {
                        attrInfoList.add("FeaCount|1");
                        attrInfoList.add("~fea~|0|0|" + feature.Key2 + "|" + gm.getResources().getString(R.string.sess_graphic));
                        attrInfoList.add("~table~|" + gm.getResources().getString(R.string.loc_session_graphics));
                    }
                } else {

                    c = gtviewer.GTVData.CategoryMgr.GetCategoryById(feature.CategoryId);
                    if (c == null) {
                        return null;
                    }

                    // The category files are open only for this single read and are closed before
                    // the element is checked.
                    c.OpenGraphicAndIndexFiles();

                    GTV_Base_Element ele = c.GraphicsFile.ReadElementAtOffset(feature.Offset);

                    c.CloseGraphicAndIndexFiles();

                    if (ele == null) {
                        return null;
                    }

                    filterName = GTI_Utilities.CleanString2(GTViewer_Common.GetFilterNameFromCategoryAndElement(c, ele, gm.getApplicationContext()));
                    featureName = GTI_Utilities.CleanString2(GTViewer_Common.GetFeatureNameFromCategoryAndElement(c, ele, gm.getApplicationContext()));

                    attrInfoList.add("FeaCount|1");
                    attrInfoList.add("~fea~|" + c.Id + "|" + feature.Key1 + "|" + feature.Key2 + "|" + filterName);

                    List<GTViewer_WebApp_FormItem> webForms = null;
                    try {
                        webForms = gtviewer.GTVData.DataCollectionMgr.GetWebAppFormsForCategoryIdAndFilterId(c.Id, ele.ElementFilterId);
                    } catch (UnsupportedEncodingException e)
                    {
                        errorGetMap(e.getLocalizedMessage());
                    }

                    if (webForms.size() > 0)
                    {
                        attrInfoList.add("~wa_start~");
                        for (GTViewer_WebApp_FormItem fi : webForms)
                        {
                            // Field order is key, form, recordExists, categoryId, offset, x, y,
                            // recordFlag, filter, feature, formType. It must match the parse of
                            // "~wa~" in the rendering loop.
                            attrInfoList.add("~wa~|" + c.DataId + "," + feature.Key1 + "," + feature.Key2 + "|" + fi.FormName + "|0|" + feature.CategoryId + "|" + feature.Offset + "|" + dpoint.X + "|" + dpoint.Y + "|0|" + filterName + "|" + featureName + "|" + fi.FormType);
                        }
                        attrInfoList.add("~wa_end~");
                    }

                    List<GTViewer_WebApp_FormItem> dcForms = null;
                    try {

                        dcForms = gtviewer.GTVData.DataCollectionMgr.GetDataCollectionFormsForCategoryId(c.Id, ele.ElementFilterId, 2);

                    } catch (UnsupportedEncodingException e) {
                        errorGetMap(e.getLocalizedMessage());
                    }

                    for (GTViewer_WebApp_FormItem fi : dcForms) {
                        int recordExists = 0;
                        String recordStatusMarker = "";
                        byte recordFlag = 0;

                        // This key is built from the element's keys rather than the feature's. It
                        // stays set after the loop, so new-item forms below reuse the last one.
                        key1 = c.DataId + "," + ele.key1 + "," + ele.key2;

                        GTViewer_DataCollection_Record r = gtviewer.GTVData.DataCollectionMgr.GetRecordWithFormNameAndKey(fi.FormName, key1, gm.getApplicationContext());

                        if (r != null) {
                            recordExists = 1;
                            recordFlag = r.recordFlag;
                            recordStatusMarker = gtviewer.GTVData.GetDataCollectionMarkerName(recordFlag);
                        }

                        // Field order is key, form, recordExists, categoryId, offset, x, y,
                        // filter, feature, formType, recordFlag, marker. It must match the parse
                        // of "~dc~" below.
                        attrInfoList.add("~dc~|" + c.DataId + "," + feature.Key1 + "," + feature.Key2 + "|" + fi.FormName + "|" + recordExists + "|" + feature.CategoryId + "|" + feature.Offset + "|" + dpoint.X + "|" + dpoint.Y + "|" + filterName + "|" + featureName + "|" + fi.FormType + "|" + recordFlag + "|" + recordStatusMarker);
                        // Only the values are consulted, to keep new-item forms below from being
                        // listed twice. The keys simply count from 1.
                        dcFormNames.put(dcFormNames.size() + 1, fi.FormName);

                        if (recordExists == 1) {
                            attrInfoList.add("~dc_rec~");
                            for (AttrValuePair av : r.attrValueList) {
                                String s = fi.GetHeadingForAttribute(av.Attr);
                                // Attributes whose heading is "<hidden>" (any case) are left out
                                // of the record listing.
                                if (s.compareToIgnoreCase("<hidden>") != 0) {
                                    attrInfoList.add(s + "|" + av.Value);
                                }
                            }
                        }
                    }

                    attrInfoList = AddExistingNewFormLinksToList(attrInfoList, dpoint, filterName, featureName);

                    // custom attribute info for the feature
                    GTViewer_AsciiData ad = gtviewer.GTVData.AsciiData.GetAsciiDataById(c.DataId);
                    Boolean customTabModeForFeature = false;
                    GTViewer_Filter filter = c.Filter.GetFilter(ele.ElementFilterId);
                    if (filter != null) {
                        String customFeaId = filter.GisFeatureNum;
                        if (customFeaId.equals("") ==  false) {
                            GTViewer_CustomAttrInfo_Feature customFeature = gtviewer.GTVData.CustomAttrInfoMgr.GetFeature(customFeaId);
                            if (customFeature != null) {
                                customTabModeForFeature = true;
                                HashMap<String, String> attrValuesHash = gtviewer.GTVData.AsciiData.GetAttrValueMapFromDataId(ad.DataId, feature.Key1, feature.Key2);
                                String tab = customFeature.TabName;
                                if (tab.equals("")) {
                                    tab = customFeature.FeatureId;
                                }
                                // The tab header is emitted only when the custom feature asks for
                                // one.
                                if (customFeature.IsTabHeaderNeeded()) {
                                    attrInfoList.add("~table~|" + tab);
                                }
                                Exp_Variable_Table vTable = null;
                                for (GTViewer_CustomAttrInfo_Entry customEntry : customFeature.EntryList) {
                                    if (customEntry.HeaderFlag) {
                                        attrInfoList.add("~table~|" + customEntry.AttrName);
                                    } else if (GTI_Utilities.Left(customEntry.Value, 4).compareToIgnoreCase("Exp(") ==  0) {
                                        if (customEntry.Value.endsWith(")") ==  false) {
                                            continue;
                                        }
                                        // The length passed is the value length minus the five
                                        // characters of "Exp(" and ")". For example, "Exp(a+b)"
                                        // has length 8, giving 3.
                                        String expStr = GTI_Utilities.Mid(customEntry.Value, 4, customEntry.Value.length() - 5);
                                        // The variable table is built lazily, at most once per
                                        // feature, and shared by all expression entries.
                                        if (vTable ==  null) {
                                            vTable = GTViewer_Expression_Tools.GetVariableTableForDataId(ad.DataId, feature.Key1, feature.Key2, gm.getApplicationContext());
                                        }
                                        GTV_Expression expression = new GTV_Expression(expStr, vTable);
                                        // Unknown variables do not make the expression invalid.
                                        expression.VariablesMustBeDefined = false;
                                        String resultStr = expression.GetStringValue();
                                        if (expression.ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                                            // An expression that yields "<*skip*>" suppresses its
                                            // row.
                                            if (resultStr.compareToIgnoreCase("<*skip*>") != 0) {
                                                attrInfoList.add(customEntry.AttrName + "|" + resultStr);
                                            }
                                        } else {
                                            attrInfoList.add(customEntry.AttrName + "|***Invalid Exp***");
                                        }
                                    } else {
                                        String attrValue = attrValuesHash.get(customEntry.Value);
                                        if (attrValue ==  null) {
                                            attrValue = "";
                                        }

                                        // Missing and empty attribute values produce no row.
                                        if (attrValue.equals("") ==  false) {
                                            attrInfoList.add(customEntry.AttrName + "|" + attrValue);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The raw attribute list is added unless tab mode is on and this feature has a
                    // custom layout. Only when both hold is it omitted.
                    if ((gtviewer.GTVData.CustomAttrInfoTabMode ==  false) || (customTabModeForFeature == false)) {

                        GTViewer_AttrInfo_Record record = ad.GetAttrInfoWithKey(feature.Key1, feature.Key2);
                        for (int n = 0; n < record.AttrList.size(); n++) {
                            String key = record.AttrList.get(n);
                            String value = record.ValueList.get(n);
                            if (value.toLowerCase().startsWith("gtv://")) {
                                // gtv detail link.
                                value = "~gtvDetail~|" + key + "|" + value ;
                            } else {
                                value = record.AttrList.get(n)+"|"+record.ValueList.get(n);
                            }
                            attrInfoList.add(value);

                        }

                        attrInfoList = GetCustomLinkInfo(attrInfoList);

                    }
                }
            } else {
                // entry for the where-am-I location
                attrInfoList.add("~fea~|0|0|0|" + gm.getResources().getString(R.string.wai));
                attrInfoList = AddExistingNewFormLinksToList(attrInfoList, dpoint, filterName, featureName);
            }

            // This guarantees at least one "~fea~" record, so the where-am-I and form records
            // below belong to a feature.
            if (attrInfoList.size() == 0) {
                // entry for the where-am-I location
                attrInfoList.add("~fea~|0|0|0|" + gm.getResources().getString(R.string.wai));
            }

            attrInfoList = gm.GetWAIInfoHtmlFromPoint(multiFeaturePoint, attrInfoList);

            // add new-item forms that are not already listed
            List<GTViewer_WebApp_FormItem> newForms = gtviewer.GTVData.DataCollectionMgr.GetNewItemForms();
            for (GTViewer_WebApp_FormItem fi : newForms) {
                // Only DC-NEW and DC-ALL forms (any case) can start a new record here.
                if ((fi.FormType.compareToIgnoreCase("DC-NEW") != 0) && (fi.FormType.compareToIgnoreCase("DC-ALL") != 0)) {
                    continue;
                }

                if (dcFormNames.containsValue(fi.FormName)) {
                    continue;
                }

                // When no data collection key was set, one random "0,0,<uuid>" key is generated
                // and shared by every new-item and where-am-I form in this call.
                if (key1 == null) {
                    key1 = "0,0," + UUID.randomUUID().toString();
                }

                // A new item has recordExists, categoryId, offset and recordFlag all set to 0, and
                // its marker is the localized "new" label.
                attrInfoList.add("~dc~|" + key1 + "|" + fi.FormName +"|0|0|0|" + dpoint.X + "|" + dpoint.Y + "|" + filterName + "|" + featureName + "|" + fi.FormType + "|0|" + gm.getResources().getString(R.string.newstring).toUpperCase());

            }

            // add web app forms not tied to a category or element
            List<GTViewer_WebApp_FormItem> WIAforms = gtviewer.GTVData.DataCollectionMgr.GetWebAppFormsForWhereAmI();

            if (WIAforms.size() > 0)
            {
                attrInfoList.add("~wa_start~");
                for (GTViewer_WebApp_FormItem fi : WIAforms)
                {
                    if (key1 == null) {
                        key1 = "0,0," + UUID.randomUUID().toString();
                    }

                    DoublePoint p = gtviewer.GTVView.FromScreenCoordinate(new LongPoint(reviewPtX, reviewPtY));
                    attrInfoList.add("~wa~|" + key1 + "|" + fi.FormName + "|0|0|0|" + p.X + "|" + p.Y + "|0|" + filterName + "|" + featureName + "|" + fi.FormType);
                }
                attrInfoList.add("~wa_end~");
            }

            // If only the where-am-I placeholder is left, there is no content, so null is
            // returned.
            if ((attrInfoList.size() == 1) && attrInfoList.get(0).equals("~fea~|0|0|0|" + gm.getResources().getString(R.string.wai))) {
                return null;
            }

            String attrInfoTableName = "";
            String attrInfoHtml = "";
            String value = "";
            String linkLabel = "";
            String path = "";
            String name = "";
            String file = "";

            Boolean firstFeature = true;
            Boolean inTable = false;
            Boolean addedEndToTable = true;

            String[] s1 = null;
            HashMap<String, Integer> tableCountHash = new HashMap<String, Integer>();
            List<Long> tableCountIndexList = new ArrayList<Long>();
            long tableCount = 0;

            // number each occurrence of a table name
            for (String s : attrInfoList) {
                tableCount = 1;
                // The -1 limit keeps trailing empty fields, so "attr|" still splits into two parts
                // and passes the length check on plain rows.
                s1 = s.split("\\|", -1);

                if (s1[0].equals("~table~")) {
                    attrInfoTableName = CommonFunctions.StripSquareBrackets(s1[1]);
                    if (tableCountHash.get(attrInfoTableName) != null) {
                        tableCount = tableCountHash.get(attrInfoTableName) + 1;
                        tableCountHash.put(attrInfoTableName, (int)tableCount);
                    } else {
                        tableCountHash.put(attrInfoTableName, (int)tableCount);
                    }
                }

                tableCountIndexList.add(tableCount);
            }

            String featureKeys = "";
            String[] arr = null;
            Boolean featureExists = false;

            for (int i = 0; i < attrInfoList.size(); i++) {

                value = attrInfoList.get(i);

                s1 = value.split("\\|", -1);

                // Each "~fea~" record closes any open table, stores the previous feature's HTML,
                // and starts a new one. Its title is also appended to the "|"-joined key string
                // returned at index 0.
                if (s1[0].equals("~fea~")) {
                    if (firstFeature) {
                        featureKeys = s1[4];
                        firstFeature = false;
                    } else {
                        featureKeys += "|" + s1[4];
                    }

                    if (addedEndToTable == false) {
                        attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                        addedEndToTable = true;
                        inTable = false;
                    }

                    if (featureExists == true) {
                        htmlList.add(attrInfoHtml);
                    }

                    attrInfoHtml = CommonFunctions.StartAttrInfo(TextUtils.htmlEncode(CommonFunctions.CleanStr(s1[4])));
                    featureExists = true;

                    continue;
                }

                if (s1[0].equals("FeaCount")) {
                    continue;
                }

                if (s1[0].equals("~custAttr~")) {
                    continue;
                }

                if (s1[0].equals("~table~")) {
                    if (addedEndToTable == false) {
                        attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                        addedEndToTable = true;
                    }

                    attrInfoTableName = CommonFunctions.StripSquareBrackets(s1[1]);

                    // Numbering is added only for names that occur more than once. With A
                    // appearing twice, the titles are "A (1 of 2)" and "A (2 of 2)".
                    if ((tableCountHash.get(attrInfoTableName) != null) && ((int)tableCountHash.get(attrInfoTableName) > 1)) {
                        attrInfoTableName = attrInfoTableName + " (" + tableCountIndexList.get(i) + " of " + tableCountHash.get(attrInfoTableName) + ")";
                    }

                    attrInfoHtml += CommonFunctions.StartAttrInfoTable(attrInfoTableName);

                    addedEndToTable = false;

                    continue;
                }

                if (s1[0].equals("~header~")) {
                    if (addedEndToTable == false) {
                        attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                        addedEndToTable = true;
                    }

                    attrInfoTableName = CommonFunctions.StripSquareBrackets(s1[1]);

                    if ((tableCountHash.get(attrInfoTableName) != null) && ((int)tableCountHash.get(attrInfoTableName) > 1)) {
                        attrInfoTableName = attrInfoTableName + " (" + tableCountIndexList.get(i) + " of " + tableCountHash.get(attrInfoTableName) + ")";
                    }

                    attrInfoHtml += CommonFunctions.StartAttrInfoTable(attrInfoTableName);

                    addedEndToTable = false;

                    continue;
                }

                if (s1[0].equals("~blank~")) {
                    // skip blank line
                    continue;
                }

                if (s1[0].equals("~gtvDetail~")) {
                    // special gtv detail link
                    attrInfoHtml += CommonFunctions.AddAttrInfoDetail(GTI_Utilities.CleanString(s1[1]), GTI_Utilities.CleanString(s1[2]), gm.getApplicationContext());
                    continue;
                }

                if (s1[0].equals("~link~")) {
                    if (addedEndToTable == false) {
                        attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                        addedEndToTable = true;
                        inTable = false;
                    }

                    linkLabel = CommonFunctions.CleanStr(s1[1]);
                    name = CommonFunctions.CleanStr(s1[3]);
                    path = CommonFunctions.CleanStr(s1[2]);

                    // Without a link name, the part of the path after the last "/" is used.
                    if (name.equals("") && !path.equals("")) {
                        name = path.substring(path.lastIndexOf("/") + 1, path.length());
                    }

                    if (CommonFunctions.IsFileAPhoto(path)) {
                        attrInfoHtml += CommonFunctions.AddAttrInfoLinkWithPhoto(linkLabel, name, path);
                    } else {
                        attrInfoHtml += CommonFunctions.AddAttrInfoLink(linkLabel, name, path);
                    }

                    continue;
                }

                // This starts a form-record section. Setting inTable makes empty values in the
                // rows that follow be skipped.
                if (s1[0].equals("~dc_rec~")) {
                    if (addedEndToTable == false) {
                        attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                    }

                    addedEndToTable = false;

                    attrInfoHtml += CommonFunctions.StartAttrInfoForm();

                    inTable = true;

                    continue;
                }

                if (s1[0].equals("~dc~")) {
                    key1 = s1[1];
                    String formName = s1[2];
                    // The numeric fields must parse. A malformed value throws
                    // NumberFormatException, which the GTI_Exception handler does not catch.
                    int recExists = Integer.parseInt(s1[3]);
                    long catId = Long.parseLong(s1[4]);
                    long offset = Long.parseLong(s1[5]);
                    double x = Double.parseDouble(s1[6]);
                    double y = Double.parseDouble(s1[7]);
                    String g = s1[8];
                    String g1 = s1[9];
                    String formType = s1[10];
                    int recFlag = Integer.parseInt(s1[11]);
                    String markerName = s1[12];

                    // Forms that are no longer defined produce no output for the record.
                    GTViewer_WebApp_FormItem fi = gtviewer.GTVData.DataCollectionMgr.GetFormByName(formName);

                    if (fi != null) {
                        if (addedEndToTable ==  false) {
                            attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                        }

                        String formDesc2 = "";
                        if ((formType.compareToIgnoreCase("DC-NEW") == 0) || (formType.compareToIgnoreCase("DC-ALL") == 0)) {
                            formDesc2 = fi.FormDescription + " - " + gm.getResources().getString(R.string.newstring).toUpperCase();
                        } else {
                            formDesc2 = fi.FormDescription + " - " + g1;
                        }

                        // posted (4) or completed (8) records are read-only unless edits are allowed
                        boolean iBlockEdits = false;
                        // The posted check is evaluated first, but either check alone blocks
                        // editing. For example, recFlag 12 with posted edits allowed and completed
                        // edits disallowed is still blocked.
                        if ((gtviewer.GTVData.DataCollectionMgr.AllowPostedEdits ==  0) && ((recFlag & 4) ==  4)) {
                            iBlockEdits = true;
                        } else if ((gtviewer.GTVData.DataCollectionMgr.AllowCompletedEdits ==  0) && ((recFlag & 8) ==  8)) {
                            iBlockEdits = true;
                        }

                        // Blocked records get a header without an edit link.
                        if (iBlockEdits) {
                            attrInfoHtml += CommonFunctions.AddDataCaptureHeader(fi.FormName, formDesc2, markerName);

                        } else {
                            attrInfoHtml += CommonFunctions.AddDataCaptureLink(fi.FormName, formDesc2, key1, recExists, catId, offset, x, y, GTI_Utilities.CleanString3(g), GTI_Utilities.CleanString3(g1), recFlag, markerName , gm.getApplicationContext());
                        }

                        inTable = true;
                        addedEndToTable = false;
                    }

                    continue;
                }


                if (s1[0].equals("~wa_start~")) {
                    attrInfoHtml += CommonFunctions.StartWebAppSection(gm.getApplicationContext());
                    continue;
                }

                if (s1[0].equals("~wa_end~")) {
                    attrInfoHtml += CommonFunctions.EndWebAppSection();
                    continue;
                }

                boolean bDes = false;
                String formDescStr = "";

                if (s1[0].equals("~wa~")) {
                    String keyStr = s1[1];
                    String formName = s1[2];
                    int recExists = Integer.parseInt(s1[3]);
                    long catId = Long.parseLong(s1[4]);
                    long editOffset = Long.parseLong(s1[5]);
                    double x = Double.parseDouble(s1[6]);
                    double y = Double.parseDouble(s1[7]);
                    // In "~wa~" records the record flag sits at index 8, not at index 11 as in
                    // "~dc~".
                    int recFlag = Integer.parseInt(s1[8]);
                    String g = s1[9];
                    String g1 = s1[10];

                    GTViewer_WebApp_FormItem fi = gtviewer.GTVData.DataCollectionMgr.GetFormByName(formName);
                    if (fi != null) {
                        formDescStr = fi.FormDescription;

                        bDes = true;

                    }

                    if (bDes ==  true) {
                        attrInfoHtml += CommonFunctions.AddWebAppLink(fi.FormName, formDescStr, keyStr, recExists, catId, editOffset, x, y, recFlag, GTI_Utilities.CleanString3(g), GTI_Utilities.CleanString3(g1));
                        addedEndToTable = false;

                    }

                    continue;
                }


                // Plain "attr|value" rows are rendered only while a table or form section is open.
                // Rows before the first section are dropped.
                if (s1.length > 1) {
                    if (addedEndToTable == false) {
                        String attrValue = CommonFunctions.CleanStr(s1[0]);
                        value = CommonFunctions.CleanStr(s1[1]);
                        if ((inTable == true) && value.equals("")) {
                            continue;
                        } else {
                            // Any attribute whose name contains "image" (case-insensitive) is
                            // treated as a photo name.
                            if( attrValue.toLowerCase().contains("gtv_image") == true || attrValue.toLowerCase().contains("image") == true) {
                                String filename = "";
                                String sUrl ="";
                                String img = "";
                                String photoTitle = "";

                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
                                String projectName = sharedPref.getString("project", "");

                                filename = value;
                                img = gm.getApplicationContext().getDir(projectName + "savedPhotos",
                                        MODE_PRIVATE)+ "/" +filename + ".jpg";
                                // The bitmap is decoded only to test whether a local copy of the
                                // photo exists.
                                final Bitmap photoBitmap = BitmapFactory.decodeFile(img);

                                // When there is no local copy, the server's WebAppImages thumbnail
                                // and full image are used instead. For example, "abc.png" becomes
                                // "<ServerURL>/WebAppImages/abc.tn.jpg" and ".../abc.jpg".
                                if (photoBitmap == null){
                                    String photoURL = gtviewer.GTVData.DataCollectionMgr.ServerURL;
                                    sUrl = photoURL + "/WebAppImages/"+ FilenameUtils.removeExtension(filename) + ".tn.jpg";
                                    filename = photoURL + "/WebAppImages/"+FilenameUtils.removeExtension(filename) + ".jpg";
                                } else {
                                    // When a local copy exists, both the thumbnail and the target
                                    // are the bare "<name>.jpg" rather than a full path.
                                    filename += ".jpg";
                                    sUrl = filename;
                                }
                                photoTitle = attrValue;
                                attrInfoHtml += CommonFunctions.AddAttrInfoAttrValueWithPhoto(TextUtils.htmlEncode(attrValue), TextUtils.htmlEncode(photoTitle), TextUtils.htmlEncode(sUrl), TextUtils.htmlEncode(filename));
                            } else {
                                String encodedValue = TextUtils.htmlEncode(value);
                                // Values starting with "http" become links, and the value is
                                // encoded before it is placed in the anchor.
                                if (value.startsWith("http")) {
                                    value = "<a href=\"" + encodedValue + "\">" + encodedValue + "</a>";
                                } else {
                                    value = encodedValue;
                                }
                                if (attrValue.equals("File")) {

                                    file = "test.pdf";
                                    value = file;
                                    File photoFile = null;
                                    String fileWithPath = GTI_Utilities.ConvertPath(gm.getApplicationContext().getFilesDir() + "/" + project.toLowerCase(), file);
                                    photoFile = new File(fileWithPath);

                                    if (file.toUpperCase(Locale.US).endsWith("JPG") || file.toUpperCase(Locale.US).endsWith("PNG")) {
                                    } else if (file.toUpperCase(Locale.US).endsWith("PDF")) {
                                    }

                                    if (photoFile.exists()) {
                                        value = "<a href=\"" + photoFile.getAbsolutePath() + "\">" + file + "</a>";
                                    }
                                }
                                attrInfoHtml += CommonFunctions.AddAttrInfoAttrValue(TextUtils.htmlEncode(attrValue), value);
                            }
                        }
                    }
                }

            }


            // This closes whatever section the last record left open.
            if (addedEndToTable == false) {
                attrInfoHtml += CommonFunctions.EndAttrInfoTable();
                addedEndToTable = true;
            }

            attrInfoHtml += CommonFunctions.EndAttrInfo();

            if (featureExists) {
                htmlList.add(attrInfoHtml);
            }

            // The key string goes in front, so the per-feature HTML starts at index 1.
            htmlList.add(0, featureKeys);

            arr = new String[htmlList.size()];

            for (int i = 0; i < htmlList.size(); i++) {
                arr[i] = (String) htmlList.get(i);
            }

            return arr;

        } catch (GTI_Exception e) {
            // Message 19 tells the handler to report errorString.
            errorString = e.getLocalizedMessage();
            handler.sendEmptyMessage(19);
            return null;
        }

    }

}
