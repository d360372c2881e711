/*
 * Implements the UPPER string function, which yields the upper-case form of its first argument's
 * string value. It writes itself back to text through NParamCompose under the same name that
 * GetName returns.
 */
package gti.software.ExpEngine;

public class 
Exp_Upper_Obj 
extends 
Exp_String_Function_Obj
{
	//---------------------------------------------------------------------------
	public
	Exp_Upper_Obj(int start,
			int stop
			)
	{
		super(start,stop);
	}




	//---------------------------------------------------------------------------
	public
	String
	GetStringValue()
	{
		// Only the first argument is read, and any further entries are ignored.
		// String.toUpperCase() uses the default locale.
		String val;

		//Get values.
		val = m_expList.get(0).GetStringValue();

		//Return value.
		return val.toUpperCase();
	}




	//---------------------------------------------------------------------------
	public
	String
	Compose()
	{
		return NParamCompose("UPPER");
	}
	
	
	
	
	//---------------------------------------------------------------------------
	public 
	String 
	GetName()
	{
		return "UPPER";
	}
}
