/*
 * RPAD function: right-pads the first string argument to the length given by the int second
 * argument, using an optional pad string (a space by default), or truncates it when it is already
 * longer. Validate requires at least two arguments and checks their types in order, returning the
 * first mismatch.
 */
package gti.software.ExpEngine;

public class Exp_RPad_String_Obj extends Exp_String_Function_Obj
{
        public Exp_RPad_String_Obj(int StartPos, int StopPos)
        {
                super(StartPos, StopPos);
        }

	public String GetStringValue()
	{
		String PadChar, StringValue, PadString;
		int PadLength, RemainingSpace;

		StringValue = (m_expList.get(0)).GetStringValue();
		PadLength = (m_expList.get(1)).GetIntValue();

		if (m_expList.size() > 2) {
			PadString = (m_expList.get(2)).GetStringValue();
		}
		else {
			PadString = " ";
		}

		int StringLength = StringValue.length();

		// Example: "abcdef" with length 4 becomes "abcd"; a string exactly the pad length falls to
		// the else branch with RemainingSpace 0 and is returned unchanged.
		if (StringLength > PadLength) {
			// The string is bigger then the pad length, so simply return a substring of just the padded length
			StringValue = StringValue.substring(0, PadLength);
		}
		else {
			RemainingSpace = PadLength - StringLength;
			PadChar = "";
			// Repeating the pad PadLength times yields at least RemainingSpace chars whenever the
			// pad is non-empty. An empty pad leaves the string unpadded.
			if (PadString.isEmpty()) {
				return StringValue;
			}
			for (int i = 0; i < PadLength; ++i) {
				PadChar += PadString;
			}
			// Trace: "ab" with length 5 and pad "xy" gives RemainingSpace 3 and PadChar
			// "xyxyxyxyxy", which is cut to "xyx" for a result of "abxyx".
			PadChar = PadChar.substring(0, RemainingSpace);
			StringValue += PadChar;
		}
		return StringValue;
	}

	public Exp_Validate_Return_Obj Validate()
	{
		int ParameterCount;
		Exp_Validate_Return_Obj ReturnObj;

		ParameterCount =m_expList.size();

		// The count check comes first so the two get calls below cannot run past the list.
		if (ParameterCount < 2) {
			ReturnObj = new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_EXPECTING_PARAMETER, "RPad Function expects at least 2 parameters.", StartPos, StopPos);
			return ReturnObj;
		}

		if (m_expList.get(0).GetDataType() != Exp_Data_Type.STRING_TYPE) {
			ReturnObj = new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_STRING_EXPECTED, "RPad Function expects first parameter to be String type.", StartPos, StopPos);
			return ReturnObj;
		}
		if (m_expList.get(1).GetDataType() != Exp_Data_Type.INT_TYPE) {
			ReturnObj = new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_INT_EXPECTED, "RPad Function expects second parameter to be Int type.", StartPos, StopPos);
			return ReturnObj;
		}
		if (ParameterCount > 2 && m_expList.get(2).GetDataType() != Exp_Data_Type.STRING_TYPE) {
			ReturnObj = new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_STRING_EXPECTED, "RPad Function expects third parameter to be String type.", StartPos, StopPos);
			return ReturnObj;
		}

		return new Exp_Validate_Return_Obj();
	}

	public String Compose()
	{
		return NParamCompose("RPAD");
	}

        public String GetName()
        {
                return "RPAD";
        }
}
