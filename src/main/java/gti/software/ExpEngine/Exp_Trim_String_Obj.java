/*
 * Trim string function: yields its first argument's string value with leading and trailing
 * whitespace removed.
 */
package gti.software.ExpEngine;

public class Exp_Trim_String_Obj extends Exp_String_Function_Obj
{
public Exp_Trim_String_Obj(int startPos,int stopPos)
    {
    super(startPos,stopPos);
    }
@Override
public String GetStringValue()
    {
    // String.trim drops characters at or below U+0020 from both ends.
    return m_expList.get(0).GetStringValue().trim();
    }
public String Compose()
    {
    return NParamCompose("TRIM");
    }
@Override
public String GetName()
    {
    return "Trim";
    }
}
