/*
 * Implements LENGTH, which evaluates the first parameter as a string and returns its character
 * count, overriding the result type to INT_TYPE.
 */
package gti.software.ExpEngine;

public class Exp_String_Length_Obj extends Exp_String_Function_Obj
{


	public Exp_String_Length_Obj(int startPos, int stopPos)
	{
		super(startPos, stopPos);
		
	}

	@Override
	public int GetIntValue()
	{

		// Only the int getter is overridden, so the string and double values stay at the inherited
		// empty string and zero.
		String buffer=m_expList.get(0).GetStringValue();
		
		
		return(buffer.length());
	}

	@Override
	public String Compose()
	{

		return(NParamCompose(GetName()));
	}

	@Override
	public Exp_Data_Type GetDataType()
	{

		return Exp_Data_Type.INT_TYPE;
	}

	@Override
	public String GetName()
	{

		return("LENGTH");
	}

	

}
