/*
 * Base for the index block caches. ReadBlock parses one block at a file position. GetIndexBlock is
 * overridden by the subclasses and returns null here.
 */
package gti.software.gtviewer;

import java.util.ArrayList;

public class GTViewer_IndexBlockCache 
{

	public GTViewer_IndexBlock ReadBlock(GTV_File GTNFile, int Position)
	{
		GTViewer_IndexBlock Retval;
		
        GTNFile.SetFilePosition(Position);
        Retval = new GTViewer_IndexBlock();
        // Block layout: a type byte and three padding bytes, four unsigned range bounds, a count
        // byte and three padding bytes, the parent and own ids, then the items.
        Retval.BlockType = (short)GTNFile.ReadByte();
        GTNFile.Seek(3);
        Retval.BlockRng = new LongRange();
        Retval.BlockRng.XLow = GTNFile.ReadUInt();
        Retval.BlockRng.YLow = GTNFile.ReadUInt();
        Retval.BlockRng.XHigh = GTNFile.ReadUInt();
        Retval.BlockRng.YHigh = GTNFile.ReadUInt();
        Retval.BlockRng.Initialized = true;
        Retval.BlockCount = (short)GTNFile.ReadByte();
        GTNFile.Seek(3);
        Retval.ParentId = GTNFile.ReadUInt();
        Retval.Id = GTNFile.ReadUInt();
        Retval.ItemList = new ArrayList<GTViewer_SpatialIndexItem>();

        // Each item is five unsigned values, four range bounds and the id of the child block;
        // BlockCount items follow the block header.
        for(int Lp = 0; Lp < Retval.BlockCount; Lp++)
        {
        	GTViewer_SpatialIndexItem NewItem = new GTViewer_SpatialIndexItem();
        	
            NewItem.ItemRng = new LongRange();
            NewItem.ItemRng.XLow = GTNFile.ReadUInt();
            NewItem.ItemRng.YLow = GTNFile.ReadUInt();
            NewItem.ItemRng.XHigh = GTNFile.ReadUInt();
            NewItem.ItemRng.YHigh = GTNFile.ReadUInt();
            NewItem.ItemRng.Initialized = true;
            NewItem.ItemId = GTNFile.ReadUInt();
            
            Retval.ItemList.add(NewItem);
        }
        
        return Retval;
	}

	/**
	 * The base class holds no blocks, so a tree search through it finds no root and reports
	 * failure.
	 */
	public GTViewer_IndexBlock GetIndexBlock(GTV_File GTNFile, long Position) 
	{
		return null;
	}
}
