/*
 * Unary negation node: its numeric values are those of the wrapped Obj with the sign flipped, e.g.
 * 5 becomes -5.
 */
package gti.software.ExpEngine;

public class Exp_Unary_Minus extends Exp_Unary_Obj
{
public Exp_Unary_Minus(Exp_Obj obj,int startPos,int stopPos)
    {
    super(obj,startPos,stopPos);
    }
public Exp_Unary_Minus(int startPos,int stopPos)
    {
    super(startPos,stopPos);
    }
public int GetIntValue()
    {
    return -this.Obj.GetIntValue();
    }
public String GetStringValue()
    {
    // The string value passes through without a sign; only numeric reads negate.
    return this.Obj.GetStringValue();
    }
public double GetDoubleValue()
    {
    return -this.Obj.GetDoubleValue();
    }
public Exp_Priorities GetPriority()
    {
    return Exp_Priorities.UNARY_SUB_PRIORITY;
    }
public String Compose()
    {
    // No parentheses are added here around the operand's text.
    return "-" + this.Obj.Compose();
    }
public String GetName()
    {
    return "Exp_Unary_Minus (-)";
    }
}
