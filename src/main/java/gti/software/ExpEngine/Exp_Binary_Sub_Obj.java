/*
 * Subtracts the right operand from the left and returns an int, a double or an empty string,
 * depending on which getter is called. Each numeric getter first calls LoadChildInfo and returns
 * zero if it fails. It then picks the arithmetic by m_operationType, the left/right type pairing
 * listed below.
 */
package gti.software.ExpEngine;

//  PURPOSE:    Subclass for the binary subtraction operator.
public class Exp_Binary_Sub_Obj extends Exp_Binary_Arithmetic_Obj
{
    public Exp_Binary_Sub_Obj(Exp_Obj lhs, Exp_Obj rhs, final int startPos, final int stopPos) { super(lhs, rhs, startPos, stopPos); }
    public Exp_Binary_Sub_Obj(final int startPos, final int stopPos) { super(startPos, stopPos); }
    /* VIRTUAL FUNCTIONS */
    public int GetIntValue()
    {
        if (LoadChildInfo() == false)
        {
            return 0;
        }
        try
        {
            // 9: INT/INT, 10: DOUBLE/INT, 17: INT/DOUBLE, 18: DOUBLE/DOUBLE, 36: STRING/STRING
            switch (m_operationType)
            {
                case 9:
                    return m_valueIntLeft - m_valueIntRight;
                case 10:
                    // The subtraction is done in double and then truncated toward zero, so 7.9 - 2
                    // gives 5.9, returned as 5.
                    return (int)(m_valueDoubleLeft - m_valueIntRight);
                case 17:
                    return (int)((double)m_valueIntLeft - m_valueDoubleRight);
                case 18:
                    return (int)(m_valueDoubleLeft - m_valueDoubleRight);
                case 36:
                    // String operands must hold whole numbers, so "12" - "5" gives 7, while "1.5"
                    // makes parseInt throw and the catch turns that into 0.
                    return Integer.parseInt(m_valueStringLeft) - Integer.parseInt(m_valueStringRight);
            }
        }
        catch (Exception e)
        {
            //  IGNORE
        }
        return 0;
    }
    public double GetDoubleValue()
    {
        if (LoadChildInfo() == false)
        {
            return 0;
        }
        switch (m_operationType)
        {
            case 9:
                return (double)m_valueIntLeft - (double)m_valueIntRight;
            case 10:
                return m_valueDoubleLeft - (double)m_valueIntRight;
            case 17:
                return (double)m_valueIntLeft - m_valueDoubleRight;
            case 18:
                return m_valueDoubleLeft - m_valueDoubleRight;
            case 36:
                // There is no try in this getter, so a string that Double.parseDouble rejects
                // throws out of this method to the caller.
                return Double.parseDouble(m_valueStringLeft) - Double.parseDouble(m_valueStringRight);
        }
        return 0.0;
    }
    public String GetStringValue()
    {
        return "";
    }
    public Exp_Priorities GetPriority()   { return Exp_Priorities.ADD_SUB_PRIORITY; }
    public String         GetName()
    {
        return  "Exp_Binary_Sub_Obj (-)";
    }

    public String Compose()
    {
        return BinaryCompose("-");
    }
}
