package gti.software.ExpEngine;

//  PURPOSE:    Subclass for the TODOUBLE casting function.
public class Exp_Double_Cast_Obj extends Exp_Cast_Obj
{ 
    public Exp_Double_Cast_Obj(final int startPos, final int stopPos) { super(startPos, stopPos); }
    /* VIRTUAL FUNCTIONS */
    public Exp_Data_Type GetDataType()
    {
        // REPLACES THE BASE NO_TYPE; THE VALUE ITSELF COMES FROM THE INHERITED CONVERSIONS.
        return Exp_Data_Type.DOUBLE_TYPE;
    }
    public String Compose()
    {
        return NParamCompose("TODOUBLE");
    }
    public String GetName()
    {
        return "ToDouble";
    }
}
