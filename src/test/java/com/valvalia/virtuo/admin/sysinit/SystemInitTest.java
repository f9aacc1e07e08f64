/*
 * Runs the system-initialisation tool against the application server started before each case. One
 * case initialises a host and then finds it in the data source tool's list. The other uses the
 * "down" server configuration, so the lookup fails on every attempt and the tool gives up with
 * status -1.
 */
package com.valvalia.virtuo.admin.sysinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.datasource.DataSourceTool;
import com.valvalia.virtuo.admin.spi.ToolHarness;

import org.junit.Before;
import org.junit.Test;

public class SystemInitTest {

	@Before
	public void server() throws Exception {
		ToolHarness.startAppServer();
	}

	@Test
	public void initialisesTheHostAsADataSource() throws Exception {
		ToolHarness.Result r = ToolHarness.run(SystemInit::new, "-u", "sysadm", "-p", "pw", "-h", "inithost");
		assertEquals(r.toString(), 0, r.status);
		// The success message is checked on the error stream, where the tool writes it.
		assertTrue(r.err.contains("Operation Succeeded"));
		r = ToolHarness.run(DataSourceTool::new, "-u", "sysadm", "-p", "pw", "-list");
		// The row is tab-separated: name and host both "inithost", three true flags, then a JDBC
		// URL naming that host.
		assertTrue(r.out, r.out.contains("inithost\tinithost\ttrue\ttrue\ttrue\tjdbc:oracle:thin:@inithost:1521:vtdb\n"));
	}

	@Test
	public void retriesTheLookupThenFails() throws Exception {
		ToolHarness.Result r = ToolHarness.run(SystemInit::new,
				"-asconf", "down", "-u", "sysadm", "-p", "pw", "-h", "h", "-r", "2");
		assertEquals(-1, r.status);
		// With -r 2 the lookup runs twice, so after the first failure the countdown reads 1
		// attempt remaining.
		assertTrue(r.err, r.err.contains("Attempts remaining: 1\n"));
		assertTrue(r.err.contains("Failed to bind to WmDataSourceSession object"));
	}
}
