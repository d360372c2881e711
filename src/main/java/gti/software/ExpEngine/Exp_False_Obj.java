/*
 * Represents the FALSE literal as an INT_TYPE operand. It is worth 0 as an int or double and
 * "FALSE" as a string, which matches the 0 that relational operators return for false, and it
 * composes back to its name.
 */
package gti.software.ExpEngine;

//  PURPOSE:    Contains the parsed false along with all its implementation.
public class Exp_False_Obj extends Exp_Obj
{
    public Exp_False_Obj(final int startPos, final int stopPos) 
    { 
        super(startPos, stopPos); 
    }
    /* VIRTUAL FUNCTIONS */
    public Exp_Obj_Type GetType()
    {
        return Exp_Obj_Type.OPERAND_TYPE;
    }

    public int    GetIntValue()
    {
        return 0;
    }
    public double   GetDoubleValue()
    {
        return 0.0;
    }
    public String   GetStringValue()
    {
        return "FALSE";
    }
    public Exp_Data_Type GetDataType()
    {
        return Exp_Data_Type.INT_TYPE;
    }
    public String   GetName()
    {
        return "FALSE";
    }
    public String Compose()
    {
        return GetName();
    }
}
