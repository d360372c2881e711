/*
 * Holds font limits, the font type enums and the properties of one loaded font. setFontType maps 0
 * to Text and 1 to Symbol, and returns null for any other input. ToString is a plain method, not
 * an override of toString, so string concatenation does not call it.
 */
package gti.software.gtviewer;

public class GTViewer_Base_Font {
	
	public static final int MAX_FONTS 				= 256;
	public static final int MAX_CHARS_PER_FONT 		= 256;
	public static final int MAX_STROKES_PER_CHAR 	= 2500;
	public static final int MAX_VERTEX_PER_STROKE	= 2500;
	public static final int MAX_FONT_COLOR			= 5;

	public static enum GTViewer_FontType {
		Text(0), Symbol(1);
		
		private int value;
		
		private GTViewer_FontType(int value) {
			this.value = value;
		}	
		public static GTViewer_FontType setFontType(int inputType) {
			if (inputType == 0) {
				return Text;
			} else if (inputType == 1) {
				return Symbol;
			} else {
				return null;
			}
		}
	};

	public static enum GTViewer_FontListType {
		GTV_FontListType_Standard(0), GTV_FontListType_TrueType(1), GTV_FontListType_All(2);
		
		private int value;
		
		private GTViewer_FontListType(int value) {
	 		this.value = value;
		}
	};
	
	public String FontName;
    public boolean IsWide;
    public boolean IsTrueType;
    public boolean IsValid;
    public GTViewer_FontType FontType;
    public String Filename;
    public double Scale;
    public short Height;

	
    public String ToString() {
        return this.FontName;
    }}
