/*
 * Pairs a cached index block with the age stamp that the limited cache compares when it flushes
 * old entries.
 */
package gti.software.gtviewer;

public class GTViewer_IndexCacheItem 
{
	public GTViewer_IndexBlock Block = null;
	public int Age = 0;
	
	public GTViewer_IndexCacheItem(GTViewer_IndexBlock Block, int Age)
	{
		this.Block = Block;
		this.Age = Age;
	}
}
