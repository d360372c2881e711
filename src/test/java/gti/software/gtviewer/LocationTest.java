package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * My position, from the fixes of the device's LocationManager: on the map (go to it, follow it) and
 * from the project home; then the conversions that place a fix in the sample project.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest {

	/* Fixes inside the GPS range, and where spherical Mercator (EPSG:3857) puts them: HERE and THERE lie
	 * in one view at the default zoom level, FAR east of it. */
	static final double LAT = 50.0028, LON = 10.0030, LAT2 = 50.0035, LON2 = 10.0050, LON_FAR = 10.0150;
	static final DoublePoint HERE = new DoublePoint(1113528.87, 6446760.76), THERE = new DoublePoint(1113751.51, 6446882.00),
		FAR = new DoublePoint(1114864.70, 6446760.76);

	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();

	@After
	public void closeMap() {
		SampleProject.closeMap();
	}

	@Test
	public void locationButtonCentresTheMapOnTheFixWithTheMarker() throws Exception {
		ActivityController<GetMap> map = startTracking();
		Bitmap image = mapImage();
		assertCentre(HERE);
		assertTrue(markerAt(image, HERE));
		assertTrue(map.get().findViewById(R.id.locButton).isSelected());
	}

	@Test
	public void eachFollowModeDoesWhatItNamesWhenTheNextFixArrives() throws Exception {
		ActivityController<GetMap> map = startTracking();
		mapImage();
		// keep centred, the default: the map moves to each fix
		fix(LAT2, LON2, 2);
		assertTrue(markerAt(mapImage(), THERE));
		assertCentre(THERE);

		map.get().findViewById(R.id.locButton).performLongClick();
		LocationButtonsView buttons = leaveMapFor(map, LocationButtonsView.class);
		buttons.findViewById(R.id.radioBtnKeepInView).performClick();
		buttons.onBackPressed();
		backToMap(map);
		// keep in view: a fix inside the view moves the marker, not the map; one outside brings the map to it
		fix(LAT, LON, 3);
		waitFor(() -> markerAt(shownMap(), HERE));
		assertCentre(THERE);
		fix(LAT, LON_FAR, 4);
		assertTrue(markerAt(mapImage(), FAR));
		assertCentre(FAR);
	}

	@Test
	public void homeLocationCardOpensTheMapAtTheFix() throws Exception {
		GetQueries home = openHome();
		clickRow(home, home.getString(R.string.menu_loc));
		answerPermission(home, true);
		fix(LAT, LON, 1);
		showMap();
		mapImage();
		assertCentre(HERE);
		assertEquals(app.GTVData.DefaultZoomLevel, app.GTVView.ViewPosition.GetViewZoomLevel(), 1e-9);
	}

	@Test
	public void aFixOutsideTheGpsRangeGivesTheOutOfRangeMessage() throws Exception {
		GetQueries home = openHome();
		clickRow(home, home.getString(R.string.menu_loc));
		answerPermission(home, true);
		fix(50.02, LON, 1);
		assertEquals(app.getString(R.string.gps_out_of_range), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(app).getNextStartedActivity());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
		clickRow(home, home.getString(R.string.show_map));
		nextStarted(GetMap.class);
	}

	@Test
	public void refusingLocationPermissionAsksToVerifyTheGps() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		map.get().findViewById(R.id.locButton).performClick();
		answerPermission(map.get(), false);
		assertEquals(app.getString(R.string.verify_gps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
		assertFalse(map.get().findViewById(R.id.locButton).isSelected());
	}

	@Test
	public void aFixBecomesProjectCoordinatesThroughTheSystemThenTheFactors() throws Exception {
		DoublePoint mercator = new GTI_SphericalMercator().FromLatLon(LAT, LON);
		assertEquals(HERE.X, mercator.X, 0.01);
		assertEquals(HERE.Y, mercator.Y, 0.01);
		DoublePoint latLon = new GTI_LatitudeLongitude().FromLatLon(LAT, LON);
		assertEquals(LON, latLon.X, 0);
		assertEquals(LAT, latLon.Y, 0);

		// each axis: add factor 1, times factor 2, add factor 3
		GTViewer_GTM gtm = load(GTM.replace("DefaultZoomLevel=2\n", "DefaultZoomLevel=2\nCoordinateFactor1X=-1000\nCoordinateFactor2X=2\n"
			+ "CoordinateFactor3X=5\nCoordinateFactor1Y=100\nCoordinateFactor2Y=0.5\nCoordinateFactor3Y=-3\n"));
		DoublePoint system = gtm.ComputeSystemCoordinateFromXY(1500, 300);
		assertEquals(1005, system.X, 1e-9);
		assertEquals(197, system.Y, 1e-9);
	}

	@Test
	public void theGpsRangeHoldsLongitudeThenLatitudeAsTheParserSwapsThem() throws Exception {
		GTViewer_GTM gtm = load(GTM);
		assertTrue(gtm.DoesGpsRangeContainLocation(location(LAT, LON)));
		// GpsRange=9.99|10.02|49.99|50.01 read unswapped would let longitude 10.03 and latitude 49.98 pass
		assertFalse(gtm.DoesGpsRangeContainLocation(location(LAT, 10.03)));
		assertFalse(gtm.DoesGpsRangeContainLocation(location(49.98, LON)));
		// a project without a GPS range takes any fix
		assertTrue(load(GTM.replace("GpsRange=", "NoGpsRange=")).DoesGpsRangeContainLocation(location(0, 0)));
	}

	/** The map open, the location button tapped, permission granted as the system asks, and a first fix at HERE. */
	private ActivityController<GetMap> startTracking() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		map.get().findViewById(R.id.locButton).performClick();
		answerPermission(map.get(), true);
		fix(LAT, LON, 1);
		return map;
	}

	/** The user's answer on the system's permission screen, for the request that the activity made last. */
	private void answerPermission(Activity activity, boolean grant) {
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) {
			shadowOf(app).grantPermissions(request.requestedPermissions);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		idle();
	}

	/** The GPS receiver's n-th fix, ten seconds after the one before. */
	private void fix(double lat, double lon, int n) {
		Location fix = location(lat, lon);
		fix.setTime(n * 10_000L);
		fix.setElapsedRealtimeNanos(n * 10_000_000_000L);
		locationManager().simulateLocation(fix);
		idle();
	}

	private static Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	private ShadowLocationManager locationManager() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	private void assertCentre(DoublePoint expected) {
		assertEquals(expected.X, app.GTVView.ViewPosition.ViewCenter.X, 0.01);
		assertEquals(expected.Y, app.GTVView.ViewPosition.ViewCenter.Y, 0.01);
	}

	/** The map as the screen shows it now. */
	/** Whether the position marker, a black ring with ticks and an empty middle, is drawn around a point. */
	private boolean markerAt(Bitmap image, DoublePoint p) {
		int x = (int) app.GTVView.ToScreenX((long) p.X), y = (int) app.GTVView.ToScreenY((long) p.Y);
		return image.getPixel(x, y - 20) == BLACK && image.getPixel(x + 20, y) == BLACK && image.getPixel(x, y) != BLACK;
	}

	/** The sample project with this GTM, loaded as the project list loads it. */
	private GTViewer_GTM load(String gtm) throws Exception {
		install(app);
		File dir = new File(app.getFilesDir(), NAME);
		Files.write(new File(dir, NAME + ".gtm").toPath(), gtm.getBytes(StandardCharsets.ISO_8859_1));
		app.GTVData = new GTViewer_GTM(app);
		assertTrue(app.GTVData.Load(NAME + ".gtm", app, NAME, app.log));
		return app.GTVData;
	}
}
