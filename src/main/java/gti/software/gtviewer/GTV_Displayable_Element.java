/*
 * Base for drawable elements: reports itself displayable, and its ReadElement reads nothing.
 */
package gti.software.gtviewer;

public class GTV_Displayable_Element extends GTV_Base_Element
{
    public boolean IsDisplayable()
    {
        return true;
    }

    public void ReadElement(GTV_Base_File readFile, boolean readHeader) throws GTI_Exception
    {

    }
}
