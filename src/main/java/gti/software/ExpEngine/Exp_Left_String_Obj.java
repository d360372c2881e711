/*
 * Implements LEFT, which returns the leading characters of the first argument up to the count in
 * the second, and writes the node out as LEFT(...).
 */
package gti.software.ExpEngine;

public class Exp_Left_String_Obj extends Exp_String_Function_Obj
{
  public Exp_Left_String_Obj(int inStart, int inStop)
  {
    super(inStart, inStop);
  }

  @Override
  public String GetStringValue()
  {
    String tempString = m_expList.get(0).GetStringValue();
    int tempLen = m_expList.get(1).GetIntValue();

    // A negative count returns an empty string without calling Exp_Utilities.Left; a count of 0 is
    // still passed to it.
    if (tempLen < 0)
       return "";
    else
       return Exp_Utilities.Left(tempString, tempLen);
  }

  @Override
  public String Compose()
  {
    return NParamCompose("LEFT");
  }
  
  @Override
  public String GetName()
  {
      return "LEFT";
  }
}
