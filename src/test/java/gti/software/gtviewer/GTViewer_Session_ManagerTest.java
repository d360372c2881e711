/*
 * Round-trips redline elements through the session file and through the post and update text used
 * for shared items. Helpers build three keyed and styled elements, add them to a manager with
 * ranges computed from a font-less rendering context, and save. The tests then reload into a fresh
 * manager and compare element by element. Other tests cover importing, refusing a headerless file,
 * elements past 32767 points, deletions surviving a save, and posting then replaying a server
 * answer. Each test writes the same file path before reading it.
 */
package gti.software.gtviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GTViewer_Session_ManagerTest {

	/**
	 * The application serves as the context for the managers and the rendering context.
	 */
	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();
	private final String sessionFile = new File(app.getFilesDir(), "Session_Graphics_Demo.gtg").getPath();

	/**
	 * A freehand line, a text and a symbol styled as the redline overlay styles them, each keyed
	 * (record ids 40, 41, 42) and tagged as an update leaves a shared item.
	 */
	private List<GTV_Base_Element> sharedRedlines() {
		GTV_LineString32_Element line = new GTV_LineString32_Element();
		line.InitializePointList(3);
		line.pointList[0].X = 1204000; line.pointList[0].Y = 3310500;
		line.pointList[1].X = 1204650; line.pointList[1].Y = 3310720;
		// Three billion exceeds Integer.MAX_VALUE (2147483647), so the round trip covers
		// coordinates beyond a signed 32-bit int.
		line.pointList[2].X = 3000000000L; line.pointList[2].Y = 3311000;
		GTV_Text32_Element text = new GTV_Text32_Element();
		text.Origin = new GTV_ElementLongPoint(1204100, 3310600);
		// The text holds a non-ASCII degree sign, the | and = used in update lines, a newline
		// (post text is split on newlines) and a backslash, and all must survive.
		text.Text = "Pole 12° | a=b\nnew \\ line";
		text.Justification = 104;
		// The chained assignment sets both multipliers to 555.
		text.HeightMult = text.LengthMult = 555;
		text.Rotation = 0.25f;
		GTV_Symbol32_Element symbol = new GTV_Symbol32_Element();
		symbol.Origin = new GTV_ElementLongPoint(1204300, 3310900);
		symbol.Rotation = 1.5f;
		List<GTV_Base_Element> redlines = Arrays.asList(line, text, symbol);
		for (int i = 0; i < redlines.size(); i++) {
			GTV_Base_Element ele = redlines.get(i);
			ele.SetElementWeight((short) 2);
			ele.SetElementColorId((short) 3);
			ele.SetElementStyleId((short) 1);
			// Record ids 40, 41 and 42 are the ids the last test's simulated server answers under.
			ele.SetKeys(Integer.MAX_VALUE, 40 + i);
			// The note value x|y also carries a pipe, and assertSameItems checks that every read
			// item is still a shared-data item.
			ele.SetEmbeddedDataString("\\tGTShare\\aUser\\vbob\\aNote\\vx|y");
		}
		return redlines;
	}

	/** The smallest rendering context the app builds: GTViewer_View's, before a project is loaded (no fonts). */
	private GTV_Rendering_Context renderingContext() {
		GTV_Rendering_Context rc = new GTV_Rendering_Context();
		rc.Initialize(app);
		return rc;
	}

	private GTViewer_Session_Manager managerWith(List<GTV_Base_Element> redlines, GTV_Rendering_Context rc) {
		GTViewer_Session_Manager mgr = new GTViewer_Session_Manager(sessionFile, app);
		for (GTV_Base_Element ele : redlines) {
			// Each item's range comes from the element's own range in this rendering context,
			// converted to long coordinates.
			mgr.Add(new GTViewer_SessionItem(ele.GetElementRange(rc).toLongRange(), ele));
		}
		return mgr;
	}

	private static void assertSameItems(List<GTV_Base_Element> written, GTViewer_Session_Manager read) {
		// Sizes are compared first, so missing or extra items fail before the index loop.
		assertEquals(written.size(), read.itemList.size());
		for (int i = 0; i < written.size(); i++) {
			GTV_Base_Element ele = read.itemList.get(i).Ele;
			// The element type is the failure message, so a failed comparison names which element
			// broke.
			assertTrue(ele.GetElementType().toString(), written.get(i).Compare(ele));
			assertEquals(written.get(i).ToAscii(), ele.ToAscii());
			if (ele instanceof GTV_Text32_Element) {
				// Text is compared on its own as well, since Compare and ToAscii may not cover
				// every character.
				assertEquals(((GTV_Text32_Element) written.get(i)).Text, ((GTV_Text32_Element) ele).Text);
			}
			assertTrue(read.itemList.get(i).IsSharedDataItem());
		}
	}

	@Test
	public void savedRedlinesLoadAndImportAsWritten() throws Exception {
		GTV_Rendering_Context rc = renderingContext();
		List<GTV_Base_Element> redlines = sharedRedlines();
		assertTrue(managerWith(redlines, rc).Save());

		GTViewer_Session_Manager loaded = new GTViewer_Session_Manager(sessionFile, app);
		assertTrue(loaded.Load(rc));
		assertSameItems(redlines, loaded);

		// Importing into a manager whose own file is a different path keeps the source file
		// unchanged for the headerless check below.
		GTViewer_Session_Manager imported = new GTViewer_Session_Manager(sessionFile + ".new", app);
		assertTrue(imported.ImportFromFile(sessionFile, rc));
		assertSameItems(redlines, imported);

		// A file that does not open with the header record is refused whole.
		GTV_Unmapped_File headless = new GTV_Unmapped_File(sessionFile);
		// This rewrites the session file with a lone line element and no leading header record.
		headless.OpenFileForWrite(sessionFile);
		redlines.get(0).WriteElementToFile(headless);
		headless.CloseFile();
		assertFalse(imported.ImportFromFile(sessionFile, rc));
		// The refused import leaves the three items from the earlier import untouched.
		assertEquals(redlines.size(), imported.itemList.size());
	}

	@Test
	public void elementsOfMoreThan32767PointsSaveAndLoadWithAllTheirPointsAndTheNextElementStillReads() throws Exception {
		// 40000 points exceed 32767, so the count does not fit a signed 16-bit value.
		GTV_ElementLongPoint[] points = new GTV_ElementLongPoint[40000];
		for (int i = 0; i < points.length; i++) {
			points[i] = new GTV_ElementLongPoint(1204000 + i, 3310500 + i % 100);
		}
		GTV_ShapeWithHoles32_Element holed = new GTV_ShapeWithHoles32_Element();
		holed.InitializePointListWithPointList(points, points.length);
		// The two parts, 30000 and 10000, add up to the 40000 points.
		holed.InitializePartListWithPartList(new long[] { 30000, 10000 }, 2);
		GTV_Symbol32_Element symbol = new GTV_Symbol32_Element();
		symbol.Origin = new GTV_ElementLongPoint(1204300, 3310900);
		// The small symbol after the large elements shows whether reading stays aligned after each
		// long point list.
		List<GTV_Base_Element> written = Arrays.asList(new GTV_LineString32_Element(points), new GTV_Shape32_Element(points, points.length),
			holed, symbol);
		GTV_Rendering_Context rc = renderingContext();
		assertTrue(managerWith(written, rc).Save());

		GTViewer_Session_Manager loaded = new GTViewer_Session_Manager(sessionFile, app);
		assertTrue(loaded.Load(rc));
		assertEquals(written.size(), loaded.itemList.size());
		for (int i = 0; i < written.size(); i++) {
			assertTrue(written.get(i).GetElementType().toString(), written.get(i).Compare(loaded.itemList.get(i).Ele));
		}
	}

	@Test
	public void deletedRedlinesStayDeletedAfterSave() throws Exception {
		GTV_Rendering_Context rc = renderingContext();
		assertTrue(managerWith(sharedRedlines(), rc).Save());
		GTViewer_Session_Manager loaded = new GTViewer_Session_Manager(sessionFile, app);
		assertTrue(loaded.Load(rc));
		for (int i = 0; i < loaded.itemList.size(); i++) {
			assertTrue(loaded.DeleteAtIndex(i));
		}
		// The save after deletion must rewrite the file so that the removed items are gone.
		assertTrue(loaded.Save());

		GTViewer_Session_Manager reloaded = new GTViewer_Session_Manager(sessionFile, app);
		reloaded.Load(rc);
		assertEquals(0, reloaded.itemList.size());
	}

	@Test
	public void postedRedlinesComeBackFromTheServerAsWritten() {
		// The application gets project data carrying a share project name before the post text is
		// built.
		app.GTVData = new GTViewer_GTM(app);
		app.GTVData.GTShareProject = "Demo";
		GTV_Rendering_Context rc = renderingContext();
		List<GTV_Base_Element> redlines = sharedRedlines();
		GTViewer_Session_Manager mgr = managerWith(redlines, rc);
		for (GTViewer_SessionItem item : mgr.itemList) {
			// Every item is selected, so all three go into the post.
			item.Select();
		}
		String post = mgr.GetPostInfoForAddWithNote("moved", mgr.GetHighestSharedId());
		// Building the post leaves the manager empty, so the items can only return through
		// ProcessUpdate.
		assertTrue(mgr.itemList.isEmpty());

		// The server answers each posted A line with an AG line under the item's record id.
		List<String> update = new ArrayList<String>(Arrays.asList("<*data*>"));
		int recordId = 40;
		for (String line : post.split("\n")) {
			if (line.startsWith("A=")) {
				// For example, the first line "A=<data>" becomes "40|AG=<data>", matching the
				// first element's record id.
				update.add((recordId++) + "|AG=" + line.substring(2));
			}
		}
		update.add("<*end*>");
		// The update holds three AG lines plus the two markers, five in all.
		assertEquals(redlines.size() + 2, update.size());
		assertTrue(mgr.ProcessUpdate(update, rc));
		// Items rebuilt from the update must equal the originals, including the shared-data tag.
		assertSameItems(redlines, mgr);
	}
}
