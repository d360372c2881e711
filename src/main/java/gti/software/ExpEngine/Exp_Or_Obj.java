/*
 * Logical OR over a binary node's children: GetIntValue loads the child values, then yields 1 when
 * either side is truthy, meaning a nonzero number or a non-empty string, and 0 otherwise. It
 * composes as infix "OR" and holds OR_PRIORITY (1), the lowest operator rank.
 */
package gti.software.ExpEngine;

public class Exp_Or_Obj extends Exp_Binary_Relational_Obj
{
        public Exp_Or_Obj(int StartPos, int StopPos)
        {
                super(StartPos, StopPos);
        }

        public Exp_Or_Obj(Exp_Obj left_obj, Exp_Obj right_obj, int StartPos, int StopPos)
        {
                super(left_obj, right_obj, StartPos, StopPos);
        }

        public int GetIntValue()
        {
                int Value = 0;

                if (LoadChildInfo()) {
                        // The case key is one left flag plus one right flag; a string paired with
                        // a number, e.g. 4 + 8 = 12, matches no case and stays 0.
                        switch(m_operationType) {
                        case LEFT_LONG_TYPE + RIGHT_LONG_TYPE:
                                if (m_valueIntLeft != 0 || m_valueIntRight != 0) {
                                        Value = 1;
                                }
                                break;

                        case LEFT_DOUBLE_TYPE + RIGHT_LONG_TYPE:
                                // Mixed pairs test each side in its own type: 0.0 OR 3 gives 1,
                                // while 0.0 OR 0 gives 0.
                                if (m_valueDoubleLeft != 0.0 || m_valueIntRight != 0) {
                                        Value = 1;
                                }
                                break;

                        case LEFT_LONG_TYPE + RIGHT_DOUBLE_TYPE:
                                if (m_valueIntLeft != 0 || m_valueDoubleRight != 0.0) {
                                        Value = 1;
                                }
                                break;

                        case LEFT_DOUBLE_TYPE + RIGHT_DOUBLE_TYPE:
                                if (m_valueDoubleLeft != 0.0 || m_valueDoubleRight != 0.0) {
                                Value = 1;
                                }
                                break;

                        case LEFT_STRING_TYPE + RIGHT_STRING_TYPE:
                                // Strings are truthy by length alone, so "" OR "x" gives 1, and
                                // even "0" counts as true.
                                if (m_valueStringLeft.length() != 0 || m_valueStringRight.length() != 0) {
                                        Value = 1;
                                }
                                break;
                        }
                }

                return Value;
        }

	public Exp_Priorities GetPriority()
	{
		return Exp_Priorities.OR_PRIORITY;
	}

	public String Compose()
	{
		return BinaryCompose("OR");
	}


        public String GetName()
        {
                return "Exp_Or_Obj (OR)";
        }
}
