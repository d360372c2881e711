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
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import dataserver.DataServer;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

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
	/** A posted record's marker: its green blended on the white map. */
	private static final int POSTED = 0xFFA6FFA5;
	/** A record that bob posted before, at the north-east of the square. */
	private static final long[] BOB = { 1113700, 6446300 };
	private static final String BOBS_RECORD = "7|Inspection|AT|bob|GTVAndroid/5.0.28|01/10/2024 09:00 AM||4=A|0,0,bob-1|2|" + BOB[0] + ".000000|" + BOB[1]
		+ ".000000|NOTES|hydrant leaks";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File data;
	private HttpServer server;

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
	public void closeMapAndServer() {
		SampleProject.closeMap();
		if (server != null) {
			server.stop(0);
		}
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
		String photo = photo(form, 0);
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

	@Test
	public void aRecordStateTurnedOffInTheSettingsIsNotDrawn() throws Exception {
		// a project that ships with a posted record
		install(app);
		Files.write(new File(app.getFilesDir(), NAME + "/webapp_file_Posted.txt").toPath(), (BOBS_RECORD + "\n").getBytes(StandardCharsets.UTF_8));
		ActivityController<GetMap> map = openMap();
		assertTrue(hasColourNear(mapImage(), BOB[0], BOB[1], POSTED));
		drawer(map.get(), R.string.menu_data_coll);
		DataCollectionSettings settings = leaveMapFor(map, DataCollectionSettings.class);
		assertTrue(settings.postedSwitch.isChecked());
		settings.postedSwitch.performClick();
		settings.findViewById(R.id.btnDCSettingsDone).performClick();
		assertFalse(hasColourNear(backToMap(map), BOB[0], BOB[1], POSTED));
	}

	@Test
	public void aSyncSendsTheUnpostedRecordAndItsPhotoAndBringsBackTheServersRecords() throws Exception {
		ActivityController<GetMap> map = logInAndOpenMap();
		mapImage();
		WebViewController form = open(press(map, X0 + 300, Y0 + 800), "inapp://DC_NEW?");
		notes("gate open");
		String photo = photo(form, 1);
		tap(form, "inapp://save");
		backToMap(map);

		DataCollectionSettings settings = sync(map);
		alert(settings, app.getString(R.string.successful_sync), " " + app.getString(R.string.posted) + ": 1\n " + app.getString(R.string.received) + ": 1");
		// the server keeps the photo, and the record with a new id and who posted it
		assertTrue(new File(data, "WebAppImages/" + photo + ".jpg").length() > 0);
		List<String> stored = Files.readAllLines(new File(data, "webapp/" + NAME).toPath());
		assertTrue(stored.get(1), stored.get(1).matches("8\\|Inspection\\|AT\\|ann\\|GTVAndroid/5.0.28\\|[^|]+\\|\\|4=A\\|0,0,[-0-9a-f]+\\|2\\|[0-9.]+\\|[0-9.]+\\|.*NOTES\\|gate open.*"));
		assertTrue(stored.get(1), stored.get(1).contains("GTV_IMAGE|" + photo));
		// both are posted records here now, drawn as such and listed with their ids
		settings.findViewById(R.id.btnDCSettingsDone).performClick();
		assertTrue(hasColourNear(backToMap(map), X0 + 300, Y0 + 800, POSTED));
		// the photo has left the device: the record's attributes show the server's thumbnail, which loads
		String thumbnail = "http://127.0.0.1:" + server.getAddress().getPort() + "/gtviewer//WebAppImages/" + photo + ".tn.jpg";
		String html = page(press(map, X0 + 300, Y0 + 800));
		assertTrue(html, html.contains("<img src=\"" + thumbnail));
		assertEquals(150, ImageIO.read(new URL(thumbnail)).getWidth());
		backToMap(map);
		drawer(map.get(), R.string.menu_data_coll);
		leaveMapFor(map, DataCollectionSettings.class).findViewById(R.id.btnDCSettingsBrowseRecords).performClick();
		GetRecords records = leaveMapFor(map, GetRecords.class);
		((TabLayout) records.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
		clickRow(records, "\n[Inspection]\nID: 8 - \n\n");
		clickRow(records, "\n[Inspection]\nID: 7 - \n\n");
		assertEquals(BOB[0], app.GTVView.ViewPosition.ViewCenter.X, 1);
	}

	@Test
	public void clearingAllRecordsAsksForThePasswordAndRefreshBringsTheServersBack() throws Exception {
		ActivityController<GetMap> map = logInAndOpenMap();
		mapImage();
		refresh(map);
		assertTrue(hasColourNear(backToMap(map), BOB[0], BOB[1], POSTED));

		for (String password : new String[] { "guess", CLEAR_PASSWORD }) {
			drawer(map.get(), R.string.menu_data_coll);
			DataCollectionSettings settings = leaveMapFor(map, DataCollectionSettings.class);
			settings.findViewById(R.id.btnDCSettingsClearAll).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.password_clear_all), shadowOf(ask).getTitle());
			((EditText) shadowOf(ask).getView()).setText(password);
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			alert(settings, app.getString(password.equals(CLEAR_PASSWORD) ? R.string.clear_all_success : R.string.invalid_password), "");
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settings.findViewById(R.id.btnDCSettingsDone).performClick();
			// a clear redraws the map; a wrong password leaves it as it was
			boolean cleared = password.equals(CLEAR_PASSWORD);
			map.restart().start().resume().windowFocusChanged(true);
			assertEquals(!cleared, hasColourNear(cleared ? mapImage() : shownMap(), BOB[0], BOB[1], POSTED));
		}

		refresh(map);
		assertTrue(hasColourNear(backToMap(map), BOB[0], BOB[1], POSTED));
	}

	@Test
	public void syncingWithoutAServerOpensTheLoginPopupWhoseCancelClosesItAndWhoseOkLogsInOnTheLoginScreen() throws Exception {
		serve();
		ActivityController<GetMap> map = openMap();
		mapImage();
		GTViewer_View_Position first = new GTViewer_View_Position(app.GTVView.ViewPosition);
		map.get().findViewById(R.id.fitButton).performClick();
		mapImage();
		DataCollectionSettings settings = sync(map);
		LoginPopup popup = Robolectric.buildActivity(LoginPopup.class, nextStarted(LoginPopup.class)).setup().get();
		popup.findViewById(R.id.loginPopupCancelButton).performClick();
		assertTrue(popup.isFinishing());
		settings.onBackPressed();
		backToMap(map);
		assertTrue(first.Compare(app.GTVView.ViewPosition));

		settings = sync(map);
		popup = Robolectric.buildActivity(LoginPopup.class, nextStarted(LoginPopup.class)).setup().get();
		popup.findViewById(R.id.loginPopupButton).performClick();
		assertTrue(popup.isFinishing());
		Login login = Robolectric.buildActivity(Login.class, nextStarted(Login.class)).setup().get();
		logIn(login, "wrong");
		alert(login, "GTViewer", app.getString(R.string.invalid_creds));
		logIn(login, "secret");
		Robolectric.buildActivity(DownloadProjectsActivity.class, nextStarted(DownloadProjectsActivity.class)).setup().get().onBackPressed();
		login.onBackPressed();
		settings.onBackPressed();
		backToMap(map);
		alert(sync(map), app.getString(R.string.successful_sync), "\n " + app.getString(R.string.received) + ": 1");
	}

	@Test
	public void aWebAppHighlightsTheRoadOnTheMap() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		WebViewController finder = webApp(map);
		assertTrue(Page.calls.toString(), Page.calls.containsAll(List.of("SetValues(\"Name|Main St\")", "SetMode('WEBAPP')", "SetMode('READY')")));
		tap(finder, "inapp://HL?fit=1&emph=0");
		assertTrue(finder.isFinishing());
		// the road in the highlight's yellow over its red, the view fitted to it
		assertTrue(hasColourNear(backToMap(map), (LINE[1][0] + LINE[2][0]) / 2, LINE[1][1], 0xFFFF6400));
		assertEquals((LINE[0][0] + LINE[2][0]) / 2, app.GTVView.ViewRange.GetCenter().X, 1);
		assertEquals((LINE[0][1] + LINE[2][1]) / 2, app.GTVView.ViewRange.GetCenter().Y, 1);
	}

	@Test
	public void aWebAppsLocateLinksMoveTheMapToTheirPoint() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		WebViewController finder = webApp(map);
		// Loc: the map's own coordinates, and the form stays open
		tap(finder, "inapp://Loc?x=" + LINE[1][0] + "&y=" + LINE[1][1] + "&AdjustView=0");
		assertEquals(LINE[1][0], app.GTVView.ViewPosition.ViewCenter.X, 1e-6);
		assertEquals(LINE[1][1], app.GTVView.ViewPosition.ViewCenter.Y, 1e-6);
		mapImage();
		// Locate1: the project's coordinates, shown as a detail view once the form closes
		tap(finder, "inapp://Locate1?x=" + CIRCLE[0] + "&y=" + CIRCLE[1] + "&zoom=4&Geo=0");
		assertTrue(finder.isFinishing());
		Bitmap image = backToMap(map);
		assertEquals(4, app.GTVView.ViewPosition.GetViewZoomLevel(), 1e-9);
		assertTrue(hasColourNear(image, CIRCLE[0] + RADIUS, CIRCLE[1], BLUE));
	}

	@Test
	public void resultsSavedFromAWebAppAreListedOpenedHighlightedAndDeleted() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		WebViewController finder = webApp(map);
		tap(finder, "inapp://saveResults");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.results_name), shadowOf(ask).getTitle());
		((EditText) shadowOf(ask).getView()).setText("Main roads");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		alert(finder, app.getString(R.string.save_results), app.getString(R.string.results_saved));
		tap(finder, "inapp://cancel-noconfirm");
		backToMap(map);

		drawer(map.get(), R.string.menu_saved_results);
		GetSavedResults saved = leaveMapFor(map, GetSavedResults.class);
		clickRow(saved, "Main roads\n");
		WebViewController table = Robolectric.buildActivity(WebViewController.class, nextStarted(WebViewController.class)).setup().get();
		assertEquals("<table><tr><th>Road</th></tr><tr><td>Main St</td></tr></table>", page(table));
		table.onBackPressed();
		contextItem(saved, R.id.highlight_saved_result);
		assertTrue(saved.isFinishing());
		// yellow over the road, which the highlight emphasises (drawn in grey)
		assertTrue(hasColourNear(backToMap(map), (LINE[1][0] + LINE[2][0]) / 2, LINE[1][1], 0xFFDEDF7B));

		drawer(map.get(), R.string.menu_saved_results);
		saved = leaveMapFor(map, GetSavedResults.class);
		contextItem(saved, R.id.del_saved_result);
		clickRow(saved, app.getString(R.string.no_saved_results));
		assertFalse(new File(app.getFilesDir(), NAME + "/main roads_table.txt").exists());
	}

	@Test
	public void savingResultsFromAWebAppThatHasNoneClosesItWithAnError() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		WebViewController finder = webApp(map);
		Page.script.remove("GetRecordCount");
		tap(finder, "inapp://saveResults");
		assertTrue(finder.isFinishing());
		assertEquals(app.getString(R.string.unable_save_webapp_results), GetMap.errorString);
	}

	@Test
	public void highlightingTheEmptySavedResultsListChangesNothing() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		drawer(map.get(), R.string.menu_saved_results);
		GetSavedResults saved = leaveMapFor(map, GetSavedResults.class);
		contextItem(saved, R.id.highlight_saved_result);
		assertFalse(saved.isFinishing());
		clickRow(saved, app.getString(R.string.no_saved_results));
	}

	/** From the app's start: log in on the Login screen to the stand-in data server; then open the sample project's map. */
	private ActivityController<GetMap> logInAndOpenMap() throws Exception {
		serve();
		install(app);
		ActivityController<GetProjects> projects = start();
		projects.get().findViewById(R.id.serverButton).performClick();
		logIn(Robolectric.buildActivity(Login.class, nextStarted(Login.class)).setup().get(), "secret");
		nextStarted(DownloadProjectsActivity.class);
		projects.pause().stop().destroy();
		return openMap();
	}

	/** Starts the stand-in data server, which holds the sample project for ann and one record that bob posted. */
	private void serve() throws Exception {
		data = folder.getRoot();
		SampleProject.writeTo(new File(data, NAME));
		Files.write(new File(data, "users").toPath(), "ann|secret|crew\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "projects").toPath(), (NAME + "|crew|" + DISPLAY_NAME + "\n").getBytes(StandardCharsets.UTF_8));
		new File(data, "webapp").mkdir();
		Files.write(new File(data, "webapp/" + NAME).toPath(), (BOBS_RECORD + "\r\n").getBytes(StandardCharsets.UTF_8));
		server = DataServer.start(data, 0);
	}

	/** On the Login screen, the user types the stand-in's address, ann and a password, and logs in. */
	private void logIn(Login login, String password) {
		((TextView) login.findViewById(R.id.server)).setText("127.0.0.1:" + server.getAddress().getPort());
		((TextView) login.findViewById(R.id.username)).setText("ann");
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	/** Data Collection from the map's drawer, Sync and its confirmation; returns the settings screen. */
	private DataCollectionSettings sync(ActivityController<GetMap> map) throws InterruptedException {
		drawer(map.get(), R.string.menu_data_coll);
		DataCollectionSettings settings = leaveMapFor(map, DataCollectionSettings.class);
		settings.findViewById(R.id.btnDCSettingsSync).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return settings;
	}

	/** Data Collection from the map's drawer, Refresh and its confirmation, until the records are in. */
	private void refresh(ActivityController<GetMap> map) throws InterruptedException {
		drawer(map.get(), R.string.menu_data_coll);
		DataCollectionSettings settings = leaveMapFor(map, DataCollectionSettings.class);
		settings.findViewById(R.id.btnDCSettingsRefresh).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		alert(settings, app.getString(R.string.successful_sync), "\n " + app.getString(R.string.received) + ": 1");
		settings.findViewById(R.id.btnDCSettingsDone).performClick();
	}

	/** Waits for the screen to show an alert with this title and message. */
	private static void alert(Activity screen, String title, String message) throws InterruptedException {
		AlertDialog shown = null;
		for (int i = 0; i < 1000 && (shown == null || !shown.isShowing() || !title.equals(String.valueOf(shadowOf(shown).getTitle()))); i++) {
			idle();
			shown = ShadowAlertDialog.getLatestAlertDialog();
			Thread.sleep(10);
		}
		assertEquals(title, String.valueOf(shadowOf(shown).getTitle()));
		assertEquals(message, String.valueOf(shadowOf(shown).getMessage()));
	}

	/** A press where nothing lies, and the Finder web app that it offers, set up as its page asks. */
	private WebViewController webApp(ActivityController<GetMap> map) throws InterruptedException {
		Page.script.put("GetAttributeList", none -> "Form|Name|value:Main St;");
		Page.script.put("GetAllHighlights", none -> highlight);
		Page.script.put("GetRecordCount", none -> 1);
		Page.script.put("GetResultHeader", mode -> "<table><tr><th>Road</th></tr>");
		Page.script.put("GetResultRecord", args -> "<tr><td>Main St</td></tr>");
		Page.script.put("GetResultFooter", mode -> "</table>");
		Page.script.put("GetHighlightCount", mode -> 1);
		Page.script.put("GetHighlight", args -> highlight);
		return open(press(map, X0 + 100, Y0 + 100), "inapp://WEBAPP?");
	}

	/** Long-presses the first row of a list and picks an item of the menu that opens. */
	private static void contextItem(Activity screen, int item) {
		idle();
		((RecyclerView) screen.findViewById(R.id.rv_recycler_view)).getChildAt(0).performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
				menu.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** A quick tap at a point of the project, which the map takes as a long press; returns the screen it opens. */
	private WebViewController press(ActivityController<GetMap> map, long x, long y) throws InterruptedException {
		tapMap((float) app.GTVView.ToScreenX(x), (float) app.GTVView.ToScreenY(y), 1);
		return leaveMapFor(map, WebViewController.class);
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
	 * The form's photo button, and the other app that the user picks in its dialog: the camera (0), which writes its
	 * picture where the app asks, or the album (1), which hands back the one that the user chooses. Gives the photo's name.
	 */
	private String photo(WebViewController form, int source) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		tap(form, "inapp://camera?id=GTV_IMAGE");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source, source);
		idle();
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(source == 0 ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, asked.getAction());
		File album = new File(app.getCacheDir(), "album.jpg");
		try (OutputStream out = source == 0 ? app.getContentResolver().openOutputStream(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
			: new FileOutputStream(album)) {
			Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			picture.eraseColor(0xFFFF8000);
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(form).receiveResult(asked, Activity.RESULT_OK, source == 0 ? null : new Intent().setData(Uri.fromFile(album)));
		idle();
		return new File(Page.calls.get(Page.calls.size() - 1).replaceAll(".*/temp|\\.jpg.*", "")).getName();
	}

	/** The HTML that a screen's WebView shows. */
	private static String page(WebViewController screen) {
		return shadowOf((WebView) screen.findViewById(R.id.wv)).getLastLoadDataWithBaseURL().data;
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
