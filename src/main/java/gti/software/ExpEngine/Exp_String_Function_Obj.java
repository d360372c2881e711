/*
 * Shared base for string functions that fixes the result type to STRING_TYPE at the lowest
 * priority. It also supplies zero numeric values and an empty name and string value for subclasses
 * to override. Validate enforces the common parameter shape: one String parameter followed by any
 * number of Int parameters. It returns the first failure it finds, or an OK result.
 */
package gti.software.ExpEngine;

public abstract class Exp_String_Function_Obj extends Exp_N_Parameter_Function_Obj
{

	public Exp_String_Function_Obj()
	{


		
	}
	
	public Exp_String_Function_Obj(int startPos, int stopPos)
	{
		super(startPos, stopPos);
		
		
	}

	
	@Override
	public Exp_Priorities GetPriority()
	{


		return Exp_Priorities.LOWEST;
	}

	@Override
	public Exp_Data_Type GetDataType()
	{

		return Exp_Data_Type.STRING_TYPE;
	}

	@Override
	public double GetDoubleValue()
	{

		return 0;
	}

	@Override
	public int GetIntValue()
	{

		return 0;
	}

	@Override
	public String GetName()
	{

		return "";
	}

	@Override
	public String GetStringValue()
	{

		return "";
	}
	
	@Override
	public Exp_Validate_Return_Obj Validate()
	{


		int paramCount=m_expList.size();

		// An empty parameter list is caught first, because the next check reads index 0.
		if(paramCount==0)
		{

			return(new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_EXPECTING_PARAMETER,
					"String Functions muyst have at least 1 parameter",StartPos,StopPos));
			
			
		}
		
		if(m_expList.get(0).GetDataType()!=Exp_Data_Type.STRING_TYPE)
		{

			return(new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_STRING_EXPECTED,
					"String Function expecting first parameter to be a String type.",StartPos,StopPos));
			
			
		}
		
		// Every parameter after the first must be INT_TYPE; e.g. SUBSTR(s, 1, 2) passes, while
		// SUBSTR(s, "x") fails, and the message reports the position counted from 1, so "parameter
		// 2".
		for(int i=1;i<paramCount;i++)
		{

			if(m_expList.get(i).GetDataType()!=Exp_Data_Type.INT_TYPE)
			{

				return(new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_STRING_EXPECTED,
						String.format("String Function expecting parameter %d to be Int type.", i+1),StartPos,StopPos));
				
				
			}
			
			
		}
		
		
		
		
		return(new Exp_Validate_Return_Obj()); //return OK
	}
	
	
	
}
