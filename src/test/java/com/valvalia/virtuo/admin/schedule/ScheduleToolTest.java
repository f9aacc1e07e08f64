package com.valvalia.virtuo.admin.schedule;

import static com.valvalia.virtuo.admin.spi.ToolHarness.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import org.junit.Before;
import org.junit.Test;

public class ScheduleToolTest {

	@Before
	public void database() throws Exception {
		ToolHarness.startDatabase();
	}

	private ToolHarness.Result run(String... args) throws Exception {
		return ToolHarness.run(ScheduleTool::new, args);
	}

	@Test
	public void listTypesAndCleanup() throws Exception {
		// A types row is type number, jobs in use, max, disabled flag and name.
		assertTrue(run("-list", "types").out.startsWith("type\tin use\tmax\tdis\tname\n1\t0\t5\tN\treport\n2\t1\t2\tN\tdata_export\n"));
		assertTrue(run("-list", "cleanup").out.startsWith("type\tname\tcleanup (min)\n1\treport\t60\n"));
	}

	@Test
	public void listAllAndNextByStart() throws Exception {
		// -list all includes jobs that are off, such as month_summary; -list next leaves them out
		// and orders by start time.
		assertTrue(run("-list", "all").out.contains("\nmonth_summary       3     2027-01-01 02:00  M       off\n"));
		String next = run("-list", "next").out;
		assertTrue(next, next.startsWith("job                 type  start             period  on\ncell_export "));
		assertTrue(next.indexOf("daily_report") < next.indexOf("adhoc_report"));
		assertTrue(!next.contains("month_summary"));
	}

	@Test
	public void limitEnableDisable() throws Exception {
		assertTrue(run("-limit", "data_export", "4").out.contains("\n2\t1\t4\tN\tdata_export\n"));
		// A job type is found by name in any case (Report) or by number (3).
		assertTrue(run("-disable", "Report").out.contains("\n1\t0\t5\tY\treport\n"));
		assertTrue(run("-enable", "3").out.contains("\n3\t0\t3\tN\tsummary\n"));
		ToolHarness.Result r = run("-limit", "nosuch", "1");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("Invalid job type specified"));
	}

	@Test
	public void setcleanupStoresSeconds() throws Exception {
		// The cleanup is given and listed in minutes but stored in seconds: 30 × 60 = 1800.
		assertTrue(run("-setcleanup", "data_export", "30").out.contains("\n2\tdata_export\t30\n"));
		assertEquals("1800\n", rows("select schedule_cleanup from sched_cleanup where job_type = 2"));
	}

	@Test
	public void scheduleAtATimeOrOnOff() throws Exception {
		// The date is yyyymmdd and the time hhmm, so 20261224 0715 is stored as 2026-12-24
		// 07:15:00.
		assertEquals(0, run("-schedule", "daily_report", "20261224", "0715").status);
		assertEquals("2026-12-24 07:15:00\n", rows("select start_time from schedule where job_name = 'daily_report'"));
		assertTrue(run("-schedule", "month_summary", "on").out.contains("\nmonth_summary       3     2027-01-01 02:00  M       on\n"));
		ToolHarness.Result r = run("-schedule", "nosuch", "off");
		assertEquals(-1, r.status);
		// An unknown job name fails with error code 0.
		assertTrue(r.err.contains("Operation failed, error code: 0"));
	}

	@Test
	public void scheduleImmediate() throws Exception {
		// immediate sets the start at or before now and sets needs_msg_update to Y; a job that is
		// off is refused with code 2 on both output streams.
		assertEquals(0, run("-schedule", "daily_report", "immediate").status);
		assertEquals("Y\n", rows("select needs_msg_update from schedule where job_name = 'daily_report'"
				+ " and start_time <= current_timestamp"));
		ToolHarness.Result r = run("-schedule", "month_summary", "immediate");
		assertEquals(-1, r.status);
		assertTrue(r.out.startsWith("Job month_summary is off\n"));
		assertTrue(r.err.contains("Operation failed, error code: 2, Job month_summary is off"));
	}
}
