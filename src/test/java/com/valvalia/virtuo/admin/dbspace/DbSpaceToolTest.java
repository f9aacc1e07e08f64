package com.valvalia.virtuo.admin.dbspace;

import static com.valvalia.virtuo.admin.spi.ToolHarness.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class DbSpaceToolTest {

	@Before
	public void database() throws Exception {
		ToolHarness.startDatabase();
	}

	private ToolHarness.Result run(String... args) throws Exception {
		return ToolHarness.run(DbSpaceTool::new, args);
	}

	@Test
	public void statsShowEveryFileAndTablespaceAsOraclePrintsThem() throws Exception {
		ToolHarness.Result r = run("-stats");
		assertEquals(0, r.status);
		// Tablespace names are padded to 24 characters. In the summary, free% is free over total:
		// system has 50 of 500 free (10) and vt_data 150 of 200 (75).
		assertTrue(r.out, r.out.contains("system                  \t1\t500\t10\t/u01/oradata/vtdb/system01.dbf\n"
				+ "users                   \t2\t100\t0\t/u01/oradata/vtdb/users01.dbf\n"));
		assertTrue(r.out.contains("tablespace              \ttotal\tover\tfree%\tfree\tused\n"
				+ "system                  \t500\t<**>\t10\t50\t450\nusers                   \t100\t<**>\t0\t0\t100\n"
				+ "vt_data                 \t200\t-\t75\t150\t50\n"));
	}

	@Test
	public void addfileThenModifyfile() throws Exception {
		File dir = Files.createTempDirectory("df").toFile();
		ToolHarness.Result r = run("-addfile", "users", dir.getPath(), "5");
		assertEquals(r.toString(), 0, r.status);
		// The new file takes the lower-case tablespace name and its file id 4, which -stats then
		// lists with its 5 MB.
		File file = new File(dir, "users_4.dbf");
		assertTrue(r.out.contains("Data file " + file + " (5 MB) added to tablespace USERS\n"));
		// 5 << 20 is 5,242,880 bytes, so the file is created at the full requested size.
		assertEquals(5 << 20, file.length());
		assertTrue(run("-stats").out.contains("users                   \t4\t5\t100\t" + file + "\n"));
		assertEquals(0, run("-modifyfile", file.getPath(), "8").status);
		// 8 MB is 8 << 20 = 8,388,608 bytes, as stored in dba_data_files.
		assertEquals("8388608\n", rows("select bytes from sys.dba_data_files where file_id = 4"));
	}

	@Test
	public void unknownTablespaceOrFileGivesANonZeroStatus() throws Exception {
		String dir = Files.createTempDirectory("df").toString();
		ToolHarness.Result r = run("-addfile", "nosuch", dir, "5");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("Adding a data file failed, error: 1"));
		// A directory is passed where a data file is expected, so the resize fails with error 1.
		r = run("-modifyfile", dir, "5");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("Resizing a data file failed, error: 1"));
	}

	@Test
	public void recoverfulltbsFlagsTheRepeatingSchedules() throws Exception {
		// The start times stay the same while needs_msg_update turns to Y on every job except
		// adhoc_report.
		String before = rows("select job_name, start_time from schedule order by job_name");
		assertEquals(0, run("-recoverfulltbs").status);
		assertEquals(before, rows("select job_name, start_time from schedule order by job_name"));
		assertEquals("adhoc_report|N\ncell_export|Y\ndaily_report|Y\nmonth_summary|Y\n",
				rows("select job_name, needs_msg_update from schedule order by job_name"));
	}
}
