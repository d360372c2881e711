package gti.software.gtviewer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A search file: a header, one prompt per record column, then RecordCount fixed-size records
 * starting at DataOffset. Each record is a 12-byte block read as three unsigned ints (key1, key2,
 * offset), followed by one column per prompt.
 */
public class GTViewer_Query extends GTV_File
{
    public String Filename; // name on disk
    public String Name; // displayed name
    public boolean DefaultPromptFlag; // true if the default prompt (<default prompt>) is used
    public int CategoryId; // id of the category associated with records returned
    public int FilterId; // id of the filter, set to 0 if an Id list must be read
    public List<GTViewer_Query_Prompt> PromptList = new ArrayList<>(); // List of prompts
    public int QueryType; // type of query
    public int DataOffset; // location in the file where records can be read from
    public double LocateZoom; // the zoom level read from the file
    public int RecordCount; // # of records in the file
    public int RecordSize; // size in bytes of a search record
    public int FileOffset;
    public List<Integer> FilterIdList = new ArrayList<>(); // list of filter IDs associated with this file, if filterID = 0
    public String HighlightMode = "0"; // highlight mode, defaults to 0
    public String QueryDisplayPreset; // preset used to modify output records
    public boolean DynamicCategoryFlag; // true if the category ID written to a record must be retrieved from the record itself
    public int DynamicCategoryAttrPos; // pos of the attr in the promptList that holds the categoryId of the record the attribute occurs in
    public List<Integer> PositionInfoList = new ArrayList<>(); // conversions from prompt index to position in a record
    public String Group; // a holder variable for the group this query belongs to
    public List<String> TestValues = new ArrayList<>(); // the list of attribute values used in the query
    public List<GTViewer_QueryIndex> indexList; // the list of QI objects associated with this query

    public class QueryRecordType
    {
        public int key1;
        public int key2;
        public int offset;
    }

    // working member variables
    public int[] ValueSize = new int[50]; // size of each test string
    public int[] PromptSize = new int[50]; // size of each prompt column in a record
    public int[] PosInfo = new int[GTViewer_Constants.MAX_QUERY_PROMPTS]; // pos where an attribute starts
    public String[] QueryValue = new String[GTViewer_Constants.MAX_QUERY_PROMPTS]; // individual attribute values that are the pieces in the query
    public String[] ResultValue = new String[50];
    public List<String> HeaderInfo = new ArrayList<>(); // the header for each attribute used in the query
    public List<GTViewer_Query_Record> RecordInfo = new ArrayList<>();
    public int CompareFlag = -1;
    public int Status = 0; // status of loading the query file

    /**
     * Status is LoadFromFile's result: 1 when loaded with a supported query type, 0 otherwise. The
     * manager keeps only queries with a non-zero Status. indexList is created after loading, so
     * indexes can only be added once the file is read.
     */
    public GTViewer_Query(String fileName) throws GTI_Exception
    {
        super(fileName);
        Name = "";
        Filename = fileName;
        DefaultPromptFlag = false;
        CategoryId = 0;
        FilterId = 0;
        PromptList = new ArrayList<>();
        QueryType = 0;
        DataOffset = 0;
        LocateZoom = 0;
        RecordCount = 0;
        RecordSize = 0;
        FileOffset = 0;
        FilterIdList = new ArrayList<>();
        HighlightMode = "0";
        QueryDisplayPreset = "";
        PositionInfoList = new ArrayList<>();
        Group = "";
        DynamicCategoryFlag = false;
        DynamicCategoryAttrPos = -1;
        Status = LoadFromFile(fileName);
        indexList = new ArrayList<GTViewer_QueryIndex>();
    }

    /**
     * Every read advances the file position, so the reads must stay in file order. Types 0 to 9
     * and 100 to 199 return 1. Any other type, including 40, returns 0 even though all fields have
     * been loaded.
     */
    public int LoadFromFile(String fileName) throws GTI_Exception
    {
        int pos;
        if (!IsValid)
        {
            return 0;
        }

        // read the basic parts of the structure that are NOT variable
        DataOffset = ReadInt();
        RecordCount = ReadInt();
        QueryType = ReadByte();
        // These three bytes, and the short after FilterId, are unused but must still be consumed
        // to keep the later fields aligned.
        ReadByte();
        ReadByte();
        ReadByte();
        // LocateZoom is stored as an int in the file and widened to double here.
        LocateZoom = ReadInt();
        FilterId = ReadShort();
        ReadShort();
        CategoryId = ReadInt();

        // the first string holds the name plus optionally the highlight mode, separated by a |
        short len = (short) ReadByte();
        // Bytes past len stay 0, so with len below 257 the name ends at the first 0 in the data or
        // at len. The bytes after that 0 and up to len are extra data. For example "Parcels", a 0,
        // then "2|x" with len 11 gives Name "Parcels" and HighlightMode "2".
        byte[] strArray = new byte[257];
        data.get(strArray, 0, len);
        String str;
        try
        {
            str = new String(strArray, 0, 257, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new GTI_Exception(e.getLocalizedMessage());
        }
        pos = str.indexOf((char) 0);
        Name = str.substring(0, pos);

        // get the highlightMode if present
        if (pos < len)
        {
            // Only the first |-separated piece is used. If the 0 is the last counted byte (for
            // example "Parcels" plus a 0 with len 8), the piece is empty and HighlightMode becomes
            // "" instead of "0".
            String[] strArray2 = str.substring(pos + 1, len).split("\\|", -1);
            for (int counter = 0; counter < strArray2.length; counter++)
            {
                if (counter == 0)
                {
                    HighlightMode = strArray2[counter];
                }
            }
        }


        // The "<default prompt>" marker and anything after it are cut from the display name; the
        // marker only sets DefaultPromptFlag.
        pos = Name.indexOf("<default prompt>");
        if (pos != -1)
        {
            Name = Name.substring(0, pos);
            DefaultPromptFlag = true;
        }
        Name = Name.trim();

        // read the prompts
        int promptCount = ReadByte();
        // Column offsets and RecordSize start at 12 to skip the key1/key2/offset block of each
        // record.
        int currentRecordOffset = 12;
        RecordSize = 12;
        for (int i = 0; i < promptCount; i++)
        {
            GTViewer_Query_Prompt prompt = new GTViewer_Query_Prompt();
            // the prompt
            len = (short) ReadByte();
            strArray = new byte[257];
            data.get(strArray, 0, len);
            try
            {
                str = new String(strArray, 0, 257, "ISO-8859-1");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new GTI_Exception(e.getLocalizedMessage());
            }
            pos = str.indexOf((char) 0);
            prompt.PromptText = str.substring(0, pos);
            // A prompt may end with a 0, a comparison char and a 0. For example "Owner", 0, '1', 0
            // with len 8 has byte 5 equal to 0, so the type is '1'. Without this pattern the type
            // is '0' (starts with).
            if (len > 2 && strArray[len - 3] == 0)
            {
                prompt.DefaultComparisonType = (char) strArray[len - 2];
            }
            else
            {
                prompt.DefaultComparisonType = '0';
            }
            // the Heading
            len = (short) ReadByte();
            strArray = new byte[257];
            data.get(strArray, 0, len);
            try
            {
                str = new String(strArray, 0, 257, "ISO-8859-1");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new GTI_Exception(e.getLocalizedMessage());
            }

            pos = str.indexOf((char) 0);
            prompt.PromptHeading = str.substring(0, pos);
            // Only the first prompt's heading carries the display preset after its 0; extra bytes
            // on later headings are ignored.
            if (i == 0)
            {
                QueryDisplayPreset = "";
                if (pos < len)
                {
                    QueryDisplayPreset = str.substring(pos + 1, len);
                }
            }
            //the size
            prompt.PromptSize = ReadShort();
            // RecordSize is 12 plus the sum of all column sizes; sizes 20 and 10 give 42.
            RecordSize += (short) prompt.PromptSize;
            //the type
            prompt.PromptType = (char) ReadByte();

            // These columns stay in the list so that later offsets remain correct, but they are
            // hidden.
            if (prompt.PromptText.compareToIgnoreCase("<none>") == 0 || prompt.PromptText.compareToIgnoreCase("<categoryid>") == 0)
            {
                prompt.PromptDisplayable = false;
            }
            //and add this prompt to the prompt list
            PromptList.add(prompt);
        }

        // The count and the filter ids follow in the file only when FilterId is 0.
        if (FilterId == 0)
        {
            int count = ReadInt();
            for (int counter = 0; counter < count; counter++)
            {
                int id = ReadInt();
                FilterIdList.add(id);
            }
        }

        // Entry i is the byte offset of column i within a record; sizes 20 and 10 give [12, 32].
        for (int i = 0; i < PromptList.size(); i++)
        {
            PositionInfoList.add(currentRecordOffset);
            currentRecordOffset = currentRecordOffset + PromptList.get(i).PromptSize;
        }

        if (QueryType >= 10 && (QueryType < 100 || QueryType >= 200))
        {
            return 0;
        }

        return 1;
    }

    /**
     * Scans records, or the entries of the chosen index, and fills HeaderInfo and RecordInfo with
     * at most MAX_RECORDS matches. Except for type 40, promptValues is changed in place: it is padded with
     * "" or cut to the prompt count, and each value is right-trimmed. The fixed arrays hold at
     * most MAX_QUERY_PROMPTS prompt values. Returns false only when the file is invalid.
     */
    public boolean SearchForRecordsUsingPromptValues(List<String> promptValues) throws GTI_Exception
    {
        // reset the search structures
        HeaderInfo = null;
        RecordInfo = null;
        HeaderInfo = new ArrayList<String>();
        RecordInfo = new ArrayList<GTViewer_Query_Record>();
        // sanity check the input
        if (!IsValid)
        {
            return false;
        }
        // records start at the data offset
        int fileReadStart = DataOffset;
        if (QueryType != 40)
        {
            while (promptValues.size() < PromptList.size())
            {
                promptValues.add("");
            }
            while (promptValues.size() > PromptList.size())
            {
                promptValues.remove(promptValues.size() - 1);
            }
            if (promptValues.size() != PromptList.size())
            {
                return false;
            }
        }

        // maximum of MAX_QUERY_PROMPTS prompts for a query
        char[] compareType = new char[GTViewer_Constants.MAX_QUERY_PROMPTS];
        // PosInfo mirrors PositionInfoList: offsets start after the 12-byte record prefix.
        int posCompareNew = 12;
        // make the testValue array
        TestValues = new ArrayList<String>(promptValues.size());
        for (int counter = 0; counter < promptValues.size(); counter++)
        {
            promptValues.set(counter, GTI_Utilities.TrimRight(promptValues.get(counter)));
            PosInfo[counter] = posCompareNew;
            posCompareNew = posCompareNew + PromptList.get(counter).PromptSize;
            TestValues.add(promptValues.get(counter));
            // ValueSize starts as the trimmed input length and is reduced below by the number of *
            // or ' characters stripped. For example "*ab*" goes from 4 to 2.
            ValueSize[counter] = promptValues.get(counter).length();
        }
        int firstSearchNotBlank = 0;
        int secondSearchNotBlank = 0;
        int categoryFilterNotBlank = 0;
        // Type 4 treats the first two prompts as an unordered pair. With fewer than two values, or
        // both blank, it falls back to type 3, and that change to QueryType stays on this object
        // for later calls.
        if (QueryType == 4 && promptValues.size() < 2)
        {
            QueryType = 3;
        }
        else if (QueryType == 4)
        {
            if (promptValues.get(0).compareTo("") != 0)
            {
                firstSearchNotBlank = 1;
            }
            if (promptValues.get(1).compareTo("") != 0)
            {
                secondSearchNotBlank = 1;
            }
            if (promptValues.size() > 2)
            {
                if (promptValues.get(2).compareTo("") != 0)
                {
                    categoryFilterNotBlank = 1;
                }
            }
            if (firstSearchNotBlank == 0 && secondSearchNotBlank == 0)
            {
                QueryType = 3;
            }
        }

        for (int counter = 0; counter < promptValues.size(); counter++)
        {
            GTViewer_Query_Prompt prompt = PromptList.get(counter);
            HeaderInfo.add(prompt.PromptHeading);
            String val = promptValues.get(counter);
            // "*x*" means contains ('2'). It is checked before the ends-with and starts-with forms
            // so it is not taken for either. "*x" is ends with ('3'), "x*" is starts with ('0'),
            // and "'x'" is exact ('1'). Any other value uses the prompt's default. Query values
            // are lowercased to match the lowercased record text in CompareValue.
            if (val.length() > 1 && val.startsWith("*") && val.endsWith("*"))
            {
                compareType[counter] = '2';
                QueryValue[counter] = GTI_Utilities.Mid(val, 1, val.length() - 2).toLowerCase(Locale.US);
                ValueSize[counter] = ValueSize[counter] - 2;
            }
            else if (GTI_Utilities.Left(val, 1).compareTo("*") == 0)
            {
                compareType[counter] = '3';
                QueryValue[counter] = GTI_Utilities.Mid(val, 1).toLowerCase(Locale.US);
                ValueSize[counter] = ValueSize[counter] - 1;
            }
            else if (GTI_Utilities.Right(val, 1).compareTo("*") == 0)
            {
                compareType[counter] = '0';
                QueryValue[counter] = GTI_Utilities.Left(val, val.length() - 1).toLowerCase(Locale.US);
                ValueSize[counter] = ValueSize[counter] - 1;
            }
            else if (val.length() > 1 && val.startsWith("'") && val.endsWith("'"))
            {
                compareType[counter] = '1';
                QueryValue[counter] = GTI_Utilities.Mid(val, 1, val.length() - 2).toLowerCase(Locale.US);
                ValueSize[counter] = ValueSize[counter] - 2;
            }
            else
            {
                compareType[counter] = '0';
                QueryValue[counter] = val.toLowerCase(Locale.US);
                compareType[counter] = prompt.DefaultComparisonType;
            }
            PromptSize[counter] = prompt.PromptSize;
        }

        // set the DynamicCategoryFlag if necessary
        if (CategoryId == -2)
        {
            // With CategoryId -2, each match takes its category from the "<categoryid>" column
            // through Integer.parseInt, which throws NumberFormatException on non-numeric text.
            // The flag and position stay set for later calls.
            for (int i = 0; i < promptValues.size(); i++)
            {
                if (PromptList.get(i).PromptText.compareToIgnoreCase("<categoryid>") == 0)
                {
                    DynamicCategoryAttrPos = i;
                    break;
                }
            }
            if (DynamicCategoryAttrPos > -1)
            {
                DynamicCategoryFlag = true;
            }
        }

        // If there is an index associated with the query then get it and set it up to search
        GTViewer_QueryIndex qi = GetIndexWithPromptListAndComparisonTypeList(promptValues, compareType);

        // if there is a queryIndex, but the value is not found, then there won't be any matches
        boolean NoMatchesToQuery = qi != null && qi.CurrentSearchPos == -1;
        // If an index was chosen but has no matching entry, the loop is skipped and the result is
        // empty.
        int recordPos;
        boolean passAllAttributes;
        long offsetOfFoundRecord, key1, key2;
        String fileRecordValue;
        int counter = 0;
        // Without an index, records 0 to RecordCount-1 are visited in order. With one, positions
        // come from the index until it runs out. counter still caps the number of visits at
        // RecordCount.
        while (!NoMatchesToQuery && counter < RecordCount)
        {
            if (qi != null)
            {
                recordPos = qi.GetNextRecordPosition();
                if (recordPos == -1)
                {
                    break;
                }
            }
            else
            {
                recordPos = counter;
            }
            counter++;
            // For example RecordSize 42, record 3 and DataOffset 100 give file position 226.
            SetFilePosition(RecordSize * recordPos + fileReadStart);
            key1 = ReadUInt();
            key2 = ReadUInt();
            offsetOfFoundRecord = ReadUInt();
            passAllAttributes = false;
            // The two pair columns are also tested against each other's query value, so a pair
            // matches in either order. A single given value may match either column.
            if (QueryType == 4)
            {
                // read the first 2 values in read order, then put them in their sort order while storing the data
                String fileRecordValue1 = GTI_Utilities.TrimRight(ReadStringAndBlankAfterTerminator(PromptSize[0]));
                String fileRecordValue2 = GTI_Utilities.TrimRight(ReadStringAndBlankAfterTerminator(PromptSize[1]));
                ResultValue[0] = fileRecordValue1;
                ResultValue[1] = fileRecordValue2;
                // if any are not blank then at least one must pass
                if (firstSearchNotBlank == 0 || secondSearchNotBlank == 0)
                {
                    if (firstSearchNotBlank != 0)
                    {
                        if (CompareValue(fileRecordValue1, ValueSize[0], QueryValue[0], compareType[0]) || CompareValue(fileRecordValue2, ValueSize[0], QueryValue[0], compareType[0]))
                        {
                            passAllAttributes = true;
                        }
                    }
                    else
                    {
                        if (secondSearchNotBlank != 0)
                        {
                            if (CompareValue(fileRecordValue1, ValueSize[1], QueryValue[1], compareType[1]) || CompareValue(fileRecordValue2, ValueSize[1], QueryValue[1], compareType[1]))
                            {
                                passAllAttributes = true;
                            }
                        }
                    }
                }
                else
                {
                    // both are not blank so both must pass, but test in both orders
                    if ((CompareValue(fileRecordValue1, ValueSize[0], QueryValue[0], compareType[0]) && CompareValue(fileRecordValue2, ValueSize[1], QueryValue[1], compareType[1])) || (CompareValue(fileRecordValue1, ValueSize[1], QueryValue[1], compareType[1]) && CompareValue(fileRecordValue2, ValueSize[0], QueryValue[0], compareType[0])))
                    {
                        passAllAttributes = true;
                    }
                }
                // the remaining values are read in order and must all pass
                for (int localCounter = 2; localCounter < promptValues.size(); localCounter++)
                {
                    fileRecordValue = GTI_Utilities.TrimRight(ReadString(PromptSize[localCounter], false));
                    ResultValue[localCounter] = fileRecordValue;
                    if (!CompareValue(fileRecordValue, ValueSize[localCounter], QueryValue[localCounter], compareType[localCounter]))
                    {
                        passAllAttributes = false;
                        break;
                    }
                }
            }
            else
            {
                passAllAttributes = true;
                // Type 40 reads no columns and accepts every visited record, leaving its Values
                // empty.
                if (QueryType != 40)
                {
                    // read and test in read order and fail fast where possible
                    for (int localCounter = 0; localCounter < promptValues.size(); localCounter++)
                    {
                        fileRecordValue = GTI_Utilities.TrimRight(ReadStringAndBlankAfterTerminator(PromptSize[localCounter]));
                        ResultValue[localCounter] = fileRecordValue;
                        if (!CompareValue(fileRecordValue, ValueSize[localCounter], QueryValue[localCounter], compareType[localCounter]))
                        {
                            passAllAttributes = false;
                            break;
                        }
                    }
                }
            }
            if (passAllAttributes)
            {
                // add the matching record to the output
                GTViewer_Query_Record record = new GTViewer_Query_Record(promptValues.size());
                if (this.QueryType != 40)
                {
                    // A passing record had every column read, so entries 0 to size-1 of
                    // ResultValue are all current.
                    record.Values.addAll(Arrays.asList(ResultValue).subList(0, promptValues.size()));
                }
                int recordCategoryId = CategoryId;
                if (DynamicCategoryFlag)
                {
                    recordCategoryId = Integer.parseInt(ResultValue[DynamicCategoryAttrPos]);
                }
                // Category, offset and keys are set only for these types; for the others they stay
                // 0.
                if (QueryType == 0 || QueryType == 3 || QueryType == 4 || QueryType == 40)
                {
                    record.CategoryId = recordCategoryId;
                    record.Offset = offsetOfFoundRecord;
                    record.key1 = key1;
                    record.key2 = key2;
                }
                RecordInfo.add(record);
            }
            // The scan stops once MAX_RECORDS matches are collected.
            if (RecordInfo.size() >= GTViewer_Constants.MAX_RECORDS)
            {
                break;
            }
        }
        return true;
    }

    /**
     * An empty query value accepts any record. '0' compares the first valueSize characters
     * ignoring case, and '1' compares the whole value ignoring case. '2' (contains) and '3' (ends
     * with) test the lowercased record text against the already lowercased query. Any other type
     * char rejects the record.
     */
    private boolean CompareValue(String fileRecordValue, int valueSize, String QueryValue, char compareType)
    {
        // only look at the required sized from the record

        if (QueryValue.compareTo("") == 0)
        {
            //a blank attribute means accept all records
            return true;
        }

        if (compareType == '0')
        {
            //compare the val(ValueSize) to queryValue(QueryValue)
            if (GTI_Utilities.Left(fileRecordValue, valueSize).compareToIgnoreCase(QueryValue) == 0)
            {
                //they match
                return true;
            }
        }
        else if (compareType == '2')
        {
            //compare val to queryValue without worrying about case
            if (fileRecordValue.toLowerCase(Locale.US).indexOf(QueryValue) >= 0)
            {
                return true;
            }
        }
        else if (compareType == '1')
        {
            //compare val to queryValue without worrying about case
            if (fileRecordValue.compareToIgnoreCase(QueryValue) == 0)
            {
                return true;
            }
        }
        else if (compareType == '3')
        {
            //compare val to queryValue without worrying about case
            if (fileRecordValue.toLowerCase(Locale.US).endsWith(QueryValue))
            {
                return true;
            }
        }
        return false;
    }

    public void AddIndex(GTViewer_QueryIndex presidingQueryIndex)
    {
        indexList.add(presidingQueryIndex);
    }

    /**
     * Among indexes whose prompt has a non-empty value, picks the one with the longest value and
     * starts its search. Returns null if none qualifies. The search state is kept in the returned
     * index.
     */
    public GTViewer_QueryIndex GetIndexWithPromptListAndComparisonTypeList(List<String> promptList, char[] compareList) throws GTI_Exception
    {
        // Take the view promptlist and comparisonList and find the best index that can be used to search
        // return that index, or null if a suitable index cannot be found
        if (indexList.size() == 0)
        {
            return null;
        }
        GTViewer_QueryIndex index = null;
        int searchValueLength = 0;
        String searchValue = "";
        for (int count = 0; count < indexList.size(); count++)
        {
            GTViewer_QueryIndex toTest = indexList.get(count);
            int promptPos = toTest.PromptPos;
            if (promptPos >= 0 && promptPos < promptList.size())
            {
                // check the comparisonList to see if it is suitable to use
                String currentValue = QueryValue[promptPos];
                // a pair's value may be in either of its two columns, which one index can't find
                if (currentValue.compareTo("") == 0 || (QueryType == 4 && promptPos < 2))
                {
                    continue;
                }
                if (compareList[promptPos] == '0' || compareList[promptPos] == '1')
                {
                    // prefer the index with the longest search value
                    int currentSearchLength = currentValue.length();
                    if (currentSearchLength > searchValueLength)
                    {
                        index = toTest;
                        searchValue = currentValue;
                        searchValueLength = currentSearchLength;
                    }
                }
            }
        }
        // since we have the best index, initialize the search in it
        if (index != null)
        {
            index.InitializeSearchForValueWithQuery(searchValue, this);
        }
        return index;
    }

    /**
     * Columns are walked in order because a column's offset depends on the sizes before it.
     * PromptSize must already be filled, which SearchForRecordsUsingPromptValues does before it
     * starts an index search. Returns null when promptPos is out of range.
     */
    public String GetPromptValueForRowPositionAndPromptPos(int rowPosition, int promptPos) throws GTI_Exception
    {
        // scan the row and return the value of the prompt indexed by the prompt position
        String val = null;
        SetFilePosition(RecordSize * rowPosition + DataOffset + 12);
        for (int rowCounter = 0; rowCounter < PromptList.size(); rowCounter++)
        {
            val = GTI_Utilities.TrimRight(ReadStringAndBlankAfterTerminator(PromptSize[rowCounter]));
            if (rowCounter == promptPos)
            {
                return val;
            }
        }
        return null;
    }
}
