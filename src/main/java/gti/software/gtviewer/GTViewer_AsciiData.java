/*
 * Holds one dataset's table definitions and answers attribute lookups against its index and data
 * files. Initialize records the four file sizes and parses the definition file into tables, kept
 * in TableList in file order and in TableMap by id. A lookup first maps the two keys through the
 * reference file when that file has a size. It then asks the index file for matching records and
 * reads each record's fields from the data file at the stored offset, decoding them with the mask
 * set by SetEncryptionWithSeed. Initialize must run before any lookup, since the tables and
 * ReferenceFileSize are filled only there.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GTViewer_AsciiData {

	public Integer DataType = -1;
	public long DataId = 0;
	public String AsciiDataFilename = "";
	public String IndexFilename = "";
	public String ReferenceFilename = "";
	public String DefinitionFilename = "";
	/**
	 * Sizes are in bytes and are set only by InitializeFileSizes; a ReferenceFileSize of zero
	 * makes both lookups skip the reference file.
	 */
	public int DefinitionFileSize = 0;
	public int AsciiDataFileSize = 0;
	public int IndexFileSize = 0;
	public int ReferenceFileSize = 0;
	/**
	 * Null means data records are split as stored, with no character mapping.
	 */
	public GTViewer_AsciiData_Encryption encryption = null;
	public int encryptionSeed = 0;
	public boolean IsValid = false;	
	/**
	 * Both collections hold the same table objects; a repeated TableId leaves two entries in
	 * TableList while TableMap keeps only the last one.
	 */
	public List<GTViewer_Table> TableList = new ArrayList<GTViewer_Table>();
	public Map<Integer, GTViewer_Table> TableMap = new HashMap<Integer, GTViewer_Table>();
	public Context myContext = null;
	
	public GTViewer_AsciiData(long inDataId, Context pContext) {
		super();
		DataId = inDataId;
		myContext = pContext;
	}
	
	/**
	 * The four file sizes, the encryption mask and the context are left as they were.
	 */
	public void Reset() {
		DataId = 0;
		DataType = -1;
		DefinitionFilename = "";
		AsciiDataFilename = "";
		IndexFilename = "";
		ReferenceFilename = "";
		IsValid = false;
		TableList.clear();
		TableMap.clear();
	}	

	/**
	 * A missing file keeps whatever size was stored before, and each long length is cast to int.
	 */
	private void InitializeFileSizes()	{
		File inFile = new File(DefinitionFilename);
		if (inFile.exists()) {
			DefinitionFileSize = (int) inFile.length();
		}
		inFile = new File(AsciiDataFilename);
		if (inFile.exists()) {
			AsciiDataFileSize = (int) inFile.length();
		}
		inFile = new File(IndexFilename);
		if (inFile.exists()) {
			IndexFileSize = (int) inFile.length();
		}			
		inFile = new File(ReferenceFilename);
		if (inFile.exists()) {
			ReferenceFileSize = (int) inFile.length();
		}			
	}

	private boolean AddTable(GTViewer_Table pTablePtr) {
		TableList.add(pTablePtr);
		TableMap.put(pTablePtr.TableId, pTablePtr);
		return true;
	}

	private GTViewer_Table GetTableWithTableId(int pTableId) {
		GTViewer_Table existingTable = TableMap.get(pTableId);
		return existingTable;
	}

	/**
	 * Linear, case-insensitive search in definition order: the first matching table wins, and null
	 * means no match.
	 */
	public GTViewer_Table GetTableWithTableName(String pTableName) {
		for (GTViewer_Table Iterator:TableList) {
			if (pTableName.compareToIgnoreCase(Iterator.Name) == 0) {	
				return Iterator;
			}
		}
		return null;
	}

	/**
	 * A *Table* line starts a table and each following *A* line adds an attribute to it. Splitting
	 * with limit -1 keeps empty fields, so "A||" yields three tokens. Only GTI_Exception is turned
	 * into false; a non-numeric id, size or status makes Integer.parseInt throw out of this
	 * method.
	 */
	private boolean LoadTableDefinitionFile(String inTableDefinitionFilename, GTViewer_Log outLog) {
		try {
			List<String> LineList = GTI_Utilities.LoadFileToList(inTableDefinitionFilename, myContext);
			int LineNumber = 0;
			int numToks = 0;
			String lineOfText = null;
			String[] Tokens = null;
			String currentToken = "";
			GTViewer_Table newTable = null;
			GTViewer_Attribute newAttr = null;
			
			for (Iterator<String> x = LineList.iterator(); x.hasNext();)
			{
		    	lineOfText = x.next();
		    	LineNumber++;
		    	numToks = 0;
		    	// skip blank lines and comment lines
		    	if ((lineOfText==null) || (lineOfText.trim().equals("")) || (lineOfText.trim().startsWith("#")))
		    		continue;
		    	// The default delimiter is "|", but note the "\\" around that
			    if (lineOfText!=null) {
			    	Tokens = lineOfText.split("\\|", -1); 
			    	numToks = Tokens.length;
			    	if (numToks < 1) continue;
			    	currentToken = Tokens[0];
			    	// For "*Table*|12|POLE" there are three tokens, so the table gets id 12 and
			    	// name POLE, and with no sixth field the empty alternate name falls back to
			    	// POLE.
			    	if (currentToken.compareToIgnoreCase("*Table*") == 0) {
			    		if (numToks > 2) {
			    			newTable = new GTViewer_Table();
			    			newTable.TableId = Integer.parseInt(Tokens[1]);
			    			newTable.Name = Tokens[2]; 
			    			// The table is registered before its optional fields are parsed; the
			    			// list and map hold this same object, so the later assignments still
			    			// reach them.
			    			this.AddTable(newTable);
			    			if (numToks > 3) {
			    				newTable.DisplayStatus  =  Integer.parseInt(Tokens[3]);
			    			}
			    			if (numToks > 4) {
			    				newTable.DisplayPriority =  Integer.parseInt(Tokens[4]);
			    			}
			    			if (numToks > 5) {
			    				newTable.AlernateName = Tokens[5];
			    			}
			    			if (newTable.AlernateName.compareTo("") == 0) {
			    				newTable.AlernateName = newTable.Name;
			    			}
			    		} else {
							outLog.Add(0, "Invalid Table Definition - Line " + String.valueOf(LineNumber) + ": " + lineOfText);
							// following attributes belong to no table
							newTable = null;
			    			continue;
			    		}
			    	} else if (currentToken.compareToIgnoreCase("*A*") == 0) {
				    	//*A*|OLOAD|STR|6|0|1|100|LOAD OVERLAY|.|NONE
			    		if (numToks > 4) {
				    		newAttr = new GTViewer_Attribute();
				    		newAttr.Name = Tokens[1];
				    		newAttr.AttrType = Tokens[2];
				    		newAttr.Size = Integer.parseInt(Tokens[3]);
				    		newAttr.Decimals = Integer.parseInt(Tokens[4]);
				    		if (numToks > 5) {
				    			if (!Tokens[5].equals("")) {
				    				newAttr.DisplayStatus  =  Integer.parseInt(Tokens[5]);
				    			} 
				    		}
				    		if (numToks > 6) {
				    			if (!Tokens[6].equals("")) {
				    				newAttr.DisplayPriority  =  Integer.parseInt(Tokens[6]);
				    			}
				    		}
				    		if (numToks > 7) {
				    			newAttr.AlternateName =  Tokens[7];
				    		}
				    		if (newAttr.AlternateName.compareTo("") == 0) {
				    			newAttr.AlternateName = newAttr.Name;
				    		}				    		
				    		// Attributes read before any *Table* line, or after an invalid one,
				    		// are parsed and then dropped.
				    		if (newTable != null) {
				    			newTable.AttrList.add(newAttr);
				    		}
				    	} else {
							outLog.Add(0, "Invalid Attribute Definition - Line " + String.valueOf(LineNumber) + ": " + lineOfText);
				    	}
			    	}
			    }
			}
		} catch (GTI_Exception anException) {		
			Log.e("exception", anException.toString());
			anException.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * IsValid is cleared first so that a failed parse leaves the dataset invalid; TableList is not
	 * cleared here, so a second call appends the definitions again.
	 */
	public boolean Initialize(GTViewer_Log outLog) {
		
		IsValid = false;
		
		InitializeFileSizes();
		
	    if (!LoadTableDefinitionFile(DefinitionFilename, outLog)) {
	    	return false;
	    }
	    IsValid = true;
	    return true;
	};

	/**
	 * Builds a flat display list for the records under the two keys. For each record of a table
	 * whose DisplayStatus is 1, it adds a "~table~" label paired with the table's alternate name,
	 * then each shown attribute's alternate name paired with the token at that attribute's pos.
	 * Records of unknown tables are left out, and so are records with fewer fields than the table
	 * has attributes.
	 */
	public GTViewer_AttrInfo_Record GetAttrInfoWithKey(long pKeyId1, long pKeyId2) throws GTI_Exception {
		GTViewer_AttrInfo_Record Result = new GTViewer_AttrInfo_Record();
		long frontReferenceKey = pKeyId1;
		long rearReferenceKey = pKeyId2;
		GTViewer_Idx_File anIdxFile = null; 
		GTViewer_AsciiData_File anAsciiDataFile = null;
		GTViewer_Ref_File aReferenceFile = null;
		Long[] result = null;
		List<GTViewer_Idx_Record> idxRecordsFound = null;
		// When the reference file resolves the pair, the returned keys replace the given ones for
		// the index search.
		if (ReferenceFileSize > 0) {
			aReferenceFile = new GTViewer_Ref_File(this.ReferenceFilename);
			if (aReferenceFile.IsValid) {
				result = aReferenceFile.ResolveReferenceWithKeys(pKeyId1, pKeyId2);
				if (result != null) {
					frontReferenceKey = result[0]; 
					rearReferenceKey = result[1];
				}	
			}
		}
		Log.d("GTViewer", "Idx File: " + this.IndexFilename);
		anIdxFile = new GTViewer_Idx_File(this.IndexFilename);
		if (anIdxFile.IsValid) {
			idxRecordsFound = anIdxFile.GetRecordsWithKeys(frontReferenceKey, rearReferenceKey);
			if (idxRecordsFound.size() > 0) {
				for (GTViewer_Idx_Record Iterator:idxRecordsFound) {
					GTViewer_Table indexTable = this.GetTableWithTableId(Iterator.TableId);
					if (indexTable != null) { 
						Iterator.RecordDisplayPriority = indexTable.DisplayPriority;
					} else {
						continue;
					}
				}
				// Runs only after RecordDisplayPriority has been copied from each table onto its
				// records.
				Collections.sort(idxRecordsFound, new IdxRecordComparator());
				anAsciiDataFile = new GTViewer_AsciiData_File(this.AsciiDataFilename);
				// The mask is set before any record is read, because GetRecordValuesAtPosition
				// maps text with whatever mask the file holds at that moment.
				anAsciiDataFile.SetEncryption(this.encryption);
				if (anAsciiDataFile.IsValid) {
					List<GTViewer_Attribute> attrList = null; 
					for (GTViewer_Idx_Record Iterator:idxRecordsFound) {
						GTViewer_Table indexTable = this.GetTableWithTableId(Iterator.TableId);
						if (indexTable == null) {
							continue;
						}
						if (indexTable.DisplayStatus == 1) { // enabled              
							String[] tokens = anAsciiDataFile.GetRecordValuesAtPosition((int) Iterator.Offset);
							// A record with fewer fields than the table defines is skipped whole
							// rather than read past its end.
							if (tokens.length >= indexTable.AttrList.size()) {
								Result.AttrList.add("~table~");
								Result.ValueList.add(indexTable.AlernateName);
								attrList = indexTable.GetSortedAttributeList();
								for (int a = 0; a < attrList.size(); a++) {
									GTViewer_Attribute attrDef = attrList.get(a);
									if (attrDef.DisplayStatus == 1) { 
										Result.AttrList.add(attrDef.AlternateName);
										Result.ValueList.add(tokens[attrDef.pos]);
									}
								}	
							}
						}	
					}
					anAsciiDataFile.CloseFile();
				}
			}
			anIdxFile.CloseFile();
		}
		return Result;
	}

	
	
	/**
	 * A seed of 0 turns the mapping off; any other seed builds a new inverse mask, which affects
	 * only lookups made after this call.
	 */
	public void SetEncryptionWithSeed(int pEncryptionSeed) {
		this.encryptionSeed = pEncryptionSeed;
		if (pEncryptionSeed == 0) {
			this.encryption = null;
		} else {
			// action type 1 builds the decryption mask
			this.encryption = new GTViewer_AsciiData_Encryption(1, pEncryptionSeed);
		}
	}
	
	/**
	 * Table id -1 matches every table.
	 */
	public List<GTViewer_Record> GetRecordsWithKeys(long pKeyId1, long pKeyId2) throws GTI_Exception {
		return this.GetRecords(pKeyId1, pKeyId2, -1);
	}

	/**
	 * Returns one record per index hit whose table is known, in the order the index file gives,
	 * with the raw tokens kept in ValueList. A pTableId of -1 keeps every table and any other
	 * value keeps only that table. Unlike GetAttrInfoWithKey, no sorting or DisplayStatus filter
	 * applies here, and an empty list means no hit.
	 */
	public List<GTViewer_Record> GetRecords(long pKeyId1, long pKeyId2, int pTableId) throws GTI_Exception {
		GTViewer_Idx_File anIdxFile = null;
		GTViewer_AsciiData_File anAsciiDataFile = null;
		GTViewer_Ref_File aReferenceFile = null;
		List<GTViewer_Idx_Record> idxRecordsFound = null;
		
		List<GTViewer_Record> resultRecordList = new ArrayList<GTViewer_Record>(10);
		GTViewer_Record newRecord = null;
		long frontRefKey = pKeyId1;
		long rearRefKey = pKeyId2;
		Long[] result = null;
		GTViewer_Table indexTable = null;
		String[] tokens = null;

		if (this.ReferenceFileSize > 0) {
			aReferenceFile = new GTViewer_Ref_File(this.ReferenceFilename);
			if (aReferenceFile.IsValid) {
				result = aReferenceFile.ResolveReferenceWithKeys(pKeyId1, pKeyId2);			
				if (result != null) {
					frontRefKey = result[0]; 
					rearRefKey = result[1];
				}	
			}
		}
		Log.e("GTViewer", "Idx File: " + this.IndexFilename);
		anIdxFile = new GTViewer_Idx_File(this.IndexFilename);
		if (anIdxFile.IsValid) {
			idxRecordsFound = anIdxFile.GetRecordsWithKeys(frontRefKey, rearRefKey);
			if (idxRecordsFound.size() > 0) {
				anAsciiDataFile = new GTViewer_AsciiData_File(this.AsciiDataFilename);
				anAsciiDataFile.SetEncryption(this.encryption);
				if (anAsciiDataFile.IsValid) {
					for (GTViewer_Idx_Record idxRec:idxRecordsFound) {
						indexTable = this.GetTableWithTableId(idxRec.TableId);
						if (indexTable != null) {
							if ((pTableId == -1) || (pTableId == indexTable.TableId)) {
									tokens = anAsciiDataFile.GetRecordValuesAtPosition((int) idxRec.Offset);
									if (tokens.length >= indexTable.AttrList.size()) {
											newRecord = new GTViewer_Record();
											newRecord.Table  = indexTable;
											newRecord.ValueList = tokens;
											resultRecordList.add(newRecord);
									}
							} 
						} 
					}
					anAsciiDataFile.CloseFile();
				}
			}
			anIdxFile.CloseFile();
		}
		return resultRecordList;
	}

}
