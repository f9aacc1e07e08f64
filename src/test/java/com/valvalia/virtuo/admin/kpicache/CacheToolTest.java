package com.valvalia.virtuo.admin.kpicache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class CacheToolTest {

	@Before
	public void server() throws Exception {
		ToolHarness.startAppServer();
	}

	private ToolHarness.Result run(String... args) throws Exception {
		return ToolHarness.run(CacheTool::new, ToolHarness.login(args));
	}

	@Test
	public void syncListsTheInvalidKpis() throws Exception {
		// A bare data-source name runs a sync. Each invalid KPI line has an empty field between
		// the name and the reason.
		ToolHarness.Result r = run("ora1");
		assertEquals(0, r.status);
		assertEquals("Sync is completed with 1 invalid KPI\nhandover_rate\t\tunknown counter ho_attempts\n", r.out);
		assertEquals("Sync is completed without errors\n", run("ora2").out);
	}

	@Test
	public void dumpThenLoadRoundTrips() throws Exception {
		File file = File.createTempFile("udc", ".txt");
		assertEquals("2 UDC are dumped\n", run("-d", file.getPath(), "ora1").out);
		assertEquals("total_drops=tch_drops + 0\nsetup_fail=call_attempts - call_setups\n",
				new String(Files.readAllBytes(file.toPath())));
		// Appends one valid and two invalid lines; the load reports the two bad lines as written,
		// and the next dump has 3 UDC, not 5.
		Files.write(file.toPath(), "drop_pct=tch_drops * 100\nbad line\nx=nosuch + 1\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		ToolHarness.Result r = run("-l", file.getPath(), "ora1");
		assertEquals("UDC load is completed with 2 invalid UDC\nbad line\nx=nosuch + 1\n", r.out);
		assertEquals("3 UDC are dumped\n", run("-d", file.getPath(), "ora1").out);
	}

	@Test
	public void validateLoadmapListsTheColumnsNotPopulated() throws Exception {
		// -c lists each metadata column that the loadmap does not populate, or says the loadmap
		// covers everything.
		assertEquals("Loadmap validation complete with 2 non-populated columns\ncall_attempts\nho_success\n",
				run("-c", "ora1").out);
		assertEquals("Metadata is fully covered by loadmap\n", run("-c", "ora2").out);
	}

	@Test
	public void unknownDataSourceIsRefused() throws Exception {
		ToolHarness.Result r = run("nosuch");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("ERROR Unknown data source: nosuch"));
	}
}
