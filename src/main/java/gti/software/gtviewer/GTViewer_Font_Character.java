/*
 * Holds one font character's layout metrics and stroke array. The constructor zeroes the numeric
 * fields and clears ColorFlag, and StrokeList stays null until it is assigned.
 */
package gti.software.gtviewer;

public class GTViewer_Font_Character
{
	public short Justification;
	public short Width;
	public short Left;
	public short Right;
	public short Spacing;
	public short StyleOriginX;
	public short StyleOriginY;
	public boolean ColorFlag;
	public GTViewer_Font_Stroke[] StrokeList;
	
	//-------------------------------
	//constructor
	//-------------------------------
	public GTViewer_Font_Character()
	{
		Justification = 0;
		Width = 0;
		Left = 0;
		Right = 0;
		Spacing = 0;
		StyleOriginX = 0;
		StyleOriginY = 0;
		ColorFlag = false;
	}
}
