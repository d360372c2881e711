package gti.software.gtviewer;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Tables of attribute/value pairs. Tables are keyed by upper-cased name, so lookups ignore case,
 * and TableList keeps insertion order for ToString.
 */
public class GTViewer_Embedded_Data {
	
	public GTViewer_Embedded_Data(String Data){
		TableMap = new HashMap<String, GTViewer_Embedded_Table>();
		TableList = new LinkedList<GTViewer_Embedded_Table>();
		// The collections must exist before ParseData fills them.
		ParseData(Data);
	}

	// Map used to store tables
	public HashMap<String, GTViewer_Embedded_Table> TableMap = null;
	
	// List of tables in the order in which they were added
	public List<GTViewer_Embedded_Table> TableList = null;
	
	void Reset(){
		TableMap.clear();
		TableList.clear();
	}
	
	// Returns a GTViewer_Embedded_Table with the given name
	GTViewer_Embedded_Table GetTable(String tableName){
		// Missing tables are created and registered, so every lookup through GetTable adds a
		// table. "Pole" and "POLE" share one table, and the first spelling stays as TableName.
		GTViewer_Embedded_Table table = TableMap.get(tableName.toUpperCase());
		if (table == null) {
			table = new GTViewer_Embedded_Table(tableName);
			TableMap.put(tableName.toUpperCase(), table);
			TableList.add(table);
		}
		return table;
	}
	
	void SetTableAttrAndValue(String TableName, String AttrName, String Value){
		// Pairs seen before any table name have an empty table name and are dropped.
		if(TableName.compareTo("") == 0) return;
		
		Log.e("GTViewer", "Table: " + TableName + "  Attr: " + AttrName + "   Value: " + Value + "\n");
		
		GetTable(TableName).SetAttr(AttrName, Value);
	}
	
	// Parses in data
	void ParseData(String Data){
		// Reads "\tTable\aAttr\vValue..." with case-insensitive markers. For example,
		// "\tPole\aHeight\v40" sets Height=40 in table Pole. "\\" gives a literal backslash, and
		// any other backslash is kept as text.
		StringBuffer zsCurrentAttr = new StringBuffer(256);
		StringBuffer zsCurrentValue = new StringBuffer(256);
		int iLoc, iType;
		char c, cNext;
		String sNext, zsCurrentTable;
		boolean bDone = false;
		char[] cTempMessage;

		// iType: what the text being collected in zsCurrentValue is
		// 0: nothing yet
		// 1: attr name
		// 2: value
		// 3: table name
		iType = 0;

		zsCurrentTable = "";

		iLoc = 0;
		// The extra slot is never read, because the loop stops at Data.length().
		cTempMessage = new char[Data.length() + 1];
		Data.getChars(0, Data.length(), cTempMessage, 0);
		do {
			// ==================================================================
			// Get character at current location. Terminate if end of data
			// ==================================================================

			if (iLoc >= Data.length()) {
				bDone = true;
			} else {
				c = cTempMessage[iLoc];
				if (c == '\\') {
					if (iLoc + 1 < Data.length()) {
						cNext = cTempMessage[iLoc + 1];
						if (cNext == 't' || cNext == 'T') {
							// A new table marker closes the pending pair. A name without "\v" is
							// stored with an empty value.
							if (iType == 1) {
								sNext = GTI_Utilities.RestoreString(
										zsCurrentValue.toString()).trim();
								if (sNext.compareTo("") != 0) {
									SetTableAttrAndValue(zsCurrentTable,
											sNext, "");
									zsCurrentAttr = new StringBuffer("");
								}
							} else if (iType == 2) {
								sNext = GTI_Utilities.RestoreString(
										zsCurrentAttr.toString()).trim();
								if (sNext.compareTo("") != 0) {
									SetTableAttrAndValue(zsCurrentTable,
											sNext, GTI_Utilities.RestoreString(
													zsCurrentValue.toString())
													.trim());
									zsCurrentAttr = new StringBuffer("");
								}
							}
							zsCurrentValue = new StringBuffer("");
							iType = 3;
							iLoc++;
							bDone = false;
						} else if (cNext == 'a' || cNext == 'A') {
							if (iType == 1) {
								sNext = GTI_Utilities.RestoreString(
										zsCurrentValue.toString()).trim();
								if (sNext.compareTo("") != 0) {
									SetTableAttrAndValue(zsCurrentTable,
											sNext, "");
									zsCurrentAttr = new StringBuffer("");
								}
							} else if (iType == 2) {
								sNext = GTI_Utilities.RestoreString(
										zsCurrentAttr.toString()).trim();
								if (sNext.compareTo("") != 0) {
									SetTableAttrAndValue(zsCurrentTable,
											sNext, GTI_Utilities.RestoreString(
													zsCurrentValue.toString())
													.trim());
									zsCurrentAttr = new StringBuffer("");
								}
							}
							// Text between "\t" and "\a" names the table. An empty name keeps the
							// previous table.
							if (iType == 3) {
								sNext = GTI_Utilities.RestoreString(
										zsCurrentValue.toString()).trim();
								if (sNext.compareTo("") != 0) {
									zsCurrentTable = sNext;
									zsCurrentAttr = new StringBuffer("");
								}
							}
							zsCurrentValue = new StringBuffer("");

							iType = 1;
							iLoc++;
							bDone = false;
						} else if (cNext == 'v' || cNext == 'V') {
							if (iType == 1) {
								// At "\v" the collected text becomes the attribute name, and
								// collecting starts again for the value.
								zsCurrentAttr = new StringBuffer(
										zsCurrentValue.toString());
							} else if (iType == 3) {
								// ==========================================================
								// Check if string is empty.
								// If not, set current table to this string and
								// clear zsCurrentAttr to prepare for next attr
								// ==========================================================
								sNext = GTI_Utilities.RestoreString(
										zsCurrentValue.toString()).trim();
								if (sNext.compareTo("") != 0) {
									zsCurrentTable = sNext;
									zsCurrentAttr = new StringBuffer("");
								}
							}
							zsCurrentValue = new StringBuffer("");
							iType = 2;
							iLoc++;
							bDone = false;
						}

						// ==========================================================================
						// Escaped backslash. Allows backslashes to be entered
						// Append to current value
						// ===========================================================================
						else if (cNext == '\\') {
							zsCurrentValue.append("\\");
							iLoc++;
							bDone = false;
						} else {
							// For an unknown escape the backslash is kept, and the next character
							// is handled on the next pass.
							zsCurrentValue.append(c);
							bDone = false;
						}
					} else {
						// A backslash as the last character ends parsing and is dropped.
						bDone = true;
					}
				}

				// ==================================================================
				// If we are not at a backslash, append the character to the
				// current attr or value and continue parsing
				// ==================================================================
				else {
					zsCurrentValue.append(c);
					bDone = false;
				}
			}
			// Escape branches also advance iLoc, so each marker consumes two characters.
			iLoc++;
		} while (!bDone);

		// =======================================================================
		// All of message parsed. Insert current attr value pair.
		// =======================================================================
		if (iType == 1) {
			// ==========================================================
			// Attribute with no value
			// ==========================================================
			sNext = GTI_Utilities
					.RestoreString(zsCurrentValue.toString()).trim();
			// No marker follows the last pair, so it is flushed here or it would be lost.
			if (sNext.compareTo("") != 0) {
				SetTableAttrAndValue(zsCurrentTable, sNext, "");
			}
		}

		// ====================================================================
		// Insert current attr value
		// ====================================================================
		else if (iType == 2) {
			sNext = GTI_Utilities
					.RestoreString(zsCurrentAttr.toString()).trim();
			if (sNext.compareTo("") != 0) {
				SetTableAttrAndValue(zsCurrentTable, sNext,
						GTI_Utilities.RestoreString(zsCurrentValue.toString())
								.trim());

			}
		}
	}
	
	// Returns a formatted string
	String ToString(){
		// Concatenating tables in insertion order gives the same marker layout ParseData reads.
		StringBuffer ssString = new StringBuffer(512);
		
		for(GTViewer_Embedded_Table eTable : TableList) {
			ssString.append(eTable.ToString());
		}
		
		return ssString.toString();
	}
	
	// Removes the table with the given name and returns true on success.
	// Returns false if the table does not exist.
	boolean RemoveTable(String TableName){
		GTViewer_Embedded_Table table = TableMap.get(TableName.toUpperCase());
		
		if(table == null) return false;
		
		TableMap.remove(TableName.toUpperCase());
		TableList.remove(table);
		
		return true;
	}
	
	// Removes the attribute with the given name from the table and returns true on success.
	// Returns false if the attribute does not exist.
	boolean RemoveTable(String TableName, String AttrName){
		// GetTable creates a missing table, so asking about one adds an empty table and returns
		// false.
		GTViewer_Embedded_Table table = GetTable(TableName);
		
		if(table == null) return false;
		
		return table.RemoveAttr(AttrName);
	}
	
	void Dump(){
		Log.e("GTViewer", "Embedded Data:\n");
		for(GTViewer_Embedded_Table curTable : TableList){
			Log.e("GTViewer", "Table: " + curTable.TableName + "\n");
			
			for(GTViewer_Embedded_Attr curAttr : curTable.AttrList){
				Log.e("GTViewer", "Attr: " + curAttr.AttrName + "  Value: " + curAttr.Value + "\n");
			}
		}
		Log.e("GTViewer", "\n");
	}
	
	/**
	 * Values go into the table named by recordAppName, and existing attributes are overwritten.
	 * Always returns true.
	 */
	boolean AddDataCollectionRec(GTViewer_DataCollection_Record RecToAdd) {
		String TableName = RecToAdd.recordAppName;
		
		// =====================================================
		// copy attributes and values over to new table
		// =====================================================
		for (int i = 0; i < RecToAdd.attrValueList.size(); i++) {
			AttrValuePair avPair = RecToAdd.attrValueList.get(i);
			SetTableAttrAndValue(TableName, avPair.Attr, avPair.Value);
		}

		return true;
	}
	
	/**
	 * Values are copied in table order. A missing table is created empty.
	 */
	GTViewer_DataCollection_Record GetDataCollectionRec(String TableName){
		GTViewer_DataCollection_Record Record = new GTViewer_DataCollection_Record();
		GTViewer_Embedded_Table embeddedTable = GetTable(TableName);
		
		for(GTViewer_Embedded_Attr curAttr : embeddedTable.AttrList){
			Record.AddAttrValue(curAttr.AttrName, curAttr.Value);
		}
		
		return Record;
		
	}
	
	/**
	 * Returns 0 when GTI_STATE is absent or not an integer.
	 */
	int GetStateForTable(String StateTable){
		GTViewer_Embedded_Table eTable = GetTable(StateTable);
		return eTable.GetState();
	}

	boolean DoesAttrExistInTable(String AttrName, String StateTable){
		String AttrValue = GetTable(StateTable).GetValueForAttr(AttrName);
		// An attribute stored with an empty value counts as absent.
		return (AttrValue.compareTo("") != 0);
	}
	
	String GetValueForTable(String TableName, String AttrName){
		return GetTable(TableName).GetValueForAttr(AttrName);
	}
}
