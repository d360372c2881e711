/*
 * Reads '|'-separated records at byte offsets from a data file that is opened on construction, and
 * optionally maps each record through a mask before splitting it.
 */
package gti.software.gtviewer;

public class GTViewer_AsciiData_File extends GTV_Unmapped_File {
	
	public String Filename = "";
	public int BasePosition = 0;
	public GTViewer_AsciiData_Encryption encryption = null;
	
	public GTViewer_AsciiData_File(String pFilename) throws GTI_Exception {
		super(pFilename);
		OpenFile(pFilename);
	}
	
	/**
	 * Any open file is closed before reopening, and IsValid takes the result of the base open.
	 */
	public boolean OpenFile(String pFileName) throws GTI_Exception {
		if (this.IsValid) {
			this.CloseFile();
		}
		Filename = pFileName;
		this.IsValid = super.OpenFile(pFileName);
		return this.IsValid;
	}
	
	public boolean CloseFile() throws GTI_Exception {
		IsValid = false;
		Filename = "";
		return super.CloseFile();
	}

	public String GetRecordAtPosition(int pPosition) throws GTI_Exception {
		String Retval = "";
		Retval = this.ReadStringFromBinaryFileAtPosition(pPosition);
		if (Retval == null) {
			return null;
		} else {
			return Retval;
		}
	}
	
	/**
	 * Unlike GetRecordAtPosition, the text passes through the mask before splitting; the -1 limit
	 * keeps trailing empty fields, so token positions match attribute positions. Returns null when
	 * nothing could be read.
	 */
	public String[] GetRecordValuesAtPosition(int pPosition) throws GTI_Exception {
		String Retval = "";
		Retval = this.ReadStringFromBinaryFileAtPosition(pPosition);
		if (Retval == null) {
			return null;
		} else {
			if (this.encryption != null) {
				Retval = this.encryption.EncryptString(Retval);
			}
			return Retval.split("\\|", -1);
		}
	}
	

	
	public void SetEncryption(GTViewer_AsciiData_Encryption pEncryption) {
		encryption = pEncryption;			
	}

}
