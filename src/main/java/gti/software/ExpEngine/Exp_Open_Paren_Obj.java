/*
 * Marker node for an opening parenthesis in the token stream, carrying only its source span,
 * OPEN_PAREN_TYPE and the top OPEN_PAREN_PRIORITY value (9).
 */
package gti.software.ExpEngine;

public class Exp_Open_Paren_Obj extends Exp_Obj
{
        public Exp_Open_Paren_Obj(int StartPos, int StopPos)
        {
                super(StartPos, StopPos);
        }

	public Exp_Priorities GetPriority()
	{
		return Exp_Priorities.OPEN_PAREN_PRIORITY;
	}

        public Exp_Obj_Type GetType()
	{
		return Exp_Obj_Type.OPEN_PAREN_TYPE;
	}

        public String GetName()
        {
                return "Exp_Open_Paren_Obj";
        }
}
