/*
 * Each test writes a query file with SampleProject.writeQuery, loads it into GTViewer_Query and
 * searches with one value per prompt. It then reads the matching records from RecordInfo. All
 * tests share one file path and rewrite it before loading. The helper returns each hit's first
 * displayable column in file order, so list order is part of every assertion.
 */
package gti.software.gtviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of a query search: how a value is compared, what a prompt brings, which records come back.
 */
@RunWith(RobolectricTestRunner.class)
public class GTViewer_QueryTest {

	/**
	 * Every test overwrites this same file before loading it, so no test depends on another's
	 * contents.
	 */
	private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "test.qry");

	@Test
	public void aTypedFormChoosesTheComparisonAndCaseIsIgnored() throws Exception {
		String[][] names = { { "Main St" }, { "Maple Ave" }, { "Elm St" }, { "Old Main Rd" } };
		// Each key row is key1, a second number and the record's offset, as the second test's
		// checks of key1 and Offset show.
		SampleProject.writeQuery(file, 0, 1, "Streets", new String[] { "Name" }, new long[][] { { 1, 1, 10 }, { 2, 1, 20 }, { 3, 1, 30 }, { 4, 1, 40 } }, names);
		GTViewer_Query query = new GTViewer_Query(file.getPath());
		// A bare value matches a case-insensitive prefix, so "ma" misses "Old Main Rd". A leading
		// * matches a suffix, and a value wrapped in * matches anywhere. Quotes demand the whole
		// value, and an empty value matches every record.
		assertEquals(List.of("Main St", "Maple Ave"), found(query, "ma"));
		assertEquals(List.of("Main St"), found(query, "MAIN"));
		assertEquals(List.of("Main St", "Elm St"), found(query, "*st"));
		assertEquals(List.of("Main St", "Old Main Rd"), found(query, "*main*"));
		assertEquals(List.of("Main St"), found(query, "'main st'"));
		assertEquals(List.of(), found(query, "'main'"));
		assertEquals(List.of("Main St", "Maple Ave", "Elm St", "Old Main Rd"), found(query, ""));
	}

	@Test
	public void aPromptBringsItsDefaultComparisonAndEveryPromptMustMatch() throws Exception {
		// The header text before the first NUL becomes the column name. Traced through the
		// results, suffix 2 makes "main" match inside "Old Main Rd", while suffix 1 makes "j.
		// smith" reject "J. Smithers".
		SampleProject.writeQuery(file, 0, 2, "Parcels", new String[] { "<none>", "Road\0" + "2\0", "Owner\0" + "1\0" },
			new long[][] { { 201, 1, 10 }, { 202, 1, 20 }, { 203, 1, 30 } },
			new String[][] { { "a", "Main St", "J. Smith" }, { "b", "Old Main Rd", "J. Smithers" }, { "c", "Elm St", "J. Smith" } });
		GTViewer_Query query = new GTViewer_Query(file.getPath());
		assertFalse(query.PromptList.get(0).PromptDisplayable);
		assertTrue(query.PromptList.get(1).PromptDisplayable);
		// An empty prompt value adds no condition, and filled prompts must all match, as the third
		// search shows.
		assertEquals(List.of("Main St", "Old Main Rd"), found(query, "", "main", ""));
		assertEquals(List.of("Main St", "Elm St"), found(query, "", "", "j. smith"));
		assertEquals(List.of("Main St"), found(query, "", "main", "j. smith"));

		GTViewer_Query_Record record = query.RecordInfo.get(0);
		assertEquals(List.of("a", "Main St", "J. Smith"), record.Values);
		assertEquals(List.of("<none>", "Road", "Owner"), query.HeaderInfo);
		// The 2 passed to writeQuery becomes the category of every record.
		assertEquals(2, record.CategoryId);
		assertEquals(10, record.Offset);
		assertEquals(201, record.key1);
	}

	@Test
	public void aCategoryIdColumnGivesEachRecordItsCategoryAndAtMostFiftyComeBack() throws Exception {
		long[][] keys = new long[60][];
		String[][] values = new String[60][];
		for (int i = 0; i < 60; i++) {
			keys[i] = new long[] { i, 1, 100 + i };
			// The category column alternates between 1 and 2: i=0 gives 1, and i=1 gives 2.
			values[i] = new String[] { "Road " + i, String.valueOf(1 + i % 2) };
		}
		// With -2, each record takes its category from the <categoryid> column.
		SampleProject.writeQuery(file, 0, -2, "Any", new String[] { "Name", "<categoryid>" }, keys, values);
		GTViewer_Query query = new GTViewer_Query(file.getPath());
		// All 60 names start with "road", but only 50 come back.
		assertEquals(50, found(query, "road").size());
		assertEquals(1, query.RecordInfo.get(0).CategoryId);
		assertEquals(2, query.RecordInfo.get(1).CategoryId);
		// Offset 149 is 100 + 49, so the 50 kept are the first 50 in file order.
		assertEquals(149, query.RecordInfo.get(49).Offset);
	}

	@Test
	public void aPairQueryFindsOneGivenValueInEitherColumn() throws Exception {
		// Here "main" matches record 1 through column 0 and record 2 through column 1, and "Oak
		// Ave/Pine St" never matches.
		SampleProject.writeQuery(file, 4, 1, "Crossing", new String[] { "Street", "Cross street" },
			new long[][] { { 1, 1, 10 }, { 2, 1, 20 }, { 3, 1, 30 } },
			new String[][] { { "Main St", "Elm St" }, { "Elm St", "Main St" }, { "Oak Ave", "Pine St" } });
		GTViewer_Query query = new GTViewer_Query(file.getPath());
		assertEquals(List.of("Main St", "Elm St"), found(query, "main", ""));
		assertEquals(List.of("Main St", "Elm St"), found(query, "", "main"));
	}

	/** The first displayable column of the records that the values find. */
	private static List<String> found(GTViewer_Query query, String... values) throws Exception {
		// The search must report success, so a failed search fails the test instead of looking
		// like an empty result.
		assertTrue(query.SearchForRecordsUsingPromptValues(new ArrayList<>(Arrays.asList(values))));
		List<String> names = new ArrayList<>();
		for (GTViewer_Query_Record record : query.RecordInfo) {
			names.add(record.Values.get(query.PromptList.get(0).PromptDisplayable ? 0 : 1));
		}
		return names;
	}
}
