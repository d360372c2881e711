/*
 * Marker expression node that reports STOP_TYPE; unlike the start marker, it keeps the priority
 * inherited from Exp_Obj.
 */
package gti.software.ExpEngine;

public class Exp_Stop_Obj extends Exp_Obj
{

	public Exp_Stop_Obj()
	{

		
	}
	
	public Exp_Stop_Obj(int startPos, int stopPos)
	{
		super(startPos, stopPos);
		
		
	}
	
	@Override
	public Exp_Obj_Type GetType() {

		return Exp_Obj_Type.STOP_TYPE;
	}

	@Override
	public String GetName()
	{

		return("Exp_Stop_Obj");
	}
	
	
	
}
