/*
 * Opens the sample project's map through the app's own screens and drives it with touch events,
 * drawer items and buttons. Each test then checks the drawn bitmap's pixels or the view position
 * held in app.GTVView. drag and touch send MotionEvents to GetMap.mapdiv and idle the main looper
 * after each event, and mapImage is called after each action before the position is read.
 * Positions needed for later comparison are copied before acting, because app.GTVView.ViewPosition
 * is read again afterwards.
 */
package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * The map of the sample project, from the project list on, as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GetMapTest {

	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();

	@After
	public void closeMap() {
		SampleProject.closeMap();
	}

	@Test
	public void mapShowsEachFeatureInItsColourAtItsPlace() throws Exception {
		ActivityController<GetMap> map = openMap();
		Bitmap image = mapImage();
		assertTrue(hasColourNear(image, (LINE[1][0] + LINE[2][0]) / 2, LINE[1][1], RED));
		assertTrue(hasColourNear(image, SQUARE[0][0] + 30, SQUARE[0][1] + 30, GREEN));
		assertTrue(hasColourNear(image, CIRCLE[0] + RADIUS, CIRCLE[1], BLUE));
		assertTrue(hasColourNear(image, TEXT[0] + 60, TEXT[1] + 10, BLACK));
		// The point near X0 and Y1 holds no feature, so it shows the plain background, which must
		// be exactly white.
		assertEquals(Color.WHITE, pixel(image, X0 + 20, Y1 - 20));
	}

	@Test
	public void dragMovesTheMapAndDoubleTapZoomsIn() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		GTViewer_View_Position before = new GTViewer_View_Position(app.GTVView.ViewPosition);
		drag(100, 200, 160, 240);
		mapImage();
		GTViewer_View_Position after = app.GTVView.ViewPosition;
		// A drag of +60 pixels in x and +40 in y moves the centre the opposite way in map units,
		// scaled by 1/scale: at a scale of 2 the centre moves 30 units in -X and 20 units in +Y.
		// Screen y grows downward, so a downward drag raises Y.
		assertEquals(before.ViewCenter.X - 60 / before.ViewScale, after.ViewCenter.X, 1);
		assertEquals(before.ViewCenter.Y + 40 / before.ViewScale, after.ViewCenter.Y, 1);
		assertEquals(before.ViewScale, after.ViewScale, 1e-9);

		double scale = after.ViewScale;
		tapMap(160, 235, 2);
		mapImage();
		// One double tap multiplies the scale by exactly 2.75, within 1e-9.
		assertEquals(scale * 2.75, app.GTVView.ViewPosition.ViewScale, 1e-9);
	}

	@Test
	public void fitShowsAllTheData() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		tapMap(100, 100, 2);
		mapImage();
		// After zooming in, the view no longer contains the data range, so pressing fit has
		// something to undo.
		assertFalse(app.GTVView.ViewRange.ContainsRange(app.GTVData.DataRange));
		map.get().findViewById(R.id.fitButton).performClick();
		Bitmap image = mapImage();
		assertTrue(app.GTVView.ViewRange.ContainsRange(app.GTVData.DataRange));
		assertTrue(hasColourNear(image, SQUARE[0][0] + 30, SQUARE[0][1] + 30, GREEN));
		// A point 10 units short of the line's last vertex must show, which puts the line's far
		// end inside the fitted view.
		assertTrue(hasColourNear(image, LINE[2][0] - 10, LINE[2][1], RED));
	}

	@Test
	public void displayManagerTurnsACategoryOffAndAppliesAPreset() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		drawer(map.get(), R.string.menu_display_man);
		GTViewer_DisplayManager manager = leaveMapFor(map, GTViewer_DisplayManager.class);
		TabLayout tabs = manager.findViewById(R.id.tabs);
		// The Parcels row is on the first tab; clicking it turns that category off.
		tabs.getTabAt(0).select();
		clickRow(manager, "Parcels");
		Bitmap image = backToMap(map);
		assertFalse(hasColourNear(image, SQUARE[0][0] + 30, SQUARE[0][1] + 30, GREEN));
		assertTrue(hasColourNear(image, (LINE[1][0] + LINE[2][0]) / 2, LINE[1][1], RED));

		map.get().findViewById(R.id.presetsButton).performClick();
		manager = leaveMapFor(map, GTViewer_DisplayManager.class);
		// The default preset brings the parcels back; "Roads only" then hides the blue circle
		// while the red road stays.
		clickRow(manager, manager.getString(R.string.default_preset));
		image = backToMap(map);
		assertTrue(hasColourNear(image, SQUARE[0][0] + 30, SQUARE[0][1] + 30, GREEN));

		map.get().findViewById(R.id.presetsButton).performClick();
		manager = leaveMapFor(map, GTViewer_DisplayManager.class);
		clickRow(manager, "Roads only");
		image = backToMap(map);
		assertFalse(hasColourNear(image, CIRCLE[0] + RADIUS, CIRCLE[1], BLUE));
		assertTrue(hasColourNear(image, (LINE[1][0] + LINE[2][0]) / 2, LINE[1][1], RED));
	}

	@Test
	public void backAndForwardGoThroughTheViewHistoryInOrder() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		GTViewer_View_Position first = new GTViewer_View_Position(app.GTVView.ViewPosition);
		drag(100, 200, 160, 240);
		mapImage();
		GTViewer_View_Position second = new GTViewer_View_Position(app.GTVView.ViewPosition);
		tapMap(160, 235, 2);
		mapImage();
		GTViewer_View_Position third = new GTViewer_View_Position(app.GTVView.ViewPosition);

		// Each press of the back button steps one view back, from the third view to the second and
		// then to the first.
		map.get().findViewById(R.id.lastMapButton).performClick();
		mapImage();
		assertTrue(second.Compare(app.GTVView.ViewPosition));
		map.get().findViewById(R.id.lastMapButton).performClick();
		mapImage();
		assertTrue(first.Compare(app.GTVView.ViewPosition));

		// A long press opens the view history screen, whose forward button retraces the second
		// view and then the third.
		map.get().findViewById(R.id.lastMapButton).performLongClick();
		GetViewHistory history = Robolectric.buildActivity(GetViewHistory.class, nextStarted(GetViewHistory.class)).setup().get();
		history.findViewById(R.id.view_history_forward).performClick();
		mapImage();
		assertTrue(second.Compare(app.GTVView.ViewPosition));
		history.findViewById(R.id.view_history_forward).performClick();
		mapImage();
		assertTrue(third.Compare(app.GTVView.ViewPosition));
	}

	@Test
	public void backGoesToThePreviousViewOnceTheHistoryIsFull() throws Exception {
		// the history keeps 20 views; the 21st and later drop the oldest
		ActivityController<GetMap> map = openMap();
		mapImage();
		GTViewer_View_Position previous = null;
		// previous ends as the view before the last of the 21 drags, so back must land on it even
		// after the oldest views have been dropped.
		for (int i = 0; i < 21; i++) {
			previous = new GTViewer_View_Position(app.GTVView.ViewPosition);
			drag(100, 200, 110, 210);
			mapImage();
		}
		map.get().findViewById(R.id.lastMapButton).performClick();
		mapImage();
		assertTrue(previous.Compare(app.GTVView.ViewPosition));
	}

	@Test
	public void invertingTheBackgroundTurnsWhiteToBlack() throws Exception {
		ActivityController<GetMap> map = openMap();
		assertEquals(Color.WHITE, pixel(mapImage(), X0 + 20, Y1 - 20));
		drawer(map.get(), R.string.menu_invert_bg);
		assertEquals(Color.BLACK, pixel(mapImage(), X0 + 20, Y1 - 20));
	}

	@Test
	public void emphasisDrawsTheProjectFeaturesInTheEmphasisColour() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		drawer(map.get(), R.string.menu_emphasize);
		Bitmap image = mapImage();
		assertFalse(hasColourNear(image, SQUARE[0][0] + 30, SQUARE[0][1] + 30, GREEN));
		// The parcel's interior is neither green nor background white, so it was drawn in some
		// other colour; Refresh brings the green back.
		assertNotEquals(Color.WHITE, pixel(image, SQUARE[0][0] + 30, SQUARE[0][1] + 30));
		drawer(map.get(), R.string.menu_refresh);
		assertTrue(hasColourNear(mapImage(), SQUARE[0][0] + 30, SQUARE[0][1] + 30, GREEN));
	}

	@Test
	public void mapLabelSwitchesBetweenZoomAndElementCount() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		Button label = map.get().findViewById(R.id.btn_mapinfo);
		assertTrue(label.getText().toString().startsWith(app.getString(R.string.zoom) + " "));
		label.performClick();
		// One click switches the label from the zoom to the element count, which is 4 for the
		// sample's features.
		assertEquals(app.getString(R.string.elements) + " 4", label.getText().toString());
	}

	@Test
	public void mapInformationNamesTheProjectAndViewAndWhetherARasterIsAvailable() throws Exception {
		// the sample's share project of redlines is no raster source; a Bing key is
		for (String source : new String[] { "", "GTWebRasterServer=bing\nGTWebRasterPassword=key\n" }) {
			// Each pass closes the map before setting moreProperties and opening the map again, so
			// each pass reads its own properties.
			closeMap();
			moreProperties = source;
			ActivityController<GetMap> map = openMap();
			mapImage();
			map.get().findViewById(R.id.infoButton).performClick();
			leaveMapFor(map, WebViewController.class);
			// The information page's HTML is read from the attrInfo default shared preference
			// after the map leaves for WebViewController.
			String html = PreferenceManager.getDefaultSharedPreferences(app).getString("attrInfo", "");
			assertTrue(html, html.contains(DISPLAY_NAME));
			assertTrue(html, html.contains("Spherical"));
			// The match runs up to the next '<', so the yes or no text must be the whole content
			// of the table cell.
			assertTrue(html, html.contains("<b>" + app.getString(R.string.raster_avail) + "</b></td><td>" + app.getString(source.isEmpty() ? R.string.no : R.string.yes) + "<"));
		}
	}

	@Test
	public void aColourTableWithSpacesAtLineEndsStillGivesItsColours() throws Exception {
		install(app);
		// Each line of the colour table ends with a space; the red road must still get its colour.
		Files.write(new File(app.getFilesDir(), NAME + "/colors.ctb").toPath(), "0|255|255|255 \n1|255|0|0 \n2|0|160|0 \n3|0|0|255 \n4|0|0|0 \n".getBytes());
		showMapFrom(home());
		assertTrue(hasColourNear(mapImage(), (LINE[1][0] + LINE[2][0]) / 2, LINE[1][1], RED));
	}

	@Test
	public void aFilterIdBeyondTheMasksDoesNotStopTheMapBeingDrawn() throws Exception {
		install(app);
		// Appends a roads filter with id 2499; the road must still draw in red.
		Files.write(new File(app.getFilesDir(), NAME + "/roads.flt").toPath(), "2499|3|0|0|0|Spare|Spare|0|0|0|0|Spare\n".getBytes(), StandardOpenOption.APPEND);
		showMapFrom(home());
		assertTrue(hasColourNear(mapImage(), (LINE[1][0] + LINE[2][0]) / 2, LINE[1][1], RED));
	}

	@Test
	public void theLastViewComesBackOnTheNextStart() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		drag(100, 200, 160, 240);
		mapImage();
		GTViewer_View_Position saved = new GTViewer_View_Position(app.GTVView.ViewPosition);
		closeMap();

		openMap();
		mapImage();
		// A closeMap followed by openMap acts as a new start; the centre must be within 0.5 and
		// the scale within 1e-6 of the view before closing.
		assertEquals(saved.ViewCenter.X, app.GTVView.ViewPosition.ViewCenter.X, 0.5);
		assertEquals(saved.ViewCenter.Y, app.GTVView.ViewPosition.ViewCenter.Y, 0.5);
		assertEquals(saved.ViewScale, app.GTVView.ViewPosition.ViewScale, 1e-6);
	}

	/**
	 * Sends a press, a move to the midpoint, a move to the end point, a pause, and then a release.
	 */
	static void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		Thread.sleep(200); // a touch lifted sooner is a tap
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	private static void touch(int action, float x, float y) {
		// The event and down times are both 0; idling after each event runs whatever the touch
		// posted to the main looper.
		GetMap.mapdiv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
