package org.fenvavia.xtxapp.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.fenvavia.xtxapp.ActivexHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestViewTest {

	@Test
	void labelShowsTheListAfterADeviceChange(@TempDir Path dir) throws Exception {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("xtxapp.keys", dir.toString());
		ActivexHost.loadLibrary();
		TestView view = new TestView();
		Files.copy(Paths.get("stubs/keys/DEMO0001.p12"), dir.resolve("DEMO0001.p12"));
		view.OnDeviceChange();
		assertEquals("Demo User||demo&&&", view.picture.getText());
	}
}
