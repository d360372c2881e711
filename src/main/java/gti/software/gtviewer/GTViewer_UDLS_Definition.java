package gti.software.gtviewer;

import java.util.ArrayList;
import java.util.List;

public class GTViewer_UDLS_Definition
{
	//the name of the UDLS
	public String Name;

	//the ID for the UDLS
	public int UdlsId;

	//internal valid flag
	public boolean Valid;

	//list of components in the definition
	public List<GTViewer_UDLS_Component> ComponentList;

	public GTViewer_UDLS_Definition()
	{
		this.Name = "";
		this.UdlsId = -1;
		this.ComponentList = new ArrayList<GTViewer_UDLS_Component>();
		this.Valid = false;
	}
	
	public GTViewer_UDLS_Definition(String name, int id)
	{
		this.Name = name;
		this.UdlsId = id;
		this.ComponentList = new ArrayList<GTViewer_UDLS_Component>();
		this.Valid = false;
	}

	/**
	 * Valid is true only if every component initializes, so an empty list is valid. Stops at the
	 * first failure, leaving later components uninitialized.
	 */
	public boolean Initialize(GTViewer_Font_Manager fontManager)
	{
		this.Valid = true;
		for (GTViewer_UDLS_Component comp : this.ComponentList)
		{
			if (!comp.Initialize(fontManager))
			{
				this.Valid = false;
				break;
			}
		}

		return this.Valid;
	}
}
