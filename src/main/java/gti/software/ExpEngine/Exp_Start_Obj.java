/*
 * Marker expression node that reports START_TYPE and the lowest priority, optionally tagged with
 * source start and stop positions.
 */
package gti.software.ExpEngine;

public class Exp_Start_Obj extends Exp_Obj
{

	public Exp_Start_Obj()
	{


		
	}
	
	

	public Exp_Start_Obj(int startPos, int stopPos)
	{
		super(startPos, stopPos);
		
		
	}



	@Override
	public Exp_Priorities GetPriority()
	{


		return Exp_Priorities.LOWEST;
	}



	
	@Override
	public Exp_Obj_Type GetType() {

		return Exp_Obj_Type.START_TYPE;
	}
	
	@Override
	public String GetName()
	{


		return("Exp_Start_Obj");
	}
}
