package com.valvalia.virtuo.admin.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class AgentToolTest {

	@Before
	public void server() throws Exception {
		ToolHarness.startAppServer();
	}

	/**
	 * Puts "-u sysadm -p pw" before the arguments and runs a new AgentTool, capturing its status,
	 * stdout and stderr.
	 */
	private ToolHarness.Result run(String... args) throws Exception {
		return ToolHarness.run(AgentTool::new, ToolHarness.login(args));
	}

	/**
	 * Returns the first listed line whose first tab-separated field is exactly id, or null if
	 * there is none; the tab after the id keeps 10 from matching a line for 101.
	 */
	private String current(int id) throws Exception {
		for (String line : run("-list", "current").out.split("\n"))
			if (line.startsWith(id + "\t"))
				return line;
		return null;
	}

	@Test
	public void listCurrentPrintsEveryColumn() throws Exception {
		ToolHarness.Result r = run("-list", "current");
		assertEquals(0, r.status);
		assertTrue(r.out.startsWith("Activity\tRun\tType\tData Source\tState\tCancel\tActive\tStart\tEnd\tData Start"));
		// A current row has 15 tab-separated fields, although the header check above covers only
		// the first ten names.
		assertEquals(15, current(101).split("\t").length);
		assertTrue(current(101), current(101).startsWith("101\t1\tLOADER\tora1\tCompleted\tfalse\t"));
	}

	@Test
	public void runStartsANewRunAndKeepsThePastOne() throws Exception {
		// Field 1 is the run number, so the test expects before + 1 and does not rely on 102
		// starting at any given run.
		int before = Integer.parseInt(current(102).split("\t")[1]);
		assertEquals(0, run("-run", "102").status);
		assertTrue(current(102).startsWith("102\t" + (before + 1) + "\tSUMMARY\t"));
		ToolHarness.Result past = run("-list", "past");
		assertTrue(past.out.startsWith("Activity\tRun\tType\tData Source\tState\tStart\tEnd\tEntity\tLabel\tMessage\n\n"));
		// With (?m), ^ and $ match at each line, so the old run must appear in the past list as
		// its own row ending in "Replaced by run" and the new run number.
		assertTrue(past.out, Pattern.compile("(?m)^102\t" + before + "\tSUMMARY\tora1\tCompleted\t.*\tBSC\tBSC daily summary\tReplaced by run "
				+ (before + 1) + "$").matcher(past.out).find());
		ToolHarness.Result logs = run("-logs", "102", String.valueOf(before + 1));
		assertEquals(0, logs.status);
		assertTrue(logs.out, logs.out.contains("\tINFO\tRun " + (before + 1) + " completed\n"));
	}

	@Test
	public void aRunWithNoEntriesLogsNoLogs() throws Exception {
		// Run 99 of activity 101 has no entries, yet the status is still 0 and the notice goes to
		// stderr.
		ToolHarness.Result r = run("-logs", "101", "99");
		assertEquals(0, r.status);
		assertTrue(r.err.contains("No logs"));
	}

	@Test
	public void cancelDisableEnableChangeTheState() throws Exception {
		// Cancel sets the state to Cancelled and the cancel field to true; disable then shows
		// Disabled with cancel false, and a run is refused until enable.
		assertEquals(0, run("-cancel", "103").status);
		assertTrue(current(103).startsWith("103\t1\tLOADER\tora2\tCancelled\ttrue\t"));
		assertEquals(0, run("-disable", "103").status);
		assertTrue(current(103).contains("\tDisabled\tfalse\t"));
		ToolHarness.Result r = run("-run", "103");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("Activity 103 is disabled"));
		assertEquals(0, run("-enable", "103").status);
		assertTrue(current(103).contains("\tEnabled\tfalse\t"));
	}

	@Test
	public void unknownAndNonNumericIdsAreRefused() throws Exception {
		// An unknown numeric id and an id that does not parse as a number fail with different
		// messages, both with status -1.
		ToolHarness.Result r = run("-run", "999");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("ERROR Unknown activity id: 999"));
		r = run("-cancel", "x1");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("Invalid id: x1"));
	}
}
