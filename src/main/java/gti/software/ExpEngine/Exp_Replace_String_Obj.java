/*
 * Implements REPLACE, which swaps each literal occurrence of the second string in the first for
 * the third, or removes them when only two parameters are given. Validate replaces the inherited
 * check because every parameter here is a string, not an int.
 */
package gti.software.ExpEngine;

public class Exp_Replace_String_Obj extends Exp_String_Function_Obj
{

	public Exp_Replace_String_Obj(int startPos, int stopPos)
	{
		super(startPos, stopPos);
		
	}

	@Override
	public String GetStringValue()
	{

		// String.replace matches text literally, not as a regex, and replaces all occurrences;
		// e.g. "a-b-c" with "-" and no third parameter gives "abc".
		String result=m_expList.get(0).GetStringValue().replace(m_expList.get(1).GetStringValue(),m_expList.size()>2?m_expList.get(2).GetStringValue():"");
		return(result);
		
	}

	@Override
	public String Compose()
	{

		return(NParamCompose(GetName()));		
	}

	@Override
	public Exp_Validate_Return_Obj Validate()
	{

		int paramCount=m_expList.size();

		// Index 1 is read unconditionally when the value is computed, so fewer than two parameters
		// must be rejected here.
		if(paramCount<2)
		{

			return(new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_EXPECTING_PARAMETER,
					"Replace Function expects at least 2 parameters.",StartPos,StopPos));
			
			
		}
		
		if(m_expList.get(0).GetDataType()!=Exp_Data_Type.STRING_TYPE)
		{

			return(new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_STRING_EXPECTED,
					"Replace Function expects first parameter to be String type.",StartPos,StopPos));
					
			
			
		}
		
		if(m_expList.get(1).GetDataType()!=Exp_Data_Type.STRING_TYPE)
		{

			return(new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_STRING_EXPECTED,
					"Replace Function expects second parameter to be String type.",StartPos,StopPos));
			
			
		}
		// The third parameter is optional, so its type is only checked when it exists.
		if((paramCount>2)&&(m_expList.get(2).GetDataType()!=Exp_Data_Type.STRING_TYPE))
		{

			return(new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_STRING_EXPECTED,
					"Replace Function expects third parameter to be String type.",StartPos,StopPos));
			
			
		}
		
		
		return(new Exp_Validate_Return_Obj()); //return OK
		
	}

	@Override
	public String GetName()
	{


		return("REPLACE");
	}
	

}
