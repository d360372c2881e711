/*
 * Opens a file of fixed 16-byte records of four unsigned ints each, and binary-searches it for a
 * record whose third and fourth ints match a key pair. The records must be sorted by that pair.
 */
package gti.software.gtviewer;

public class GTViewer_Ref_File extends GTV_File
{

	public String Filename = "";
	private int RecordCount = 0;
	private int RecordSize = 0;
	private int BasePosition = 0;

	public GTViewer_Ref_File(String Filename) throws GTI_Exception
	{
		super(Filename);
		IsValid = false;
		OpenFile(Filename);
	}

	public boolean OpenFile(String Filename) throws GTI_Exception
	{
		if (IsValid)
			CloseFile();
		this.Filename = Filename;
		IsValid = super.OpenFile(Filename);
		if (IsValid)
		{
			BasePosition = 0;
			RecordSize = (4 * 4);
			// Trailing bytes shorter than one record are ignored by the integer division.
			RecordCount = (int) (length() / RecordSize);

		}
		return IsValid;
	}

	public boolean CloseFile() throws GTI_Exception
	{
		IsValid = false;
		Filename = "";
		return super.CloseFile();
	}

	/**
	 * records holds how many records remain between IdxLow and IdxHigh, and the probe is their
	 * middle: with 5 records starting at 0 it tests index 2, and with 4 it tests index 1. When one
	 * record remains it is read directly and the loop ends. Returns the matched pair, or null if
	 * no record matches.
	 */
	public Long[] ResolveReferenceWithKeys(long key1, long key2)
	{
		int IdxLow = 0;
		int IdxHigh = (RecordCount - 1);
		int records = RecordCount;

		while (IdxLow <= IdxHigh)
		{
			long iTested = records / 2;
			if (iTested != 0)
			{
				if ((records & 1) != 0)
					iTested += IdxLow;
				else
					iTested += IdxLow - 1;

				SetFilePosition(BasePosition + (int) iTested * RecordSize);
				// The first two ints of each record are skipped, and only the last two are
				// compared.
				ReadUInt();
				ReadUInt();
				long k = ReadUInt();
				long d = ReadUInt();
				int comp = CompareRec(key1, key2, k, d);
				if (comp == 0)
				{
					Long[] ret = new Long[2];
					ret[0] = k;
					ret[1] = d;
					return ret;
				}
				else if (comp < 0)
				{
					IdxHigh = (int) (iTested - 1);
					if ((records & 1) != 0)
						records = records / 2;
					else
						records = records / 2 - 1;
				}
				else
				{
					IdxLow = (int) (iTested + 1);
					records = records / 2;
				}
			}
			else
			{
				if (records != 0)
				{
					SetFilePosition(BasePosition + IdxLow * RecordSize);
					ReadUInt();
					ReadUInt();
					long k = ReadUInt();
					long d = ReadUInt();
					int comp = CompareRec(key1, key2, k, d);
					if (comp == 0)
					{
						Long[] ret = new Long[2];
						ret[0] = k;
						ret[1] = d;
						return ret;
					}
				}
				break;
			}
		}
		return null;
	}

	public int CompareRec(long k1, long k2, long a2, long a3)
	{
		if (k1 < a2)
		{
			return -1;
		}
		else if (k1 > a2)
		{
			return 1;
		}
		else if (k2 < a3)
		{
			return -1;
		}
		else if (k2 > a3)
		{
			return 1;
		}
		return 0;
	}
}
