/*
 * Divides the left operand by the right and returns zero instead of dividing whenever the divisor
 * is zero. Both numeric getters call LoadChildInfo first and return zero if it fails. They then
 * branch on m_operationType, the left/right type pairing listed in the int getter. The int getter
 * truncates each quotient toward zero, and GetStringValue always returns "".
 */
package gti.software.ExpEngine;

//  PURPOSE:    Subclass for all the binary division operator.
public class Exp_Div_Obj extends Exp_Binary_Arithmetic_Obj
{
    public Exp_Div_Obj(Exp_Obj lhs, Exp_Obj rhs, final int startPos, final int stopPos)
    {
        super(lhs, rhs, startPos, stopPos); 
    }

    public Exp_Div_Obj(final int startPos, final int stopPos)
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

        try{
          // 9: INT/INT, 10: DOUBLE/INT, 17: INT/DOUBLE, 18: DOUBLE/DOUBLE, 36: STRING/STRING
          switch (m_operationType)
          {
            case 9:
                if (m_valueIntRight == 0)
                {
                    return(0);
                }
                // Java int division truncates, so 7 / 2 gives 3 and -7 / 2 gives -3.
                return (m_valueIntLeft / m_valueIntRight);
            case 10:
                if (m_valueIntRight == 0)
                {
                    return(0);
                }
                // The quotient is formed in double and then cast, so 7.5 / 2 gives 3.75, returned
                // as 3.
                return ((int)(m_valueDoubleLeft / (double)m_valueIntRight));
            case 17:
                if (m_valueDoubleRight == 0.0)
                {
                    return(0);
                }
                return ((int)((double)m_valueIntLeft / m_valueDoubleRight));
            case 18:
                if (m_valueDoubleRight == 0.0)
                {
                    return(0);
                }
                return ((int)(m_valueDoubleLeft / m_valueDoubleRight));
            case 36:
                // The divisor is parsed first so that a "0" string never reaches the division. A
                // non-integer string such as "2.5" throws, and the catch returns 0.
                if (Integer.parseInt(m_valueStringRight) == 0)
                {
                    return(0);
                }
                return (Integer.parseInt(m_valueStringLeft) / Integer.parseInt(m_valueStringRight));
            }
        }
        catch (Exception e)
        {
            //IGNORE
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
                if (m_valueIntRight == 0)
                {
                    return(0.0);
                }
                // Both sides are widened to double, so 7 / 2 gives 3.5 here, unlike in the int
                // getter.
                return ((double)m_valueIntLeft / (double)m_valueIntRight);
            case 10:
                if (m_valueIntRight == 0)
                {
                    return(0.0);
                }
                return (m_valueDoubleLeft / (double)m_valueIntRight);
            case 17:
                if (m_valueDoubleRight == 0.0)
                {
                    return(0.0);
                }
                return ((double)m_valueIntLeft / m_valueDoubleRight);
            case 18:
                if (m_valueDoubleRight == 0.0)
                {
                    return(0.0);
                }
                return (m_valueDoubleLeft / m_valueDoubleRight);
            case 36:
                if (Double.parseDouble(m_valueStringRight) == 0.0)
                {
                    // There is no try in this getter, so a string that Double.parseDouble rejects
                    // throws out to the caller.
                    return(0);
                }
                return (Double.parseDouble(m_valueStringLeft) / Double.parseDouble(m_valueStringRight));
        }
        return 0.0;
    }
    public String GetStringValue()
    {
        return "";
    }
    public Exp_Priorities GetPriority() { return Exp_Priorities.MUL_DIV_PRIORITY; }
    public String GetName()
    {
        return "Exp_Div_Obj (/)";
    }
    public String Compose()
    {
        return BinaryCompose("/");
    }
}
