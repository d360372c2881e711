/*
 * Multiplies a binary node's two child values: GetIntValue and GetDoubleValue call LoadChildInfo,
 * then choose a formula from the summed operand type flags. Mixed int and double pairs are
 * combined numerically, a string pair is parsed as numbers, and any other pairing keeps the
 * default zero.
 */
package gti.software.ExpEngine;

public class Exp_Mul_Obj extends Exp_Binary_Arithmetic_Obj
{
        public Exp_Mul_Obj(int StartPos, int StopPos)
        {
                super(StartPos, StopPos);
        }

        public Exp_Mul_Obj(Exp_Obj left_obj, Exp_Obj right_obj, int StartPos, int StopPos)
        {
                super(left_obj, right_obj, StartPos, StopPos);
        }

        public int GetIntValue()
        {
		int Value = 0;

		if (LoadChildInfo()) {
			// The key is one left flag plus one right flag, e.g. LEFT_DOUBLE_TYPE (2) +
			// RIGHT_LONG_TYPE (8) = 10; a string paired with a number, such as 4 + 8 = 12, matches
			// no case and returns 0.
			switch (m_operationType) {
			case LEFT_LONG_TYPE + RIGHT_LONG_TYPE:
				Value = m_valueIntLeft * m_valueIntRight;
				break;

			case LEFT_DOUBLE_TYPE + RIGHT_LONG_TYPE:
				// The double product is cast back to int, truncating toward zero: 2.5 * 3 = 7.5
				// gives 7.
				Value = (int) (m_valueDoubleLeft * m_valueIntRight);
				break;

			case LEFT_LONG_TYPE + RIGHT_DOUBLE_TYPE:
				Value = (int) (m_valueIntLeft * m_valueDoubleRight);
				break;

			case LEFT_DOUBLE_TYPE + RIGHT_DOUBLE_TYPE:
				Value = (int) (m_valueDoubleLeft * m_valueDoubleRight);
				break;

			case LEFT_STRING_TYPE + RIGHT_STRING_TYPE:
				Value = Integer.parseInt(m_valueStringLeft) * Integer.parseInt(m_valueStringRight);
			}
		}

		return Value;
        }

        public double GetDoubleValue()
        {
		double Value = 0.0;

		if (LoadChildInfo()) {
			try {
				switch (m_operationType) {
				case LEFT_LONG_TYPE + RIGHT_LONG_TYPE:
					// Casting the left operand first makes the multiplication happen in double, so
					// 100000 * 100000 yields 1.0E10 instead of a wrapped int.
					Value = (double) m_valueIntLeft * m_valueIntRight;
					break;

				case LEFT_DOUBLE_TYPE + RIGHT_LONG_TYPE:
					Value = m_valueDoubleLeft * m_valueIntRight;
					break;

				case LEFT_LONG_TYPE + RIGHT_DOUBLE_TYPE:
					Value = m_valueIntLeft * m_valueDoubleRight;
					break;

				case LEFT_DOUBLE_TYPE + RIGHT_DOUBLE_TYPE:
					Value = m_valueDoubleLeft * m_valueDoubleRight;
					break;

				case LEFT_STRING_TYPE + RIGHT_STRING_TYPE:
					Value = Double.parseDouble(m_valueStringLeft) * Double.parseDouble(m_valueStringRight);
				}
			}
			catch (Exception ex) {
				// Any failure, such as parsing "abc" in the string case, yields 0.0.
				Value = 0.0;
			}
		}

		return Value;
        }


        public String GetStringValue()
        {
                return "";
	}

	public Exp_Priorities GetPriority()
	{
		return Exp_Priorities.MUL_DIV_PRIORITY;
	}

	public String Compose()
	{
		return BinaryCompose("*");
	}


        public String GetName()
        {
                return "Exp_Mul_Obj (*)";
	}
}
