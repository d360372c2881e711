package gti.software.gtviewer;

/**
 * An index file: a header followed by 4-byte record positions ordered by one prompt's value.
 * Comparisons read that value from the query's records, so a query must be set through
 * InitializeSearchForValueWithQuery first.
 */
public class GTViewer_QueryIndex extends GTV_File
{
    public int Status = 0; // used to report the status of the load
    public String QueryName = ""; // the name of the query that uses this index
    public String PromptName = ""; // the prompt used to create this index
    public String Filename = "";

    private GTViewer_Query Query = null; // the Query that uses this index
    private long DataOffset = 0; // the location of the start of the index values, this structure will be read from the file
    private long RecordCount = 0; // the number of records in the index
    private int QueryType = -1; // the type of the query
    private String CurrentSearchValue = "";
    private int CurrentSearchValueLength = 0;
    public int PromptPos = -1; // the prompt pos that holds the attribute value that can be used to perfectly narrow to that value
    public int CurrentSearchPos = -1; // the position where the search starts

    public GTViewer_QueryIndex(String fileToLoad) throws GTI_Exception
    {
        Filename = fileToLoad;
        Status = LoadFromFile(fileToLoad);
    }

    /**
     * Returns 0 when the file is missing or cannot be opened. The string list after PromptPos is
     * skipped, and the position after it becomes DataOffset.
     */
    public int LoadFromFile(String filename) throws GTI_Exception
    {
        if (!GTI_Utilities.FileExists(filename))
        {
            return 0;
        }
        int count;
        if (!super.OpenFile(filename))
        {
            return 0;
        }

        //read values from the file into the index
        RecordCount = ReadUInt();
        QueryType = ReadInt();
        QueryName = ReadStringWithUIntSize();
        PromptName = ReadStringWithUIntSize();
        PromptPos = ReadInt();
        long stringCount = ReadUInt();
        for (count = 0; count < stringCount; count++)
        {
            ReadStringWithUIntSize();
        }
        // calculate the data offset
        DataOffset = GetFilePosition();
        return 1;
    }

    private int GetRecordPosForIndexPos(long indexPos)
    {
        // Entry i sits at DataOffset + 4*i; entry 5 is at DataOffset + 20.
        SetFilePosition((int) (DataOffset + (4 * indexPos)));
        int recordPos = (int) ReadUInt();
        return recordPos;
    }

    /**
     * Returns true with CurrentSearchPos set to the first entry whose value starts with val.
     * Otherwise CurrentSearchPos is -1.
     */
    public boolean InitializeSearchForValueWithQuery(String val, GTViewer_Query query) throws GTI_Exception
    {
        Query = query;
        // set the target values
        CurrentSearchValue = val;
        CurrentSearchValueLength = val.length();
        // search for val
        long item = BTreeSearch();
        // if val was first found, check for any additional matches
        CurrentSearchPos = FindFirstMatchFrom((int) item);
        return (CurrentSearchPos != -1);
    }

    private String GetQueryRecordPromptValueForPos(int recordPos) throws GTI_Exception
    {
        // scan the row and return the value of the prompt indexed by the prompt position
        String val = Query.GetPromptValueForRowPositionAndPromptPos(recordPos,PromptPos);
        return val;
    }

    private int CompareRecordValue(String val)
    {
        // Prefix match ignoring case: a search for "Main" matches "MAIN ST".
        String s = GTI_Utilities.Left(val, CurrentSearchValueLength);
        return CurrentSearchValue.compareToIgnoreCase(s);
    }

    /**
     * Binary search that returns any matching entry, not necessarily the first, or -1 when none
     * matches.
     */
    private long BTreeSearch() throws GTI_Exception
    {
        long n = RecordCount; // number of entries left to search
        long m = n - 1;
        long l = 0;
        long i = 0;

        while (l <= m)
        {
            long half = n / 2;

            if (half == 0)   //0 or 1 entries left
            {
                if (n != 0 && CompareRecordValue(GetQueryRecordPromptValueForPos(GetRecordPosForIndexPos(l))) == 0)
                {
                    return l;
                }
                break;
            }

            boolean IsOddNumber = ((n & 1) == 1);  //odd or even for middle number
            if (IsOddNumber)  //odd
            {
                i = l + half;
            }
            else            //even
            {
                i = l + half - 1;    //lower middle
            }

            int Comparison = CompareRecordValue(GetQueryRecordPromptValueForPos(GetRecordPosForIndexPos(i)));

            if (Comparison == 0)
            {
                return i;
            }
            else if (Comparison < 0)
            {
                m = i - 1;
                if (!IsOddNumber)
                {
                    half = half - 1;
                }
            }
            else
            {
                l = i + 1;
            }
            n = half;
        }
        return -1;
    }

    /**
     * Walks backward from a found entry while earlier entries still match, to reach the start of
     * the matching run.
     */
    private int FindFirstMatchFrom(int foundPos) throws GTI_Exception
    {
        boolean matched;
        int nextPos, recordPos;
        if (foundPos != -1)
        {
            nextPos = foundPos - 1;
        }
        else
        {
            return -1;
        }
        if (nextPos < 0)
        {
            // the value was found at the first entry
            return 0;
        }
        while (nextPos >= 0)
        {
            if (nextPos == 0 && CompareRecordValue(GetQueryRecordPromptValueForPos(GetRecordPosForIndexPos(0))) <= 0)
            {
                return 0;
            }
            matched = CompareRecordValue(GetQueryRecordPromptValueForPos(GetRecordPosForIndexPos(nextPos))) <= 0;
            if (!matched)
            {
                //get the position of the last match
                recordPos = Math.toIntExact(nextPos + 1);
                if (recordPos < RecordCount)
                {
                    return recordPos;
                }
                else
                {
                    return -1;
                }
            }
            nextPos--;
        }
        return -1;
    }

    /**
     * Returns the record position of the current entry and moves to the next one, or returns -1
     * past the last entry. It does not stop when values stop matching; the query's column tests
     * filter those out.
     */
    public int GetNextRecordPosition()
    {
        int searchIndexPos = CurrentSearchPos;
        if (searchIndexPos >= RecordCount)
        {
            return -1;
        }
        int recordPos = Math.toIntExact(GetRecordPosForIndexPos(searchIndexPos));
        CurrentSearchPos++;
        return recordPos;
    }
}
