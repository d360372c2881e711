package gti.software.ExpEngine;

//  PURPOSE:    Top of the sub class for the binary relational operators.
public abstract class Exp_Binary_Relational_Obj extends Exp_Binary_Obj
{
    public Exp_Binary_Relational_Obj() { }
    public Exp_Binary_Relational_Obj(Exp_Obj lhs, Exp_Obj rhs, final int startPos, final int stopPos) { super(lhs, rhs, startPos, stopPos); }
    public Exp_Binary_Relational_Obj(final int startPos, final int stopPos) { super(startPos, stopPos); }
// SUBCLASSES CAN OVERRIDE THIS FUNCTION IF THEY WANT TO BE MORE SPECIFIC
    public String GetStringValue()
    {
        // ANY NONZERO RESULT READS AS TRUE, NOT ONLY 1.
        if (GetIntValue() == 0)
        {
            return "FALSE";
        }
        else
        {
            return "TRUE";
        }
    }
// RELATIONAL RESULTS ARE 0 OR 1, SO THE DOUBLE VALUE IS THE INT VALUE
    public double GetDoubleValue() { return GetIntValue(); };
// SUBCLASSES MUST OVERRIDE THIS FUNCTION
    public abstract int GetIntValue();
    /**
     * LOWEST IS ONLY A FALLBACK; THE SHOWN SUBCLASSES RETURN THEIR OWN PRIORITY.
     */
    public Exp_Priorities GetPriority()
    {
        return Exp_Priorities.LOWEST;
    }
    public Exp_Data_Type GetDataType()
    {
        Exp_Data_Type leftType = left.GetDataType();
        Exp_Data_Type rightType = right.GetDataType();

        // SAME TYPES, MIXED INT AND DOUBLE, OR ANY VARIANT ARE COMPARABLE
        if (leftType == rightType ||
                (leftType == Exp_Data_Type.INT_TYPE && rightType == Exp_Data_Type.DOUBLE_TYPE) ||
                (leftType == Exp_Data_Type.DOUBLE_TYPE && rightType == Exp_Data_Type.INT_TYPE) ||
                 leftType == Exp_Data_Type.VARIANT_TYPE || rightType == Exp_Data_Type.VARIANT_TYPE)
        {
            // A COMPARISON ALWAYS YIELDS AN INT WHATEVER THE OPERAND TYPES. INT AGAINST STRING,
            // FOR EXAMPLE, FALLS THROUGH TO TYPE_ERROR.
            return Exp_Data_Type.INT_TYPE;
        }
        else
        {
            return Exp_Data_Type.TYPE_ERROR;
        }
    }
    /**
     * EMPTY HERE; EACH CONCRETE OPERATOR SUPPLIES ITS OWN SYMBOL AND NAME.
     */
    public String Compose()
    {
        return "";
    }
    public String GetName()
    {
        return "";
    }
}
