/*
 * Base for function nodes holding an ordered list of argument expressions added through
 * AddExpression. Composition, dynamic checks, validation and source span all iterate that list,
 * while the value accessors default to zero or empty until subclasses override them.
 */
package gti.software.ExpEngine;

import java.util.ArrayList;

/** 
 * Supports an arbitrary number of parameters in a function call.
**/
public abstract class Exp_N_Parameter_Function_Obj extends Exp_Obj
{
	protected ArrayList<Exp_Obj> m_expList;

	public Exp_N_Parameter_Function_Obj()
	{
		m_expList = new ArrayList<Exp_Obj>();
	}

	public Exp_N_Parameter_Function_Obj(int StartPos, int StopPos)
	{
		super(StartPos, StopPos);
		m_expList = new ArrayList<Exp_Obj>();
	}

	public void AddExpression(Exp_Obj Obj)
	{
		m_expList.add(Obj);
	}

	public Exp_Obj_Type GetType()
	{
		return Exp_Obj_Type.OPERAND_TYPE;
	}

	public Exp_Data_Type GetDataType()
	{
		return Exp_Data_Type.NO_TYPE;
	}

	/**
	 * Joins composed arguments with commas only between items: LEFT with arguments a and 3 gives
	 * LEFT(a,3), and an empty list gives LEFT().
	 */
	public String NParamCompose(String FunctionName)
	{
		String Result;

		Result = FunctionName + "(";
		for (int i = 0; i < m_expList.size(); ++i) {
			Result += m_expList.get(i).Compose();
			if (i < (m_expList.size() - 1)) {
				Result += ",";
			}
		}
		Result += ")";

		return Result;
	}

	public boolean IsDynamic()
	{
		for (int i = 0; i < m_expList.size(); ++i) {
			// Null entries are skipped here; one dynamic argument makes the whole call dynamic.
			if (m_expList.get(i) != null && m_expList.get(i).IsDynamic()) {
				return true;
			}
		}

		return false;
	}

	public Exp_Validate_Return_Obj Validate()
	{
		Exp_Validate_Return_Obj Obj;

		// Arguments are checked in list order and the first non-valid result is returned as is;
		// only when all pass does the base check run.
		for (int i = 0; i < m_expList.size(); ++i) {
			Obj = m_expList.get(i).Validate();
			if (Obj.errorFlag != Exp_Error_Code.ERROR_CODE_VALID) {
				return Obj;
			}
		}

		return super.Validate();
	}

	public int GetStart()
	{
		// The reported span widens to cover every argument, taking the smallest start here and the
		// largest stop below.
		int PotentialValue = StartPos;

		for (int i = 0; i < m_expList.size(); ++i) {
			int Value = m_expList.get(i).GetStart();
			if (Value < PotentialValue) {
				PotentialValue = Value;
			}
		}

		return PotentialValue;
	}

	public int GetStop()
	{
		int PotentialValue = StopPos;

		for (int i = 0; i < m_expList.size(); ++i) {
			int Value = m_expList.get(i).GetStop();
			if (Value > PotentialValue) {
				PotentialValue = Value;
			}
		}

		return PotentialValue;
	}

	public double GetDoubleValue()
	{
		return 0.0;
	}

	public int GetIntValue()
	{
		return 0;
	}

	public String GetName()
	{
		return "N_Parameter";
	}

	public String GetStringValue()
	{
		return "";
	}
}
