/*
 * Keeps an in-memory index of data-collection records that are stored as text lines in two
 * append-only files, one posted and one unposted, plus a list of forms that callers filter by type
 * and category. init builds both file names from a root name and then either replays the files
 * into DataMap through LoadFromFile and AddRecordToMap or deletes them. Each later add appends one
 * line and stores the byte offset where that line starts, so lookups can read back a single line
 * with ReadRecordAtOffset. Bit 0x02 of a stored flag picks which file to read from. Server replies
 * are applied by ProcessUpdateFromServer, and unposted lines are packaged for upload by
 * GetPostInfoForUnpostedRecordsWithNote. init must run before any add or lookup, because both file
 * names start out empty.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GTViewer_WebApp_Manager {

    public String ServerURL = "";
    public String ProjectName = "";
    public int MaxImageSize = 1024;
    public String PostedFilename = "";
    public String UnpostedFilename = "";
    public boolean Initialized = false;
    public List<GTViewer_WebApp_FormItem> FormList = new ArrayList<GTViewer_WebApp_FormItem>(10);
    /**
     * Keys are the record's app name and key joined by "|" and upper-cased, so lookups ignore
     * case. Each value holds the byte offset of the record's latest line, its flag and its point.
     */
    public Map<String, GTViewer_DataCollection_RecordIndex> DataMap = new HashMap<String, GTViewer_DataCollection_RecordIndex>(25);
    /**
     * Highest recordId passed to AddRecordToMap since the last reset, whatever the record type.
     */
    public int LastId = -1;
    /**
     * Count of records written into the last upload payload.
     */
    public int recordsPosted = 0;
    /**
     * Count of records applied from the last server reply.
     */
    public int recordsReceived = 0;
    public int DisplayFlag = 15; // 15 shows proposed, completed, unposted and posted records
    public String AllowClearAll = "";
    public String AllowClearUnposted = "";
    public int AllowPostedEdits = 1;
    public int AllowCompletedEdits = 0;
    public double MaxDisplayThreshold = 0;
    public String PhotosFolder = "";

    /**
     * Static, so every instance shares the context from the most recent constructor call.
     * LoadMetaData relies on it rather than on a parameter.
     */
    private static Context context;

    public GTViewer_WebApp_Manager(Context c) {
        // Restore the display flag saved for the current project
        context = c;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String proj = preferences.getString("project", "");
        // A value of -1 marks that nothing has been saved for this project; any stored value is
        // then read again below, so DisplayFlag ends up as the saved value or 15.
        int retrievedInt = preferences.getInt(proj + "showRecords", -1);
        if (retrievedInt == -1) {
            DisplayFlag = 15;
        } else {
            DisplayFlag = preferences.getInt(proj + "showRecords", 15);
        }
    }

    public void init(Context context, String fileRootName, int InitFlag)
            throws GTI_Exception {
        PostedFilename = fileRootName + "_Posted.txt";
        UnpostedFilename = fileRootName + "_Unposted.txt";

        // Flag 0 loads both files and flag 1 deletes both; any other value only sets the file
        // names and leaves the map untouched.
        if (InitFlag == 0) {
            // Try to open the two files
            LoadFromFile(PostedFilename, (byte) 1, context);

            // The unposted file is loaded after the posted one, so when both hold a line for the
            // same key, the unposted line's offset and flag replace the posted entry.
            LoadFromFile(UnpostedFilename, (byte) 2, context);
        } else if (InitFlag == 1) {
            // Delete both posted and unposted files.
            DeletePostedFile();
            DeleteUnpostedFile();
        }
    }

    public boolean IsDataAvailable() {
        return DataMap.size() > 0;

    }

    public boolean IsDataCollectionAvailable() {
        return FormList.size() > 0;
    }

    /**
     * LoadMetaData returns the same form object it was given once the attribute block is parsed,
     * or null when the form file is missing or unfinished. Either way the form is listed, and only
     * a null or invalid form is refused.
     */
    public boolean AddForm(GTViewer_WebApp_FormItem NewForm) {
        if (NewForm == null) {
            return false;
        } else {
            if (NewForm.Valid) {
                GTViewer_WebApp_FormItem form = LoadMetaData(NewForm);
                if (form != null) {
                    FormList.add(form);
                } else {
                    FormList.add(NewForm);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The type argument narrows the kinds: 0 keeps only "DC", 1 keeps "DC-NEW" and "DC-ALL", 2
     * keeps all three, and any other value skips this step. After that, "DC-NEW" and "DC-ALL"
     * forms always match, while other forms need a feature list with the category and wadId. For
     * example, with type 2, a "DC" form that has no feature list is left out.
     */
    public List<GTViewer_WebApp_FormItem> GetDataCollectionFormsForCategoryId(
            int categoryId, int wadId, int type)
            throws UnsupportedEncodingException, GTI_Exception {
        List<GTViewer_WebApp_FormItem> forms = new ArrayList<GTViewer_WebApp_FormItem>();

        if (FormList == null)
            return forms;
        for (GTViewer_WebApp_FormItem curForm : FormList) {
            if (type == 0) {
                if (curForm.FormType.compareToIgnoreCase("DC") != 0)
                    continue;
            } else if (type == 1) {
                if (curForm.FormType.compareToIgnoreCase("DC-NEW") != 0
                        && curForm.FormType.compareToIgnoreCase("DC-ALL") != 0)
                    continue;
            } else if (type == 2) {
                if (curForm.FormType.compareToIgnoreCase("DC") != 0
                        && curForm.FormType.compareToIgnoreCase("DC-NEW") != 0
                        && curForm.FormType.compareToIgnoreCase("DC-ALL") != 0)
                    continue;
            }
            if (curForm.FormType.compareToIgnoreCase("DC-NEW") == 0
                    || curForm.FormType.compareToIgnoreCase("DC-ALL") == 0
                    || (curForm.FeatureList == null ? false : curForm.FeatureList
                    .ContainsFeatureWithCategoryId(categoryId, wadId))) {
                forms.add(curForm);
            }
        }
        return forms;
    }

    /**
     * Only "WEBAPP" forms whose feature list contains the category and filter pair are returned,
     * compared without regard to case.
     */
    public List<GTViewer_WebApp_FormItem> GetWebAppFormsForCategoryIdAndFilterId(
            int CategoryId, int FilterId) throws UnsupportedEncodingException,
            GTI_Exception {
        List<GTViewer_WebApp_FormItem> result = new ArrayList<GTViewer_WebApp_FormItem>();
        if (FormList == null)
            return result;
        for (GTViewer_WebApp_FormItem curForm : FormList) {
            if (curForm.FormType.compareToIgnoreCase("WEBAPP") == 0) {
                if (curForm.FeatureList == null ? false : curForm.FeatureList
                        .ContainsFeatureWithCategoryId(CategoryId, FilterId)) {
                    result.add(curForm);
                }
            }
        }
        return result;
    }

    /**
     * Returns every "WEBAPP-ALL" form with no category test.
     */
    public List<GTViewer_WebApp_FormItem> GetWebAppFormsForWhereAmI() {
        List<GTViewer_WebApp_FormItem> result = new LinkedList<GTViewer_WebApp_FormItem>();
        if (FormList == null)
            return result;
        for (GTViewer_WebApp_FormItem curForm : FormList) {
            if (curForm.FormType.compareToIgnoreCase("WEBAPP-ALL") == 0) {
                result.add(curForm);
            }
        }
        return result;
    }

    /**
     * Forms that can start a new record are the "DC-NEW" and "DC-ALL" kinds.
     */
    public List<GTViewer_WebApp_FormItem> GetNewItemForms() {
        List<GTViewer_WebApp_FormItem> forms = new ArrayList<GTViewer_WebApp_FormItem>();
        if (FormList == null)
            return forms;
        for (GTViewer_WebApp_FormItem curForm : FormList) {
            if (curForm.FormType.compareToIgnoreCase("DC-NEW") == 0
                    || curForm.FormType.compareToIgnoreCase("DC-ALL") == 0)
                forms.add(curForm);
        }
        return forms;
    }

    /**
     * Scans every indexed entry and compares its stored point to the given point. Entries without
     * a point are skipped, and each entry within the given distance (inclusive) is read back from
     * its file.
     */
    public List<GTViewer_DataCollection_Record> GetRecordsAroundPoint(
            LongPoint point, double distance, Context context)
            throws GTI_Exception {
        List<GTViewer_DataCollection_Record> foundRecords = new ArrayList<GTViewer_DataCollection_Record>();
        for (Map.Entry<String, GTViewer_DataCollection_RecordIndex> entry : DataMap
                .entrySet()) {
            GTViewer_DataCollection_RecordIndex index = entry.getValue();
            GTI_Utilities.SplitAttrValue(entry.getKey());
            if (index.pnt == null) {
                continue;
            } else if (GTI_Geometry.DistanceBetweenLongPoints(index.pnt, point) <= distance) {

                foundRecords.add(GetRecordWithMapKey(entry.getKey(), context));
            }
        }
        return foundRecords;
    }

    /**
     * The first form whose name matches without regard to case wins; the result is null when none
     * match.
     */
    public GTViewer_WebApp_FormItem GetFormByName(String formName) {
        GTViewer_WebApp_FormItem result = null;
        for (GTViewer_WebApp_FormItem curForm : FormList) {
            if (curForm.FormName.compareToIgnoreCase(formName) == 0) {
                return curForm;
            }
        }
        return result;
    }

    /**
     * Opens the file, reads the one line that starts at the byte offset, and closes the file
     * before parsing. The line is parsed with mode 0, unlike the mode 1 used in LoadFromFile; the
     * result is null when no line is found or the parse fails.
     */
    public GTViewer_DataCollection_Record ReadRecordAtOffset(int Offset,
                                                             String filename, Context context) throws GTI_Exception {
        GTViewer_AsciiData_File file = new GTViewer_AsciiData_File(filename);
        String record = file.GetRecordAtPosition(Offset);
        file.CloseFile();
        if (record == null)
            return null;
        GTViewer_DataCollection_Record rec = new GTViewer_DataCollection_Record();
        boolean bRet = rec.init(record, 0, context);
        return bRet ? rec : null;
    }

    /**
     * Returns false for a null name or a missing file. Each line that parses is indexed under the
     * offset where it began. IO errors are rethrown as GTI_Exception, and the reader is closed on
     * every path.
     */
    public boolean LoadFromFile(String fileName, byte recFlag, Context context)
            throws GTI_Exception {
        int offset = 0;
        OptimizedRandomAccessFile reader = null;
        if (fileName == null) {
            return false;
        }
        if (!GTI_Utilities.FileExists(fileName))
            return false;

        try {
            reader = new OptimizedRandomAccessFile(fileName, "r");

            while (true) {
                String line = reader.readLine();

                if (line == null)
                    break;

                // The pointer after readLine is where the next line starts. For example, a first
                // line "abc\n" is indexed at offset 0 and the next line at offset 4. Offsets are
                // held as int.
                int nextpos = (int) reader.getFilePointer(); // Next offset in
                // the file

                if (line == null)
                    continue;
                line = line.trim();
                if (!line.equals("")) // Skip blank lines
                {
                    GTViewer_DataCollection_Record record = new GTViewer_DataCollection_Record();
                    if (record.init(line, 1, context)) {
                        AddRecordToMap(record, offset);
                    }
                }

                // The offset advances for blank and unparsable lines too, so later offsets still
                // match the file's bytes.
                offset = nextpos; // Record beginning offset for next rec
            }

            return true;
        } catch (IOException e) {
            GTI_Exception ex = new GTI_Exception(e.getLocalizedMessage());
            throw ex;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Replays one record against the map: type "A" inserts or updates, "D" removes, and "SC"
     * changes only the flag of an existing entry; other types are ignored. Returns false only for
     * a null record. For example, "A" followed by "D" for the same key leaves no entry, and a
     * later "SC" for that key does nothing.
     */
    public boolean AddRecordToMap(GTViewer_DataCollection_Record rec, int offset) {
        if (rec == null) {
            return false;
        }

        String key = (rec.recordAppName + "|" + rec.recordKey).toUpperCase();

        // LastId rises for any record type, including delete and status records.
        if (rec.recordId > LastId) {
            LastId = rec.recordId;
        }

        GTViewer_DataCollection_RecordIndex index = DataMap.get(key);

        if (rec.recordType.compareToIgnoreCase("A") == 0) {
            if (index != null) // Update information
            {
                // An update keeps the newest line's offset, so later reads see the latest version
                // of the record.
                index.offset = offset;
                index.recFlag = rec.recordFlag;
                if (rec.pnt != null) {
                    index.pnt = new LongPoint(rec.pnt);
                } else {
                    index.pnt = null;
                }
            } else {
                index = new GTViewer_DataCollection_RecordIndex(rec, offset);
                DataMap.put(key, index);
            }
        } else if (rec.recordType.compareToIgnoreCase("D") == 0) {
            if (index != null) // Remove record from map
            {
                DataMap.remove(key);
            }
        } else if (rec.recordType.compareToIgnoreCase("SC") == 0) {
            if (index != null) {
                index.recFlag = rec.recordFlag;
            }
        }

        return true;
    }

    /**
     * True only when the key is indexed and the stored line serializes to exactly the same text as
     * rec. A changed record with the same key therefore does not count as present.
     */
    public boolean IsRecordInMap(GTViewer_DataCollection_Record rec, Context context)
            throws GTI_Exception {
        String key = (rec.recordAppName + "|" + rec.recordKey).toUpperCase();

        if (DataMap.containsKey(key)) {
            GTViewer_DataCollection_RecordIndex index = DataMap.get(key);

            if (index == null) {
                return false;
            }

            String fileName = "";
            // Bit 0x02 means the latest line lives in the unposted file.
            if ((index.recFlag & 0x02) != 0) {
                fileName = UnpostedFilename;
            } else {
                fileName = PostedFilename;
            }

            GTViewer_DataCollection_Record savedRec;
            savedRec = ReadRecordAtOffset(index.offset, fileName, context);
            if (savedRec != null) {
                if (rec.ToString(context).equals(savedRec.ToString(context))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The key must already be in map form, that is upper-cased "APP|KEY". Returns null when the
     * key is absent.
     */
    public GTViewer_DataCollection_Record GetRecordWithMapKey(String key, Context context)
            throws GTI_Exception {
        GTViewer_DataCollection_RecordIndex index = DataMap.get(key);

        if (index == null) {
            return null;
        }

        String fileName = "";
        if ((index.recFlag & 0x02) != 0) {
            fileName = UnpostedFilename;
        } else {
            fileName = PostedFilename;
        }

        GTViewer_DataCollection_Record rec;
        rec = ReadRecordAtOffset(index.offset, fileName, context);
        if (rec != null) {
            // The indexed flag overrides the flag parsed from the line, because "SC" records
            // change the flag without rewriting the stored line.
            rec.recordFlag = index.recFlag;
        }

        return rec;
    }

    public GTViewer_DataCollection_Record GetRecordWithFormNameAndKey(
            String formName, String key, Context context) throws GTI_Exception {
        key = (formName + "|" + key).toUpperCase();
        return GetRecordWithMapKey(key, context);
    }

    /**
     * Rejects a null record, an empty app name or key, and an exact copy of the indexed version;
     * each of these returns false without writing.
     */
    public boolean AddUnpostedRecord(GTViewer_DataCollection_Record rec, boolean newRecord, Context context)
            throws GTI_Exception, IOException {
        // Make sure that the record is legitimate.
        if (rec == null) {
            return false;
        }

        if (rec.recordAppName.compareToIgnoreCase("") == 0) {
            return false;
        }

        if (rec.recordKey.compareToIgnoreCase("") == 0) {
            return false;
        }

        // Verify that the record is not already in the unposted map
        // If the record is in the map, return false to avoid
        // adding duplicates
        if (IsRecordInMap(rec, context)) {
            return false;
        }

        // A new record is forced to type "A", gains bit 0x02 and loses bit 0x04 through the 0x0B
        // mask. For example, flag 0x05 becomes 0x07 and then 0x03.
        if (newRecord) {
            rec.recordAction = "AT";
            rec.recordType = "A";
            rec.recordFlag = (byte) (rec.recordFlag | 0x02);
            rec.recordFlag = (byte) (rec.recordFlag & 0x0B);
        } else {
            rec.recordAction = "AT";
            // An existing record keeps a "D" type, so delete markers pass through; other types
            // become "A". Only bit 0x02 is added here.
            if (!rec.recordType.equals("D")) {
                rec.recordType = "A";
            }
            rec.recordFlag = (byte) (rec.recordFlag | 0x02);
        }
        int offset = 0;

        // Start adding
        if (GTI_Utilities.FileExists(UnpostedFilename)) {
            OptimizedRandomAccessFile reader;
            reader = new OptimizedRandomAccessFile(UnpostedFilename, "r");
            // The file length before the append is the byte offset where the new line will start;
            // a newly created file gives offset 0.
            offset = (int) reader.length();
            reader.close();
        } else {
            File newUnpostedFile = new File(UnpostedFilename);
            newUnpostedFile.createNewFile();
            if (UnpostedFilename == null) {
                return false;
            }

            if (!newUnpostedFile.exists()) {
                return false;
            }
        }

        try {
            GTV_Unmapped_File file = new GTV_Unmapped_File(UnpostedFilename);
            if (!file.OpenFileForReadAndWrite(UnpostedFilename)) {
                return false;
            }
            file.SetFilePosition((int) file.length());

            String record = rec.ToString(context);
            record += "\n";

            // The byte count passed to WriteString comes from the ISO-8859-1 encoding of the line
            // plus its newline.
            byte[] utf8bytes = record.getBytes("ISO-8859-1");
            int bytesWritten = utf8bytes.length;

            file.WriteString(record, bytesWritten);
            file.CloseFile();
            // Now add record to map
            AddRecordToMap(rec, offset);
        } catch (GTI_Exception e) {
            // Failures from the file layer return false and leave the map unchanged. IOException
            // from creating or measuring the file still propagates.
            return false;
        }

        return true;
    }

    /**
     * Builds a delete marker with id -1 and bits 0x06 set, and appends it as an existing record so
     * its "D" type is kept. Once it is indexed, AddRecordToMap drops the key from the map.
     */
    public boolean AddUnpostedDeleteRecordWithFormName(String formName,
                                                       String key, Context context) throws GTI_Exception, IOException {
        GTViewer_DataCollection_Record rec = new GTViewer_DataCollection_Record();

        rec.recordAction = "AT";
        rec.recordType = "D";
        rec.recordAppName = formName;
        rec.recordId = -1;
        rec.recordKey = key;
        rec.recordFlag = (byte) (rec.recordFlag | 0x06);

        return AddUnpostedRecord(rec, false, context);
    }

    public boolean AddPostedRecord(GTViewer_DataCollection_Record rec, Context context) throws IOException {
        if (rec == null) {
            return false;
        }

        if (rec.recordAppName.compareToIgnoreCase("") == 0) {
            return false;
        }

        if (rec.recordKey.compareToIgnoreCase("") == 0) {
            return false;
        }

        // A record that is neither proposed (0x01) nor already 0x04 gains 0x04, and the 0x0D mask
        // then clears the unposted bit. For example, 0x02 becomes 0x06 and then 0x04, while 0x09
        // stays 0x09.
        if (((rec.recordFlag & 0x01) != 0x01)
                && ((rec.recordFlag & 0x04) != 0x04)) {
            rec.recordFlag = (byte) (rec.recordFlag | 0x04);
        }
        rec.recordFlag = (byte) (rec.recordFlag & 0x0D);
        int offset = 0;
        // Unlike the unposted path, there is no duplicate check, so every call appends a line.
        // Offset handling is the same: the old file length marks the start of the new line.
        if (GTI_Utilities.FileExists(PostedFilename)) {
            OptimizedRandomAccessFile reader;
            reader = new OptimizedRandomAccessFile(PostedFilename, "r");
            offset = (int) reader.length();
            reader.close();
        } else {
            File newPostedFile = new File(PostedFilename);
            newPostedFile.createNewFile();

            if (PostedFilename == null) {
                return false;
            }

            if (!newPostedFile.exists()) {
                return false;
            }
        }

        try {
            GTV_Unmapped_File file = new GTV_Unmapped_File(PostedFilename);
            if (file.OpenFileForReadAndWrite(PostedFilename)) {
                // Seek to the end of the file.
                file.SetFilePosition((int) file.length());

                // Write the new record line
                String record = rec.ToString(context);

                record += "\n";

                byte[] utf8bytes = record.getBytes("ISO-8859-1");
                int bytesWritten = utf8bytes.length;

                file.WriteString(record, bytesWritten);

                // Close and return.
                file.CloseFile();

                // Now add record to map
                AddRecordToMap(rec, offset);

                return true;
            } else {
                return false;
            }
        } catch (GTI_Exception e) {
            Log.e("GTViewer", "Add posted record fail: " + e.toString());
            return false;
        }

    }

    /**
     * Returns false when the file could not be deleted, for example when it was absent. The map is
     * not touched.
     */
    public boolean DeletePostedFile() {
        File postedFile = new File(PostedFilename);
        return postedFile.delete();
    }

    public boolean DeleteUnpostedFile() {
        File unpostedFile = new File(UnpostedFilename);
        return unpostedFile.delete();
    }

    /**
     * Empties the in-memory index and the form list but leaves both files on disk.
     */
    public void Reset() {
        DataMap.clear();
        FormList.clear();
    }

    /**
     * Removes both files and the whole index, and restarts LastId.
     */
    public boolean ResetAllRecords() {
        DeletePostedFile();
        DeleteUnpostedFile();
        DataMap.clear();
        LastId = -1;

        return true;
    }

    /**
     * The map is cleared before the unposted file is replayed, so only unposted entries remain.
     * LastId is set to -1 after that replay.
     */
    public boolean ResetPostedRecords(Context context) throws GTI_Exception {
        DeletePostedFile();
        DataMap.clear();
        LoadFromFile(UnpostedFilename, (byte) 2, context);
        LastId = -1;
        return true;
    }

    /**
     * Only the posted file is replayed into the cleared map; LastId is left as it was.
     */
    public boolean ResetUnpostedRecords(Context context) throws GTI_Exception {
        DataMap.clear();
        DeleteUnpostedFile();
        LoadFromFile(PostedFilename, (byte) 1, context);
        return true;
    }

    /**
     * Walks the reply line by line: the first "<*data*>" only sets a marker, "<*end*>" returns
     * true, and "<*error*>" or any line starting with "Error" returns false. Running out of lines
     * also returns true. Every other line, including lines before the data marker, is tried as a
     * record.
     */
    public boolean ProcessUpdateFromServer(List<String> lines, Context context)
            throws IOException, GTI_Exception {
        int index = 0;
        String data;
        boolean record_started = false;
        GTViewer_DataCollection_Record rec;
        boolean e = false;

        recordsReceived = 0;

        while (index < lines.size()) {
            data = lines.get(index).trim();
            if ((record_started == false) && data.equals("<*data*>")) {
                record_started = true;

            } else if (data.equals("<*end*>")) {
                return true;
            } else if (data.equals("<*error*>") || data.startsWith("Error")) {
                return false;
            } else {
                rec = new GTViewer_DataCollection_Record();

                // The flag mask runs even when parsing fails, but only parsed records are applied.
                e = rec.init(data, context);

                // Clear the unposted flag
                rec.recordFlag = (byte) (rec.recordFlag & 0x0D);

                if (e) {
                    // "AT" lines are appended as posted records and counted only if the append
                    // succeeds. Other actions besides "RA" are ignored.
                    if (rec.recordAction.equals("AT") == true) {
                        if (AddPostedRecord(rec, context)) {
                            recordsReceived += 1;
                        }
                    }

                    // A reset-all record restarts the posted records file
                    // and clears the data map
                    else if (rec.recordAction.equals("RA") == true) {
                        // A reset mid-reply deletes the posted file, so records received earlier
                        // in the same reply are lost. For example, "AT", "RA", "AT" leaves one
                        // posted line, while recordsReceived is 3.
                        ResetPostedRecords(context);
                        recordsReceived += 1;
                    }
                }
            }

            index++;
        }

        return true;
    }

    /**
     * Builds the upload text: an "<*info*>" header with project, user, trimmed note and app
     * version, then one "T=" line per parsable unposted line, then "<*end*>". Returns "" when the
     * unposted file cannot be loaded. Neither the files nor the map are changed here.
     */
    public String GetPostInfoForUnpostedRecordsWithNote(String note,
                                                        Context context) throws GTI_Exception,
            PackageManager.NameNotFoundException {
        recordsPosted = 0;

        GTViewer application = (GTViewer) context.getApplicationContext();
        String PostInfo = "";
        String server = ProjectName;
        String user = application.Settings.Username;

        List<String> lines = GTI_Utilities
                .LoadFileToList2(UnpostedFilename, context);

        // Convert lines to string.
        if (lines == null) {
            return "";
        }

        StringBuffer dataBuff = new StringBuffer(1024);
        dataBuff.append("<*info*>\n");
        dataBuff.append("Project=");
        dataBuff.append(server.trim());
        dataBuff.append("\n");
        dataBuff.append("User=");
        dataBuff.append(user);
        dataBuff.append("\n");
        dataBuff.append("Note=");
        dataBuff.append(note.trim());
        dataBuff.append("\n");

        // Send the app version
        dataBuff.append("Source=GTVAndroid/");
        // The version comes from the installed package's versionName; a missing package raises
        // NameNotFoundException to the caller.
        dataBuff.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        dataBuff.append("\n");
        dataBuff.append("<*data*>\n");

        for (String line : lines) {
            GTViewer_DataCollection_Record record = new GTViewer_DataCollection_Record();
            boolean bRet = record.init(line, 0, context);
            if (bRet) {
                // Mark as posted and clear the unposted flag
                record.recordFlag = (byte) (record.recordFlag | 0x04);
                record.recordFlag = (byte) (record.recordFlag & 0x0D);
                String msg = record.ToString(context);
                dataBuff.append("T=" + msg + "\n");
                recordsPosted += 1;
            }
        }

        dataBuff.append("<*end*>\n");
        PostInfo = dataBuff.toString();
        return PostInfo;
    }

    /**
     * An entry matches only when every bit of the mask is set, so a mask of 2 matches a stored
     * flag of 0x03. Entries without a point, records that fail to read, and records whose form is
     * not listed are skipped. Returns null, not an empty list, when nothing matches.
     */
    public List<GTViewer_DataCollection_QueryResult> GetRecordsWithFlag(int flag, Context context) {
        List<GTViewer_DataCollection_QueryResult> Results = new ArrayList<GTViewer_DataCollection_QueryResult>();

        for (Map.Entry<String, GTViewer_DataCollection_RecordIndex> entry : DataMap
                .entrySet()) {

            GTViewer_DataCollection_RecordIndex index = entry.getValue();

            if ((index != null) && (index.pnt != null)) {
                if ((index.recFlag & flag) == flag) {
                    String filename = ((index.recFlag & 0x02) != 0) ? UnpostedFilename
                            : PostedFilename;
                    GTViewer_DataCollection_Record rec = null;
                    try {
                        rec = ReadRecordAtOffset(index.offset, filename, context);
                    } catch (GTI_Exception e) {
                        Log.e("GTviewer", e.toString());
                    }
                    if (rec != null) {
                        // Get the form and return the query.
                        GTViewer_WebApp_FormItem form = GetFormByName(rec.recordAppName);
                        if (form != null) {
                            GTViewer_DataCollection_QueryResult result = new GTViewer_DataCollection_QueryResult(rec.recordAppName,
                                    rec.recordKey, rec.pnt, rec.recordId,
                                    rec.recordFlag);

                            for (int i = 0; i < rec.attrValueList.size(); i++) {
                                AttrValuePair tmpPair = rec.attrValueList.get(i);
                                // This test uses the flag parsed from the line, not the indexed
                                // flag. Attribute pairs are copied only when that flag is exactly
                                // 1, so other results carry just name, key, point, id and flag.
                                if (rec.recordFlag == 1) {
                                    result.AddAttrAndValue(tmpPair.Attr,
                                            tmpPair.Value);
                                }

                            }
                            Results.add(result);
                        }
                    }
                }
            }

        }
        if (Results.size() == 0) {
            return null;
        }
        return Results;
    }

    public List<GTViewer_DataCollection_QueryResult> GetUnpostedQueryResults(Context context) {
        // Each query helper passes a one-bit mask: 2 here, 4, 1 and 8 below.
        return GetRecordsWithFlag(2, context);
    }

    public List<GTViewer_DataCollection_QueryResult> GetPostedQueryResults(Context context) {
        return GetRecordsWithFlag(4, context);
    }

    public List<GTViewer_DataCollection_QueryResult> GetProposedQueryResults(Context context) {
        return GetRecordsWithFlag(1, context);
    }

    public List<GTViewer_DataCollection_QueryResult> GetCompletedQueryResults(Context context) {
        return GetRecordsWithFlag(8, context);
    }

    public List<GTViewer_DataCollection_Record> GetRecordsForCategory(GTViewer_Category category,
                                                                      GTV_Base_Element element)
    {
        return null;
    }

    public GTViewer_WebApp_FormItem LoadMetaData(GTViewer_WebApp_FormItem form) {
        // Uses the static context, so a manager must have been constructed first. The form file
        // path is resolved against the application's data base path.
        GTViewer application = (GTViewer) context.getApplicationContext();

        String filename = GTI_Utilities.ConvertPath(
                application.GTVData.BasePath, form.FormFile);

        File formFile = new File(filename);

        if (!formFile.exists()) {
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filename);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader reader = new BufferedReader(isr);

        String line = "";
        // BlockMode steps from 0 (looking for "GetAttributeList") to 1 (looking for "{") to 2
        // (reading descriptors until "}").
        int BlockMode = 0;
        Boolean bReadNewLine = true;

        do {
            // Only freshly read lines are trimmed; the rest of a line is reused as is
            boolean freshLine = bReadNewLine;
            try {
                if (bReadNewLine) {
                    line = reader.readLine();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                continue;
            }

            // Defaults to reading a new line; a branch clears it to process the rest of the
            // current line again.
            bReadNewLine = true;

            if (line == null) {
                break;
            }

            if (line.isEmpty() || line.equals("")) {
                continue;
            } else if (freshLine) {
                line = line.trim();
            }

            if (BlockMode == 0) {
                int posit = line.indexOf("GetAttributeList");

                if (posit > -1) {
                    // The keyword is 16 characters long, so the position handed to Mid lies just
                    // past it, and the same line is then searched for the opening brace.
                    posit += 16;
                    line = GTI_Utilities.Mid(line, posit);
                    BlockMode = 1;
                    bReadNewLine = false;
                }
            } else if (BlockMode == 1) {
                int posit = line.indexOf("{");

                if (posit > -1) {
                    posit += 1;
                    line = GTI_Utilities.Mid(line, posit);
                    bReadNewLine = false;
                    BlockMode = 2;
                }
            } else if (BlockMode == 2) {
                // Check for a comment line (not processed)
                int commentpos = line.indexOf("//");
                // Lines that begin with "//" are skipped inside the block. Fresh lines are trimmed
                // first, so indented comment lines are skipped too.
                if (commentpos == 0) {
                    continue;
                }

                // Look for the next form
                int posit = -1;
                // Descriptors begin with a quote followed by "Form|", "Feature|" or "Image|",
                // tried in that order; the first kind found sets the position.
                posit = line.indexOf("\"Form|");

                if (posit == -1) {
                    posit = line.indexOf("\"Feature|");
                }

                if (posit == -1) {
                    posit = line.indexOf("\"Image|");
                }

                if (posit > -1) {
                    // Check to see if this is a commented line.
                    if (commentpos != -1 && commentpos < posit) {
                        continue;
                    }

                    // Locate and remove the form descriptor.
                    int semiposit = line.indexOf(";\"");
                    // The descriptor ends at the first ";\"" that follows its opening quote;
                    // without one, the line falls through to the brace check.
                    if (semiposit > -1 && semiposit > posit) {
                        // Grab the form descriptor and remove it from the
                        // string.
                        String formDesc = GTI_Utilities.Mid(line, posit + 1,
                                semiposit - posit - 1);

                        // Make a new attribute object from the form descriptor.
                        GTViewer_DataCollection_Attribute attrObj = new GTViewer_DataCollection_Attribute(
                                formDesc);
                        // Each valid descriptor adds its attribute and heading to the form's
                        // header map.
                        if (attrObj.valid) {
                            form.AddHeaderMap(attrObj.recordAttr,
                                    attrObj.heading);

                            // The rest of the line after the semicolon is parsed again without
                            // reading, so several descriptors on one line are all handled.
                            line = GTI_Utilities.Mid(line, semiposit + 1);

                            bReadNewLine = false;

                            continue;
                        }
                    }
                }

                posit = line.indexOf("}");

                // A closing brace ends the block and returns the filled form, unless it sits after
                // a "//".
                if (posit > -1 && (commentpos == -1 || posit < commentpos)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return form;
                }
            }
        } while (line != null);

        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reaching the end of the file without a closing brace returns null, although headers
        // added so far stay on the form.
        return null;
    }
}
