package gti.software.gtviewer;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads a RandomAccessFile through a buffer, so readLine does not hit the file once per byte as
 * RandomAccessFile.readLine (which is final) does. readLine keeps that method's rules: each byte
 * is one ISO-8859-1 char, "\n", "\r" and "\r\n" end a line and are dropped, and null means the end
 * of the file was reached before any byte. getFilePointer is the position of the next byte not
 * yet returned, so after readLine it is the start of the next line.
 */
public class OptimizedRandomAccessFile implements Closeable
{
	private final RandomAccessFile file;
	private final byte[] buffer = new byte[8192];
	private long bufferStart = 0; // file position of buffer[0]
	private int bufferPos = 0;
	private int bufferEnd = 0;

	public OptimizedRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		file = new RandomAccessFile(name, mode);
	}

	private boolean fillBuffer() throws IOException
	{
		bufferStart = file.getFilePointer();
		bufferPos = 0;
		bufferEnd = Math.max(file.read(buffer, 0, buffer.length), 0);
		return bufferEnd > 0;
	}

	public String readLine() throws IOException
	{
		StringBuilder line = null;
		while (bufferPos < bufferEnd || fillBuffer())
		{
			int start = bufferPos;
			while (bufferPos < bufferEnd)
			{
				byte b = buffer[bufferPos];
				if (b == '\n' || b == '\r')
				{
					String part = new String(buffer, start, bufferPos - start, StandardCharsets.ISO_8859_1);
					bufferPos++;
					if (b == '\r' && (bufferPos < bufferEnd || fillBuffer()) && buffer[bufferPos] == '\n')
						bufferPos++;
					return line == null ? part : line.append(part).toString();
				}
				bufferPos++;
			}
			if (line == null)
				line = new StringBuilder();
			line.append(new String(buffer, start, bufferEnd - start, StandardCharsets.ISO_8859_1));
		}
		return line == null ? null : line.toString();
	}

	public long getFilePointer()
	{
		return bufferStart + bufferPos;
	}

	public long length() throws IOException
	{
		return file.length();
	}

	@Override
	public void close() throws IOException
	{
		file.close();
	}
}
