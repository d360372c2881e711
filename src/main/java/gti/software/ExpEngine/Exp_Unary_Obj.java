/*
 * Defines the base for expression nodes that wrap a single operand node. Data type, the dynamic
 * flag and validation are all forwarded to that operand, and the source span is widened to cover
 * both this node and the operand. Compose and the value getters return neutral defaults here: an
 * empty string, 0 or 0.0. Obj must be set, by the three-argument constructor or by SetObj, before
 * GetDataType, IsDynamic, Validate, GetStart or GetStop is called, because each of them
 * dereferences it.
 */
package gti.software.ExpEngine;

public abstract class 
Exp_Unary_Obj 
extends 
Exp_Obj
{
	/**
	 * The wrapped operand. It stays null after the first two constructors until SetObj is called.
	 */
	protected 
	Exp_Obj 
	Obj = null;
	



	//---------------------------------------------------------------------------
	public
	Exp_Unary_Obj()
	{
		super();
	}
	
	
	
	
	//---------------------------------------------------------------------------
	public
	Exp_Unary_Obj(final int start,final int stop)
	{
		//Set position.
		super(start,stop);
	}
	
	
	
	
	//---------------------------------------------------------------------------
	public
	Exp_Unary_Obj(
			final Exp_Obj obj,
			final int start,
			final int stop)
	{
		//Set position.
		super(start,stop);
	
		//Set obj.
		Obj = obj;
	}




	//---------------------------------------------------------------------------
	public
	void
	SetObj(final Exp_Obj obj)
	{
		Obj = obj;
	}




	//---------------------------------------------------------------------------
	@Override
	public
	Exp_Obj_Type
	GetType()
	{
		return Exp_Obj_Type.UNARY_OPERATOR_TYPE;
	}




	//---------------------------------------------------------------------------
	@Override
	public
	Exp_Data_Type
	GetDataType()
	{
		// The operator's result type is taken to be the operand's type, whatever that is.
		return Obj.GetDataType();
	}
	
	
	
	
	//---------------------------------------------------------------------------
	@Override
	public
	boolean
	IsDynamic()
	{
		return Obj.IsDynamic();
	}
	





	//---------------------------------------------------------------------------
	//Validate operator.
	@Override
	public 
	Exp_Validate_Return_Obj 
	Validate()
	{
		// Validation passes straight through, so any error and the span it reports come from the
		// operand.
		return Obj.Validate();			
	}





	//---------------------------------------------------------------------------
	@Override
	public
	int
	GetStart()
	{
		// Picks the smaller of this node's start and the operand's start. For example, an operator
		// at 4 with an operand starting at 6 gives 4.
		int start;

		start = StartPos;
		int t = Obj.GetStart();
		if(t < start)
			start = t;
		
		return start;
	}
	
	
	
	
	//---------------------------------------------------------------------------
	@Override
	public
	int
	GetStop()
	{
		// Picks the larger of this node's stop and the operand's stop. For example, StopPos 4 with
		// an operand stopping at 9 gives 9, so the span covers the whole operand.
		int stop;

		stop = StopPos;
		int t = Obj.GetStop();
		if(t > stop)
			stop = t;
		
		return stop;
	}
	
	
	
	
	//---------------------------------------------------------------------------
	@Override
	public
	String
	Compose()
	{
		return "";
	}
	






	//---------------------------------------------------------------------------
	@Override
	public 
	double 
	GetDoubleValue()
	{
		return 0.0;
	}



	
	
	//---------------------------------------------------------------------------
	@Override
	public 
	int 
	GetIntValue()
	{
		return 0;
	}



	
	
	//---------------------------------------------------------------------------
	@Override
	public 
	String 
	GetName()
	{
		return "";
	}




	//---------------------------------------------------------------------------
	@Override
	public 
	String 
	GetStringValue()
	{
		return "";
	}
}
