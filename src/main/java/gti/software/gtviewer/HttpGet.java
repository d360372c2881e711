/*
 * Parses pipe-delimited text responses from a server, one static method per response kind: each
 * reads the stream line by line, splits on "|" with limit -1 so trailing empty fields are kept,
 * and returns the fields it picks as a String array or list. Most methods collect into an
 * ArrayList and copy it into an exact-size array at the end. Any exception stops reading, and the
 * method returns whatever it has gathered so far. requestQueryResults also refills two static
 * lists shared across calls, so each call replaces the previous call's entries. requestRaster and
 * requestRedlineGet take a raw stream and switch to decoding lines with GTV_DataEncryption once a
 * "*E*" marker line arrives.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;

public class HttpGet {

	/**
	 * Containers for the category id and object offsets of the cursor results.
	 **/
	static private List<String> category_ids = new ArrayList<String>();
	/**
	 * Cleared and refilled by each requestQueryResults call, in step with its returned rows; each
	 * entry is header[1] + "|" + that row's second field.
	 */
	static private List<String> offsets = new ArrayList<String>();

	/**
	 * requestLogin
	 *
	 * Processes a login response header.
	 **/
	public static String[] requestLogin(HttpResponse response)
	{
		// Slot 0 receives the group name or "<error>" and slot 1 the Server value. Slot 1 starts
		// as "blank" so it is never null, while slot 0 stays null if no Group or Error line
		// arrives.
		String [] login = new String[2];
		login[1] = "blank";
		String line="", record="";
		String[] elems;
		InputStream is = null;

		try {
			is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			while((line = reader.readLine()) != null){
				// Limit -1 keeps trailing empty fields, so "Group|" gives elems[1] = "" instead of
				// an index error.
				elems = line.split("\\|",-1);
				record = elems[0];
				// Only the marker line itself is skipped; reading continues until the stream ends.
				if (!record.equals("<*end*>"))
				{
					// When several Group or Error lines arrive, the last one decides slot 0.
					if (record.equals("Group"))
					{
						login[0] = elems[1];
					}
					else if (record.equals("Error"))
					{
						login[0] = "<error>";
					}
					else if (record.equals("Server"))
					{
						login[1] = elems[1];
					}
				}
			}
			is.close();
		}
		catch(Exception e)
		{
		}
		finally
		{
			// Runs on both paths, so the stream is closed even when reading threw before the
			// explicit close.
			IOUtils.closeQuietly(is);
		}
		return login;

	} // end of requestLogin

	/**
	 *requestFile
	 *
	 *Reads every line of the stream into the list, unencrypted.
	 */
	public static List<String> requestFile (List<String> list, InputStream is)
	{
		String line="";

		try {
			// Lines are appended to the caller's list, so entries already in it stay in front; on
			// failure the list keeps the lines read so far.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			while((line = reader.readLine()) != null){
				list.add(line);
			}
			is.close();
		}
		catch(Exception e)
		{
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
		return list;

	} // end of requestFile

	/**
	 * requestProjects
	 *
	 * Processes the project response header.
	 */
	public static String[] requestProjects(HttpResponse response)
	{
		List<String> list = new ArrayList<String>();
		InputStream is = null;
		String line="";
		String[] elems;

		try {
			is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			while((line = reader.readLine()) != null)
			{
				elems = line.split("\\|",-1);
				// Lines without a pipe, such as blank lines, are skipped. A line with fewer than
				// eight fields throws partway through its adds and ends parsing.
				if (elems.length > 1)
				{
					// Each accepted line adds fields 0 and 2 (field 1 is dropped) and then fields
					// 3 to 7 rejoined, e.g. "a|b|c|d|e|f|g|h" gives "a", "c", "d|e|f|g|h".
					list.add(elems[0]);
					list.add(elems[2]);
					list.add(elems[3] +"|"+elems[4] +"|"+elems[5]+"|" +elems[6]+"|" +elems[7]);
				}
			}
			is.close();
		}
		catch(Exception e)
		{
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}

		// An empty or failed response gives a zero-length array, not null.
		String[] finalList = new String[list.size()];
		for (int i=0; i< list.size(); i++)
		{
			finalList[i] = list.get(i);
		}
		return finalList;

	} // end of requestProjects

	/**
	 * requestQueries
	 *
	 * Processes the query response header.
	 */
	public static String[] requestQueries(HttpResponse response)
	{
		List<String> list = new ArrayList<String>();
		InputStream is = null;
		String line="";
		String[] elems;

		try {
			is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			while((line = reader.readLine()) != null)
			{
				elems = line.split("\\|",-1);
				if (elems.length > 1)
				{
					// Keeps only the first two fields, e.g. "7|Parcels|x" becomes "7|Parcels".
					list.add(elems[0] + "|" + elems[1]);

				}
			}
			is.close();
		}
		catch(Exception e)
		{
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}

		String[] finalList = new String[list.size()];
		for (int i=0; i< list.size(); i++)
		{
			finalList[i] = list.get(i);
		}
		return finalList;

	} // end of requestQueries

	/**
	 * requestQueryInfo
	 *
	 * Processes a cursor information response header.
	 */
	public static String[] requestQueryInfo(HttpResponse response)
	{
		List<String> list = new ArrayList<String>();
		InputStream is = null;
		String line="";
		String[] elems;

		try {
			is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			while((line = reader.readLine()) != null){
				elems = line.split("\\|",-1);
				if (elems.length > 1)
				{
					// Only Name and P lines are kept. The array holds their second fields in
					// arrival order, without the tags.
					if (elems[0].equals("Name"))
					{
						list.add(elems[1]);
					}
					else if (elems[0].equals("P"))
					{
						list.add(elems[1]);
					}
				}
			}
			is.close();
		}
		catch(Exception e)
		{
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
		String[] finalList = new String[list.size()];
		for (int i=0; i< list.size(); i++)
		{
			finalList[i] = list.get(i);
		}
		return finalList;

	} // end of requestQueryInfo

	/**
	 * requestQueryResults
	 *
	 * Processes a cursor results response header.
	 */
	public static String[] requestQueryResults(HttpResponse response)
	{
		List<String> list = new ArrayList<String>();
		InputStream is = null;
		String line="";
		String display = "";
		String[] elems;
		String[] columns;
		// Cleared first so the shared lists describe only this response; the two lists and the
		// result list grow together, one entry per row.
		category_ids.clear();
		offsets.clear();

		try {
			is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			// The first line names the columns: columns 0 and 1 feed the two shared lists, and the
			// rest label display attributes. An empty stream makes readLine return null, so split
			// throws and the result is empty.
			line = reader.readLine();
			columns = line.split("\\|",-1);
			String[] header = new String[columns.length];
			System.arraycopy(columns, 0, header, 0, columns.length);

			while((line = reader.readLine()) != null)
			{
				elems = line.split("\\|",-1);
				// Example: header "Cat|Off|Name|Size" and row "5|12|Pole|" give display
				// "5|12|Name: Pole\n" (Size is skipped because it is empty), category entry
				// "Cat|5" and offset entry "Off|12". A row with fewer fields than the header
				// throws.
				display = elems[0] + "|" + elems[1] + "|";
				for (int i=0; i < header.length-2; i++)
				{
					if (!elems[i+2].equals(""))
					{
						display = display + header[i+2].toString() + ": " + elems[i+2] + "\n";
					}
				}
				category_ids.add(header[0].toString() + "|" + elems[0]);
				offsets.add(header[1].toString() + "|" + elems[1]);
				list.add(display);
			}
			is.close();
		}
		catch(Exception e)
		{
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}

		String[] finalList = new String[list.size()];
		for (int i=0; i< list.size(); i++)
		{
			finalList[i] = list.get(i);
		}
		return finalList;

	} // end of requestQueryResults

	/**
	 * requestMap
	 *
	 * Processes a map response header.
	 */
	public static String[] requestMap(HttpResponse response)
	{
		List<String> list = new ArrayList<String>();
		InputStream is = null;
		String line="";
		String[] elems;

		try {
			is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			while((line = reader.readLine()) != null){
				elems = line.split("\\|",-1);

				// Each known tag becomes one or more "label|value" entries, some relabelled (File
				// to "Map Address", ViewScale to "View Scale", CurrentPresetId to "CurrentPreset",
				// RasterAvailable to "RasterAvail"); unknown tags are dropped.
				if (elems[0].equals("File")) list.add("Map Address|"+elems[1]);
				else if (elems[0].equals("Range"))
				{
					// Four comma-separated values in the order XLOW, YLOW, XHIGH, YHIGH, e.g.
					// "0,0,100,50" gives XLOW|0, YLOW|0, XHIGH|100, YHIGH|50.
					String[] axis = elems[1].split(",",-1);
					list.add("XLOW|"+axis[0]);
					list.add("YLOW|"+axis[1]);
					list.add("XHIGH|"+axis[2]);
					list.add("YHIGH|"+axis[3]);
				}
				else if (elems[0].equals("ViewScale")) list.add("View Scale|"+elems[1]);
				else if (elems[0].equals("CenX")) list.add("CenX|"+elems[1]);
				else if (elems[0].equals("CenY")) list.add("CenY|"+elems[1]);
				else if (elems[0].equals("CurrentPresetId")) list.add("CurrentPreset|"+elems[1]);
				else if (elems[0].equals("Preset")) list.add(elems[0]+"|"+elems[1]+"|"+elems[2]);
				else if (elems[0].equals("RasterAvailable")) list.add("RasterAvail|"+elems[1]);
				else if (elems[0].equals("EleRng")) list.add("EleRng|"+elems[1]+"|"+elems[2]+"|"+elems[3]+"|"+elems[4]);
				else if (elems[0].equals("HCol")) list.add("HCol|"+elems[1]+"|"+elems[2]+"|"+elems[3]);
				else if (elems[0].equals("N")) list.add("N|"+elems[1]+"|"+elems[2]+"|"+elems[3]+"|"+elems[4]+"|"+elems[5]);
				else if (elems[0].equals("Error")) list.add("Error|"+elems[1]);
				else if (elems[0].equals("Notes")) list.add("Notes|"+elems[1]);
			}
			is.close();
		}
		catch(Exception e)
		{
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
		String[] finalList = new String[list.size()];
		for (int i=0; i< list.size(); i++)
		{
			finalList[i] = list.get(i);
		}
		return finalList;

	} //end of requestMap

	/**
	 * requestAttributeInfo
	 *
	 * Processes a feature response header.
	 *
	 * The first element in the list is a pipe delimited string of the feature names followed by the
	 * attribute information strings.
	 */
	public static String[] requestAttributeInfo(HttpResponse response)
	{

		List<String> list = new ArrayList<String>();
		InputStream is = null;
		String line="";
		String[] elems;

		// Feature accumulates the markup of the current feature and Features the pipe-joined
		// feature names. OpenTable and OpenFea record whether a table or feature block has been
		// started and still needs its end markup.
		String Feature = "";
		String Features = "";
		boolean FirstFeature = true;
		boolean OpenTable = false;
		boolean OpenFea = false;
		try {
			is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			while((line = reader.readLine()) != null){
				elems = line.split("\\|",-1);

				// A ~fea~ line starts a new feature: it closes any open table, adds the previous
				// feature with its end markup to list, and begins new markup titled from field 4.
				if (elems[0].equals("~fea~"))
				{
					if (FirstFeature)
					{
						Features = elems[4];
						FirstFeature = false;
					}
					else
					{
						Features = Features + "|" + elems[4];
					}
					if (OpenTable)
					{
						Feature = Feature + CommonFunctions.EndAttrInfoTable();
						OpenTable = false;
					}

					if(OpenFea){
						list.add(Feature + CommonFunctions.EndAttrInfo());
					}
					Feature = CommonFunctions.StartAttrInfo(TextUtils.htmlEncode(CommonFunctions.CleanStr(elems[4])));
					OpenFea = true;
				}
				else if (elems[0].equals("FeaCount") || elems[0].equals("~custAttr~"))
				{
					//Do nothing
				}
				else if (elems[0].equals("~table~") || elems[0].equals("~header~"))
				{
					// A new table or header first closes the open one; OpenTable stays true
					// because the new table is now open.
					if (OpenTable)
					{
						Feature= Feature + CommonFunctions.EndAttrInfoTable();
					}
					Feature += CommonFunctions.StartAttrInfoTable(TextUtils.htmlEncode(CommonFunctions.StripSquareBrackets(elems[1])));
					OpenTable = true;
				}
				else if (elems[0].equals("~blank~"))
				{
					//do nothing
				}
				else if (elems[0].equals("~link~"))
				{
					// Links sit outside tables, so an open table is closed before the link markup
					// is added.
					if (OpenTable)
					{
						Feature= Feature + CommonFunctions.EndAttrInfoTable();
						OpenTable = false;
					}
					String antext = CommonFunctions.CleanStr(elems[1]);
					String ltext = CommonFunctions.CleanStr(elems[3]);
					String laddr = CommonFunctions.CleanStr(elems[2]);

					if (ltext.equals("") && !laddr.equals(""))
					{
						// With no link text, the part of the address after its last slash is used,
						// e.g. "docs/pic.jpg" gives "pic.jpg". With no slash, lastIndexOf returns
						// -1 and the whole address is used.
						ltext = laddr.substring(laddr.lastIndexOf("/")+1, laddr.length());
					}

					if(CommonFunctions.IsFileAPhoto(laddr)) {
						Feature += CommonFunctions.AddAttrInfoLinkWithPhoto(TextUtils.htmlEncode(antext), TextUtils.htmlEncode(ltext), TextUtils.htmlEncode(laddr));
					}else {
						Feature += CommonFunctions.AddAttrInfoLink(TextUtils.htmlEncode(antext), TextUtils.htmlEncode(ltext), TextUtils.htmlEncode(laddr));
					}

				}
				else
				{
					//Treat as a 2-element table row
					if (elems.length > 1)
					{
						// Attribute rows that arrive while no table is open are dropped.
						if (OpenTable)
						{
							String attr = TextUtils.htmlEncode(CommonFunctions.CleanStr(elems[0]));
							String value = CommonFunctions.CleanStr(elems[1]);
							// A value starting with "http" becomes an anchor whose href and text
							// are both the encoded value.
							if (value.startsWith("http"))
							{
								String encoded = TextUtils.htmlEncode(value);
								value = "<a href=\"" + encoded + "\">" + encoded + "</a>";
							}
							else
							{
								value = TextUtils.htmlEncode(value);
							}
							Feature += CommonFunctions.AddAttrInfoAttrValue(attr, value);
						}
					}
				}
			}
			is.close();
			// At the end of the stream the last table and feature are closed. Feature is only
			// added to list if one was opened.
			if (OpenTable)
			{
				Feature = Feature + CommonFunctions.EndAttrInfoTable();
			}
			Feature = Feature + CommonFunctions.EndAttrInfo();
			if(OpenFea){
				list.add(Feature);
			}
			// The joined names go in at index 0, so feature blocks follow in the same order as
			// their names. If an exception comes before this point, index 0 holds a feature block
			// instead of the names.
			list.add(0,Features);
		}
		catch(Exception e)
		{
			String eString = String.valueOf(e);
			Log.e("exception", eString);
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
		String[] finalList = new String[list.size()];
		for (int i=0; i< list.size(); i++)
		{
			finalList[i] = list.get(i);
		}
		return finalList;

	} // end of requestAttributeInfo


	/**
	 * requestRaster
	 *
	 * Processes a response with a raster address, or returns the first line of an error message.
	 */
	public static String requestRaster(InputStream is, Context context)
	{
		String line="";
		String[] elems;
		String msg = "";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			// Lines are read as plain text until a "*E*" line. That marker is consumed, and the
			// line after it is decoded with the starting decoder and key value to give the integer
			// for a new decoder.
			int init_key_value = 112254;
			int k_seed = 1;
			GTV_DataEncryption DEC = new GTV_DataEncryption(k_seed, 2514562);
			boolean CryptOn = false;

			while((line = reader.readLine()) != null){
				if (line.equals("*E*"))
				{
					// The next line carries the key for the rest of the response
					int rc_new_k = Integer.parseInt(DEC.ConvertString(reader.readLine(), init_key_value));
					DEC = new GTV_DataEncryption(k_seed, rc_new_k);
					// After the switch the counter starts at 0 and rises by one per decoded line,
					// so lines must be decoded in arrival order.
					init_key_value = 0;
					CryptOn = true;
					continue;
				}
				if (CryptOn)
				{
					line = DEC.ConvertString(line, init_key_value);
					init_key_value += 1;
				}

				elems = line.split("\\|",-1);
				// An Error line returns at once with the localized error prefix and the first line
				// of its text. Otherwise the value of the last File line is returned, or "" if
				// none arrived or reading failed.
				if (elems[0].equals("Error"))  {
					String[] errorMsg = elems[1].split("\n");
					return context.getResources().getString(R.string.error) + ": " + errorMsg[0];
				}
				else if (elems[0].equals("File"))  {
					msg = elems[1];
				}
			}
		}
		catch(Exception e)
		{
			Log.e("GTViewer", "Request Raster Exception: " + e.toString());
		}
		return msg;

	} // end of requestRaster

	/**
	 * requestNote
	 *
	 * Processes a note response.
	 */
	public static String[] requestNote(HttpResponse response)
	{

		List<String> list = new ArrayList<String>();
		InputStream is = null;
		String line="";
		String[] elems;

		try {
			is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			while((line = reader.readLine()) != null){
				elems = line.split("\\|",-1);

				// Known tags are copied as "TAG|value" with the tag unchanged; other lines are
				// dropped, and fields after the second are ignored.
				if (elems[0].equals("ID")) list.add("ID|"+elems[1]);
				else if (elems[0].equals("TYPE")) list.add("TYPE|"+elems[1]);
				else if (elems[0].equals("USR")) list.add("USR|"+elems[1]);
				else if (elems[0].equals("NOTE")) list.add("NOTE|"+elems[1]);
				else if (elems[0].equals("X")) list.add("X|"+elems[1]);
				else if (elems[0].equals("Y")) list.add("Y|"+elems[1]);
				else if (elems[0].equals("ROT")) list.add("ROT|"+elems[1]);
				else if (elems[0].equals("YR")) list.add("YR|"+elems[1]);
				else if (elems[0].equals("MO")) list.add("MO|"+elems[1]);
				else if (elems[0].equals("D")) list.add("D|"+elems[1]);
				else if (elems[0].equals("H")) list.add("H|"+elems[1]);
				else if (elems[0].equals("M")) list.add("M|"+elems[1]);
				else if (elems[0].equals("S")) list.add("S|"+elems[1]);
				else if (elems[0].equals("ADDED")) list.add("ADDED|"+elems[1]);
				else if (elems[0].equals("DELETED")) list.add("DELETED|"+elems[1]);
				else if (elems[0].equals("FAIL")) list.add("FAIL|"+elems[1]);
				else if (elems[0].equals("UPDATED")) list.add("UPDATED|"+elems[1]);
			}
			is.close();
		}
		catch(Exception e)
		{
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
		String[] finalList = new String[list.size()];
		for (int i=0; i< list.size(); i++)
		{
			finalList[i] = list.get(i);
		}
		return finalList;
	} // end of requestNote

	/**
	 * requestRedlineGet
	 *
	 * Processes the response for get redlines.
	 */
	public static List<String> requestRedlineGet(InputStream is, Context context){

		List<String> list = new ArrayList<String>();
		String line="";
		String[] elems;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			// Uses the same decoding switch as requestRaster; the counter must stay in step with
			// each decoded line.
			int init_key_value = 112254;
			int k_seed = 1;
			GTV_DataEncryption DEC = new GTV_DataEncryption(k_seed, 2514562);
			boolean CryptOn = false;

			while((line = reader.readLine()) != null){
				if (line.equals("*E*"))
				{
					// The next line carries the key for the rest of the response
					int rc_new_k = Integer.parseInt(DEC.ConvertString(reader.readLine(), init_key_value));
					DEC = new GTV_DataEncryption(k_seed, rc_new_k);
					init_key_value = 0;
					CryptOn = true;
					continue;
				}
				if (CryptOn)
				{
					line = DEC.ConvertString(line, init_key_value);
					init_key_value += 1;
				}

				elems = line.split("\\|",-1);
				// Unlike requestRaster, an Error line does not stop reading: it is stored as a
				// localized error entry and later lines are still added. Other lines are kept
				// whole, decoded if encryption is on.
				if (elems[0].equals("Error"))  {
					String[] errorMsg = elems[1].split("\n");
					list.add(context.getResources().getString(R.string.error) + ": " + errorMsg[0]);
				}
				else {
					list.add(line);
				}
			}
			is.close();
		}
		catch(Exception e)
		{
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
		return list;
	} // end of requestRedlineGet
} // end of HttpGet
