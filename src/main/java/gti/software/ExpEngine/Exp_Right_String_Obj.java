/*
 * Implements RIGHT, returning the last N characters of the first, string parameter, where N comes
 * from the second, int parameter.
 */
package gti.software.ExpEngine;

public class Exp_Right_String_Obj extends Exp_String_Function_Obj
{

	public Exp_Right_String_Obj(int startPos, int stopPos)
	{
		super(startPos, stopPos);
		
	}

	@Override
	public String GetStringValue()
	{

		String buffer=m_expList.get(0).GetStringValue();
		int len=m_expList.get(1).GetIntValue();
		
		String retValue="";
		// A negative length yields an empty string without calling Exp_Utilities.Right.
		if(len>=0)
			retValue=Exp_Utilities.Right(buffer, len);
		
		return(retValue);
		
	}

	@Override
	public String Compose()
	{

		return(NParamCompose("RIGHT"));
	}

	@Override
	public String GetName()
	{

		return("Right");
	}
	

}
