package com.valvalia.virtuo.admin.part;

import static com.valvalia.virtuo.admin.spi.ToolHarness.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import org.junit.Before;
import org.junit.Test;

public class PartToolTest {

	@Before
	public void database() throws Exception {
		ToolHarness.startDatabase();
	}

	private ToolHarness.Result run(String... args) throws Exception {
		return ToolHarness.run(PartTool::new, args);
	}

	@Test
	public void addThenListpartThenDelete() throws Exception {
		// Dates are yyyymmddhh, so this range covers two days, and the tool reports 4 partitions
		// added.
		ToolHarness.Result r = run("-add", "daily", "2030010100", "2030010223");
		assertEquals(r.toString(), 0, r.status);
		assertTrue(r.out.startsWith("Added 4 partition(s) of table type daily\n"));
		// The table filter is a LIKE pattern, so cell%d matches CELL_STATS_D.
		assertTrue(run("-listpart", "cell%d").out.contains("P20300102\tCELL_STATS_D\n"));
		// A one-hour range inside 20300102 removes that day's partitions, leaving only P20300101
		// in CELL_STATS_D.
		assertTrue(run("-delete", "daily", "2030010200", "2030010200").out.startsWith("Deleted 2 partition(s)"));
		assertEquals("P20300101\n", rows("select partition_name from user_tab_partitions"
				+ " where table_name = 'CELL_STATS_D' and partition_name like 'P2030%'"));
	}

	@Test
	public void datesAreReadInTheSessionFormat() throws Exception {
		// An eight-digit date is rejected by the database, because dates are read as yyyymmddhh24.
		ToolHarness.Result r = run("-add", "daily", "20300101", "2030010223");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("ORA-01830: date '20300101' does not match format yyyymmddhh24"));
	}

	@Test
	public void updateThenListtypes() throws Exception {
		assertEquals(0, run("-update", "hourly", "24").status);
		ToolHarness.Result r = run("-listtypes");
		// Type names are padded to 16 characters, and the retention is shown with its unit.
		assertTrue(r.out, r.out.startsWith("table type      past_part\ndaily           30 DAY(S)\nhourly          24 HOUR(S)\n"
				+ "past partitions:\ndaily           BSC_STATS_D     P20261201\n"));
	}

	@Test
	public void listexceptShowsTheMissingPartitions() throws Exception {
		assertTrue(run("-listexcept", "daily").out.startsWith("BSC_STATS_D is missing partition P20261203\n"));
		assertTrue(run("-listexcept", "hourly").out.startsWith("No partition exceptions for table type hourly\n"));
	}

	@Test
	public void compressMarksTheDailyPartitionsInRange() throws Exception {
		ToolHarness.Result r = run("-compress", "20261201", "20261202");
		assertEquals(0, r.status);
		assertTrue(r.out.startsWith("Compressed 4 daily partition(s) from 2026-12-01 to 2026-12-02\n"));
		assertEquals("4\n", rows("select count(*) from user_tab_partitions where compression = 'ENABLED'"));
	}

	@Test
	public void compressReturnCodes() throws Exception {
		// A reversed range, a start that does not parse and an end of month 13 day 32 each give
		// their own error.
		assertTrue(run("-compress", "20261202", "20261201").err.contains("start date >= end date"));
		assertTrue(run("-compress", "2026x", "20261201").err.contains("Invalid start date"));
		ToolHarness.Result r = run("-compress", "20261201", "20261332");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("Invalid end date"));
	}
}
