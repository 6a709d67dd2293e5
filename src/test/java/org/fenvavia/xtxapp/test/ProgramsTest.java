/*
 * Runs the sample programs ConsoleTest, TestAppCom and TestView on a folder that holds only the
 * DEMO0001 key, and checks what they print or show.
 */
package org.fenvavia.xtxapp.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.fenvavia.xtxapp.ActivexHost;
import org.fenvavia.xtxapp.XTXAppCom;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgramsTest {
	@TempDir
	Path dir;

	@BeforeEach
	void demoKey() throws Exception {
		System.setProperty("xtxapp.keys", dir.toString());
		Files.copy(Paths.get("stubs/keys/DEMO0001.p12"), dir.resolve("DEMO0001.p12"));
	}

	/**
	 * Sends System.out to a buffer while main runs, and restores it even when main throws.
	 */
	static String run(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	void consoleTestPrintsTheUserList() {
		assertEquals("User List: Demo User||demo&&&", run(() -> ConsoleTest.main(null)).trim());
	}

	@Test
	void testAppComSignsAndValidates() {
		XTXAppCom.terminateInstance(); // a new instance watches this test's folder only
		XTXAppCom.initializeInstance();
		String[] lines = run(() -> TestAppCom.main(null)).split("\\R");
		XTXAppCom.registerEvent(null);
		XTXAppCom.initializeInstance();
		// Lines are read by index, so these asserts depend on the order in which TestAppCom
		// prints.
		assertEquals("demo", lines[2]);
		assertEquals("true", lines[3]);
		assertEquals("true", lines[7]);
		assertTrue(lines[8].length() > 300, lines[8]);
		// 0x0B000407 is the expired-certificate code, printed in decimal.
		assertEquals(String.valueOf(0x0B000407), lines[9]);
	}

	@Test
	void testViewLabelShowsTheListAfterADeviceChange() throws Exception {
		// Headless, so no display is needed.
		System.setProperty("java.awt.headless", "true");
		ActivexHost.loadLibrary();
		TestView view = new TestView();
		Files.copy(Paths.get("src/test/resources/keys/KEY2.p12"), dir.resolve("KEY2.p12"));
		// Calls the handler directly rather than waiting for the watcher to notice KEY2.
		view.OnDeviceChange();
		view.axh_.release();
		assertEquals("Demo User||demo&&&alice||alice&&&bob||bob&&&", view.picture.getText());
	}
}
