/*
 * Formats a number as text, using a width and an optional precision given as further parameters.
 * Validate requires at least two parameters: the first must be INT or DOUBLE, the second INT, and
 * a third, when present, must also be INT.
 */
package gti.software.ExpEngine;

//  PURPOSE:    Subclass for the FORMAT function--Return number with decimal point.
public class Exp_Format_String_Obj extends Exp_String_Function_Obj
{
    public Exp_Format_String_Obj(final int startPos, final int stopPos)
    { 
        super(startPos, stopPos); 
    }
    public String GetStringValue()
    {
        // The first parameter is read as a double, so an INT_TYPE value works here as well.
        double val = m_expList.get(0).GetDoubleValue();
        int width = m_expList.get(1).GetIntValue();
        // Without a third parameter the value is shown with no decimals and rounded half up, so
        // 3.7 gives "4".
        int precision = 0;
        if (m_expList.size() > 2)
        {
            precision = m_expList.get(2).GetIntValue();
        }
        // The pattern is built first and then applied. Width 8 and precision 2 give "%8.2f", which
        // turns 3.14159 into "    3.14", while width 0 drops the padding and gives "%.2f", which
        // turns it into "3.14".
        return String.format(width == 0 ? String.format("%%.%df", precision)
                                        : String.format("%%%d.%df", width,precision), val);
    }
    public String  Compose()
    {
        return NParamCompose("FORMAT");
    }
    public Exp_Validate_Return_Obj Validate()
    {
        // CHECKING PARAMETER COUNT
        int size = m_expList.size();
        if (size < 2)
        {
            return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_EXPECTING_PARAMETER, 
                                               "Format Function expects at least 2 parameters.", 
                                               StartPos, StopPos);
        }

        // CHECKING PARAMETER TYPES
        if (m_expList.get(0).GetDataType() != Exp_Data_Type.INT_TYPE && 
            m_expList.get(0).GetDataType() != Exp_Data_Type.DOUBLE_TYPE)
        {
            return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_INT_OR_DOUBLE_EXPECTED, 
                                               "Format Function expects first parameter to be Int or Double type.", 
                                               StartPos, StopPos);
        }

        if (m_expList.get(1).GetDataType() != Exp_Data_Type.INT_TYPE)
        {
            return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_INT_EXPECTED, 
                                                "Format Function expects second parameter to be Int type.", 
                                                StartPos, StopPos);
        }

        // CHECK THIRD PARAMATER EVEN IF NOT NECESSARY
        if (size > 2)
        {
            if (m_expList.get(2).GetDataType() != Exp_Data_Type.INT_TYPE)
            {
                return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_INT_EXPECTED, 
                                                    "Format Function expects third parameter to be Int type.", 
                                                    StartPos, StopPos);
            }
        }

        // NO ERRORS IF HERE
        return new Exp_Validate_Return_Obj();
    }

    public String GetName()
    {
        return "FORMAT";
    }
}
