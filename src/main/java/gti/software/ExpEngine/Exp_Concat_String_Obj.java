/*
 * Joins the string values of all parameters in list order, so "ab" and "c" give "abc". Validate
 * requires at least two parameters, and every one of them must be STRING_TYPE.
 */
package gti.software.ExpEngine;

//  PURPOSE:    Subclass for the CONCAT function--Return a string with all strings concatenated.
public class Exp_Concat_String_Obj extends Exp_String_Function_Obj
{
    public Exp_Concat_String_Obj(final int startPos, final int stopPos)
    { 
        super(startPos, stopPos); 
    }
    public String GetStringValue()
    {
        String retVal = "";
        for (int i = 0; i < m_expList.size(); ++i)
        {
            // Each child's GetStringValue is appended in turn, and an empty list gives "".
            retVal += m_expList.get(i).GetStringValue();
        }

        return retVal;
    }
    public String  Compose()
    {
        return NParamCompose("CONCAT");
    }
    public Exp_Validate_Return_Obj Validate()
    {
        // CHECKING PARAMETER COUNT
        int size = m_expList.size();
        // A single parameter fails here and is reported with ERROR_CODE_STRING_EXPECTED.
        if (size < 2)
        {
            return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_STRING_EXPECTED, 
                                               "Replace Function expects 2 parameters.", 
                                               StartPos, StopPos);
        }

        // CHECKING PARAMETER TYPES
        for (int i = 0; i < size; ++i)
        {
            if (m_expList.get(i).GetDataType() != Exp_Data_Type.STRING_TYPE)
            {
                // The check stops at the first parameter that is not a string, and its position is
                // reported counting from 1.
                return new Exp_Validate_Return_Obj(
                                    Exp_Error_Code.ERROR_CODE_STRING_EXPECTED, 
                                    String.format("Concat Function expecting parameter %d to be String type.",(i+1)),
                                    StartPos, StopPos);
            }
        }

        // NO ERRORS IF HERE
        return new Exp_Validate_Return_Obj();
    }
    public String GetName()
    {
        return "CONCAT";
    }
}
