/*
 * Implements RTRIM by evaluating the first parameter as a string and passing it to
 * Exp_Utilities.TrimRight; parameter checks come from Exp_String_Function_Obj.Validate.
 */
package gti.software.ExpEngine;

public class Exp_RTrim_String_Obj extends Exp_String_Function_Obj
{

	public Exp_RTrim_String_Obj(int startPos, int stopPos)
	{
		super(startPos, stopPos);
		
	}

	@Override
	public String GetStringValue()
	{

		return(Exp_Utilities.TrimRight(m_expList.get(0).GetStringValue()));
	}

	@Override
	public String Compose()
	{

		return(NParamCompose(GetName()));
	}

	@Override
	public String GetName()
	{

		return("RTRIM");
	}
	
	
	

}
