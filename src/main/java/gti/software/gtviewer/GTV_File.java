/*
 * Reads a binary file through one read-only memory mapping of its whole content, and every read
 * advances the mapping's position. OpenFile must succeed before any read, because each read method
 * works on that mapping. CloseFile drops the mapping, and only ReadUInt reopens the file by its
 * stored name when it finds the mapping gone. Multi-byte numbers are taken in the mapping's
 * default big-endian order and then reinterpreted as little-endian, so the file's numbers are
 * little-endian. Strings take one character per byte as ISO-8859-1, and the write methods return
 * false without writing.
 */
package gti.software.gtviewer;

import android.util.Log;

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

public class GTV_File extends GTV_Base_File
{
	public GTV_File()
	{
		super();
		IsValid = false;
	}

	/**
	 * The name is stored before opening because ReadUInt reopens the file from it. A missing file
	 * leaves the object invalid without throwing.
	 */
	public GTV_File(final String strFileName) throws GTI_Exception
	{
		super(strFileName);
		IsValid = false;
		fileSize = 0;
		name = strFileName;
		OpenFile(strFileName);
	}


	@Override
	public boolean WriteByte(final int c) {
		return false;
	}

	public boolean WriteStringWithByteSize(final String s, final byte l) {
		return false;
	}

	@Override
	public boolean WriteShort(final short s) {
		return false;
	}


	@Override
	public boolean WriteInt(final int i) {
		return false;
	}

	@Override
	public boolean WriteLong(final long l) {
		return false;
	}

	@Override
	public boolean WriteFloat(final float f) {
		return false;
	}

	@Override
	public boolean WriteDouble(final double d) {
		return false;
	}

	/**
	 * The capacity of the mapping, which is the file size at the moment it was mapped.
	 */
	@Override
	public long length(){
		return data.capacity();
	}

	@Override
	public boolean OpenFile(final String strFileName)
			throws GTI_Exception
	{
		// Releases a mapping kept from an earlier successful open before the new file is mapped.
		CloseFile();

		final File file = new File(strFileName);

		// A missing file returns false. A file that exists but cannot be opened throws
		// GTI_Exception instead.
		if (file.exists() == false)	{
			IsValid = false;
			return IsValid;
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new GTI_Exception(e.getLocalizedMessage());
		}
		FileChannel fc = null;
		try {
			fc = fis.getChannel();

			try {
				// Maps the whole file from offset 0 to its current size. The mapping stays usable
				// after the channel and stream are closed below, as Java's mapping contract
				// allows.
				data = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			} catch (IOException ioe) {
				// Mapping failed: reopen the file, free memory and retry once
				fc.close();
				fis.close();

				fis =  new FileInputStream(file);
				fc = fis.getChannel();
				Log.e("GTViewer", "filename: " + strFileName);
				Log.e("GTViewer", " channel map gtv file open file " +  ioe.toString() + " " + ioe.getMessage() );
				// Garbage collection and finalization run before the single retry so that
				// unreachable earlier mappings can be released. A second failure reaches the outer
				// catch and becomes a GTI_Exception.
				System.gc();
				System.runFinalization();
				data = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			}

			fc.close();
			fis.close();
		} catch (IOException e) {
			Log.e("GTViewer" , "nested try catch gtv file: " + e.toString()  + " " + e.getMessage());
			IOUtils.closeQuietly(fc);
			IOUtils.closeQuietly(fis);
			throw new GTI_Exception(e.getLocalizedMessage());
		} 

		if (data == null) {
			IsValid = false;
			return IsValid;
		}

		// Check if the file is empty
		fileSize = file.length();
		// fileSize is the bound used by isEndOfFile and ReadStringFromBinaryFileAtPosition. A
		// zero-length file reports false even though a mapping was made.
		if (fileSize == 0) {
			IsValid = false;
			return IsValid;
		}

		data.position(0);
		IsValid = true;

		return IsValid;
	}

	@Override
	public boolean CloseFile() throws GTI_Exception {
		try {
			// Only a valid file is closed. Otherwise false is returned and data is left as it is.
			if (!IsValid) return false;
			data = null;
			IsValid = false;

		} catch (Exception ex) {
			Log.e("GTViewer", "gtg closefile " + ex.getLocalizedMessage() );
			throw new GTI_Exception(ex.getLocalizedMessage());
		} 

		return true;
	}

	@Override
	public boolean SetFilePosition(final int iPosition) {
		// A position equal to the limit is accepted and means end of data. A larger one returns
		// false without moving, and a negative one makes position throw IllegalArgumentException.
		if(data.limit() < iPosition) {
			return false;
		} else {
			data.position(iPosition);
			return true;
		}
	}

	@Override
	public long GetFilePosition() {
		return data.position();
	}

	@Override
	public boolean isEndOfFile(){
		// Compares with the size recorded at open, not with the mapping's limit.
		return data.position() >= fileSize;
	}

	@Override
	public void Seek(final int iOffset) {
		// Relative move; a result below 0 or above the limit throws IllegalArgumentException.
		data.position(data.position() + iOffset);
	}

	@Override
	public int ReadByte() {
		// Masks to 0..255, so byte 0xFF gives 255 here but -1 from ReadJavaByte.
		return data.get() & 0xFF;
	}

	public byte ReadJavaByte() {
		return data.get();
	}

	@Override
	public short ReadShort() {
		// This should be way heavy but for now that's how it is...
		final ByteBuffer b = ByteBuffer.allocate(2);
		// Example: file bytes 0x01 0x02 are read big-endian as 0x0102 and stored into b as 01 02.
		// Reading b little-endian then gives 0x0201. The other numeric readers use the same
		// pattern.
		b.putShort(data.getShort());
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.position(0);
		return b.getShort();
	}

	@Override
	public int ReadUShort() {
		// This should be way heavy but for now that's how it is...
		final ByteBuffer b = ByteBuffer.allocate(2);
		b.putShort(data.getShort());
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.position(0);
		// Masking gives 0..65535, so bytes FF FF give -1 as a short but 65535 here.
		return b.getShort() & 0xFFFF;
	}

	@Override
	public int ReadInt() {
		// This should be way heavy but for now that's how it is...
		final ByteBuffer b = ByteBuffer.allocate(4);
		b.putInt(data.getInt());
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.position(0);
		return b.getInt();
	}

	@Override
	public long ReadUInt() {

		// Stays -1 if the read fails and the file cannot be reopened, and the method then returns
		// 4294967295.
		int temp = -1;

		try {
			final ByteBuffer b = ByteBuffer.allocate(4);
			b.putInt(data.getInt());
			b.order(ByteOrder.LITTLE_ENDIAN);
			b.position(0);
			temp =  b.getInt();
		} catch (NullPointerException e) {
			// The mapping was released: reopen the file and retry
			if (data == null) {
				try {
					// OpenFile resets the position to 0, so the retried read takes the first four
					// bytes of the file.
					if (OpenFile(name)) {
						temp = (int) ReadUInt();
					}
				} catch (GTI_Exception e1) {
					Log.e("GTViewer", "GTI_Exception: " + e1.toString());
				}
			}
		}

		// Widens the 32-bit pattern to an unsigned long in 0..4294967295; for example, bytes FF FF
		// FF FF give 4294967295 rather than -1.
		return UnsignedInts.toLong(temp );

	}

	@Override
	public double ReadDouble() {
		// This should be way heavy but for now that's how it is...
		final ByteBuffer b = ByteBuffer.allocate(8);
		b.putDouble(data.getDouble());
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.position(0);
		return b.getDouble();
	}

	@Override
	public float ReadFloat() {
		// This should be way heavy but for now that's how it is...
		final ByteBuffer b = ByteBuffer.allocate(4);
		b.putFloat(data.getFloat());
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.position(0);
		return b.getFloat();
	}

	@Override
	public String ReadStringWithIntSize()
			throws GTI_Exception {
		// First read the string size
		int nStrSize = ReadInt();
		// Now read the string
		byte [] cb1 = new byte[nStrSize + 1];
		// The length is a signed little-endian int. If fewer bytes remain than the length, get
		// throws BufferUnderflowException.
		data.get(cb1, 0, nStrSize);
		cb1[nStrSize] = '\0';

		try {
			// The extra terminator slot is left out of the result, which covers exactly nStrSize
			// bytes.
			return new String(cb1, 0, nStrSize, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new GTI_Exception(e.getLocalizedMessage());
		}
	}

	/**
	 * Reads an unsigned 32-bit length and casts it to int, so lengths above 2147483647 turn
	 * negative. It then reads that many bytes through ReadString.
	 */
	public String ReadStringWithUIntSize() throws GTI_Exception {
		// First read the string size
		final int nStrSize = (int) ReadUInt();
		// Now read the string

		return ReadString( nStrSize, false);
	}

	@Override
	public String ReadStringWithByteSize()
			throws GTI_Exception {
		// First read the string size
		int nStrSize = data.get() & 0xFF;
		// Now read the string
		byte [] cb1 = new byte[nStrSize + 1];
		// The length comes from one unsigned byte, so these strings hold 0..255 characters; for
		// example, length byte 0x05 reads the next five bytes.
		data.get(cb1, 0, nStrSize);
		cb1[nStrSize] = '\0';

		try {
			return new String(cb1, 0, nStrSize, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new GTI_Exception(e.getLocalizedMessage());
		}
	}

	/**
	 * Always consumes nMaxSize bytes but returns only those before the first zero byte. For
	 * example, nMaxSize 8 over bytes 'A' 'B' 0 plus five more returns "AB" and advances the
	 * position by 8. With no zero byte, all nMaxSize bytes are returned.
	 */
	public String ReadStringAndBlankAfterTerminator(final int nMaxSize)
			throws GTI_Exception {
		int nReadCount = nMaxSize;

		byte[] cb1 = new byte[nMaxSize + 1];
		data.get(cb1, 0, nMaxSize);
		cb1[nMaxSize] = '\0';

		for (int i = 0; i < nMaxSize; i++) {
			if (cb1[i] == '\0') {
				nReadCount = i;
				break;
			}
		}
		String sTempRemovingBlank;
		try {
			sTempRemovingBlank = new String(cb1, 0, nReadCount, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new GTI_Exception(e.getLocalizedMessage());
		}

		return sTempRemovingBlank.substring(0, nReadCount);
	}

	/**
	 * Returns all nMaxSize bytes as characters, zero bytes included, and advances the position by
	 * nMaxSize.
	 */
	@Override
	public String ReadString(final int nMaxSize, final boolean trimTheString)
			throws GTI_Exception {
		// Now read the string
		byte[] cb1 = new byte[nMaxSize + 1];
		data.get(cb1, 0, nMaxSize);
		cb1[nMaxSize] = '\0';

		try {
			return new String(cb1, 0, nMaxSize, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new GTI_Exception(e.getLocalizedMessage());
		}
	}

	@Override
	public char[] ReadCharArrayWithSize(final int nMaxSize) {
		char cb[] = new char[nMaxSize];
		byte[] cb1 = new byte[nMaxSize + 1];
		data.get(cb1, 0, nMaxSize);
		cb1[nMaxSize] = '\0';

		for (int i = 0; i < nMaxSize; i++) {
			// Each byte is widened to a char in 0..255, which matches ISO-8859-1 decoding.
			cb[i] = (char) (cb1[i] & 0xFF);
		}
		return cb;

	}

	@Override
	public boolean ReadCharArrayWithSize(final int nMaxSize,
			final char[] oReturnValue) {
		return false;
	}

	@Override
	public int GetFirstPosition(final char cChar, final char[] cArray,
			final int iSize) {
		return 0;
	}

	@Override
	public String ReadStringFromBinaryFileAtPosition(final long lStartPosition) {
		return null;
	}

	@Override
	public byte[] get(byte[] oReturnValue) {
		// Fills the whole array from the current position and advances it. Too few remaining bytes
		// throw BufferUnderflowException.
		data.get(oReturnValue);
		return oReturnValue;
	}

	@Override
	public byte[] get(byte[] dst, int offset, int length) {
		data.get(dst, offset, length);
		return dst;
	}

	/**
	 * Reads one text line from lStartPosition and returns null at or past the end of file. The CR
	 * or LF that ends the line is consumed but not returned, and only the first byte of a CR LF
	 * pair is consumed. For example, bytes "AB\r\nC" read from 0 give "AB" with the position at 3,
	 * and a call from 3 then returns an empty string.
	 */
	@Override
	public String ReadStringFromBinaryFileAtPosition(final int lStartPosition) {

		SetFilePosition(lStartPosition);

		StringBuffer RetStr = new StringBuffer(256);
		final char[] c = new char[2];
		final long fileSize = this.fileSize;
		if (GetFilePosition() >= fileSize) {
			return null;
		}
		// Read up to the end of the line
		do {
			c[0] = (char) ReadByte();
			if ((c[0] == '\r') || (c[0] == '\n')) {
				break;
			}
			RetStr.append(c[0]);
			// Stops at end of file even without a terminator, so the last line need not end in CR
			// or LF.
			if ((GetFilePosition() >= fileSize)) {
				break;
			}
		} while (true);

		return RetStr.toString();

	}



	@Override
	public String GetStringFromCharArray(final char[] cCharArray, final int iStartPosition, final int iEndPosition)
	{
		return null;
	}

}
