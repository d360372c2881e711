/*
 * Runs the sample's "Find Road" query, either from the project home or from a gtviewer: link, and
 * checks the results list and the map after a row is chosen. search walks through the query card,
 * the prompt screen and Search, and returns the results activity. showRoadOnMap picks the Main St
 * row, opens the map, and checks the view centre and the road's colour. Each test closes the map
 * afterwards.
 */
package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Searching the sample project's query "Find Road" from the project home or from a gtviewer: link,
 * and choosing a record.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GetQueryResultsTest {

	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();
	@After
	public void closeMap() {
		SampleProject.closeMap();
	}

	@Test
	public void aMatchingNameFindsTheRoadAndChoosingItCentresAndHighlightsIt() throws Exception {
		showRoadOnMap(search("Main"));
	}

	@Test
	public void aNameThatMatchesNothingSaysNoRecordsFound() throws Exception {
		GetQueryResults results = search("Elm");
		clickRow(results, app.getString(R.string.no_records));
		assertEquals(app.getString(R.string.no_records), ShadowToast.getTextOfLatestToast());
		// Choosing the no-records row only shows a toast and starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anEmptyPromptMatchesEveryRecord() throws Exception {
		RecyclerView rows = search("").findViewById(R.id.query_results_rv);
		// An empty prompt matches the sample's only road, so the adapter holds exactly one row.
		assertEquals(1, rows.getAdapter().getItemCount());
		assertEquals("Name: Main St", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_text)).getText().toString());
	}

	@Test
	public void aLinkWithAQueryShowsItsRecordsAndChoosingOneLocatesIt() throws Exception {
		install(app);
		ActivityController<GetProjects> projects = Robolectric.buildActivity(GetProjects.class).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The link gives the project as prj, the query by name with %20 for its space, and the
		// first prompt value as p1. It is delivered through newIntent to the project list that is
		// already running, after the agreement has been accepted.
		projects.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gtviewer://open?prj=demo&query=Find%20Road&p1=Main")));
		showRoadOnMap(Robolectric.buildActivity(GetQueryResults.class, nextStarted(GetQueryResults.class)).setup().get());
	}

	/** From the app's start: the project home's query card, the prompt, Search. */
	private GetQueryResults search(String name) throws Exception {
		install(app);
		openProject();
		GetQueries home = Robolectric.buildActivity(GetQueries.class, nextStarted(GetQueries.class)).setup().get();
		clickRow(home, "Find Road");
		GetPrompts prompts = Robolectric.buildActivity(GetPrompts.class, nextStarted(GetPrompts.class)).setup().get();
		// GetPrompts.tvs is a static list; its first field takes the road name.
		GetPrompts.tvs.get(0).getEditText().setText(name);
		// The Search button is the first child of the prompts layout's last child.
		LinearLayout fields = prompts.findViewById(R.id.prompts_ll);
		((LinearLayout) fields.getChildAt(fields.getChildCount() - 1)).getChildAt(0).performClick();
		return Robolectric.buildActivity(GetQueryResults.class, nextStarted(GetQueryResults.class)).setup().get();
	}

	private void showRoadOnMap(GetQueryResults results) throws Exception {
		clickRow(results, "Name: Main St");
		showMap();
		Bitmap image = mapImage();
		DoublePoint centre = app.GTVView.ViewPosition.ViewCenter;
		// The centre must lie at the midpoint of the line's first and last vertices, within 0.5
		// units; for example, vertices at x 0 and 200 give a centre x of 100.
		assertEquals((LINE[0][0] + LINE[2][0]) / 2.0, centre.X, 0.5);
		assertEquals((LINE[0][1] + LINE[2][1]) / 2.0, centre.Y, 0.5);
		// The road's middle segment must show in 0xFFFF00FF and no longer in red, so the chosen
		// record is drawn differently from its category's colour.
		assertTrue(hasColourNear(image, (LINE[1][0] + LINE[2][0]) / 2, LINE[1][1], 0xFFFF00FF));
		assertFalse(hasColourNear(image, (LINE[1][0] + LINE[2][0]) / 2, LINE[1][1], RED));
	}
}
