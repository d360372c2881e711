/*
 * Compares the left operand with the right and yields 1 when the left is greater than or equal,
 * otherwise 0. The parent turns this into "TRUE" or "FALSE".
 */
package gti.software.ExpEngine;

//  PURPOSE:    Subclass for the binary greater than or equal operator.
public class Exp_Greater_Equal_Obj extends Exp_Binary_Relational_Obj
{
    public Exp_Greater_Equal_Obj(Exp_Obj lhs, Exp_Obj rhs, final int startPos, final int stopPos) 
    { 
        super(lhs, rhs, startPos, stopPos); 
    }
    public Exp_Greater_Equal_Obj(final int startPos, final int stopPos) 
    { 
        super(startPos, stopPos); 
    }
    /* VIRTUAL FUNCTIONS */
    public int GetIntValue()
    {
        if (LoadChildInfo() == false)
        {
            return 0;
        }

        // 9: INT/INT, 10: DOUBLE/INT, 17: INT/DOUBLE, 18: DOUBLE/DOUBLE, 36: STRING/STRING
        switch (m_operationType)
        {
            case 9:
                return (m_valueIntLeft >= m_valueIntRight ? 1 : 0);
            case 10:
                // In mixed pairs the int is widened to double, so 2.5 and 2 give 1, while 1.5 and
                // 2 give 0.
                return (m_valueDoubleLeft >= m_valueIntRight ? 1 : 0);
            case 17:
                return (m_valueIntLeft >= m_valueDoubleRight ? 1 : 0);
            case 18:
                return (m_valueDoubleLeft >= m_valueDoubleRight ? 1 : 0);
            case 36:
                // String ordering comes from Exp_Utilities.CompareStrings with the GREATER_EQUAL
                // token, normalized to 0 or 1.
                return(Exp_Utilities.NormalizeBoolean(
                                Exp_Utilities.CompareStrings(m_valueStringLeft, m_valueStringRight, Exp_Token_Type.GREATER_EQUAL)));
        }
        // Any type pairing not listed above yields 0.
        return 0;
    }
 
    public Exp_Priorities GetPriority() { return Exp_Priorities.GREATER_LESS_PRIORITY; }
    public String GetName()
    {
        return "Exp_Greater_Equal_Obj (>=)";
    }
    public String Compose()
    {
        return BinaryCompose(">=");
    }
}
