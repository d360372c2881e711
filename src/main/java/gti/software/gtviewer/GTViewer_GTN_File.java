/*
 * Opens a GTN index file and reads its block manager header: a version tag, then up to five lists
 * of block sizes with head, free, count and root positions. The root position of the first list
 * becomes RootId, the starting block for spatial queries. Index blocks are fetched through a block
 * cache whose kind and size are chosen by the cache mode. GetLeafsInRange walks the block tree
 * from the root, descends only into children whose ranges overlap the query, and collects the ids
 * of leaf blocks.
 */
package gti.software.gtviewer;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GTViewer_GTN_File extends GTV_File 
{
	public int FileStartPosition;
	public boolean InternalFileFlag;
	public long ListCount;
	public long[] BlockSize = new long[5];
	public long[] BlockHeadPos = new long[5];
	public long[] FreeHeadPos = new long[5];
	public long[] BlockCountPos = new long[5];
	public long[] RootNodePos = new long[5];
	public String Version;
	public long Flags;
	public long RootId;
	public GTViewer_IndexBlockCache BlockCache;
	public int CacheMode;
	
	public GTViewer_GTN_File(String Filename, int CacheMode) throws GTI_Exception
	{
		super(Filename);
		Initialize();
		IsValid = OpenFileForRead(Filename, CacheMode);

	}
		
	public GTViewer_GTN_File(String Filename) throws GTI_Exception
	{
		super(Filename);
		
		try
		{
			Initialize();
			// The default cache mode 2 builds a limited cache of 300 blocks.
			IsValid = OpenFileForRead(Filename, 2);
		}
		catch(Exception ex)
		{	
			Log.e("GTViewer","gtn exception " + ex.toString() + " " + ex.getMessage() + " " + ex.getCause());
			throw new GTI_Exception("GTN_File constructor: " + ex.getLocalizedMessage());
		}

	}

	public void Initialize()
	{
		FileStartPosition = 0;
		InternalFileFlag = false;
		ListCount = 0;
		
		for(int Lp = 0; Lp < 5; Lp++)
		{
			BlockSize[Lp] = 0;
			BlockHeadPos[Lp] = 0;
			FreeHeadPos[Lp] = 0;
			BlockCountPos[Lp] = 0;
			RootNodePos[Lp] = 0;
		}
		
		Version = null;
		Flags = 0;
		RootId = 0;

	}
	
	/**
	 * The header is read before the cache is built. A header that fails to read marks the file invalid.
	 */
	public void InitializeCache(int CacheMode) throws GTI_Exception
	{
		this.CacheMode = CacheMode;
		
		if(!ReadFileHeader())
			IsValid = false;
		
		// Mode 0 rereads every block, mode 1 keeps all blocks, and modes 2, 3 and 4 keep limited
		// caches of 300, 500 and 1000 blocks; any other mode falls back to 300.
		if(CacheMode == 0)
		{
			BlockCache = new GTViewer_IndexBlockCacheWithNoMap();
		}
		else if(CacheMode == 1)
		{
			BlockCache = new GTViewer_IndexBlockCacheWithUnlimitedMap();
		}
		else if(CacheMode == 2)
		{
			BlockCache = new GTViewer_IndexBlockCacheWithLimitedMap(300);
		}
		else if(CacheMode == 3)
		{
			BlockCache = new GTViewer_IndexBlockCacheWithLimitedMap(500);
		}
		else if(CacheMode == 4)
		{
			BlockCache = new GTViewer_IndexBlockCacheWithLimitedMap(1000);
		}
		else
		{
			BlockCache = new GTViewer_IndexBlockCacheWithLimitedMap(300);
		}
		
		// Only the first list's root is used as the tree root; the caches shown read a block at
		// the file position given by its id.
		RootId = RootNodePos[0];
	}
	
	public boolean OpenFileForRead(String Filename, int CacheMode) throws GTI_Exception
	{
		try
		{
			// Any previously open file is closed before reopening.
			CloseFile();
			OpenFile(Filename);
			
			if(IsValid)
			{
				InitializeCache(CacheMode);
			}
	
			return IsValid;
		} catch (Exception e) {
			Log.e("GTViewer","gtn openfileforread " + e.getLocalizedMessage());

			throw new GTI_Exception(e.getLocalizedMessage());
		}
	}
	
	public boolean ReadFileHeader() throws GTI_Exception
	{			
		SetFilePosition(FileStartPosition);
		
		// The version is a 10-character string that must match exactly, or the header is rejected.
		Version = ReadString(10,false);
		
		if(!Version.equals("BlkMgr 1.0"))
			return false;

		Flags = ReadUInt();
		ListCount = ReadUInt();

		// ListCount must fit the five-entry arrays, so a larger count rejects the header before
		// any array is indexed.
		if(ListCount < 0 || ListCount > BlockSize.length)
			return false;

		for(int i=0; i<ListCount; i++)
		{
			BlockSize[i] = ReadUInt();
		}

		// All block sizes come first, then four positions for each list, grouped by list.
		for(int i=0; i<ListCount; i++)
		{
			BlockHeadPos[i] = ReadUInt();
			FreeHeadPos[i] = ReadUInt();
			BlockCountPos[i] = ReadUInt();
			RootNodePos[i] = ReadUInt();
		}

		return true;
	}
	
	public List<Long> GetLeafsInRange(LongRange Range)
	{
		List<Long> LeafNodeList = null;
		LeafNodeList = new ArrayList<Long>();
		
		// Returns null if the root block cannot be fetched; otherwise the list holds the leaf ids
		// found, possibly none.
		if(GetLeafsInRange1(RootId, Range, LeafNodeList))
			return LeafNodeList;
		
		return null;
	}
	
	public boolean GetLeafsInRange1(long BlockId, LongRange Range, List<Long> LeafIndexList)
	{
		GTViewer_IndexBlock IndexBlock;
		
		IndexBlock = BlockCache.GetIndexBlock(this, BlockId);
		
		if(IndexBlock == null)
		{
			return false;
		}
		
		// Block type 0 marks a leaf, whose own id is collected; any other block is an interior
		// node whose items point to child blocks.
		if(IndexBlock.BlockType == 0)
		{
			LeafIndexList.add(BlockId);
		}
		else
		{
		    for(int i=0; i<IndexBlock.ItemList.size(); i++)
		    {
		    	GTViewer_SpatialIndexItem item = IndexBlock.ItemList.get(i);
		    	
			    // Children are visited only when their stored range overlaps the query, so a query
			    // over a small area skips whole subtrees.
			    if(Range.Overlapping(item.ItemRng))
			    	GetLeafsInRange1(item.ItemId, Range, LeafIndexList);
		    }
		}
		
		return true;
	}
		
	public GTViewer_IndexBlock GetIndexBlock(long NodeId)
	{
		return BlockCache.GetIndexBlock(this, NodeId);
	}
}
