/*
 * Holds static string and token helpers shared by the expression engine. They map data type codes
 * to display names, prettify identifiers, compare strings under relational tokens (including
 * end-anchored wildcards), slice and trim strings, classify token codes and turn booleans into 0
 * or 1. CompareStrings sends SQL_LIKE to IsSqlLikeMatch, and IsSqlLikeMatch relies on Left and
 * Right for its slicing.
 */
package gti.software.ExpEngine;

public class 
Exp_Utilities 
{
	//---------------------------------------------------------------------------
	public
	static
	String
	GetDataTypeName(Exp_Obj.Exp_Data_Type t)
	{
		// Any code not listed below keeps "UNKNOWN"; 4 is one example.
		String typeName = "UNKNOWN";
		final int v = t.value;

		if(v == 0)
			typeName = "NO TYPE";
		else if (v == 1)
			typeName = "INTEGER";
		else if (v == 2)
			typeName = "DOUBLE";
		else if (v == 3)
			typeName = "STRING";
		else if (v == 5)
			typeName = "TYPE ERROR";
			
		return typeName;
	}


	//---------------------------------------------------------------------------
	static
	public 
	String
	Pretty0(final String str)
	{
		String cur;
		String new_str;

		// Lower-cases the whole string, then upper-cases the first character and every character
		// that follows a space, '-', '/' or '_'. For example, "HELLO_wORLD-x" becomes
		// "Hello_World-X". An empty string yields an empty string.
		cur = str.toLowerCase();
		new_str="";
		for(int i=0;i<cur.length();i++)
		{
			if(
					i == 0 ||
					cur.substring(i-1, i).equals(" ") ||
					cur.substring(i-1, i).equals("-") ||
					cur.substring(i-1, i).equals("/") ||
					cur.substring(i-1, i).equals("_"))
			{
				new_str = new_str + cur.substring(i, i+1).toUpperCase();
			}
			else
			{
				new_str = new_str + cur.substring(i, i+1);
			}
		}
		
		return new_str;
	}


	//---------------------------------------------------------------------------
	static public String
	Pretty1(final String str)
	{
		String s;
		
		final String u = "_";

		// Replaces each underscore with a space and leaves case untouched, so "a_b_" becomes "a b
		// ".
		s = "";
		for(int i=0;i<str.length();i++)
		{
			if(str.substring(i, i+1).equals(u))
			{
				s = s + " ";
			}
			else
			{
				s = s + str.substring(i, i+1);
			}
		}
		
		return s;
	}


	//---------------------------------------------------------------------------
	static final 
	public
	String 
	Pretty2(final String str)
	{
		final String u = "_";

		// Runs the same capitalization pass as Pretty0 and then replaces underscores with spaces,
		// so "MY_FIELD" becomes "My Field".
		String cur;
		cur = str.toLowerCase();
		String new_str = "";
		for(int i=0;i<cur.length();i++)
		{
			if(
					i == 0 ||
					cur.substring(i-1, i).equals(" ") ||
					cur.substring(i-1, i).equals("-") ||
					cur.substring(i-1, i).equals("/") ||
					cur.substring(i-1, i).equals(u))
			{
				new_str = new_str + cur.substring(i, i+1).toUpperCase();
			}
			else
			{
				new_str = new_str + cur.substring(i, i+1);
			}
		}
		
		String s = "";
		for(int i=0;i<str.length();i++)
		{
			if(new_str.substring(i, i+1).equals(u))
			{
				s = s + " ";
			}
			else
			{
				s = s + new_str.substring(i, i+1);
			} 
				
		}
		
		return s;
	}



	//---------------------------------------------------------------------------
	static public
	boolean 
	CompareStrings(
		final String str,
		String pattern,
		final Exp_Obj.Exp_Token_Type relationalToken)
	{
		// Every branch compares without regard to case. Only EQUAL gives '*' a meaning, and only
		// as the first or last character of the pattern.
		if(relationalToken == Exp_Obj.Exp_Token_Type.EQUAL)
		{
			boolean star_end;
			boolean star_beg;

			if(
				pattern.startsWith("*"))
			{
				// Strips the wildcard so that the remaining text can be compared directly. A
				// pattern of just "*" is left empty with only star_beg set, so the suffix test
				// below matches any string.
				pattern = pattern.substring(1);
				star_beg = true;
			}
			else
			{
				star_beg = false;
			}

			if(
				pattern.endsWith("*"))
			{
				pattern = pattern.substring(0,pattern.length() - 1);
				star_end = true;
			}
			else
			{
				star_end = false;
			}
			
			//---------------------------------------------
			if(!star_end && !star_beg)
			{
				if(str.compareToIgnoreCase(pattern) == 0)
					return true;

				return false;
			}

			//---------------------------------------------
			int str_len;
			int pat_len;

			str_len = str.length();
			pat_len = pattern.length();

			//---------------------------------------------
			if(star_end &&
					!star_beg)
			{
				//Check length.
				if(str_len < pat_len)
					return false;

				String sub;

				//Get sub-string.
				sub = str.substring(0,pat_len);

				//Compare sub-strings.
				if(sub.compareToIgnoreCase(pattern) == 0)
					return true;

				return false;
			}

			//---------------------------------------------
			if(
					!star_end &&
					star_beg)
			{
				//Check length.
				if(str_len < pat_len)
					return false;

				String sub;

				//Get sub-string.
				sub = str.substring(str_len - pat_len);

				//Compare sub-strings.
				if(sub.compareToIgnoreCase(pattern) == 0)
					return true;

				return false;
			}

			//---------------------------------------------
			if(
					star_end &&
					star_beg
				)
			{ 
				String lstr;
				// Both sides are lower-cased first because contains is case-sensitive. This gives
				// a case-insensitive substring test for "*abc*".
				lstr = str.toLowerCase();
				pattern = pattern.toLowerCase();

				if(lstr.contains(pattern))
				{ 
					return true;
				}
				return false;
			}
			return false;
		}
		else if(relationalToken == Exp_Obj.Exp_Token_Type.NOT_EQUAL)
		{
			// Tokens other than EQUAL and SQL_LIKE compare the full pattern, so any '*' in it is
			// treated as a literal character.
			if(str.compareToIgnoreCase(pattern) != 0)
				return true;
			return false;
		}
		else if(relationalToken == Exp_Obj.Exp_Token_Type.LESS)
		{
			if(str.compareToIgnoreCase(pattern) < 0)
				return true;
			return false;
		}
		else if(relationalToken == Exp_Obj.Exp_Token_Type.GREATER)
		{
			if(str.compareToIgnoreCase(pattern) > 0)
				return true;
			return false;
		}
		else if(relationalToken == Exp_Obj.Exp_Token_Type.LESS_EQUAL)
		{
			if(str.compareToIgnoreCase(pattern) <= 0)
				return true;
			return false;
		}
		else if(relationalToken == Exp_Obj.Exp_Token_Type.GREATER_EQUAL)
		{
			if(str.compareToIgnoreCase(pattern) >= 0)
				return true;
			return false;
		}
		else if(relationalToken == Exp_Obj.Exp_Token_Type.SQL_LIKE)
		{
			return IsSqlLikeMatch(str,pattern);
		}
		else
		{
			// Any other token, including null, gives false.
			return false;
		}
	}




	//---------------------------------------------------------------------------
	static final public
	String 
	Right(final String str, final int num_chars)
	{
		// Returns str itself when num_chars reaches or exceeds its length. Otherwise it returns
		// the last num_chars characters, so Right("abcdef", 2) gives "ef".
		final int str_len = str.length();
		if(num_chars >= str_len)
			return str;
		return str.substring(str_len - num_chars);
	}




	//---------------------------------------------------------------------------
	static final public 
	String 
	Left(
			final String str,
			final int num_chars)
	{
		// Returns str itself when num_chars reaches or exceeds its length. Otherwise it returns
		// the first num_chars characters, so Left("abcdef", 2) gives "ab".
		if(num_chars >= str.length())
			return str;
		return str.substring(0,num_chars);
	}




	//---------------------------------------------------------------------------
	static final public
	boolean 
	IsSqlLikeMatch(
			String str,
			String pattern)
	{
		boolean star_end;
		boolean star_beg;
		final int last_char;

		// This is the length before any stripping. '%' is honoured only as the first or last
		// character, and a '%' anywhere else is compared literally.
		last_char = pattern.length();

		if(Left(pattern,1).compareTo("%") == 0)
		{
			// Drops the leading '%'. For "%ab%" (length 4), Right(…, 3) gives "ab%", and the next
			// step then trims it to "ab".
			pattern = Right(pattern, last_char - 1);
			star_beg = true;
		}
		else
		{
			star_beg = false;
		}

		// A bare "%" is already empty at this point, so Right returns "" and no trailing flag is
		// set. The suffix branch then matches any str.
		if(Right(pattern,1).compareTo("%") == 0)
		{
			pattern = Left(pattern,pattern.length() - 1);
			star_end = true;
		}
		else
		{
			star_end = false;
		}

		//---------------------------------------------------------------
		if(!star_end && !star_beg)
		{
			if(str.compareToIgnoreCase(pattern) == 0)
				return true;
			return false;
		}
		//---------------------------------------------------------------
		int str_len;
		int pat_len;
		str_len = str.length();
		pat_len = pattern.length();

		//---------------------------------------------------------------
		if(star_end &&
				!star_beg)
		{
			//Check length.
			if(str_len < pat_len)
				return false;

			String sub;

			//Get sub-string.
			sub = str.substring(0,pat_len);

			//Compare sub-strings.
			if(sub.compareToIgnoreCase(pattern) == 0)
				return true;

			return false;
		}
		//---------------------------------------------------------------
		if(
				!star_end &&
				star_beg)
		{
			//Check length.
			if(str_len < pat_len)
				return false;

			String sub;

			//Get sub-string.
			sub = Right(str,pat_len);

			//Compare sub-strings.
			if(sub.compareToIgnoreCase(pattern) == 0)
				return true;

			return false;
		}
		//---------------------------------------------------------------
		if(
				star_end &&
				star_beg)
		{
			String lstr;
			lstr = str.toLowerCase();
			pattern = pattern.toLowerCase();

			return lstr.contains(pattern);

		}
		return false;
	}




	//---------------------------------------------------------------------------
	static final public
	String 
	TrimRight(final String s)
	{
		// Walks back from the end past every character at or below ' ', which covers spaces and
		// control characters. For "ab \t", len stops at 1 and becomes 2, giving "ab". An all-blank
		// string yields "". The original instance is returned when nothing is trimmed.
		final int originalLength = s.length();
		int len = originalLength - 1;
		while ((len >= 0) && (s.charAt(len) <= ' ')) // <= also trims control characters.
		{
			len--;
		}
		len++;
		return (len < originalLength) ? s.substring(0, len) : s;
	}




	//---------------------------------------------------------------------------
	static final public
	String 
	TrimLeft(final String s)
	{
		final int originalLength = s.length();
		int pos = 0;
		// Advances past leading characters at or below ' '. For "  ab", pos reaches 2, giving
		// "ab". An all-blank string yields "".
		while ((pos < originalLength) && (s.charAt(pos) <= ' ')) // <= also trims control characters.
		{
			pos++;
		}
		return (pos > 0) ? s.substring(pos) : s;
	}




	//---------------------------------------------------------------------------
	static 
	public 
	boolean 
	IsBinaryOperandToken(final int tokenType) 
	{
		boolean 	isOperand;

	
		// Token codes 0, 5–11 and 13–21 count as non-operands. Every other value, including 12, 22
		// and negative numbers, is reported as an operand.
		if(
				tokenType == 0 
				|| (tokenType >= 5 && tokenType <= 11)
				|| (tokenType >= 13 && tokenType <= 21)
			)
		{
			isOperand = false;
		}
		else 
		{
			isOperand = true;
		}
		
		return isOperand;
	}


	

	
	
	
	//---------------------------------------------------------------------------
	final static 
	public
	int
	NormalizeBoolean(final boolean b)
	{
		// Maps true to 1 and false to 0, so boolean results can flow through the integer value
		// path.
		if(b)
			return 1;
		return 0;
	}






}
