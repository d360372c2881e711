/*
 * Holds one lexical token: its type, its raw text and its start and stop positions in the source
 * expression. The numeric getters parse the text on every call and throw NumberFormatException
 * when it is not a valid number.
 */
package gti.software.ExpEngine;

import gti.software.ExpEngine.Exp_Obj.Exp_Token_Type;

public class Exp_Token
{

	public Exp_Token_Type TokenType=Exp_Token_Type.UNINITIALIZED;
	public int StartPos=0;
	public int StopPos=0;
	public String TokenBuffer="";
	
	public Exp_Token(Exp_Token_Type tokenType,String buffer,int startPos, int stopPos)
	{

		TokenType=tokenType;
		TokenBuffer=buffer;
		StartPos=startPos;
		StopPos=stopPos;
		
	}
	
	public int GetIntValue()
	{
		return(Integer.parseInt(TokenBuffer));
	}
	
	public double GetDoubleValue()
	{
		return(Double.parseDouble(TokenBuffer));
	}
	
	public String GetStringValue()
	{
		
		
		return TokenBuffer;
		
	}
	
	
}
