/*
 * Keeps every block it reads in a map keyed by file position, so each block is parsed once and
 * kept for the life of the cache.
 */
package gti.software.gtviewer;

import java.util.HashMap;
import java.util.Map;

public class GTViewer_IndexBlockCacheWithUnlimitedMap extends GTViewer_IndexBlockCache
{
	public Map<Integer, GTViewer_IndexBlock> CacheMap;
	
	public GTViewer_IndexBlockCacheWithUnlimitedMap()
	{
		CacheMap = new HashMap<Integer, GTViewer_IndexBlock>();
	}
	
	public GTViewer_IndexBlock GetIndexBlock(GTV_File GTNFile, int Position)
	{
		GTViewer_IndexBlock Block = CacheMap.get(Position);
		
		if(Block != null)
		{
			return Block;
		}
		else
		{
			Block = ReadBlock(GTNFile, Position);
			
			// Nothing is ever evicted, so memory grows with the number of distinct blocks visited.
			CacheMap.put(Position, Block);
			
			return Block;
		}
	}

	@Override
	public GTViewer_IndexBlock GetIndexBlock(GTV_File GTNFile, long Position)
	{
		return GetIndexBlock(GTNFile, (int)Position);
	}
}
