/*
 * Implements LPAD: pads the first string argument on the left with a pad string, or a single space
 * by default, until it reaches the length in the second argument. A string already longer than
 * that length is cut down to it. The pad text is built by repeating the pad string and is then
 * trimmed to exactly the gap that is missing. Validate checks the argument count and types that
 * GetStringValue relies on.
 */
package gti.software.ExpEngine;

public class Exp_LPad_String_Obj extends Exp_String_Function_Obj
{
  public Exp_LPad_String_Obj(int inStart, int inStop)
  {
    super(inStart, inStop);
  }

  @Override
  public String GetStringValue()
  {
    String tempString = m_expList.get(0).GetStringValue();
    int tempLen = m_expList.get(1).GetIntValue();
    // The default pad is a single space, used when no third argument is given.
    String tempSubString = " ";

    if (m_expList.size() > 2)
       tempSubString = m_expList.get(2).GetStringValue();

    int tempOrigLen = tempString.length();
    // A string longer than the target is truncated instead of padded; e.g. LPAD('abcdef', 3) gives
    // 'abc'.
    if (tempOrigLen > tempLen)
       return tempString.substring(0, tempLen);

    // Without this check an empty pad would leave tempPad empty, and the substring below would
    // throw for any gap greater than 0.
    if (tempSubString.isEmpty())
       return tempString;
    String tempPad = "";
    // Repeating a non-empty pad tempLen times always yields at least tempLen characters, so the
    // gap substring below stays in range.
    for (int tempCount = 0; tempCount < tempLen; tempCount++)
      tempPad = tempPad + tempSubString;

    // E.g. LPAD('ab', 5, 'xy'): the pad is 'xyxyxyxyxy', the gap is 3, and the result is 'xyx' +
    // 'ab' = 'xyxab'.
    return (tempPad.substring(0, tempLen-tempOrigLen) + tempString);
  }

  @Override
  public String Compose()
  {
     return NParamCompose("LPAD");
  }

  @Override
  public Exp_Validate_Return_Obj Validate()
  {
     int tempListSize = m_expList.size();
     if (tempListSize < 2)
        return new Exp_Validate_Return_Obj(Exp_Obj.Exp_Error_Code.ERROR_CODE_EXPECTING_PARAMETER,
                                           "LPad Function expects at least 2 parameters.", StartPos, StopPos);

     if (m_expList.get(0).GetDataType() != Exp_Obj.Exp_Data_Type.STRING_TYPE)
        return new Exp_Validate_Return_Obj(Exp_Obj.Exp_Error_Code.ERROR_CODE_STRING_EXPECTED,
                                           "LPad Function expects first parameter to be String type.", StartPos, StopPos);

     if (m_expList.get(1).GetDataType() != Exp_Obj.Exp_Data_Type.INT_TYPE)
        return new Exp_Validate_Return_Obj(Exp_Obj.Exp_Error_Code.ERROR_CODE_INT_EXPECTED,
                                           "LPad Function expects second parameter to be Int type.", StartPos, StopPos);

     if (tempListSize > 2)
        if (m_expList.get(2).GetDataType() != Exp_Obj.Exp_Data_Type.STRING_TYPE)
           return new Exp_Validate_Return_Obj(Exp_Obj.Exp_Error_Code.ERROR_CODE_STRING_EXPECTED,
                                              "LPad Function expects third parameter to be String type.", StartPos, StopPos);

     return new Exp_Validate_Return_Obj();
  }
  
  @Override
  public String GetName()
  {
      return "LPAD";
  }
}
