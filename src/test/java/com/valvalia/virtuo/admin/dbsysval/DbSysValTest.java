package com.valvalia.virtuo.admin.dbsysval;

import static com.valvalia.virtuo.admin.spi.ToolHarness.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import org.junit.Before;
import org.junit.Test;

public class DbSysValTest {

	@Before
	public void database() throws Exception {
		ToolHarness.startDatabase();
	}

	private ToolHarness.Result run(String... args) throws Exception {
		return ToolHarness.run(DbSysVal::new, args);
	}

	/**
	 * Returns the stored values of one variable in sorted order, one per line, or an empty string
	 * if there are none.
	 */
	private static String values(String name) throws Exception {
		return rows("select value from system_values where name = '" + name + "' order by value");
	}

	@Test
	public void missingConfStopsWithTheConfReadError() throws Exception {
		// Runs main in a child JVM with a missing dbconf. A process exit status is one unsigned
		// byte, so an exit code of -1 is seen as 255.
		ToolHarness.Result r = ToolHarness.main(DbSysVal.class, "-dbconf", "nosuch", "-list");
		assertEquals(255, r.status);
		assertTrue(r.err, r.err.contains("Error executing conf_read: exit status 1"));
	}

	@Test
	public void listPrintsNameValueLines() throws Exception {
		ToolHarness.Result r = run("-dbconf", "vtdb", "-list");
		assertEquals(0, r.status);
		// Each value is printed on its own name=value line, so the two-valued ReportFormats
		// appears twice.
		assertTrue(r.out, r.out.startsWith("DataRetentionDays=90\nMailHost=localhost\nReportFormats=html\nReportFormats=pdf\n"));
	}

	@Test
	public void variablesAndValues() throws Exception {
		assertTrue(run("-variables").out.startsWith("DataRetentionDays\nMailHost\nReportFormats\n"));
		assertTrue(run("-values", "ReportFormats").out.startsWith("html\npdf\n"));
	}

	@Test
	public void addStoresANewVariableAndEchoesIt() throws Exception {
		ToolHarness.Result r = run("-add", "Colour", "red");
		assertEquals(0, r.status);
		assertTrue(r.out.startsWith("red\n"));
		assertEquals("red\n", values("Colour"));
	}

	@Test
	public void addOfAnExistingVariableIsRefused() throws Exception {
		ToolHarness.Result r = run("-add", "MailHost", "smtp");
		assertEquals(-1, r.status);
		// The refusal is the database's ORA-20001 error, and the stored value stays localhost.
		assertTrue(r.err, r.err.contains("ERROR ORA-20001: System variable MailHost already exists"));
		assertEquals("localhost\n", values("MailHost"));
	}

	@Test
	public void addMultiAddsAValueAndForceReplacesThemAll() throws Exception {
		// -multi keeps the existing values and echoes all of them sorted (csv, html, pdf), while
		// -force leaves xml as the only value.
		assertTrue(run("-add", "-multi", "ReportFormats", "csv").out.startsWith("csv\nhtml\npdf\n"));
		assertTrue(run("-add", "-force", "ReportFormats", "xml").out.startsWith("xml\n"));
		assertEquals("xml\n", values("ReportFormats"));
	}

	@Test
	public void updateChangesTheValue() throws Exception {
		assertTrue(run("-update", "MailHost", "smtp1").out.startsWith("smtp1\n"));
		assertTrue(run("-list").out.contains("MailHost=smtp1\n"));
	}

	@Test
	public void deleteRemovesAVariableOrOneValue() throws Exception {
		assertEquals(0, run("-delete", "MailHost").status);
		assertEquals(0, run("-delete", "ReportFormats", "pdf").status);
		// the last value goes, the variable stays
		assertEquals(0, run("-delete", "DataRetentionDays", "90").status);
		// A variable with no values is listed as name=-, and the list ends with a blank line.
		assertTrue(run("-list").out.startsWith("DataRetentionDays=-\nReportFormats=html\n\n"));
	}
}
