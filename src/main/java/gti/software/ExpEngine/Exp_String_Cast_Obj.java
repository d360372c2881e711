/*
 * TOSTRING cast node that fixes its result type to STRING_TYPE and composes as TOSTRING(...),
 * leaving everything else to Exp_Cast_Obj.
 */
package gti.software.ExpEngine;

public class Exp_String_Cast_Obj extends Exp_Cast_Obj
{

	public Exp_String_Cast_Obj(int startPos, int stopPos)
	{
		super(startPos, stopPos);
		
	}

	@Override
	public String Compose()
	{
		return(NParamCompose("TOSTRING"));
	}

	@Override
	public Exp_Data_Type GetDataType()
	{

		return Exp_Data_Type.STRING_TYPE;
	}

	@Override
	public String GetName()
	{

		return("ToString");
	}
}
