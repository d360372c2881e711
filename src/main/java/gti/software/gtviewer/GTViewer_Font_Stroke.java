/*
 * Holds one font stroke as parallel X and Y short coordinate arrays, sized together by
 * InitializePointList, with PointCount kept equal to their length.
 */
package gti.software.gtviewer;

public class GTViewer_Font_Stroke 
{
	public short ColorId = 0;
    public short StrokeType = 0;
    public short PointCount = 0;
    public short[] XList;
    public short[] YList;
    
    public void InitializePointList(int PointCount)
    {
    	ClearPointList();
    	
    	XList = new short[PointCount];
        YList = new short[PointCount];
        
        this.PointCount = (short)PointCount;
        
    }
    
    /**
     * Drops both arrays and zeroes the count, so XList and YList stay null until
     * InitializePointList runs again.
     */
    public void ClearPointList()
    {
    	XList = null;
        YList = null;
        
        PointCount = 0;
    }

}
