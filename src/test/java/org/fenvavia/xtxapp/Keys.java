package org.fenvavia.xtxapp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Soft USB keys copied into a temporary folder that xtxapp.keys points at: DEMO0001 (PIN 111111,
 * container demo) and, from the test data, KEY2 (PIN 222222, containers alice and bob). The tests
 * that extend it start with both keys inserted and demo logged in.
 */
abstract class Keys {
	@TempDir
	Path dir;
	XTXAppCom xam;
	String cert;

	@BeforeEach
	void loginDemo() throws Exception {
		insert(dir, "DEMO0001", "KEY2");
		xam = new XTXAppCom();
		assertTrue(xam.SOF_Login("demo", "111111"));
		cert = xam.SOF_ExportUserCert("demo");
	}

	static Path insert(Path dir, String... sns) throws Exception {
		// The property is global to the JVM, so it stays pointed at this folder after the test
		// ends.
		System.setProperty("xtxapp.keys", dir.toString());
		for (String sn : sns)
			put(dir, sn);
		return dir;
	}

	static void put(Path dir, String sn) throws Exception {
		// A key under stubs/keys wins over the test resource with the same serial number.
		Path src = Paths.get("stubs/keys", sn + ".p12");
		Files.copy(Files.exists(src) ? src : Paths.get("src/test/resources/keys", sn + ".p12"), dir.resolve(sn + ".p12"));
	}
}
