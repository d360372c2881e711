package gti.software.gtviewer;

import android.content.Context;

public class GTViewer_UDLS_Component
{
	//type of the component: 0 - Linear, 1 - Text
	public short ComponentType;

	//color mode: 0 - colorid, 1 - color value, 2 - background, -1 - not set
	public int ColorMode;

	//color id for ColorMode 0
	public short ColorId;

	//color value for ColorMode 1
	public int ColorValue;

	//line weight
	public short Weight;

	//total length of the draw pattern
	public float DrawSize;

	//scale factor
	public float ScaleFactor;

	//flag to signify whether to take the scalable linestyle
	public boolean ScaleFlag;

	//error flag
	public boolean ErrorFlag;

	/**
	 * Only the scale is set. Every other field keeps its Java default, so ColorMode starts at 0
	 * here rather than -1.
	 */
	public GTViewer_UDLS_Component(float scale)
	{
		this.ScaleFactor = scale;
	}

	public GTViewer_UDLS_Component()
	{
		this.ComponentType = -1;
		this.ColorMode = -1;
		this.ColorId = 0;
		this.ColorValue = -1;
		this.Weight = -1;
		this.DrawSize = 0.0f;
		this.ScaleFactor = 1.0f;
		this.ScaleFlag = false;
		this.ErrorFlag = false;
	}

	/**
	 * Returns true when the attribute was consumed here, so subclasses test their own names only
	 * after a false. A "<default>" value keeps the current setting but still counts as handled.
	 * Non-numeric values throw NumberFormatException from the parse calls.
	 */
	public boolean SetProperty(String attr, String value, Context context) throws GTI_Exception
	{
		boolean handled = true;
		if (attr.compareToIgnoreCase("ColorId") == 0)
		{
			if (value.compareToIgnoreCase("<default>") != 0)
			{
				short color = Short.parseShort(value);
				// Out-of-range ids set ErrorFlag and ColorId -1 but leave ColorMode unchanged.
				if (color >= 0 && color <= 255)
				{
					this.ColorId = color;
					this.ColorMode = 0;
				}
				else
				{
					this.ColorId = -1;
					this.ErrorFlag = true;
				}
			}
		}
		else if (attr.compareToIgnoreCase("ColorValue") == 0)
		{
			if (value.compareToIgnoreCase("<default>") != 0)
			{
				if (value.compareToIgnoreCase("<background>") == 0)
				{
					this.ColorMode = 2;
				}
				else
				{
					// -1 is treated as the parse-failure value, so ColorMode switches to 1 only on
					// success.
					this.ColorValue = GTI_Utilities.GetColorFromString(value, context);
					if (this.ColorValue == -1)
					{
						this.ErrorFlag = true;
					}
					else
					{
						this.ColorMode = 1;
					}
				}
			}
			// ColorValue is applied but reported as not handled
			handled = false;
		}
		else if (attr.compareToIgnoreCase("Weight") == 0)
		{
			if (value.compareToIgnoreCase("<default>") != 0)
			{
				short w = Short.parseShort(value);
				if (w >= 0 && w <= 20)
				{
					this.Weight = w;
				}
				else
				{
					this.Weight = -1;
					this.ErrorFlag = true;
				}
			}
		}
		else if (attr.compareToIgnoreCase("ScaleFlag") == 0)
		{
			// Only 0 or 1 is accepted; anything else clears the flag and marks an error.
			int scaleflag = Integer.parseInt(value);
			if (scaleflag >= 0 && scaleflag <= 1)
			{
				this.ScaleFlag = (scaleflag != -1) && (scaleflag != 0);
			}
			else
			{
				this.ScaleFlag = false;
				this.ErrorFlag = true;
			}
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * The base component needs no setup and always succeeds; subclasses override.
	 */
	public boolean Initialize(GTViewer_Font_Manager fontManager)
	{
		return true;
	}
}
