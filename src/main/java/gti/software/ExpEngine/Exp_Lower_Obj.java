/*
 * Returns the first argument's string converted by String.toLowerCase, which uses the default
 * locale, and writes the node out as LOWER(...).
 */
package gti.software.ExpEngine;

public class Exp_Lower_Obj extends Exp_String_Function_Obj
{
  public Exp_Lower_Obj(int inStart, int inStop)
  {
    super(inStart, inStop);
  }

  @Override
  public String GetStringValue()
  {
     return m_expList.get(0).GetStringValue().toLowerCase();
  }

  @Override
  public String Compose()
  {
     return NParamCompose("LOWER");
  }

  @Override
  public String GetName()
  {
      return "LOWER";
  }
}
