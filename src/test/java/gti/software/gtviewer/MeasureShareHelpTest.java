/*
 * Tests for the measure, email, save-image and help entries of the sample project map's drawer.
 * Measuring presses the measure tool at screen points and waits until
 * MeasureToolDrawableImageView.measurePoints grows. It then checks the distance labels against
 * feet computed here from the same screen points through the view and the coordinate system. The
 * share tests decode the PNG that was attached or saved and compare it with the shown map pixel by
 * pixel. The help tests check the PDF view intent and pick the file by locale.
 */
package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Measuring on the map, sharing its image and the help, from the drawer of the sample project's map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureShareHelpTest {

	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();

	@After
	public void closeMap() {
		SampleProject.closeMap();
	}

	@Test
	public void measuringSumsTheSegmentsBetweenTheTappedPoints() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		drawer(map.get(), R.string.menu_measure);
		// These two points are 200 px apart vertically, and the third adds a 50 px horizontal
		// segment.
		measureAt(250, 120);
		measureAt(250, 320);
		// 200 px apart on a meridian: ground metres are Mercator metres times cos(latitude), in feet
		double first = feetBetween(250, 120, 250, 320);
		// With only two points, the total and the last segment are the same single segment.
		assertLabels(map.get(), first, first);
		measureAt(300, 320);
		double second = feetBetween(250, 320, 300, 320);
		assertLabels(map.get(), first + second, second);

		map.get().findViewById(R.id.btnUndoLastMeasure).performClick();
		assertLabels(map.get(), first, first);
		// A second undo is expected to leave the two-point total and last segment unchanged.
		map.get().findViewById(R.id.btnUndoLastMeasure).performClick();
		assertLabels(map.get(), first, first);
		map.get().findViewById(R.id.btnMeasureClear).performClick();
		// Clearing empties the shared point list and resets the distance label to "0".
		assertEquals(0, MeasureToolDrawableImageView.measurePoints.size());
		assertEquals("0", ((TextView) map.get().findViewById(R.id.lblDistance)).getText().toString());
	}

	@Test
	public void longDistancesShowInKilometresOrMilesByTheProjectsUnit() throws Exception {
		// This range, 5000 units on each side, makes 200 px span enough ground to switch the
		// labels to a large unit.
		String wide = "Range=1111000|6444000|1116000|6449000\n";
		// The first run adds no unit line and expects miles; the second adds MajorUnit=M and
		// expects kilometres.
		for (String unit : new String[] { "", "MajorUnit=M\n" }) {
			install(app);
			Files.write(new File(app.getFilesDir(), NAME + "/" + NAME + ".gtm").toPath(),
				GTM.replace("Range=" + X0 + "|" + Y0 + "|" + X1 + "|" + Y1 + "\n", wide + unit).getBytes(StandardCharsets.ISO_8859_1));
			ActivityController<GetMap> map = showMapFrom(home());
			mapImage();
			drawer(map.get(), R.string.menu_measure);
			measureAt(250, 120);
			measureAt(250, 320);
			// Drawing the tool into a throwaway 10×10 bitmap refreshes its labels before they are
			// read, as in assertLabels.
			GetMap.measureToolDiv.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
			double feet = feetBetween(250, 120, 250, 320);
			boolean metric = unit.length() > 0;
			// The conversions are 3280.84 feet per kilometre and 5280 feet per mile.
			assertEquals(metric ? feet / 3280.84 : feet / 5280, label(map.get(), R.id.lblDistance), 0.01);
			assertEquals(app.getString(metric ? R.string.kilometers : R.string.miles), ((TextView) map.get().findViewById(R.id.lblUnits)).getText().toString());
			// The map is closed inside the loop so the second unit starts from a fresh install.
			closeMap();
		}
	}

	@Test
	public void emailingTheMapAttachesItsPicture() throws Exception {
		ActivityController<GetMap> map = openMap();
		Bitmap shown = mapImage();
		drawer(map.get(), R.string.menu_email_map);
		// The mail intent is wrapped in a chooser started for result, so the send intent is taken
		// from its EXTRA_INTENT.
		Intent chooser = shadowOf(map.get()).getNextStartedActivityForResult().intent;
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertSameImage(shown, mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void savingTheMapPutsItsPictureInTheGallery() throws Exception {
		ActivityController<GetMap> map = openMap();
		Bitmap shown = mapImage();
		// Starting the resolver's id counter at 0 makes the save's insert take id 1. That is the
		// URI whose output stream is registered below to capture the written bytes.
		shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(0);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(
			ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
		drawer(map.get(), R.string.menu_save_image);
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues()
			.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".png"));
		assertSamePicture(shown, BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()));
	}

	@Test
	public void helpOpensTheHelpDocumentInAPdfViewer() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		drawer(map.get(), R.string.menu_help);
		Intent view = nextStarted(null);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getData().getPath().endsWith("/GTViewer_Android_Help.pdf"));
	}

	@Test
	@Config(qualifiers = "de")
	public void helpInGermanOpensTheGermanDocument() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		drawer(map.get(), R.string.menu_help);
		assertTrue(nextStarted(null).getData().getPath().endsWith("/GTViewer_Android_Help_de.pdf"));
	}

	/** A press held until the measure tool takes it as a point, 225 ms later from its timer. */
	private static void measureAt(float x, float y) throws InterruptedException {
		// The count is taken before the press so the wait ends only when a new point is added.
		// Only ACTION_DOWN is sent, because the tool adds the point from its own timer.
		int points = MeasureToolDrawableImageView.measurePoints.size();
		GetMap.measureToolDiv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		waitFor(() -> MeasureToolDrawableImageView.measurePoints.size() > points);
	}

	/**
	 * Both screen points are mapped to project coordinates, and the latitude of the first comes
	 * from the coordinate system. The Mercator distance is scaled by cos(latitude) and then by
	 * 3.28084 feet per metre. For example, 100 Mercator metres at latitude 50° give about 64.3 m,
	 * or about 210.9 ft.
	 */
	private double feetBetween(float x1, float y1, float x2, float y2) {
		GTViewer_View view = app.GTVView;
		DoublePoint a = view.FromScreenCoordinate(new LongPoint((long) x1, (long) y1));
		DoublePoint b = view.FromScreenCoordinate(new LongPoint((long) x2, (long) y2));
		double latitude = app.GTVData.CoordSys.FromSystem(a.X, a.Y).Y;
		return Math.hypot(a.X - b.X, a.Y - b.Y) * Math.cos(Math.toRadians(latitude)) * 3.28084;
	}

	/** The total and the last segment as the measure popup shows them once the tool is drawn. */
	private static void assertLabels(GetMap map, double total, double last) {
		GetMap.measureToolDiv.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		// A tolerance of 0.5 % of each value allows for the rounding of the shown labels.
		assertEquals(total, label(map, R.id.lblDistance), total * 0.005);
		assertEquals(last, label(map, R.id.lblLastSegDistance), last * 0.005);
		assertEquals("feet", ((TextView) map.findViewById(R.id.lblUnits)).getText().toString());
	}

	private static double label(GetMap map, int id) {
		// Thousands separators are stripped first, so "1,234.5" parses as 1234.5.
		return Double.parseDouble(((TextView) map.findViewById(id)).getText().toString().replace(",", ""));
	}

	private void assertSameImage(Bitmap expected, Uri uri) throws Exception {
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			assertSamePicture(expected, BitmapFactory.decodeStream(in));
		}
	}

	/** The same picture, but for the rounding of blended edges that a PNG round trip brings. */
	private static void assertSamePicture(Bitmap expected, Bitmap actual) {
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		for (int x = 0; x < expected.getWidth(); x++) {
			for (int y = 0; y < expected.getHeight(); y++) {
				int e = expected.getPixel(x, y), a = actual.getPixel(x, y);
				assertTrue(Math.abs(Color.red(e) - Color.red(a)) + Math.abs(Color.green(e) - Color.green(a)) + Math.abs(Color.blue(e) - Color.blue(a)) < 24);
			}
		}
	}
}
