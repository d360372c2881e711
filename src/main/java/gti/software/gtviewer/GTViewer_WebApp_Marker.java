/*
 * Holds the drawing settings of one map marker (state, color, line weight and style, label
 * offsets, size, font and symbol) and fills them either from a state number alone or from a
 * pipe-delimited record. Both initializers take missing values from the static default lookups,
 * which group states 0 to 15, for example 2, 3, 6, 7, 10, 11, 14 and 15 together. initWithString
 * reads fields by position, so callers must keep that order.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.graphics.Color;

public class GTViewer_WebApp_Marker {
	public int MarkerState = 0;
	public int MarkerMode = 0;
	public int MarkerColor;
	public int MarkerWeight = 5;
	public int MarkerLinestyleId = 0;
	public double MarkerSize = 80.00;
	public int MarkerFontId = 0;
	public int MarkerSymbolId = 0;
	public double MarkerOffsetX = 80.00;
	public double MarkerOffsetY = -80.00;
	public String MarkerStateName = "";
	public int MarkerFixedSizeFlag = 1;
	
	private static final int Default_Marker_Size = 80;
	
	
	/**
	 * Sets only the state and its default color; every other field keeps its current value.
	 */
	public void initWithState(int state)
	{
		MarkerState = state;
		MarkerColor = GetDefaultColorForState(MarkerState);
	}
	
	/**
	 * Returns a localized label from the app resources; a state outside 0 to 15 yields an empty
	 * string.
	 */
	public static String GetDefaultStateName(int state, Context context)
	{
		String stateName = "";
		
		switch(state)
		{
		case 0:
			stateName = context.getResources().getString(R.string.newstring);
			break;
		case 1:
			stateName = context.getResources().getString(R.string.proposed);
			break;
		case 2: case 3: case 6:	case 7: case 10: case 11: case 14: case 15:
			stateName = context.getResources().getString(R.string.unposted);
			break;
		case 4: case 5:
			stateName = context.getResources().getString(R.string.posted);
			break;
		case 8: case 9:	case 12: case 13:
			stateName = context.getResources().getString(R.string.completed);
			break;
		}
		
		return stateName;
	}
	
	public void initWithString(String markerStr, Context context)
	{
		// The limit of -1 keeps trailing empty fields, so count includes every field the
		// delimiters mark.
		String[] parts = markerStr.split("\\|", -1);	//State, Name, Mode, Red, Green, Blue, Alpha, Weight, LinestyleId, OffsetX, OffsetY, Size, FontId, SymbolId, FixedSizeFlag
		
		int count = parts.length;
		
		// With an empty string every member keeps its previous value.
		if (markerStr.length() == 0) return;
		
		// Fields are parsed without checks, so a non-numeric value throws NumberFormatException
		// and keeps any fields already set before it.
		MarkerState = Integer.parseInt(parts[0]);
		
		if (count > 1)
		{
			MarkerStateName = parts[1];
		}
		else
		{
			MarkerStateName = GetDefaultStateName(MarkerState, context);
		}
		
		if (count > 2)
		{
			MarkerMode = Integer.parseInt(parts[2]);
		}
		
		// A color needs all four components, so a record with fewer than seven fields falls back
		// to the state color. For example, "3|Unposted|0" has three fields and gets red at alpha
		// 89, an X offset of 80, a Y offset of -80 and a size of 80.
		if (count < 7)	
		{
			MarkerColor = GetDefaultColorForState(MarkerState);
		}
		else
		{	
			int R = Integer.parseInt(parts[3]);
			int G = Integer.parseInt(parts[4]);
			int B = Integer.parseInt(parts[5]);
			int A = Integer.parseInt(parts[6]);
			
			// Fields arrive in red, green, blue, alpha order, but argb takes alpha first.
			MarkerColor = Color.argb(A, R, G, B);
		}
		
	if(count > 7)
			MarkerWeight = Integer.parseInt(parts[7]);
		
		if(count > 8)
			MarkerLinestyleId = Integer.parseInt(parts[8]);
		
		if(count > 9)
			MarkerOffsetX = Double.parseDouble(parts[9]);
		else
			MarkerOffsetX = GetDefaultXOffset(MarkerState);
		
		if(count > 10)
			MarkerOffsetY = Double.parseDouble(parts[10]);
		else
			MarkerOffsetY = GetDefaultYOffset(MarkerState);
		
		// The size is parsed as an integer and widened to double, so a fractional size throws.
		if(count > 11)
			MarkerSize = Integer.parseInt(parts[11]);
		else
			MarkerSize = Default_Marker_Size;
		
		if(count > 12)
			MarkerFontId = Integer.parseInt(parts[12]);
		
		if(count > 13)
			MarkerSymbolId = Integer.parseInt(parts[13]);
		
		if(count > 14)
			MarkerFixedSizeFlag = Integer.parseInt(parts[14]);
	}

	public static int GetDefaultColorForState(int state)
	{
		// States outside 0 to 15 keep this translucent blue at alpha 51.
		int color = Color.argb(51, 0, 0, 255);  //Default
		
		switch(state)
		{
		case 0:
			color = Color.argb(89, 0, 0, 255);
			break;
		case 1:
			color = Color.argb(89, 255, 0, 255);
			break;
		case 2: case 3: case 6:	case 7: case 10: case 11: case 14: case 15:
			color = Color.argb(89, 255, 0, 0);
			break;
		case 4: case 5:
			color = Color.argb(89, 0, 255, 0);
			break;
		case 8: case 9:	case 12: case 13:
			color = Color.argb(77, 255, 128, 0);
			break;
		}
		
		if(color == Color.WHITE){
			color = Color.argb(77, 128, 0, 255); // This is magic Purple
		}
		
		return color;
	}

	private static int GetDefaultXOffset(int state)
	{
		// State 0 and states outside 0 to 15 keep this zero horizontal offset.
		int offset = 0;
		
		switch(state)
		{
		case 1:
			offset = -80;
			break;
		case 2: case 3: case 4: case 5:	case 6: case 7: case 10: case 11: case 14: case 15:
			offset = 80;
			break;
		case 8: case 9:	case 12: case 13:
			offset = -80;
			break;
		}
		
		return offset;
	}
	
	public static int GetDefaultYOffset(int state)
	{
		// States 4, 5, 8, 9, 12, 13 and any outside 0 to 15 keep 80, and the listed states get
		// -80.
		int offset = 80;
		
		switch(state)
		{
		case 0: case 1: case 2: case 3:	case 6: case 7: case 10: case 11: case 14: case 15:
			offset = -80;
			break;
		}
				
		return offset;
	}

}
