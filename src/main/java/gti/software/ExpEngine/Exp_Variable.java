/*
 * Represents a named variable as a boxed value plus a data type tag. Each typed constructor sets
 * VarType to match the value it boxes into VarValue, and Exp_Variable_Obj later casts VarValue
 * back according to that tag. The two-argument constructors set ComplexNameFlag to false.
 */
package gti.software.ExpEngine;

public class 
Exp_Variable 
{
	public String VarName;
	public Exp_Obj.Exp_Data_Type VarType;
	public Object VarValue;
	public boolean ComplexNameFlag;			//If true then name is composed in brackets.
	/**
	 * Starts at -1, and nothing in this class changes it.
	 */
	public int bindingPos = -1;


	
	//---------------------------------------------------------------------------
	public 
	Exp_Variable(
			final String n,
			final boolean complexNameFlag )
	{
		VarName = n;
		VarValue = null;
		ComplexNameFlag = complexNameFlag;
		// The name-only constructor leaves the value null but tags it as STRING_TYPE. Readers then
		// get their null defaults, such as "" or 0.
		VarType = Exp_Obj.Exp_Data_Type.STRING_TYPE;
	}

	
	
	
	//---------------------------------------------------------------------------
	public 
	Exp_Variable(
		final String n,
		final boolean complexNameFlag,
		final String v )
	{
		this(n,complexNameFlag);
		VarType = Exp_Obj.Exp_Data_Type.STRING_TYPE;
		VarValue = v;
	}
	
	
	
	
	//---------------------------------------------------------------------------
	public 
	Exp_Variable(
			final String n,
			final boolean complexNameFlag,
			final int v )
	{
		this(n,complexNameFlag);
		VarType = Exp_Obj.Exp_Data_Type.INT_TYPE;
		// The int is boxed to Integer. The tag and the boxed class must agree, because the readers
		// use direct casts.
		VarValue = v;
	}




	//---------------------------------------------------------------------------
	public 
	Exp_Variable(
			final String n,
			final boolean complexNameFlag,
			final double v )
	{
		this(n,complexNameFlag);
		VarType = Exp_Obj.Exp_Data_Type.DOUBLE_TYPE;
		VarValue = v;
	}

	
	
	
	//---------------------------------------------------------------------------
	public 
	Exp_Variable(
		final String n,
		final String v )
	{
		this(n,false,v);
	}
	
	
	
	
	//---------------------------------------------------------------------------
	public 
	Exp_Variable(
			final String n,
			final int v )
	{
		this(n,false,v);
	}




	//---------------------------------------------------------------------------
	public 
	Exp_Variable(
		final String n,
		final double v)
	{
		this(n,false,v);
	}


	
}
