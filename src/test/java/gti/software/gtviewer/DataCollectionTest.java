package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data collection on the sample project, from the map as a user drives it: the inspection form's records, their
 * states on the map, the records list, synchronising with the stand-in server, web-app forms and saved results.
 * A WebView runs no script here, so the forms' pages are played by {@link Page}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DataCollectionTest.Page.class)
public class DataCollectionTest {

	/** An unposted record's marker, its red blended on the white map. */
	private static final int UNPOSTED = 0xFFFFA6A5;

	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();

	@Before
	public void inspectionForm() {
		Page.script.clear();
		Page.calls.clear();
		Page.script.put("SetMode", mode -> mode);
		Page.script.put("GetAttributeList", none -> INSPECTION_FIELDS);
		Page.script.put("SetValues", values -> values);
		Page.script.put("SetValue", value -> value);
		Page.script.put("SetImage", url -> url);
	}

	@After
	public void closeMap() {
		SampleProject.closeMap();
	}

	@Test
	public void aRecordSavedWithItsPositionAtAMapPointIsDrawnListedEditedWithAPhotoAndDeleted() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		WebViewController form = open(press(map, X0 + 100, Y0 + 100), "inapp://DC_NEW?");
		assertTrue(Page.calls.contains("SetImage(\"file:///" + new File(app.getFilesDir(), NAME + "/take_photo.png") + "\",'GTV_IMAGE')"));
		// the position from the device's fix, the point from a press on the map
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.001);
		fix.setLongitude(10.002);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		tap(form, "inapp://gps");
		assertTrue(Page.calls.toString(), Page.calls.contains("SetValue('Location','50.001, 10.002')"));
		notes("first");
		tap(form, "inapp://hideWindow");
		assertTrue(form.isFinishing());
		backToMap(map);
		long x = X0 + 300, y = Y0 + 800;
		tap(press(map, x, y), "inapp://save");
		assertTrue(hasColourNear(backToMap(map), x, y, UNPOSTED));

		// the records list, and the map centred on the record
		drawer(map.get(), R.string.menu_data_coll);
		DataCollectionSettings settings = leaveMapFor(map, DataCollectionSettings.class);
		settings.findViewById(R.id.btnDCSettingsBrowseRecords).performClick();
		GetRecords records = leaveMapFor(map, GetRecords.class);
		clickRow(records, "\n[Inspection]\nID: " + app.getString(R.string.newstring).toUpperCase() + " - \n\n");
		backToMap(map);
		assertEquals(x, app.GTVView.ViewPosition.ViewCenter.X, 5);
		assertEquals(y, app.GTVView.ViewPosition.ViewCenter.Y, 5);

		String html = page(press(map, x, y));
		assertTrue(html, html.contains("<b>Notes</b></td><td>first</td>") && html.contains("<b>GPS_Lat</b></td><td>50.001</td>"));
		form = open(press(map, x, y), "inapp://DC_EDIT?");
		assertTrue(Page.calls.contains("SetValues(\"Notes|first*GTV_IMAGE|*Position|\")"));
		notes("second");
		String photo = camera(form);
		tap(form, "inapp://save");
		backToMap(map);
		html = page(press(map, x, y));
		assertTrue(html, html.contains("<b>Notes</b></td><td>second</td>") && html.contains(photo + ".jpg"));

		form = open(press(map, x, y), "inapp://DC_EDIT?");
		tap(form, "inapp://delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(form.isFinishing());
		assertFalse(hasColourNear(backToMap(map), x, y, UNPOSTED));
		assertFalse(new File(app.getDir(NAME + "savedPhotos", Context.MODE_PRIVATE), photo + ".jpg").exists());
	}

	/** The form's photo button: the camera app writes its picture where the app asks, and returns; gives the photo's name. */
	private String camera(WebViewController form) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		tap(form, "inapp://camera?id=GTV_IMAGE");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		Intent capture = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
		idle();
		return new File(Page.calls.get(Page.calls.size() - 1).replaceAll(".*/temp|\\.jpg.*", "")).getName();
	}

	/** A photo: 400 by 300 pixels, orange. */
	private static Bitmap picture() {
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFFFF8000);
		return picture;
	}

	/** The HTML that a screen's WebView shows. */
	private static String page(WebViewController screen) {
		return shadowOf((WebView) screen.findViewById(R.id.wv)).getLastLoadDataWithBaseURL().data;
	}

	/** A quick tap at a point of the project, which the map takes as a long press; returns the screen it opens. */
	private WebViewController press(ActivityController<GetMap> map, long x, long y) throws InterruptedException {
		float sx = (float) app.GTVView.ToScreenX(x), sy = (float) app.GTVView.ToScreenY(y);
		touch(MotionEvent.ACTION_DOWN, sx, sy);
		touch(MotionEvent.ACTION_UP, sx, sy);
		return leaveMapFor(map, WebViewController.class);
	}

	private static void touch(int action, float x, float y) {
		GetMap.mapdiv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the link of the shown page that starts with this address, as the page would follow it. */
	private static WebViewController open(WebViewController screen, String link) {
		String html = page(screen);
		Matcher m = Pattern.compile("href=\"(" + Pattern.quote(link) + "[^\"]*)\"").matcher(html);
		assertTrue(html, m.find());
		tap(screen, m.group(1));
		return screen;
	}

	/** The page follows a link: the WebView hands it to the app's client. */
	private static void tap(WebViewController screen, String link) {
		WebView view = screen.findViewById(R.id.wv);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
		idle();
	}

	/** What the user types in the form's notes. */
	private static void notes(String text) {
		Page.script.put("GetValues", fields -> text + "|NOTES");
	}

	/**
	 * A WebView whose page script is played by the test: each function the app calls answers from {@link #script}
	 * (undefined ones answer null, as a page without them would), on the main thread after the call as a WebView
	 * does; every load finishes at once.
	 */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {

		static final Map<String, Function<String, Object>> script = new HashMap<>();
		static final List<String> calls = new ArrayList<>();

		public Page() {
			performSuccessfulPageLoadClientCallbacks();
		}

		@Implementation
		@Override
		protected void evaluateJavascript(String call, ValueCallback<String> callback) {
			calls.add(call);
			Matcher m = Pattern.compile("(\\w+)\\((.*)\\)", Pattern.DOTALL).matcher(call);
			m.matches();
			Object answer = script.getOrDefault(m.group(1), args -> null).apply(m.group(2));
			String json = answer instanceof String ? "\"" + ((String) answer).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(answer);
			new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(json));
		}
	}
}
