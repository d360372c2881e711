/*
 * Memory-maps a whole file read-only and decodes little-endian numbers and ISO-8859-1 strings from
 * it. All Read methods share one cursor, the mapped buffer's position, and each read advances it
 * by the bytes consumed, so callers must read fields in exactly the file's order. OpenFile must
 * succeed before any read, because data is null until then and after CloseFile. Write methods at
 * this level all report failure.
 */
package gti.software.gtviewer;

import com.google.common.primitives.UnsignedInts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.apache.commons.io.IOUtils;

public abstract class GTV_Base_File 
{
    /**
     * Mapped file contents; its position is the single read cursor.
     */
    ByteBuffer data;
    /**
     * Set from File.length on a successful open and used by the end-of-file tests, while length()
     * reports the mapped buffer's capacity.
     */
    long fileSize;    
    /**
     * True only between a successful OpenFile and the next CloseFile.
     */
    boolean IsValid = false;
    String name;
    
    public GTV_Base_File()
    {
    	fileSize = 0;
    	IsValid = false;
    	name = "";
    }
    
    public GTV_Base_File(String filename) throws GTI_Exception
    {
    	fileSize = 0;
    	IsValid = false;
    	name = filename;
        // A missing file leaves IsValid false without throwing; only I/O failures raise
        // GTI_Exception.
        this.OpenFile(filename);        
    }
    
    public long length()
    {
    	return data.capacity();
    }
    
    public boolean OpenFile(String filePath) throws GTI_Exception
    {
    	// Dropping any previous mapping first keeps a reused object from mixing two files.
    	this.CloseFile();
    	File f = new File(filePath);
    	if(!f.exists())
    	{
    		IsValid = false;
    		return false;
    	}
    	
		FileInputStream in;
		try
		{
			in = new FileInputStream(f);
		}
		catch (FileNotFoundException e)
		{
			throw new GTI_Exception(e.getLocalizedMessage());
		}
		
		FileChannel inChannel;
		try
		{			
			inChannel = in.getChannel();
			
			try
			{
				// Maps the entire file; a mapping stays valid after its channel and stream are
				// closed, so later reads need only data.
				data = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size());
				inChannel.close();
				in.close();
			}
			catch(IOException ee)
			{
				// Hack - Try GC and try again
				System.gc();
				// Only one retry is made; if mapping fails again the IOException falls to the
				// outer catch, which closes the stream and rethrows it as GTI_Exception.
				System.runFinalization();
				data = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size());
			}
			inChannel.close();
			in.close();
		} 
		catch (IOException e)
		{
			// closeQuietly swallows any error from closing so the original failure is what gets
			// reported.
			IOUtils.closeQuietly(in);
			throw new GTI_Exception(e.getLocalizedMessage());
		}
		
		if(data == null)
		{
			IsValid = false;
			return false;
		}
		
		// Rewinding to 0 puts the cursor at the first byte of the file.
		fileSize = f.length();		
		data.position(0);
		
		IsValid = true;
		return true;
    }
    
    public boolean CloseFile() throws GTI_Exception
    {
    	// Returns false when nothing is open. Otherwise it drops the buffer reference; the mapped
    	// memory is freed only when the buffer is garbage collected.
    	if(!IsValid) return false;
    	
    	data = null;
    	
		IsValid = false;
		return true;
    }
    
    public boolean SetFilePosition(int position)
    {
    	// Absolute move; a position beyond the buffer's limit or below zero throws
    	// IllegalArgumentException, otherwise the result is true.
    	data.position(position);
    	return true;
    }
    
    public long GetFilePosition()
    {
    	return data.position();
    }
    
    public boolean isEndOfFile()
    {    	
    	// Reaching or passing fileSize counts as end of file.
    	return (data.position()>=fileSize)?true:false;
    }

    public void Seek(int position)
    {
    	// Relative move: from position 100, Seek(-4) lands on 96.
    	data.position(data.position()+position);
    }
    
    public int ReadByte()
    {    	
    	// Make sure result is always positive by long-hand code
    	byte b = data.get();
    	// Adding 256 and taking the remainder maps signed bytes to 0..255: -1 gives 255 and 5
    	// gives 261 % 256 = 5.
    	int result = (int)b;
    	result+=256;
    	result = result%256;
    	
    	return result;    	
    }

    public boolean ReadCharArrayWithSize(int size, char[] chars)
    {
		return false;
    }
    
    public String ReadStringFromBinaryFileAtPosition(long position) {
		return null;
	}
    
    public short ReadShort()
    {    
    	ByteBuffer b = ByteBuffer.allocate(2);
    	// The mapped buffer reads big-endian, so the two bytes are copied unchanged into a scratch
    	// buffer and re-read little-endian; bytes 01 00 read as 256 first and come out as 1.
    	b.putShort(data.getShort());
    	b.order(ByteOrder.LITTLE_ENDIAN);
    	b.position(0);
    	return b.getShort();    
    }
    
    public int ReadUShort()
    {    
    	ByteBuffer b = ByteBuffer.allocate(2);
    	b.putShort(data.getShort());
    	b.order(ByteOrder.LITTLE_ENDIAN);
    	b.position(0);
    	// Masking with 0xFFFF drops the sign, so bytes FF FF give 65535 instead of -1.
    	return (int)b.getShort()&0xFFFF;    	
    }
    
    public long ReadUInt()
    {
    	ByteBuffer b = ByteBuffer.allocate(4);
    	b.putInt(data.getInt());
    	b.order(ByteOrder.LITTLE_ENDIAN);
    	b.position(0);    	
    	// UnsignedInts.toLong widens without sign, so bytes FF FF FF FF give 4294967295 instead of
    	// -1.
    	long ret = UnsignedInts.toLong(b.getInt());
    	
    	return ret;
    }
    
    public int ReadInt()
    {
    	ByteBuffer b = ByteBuffer.allocate(4);
    	b.putInt(data.getInt());
    	b.order(ByteOrder.LITTLE_ENDIAN);
    	b.position(0);    
    	int ret = b.getInt();
    	
    	return ret;
    }
    
    public double ReadDouble()
    {
    	ByteBuffer bf = ByteBuffer.allocate(8);
    	// Same byte swap as ReadShort, over eight bytes.
    	bf.putDouble(data.getDouble());
    	bf.order(ByteOrder.LITTLE_ENDIAN);
    	bf.position(0);
    	
    	return bf.getDouble();    	
    }
    
    public float ReadFloat()
    {
    	ByteBuffer bf = ByteBuffer.allocate(4);
    	bf.putFloat(data.getFloat());
    	bf.order(ByteOrder.LITTLE_ENDIAN);
    	bf.position(0);
    	
    	return bf.getFloat();    	
    }
    
    public String ReadStringWithIntSize() throws GTI_Exception
    {
    	// The length prefix is a signed little-endian int; if fewer than size bytes remain, the
    	// get throws BufferUnderflowException.
    	int size = ReadInt();
    	byte[] bytes = new byte[size+1];
    	data.get(bytes, 0, size);
    	bytes[size] = 0;
    	
    	try
		{
			// ISO-8859-1 maps each byte to exactly one char in 0..255.
			return new String(bytes, 0, size, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new GTI_Exception(e.getLocalizedMessage());
		}	
    }
    
    public String ReadStringWithByteSize() throws GTI_Exception
    {    	
    	// The one-byte prefix limits these strings to 0..255 bytes.
    	int size = ReadByte();
    	byte[] bytes = new byte[size+1];
    	data.get(bytes, 0, size);
    	bytes[size] = 0;
    	
    	try
		{
			return new String(bytes, 0, size, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new GTI_Exception(e.getLocalizedMessage());
		}	
    }
    
    public String ReadStringAfterBlankTerminator(int length) throws GTI_Exception
    {
    	byte[] bytes = new byte[length+1];
    	data.get(bytes, 0, length);
    	bytes[length] = 0;
    	
    	int len;    	
    	// Finds the first zero byte, e.g. length 6 over 'A','B',0,'x','y','z' returns "AB" while
    	// the cursor still advances 6 bytes.
    	for(len = 0; len < length && bytes[len] != 0; len++) {}
    	
    	try
		{
			return new String(bytes, 0, length, "ISO-8859-1").substring(0, len);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new GTI_Exception(e.getLocalizedMessage());
		}	
    }
    
    public String ReadString(int length, boolean Encrypted) throws GTI_Exception
    {   
    	byte[] bytes = new byte[length+1];
    	data.get(bytes, 0, length);
    	bytes[length] = 0;
    	
		if(Encrypted)
		{				
    		// Encrypted, so we 
    		// A) make it a character array
    		// B) Do decryption
    		// C) Convert back to a string
    		char[] raw_bytes = new char [length];
    		for(int i = 0; i< raw_bytes.length; i++)
    			raw_bytes[i] = (char)bytes[i];
    		
    		// Each returned char is narrowed back to its low 8 bits before decoding.
    		char[] parsed_bytes = GTI_Common.DecryptStringFromCharArray(raw_bytes, length); 
    		bytes = new byte[length]; 
			for(int i = 0; i < parsed_bytes.length; i++)
				bytes[i] = (byte)parsed_bytes[i];
    	}
    	
    	
    	try
		{
			return new String(bytes, 0, length, "ISO-8859-1").substring(0, length);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new GTI_Exception(e.getLocalizedMessage());
		}	
    }
    
    public char[] ReadCharArrayWithSize(int size)
    {    	
    	byte[] bytes = new byte[size+1];
    	data.get(bytes, 0, size);
    	bytes[size] = 0;
    	
    	char[] ret = new char[size];
    	// Masking with 0xff keeps bytes 0x80-0xFF as chars 128-255.
    	for(int i=0; i<ret.length; i++)
    		ret[i] = (char)(bytes[i] & 0xff);
    	
    	return ret;
    }
    
    public byte[] get(byte[] bytes)
    {
    	// Fills the whole array from the cursor; the three-argument form writes b bytes starting
    	// at index a of the array.
    	data.get(bytes);
    	return bytes;
    }
    
    public byte[] get(byte[] bytes, int a, int b)
    {
    	data.get(bytes, a, b);
    	return bytes;
    }

    public String ReadStringFromBinaryFileAtPosition(int position) throws GTI_Exception {
    	
    	SetFilePosition(position);
    	StringBuffer s = new StringBuffer(256);
    	char[] temp = new char[2];
    	long length = this.fileSize;
    	
    	// Returns null if the requested position is already at or past the end.
    	if (this.GetFilePosition() >= length)  //let's ensure haven't come to the end of file
    	{
    		return null;
    	}

    	// Reads up to the first CR or LF, which is consumed but not returned; on "AB\r\nC" from 0
    	// it returns "AB" and leaves the cursor on the LF, so a read starting there returns "".
    	do
    	{
    		temp[0] = (char)ReadByte();

    		if(temp[0] != '\r' && temp[0] != '\n')
    		{
    			s.append(temp[0]);
    		}

    	}while(temp[0] != '\r' && temp[0] != '\n' &&  this.GetFilePosition() < length);

    	return s.toString();    
    }

	public int GetFirstPosition(char c, char[] p, int position) {
		return 0;
	}

	public String GetStringFromCharArray(char[] p, int i, int j) {
		return null;
	}

	/**
	 * Each write returns false at this level, so an element's WriteElementToFile stops at its type
	 * byte unless a subclass overrides these.
	 */
	public boolean WriteByte(int b) throws java.io.IOException    	{ return false;    }
    public boolean WriteShort(short s) throws java.io.IOException   { return false;    }
    public boolean WriteUShort(int i) throws java.io.IOException    { return false;    }
    public boolean WriteUInt(long ui) throws java.io.IOException    { return false;    }
    public boolean WriteInt(int i) throws java.io.IOException       { return false;    }
    public boolean WriteLong(long l)                                { return false;    }
    public boolean WriteFloat(float f) throws java.io.IOException   { return false;    }
    public boolean WriteDouble(double d) throws java.io.IOException { return false;    }
    public boolean WriteStringWithIntSize(String s) throws java.io.IOException      { return false;      }
    public boolean WriteStringWithByteSize(String s) throws java.io.IOException     { return false;      }
    public boolean WriteString(String s, int decryptionkey) throws java.io.IOException      { return false;   }

}
