/*
 * Implements a three-argument conditional in which the first child expression chooses whether the
 * second or the third child is evaluated. Each getter evaluates the condition and then only the
 * chosen branch, so the other branch is never computed. The data type comes from the second
 * argument. Validate checks the argument count and types that the getters index blindly, so it has
 * to pass before any value is read.
 */
package gti.software.ExpEngine;

public class Exp_IfFunct_Obj extends Exp_String_Function_Obj
{
    public Exp_IfFunct_Obj(int inStart, int inStop)
    {
      super(inStart, inStop);
    }

    @Override
    public int GetIntValue()
    {
        // The condition is read as a double, so any nonzero value, such as 2 or -1, picks the
        // second argument; only 0 picks the third.
        if (m_expList.get(0).GetDoubleValue() != 0)
           return m_expList.get(1).GetIntValue();
        else
           return m_expList.get(2).GetIntValue();
    }

    @Override
    public double GetDoubleValue()
    {
        if (m_expList.get(0).GetDoubleValue() != 0)
           return m_expList.get(1).GetDoubleValue();
        else
           return m_expList.get(2).GetDoubleValue();
    }

    @Override
    public String GetStringValue()
    {
       if (m_expList.get(0).GetDoubleValue() != 0)
           return m_expList.get(1).GetStringValue();
        else
           return m_expList.get(2).GetStringValue();
    }

    @Override
    public String Compose()
    {
        return NParamCompose("IFFUNCT");
    }

    @Override
    public Exp_Data_Type GetDataType()
    {
        // The second argument's type stands for the whole call; Validate requires the third
        // argument to have the same type.
        return m_expList.get(1).GetDataType();
    }

    
    @Override
    public Exp_Validate_Return_Obj Validate()
    {
        // The getters read positions 0 to 2 directly, so fewer than three children would make them
        // fail; extra children pass and are never evaluated.
        if (m_expList.size() < 3)
            return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_EXPECTING_PARAMETER,
                                               "IFFunct Function expects at least 3 parameters.", StartPos, StopPos);

        if (m_expList.get(0).GetDataType() != Exp_Obj.Exp_Data_Type.INT_TYPE)
            return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_INT_EXPECTED,
                                               "IFFunct Function expects first parameter to be Int (or boolean).", StartPos, StopPos);

        Exp_Obj secondParam = m_expList.get(1);
        Exp_Obj thirdParam = m_expList.get(2);
        if (secondParam.GetDataType() != thirdParam.GetDataType())
           return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_TYPE_MISMATCH,
                                              "IFFunct Function expects second and third parameters to be the same.", StartPos, StopPos);

        return new Exp_Validate_Return_Obj();
    }
    
    @Override
    public String GetName()
    {
        return "IFFUNCT";
    }
}
