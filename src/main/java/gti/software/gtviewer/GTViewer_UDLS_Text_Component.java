/*
 * Holds the text or single-symbol part of a user-defined line style, with spacing and size values
 * scaled as they are parsed. SetProperty offers each property to the base component first and then
 * handles text-specific ones, marking out-of-range values in ErrorFlag. Initialize, run after
 * loading, resolves FontId through the font manager and either pads the text for a TrueType font
 * or sums glyph spacing into TextLength for a standard font.
 */
package gti.software.gtviewer;

import android.content.Context;

public class GTViewer_UDLS_Text_Component extends GTViewer_UDLS_Component
{
	//font id
	public short FontId;

	//symbol Id
	public short SymbolId;

	//text string for the component
	public String Text;

	//character height
	public float CharHeight;

	//character width
	public float CharWidth;

	//space before text
	public float BeforeSpace;

	//space after text
	public float AfterSpace;

	//text width
	public float DisplayWidth;

        // Offset Flag
        public byte OffsetFlag;

	//rotation flag
	public short RotationFlag;

	//blanking flag
	public short BlankingFlag;

	//total text length
	public float TextLength;

	//font to be used
	public GTViewer_Base_Font Font;

        /**
         * The manager treats a text component with zero Flag and no positive BeforeSpace or
         * AfterSpace as making its definition invalid.
         */
        public byte Flag;

	/**
	 * The implicit base constructor runs first; this then sets the scale and text type 1, with
	 * SymbolId -1 meaning no symbol.
	 */
	public GTViewer_UDLS_Text_Component(float scale)
	{
		this.FontId = 0;
		this.SymbolId = -1;
		this.Text = "";
		this.CharHeight = 0f;
		this.CharWidth = 0f;
		this.BeforeSpace = 0f;
		this.AfterSpace = 0f;
		this.DisplayWidth = 0f;
		this.RotationFlag = 0;
		this.BlankingFlag = 0;
		this.TextLength = 0f;
		this.Font = null;

		this.Flag = 0;
		this.ScaleFactor = scale;
                 this.OffsetFlag = 0;
		this.ComponentType = 1;
	}

	public boolean Initialize(GTViewer_Font_Manager fontManager)
	{
		this.Font = fontManager.GetFont(this.FontId);
		// A missing font leaves Text and TextLength untouched and returns false.
		if (this.Font == null)
		{
			return false;
		}

		int count = this.Text.length();

		this.TextLength = 0f;

		if (this.Font.IsTrueType)
		{
			// Each call adds another space on each side; TextLength stays 0 for TrueType fonts.
			this.Text = " " + this.Text + " ";
			return true;
		}

		// Any font with IsTrueType false is cast to GTViewer_Standard_Font; characters with no
		// glyph add nothing to TextLength.
		GTViewer_Standard_Font stdFont = (GTViewer_Standard_Font)this.Font;
		for (int i = 0; i < count; i++)
		{
			char cc = this.Text.charAt(i);

			GTViewer_Font_Character fc = stdFont.GetCharacter(cc);

			if (fc != null)
			{
				this.TextLength += (float)fc.Spacing;
			}
		}

		return true;
	}


	public boolean SetProperty(String attr, String value, Context context) throws GTI_Exception
	{
		float val;
		if (super.SetProperty(attr, value, context))
		{
			return true;
		}

		if (attr.compareToIgnoreCase("AfterSpace") == 0)
		{
			// Negative spacing sets ErrorFlag and keeps the old value; BeforeSpace 2 with scale
			// 0.5 is stored as 1.0.
			val = Float.parseFloat(value);
			if (val < 0)
			{
				this.ErrorFlag = true;
			}
			else
			{
				this.AfterSpace = val * this.ScaleFactor;
			}
		}
		else if (attr.compareToIgnoreCase("BeforeSpace") == 0)
		{
			val = Float.parseFloat(value);
			if (val < 0)
			{
				this.ErrorFlag = true;
			}
			else
			{
				this.BeforeSpace = val * this.ScaleFactor;
			}
		}
		else if (attr.compareToIgnoreCase("DisplayWidth") == 0)
		{
			val = Float.parseFloat(value);
			if (val < 0)
			{
				this.ErrorFlag = true;
			}
			else
			{
				this.DisplayWidth = val * this.ScaleFactor;
			}
		}
		else if (attr.compareToIgnoreCase("Font") == 0)
		{
			short fontId = Short.parseShort(value);
			if (fontId >= 0 && fontId <= 255)
			{
				this.FontId = fontId;
			}
			else
			{
				this.ErrorFlag = true;
			}
		}
		else if (attr.compareToIgnoreCase("Symbol") == 0)
		{
			short symbolId = Short.parseShort(value);
			if (symbolId >= 0 && symbolId <= 255)
			{
				// The symbol id becomes Text as one character with that code, so a later Text line
				// replaces it and vice versa.
				this.SymbolId = symbolId;
				char[] cc = new char[1];
				cc[0] = (char)this.SymbolId;
				this.Text = String.valueOf(cc);
			}
			else
			{
				this.ErrorFlag = true;
			}
		}
		else if (attr.compareToIgnoreCase("RotationFlag") == 0)
		{
			short rotationFlag = Short.parseShort(value);
			if (rotationFlag >= 0 && rotationFlag <= 2)
			{
				this.RotationFlag = rotationFlag;
			}
			else
			{
				this.ErrorFlag = true;
			}
		}
		else if (attr.compareToIgnoreCase("BlankingFlag") == 0)
		{
			short blankingFlag = Short.parseShort(value);
			if (blankingFlag >= 0 && blankingFlag <= 1)
			{
				this.BlankingFlag = blankingFlag;
			}
			else
			{
				this.ErrorFlag = true;
			}
		}
		else if (attr.compareToIgnoreCase("Height") == 0)
		{
			// Height and Width accept any parsed value, scaled, with no range check.
			this.CharHeight = Float.parseFloat(value) * this.ScaleFactor;
		}
		else if (attr.compareToIgnoreCase("Width") == 0)
		{
			this.CharWidth = Float.parseFloat(value) * this.ScaleFactor;
		}
		else if (attr.compareToIgnoreCase("Text") == 0)
		{
			this.Text = GTI_Utilities.TrimRight(value);
		}
		else if (attr.compareToIgnoreCase("Flag") == 0)
		{
			this.Flag = Byte.parseByte(value);
		}
                else if (attr.compareToIgnoreCase("OffsetFlag") == 0)
		{
			this.OffsetFlag = Byte.parseByte(value);
			// OffsetFlag is applied but reported as not handled
			return false;
		}
		else
		{
			return false;
		}
		// True is returned even when ErrorFlag was set, since the property was recognised.
		return true;
	}
}
