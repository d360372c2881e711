/*
 * A parser token for a closing parenthesis that carries only its position, its type and
 * CLOSE_PAREN_PRIORITY, with no value getters overridden here.
 */
package gti.software.ExpEngine;

//  PURPOSE:    Contains the parsed close parenthesis.
public class Exp_Close_Paren_Obj extends Exp_Obj
{
    public Exp_Close_Paren_Obj(final int startPos, final int stopPos) { super(startPos, stopPos); }
    /* VIRTUAL FUNCTIONS */
    public Exp_Priorities GetPriority() { return Exp_Priorities.CLOSE_PAREN_PRIORITY; }
    public Exp_Obj_Type GetType() { return Exp_Obj_Type.CLOSE_PAREN_TYPE; }
    public String   GetName()
    { 
        return "Exp_Close_Paren_Obj";
    }
}
