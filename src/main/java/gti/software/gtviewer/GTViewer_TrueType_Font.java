/*
 * Describes a TrueType font: the no-argument constructor yields a placeholder marked invalid and
 * not TrueType, while the full constructor marks it TrueType and valid and records weight, style
 * flags and the font file name.
 */
package gti.software.gtviewer;

public class GTViewer_TrueType_Font extends GTViewer_Base_Font
{
    public int  Weight;
    public boolean IsItalic;
    public boolean IsUnderline;
    public boolean IsStrikeOut;
    public String Filename;

    public GTViewer_TrueType_Font()
    {
        this.FontName = "";
        this.IsTrueType = false;
        this.IsWide = false;
        this.FontType = GTViewer_FontType.Text;
        this.IsValid = false;
        this.Scale = 1.0;
        this.Height = 6;
        this.Filename = "";
    }
    
    /**
     * Both constructors set Scale to 1.0 and Height to 6; the IsTrueType set here is what the UDLS
     * text component checks to pad its text instead of summing glyph spacing.
     */
    public GTViewer_TrueType_Font(
        String name, GTViewer_FontType type, 
        boolean isWide, 
        int weight, 
        boolean isItalic, 
        boolean isUnderline, 
        boolean isStrikeOut,
        String ttfFilename
        )
    {
        this.FontName = name;
        this.IsTrueType = true;
        this.IsWide = isWide;
        this.FontType = type;
        this.Scale = 1.0;
        this.Height = 6;

        this.Weight = weight;
        this.IsItalic = isItalic;
        this.IsUnderline = isUnderline;
        this.IsStrikeOut = isStrikeOut;
        this.Filename = ttfFilename;
        this.IsValid = true;
    }
}
