package gti.software.gtviewer;

import static gti.software.gtviewer.SampleProject.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data-collection records of the sample project: their text form, their states and their ids; and the web apps that its features offer. */
@RunWith(RobolectricTestRunner.class)
public class GTViewer_WebApp_ManagerTest {

	private static final String BOBS = "7|Inspection|AT|bob|GTVAndroid/5.0.28|01/10/2024 09:00 AM|leak|4=A|0,0,bob-1|2|1113700.000000|6446300.000000"
		+ "|NOTES|hydrant|GTV_IMAGE|p1";

	private final GTViewer app = (GTViewer) RuntimeEnvironment.getApplication();

	@Test
	public void aRecordReadsBackFromTheTextItIsWrittenAs() throws Exception {
		records();
		GTViewer_DataCollection_Record rec = record(BOBS);
		assertEquals(7, rec.recordId);
		assertEquals("bob", rec.recordUser);
		assertEquals(4, (int) rec.recordFlag);
		assertEquals("0,0,bob-1", rec.recordKey);
		assertEquals(1113700, rec.pnt.X);
		assertEquals(6446300, rec.pnt.Y);
		assertEquals("hydrant", rec.GetAttrValue("notes"));
		assertEquals("p1", rec.GetAttrValue("GTV_IMAGE"));
		assertEquals(BOBS, rec.ToString(app));

		// a delete carries its key alone
		rec = record("-1|Inspection|AT|||||6=D|0,0,bob-1");
		assertEquals("D", rec.recordType);
		assertEquals("0,0,bob-1", rec.recordKey);
		// refused: no "=", fewer than eight fields before it, an attribute without its value
		assertFalse(new GTViewer_DataCollection_Record().init("7|Inspection|AT|bob|x|y|z|4|A|k|0", app));
		assertFalse(new GTViewer_DataCollection_Record().init("7|Inspection|AT|bob|x|y=A|k|0", app));
		assertFalse(new GTViewer_DataCollection_Record().init(BOBS + "|LONELY", app));
	}

	@Test
	public void aRecordIsUnpostedUntilTheServerSendsItBackPosted() throws Exception {
		GTViewer_WebApp_Manager mgr = records();
		// saved from a form, a proposed record that was posted before: unposted again, and proposed still
		GTViewer_DataCollection_Record mine = record("-1|Inspection||||||5=A|0,0,k1|2|1113300.000000|6446800.000000|NOTES|gate");
		assertTrue(mgr.AddUnpostedRecord(mine, true, app));
		assertEquals(3, (int) mine.recordFlag);
		assertEquals(3, (int) mgr.GetRecordWithFormNameAndKey("Inspection", "0,0,k1", app).recordFlag);
		assertFalse(mgr.AddUnpostedRecord(mine, false, app));

		// posted as posted, without the unposted bit
		app.Settings.Username = "ann";
		String post = mgr.GetPostInfoForUnpostedRecordsWithNote("", app);
		assertTrue(post, post.startsWith("<*info*>\nProject=" + NAME + "\nUser=ann\nNote=\nSource=GTVAndroid/5.0.28\n<*data*>\n"
			+ "T=-1|Inspection|AT|||||5=A|0,0,k1|2|1113300.000000|6446800.000000|NOTES|gate\n<*end*>\n"));
		assertEquals(1, mgr.recordsPosted);

		// what the server sends back is posted here, unless it is only proposed; an error fails the update
		assertTrue(mgr.ProcessUpdateFromServer(List.of("<*data*>", "8|Inspection|AT|ann|s|t||6=A|0,0,k1|2|1113300|6446800|NOTES|gate",
			"9|Inspection|AT|bob|s|t||1=A|0,0,k2|2|1113400|6446800", "<*end*>"), app));
		assertEquals(2, mgr.recordsReceived);
		assertEquals(4, (int) mgr.GetRecordWithFormNameAndKey("Inspection", "0,0,k1", app).recordFlag);
		assertEquals(1, (int) mgr.GetRecordWithFormNameAndKey("Inspection", "0,0,k2", app).recordFlag);
		assertFalse(mgr.ProcessUpdateFromServer(List.of("<*data*>", "<*error*>"), app));

		// deleting a posted record takes it off the map, and the next post sends the delete
		mgr.DeleteUnpostedFile();
		assertTrue(mgr.AddUnpostedDeleteRecordWithFormName("Inspection", "0,0,k1", app));
		assertNull(mgr.GetRecordWithFormNameAndKey("Inspection", "0,0,k1", app));
		post = mgr.GetPostInfoForUnpostedRecordsWithNote("", app);
		assertTrue(post, post.endsWith("<*data*>\nT=-1|Inspection|AT|||||4=D|0,0,k1|0\n<*end*>\n"));
	}

	@Test
	public void aRecordFromTheServerWhosePointDoesNotParseReadsBackWithItsAttributes() throws Exception {
		GTViewer_WebApp_Manager mgr = records();
		// empty x and y: kept without a point, so written with a coordinate count of 0
		assertTrue(mgr.ProcessUpdateFromServer(List.of("<*data*>", "8|Inspection|AT|bob|s|t||4=A|0,0,k3|2|||NOTES|gate", "<*end*>"), app));
		GTViewer_DataCollection_Record rec = mgr.GetRecordWithFormNameAndKey("Inspection", "0,0,k3", app);
		assertNotNull("the record kept as " + Files.readAllLines(new File(mgr.PostedFilename).toPath()), rec);
		assertNull(rec.pnt);
		assertEquals("bob", rec.recordUser);
		assertEquals("gate", rec.GetAttrValue("NOTES"));
	}

	@Test
	public void theLastIdIsTheHighestThatTheServerGave() throws Exception {
		GTViewer_WebApp_Manager mgr = records();
		assertEquals(-1, mgr.LastId);
		assertTrue(mgr.ProcessUpdateFromServer(List.of("<*data*>", BOBS.replace("7|", "3|"), BOBS.replace("7|", "9|").replace("bob-1", "bob-2"),
			BOBS.replace("7|", "5|").replace("bob-1", "bob-3"), "<*end*>"), app));
		assertEquals(9, mgr.LastId);
		// records made here have no id until they are posted
		assertTrue(mgr.AddUnpostedRecord(record("-1|Inspection||||||0=A|0,0,k1|2|1113300|6446800"), true, app));
		assertEquals(9, mgr.LastId);
		// the files keep it for the next start, and a refresh asks for every record again
		GTViewer_WebApp_Manager reloaded = new GTViewer_WebApp_Manager(app);
		reloaded.init(app, mgr.PostedFilename.replace("_Posted.txt", ""), 0);
		assertEquals(9, reloaded.LastId);
		assertTrue(reloaded.ResetAllRecords());
		assertEquals(-1, reloaded.LastId);
	}

	@Test
	public void aCommentInAFormsAttributeListDoesNotEndTheList() throws Exception {
		records();
		Files.write(new File(app.GTVData.BasePath, "street.html").toPath(), ("function GetAttributeList() {\n"
			+ " return \"Form|Notes|empty|NOTES|Notes;\" // what was seen\n  + \"Form|Street|empty|STREET|Street;\";\n}\n").getBytes(StandardCharsets.UTF_8));
		GTViewer_WebApp_FormItem form = new GTViewer_WebApp_FormItem("DC-ALL", "Street", "Street", "street.html", null);
		assertEquals(form, app.GTVData.DataCollectionMgr.LoadMetaData(form));
		assertEquals("Notes", form.GetHeaderMap("NOTES"));
		assertEquals("Street", form.GetHeaderMap("STREET"));
	}

	@Test
	public void aWebAppForAGisFeatureIsOfferedForThatWholeFeatureAndAStarAtItsEndMatchesTheRest() throws Exception {
		// the parcels' filters are GIS features 1 (the parcel), 12 (the hydrant) and 123
		install(app);
		File dir = new File(app.getFilesDir(), NAME);
		Files.write(new File(dir, "parcels.flt").toPath(), ("1|1|0|1|0|Parcel|GIS:1,0|0|0|0|0|Parcel\n2|2|0|1|0|Hydrant|GIS:12,0|0|0|0|0|Hydrant\n"
			+ "3|3|0|1|0|Valve|GIS:123,0|0|0|0|0|Valve\n").getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(dir, NAME + ".gtm").toPath(), (GTM + "WebAppForm=WEBAPP|Twelve|Feature 12|finder.html|G(2,12)\n"
			+ "WebAppForm=WEBAPP|OneOn|Features 1*|finder.html|G(2,1*)\n").getBytes(StandardCharsets.ISO_8859_1));
		app.GTVData = new GTViewer_GTM(app);
		assertTrue(app.GTVData.Load(NAME + ".gtm", app, NAME, app.log));
		assertEquals(List.of("OneOn"), webApps(1));
		assertEquals(List.of("Twelve", "OneOn"), webApps(2));
		assertEquals(List.of("OneOn"), webApps(3));
	}

	/** The sample project's records, as the project's loading sets them up. */
	private GTViewer_WebApp_Manager records() throws Exception {
		install(app);
		app.GTVData = new GTViewer_GTM(app);
		assertTrue(app.GTVData.Load(NAME + ".gtm", app, NAME, app.log));
		return app.GTVData.DataCollectionMgr;
	}

	/** The names of the web apps that a feature of this parcels filter offers, as its attribute page lists them. */
	private List<String> webApps(int filterId) throws Exception {
		List<String> names = new ArrayList<>();
		for (GTViewer_WebApp_FormItem form : app.GTVData.DataCollectionMgr.GetWebAppFormsForCategoryIdAndFilterId(2, filterId)) {
			names.add(form.FormName);
		}
		return names;
	}

	private GTViewer_DataCollection_Record record(String text) {
		GTViewer_DataCollection_Record rec = new GTViewer_DataCollection_Record();
		assertTrue(text, rec.init(text, app));
		return rec;
	}
}
