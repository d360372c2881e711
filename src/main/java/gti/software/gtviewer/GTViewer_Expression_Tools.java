/*
 * Builds an expression-variable table from the attribute and value map that the application's data
 * returns for a three-part data id. Each key is added as a variable with its value.
 */
package gti.software.gtviewer;

import android.content.Context;

import gti.software.ExpEngine.Exp_Variable;
import gti.software.ExpEngine.Exp_Variable_Table;

import java.util.HashMap;

public class GTViewer_Expression_Tools {
	
	public static Exp_Variable_Table GetVariableTableForDataId(long keyid1, long keyid2, long keyid3, Context context) throws GTI_Exception {
		GTViewer appContext = (GTViewer)context.getApplicationContext();
		
		Exp_Variable_Table varTable = new Exp_Variable_Table();
		
		HashMap<String, String> attrValueMap = appContext.GTVData.AsciiData.GetAttrValueMapFromDataId(keyid1, keyid2, keyid3);
		
		for(String curKey : attrValueMap.keySet()){
			String value = attrValueMap.get(curKey);
			// A trailing ".0" is cut off the key, so "RATING.0" becomes the variable "RATING".
			if(curKey.endsWith(".0")){
				curKey = GTI_Utilities.Left(curKey, curKey.length() - 2);
			}
			
			Exp_Variable curVar = new Exp_Variable(curKey, value);
			varTable.Add(curVar);
		}
			
		return varTable;
	}

}
