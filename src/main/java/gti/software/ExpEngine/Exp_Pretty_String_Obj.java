/*
 * PRETTY function: takes a string argument and an optional int format selector, defaulting to 0,
 * and passes the string to the matching Exp_Utilities Pretty routine. Validate checks only the
 * argument types, and Compose renders PRETTY(...) with comma-separated arguments.
 */
package gti.software.ExpEngine;

public class Exp_Pretty_String_Obj extends Exp_String_Function_Obj
{
        public Exp_Pretty_String_Obj(int StartPos, int StopPos)
        {
                super(StartPos, StopPos);
        }

	public String GetStringValue()
	{
		String StringValue;
		int FormatType;

		StringValue = m_expList.get(0).GetStringValue();

		// With only one argument the format defaults to 0, so PRETTY(s) equals PRETTY(s, 0).
		if (m_expList.size() > 1) {
			FormatType = m_expList.get(1).GetIntValue();
		}
		else {
			FormatType = 0;
		}

		// Unknown format types leave the string unchanged
		switch (FormatType) {

		case 0:
			StringValue = Exp_Utilities.Pretty0(StringValue);
			break;

		case 1:
			StringValue = Exp_Utilities.Pretty1(StringValue);
			break;

		case 2:
			StringValue = Exp_Utilities.Pretty2(StringValue);
		}
		return StringValue;
	}

	public String Compose()
	{
		return NParamCompose("PRETTY");
	}

	public Exp_Validate_Return_Obj Validate()
	{
		int ParameterCount;
		Exp_Validate_Return_Obj ReturnObj;

		ParameterCount =m_expList.size();

		// Checks run in order and return on the first mismatch.
		if (m_expList.get(0).GetDataType() != Exp_Data_Type.STRING_TYPE) {
			ReturnObj = new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_STRING_EXPECTED, "Pretty Function expects first parameter to be String type.", StartPos, StopPos);
			return ReturnObj;
		}
		// The second argument is type-checked only when present, matching the default in
		// GetStringValue.
		if (ParameterCount > 1 && m_expList.get(1).GetDataType() != Exp_Data_Type.INT_TYPE) {
			ReturnObj = new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_INT_EXPECTED, "Pretty Function expects second parameter to be Int type.", StartPos, StopPos);
			return ReturnObj;
		}

		return new Exp_Validate_Return_Obj();
	}

        public String GetName()
        {
                return "PRETTY";
        }
}
