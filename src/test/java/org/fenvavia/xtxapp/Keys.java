package org.fenvavia.xtxapp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Copies soft USB keys into a temporary folder and points xtxapp.keys at it. */
class Keys {
	/** DEMO0001 (PIN 111111, container demo) and, from the test data, KEY2 (PIN 222222, containers alice and bob). */
	static Path insert(Path dir, String... sns) throws Exception {
		System.setProperty("xtxapp.keys", dir.toString());
		for (String sn : sns)
			put(dir, sn);
		return dir;
	}

	static void put(Path dir, String sn) throws Exception {
		Path src = Paths.get("stubs/keys", sn + ".p12");
		Files.copy(Files.exists(src) ? src : Paths.get("src/test/resources/keys", sn + ".p12"), dir.resolve(sn + ".p12"));
	}
}
