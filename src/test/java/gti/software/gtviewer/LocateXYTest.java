/*
 * Tests for Locate XY that install the sample project, open its home, pick the Locate XY row and
 * type X and Y into the activity's two fields before pressing its button. A valid pair should
 * centre the map on that point at the project's default zoom. A point off the data, or text that
 * is not a number, should raise the invalid-coordinates alert and start nothing. SampleProject
 * closes the map after each test, so every test starts from a fresh install.
 */
package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Locate XY on the sample project, from the project home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocateXYTest {

	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();
	@After
	public void closeMap() {
		SampleProject.closeMap();
	}

	@Test
	public void xAndYCentreTheMapThereAtTheDefaultZoom() throws Exception {
		// a decimal comma is a decimal point
		locate(openLocateXY(), "1113600,5", "6446400");
		showMap();
		Bitmap image = mapImage();
		// The extra half unit in the expected X comes from the ",5" typed, which is read as a
		// decimal fraction.
		assertEquals(LINE[1][0] + 0.5, app.GTVView.ViewPosition.ViewCenter.X, 1e-6);
		assertEquals(LINE[1][1], app.GTVView.ViewPosition.ViewCenter.Y, 1e-6);
		assertEquals(app.GTVData.DefaultZoomLevel, app.GTVView.ViewPosition.GetViewZoomLevel(), 1e-9);
		assertTrue(hasColourNear(image, LINE[1][0], LINE[1][1], RED));
	}

	@Test
	public void aPointOffTheDataOrNotANumberIsInvalid() throws Exception {
		LocateXY locate = openLocateXY();
		// One LocateXY activity takes both bad pairs in turn. Dismissing each alert means the next
		// getLatestDialog sees the new one.
		for (String[] xy : new String[][] { { "1112000", "6446400" }, { "abc", "6446400" } }) {
			locate(locate, xy[0], xy[1]);
			AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(app.getString(R.string.invalid_coords), shadowOf(alert).getMessage().toString());
			alert.dismiss();
			// No started activity means the map was not opened for the rejected input.
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	private LocateXY openLocateXY() throws Exception {
		install(app);
		openProject();
		// The home activity is built from the intent that opening the project started, as a real
		// launch would build it.
		GetQueries home = Robolectric.buildActivity(GetQueries.class, nextStarted(GetQueries.class)).setup().get();
		clickRow(home, home.getString(R.string.locate_xy));
		return Robolectric.buildActivity(LocateXY.class, nextStarted(LocateXY.class)).setup().get();
	}

	private static void locate(LocateXY locate, String x, String y) {
		locate.tvs.get(0).getEditText().setText(x);
		locate.tvs.get(1).getEditText().setText(y);
		LinearLayout fields = locate.findViewById(R.id.locatexy_ll);
		((LinearLayout) fields.getChildAt(fields.getChildCount() - 1)).getChildAt(0).performClick();
		idle();
	}
}
