/*
 * Implements the + operator over two child expressions and returns the sum as an int, a double or
 * a string, depending on which getter is called. Each getter calls LoadChildInfo to read the
 * children's typed values, then switches on the combined type code. Int and double mixes are
 * widened to double, and two strings are joined for the string result or parsed for the numeric
 * ones. GetDataType chooses the result type from the children's types, which tells a caller which
 * getter fits.
 */
package gti.software.ExpEngine;

public class Exp_Binary_Add_Obj extends Exp_Binary_Arithmetic_Obj {
    public Exp_Binary_Add_Obj(Exp_Obj l, Exp_Obj r, int start, int stop) {
        super(l, r, start, stop);
    }

    public Exp_Binary_Add_Obj(int start, int stop) {
        super(start, stop);
    }

    @Override
    public int GetIntValue() {
        if (LoadChildInfo()) {
            try {
                // The cases follow LoadChildInfo's code: 9 is int+int, 17 is an int left with a
                // double right, 10 is a double left with an int right, 18 is double+double and 36
                // is string+string.
                switch (m_operationType) {

                    case 9: { // int, int
                        return m_valueIntLeft + m_valueIntRight;
                    }

                    case 17: { // int, double
                        // The cast truncates the double sum toward zero, so 2 and 1.9 give 3.9 and
                        // the method returns 3.
                        return (int) ((double) m_valueIntLeft + m_valueDoubleRight);
                    }

                    case 10: { // double, int
                        return (int) (m_valueDoubleLeft + (double) m_valueIntRight);
                    }

                    case 18: { // double, double
                        return (int) (m_valueDoubleLeft + m_valueDoubleRight);
                    }

                    case 36: { // string, string
                        // Each string is parsed on its own and the two ints are added, so "12" and
                        // "30" give 42. If either parse throws, the catch below makes the result
                        // 0.
                        return Integer.parseInt(m_valueStringLeft) + Integer.parseInt(m_valueStringRight);
                    }

                    default: {
                        return 0;
                    }
                }
            } catch (Exception e) {
                // Non-numeric strings evaluate to 0
            }
        }
        return 0;
    }

    @Override
    public String GetStringValue() {
        if (LoadChildInfo()) {
            switch (m_operationType) {

                case 9: { // int, int
                    return Integer.toString(m_valueIntLeft + m_valueIntRight);
                }

                case 17: { // int, double
                    return Double.toString((double) m_valueIntLeft + m_valueDoubleRight);
                }

                case 10: { // double, int
                    return Double.toString(m_valueDoubleLeft + (double) m_valueIntRight);
                }

                case 18: { // double, double
                    return Double.toString(m_valueDoubleLeft + m_valueDoubleRight);
                }

                case 36: { // string, string
                    return m_valueStringLeft + m_valueStringRight;
                }

                default: {
                    return "";
                }
            }
        }
        return "";
    }

    @Override
    public double GetDoubleValue() {
        if (LoadChildInfo()) {
            switch (m_operationType) {

                case 9: { // int, int
                    return ((double) m_valueIntLeft + (double) m_valueIntRight);
                }

                case 17: { // int, double
                    return ((double) m_valueIntLeft + m_valueDoubleRight);
                }

                case 10: { // double, int
                    return (m_valueDoubleLeft + (double) m_valueIntRight);
                }

                case 18: { // double, double
                    return (m_valueDoubleLeft + m_valueDoubleRight);
                }

                case 36: { // string, string
                    // Unlike the int getter, this joins the strings before parsing, so "1" and "2"
                    // give 12.0 rather than 3.0. Text that does not parse as a number makes
                    // Double.parseDouble throw NumberFormatException out of this method.
                    return Double.parseDouble(m_valueStringLeft + m_valueStringRight);
                }

                default: {
                    return 0;
                }
            }
        }
        return 0;
    }

    @Override
    public Exp_Priorities GetPriority() {
        return Exp_Priorities.ADD_SUB_PRIORITY;
    }

    @Override
    public Exp_Data_Type GetDataType() {

        Exp_Data_Type l_type, r_type;

        l_type = left.GetDataType();
        r_type = right.GetDataType();

        // Two strings give STRING_TYPE here, so + can join text. A string with any other type
        // gives TYPE_ERROR, and every remaining pair, including int with double, gives
        // DOUBLE_TYPE.
        if (l_type == Exp_Data_Type.INT_TYPE && r_type == Exp_Data_Type.INT_TYPE) {
            return Exp_Data_Type.INT_TYPE;
        } else if (l_type == Exp_Data_Type.STRING_TYPE && r_type == Exp_Data_Type.STRING_TYPE) {
            return Exp_Data_Type.STRING_TYPE;
        } else if (l_type == Exp_Data_Type.STRING_TYPE || r_type == Exp_Data_Type.STRING_TYPE) {
            return Exp_Data_Type.TYPE_ERROR;
        } else {
            return Exp_Data_Type.DOUBLE_TYPE;
        }
    }

    @Override
    public String Compose() {
        return BinaryCompose("+");
    }

    @Override
    public String GetName() {
        return "Exp_Binary_Add_Obj (+)";
    }
}
