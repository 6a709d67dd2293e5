package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.fenvavia.xtxapp.ActivexEventProxy;

/**
 * Stand-in for the XTXAppCOM control and the USB key behind it, which this machine does not have.
 * Its public members are the members that org.fenvavia.xtxapp.XTXAppCom invokes. The USB key is
 * soft: each *.p12 file in the folder xtxapp.keys (default stubs/keys) is one inserted key, its
 * file name its serial number, each alias a container, the PKCS#12 password its PIN.
 */
public class XTXAppCOM {

	public String SOF_GetVersion() {
		return "1.0";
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
