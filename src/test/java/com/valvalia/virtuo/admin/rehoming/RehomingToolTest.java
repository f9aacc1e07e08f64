package com.valvalia.virtuo.admin.rehoming;

import static com.valvalia.virtuo.admin.spi.ToolHarness.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import org.junit.Before;
import org.junit.Test;

public class RehomingToolTest {

	@Before
	public void database() throws Exception {
		ToolHarness.startDatabase();
	}

	private ToolHarness.Result run(String... args) throws Exception {
		return ToolHarness.run(RehomingTool::new, args);
	}

	@Test
	public void addThenShowFiltered() throws Exception {
		// -rhtime is YYYYMMDDHH24:MI, so 2026121015:23 is stored as 2026-12-10 15:23:00.
		ToolHarness.Result r = run("-add", "-entity", "CELL", "-oldkey", "BSC1/CELL9", "-newkey", "BSC3/CELL9",
				"-rhtime", "2026121015:23", "-user", "ops");
		assertEquals(r.toString(), 0, r.status);
		assertEquals("CELL|BSC1/CELL9|BSC3/CELL9|2026-12-10 15:23:00|ops\n",
				rows("select entity, old_key, new_key, rh_time, audit_user from rh_rehoming where new_key = 'BSC3/CELL9'"));
		// -show prints the time back in its input form, with the start and end columns left empty
		// for this record.
		r = run("-show", "-start", "2026120100:00");
		assertTrue(r.out, r.out.startsWith("entity\told key\tnew key\trehoming time\tstart\tend\tuser\n"
				+ "CELL\tBSC1/CELL9\tBSC3/CELL9\t2026121015:23\t\t\tops\n\n"));
		assertTrue(run("-show", "-key", "BSC2/CELL7").out.contains("\nCELL\tBSC1/CELL7\tBSC2/CELL7\t2026110210:00\t\t\tsysadm\n"));
	}

	@Test
	public void deleteEndsOrRemovesTheRecords() throws Exception {
		// With -end, delete sets the end time and the audit user and keeps the row; without it the
		// row is removed, and a second delete fails with ORA-20200.
		assertEquals(0, run("-delete", "-entity", "CELL", "-key", "BSC2/CELL7", "-end", "2026121200:00", "-user", "ops").status);
		assertEquals("2026-12-12 00:00:00|ops\n", rows("select new_end, audit_user from rh_rehoming"));
		assertEquals(0, run("-delete", "-entity", "CELL", "-key", "BSC1/CELL7").status);
		assertEquals("", rows("select * from rh_rehoming"));
		ToolHarness.Result r = run("-delete", "-entity", "CELL", "-key", "BSC1/CELL7");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("ORA-20200: No rehoming of CELL BSC1/CELL7"));
	}

	@Test
	public void aTimeNotInTheFormatIsRefusedByTheDatabase() throws Exception {
		ToolHarness.Result r = run("-add", "-entity", "CELL", "-oldkey", "a", "-newkey", "b", "-rhtime", "2026-12-10");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("ORA-01830: date '2026-12-10' does not match format YYYYMMDDHH24:MI"));
	}
}
