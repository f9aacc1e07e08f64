package com.valvalia.virtuo.admin.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import org.junit.Before;
import org.junit.Test;

public class DataSourceToolTest {

	@Before
	public void server() throws Exception {
		ToolHarness.startAppServer();
	}

	private ToolHarness.Result run(String... args) throws Exception {
		return ToolHarness.run(DataSourceTool::new, ToolHarness.login(args));
	}

	@Test
	public void listPrintsTheToolsColumns() throws Exception {
		ToolHarness.Result r = run("-list");
		assertEquals(0, r.status);
		assertTrue(r.out, r.out.startsWith("Name\tHost\tActive\tEnterprise\tLocal\tJDBC\n\n"
				+ "ora1\tdbhost1\t"));
	}

	/**
	 * ORA2 and Ora2 both change the row listed as ora2, whose third column shows the active flag.
	 */
	@Test
	public void activateAndDeactivateMatchTheNameIgnoringCase() throws Exception {
		assertEquals(0, run("-activate", "ORA2").status);
		assertTrue(run("-list").out.contains("ora2\tdbhost2\ttrue\t"));
		assertEquals(0, run("-deactivate", "Ora2").status);
		assertTrue(run("-list").out.contains("ora2\tdbhost2\tfalse\t"));
	}

	@Test
	public void unknownNameFails() throws Exception {
		ToolHarness.Result r = run("-activate", "nosuch");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("No Data Sources found"));
	}
}
