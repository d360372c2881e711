/*
 * Serves as the base for binary arithmetic operators. It supplies the lowest priority and a
 * default rule for the result type, while its value getters, Compose and GetName return 0, 0.0 or
 * an empty string unless a subclass overrides them.
 */
package gti.software.ExpEngine;

public abstract class Exp_Binary_Arithmetic_Obj extends Exp_Binary_Obj {
    public Exp_Binary_Arithmetic_Obj() {
        super();
    }

    public Exp_Binary_Arithmetic_Obj(Exp_Obj l, Exp_Obj r, int start, int stop) {
        super(l, r, start, stop);
    }

    public Exp_Binary_Arithmetic_Obj(int start, int stop) {
        super(start, stop);
    }

    @Override
    public Exp_Priorities GetPriority() {
        return Exp_Priorities.LOWEST;
    }

    @Override
    public Exp_Data_Type GetDataType() {

        Exp_Data_Type l_type, r_type;

        l_type = left.GetDataType();
        r_type = right.GetDataType();

        // Two ints stay INT_TYPE and two strings are rejected as TYPE_ERROR. Every other pair,
        // including one string with a number, is reported as DOUBLE_TYPE.
        if (l_type == Exp_Data_Type.INT_TYPE && r_type == Exp_Data_Type.INT_TYPE) {
            return Exp_Data_Type.INT_TYPE;
        } else if (l_type == Exp_Data_Type.STRING_TYPE && r_type == Exp_Data_Type.STRING_TYPE) {
            return Exp_Data_Type.TYPE_ERROR;
        } else {
            return Exp_Data_Type.DOUBLE_TYPE;
        }
    }

    @Override
    public String Compose() {
        return "";
    }

    @Override
    public int GetIntValue() {
        return 0;
    }

    @Override
    public String GetStringValue() {
        return "";
    }

    @Override
    public double GetDoubleValue() {
        return 0.0;
    }

    @Override
    public String GetName() {
        return "";
    }
}
