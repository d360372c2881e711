/*
 * Abstract operand base that only renames the inherited Exp_Obj defaults to NOOP.
 */
package gti.software.ExpEngine;

public abstract class Exp_NOOP_Obj extends Exp_Obj
{
	public Exp_NOOP_Obj()
	{
		super();
	}

	public Exp_NOOP_Obj(int StartPos, int StopPos)
	{
		super(StartPos, StopPos);
	}

        public String GetName()
        {
                return "NOOP";
        }
}
