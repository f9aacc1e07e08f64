package com.valvalia.virtuo.admin.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import org.junit.Before;
import org.junit.Test;

public class SchemaToolTest {

	@Before
	public void database() throws Exception {
		ToolHarness.startDatabase();
	}

	private ToolHarness.Result run(String... args) throws Exception {
		return ToolHarness.run(SchemaTool::new, args);
	}

	@Test
	public void checkschemaThenCompile() throws Exception {
		ToolHarness.Result r = run("-checkschema");
		assertEquals(0, r.status);
		// Object types are padded to 16 characters and followed by their count.
		assertTrue(r.out, r.out.contains("PACKAGE         \t2\n"));
		assertTrue(r.out.contains("- Invalid Objects:\ntype            \tname\nPACKAGE         \tWM_SYSVAL\nVIEW            \tWM_SYSTEM_VALUES_V\n"));
		r = run("-compile");
		assertEquals(0, r.status);
		assertTrue(r.out.startsWith("Recompiling schema VIRTUO\nSchema recompiled ok.\n"));
		// After compiling, the invalid-object section has only its header and a blank line.
		assertTrue(run("-checkschema").out.contains("- Invalid Objects:\ntype            \tname\n\n"));
	}

	@Test
	public void compileReturnsTheCountStillInvalid() throws Exception {
		// A row added straight into user_objects stays invalid after compiling, so the status is
		// 1.
		ToolHarness.database().createStatement().execute("insert into user_objects values ('GONE_V', 'VIEW', 'INVALID')");
		ToolHarness.Result r = run("-compile");
		assertEquals(1, r.status);
		assertTrue(r.out.contains("GONE_V(VIEW) is invalid\n"));
	}

	@Test
	public void analyzeTheMatchingTablesWithRows() throws Exception {
		// The filter is a LIKE pattern, and the progress lines go to stderr.
		ToolHarness.Result r = run("-analyze", "wmn%");
		assertEquals(0, r.status);
		assertTrue(r.err.contains("Analyzing WMN_CONTEXT ...\n"));
		assertTrue(r.err.contains("Analyzing WMN_ENTITY_CONTEXT ...\n"));
		// A filter containing a quote is refused, with status -1.
		r = run("-analyze", "x'");
		assertEquals(-1, r.status);
		assertTrue(r.err.contains("Invalid table name filter (')"));
	}

	@Test
	public void checkmodelShowsWhichEntitiesCanReport() throws Exception {
		// The added Core Network context row does not show up in the -checkmodel output.
		ToolHarness.database().createStatement().execute("insert into wmn_context values (3, 'Core Network', 'R')");
		ToolHarness.Result r = run("-checkmodel");
		assertEquals(0, r.status);
		assertTrue(r.out, r.out.contains("CELL                          \tBSC                 \tRadio Network"
				+ "                           \tY\nSITE                          \tBSC                 \tRadio Network"
				+ "                           \tN\n"));
		assertFalse(r.out, r.out.contains("Core Network"));
	}
}
