/*
 * Renders the sample project's map off-screen after its GTM or a support file is changed, and
 * checks pixel colours near known feature positions. Every test first calls load, which installs
 * the project, rewrites its GTM with one text replacement, loads it into app.GTVData and builds a
 * 320 by 470 view in app.GTVView over the whole data range. drawAtZoom then sets the view and
 * draws it. The green parcel square and the red road line serve as the witnesses for what was
 * drawn and what was left out.
 */
package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * What the map draws of a project, by the rules of its GTM and categories.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GTViewer_ViewTest {

	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();

	/** The sample project with its GTM changed, loaded as the project list loads it, in a view of the whole screen. */
	private GTViewer_View load(String from, String to) throws Exception {
		install(app);
		File dir = new File(app.getFilesDir(), NAME);
		// ISO-8859-1 writes each character of the edited text as one byte; load("", "") leaves the
		// GTM as it was, because inserting an empty string changes nothing.
		Files.write(new File(dir, NAME + ".gtm").toPath(), GTM.replace(from, to).getBytes(StandardCharsets.ISO_8859_1));
		app.GTVData = new GTViewer_GTM(app);
		assertTrue(app.GTVData.Load(NAME + ".gtm", app, NAME, app.log));
		app.GTVView = new GTViewer_View(app.GTVData, 320, 470, app);
		// The view starts out spanning the full data range of the GTM just loaded, before the
		// GTM's display settings are applied to it.
		app.GTVView.SetViewRange(app.GTVData.DataRange);
		app.GTVView.DisplaySettings.SetUsingGtm(app.GTVData);
		return app.GTVView;
	}

	private Bitmap drawAtZoom(GTViewer_View view, double zoom) throws GTI_Exception {
		// The view is centred 100 units past the square's first corner in both coordinates, so the
		// sampled point at +30 lies near the centre at every tested zoom.
		view.SetViewPositionWithZoom(SQUARE[0][0] + 100, SQUARE[0][1] + 100, zoom);
		return view.GetBitmap(app, app);
	}

	@Test
	public void aCategoryDrawsOnlyBetweenItsZoomThresholdsBothIncluded() throws Exception {
		GTViewer_View view = load("Name=Parcels\n", "Name=Parcels\nMinDisplayThreshold=0.5\nMaxDisplayThreshold=1\n");
		// With thresholds 0.5 and 1, both end zooms and one zoom between them must show the green
		// parcels.
		for (double zoom : new double[] { 0.5, 0.75, 1 }) {
			assertTrue(hasColourNear(drawAtZoom(view, zoom), SQUARE[0][0] + 30, SQUARE[0][1] + 30, GREEN));
		}
		// Zooms 0.4 and 1.1 lie just outside the thresholds: the parcels must vanish while the red
		// line of another category still draws, which shows that only the parcels were left out.
		for (double zoom : new double[] { 0.4, 1.1 }) {
			Bitmap image = drawAtZoom(view, zoom);
			assertFalse(hasColourNear(image, SQUARE[0][0] + 30, SQUARE[0][1] + 30, GREEN));
			assertTrue(hasColourNear(image, LINE[0][0] + 50, LINE[0][1] + 33, RED));
		}
	}

	@Test
	public void drawsAtOnceEachGiveTheWholeMap() throws Exception {
		// as the map's redraws run when a second one is asked for before the first ends
		GTViewer_View view = load("", "");
		// The first drawing is made alone and serves as the reference that each concurrent pair
		// must match pixel for pixel; 20 rounds give the two draws many chances to overlap.
		Bitmap whole = drawAtZoom(view, 1);
		ExecutorService draws = Executors.newFixedThreadPool(2);
		for (int i = 0; i < 20; i++) {
			Future<Bitmap> first = draws.submit(() -> view.GetBitmap(app, app));
			Future<Bitmap> second = draws.submit(() -> view.GetBitmap(app, app));
			// get() waits for each draw, so an exception thrown inside a draw fails the test here.
			assertTrue(whole.sameAs(first.get()) && whole.sameAs(second.get()));
		}
		draws.shutdown();
	}

	@Test
	public void aLinestyleWhosePatternEndsInADoubledBarLetsTheProjectLoad() throws Exception {
		install(app);
		// The pattern "4,1|2||" ends in two bars, leaving an empty last field; the test only
		// requires that loading succeeds and the parcels still draw.
		Files.write(new File(new File(app.getFilesDir(), NAME), "lines.txt").toPath(),
			"[Dashed]\nStyleId=99\nComponent=Linear\nDrawPattern=4,1|2||\n".getBytes(StandardCharsets.ISO_8859_1));
		// DefaultZoomLevel=2 is used as the anchor for inserting the LinestyleDefinitionFile key
		// into the GTM.
		GTViewer_View view = load("DefaultZoomLevel=2\n", "DefaultZoomLevel=2\nLinestyleDefinitionFile=lines.txt\n");
		assertTrue(hasColourNear(drawAtZoom(view, 1), SQUARE[0][0] + 30, SQUARE[0][1] + 30, GREEN));
	}

	@Test
	public void aCategoryWhoseGraphicsFileIsMissingIsLeftOutAndTheOthersDraw() throws Exception {
		// Only the parcels' graphics file name is changed, so the red line from another category
		// must still draw while the green square is gone.
		GTViewer_View view = load("GraphicsFile=parcels.gtg", "GraphicsFile=gone.gtg");
		Bitmap image = drawAtZoom(view, 1);
		assertFalse(hasColourNear(image, SQUARE[0][0] + 30, SQUARE[0][1] + 30, GREEN));
		assertTrue(hasColourNear(image, LINE[0][0] + 50, LINE[0][1] + 33, RED));
	}
}
