/*
 * Carries the result of a validation: an error code that defaults to valid, a message, and the
 * start/stop span it refers to. Both constructors are package-private, so instances are created
 * only within this package.
 */
package gti.software.ExpEngine;

public class 
Exp_Validate_Return_Obj 
{
	public Exp_Obj.Exp_Error_Code errorFlag = Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID;
	public String errorFlagMsg = "";
	public int start = 0;
	public int stop = 0;

	
	
	//---------------------------------------------------------------------------
	Exp_Validate_Return_Obj()
	{
		
	}




	//---------------------------------------------------------------------------
	Exp_Validate_Return_Obj
	(
			Exp_Obj.Exp_Error_Code e,
			final String m,
			final int s,
			final int p
	)
	{
		errorFlag = e;
		errorFlagMsg = m;
		start = s;
		stop = p;
	}
	



}
