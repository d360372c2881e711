/*
 * Named, ordered list of symbols. AddSymbol skips a symbol already present; GTViewer_Symbol
 * defines no equals, so only the very same object counts as present, and two symbols with equal
 * fields are both kept.
 */
package gti.software.gtviewer;

import java.util.LinkedList;
import java.util.List;

public class GTViewer_Symbol_Group
{

	public String name = "";
	public List<GTViewer_Symbol> symbolList = new LinkedList<GTViewer_Symbol>();

	public GTViewer_Symbol_Group(String name)
	{
		this.name = name;
	}

	public void AddSymbol(GTViewer_Symbol sym)
	{
		if (!symbolList.contains(sym))
		{
			symbolList.add(sym);
		}
	}

}
