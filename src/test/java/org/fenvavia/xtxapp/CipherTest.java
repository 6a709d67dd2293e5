/*
 * Checks the encryption, envelope, hashing, Base64, random and secret-sharing calls of XTXAppCom
 * on the keys Keys sets up, with demo logged in. Most tests send data through an encrypt call and
 * its decrypt call and compare the bytes, including bytes 0 and 0x80 to 0xff. Refused input shows
 * up as null or -1 returns, which the asserts expect.
 */
package org.fenvavia.xtxapp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CipherTest extends Keys {
	/**
	 * A zero byte, an ASCII letter, the first byte past 7 bits and 0xff; a char[] carries one byte
	 * per char, so these catch a byte that is widened or lost.
	 */
	static final char[] BINARY = { 0, 'a', 0x80, 0xff };

	@Test
	void encryptMethod() {
		assertEquals(0, xam.SOF_SetEncryptMethod(xam.SGD_3DES_ECB));
		assertEquals(xam.SGD_3DES_ECB, xam.SOF_GetEncryptMethod());
		// SM1 is refused: the call gives -1 and the last error becomes 0x0B000419, the code stubs'
		// XTXAppCOM names NOT_SUPPORTED.
		assertEquals(-1, xam.SOF_SetEncryptMethod(xam.SGD_SM1_ECB));
		assertEquals(0x0B000419, xam.SOF_GetLastError());
		assertEquals(-1, xam.SOF_SetEncryptMethod(xam.SGD_SSF33_CBC));
		// A refused method leaves the earlier choice in place.
		assertEquals(xam.SGD_3DES_ECB, xam.SOF_GetEncryptMethod());
	}

	@Test
	void envelopes() throws Exception {
		// Envelopes go to demo's certificate, so only the demo container, logged in by Keys, can
		// open them.
		assertEquals("信封 envelope", xam.SOF_DecryptData("demo", xam.SOF_EncryptData(cert, "信封 envelope")));
		assertArrayEquals(BINARY, xam.SOF_DecryptDataBin("demo", xam.SOF_EncryptDataEx(cert, BINARY)));
		String envelope = xam.SOF_EncryptDataEx(cert, "x");
		assertTrue(xam.SOF_Login("alice", "222222"));
		// alice is logged in, but the envelope is not addressed to her certificate, so decryption
		// gives null.
		assertNull(xam.SOF_DecryptData("alice", envelope));
		xam.SOF_Logout("demo");
		// After demo logs out its private key is gone, and even its own envelope no longer opens.
		assertNull(xam.SOF_DecryptData("demo", envelope));
	}

	@Test
	void fileEnvelope() throws Exception {
		Path in = Files.write(dir.resolve("in"), new byte[] { 1, 0, (byte) 0xff }), out = dir.resolve("out");
		assertTrue(xam.SOF_EncryptFile(cert, in.toString(), dir.resolve("env").toString()));
		assertTrue(xam.SOF_DecryptFile("demo", dir.resolve("env").toString(), out.toString()));
		assertArrayEquals(Files.readAllBytes(in), Files.readAllBytes(out));
	}

	@Test
	void publicKeyEncryption() {
		assertEquals("公钥", xam.SOF_PriKeyDecrypt("demo", xam.SOF_PubKeyEncrypt(cert, "公钥")));
		assertEquals("ab", xam.SOF_PriKeyDecryptBin("demo", xam.SOF_PubKeyEncrypt(cert, new char[] { 'a', 'b' })));
		assertNull(xam.SOF_PriKeyDecrypt("alice", xam.SOF_PubKeyEncrypt(cert, "x")));
	}

	@Test
	void symmetricCiphers() throws Exception {
		Path in = Files.write(dir.resolve("in"), new byte[] { 7, 0, (byte) 0x80 });
		// Each check runs once per cipher; the key is 16 UTF-8 bytes, which serves both SM4 and
		// two-key 3DES.
		for (long method : new long[] { xam.SGD_SMS4_ECB, xam.SGD_SMS4_CBC, xam.SGD_3DES_ECB, xam.SGD_3DES_CBC }) {
			assertEquals(0, xam.SOF_SetEncryptMethod(method));
			String key = "0123456789abcdef";
			assertEquals("对称", xam.SOF_SymDecryptData(key, xam.SOF_SymEncryptData(key, "对称")));
			assertArrayEquals(BINARY, xam.SOF_SymDecryptDataBin(key, xam.SOF_SymEncryptData(key, BINARY)));
			// A wrong key must not give back the plain text; any other result, null included,
			// passes.
			assertNotEquals("对称", xam.SOF_SymDecryptData("fedcba9876543210", xam.SOF_SymEncryptData(key, "对称")));
			byte[] bytes = { -1, 0, 1 };
			// The Ex pair takes and returns byte arrays.
			assertArrayEquals(bytes, xam.SOF_SymDecryptDataEx(key, xam.SOF_SymEncryptDataEx(key, bytes)));
			assertTrue(xam.SOF_SymEncryptFile(key, in.toString(), dir.resolve("enc").toString()));
			assertTrue(xam.SOF_SymDecryptFile(key, dir.resolve("enc").toString(), dir.resolve("out").toString()));
			assertArrayEquals(Files.readAllBytes(in), Files.readAllBytes(dir.resolve("out")));
		}
	}

	@Test
	void base64() {
		// 5Lit is the Base64 of the three UTF-8 bytes of 中, so String data is sent as UTF-8.
		assertEquals("5Lit", xam.SOF_Base64Encode("中"));
		// AGGA/w== holds the four bytes 00 61 80 FF, so each char of BINARY is sent as one byte.
		assertEquals("AGGA/w==", xam.SOF_Base64Encode(BINARY));
		assertEquals("中", xam.SOF_Base64Decode("5Lit"));
		assertArrayEquals(BINARY, xam.SOF_Base64DecodeBin("AGGA/w=="));
		assertArrayEquals(new byte[] { 0, -1 }, xam.BJS_DecodeBase64(xam.BJS_EncodeBase64(new byte[] { 0, -1 })));
	}

	@Test
	void hashes() throws Exception {
		// The expected values are the Base64 of the standard SHA-256, SHA-1 and SM3 digests of
		// abc.
		assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", xam.SOF_HashData(xam.SGD_SHA256, "abc"));
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", xam.SOF_HashData(xam.SGD_SHA1, new char[] { 'a', 'b', 'c' }));
		assertEquals("Zsfw9GLu7dnR8tRr3BDk4kFnxIdc8veiKX2gK49LqOA=", xam.SOF_HashData(xam.SGD_SM3, "abc"));
		Path file = Files.write(dir.resolve("abc"), "abc".getBytes());
		// A file holding the same bytes must hash the same as the data.
		assertEquals(xam.SOF_HashData(xam.SGD_SM3, "abc"), xam.SOF_HashFile(xam.SGD_SM3, file.toString()));
		// 0x99 is not an accepted algorithm, so the call gives null.
		assertNull(xam.SOF_HashData(0x99, "abc"));
	}

	@Test
	void random() {
		// The length counts raw bytes, not Base64 characters: 24 bytes come back as 32 characters.
		assertEquals(24, xam.BJS_DecodeBase64(xam.SOF_GenRandom(24)).length);
		// Two equal 16-byte draws have a chance of 2^-128, so this catches a fixed output.
		assertNotEquals(xam.SOF_GenRandom(16), xam.SOF_GenRandom(16));
	}

	@Test
	void secretSharing() {
		String secret = xam.BJS_EncodeBase64(new byte[] { 0, 1, (byte) 0xff, 42 });
		// 5 shares, any 3 of which recover the secret; each share ends in &&&, and split drops the
		// trailing empty string, leaving 5.
		String[] shares = xam.SOF_SecertSegment(secret, (short) 5, (short) 3, (short) 0).split("&&&");
		assertEquals(5, shares.length);
		// Any three shares, in any order, recover the secret.
		assertEquals(secret, xam.SOF_SecertRecovery(shares[4] + "&&&" + shares[1] + "&&&" + shares[2] + "&&&"));
		// Two shares are fewer than the threshold of 3, so recovery gives null.
		assertNull(xam.SOF_SecertRecovery(shares[0] + "&&&" + shares[3] + "&&&"));
		// A non-zero last argument is refused.
		assertNull(xam.SOF_SecertSegment(secret, (short) 5, (short) 3, (short) 1));
	}

	@Test
	void genericCalls() {
		// Members are called by name with an array of variants; null passes no arguments.
		assertEquals("1.0", xam.ExecuteString("SOF_GetVersion", null).getString());
		ActivexVariant[] in = { new ActivexVariant("AGGA/w==") };
		assertArrayEquals(BINARY, xam.ExecuteBinary("SOF_Base64Decode", in).getBinary());
		assertNull(xam.ExecuteString("SOF_NoSuchCall", null));
		// Without its argument the member does not match, since ComStub looks members up by name
		// and argument types, so the call gives null.
		assertNull(xam.ExecuteBinary("SOF_Base64Decode", null));
	}
}
