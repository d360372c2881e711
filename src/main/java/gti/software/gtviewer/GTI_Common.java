/*
 * Shifts each character by a position-keyed amount, for strings and char arrays, with matching
 * routines that subtract the same amounts. It also offers a case-insensitive wildcard match, a
 * routine that mixes a random UUID with a password, and an integer sign test. Each shift routine
 * cycles through the same 36 key positions, so indices i and i + 36 get the same shift.
 */
package gti.software.gtviewer;

import java.util.UUID;

public class GTI_Common {

    public static String EncryptString(String s) {
        int len = s.length();
        StringBuffer sb = new StringBuffer(len);
        char[] key = new char[] {};
        for (int i = 0; i < len; i++) {
            sb.append((char)(s.charAt(i) + (byte)key[i%36]));
        }
        
        return sb.toString();
    }
    
    public static String DecryptString(String s) {
        int len = s.length();
        StringBuffer sb = new StringBuffer(len);
        char[] key = new char[] {};
        for (int i = 0; i < len; i++) {
            // Narrowing the input character to a signed byte keeps only its low eight bits before
            // the key value is subtracted.
            int c = (byte)s.charAt(i) - (byte)key[i%36];
            sb.append((char)c);
        }
        
        return sb.toString();
    }
    
    /**
     * Only the first len entries of s are read, so len must not exceed s.length; the result is a
     * new array of len chars.
     */
    public static char[] DecryptStringFromCharArray(char[] s, int len) {
        char[] key = new char[] {};
        char[] c = new char[len];
        for (int i = 0; i < len; i++) {
            int a = (byte)s[i] - (byte)key[i%36];
            c[i] = (char)a;
        }
        return c;
    }
    
    public static char[] EncryptStringFromCharArray(char[] s, int len) {
        char[] key = new char[] {};
        char[] q = new char[len];
        for (int i = 0; i < len; i++) {
            int a = (byte)s[i] + (byte)key[i%36];
            q[i] = (char)a;
        }
        return q;
    }
    
    /**
     * Compares text with a pattern case-insensitively, where '*' matches any run of characters and
     * a zero char ends either array. For text "abc" and pattern "a*c": 'a' matches, the star
     * stores 'c' as the awaited character, 'b' is skipped, then 'c' matches and the text runs out,
     * giving true. An empty array gives false.
     */
    static boolean GeneralTextCompare(char[] text, char[] pattern) {
        if (text.length == 0 || pattern.length == 0) {
            return false;
        }
        
        int m = 0;
        int n = 0;

        char gChar = 0;
        char gSign = 0;

        while (m < text.length && n < pattern.length)
        {
            char textChar = text[m];
            char patternChar = pattern[n];
 
            // end of text
            if (textChar == 0 || textChar == '\0') {
                if (patternChar == 0 || patternChar == '\0') {
                    // pattern ended as well
                    return true;
                } else if (patternChar == '*') {
                    // there are more pattern to evaluate
                } else {
                    // no string and no wild card
                    return false;
                }
            } else {
                if (textChar >= 'A' && textChar <= 'Z') {
                    textChar = (char)((byte)textChar + (byte)('a'-'A')); 
                }
                if (patternChar >= 'A' && patternChar <= 'Z') {
                    patternChar = (char)((byte)patternChar + (byte)('a'-'A')); 
                }
                
                if (textChar != patternChar) {
                    if(patternChar == '*') {
                        gSign = pattern[n+1];
                        // a star that ends the pattern matches the rest of the text
                        if(gSign == 0) {
                            return true;
                        }
                    } else {
                        if(gSign != 0) {
                            // The awaited character is written into the caller's pattern array, so
                            // the call modifies the pattern passed in.
                            pattern[n] = gSign;
                            gChar = gSign;
                            if(gChar == 0 || gChar =='\0')
                            {
                                return true;
                            }
                            else
                            {
                                if(textChar==gChar)
                                    n++;
                            }
                            m++;
                            continue;
                        } else {
                            return false;
                        }
                    }
                } else {
                    m++;
                }
            }
            n++;
        }

        // Running out of either array counts as a match, even if the other still holds characters.
        return true;
    }
    
    /**
     * Each call draws a new random UUID, so the result differs between calls, and a null or empty
     * password returns the UUID text itself. Otherwise the loop runs for the shorter of the two
     * lengths, taking the UUID's piece at even indices and the password's piece at odd ones.
     */
    public static String DecryptPassword(String pwd) {
        UUID uid = UUID.randomUUID();
        String s = uid.toString();
        
        if (pwd == null || pwd.length() == 0) {
            return s;
        }

        StringBuilder sb = new StringBuilder(s.length());

        for (int i = 0; i < s.length() && i < pwd.length(); i++) {
            String guidChar = GTI_Utilities.Mid(s, i, 1);
            String pwdChar = GTI_Utilities.Mid(pwd, i, 1);

            if (i % 2 == 0) {
                sb.append(guidChar);
            } else {
                sb.append(pwdChar);
            }
        }

        return sb.toString();
    }
    
    public int Sign(int number)
    {
        if(number<0) {
            return -1;
        } else if(number>0) {
            return 1;
        } else return 0;
    }

}
