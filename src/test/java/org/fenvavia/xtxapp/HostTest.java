package org.fenvavia.xtxapp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostTest {

	@Test
	void userListOfTheInsertedKey(@TempDir Path dir) throws Exception {
		Keys.insert(dir, "DEMO0001");
		XTXAppCom xam = new XTXAppCom();
		assertEquals("Demo User||demo&&&", xam.SOF_GetUserList());
	}

	@Test
	void unknownClsidAndUnknownMember() {
		assertEquals(0, ActivexHost.loadLibrary());
		assertNull(ActivexHost.getInstance("{00000000-0000-0000-0000-000000000000}"));
		ActivexHost axh = ActivexHost.getInstance(XTXAppCom.xtxappcom_clsid_);
		assertNotEquals(0, axh.invoke("NoSuchMember", new ActivexVariant()));
		axh.release();
	}
}
