/*
 * Holds a constant int value and serves it through every getter, with double and text conversions.
 * It reports itself as an INT_TYPE operand and composes as its decimal digits.
 */
package gti.software.ExpEngine;

public class Exp_Literal_Int_Obj extends Exp_Obj
{
  private int Value = 0;

  public Exp_Literal_Int_Obj(int inValue, int inStart, int inStop)
  {
    super(inStart, inStop);
    Value = inValue;
  }

  @Override
  public int GetIntValue()
  {
     return Value;
  }

  @Override
  public String GetStringValue()
  {
    return Integer.toString(Value);
  }

  @Override
  public double GetDoubleValue()
  {
     // The int widens to a double exactly; e.g. 7 returns 7.0.
     return Value;
  }

  @Override
  public Exp_Obj.Exp_Obj_Type GetType()
  {
     return Exp_Obj_Type.OPERAND_TYPE;
  }

  @Override
  public Exp_Obj.Exp_Data_Type GetDataType()
  {
     return Exp_Data_Type.INT_TYPE;
  }

  @Override
  public String Compose()
  {
     return Integer.toString(Value);
  }
  
  @Override
  public String GetName()
  {
      return Integer.toString(Value);
  }
}
