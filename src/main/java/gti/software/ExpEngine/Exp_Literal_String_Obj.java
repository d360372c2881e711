/*
 * Holds a constant string value. The numeric getters parse that text on each call, while
 * GetStringValue returns it unchanged. It reports itself as a STRING_TYPE operand.
 */
package gti.software.ExpEngine;

public class Exp_Literal_String_Obj extends Exp_Obj
{
  private String Value = "";

  public Exp_Literal_String_Obj(String inValue, int inStart, int inStop)
  {
    super(inStart, inStop);
    Value = inValue;
  }


  @Override
  public int GetIntValue()
  {
     // Integer.parseInt throws NumberFormatException for text that is not a whole number, such as
     // 'abc' or '1.5'.
     return Integer.parseInt(Value);
  }

  @Override
  public String GetStringValue()
  {
    return Value;
  }

  @Override
  public double GetDoubleValue()
  {
     // Double.parseDouble accepts '1.5' and '3', but throws NumberFormatException for 'abc'.
     return Double.parseDouble(Value);
  }

  @Override
  public Exp_Obj.Exp_Obj_Type GetType()
  {
     return Exp_Obj_Type.OPERAND_TYPE;
  }

  @Override
  public Exp_Obj.Exp_Data_Type GetDataType()
  {
     return Exp_Data_Type.STRING_TYPE;
  }

  @Override
  public String Compose()
  {
     // The value is wrapped in single quotes; e.g. abc composes as 'abc'.
     return ("'" + Value + "'");
  }
  
  @Override
  public String GetName()
  {
      return String.format("Exp_Literal_String_Obj (%s)", Value);
  }
}
