package gti.software.gtviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.preference.PreferenceManager;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Test data: the sample project "demo", written from the formats its readers read. It lies in
 * spherical Mercator metres near 10°E 50°N, with a GPS range around it. Category 1 (Roads) holds a
 * red line string and the black text "Main St"; category 2 (Parcels) a filled green square and a
 * blue circle. The line starts at the square's centre, and both are keyed to the attribute table;
 * the query "Find Road" finds the line by its name; the preset "Roads only" turns Parcels off.
 * The parcel has a detail link to the circle, a custom attribute layout "Custom" (its owner, an
 * expression and an invalid one) and a "Where am I" row naming its owner.
 * Redlines get the symbol group "Marks" (a cross in a symbol font) and the share project "Demo" on
 * the app's server.
 */
final class SampleProject {

	static final String NAME = "demo";
	static final String DISPLAY_NAME = "Demo Project";

	static final int RED = 0xFFFF0000, GREEN = 0xFF00A000, BLUE = 0xFF0000FF, BLACK = 0xFF000000;

	/* element colour id c is colour-table line c + 1 */
	private static final String COLORS = "0|255|255|255\n1|255|0|0\n2|0|160|0\n3|0|0|255\n4|0|0|0\n";

	static final long X0 = 1113000, Y0 = 6446000, X1 = 1114000, Y1 = 6447000;
	static final long[][] LINE = { { 1113300, 6446200 }, { 1113600, 6446400 }, { 1113900, 6446400 } };
	static final long[] TEXT = { 1113700, 6446600 };
	static final long[][] SQUARE = { { 1113200, 6446100 }, { 1113400, 6446100 }, { 1113400, 6446300 }, { 1113200, 6446300 } };
	static final long[] CIRCLE = { 1113700, 6446150 };
	static final long RADIUS = 40;
	/** The parcel's detail link: the map centred on the circle at zoom 4, as a detail view. */
	static final String DETAIL = "gtv://Loc1?x=" + CIRCLE[0] + "&y=" + CIRCLE[1] + "&zoom=4&Geo=0&Desc=Hydrant";
	/** The password that clearing the data-collection records asks for. */
	static final String CLEAR_PASSWORD = "wipe";
	/** What the inspection form asks for: its notes, a photo and the position (type|id|...;). */
	static final String INSPECTION_FIELDS = "Form|Notes|empty|NOTES|Notes;Image|GTV_IMAGE|Image;GPS|Position;";

	static final String GTM = "[General Info]\n"
		+ "Description=Sample project\n"
		+ "Range=" + X0 + "|" + Y0 + "|" + X1 + "|" + Y1 + "\n"
		+ "ColorFile=colors.ctb\n"
		+ "DefaultZoomLevel=2\n"
		+ "TTFont=1=Arial|1\n"
		+ "\n[Category 1]\nName=Roads\nType=0\nGraphicsFile=roads.gtg\nIndexFile=roads.gtn\nFilter=roads.flt\nDataId=1\n"
		+ "\n[Category 2]\nName=Parcels\nType=0\nGraphicsFile=parcels.gtg\nIndexFile=parcels.gtn\nFilter=parcels.flt\nDataId=1\n"
		+ "\n[ASCII Data Info]\nTableFile=1=attr.tab\nDataFile=1=attr.dat\nIndexFile=1=attr.idx\n"
		+ "\n[Query Info]\nQuery=roads.qry|Demo\n"
		+ "\n[Filter Presets]\nPreset=roadsonly.pst\n"
		+ "\n[Symbols]\nGroup=1|Marks\nSym=1|1|88|-1|2|0|0|-1|-1|0|Cross|Cross\n"
		+ "\n[Additional Properties]\nCoordSys=Spherical_Mercator\nGpsRange=9.99|10.02|49.99|50.01\n"
		+ "CA_Feature=PARCEL\nCA_TabName=[Custom]\nCA_Attr=PARCELS.OWNER|Owner\nCA_Attr=Exp(Upper([PARCELS.OWNER]))|Owner in capitals\nCA_Attr=Exp([PARCELS.OWNER] + 1)|Owner plus one\n"
		+ "WAI_INFO=1|C(2)|'Parcel of'|[PARCELS.OWNER]\n"
		+ "WebAppServer=<*default*>\nWebAppProject=" + NAME + "\nWebAppAllowClearAll=" + CLEAR_PASSWORD + "\n"
		+ "WebAppForm=DC-ALL|Inspection|Inspection|inspection.html\nWebAppForm=WEBAPP-ALL|Finder|Road finder|finder.html\n"
		+ "GTShareServerURL=<*default*>\nGTShareProject=Demo\n";

	/** Lines that a test adds to the GTM's last section, [Additional Properties]; closeMap clears them. */
	static String moreProperties = "";

	/** The plainest data-collection form: what GetAttributeList lists, the page's values, and its inapp: commands. */
	static final String INSPECTION = "<html><body>\n<p>Notes <input id=\"Notes\"> <input id=\"Location\"></p><p><img id=\"GTV_IMAGE\"></p>\n"
		+ "<p><a href=\"inapp://camera?id=GTV_IMAGE\">Photo</a> <a href=\"inapp://gps\">Position</a> <a href=\"inapp://hideWindow\">Map point</a></p>\n"
		+ "<p><a href=\"inapp://save\">Save</a> <a href=\"inapp://delete\">Delete</a> <a href=\"inapp://cancel\">Cancel</a></p>\n<script>\n"
		+ "function GetAttributeList() {\n return \"Form|Notes|empty|NOTES|Notes;\"\n  + \"Image|GTV_IMAGE|Image;\"\n  + \"GPS|Position;\";\n}\n"
		+ "function SetMode(mode) { return mode; }\n"
		+ "function SetValue(id, value) { var e = document.getElementById(id); if (e) e.value = value; return value; }\n"
		+ "function SetValues(list) { list.split('*').forEach(function (p) { var f = p.split('|'); SetValue(f[0], f[1].replace(/<~ast~>/g, '*')); }); return list; }\n"
		+ "function GetValues(list) { return list.split('*').map(function (p) { var f = p.split('|');"
		+ " return document.getElementById(f[0]).value.replace(/[*]/g, '<~ast~>') + '|' + f[1]; }).join('*'); }\n"
		+ "function SetImage(url, id) { document.getElementById(id).src = url; return url; }\n</script></body></html>\n";

	/** The plainest web app: it highlights the road and saves that as a result. */
	static final String FINDER = "<html><body>\n<p>Road <input id=\"Name\"></p>\n"
		+ "<p><a href=\"inapp://HL?fit=1\">Highlight</a> <a href=\"inapp://saveResults\">Save results</a> <a href=\"inapp://cancel-noconfirm\">Close</a></p>\n<script>\n"
		+ "function GetAttributeList() {\n return \"Form|Name|value:Main St;\";\n}\n"
		+ "function SetMode(mode) { return mode; }\n"
		+ "function SetValues(list) { document.getElementById('Name').value = list.split('|')[1]; return list; }\n"
		+ "function GetAllHighlights() { return 'HIGHLIGHT'; }\n"
		+ "function GetRecordCount() { return 1; }\n"
		+ "function GetResultHeader(mode) { return '<table><tr><th>Road</th></tr>'; }\n"
		+ "function GetResultRecord(i, mode) { return '<tr><td>' + document.getElementById('Name').value + '</td></tr>'; }\n"
		+ "function GetResultFooter(mode) { return '</table>'; }\n"
		+ "function GetHighlightCount(mode) { return 1; }\n"
		+ "function GetHighlight(i, mode) { return GetAllHighlights(); }\n</script></body></html>\n";

	/** The Finder's highlight of the road in yellow: "name|category|red|green|blue=" and the line's element text. */
	static String highlight;

	/** Offsets of the elements in their graphics files, as the indexes and the query record give them. */
	static long lineOffset, textOffset, squareOffset, circleOffset;

	private SampleProject() {
	}

	/** Writes the project's files into dir. */
	static void writeTo(File dir) throws Exception {
		dir.mkdirs();
		text(dir, NAME + ".gtm", GTM + moreProperties);
		text(dir, "colors.ctb", COLORS);
		text(dir, "roads.flt", "1|1|0|0|0|Road|Road|0|0|0|0|Road\n2|2|0|0|0|Label|Label|0|0|0|0|Label\n");
		text(dir, "parcels.flt", "1|1|0|1|0|Parcel|Parcel|0|0|0|0|Parcel\n2|2|0|0|0|Hydrant|Hydrant|0|0|0|0|Hydrant\n");
		text(dir, "roadsonly.pst", "Name=Roads only\nCat=1\nx|0|0|0\nFilterCount=0\nCat=2\nx|1|0|0\nFilterCount=0\n");

		GTV_LineString32_Element line = new GTV_LineString32_Element(points(LINE));
		style(line, 1, 0, 2);
		line.SetKeys(101, 1);
		GTV_Text32_Element text = new GTV_Text32_Element();
		style(text, 2, 3, 0);
		text.Origin = new GTV_ElementLongPoint(TEXT[0], TEXT[1]);
		text.Text = "Main St";
		text.HeightMult = text.LengthMult = 7500;
		text.Justification = 100;
		long[] roads = writeGraphics(new File(dir, "roads.gtg"), line, text);
		lineOffset = roads[0];
		textOffset = roads[1];
		writeIndex(new File(dir, "roads.gtn"), new long[][] {
			{ LINE[0][0], LINE[0][1], LINE[2][0], LINE[2][1], lineOffset },
			{ TEXT[0] - 100, TEXT[1] - 100, TEXT[0] + 400, TEXT[1] + 100, textOffset } });

		GTV_Shape32_Element square = new GTV_Shape32_Element(points(SQUARE), SQUARE.length);
		style(square, 1, 1, 1);
		square.ElementProperties |= 0x8000; // the fill bit
		square.SetKeys(201, 1);
		GTV_Circle32_Element circle = new GTV_Circle32_Element();
		style(circle, 2, 2, 2);
		circle.Center = new GTV_ElementLongPoint(CIRCLE[0], CIRCLE[1]);
		circle.Radius = RADIUS;
		long[] parcels = writeGraphics(new File(dir, "parcels.gtg"), square, circle);
		squareOffset = parcels[0];
		circleOffset = parcels[1];
		writeIndex(new File(dir, "parcels.gtn"), new long[][] {
			{ SQUARE[0][0], SQUARE[0][1], SQUARE[2][0], SQUARE[2][1], squareOffset },
			{ CIRCLE[0] - RADIUS, CIRCLE[1] - RADIUS, CIRCLE[0] + RADIUS, CIRCLE[1] + RADIUS, circleOffset } });

		text(dir, "attr.tab", "*Table*|1|ROADS|1|1|Road\n*A*|NAME|STR|30|0|1|1|Name\n*A*|LANES|INT|4|0|1|2|Lanes\n"
			+ "*Table*|2|PARCELS|1|1|Parcel\n*A*|OWNER|STR|30|0|1|1|Owner\n*A*|DETAIL|STR|80|0|1|2|Detail\n");
		text(dir, "attr.dat", "Main St|2\nJ. Smith|" + DETAIL + "\n");
		// idx records, sorted by key: u8 type, 3 pad, u32 key1, u32 key2, u16 table, 2 pad, u32 offset, u16 flags, 2 pad
		write(new File(dir, "attr.idx"), le(48).put(new byte[4]).putInt(101).putInt(1).putShort((short) 1).putShort((short) 0)
			.putInt(0).putInt(0).put(new byte[4]).putInt(201).putInt(1).putShort((short) 2).putShort((short) 0)
			.putInt(10).putInt(0).array());
		writeQuery(new File(dir, "roads.qry"), 0, 1, "Find Road", new String[] { "Name" }, new long[][] { { 101, 1, lineOffset } },
			new String[][] { { "Main St" } });
		text(dir, "inspection.html", INSPECTION);
		highlight = "Road|1|255|255|0=" + line.ToAscii();
		text(dir, "finder.html", FINDER.replace("HIGHLIGHT", highlight));
	}

	/** Puts the project where a download leaves it: the app's files folder, the master manifest and the projectsList preference. */
	static void install(Context context) throws Exception {
		writeTo(new File(context.getFilesDir(), NAME));
		text(context.getFilesDir(), "getmanifest.aspx", NAME + "||" + DISPLAY_NAME + "|" + NAME + ".gtm|01/15/2024 10:30 AM\n");
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("projectsList", NAME + "|" + DISPLAY_NAME + "|01/15/2024 10:30 AM|true|" + NAME + ".gtm|").commit();
	}

	/** From the app's start to the project home, as a user goes: agree to the licence, tap the project. */
	static GetProjects openProject() {
		GetProjects projects = start().get();
		RecyclerView list = projects.findViewById(R.id.rv_recycler_view);
		list.getChildAt(0).performClick();
		return projects;
	}

	/** Starts the app at its project list and agrees to the licence, as a first start asks. */
	static ActivityController<GetProjects> start() {
		ActivityController<GetProjects> projects = Robolectric.buildActivity(GetProjects.class).setup();
		Dialog eula = ShadowDialog.getLatestDialog();
		if (eula != null && eula.isShowing()) {
			((AlertDialog) eula).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle();
		return projects;
	}

	/** The sample project installed and open on its home, the list of cards. */
	static GetQueries openHome() throws Exception {
		install(RuntimeEnvironment.getApplication());
		return home();
	}

	/** The installed project opened from the project list: its home. */
	static GetQueries home() throws Exception {
		openProject();
		GetQueries home = Robolectric.buildActivity(GetQueries.class, nextStarted(GetQueries.class)).setup().get();
		idle();
		return home;
	}

	/** From the app's start to the map of the sample project. */
	static ActivityController<GetMap> openMap() throws Exception {
		return showMapFrom(openHome());
	}

	/** On from the project home to the map: tap "Show map". */
	static ActivityController<GetMap> showMapFrom(GetQueries home) throws Exception {
		RecyclerView cards = home.findViewById(R.id.rv_recycler_view);
		cards.getChildAt(0).performClick();
		return showMap();
	}

	/** Shows the map that the app started; the window gets its focus once it is shown, as on a device. */
	static ActivityController<GetMap> showMap() throws InterruptedException {
		return showMap(nextStarted(GetMap.class));
	}

	/** Shows the map that this intent starts. */
	static ActivityController<GetMap> showMap(Intent intent) {
		openMap = Robolectric.buildActivity(GetMap.class, intent).setup().windowFocusChanged(true);
		return openMap;
	}

	private static ActivityController<GetMap> openMap;

	/** Closes the map that the test showed last, as when the app ends. */
	static void closeMap() {
		moreProperties = "";
		if (openMap == null) {
			return;
		}
		Lifecycle.State state = openMap.get().getLifecycle().getCurrentState();
		if (state == Lifecycle.State.RESUMED) {
			openMap.pause();
		}
		if (state.isAtLeast(Lifecycle.State.STARTED)) {
			openMap.stop();
		}
		if (state != Lifecycle.State.DESTROYED) {
			openMap.destroy();
		}
	}

	/** Waits for the activity that the app starts next, from whatever thread, and checks its class (null: an implicit intent). */
	static Intent nextStarted(Class<?> activity) throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 1000; i++) {
			idle();
			Intent next = app.getNextStartedActivity();
			if (next != null) {
				assertEquals(activity == null ? null : activity.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
				return next;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no activity started, expected " + activity.getSimpleName());
	}

	/** Runs what the main thread has due, and the layout passes of the next frames. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Touches put down and lifted at once on the map, as it takes quick taps (lifted within 150 ms); two make a double tap. */
	static void tapMap(float x, float y, int taps) {
		for (int i = 0; i < taps; i++) {
			GetMap.mapdiv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			GetMap.mapdiv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		}
		idle();
	}

	/** Waits for something that the app does on another thread. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static MapDrawableImageView lastMap;

	/** Waits for the map to be drawn anew, then draws its view as the screen shows it. */
	static Bitmap mapImage() throws InterruptedException {
		for (int i = 0; i < 1000 && (GetMap.mapdiv == null || GetMap.mapdiv == lastMap || GetMap.mapdiv.getBitmap() == null); i++) {
			idle();
			Thread.sleep(10);
		}
		lastMap = GetMap.mapdiv;
		return shownMap();
	}

	/** The map's view as the screen shows it now. */
	static Bitmap shownMap() {
		Bitmap image = Bitmap.createBitmap(GetMap.mapdiv.getWidth(), GetMap.mapdiv.getHeight(), Bitmap.Config.ARGB_8888);
		GetMap.mapdiv.draw(new Canvas(image));
		return image;
	}

	/** The colour drawn at a point of the project. */
	static int pixel(Bitmap image, long x, long y) {
		GTViewer_View view = ((GTViewer) RuntimeEnvironment.getApplication()).GTVView;
		return image.getPixel((int) view.ToScreenX(x), (int) view.ToScreenY(y));
	}

	/** Whether the colour, give or take its blending at edges, is drawn within three pixels of a point of the project. */
	static boolean hasColourNear(Bitmap image, long x, long y, int colour) {
		GTViewer_View view = ((GTViewer) RuntimeEnvironment.getApplication()).GTVView;
		int sx = (int) view.ToScreenX(x), sy = (int) view.ToScreenY(y);
		for (int i = Math.max(0, sx - 3); i <= Math.min(image.getWidth() - 1, sx + 3); i++) {
			for (int j = Math.max(0, sy - 3); j <= Math.min(image.getHeight() - 1, sy + 3); j++) {
				int p = image.getPixel(i, j);
				if (Math.abs(Color.red(p) - Color.red(colour)) + Math.abs(Color.green(p) - Color.green(colour))
					+ Math.abs(Color.blue(p) - Color.blue(colour)) < 32) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps the command with this label in the map's drawer, once the map is no longer updating and takes commands. */
	static void drawer(GetMap map, int label) throws InterruptedException {
		waitFor(() -> GetMap.mapdiv != null && !GetMap.mapdiv.updating);
		ExpandableListView list = map.findViewById(R.id.left_drawer);
		String text = list.getContext().getString(label);
		ExpandableListAdapter menu = list.getExpandableListAdapter();
		for (int g = 0; g < menu.getGroupCount(); g++) {
			if (text.equals(((ExpandedMenuModel) menu.getGroup(g)).title)) {
				list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
				idle();
				return;
			}
			for (int c = 0; c < menu.getChildrenCount(g); c++) {
				if (text.equals(menu.getChild(g, c))) {
					list.expandGroup(g);
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
					idle();
					return;
				}
			}
		}
		throw new AssertionError("no drawer command " + text);
	}

	/** The map started a full-screen activity: it shows over the map, which stops. */
	static <T extends Activity> T leaveMapFor(ActivityController<GetMap> map, Class<T> activity) throws InterruptedException {
		Intent intent = nextStarted(activity);
		map.pause();
		T next = Robolectric.buildActivity(activity, intent).setup().get();
		map.stop();
		idle();
		return next;
	}

	/** The activity over the map finished: the map comes back to the front; returns it once drawn anew. */
	static Bitmap backToMap(ActivityController<GetMap> map) throws InterruptedException {
		map.restart().start().resume().windowFocusChanged(true);
		return mapImage();
	}

	/** Taps the row of a list on the screen that shows this text. */
	static void clickRow(Activity activity, String text) {
		idle();
		View row = findRow(activity.getWindow().getDecorView(), text);
		if (row == null) {
			throw new AssertionError("no row " + text);
		}
		row.performClick();
		idle();
	}

	private static View findRow(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			while (!(view.getParent() instanceof RecyclerView)) {
				view = (View) view.getParent();
			}
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View row = findRow(((ViewGroup) view).getChildAt(i), text);
				if (row != null) {
					return row;
				}
			}
		}
		return null;
	}

	static GTV_ElementLongPoint[] points(long[][] xy) {
		GTV_ElementLongPoint[] points = new GTV_ElementLongPoint[xy.length];
		for (int i = 0; i < xy.length; i++) {
			points[i] = new GTV_ElementLongPoint(xy[i][0], xy[i][1]);
		}
		return points;
	}

	static void style(GTV_Base_Element element, int filterId, int colorId, int weight) {
		element.ElementFilterId = filterId;
		element.SetElementColorId((short) colorId);
		element.SetElementWeight((short) weight);
	}

	/** A header record, then the elements; returns their offsets. */
	static long[] writeGraphics(File file, GTV_Base_Element... elements) throws Exception {
		GTV_Unmapped_File out = new GTV_Unmapped_File(file.getPath());
		out.OpenFileForWrite(file.getPath());
		GTV_Header_Element header = new GTV_Header_Element();
		header.Range = new DoubleRange(X0, Y0, X1, Y1);
		header.WriteElementToFile(out);
		long[] offsets = new long[elements.length];
		for (int i = 0; i < elements.length; i++) {
			offsets[i] = out.GetFilePosition();
			elements[i].WriteElementToFile(out);
		}
		out.CloseFile();
		return offsets;
	}

	/** One index list whose root is a single leaf at offset 38 holding every item (x1, y1, x2, y2, offset). */
	static void writeIndex(File file, long[][] items) throws IOException {
		ByteBuffer b = le(38 + 32 + 20 * items.length);
		b.put("BlkMgr 1.0".getBytes(StandardCharsets.ISO_8859_1)).putInt(0).putInt(1).putInt(32 + 20 * items.length)
			.putInt(38).putInt(0).putInt(0).putInt(38);
		b.put((byte) 0).put(new byte[3]).putInt((int) X0).putInt((int) Y0).putInt((int) X1).putInt((int) Y1)
			.put((byte) items.length).put(new byte[3]).putInt(0).putInt(38);
		for (long[] item : items) {
			for (long v : item) {
				b.putInt((int) v);
			}
		}
		write(file, b.array());
	}

	/**
	 * A query file: type, category and name, one prompt of 30 bytes per text (its heading the text up
	 * to a NUL), and a record of keys (key1, key2, element offset) and values per row.
	 */
	static void writeQuery(File file, int type, int categoryId, String name, String[] prompts, long[][] keys, String[][] values)
		throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write(le(24).putInt(0).putInt(keys.length).put((byte) type).put(new byte[3]).putInt(1).putShort((short) 1)
			.putShort((short) 0).putInt(categoryId).array());
		lengthPrefixed(head, name);
		head.write(prompts.length);
		for (String prompt : prompts) {
			lengthPrefixed(head, prompt);
			lengthPrefixed(head, prompt.split("\0")[0]);
			head.write(le(3).putShort((short) 30).put((byte) 'S').array());
		}
		byte[] header = head.toByteArray();
		ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(0, header.length);
		ByteBuffer records = le(keys.length * (12 + 30 * prompts.length));
		for (int i = 0; i < keys.length; i++) {
			records.putInt((int) keys[i][0]).putInt((int) keys[i][1]).putInt((int) keys[i][2]);
			for (String value : values[i]) {
				records.put(Arrays.copyOf(value.getBytes(StandardCharsets.ISO_8859_1), 30));
			}
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(header);
		all.write(records.array());
		write(file, all.toByteArray());
	}

	private static void lengthPrefixed(ByteArrayOutputStream out, String s) throws IOException {
		out.write(s.length());
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void text(File dir, String name, String content) throws IOException {
		write(new File(dir, name), content.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void write(File file, byte[] bytes) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}
}
