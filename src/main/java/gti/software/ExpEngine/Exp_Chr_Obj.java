/*
 * Turns an int parameter into a one-character string, or "*" when the value falls outside 1 to
 * 255. Validate requires the first parameter to be INT_TYPE.
 */
package gti.software.ExpEngine;

//  PURPOSE:    Subclass for the CHR function--Return character for integer value.
public class Exp_Chr_Obj extends Exp_String_Function_Obj
{
    public Exp_Chr_Obj(final int startPos, final int stopPos) { super(startPos, stopPos); }
    public String GetStringValue()
    {
        int val = m_expList.get(0).GetIntValue();
        // Zero and negative values are rejected as well as values above 255, so both 0 and 256
        // give "*".
        if (val > 0 && val <= 255)
        {
            return String.format("%c", val);
        }
        return "*";
    }
    public Exp_Validate_Return_Obj Validate()
    {
        // CHECK FIRST PARAMETER TYPE
        if (m_expList.get(0).GetDataType() != Exp_Data_Type.INT_TYPE)
        {
            return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_INT_EXPECTED, 
                                               "Chr Function expect parameter to be Int type.", 
                                               StartPos, StopPos);
        }
        return new Exp_Validate_Return_Obj();
    }
    public String  Compose()
    {
        return NParamCompose("CHR");
    }
    public String GetName()
    {
        return "CHR";
    }

}
