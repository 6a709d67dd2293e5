package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.util.encoders.Base64;
import org.fenvavia.xtxapp.ActivexEventProxy;

/**
 * Stand-in for the XTXAppCOM control and the USB key behind it, which this machine does not have.
 * Its public members are the members that org.fenvavia.xtxapp.XTXAppCom invokes. The USB key is
 * soft: each *.p12 file in the folder xtxapp.keys (default stubs/keys) is one inserted key, its
 * file name its serial number, each alias a container, the PKCS#12 password its PIN.
 */
public class XTXAppCOM {
	static final int MAX_TRIES = 10;
	static final int CONTAINER_NOT_FOUND = 0x0B000425, WRONG_PIN = 0x0B000426;

	/** The key's tries left by serial number, and the private keys of the logged-in containers. */
	static final Map<String, Integer> tries = new HashMap<>();
	static final Map<String, PrivateKey> logins = new HashMap<>();
	final Map<Long, String> config = new HashMap<>();

	public String SOF_GetVersion() {
		return "1.0";
	}

	public int SOF_GetLastError() {
		return ComStub.lastError;
	}

	public String SOF_GetLastErrMsg() {
		return ComStub.lastMsg;
	}

	public boolean SetUserConfig(long type, String value) {
		config.put(type, value);
		return true;
	}

	/** CN||CertID&&& for each container of each inserted key */
	public String SOF_GetUserList() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (File f : keys().values()) {
			KeyStore ks = open(f, null);
			for (String a : Collections.list(ks.aliases()))
				sb.append(name((X509Certificate) ks.getCertificate(a), BCStyle.CN)).append("||").append(a).append("&&&");
		}
		return sb.toString();
	}

	public String SOF_GetAllContainerName(String sn) throws Exception {
		File f = keys().get(sn);
		if (f == null)
			throw new IllegalArgumentException("no key " + sn);
		return String.join("&&&", Collections.list(open(f, null).aliases())) + "&&&";
	}

	public int GetDeviceCountEx(long type) {
		return keys().size();
	}

	public boolean IsDeviceExist(String sn) {
		return keys().containsKey(sn);
	}

	public String SOF_ExportUserCert(String certid) throws Exception {
		return Base64.toBase64String(cert(certid).getEncoded());
	}

	public String SOF_ExportExChangeUserCert(String certid) throws Exception {
		return SOF_ExportUserCert(certid);
	}

	// PIN

	public boolean SOF_Login(String certid, String pin) throws Exception {
		logins.put(certid, (PrivateKey) unlock(keyOf(certid), pin).getKey(certid, pin.toCharArray()));
		return true;
	}

	public boolean SOF_Logout(String certid) {
		logins.remove(certid);
		return true;
	}

	public boolean SOF_IsLogin(String certid) {
		return logins.containsKey(certid);
	}

	public int SOF_GetPinRetryCount(String certid) throws Exception {
		return tries.getOrDefault(keyOf(certid), MAX_TRIES);
	}

	public int SOF_GetRetryCount(String certid) throws Exception {
		return SOF_GetPinRetryCount(certid);
	}

	/** Rewrites the key file under the new PIN. */
	public boolean SOF_ChangePassWd(String certid, String oldPin, String newPin) throws Exception {
		String sn = keyOf(certid);
		KeyStore ks = unlock(sn, oldPin);
		for (String a : Collections.list(ks.aliases()))
			ks.setKeyEntry(a, ks.getKey(a, oldPin.toCharArray()), newPin.toCharArray(), ks.getCertificateChain(a));
		try (OutputStream out = new FileOutputStream(keys().get(sn))) {
			ks.store(out, newPin.toCharArray());
		}
		return true;
	}

	/** Opens a key with its PIN: a wrong PIN uses one of its tries, the right one restores them. */
	static KeyStore unlock(String sn, String pin) throws Exception {
		int left = tries.getOrDefault(sn, MAX_TRIES);
		if (left == 0)
			throw new ComStub.Failure(WRONG_PIN, "key " + sn + " is locked");
		try {
			KeyStore ks = open(keys().get(sn), pin);
			tries.put(sn, MAX_TRIES);
			return ks;
		} catch (IOException e) {
			tries.put(sn, left - 1);
			throw new ComStub.Failure(WRONG_PIN, "wrong PIN, " + (left - 1) + " tries left");
		}
	}

	// The soft USB key

	/** The inserted keys by serial number, read anew on every call. */
	static TreeMap<String, File> keys() {
		TreeMap<String, File> keys = new TreeMap<>();
		File[] files = new File(System.getProperty("xtxapp.keys", "stubs/keys")).listFiles((d, n) -> n.endsWith(".p12"));
		for (File f : files == null ? new File[0] : files)
			keys.put(f.getName().substring(0, f.getName().length() - 4), f);
		return keys;
	}

	/** A key's keystore; without a PIN its certificates only. */
	static KeyStore open(File f, String pin) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(f)) {
			ks.load(in, pin == null ? null : pin.toCharArray());
		}
		return ks;
	}

	/** The serial number of the key that holds the container. */
	static String keyOf(String certid) throws Exception {
		for (Map.Entry<String, File> k : keys().entrySet())
			if (open(k.getValue(), null).isKeyEntry(certid))
				return k.getKey();
		throw new ComStub.Failure(CONTAINER_NOT_FOUND, "container not found: " + certid);
	}

	static X509Certificate cert(String certid) throws Exception {
		return (X509Certificate) open(keys().get(keyOf(certid)), null).getCertificate(certid);
	}

	static String name(X509Certificate cert, ASN1ObjectIdentifier type) {
		RDN[] rdns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(type);
		return rdns.length == 0 ? "" : rdns[0].getFirst().getValue().toString();
	}

	// The device-change event

	private volatile Thread watcher;

	/** Calls the proxy's OnDeviceChange when a key file comes or goes; null stops watching. */
	void watch(ActivexEventProxy proxy) {
		watcher = null;
		if (proxy == null)
			return;
		Thread t = new Thread(() -> {
			Set<String> seen = keys().keySet();
			while (watcher == Thread.currentThread()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
				Set<String> now = keys().keySet();
				if (!now.equals(seen) && watcher == Thread.currentThread()) {
					seen = now;
					proxy.invoke("OnDeviceChange", null, proxy.getVariant());
				}
			}
		}, "XTXAppCOM device watcher");
		t.setDaemon(true);
		watcher = t;
		t.start();
	}
}
