/*
 * Implements SUBSTR, which returns the part of the first string that starts at the zero-based
 * index given by the second parameter, optionally limited to the length given by the third.
 */
package gti.software.ExpEngine;

public class Exp_Substr_Obj extends Exp_String_Function_Obj
{

	public Exp_Substr_Obj(int startPos, int stopPos)
	{
		super(startPos, stopPos);
		
	}

	@Override
	public String GetStringValue()
	{

		String buffer=m_expList.get(0).GetStringValue();
		int start=m_expList.get(1).GetIntValue();
		
		int len=-1;
		if(m_expList.size()>2)
			len=m_expList.get(2).GetIntValue();
		
		String result="";
		// A negative start gives an empty result.
		if(start>=0)
		{
			// Clamping start to the string length, and len to the characters left, keeps substring
			// in range; e.g. "hello" with start 3 and length 10 gives "lo", and start 9 gives "".
			start=Math.min(start, buffer.length());

			if(len>-1)
				
				result=buffer.substring(start, start+Math.min(len, buffer.length()-start));
			
			else
				
				result=buffer.substring(start);
						
		}//start is zero or pos
		
		
		return(result);
		
	}

	@Override
	public String Compose()
	{

		return(NParamCompose("SUBSTR"));
	}

	@Override
	public String GetName()
	{

		return("Substr");
	}
	
	

}
