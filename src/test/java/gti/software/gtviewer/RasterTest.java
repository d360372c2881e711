/*
 * Tests georeferenced rasters on the sample project's map against a local HTTP data server, which
 * is started for each test on a temporary folder holding a users file, a 2×2 PNG and its bounds.
 * Each test opens the map through openMapWithRaster or openMap, where moreProperties carries the
 * raster server settings. It then starts a download from the raster button or the drawer and
 * checks three things: the manager's item list, the list file saved on disk and pixels of the
 * rendered mapImage. Setup writes every file before the server starts, and teardown closes the map
 * before stopping the server.
 */
package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import dataserver.DataServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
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

/** Rasters on the map of the sample project: downloaded from the stand-in raster server (stubs/dataserver), shown, hidden and managed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RasterTest {

	/**
	 * Opaque ARGB colours, with alpha 0xFF in the top byte, so they compare exactly with Bitmap
	 * pixels; the raster's top row is YELLOW and its bottom row CYAN.
	 */
	static final int YELLOW = 0xFFFFFF00, CYAN = 0xFF00FFFF;

	/**
	 * A fresh folder for each test, deleted by JUnit afterwards; it is the data server's root.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The application Robolectric created for this test; its GTVData and GTVView hold the open
	 * project's state that the assertions read.
	 */
	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();
	/**
	 * Started in startServer and stopped in stop, so each test has its own server.
	 */
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Reset here because it is static and outlives each activity; the parsing test clicks the
		// raster button before it expects raster colours.
		GetMap.drawRaster = false;
		File data = folder.getRoot();
		// One account in pipe-separated form: user ann, password secret, group crew;
		// openMapWithRaster passes either this password or a wrong one.
		Files.write(new File(data, "users").toPath(), "ann|secret|crew\n".getBytes(StandardCharsets.UTF_8));
		// the georeferenced image: wider than the view, yellow north of the project's middle and cyan south of it
		new File(data, "rasters").mkdirs();
		// 2×2 pixels filled row by row, so row 0 is yellow and row 1 cyan; PNG is lossless, so the
		// quality of 100 has no effect.
		try (FileOutputStream png = new FileOutputStream(new File(data, "rasters/demo.png"))) {
			Bitmap.createBitmap(new int[] { YELLOW, YELLOW, CYAN, CYAN }, 2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		// The bounds as XLow|YLow|XHigh|YHigh, 1000 units beyond each side of the project, e.g. X0
		// - 1000 is summed before it is joined to the text; the stored raster still takes the
		// view's box, as the first test checks.
		Files.write(new File(data, "rasters/demo.txt").toPath(), (X0 - 1000 + "|" + (Y0 - 1000) + "|" + (X1 + 1000) + "|" + (Y1 + 1000)).getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the OS choose a free port, which is read back later through
		// server.getAddress().getPort().
		server = DataServer.start(data, 0);
	}

	@After
	public void stop() {
		closeMap();
		server.stop(0);
	}

	@Test
	public void aDownloadedRasterIsStoredWithItsGeoreferenceAndDrawnUnderTheFeaturesWhenOn() throws Exception {
		ActivityController<GetMap> map = openMapWithRaster("secret");
		// Waits for the first render, so the view range taken next is the one the download uses.
		mapImage();
		DoubleRange view = app.GTVView.ComputeViewRange(app.GTVView.ViewPosition);
		// A long click starts the raster buttons screen; nextStarted yields the intent GetMap
		// started, and the test builds the activity from it.
		map.get().findViewById(R.id.rasterButton).performLongClick();
		RasterButtonsView buttons = Robolectric.buildActivity(RasterButtonsView.class, nextStarted(RasterButtonsView.class)).setup().get();
		buttons.findViewById(R.id.download_raster_button).performClick();
		Bitmap image = mapImage();

		// A second manager loads the same file, so the check covers what was written to disk, not
		// the in-memory list.
		GTViewer_Raster_Manager saved = new GTViewer_Raster_Manager(app.GTVData.RasterMgr.filename, app);
		saved.Load();
		assertEquals(1, saved.itemList.size());
		GTViewer_Raster_Item raster = saved.itemList.get(0);
		assertTrue(new File(raster.filename).isFile());
		// The stored box equals the view at download time, not the bounds file on the server.
		assertEquals(view.XLow, raster.Range.XLow, 1e-6);
		assertEquals(view.YLow, raster.Range.YLow, 1e-6);
		assertEquals(view.XHigh, raster.Range.XHigh, 1e-6);
		assertEquals(view.YHigh, raster.Range.YHigh, 1e-6);
		// Yellow near the project's top-left and cyan near its bottom-left show the image is not
		// flipped; red between LINE's second and third points shows features drawn over it.
		assertTrue(hasColourNear(image, X0 + 20, Y1 - 20, YELLOW));
		assertTrue(hasColourNear(image, X0 + 20, Y0 + 20, CYAN));
		assertTrue(hasColourNear(image, (LINE[1][0] + LINE[2][0]) / 2, LINE[1][1], RED));

		// A plain click turns drawing off; the same spots then read pure white.
		map.get().findViewById(R.id.rasterButton).performClick();
		image = mapImage();
		assertEquals(Color.WHITE, pixel(image, X0 + 20, Y1 - 20));
		assertEquals(Color.WHITE, pixel(image, X0 + 20, Y0 + 20));
	}

	@Test
	public void theRasterIsTheViewsBoxAndStaysOnItWhenTheMapMoves() throws Exception {
		ActivityController<GetMap> map = openMapWithRaster("secret");
		mapImage();
		drawer(map.get(), R.string.menu_dload_raster);
		Bitmap image = mapImage();
		// The project's middle in Y; yellow is expected 30 units north of it and cyan 30 south.
		long middle = (Y0 + Y1) / 2;
		assertTrue(hasColourNear(image, X0, middle + 30, YELLOW));
		assertTrue(hasColourNear(image, X0, middle - 30, CYAN));
		// The drag pans the map; the raster keeps its project coordinates, so the same checks pass
		// afterwards.
		GetMapTest.drag(100, 200, 160, 240);
		image = mapImage();
		assertTrue(hasColourNear(image, X0, middle + 30, YELLOW));
		assertTrue(hasColourNear(image, X0, middle - 30, CYAN));
		// the strips that the drag uncovers lie outside the raster's box
		assertEquals(Color.WHITE, image.getPixel(30, 300));
		assertEquals(Color.WHITE, image.getPixel(200, 20));
		assertTrue(hasColourNear(image, (LINE[1][0] + LINE[2][0]) / 2, LINE[1][1], RED));
	}

	@Test
	public void theBingMapIsCentredOnTheViewAtTheHighestZoomThatHoldsIt() {
		GTI_MercatorProjection mercator = new GTI_MercatorProjection();
		// the view's north-west and south-east corners, as the map hands them on; 0.02° of longitude is 233 px at zoom 14
		DoublePoint[] view = { new DoublePoint(9.99, 50.01), new DoublePoint(10.01, 49.99) };
		// At zoom 14 the box is 233 px wide and about 233 / cos 50° ≈ 362 px tall in Mercator. The
		// 160×235 screen holds neither, so zoom 13 (about 116×181) is the answer; 240×400 holds
		// zoom 14.
		assertEquals(13, mercator.CalculateBoundsZoomLevel(view, new int[] { 160, 235 }));
		assertEquals(14, mercator.CalculateBoundsZoomLevel(view, new int[] { 240, 400 }));
		// The centre is the midpoint of the two corners in degrees.
		DoublePoint centre = mercator.CalcCenterFromBounds(view);
		assertEquals(10, centre.X, 1e-9);
		assertEquals(50, centre.Y, 1e-9);
		// a view across the antimeridian
		assertEquals(13, mercator.CalculateBoundsZoomLevel(new DoublePoint[] { new DoublePoint(179.99, 50.01), new DoublePoint(-179.99, 49.99) }, new int[] { 160, 235 }));
	}

	@Test
	public void aWrongRasterPasswordIsRefusedByTheServer() throws Exception {
		ActivityController<GetMap> map = openMapWithRaster("wrong");
		mapImage();
		drawer(map.get(), R.string.menu_dload_raster);
		DownloadProjectsTest.alert(app.getString(R.string.error_downloading_raster));
		// A refused download adds nothing to the list.
		assertTrue(app.GTVData.RasterMgr.itemList.isEmpty());
	}

	@Test
	public void theRasterManagerListsLocatesAndDeletesARasterAndClearsAll() throws Exception {
		ActivityController<GetMap> map = openMapWithRaster("secret");
		mapImage();
		drawer(map.get(), R.string.menu_dload_raster);
		mapImage();
		// Panning before the second download gives the two rasters different boxes, and the locate
		// check below depends on telling them apart.
		GetMapTest.drag(100, 200, 160, 240);
		mapImage();
		drawer(map.get(), R.string.menu_dload_raster);
		mapImage();
		List<GTViewer_Raster_Item> rasters = new ArrayList<>(app.GTVData.RasterMgr.itemList);
		assertEquals(2, rasters.size());

		map.get().findViewById(R.id.rasterButton).performLongClick();
		RasterButtonsView buttons = Robolectric.buildActivity(RasterButtonsView.class, nextStarted(RasterButtonsView.class)).setup().get();
		buttons.findViewById(R.id.manage_raster_button).performClick();
		RasterManager manager = leaveMapFor(map, RasterManager.class);
		GridView grid = manager.findViewById(R.id.PhoneImageGrid);
		assertEquals(2, grid.getCount());
		// Tapping a thumbnail selects that raster; locate then finishes the manager and centres
		// the view on the raster's box, checked to within 1 unit.
		grid.getChildAt(0).findViewById(R.id.thumbImage).performClick();
		manager.findViewById(R.id.rasterLocateBtn).performClick();
		assertTrue(manager.isFinishing());
		backToMap(map);
		assertEquals(rasters.get(0).Range.GetCenter().X, app.GTVView.ViewRange.GetCenter().X, 1);
		assertEquals(rasters.get(0).Range.GetCenter().Y, app.GTVView.ViewRange.GetCenter().Y, 1);

		drawer(map.get(), R.string.menu_man_raster);
		manager = leaveMapFor(map, RasterManager.class);
		grid = manager.findViewById(R.id.PhoneImageGrid);
		grid.getChildAt(0).findViewById(R.id.thumbImage).performClick();
		// Deleting the first raster removes its file and moves the second to the front of the
		// list.
		manager.findViewById(R.id.rasterDeleteBtn).performClick();
		assertEquals(1, grid.getCount());
		assertFalse(new File(rasters.get(0).filename).exists());
		assertEquals(rasters.get(1).filename, app.GTVData.RasterMgr.itemList.get(0).filename);

		manager.findViewById(R.id.rasterClearAllBtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(manager.isFinishing());
		GTViewer_Raster_Manager saved = new GTViewer_Raster_Manager(app.GTVData.RasterMgr.filename, app);
		saved.Load();
		assertTrue(saved.itemList.isEmpty());
		// The folder that held the rasters is removed as well, not only the files.
		assertFalse(new File(rasters.get(1).filename).getParentFile().exists());
	}

	@Test
	public void aStoredRasterLineThatDoesNotParseIsSkippedAndTheGoodRasterIsStillListedAndDrawn() throws Exception {
		String good = new File(folder.getRoot(), "rasters/demo.png").getPath();
		// The list file that the manager reads for the project NAME, under the app's files folder.
		File list = new File(app.getFilesDir(), NAME + "/raster_images_file.gtg");
		// the list as the manager saves it: a raster over the project, then a damaged entry with only three fields
		list.getParentFile().mkdirs();
		GTV_Unmapped_File out = new GTV_Unmapped_File(list.getPath());
		out.OpenFileForWrite(list.getPath());
		// Each entry is one string of pipe-separated fields: image path, four bounds and a sixth
		// value; the second entry stops after three fields.
		out.WriteStringWithIntSize(good + "|" + X0 + "|" + Y0 + "|" + X1 + "|" + Y1 + "|2.0");
		out.WriteStringWithIntSize(good + "|" + X0 + "|" + Y0);
		out.CloseFile();
		ActivityController<GetMap> map = openMap();
		mapImage();
		assertEquals(1, app.GTVData.RasterMgr.itemList.size());
		assertEquals(good, app.GTVData.RasterMgr.itemList.get(0).filename);

		// The raster button is clicked only once the map has stopped updating.
		waitFor(() -> !GetMap.mapdiv.updating);
		map.get().findViewById(R.id.rasterButton).performClick();
		Bitmap image = mapImage();
		assertTrue(hasColourNear(image, X0 + 20, Y1 - 20, YELLOW));
		assertTrue(hasColourNear(image, X0 + 20, Y0 + 20, CYAN));
		assertTrue(hasColourNear(image, (LINE[1][0] + LINE[2][0]) / 2, LINE[1][1], RED));
	}

	@Test
	public void aBingMapOfTheViewIsDownloadedAtHalfTheScreenSizeAndStoredWhereItLies() throws Exception {
		// Bing's fixed host is this machine in the test's JVM (src/test/resources/hosts), where the stand-in answers on port 80
		HttpServer bing = DataServer.start(folder.getRoot(), 80);
		try {
			// Server name bing, with a key as its password, makes the download take the web map
			// branch instead of the project raster server.
			moreProperties = "GTWebRasterServer=bing\nGTWebRasterPassword=key\n";
			ActivityController<GetMap> map = openMap();
			mapImage();
			map.get().findViewById(R.id.rasterButton).performLongClick();
			RasterButtonsView buttons = Robolectric.buildActivity(RasterButtonsView.class, nextStarted(RasterButtonsView.class)).setup().get();
			buttons.findViewById(R.id.download_raster_button).performClick();
			// idle lets the download's choice dialog show; the test then picks item 1 of its list.
			idle();
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
			Bitmap image = mapImage();
			Bitmap raster = BitmapFactory.decodeFile(app.GTVData.RasterMgr.itemList.get(0).filename);
			DisplayMetrics screen = app.getResources().getDisplayMetrics();
			// Half the screen in density-independent pixels: pixels divided by density, truncated,
			// then halved, e.g. 320 dp wide gives 160.
			assertEquals((int) (screen.widthPixels / screen.density) / 2, raster.getWidth());
			assertEquals((int) (screen.heightPixels / screen.density) / 2, raster.getHeight());
			// its range: the image at zoom 14 (the highest that holds the view), centred on the view, not the view's range
			DoubleRange range = app.GTVData.RasterMgr.itemList.get(0).Range;
			// Web Mercator metres per pixel at zoom 14: the equator, 2π × 6378137 m, over 256 ×
			// 2^14 pixels, about 9.55 m.
			double metres = 2 * Math.PI * 6378137 / 256 / (1 << 14);
			assertEquals(raster.getWidth() * metres, range.XHigh - range.XLow, 0.1);
			assertEquals(raster.getHeight() * metres, range.YHigh - range.YLow, 0.1);
			assertEquals(app.GTVView.ViewPosition.ViewCenter.X, range.GetCenter().X, 1);
			assertEquals(app.GTVView.ViewPosition.ViewCenter.Y, range.GetCenter().Y, 1);
			// The downloaded map shows as grey over the project's top-left corner.
			assertTrue(hasColourNear(image, X0 + 20, Y1 - 20, Color.GRAY));
		} finally {
			// Frees port 80 even when an assertion fails.
			bing.stop(0);
		}
	}

	/** Installs the sample project with the stand-in as its raster server and opens its map. */
	private ActivityController<GetMap> openMapWithRaster(String password) throws Exception {
		// The URL takes the port the data server picked; project demo matches rasters/demo.png and
		// demo.txt.
		moreProperties = "GTWebRasterServer=http://127.0.0.1:" + server.getAddress().getPort() + "/gtviewer/GetRaster.aspx\n"
			+ "GTWebRasterProject=demo\nGTWebRasterUser=ann\nGTWebRasterPassword=" + password + "\n";
		return openMap();
	}
}
