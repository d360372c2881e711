/*
 * Checks the project list's first start and a project whose GTM is missing, using Robolectric
 * shadows to read dialogs, preferences and started activities. The first test accepts the user
 * agreement, checks that a shared preference remembers it, and follows the single placeholder card
 * to Login. The second test polls until the data-problem dialog appears.
 */
package gti.software.gtviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GetProjectsTest {

	@Test
	public void firstRunAgreementThenNoProjectsCardOpensLogin() {
		GetProjects activity = Robolectric.buildActivity(GetProjects.class).setup().get();

		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		assertEquals(activity.getString(R.string.user_agreement), shadowOf(eula).getTitle().toString());
		// The agreement flag stays false until the positive button is pressed and the main looper
		// has run.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("EULA_5.0.28", false));
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("EULA_5.0.28", false));

		RecyclerView list = activity.findViewById(R.id.rv_recycler_view);
		// Measuring and laying out the list at 1080 by 1920 creates its child rows, which
		// getChildCount then counts.
		list.measure(1080, 1920);
		list.layout(0, 0, 1080, 1920);
		assertEquals(1, list.getChildCount());
		TextView name = list.getChildAt(0).findViewById(R.id.tv_proj_name);
		assertEquals(activity.getString(R.string.no_projects_device), name.getText().toString());

		list.getChildAt(0).performClick();
		assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aProjectWithoutItsGtmSaysThereIsADataProblem() throws Exception {
		GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();
		SampleProject.install(app);
		// Only the GTM is deleted; the rest of the installed project stays in place.
		new File(app.getFilesDir(), SampleProject.NAME + "/" + SampleProject.NAME + ".gtm").delete();
		SampleProject.openProject();
		String message = "";
		// The loop gives the load up to 500 rounds of idling and 10 ms sleeps, about 5 seconds, to
		// show the data-problem message; a missing dialog message reads as "null" and keeps the
		// loop going.
		for (int i = 0; i < 500 && !message.equals(app.getString(R.string.data_problem)); i++) {
			SampleProject.idle();
			Thread.sleep(10);
			message = String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		}
		assertEquals(app.getString(R.string.data_problem), message);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A failed load leaves app.GTVData null and starts no activity.
		assertNull(app.GTVData);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
