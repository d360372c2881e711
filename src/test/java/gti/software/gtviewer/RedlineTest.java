/*
 * Drives redline mode of the sample project's map the way a user does, clicking buttons on GetMap
 * and sending touches to GetMap.redlineOverlay. Tests then read SessionGraphicsMgr's items and
 * look for their colours in the rendered map. The helpers build on each other: redline opens the
 * map in redline mode, redlineRectangle and redlineRectangleAndCircle add drawings, and reopened
 * closes and reopens the project to show what was saved. Touch helpers idle the main looper after
 * each event, and tap waits for the overlay to invalidate, so each step sees the one before it
 * handled.
 */
package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import dataserver.DataServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Redlines on the map of the sample project, drawn and edited by touches as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RedlineTest {

	/**
	 * Root of the local data server in the tests that start one.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();

	/**
	 * Closes any map a test left open, so the next test starts from the app's start.
	 */
	@After
	public void closeMap() {
		SampleProject.closeMap();
	}

	@Test
	public void eachKindDrawnByTouchesShowsInItsColourAndComesBack() throws Exception {
		ActivityController<GetMap> map = redline();
		RedlineSettings settings = settings(map);
		// Blue for every drawing below, so each item can be looked for in BLUE.
		settings.findViewById(R.id.btnBlue).performClick();
		settings.findViewById(R.id.btnRedlineSettingsDone).performClick();

		// each step that ends with the map redrawn waits for it before the next touches
		click(map, R.id.btnFreehand);
		drag(20, 70, 60, 110);
		mapImage();
		click(map, R.id.btnLine);
		tap(75, 110);
		tap(100, 70);
		tap(125, 110);
		click(map, R.id.btnRedLineDone);
		mapImage();
		click(map, R.id.btnShape);
		tap(140, 110);
		tap(190, 110);
		tap(165, 70);
		click(map, R.id.btnRedShapeDone);
		mapImage();
		click(map, R.id.btnRect);
		drag(205, 70, 245, 110);
		mapImage();
		click(map, R.id.btnCircle);
		drag(280, 90, 280, 110);
		mapImage();
		click(map, R.id.btnText);
		// The text tool asks for its text first; a drag ending at 80,140 and a tap there then
		// place it.
		dialogOk("Note");
		mapImage();
		drag(160, 200, 80, 140);
		tap(80, 140);
		mapImage();
		click(map, R.id.btnSymbol);
		// The symbol popup is built from the intent the map started.
		RedlineSymbolView symbols = Robolectric.buildActivity(RedlineSymbolView.class, nextStarted(RedlineSymbolView.class)).setup().get();
		idle();
		symbols.findViewById(R.id.symbolImage).performClick();
		mapImage();
		drag(160, 200, 20, 240);
		tap(20, 240);
		mapImage();
		click(map, R.id.btnDimension);
		drag(150, 380, 300, 380);
		mapImage();
		click(map, R.id.btnRedlineDone);

		List<String> drawn = new ArrayList<>();
		Bitmap image = mapImage();
		for (GTViewer_SessionItem item : app.GTVData.SessionGraphicsMgr.itemList) {
			drawn.add(item.Ele.ToAscii());
			assertTrue(item.Ele.ToAscii(), drawnIn(image, item.Range, BLUE));
		}
		// The leading numeric code of each text form, in list order: eight items for the eight
		// tools used.
		assertEquals(Arrays.asList(102, 102, 103, 103, 105, 107, 107, 112), codes(drawn));

		// Reopening must give the same texts in the same order, and each is drawn in blue again.
		assertEquals(drawn, reopened());
		image = shownMap();
		for (GTViewer_SessionItem item : app.GTVData.SessionGraphicsMgr.itemList) {
			assertTrue(item.Ele.ToAscii(), drawnIn(image, item.Range, BLUE));
		}
	}

	@Test
	public void aSelectedRedlineMovesAndIsDeleted() throws Exception {
		ActivityController<GetMap> map = redlineRectangle();
		LongRange drawn = app.GTVData.SessionGraphicsMgr.itemList.get(0).Range;
		assertTrue(drawnIn(shownMap(), drawn, RED));

		// The rectangle spans x 30–120 and y 80–130, so a tap at 32,100 hits its left edge.
		select(map, 32, 100);
		click(map, R.id.btnEdit);
		mapImage();
		// Moving adds a second item while the first stays in the list without being drawn.
		drag(75, 80, 75, 200);
		tap(75, 200);
		assertEquals(2, app.GTVData.SessionGraphicsMgr.itemList.size());
		Bitmap image = mapImage();
		assertFalse(drawnIn(image, drawn, RED));
		GTViewer_SessionItem moved = app.GTVData.SessionGraphicsMgr.itemList.get(1);
		assertTrue(drawnIn(image, moved.Range, RED));

		// The moved copy lies 120 pixels lower, at y 200–250, so 32,220 hits its left edge.
		select(map, 32, 220);
		click(map, R.id.btnDelete);
		assertFalse(drawnIn(mapImage(), moved.Range, RED));
		click(map, R.id.btnRedlineDone);
		mapImage();
		// Nothing is saved after the delete.
		assertEquals(0, reopened().size());
	}

	@Test
	public void aMovedRedlineIsKeptWhenAnotherToolIsPicked() throws Exception {
		ActivityController<GetMap> map = redlineRectangle();
		select(map, 32, 100);
		click(map, R.id.btnEdit);
		mapImage();
		// No tap ends this move; picking another tool must still keep it.
		drag(75, 80, 75, 200);
		click(map, R.id.btnFreehand);
		assertEquals(2, app.GTVData.SessionGraphicsMgr.itemList.size());
		assertTrue(drawnIn(mapImage(), app.GTVData.SessionGraphicsMgr.itemList.get(1).Range, RED));
	}

	@Test
	public void theSymbolPopupStillShowsItsSymbolsAfterARotation() throws Exception {
		ActivityController<GetMap> map = redline();
		click(map, R.id.btnSymbol);
		ActivityController<RedlineSymbolView> symbols = Robolectric.buildActivity(RedlineSymbolView.class, nextStarted(RedlineSymbolView.class)).setup();
		idle();
		// recreate stands for a rotation; the new activity must build its symbols again.
		symbols.recreate();
		idle();
		assertTrue(symbols.get().findViewById(R.id.symbolImage) != null);
	}

	@Test
	public void clearAllEmptiesTheSessionGraphics() throws Exception {
		ActivityController<GetMap> map = redlineRectangle();
		LongRange drawn = app.GTVData.SessionGraphicsMgr.itemList.get(0).Range;
		assertTrue(drawnIn(shownMap(), drawn, RED));
		// Clear is reached through More and confirmed in a dialog; Back comes before Done.
		click(map, R.id.btnRedlineMore);
		click(map, R.id.btnRedlineClear);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(drawnIn(mapImage(), drawn, RED));
		click(map, R.id.btnRedlineBack);
		click(map, R.id.btnRedlineDone);
		mapImage();
		assertEquals(0, reopened().size());
	}

	@Test
	public void selectedRedlinesGoByEmailAsAGtgFileThatImportsBack() throws Exception {
		ActivityController<GetMap> map = redlineRectangleAndCircle();
		click(map, R.id.btnFreehand);
		drag(40, 200, 60, 240);
		mapImage();
		click(map, R.id.btnSelect);
		// The box from 20,70 to 250,140 encloses the rectangle and the circle near y 100, but not
		// the freehand stroke at y 200–240.
		drag(20, 70, 250, 140);
		List<String> selected = new ArrayList<>();
		for (GTViewer_SessionItem item : app.GTVData.SessionGraphicsMgr.itemList) {
			if (item.IsSelected()) {
				selected.add(item.Ele.ToAscii());
			}
		}
		assertEquals(2, selected.size());
		mapImage();
		click(map, R.id.btnRedlineMore);
		click(map, R.id.btnRedlineEmail);
		// The email goes through a chooser whose EXTRA_INTENT holds the ACTION_SEND intent, with
		// the .gtg file as its stream.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		Uri gtg = email.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(gtg.toString(), gtg.getPath().endsWith(".gtg"));
		// Clearing after the send leaves the project empty, so the imported file is the only
		// source of the items below.
		click(map, R.id.btnRedlineClear);
		answer(DialogInterface.BUTTON_POSITIVE);
		mapImage();
		click(map, R.id.btnRedlineBack);
		click(map, R.id.btnRedlineDone);
		mapImage();
		SampleProject.closeMap();

		// another app hands the file to the project list, and the user picks the project for it
		GetProjects projects = Robolectric.buildActivity(GetProjects.class, new Intent(Intent.ACTION_VIEW, gtg)).setup().get();
		idle();
		// Confirms the import, then picks the first project in the list.
		answer(DialogInterface.BUTTON_POSITIVE);
		((RecyclerView) projects.findViewById(R.id.rv_recycler_view)).getChildAt(0).performClick();
		showMap(nextStarted(GetMap.class));
		Bitmap image = mapImage();
		List<String> imported = new ArrayList<>();
		for (GTViewer_SessionItem item : app.GTVData.SessionGraphicsMgr.itemList) {
			imported.add(item.Ele.ToAscii());
			assertTrue(drawnIn(image, item.Range, RED));
		}
		// The imported items match the selected ones in order, and so do those found after a
		// reopen.
		assertEquals(selected, imported);

		assertEquals(selected, reopened());
	}

	@Test
	public void aPostedRedlineComesBackToASecondDeviceAndADeleteRemovesIt() throws Exception {
		Files.write(folder.newFile("users").toPath(), "ann|secret|crew\n".getBytes(StandardCharsets.UTF_8));
		// An empty project list is enough for the share pages.
		folder.newFile("projects");
		HttpServer server = DataServer.start(folder.getRoot(), 0);
		try {
			// as a login to the stand-in leaves them
			app.Settings.Server = "http://127.0.0.1:" + server.getAddress().getPort() + "/gtviewer/";
			app.Settings.Username = "ann";
			app.Settings.Password = "secret";
			// Writing a different deviceID lets one app act as two devices against the same
			// server.
			device("phone-1");
			ActivityController<GetMap> map = redlineRectangle();
			String posted = app.GTVData.SessionGraphicsMgr.itemList.get(0).Ele.ToAscii();
			select(map, 32, 100);
			click(map, R.id.btnRedlineMore);
			click(map, R.id.btnRedlinePost);
			// The note holds a pipe and a non-ASCII arrow, and both must come back unchanged in
			// the embedded data.
			dialogOk("fence | gate \u2192 east");
			message("Upload " + app.getString(R.string.successful));
			mapImage();
			click(map, R.id.btnRedlineClear);
			answer(DialogInterface.BUTTON_POSITIVE);
			mapImage();
			click(map, R.id.btnRedlineBack);
			// After the local clear, this device holds no shared item.
			assertEquals(null, shared());

			device("phone-2");
			// As phone-2, the update fetch brings the posted redline back as a shared item.
			click(map, R.id.btnGetUpdates);
			message("Get Updates " + app.getString(R.string.successful));
			GTViewer_SessionItem item = shared();
			assertEquals(1, item.Ele.key2);
			String data = item.Ele.GetEmbeddedDataString();
			assertTrue(data, data.startsWith("\\tGTShare\\aTime\\v") && data.endsWith("\\aUser\\vann\\aGroup\\vcrew\\aNote\\vfence | gate \u2192 east"));
			// A copy without its embedded data and header flag must give the posted text form, so
			// the geometry arrives unchanged.
			GTV_Base_Element returned = GTV_Base_Element.CreateElementFromString(item.Ele.ToAscii());
			returned.EmbeddedData = null;
			returned.ElementHeaderFlag = 0;
			assertEquals(posted, returned.ToAscii());
			assertTrue(drawnIn(mapImage(), item.Range, RED));

			select(map, 32, 100);
			click(map, R.id.btnRedlineMore);
			click(map, R.id.btnRedlineDelete);
			dialogOk("gone");
			message("Delete " + app.getString(R.string.successful));
			assertEquals(null, shared());
			assertFalse(drawnIn(mapImage(), item.Range, RED));

			// Back as phone-1, a confirmed refresh shows no shared item, so the delete reached the
			// server.
			device("phone-1");
			click(map, R.id.btnRedlineRefresh);
			answer(DialogInterface.BUTTON_POSITIVE);
			message(app.getString(R.string.refresh_all) + " " + app.getString(R.string.successful));
			assertEquals(null, shared());
			mapImage();
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aFetchTheServerRefusesIsReportedAndTheProgressEnds() throws Exception {
		folder.newFile("projects");
		HttpServer server = DataServer.start(folder.getRoot(), 0);
		try {
			// a server without the share pages answers the fetch with 404
			app.Settings.Server = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			ActivityController<GetMap> map = redline();
			// Taken before the fetch, so a new alert can be told apart from it.
			AlertDialog before = latestAlert();
			click(map, R.id.btnGetUpdates);
			waitFor(() -> latestAlert() != before);
			// The progress bar is hidden again after the failure.
			assertEquals(View.GONE, map.get().findViewById(R.id.map_progress_bar).getVisibility());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void settingsSetColourStyleAndWeightFromTheirButtonsAndSliders() throws Exception {
		ActivityController<GetMap> map = redline();
		RedlineSettings settings = settings(map);
		settings.findViewById(R.id.btnBlack).performClick();
		((SeekBar) settings.findViewById(R.id.sbStyle)).setProgress(43);
		((SeekBar) settings.findViewById(R.id.sbWeight)).setProgress(0);
		settings.findViewById(R.id.btnRedlineSettingsDone).performClick();
		click(map, R.id.btnRect);
		drag(30, 80, 120, 130);
		mapImage();
		settings = settings(map);
		((SeekBar) settings.findViewById(R.id.sbStyle)).setProgress(100);
		((SeekBar) settings.findViewById(R.id.sbWeight)).setProgress(100);
		settings.findViewById(R.id.btnRedlineSettingsDone).performClick();
		click(map, R.id.btnRect);
		drag(150, 80, 250, 130);

		// the nearest colour of the project's table; slider positions 0-100 as styles 0-7 and weights 1-14
		GTV_Base_Element first = app.GTVData.SessionGraphicsMgr.itemList.get(0).Ele;
		GTV_Base_Element second = app.GTVData.SessionGraphicsMgr.itemList.get(1).Ele;
		// Black is colour 3 in the project's table. Slider 43 of 100 is 3.01 of 7, giving style 3,
		// and 100 gives style 7; weight 0 gives 1 and 100 gives 14.
		assertEquals(3, first.ElementColorId());
		assertEquals(3, first.ElementStyleId());
		assertEquals(1, first.ElementWeight());
		assertEquals(3, second.ElementColorId());
		assertEquals(7, second.ElementStyleId());
		assertEquals(14, second.ElementWeight());
		assertTrue(drawnIn(mapImage(), app.GTVData.SessionGraphicsMgr.itemList.get(1).Range, BLACK));
	}

	@Test
	public void editingSeveralSelectedRedlinesRestylesEachOnTheNextTap() throws Exception {
		ActivityController<GetMap> map = redlineRectangleAndCircle();
		click(map, R.id.btnSelect);
		drag(20, 70, 250, 140);
		mapImage();
		// With items selected, Edit opens the settings; the chosen colour is applied on the next
		// tap.
		click(map, R.id.btnEdit);
		RedlineSettings settings = Robolectric.buildActivity(RedlineSettings.class, nextStarted(RedlineSettings.class)).setup().get();
		settings.findViewById(R.id.btnBlue).performClick();
		settings.findViewById(R.id.btnRedlineSettingsDone).performClick();
		// A tap away from both items.
		tap(150, 300);
		Bitmap image = mapImage();
		int restyled = 0;
		for (GTViewer_SessionItem item : app.GTVData.SessionGraphicsMgr.itemList) {
			// Only displayable items are counted, because the list may also hold items that are
			// not shown.
			if (item.IsDisplayable()) {
				assertTrue(drawnIn(image, item.Range, BLUE) && !drawnIn(image, item.Range, RED));
				restyled++;
			}
		}
		assertEquals(2, restyled);
	}

	@Test
	public void aDimensionIsLabelledInTheChosenFormatAndALeaderLineIsNot() throws Exception {
		ActivityController<GetMap> map = redline();
		click(map, R.id.btnDimension);
		// Each dimension spans 150 pixels; the first keeps the default format, two decimals.
		drag(30, 100, 180, 100);
		click(map, R.id.btnDimension);
		click(map, R.id.btnDimTextFormat);
		pick(app.getString(R.string.no_dec_unit));
		drag(30, 200, 180, 200);
		click(map, R.id.btnDimension);
		click(map, R.id.btnDimTextFormat);
		pick(app.getString(R.string.hash_dot_hash));
		drag(30, 300, 180, 300);
		// A leader line is the same element class as a dimension, so the cast below holds, but it
		// gets no text.
		click(map, R.id.btnLL);
		drag(200, 100, 250, 200);

		List<String> texts = new ArrayList<>();
		for (GTViewer_SessionItem item : app.GTVData.SessionGraphicsMgr.itemList) {
			texts.add(((GTV_Dimension32_Element) item.Ele).Text);
		}
		// 150 pixels of the map, in feet as the sample project measures
		assertTrue(texts.toString(), texts.get(0).matches("1,08\\d\\.\\d\\d") && texts.get(1).matches("1,08\\d FT")
			&& texts.get(2).matches("1,08\\d\\.\\d") && texts.get(3).isEmpty());
	}

	@Test
	public void aDimensionIsHitOnItsLabel() throws Exception {
		click(redline(), R.id.btnDimension);
		drag(30, 100, 180, 100);
		mapImage();
		GTV_Dimension32_Element dimension = (GTV_Dimension32_Element) app.GTVData.SessionGraphicsMgr.itemList.get(0).Ele;
		// the overlay takes a double tap within 30 pixels of the label as one on the label
		assertTrue(dimension.IsPointOnText(new DoublePoint(105, 100), app.GTVView.RenderingContext, 30));
		assertFalse(dimension.IsPointOnText(new DoublePoint(105, 300), app.GTVView.RenderingContext, 30));
	}

	/** From the app's start to redline mode on the map. */
	private static ActivityController<GetMap> redline() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		click(map, R.id.redlineButton);
		return map;
	}

	/** From the app's start to redline mode, where the user draws a rectangle and the map shows it. */
	private static ActivityController<GetMap> redlineRectangle() throws Exception {
		ActivityController<GetMap> map = redline();
		click(map, R.id.btnRect);
		drag(30, 80, 120, 130);
		mapImage();
		return map;
	}

	/**
	 * Adds a circle dragged from 200,100 to 220,100 beside the rectangle, both near y 100 for box
	 * selections.
	 */
	private static ActivityController<GetMap> redlineRectangleAndCircle() throws Exception {
		ActivityController<GetMap> map = redlineRectangle();
		click(map, R.id.btnCircle);
		drag(200, 100, 220, 100);
		mapImage();
		return map;
	}

	/** Closes the project and opens its map again; returns the text forms of its session graphics. */
	private List<String> reopened() throws Exception {
		SampleProject.closeMap();
		openMap();
		mapImage();
		List<String> items = new ArrayList<>();
		for (GTViewer_SessionItem item : app.GTVData.SessionGraphicsMgr.itemList) {
			items.add(item.Ele.ToAscii());
		}
		return items;
	}

	private static RedlineSettings settings(ActivityController<GetMap> map) throws InterruptedException {
		click(map, R.id.btnRedlineSettings);
		// Builds the settings activity from the intent that the map started.
		return Robolectric.buildActivity(RedlineSettings.class, nextStarted(RedlineSettings.class)).setup().get();
	}

	/** Picks an item of the list that the latest dialog shows. */
	private static void pick(String item) {
		// Clicks each position whose item equals the text; idle then lets the choice take effect.
		ListView list = latestAlert().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (item.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** Taps a redline in select mode and waits for the map to show it selected, as the redline buttons do. */
	private void select(ActivityController<GetMap> map, float x, float y) throws InterruptedException {
		click(map, R.id.btnSelect);
		tap(x, y);
		// Fails at once if the tap selected nothing.
		assertTrue(app.GTVData.SessionGraphicsMgr.HasSelectedItems());
		mapImage();
	}

	/** Waits for the map to show this message. */
	private static void message(String message) throws InterruptedException {
		// String.valueOf turns a missing message into "null", which never matches, so the wait
		// goes on.
		waitFor(() -> latestAlert() != null && message.equals(String.valueOf(shadowOf(latestAlert()).getMessage())));
	}

	/**
	 * The first item that is both shown and shared, or null; tests read null as the device having
	 * none.
	 */
	private GTViewer_SessionItem shared() {
		for (GTViewer_SessionItem item : app.GTVData.SessionGraphicsMgr.itemList) {
			if (item.IsDisplayable() && item.IsSharedDataItem()) {
				return item;
			}
		}
		return null;
	}

	private void device(String id) {
		// commit writes at once, so the next request reads the new ID.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("deviceID", id).commit();
	}

	/** The last alert shown, not counting the progress dialogs that the map's redraws show meanwhile. */
	private static AlertDialog latestAlert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches from the end of the shown list, so the newest alert wins.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	private static void answer(int button) {
		latestAlert().getButton(button).performClick();
		idle();
	}

	private static List<Integer> codes(List<String> ascii) {
		List<Integer> codes = new ArrayList<>();
		for (String a : ascii) {
			// The text before the first pipe, as an int; a form without a pipe throws, since
			// indexOf gives -1.
			codes.add(Integer.parseInt(a.substring(0, a.indexOf('|'))));
		}
		return codes;
	}

	/** Whether the colour, give or take its blending at edges, is drawn anywhere within a range of the project. */
	private boolean drawnIn(Bitmap image, LongRange range, int colour) {
		GTViewer_View view = app.GTVView;
		// Screen Y grows downward, so the top row comes from YHigh and the bottom from YLow; one
		// extra pixel at the high ends covers rounding.
		for (int x = (int) view.ToScreenX(range.XLow); x <= (int) view.ToScreenX(range.XHigh) + 1; x++) {
			for (int y = (int) view.ToScreenY(range.YHigh); y <= (int) view.ToScreenY(range.YLow) + 1; y++) {
				// Channel differences are summed and must stay under 32, e.g. 250,10,10 against
				// 255,0,0 gives 5 + 10 + 10 = 25, which counts.
				if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()
					&& Math.abs(Color.red(image.getPixel(x, y)) - Color.red(colour)) + Math.abs(Color.green(image.getPixel(x, y)) - Color.green(colour))
					+ Math.abs(Color.blue(image.getPixel(x, y)) - Color.blue(colour)) < 32) {
					return true;
				}
			}
		}
		return false;
	}

	/** Types the text into the latest dialog and answers OK. */
	private static void dialogOk(String text) {
		AlertDialog dialog = latestAlert();
		// The dialog's first EditText, found depth first through its whole view tree.
		EditText input = findEditText(dialog.getWindow().getDecorView());
		input.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Depth first; returns null when the tree holds no EditText.
	 */
	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText e = findEditText(((ViewGroup) view).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}

	private static void click(ActivityController<GetMap> map, int id) {
		map.get().findViewById(id).performClick();
		// Runs what the click posted to the main looper before the test goes on.
		idle();
	}

	private static void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
		// moves of 10 pixels at least, as the overlay ignores smaller ones as jitter
		int steps = (int) Math.max(1, Math.hypot(x2 - x1, y2 - y1) / 10);
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= steps; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
		}
		Thread.sleep(250); // a touch lifted sooner is a tap
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	/** A touch lifted at once, as the overlay takes a tap (one lifted within 200 ms); waits for its timer to handle it 225 ms later. */
	private static void tap(float x, float y) throws InterruptedException {
		View overlay = GetMap.redlineOverlay;
		// Both events carry time 0, so the touch counts as lifted at once.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Cleared after the dispatch, so only an invalidation from the timer's handling ends the
		// wait.
		shadowOf(overlay).clearWasInvalidated();
		// whatever the tap does, the overlay shows it
		waitFor(shadowOf(overlay)::wasInvalidated);
	}

	private static void touch(int action, float x, float y) {
		GetMap.redlineOverlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		// Runs the main-looper tasks this event posted before the next event is sent.
		shadowOf(Looper.getMainLooper()).idle();
	}
}


