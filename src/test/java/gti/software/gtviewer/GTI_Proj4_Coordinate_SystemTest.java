/*
 * Checks conversion between WGS84 latitude/longitude and UTM zone 17N in both directions against
 * fixed reference numbers, then checks that the Locate XY screen applies the same conversion. The
 * second test writes a one-project folder and a preferences entry in the app's files directory,
 * and only then opens the project. It then walks the screens: the query list leads to Locate XY,
 * and Locate XY leads to the map. Each screen is built from the intent its predecessor launched,
 * so the steps must run in this order.
 */
package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.clickRow;
import static gti.software.gtviewer.SampleProject.nextStarted;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** UTM zone 17N through the proj4-jni stand-in; expected values from PROJ's cs2cs. */
@RunWith(RobolectricTestRunner.class)
public class GTI_Proj4_Coordinate_SystemTest {

	/**
	 * The same definition feeds the direct conversion and the project file's CoordSysParam1, so
	 * both tests expect identical numbers.
	 */
	static final String UTM17 = "+proj=utm +zone=17 +datum=WGS84 +units=m +no_defs";

	@Test
	public void convertsLatLonToUtmAndBackAsCs2cs() {
		GTI_Base_Coordinate_Conversion cs = GTI_Coordinate_System.CreateCoordinateSystem("UTM (Zone 17N)", UTM17, "", null);
		// echo "-80.5 35.2" | cs2cs +proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs +to <UTM17>
		DoublePoint xy = cs.FromLatLon(35.2, -80.5);
		// The tolerance of 1e-3 is one millimetre in metres.
		assertEquals(545514.7284, xy.X, 1e-3);
		assertEquals(3895337.1491, xy.Y, 1e-3);
		// echo "546000 3896000" | cs2cs <UTM17> +to +proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs
		DoublePoint lonLat = cs.FromSystem(546000, 3896000);
		assertEquals(-80.49463223, lonLat.X, 1e-8);
		assertEquals(35.20595466, lonLat.Y, 1e-8);
	}

	@Test
	public void locateXYByLatLonCentresMapOnUtmPoint() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(context.getFilesDir(), "utm");
		dir.mkdirs();
		Files.write(new File(dir, "colors.ctb").toPath(), "0|255|255|255\n".getBytes(StandardCharsets.ISO_8859_1));
		// The Range spans 545000–546000 east and 3895000–3896000 north, which contains the
		// expected point 545514.73/3895337.15.
		Files.write(new File(dir, "utm.gtm").toPath(), ("[General Info]\nRange=545000|3895000|546000|3896000\nColorFile=colors.ctb\n"
			+ "\n[Additional Properties]\nCoordSys=UTM (Zone 17N)\nCoordSysParam1=" + UTM17 + "\n").getBytes(StandardCharsets.ISO_8859_1));
		// The entry names folder utm and file utm.gtm to match what was just written; commit
		// writes synchronously, so the entry exists before openProject reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("projectsList", "utm|UTM Project|01/15/2024 10:30 AM|true|utm.gtm|").commit();

		SampleProject.openProject();
		GetQueries home = Robolectric.buildActivity(GetQueries.class, nextStarted(GetQueries.class)).setup().get();
		clickRow(home, home.getString(R.string.locate_xy));
		LocateXY locate = Robolectric.buildActivity(LocateXY.class, nextStarted(LocateXY.class)).setup().get();

		LinearLayout fields = locate.findViewById(R.id.locatexy_ll);
		((CompoundButton) ((LinearLayout) fields.getChildAt(2)).getChildAt(1)).setChecked(true);
		// The expected centre equals the FromLatLon result above, so the first field is read as
		// latitude and the second as longitude.
		locate.tvs.get(0).getEditText().setText("35.2");
		locate.tvs.get(1).getEditText().setText("-80.5");
		((LinearLayout) fields.getChildAt(5)).getChildAt(0).performClick();

		nextStarted(GetMap.class);
		// The map view hangs off the application object, so the application context is cast to
		// GTViewer to read its centre.
		DoublePoint centre = ((GTViewer) context).GTVView.ViewPosition.ViewCenter;
		assertEquals(545514.7284, centre.X, 1e-3);
		assertEquals(3895337.1491, centre.Y, 1e-3);
	}
}
