/*
 * Drives favourite views as a user would: adding one from the map's drawer, opening the favourites
 * list, choosing a row, renaming and removing rows through a row's context menu, and clearing them
 * all. The helpers press the same widgets a user presses, then idle so that dialogs, toasts and
 * list rows are up to date before rows reads the TextViews of the RecyclerView's children. Each
 * test ends by closing the map.
 */
package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.EditText;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourite views of the sample project: saved from the map, listed, gone back to, renamed and removed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GetFavoritesTest {

	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();

	@After
	public void closeMap() {
		SampleProject.closeMap();
	}

	@Test
	public void aSavedFavouriteIsListedAndTakesTheMapBackToItsView() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		// The view is kept from before the drag; the asserts at the end compare the view returned
		// to with this one.
		GTViewer_View_Position saved = new GTViewer_View_Position(app.GTVView.ViewPosition);
		addFavourite(map, "Home");
		assertEquals(app.getString(R.string.fav_saved), ShadowToast.getTextOfLatestToast());
		// The drag moves the map away, so going back to the favourite has a change to undo.
		GetMapTest.drag(100, 200, 160, 240);
		mapImage();

		map.get().findViewById(R.id.favoritesButton).performClick();
		GetFavorites favourites = leaveMapFor(map, GetFavorites.class);
		assertEquals(List.of("Home"), rows(favourites));
		clickRow(favourites, "Home");
		// The map is destroyed and shown again, so the asserts check the view the favourite sets
		// on a new map: the centre within 0.01 and the scale within 1e-9.
		map.destroy();
		showMap();
		mapImage();
		assertEquals(saved.ViewCenter.X, app.GTVView.ViewPosition.ViewCenter.X, 0.01);
		assertEquals(saved.ViewCenter.Y, app.GTVView.ViewPosition.ViewCenter.Y, 0.01);
		assertEquals(saved.ViewScale, app.GTVView.ViewPosition.ViewScale, 1e-9);
	}

	@Test
	public void renameAndRemoveChangeTheListForGood() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		addFavourite(map, "Home");
		addFavourite(map, "Depot");
		addFavourite(map, "Yard");
		map.get().findViewById(R.id.favoritesButton).performClick();
		ActivityController<GetFavorites> controller = Robolectric.buildActivity(GetFavorites.class, nextStarted(GetFavorites.class)).setup();
		GetFavorites favourites = controller.get();
		// The order is read from the screen rather than assumed, so the test works with whatever
		// order the list gives the three names.
		List<String> names = rows(favourites);
		assertEquals(3, names.size());

		choose(favourites, names.get(0), R.id.edit_favorite);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Office");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		names.set(0, "Office");
		// The rename must change only that one row, in place, leaving the order and the other rows
		// as they were.
		assertEquals(names, rows(favourites));

		choose(favourites, "Office", R.id.rem_favorite);
		names.remove(0);
		assertEquals(names, rows(favourites));
		choose(favourites, names.get(0), R.id.rem_favorite);
		names.remove(0);
		assertEquals(names, rows(favourites));
		// After a pause and resume the list must still hold the single remaining row, so the
		// removals stay in effect when the screen returns.
		controller.pause().resume();
		assertEquals(names, rows(favourites));

		// Remove All is confirmed with the dialog's neutral button; pressing Restore afterwards
		// still leaves only the no-favourites row.
		favourites.findViewById(R.id.remAllButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		favourites.findViewById(R.id.restoreFavsButton).performClick();
		assertEquals(List.of(app.getString(R.string.no_favs)), rows(favourites));
	}

	@Test
	public void removingTheLastFavouriteShowsTheEmptyList() throws Exception {
		ActivityController<GetMap> map = openMap();
		mapImage();
		addFavourite(map, "Home");
		map.get().findViewById(R.id.favoritesButton).performClick();
		GetFavorites favourites = leaveMapFor(map, GetFavorites.class);
		choose(favourites, "Home", R.id.rem_favorite);
		// With no favourites left, the list shows one row holding the no_favs text instead of
		// being empty.
		assertEquals(List.of(app.getString(R.string.no_favs)), rows(favourites));
	}

	/** Drawer, Add Favorite, a description, OK. */
	private static void addFavourite(ActivityController<GetMap> map, String name) throws InterruptedException {
		drawer(map.get(), R.string.menu_add_fav);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the save and its toast finish before the caller checks them.
		idle();
	}

	/** Long-presses a row and picks an item of its context menu. */
	private static void choose(GetFavorites favourites, String row, int item) {
		RecyclerView list = favourites.findViewById(R.id.rv_recycler_view);
		// Only a row whose text matches is long-pressed; if none matches, nothing is pressed, yet
		// the menu item is still sent below.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (row.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_text)).getText().toString())) {
				list.getChildAt(i).performLongClick();
			}
		}
		favourites.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
		idle();
	}

	private static List<String> rows(GetFavorites favourites) {
		// Idling first lets pending list updates reach the RecyclerView; only children laid out at
		// that moment are read.
		idle();
		RecyclerView list = favourites.findViewById(R.id.rv_recycler_view);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_text)).getText().toString());
		}
		return names;
	}
}
