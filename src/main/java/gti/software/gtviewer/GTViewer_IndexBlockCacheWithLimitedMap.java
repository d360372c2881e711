package gti.software.gtviewer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each access stamps the item with an increasing age. A flush keeps only items touched within the
 * last CacheLimit/3 accesses.
 */
public class GTViewer_IndexBlockCacheWithLimitedMap extends GTViewer_IndexBlockCache
{
	public Map<Long, GTViewer_IndexCacheItem> CacheMap;
	public int CacheLimit;
	public int CurrentAge;
	public int HitCount;
	public int FlushCount;
	public int MissCount;
	
	public GTViewer_IndexBlockCacheWithLimitedMap(int CacheLimit)
	{
		this.CacheLimit = CacheLimit;
		
		CacheMap = null;
		CacheMap = new HashMap<Long, GTViewer_IndexCacheItem>();

		CurrentAge = 0;
		HitCount = 0;
		MissCount = 0;
		FlushCount = 0;
	}
	
	public void FlushCache()
	{
		int FlushAgeCount = CacheLimit / 3;
		int FlushAge = CurrentAge - FlushAgeCount;
		
		// Removal goes through the iterator so the key set can be changed during the loop.
		Iterator<Long> MyIterator = CacheMap.keySet().iterator();
		
		while(MyIterator.hasNext())
		{
			long key = MyIterator.next();
			GTViewer_IndexCacheItem item = CacheMap.get(key);
			
			// With limit 300 and CurrentAge 600, items with Age below 500 are evicted.
			if(item.Age < FlushAge)
			{
				MyIterator.remove();
			}
		}
		
		FlushCount++;
	}
	
	@Override
	public GTViewer_IndexBlock GetIndexBlock(GTV_File GTNFile, long Id)
	{
		GTViewer_IndexCacheItem ici = CacheMap.get(Id);
		
		if(ici != null)
		{
			HitCount++;
			ici.Age = CurrentAge++;
			return ici.Block;
		}
		else
		{
			// not found in cache, so read it
			GTViewer_IndexBlock Block = ReadBlock(GTNFile, (int)Id);
			
			// create a cache item
			ici = new GTViewer_IndexCacheItem(Block, CurrentAge++);
							
			CacheMap.put(Id, ici);
			
			MissCount++;
			
			// The check runs only on a miss, but hits also advance CurrentAge. A multiple reached
			// by a hit triggers no flush, so the map size is checked too to keep it within CacheLimit.
			if((CurrentAge % CacheLimit) == 0 || CacheMap.size() >= CacheLimit)
			{
				FlushCache();
			}
			
			return Block;
		}
	}
}
