/*
 * Drives the time-zone tool through its command-line flags against the database started before
 * each case. The cases cover adding, linking, listing and deleting regions, setting the current
 * region, and creating, describing and deleting daylight-saving rules in each start and end form.
 * Each case checks the exit status (0 on success, -1 on refusal) together with the text on
 * standard output or error. One case also queries the region table directly to confirm a delete.
 */
package com.valvalia.virtuo.admin.timezone;

import static com.valvalia.virtuo.admin.spi.ToolHarness.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import org.junit.Before;
import org.junit.Test;

public class TimeZoneToolTest {

	@Before
	public void database() throws Exception {
		ToolHarness.startDatabase();
	}

	/**
	 * Every case goes through this helper, which hands the harness the tool's constructor and the
	 * given flags.
	 */
	private ToolHarness.Result run(String... args) throws Exception {
		return ToolHarness.run(TimeZoneTool::new, args);
	}

	@Test
	public void addLinkListDeleteRegions() throws Exception {
		assertEquals(0, run("-addtzr", "Europe/Paris", "60").status);
		assertEquals(0, run("-linktzr", "Europe/Paris", "1").status);
		// Each region lists as name, GMT offset in minutes and linked rule id, tab-separated;
		// Paris shows 60 and 1 from the two calls above.
		assertTrue(run("-listtzr", "all").out.contains("\nEurope/London\t0\t1\nEurope/Paris\t60\t1\n"));
		// A region with no linked rule leaves the last column empty; the output is the header, one
		// row and a blank line.
		assertEquals("region\tgmt offset\tdst rule\nAsia/Tokyo\t540\t\n\n", run("-listtzr", "Asia/Tokyo").out);
		assertEquals(0, run("-deletetzr", "Europe/Paris").status);
		assertEquals("", rows("select * from wm_tz_region where name = 'Europe/Paris'"));
	}

	@Test
	public void valuesTheUsageRulesOutComeBackAsCodes() throws Exception {
		// Each set breaks one usage rule: an offset of 721, a name of 65 'n' characters, an extra
		// argument, and an unknown region for link, delete and list; every one must end with -1
		// and error code 1.
		String[][] refused = {{"-addtzr", "X", "721"}, {"-addtzr", new String(new char[65]).replace('\0', 'n'), "0"},
				{"-addtzr", "X", "0", "99"}, {"-linktzr", "Nowhere", "1"}, {"-deletetzr", "Nowhere"}, {"-listtzr", "Nowhere"}};
		for (String[] args : refused) {
			ToolHarness.Result r = run(args);
			assertEquals(String.join(" ", args), -1, r.status);
			assertTrue(r.err, r.err.contains("ERROR Operation failed, error code: 1, "));
		}
	}

	@Test
	public void currentRegion() throws Exception {
		// At the start of this case no current region is set, so listing it fails until -addcurtzr
		// succeeds below.
		ToolHarness.Result r = run("-listcurtzr");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("Current timezone region is not yet set."));
		assertEquals(-1, run("-addcurtzr", "Nowhere").status);
		assertEquals(0, run("-addcurtzr", "Europe/London").status);
		assertTrue(run("-listcurtzr").out.startsWith("Europe/London\n"));
	}

	@Test
	public void addEachSpecFormThenListAndDelete() throws Exception {
		// The "first"/"last" form takes month, weekday and time; the trailing 30 is the saving in
		// minutes, and the new rule is expected to get id 3, so the next two are 4 and 5.
		ToolHarness.Result r = run("-adddstr", "start", "first", "04", "sunday", "02:00", "end", "last", "10", "sunday", "03:00", "30");
		assertEquals(r.toString(), 0, r.status);
		assertTrue(r.err.contains("Daylight Savings Rule Created: 3"));
		// "exact 0325 01:00" reads as March 25 at 01:00, and "before 10 saturday 20 01:00" as the
		// last Saturday before October 20; 45 is the saving.
		assertEquals(0, run("-adddstr", "start", "exact", "0325", "01:00", "end", "before", "10", "saturday", "20", "01:00", "45").status);
		assertEquals(0, run("-adddstr", "start", "after", "03", "friday", "7", "02:00", "end", "exact", "1101", "02:00", "60").status);
		// A single rule prints its description followed by a blank line, so the text is cut at the
		// first double newline and one newline is put back.
		assertEquals("Starts the first Sunday of April at 02:00, ends the last Sunday of October at 03:00, saving 30 minutes\n",
				run("-listdstr", "3").out.split("\n\n")[0] + "\n");
		String all = run("-listdstr", "all").out;
		assertTrue(all, all.contains("\n4: Starts March 25 at 01:00, ends the last Saturday before October 20 at 01:00, saving 45 minutes\n"
				+ "5: Starts the first Friday after March 7 at 02:00, ends November 1 at 02:00, saving 60 minutes\n"));
		assertEquals(0, run("-deletedstr", "3").status);
		// Once rule 3 is deleted, listing it is refused.
		assertEquals(-1, run("-listdstr", "3").status);
	}

	@Test
	public void refusedRules() throws Exception {
		// 1441 minutes is one more than the 1440 the message allows.
		ToolHarness.Result r = run("-adddstr", "start", "exact", "0325", "01:00", "end", "exact", "1025", "01:00", "1441");
		assertTrue(r.err.contains("Daylight savings must be 1 to 1440 minutes"));
		// Month 13 makes the start spec invalid.
		r = run("-adddstr", "start", "first", "13", "sunday", "02:00", "end", "exact", "1025", "01:00", "60");
		assertTrue(r.err.contains("Invalid start of the daylight savings rule"));
		// Rule 1 is still linked to a region, so the delete is refused.
		r = run("-deletedstr", "1");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("Daylight savings rule 1 is used by a timezone region"));
	}
}
