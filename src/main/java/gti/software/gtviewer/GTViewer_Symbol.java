/*
 * Describes one symbol, either copied field by field from another symbol or parsed from a
 * |-separated configuration line.
 */
package gti.software.gtviewer;

public class GTViewer_Symbol
{
	public String ShortDesc = "";
	public String LongDesc = "";

	public int FontId;
	public int SymbolId;
	public int Color;
	public int Weight;
	public int DefaultAngle;
	public int ScaleMode;
	public double LengthMult;
	public double HeightMult;
	public int Flags;

	/**
	 * Copies every field; the two descriptions share the source's String objects, which cannot
	 * change.
	 */
	public GTViewer_Symbol(GTViewer_Symbol srcSymbol)
	{
		FontId = srcSymbol.FontId;
		SymbolId = srcSymbol.SymbolId;
		Color = srcSymbol.Color;
		Weight = srcSymbol.Weight;
		DefaultAngle = srcSymbol.DefaultAngle;
		ScaleMode = srcSymbol.ScaleMode;
		LengthMult = srcSymbol.LengthMult;
		HeightMult = srcSymbol.HeightMult;
		Flags = srcSymbol.Flags;
		ShortDesc = srcSymbol.ShortDesc;
		LongDesc = srcSymbol.LongDesc;
	}

	/**
	 * Fields 1 to 11 fill the members in the order of the comment below, and field 0 is skipped. A
	 * line with fewer than 12 fields leaves every member at its default, 0 or an empty string, and
	 * a non-numeric number field throws NumberFormatException.
	 */
	public GTViewer_Symbol(String cfg)
	{
		String[] s;

		// atxFile font_ndx | symbol_ndx |color| wt| def_ang | scmd | scale_lng | scale_ht | flags |short_desc | long_desc |
		s = cfg.split("\\|", -1);
		if (s.length < 12)
			return;
		FontId = Integer.parseInt(s[1]);
		SymbolId = Integer.parseInt(s[2]);
		Color = Integer.parseInt(s[3]);
		Weight = Integer.parseInt(s[4]);
		DefaultAngle = Integer.parseInt(s[5]);
		ScaleMode = Integer.parseInt(s[6]);
		LengthMult = Double.parseDouble(s[7]);
		HeightMult = Double.parseDouble(s[8]);
		Flags = Integer.parseInt(s[9]);
		ShortDesc = s[10];
		LongDesc = s[11];

	}

}
