/*
 * Loads a binary stroke font into CharacterList, an array indexed by character id whose unfilled
 * slots stay null. The constructor zeroes the metrics and stores in IsValid the result of
 * InitializeFontWithFilename, which checks that the file opens and then runs InitializeFont.
 * InitializeFont reads a 14-byte version header, the font name and metrics, then character records
 * with their strokes and points, checking each count against the class limits and deriving each
 * character's style origin and spacing. Read errors surface as GTI_Exception with a localized
 * message and the file name.
 */
package gti.software.gtviewer;

import android.content.Context;

public class GTViewer_Standard_Font extends GTViewer_Base_Font {
    /**
     * Sized by the file's character count; stays null when that count is 0.
     */
    public GTViewer_Font_Character [] CharacterList;

    public short Left, Right, Top, Bottom;
    public short Ascender, Descender, CapHeight;

    public GTViewer_Standard_Font(String filename, Context context) throws GTI_Exception {
        Left = Right = Top = Bottom = 0;
        Ascender = Descender = CapHeight = 0;

        IsValid = InitializeFontWithFilename(filename, context);

    }

    /**
     * Returns true after reading every record; a failure is thrown rather than returned, and the
     * reader is closed in finally.
     */
    private boolean InitializeFont(String filename, Context context) throws GTI_Exception
    {
        GTV_File binreader = null;
        try{
            binreader = new GTV_File(filename);
            byte[]charbuf = new byte[14];
            for (byte i=0; i< charbuf.length;i++)
            {
                charbuf[i] = binreader.ReadJavaByte();
            }
            // The 14 bytes must match one of the two version strings exactly; version 2 marks the
            // font wide, which is rejected only after the metrics are read.
            String FontHeader  = new String(charbuf);
            if(FontHeader.equals("DogFont 01.00:")){
                IsWide = false;
            }
            else if(FontHeader.equals("DogFont 02.00:")){
                IsWide =true;
            }
            else
            {
                String ermsg = context.getResources().getString(R.string.invalid_font_header);
                throw new GTI_Exception(ermsg + ": "+ FontHeader);
            }

            // A length-prefixed name follows the header, then seven metric shorts, height, scale,
            // a font-type byte, the array size and the number of records.
            short fflen = binreader.ReadShort();
            charbuf = new byte[fflen];
            binreader.get(charbuf);
            FontName = new String(charbuf);
            Left = binreader.ReadShort();
            Right = binreader.ReadShort();
            Top = binreader.ReadShort();
            Bottom = binreader.ReadShort();
            Ascender = binreader.ReadShort();
            Descender = binreader.ReadShort();
            CapHeight = binreader.ReadShort();
            Height = binreader.ReadShort();
            Scale = binreader.ReadDouble();
            FontType = GTViewer_FontType.setFontType(binreader.ReadByte());
            int charcount =binreader.ReadInt();
            int guspec = binreader.ReadInt();
            if(IsWide)
            {
                String ermesg =  context.getResources().getString(R.string.no_support_wide_fonts);
                throw new  GTI_Exception(ermesg);
            }
            // Both counts must lie in 0..MAX_CHARS_PER_FONT.
            if (charcount < 0 || charcount > MAX_CHARS_PER_FONT || guspec < 0 || guspec > MAX_CHARS_PER_FONT)
            {
                String ermesg =  context.getResources().getString(R.string.invalid_font_file1);
                throw new  GTI_Exception(ermesg);
            }
            if (charcount > 0)
            {
                CharacterList = new GTViewer_Font_Character[charcount];
            }

            // Each record names its slot; an id outside 0..charcount-1 is an error, so with
            // charcount 0 any record fails. A repeated id overwrites the earlier record.
            for(int k=0;k<guspec;k++){
                int guid = binreader.ReadInt();
                if (guid < 0 || guid >= charcount){
                    String ermesg =  context.getResources().getString(R.string.invalid_font_file2);
                    throw new  GTI_Exception(ermesg);
                }
                // Record layout: justification byte, width, left and right shorts, stroke count,
                // then per stroke a color byte, a type byte, a point count and X,Y short pairs.
                GTViewer_Font_Character cs = new GTViewer_Font_Character();
                cs.Justification = (short)binreader.ReadByte();
                cs.Width = binreader.ReadShort();
                cs.Left = binreader.ReadShort();
                cs.Right= binreader.ReadShort();
                short strokeCount = binreader.ReadShort();

                // Stroke and point counts must be at least 0 and below MAX_STROKES_PER_CHAR and
                // MAX_VERTEX_PER_STROKE. A count of 0 leaves the array null.
                if (strokeCount < 0 || strokeCount >= MAX_STROKES_PER_CHAR){
                    String ermesg =  context.getResources().getString(R.string.invalid_font_file3);
                    throw new  GTI_Exception(ermesg);
                }

                if (strokeCount > 0)
                {
                    cs.StrokeList = new GTViewer_Font_Stroke[strokeCount];
                }

                // Type-5 strokes supply the style origin and are left out of the horizontal
                // extents l and r gathered from the other strokes' X values; only r is used below.
                boolean GotoriginSet = false;
                boolean GotoextentsSet = false;

                short l=0,r=0;// xleft and xright
                for (int j = 0; j < strokeCount; j++)
                {
                    cs.StrokeList[j] = new GTViewer_Font_Stroke();
                    cs.StrokeList[j].ColorId = (short)binreader.ReadByte();
                    cs.StrokeList[j].StrokeType = (short)binreader.ReadByte();
                    short pointCount = binreader.ReadShort(); // read point count of stroke

                    if (pointCount < 0 || pointCount >= MAX_VERTEX_PER_STROKE){
                        String ermesg =  context.getResources().getString(R.string.invalid_font_file4);
                        throw new  GTI_Exception(ermesg);
                    }


                    // 255 means by layer and, like any id above MAX_FONT_COLOR, becomes 0. ColorFlag turns true
                    // once any stroke keeps a non-zero id.
                    if (cs.StrokeList[j].ColorId != 255) // not bylayer
                    {
                        if (cs.StrokeList[j].ColorId > MAX_FONT_COLOR) // reset color ids greater than MAX_FONT_COLOR
                        {
                            cs.StrokeList[j].ColorId = 0;
                        }
                        // set ColorFlag to true if any colorid > 0
                        cs.ColorFlag |= (cs.StrokeList[j].ColorId > 0);
                    }
                    else
                    {
                        cs.StrokeList[j].ColorId = 0; // it will be treated like bylayer
                    }
                    if (pointCount > 0)
                    {
                        cs.StrokeList[j].InitializePointList(pointCount);
                    }

                    for (int i = 0; i < pointCount; i++)
                    {
                        cs.StrokeList[j].XList[i] = binreader.ReadShort();
                        cs.StrokeList[j].YList[i] = binreader.ReadShort();
                    }

                    if (cs.StrokeList[j].StrokeType == 5 && pointCount > 0) // just grab the first point for origin
                    {
                        GotoriginSet = true;
                        cs.StyleOriginX = cs.StrokeList[j].XList[0];
                        cs.StyleOriginY = cs.StrokeList[j].YList[0];
                    }
                    else
                    {
                        // Until a type-5 stroke has been seen the origin is set to 0,0; once one
                        // is seen, later strokes keep its point.
                        if (!GotoriginSet)
                        {
                            cs.StyleOriginX = 0;
                            cs.StyleOriginY = 0;
                        } // end of if (!GotoriginSet)
                        for (int i = 0; i < pointCount; i++)
                        {
                            if (!GotoextentsSet)
                            {
                                l = r = cs.StrokeList[j].XList[i];
                                GotoextentsSet = true;
                            }
                            else
                            {
                                if (l > cs.StrokeList[j].XList[i])
                                {
                                    l = cs.StrokeList[j].XList[i];
                                }
                                if (r < cs.StrokeList[j].XList[i])
                                {
                                    r = cs.StrokeList[j].XList[i];
                                }
                            } // end of else if (!GotoextentsSet)
                        } // end of  for (int i = 0; i < pointCount; i++)
                    } // end of  if (cs.StrokeList[j].StrokeType == 5 && pointCount > 0) // just grab the first point for origin ..... else
                }  // end of  for (int j = 0; j < strokeCount; j++)

                // Spacing is the gap past Right plus the rightmost X when that is non-zero.
                // Example: Width 10, Right 6, r 4 gives 4 + 4 = 8; Width 5, Right 6 gives 6.
                if (cs.Width > cs.Right){
                    cs.Spacing = (short)(cs.Width - cs.Right);
                    if (r != 0 ){
                        cs.Spacing += r;
                    }
                }
                else{
                    cs.Spacing = cs.Right;
                }
                CharacterList[guid] = cs;
            } // end of for(int k=0;k<guspec;k++)
            return true;
        }
        catch (Exception ex)
        {
            String ermesg =  context.getResources().getString(R.string.unable_read_font);
            throw new  GTI_Exception(ermesg + ": "+ filename,ex);
        }
        finally
        {
            if (binreader != null)
            {
                binreader.CloseFile();
            }
        }
    }

    /**
     * Counts filled slots only, so ids the file never wrote are not counted.
     */
    public int GetCharacterCount()
    {
        int c = 0;
        if (CharacterList == null)
        {
            return c;
        }
        for (GTViewer_Font_Character cc : CharacterList)
        {
            if(cc != null){
                c++;
            }
        }
        return c;
    }

    /**
     * Returns null for an id outside the array, for an unfilled slot, or when the font has no
     * characters.
     */
    public GTViewer_Font_Character GetCharacter(int guid)
    {
        if(CharacterList != null && guid >= 0 && guid <= CharacterList.length -1){
            return CharacterList[guid];
        }
        else{
            return null;
        }
    }

    /**
     * The GTV_File here only tests that the file is valid and is closed in finally; InitializeFont
     * opens its own reader. IsValid is cleared first, so a font that fails to open stays invalid.
     */
    public boolean InitializeFontWithFilename(String filename, Context context) throws GTI_Exception
    {
        GTV_File F = new GTV_File(filename);
        IsValid = false;
        if (!F.IsValid)
        {
            return false;
        }
        try
        {
            boolean fontinit = InitializeFont(filename, context);// holds font initializing status
            return fontinit; // font initializing status
        }
        finally
        {
            F.CloseFile();
        }
    }
}
