/*
 * Parses a linear component of a user-defined line style from property lines and derives its
 * pattern totals. SetProperty first offers each property to the base component, then handles Style
 * and DrawPattern; DrawPattern fills the parallel DrawLength and DrawFlag lists with scaled
 * segment lengths and 0/1 flags. Initialize, run after loading, recomputes DrawSize from those
 * lists and records the longest flag-0 segment as MaxGap.
 */
package gti.software.gtviewer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GTViewer_UDLS_Linear_Component extends GTViewer_UDLS_Component
{
	//style id
	public short StyleId;

	//draw pattern lengths and flags for linear component
	public List<Float> DrawLength;
	public List<Integer> DrawFlag;

	//the max gap
	public float MaxGap;

	public boolean SetProperty(String attr, String value, Context context) throws GTI_Exception
	{
            // The base returns true for ColorId, Weight and ScaleFlag; ColorValue and unknown
            // names fall through to the checks below.
            if (super.SetProperty(attr, value, context))
            {
                return true;
            }

            if (attr.compareToIgnoreCase("Style") == 0)
            {
                if (value.compareToIgnoreCase("<default>") != 0)
                {
                    short style = Short.parseShort(value);
                    if (style >= 0 && style <= 1000)
                    {
                        this.StyleId = style;
                    }
                    else
                    {
                        this.ErrorFlag = true;
                    }
                }
            }
            else if (attr.compareToIgnoreCase("DrawPattern") == 0)
            {
                float length;

                this.DrawSize = 0.0f;
                // A trailing bar is cut before splitting and the -1 limit keeps empty entries, so
                // "2,1|1,0|" yields "2,1" and "1,0"; fewer than two segments sets ErrorFlag yet
                // still reports the property as handled.
                String[] patterns = value.trim().endsWith("|") ?
                        value.substring(0, value.length() - 1).split("\\|", -1)
                        : value.split("\\|", -1);
                int count = patterns.length;
                if (count < 2)
                {
                    this.ErrorFlag = true;
                    return true;
                }

                if (patterns[count - 1].trim().equals(""))
                {
                    count--;
                    if (count < 2)
                    {
                        this.ErrorFlag = true;
                        return true;
                    }
                }

                for (int i = 0; i < count; i++)
                {
                    String[] splits = patterns[i].split(",", -1);
                    if (splits.length == 0)
                    {
                        this.ErrorFlag = true;
                        return true;
                    }

                    // Each segment is length with an optional flag; with scale 0.5, "2,1" gives
                    // length 1.0 and flag 1, and a missing flag means 0. Segments added before a
                    // rejected one stay in the lists.
                    length = Float.parseFloat(splits[0]) * this.ScaleFactor;

                    int flag = 0;
                    if (splits.length > 1)
                    {
                        flag = Integer.parseInt(splits[1]);
                    }

                    if (length < 0.0f || length > 10000000)
                    {
                        this.ErrorFlag = true;
                        return true;
                    }

                    if (flag < 0 || flag > 1)
                    {
                        this.ErrorFlag = true;
                        return true;
                    }

                    this.DrawLength.add(length);
                    this.DrawFlag.add(flag);
                    this.DrawSize += length;
                }
            }
            else
            {
                return false;
            }

            return true;
	}

	/**
	 * The implicit base constructor first sets defaults such as ColorMode -1; this then overrides
	 * ScaleFactor and sets the linear type 0.
	 */
	public GTViewer_UDLS_Linear_Component(float scale)
	{
            this.StyleId = -1;
            this.DrawLength = new ArrayList<Float>();
            this.DrawFlag = new ArrayList<Integer>();
            this.ComponentType = 0;
            this.ScaleFactor = scale;
            this.MaxGap = 0f;
	}

	public boolean Initialize(GTViewer_Font_Manager fontManager)
	{
            this.DrawSize = 0f;
            int count = this.DrawLength.size();
            for (int i = 0; i < count; i++)
            {
                float length = this.DrawLength.get(i);
                this.DrawSize += length;
                int flag = this.DrawFlag.get(i);
                // Lengths 2,1 with flags 1,0 give DrawSize 3 and MaxGap 1; MaxGap only grows from
                // its current value.
                if (this.MaxGap < length && flag == 0)
                {
                    this.MaxGap = length;
                }
            }

            return true;
	}
}
