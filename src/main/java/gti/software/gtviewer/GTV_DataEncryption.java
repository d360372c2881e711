/*
 * Builds three substitution tables over the 92 character codes 32 to 123 and maps strings through
 * them, choosing a table per character position. The two-argument constructor fills the tables
 * from a seed and a mode. ConvertString then maps characters using those tables. Clear and Reset
 * refill value1 to value4 with random UUID text, and do extra work only when validFlag is odd.
 * Either way they leave validFlag at 0. Clear can also rebuild the tables from value5 and value6,
 * and Reset maps value3 using value7 to pick rows.
 */
package gti.software.gtviewer;

import java.util.UUID;

/**
 * Data Encryption Class
 */
public class GTV_DataEncryption
{
    protected static final int MAX_ENCRYPTION_MASKS = 3;

    /**
     * Each row is indexed by a character code minus 32, so the 92 columns cover codes 32 to 123
     * exactly.
     */
    public char encryptionMask[][] = new char[MAX_ENCRYPTION_MASKS][92];

    public int          seed;
    public String       value1 = "";
    public String       value2 = "";
    public String       value3 = "";
    public String       value4 = "";
    public int          value5 = 0;
    public int          value6 = 0;
    public int          value7 = 0;
    public int			validFlag = 0;

    public GTV_DataEncryption()
    {
        seed = 0;
    }

    public GTV_DataEncryption(int mode, int aSeedValue)
    {
        Initialize(mode, aSeedValue);
    }

    /**
     * Row i is a rotation of the 92 codes by seed plus (seed + i) % 3. For example, with seed 1
     * row 0 shifts by 2. Its forward entry at 0 is then char 34, and its inverse entry at 2 is
     * char 32, so the two modes undo each other for the same seed.
     */
    private void Initialize(int mode, int aSeedValue)
    {
        int y = 0;
        int maskNumber = 0;
        seed = aSeedValue;
        for (int i = 0; i < MAX_ENCRYPTION_MASKS; i++)
            for (int j = 0; j < 92; j ++)
            {
                maskNumber = (seed + i) % MAX_ENCRYPTION_MASKS;

                y = (j  + seed + maskNumber) % 92;
                // mode 0 builds the forward mask, mode 1 its inverse
                if (mode == 0)
                    encryptionMask[i][j] = (char)(y + 32);
                else if (mode == 1)
                    encryptionMask[i][y] = (char)(j + 32);
            }
    }

    public String ConvertString(String s, int aSeedValue)
    {
        int maskNumber = 0;
        int code = 0;

        int aLen = s.length();
        StringBuffer sb = new StringBuffer(aLen);

        for (int i = 0; i < aLen; i++)
        {
            code  = s.charAt(i);

           // Characters outside 32 to 123 are appended unchanged.
           if (code >= 32 && code <= 123)
            {
                // Rows cycle with position, so converting back needs the same aSeedValue. For
                // example, aSeedValue 7 gives 7 % 5 = 2, and positions 0, 1 and 2 use rows 2, 0
                // and 1.
                maskNumber = (aSeedValue % 5 + i) % MAX_ENCRYPTION_MASKS;

                code = (code - 32);
                code = encryptionMask[maskNumber][code];

            }
            sb.append((char)code);
        }
        return sb.toString();
    }

    /**
     * An odd validFlag also rebuilds every table row, with value5 as seed and value6 as mode,
     * using the same formula as Initialize.
     */
    public void Clear() {

    	value1 = UUID.randomUUID().toString();
    	value2 = UUID.randomUUID().toString();
    	value3 = UUID.randomUUID().toString();
    	value4 = UUID.randomUUID().toString();

        if ( (validFlag % 2) == 0 )
        {
                value2 = UUID.randomUUID().toString();
                value4 = UUID.randomUUID().toString();
            	validFlag = 0;
        }
        else
        {
        	    int maskNumber = 0;
        	    int y = 0;
        	    validFlag = 0;

                for (int i = 0; i < MAX_ENCRYPTION_MASKS; i++)
                for (int j = 0; j < 92; j ++)
                {
                    maskNumber = (value5 + i) % MAX_ENCRYPTION_MASKS;

                    y = (j + value5 + maskNumber) % 92;
                    if (value6 == 0)
                        encryptionMask[i][j] = (char)(y + 32);
                    else if (value6 == 1)
                        encryptionMask[i][y] = (char)(j + 32);
                }
        }
    }

    /**
     * An odd validFlag maps value3 through the tables with rows chosen from value7, the same way
     * ConvertString does. It then rebuilds value2 and value4 to the length of value3 from
     * characters of fresh UUIDs.
     */
    public void Reset() {

    	String checkId = UUID.randomUUID().toString();

        if ( (validFlag % 2) == 0 )
        {
                value1 = checkId;
                value2 = UUID.randomUUID().toString();
                value4 = UUID.randomUUID().toString();
            	validFlag = 0;
        }
        else
        {
            validFlag = 0;
            value1 = UUID.randomUUID().toString();
            value2 = UUID.randomUUID().toString();
            value4 = UUID.randomUUID().toString();

            int maskNumber = 0;

            // lenKey is read after value2 was replaced by a UUID string, so it is 36 and the
            // modulo cannot divide by zero. An empty value3 skips the loop and leaves value2 and
            // value4 empty.
            int lenKey     = value2.length();
            int lenData    = value3.length();
            int lenMask    = value4.length();
            int code = 0;

            StringBuilder sbData = new StringBuilder(lenData);
            StringBuilder sbKey  = new StringBuilder(lenKey);
            StringBuilder sbMask = new StringBuilder(lenMask);

            char delim = 0;
            char maskDelim = 0;

            for (int i = 0; i < lenData; i++)
            {
                delim = value2.charAt(i % lenKey);
                code  = value3.charAt(i);
                maskDelim = value4.charAt(i % value4.length());

                if (code >= 32 && code <= 123)
                {
                    maskNumber = (value7 % 5 + i)  % MAX_ENCRYPTION_MASKS;

                    code = (code - 32);
                    code = encryptionMask[maskNumber][code];

                }

                // interleave key and mask characters, swapping them on odd positions
                if (i % 2 == 0)
                {
                    sbKey.append(delim);
                    sbMask.append(maskDelim);
                }
                sbData.append((char) code);
                if ((i % 2) != 0)
                {
                    sbKey.append(maskDelim);
                    sbMask.append(delim);
                }
            }

            // value1 gets another fresh UUID after the loop, discarding the one assigned at the
            // top of this branch.
            value1 = UUID.randomUUID().toString();
            value2 = sbKey.toString();
            value3 = sbData.toString();
            value4 = sbMask.toString();
        }
    }
}
