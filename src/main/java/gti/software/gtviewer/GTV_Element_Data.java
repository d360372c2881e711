/*
 * Pairs a short type code with a string; copying from a null source leaves DataType at 0 and Data
 * null.
 */
package gti.software.gtviewer;

public class GTV_Element_Data {

    public short DataType = 0;
    public String Data;

    public GTV_Element_Data(GTV_Element_Data pDataToCopy) {
        if (pDataToCopy != null) 
        {
            this.DataType = pDataToCopy.DataType;

            this.Data = pDataToCopy.Data;
        }
    }

    public GTV_Element_Data(short nDataType, String szData) {
        this.DataType = nDataType;
        this.Data = szData;
    }
}
