/*
 * Implements INSTR, which finds the position of the second string argument inside the first and
 * returns it as an int. An optional third argument gives the index to start searching from. The
 * string value is the same index written as text. Validate requires at least two arguments and
 * checks that the first two are strings.
 */
package gti.software.ExpEngine;

public class Exp_Instr_String_Obj extends Exp_String_Function_Obj
{
  public Exp_Instr_String_Obj(int inStart, int inStop)
  {
    super(inStart, inStop);
  }

  @Override
  public String GetStringValue()
  {
    // Written as decimal text, so a miss reads as "-1".
    return Integer.toString(GetIntValue());
  }

  @Override
  public int GetIntValue()
  {
    // Searching starts at index 0 unless a third argument is given.
    int tempStartIndex = 0;

    if (m_expList.size() > 2)
       tempStartIndex = m_expList.get(2).GetIntValue();

    // String.indexOf returns -1 when nothing is found; e.g. INSTR('hello', 'l') gives 2, and with
    // a start of 3 it gives 3.
    return (m_expList.get(0).GetStringValue()).indexOf(m_expList.get(1).GetStringValue(), tempStartIndex);
  }

  @Override
  public Exp_Validate_Return_Obj Validate()
  {
    if (m_expList.size() < 2)
        return new Exp_Validate_Return_Obj(Exp_Obj.Exp_Error_Code.ERROR_CODE_EXPECTING_PARAMETER,
                                           "Instr Function expects 2 parameters.", StartPos, StopPos);

    if (m_expList.get(0).GetDataType() != Exp_Obj.Exp_Data_Type.STRING_TYPE)
        return new Exp_Validate_Return_Obj(Exp_Obj.Exp_Error_Code.ERROR_CODE_STRING_EXPECTED,
                                           "Instr Function expects first parameter to be String type.", StartPos, StopPos);

    if (m_expList.get(1).GetDataType() != Exp_Obj.Exp_Data_Type.STRING_TYPE)
        return new Exp_Validate_Return_Obj(Exp_Obj.Exp_Error_Code.ERROR_CODE_STRING_EXPECTED,
                                           "Instr Function expects second parameter to be String type.", StartPos, StopPos);

    return new Exp_Validate_Return_Obj();
  }

  @Override
  public String Compose()
  {
    return NParamCompose("INSTR");
  }

  @Override
  public Exp_Obj.Exp_Data_Type GetDataType()
  {
    return Exp_Data_Type.INT_TYPE;
  }

  @Override
  public String GetName()
  {
      return "INSTR";
  }
}
