/*
 * Holds one drawing style's attributes, with -1 marking many fields as unset. Each of the three
 * color getters returns a color-table entry indexed by the stored id when its mode is 0, and the
 * stored color value for any other mode, including the default -1.
 */
package gti.software.gtviewer;

public class GTViewer_StyleDef {
	public String Name = "";
	public short StyleType = -1;
    public byte Display = 1;
	public short ColorMode = -1;  // 0 = Color ID; 1 = Color Value
	public byte ColorId = 0;
	public int ColorValue;
	public byte Weight = -1;
	public byte StyleId = -1;
	public short UdlsStyle = -1;
	public short DashPatternCount = 0;
	public int DashPatternSize = 0;
	public float [] DashPattern;
	public short SymbolId = -1;
	public short SymbolMaskId = -1;
	public short FontId = -1;
	public double Scale = 1.0;
	public byte Fill = -1;
	public short StrokeAngle = GTViewer_Constants.STROKE_ANGLE;
	public double OffsetX = 0.0;
	public double OffsetY = 0.0;
	public double OriginOffsetX = 0.0;
	public double OriginOffsetY = 0.0;
	public double AngleOffset = 0.0;
	public int HeightMult = -1;
	public int LengthMult = -1;
	public byte Priority = 0;
	public int ShapeBorderColorValue;
	public short ShapeBorderColorMode = -1; // 0 = Color ID; 1 = Color Value
	public byte ShapeBorderColorId = 0;
	public boolean FixedScaleFlag = false;
	public byte TextExtendedStyleMode = -1;
	public byte TextExtendedStyleWeight = -1;   
	public int TextExtendedStyleColorValue;
	public short TextExtendedStyleColorMode = -1;   // 0 = Color ID;1 = Color value
	public int TextExtendedStyleColorId = 0;
	public byte Justification = -1;
	public byte FillStyle = 0;

	public GTViewer_StyleDef()
	{
	}

	/**
	 * Example: ColorMode 0 with ColorId 3 returns ColorTable[3]; ColorMode 1 returns ColorValue
	 * unchanged.
	 */
	public int GetColor(GTViewer_ColorTable colorTable)
	{
		if (ColorMode == 0){
            return colorTable.ColorTable[ColorId];
        }
        else{
		    return ColorValue;
        }

	}

	public int GetShapeBorderColor(GTViewer_ColorTable colorTable)
	{
		if (ShapeBorderColorMode == 0){
			return colorTable.ColorTable[ShapeBorderColorId];
		}
		else{
		    return ShapeBorderColorValue;
        }
	}

    public int GetExtendedStyleColor(GTViewer_ColorTable colorTable)
    {
        if (TextExtendedStyleColorMode == 0){
            return colorTable.ColorTable[TextExtendedStyleColorId];
        }
        else{
            return TextExtendedStyleColorValue;
        }
    }
}
