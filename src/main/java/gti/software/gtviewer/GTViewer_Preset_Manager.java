/*
 * Holds presets in the order they are added and loads each one lazily, the first time it is
 * fetched by name or by position. The default preset is chosen by name through the same lookup, so
 * setting it also loads that preset.
 */
package gti.software.gtviewer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GTViewer_Preset_Manager {
	public List<GTViewer_Preset> PresetList=new ArrayList<GTViewer_Preset>();
	public GTViewer_Preset DefaultPreset;

	public void AddPreset(GTViewer_Preset NewPreset, int Preset_Count)
	{
		if (NewPreset != null){
			PresetList.add(NewPreset);
		}
	}

	public GTViewer_Preset GetPresetByName(String PresetName, Context appContext) throws GTI_Exception
	{
		GTViewer_Preset Pres = null;

		Iterator<GTViewer_Preset> itr = PresetList.iterator();
		while (itr.hasNext()){
			Pres = itr.next();
			// Matching ignores case and the first preset with the name wins; a preset whose Load
			// returns false stays unloaded, so the next fetch tries again.
			if (Pres.Name.compareToIgnoreCase(PresetName) == 0)
			{
				if (!Pres.Loaded)
				{
					Pres.Loaded = Pres.Load(Pres.Filename, Pres.GTM);
				}

				return Pres;
			}
		}

		return null;
	}


	public GTViewer_Preset GetPresetByPos(int PresetNumber, Context appContext) throws GTI_Exception
	{
		if ((PresetNumber < 0) || (PresetNumber >= PresetList.size())) return null;

		GTViewer_Preset NextPreset = PresetList.get(PresetNumber);

		if (!NextPreset.Loaded)
		{
			NextPreset.Loaded = NextPreset.Load(NextPreset.Filename, NextPreset.GTM);
		}

		return NextPreset;

	}

	public boolean SetDefaultPreset(String PresetName, Context appContext) throws GTI_Exception
	{
		// A blank name clears the default and counts as success; an unknown name also leaves it
		// null but returns false.
		if (PresetName.trim().equals("")) 
		{
			DefaultPreset = null;
			return true;
		}
		DefaultPreset = GetPresetByName(PresetName, appContext);
		return ((DefaultPreset == null) ?  false : true) ;
	}

	public GTViewer_Preset GetDefaultPreset()
	{
		return DefaultPreset;
	}


}
