package com.valvalia.virtuo.admin.reportcopy;

import static com.valvalia.virtuo.admin.spi.ToolHarness.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

public class CopyToolTest {

	@Before
	public void database() throws Exception {
		ToolHarness.startDatabase();
	}

	@Test
	public void copiesTheFoldersResultsNewerThanMtime() throws Exception {
		File dest = Files.createTempDirectory("copy").toFile();
		// The result file of pm_file row 1 is back-dated two days, while -t is one day ago, so
		// only that file should be skipped.
		File old = new File(rows("select filename from pm_file where file_id = 1").trim());
		old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		ToolHarness.Result r = ToolHarness.run(CopyTool::new, "-p", "/Reports/Daily", "-f", dest.getPath(),
				"-t", String.valueOf(System.currentTimeMillis() - 86400000L));
		assertEquals(r.toString(), 0, r.status);
		// Copies land in a subdirectory named by today's date, as built by ReportCopyImpl.datePath
		// with "-".
		File day = new File(dest, ReportCopyImpl.datePath(Calendar.getInstance(), "-"));
		assertTrue(new File(day, "BSC summary.xml.zip").isFile());
		assertFalse(new File(day, "Cell traffic 20261216.xml").exists());
		assertTrue(r.err.contains("skip: Cell traffic 20261216.xml (before mtime)."));
		// With -t 0 the file skipped before is copied too.
		r = ToolHarness.run(CopyTool::new, "-p", "/Reports/Daily", "-f", dest.getPath(), "-t", "0");
		assertTrue(Files.readString(new File(day, "Cell traffic 20261216.xml").toPath()).contains("name=\"Cell traffic: 2026/12/16\""));
	}

	@Test
	public void aFolderWithoutResultsABadDestinationOrAFailedQuery() throws Exception {
		String dest = Files.createTempDirectory("copy").toString();
		ToolHarness.Result r = ToolHarness.run(CopyTool::new, "-p", "/Users", "-f", dest, "-t", "0");
		assertEquals(0, r.status);
		assertTrue(r.err.contains("Nothing to do."));
		r = ToolHarness.run(CopyTool::new, "-p", "/Reports/Daily", "-f", dest + "/nosuch", "-t", "0");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("nosuch is not a directory."));
		// Dropping pm_file makes the query fail, which gives -1 and no "Nothing to do." message,
		// unlike a folder with no results.
		ToolHarness.database().createStatement().execute("drop table pm_file");
		r = ToolHarness.run(CopyTool::new, "-p", "/Reports/Daily", "-f", dest, "-t", "0");
		assertEquals(-1, r.status);
		assertFalse(r.err.contains("Nothing to do."));
	}
}
