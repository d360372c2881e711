/*
 * Keeps a case-insensitive registry of variables: names are upper-cased both when adding and when
 * looking up, so "Qty" and "QTY" refer to the same entry.
 */
package gti.software.ExpEngine;

import java.util.HashMap;
import java.util.Map;

public class 
Exp_Variable_Table 
{
	//Variables keyed by upper-case name.
	protected
	Map<String,Exp_Variable> VariableMap =	new HashMap<String,Exp_Variable>();




	//---------------------------------------------------------------------------
	public
	void
	Clear()
	{
		VariableMap.clear();
	}




	//---------------------------------------------------------------------------
	public
	Exp_Variable
	GetVariable(final String n)
	{
		final String m = n.toUpperCase();
		return VariableMap.get(m);
	}




	//---------------------------------------------------------------------------
	public
	boolean
	Add(final Exp_Variable obj)
	{
		final String m = obj.VarName.toUpperCase();

		// A duplicate name is rejected with false, and the variable already registered stays in
		// place.
		if(GetVariable(m) == null)
		{
			VariableMap.put(m, obj);
			return true;
		}

		return false;
	}
}
