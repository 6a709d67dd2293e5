/*
 * Checks ActivexHost alone: the library loads with 0, an unknown CLSID gives no instance, and an
 * unknown member name a non-zero result.
 */
package org.fenvavia.xtxapp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HostTest {

	@Test
	void unknownClsidAndUnknownMember() {
		assertEquals(0, ActivexHost.loadLibrary());
		assertNull(ActivexHost.getInstance("{00000000-0000-0000-0000-000000000000}"));
		ActivexHost axh = ActivexHost.getInstance(XTXAppCom.xtxappcom_clsid_);
		assertNotEquals(0, axh.invoke("NoSuchMember", new ActivexVariant()));
		axh.release();
	}
}
