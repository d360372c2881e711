/*
 * Loads a pipe-delimited filter file into a list indexed by filter id, with null in each slot no
 * line defined. The list can also be deep-copied from another file or from a category. Queries
 * scan this list to return the ids of type 1 filters that match a GIS feature/component or a name
 * substring, or to build a boolean display mask for a scale. FilterCount is the number of slots,
 * and every scan relies on FilterList having at least that many entries. The feature string code
 * sizes its masks by MAX_FILTER_ID and turns on the ids these queries return.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GTViewer_Filter_File
{
	/**
	 * Filter ids must fall in 0..MAX_FILTER_ID-1. Load drops ids outside that range, and feature
	 * string masks are allocated with this length.
	 */
	public static final int MAX_FILTER_ID = 2499;

	public String Filename = "";
	public boolean IsValid; 
	public int FilterCount;
	public List<GTViewer_Filter> FilterList;

	/**
	 * A value of 1 hides the whole file in IsDisplayable and in feature string D items. Each
	 * constructor starts it at -1 before copying or loading.
	 */
	public int DisplayStatus;
	public double MinThreshold;
	public double MaxThreshold;


	//**********************************************************************************
	public GTViewer_Filter_File(GTViewer_Category c)
	{
		IsValid = false;
		FilterCount = 0;
		FilterList = new ArrayList<GTViewer_Filter>();
		
		DisplayStatus = -1;
		MinThreshold = 0;
		MaxThreshold = 0;

		//copy the category defaults in
		this.DisplayStatus = c.DisplayStatus;
		this.MinThreshold = c.MinDisplayThreshold;
		this.MaxThreshold = c.MaxDisplayThreshold;

		//Copy everythign in here
		GTViewer_Filter_File	copyFile = c.Filter;
		// With no source filters the list becomes null rather than empty, with FilterCount 0.
		if(copyFile == null || copyFile.FilterCount == 0)
		{
			this.FilterList = null;
			this.FilterCount = 0;
			return;
		}
		
		//create the new list and copy over the filters
		this.FilterList = new ArrayList<GTViewer_Filter>(copyFile.FilterCount);
		for (int f = 0; f < copyFile.FilterCount; f++)
		{
			GTViewer_Filter filter = copyFile.FilterList.get(f);
			// Null slots are copied as null, so filter ids keep their positions in the copy.
			if(filter == null)
				this.FilterList.add(null);
			else
				this.FilterList.add(new GTViewer_Filter(filter));
		}
		this.FilterCount = copyFile.FilterCount;
	}


	//**********************************************************************************
	public GTViewer_Filter_File(GTViewer_Filter_File copyFile)
	{
		IsValid = false;
		FilterCount = 0;
		FilterList = new ArrayList<GTViewer_Filter>();
		
		DisplayStatus = -1;
		MinThreshold = 0;
		MaxThreshold = 0;

		this.Filename = copyFile.Filename;
		this.IsValid = copyFile.IsValid;
		this.FilterCount = copyFile.FilterCount;
		this.DisplayStatus = copyFile.DisplayStatus;
		this.MinThreshold = copyFile.MinThreshold;
		this.MaxThreshold = copyFile.MaxThreshold;

		//Copy everythign in here
		if(copyFile.FilterList == null)
		{
			// Unlike the category constructor, a missing source list gives an empty list here.
			this.FilterList = new ArrayList<GTViewer_Filter>();
		}
		else
		{
			this.FilterList = new ArrayList<GTViewer_Filter>(copyFile.FilterCount);
			for (int f = 0; f < copyFile.FilterCount; f++)
			{
				if (copyFile.FilterList.get(f)== null)
					this.FilterList.add(null);
				else
					this.FilterList.add(new GTViewer_Filter(copyFile.FilterList.get(f)));
			}
		}
		this.DisplayStatus = copyFile.DisplayStatus;
		this.MinThreshold = copyFile.MinThreshold;
		this.MaxThreshold = copyFile.MaxThreshold;
	}


	//**********************************************************************************
	//	Load the passed filter-category file.
	//	The filter list holds one entry per filter id, null where no filter
	//	was defined.
	//**********************************************************************************
	public GTViewer_Filter_File(String filename, Context context) throws GTI_Exception
	{
		IsValid = false;
		FilterCount = 0;
		FilterList = new ArrayList<GTViewer_Filter>();
		DisplayStatus = -1;
		MinThreshold = 0;
		MaxThreshold = 0;
		Load(filename, context);
	}

	
	public boolean Load(String filename, Context context) throws GTI_Exception
	{		
		Log.d("GTViewer", "Load Filter File: " + filename);

		this.Filename = filename;
		int maxFilterId = -1;
		
		Map<Integer, GTViewer_Filter> fMap = new HashMap<Integer, GTViewer_Filter>();

		//load all the lines of the file
		List<String> fLines = GTI_Utilities.LoadFileToList(filename, context);
		for (String line : fLines) 
		{
			// Blank lines and lines starting with # are skipped. One trailing pipe is trimmed so
			// it does not add an empty last field.
			if(line == null || line.trim().equals("") || line.trim().startsWith("#")) continue;
			if(line.trim().endsWith("|")) line = line.trim().substring(0, line.trim().length() - 1);
			
			//split the line on the pipe
			String [] lineFields = line.split("\\|",-1);
			// A line needs at least id, feature, component, entry type and priority.
			if(lineFields.length < 5) continue;
			
			try
			{
				// getthe fid from the list
				int fid = Integer.parseInt(lineFields[0]);
				if (fid < 0 ||fid >= MAX_FILTER_ID) continue;
				
				// The highest id is recorded before the duplicate check. Only the first line for
				// an id builds a filter, and later ones are ignored.
				if (fid > maxFilterId) maxFilterId = fid;
				
				//create the filter and set the values
				GTViewer_Filter filter = fMap.get(fid);
				if (filter != null) continue;

				//FID good - create the new filter
				filter = new GTViewer_Filter();
				// The filter goes into the map before its fields are parsed. A line that fails a
				// later number parse keeps the fields set so far, and the error is logged.
				fMap.put(fid, filter);
				
				//copy in the values from the filter file
				filter.FeatureNumber = Integer.parseInt(lineFields[1]);
				filter.ComponentNumber = Integer.parseInt(lineFields[2]);
				filter.EntryType = Byte.parseByte(lineFields[3]);
				filter.DisplayPriority = Integer.parseInt(lineFields[4]);
				
				if (lineFields.length > 5)
				{
					String name = GTI_Utilities.ReplaceTokenInString(lineFields[5],"<*comma*>", ",");
					filter.Name = name;
				}
				
				if (lineFields.length > 6)
				{
					String comment = (lineFields.length < 7) ? "" : lineFields[6];
					filter.Comment = comment;
					
					// look to see if we have GIS information in here already
					if(filter.EntryType != 0)
					{
						filter.UpdateGisInfoFromComment();
					}

					// Escaped commas are restored only after the comment has been split on commas,
					// so an escaped comma stays inside a single GIS field.
					filter.GisStyleName = GTI_Utilities.ReplaceTokenInString(filter.GisStyleName,"<*comma*>", ",");
					filter.GisFeatureNum = GTI_Utilities.ReplaceTokenInString(filter.GisFeatureNum,"<*comma*>", ",");
					filter.GisFeatureName = GTI_Utilities.ReplaceTokenInString(filter.GisFeatureName,"<*comma*>", ",");
					filter.GisComponentNum = GTI_Utilities.ReplaceTokenInString(filter.GisComponentNum,"<*comma*>", ",");
					filter.GisComponentName = GTI_Utilities.ReplaceTokenInString(filter.GisComponentName,"<*comma*>", ",");
				}
				
				//set some of the default stuff in the filter structure if they were provided
				if (lineFields.length > 7) filter.DisplayStatus = Integer.parseInt(lineFields[7]);
				if (lineFields.length > 8) filter.MinThreshold = Double.parseDouble(lineFields[8]);
 				if (lineFields.length > 9) filter.MaxThreshold = Double.parseDouble(lineFields[9]);
				if (lineFields.length > 10 && !lineFields[10].equals("")) filter.Flags = Byte.parseByte(lineFields[10]);

				if (lineFields.length > 11) filter.AltName = GTI_Utilities.ReplaceTokenInString(lineFields[11],"<*comma*>", ",");
				// When no alternate name is given, the filter name is used.
				if (filter.AltName == null || filter.AltName.equals("")) filter.AltName = filter.Name;
			}
			catch (NumberFormatException ex)
			{
				((GTViewer)context.getApplicationContext()).GTVData.GTViewerLog.Add(5, context.getResources().getString(R.string.bad_data) + " \n Filter file: " + filename + " on line: " + line);
			}
		}
		
		// The list is sized to the highest id plus one. Ids 0, 3 and 7 give 8 slots, with 1, 2, 4,
		// 5 and 6 left null. A file with no valid lines gives count 0 and a null list.
		this.FilterCount = maxFilterId + 1;
		if (maxFilterId != -1)
		{
			//realloc the filterlist to the new size/max id
			this.FilterList = new ArrayList<GTViewer_Filter>(this.FilterCount);
			for (int i = 0; i < this.FilterCount; i++) this.FilterList.add(null);
		}
		else
		{
			this.FilterList = null;
		}  

		// move the temp filter map into the real filter list
		for (int fid : fMap.keySet())
		{
			GTViewer_Filter filter = fMap.get(fid);
			this.FilterList.set(fid, filter);
		}

		// The file is marked valid even when no filters were read.
		this.IsValid = true;
		
		return true;
	}

	//************************************************************************
	//get the specified filter
	//************************************************************************
	public GTViewer_Filter GetFilter(Integer filterId)
	{
		// Returns null for a negative or out-of-range id, for a null list, and for an empty slot.
		if (this.FilterList == null || filterId < 0 || filterId >= this.FilterCount)
			return null;

		GTViewer_Filter filter = this.FilterList.get(filterId);
		if(filter == null) return null;
		return filter;
	}

	//************************************************************************
	//returns the filter mask for all the filters in here, based on the passed scale
	//************************************************************************
	public boolean[] GetFilterMask(double scale, boolean localGlobalFix, boolean[] filterMask)
	{
		int i = 0;
		// Writes only the first FilterCount entries of the caller's array and returns that same
		// array. The array must be at least FilterCount long, and entries past that are left as
		// they were.
		for (i = 0; i < FilterCount; i++)
		{
			GTViewer_Filter filter = FilterList.get(i);
			if(filter == null)
				filterMask[i] = false;
			else
				filterMask[i] = filter.IsDisplayable(scale, localGlobalFix);
		}

		return filterMask;
	}


	//************************************************************************
	public boolean IsDisplayable(double scale)
	{
		boolean dis = false;

		// Unlike the per-filter check, both thresholds are inclusive here. With min 100, max 500
		// and scale 500 the file is shown, and a zero bound is open.
		if(DisplayStatus == 1)
		{
			return false;
		}
		else if((MinThreshold == 0 || MinThreshold <= scale) && (MaxThreshold == 0
				|| MaxThreshold >= scale))
		{
			dis = true;
		}
		
		return dis;
	}

	//************************************************************************
	public void Dump(double scale)
	{
		// Logs every slot, including the empty ones, using the per-filter check without the fix
		// flag.
		for (int i = 0; i < this.FilterCount; i++)
		{
			GTViewer_Filter filter = this.FilterList.get(i);
			if(filter != null)
			{
				Log.d("GTViewer",
					"FldId: " + i + " - status: " + filter.DisplayStatus
					+ " min: " + filter.MinThreshold + " Max: "
					+ filter.MaxThreshold + " Show: " + filter.IsDisplayable(scale, false));
			}
			else
			{
				Log.d("GTViewer", "FldId: " + i + " - Null");
			}
		}
	}

	//***********************************************************************************************
	//get the feature/instance pair from the filters
	//***********************************************************************************************
	public List<Integer> GetFiltersForGisFeature(String featureNumIn, String componentNumIn) throws UnsupportedEncodingException
	{
		List<Integer> filterIds = new ArrayList<Integer>(25);
		
		for (int i = 0; i < FilterCount; i++)
		{
			GTViewer_Filter filter = FilterList.get(i);
			if(filter == null) continue;
			// Only filters with entry type 1 take part in GIS matching.
			if (filter.EntryType != 1)
				continue;

			//OK here now
			if (GTI_Utilities.CompareGisValueWithWildcardedValue(filter.GisFeatureNum, featureNumIn) &&
			     GTI_Utilities.CompareGisValueWithWildcardedValue(filter.GisComponentNum, componentNumIn))
			{
				// Both the feature and the component must match through the wildcard comparison.
				// Matching ids are added in ascending order.
				Log.e("GTViewer",
				"Add Filter for: " + filter.GisFeatureNum + "/"
				+ filter.GisComponentNum);
				filterIds.add(i);
			}
		}

		return filterIds;
	}


	//***********************************************************************************************  
	public List<Integer> GetFiltersForNameContains(String nameContainsIn)
	{
		List<Integer> filterIds = new ArrayList<Integer>(25);
		
		/// make sure string is upper-case	  
		nameContainsIn = nameContainsIn.toUpperCase();

		for (int i = 0; i < FilterCount; i++)
		{
			GTViewer_Filter pWorkWithTdiFilter = FilterList.get(i);
			if(pWorkWithTdiFilter == null) continue;

			// Name matching also considers only entry type 1 filters.
			if (pWorkWithTdiFilter.EntryType != 1) continue;

			//OK here now		  
			int index = pWorkWithTdiFilter.Name.toUpperCase().indexOf(nameContainsIn);
			// Both the search text and Name are upper-cased, so the match ignores case.
			if (-1 != index) filterIds.add(i);
		}
		return filterIds;
	}
}
