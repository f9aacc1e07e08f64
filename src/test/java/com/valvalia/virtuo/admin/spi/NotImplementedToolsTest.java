/*
 * Starts each of four tools through main in a child JVM with "-list" and checks exit status 255,
 * which is how -1 appears as an exit status, and a not-available notice on stderr.
 */
package com.valvalia.virtuo.admin.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.busyhour.BusyHourTool;
import com.valvalia.virtuo.admin.gos.GosTool;
import com.valvalia.virtuo.admin.sa.SoftAlarmTool;
import com.valvalia.virtuo.admin.summary.SummaryTool;

import org.junit.Test;

public class NotImplementedToolsTest {

	@Test
	public void eachStartsLogsItsNoticeAndExitsMinusOne() throws Exception {
		Class<?>[] tools = {GosTool.class, BusyHourTool.class, SoftAlarmTool.class, SummaryTool.class};
		for (int i = 0; i < tools.length; i++) {
			ToolHarness.Result r = ToolHarness.main(tools[i], "-list");
			assertEquals(r.toString(), 255, r.status);
			// Only GosTool, the first in the array, logs "Function not yet available"; the other
			// three log "Not implemented yet".
			assertTrue(r.toString(), r.err.contains(i == 0 ? "ERROR Function not yet available" : "ERROR Not implemented yet"));
		}
	}
}
