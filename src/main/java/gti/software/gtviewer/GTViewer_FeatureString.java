package gti.software.gtviewer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one feature string: items separated by ';', each shaped TYPE(category, args...). The items
 * are parsed into upper-cased field lists, which are then turned into per-category filter masks.
 */
public class GTViewer_FeatureString
{
	//Members
	public GTViewer_GTM gtvData = null;
	String		featureStr = "";
	List<GTViewer_Category> categoryList; 
	/**
	 * Each entry is one parsed item. Field 0 is the type code, field 1 the category id text, and
	 * any later fields depend on the type.
	 */
	List<List <String>> itemList;			//list of item lists.


	//Constructors
	public GTViewer_FeatureString(GTViewer_GTM gtvData)
	{
		this.gtvData = gtvData;
		categoryList = null;
		SetFeatureString("");
	}

	public GTViewer_FeatureString(String fStr, GTViewer_GTM gtvData)
	{
		this.gtvData = gtvData;
		categoryList = null;
		SetFeatureString(fStr);
	}

	//**************************************************************************
	//Parse the passed featureString and set the list of FeatureString items
	//**************************************************************************
	public boolean SetFeatureString(String featureStr)
	{
		this.featureStr = featureStr;
		// Clearing the cache makes the next GetCategoryList rebuild from the new items instead of
		// returning the old string's categories.
		categoryList = null;
		// "C(1);;G(2,5)" splits into three pieces; the empty middle one is skipped below.
		String [] items = featureStr.split(";",-1);
		
		this.itemList = new ArrayList< List<String> >(items.length + 1);

		for (String item : items)
		{
			item = item.trim();
			if(item.equals("")) continue;
			
			// Items are upper-cased before parsing, so type codes, GIS values and CONTAINS text
			// are all upper case.
			List<String> fieldList = ParseItem(item.toUpperCase());
			// Items with no usable parens parse to an empty list and are dropped. Every stored
			// list therefore has at least two fields, because even "C()" gives "C" and "".
			if(fieldList.size() > 0) itemList.add(fieldList);
		}
		return true;
	}

	//**************************************************************************
	//Split the passed string, which represents a single FeatureString item, into
	//	a list of strings.
	// ie: "C(13,4,6)" would return a list of 4 entries:  "C", "13", "4", "6"
	//**************************************************************************
	public List<String> ParseItem(String item)
	{
		//Get the data between the parens and parse out each item as comma delimited
		List<String> itemFieldList = new ArrayList<String>(5);

		// Only the first '(' and the first ')' are used, and text after that ')' is ignored. For
		// "C(13,4,6)", o=1 and c=8, giving mid "13,4,6".
		int o = item.indexOf("(");														//S:(feature_number, component_number)
		if(o == -1) return itemFieldList;
		
		int c = item.indexOf(")");
		if(c == -1) return itemFieldList;

		// ")C(" has ')' before '(' and yields no fields.
		if(o >= c)
		{
			//parens out of order
			return itemFieldList;
		}
		
		//get the left and mid portion
		String leftPart = GTI_Utilities.Left(item, o);
		itemFieldList.add(leftPart.trim());

		//get the mid string
		String midPart = GTI_Utilities.Mid(item, o+1, (c - o - 1));
		midPart = midPart.trim();
		
		//data is comma delimited.
		String [] fields = midPart.split(",",-1);
		// Fields are only trimmed, not checked, so "G( 5 , )" gives "G", "5", "".
		for(String field : fields)
			itemFieldList.add(field.trim());
		
		return itemFieldList;
	}

	//**************************************************************************
	//Parse out all the categories involeved in this FeatureString and return the
	//	list
	//**************************************************************************
	public List<GTViewer_Category> GetCategoryList()
	{
		// Later calls get a copy of the cached list; the call that builds the cache returns the
		// list itself.
		if(categoryList != null)
			return (new ArrayList<GTViewer_Category>(categoryList));
		
		categoryList = new ArrayList<GTViewer_Category>(10);

		Map<String, String> catIdsFound = new HashMap<String, String>(10);

		for(List<String> fieldList : itemList)
		{
			if(fieldList.size() < 2) continue;
			
			String itemType = fieldList.get(0);

			//get the category - which is the second item in items that represents an actual category
			if(itemType.equals("G")   || itemType.equals("GIS")
			   || itemType.equals("F")|| itemType.equals("FLT")
			   || itemType.equals("N")|| itemType.equals("NAME")
			   || itemType.equals("CONTAINS")
			   || itemType.equals("C")|| itemType.equals("CAT")
			   || itemType.equals("D")|| itemType.equals("DFT")
			   || itemType.equals("ALL")
			   || itemType.equals("A"))
			{
				//this item can exist more than once in the feature string, so
				//	make sure we have only one instance in the category list
				String cStr = fieldList.get(1);
				// One category is taken per distinct id text, however many items name it.
				if(catIdsFound.get(cStr) == null)
				{
					// Non-numeric category text throws NumberFormatException out of this method.
					int catId = Integer.parseInt(cStr);
					GTViewer_Category cat = this.gtvData.CategoryMgr.GetCategoryById(catId);
					// Ids unknown to the category manager are skipped and not recorded, so repeats
					// are looked up again.
					if(cat == null) continue;
					catIdsFound.put(cStr, cStr);
					categoryList.add(cat);
				}
			}
		}
		return categoryList;
	}
	
	//**************************************************************************
	//Create a list of filters code combines together all the filters in all the categories for
	//a feature string
	//**************************************************************************
	public List<GTViewer_FilterListItem> GetFilterList() throws GTI_Exception, UnsupportedEncodingException
	{
		// The result holds one (category id, filter id) pair per set mask slot, ordered by
		// category and then by ascending filter id.
		List<GTViewer_FilterListItem> onFilterList = new ArrayList<GTViewer_FilterListItem>(25);

		//Get a list of all the categories in the featureString
		List<GTViewer_Category> uniqueCatList = GetCategoryList();

		//create the tmp unique boolean mask
		boolean[] catTmpFilterMask = new boolean[GTViewer_Filter_File.MAX_FILTER_ID];

		// Every item type only sets bits, so the order in which items are applied does not change
		// a category's mask.
		for(GTViewer_Category category : uniqueCatList)
		{
			//Init the boolean mask
			for(int f = 0; f < GTViewer_Filter_File.MAX_FILTER_ID; f++) catTmpFilterMask[f] = false;

			//apply the feature string items of this category
			for(List<String> fieldList : itemList)
			{
				//if not this category continue - not what we care about
				if(Integer.parseInt(fieldList.get(1)) != category.Id) continue;
				
				//update the bitmap
				boolean[] tmpFilterMask = UpdateFilterMask(catTmpFilterMask, category, fieldList);
				// A null result (a CONTAINS item without text) keeps the mask built so far.
				if(tmpFilterMask == null) tmpFilterMask = catTmpFilterMask;
				catTmpFilterMask = tmpFilterMask;
			}

			//now transfer the data into the global filter mask
			for(int f = 0; f < GTViewer_Filter_File.MAX_FILTER_ID; f++)
			{
				if (!catTmpFilterMask[f]) continue;

				//so we have a valid filter here - add it to the master filter list
				GTViewer_FilterListItem newItem = new GTViewer_FilterListItem(category.Id, f);
				onFilterList.add(newItem);
			}
		}

		return onFilterList;
	}

	//**************************************************************************
	//Updates a boolean mask as specified in the item
	//**************************************************************************
	public boolean[]  UpdateFilterMask(boolean[] tmpFilterMask, GTViewer_Category category, List<String> fieldList) throws GTI_Exception, UnsupportedEncodingException
	{
		// Null means no change; callers keep their existing mask.
		if(category == null) return null;

		//determine what kind of FeatureString item this is
		String itemType = fieldList.get(0);
		GTViewer_Filter_File filterFile = category.Filter;

		//see if filter is a category include/exclude item
		if(itemType.equals("C") || itemType.equals("CAT"))
		{
			//turn on all the filters!!
			for(int fltId = 0; fltId < filterFile.FilterCount; fltId++) tmpFilterMask[fltId] = true;
		}
		//see if filter is a GIS feature-component item
		else if(itemType.equals("G") || itemType.equals("GIS"))
		{
			// Fields from index 2 on are feature[:component] specs; field 1 is the category id.
			for (int i = 2; i < fieldList.size(); i++)
			{
				//get the feature and component number
				String s = fieldList.get(i);
				int p = s.indexOf(":");
				String featureNum = "";
				String componentNum = "";
				// "12:3" gives feature "12" and component "3"; "12" gives feature "12" and an
				// empty component, which is passed as is to the comparison.
				if(p != -1)
				{
					AttrValuePair av = GTI_Utilities.SplitAttrValue(s, ":");
					if(av != null)
					{
						featureNum = av.Attr.trim();
						componentNum = av.Value.trim();
					}
				}
				else
				{
					featureNum = s.trim();
				}
				
				//look for this feature-component in the current category filter file list
				List<Integer> fIds = filterFile.GetFiltersForGisFeature(featureNum, componentNum);
				for(Integer fltId : fIds)
				{
					// Ids outside the mask length are skipped.
					if(fltId < 0 || fltId >= GTViewer_Filter_File.MAX_FILTER_ID) continue;
					tmpFilterMask[fltId] = true;
				}
			}
		}
		//name items are recognized, but do not change the mask
		else if(itemType.equals("N") || itemType.equals("NAME"))
		{
		}
		//check for filter range item types
		else if(itemType.equals("F") || itemType.equals("FLT"))
		{
			// A field is either one id ("7") or an inclusive range ("3-6" sets 3, 4, 5, 6). A
			// range with an end outside 0..MAX_FILTER_ID-1 is skipped whole, and f1 > f2 sets
			// nothing. A leading '-' is read as the range separator, so "-5" fails to parse.
			for(int i = 2; i < fieldList.size(); i++)
			{
				//get a single filter id or a range of filter ids
				String s = fieldList.get(i);
				int p = s.indexOf("-");
				if(p == -1)
				{
					int f0 = Integer.parseInt(s);
					if (f0 >= 0 && f0 < GTViewer_Filter_File.MAX_FILTER_ID) tmpFilterMask[f0] = true;
				}
				else
				{
					String start = GTI_Utilities.Left(s, p);
					String end = GTI_Utilities.Mid(s, p + 1);
					
					int f1 = Integer.parseInt(start);
					int f2 = Integer.parseInt(end);
					if (f1 < 0 || f1 >= GTViewer_Filter_File.MAX_FILTER_ID
						|| f2 < 0 || f2 >= GTViewer_Filter_File.MAX_FILTER_ID) continue;
					for(int f = f1; f <= f2; f++) tmpFilterMask[f] = true;
				}
			}
		}
		//check for a filter contains item
		else if(itemType.equals("CONTAINS"))
		{
			// Only field 2 is used as the search text.
			if(fieldList.size() < 3) return null;
			String containsStr = fieldList.get(2); 
			// One quote is stripped from each end. "<*COMMA*>" stands for a comma, because raw
			// commas were already split into fields, and it is upper case because the item was
			// upper-cased.
			if(containsStr.startsWith("\"")) containsStr = GTI_Utilities.Right(containsStr, (containsStr.length() - 1));
			if(containsStr.endsWith("\"")) containsStr = GTI_Utilities.Left(containsStr, (containsStr.length() - 1));
			containsStr = containsStr.replace("<*COMMA*>", ",");
			
			//look in the filter name list for filter names containing this string
			List<Integer> fIds = filterFile.GetFiltersForNameContains(containsStr);
			for(Integer fltId : fIds)
			{
				if(fltId < 0 || fltId >= GTViewer_Filter_File.MAX_FILTER_ID) continue;
				tmpFilterMask[fltId] = true;
			}
		}
		else if(itemType.equals("D") || itemType.equals("DFT"))
		{
			//turn on all the filters unless the filter file is hidden
			for(int fltId = 0; fltId < filterFile.FilterCount; fltId++)
			{
				// The status tested belongs to the whole filter file, so a value of 1 leaves the
				// mask untouched; otherwise this acts like ALL.
				if (filterFile.DisplayStatus == 1) continue;
				tmpFilterMask[fltId] = true;
			}
		}
		else if(itemType.equals("ALL") || itemType.equals("A"))
		{
			//turn on all all the filters - we don't care about the default status
			//	at this point
			for(int fltId = 0; fltId < filterFile.FilterCount; fltId++) tmpFilterMask[fltId] = true;
		}

		return tmpFilterMask;
	}

	//**************************************************************************
	//See if the passed featureString has a "fltId from the category specified by
	//	"catId" turned on in it
	//**************************************************************************
	public boolean ContainsFeatureWithCategoryId(int catId, int fltId) throws GTI_Exception, UnsupportedEncodingException
	{
		if(fltId < 0 || fltId >= GTViewer_Filter_File.MAX_FILTER_ID)
            return false;

		//Get a list of all the categories in the featureString
		GTViewer_Category cat = null;
		// Categories that do not appear in this string, or are unknown to the manager, give false.
		List<GTViewer_Category> uniqueCatList = GetCategoryList();
        boolean found = false;
		for(GTViewer_Category uCat : uniqueCatList)
		{
			if(uCat.Id == catId)
			{
                found = true;
                cat = uCat;
				break;
			}
		}

		if(!found)
            return false;

		//create the tmp unique boolean mask
		boolean[] tmpFilterMask = new boolean[GTViewer_Filter_File.MAX_FILTER_ID];

		//apply the feature string items of this category
		for(List<String> fieldList : itemList)
		{
			//if not this category continue - not what we care about
			if(Integer.parseInt(fieldList.get(1)) != catId) continue;
			
			//update the bitmap
			boolean[] filterMask = UpdateFilterMask(tmpFilterMask, cat, fieldList);
			// A null result keeps the current mask.
			if(filterMask == null) continue;
			else tmpFilterMask = filterMask;
		}
		
	
		return tmpFilterMask[fltId];
	}
	
	//**************************************************************************
	//Use this featureString to set the passed filterMask values
	//**************************************************************************
	public boolean SetFilterMask(boolean[] filterMask, GTViewer_Category category) throws UnsupportedEncodingException, GTI_Exception
	{
		//go thorough the featureString entries and update the filterMask into it
		boolean modified = false;
		// The caller's array is updated in place. The result is true when any item names this
		// category, even if it set no bits.
		for(List<String> fieldList : itemList)
		{
			if(Integer.parseInt(fieldList.get(1)) != category.Id) continue;
			boolean[] updatedMask = UpdateFilterMask(filterMask, category, fieldList);
			if(updatedMask != null) filterMask = updatedMask;
			modified = true;
		}
		return modified;
	}
}
