/*
 * Exercises export and import of user documents against the database started before each case. A
 * single document or a whole folder path is written to a temporary text file, then imported into
 * another folder, into ROOT or into /. The resulting rows in pm_document, pm_query and pm_folder
 * are then checked with SQL. The file is line-based: an R line names a table and its key column,
 * and D lines carry rows whose values are form-encoded (space as +, comma as %2C). The tests read
 * and edit those lines directly. A corrupted file and an unknown document are both refused with
 * status -1.
 */
package com.valvalia.virtuo.admin.userdocs;

import static com.valvalia.virtuo.admin.spi.ToolHarness.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class UserDocsImpExpTest {

	/**
	 * Lists name and query text of each document whose parent is the named folder document (type
	 * 1), in id order. The left join keeps documents that have no query, and %s takes the folder
	 * name.
	 */
	private static final String DOCS = "select d.name, q.query_text from pm_document d left join pm_query q on q.query_id = d.query_id"
			+ " where d.parent_doc_id = (select document_id from pm_document where name = '%s' and document_type_id = 1)"
			+ " order by d.document_id";

	@Before
	public void database() throws Exception {
		ToolHarness.startDatabase();
	}

	private ToolHarness.Result run(String... args) throws Exception {
		return ToolHarness.run(UserDocsImpExp::new, args);
	}

	/**
	 * Each call creates a new, empty file in the temp directory for the export to write into.
	 */
	private static String file() throws Exception {
		return File.createTempFile("docs", ".txt").getPath();
	}

	@Test
	public void exportdocThenImportIntoAnotherFolder() throws Exception {
		String file = file();
		assertEquals(0, run("-exportdoc", "/Users/alee/Busy cells", file).status);
		String text = Files.readString(new File(file).toPath());
		// The export starts with the R line for PM_DOCUMENT keyed on DOCUMENT_ID and ends with the
		// document row, whose name carries + for its space.
		assertTrue(text, text.startsWith("R\tPM_DOCUMENT\tDOCUMENT_ID\t1\n"));
		assertTrue(text.endsWith("D\t1\t0\tPM_DOCUMENT  301,Busy+cells,3,104,~,1\n"));
		ToolHarness.Result r = run("-importdoc", file, "/Users/bkim");
		assertEquals(r.toString(), 0, r.status);
		assertEquals("Busy cells|select cell, traffic from cell_stats where busy = 1\n", rows(String.format(DOCS, "bkim")));
		// Writing the name with a literal space checks that import also takes an unencoded value.
		// The second import adds a further row, so only the end of the listing is checked.
		Files.writeString(new File(file).toPath(), text.replace("Busy+cells", "Busy cells"));
		assertEquals(0, run("-importdoc", file, "/Users/bkim").status);
		assertTrue(rows(String.format(DOCS, "bkim")).endsWith("\nBusy cells|select cell, traffic from cell_stats where busy = 1\n"));
	}

	@Test
	public void exportpathWithScenariosThenImportTranslatesTheQueries() throws Exception {
		String file = file();
		// With scenario true the path export also writes query rows, whose text refers to document
		// 301 as doc:301.
		assertEquals(0, run("-exportpath", "/Users/alee", file, "scenario", "true").status);
		assertTrue(Files.readString(new File(file).toPath()).contains("PM_QUERY  2,select+day%2C+drops+from+drop_stats+where+cells+in+doc%3A301\n"));
		assertEquals(0, run("-importdoc", file, "/Users/bkim").status);
		// On import the doc:301 reference is rewritten to doc:303, the id the imported copy of the
		// referenced document receives, as the next query confirms.
		assertEquals("Busy cells|select cell, traffic from cell_stats where busy = 1\n"
				+ "Drop trend|select day, drops from drop_stats where cells in doc:303\n", rows(String.format(DOCS, "bkim")));
		assertEquals("303\n", rows("select document_id from pm_document where name = 'Busy cells' and document_id > 302"));
	}

	@Test
	public void importToRootRecreatesTheDocumentsInTheirOwnFolders() throws Exception {
		String file = file();
		assertEquals(0, run("-exportdoc", "/Users/alee/Drop trend", file).status);
		// Importing to ROOT recreates the document in its source folder (parent 104), which then
		// holds two documents of that name.
		assertEquals(0, run("-importdoc", file, "ROOT").status);
		assertEquals("2\n", rows("select count(*) from pm_document where name = 'Drop trend' and parent_doc_id = 104"));
		assertEquals(0, run("-exportpath", "/Users/alee", file).status);
		// Changing the folder row's id from 5 to 9 and its name makes the import to / create a new
		// folder under parent 1. Without scenario, the query text keeps doc:301 unchanged.
		Files.writeString(new File(file).toPath(), Files.readString(new File(file).toPath()).replace("PM_FOLDER  5,4,alee", "PM_FOLDER  9,4,carl"));
		assertEquals(0, run("-importdoc", file, "/").status);
		assertEquals("1\n", rows("select parent_id from pm_folder where name = 'carl'"));
		assertEquals("Busy cells|select cell, traffic from cell_stats where busy = 1\n"
				+ "Drop trend|select day, drops from drop_stats where cells in doc:301\n"
				+ "Drop trend|select day, drops from drop_stats where cells in doc:301\n", rows(String.format(DOCS, "carl")));
	}

	@Test
	public void aCorruptedFileOrAnUnknownDocumentIsRefused() throws Exception {
		String file = file();
		// A file with only an R line keyed on NAME, and no data lines, is reported as corrupted.
		Files.writeString(new File(file).toPath(), "R\tPM_DOCUMENT\tNAME\n");
		ToolHarness.Result r = run("-importdoc", file, "/Users");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("is corrupted"));
		r = run("-exportdoc", "/Users/alee/nosuch", file);
		assertEquals(-1, r.status);
		// For an unknown path the export passes on the database error, ORA-20300 followed by the
		// path.
		assertTrue(r.err.contains("ORA-20300: No user document /Users/alee/nosuch"));
	}
}
