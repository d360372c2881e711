/*
 * Holds the shared logic for operators with a left and a right child expression. LoadChildInfo
 * copies each child's value into the typed m_value fields and encodes the type pair in
 * m_operationType; subclass getters switch on that code, so it must run before they read those
 * fields. Validate checks both children, then rejects a string paired with a non-string. GetStart
 * and GetStop widen the source span to cover both children, and BinaryCompose rebuilds infix text,
 * adding parentheses where priority needs them.
 */
package gti.software.ExpEngine;

public abstract class Exp_Binary_Obj extends Exp_Obj {
    public Exp_Binary_Obj()
    {
    }

    public Exp_Binary_Obj(int start, int stop)
    {
        super(start, stop);
    }

    /**
     * Both children are stored as given. Most methods here dereference left and right, so with the
     * two-argument constructors the children stay null until SetLeft and SetRight are called.
     */
    public Exp_Binary_Obj(Exp_Obj l, Exp_Obj r, int start, int stop)
    {
        super(start, stop);

        left = l;
        right = r;
    }

    public void SetLeft(Exp_Obj l)
    {
        left = l;
    }

    public void SetRight(Exp_Obj r)
    {
        right = r;
    }

    @Override
    public Exp_Obj_Type GetType()
    {
        return Exp_Obj_Type.BINARY_OPERATOR_TYPE;
    }

    // Left operand sets 1/2/4 (int/double/string), right operand adds 8/0x10/0x20.
    public boolean LoadChildInfo()
    {
        // Clearing the code first keeps a value from an earlier call out of the |= below. The
        // switches use the type's value 1/2/3 for int, double and string. Any other type returns
        // false, and the subclass getters then return their zero or empty default.
        m_operationType = 0;

        switch (left.GetDataType().value)
        {
            case 1:
                m_valueIntLeft = left.GetIntValue();
                m_operationType = 1;
                break;

            case 2:
                m_valueDoubleLeft = left.GetDoubleValue();
                m_operationType = 2;
                break;

            case 3:
                m_valueStringLeft = left.GetStringValue();
                m_operationType = 4;
                break;

            default:

                return false;
        }

        // The right bits are ORed on top, so a double left (2) with a string right (0x20) gives
        // 34, which the AND and + switches send to default.
        switch (right.GetDataType().value)
        {
            case 1:
                m_valueIntRight = right.GetIntValue();
                m_operationType |= 8;
                break;

            case 2:
                m_valueDoubleRight = right.GetDoubleValue();
                m_operationType |= 0x10;
                break;

            case 3:
                m_valueStringRight = right.GetStringValue();
                m_operationType |= 0x20;
                break;

            default:
                return false;
        }

        return true;
    }

    @Override
    public boolean IsDynamic()
    {
        if (left.IsDynamic() || right.IsDynamic())
            return true;
        else
            return false;
    }

    @Override
    public Exp_Validate_Return_Obj Validate()
    {
        Exp_Validate_Return_Obj ret_obj;
        Exp_Data_Type l_dt;
        Exp_Data_Type r_dt;

        // Validate left object
        ret_obj = left.Validate();
        if (ret_obj.errorFlag != Exp_Error_Code.ERROR_CODE_VALID)
        {
            return ret_obj;
        }

        // Validate right object
        ret_obj = right.Validate();
        if (ret_obj.errorFlag != Exp_Error_Code.ERROR_CODE_VALID)
        {
            return ret_obj;
        }

        // Now compare the data type test.
        l_dt = left.GetDataType();
        r_dt = right.GetDataType();

        if (l_dt == Exp_Data_Type.STRING_TYPE && r_dt != Exp_Data_Type.STRING_TYPE)
        {
            return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_TYPE_MISMATCH,
                    "STRING Type cannot be used with " + Exp_Utilities.GetDataTypeName(r_dt) + " Type",
                    left.GetStart(), right.GetStop());
        }
        else if ((l_dt != Exp_Data_Type.STRING_TYPE) && (r_dt == Exp_Data_Type.STRING_TYPE))
        {
            return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_TYPE_MISMATCH,
                    "STRING Type cannot be used with " + Exp_Utilities.GetDataTypeName(l_dt) + " Type",
                    left.GetStart(), right.GetStop());
        }

        return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_VALID, "", 0, 0);
    }

    @Override
    public int GetStart()
    {
        int l_start, r_start, ans;

        // The result is the smallest of this node's own StartPos and both children's starts. For
        // example, StartPos 5, left start 7 and right start 3: ans becomes 7, then 5, then 3.
        ans = l_start = left.GetStart();
        if (l_start >= StartPos)
        {
            ans = StartPos;
        }

        r_start = right.GetStart();
        if (r_start < ans)
        {
            ans = r_start;
        }

        return ans;
    }


    @Override
    public int GetStop()
    {
        int l_stop, r_stop, ans;

        // Mirrors GetStart, taking the largest of StopPos and both children's stops.
        ans = l_stop = left.GetStop();
        if (l_stop <= StopPos)
        {
            ans = StopPos;
        }

        r_stop = right.GetStop();
        if (r_stop > ans)
        {
            ans = r_stop;
        }

        return ans;
    }


    public String BinaryCompose(String operation)
    {
        // Both sides use the same test: a child is wrapped in parentheses only when its priority
        // value is below this operator's and it is not a plain operand. For example, a child with
        // value 2 under an operator with value 3 is written as (child).
        boolean need_left_paren, need_right_paren;
        String result = "";

        // Compose the left element.
        need_left_paren =
            (((left.GetPriority().value < GetPriority().value) &&
              (left.GetType() != Exp_Obj_Type.OPERAND_TYPE)));

        need_right_paren =
            (((right.GetPriority().value >= GetPriority().value) ||
              (right.GetType() == Exp_Obj_Type.OPERAND_TYPE)) ?
                false : true);

        result = ((need_left_paren) ? ("(" + left.Compose() + ")") : left.Compose());

        result += (" " + operation + " ");

        result += ((need_right_paren) ? ("(" + right.Compose() + ")") : right.Compose());

        return result;
    }

    @Override
    public abstract String Compose();

    @Override
    public abstract Exp_Data_Type GetDataType();

    @Override
    public abstract double GetDoubleValue();

    @Override
    public abstract int GetIntValue();

    @Override
    public abstract String GetName();

    @Override
    public abstract String GetStringValue();

    protected Exp_Obj left = null;
    protected Exp_Obj right = null;

    /**
     * These fields hold the values read by the last LoadChildInfo call. Only the pair that matches
     * m_operationType is current; the others keep whatever an earlier call stored.
     */
    protected int m_valueIntLeft = 0;
    protected int m_valueIntRight = 0;

    protected double m_valueDoubleLeft = 0;
    protected double m_valueDoubleRight = 0;

    protected String m_valueStringLeft = "";
    protected String m_valueStringRight = "";

    /**
     * Holds the left code plus the right code; it is 0 before any load and after a failed left
     * lookup.
     */
    protected int m_operationType = 0;
}
