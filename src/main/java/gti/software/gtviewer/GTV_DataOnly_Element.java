package gti.software.gtviewer;

import java.io.IOException;

/**
 * DataOnly Element, doesn't actually draw anything, only used to carry embedded data
 */
public class GTV_DataOnly_Element extends GTV_NonDisplayable_Element
{
    /**
     * Empty constructor
     */
    public GTV_DataOnly_Element() { }

    public GTV_DataOnly_Element(GTV_Base_File AFile) throws GTI_Exception
    {
        ReadElement(AFile, true);
    }

    /* GTV_Base_File */
    public GTV_DataOnly_Element(GTV_File AFile, short AHeaderFlag, char AProperties, char AFilterId) throws GTI_Exception
    {
        ElementHeaderFlag = AHeaderFlag;
        ElementProperties = AProperties;
        ElementFilterId = AFilterId;
        ReadElement(AFile, false);
    }

    @Override
    public GTV_ElementType GetElementType() { return GTV_ElementType.GTV_DataOnly; }

    /**
     * @return A copy of this element
     */
    @Override
    public GTV_DataOnly_Element CopyElement() {
        GTV_DataOnly_Element Result = new GTV_DataOnly_Element();
        Result.SetLikeElement(this);
        return Result;
    }

    @Override
    public void ReadElement(GTV_Base_File AFile, boolean ABaseElement) throws GTI_Exception
    {
        ReadElementHeader(AFile, ABaseElement);
        ReadEmbeddedData(AFile, false);
    }

    /**
     * Compare this element to another
     * @param AnElement The other element
     * @return true if contents are identical, false otherwise
     */
    @Override
    public boolean Compare(GTV_Base_Element AnElement) {
        boolean Result = super.Compare(AnElement);
        if (!Result) return Result;
        return true;
    }

    @Override
    public boolean WriteElementToFile(GTV_Base_File AFile) throws IOException
    {
        boolean Result = false;
        Result = AFile.WriteByte(6);  //'0x06'
        if (!Result) return false;
        Result = WriteElementHeaderToFile(AFile);
        if (!Result) return false;
        return WriteEmbeddedDataToFile(AFile);
    }
    /* GTV_Base_File */


    /**
     * Saves element specific data in a string for exchange in ASCII format
     * @return The ASCII data
     */
    @Override
    public String ElementSpecificToAscii()
    {
        return "";
    }
}
