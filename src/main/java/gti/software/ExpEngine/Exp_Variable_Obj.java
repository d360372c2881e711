/*
 * Implements an operand node that reads its value from an Exp_Variable at evaluation time rather
 * than at parse time. Because of that, changing VarValue after parsing changes the results, and
 * IsDynamic always reports true. The data type comes from the variable's tag, and Compose writes
 * the name back, in brackets when it was written that way.
 */
package gti.software.ExpEngine;

public class 
Exp_Variable_Obj 
extends 
Exp_Obj
{
	/**
	 * Holds the same Exp_Variable instance that was passed in, so updates made through that
	 * instance are seen here.
	 */
	private
	Exp_Variable 
	Var = null;


	
	//---------------------------------------------------------------------------
	public 
	Exp_Variable_Obj(
			final Exp_Variable var,
			final int start,
			final int stop) 
	{
		super(start,stop);
		Var = var;
	}




	//---------------------------------------------------------------------------
	@Override
	public 
	int 
	GetIntValue()
	{
		// A null value yields 0. Otherwise the cast must match the boxed class, so a Double stored
		// in an INT_TYPE variable would throw ClassCastException.
		if(Var.VarValue == null)
			return 0;
		return (Integer)Var.VarValue;
	}




	//---------------------------------------------------------------------------
	@Override
	public
	String 
	GetStringValue()
	{
		if(Var.VarValue == null)
			return "";
		return (String)Var.VarValue;
	}




	//---------------------------------------------------------------------------
	@Override
	public 
	double 
	GetDoubleValue()
	{
		if(Var.VarValue == null)
			return 0.0;
		return (Double)Var.VarValue;
	}




	//---------------------------------------------------------------------------
	@Override
	public
	Exp_Obj_Type
	GetType()
	{
		return Exp_Obj_Type.OPERAND_TYPE;
	}




	//---------------------------------------------------------------------------
	@Override
	public
	Exp_Data_Type
	GetDataType()
	{
		return Var.VarType;
	}




	//---------------------------------------------------------------------------
	@Override
	public
	String
	Compose()
	{
		// Restores the bracketed form for complex names, so a name "Unit Price" composes as "[Unit
		// Price]".
		if(Var.ComplexNameFlag)
			return "[" + Var.VarName + "]";
		return Var.VarName;
	}
	
	
	
	
	//---------------------------------------------------------------------------
	@Override
	public 
	String 
	GetName()
	{
		// Prefixes the class name, so a variable "qty" yields "Exp_Variable_Objqty".
		return "Exp_Variable_Obj" + Var.VarName;
	}
	
	
	
	
	//---------------------------------------------------------------------------
	@Override
	public 
	boolean 
	IsDynamic()
	{
		return true;
	}







}
