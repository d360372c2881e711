/*
 * Wraps a RandomAccessFile to read and write a binary format. The numeric readers, and the
 * unsigned, float and double writers, swap byte order so those values are little-endian on disk.
 * One of OpenFile, OpenFileForReadAndWrite or OpenFileForWrite must succeed before any read or
 * write, and each closes the previous handle first. The fields file, IsValid and fileSize are
 * shared state: IsValid gates CloseFile, and fileSize is cached when a file is opened and used for
 * end-of-file tests. The positioning and numeric read methods log an IOException and return a
 * fallback value, while the open methods and the byte-size and terminator string readers throw
 * GTI_Exception. Strings are decoded and encoded as ISO-8859-1, one char per byte.
 */
package gti.software.gtviewer;

import android.util.Log;

import com.google.common.primitives.UnsignedInts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class GTV_Unmapped_File extends GTV_Base_File
{
	/**
	 * Length captured when a file is opened (0 after OpenFileForWrite); isEndOfFile and
	 * ReadStringFromBinaryFileAtPosition compare against it, and writes do not update it.
	 */
	long fileSize = 0;
	/**
	 * True only between a successful open and CloseFile; CloseFile does nothing while it is false.
	 */
	boolean IsValid = false;
	String Filename = null;
	RandomAccessFile file = null;

	/**
	 * A missing file leaves IsValid false without throwing; an I/O error while opening throws
	 * GTI_Exception.
	 */
	public GTV_Unmapped_File(String Filename) throws GTI_Exception
	{
		super(Filename);
		IsValid = false;
		fileSize = 0;

		this.Filename = Filename;
		OpenFile(Filename);
	}	

	/**
	 * Asks the open handle for its current length, so unlike fileSize it reflects writes; returns
	 * -1 after logging an I/O error.
	 */
	public long length()
	{
		long len = -1;
		try
		{
			len = file.length();
		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
		}
		return len;
	}

	/**
	 * Closes any previous handle, then opens read-only at position 0. Returns false when the path
	 * does not exist; other I/O failures throw GTI_Exception.
	 */
	public boolean OpenFile(String Filename) throws GTI_Exception
	{
		boolean Result = true;

		CloseFile();

		File aFile = new File(Filename);
		if (!aFile.exists())
		{
			IsValid = false;
			return false;
		}

		try
		{
			file = new RandomAccessFile(aFile, "r");
			if (file == null)
			{
				IsValid = false;
				return false;
			}
			fileSize = file.length();
			file.seek(0);
			IsValid = true;
		} catch (IOException e)
		{
			throw new GTI_Exception(e.getLocalizedMessage());
		}

		return Result;
	}

	/**
	 * Errors from close are swallowed; the handle is dropped and IsValid cleared either way.
	 */
	public boolean CloseFile() throws GTI_Exception
	{
		if (!IsValid)
			return false;

		boolean Result = true;

		try
		{
			file.close();
		} catch (IOException e)
		{
		}
		file = null;

		IsValid = false;
		return Result;
	}

	/**
	 * Absolute seek; the int parameter limits reachable offsets to 2^31-1 bytes. Returns false
	 * after logging if the seek fails.
	 */
	public boolean SetFilePosition(int Position)
	{
		boolean Result = true;
		try
		{
			file.seek(Position);
		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
			Result = false;
		}
		return Result;
	}

	/**
	 * A return of -1 signals a logged I/O error.
	 */
	public long GetFilePosition()
	{
		long Position = -1;
		try
		{
			Position = file.getFilePointer();
		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
		}
		return Position;

	}
	/**
	 * Compares against the cached fileSize, not the live length; returns false if the position
	 * cannot be read.
	 */
	public boolean isEndOfFile()
	{
		boolean result = false;
		try
		{
			long filepos = file.getFilePointer();
			result = (filepos >= fileSize);


		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
		}
		return result;
	}

	/**
	 * Moves relative to the current position, so negative offsets move backward.
	 */
	public void Seek(int PosOffset)
	{
		try
		{
			file.seek(file.getFilePointer()+PosOffset);
		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
		}
	}

	/**
	 * Returns the byte as 0-255, or -1 after a logged failure, so callers can tell the two apart.
	 */
	public int ReadByte()
	{
		byte aByte = 0;
		try
		{
			aByte = file.readByte();
		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
			return -1;
		}
		return 0xff & aByte;
	}

	/**
	 * Reads two bytes and reinterprets them little-endian: readShort assembles them big-endian,
	 * the buffer stores them in that order, and rereading with LITTLE_ENDIAN swaps them. Example:
	 * bytes 01 02 give 0x0102 from readShort and 0x0201 = 513 returned. On a failed read the
	 * zero-filled buffer yields 0.
	 */
	public short ReadShort()
	{
		ByteBuffer myByteBuffer = ByteBuffer.allocate(2);
		short aShort = 0;
		try
		{
			aShort = file.readShort();
			myByteBuffer.putShort(aShort);
			// The order must change after putShort and before getShort; set earlier, the bytes
			// would be written and read in the same order and not swap.
			myByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			myByteBuffer.position(0); // move buffer position back to 0 to read again
		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
		}
		aShort = myByteBuffer.getShort();
		return aShort;

	}

	public int ReadUShort()
	{
		ByteBuffer myByteBuffer = ByteBuffer.allocate(2);
		short aShort = 0;
		try
		{
			aShort = file.readShort();
			myByteBuffer.putShort(aShort);
			myByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			myByteBuffer.position(0); // move buffer position back to 0 to read again
		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
		}
		// Masking with 0xffff widens the result to 0-65535, so bytes FF FF give 65535 rather than
		// -1.
		return 0xffff & myByteBuffer.getShort();

	}

	/**
	 * Applies the same byte swap as ReadShort to four bytes, so 01 00 00 00 returns 1; returns 0
	 * if the read fails.
	 */
	public int ReadInt()
	{
		ByteBuffer myByteBuffer = ByteBuffer.allocate(4);
		int anInt = 0;

		try
		{
			anInt = file.readInt();
			myByteBuffer.putInt(anInt);
			myByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			myByteBuffer.position(0); // move buffer position back to 0 to read
		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
		}

		anInt = myByteBuffer.getInt();

		return anInt;
	}

	/**
	 * UnsignedInts.toLong maps the swapped int into 0..4294967295, so bytes FF FF FF FF give
	 * 4294967295 instead of -1.
	 */
	public long ReadUInt()
	{
		long aLong = 0;
		ByteBuffer myByteBuffer = ByteBuffer.allocate(4);
		int anInt = 0;

		try
		{
			anInt = file.readInt();
			myByteBuffer.putInt(anInt);
			myByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			myByteBuffer.position(0); // move buffer position back to 0 to read
		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
		}

		anInt = myByteBuffer.getInt();
		aLong = UnsignedInts.toLong(anInt);

		return aLong;
	}

	/**
	 * Reads eight bytes as a little-endian IEEE double using the same put-then-reread swap;
	 * returns 0.0 on failure.
	 */
	public double ReadDouble()
	{
		ByteBuffer myByteBuffer = ByteBuffer.allocate(8);
		double aDouble = 0;

		try
		{
			aDouble = file.readDouble();
			myByteBuffer.putDouble(aDouble);
			myByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			myByteBuffer.position(0); // move buffer position back to 0 to read
		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
		}

		aDouble = myByteBuffer.getDouble();

		return aDouble;
	}

	/**
	 * Reads a four-byte little-endian float, swapped the same way; returns 0.0 on failure.
	 */
	public float ReadFloat()
	{
		ByteBuffer myByteBuffer = ByteBuffer.allocate(4);
		float aFloat = 0;
		try
		{
			aFloat = file.readFloat();
			myByteBuffer.putFloat(aFloat);
			myByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			myByteBuffer.position(0); // move buffer position back to 0 to read

		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
		}

		aFloat = myByteBuffer.getFloat();

		return aFloat;

	}

	/**
	 * Reads a little-endian unsigned 32-bit length, then that many bytes. A length larger than the
	 * bytes left is clamped to what remains: length 100 with 10 bytes left reads 10.
	 */
	public String ReadStringWithIntSize()
	{
		String str = null;

		long size = ReadUInt();				// length of string
		long remaining = length() - GetFilePosition();
		if (size > remaining)
			size = Math.max(remaining, 0);
		int i32 = (int) size;
		str = ReadString(i32, false);

		return str;
	}

	/**
	 * Reads a one-byte length (0-255 after masking), then that many bytes. If fewer bytes remain,
	 * the unread tail of the buffer stays zero and becomes NUL characters; I/O errors throw
	 * GTI_Exception.
	 */
	public String ReadStringWithByteSize() throws GTI_Exception
	{
		int nLen;
		byte aByte[];
		String aString;

		//read length for how long string is
		try
		{
			nLen = file.readByte() & 0xff;
			aByte = new byte[nLen+1];
			file.read(aByte, 0, nLen);
			aByte[nLen] = '\0';
			try
			{
				aString = new String(aByte, 0, nLen, "ISO-8859-1");
			}catch (UnsupportedEncodingException e)
			{
				throw new GTI_Exception(e.getLocalizedMessage());
			}
		} catch (IOException e)
		{
			throw new GTI_Exception(e.getLocalizedMessage());
		} 
		return aString;
	}
	
	/**
	 * Always consumes unPackedSize bytes but keeps only those before the first NUL: for 'A' 'B' 0
	 * 'C' with size 4 it returns "AB" and the position moves 4.
	 */
	public String ReadStringAndBlankAfterTerminator(int unPackedSize) throws GTI_Exception
	{
		byte aByte[] = new byte[unPackedSize+1];
		String aString;

		try
		{
			file.read(aByte, 0, unPackedSize);
			aByte[unPackedSize] = '\0';		// terminate string 
			// unPackedSize is reused as the cut point; with no NUL it stays the full size.
			for(int i=0;i< unPackedSize; i++)
			{
				if(aByte[i]=='\0')
				{
					unPackedSize = i;
					break;
				}
			}
			
			
			try
			{
				aString = new String(aByte, 0, unPackedSize, "ISO-8859-1");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new GTI_Exception(e.getLocalizedMessage());
			}
			aString = aString.substring(0,unPackedSize);
		} catch (IOException e)
		{
			throw new GTI_Exception(e.getLocalizedMessage());
		} 
		return aString;
	}
	
	
	/**
	 * Reads sLength bytes and maps each to one char; returns "" after a logged I/O error. A
	 * negative sLength makes the array allocation throw.
	 */
	public String ReadString(int sLength, boolean decrypt)
	{
		String aString = null;
		byte aByte[] = new byte[sLength];		// zero indexed!!!!

		try
		{
			file.read(aByte);
			if(decrypt)
				GTI_Common.DecryptStringFromCharArray(aByte.toString().toCharArray(), sLength);
			aString = new String(aByte, 0, sLength, "ISO-8859-1");
		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
			return "";
		}
		return aString;
	}

	/**
	 * Copies each byte, masked to 0-255, into a char, so byte -23 becomes char 233; returns null
	 * on I/O failure.
	 */
	public char[] ReadCharArrayWithSize(int length)
	{
		byte aByte[];
		char charStore[] = null;
		try
		{
			aByte = new byte[length + 1];
			file.read(aByte, 0, length);
			aByte[length] = '\0';
			charStore = new char[length];
			for (int i = 0; i < length; i++)
			{
				char temp;
				temp = (char) (aByte[i] & 0xff);
				charStore[i] = temp;
			}

		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
			return null;
		}
		return charStore;
	}

	/**
	 * Fills Dest from the current position and returns it, or null on I/O error; the number of
	 * bytes actually read is not reported.
	 */
	public byte[] get(byte[] Dest)
	{
		try
		{
			file.read(Dest);
		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
			return null;
		}
		return Dest;
	}

	public byte[] get(byte[] Dest, int Offset, int Length)
	{
		try
		{
			file.read(Dest, Offset, Length);
		} catch (IOException e)
		{
			Log.e("GTViewer", "Exception: " + e.toString());
			return null;
		}
		return Dest;
	}

	/**
	 * Reads bytes from filepos up to, but excluding, the first CR or LF or the cached end of file;
	 * returns null when filepos is at or beyond fileSize. The terminator is consumed, so "ab\r\n"
	 * yields "ab" with the position left on the LF.
	 */
	public String ReadStringFromBinaryFileAtPosition(int filepos) throws GTI_Exception
	{
		List<Byte> TempCharArray = new ArrayList<Byte>();
		char tempchar[] = new char[2];

		SetFilePosition(filepos);
		long _fileSize = fileSize;
		if(GetFilePosition() >= _fileSize)
		{
			return null;
		}
		do
		{
			tempchar[0] = (char)ReadByte();
			if((tempchar[0] == '\r') || (tempchar[0] == '\n'))
				break;
			TempCharArray.add((byte)tempchar[0]);
		} while (GetFilePosition() < _fileSize);

		byte[] temparray = new byte[TempCharArray.size()];
		for (int i = 0; i < TempCharArray.size(); i++)
		{
			temparray[i] = TempCharArray.get(i);		
		}
		String aString = null;
		try
		{
			aString = new String(temparray, 0, TempCharArray.size(), "ISO-8859-1");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new GTI_Exception(e.getLocalizedMessage());
		}
		return aString;
	}

	/**
	 * Opens read-write, creating the file if absent. An open failure is logged rather than thrown.
	 */
	public boolean OpenFileForReadAndWrite(String Filename) throws GTI_Exception
	{
		boolean Result = true;

		CloseFile();
		File aFile = new File(Filename);

		try
		{
			file = new RandomAccessFile(aFile, "rw");
		} catch (FileNotFoundException e1)
		{
			Log.e("GTViewer", "RandomAccessFile open exception: " + e1.toString());
		}

		if (file == null)
		{
			IsValid = false;
			return false;
		}
		try
		{
			fileSize = file.length();
			// Seeking to the end makes later writes append; a length failure is logged and the
			// file is still marked valid.
			file.seek(fileSize);
		} catch (IOException e)
		{
			Log.e("GTViewer", "RandomAccessFile get length exception: " + e.toString());

		}

		IsValid = true;
		return Result;
	}
	/**
	 * Deletes any existing file and creates an empty one, which is why fileSize is reset to 0.
	 */
	public boolean OpenFileForWrite(String Filename) throws GTI_Exception
	{
		boolean Result = true;

		CloseFile();
		fileSize = 0;
		File aFile = new File(Filename);
		if(aFile.exists())
			aFile.delete();
		
		try
		{
			file = new RandomAccessFile(aFile, "rw");
		} catch (FileNotFoundException e1)
		{
			Log.e("GTViewer", "RandomAccessFile open exception: " + e1.toString());
		}

		if (file == null)
		{
			IsValid = false;
			return false;
		}

		IsValid = true;
		return Result;
	}

	public boolean WriteByte(int something) throws IOException
	{
		boolean result = true;

		
		// Only the low 8 bits are written.
		file.writeByte((byte)something);
		return result;
	}

	

	/**
	 * Writes big-endian, as RandomAccessFile does, without the byte swap used by WriteUInt.
	 */
	public boolean WriteInt(int anInt) throws IOException
	{
		boolean result = true;

		
		file.writeInt(anInt);
		return result;
	}
	/**
	 * Keeps the low 32 bits and byte-reverses them so the value lands little-endian, matching
	 * ReadUInt: 1 is written as 01 00 00 00.
	 */
	public boolean WriteUInt(long anUInt) throws IOException
	{
		boolean result = true;

		int anInt = (int)anUInt; 
		file.writeInt(Integer.reverseBytes(anInt));
		return result;
	}
	/**
	 * Writes big-endian with no swap, as WriteInt does.
	 */
	public boolean WriteShort(short aShort) throws IOException
	{
		boolean result = true;
		
		file.writeShort(aShort);
		return result;
	}

	/**
	 * Writes the low 16 bits byte-reversed to little-endian, matching ReadUShort: 513 is written
	 * as 01 02.
	 */
	public boolean WriteUShort(int anUShort) throws IOException
	{
		boolean result = true;
		int s = anUShort;
		
		file.writeShort(Short.reverseBytes((short)s));
		return result;
	}
	
	public boolean WriteDouble(double aDouble) throws IOException
	{
		boolean result = true;
		// reverse the byte order so the double is written little-endian
		long a = Double.doubleToRawLongBits(aDouble);
		// Each step moves one byte to its mirror slot: bits 56-63 go to 0-7, bits 48-55 to 8-15,
		// and so on.
		long r = (a >> 56) & 0xFF;
		r |= ((a >> 48) & 0xFF) << 8;
		r |= ((a >> 40) & 0xFF) << 16;
		r |= ((a >> 32) & 0xFF) << 24;
		r |= ((a >> 24) & 0xFF) << 32;
		r |= ((a >> 16) & 0xFF) << 40;
		r |= ((a >> 8) & 0xFF) << 48;
		r |= ((a >> 0) & 0xFF) << 56;
		file.writeLong(r);
		return result;
	}
	
	/**
	 * The prefix is the ISO-8859-1 byte count written little-endian, matching
	 * ReadStringWithIntSize.
	 */
	public boolean WriteStringWithIntSize(String aString) throws IOException
	{
		boolean result = true;
		WriteUInt((long)aString.getBytes("ISO-8859-1").length);
		file.write(aString.getBytes("ISO-8859-1"));

		return result;
	}
	/**
	 * The length is the char count written as one byte, and ReadStringWithByteSize masks it to
	 * 0-255, so strings must stay within 255 chars to read back with it.
	 */
	public boolean WriteStringWithByteSize(String aString) throws IOException
	{
		boolean result = true;
		
		int nLen = aString.length();
		file.writeByte(nLen);
		file.write(aString.getBytes("ISO-8859-1"));
		return result;
	}
	public boolean WriteFloat(float aFloat) throws IOException
	{
		boolean result = true;

		// reverse the byte order so the float is written little-endian
		int i = Float.floatToRawIntBits (aFloat);
		file.writeInt(((i >> 0 & 0xff) << 24 | 
				 (i >> 8 & 0xff) << 16 | 
				 (i >> 16 & 0xff) << 8 | 
				 (i >> 24 & 0xff) << 0));
		return result;
	}

	/**
	 * Writes the first length bytes of the ISO-8859-1 encoding; a length larger than that byte
	 * count makes the write throw IndexOutOfBoundsException.
	 */
	public boolean WriteString(String aString, int length) throws IOException
	{
		boolean result = true;

		file.write(aString.getBytes("ISO-8859-1"), 0, length);

		return result;

	}
	/**
	 * Cuts or extends the file to length bytes; fileSize is not updated.
	 */
	public boolean TruncateFile(int length) throws IOException
	{
		boolean result = true;

		file.setLength(length);

		return result;

	}
}
