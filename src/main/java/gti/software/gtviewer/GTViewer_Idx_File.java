/*
 * Reads a file of fixed 24-byte records and looks them up by a binary search that assumes the
 * records are sorted by Key1 and then Key2. Each record holds a type byte, two keys, a table id,
 * an offset and flags at fixed places, with padding bytes between them. GetRecordsWithKeys finds
 * one matching record, then scans outward in both directions to collect every adjacent record with
 * the same keys.
 */
package gti.software.gtviewer;

import java.util.ArrayList;
import java.util.List;

public class GTViewer_Idx_File extends GTV_Unmapped_File 
{
	public String Filename = "";
	public int RecordCount = 0;
	public int RecordSize = 0;
	public int BasePosition = 0;
	
	public GTViewer_Idx_File(String Filename) throws GTI_Exception
	{
		super(Filename);
		IsValid = false;
		OpenFile(Filename);
	}

	@Override
	public boolean OpenFile(String Filename) throws GTI_Exception
	{
		if(IsValid)
			CloseFile();
		
		// save the filename
		this.Filename = Filename;
		
		// now open the file up
		IsValid = super.OpenFile(Filename);
		
		if(IsValid)
		{
			BasePosition = 0;
			RecordSize = 24;
			// A trailing partial record is dropped by the integer division; for example, a
			// 100-byte file gives 4 records.
			RecordCount = (int)(length() / RecordSize);			
		}
		
		return IsValid;
	}

	@Override
	public boolean CloseFile() throws GTI_Exception
	{
		IsValid = false;
		Filename = "";
		
		return super.CloseFile();
	}
	
	public GTViewer_Idx_Record GetRecordAtPosition(int RecordPos) 
	{
		GTViewer_Idx_Record Retval = new GTViewer_Idx_Record();
		
		// Records are addressed by index, so record 3 starts at byte 72.
		int BufferPos = BasePosition + (RecordSize * RecordPos);
				
        SetFilePosition(BufferPos);
        // Layout: type at byte 0, Key1 at 4, Key2 at 8, table id at 12, offset at 16 and flags at
        // 20, which fills 22 of the 24 bytes.
        Retval.RecordType = (short)ReadByte();
        Seek(3); // 3 skip bytes
        Retval.Key1 = ReadUInt();
        Retval.Key2 = ReadUInt();
        Retval.TableId = ReadUShort();
        Seek(2); // 2 more skip bytes
        Retval.Offset = ReadUInt();
        Retval.Flags = ReadUShort();
        Retval.RecordPosition = RecordPos;
        
        return Retval;
	}
	
	public int GetRecordPositionWithKeys(long Key1, long Key2) 
	{
        // Count tracks how many records lie between First and Last; each pass probes the middle
        // one and keeps the half on the key's side.
        int First = 0;
        int Count = RecordCount;
        int Last = Count - 1;

        while (First <= Last)
        {
            int Middle = Count / 2;
            
            // Middle is 0 only when one record remains, or none; that single record is compared
            // directly.
            if(Middle == 0)
            {
            	// check first item
            	
            	if(Count == 0)
            		break;
            	
            	GTViewer_Idx_Record MyRec = GetRecordAtPosition(First);
            	int Compare = CompareRec(Key1, Key2, MyRec.Key1, MyRec.Key2);
                
                if(Compare == 0)
                    return First;
                
                break;
                
            }
            
            // For an odd count the probe sits exactly in the middle, so First 0 and Count 5 probe
            // record 2; for an even count it takes the lower middle, so Count 4 probes record 1.
            int Odd = Count & 1;

            if (Odd != 0)
                Middle += First;
            else
                Middle = First + Middle - 1;
            
        	GTViewer_Idx_Record MyRec = GetRecordAtPosition(Middle);
            int Compare = CompareRec(Key1, Key2, MyRec.Key1, MyRec.Key2);
            
            if(Compare == 0)
                return Middle;
            
            // Count shrinks to the size of the kept half; with Count 4 and probe 1, the lower half
            // has 1 record and the upper half has 2.
            if(Compare < 0)
            {
                Last = Middle - 1;
                Count = Odd != 0 ? Count / 2 : (Count / 2) - 1;
            }
            else
            {
                First = Middle + 1;
                Count /= 2;
            }
        }

        // -1 means no record matches both keys.
        return -1;
	}
	
	public List<GTViewer_Idx_Record> GetRecordsWithKeys(long Key1, long Key2)
	{
		List<GTViewer_Idx_Record> MyList = new ArrayList<GTViewer_Idx_Record>();
		int checkRecordPosition = GetRecordPositionWithKeys(Key1, Key2);
		
		if(checkRecordPosition == -1)
			return MyList;
		
		int checkPositionStart = checkRecordPosition;
		
		// Walks down from the match and adds equal records until a different key or the start of
		// the file, so the list begins with the lower matches in descending order.
		while(checkRecordPosition > 0)
		{
			checkRecordPosition--;
			GTViewer_Idx_Record ir = GetRecordAtPosition(checkRecordPosition);
			
			if(ir.Key1 == Key1 && ir.Key2 == Key2)
			{
				MyList.add(ir);
			}
			else
			{
				break;
			}
			
			if(checkRecordPosition == 0)
				break;
		}
		
		// at this point we should have checked all the lower values 

		if(checkRecordPosition < RecordCount)
		{
			// The upward scan restarts at the found record itself, so that record is added exactly
			// once, followed by the higher matches.
			checkRecordPosition = checkPositionStart;
			
			while(checkRecordPosition < RecordCount)
			{
				GTViewer_Idx_Record ir = GetRecordAtPosition(checkRecordPosition);
				
				if(ir.Key1 == Key1 && ir.Key2 == Key2)
				{
					MyList.add(ir);
				}
				else
				{
					break;
				}
				
				checkRecordPosition++;
			}
		}
		
		return MyList;
	}
		
	/**
	 * Orders by Key1 first and uses Key2 only to break ties, the same order the search relies on.
	 */
	public int CompareRec(long Key1, long Key2, long Key1b, long Key2b) 
	{
		if(Key1 < Key1b) 
			return -1;
        
        if(Key1 > Key1b) 
            return 1;
        
        if(Key2 < Key2b) 
            return -1;
        
        if(Key2 > Key2b) 
            return 1;
        
        return 0;
	}

}
