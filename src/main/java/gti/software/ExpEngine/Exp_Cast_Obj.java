/*
 * Converts the first parameter to int, double or string, chosen by that parameter's own data type
 * as read through its value code. Each getter switches on that code and returns 0, 0.0 or "" for
 * any other type. Only the first entry of m_expList is read, so extra parameters are ignored both
 * when evaluating and in Validate.
 */
package gti.software.ExpEngine;

//  PURPOSE:    Abstract subclass for all of the casting functions.
public abstract class Exp_Cast_Obj extends Exp_N_Parameter_Function_Obj
{ 
    public Exp_Cast_Obj() { }
    public Exp_Cast_Obj(final int startPos, final int stopPos) { super(startPos, stopPos); }
    /* VIRTUAL FUNCTIONS */
    // DATA TYPE VALUES: 1 INT, 2 DOUBLE, 3 STRING
    public int    GetIntValue()
    {
        switch (m_expList.get(0).GetDataType().value)
        {
            case 1:
                return (m_expList.get(0).GetIntValue());
            case 2:
                // The cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
                return ((int)m_expList.get(0).GetDoubleValue());
            case 3:
                // There is no catch here, so a string that is not a whole number makes parseInt
                // throw to the caller.
                return (Integer.parseInt(m_expList.get(0).GetStringValue()));
        }
        return 0;
    }
    public String GetStringValue()
    {
        switch (m_expList.get(0).GetDataType().value)
        {
            case 1:
                return Integer.toString((m_expList.get(0).GetIntValue()));
            case 2:
                return Double.toString((m_expList.get(0).GetDoubleValue()));
            case 3:
                return (m_expList.get(0).GetStringValue());
        }
        return "";
    }
    public double   GetDoubleValue()
    {
        switch (m_expList.get(0).GetDataType().value)
        {
            case 1:
                return ((double)m_expList.get(0).GetIntValue());
            case 2:
                return (m_expList.get(0).GetDoubleValue());
            case 3:
                return (Double.parseDouble(m_expList.get(0).GetStringValue()));
        }
        return 0.0;
    }
    public Exp_Priorities   GetPriority()
    {
        return Exp_Priorities.LOWEST;
    }

    public Exp_Data_Type GetDataType()
    { 
        // This stays NO_TYPE until a subclass names its target type.
        return Exp_Data_Type.NO_TYPE; 
    }

    public Exp_Validate_Return_Obj Validate()
    {
        // CHECK FOR TOO FEW PARAMETERS
        if (m_expList.size() == 0)
        {
            return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_TOO_FEW_PARAMETERS,
                                              "Cast must have 1 parameter.", StartPos, StopPos);
        }

        // Once there is at least one parameter, validation is handed to the first one.
        return m_expList.get(0).Validate();
    }

    public String GetName() { return ""; };
}
