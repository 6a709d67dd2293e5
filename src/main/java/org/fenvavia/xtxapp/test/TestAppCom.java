/*
 * Console driver for XTXAppCom. main registers this object for device events, then on one
 * XTXAppCom prints the version, takes the first certificate id from the user list and logs in. It
 * then signs a short string under a user setting of "SM2" and validates a fixed Base64
 * certificate, printing each result. Device-change events and testUserList both overwrite certid_,
 * and the encryption helpers use that field to log in and to decrypt. An exception in the try is
 * printed, and main still calls terminateInstance.
 */
package org.fenvavia.xtxapp.test;

import java.util.ArrayList;

import org.fenvavia.xtxapp.ActivexEventListener;
import org.fenvavia.xtxapp.XTXAppCom;

public class TestAppCom implements ActivexEventListener {
	
	/**
	 * Certificate id shared by the event handler and the helpers; it stays null until
	 * OnDeviceChange or testUserList sets it.
	 */
	String certid_;
	
	@Override
	public void OnDeviceChange() {
		System.out.println("USBKey event occured!");

		try {
			XTXAppCom xam = new XTXAppCom();
			String ulist = xam.SOF_GetUserList();
			// Only the first id is kept; an empty list makes get(0) throw, and the catch just
			// prints the trace.
			ArrayList al = xam.getCertIdList(ulist);
			certid_ = (String) al.get(0);
			
		} catch( Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * PIN the helpers pass to SOF_Login; main passes its own literal instead.
	 */
	String userpasswd_ = "111111";
	
	void testEncryptData(XTXAppCom appcom_) {
		appcom_.SOF_Login(certid_, userpasswd_);
		
		// Encryption targets the exported exchange certificate, while decryption goes through
		// certid_, so both ends use the same logged-in id.
		String uc = appcom_.SOF_ExportExChangeUserCert(certid_);
		String indata = "123";
		// The method is set before encrypting so that SOF_EncryptData runs with SGD_SM1_ECB.
		appcom_.SOF_SetEncryptMethod(appcom_.SGD_SM1_ECB);
		String sd = appcom_.SOF_EncryptData(uc, indata);
		System.out.println("Encrypted Data: " + sd);
		
		String dd = appcom_.SOF_DecryptData(certid_, sd);
		System.out.println("Decrypted Data: " + dd);
	}
	
	void testSymmEncryptData(XTXAppCom appcom_) {
		appcom_.SOF_Login(certid_, userpasswd_);
	}
	
	void testUserList(XTXAppCom xam) {
		String ulist = xam.SOF_GetUserList();
		System.out.println("User Cert List: " + ulist);
		
		// The returned list of names is discarded.
		xam.getCertNameList(ulist);
		
		ArrayList crtls = xam.getCertIdList(ulist);
		certid_ = (String) crtls.get(0);
		System.out.println("getCertIdList: " + certid_);
	}
	
	public static void main(String[] args) {
		
		TestAppCom tac = new TestAppCom();
		XTXAppCom.registerEvent(tac);

		
		try {
			XTXAppCom xam = new XTXAppCom();
			
			System.out.println("IsDeviceExist:");
			System.out.println(xam.SOF_GetVersion());
			// Same first-id rule as OnDeviceChange; an empty list throws here and skips the rest
			// of the try.
			String certid = (String) xam.getCertIdList(xam.SOF_GetUserList()).get(0);
			System.out.println(certid);

            System.out.println(xam.SOF_Login(certid, "111111"));

            tac.testUserList(xam);

            
            // The key 0x0010L is passed as given, and the boolean result is printed on the next
            // line.
            boolean p = xam.SetUserConfig(0x0010L,"SM2");

            System.out.println(p);
            String signRes = xam.SOF_SignData(certid, "111");
            System.out.println(signRes);
            String validCert = "MIIE9jCCA96gAwIBAgIKLCAAAAAAAAI/qjANBgkqhkiG9w0BAQsFADA6MQswCQYDVQQGEwJDTjENMAsGA1UECgwEQkpDQTENMAsGA1UECwwEQkpDQTENMAsGA1UEAwwEQkpDQTAeFw0xODA5MDkxNjAwMDBaFw0xODEyMTAxNTU5NTlaMCMxCzAJBgNVBAYTAkNOMRQwEgYDVQQDDAsxMTEo5rWL6K+VKTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKtOPOLUwLd/hZEfoCNzj3MIkD+HeJCRE9IdXKxV7GfJQlX+BiafSuAkxdYuJzp0m0H6eFZdqkf+XYeIjZ7kjBqCX4QUxCdEA4+1OzttgBAiJ7riLqTHRl25XObUhqe0OFRWA1laMVun4V+kCUEqfHSrUZLZ/V6iMPZAiKfXrrLxZTt7wKJ+5Lma+wfiwBOs8oP+lmUOwgYWWt73W1nGGngkLfPJUp/ZOJ7MoLxJd8c2MOKJBO1fYYl4YDhzFe/vOGc69Dj3NJeODGHrhcwOtuK2UHkaVRqdkzThfxXt/rf80deEYMdQgF1MtBKmABCFgBJ2I/T1QlRRkaZIozRna7cCAwEAAaOCAhMwggIPMB8GA1UdIwQYMBaAFMHOKGgYXY6DM/GVqgjDPYoImp12MB0GA1UdDgQWBBRKtisQMDwpV4++2DdGMzHG7Qv6izALBgNVHQ8EBAMCBsAwgZUGA1UdHwSBjTCBijBUoFKgUKROMEwxCzAJBgNVBAYTAkNOMQ0wCwYDVQQKDARCSkNBMQ0wCwYDVQQLDARCSkNBMQ0wCwYDVQQDDARCSkNBMRAwDgYDVQQDEwdjYTJjcmwxMDKgMKAuhixodHRwOi8vbGRhcC5iamNhLm9yZy5jbi9jcmwvYmpjYS9jYTJjcmwxLmNybDAJBgNVHRMEAjAAMBEGCWCGSAGG+EIBAQQEAwIA/zASBgUqVgsHAQQJU0YxMTE4ODg5MBIGBSpWCwcIBAlTRjExMTg4ODkwFQYIYIZIAYb4RAIECVNGMTExODg4OTAbBggqVoZIAYEwAQQPMTAyMDAwMTAwMTgzMTg4MBoGCiqBHIbvMgIBBAEEDDFCQFNGMTExODg4OTAqBgtghkgBZQMCATAJCgQbaHR0cDovL2JqY2Eub3JnLmNuL2JqY2EuY3J0MA8GBSpWFQEBBAYxMDAwODYwQAYDVR0gBDkwNzA1BgkqgRyG7zICAgEwKDAmBggrBgEFBQcCARYaaHR0cDovL3d3dy5iamNhLm9yZy5jbi9jcHMwEwYKKoEchu8yAgEBHgQFDAM4ODgwDQYJKoZIhvcNAQELBQADggEBAKPnbOn0BYtDDxQ1Wl+1d1QReyL07zeYSABsNUIuruhQKe4Srmc16iNYlldrRVPAbRDjpPz6xAlwTpYi1dNTDMt5//Kxkjb/3EpKoWOC7Aa+Qreu/HuIG/8wMRQNka0TBfSkHyRfPuMp+XeIntgqY2+hJY8r9mEfopYcqAssu5SEt/0H9HASCtcBZs8x5gFPmqYEsImcRZT4ziio7kj/q8EmCHnOrJHQoPvWrO59V3LCM55e5uPTOL0YDy3xcKXWkyza0gXb6eo+FFtU7dl9WZw8PVgjhgvAbFFNSPNd6s5bqHnaVIX7MjJ+oLFuUTXpcs0LkiyvquYjy7tHsFysAgU=";
            // The long result of validation is printed unchanged.
            long validRes = xam.SOF_ValidateCert(validCert);
            System.out.println(validRes);
		} catch( Exception e) {
			e.printStackTrace();
		}
		
		// Sits outside the try, so termination runs whether or not a step above threw.
		XTXAppCom.terminateInstance();
	}	
}
