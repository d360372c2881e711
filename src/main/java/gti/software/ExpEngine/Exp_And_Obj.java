/*
 * Evaluates a logical AND of two child expressions as the integer 1 or 0, and writes itself out as
 * "left AND right". GetIntValue first calls LoadChildInfo, which fills the typed left and right
 * value fields and sets m_operationType, then switches on that code to test both sides for
 * non-zero or non-empty values.
 */
package gti.software.ExpEngine;

public class Exp_And_Obj extends Exp_Binary_Relational_Obj {

    public Exp_And_Obj(Exp_Obj l, Exp_Obj r, int star, int stop) {
        super(l, r, star, stop);
    }

    public Exp_And_Obj(int star, int stop) {
        super(star, stop);
    }

    @Override
    public int GetIntValue() {
        int ret_val = 0;
        if (LoadChildInfo()) {
            // Each case number is the left code 1/2/4 plus the right code 8/0x10/0x20; for
            // example, an int left (1) with a double right (0x10) gives 17. Mixed string and
            // number pairs, such as 4+8=12, fall to default and yield 0.
            switch (m_operationType) {
                case 9: { // int, int
                    if (m_valueIntLeft != 0 && m_valueIntRight != 0) {
                        ret_val = 1;
                    }
                    break;
                }
                case 17: { // int, double
                    if (m_valueIntLeft != 0 && m_valueDoubleRight != 0) {
                        ret_val = 1;
                    }
                    break;
                }
                case 10: { // double, int
                    if (m_valueDoubleLeft != 0 && m_valueIntRight != 0) {
                        ret_val = 1;
                    }
                    break;
                }
                case 18: { // double, double
                    if (m_valueDoubleLeft != 0 && m_valueDoubleRight != 0) {
                        ret_val = 1;
                    }
                    break;
                }
                case 36: { // string, string
                    if ((m_valueStringLeft.length() != 0) && (m_valueStringRight.length() != 0)) {
                        ret_val = 1;
                    }
                    break;
                }
                default: {
                    ret_val = 0;
                }
            }
        }
        return ret_val;
    }

    @Override
    public Exp_Priorities GetPriority() {
        return Exp_Priorities.AND_PRIORITY;
    }

    @Override
    public String Compose() {
        return BinaryCompose("AND");
    }

    @Override
    public String GetName() {
        return "Exp_And_Obj (AND)";
    }
}
