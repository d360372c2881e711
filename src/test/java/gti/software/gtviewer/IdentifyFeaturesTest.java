package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A long press on the map of the sample project identifies what lies there: its attribute information, custom rows and
 * "Where am I" rows, its detail link and driving directions to the point.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdentifyFeaturesTest {

	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();

	@After
	public void closeMap() {
		SampleProject.closeMap();
	}

	@Test
	public void longPressOnTheLineShowsItsAttributes() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		press((LINE[1][0] + LINE[2][0]) / 2, LINE[1][1]);
		String html = page(leaveMapFor(map, WebViewController.class));
		assertTrue(html, html.contains("<h1>Road</h1>"));
		assertTrue(html, html.contains("<b>Name</b></td><td>Main St</td>"));
		assertTrue(html, html.contains("<b>Lanes</b></td><td>2</td>"));
	}

	@Test
	public void longPressOnEmptyMapShowsWhereAmIAndNoFeature() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		press(X0 + 100, Y1 - 100);
		String html = page(leaveMapFor(map, WebViewController.class));
		assertTrue(html, html.contains("<h1>" + app.getString(R.string.wai) + "</h1>"));
		assertTrue(html, html.contains("<h2>" + app.getString(R.string.wai_location) + "</h2>"));
		assertTrue(html, html.contains("<b>" + app.getString(R.string.lat) + "</b>"));
		assertFalse(html, html.contains("<h1>Road</h1>") || html.contains("<h1>Parcel</h1>"));
	}

	@Test
	public void longPressWhereTwoFeaturesMeetOffersBoth() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		press(LINE[0][0] + 30, LINE[0][1] + 20); // on the line, inside the square
		AlertDialog list = null;
		for (int i = 0; i < 1000 && (list == null || list.getListView() == null); i++) {
			idle();
			Thread.sleep(10);
			list = (AlertDialog) ShadowDialog.getLatestDialog();
		}
		ListAdapter items = list.getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals("Road", items.getItem(0));
		assertEquals("Parcel", items.getItem(1));
		list.getListView().performItemClick(null, 1, 1);
		String html = page(leaveMapFor(map, WebViewController.class));
		assertTrue(html, html.contains("<b>Owner</b></td><td>J. Smith</td>"));
	}

	@Test
	public void customRowsShowTheExpressionValueOrTheErrorTextAndWhereAmIRowsFollow() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		press(SQUARE[0][0] + 20, SQUARE[0][1] + 20);
		String html = page(leaveMapFor(map, WebViewController.class));
		assertTrue(html, html.contains("<h2>Custom</h2></td></tr></tbody><tbody style=\"color: black; background-color: rgb(250, 250, 250)\">"
			+ "<tr><td  width=\"25%\" ><b>Owner</b></td><td>J. Smith</td></tr>"
			+ "<tr><td  width=\"25%\" ><b>Owner in capitals</b></td><td>J. SMITH</td></tr>"
			+ "<tr><td  width=\"25%\" ><b>Owner plus one</b></td><td>***Invalid Exp***</td></tr>"));
		assertTrue(html, html.contains("<b>Parcel of</b></td><td>J. Smith</td>"));
	}

	@Test
	public void longPressInTheHoleOfAParcelFindsNoParcelAndInItsRingOrOnTheHoleEdgeOfAnUnfilledOneFindsIt() throws Exception {
		install(app);
		GTV_ShapeWithHoles32_Element filled = parcelWithHole(X0 + 50, Y0 + 600), unfilled = parcelWithHole(X0 + 750, Y0 + 750);
		filled.ElementProperties |= 0x8000; // the fill bit
		File dir = new File(app.getFilesDir(), NAME);
		long[] offsets = writeGraphics(new File(dir, "parcels.gtg"), filled, unfilled);
		writeIndex(new File(dir, "parcels.gtn"), new long[][] {
			{ X0 + 50, Y0 + 600, X0 + 250, Y0 + 800, offsets[0] }, { X0 + 750, Y0 + 750, X0 + 950, Y0 + 950, offsets[1] } });
		ActivityController<GetMap> map = showMapFrom(home());
		mapImage();
		String html = pageAt(map, X0 + 150, Y0 + 700); // in the hole of the filled parcel
		assertFalse(html, html.contains("<h1>Parcel</h1>") || html.contains("Parcel of"));
		backToMap(map);
		html = pageAt(map, X0 + 80, Y0 + 700); // in its ring
		assertTrue(html, html.contains("<h1>Parcel</h1>"));
		backToMap(map);
		html = pageAt(map, X0 + 810, Y0 + 850); // on the left edge of the hole of the unfilled parcel
		assertTrue(html, html.contains("<h1>Parcel</h1>"));
	}

	@Test
	public void detailLinkShowsTheDetailViewAndReturnComesBack() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		GTViewer_View_Position before = new GTViewer_View_Position(app.GTVView.ViewPosition);
		press(SQUARE[0][0] + 20, SQUARE[0][1] + 20);
		WebViewController info = leaveMapFor(map, WebViewController.class);
		mapImage(); // the parcel highlighted
		String html = page(info);
		assertTrue(html, html.contains("<b>Detail</b></td><td><a href=\"" + DETAIL + "\">Hydrant</a>"));
		WebView page = info.findViewById(R.id.wv);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, DETAIL));
		assertTrue(info.isFinishing());

		// a small project's detail view is drawn before the map is back in front, as on a device
		Bitmap image = mapImage();
		assertEquals(4, app.GTVView.ViewPosition.GetViewZoomLevel(), 1e-9);
		assertTrue(hasColourNear(image, CIRCLE[0] + RADIUS, CIRCLE[1], BLUE));
		map.restart().start().resume();
		map.get().findViewById(R.id.return_button).performClick();
		mapImage();
		assertTrue(before.Compare(app.GTVView.ViewPosition));
		assertEquals(null, map.get().findViewById(R.id.return_button));
	}

	@Test
	public void drivingDirectionsGoToTheTappedPoint() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		press((LINE[1][0] + LINE[2][0]) / 2, LINE[1][1]);
		WebViewController info = leaveMapFor(map, WebViewController.class);
		info.findViewById(R.id.drivingDirsButton).performClick();
		Intent directions = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertEquals("com.google.android.apps.maps", directions.getPackage());
		Uri uri = directions.getData();
		assertEquals("google.navigation", uri.getScheme());
		String[] latLon = uri.getSchemeSpecificPart().substring(2).split(",");
		// spherical Mercator, within a pixel of the point pressed
		double r = 6378137, x = (LINE[1][0] + LINE[2][0]) / 2.0, y = LINE[1][1];
		assertEquals(Math.toDegrees(2 * Math.atan(Math.exp(y / r)) - Math.PI / 2), Double.parseDouble(latLon[0]), 4e-5);
		assertEquals(Math.toDegrees(x / r), Double.parseDouble(latLon[1]), 4e-5);
	}

	@Test
	public void aFeatureIsFoundWithinTenPixelsOfItAtAnyZoom() throws Exception {
		GTViewer_View view = load("1|1|0|0|0|Road|Road|0|0|0|0|Road\n");
		for (double zoom : new double[] { 1, 2 }) {
			view.SetViewPositionWithZoom(LINE[2][0], LINE[2][1], view.ViewPosition.GetViewZoomLevel() / zoom);
			view.GetBitmap(app, app);
			double pixel = view.ViewPosition.GetViewZoomLevel();
			assertEquals(List.of("Road"), featuresAt(view, LINE[2][0] - 100, LINE[2][1] + 9 * pixel, true));
			assertEquals(List.of(), featuresAt(view, LINE[2][0] - 100, LINE[2][1] + 12 * pixel, true));
		}
	}

	@Test
	public void unlinkedElementsAndFlaggedFiltersAreNotFound() throws Exception {
		GTViewer_View view = load("1|1|0|0|0|Road|Road|0|0|0|0|Road\n2|2|0|0|0|Label|Label|0|0|0|0|Label\n");
		assertEquals(List.of(), featuresAt(view, TEXT[0] + 20, TEXT[1] + 5, true));
		assertEquals(List.of("Label"), featuresAt(view, TEXT[0] + 20, TEXT[1] + 5, false));

		view = load("1|1|0|0|0|Road|Road|0|0|0|1|Road\n");
		assertEquals(List.of(), featuresAt(view, LINE[2][0] - 100, LINE[2][1], true));
	}

	/** The sample project with this roads filter file, loaded as the project list loads it, and drawn once in a view of the whole screen. */
	private GTViewer_View load(String roadsFilter) throws Exception {
		install(app);
		Files.write(new File(app.getFilesDir(), NAME + "/roads.flt").toPath(), roadsFilter.getBytes(StandardCharsets.ISO_8859_1));
		app.GTVData = new GTViewer_GTM(app);
		assertTrue(app.GTVData.Load(NAME + ".gtm", app, NAME, app.log));
		app.GTVView = new GTViewer_View(app.GTVData, 320, 470, app);
		app.GTVView.SetViewRange(app.GTVData.DataRange);
		app.GTVView.DisplaySettings.SetUsingGtm(app.GTVData);
		app.GTVView.GetBitmap(app, app);
		return app.GTVView;
	}

	/** A parcel of the sample project's owner: a square of 200 m from (x, y) up and right, with a square hole of 80 m in its middle. */
	private static GTV_ShapeWithHoles32_Element parcelWithHole(long x, long y) {
		long[][] rings = { { x, y }, { x + 200, y }, { x + 200, y + 200 }, { x, y + 200 }, { x, y },
			{ x + 60, y + 60 }, { x + 140, y + 60 }, { x + 140, y + 140 }, { x + 60, y + 140 }, { x + 60, y + 60 } };
		GTV_ShapeWithHoles32_Element parcel = new GTV_ShapeWithHoles32_Element();
		parcel.InitializePointListWithPointList(points(rings), rings.length);
		parcel.InitializePartListWithPartList(new long[] { 5, 5 }, 2);
		style(parcel, 1, 1, 1);
		parcel.SetKeys(201, 1);
		return parcel;
	}

	/** The names of the features found at a point, with the tolerance that a long press uses. */
	private List<String> featuresAt(GTViewer_View view, double x, double y, boolean linkedOnly) throws GTI_Exception {
		List<String> names = new ArrayList<>();
		for (GTViewer_Feature feature : view.GetFeaturesAtPoint(new DoublePoint(x, y), "", true, linkedOnly, 10.0, 10, app)) {
			names.add(feature.Description);
		}
		return names;
	}

	/** The HTML that the app handed to the page's WebView. */
	private static String page(WebViewController controller) {
		WebView view = controller.findViewById(R.id.wv);
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/** The page that a long press at a point of the project opens, pressed once the map takes touches again. */
	private String pageAt(ActivityController<GetMap> map, long x, long y) throws InterruptedException {
		waitFor(() -> !GetMap.mapdiv.updating);
		press(x, y);
		return page(leaveMapFor(map, WebViewController.class));
	}

	/** A quick tap at a point of the project: the map takes it as a long press once its timer runs. */
	private void press(long x, long y) {
		tapMap((float) app.GTVView.ToScreenX(x), (float) app.GTVView.ToScreenY(y), 1);
	}
}
