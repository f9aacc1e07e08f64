package com.valvalia.virtuo.admin.holiday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import org.junit.Before;
import org.junit.Test;

public class HolidayToolTest {

	@Before
	public void server() throws Exception {
		ToolHarness.startAppServer();
	}

	@Test
	public void addListRemove() throws Exception {
		// One -add can take several dates; each is then listed on its own line.
		assertEquals(0, ToolHarness.run(HolidayTool::new, "-u", "a", "-p", "b", "-add", "20261225", "20270101").status);
		assertTrue(ToolHarness.run(HolidayTool::new, "-u", "a", "-p", "b", "-list").out.contains("20261225\n20270101\n"));
		assertEquals(0, ToolHarness.run(HolidayTool::new, "-u", "a", "-p", "b", "-remove", "20261225").status);
		String out = ToolHarness.run(HolidayTool::new, "-u", "a", "-p", "b", "-list").out;
		assertFalse(out.contains("20261225"));
		assertTrue(out.contains("20270101"));
	}

	@Test
	public void removingADayThatIsNoHolidayFails() throws Exception {
		ToolHarness.Result r = ToolHarness.run(HolidayTool::new, "-u", "a", "-p", "b", "-remove", "19990101");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("Not a holiday: 19990101"));
	}
}
