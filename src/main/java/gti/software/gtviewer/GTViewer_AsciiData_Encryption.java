/*
 * Builds two 92-entry character substitution masks from a seed and applies them to text, choosing
 * the mask by each character's even or odd position. Action type 0 fills a forward table and type
 * 1 fills its inverse.
 */
package gti.software.gtviewer;

public class GTViewer_AsciiData_Encryption {
	
	protected static final int ASCII_MAX_ENCRYPTION_MASKS = 2;

	public char[][] encryptionMask = new char[ASCII_MAX_ENCRYPTION_MASKS][92]; 

	public GTViewer_AsciiData_Encryption(int actionType, int seed) {
		int bias; 
		
		for (int m=0; m < ASCII_MAX_ENCRYPTION_MASKS; m++) {
			// Seed 5 gives mask 0 a bias of 2, so for type 1 index (2+0+5)%92 = 7 holds character
			// 32, and a character 39 at an even position maps to 32.
			bias = ((seed + m) % 3);
			for (int i = 0; i < 92; i++) {
				if (actionType == 0) { // encrypt
					encryptionMask[m][i] = (char) (((1 * bias + i + seed) % (92)) + 32); // skip over the pipe character
				} else {
					if (actionType == 1) { // decrypt
						encryptionMask[m][((1 * bias + i + seed) % 92)] = (char) (i + 32);
					}
				}
			}
		}

	}


	/**
	 * Only codes 33 to 122 are mapped, through index c-32; the '|' separator at 124 passes
	 * unchanged, so splitting still works afterwards.
	 */
	public String EncryptString(String pString) {           

		String retval = "";
		char[] cArray = pString.toCharArray();
		StringBuffer chooseBuffer = new StringBuffer(cArray.length);
		char[] cMask = {};
		int c;
		
		for (int i = 0; i < cArray.length; i++) {
			c = (int) cArray[i];
			if ((c > 32) && (c < 123)) {
				cMask = encryptionMask[i % 2];
				chooseBuffer.append(cMask[c - 32]); // Ascii table offset 
			} else {
				chooseBuffer.append((char) (c));
			}
		}

		retval = chooseBuffer.toString();
		return retval;
	}

}
