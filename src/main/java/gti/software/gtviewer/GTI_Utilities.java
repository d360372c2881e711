/*
 * Static helpers shared across the viewer: reading text files into line lists, parsing pipe- and
 * equals-delimited settings into pairs, colors, level lists, projects and highlight items,
 * escaping strings for those formats, copying and importing files, and formatting dates and screen
 * orientations. The file loaders go through ReadFromFile, which raises GTI_Exception with a
 * localized message. LoadFileToList and DecryptString run encoded text through GTV_DataEncryption
 * in two stages: a fixed pass and count recover a numeric pass, then that pass decodes the
 * payload. The class has no fields; its few instance methods delete a file or read and write the
 * GTI_Data table in an element's embedded data string.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class GTI_Utilities {



	/**
	 * Decodes a string that carries its own key: a four-character marker (either accepted one),
	 * eight encoded characters holding the numeric pass, then the payload. Input that is too short
	 * or lacks a marker comes back unchanged, so plain text can pass through the same call.
	 */
	public static String DecryptString(String source){
		String PreKey = "*E1*";
		String ActiveKey = "*e1*";
		String inputString = source;
		String outputString = "";

		// Fewer than 12 characters cannot hold the 4-character marker plus the 8-character key.
		if(inputString.length() < 12){
			return inputString;
		}

		if((!inputString.startsWith(PreKey)) && (!inputString.startsWith(ActiveKey))){
			return inputString;
		}
		// Both markers are four characters long, so for either one the key spans indexes 4 to 11
		// and the payload starts at 12.
		int keystart = PreKey.length();
		int keyend = keystart + 8;

		String keyStr = inputString.substring(keystart, keyend);
		String newEnc = inputString.substring(keyend);

		GTV_DataEncryption key1 = new GTV_DataEncryption(1, 2514562);

		inputString = key1.ConvertString(keyStr, 112254);
		// A decoded key that is not an integer throws NumberFormatException, which nothing here
		// catches.
		int Pass = Integer.parseInt(inputString);	

		key1 = new GTV_DataEncryption(1, Pass);
		outputString = key1.ConvertString(newEnc, 0);
		return outputString;
	}
	/**
	 * Reads a file into trimmed, non-blank lines without decoding them and without dropping #
	 * lines. A missing file gives an empty list instead of an exception.
	 */
	public static List<String> LoadFileToList2(String source, Context context) throws GTI_Exception {
		String[] liststr;
		List<String> list = new ArrayList<String>();
		String fileAsString = "";

		if (FileExists(source)) {
			if(source.endsWith("manifest.aspx"))
			{

				fileAsString = ReadFromFile(source, context);

			}
			else
			{
				fileAsString = ReadFromFile(source, context, "ISO-8859-1");
			}



			// On Android the line separator that ReadFromFile appends is \n; limit -1 keeps the
			// trailing empty element, which the blank check then drops.
			liststr = fileAsString.split("\n", -1);
			for (int i = 0; i < liststr.length; i++) {
				if (liststr[i] != null && !liststr[i].trim().equals(""))
					list.add(liststr[i].trim());
			}
		}
		return list;
	}
	/**
	 * Reads an ISO-8859-1 file, dropping blank lines and lines starting with #. A line that is
	 * exactly *E* switches the rest of the file to encoded mode: the next line holds the pass, and
	 * every later line is decoded with that pass and a per-line count starting at 0. The comment
	 * and blank checks run after decoding.
	 */
	public static List<String> LoadFileToList(String source, Context context) throws GTI_Exception {
		String[] liststr;
		String linestr;
		String resource;
		String passstr, decodestr;
		int i, Pass, Cnt;
		List<String> list = new ArrayList<String>();
		boolean Enc = false;

		Pass = 2514562;

		liststr = ReadFromFile(source, context, "ISO-8859-1").split("\n", -1);

		if (liststr.length == 0) {
			resource = context.getResources().getString(R.string.unable_load_file) + ": " + source;
			throw new GTI_Exception(resource);
		}
		GTV_DataEncryption key1 = new GTV_DataEncryption(1, Pass);
		Cnt = 112254;

		for (i = 0; i < liststr.length; i++) {
			// CR, LF and tabs are stripped before the marker test, so a marker with a Windows line
			// ending still matches; surrounding spaces do not.
			linestr = liststr[i].replace("\r", "").replace("\n", "").replace("\t","");
			// check pre
			if (linestr.equals("*E*")) {
				// The marker consumes two lines: i moves to the pass line here, and the loop's i++
				// then steps past it.
				i++;
				decodestr = liststr[i].trim();
				passstr = key1.ConvertString(decodestr, Cnt);
				Pass = Integer.parseInt(passstr);
				key1 = new GTV_DataEncryption(1, Pass);
				Enc = true;
				Cnt = 0;
			} else {
				if (Enc) {
					linestr = key1.ConvertString(linestr, Cnt);
					// The count advances for every encoded line, even ones that decode to blank or
					// comment text, so removing a line shifts the count of every later line.
					Cnt++;
				}

				if (linestr != null && !linestr.startsWith("#") && !linestr.isEmpty())
					list.add(linestr);
			}
		}
		return list;
	}

	/**
	 * Passing null selects the ISO-8859-1 default.
	 */
	public static String ReadFromFile(String source, Context context) throws GTI_Exception {
		return ReadFromFile(source, context, null);
	}

	/**
	 * Rebuilds the file line by line so that every line, including the last, ends with the system
	 * line separator. type picks the charset (ISO-8859-1 when null) but is ignored for
	 * manifest.aspx files, which FileReader reads with the platform default. Missing files and
	 * read errors both become GTI_Exception carrying unable_read_file and the cause.
	 */
	public static String ReadFromFile(String source, Context context, String type)
			throws GTI_Exception {
		try {
			FileInputStream fis;
			InputStreamReader isr;
			BufferedReader bufferedReader;

			if (type == null)
				type = "ISO-8859-1";

			String newLine = System.getProperty("line.separator");

			if(source.endsWith("manifest.aspx"))
			{
				bufferedReader = new BufferedReader(new FileReader(source));

			}
			else
			{
				fis = new FileInputStream(source);
				isr = new InputStreamReader(fis, type);
				bufferedReader = new BufferedReader(isr);
			}

			StringBuilder stringBuilder = new StringBuilder();
			String line = bufferedReader.readLine();

			while (line != null) {
				stringBuilder.append(line).append(newLine);
				line = bufferedReader.readLine();
			}

			bufferedReader.close();

			return stringBuilder.toString();

		} catch (FileNotFoundException e) {
			String r = context.getResources().getString(R.string.unable_read_file);
			throw new GTI_Exception(r, e);
		} catch (IOException e) {
			String r = context.getResources().getString(R.string.unable_read_file);
			throw new GTI_Exception(r, e);
		}
	}

	/**
	 * Splits at the first '=', falling back to the first '|' only when there is no '='; the
	 * separator belongs to neither part. For "a|b=c" Attr is "a|b" and Value is "c"; with neither
	 * separator it returns null.
	 */
	public static AttrValuePair SplitAttrValue(String in) throws GTI_Exception {
		int x;
		// lookup either the equal sign or pipe
		x = in.indexOf('=');

		if (x != -1)
			return new AttrValuePair(in.substring(0, x), in.substring(x + 1));

		// If we didn't find the '=' let's try to find '|'
		x = in.indexOf('|');

		if (x != -1)
			return new AttrValuePair(in.substring(0, x), in.substring(x + 1));

		return null;
	}

	/**
	 * Value starts one character past the match, so the token is taken to be one character long.
	 * Returns null when the token is absent.
	 */
	public static AttrValuePair SplitAttrValue(String in, String token) {
		int x;

		x = in.indexOf(token);

		if (x != -1)
			return new AttrValuePair(in.substring(0, x), in.substring(x + 1));

		return null;
	}

	public static AttrValuePair CreatePairWithAttrValue(String attr, String value) {
		return new AttrValuePair(attr, value);
	}

	/**
	 * Parses decimal "r|g|b" into an opaque color: "255|128|0" gives Color.argb(255, 255, 128, 0).
	 * Fields past the third are ignored. Fewer than three fields, or a non-numeric field, raise
	 * GTI_Exception with the input in the message.
	 */
	public static int GetColorFromString(String input, Context context) throws GTI_Exception {
		String tmp[], err;

		tmp = input.split("\\|", -1);

		if (tmp.length < 3) {
			err = context.getResources().getString(R.string.no_components) + ": " + input;
			throw new GTI_Exception(err);
		}

		try {
			return Color.argb(255, Integer.parseInt(tmp[0]), Integer.parseInt(tmp[1]), Integer
					.parseInt(tmp[2]));
		} catch (Exception ex) {
			err = context.getResources().getString(R.string.invalid_color_value) + ": " + input;
			throw new GTI_Exception(err, ex);
		}
	}

	/**
	 * Same as the two-argument form with the caller's alpha: "10|20|30" with alpha 128 gives
	 * Color.argb(128, 10, 20, 30).
	 */
	public static int GetColorFromString(String input, int alpha, Context context)
			throws GTI_Exception {
		String tmp[], err;

		tmp = input.split("\\|", -1);

		if (tmp.length < 3) {
			err = context.getResources().getString(R.string.no_components) + ": " + input;
			throw new GTI_Exception(err);
		}

		try {
			return Color.argb(alpha, Integer.parseInt(tmp[0]), Integer.parseInt(tmp[1]), Integer
					.parseInt(tmp[2]));
		} catch (Exception ex) {
			err = context.getResources().getString(R.string.invalid_color_value) + ": " + input;
			throw new GTI_Exception(err, ex);
		}
	}

	/**
	 * Returns -1 when any component lies outside 0..255, otherwise the packed ARGB int. Testing
	 * the /255 fractions against 0 and 1 equals testing the ints against 0 and 255; red 256 gives
	 * about 1.004 and fails.
	 */
	public static int GetColorFromRGBA(int red, int green, int blue, int alpha) {
		float r = (float) red / 255;
		float g = (float) green / 255;
		float b = (float) blue / 255;
		float a = (float) alpha / 255;

		if (r > 1 || r < 0)
			return -1;

		if (g > 1 || g < 0)
			return -1;

		if (b > 1 || b < 0)
			return -1;

		if (a < 0 || a > 1)
			return -1;

		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * Escapes newline, pipe and backslash as [~crlf~], [~pipe~] and [~bsl~], so a value fits
	 * inside one pipe-delimited line; RestoreString reverses this. A CR is left as is.
	 */
	public static String CleanString(String input) {
		String ret;

		ret = input.replaceAll("\n", "[~crlf~]");
		ret = ret.replaceAll("\\|", "[~pipe~]");
		// The regex "\\\\" matches one literal backslash.
		ret = ret.replaceAll("\\\\", "[~bsl~]");

		if (ret == null)
			ret = "";
		return ret;
	}

	/**
	 * Lossy cleanup with no inverse. Newline becomes two spaces, pipe a colon, and backslash or
	 * apostrophe a space: "it's|a" gives "it s:a".
	 */
	public static String CleanString2(String input) {
		String ret;

		ret = input.replaceAll("\n", "  ");
		ret = ret.replaceAll("\\|", ":");
		ret = ret.replaceAll("\\\\", " ");
		ret = ret.replaceAll("'", " ");
		if (ret == null)
			ret = "";

		return ret;
	}

	/**
	 * After CleanString2, & becomes " and ", ? a space, and angle brackets square ones: "a<b>&c"
	 * gives "a[b] and c".
	 */
	public static String CleanString3(String input) {
		String ret;

		ret = CleanString2(input).replaceAll("&", " and ");
		ret = ret.replaceAll("\\?", " ");
		ret = ret.replaceAll("<", "[");
		ret = ret.replaceAll(">", "]");

		if (ret == null)
			ret = "";

		return ret;
	}

	/**
	 * In a replaceAll replacement "\\\\" is an escaped backslash, so each [~bsl~] turns back into
	 * one backslash.
	 */
	public static String RestoreString(String input) {
		String ret;

		ret = input.replaceAll("\\[~crlf~\\]", "\n");
		ret = ret.replaceAll("\\[~pipe~\\]", "|");
		ret = ret.replaceAll("\\[~bsl~\\]", "\\\\");

		if (ret == null)
			ret = "";

		return ret;
	}

	/**
	 * Decodes only %20; other percent escapes stay as written.
	 */
	public static String RestoreString3(String input) {
		String ret;

		ret = input.replaceAll("%20", " ");

		if (ret == null)
			ret = "";

		return ret;
	}

	/**
	 * Writes each entry plus a line separator to a private file in the app's files directory,
	 * adding .txt unless the name already ends with it. MODE_PRIVATE replaces any existing file.
	 * An empty array returns false without writing; write failures become GTI_Exception.
	 */
	public static boolean SaveListToFile(String Filename, String SaveList[], Context context)
			throws GTI_Exception {
		int i;
		String file;
		OutputStreamWriter outputStreamWriter = null;
		BufferedWriter bufferedWriter = null;

		if (SaveList.length == 0 || Filename == "" || Filename == null || SaveList == null)
			return false;

		file = Filename;
		if (!file.endsWith(".txt"))
			file = file + ".txt";

		String newline = System.getProperty("line.separator");;

		try {
			outputStreamWriter = new OutputStreamWriter(context.openFileOutput(file,
					Context.MODE_PRIVATE));
			bufferedWriter = new BufferedWriter(outputStreamWriter);

			for (i = 0; i < SaveList.length; i++) {
				bufferedWriter.write(SaveList[i] + newline);
			}

		} catch (Exception ex) {
			String tmp = context.getResources().getString(R.string.error_saving_list) + " " + ex;
			throw new GTI_Exception(tmp);
		}

		try {
			// Closing the BufferedWriter flushes the buffered lines to the file.
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Expands levels and ranges into one string per level: "1-3, 7" with separator "," gives
	 * "1","2","3","7". Seperator is a regular expression, each item is trimmed, a range whose end
	 * is below its start adds nothing, and non-numeric items throw NumberFormatException.
	 */
	public static String[] ParseLevelList(String SrcStr, String Seperator) {
		String splitstr[];

		String temp, start_str, end_str;
		int i, x, y;

		splitstr = SrcStr.split(Seperator);

		List<String> returnresult = new ArrayList<String>();
		int start_int;
		int end_int;

		for (x = 0; x < splitstr.length; x++) {
			temp = splitstr[x].trim();
			y = temp.indexOf('-');

			if (y == -1) {
				// Only one level
				start_int = Integer.parseInt(temp);
				end_int = start_int;
			} else {
				start_str = temp.substring(0, y);
				end_str = temp.substring(y + 1);
				start_int = Integer.parseInt(start_str);
				end_int = Integer.parseInt(end_str);
			}
			for (i = start_int; i <= end_int; i++)
				returnresult.add(String.valueOf(i));
		}

		String[] returnarray = new String[returnresult.size()];

		for (i = 0; i < returnresult.size(); i++)
			returnarray[i] = returnresult.get(i);
		return returnarray;
	}

	/**
	 * Builds one project per entry shaped name|oData|wData|pt|oSym[|wSym]. Every entry needs at
	 * least five fields, since field 4 is read unconditionally. pt is true only for a
	 * case-insensitive "true", and wSym defaults to "".
	 */
	public static List<GTViewer_Project> LoadProjectsToList(String list[], Context context) {
		List<GTViewer_Project> ret = new ArrayList<GTViewer_Project>();
		GTViewer_Project project;
		String tmp[];
		String name, oData, wData, oSym, wSym;
		boolean pt;

		for (String l : list) {
			tmp = l.split("\\|", -1);

			pt = tmp.length >= 5 && (tmp[3] != null) ? Boolean.parseBoolean(tmp[3]) : false;

			name = tmp[0];
			oData = tmp[1];
			wData = tmp[2];

			oSym = tmp[4];
			wSym = tmp.length > 5 ? tmp[5] : "";

			project = new GTViewer_Project(name, oData, wData, pt, oSym, wSym);

			ret.add(project);
		}
		return ret;
	}

	/**
	 * Treats every character at or below a space (spaces and control characters) as blank; an
	 * all-blank string gives "".
	 */
	public static String TrimLeft(String s) {
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) > ' ')
				return s.substring(i);
		return "";
	}

	/**
	 * Same rule as TrimLeft, applied from the end.
	 */
	public static String TrimRight(String s) {
		for (int i = s.length() - 1; i >= 0; i--)
			if (s.charAt(i) > ' ')
				return s.substring(0, i + 1);
		return "";
	}

	/**
	 * Clips at the end of the string instead of throwing. When start+len reaches the length, end
	 * becomes the remaining count: "abcdef", start 4, len 5 gives end 2 and "ef"; start 2, len 3
	 * gives "cde". A start at or past the length gives "".
	 */
	public static String Mid(String s, int start, int len) {
		int end = start + len;
		int maxChars = s.length();

		if (start >= maxChars)
			return "";

		if (end >= maxChars)
			end = maxChars - start;
		else
			end = len;

		return s.substring(start, start + end);
	}

	public static String Mid(String s, int start) {
		if (start >= s.length())
			return "";

		return s.substring(start, s.length());
	}

	public static String Left(String s, int len) {
		if (s.length() <= len)
			return s;
		return s.substring(0, len);
	}

	/**
	 * "abcdef" with len 2 starts at index 4 and gives "ef"; strings no longer than len come back
	 * whole.
	 */
	public static String Right(String s, int len) {
		int size = s.length();

		if (size <= len) {
			return s;
		} else {
			int sub = size - len;
			return s.substring(sub, sub + len);
		}
	}

	/**
	 * Flips each RGB channel around 255 and keeps alpha: 0xFF102030 becomes 0xFFEFDFCF.
	 */
	public static int InvertColor(int colorToInvert) {
		return Color.argb(Color.alpha(colorToInvert), 255 - Color.red(colorToInvert), 255
				- Color.green(colorToInvert), 255 - Color.blue(colorToInvert));
	}

	/**
	 * Uses the filter's AltName when the category has a filter for the element's filter id;
	 * otherwise falls back to the localized type description.
	 */
	public static String GetFeatureNameFromCategory(GTViewer_Category current,
			GTV_Base_Element page, Context context) {
		GTViewer_Filter filter = current.Filter.GetFilter(page.ElementFilterId);

		if (filter != null) {
			return filter.AltName;
		}

		return GetElementTypeDescription(page.GetElementType(), context);
	}

	public static String GetElementTypeDescription(GTV_Base_Element.GTV_ElementType elmType, Context context) {
		String temp;
		temp = context.getResources().getString(R.string.type) + " " + elmType;
		return temp;
	}

	/**
	 * Lowercases the name with Locale.US so the result does not depend on the device language,
	 * then turns every backslash in the whole path into '/'. " Map.DAT " under "data\\maps" gives
	 * "data/maps/map.dat"; the directory keeps its case.
	 */
	public static String ConvertPath(String path, String fileName) {
		String tmp = path + "/" + fileName.toLowerCase(Locale.US).trim();
		return tmp.replace("\\", "/");
	}

	/**
	 * Same normalization, rooted at the app's files directory.
	 */
	public static String ConvertPath(String fileName, Context context) {
		String tmp = context.getFilesDir() + "/" + fileName.toLowerCase(Locale.US).trim();
		return tmp.replace("\\", "/");
	}

	/**
	 * Same normalization, inside sourceDir under the app's files directory.
	 */
	public static String ConvertPath(String sourceDir, String fileName, Context context) {
		String tmp = context.getFilesDir() + "/" + sourceDir + "/"
				+ fileName.toLowerCase(Locale.US).trim();
		return tmp.replace("\\", "/");
	}

	/**
	 * Creates or truncates destFile and copies the source through one FileChannel transfer. The
	 * nested finally blocks close the output and then the input, even when opening the output or
	 * the transfer fails.
	 */
	public static void CopyFile(File sourceFile, File destFile) throws IOException {
		FileInputStream fileInputStream = new FileInputStream(sourceFile);
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(destFile);
			try {
				FileChannel src = fileInputStream.getChannel();
				FileChannel dst = fileOutputStream.getChannel();

				src.transferTo(0, src.size(), dst);
			} finally {
				fileOutputStream.close();
			}
		} finally {
			fileInputStream.close();
		}
	}

	public static boolean FileExists(String source) {
		File checkFile = new File(source, "");

		if (checkFile.exists())
			return true;
		return false;
	}

	/**
	 * Returns null, after logging, for malformed URLs and I/O errors; BitmapFactory also returns
	 * null for data it cannot decode. The stream is closed even if decoding throws.
	 */
	public static Bitmap ImageOperations(String url) {
		try {
			InputStream is = (InputStream) fetch(url);
			Bitmap d;
			try {
				d = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}

			return d;
		} catch (MalformedURLException e) {
			Log.e("Exception", url + " " + e.toString());
			return null;
		} catch (IOException e) {
			Log.e("Exception", url + " " + e.toString());
			return null;
		}
	}

	/**
	 * URL.getContent returns whatever object the URL's content handler produces; ImageOperations
	 * expects an InputStream.
	 */
	public static Object fetch(String address) throws MalformedURLException, IOException {
		URL url = new URL(address);
		Object content = url.getContent();
		return content;
	}


	/**
	 * Copies a folder named AppStoragePath on removable storage into the app's data directory.
	 * Top-level files go to the directory root, and files one level down go to a same-named
	 * subfolder. Returns true when there is no removable storage or no such folder. The first
	 * failed copy returns false and leaves earlier copies in place.
	 */
	public static boolean updateFilesFromSDCard(Context context, String AppStoragePath) {

		String transfer_folder_name = AppStoragePath;
		String pk = "gti.software.gtviewer";
		String ApplicationPath;
		
		try
		{
			ApplicationPath = context.getPackageManager().getPackageInfo(pk, 0).applicationInfo.dataDir;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		
		
		File removableStorage = getRemovableStorage();

		if (removableStorage != null) {
			File transfer_folder = new File(removableStorage.getAbsolutePath() + "/"
					+ transfer_folder_name);

			File[] listOfFolders = transfer_folder.listFiles();
			if (listOfFolders == null)
				return true;
			for (File folder : listOfFolders) {
				if (folder.isDirectory()) {

					// subfolder
					File dir = new File(ApplicationPath + "/" + folder.getName());
					dir.mkdir();
					File[] listOfChildFiles = folder.listFiles();
					for (File subFile : listOfChildFiles) {
						Log.e("SubFile", subFile.getAbsolutePath());
						Log.e("SubFile", subFile.getName());
						try {
							if (!copyFile(context, folder.getName() + "/" + subFile.getName(),
									subFile))
								return false;
						} catch (IOException e) {
							Log.e("ReadWriteTest", "copy file exception: " + e.toString());
							return false;
						}
					}

				} else {
					try {
						if (!copyFile(context, folder.getName(), folder))
							return false;
					} catch (IOException e) {
						Log.e("ReadWriteTest", "copy file exception: " + e.toString());
						return false;
					}
				}
			}

		}


		return true;
	}

	/**
	 * Copies one file to fileName relative to the data directory, replacing any existing file, in
	 * 1 KB chunks. I/O errors are logged and returned as false, and both streams are closed in
	 * finally.
	 */
	private static boolean copyFile(Context context, String fileName, File transferFile)
			throws IOException {
		InputStream in = null;
		OutputStream out = null;

		String pk = "gti.software.gtviewer";
		String ApplicationPath;
		
		
		try
		{
			ApplicationPath = context.getPackageManager().getPackageInfo(pk, 0).applicationInfo.dataDir;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e("GTViewer","AppStoragePath fail: " + e.toString());
			return false;
		}
		
		
		try {
			in = new FileInputStream(transferFile);
			File f = new File(ApplicationPath + "/" + fileName);

			out = new FileOutputStream(f);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}

			return true;
		} catch (IOException e) {
			Log.e("tag", "Failed to copy file: " + transferFile.getAbsolutePath(), e);
			return false;

		} finally {

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// NOOP
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// NOOP
				}
			}
		}
	}

	/**
	 * Returns the first entry of the colon-separated SECONDARY_STORAGE variable that is an
	 * existing directory, or null when it is unset, empty or has no such entry.
	 */
	private static File getRemovableStorage() {
		String secondaryStorage = System.getenv("SECONDARY_STORAGE");

		if (!TextUtils.isEmpty(secondaryStorage))
		{
			for (String path : secondaryStorage.split(":")) {
				File file = new File(path);
				if (file.isDirectory()) {
					return file;
				}
			}
		}

		return null;
	}

	/**
	 * An empty or "*" pattern matches anything without decoding. Otherwise both values are
	 * URL-decoded as UTF-8, so %xx escapes and '+' become plain characters before the comparison.
	 * A malformed escape makes URLDecoder throw IllegalArgumentException.
	 */
	public static boolean CompareGisValueWithWildcardedValue(String gisValue, String wildValue)
			throws UnsupportedEncodingException {

		if (wildValue.equals("") | wildValue.equals("*"))
			return true;

		gisValue = URLDecoder.decode(gisValue, "UTF-8");
		wildValue = URLDecoder.decode(wildValue, "UTF-8");

		// GeneralTextCompare finds the end of each value by its terminating NUL.
		char gis[] = (gisValue + '\0').toCharArray();
		char wild[] = (wildValue + '\0').toCharArray();

		return GTI_Common.GeneralTextCompare(gis, wild);
	}

	/**
	 * Parses "cat_name|cat_id|r|g|b[|a]=element" and widens range by the element's extent. Because
	 * the split is at the first '=', only the element text may contain '='. Returns null with no
	 * '=', fewer than five fields, or no element; bad numbers throw. context must be the GTViewer
	 * object, as it is cast.
	 */
	public static GTViewer_Highlight_Item CreateHighlightItemFromStringAndUpdateRange(String item,
			DoubleRange range, Context context) {

		String lstStr, cat_name;
		int cat_id, r, g, b, a;
		AttrValuePair pair;
		GTV_Base_Element be;
		GTViewer_Category cat = null;
		DoubleRange tmpRange;
		GTViewer_Highlight_Item newItem = null;

		item = item.replace("\r", "");
		pair = GTI_Utilities.SplitAttrValue(item, "=");

		if (pair == null)
			return null;

		lstStr = pair.Attr;
		String sTmp[];

		sTmp = lstStr.split("\\|", -1);

		if (sTmp.length < 5)
			return null;

		GTViewer app = (GTViewer) context;

		cat_name = sTmp[0];
		cat_id = Integer.parseInt(sTmp[1]);

		r = Integer.parseInt(sTmp[2]);
		g = Integer.parseInt(sTmp[3]);
		b = Integer.parseInt(sTmp[4]);

		// Alpha defaults to 100 out of 255.
		if (sTmp.length > 5)
			a = Integer.parseInt(sTmp[5]);
		else
			a = 100;

		be = GTV_Base_Element.CreateElementFromString(pair.Value);

		if (be != null) {
			tmpRange = be.GetElementRange(null);
			range.AddRangeFromDoubleRange(tmpRange);

			// An id of 0 or less leaves the category null.
			if (cat_id > 0)
				cat = app.GTVData.CategoryMgr.GetCategoryById(cat_id);

			// a is reused for the packed color: 255|0|0 with default alpha gives Color.argb(100,
			// 255, 0, 0).
			a = Color.argb(a, r, g, b);

			newItem = new GTViewer_Highlight_Item(cat, be, a, tmpRange.toLongRange(), "0");
		}

		return newItem;
	}

	/**
	 * Reads a US-style "MM/dd/yyyy hh:mm a" string, with or without seconds, and rewrites it in
	 * the device locale and clock style. Unparseable input returns an English error message
	 * instead of throwing.
	 */
	public static String GetLocalDateString(String date, Context context) {
		SimpleDateFormat sdf2 = null;

		final String namewithTime12 = "MM/dd/yyyy Hm";
		final String namewithTime24 = "MM/dd/yyyy hm";
		String timeformat = null;
		String dateparsefrmt = "MM/dd/yyyy hh:mm a";
		String dateparsefrmtwithSeconds = "MM/dd/yyyy hh:mm:ss a";

		boolean is24Hour = android.text.format.DateFormat.is24HourFormat(context);
		// A 24-hour device gets the skeleton with H (hours 0-23), a 12-hour device the one with h
		// (1-12).
		if (is24Hour) {
			timeformat = namewithTime12;

		} else {
			timeformat = namewithTime24;
		}

		final java.util.Locale loc = java.util.Locale.getDefault();
		String pattern = null;

		// API 18 and later let getBestDateTimePattern order and punctuate the skeleton for the
		// locale; older releases join the locale's long date and time patterns.
		if (Build.VERSION.SDK_INT > 17) {
			// create a SimpleDateFormat object using the default locale
			// and the best date time pattern, with the date format
			// parsed above and a time pattern
			pattern = android.text.format.DateFormat.getBestDateTimePattern(loc, timeformat);
		} else {
			SimpleDateFormat dateFormatter = (SimpleDateFormat) android.text.format.DateFormat
					.getLongDateFormat(context.getApplicationContext());
			SimpleDateFormat timeFormatter = (SimpleDateFormat) android.text.format.DateFormat
					.getTimeFormat(context.getApplicationContext());
			pattern = dateFormatter.toPattern() + " " + timeFormatter.toPattern();
		}

		sdf2 = new SimpleDateFormat(pattern, loc);

		// Parse expects a format string that matches the original input date
		// format
		Date d = null;
		//Initialize with default format for parsing
		SimpleDateFormat sdf1 = new SimpleDateFormat(dateparsefrmt, java.util.Locale.US);
		SimpleDateFormat sdf3 = new SimpleDateFormat(dateparsefrmtwithSeconds, java.util.Locale.US);
		// Input with seconds fails the first pattern at the ':' after the minutes, so the pattern
		// with seconds is tried next.
		try {
			d = sdf1.parse(date);
		} catch (ParseException ex) {
			try
			{
				d = sdf3.parse(date);
			}
			catch(ParseException pex){
				d = null;
			}
		}

		if(d == null)
			return "There was an error parsing the date.";
		else {
			return sdf2.format(d);
		}
	}

	/**
	 * Formats the current date and time in the default locale's SHORT style, using java.time on
	 * API 26 and later and java.text.DateFormat before that.
	 */
	public static String GetShortDateString() {
		String localeDate;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LocalDateTime ldt = LocalDateTime.now();

			DateTimeFormatter dtf = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);

			String str = ldt.format(dtf);
			localeDate = str;

		} else {
			localeDate = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT,
					java.text.DateFormat.SHORT, Locale.getDefault()).format(Calendar.getInstance().getTime());
		}
		return localeDate;
	}


	/**
	 * Maps the display rotation to the matching ActivityInfo orientation, e.g. ROTATION_90 to
	 * SCREEN_ORIENTATION_LANDSCAPE, so a caller can lock the current orientation. Unknown values
	 * fall back to reverse landscape.
	 */
	public static int getRotation(Context context){
		final int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
		switch (rotation) {
		case Surface.ROTATION_270:
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		case Surface.ROTATION_180:
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		case Surface.ROTATION_90:
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		case Surface.ROTATION_0:
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		default:
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
	}

	/**
	 * Replaces every case-insensitive match: ("Route route", "ROUTE", "R") gives "R R".
	 */
	public static String ReplaceTokenInString(String source, String token, String newstring)
	{
		String SourceString = source;
		String Token = token;
		int searchPos = 0;

		while (true)
		{
			int RouteStringPos = StringUtils.indexOfIgnoreCase(SourceString, Token, searchPos);
			if (RouteStringPos == -1)
			{
				return SourceString;
			}
			else
			{

				SourceString = SourceString.substring(0, RouteStringPos) + newstring
						+ SourceString.substring(RouteStringPos + Token.length());
				// Resuming past the inserted text keeps a replacement that contains the token from
				// matching again; with token "a" and newstring "aa", "a" becomes "aa".
				searchPos = RouteStringPos + newstring.length();
			}
		}
	}
	/**
	 * URI-encodes the text of each quoted section and drops its quotes, copying unquoted text
	 * unchanged: name='A B' becomes name=A%20B. Only the opening quote type closes a section, so
	 * the other type stays as data, and an unclosed quote encodes the rest.
	 */
	public static String EscapeQuotedPartsOfString(String OriginalSQL)
	{
		StringBuffer encSQL = new StringBuffer(256);

		StringBuffer encField = new StringBuffer(256);
		int i = 0;
		int SQLEnd = OriginalSQL.length();

		while (i < SQLEnd)
		{
			char c = OriginalSQL.charAt(i);

			if (c == '\'' || c== '\"')
			{
				// saw quotes, start new field
				i++;
				char delim = c;

				for(;i < SQLEnd; i++)
				{
					c = OriginalSQL.charAt(i);
					if (c == delim)
					{
						// closing delim
						i++;
						break;
					}
					else
					{
						// add char to field
						encField.append(c);
					}
				}
				// encode the field and append
				encSQL.append(Uri.encode(encField.toString()));
				encField = new StringBuffer();
			}
			else
			{
				// unquoted text, just copy to output
				encSQL.append(c);
				i++;
			}
		}
		return encSQL.toString();
	}
	/**
	 * Builds a random string of 0 to 14 letters and digits, so the result may be empty.
	 */
	public static String GetString()
	{
		Random rand = new Random();
		int length = rand.nextInt(15);
		String sharekey = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789";
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			int randomIndex = rand.nextInt(sharekey.length()) % sharekey.length();
			char randomChar = sharekey.charAt(randomIndex);
			sb.append(randomChar);
		}

		return sb.toString();
	}
	/**
	 * Only exactly "1" is true; "true" and " 1" are false.
	 */
	public static boolean ParseBool(String boolstring)
	{
		if (boolstring.equals("1")){
			return true;

		}
		else
			return false;
	}
	/**
	 * Copies the content behind a content Uri into a file at newdesturi, creating or replacing it.
	 * Any failure is logged and returns false; closeQuietly covers streams left open by an
	 * exception.
	 */
	public static boolean SaveFileFromImport(Uri newsrcuri, String newdesturi,Context context)
	{


		InputStream in = null;
		OutputStream out = null;

		try {

			File dest = new File(newdesturi);

			in = new BufferedInputStream(context.getContentResolver().openInputStream(newsrcuri));

			out = new FileOutputStream(dest);

			byte[] buffer = new byte[1024];
			int read = 0;



			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}

			in.close();
			out.close();

			return true;

		} catch (Exception e)
		{
			Log.e("GTViewer", "Unable to save imported file: " + newdesturi, e);
			return false;
		}
		finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}

	}

	/**
	 * Returns false when the file is missing or cannot be deleted. A failed delete is also logged
	 * through the GTViewer application object.
	 */
	public boolean DeleteFile(String filepath, Context context) {
		if(GTI_Utilities.FileExists(filepath))
		{
			File file = new File(filepath);
			boolean b = file.delete();
			if (!b) {
				GTViewer app = (GTViewer) context.getApplicationContext();
				app.log.Add(0, "Unable to delete file: " + filepath);
			}
			return b;
		}
		return false;
	}
	/**
	 * Returns the first non-empty GTI_KEY across the embedded tables in order, or "" when there is
	 * none or the element is null.
	 */
	public String GetEmbeddedKey(GTV_Base_Element be )
	{
		String ret = "", edata;
		String attrValue;
		GTViewer_Embedded_Data emd;


		if (be == null)	return ret;

		edata = be.GetEmbeddedDataString();

		emd = new GTViewer_Embedded_Data(edata);

		for (GTViewer_Embedded_Table ge : emd.TableList) {
			attrValue = ge.GetValueForAttr("GTI_KEY");

			if ((attrValue.compareTo("") != 0)) {
				ret = attrValue;
				break;}

		}

		return ret;
	}
	/**
	 * Sets GTI_STATE to "2" in the GTI_Data table and writes the embedded data back to the
	 * element.
	 */
	void SetEmbeddedDataToUnposted(GTV_Base_Element et )
	{
		GTViewer_Embedded_Data emd;

		if (et == null)	return  ;

		emd = new GTViewer_Embedded_Data(et.GetEmbeddedDataString());

		emd.SetTableAttrAndValue("GTI_Data", "GTI_STATE", "2");

		et.SetEmbeddedDataString(emd.ToString());

	}

	/**
	 * Keeps the state and uses a random UUID as the key when the element has none.
	 */
	String SetDefaultEmbeddedData(GTV_Base_Element element)

	{
		return SetDefaultEmbeddedDataWithKeyAndState(element, "", -1);
	}


	String SetDefaultEmbeddedDataWithKey(GTV_Base_Element element, String parentKey)
	{
		return SetDefaultEmbeddedDataWithKeyAndState(element, parentKey, -1);

	}
	/**
	 * Returns the existing GTI_Data key; otherwise stores parentKey, or a random UUID when
	 * parentKey is empty, and saves the data on the element. A state other than -1 is set first.
	 * An existing key ignores parentKey, and a null element gives "".
	 */
	public String SetDefaultEmbeddedDataWithKeyAndState(GTV_Base_Element element, String parentKey ,int state) {
		String ret = "", edata;

		GTViewer_Embedded_Data emd;

		if (element == null)
			return ret;

		edata = element.GetEmbeddedDataString();

		emd = new GTViewer_Embedded_Data(edata);
		if(state != -1)
			emd.SetTableAttrAndValue("GTI_Data", "GTI_STATE", String.valueOf(state));
		ret = emd.GetValueForTable("GTI_Data", "GTI_KEY");
		if (ret.equals(""))//there is no key so lets put one for this element and save it
		{
			if (parentKey.equals("")) //no key supplied by the caller, so generate one
			{
				UUID newKey = UUID.randomUUID();
				parentKey = newKey.toString();
			}
			ret = parentKey;
			emd.SetTableAttrAndValue("GTI_Data", "GTI_KEY", ret);

			element.SetEmbeddedDataString(emd.ToString());
		}

		return ret;
	}
}
