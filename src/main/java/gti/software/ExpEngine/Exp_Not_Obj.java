/*
 * Unary logical negation: GetIntValue gives 1 when the single child is zero, 0.0 or an empty
 * string, else 0, and the string and double accessors both derive from that int. It composes as a
 * "NOT " prefix.
 */
package gti.software.ExpEngine;

public class Exp_Not_Obj extends Exp_Unary_Obj
{
	public Exp_Not_Obj(int StartPos, int StopPos)
	{
		super(StartPos, StopPos);
	}

	public Exp_Not_Obj(Exp_Obj left_obj, int StartPos, int StopPos)
	{
		super(left_obj, StartPos, StopPos);
	}

	public int GetIntValue()
	{
		int Value;

		Value = 0;

		// The switch uses the raw Exp_Data_Type value, so STRING_TYPE (3), NO_TYPE and TYPE_ERROR
		// match no case and give 0.
		switch (Obj.GetDataType().value) {
		case 1:	// Int
			if (Obj.GetIntValue() == 0) {
				Value = 1;
			}
			break;

		case 2:	// Double
			if (Obj.GetDoubleValue() == 0.0) {
				Value = 1;
			}
			break;

		case 4:	// Variant
			if (Obj.GetStringValue().length() == 0) {
				Value = 1;
			}
		}

		return Value;
	}

	public String GetStringValue()
	{
		int Value = GetIntValue();
		String StringValue;

		if (Value == 0) {
			StringValue = "FALSE";
		}
		else {
			StringValue = "TRUE";
		}

		return StringValue;
	}

	public double GetDoubleValue()
	{
		double Value = (double) GetIntValue();
		return Value;
	}

	public Exp_Priorities GetPriority()
	{
		return Exp_Priorities.NOT_PRIORITY;
	}

	public String Compose()
	{
		// This adds no parentheses of its own around the child's text.
		String Result = "NOT " + Obj.Compose();
		return Result;
	}

	public Exp_Data_Type GetDataType()
	{
		Exp_Data_Type DataType;

		// A STRING_TYPE child is reported as TYPE_ERROR, while a variant child still counts as
		// int.
		if (Obj.GetDataType() == Exp_Data_Type.STRING_TYPE) {
			DataType = Exp_Data_Type.TYPE_ERROR;
		}
		else {
			// The data type will either be int or double, return int
			DataType = Exp_Data_Type.INT_TYPE;
		}

		return DataType;
	}

	public String GetName()
	{
		return "Exp_Not_Obj (NOT)";
	}
}
