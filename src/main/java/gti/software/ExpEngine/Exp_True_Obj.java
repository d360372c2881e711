/*
 * Constant TRUE operand: it reports integer data type, so numeric reads see 1 or 1.0, while its
 * string and composed forms read "TRUE".
 */
package gti.software.ExpEngine;

public class Exp_True_Obj extends Exp_Obj
{
public Exp_True_Obj(int startPos,int stopPos)
    {
    super(startPos,stopPos);
    }
@Override
public Exp_Obj.Exp_Obj_Type GetType()
    {
    return Exp_Obj_Type.OPERAND_TYPE;
    }
@Override
public Exp_Obj.Exp_Data_Type GetDataType()
    {
    // Truth is carried as the integer 1.
    return Exp_Obj.Exp_Data_Type.INT_TYPE;
    }
public String Compose()
    {
    return "TRUE";
    }
public double GetDoubleValue()
    {
    return 1.0;
    }
public int GetIntValue()
    {
    return 1;
    }
public String GetName()
    {
    return "TRUE";
    }
public String GetStringValue()
    {
    return "TRUE";
    }
}
