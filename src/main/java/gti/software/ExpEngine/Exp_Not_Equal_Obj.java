/*
 * Binary relational node that yields 1 when its two child values differ and 0 otherwise, rendered
 * as "<>" at equality priority.
 */
package gti.software.ExpEngine;

public class Exp_Not_Equal_Obj extends Exp_Binary_Relational_Obj
{

        public Exp_Not_Equal_Obj(int StartPos, int StopPos)
        {
                super(StartPos, StopPos);
        }

        public Exp_Not_Equal_Obj(Exp_Obj left_obj, Exp_Obj right_obj, int StartPos, int StopPos)
        {
                super(left_obj, right_obj, StartPos, StopPos);
        }

	public int GetIntValue()
	{
		int Value = 0;

		if (LoadChildInfo()) {
			// Mixed int/double pairs compare after numeric promotion, so 2 <> 2.0 gives 0; a
			// string paired with a number matches no case and gives 0.
			switch (m_operationType) {
			case LEFT_LONG_TYPE + RIGHT_LONG_TYPE:
				if (m_valueIntLeft != m_valueIntRight) {
					Value = 1;
				}
				break;

			case LEFT_DOUBLE_TYPE + RIGHT_LONG_TYPE:
				if (m_valueDoubleLeft != m_valueIntRight) {
					Value = 1;
				}
				break;

			case LEFT_LONG_TYPE + RIGHT_DOUBLE_TYPE:
				if (m_valueIntLeft != m_valueDoubleRight) {
					Value = 1;
				}
				break;

			case LEFT_DOUBLE_TYPE + RIGHT_DOUBLE_TYPE:
				if (m_valueDoubleLeft != m_valueDoubleRight) {
					Value = 1;
				}
				break;

			case LEFT_STRING_TYPE + RIGHT_STRING_TYPE:
				// String pairs delegate to CompareStrings with the NOT_EQUAL token, and
				// NormalizeBoolean turns its result into the int returned.
				Value = Exp_Utilities.NormalizeBoolean(Exp_Utilities.CompareStrings(m_valueStringLeft, m_valueStringRight, Exp_Token_Type.NOT_EQUAL));
			}
		}

		return Value;
        }

	public Exp_Priorities GetPriority()
	{
		return Exp_Priorities.EQUAL_NOT_EQUAL_PRIORITY;
	}

	public String Compose()
	{
		return BinaryCompose("<>");
	}

	public String GetName()
	{
		return "Exp_Not_Equal_Obj (<>)";
	}



}
