/*
 * Holds a constant double value and serves it through every getter, with int and text conversions.
 * It reports itself as a DOUBLE_TYPE operand and composes as its decimal text.
 */
package gti.software.ExpEngine;

public class Exp_Literal_Double_Obj extends Exp_Obj
{
  private double Value = 0;

  public Exp_Literal_Double_Obj(double inValue, int inStart, int inStop)
  {
    super(inStart, inStop);
    Value = inValue;
  }

  @Override
  public int GetIntValue()
  {
    // The cast truncates toward zero: 3.7 gives 3 and -3.7 gives -3.
    return (int) Value;
  }

  @Override
  public String GetStringValue()
  {
     // Double.toString always shows a fractional part, so 2 gives "2.0".
     return Double.toString(Value);
  }

  @Override
  public double GetDoubleValue()
  {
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
     return Exp_Data_Type.DOUBLE_TYPE;
  }

  @Override
  public String Compose()
  {
     return Double.toString(Value);
  }
  
  @Override
  public String GetName()
  {
      return Double.toString(Value);
  }
}
