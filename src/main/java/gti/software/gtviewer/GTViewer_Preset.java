package gti.software.gtviewer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CatList, FilterList and CatSelectabilityList grow together, so the same index refers to the same
 * category in all three.
 */
public class GTViewer_Preset {
	public List<GTViewer_Category> CatList = new ArrayList<GTViewer_Category>(25);
	public List<GTViewer_Filter_File> FilterList = new ArrayList<GTViewer_Filter_File>(25);
	public List<Integer> CatSelectabilityList = new ArrayList<Integer>(25);
	public String Name;
	public Byte PresetType;
	public boolean Loaded = false;
	public String Filename = "";
	public GTViewer_GTM GTM;
	public Context appContext;

	public GTViewer_Preset(String Filename, GTViewer_GTM GTM, Context context) throws GTI_Exception
	{
		this.Filename = Filename;
		this.GTM=GTM;
		this.appContext=context;
		// Only the preset name is read here. Categories and filters are read later by Load().
		LoadName(Filename);
	}

	public void Reset()
	{
		FilterList.clear();
		CatList.clear();
		CatSelectabilityList.clear();
		this.Loaded = false;
	}

	/**
	 * Returns true only when a Name line is found, and scanning stops at the first one. The split
	 * limit of -1 keeps empty fields, so "Name=" gives an empty name rather than null.
	 */
	public boolean LoadName(String NewFilename) throws GTI_Exception
	{
		String CurrentLine;
		String[] Split;
		List<String> Lines =null;

		Name = null;

		// Load the text from the configuration file.
		Lines = GTI_Utilities.LoadFileToList(NewFilename,this.appContext);

		// Parse each line of the configuration file.
		Iterator<String> itr=Lines.iterator();

		while(itr.hasNext())
		{
			CurrentLine =itr.next();

			/*sanity check*/
			if ((CurrentLine == null) || (CurrentLine.trim().equals("")) )continue;

			/*don't process any lines that start with "#" - these are just comments*/
			if (CurrentLine.trim().startsWith("#"))continue;

			//run the regex split
			Split=CurrentLine.split("=|\\|", -1);

			//sanity check
			if (Split.length <=1 ) continue;

			//get the name of the preset, the first one found wins
			if (Split[0].compareToIgnoreCase("Name") == 0)
			{
				Name = Split[1].trim();;
				break;
			}

		}
		return ((Name != null ) ? true : false) ;
	}


	public boolean Load() throws GTI_Exception
	{
		return Load(Filename,GTM);
	}

	/**
	 * Each category entry spans several lines in order: "Cat=id", then display status, min and max
	 * with an optional selectable flag, then "FilterCount=n", then n lines of "num|type|min|max".
	 * A bad number throws NumberFormatException, and an entry cut short at the end of the file
	 * throws IndexOutOfBoundsException. The lists are not cleared first, so call Reset() before
	 * loading again.
	 */
	public boolean Load(String NewFilename, GTViewer_GTM GTM_Param) throws GTI_Exception
	{
		GTViewer_Category Cat = null;
		GTViewer_Filter_File FilFile = null;
		List<String> cfg_list; /*the contents of the file, seperated into lines*/
		String currentline; /*a single line on the file (from the temporary list)*/
		String[] line_split; /*the regex results*/


		/*clear the status flag*/
		Loaded = false;

		GTM = GTM_Param;

		Log.d("GTViewer", "Load Preset File: " + NewFilename);

		cfg_list = GTI_Utilities.LoadFileToList(NewFilename, this.appContext);

		// Parse each line of the configuration file.
		for (int i=0; i< cfg_list.size(); i++)
		{
			currentline = cfg_list.get(i);

			/*extract the configuration name, and configuration value*/
			line_split = currentline.split("=|\\|", -1);

			/*sanity check*/
			if (line_split.length <=1 ) continue;

			if (line_split[0].compareToIgnoreCase("Name") == 0)
			{
				Name = line_split[1].trim();;
			}
			else if (line_split[0].compareToIgnoreCase("Cat") == 0)
			{
				/*category info*/
				if (line_split.length < 2) return false;
				int CatID = -1;
				if (line_split[0].compareToIgnoreCase("Cat") == 0)
				{
					int DisplayStatus;
					double MinThreshold;
					double MaxThreshold;
					int Selectable;

					CatID =Integer.parseInt(line_split[1]);
					// The first field of the display line is skipped, and the values start at
					// index 1.
					i++;
					currentline = cfg_list.get(i);

					line_split = currentline.split("=|\\|", -1);
					if (line_split.length <4) return false;

					DisplayStatus=Integer.parseInt(line_split[1]);
					MinThreshold=Double.parseDouble(line_split[2]);
					MaxThreshold=Double.parseDouble(line_split[3]);

					if (line_split.length > 4){
						Selectable=Integer.parseInt(line_split[4]);
					} else{
						Selectable=-1; /*-1 means selectable is N/A*/
					}


					Cat = GTM_Param.CategoryMgr.GetCategoryById(CatID);

					// For an unknown category id, the filter lines are not consumed here. The
					// outer loop then reaches them and skips them.
					boolean InvalidCat = (Cat == null ? true : false);

					if (!InvalidCat)
					{
						FilFile = new GTViewer_Filter_File (Cat);
						FilFile.DisplayStatus = DisplayStatus;
						FilFile.MinThreshold = MinThreshold;
						FilFile.MaxThreshold = MaxThreshold;
					}

					// Read number of filters

					i++;
					currentline = cfg_list.get(i);

					line_split = currentline.split("=|\\|", -1);
					if (line_split.length <2) return false;

					if (line_split[0].compareToIgnoreCase("FilterCount")!=0) return false;

					int nFilter = Integer.parseInt(line_split[1]);

					// FilterCount must be between 0 and 2499, or the load fails.
					if (nFilter <0) return false;;
					if (nFilter >2499) return false;;

					if (!InvalidCat)
					{
						for (int k=0; k < nFilter; k++)
						{
							int FilterNumber;
							int Type;
							double Min;
							double Max;

							i++;
							currentline = cfg_list.get(i);

							line_split = currentline.split("=|\\|", -1);
							if (line_split.length < 4) return false;

							/*extract the Filter Num, details*/
							FilterNumber=Integer.parseInt(line_split[0]);
							Type=Integer.parseInt(line_split[1]);
							Min=Double.parseDouble(line_split[2]);
							Max=Double.parseDouble(line_split[3]);

							// Filter numbers outside 0..2498, or at or above the file's
							// FilterCount, are ignored. set() replaces an existing slot, so
							// FilFile.FilterList must already hold an entry at that index.
							if (FilterNumber < 0 ) continue;
							if (FilterNumber >=  (2499)) continue;
							if (FilterNumber >=  (FilFile.FilterCount)) continue ;

							GTViewer_Filter FilterItem = new GTViewer_Filter(Type, Min, Max);
							FilFile.FilterList.set(FilterNumber, FilterItem);

						}/*end loop through filters*/

						CatList.add(Cat);
						FilterList.add(FilFile);
						CatSelectabilityList.add(Selectable);
					}/*end if (!InvalidCat)*/
				}
				else
				{
					// If the beginning of the line does not match up with anything
					// that we recognize, then this line is invalid, so we return an 
					// invalid status code.
					return false;
				}

			}/*end if Cat*/
		}/*end loop through lines*/
		// Reached only when every entry parses. An early false return leaves Loaded false and the
		// lists partly filled.
		Loaded = true;

		return true;
	}
}
