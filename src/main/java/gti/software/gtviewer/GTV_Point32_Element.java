/*
 * Represents a single point element with one 32-bit origin. It is read as the header, two unsigned
 * 32-bit values and then embedded data, and WriteElementToFile emits type code 100 before the same
 * fields, so both orders must agree. Render does nothing, so the point is stored, compared, copied
 * and given a range but never drawn here. GetPointList and the ASCII dump expose the origin
 * directly.
 */
package gti.software.gtviewer;

import java.io.IOException;

public class GTV_Point32_Element extends GTV_Displayable_Element
{

	/**
	 * origin stays null until ReadElement or CopyElement sets it.
	 */
	public GTV_Point32_Element()
	{

	}

	public GTV_Point32_Element(GTV_Base_File vFile) throws GTI_Exception
	{
		ReadElement(vFile, true);
	}

	/**
	 * The caller has already read flag, properties and filter id, so only the rest of the element
	 * is read.
	 */
	public GTV_Point32_Element(GTV_File vFile, short vFlag, char vProperties, char vFilterId) throws GTI_Exception
	{
		super.ElementHeaderFlag = vFlag;
		super.ElementProperties = vProperties;
		super.ElementFilterId = vFilterId;
		ReadElement(vFile, false);
	}

	@Override
	public GTV_ElementType GetElementType()
	{
		return GTV_ElementType.GTV_Point32;
	}

	public DoubleRange GetElementRange(GTV_Rendering_Context renderingContext)
	{
		// The range is built from the single origin point.
		return (new DoubleRange(origin));
	}

	/**
	 * The point's coordinates; most methods here dereference it directly.
	 */
	public GTV_ElementLongPoint origin;

	public GTV_Point32_Element CopyElement()
	{
		GTV_Point32_Element point32_element = new GTV_Point32_Element();

		point32_element.SetLikeElement(this);
		// The copy gets its own origin object, so changing X or Y on one does not change the
		// other.
		point32_element.origin = (this.origin == null) ? null : new GTV_ElementLongPoint(this.origin.X, this.origin.Y);

		return point32_element;
	}
	
     public void ReadElement(GTV_Base_File vFile, boolean vReadDisplayHeader) throws GTI_Exception
     {
         ReadElementHeader(vFile,vReadDisplayHeader);
         
         // The loop body runs once, for i equal to 0.
         for (int i = 0; i <= 0; i++)
         {
             // Java evaluates arguments left to right, so the first value read is X and the second
             // Y.
             origin = new GTV_ElementLongPoint(vFile.ReadUInt(),vFile.ReadUInt());
         }

         ReadEmbeddedData(vFile, false);
     }
	

		/**
		 * The && chain stops at the first write that returns false.
		 */
		public boolean WriteElementToFile(GTV_Base_File vFile) throws IOException
		{
		
		    // 100 is the element type code written ahead of the header
		    return vFile.WriteByte(100)
		            && WriteElementHeaderToFile(vFile)
		            && vFile.WriteUInt(origin.X)
		            && vFile.WriteUInt(origin.Y)
		            && WriteEmbeddedDataToFile(vFile);
		  
		}
     
     public boolean Compare(GTV_Base_Element vRHS)
     {
         boolean match = false;

         // Attributes are compared first; the cast below assumes the base comparison rejected
         // other element types.
         if (!super.Compare(vRHS))
         {
             return (match);
         }

         GTV_Point32_Element pointsRHS = (GTV_Point32_Element)(vRHS);

         if (origin.X != pointsRHS.origin.X || origin.Y != pointsRHS.origin.Y)
         {
             return (match);
         }

         match = true;

         return (match);
     }

     public GTV_ElementLongPoint[] GetPointList(GTV_PointListType vPointList, GTV_ElementLongPoint []vReturnPointList, int vReturnPointMax, int vReturnPointCount)
     {                          
    	                 
    	 // Writes the origin into entry 0 of the caller's array, which must already hold a point
    	 // there; the array is returned as is.
    	 vReturnPointList[0].X = origin.X;
    	 vReturnPointList[0].Y=origin.Y;
         
         
        return  vReturnPointList; 
     }
     
     public String ElementSpecificToAscii()
	 {
	   
	   
         // Produces "x|y|", for example "5|7|" for origin (5,7).
         StringBuffer buffer = new StringBuffer();
         buffer.append(origin.X);
         buffer.append("|");
         buffer.append(origin.Y);
         buffer.append("|");

		 return buffer.toString();
	 }
	 
     public int GetMaxPointListCount()
	 {
         // A point element always reports one point.
         return 1;
	 }

    public void Render(GTV_Rendering_Context vRenderingContext)
     {
         // no op
     }

	
   
}
