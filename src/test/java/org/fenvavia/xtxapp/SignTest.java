/*
 * Checks the signing and certificate calls of XTXAppCom on the keys Keys sets up, with demo logged
 * in and SHA-256 with RSA chosen before each test. It covers raw signatures over data and files,
 * attached and detached PKCS#7 messages, enveloped XML signatures, certificate fields and
 * certificate validation. Each test signs with demo and verifies with the certificate Keys
 * exported. It then changes the data, the certificate or the signature and expects verification to
 * fail.
 */
package org.fenvavia.xtxapp;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SignTest extends Keys {
	/** TestAppCom's certificate: expired in 2018, extension 1.2.86.11.7.1 holds SF1118889 */
	static final String BJCA_CERT = "MIIE9jCCA96gAwIBAgIKLCAAAAAAAAI/qjANBgkqhkiG9w0BAQsFADA6MQswCQYDVQQGEwJDTjENMAsGA1UECgwEQkpDQTENMAsGA1UECwwEQkpDQTENMAsGA1UEAwwEQkpDQTAeFw0xODA5MDkxNjAwMDBaFw0xODEyMTAxNTU5NTlaMCMxCzAJBgNVBAYTAkNOMRQwEgYDVQQDDAsxMTEo5rWL6K+VKTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKtOPOLUwLd/hZEfoCNzj3MIkD+HeJCRE9IdXKxV7GfJQlX+BiafSuAkxdYuJzp0m0H6eFZdqkf+XYeIjZ7kjBqCX4QUxCdEA4+1OzttgBAiJ7riLqTHRl25XObUhqe0OFRWA1laMVun4V+kCUEqfHSrUZLZ/V6iMPZAiKfXrrLxZTt7wKJ+5Lma+wfiwBOs8oP+lmUOwgYWWt73W1nGGngkLfPJUp/ZOJ7MoLxJd8c2MOKJBO1fYYl4YDhzFe/vOGc69Dj3NJeODGHrhcwOtuK2UHkaVRqdkzThfxXt/rf80deEYMdQgF1MtBKmABCFgBJ2I/T1QlRRkaZIozRna7cCAwEAAaOCAhMwggIPMB8GA1UdIwQYMBaAFMHOKGgYXY6DM/GVqgjDPYoImp12MB0GA1UdDgQWBBRKtisQMDwpV4++2DdGMzHG7Qv6izALBgNVHQ8EBAMCBsAwgZUGA1UdHwSBjTCBijBUoFKgUKROMEwxCzAJBgNVBAYTAkNOMQ0wCwYDVQQKDARCSkNBMQ0wCwYDVQQLDARCSkNBMQ0wCwYDVQQDDARCSkNBMRAwDgYDVQQDEwdjYTJjcmwxMDKgMKAuhixodHRwOi8vbGRhcC5iamNhLm9yZy5jbi9jcmwvYmpjYS9jYTJjcmwxLmNybDAJBgNVHRMEAjAAMBEGCWCGSAGG+EIBAQQEAwIA/zASBgUqVgsHAQQJU0YxMTE4ODg5MBIGBSpWCwcIBAlTRjExMTg4ODkwFQYIYIZIAYb4RAIECVNGMTExODg4OTAbBggqVoZIAYEwAQQPMTAyMDAwMTAwMTgzMTg4MBoGCiqBHIbvMgIBBAEEDDFCQFNGMTExODg4OTAqBgtghkgBZQMCATAJCgQbaHR0cDovL2JqY2Eub3JnLmNuL2JqY2EuY3J0MA8GBSpWFQEBBAYxMDAwODYwQAYDVR0gBDkwNzA1BgkqgRyG7zICAgEwKDAmBggrBgEFBQcCARYaaHR0cDovL3d3dy5iamNhLm9yZy5jbi9jcHMwEwYKKoEchu8yAgEBHgQFDAM4ODgwDQYJKoZIhvcNAQELBQADggEBAKPnbOn0BYtDDxQ1Wl+1d1QReyL07zeYSABsNUIuruhQKe4Srmc16iNYlldrRVPAbRDjpPz6xAlwTpYi1dNTDMt5//Kxkjb/3EpKoWOC7Aa+Qreu/HuIG/8wMRQNka0TBfSkHyRfPuMp+XeIntgqY2+hJY8r9mEfopYcqAssu5SEt/0H9HASCtcBZs8x5gFPmqYEsImcRZT4ziio7kj/q8EmCHnOrJHQoPvWrO59V3LCM55e5uPTOL0YDy3xcKXWkyza0gXb6eo+FFtU7dl9WZw8PVgjhgvAbFFNSPNd6s5bqHnaVIX7MjJ+oLFuUTXpcs0LkiyvquYjy7tHsFysAgU=";

	@BeforeEach
	void sha256() {
		// JUnit runs the loginDemo of Keys before this, so xam is already the fresh instance and
		// every test starts from SHA-256 with RSA.
		assertEquals(0, xam.SOF_SetSignMethod(xam.SGD_SHA256_RSA));
	}

	@Test
	void signMethod() {
		assertEquals(0, xam.SOF_SetSignMethod(xam.SGD_SHA1_RSA));
		assertEquals(xam.SGD_SHA1_RSA, xam.SOF_GetSignMethod());
		// An unknown method gives -1 and keeps the previous one.
		assertEquals(-1, xam.SOF_SetSignMethod(0x12345));
		assertEquals(xam.SGD_SHA1_RSA, xam.SOF_GetSignMethod());
	}

	@Test
	void signsAndVerifiesData() {
		String sig = xam.SOF_SignData("demo", "数据 data");
		assertTrue(xam.SOF_VerifySignedData(cert, "数据 data", sig));
		assertFalse(xam.SOF_VerifySignedData(cert, "数据 date", sig));
		// alice's certificate holds another key, so demo's signature fails under it.
		assertFalse(xam.SOF_VerifySignedData(xam.SOF_ExportUserCert("alice"), "数据 data", sig));
		// Swaps the Base64 character at index 10 for a different letter, so the decoded signature
		// changes.
		assertFalse(xam.SOF_VerifySignedData(cert, "数据 data", sig.substring(0, 10) + (sig.charAt(10) == 'A' ? 'B' : 'A') + sig.substring(11)));
		assertTrue(xam.SOF_VerifySignedData(cert, new char[] { 'a', 'b', 0xff }, xam.SOF_SignData("demo", new char[] { 'a', 'b', 0xff })));
		// ASCII chars give the same bytes as the UTF-8 String, so a signature over one verifies
		// the other.
		assertTrue(xam.SOF_VerifySignedData(cert, new char[] { 'a', 'b' }, xam.SOF_SignData("demo", "ab")));
		xam.SOF_Logout("alice");
		// alice was never logged in here, and the logout makes sure of it; signing without a login
		// gives null.
		assertNull(xam.SOF_SignData("alice", "data"));
	}

	@Test
	void sm3WithRsa() {
		assertEquals(0, xam.SOF_SetSignMethod(xam.SGD_SM3_RSA));
		// Signing and verifying both use the method just set, so the round trip must hold for SM3
		// too.
		assertTrue(xam.SOF_VerifySignedData(cert, "data", xam.SOF_SignData("demo", "data")));
	}

	@Test
	void signsAndVerifiesFiles() throws Exception {
		Path file = Files.write(dir.resolve("in.bin"), new byte[] { 0, 1, (byte) 0xfe });
		String sig = xam.SOF_SignFile("demo", file.toString());
		assertTrue(xam.SOF_VerifySignedFile(cert, file.toString(), sig));
		// Cutting the file short after signing must break verification.
		Files.write(file, new byte[] { 0, 1 });
		assertFalse(xam.SOF_VerifySignedFile(cert, file.toString(), sig));
	}

	@Test
	void pkcs7AttachedAndDetached() {
		String attached = xam.SOF_SignMessage(xam.PKCS7_ATTACH, "demo", "内容");
		// An attached message carries its content, so the data argument is empty.
		assertTrue(xam.SOF_VerifySignedMessage(attached, ""));
		// Info type 1 is the content, 2 the signer's certificate in Base64 and 3 the signature
		// value.
		assertEquals("内容", xam.SOF_GetInfoFromSignedMessage(attached, (short) 1));
		// The certificate embedded in the message is demo's exported one.
		assertEquals(cert, xam.SOF_GetInfoFromSignedMessage(attached, (short) 2));
		assertNotNull(xam.SOF_GetInfoFromSignedMessage(attached, (short) 3));
		String detached = xam.SOF_SignMessage(xam.PKCS7_DETACH, "demo", new char[] { 'x', 0x80 });
		assertTrue(xam.SOF_VerifySignedMessage(detached, new char[] { 'x', 0x80 }));
		// x without the 0x80 byte is different content, so the detached signature fails.
		assertFalse(xam.SOF_VerifySignedMessage(detached, "x"));
		// A detached message has no content for type 1 to return.
		assertNull(xam.SOF_GetInfoFromSignedMessage(detached, (short) 1));
	}

	@Test
	void xmlSignature() {
		String signed = xam.SOF_SignDataXML("demo", "<order id=\"1\"><item>书</item></order>");
		assertTrue(xam.SOF_VerifySignedDataXML(signed));
		// Changing the signed text changes its digest, so verification fails.
		assertFalse(xam.SOF_VerifySignedDataXML(signed.replace("书", "笔")));
		// Type 1 is the document without its Signature element; the signature is appended inside
		// the root after the content, so removing it leaves the original XML at the end, after any
		// XML declaration.
		assertTrue(xam.SOF_GetXMLSignatureInfo(signed, (short) 1).endsWith("<order id=\"1\"><item>书</item></order>"));
		assertEquals(cert, xam.SOF_GetXMLSignatureInfo(signed, (short) 4));
		// Types 5 and 6 are the Algorithm URIs of the digest and signature methods.
		assertEquals("http://www.w3.org/2001/04/xmlenc#sha256", xam.SOF_GetXMLSignatureInfo(signed, (short) 5));
		assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", xam.SOF_GetXMLSignatureInfo(signed, (short) 6));
		// 7 is past the last part.
		assertNull(xam.SOF_GetXMLSignatureInfo(signed, (short) 7));
	}

	@Test
	void certificateInfo() throws Exception {
		// Every public CERT_ constant of XTXAppCom must give a value for this certificate; the
		// field name is the failure message.
		for (Field f : XTXAppCom.class.getFields())
			if (f.getName().startsWith("CERT_"))
				assertNotNull(xam.SOF_GetCertInfo(BJCA_CERT, f.getShort(xam)), f.getName());
		assertEquals("111(测试)", xam.SOF_GetCertInfo(BJCA_CERT, xam.CERT_SUBJECT_CN));
		assertEquals("BJCA", xam.SOF_GetCertInfo(BJCA_CERT, xam.CERT_ISSUER_O));
		// 99 is no info type.
		assertNull(xam.SOF_GetCertInfo(BJCA_CERT, (short) 99));
		// This extension holds a string, which comes back as text.
		assertEquals("SF1118889", xam.SOF_GetCertInfoByOid(BJCA_CERT, "1.2.86.11.7.1"));
	}

	@Test
	void validatesCertificates() throws Exception {
		// 0 means valid.
		assertEquals(0, xam.SOF_ValidateCert(cert));
		// The char[] form takes DER with one byte per char, which ISO-8859-1 maps one to one, and
		// answers with a boolean.
		assertTrue(xam.SOF_ValidateCert(new String(xam.BJS_DecodeBase64(cert), "ISO-8859-1").toCharArray()));
		// The fixed certificate is past its validity, so the expired code comes back.
		assertEquals(0x0B000407, xam.SOF_ValidateCert(BJCA_CERT));
		String alice = xam.SOF_ExportUserCert("alice");
		Files.delete(dir.resolve("KEY2.p12"));
		// With KEY2 gone, no inserted key vouches for alice's certificate, so the untrusted code
		// comes back.
		assertEquals(0x0B000406, xam.SOF_ValidateCert(alice));
		// Base64 that does not parse as a certificate gives the encoding error.
		assertEquals(0x0B000405, xam.SOF_ValidateCert("bm90IGEgY2VydA=="));
		Files.write(dir.resolve("KEY3.p12"), new byte[] { 1, 2, 3 });
		// A three-byte .p12 counts as an inserted key but cannot be read, and validation gives -1.
		assertEquals(-1, xam.SOF_ValidateCert(alice));
	}
}
