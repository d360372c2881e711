/*
 * Keeps one dataset object per data id and answers attribute queries across them. GetAsciiDataById
 * creates a dataset on first request, so callers set each one's filenames after that call and then
 * call Initialize here, which initializes every registered dataset. The value lookups get their
 * records from the dataset, then choose values by attribute name or by position.
 */
package gti.software.gtviewer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GTViewer_AsciiData_Manager {

	public Map<Long, GTViewer_AsciiData> DataMap = new HashMap<Long, GTViewer_AsciiData>();
	public Context myContext = null;

	public GTViewer_AsciiData_Manager(Context pContext) {
		super();
		this.myContext = pContext;
	}

	/**
	 * A second dataset with an id already present is refused, and the first stays in place.
	 */
	private boolean AddDataSet(GTViewer_AsciiData pAsciiData) {
		GTViewer_AsciiData existingPtr = DataMap.get(pAsciiData.DataId);
		if (existingPtr != null) {
			return false;
		}
		DataMap.put(pAsciiData.DataId, pAsciiData);
		return true;
	}

	/**
	 * Never returns null: an unknown id creates and registers an empty dataset with this manager's
	 * context.
	 */
	public GTViewer_AsciiData GetAsciiDataById(long pId) {
		GTViewer_AsciiData retPtr = DataMap.get(pId);
		if (retPtr != null) {
			return retPtr;
		}
		retPtr = new GTViewer_AsciiData(pId, myContext);
		AddDataSet(retPtr);
		return retPtr;
	}

	/**
	 * Same case-insensitive first-match search as the dataset's own name lookup; an unknown id
	 * creates an empty dataset and so yields null.
	 */
	public GTViewer_Table GetDataTable(Integer inDataId, String inTablename) {
		GTViewer_AsciiData myAsciiData = this.GetAsciiDataById(inDataId);
		if (myAsciiData == null) {
			return null;
		}
		for (GTViewer_Table myTableData : myAsciiData.TableList) {
			if (myTableData.Name.compareToIgnoreCase(inTablename) == 0) {
				return myTableData;
			}
		}
		return null;
	}

	/**
	 * The order follows HashMap iteration, not ascending id.
	 */
	public List<GTViewer_AsciiData> GetList() {
		List<GTViewer_AsciiData> retval = new ArrayList<GTViewer_AsciiData>();

		for (Long it:this.DataMap.keySet()) {
			retval.add(this.DataMap.get(it));
		}
		return retval;
	}

	public boolean Initialize(GTViewer_Log outLog) {

		boolean allInitializesWorked = true;

		for (long it:this.DataMap.keySet()) {
			// The call is made in its own statement before the flags are combined, so one failed
			// dataset does not stop the others from being initialized.
			boolean result = this.DataMap.get(it).Initialize(outLog);
			allInitializesWorked = allInitializesWorked && result;
		}

		return allInitializesWorked;
	};

	/**
	 * With table "*", returns the value from the first record, in index order, whose table has the
	 * attribute; otherwise it takes the first record of the named table. An unknown table name
	 * gives an empty string.
	 */
	public String GetAttrValueFromDataId(long pDataId, long pKey1, long pKey2, String inReqTable, String inReqAttr) throws GTI_Exception {
		String value = "";
		GTViewer_AsciiData gtvAsciiData = this.GetAsciiDataById(pDataId);
		if (gtvAsciiData == null) {
			return "";
		}

		if (inReqTable.equals("*")) { // any table
			List<GTViewer_Record> GTVRecordList = gtvAsciiData.GetRecordsWithKeys(pKey1, pKey2);
			for (GTViewer_Record RecordPtr:GTVRecordList){
				if (RecordPtr.IsAttributeAvailable(inReqAttr)) {
					value = RecordPtr.GetValueForAttribute(inReqAttr);
					return value;
				} 

			}
		} else { 

			GTViewer_Table tablePtr = gtvAsciiData.GetTableWithTableName(inReqTable);
			if (tablePtr == null) {
				return "";
			}
			List<GTViewer_Record> GTVRecordList = gtvAsciiData.GetRecords(pKey1, pKey2, tablePtr.TableId);
			if(GTVRecordList.size() > 0) {
				value = GTVRecordList.get(0).GetValueForAttribute(inReqAttr);
			}

		}
		return value;
	}

	/**
	 * Flattens every record under the keys into upper-case keys TABLE.ATTR.n, where n counts
	 * earlier records of the same table; two POLE records give POLE.HEIGHT.0 and POLE.HEIGHT.1.
	 * Values are matched to attributes by position in AttrList.
	 */
	public HashMap<String,String> GetAttrValueMapFromDataId(long pDataId, long pKey1, long pKey2) throws GTI_Exception {

		GTViewer_AsciiData gtvAsciiData = this.GetAsciiDataById(pDataId);
		if (gtvAsciiData == null) {
			return null;
		}
		HashMap<String,String> retVal = new HashMap<String,String>();
		List<GTViewer_Record> gtvrecordList = gtvAsciiData.GetRecordsWithKeys(pKey1, pKey2);

		HashMap<String, Integer> keyMap = new HashMap<String, Integer>();

		if (gtvrecordList  == null) {
			return null;
		}

		for  (GTViewer_Record recordPtr:gtvrecordList){
			Integer num = keyMap.get(recordPtr.Table.Name.toUpperCase());
			int pos = 0;

			if (num != null) {				
				pos = num.intValue()+1;
			}
			keyMap.put(recordPtr.Table.Name.toUpperCase(), pos);


			String tableName = recordPtr.Table.Name.toUpperCase();													
			for(int i=0; i < recordPtr.Table.AttrList.size(); i++) {
				GTViewer_Attribute attrPtr = recordPtr.Table.AttrList.get(i);
				String attrName = attrPtr.Name.toUpperCase();
				String value = recordPtr.ValueList[i];
				retVal.put(tableName+"."+attrName+"."+pos,value);
			}								

		}
		return retVal;


	}

}
