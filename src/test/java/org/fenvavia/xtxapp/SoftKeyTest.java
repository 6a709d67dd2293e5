/*
 * Checks the soft USB keys through XTXAppCom. Each test points xtxapp.keys at its own empty
 * folder, copies in the keys it needs and makes a new XTXAppCom. It then checks listing,
 * certificate export, PIN tries, PIN change and the device-change event.
 */
package org.fenvavia.xtxapp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoftKeyTest {
	@TempDir
	Path dir;

	@Test
	void listsKeysAndContainers() throws Exception {
		Keys.insert(dir, "DEMO0001", "KEY2");
		XTXAppCom xam = new XTXAppCom();
		String ulist = xam.SOF_GetUserList();
		// Names come from each certificate's CN and ids from the container names; keys are listed
		// by serial number, so DEMO0001 comes before KEY2.
		assertEquals(List.of("Demo User", "alice", "bob"), xam.getCertNameList(ulist));
		assertEquals(List.of("demo", "alice", "bob"), xam.getCertIdList(ulist));
		assertEquals("alice&&&bob&&&", xam.SOF_GetAllContainerName("KEY2"));
		// Two .p12 files mean two devices.
		assertEquals(2, xam.GetDeviceCountEx(1));
		assertTrue(xam.IsDeviceExist("KEY2"));
		assertFalse(xam.IsDeviceExist("KEY3"));
	}

	@Test
	void exportsTheContainersCertificate() throws Exception {
		Keys.insert(dir, "KEY2");
		XTXAppCom xam = new XTXAppCom();
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(xam.BJS_DecodeBase64(xam.SOF_ExportUserCert("bob"))));
		assertEquals("CN=bob", cert.getSubjectX500Principal().getName());
		assertEquals(xam.SOF_ExportUserCert("bob"), xam.SOF_ExportExChangeUserCert("bob"));
		assertNull(xam.SOF_ExportUserCert("nobody"));
		// A missing container gives null, sets the last error and leaves a message that names the
		// container.
		assertEquals(0x0B000425, xam.SOF_GetLastError());
		assertTrue(xam.SOF_GetLastErrMsg().contains("nobody"));
	}

	@Test
	void loginUsesATryOnAWrongPin() throws Exception {
		Keys.insert(dir, "KEY2");
		XTXAppCom xam = new XTXAppCom();
		assertFalse(xam.SOF_Login("alice", "000000"));
		assertEquals(0x0B000426, xam.SOF_GetLastError());
		// A wrong PIN uses one of ten tries, leaving 9.
		assertEquals(9, xam.SOF_GetPinRetryCount("alice"));
		assertTrue(xam.SOF_Login("alice", "222222"));
		// The right PIN restores all ten tries.
		assertEquals(10, xam.SOF_GetRetryCount("alice"));
		// An unknown container gives a negative count.
		assertTrue(xam.SOF_GetRetryCount("nobody") < 0);
		assertTrue(xam.SOF_IsLogin("alice"));
		assertTrue(xam.SOF_Logout("alice"));
		assertFalse(xam.SOF_IsLogin("alice"));
	}

	@Test
	void aKeyWithNoTriesLeftIsLocked() throws Exception {
		Keys.insert(dir);
		// LOCKED is a copy of KEY2 under another serial number; tries are counted per serial
		// number for the whole JVM, so its count starts at ten whatever other tests did to KEY2.
		Files.copy(Paths.get("src/test/resources/keys/KEY2.p12"), dir.resolve("LOCKED.p12"));
		XTXAppCom xam = new XTXAppCom();
		// Each wrong PIN uses a try until none are left.
		while (xam.SOF_GetPinRetryCount("bob") > 0)
			assertFalse(xam.SOF_Login("bob", "000000"));
		// On a locked key even the right PIN fails.
		assertFalse(xam.SOF_Login("bob", "222222"));
	}

	@Test
	void changesThePin() throws Exception {
		Keys.insert(dir, "KEY2");
		XTXAppCom xam = new XTXAppCom();
		// A wrong old PIN changes nothing and uses a try.
		assertFalse(xam.SOF_ChangePassWd("bob", "000000", "333333"));
		assertEquals(9, xam.SOF_GetPinRetryCount("bob"));
		assertTrue(xam.SOF_ChangePassWd("bob", "222222", "333333"));
		// The whole key file is rewritten under the new PIN, so alice, on the same key as bob, now
		// needs it too.
		assertFalse(xam.SOF_Login("alice", "222222"));
		assertTrue(xam.SOF_Login("alice", "333333"));
		// Only KEY2 is inserted, so only its two containers are listed.
		assertEquals("alice||alice&&&bob||bob&&&", xam.SOF_GetUserList());
		assertTrue(xam.SetUserConfig(0x10, "SM2"));
	}

	@Test
	void tellsWhenAKeyComesOrGoes() throws Exception {
		Keys.insert(dir);
		Semaphore changes = new Semaphore(0);
		// The listener runs on a watcher thread; the semaphore hands each call back to the test
		// thread.
		XTXAppCom.registerEvent(changes::release);
		// Gives the watcher time to take its first look, then drops any call made meanwhile, so
		// the next permit must come from the insertion.
		Thread.sleep(500);
		changes.drainPermits();
		Keys.put(dir, "KEY2");
		assertTrue(changes.tryAcquire(5, TimeUnit.SECONDS));
		Files.delete(dir.resolve("KEY2.p12"));
		assertTrue(changes.tryAcquire(5, TimeUnit.SECONDS));
		// null stops the watching, so later tests get no calls.
		XTXAppCom.registerEvent(null);
	}
}
