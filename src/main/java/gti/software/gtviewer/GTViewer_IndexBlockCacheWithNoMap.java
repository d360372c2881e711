/*
 * Keeps no blocks, so every request reads the block from the file again, with the long id
 * converted to an int position.
 */
package gti.software.gtviewer;

public class GTViewer_IndexBlockCacheWithNoMap extends GTViewer_IndexBlockCache
{
	public GTViewer_IndexBlock GetIndexBlock(GTV_File GTNFile, int Position)
	{
		return ReadBlock(GTNFile, Position);
	}

	@Override
	public GTViewer_IndexBlock GetIndexBlock(GTV_File GTNFile, long Position)
	{
		return GetIndexBlock(GTNFile, (int)Position);
	}
}
