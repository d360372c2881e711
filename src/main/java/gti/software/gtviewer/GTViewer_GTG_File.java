/*
 * Opens a GTG file through GTV_File, reads its leading header element and remembers where the
 * element stream begins. Elements can then be read one after another, at a given offset, or all at
 * once. The header element's embedded data, when present, becomes HeaderInfo. Every read relies on
 * the file position shared with the base class, and each read moves that position past the element
 * it parsed.
 */
package gti.software.gtviewer;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GTViewer_GTG_File extends GTV_File 
{
	public String HeaderInfo = "";
	public String Filename = "";
	public long FirstElementPosition = 0;
	
	public GTViewer_GTG_File(String Filename) throws GTI_Exception
	{
		super(Filename);
		
		try
		{
			// Failures from opening are logged and rethrown, wrapped in a GTI_Exception that names
			// the constructor.
			OpenFile(Filename);
		}
		catch(Exception ex)
		{
			Log.e("GTViewer","gtg exception " + ex.toString() + " " + ex.getMessage() + " " + ex.getCause());
			throw new GTI_Exception("GTG_File constructor: " + ex.getLocalizedMessage());
		}
		
	}
	
	@Override
	public boolean OpenFile(String Filename) throws GTI_Exception
	{
		try
		{
			// Reopening an instance that is already valid closes the previous file first.
			if(IsValid)
				CloseFile();
			
			HeaderInfo = "";
			this.Filename = Filename;
			
			IsValid = super.OpenFile(Filename);
			
			if(IsValid) 
			{
				fileSize = data.capacity();
				ReadFileHeader();
				
				// The header read leaves the position just after the header element, which is
				// where the first element starts.
				FirstElementPosition = GetFilePosition();
			}
			
			return IsValid;
		}
		catch(Exception ex)
		{
			Log.e("GTViewer","gtg openfile " + ex.getMessage() + " " + ex.toString());
			throw new GTI_Exception(ex.getLocalizedMessage());
		}
	}
	
	public boolean ReadFileHeader() throws GTI_Exception
	{
		try
		{
			GTV_Base_Element ele = GTV_Base_Element.CreateElementFromFile(this);
		
			// Returns false when the first element is not a header; HeaderInfo then stays empty.
			if(ele.GetElementType() != GTV_Base_Element.GTV_ElementType.GTV_Header)
				return false;
			if(ele.EmbeddedData != null)
				HeaderInfo = ele.EmbeddedData.Data;
		}
		catch(Exception e)
		{
			Log.e("GTViewer","gtg readFileHeader " + e.getLocalizedMessage());

			throw new GTI_Exception(e.getLocalizedMessage());
		}
		
		return true;
	}
	
	public GTV_Base_Element ReadElement() throws GTI_Exception
	{
		return GTV_Base_Element.CreateElementFromFile(this);
	}
	
	public GTV_Base_Element ReadElementWithFilter(boolean[] FilterMask) throws GTI_Exception
	{
		return GTV_Base_Element.CreateElementFromFileWithFilter(this, FilterMask);
	}
	
	public GTV_Base_Element ReadElementAtOffset(long Position) throws GTI_Exception
	{
		SetFilePosition((int)Position);
		return GTV_Base_Element.CreateElementFromFile(this);
	}
	
	public GTV_Base_Element ReadElementWithFilter(int Offset, boolean[] FilterMask) throws GTI_Exception
	{
		try {
		SetFilePosition(Offset);
		return GTV_Base_Element.CreateElementFromFileWithFilter(this, FilterMask);
		} catch (Exception ex) {
			throw new GTI_Exception("Read element with Filter: " +ex.getLocalizedMessage());
		}
	}
	
	public List<GTV_Base_Element> GetElementList() throws GTI_Exception
	{
		List<GTV_Base_Element> Retval = new ArrayList<GTV_Base_Element>();

		// The caller's position is saved so the full scan leaves the read position where it was.
		long StartPos = GetFilePosition();
		
		// position to first element in GTG file
		SetFilePosition((int)FirstElementPosition);
		
		// Each ReadElement advances the position, so the loop ends once the last element has been
		// read.
		while(!isEndOfFile()) {
			Retval.add(ReadElement());
		}
		
		// reset to where we started
		SetFilePosition((int)StartPos);
				
		return Retval;
	}
	
}
