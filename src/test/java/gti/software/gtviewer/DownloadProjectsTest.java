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
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import dataserver.DataServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Logging in to the stand-in data server (stubs/dataserver), downloading the sample project and managing it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadProjectsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private File data;
	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();
	private ActivityController<GetProjects> projects;

	@Before
	public void startServer() throws Exception {
		// each test is a new start of the app, whose download code keeps the Application it first meets
		ReflectionHelpers.setStaticField(GTViewer_Manifest.class, "gtviewer", null);
		data = folder.getRoot();
		SampleProject.writeTo(new File(data, SampleProject.NAME));
		write("users", "ann|secret|crew\n");
		write("projects", SampleProject.NAME + "|crew|" + SampleProject.DISPLAY_NAME + "\n");
		server = DataServer.start(data, 0);
	}

	@After
	public void stopServer() throws InterruptedException {
		settle();
		server.stop(0);
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheRightOneListsTheProjects() throws Exception {
		logIn("ann", "wrong");
		alert(app.getString(R.string.invalid_creds));
		logIn("ann", "secret");
		DownloadProjectsActivity list = Robolectric.buildActivity(DownloadProjectsActivity.class, nextStarted(DownloadProjectsActivity.class)).setup().get();
		SampleProject.clickRow(list, SampleProject.DISPLAY_NAME);
	}

	@Test
	public void aDownloadLeavesTheFilesWithTheirSizesAndOpens() throws Exception {
		download();
		for (File file : new File(data, SampleProject.NAME).listFiles()) {
			assertEquals(file.getName(), file.length(), new File(app.getFilesDir(), SampleProject.NAME + "/" + file.getName()).length());
		}
		SampleProject.clickRow(projects.get(), SampleProject.DISPLAY_NAME);
		nextStarted(GetQueries.class);
	}

	@Test
	public void aChangedFileOnTheServerShowsTheProjectAsNewerAndAnUpdateFetchesIt() throws Exception {
		download();
		File gtm = new File(data, SampleProject.NAME + "/" + SampleProject.NAME + ".gtm");
		write(SampleProject.NAME + "/" + gtm.getName(), SampleProject.GTM + "; changed\n");
		gtm.setLastModified(System.currentTimeMillis() + 3600000);
		projects.pause().resume();
		waitForNewer(true);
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
		SampleProject.clickRow(projects.get(), app.getString(R.string.no_projects_device));
	}

	@Test
	public void verifyFindsAFileCutShort() throws Exception {
		download();
		Files.write(new File(app.getFilesDir(), SampleProject.NAME + "/roads.gtg").toPath(), new byte[1]);
		contextItem(R.id.verify_projects);
		alert(SampleProject.DISPLAY_NAME + " - " + app.getString(R.string.incomplete_file_size) + "\n");
	}

	@Test
	public void theFileListOffersToDeleteAFileOfTheWrongSize() throws Exception {
		download();
		File attributes = new File(app.getFilesDir(), SampleProject.NAME + "/attr.dat");
		Files.write(attributes.toPath(), new byte[1]);
		contextItem(R.id.see_file_list);
		FilesListPopup files = Robolectric.buildActivity(FilesListPopup.class, nextStarted(FilesListPopup.class)).setup().get();
		settle();
		SampleProject.clickRow(files, app.getString(R.string.filename) + ":" + SampleProject.NAME + "/attr.dat\n " + app.getString(R.string.actual_size)
			+ ":1\n " + app.getString(R.string.manifest_size) + ":" + new File(data, SampleProject.NAME + "/attr.dat").length());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(attributes.exists());
	}

	@Test
	public void theLogIsShownAndSentByEmail() throws Exception {
		projects = SampleProject.start();
		contextItem(R.id.view_log_file);
		GetLogFile log = Robolectric.buildActivity(GetLogFile.class, nextStarted(GetLogFile.class)).setup().get();
		idle();
		String text = new String(Files.readAllBytes(new File(app.getExternalCacheDir(), "current_log.txt").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(((TextView) log.findViewById(R.id.logView)).getText().toString().contains("GTViewer Version 5.0.28"));
		log.findViewById(R.id.emailLogButton).performClick();
		Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		File attached = (File) email.getSerializableExtra("file");
		assertEquals("content://gti.software.gtviewer.provider/documents/" + attached.getName(), email.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals(text, new String(Files.readAllBytes(attached.toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void aLauncherShortcutOpensTheProjectsMap() throws Exception {
		download();
		Intent shortcut = new Intent(Intent.ACTION_MAIN).putExtra("projectName", SampleProject.NAME).putExtra("projectDesc", SampleProject.DISPLAY_NAME);
		Robolectric.buildActivity(GetProjects.class, shortcut).setup();
		nextStarted(GetMap.class);
		assertEquals(SampleProject.NAME + ".gtm", app.GTVData.GTMFilename);
	}

	@Test
	public void aLinkOpensTheMapAtItsLatitudeAndLongitude() throws Exception {
		download();
		Robolectric.buildActivity(GetProjects.class, new Intent(Intent.ACTION_VIEW, Uri.parse("gtviewer://open?prj=demo&lat=50.0&lon=10.0"))).setup();
		nextStarted(GetMap.class);
		DoublePoint centre = app.GTVView.ViewRange.GetCenter();
		assertEquals(1113195, centre.X, 1);
		assertEquals(6446276, centre.Y, 1);
	}

	/** Logs in, ticks the sample project, downloads it and returns to the project list. */
	private void download() throws Exception {
		logIn("ann", "secret");
		DownloadProjectsActivity list = Robolectric.buildActivity(DownloadProjectsActivity.class, nextStarted(DownloadProjectsActivity.class)).setup().get();
		SampleProject.clickRow(list, SampleProject.DISPLAY_NAME);
		list.findViewById(R.id.downloadButton).performClick();
		projects.newIntent(nextStarted(GetProjects.class)).restart().start().resume();
		idle();
	}

	/** From the app's start to the Login screen, where the user types the server and an account and logs in. */
	private Login logIn(String user, String password) throws Exception {
		projects = SampleProject.start();
		projects.get().findViewById(R.id.serverButton).performClick();
		projects.pause().stop();
		Login login = Robolectric.buildActivity(Login.class, nextStarted(Login.class)).setup().get();
		((TextView) login.findViewById(R.id.server)).setText("127.0.0.1:" + server.getAddress().getPort());
		((TextView) login.findViewById(R.id.username)).setText(user);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	/** Long-presses the project's card on the project list and picks an item of the menu that opens. */
	private void contextItem(int item) {
		View card = ((RecyclerView) projects.get().findViewById(R.id.rv_recycler_view)).getChildAt(0);
		card.performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
				menu.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** Waits until the project's card says, or no longer says, that a newer version is available. */
	private void waitForNewer(boolean newer) throws InterruptedException {
		String suffix = " - " + app.getString(R.string.newer_available);
		TextView date = null;
		for (int i = 0; i < 1000 && (date == null || date.getText().toString().endsWith(suffix) != newer); i++) {
			idle();
			date = ((RecyclerView) projects.get().findViewById(R.id.rv_recycler_view)).getChildAt(0).findViewById(R.id.tv_proj_date);
			Thread.sleep(10);
		}
		assertEquals(date.getText().toString(), newer, date.getText().toString().endsWith(suffix));
	}

	/** Waits until the app's background requests and what they post to the main thread are done. */
	private static void settle() throws InterruptedException {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0; quiet < 5; ) {
			idle();
			quiet = tasks.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			Thread.sleep(10);
		}
	}

	/** Waits for the app to show an alert with this message. */
	static void alert(String message) throws InterruptedException {
		String shown = null;
		for (int i = 0; i < 1000 && !message.equals(shown); i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				shown = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
			}
			Thread.sleep(10);
		}
		assertEquals(message, shown);
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
