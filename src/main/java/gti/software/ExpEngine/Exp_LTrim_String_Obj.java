/*
 * Returns the first argument's string with leading characters removed by Exp_Utilities.TrimLeft,
 * and writes the node out as LTRIM(...).
 */
package gti.software.ExpEngine;

public class Exp_LTrim_String_Obj extends Exp_String_Function_Obj
{
  public Exp_LTrim_String_Obj(int inStart, int inStop)
  {
    super(inStart, inStop);
  }

  @Override
  public String GetStringValue()
  {
     // Only the first child is read; any further children are ignored.
     return Exp_Utilities.TrimLeft(m_expList.get(0).GetStringValue());
  }

  @Override
  public String Compose()
  {
    return NParamCompose("LTRIM");
  }

  @Override
  public String GetName()
  {
      return "LTRIM";
  }
}
