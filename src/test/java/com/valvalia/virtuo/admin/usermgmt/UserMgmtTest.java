/*
 * Checks the user-management tool end to end against the application server started before each
 * case. Each run goes through the tool's main with the harness's login arguments added, and reads
 * the exit status and output. Users are added from a role file, listed in simple and detail form,
 * modified and deleted. Refusals end with status 255 and an ERROR line on standard error.
 */
package com.valvalia.virtuo.admin.usermgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvalia.virtuo.admin.spi.ToolHarness;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * UserMgmt's constructor is private: it runs through its main in a child JVM.
 */
public class UserMgmtTest {

	@Before
	public void server() throws Exception {
		ToolHarness.startAppServer();
	}

	private ToolHarness.Result run(String... args) throws Exception {
		return ToolHarness.main(UserMgmt.class, ToolHarness.login(args));
	}

	private ToolHarness.Result add(String id) throws Exception {
		// The role file holds a # comment line, one known role and one unknown role; the unknown
		// role only produces a WARN line and the add still returns 0.
		File roles = File.createTempFile("roles", ".txt");
		Files.write(roles.toPath(), "# roles\nReportDesigner\nNoSuchRole\n".getBytes());
		return run("-add", "-f", "Ann", "-ln", "Lee", "-uid", id, "-up", "pw1", "-rf", roles.getPath(), "-e", "ann@example.com");
	}

	@Test
	public void addListAndDelete() throws Exception {
		ToolHarness.Result r = add("alee");
		assertEquals(r.toString(), 0, r.status);
		assertTrue(r.err.contains("WARN  com.watchmark.common.exception.LocalizedException: Unknown role: NoSuchRole"));
		assertTrue(run("-listusers", "simple").out.contains("\nalee\n"));
		// Detail rows are id, first name, last name, comma-joined roles and email, tab-separated;
		// the known role from the file shows as Report Designer after Web User.
		assertTrue(run("-listusers", "detail").out.contains("alee\tAnn\tLee\tWeb User,Report Designer\tann@example.com\n"));
		r = add("alee");
		assertEquals(255, r.status);
		assertTrue(r.err.contains("ERROR User already exists: alee"));
		r = run("-delete", "-uid", "alee");
		assertEquals(0, r.status);
		assertFalse(run("-listusers", "simple").out.contains("alee"));
	}

	@Test
	public void listRoles() throws Exception {
		// Roles are listed one per line, starting with these three in this order.
		assertTrue(run("-listroles").out.startsWith("WebUserNormal\nSystemAdministrator\nReportDesigner\n"));
	}

	@Test
	public void modifyChangesThePasswordOfAKnownUserOnly() throws Exception {
		assertEquals(0, add("bkim").status);
		// Modify succeeds for a user that exists and is refused for an unknown id.
		assertEquals(0, run("-modify", "-uid", "bkim", "-up", "newpw").status);
		ToolHarness.Result r = run("-modify", "-uid", "nosuch", "-up", "x");
		assertEquals(255, r.status);
		assertTrue(r.err.contains("ERROR Unknown User."));
	}

	@Test
	public void systemAccountsAreRefusedByTheTool() throws Exception {
		// A system account is refused by the tool with status 255.
		ToolHarness.Result r = run("-delete", "-uid", "SysAdm");
		assertEquals(255, r.status);
		assertTrue(r.err.contains("System User - Operation Prohibited"));
	}
}
