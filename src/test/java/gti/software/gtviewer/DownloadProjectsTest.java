/*
 * Runs the app under Robolectric against a local HTTP data server that each test starts on a free
 * port, serving a temporary folder that holds the sample project, a users file and a projects
 * file. Most tests log in through the Login screen, tick projects in the download list and return
 * to the project list. They then use its long-press menu (update, delete, verify, file list, log),
 * shortcuts, links and drag reordering. Downloads run on the AsyncTask pool and answers come from
 * server threads, so settle, alert and waitForNewer poll instead of assuming work is done.
 * newProcess clears static fields at setup and wherever a test imitates a restart, and the
 * projects field always refers to the project list that was opened last.
 */
package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.idle;
import static gti.software.gtviewer.SampleProject.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dataserver.DataServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import org.robolectric.util.ReflectionHelpers;

/** Logging in to the stand-in data server (stubs/dataserver), downloading the sample project and managing it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadProjectsTest {

	/**
	 * A fresh root per test, used as the server's data directory, so no test sees another's files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Started in startServer and stopped in stopServer; some tests add contexts to it so that
	 * chosen requests get scripted answers.
	 */
	private HttpServer server;
	private File data;
	/**
	 * The single Application Robolectric creates; tests read its files directories, GTVData and
	 * GTVView.
	 */
	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();
	/**
	 * Replaced by logIn and by tests that restart the app; contextItem and waitForNewer act on its
	 * first card.
	 */
	private ActivityController<GetProjects> projects;

	@Before
	public void startServer() throws Exception {
		// Runs before anything else so static download state left by an earlier test cannot leak
		// into this one.
		newProcess();
		data = folder.getRoot();
		// The project lives in a directory named after it, which is the name the projects file
		// refers to.
		SampleProject.writeTo(new File(data, SampleProject.NAME));
		// Each line is user|password|group, so ann belongs to the group crew.
		write("users", "ann|secret|crew\n");
		// Each line is directory|groups|display name; this one offers the sample project to crew
		// only.
		write("projects", SampleProject.NAME + "|crew|" + SampleProject.DISPLAY_NAME + "\n");
		// Port 0 lets the system choose a free port; logIn reads it back from server.getAddress().
		server = DataServer.start(data, 0);
	}

	@After
	public void stopServer() throws InterruptedException {
		// Background requests must finish first, or they could still reach a stopped server or a
		// closed map after the test has ended.
		settle();
		SampleProject.closeMap();
		server.stop(0);
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheRightOneListsTheProjects() throws Exception {
		// The refused login must show invalid_creds before the next login (inside offered) starts
		// over from a new project list.
		logIn("ann", "wrong");
		alert(app.getString(R.string.invalid_creds));
		assertEquals(Arrays.asList(SampleProject.DISPLAY_NAME), offered("ann", "secret"));
	}

	@Test
	public void aDownloadLeavesTheFilesWithTheirSizesAndOpens() throws Exception {
		download();
		// Every server file must have a device copy of the same length under filesDir/<project>;
		// the file name is the assertion message, so a failure names the file.
		for (File file : new File(data, SampleProject.NAME).listFiles()) {
			assertEquals(file.getName(), file.length(), new File(app.getFilesDir(), SampleProject.NAME + "/" + file.getName()).length());
		}
		// A downloaded project's card opens the query screen.
		SampleProject.clickRow(projects.get(), SampleProject.DISPLAY_NAME);
		nextStarted(GetQueries.class);
	}

	@Test
	public void aChangedFileOnTheServerShowsTheProjectAsNewerAndAnUpdateFetchesIt() throws Exception {
		download();
		File gtm = new File(data, SampleProject.NAME + "/" + SampleProject.NAME + ".gtm");
		// New content plus a date an hour ahead makes the server copy newer; pausing and resuming
		// the list makes it check the server again.
		write(SampleProject.NAME + "/" + gtm.getName(), SampleProject.GTM + "; changed\n");
		gtm.setLastModified(System.currentTimeMillis() + 3600000);
		projects.pause().resume();
		// The check runs in the background, so the test waits for the card's suffix instead of
		// reading it at once.
		waitForNewer(true);
		// Updating this one project must clear the suffix and bring the new, longer file.
		contextItem(R.id.upd_project);
		waitForNewer(false);
		assertEquals(gtm.length(), new File(app.getFilesDir(), SampleProject.NAME + "/" + gtm.getName()).length());
	}

	@Test
	public void deleteRemovesTheProjectFromTheDevice() throws Exception {
		download();
		contextItem(R.id.del_project);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(app.getFilesDir(), SampleProject.NAME).exists());
		// With nothing left on the device the list shows its no-projects card.
		SampleProject.clickRow(projects.get(), app.getString(R.string.no_projects_device));
	}

	@Test
	public void verifyFindsAFileCutShort() throws Exception {
		download();
		// A new process and a new list make verify work only from what the download left on disk
		// and in preferences.
		newProcess();
		projects = SampleProject.start();
		settle();
		// Cuts roads.gtg to one byte so its size no longer matches the manifest.
		Files.write(new File(app.getFilesDir(), SampleProject.NAME + "/roads.gtg").toPath(), new byte[1]);
		contextItem(R.id.verify_projects);
		alert(SampleProject.DISPLAY_NAME + " - " + app.getString(R.string.incomplete_file_size) + "\n");
	}

	@Test
	public void theFileListOffersToDeleteAFileOfTheWrongSize() throws Exception {
		download();
		File attributes = new File(app.getFilesDir(), SampleProject.NAME + "/attr.dat");
		// attr.dat cut to one byte; the file list row then shows actual size 1 beside the server's
		// size.
		Files.write(attributes.toPath(), new byte[1]);
		contextItem(R.id.see_file_list);
		FilesListPopup files = Robolectric.buildActivity(FilesListPopup.class, nextStarted(FilesListPopup.class)).setup().get();
		settle();
		// The row text is "filename:<project>/attr.dat", then actual_size and manifest_size lines,
		// each joined by a newline and a space.
		SampleProject.clickRow(files, app.getString(R.string.filename) + ":" + SampleProject.NAME + "/attr.dat\n " + app.getString(R.string.actual_size)
			+ ":1\n " + app.getString(R.string.manifest_size) + ":" + new File(data, SampleProject.NAME + "/attr.dat").length());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(attributes.exists());
	}

	@Test
	public void theLogIsShownAndSentByEmail() throws Exception {
		// No download is needed; the log is reachable from the no-projects card.
		projects = SampleProject.start();
		contextItem(R.id.view_log_file);
		GetLogFile log = Robolectric.buildActivity(GetLogFile.class, nextStarted(GetLogFile.class)).setup().get();
		idle();
		// ISO-8859-1 maps each byte to one char, so the later comparison with the attachment is
		// byte for byte.
		String text = new String(Files.readAllBytes(new File(app.getExternalCacheDir(), "current_log.txt").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(((TextView) log.findViewById(R.id.logView)).getText().toString().contains("GTViewer Version 5.0.28"));
		log.findViewById(R.id.emailLogButton).performClick();
		// The started intent is a chooser; the send intent itself is its EXTRA_INTENT.
		Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		File attached = (File) email.getSerializableExtra("file");
		// The stream must be a content URI built from the provider's authority and the attached
		// file's name, not a file path.
		assertEquals("content://gti.software.gtviewer.provider/documents/" + attached.getName(), email.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals(text, new String(Files.readAllBytes(attached.toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLauncherShortcutOpensTheProjectsMapOrTheListWithoutTheProject() throws Exception {
		download();
		newProcess();
		// The shortcut names the project by its directory and its display name.
		Intent shortcut = new Intent(Intent.ACTION_MAIN).putExtra("projectName", SampleProject.NAME).putExtra("projectDesc", SampleProject.DISPLAY_NAME);
		Robolectric.buildActivity(GetProjects.class, shortcut).setup();
		SampleProject.showMap();
		// Probes the circle's rim: x is the centre's x plus RADIUS, y is the centre's y.
		assertTrue(SampleProject.hasColourNear(SampleProject.mapImage(), SampleProject.CIRCLE[0] + SampleProject.RADIUS, SampleProject.CIRCLE[1], SampleProject.BLUE));
		assertEquals(SampleProject.NAME + ".gtm", app.GTVData.GTMFilename);
		// The same shortcut naming a project absent from the device opens the list, where the
		// sample project is still there to open.
		GetProjects list = Robolectric.buildActivity(GetProjects.class, shortcut.putExtra("projectName", "gone")).setup().get();
		SampleProject.clickRow(list, SampleProject.DISPLAY_NAME);
		nextStarted(GetQueries.class);
	}

	@Test
	public void aLinkOpensTheMapAtItsLatitudeAndLongitudeOrAtItsMapXYInTheRange() throws Exception {
		download();
		// A latitude and longitude link must centre the map on the matching projected point,
		// within one unit.
		Robolectric.buildActivity(GetProjects.class, new Intent(Intent.ACTION_VIEW, Uri.parse("gtviewer://open?prj=demo&lat=50.0&lon=10.0"))).setup();
		nextStarted(GetMap.class);
		DoublePoint centre = app.GTVView.ViewRange.GetCenter();
		assertEquals(1113195, centre.X, 1);
		assertEquals(6446276, centre.Y, 1);
		// cenX and cenY are taken as the project's own map coordinates and used as they are.
		Robolectric.buildActivity(GetProjects.class, new Intent(Intent.ACTION_VIEW,
			Uri.parse("gtviewer://open?prj=demo&cenX=" + SampleProject.CIRCLE[0] + "&cenY=" + SampleProject.CIRCLE[1]))).setup();
		nextStarted(GetMap.class);
		centre = app.GTVView.ViewRange.GetCenter();
		assertEquals(SampleProject.CIRCLE[0], centre.X, 1);
		assertEquals(SampleProject.CIRCLE[1], centre.Y, 1);
		// The same numbers as the first link, now read as map coordinates, lie outside the
		// project's range and bring the gps_out_of_range alert.
		Robolectric.buildActivity(GetProjects.class, new Intent(Intent.ACTION_VIEW, Uri.parse("gtviewer://open?prj=demo&cenX=10.0&cenY=50.0"))).setup();
		alert(app.getString(R.string.gps_out_of_range));
	}

	@Test
	public void draggingACardByItsHandleReordersTheList() throws Exception {
		// A second copy of the sample project, also for crew, gives the list two cards to reorder.
		SampleProject.writeTo(new File(data, "copy"));
		write("projects", SampleProject.NAME + "|crew|" + SampleProject.DISPLAY_NAME + "\ncopy|crew|Demo Copy\n");
		download(SampleProject.DISPLAY_NAME, "Demo Copy");
		RecyclerView list = projects.get().findViewById(R.id.rv_recycler_view);
		// The handle of the second card, the one to drag up.
		View handle = list.getChildAt(1).findViewById(R.id.handle);
		int[] from = new int[2], origin = new int[2];
		handle.getLocationInWindow(from);
		list.getLocationInWindow(origin);
		// Touch events sent to the list use the list's own coordinates, so the handle's window
		// position is taken relative to the list's before adding half its size to hit its centre.
		float x = from[0] - origin[0] + handle.getWidth() / 2f, y = from[1] - origin[1] + handle.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// up until the card's top is just above the first card's, and not past the list's top (where it would scroll)
		float up = list.getChildAt(1).getTop() - list.getChildAt(0).getTop() + 2;
		// Eight moves 20 ms apart, each followed by idle so the list handles every step; with
		// cards 100 px apart, up is 102 and each step goes 12.75 px.
		for (int step = 1; step <= 8; step++) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * step, MotionEvent.ACTION_MOVE, x, y - step * up / 8, 0));
			idle();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, y - up, 0));
		idle();
		// Layout position 0 is the top card, which after the drop must be the copy.
		View top = list.findViewHolderForLayoutPosition(0).itemView;
		assertEquals("Demo Copy", ((TextView) top.findViewById(R.id.tv_proj_name)).getText().toString());
		top.performClick();
		nextStarted(GetQueries.class);
		// The saved "project" preference holds the directory name, not the display name.
		assertEquals("copy", PreferenceManager.getDefaultSharedPreferences(app).getString("project", ""));
	}

	@Test
	public void eachUserIsOfferedTheProjectsOfTheirGroupAndThoseForEveryGroup() throws Exception {
		SampleProject.writeTo(new File(data, "copy"));
		SampleProject.writeTo(new File(data, "shared"));
		// bob's group is written "Office" but the project lists "office", so a match here means
		// groups are compared without regard to case.
		write("users", "ann|secret|crew\nbob|pw|Office\neve|pw|guests\n");
		// An empty groups field offers the project to every group, so both ann and bob see "Demo
		// Shared".
		write("projects", SampleProject.NAME + "|crew|" + SampleProject.DISPLAY_NAME + "\ncopy|office,crew|Demo Copy\nshared||Demo Shared\n");
		assertEquals(Arrays.asList(SampleProject.DISPLAY_NAME, "Demo Copy", "Demo Shared"), offered("ann", "secret"));
		assertEquals(Arrays.asList("Demo Copy", "Demo Shared"), offered("bob", "pw"));
		// With only the crew project left, eve in guests has nothing to download.
		write("projects", SampleProject.NAME + "|crew|" + SampleProject.DISPLAY_NAME + "\n");
		logIn("eve", "pw");
		alert(app.getString(R.string.no_projects_available));
	}

	@Test
	public void aProjectIsOfferedAsCurrentOlderOrNewerByTheServersDate() throws Exception {
		download();
		// Right after a download the server's dates equal the device's, so the status is current.
		assertEquals(app.getString(R.string.current), status());
		File[] files = new File(data, SampleProject.NAME).listFiles();
		for (File file : files) {
			// All server files a day older: the device now holds a newer version than the server.
			file.setLastModified(file.lastModified() - 86400000);
		}
		assertEquals(app.getString(R.string.older), status());
		// One server file a day ahead is enough for newer_available.
		files[0].setLastModified(System.currentTimeMillis() + 86400000);
		assertEquals(app.getString(R.string.newer_available), status());
	}

	@Test
	public void anUpdateFetchesOnlyMissingNewerOrResizedFiles() throws Exception {
		download();
		// An update straight after a download has nothing to fetch.
		contextItem(R.id.upd_all_projects);
		alert(app.getString(R.string.no_new_files));
		File local = new File(app.getFilesDir(), SampleProject.NAME);
		// First case: a file missing on the device.
		new File(local, "roads.gtg").delete();
		File attributes = new File(data, SampleProject.NAME + "/attr.dat");
		// Second case: attr.dat changes size, and its old date is restored after the write so that
		// size alone differs.
		long date = attributes.lastModified();
		write(SampleProject.NAME + "/attr.dat", "Main St|4\nJ. Smith\n");
		attributes.setLastModified(date);
		File colours = new File(local, "colors.ctb");
		// Fourth case: only the device copy's date changes; the final check that it stays 0 shows
		// this alone does not fetch the file.
		colours.setLastModified(0);
		// Third case: the .gtm changes and is dated an hour ahead.
		File gtm = new File(data, SampleProject.NAME + "/" + SampleProject.NAME + ".gtm");
		write(SampleProject.NAME + "/" + gtm.getName(), SampleProject.GTM + "; changed\n");
		gtm.setLastModified(System.currentTimeMillis() + 3600000);
		contextItem(R.id.upd_all_projects);
		settle();
		assertEquals(new File(data, SampleProject.NAME + "/roads.gtg").length(), new File(local, "roads.gtg").length());
		assertEquals(attributes.length(), new File(local, "attr.dat").length());
		assertEquals(gtm.length(), new File(local, gtm.getName()).length());
		assertEquals(0, colours.lastModified());
		// After the update the card must no longer offer a newer version.
		waitForNewer(false);
	}

	@Test
	public void verifyAfterAnErrorReportsAMissingFile() throws Exception {
		download();
		// Without its .gtm the project fails to open with data_problem; verify then names the file
		// as missing.
		new File(app.getFilesDir(), SampleProject.NAME + "/" + SampleProject.NAME + ".gtm").delete();
		SampleProject.clickRow(projects.get(), SampleProject.DISPLAY_NAME);
		alert(app.getString(R.string.data_problem));
		contextItem(R.id.verify_projects);
		alert(SampleProject.DISPLAY_NAME + " - " + app.getString(R.string.incomplete_missing) + "\n");
	}

	@Test
	public void deleteOnTheNoProjectsCardKeepsTheAppsFiles() throws Exception {
		projects = SampleProject.start();
		// A file directly in filesDir, outside any project directory.
		File kept = new File(app.getFilesDir(), "roads.gtg");
		Files.write(kept.toPath(), new byte[1]);
		contextItem(R.id.del_project);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Deleting from the no-projects card must leave files outside projects alone.
		assertTrue(kept.exists());
	}

	@Test
	public void aServerErrorForTheProjectListIsShown() throws Exception {
		// The project list after login comes from the manifest request, so its 500 status line is
		// what the alert shows.
		failManifests();
		logIn("ann", "secret");
		alert("500 Internal Server Error");
	}

	/** Makes the server answer every manifest request with an error status. */
	private void failManifests() {
		// HttpServer routes a request to the context with the longest matching path, so this path
		// takes the manifest requests from the server's own handling.
		server.createContext("/gtviewer/getmanifest.aspx", exchange -> {
			// A length of -1 sends the headers with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
	}

	@Test
	public void aFileThatTheServerAnswersWithAnErrorStatusIsReportedByName() throws Exception {
		// The alert names the file and the server's status line.
		server.createContext("/gtviewer/" + SampleProject.NAME + "/roads.gtg.zip", exchange -> send(exchange, 404, null));
		startDownload();
		alert("There was a problem downloading file: roads.gtg Error: 404 Not Found");
	}

	@Test
	public void aFileWhoseArchiveFailsToExtractIsReportedWithTheArchivesError() throws Exception {
		byte[] zip = zipped("roads.gtg");
		// the entry's data, after its local header (30 bytes and the name), starts with a deflate block of the reserved type 3
		zip[30 + "roads.gtg".length()] = 7;
		server.createContext("/gtviewer/" + SampleProject.NAME + "/roads.gtg.zip", exchange -> send(exchange, 200, zip));
		startDownload();
		alert("There was a problem downloading file: roads.gtg Error: net.lingala.zip4j.exception.ZipException: java.io.IOException: invalid block type");
	}

	@Test
	public void aListRecreatedDuringADownloadFetchesTheFileUnderWayAndNoEarlierOneAgain() throws Exception {
		// Server threads add to the list while the test thread reads it, hence the synchronized
		// list.
		List<String> fetched = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch recreated = new CountDownLatch(1);
		server.createContext("/gtviewer/" + SampleProject.NAME + "/", exchange -> {
			// Drops everything up to the last slash and a trailing .zip: ".../roads.gtg.zip"
			// becomes "roads.gtg".
			String name = exchange.getRequestURI().getPath().replaceAll(".*/|\\.zip$", "");
			fetched.add(name);
			// Only the first request for roads.gtg is held; the one made after the list is
			// recreated gets the file.
			if (name.equals("roads.gtg") && Collections.frequency(fetched, name) == 1) {
				// held until the list is re-created, and lost with the list that asked for it
				try {
					recreated.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				// The list that asked has gone, so this error reaches no screen.
				send(exchange, 503, null);
			} else {
				send(exchange, 200, zipped(name));
			}
		});
		ActivityController<DownloadProjectsActivity> list = startDownload();
		// Recreates the list only once the roads.gtg request has arrived, so the download is
		// surely under way.
		SampleProject.waitFor(() -> fetched.contains("roads.gtg"));
		list.recreate();
		recreated.countDown();
		projects.newIntent(nextStarted(GetProjects.class)).restart().start().resume();
		settle();
		for (File file : new File(data, SampleProject.NAME).listFiles()) {
			// roads.gtg must be asked for exactly twice and every other file once, and each must
			// end with the server's size.
			assertEquals(file.getName(), file.getName().equals("roads.gtg") ? 2 : 1, Collections.frequency(fetched, file.getName()));
			assertEquals(file.getName(), file.length(), new File(app.getFilesDir(), SampleProject.NAME + "/" + file.getName()).length());
		}
	}

	/** A file of the sample project zipped as the server sends it. */
	private byte[] zipped(String name) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The stream is closed before toByteArray, which writes the zip's central directory;
		// without it the archive would be incomplete.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(name));
			out.write(Files.readAllBytes(new File(data, SampleProject.NAME + "/" + name).toPath()));
		}
		return zip.toByteArray();
	}

	/** Answers a request with this status and body (null for none). */
	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		// -1 means no body; otherwise the exact length is declared up front.
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	@Test
	public void aServerErrorOnTheUpdateCheckKeepsTheSavedProjectList() throws Exception {
		download();
		// The project list from the last manifest is kept on the device under the request's name.
		File manifest = new File(app.getFilesDir(), "getmanifest.aspx");
		List<String> saved = Files.readAllLines(manifest.toPath());
		failManifests();
		projects.pause().resume();
		settle();
		// A failed update check must not overwrite the saved list with the error.
		assertEquals(saved, Files.readAllLines(manifest.toPath()));
	}

	@Test
	public void anUpdateWorksAfterAnEmptyListOfDownloadedFilesWasSaved() throws Exception {
		download();
		// An empty saved list of downloaded names and dates must not break the update, which still
		// finds nothing new.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("namesDatesList", "").commit();
		contextItem(R.id.upd_all_projects);
		alert(app.getString(R.string.no_new_files));
	}

	/** The names of the projects that the list after a login offers. */
	private List<String> offered(String user, String password) throws Exception {
		List<String> names = new ArrayList<>();
		RecyclerView rows = projectsToDownload(user, password).findViewById(R.id.rv_recycler_view);
		// getChildCount counts only the rows laid out on screen, so only those names are returned.
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_proj_name)).getText().toString());
		}
		return names;
	}

	/** Logs in again and returns what the list of projects to download says of the sample project. */
	private String status() throws Exception {
		String date = ((TextView) projectsToDownload("ann", "secret").findViewById(R.id.tv_proj_date)).getText().toString();
		// Keeps the text after the last " - ": "<date> - X" gives "X".
		return date.substring(date.lastIndexOf(" - ") + 3);
	}

	/** Logs in, ticks projects, downloads them and returns to the project list. */
	private void download(String... names) throws Exception {
		startDownload(names);
		// The intent the download list started on finishing is delivered to the existing project
		// list, which then restarts as on returning to it.
		projects.newIntent(nextStarted(GetProjects.class)).restart().start().resume();
		settle();
	}

	/** Logs in, ticks projects (the sample project when none is named) and starts downloading them; returns the list that downloads them. */
	private ActivityController<DownloadProjectsActivity> startDownload(String... names) throws Exception {
		logIn("ann", "secret");
		// Built from the intent Login started, so the list shows what the server offered this
		// user.
		ActivityController<DownloadProjectsActivity> list = Robolectric.buildActivity(DownloadProjectsActivity.class, nextStarted(DownloadProjectsActivity.class)).setup();
		idle();
		// With no names given, the sample project is ticked.
		for (String name : names.length == 0 ? new String[] { SampleProject.DISPLAY_NAME } : names) {
			SampleProject.clickRow(list.get(), name);
		}
		// The download goes on in the background; callers wait with settle or alert.
		list.get().findViewById(R.id.downloadButton).performClick();
		return list;
	}

	/** Logs in and returns the list of projects to download that opens. */
	private DownloadProjectsActivity projectsToDownload(String user, String password) throws Exception {
		logIn(user, password);
		DownloadProjectsActivity list = Robolectric.buildActivity(DownloadProjectsActivity.class, nextStarted(DownloadProjectsActivity.class)).setup().get();
		idle();
		return list;
	}

	/** From the app's start to the Login screen, where the user types the server and an account and logs in. */
	private void logIn(String user, String password) throws Exception {
		// Each login begins from a new project list whose server button opens Login; the list is
		// then paused and stopped as when leaving it.
		projects = SampleProject.start();
		projects.get().findViewById(R.id.serverButton).performClick();
		projects.pause().stop();
		Login login = Robolectric.buildActivity(Login.class, nextStarted(Login.class)).setup().get();
		((TextView) login.findViewById(R.id.server)).setText("127.0.0.1:" + server.getAddress().getPort());
		((TextView) login.findViewById(R.id.username)).setText(user);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	/** Long-presses the first card of the project list and picks an item of the menu that opens. */
	private void contextItem(int item) {
		// Only the first card is used; tests call this when that card is the one they mean.
		View card = ((RecyclerView) projects.get().findViewById(R.id.rv_recycler_view)).getChildAt(0);
		card.performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			// Menu entries are matched by item id, so their order in the menu does not matter.
			if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
				menu.performItemClick(null, i, i);
			}
		}
		// Lets the chosen item's work and any dialog it shows reach the main thread.
		idle();
	}

	/** The app's download code and screen size as a new process of the app has them (it keeps the Application and the manifest it meets). */
	private static void newProcess() {
		// Zero sizes make the list measure the screen again, as on a fresh start.
		ReflectionHelpers.setStaticField(GetProjects.class, "screenWidth", 0);
		ReflectionHelpers.setStaticField(GetProjects.class, "screenHeight", 0);
		// Nulls and an empty list drop the manifest code's cached app, context and entries.
		ReflectionHelpers.setStaticField(GTViewer_Manifest.class, "gtviewer", null);
		ReflectionHelpers.setStaticField(GTViewer_Manifest.class, "appContext", null);
		ReflectionHelpers.setStaticField(GTViewer_Manifest.class, "manifestArray", new ArrayList<String>());
	}

	/** Waits until the project's card says, or no longer says, that a newer version is available. */
	private void waitForNewer(boolean newer) throws InterruptedException {
		String suffix = " - " + app.getString(R.string.newer_available);
		TextView date = null;
		// Up to 1000 tries 10 ms apart; the card is looked up again each time because the list may
		// rebind it.
		for (int i = 0; i < 1000 && (date == null || date.getText().toString().endsWith(suffix) != newer); i++) {
			idle();
			date = ((RecyclerView) projects.get().findViewById(R.id.rv_recycler_view)).getChildAt(0).findViewById(R.id.tv_proj_date);
			Thread.sleep(10);
		}
		// The card's text is the message, so a timeout shows what it said instead.
		assertEquals(date.getText().toString(), newer, date.getText().toString().endsWith(suffix));
	}

	/** Waits until the app's background requests and what they post to the main thread are done. */
	private static void settle() throws InterruptedException {
		// The pool is declared as an Executor, but its counts need the ThreadPoolExecutor it is.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Five quiet checks in a row cover gaps where a finished task posts new work; 3000 tries,
		// about 30 s, fail the test as still busy.
		for (int i = 0, quiet = 0; quiet < 5; i++) {
			assertTrue("the app is still busy", i < 3000);
			idle();
			// Equal completed and total counts mean no task is queued or running.
			quiet = tasks.getCompletedTaskCount() == tasks.getTaskCount() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			Thread.sleep(10);
		}
	}

	/** Waits for the app to show an alert with this message. */
	static void alert(String message) throws InterruptedException {
		String shown = null;
		// Polls the latest dialog up to 1000 times, about 10 s; only a showing AlertDialog's
		// message counts.
		for (int i = 0; i < 1000 && !message.equals(shown); i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				// String.valueOf turns a dialog without a message into "null" instead of throwing.
				shown = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
			}
			Thread.sleep(10);
		}
		assertEquals(message, shown);
	}

	private void write(String name, String text) throws Exception {
		// Overwrites the file under the data directory as UTF-8; the write moves its date, which
		// some tests set back.
		Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
