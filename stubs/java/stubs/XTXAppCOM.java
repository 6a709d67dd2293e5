/*
 * Imitates the XTXAppCOM control with keys that are .p12 files. PIN tries and logins sit in static
 * maps, so they are shared by all instances in the JVM and are gone when it exits.
 */
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.fenvavia.xtxapp.ActivexEventProxy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Stand-in for the XTXAppCOM control and the USB key behind it, which this machine does not have.
 * Its public members are the members that org.fenvavia.xtxapp.XTXAppCom invokes. The USB key is
 * soft: each *.p12 file in the folder xtxapp.keys (default stubs/keys) is one inserted key, its
 * file name its serial number, each alias a container, the PKCS#12 password its PIN.
 */
public class XTXAppCOM {
	static final int MAX_TRIES = 10;
	static final int CERT_ENCODING = 0x0B000405, NOT_TRUSTED = 0x0B000406, EXPIRED = 0x0B000407,
			NOT_YET_VALID = 0x0B000501, NOT_SUPPORTED = 0x0B000419, CONTAINER_NOT_FOUND = 0x0B000425, WRONG_PIN = 0x0B000426;
	static final long SGD_SM3_RSA = 0x00010001, SGD_SHA1_RSA = 0x00010002, SGD_SHA256_RSA = 0x00010004, SGD_SM3_SM2 = 0x00020201;
	static final Map<Long, String> SIGN = Map.of(SGD_SM3_RSA, "NONEwithRSA", SGD_SHA1_RSA, "SHA1withRSA",
			SGD_SHA256_RSA, "SHA256withRSA", SGD_SM3_SM2, "SM3withSM2");
	/** CERT_ISSUER_C … CERT_ISSUER_E (4 … 10) and CERT_SUBJECT_C … CERT_SUBJECT_E (13 … 19) */
	static final ASN1ObjectIdentifier[] NAME_PARTS = { BCStyle.C, BCStyle.O, BCStyle.OU, BCStyle.ST, BCStyle.CN, BCStyle.L,
			BCStyle.EmailAddress };
	static final String[] XML_PARTS = { "Signature", "DigestValue", "SignatureValue", "X509Certificate", "DigestMethod",
			"SignatureMethod" };
	static final Map<Long, String> CIPHERS = Map.of(0x00000401L, "SM4/ECB/PKCS5Padding", 0x00000402L, "SM4/CBC/PKCS5Padding",
			0x00002001L, "DESede/ECB/PKCS5Padding", 0x00002002L, "DESede/CBC/PKCS5Padding");
	static final Map<Long, String> HASHES = Map.of(0x00000001L, "SM3", 0x00000002L, "SHA-1", 0x00000004L, "SHA-256");
	static final Provider BC = new BouncyCastleProvider();
	static final SecureRandom RANDOM = new SecureRandom();

	/** The key's tries left by serial number, and the private keys of the logged-in containers. */
	static final Map<String, Integer> tries = new HashMap<>();
	/**
	 * Tries live only in this map, unlike a hardware key, which keeps its counter on the device
	 * across restarts.
	 */
	static final Map<String, PrivateKey> logins = new HashMap<>();
	final Map<Long, String> config = new HashMap<>();
	long signMethod = SGD_SHA256_RSA, encryptMethod = 0x00000402;

	/**
	 * A fixed 1.0, whatever the build, where the control reports its own version.
	 */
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
				sb.append(name(((X509Certificate) ks.getCertificate(a)).getSubjectX500Principal(), BCStyle.CN)).append("||").append(a).append("&&&");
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

	// Signatures

	public long SOF_SetSignMethod(long method) {
		if (!SIGN.containsKey(method))
			throw new ComStub.Failure(NOT_SUPPORTED, "sign method " + method);
		signMethod = method;
		return 0;
	}

	public long SOF_GetSignMethod() {
		return signMethod;
	}

	public String SOF_SignData(String certid, String data) throws Exception {
		return sign(certid, data.getBytes(UTF_8));
	}

	public String SOF_SignData(String certid, char[] data) throws Exception {
		return sign(certid, bytes(data));
	}

	public String SOF_SignFile(String certid, String path) throws Exception {
		return sign(certid, Files.readAllBytes(Paths.get(path)));
	}

	public boolean SOF_VerifySignedData(String cert, String data, String signature) throws Exception {
		return verify(cert, data.getBytes(UTF_8), signature);
	}

	public boolean SOF_VerifySignedData(String cert, char[] data, String signature) throws Exception {
		return verify(cert, bytes(data), signature);
	}

	public boolean SOF_VerifySignedFile(String cert, String path, String signature) throws Exception {
		return verify(cert, Files.readAllBytes(Paths.get(path)), signature);
	}

	private String sign(String certid, byte[] data) throws Exception {
		Signature s = Signature.getInstance(SIGN.get(signMethod), BC);
		s.initSign(key(certid));
		s.update(signed(data));
		return Base64.toBase64String(s.sign());
	}

	private boolean verify(String cert, byte[] data, String signature) throws Exception {
		Signature s = Signature.getInstance(SIGN.get(signMethod), BC);
		s.initVerify(x509(cert));
		s.update(signed(data));
		return s.verify(Base64.decode(signature));
	}

	/** What the signature covers: SM3withRSA, which no provider serves, is NONEwithRSA over the SM3 DigestInfo. */
	private byte[] signed(byte[] data) throws Exception {
		if (signMethod != SGD_SM3_RSA)
			return data;
		return new DigestInfo(new AlgorithmIdentifier(GMObjectIdentifiers.sm3, DERNull.INSTANCE),
				MessageDigest.getInstance("SM3", BC).digest(data)).getEncoded();
	}

	// PKCS#7

	public String SOF_SignMessage(short flag, String certid, String data) throws Exception {
		return signMessage(flag, certid, data.getBytes(UTF_8));
	}

	public String SOF_SignMessage(short flag, String certid, char[] data) throws Exception {
		return signMessage(flag, certid, bytes(data));
	}

	public boolean SOF_VerifySignedMessage(String message, String data) throws Exception {
		return verifyMessage(message, data.getBytes(UTF_8));
	}

	public boolean SOF_VerifySignedMessage(String message, char[] data) throws Exception {
		return verifyMessage(message, bytes(data));
	}

	/** type 1 the content, 2 the signer's certificate, 3 the signature value */
	public Object SOF_GetInfoFromSignedMessage(String message, short type) throws Exception {
		CMSSignedData sd = new CMSSignedData(Base64.decode(message));
		SignerInformation si = sd.getSignerInfos().iterator().next();
		switch (type) {
		case 1:
			return sd.getSignedContent().getContent();
		case 2:
			return Base64.toBase64String(signer(sd, si).getEncoded());
		case 3:
			return Base64.toBase64String(si.getSignature());
		default:
			throw new ComStub.Failure(NOT_SUPPORTED, "type " + type);
		}
	}

	/** PKCS7_ATTACH (0) carries the content, PKCS7_DETACH (1) does not. */
	private String signMessage(short flag, String certid, byte[] data) throws Exception {
		X509Certificate cert = cert(certid);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
				.build(new JcaContentSignerBuilder(SIGN.get(signMethod)).setProvider(BC).build(key(certid)), cert));
		gen.addCertificate(new JcaX509CertificateHolder(cert));
		return Base64.toBase64String(gen.generate(new CMSProcessableByteArray(data), flag == 0).getEncoded());
	}

	private boolean verifyMessage(String message, byte[] data) throws Exception {
		CMSSignedData sd = new CMSSignedData(Base64.decode(message));
		if (sd.isDetachedSignature())
			sd = new CMSSignedData(new CMSProcessableByteArray(data), Base64.decode(message));
		for (SignerInformation si : sd.getSignerInfos())
			if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(signer(sd, si))))
				return false;
		return true;
	}

	private static X509CertificateHolder signer(CMSSignedData sd, SignerInformation si) {
		return (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
	}

	// XML signatures: enveloped, the certificate in KeyInfo

	public String SOF_SignDataXML(String certid, String xml) throws Exception {
		Document doc = parse(xml);
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
				List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref));
		KeyInfoFactory kf = f.getKeyInfoFactory();
		f.newXMLSignature(si, kf.newKeyInfo(List.of(kf.newX509Data(List.of(cert(certid))))))
				.sign(new DOMSignContext(key(certid), doc.getDocumentElement()));
		return text(doc);
	}

	public boolean SOF_VerifySignedDataXML(String xml) throws Exception {
		Document doc = parse(xml);
		DOMValidateContext ctx = new DOMValidateContext(x509(xmlPart(doc, 4).getTextContent()).getPublicKey(), xmlPart(doc, 1));
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
	}

	/** type 1 the XML without its Signature, 2 DigestValue, 3 SignatureValue, 4 X509Certificate, 5 DigestMethod, 6 SignatureMethod */
	public String SOF_GetXMLSignatureInfo(String xml, short type) throws Exception {
		if (type < 1 || type > XML_PARTS.length)
			throw new ComStub.Failure(NOT_SUPPORTED, "type " + type);
		Document doc = parse(xml);
		Element e = xmlPart(doc, type);
		if (type == 1) {
			e.getParentNode().removeChild(e);
			return text(doc);
		}
		return type >= 5 ? e.getAttribute("Algorithm") : e.getTextContent().replaceAll("\\s", "");
	}

	private static Element xmlPart(Document doc, int type) {
		return (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, XML_PARTS[type - 1]).item(0);
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static String text(Document doc) throws Exception {
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	// Certificates

	public String SOF_GetCertInfo(String cert, short type) throws Exception {
		X509Certificate c = x509(cert);
		if (type >= 4 && type <= 10)
			return name(c.getIssuerX500Principal(), NAME_PARTS[type - 4]);
		if (type >= 13 && type <= 19)
			return name(c.getSubjectX500Principal(), NAME_PARTS[type - 13]);
		DateFormat time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		switch (type) {
		case 1:
			return "V" + c.getVersion();
		case 2:
			return c.getSerialNumber().toString(16).toUpperCase();
		case 3:
			return c.getSigAlgName();
		case 11:
			return time.format(c.getNotBefore());
		case 12:
			return time.format(c.getNotAfter());
		case 20:
			return Base64.toBase64String(c.getPublicKey().getEncoded());
		case 33:
			return c.getSubjectX500Principal().getName();
		case 34:
			return c.getIssuerX500Principal().getName();
		case 35:
			return c.getExtensionValue("1.2.86.11.7.1") != null ? SOF_GetCertInfoByOid(cert, "1.2.86.11.7.1") : SOF_GetCertInfo(cert, (short) 2);
		default:
			throw new ComStub.Failure(NOT_SUPPORTED, "type " + type);
		}
	}

	/** The extension's value: its text, or Base64 DER when it holds no string. */
	public String SOF_GetCertInfoByOid(String cert, String oid) throws Exception {
		byte[] ext = x509(cert).getExtensionValue(oid);
		if (ext == null)
			throw new IllegalArgumentException("no extension " + oid);
		byte[] value = ASN1OctetString.getInstance(ext).getOctets();
		try {
			ASN1Primitive p = ASN1Primitive.fromByteArray(value);
			return p instanceof ASN1String s ? s.getString() : Base64.toBase64String(value);
		} catch (Exception e) {
			return new String(value, UTF_8);
		}
	}

	/** 0 when within its dates and signed by a certificate on an inserted key */
	public long SOF_ValidateCert(String cert) throws Exception {
		X509Certificate c;
		try {
			c = x509(cert);
			c.checkValidity();
		} catch (ComStub.Failure e) {
			return e.code;
		} catch (CertificateExpiredException e) {
			return EXPIRED;
		} catch (CertificateNotYetValidException e) {
			return NOT_YET_VALID;
		}
		for (File f : keys().values()) {
			KeyStore ks = open(f, null);
			for (String a : Collections.list(ks.aliases())) {
				try {
					c.verify(ks.getCertificate(a).getPublicKey());
					return 0;
				} catch (GeneralSecurityException e) {
					// not its issuer
				}
			}
		}
		return NOT_TRUSTED;
	}

	public boolean SOF_ValidateCert(char[] der) throws Exception {
		return SOF_ValidateCert(Base64.toBase64String(bytes(der))) == 0;
	}

	// Envelopes and public-key encryption

	public String SOF_EncryptData(String cert, String data) throws Exception {
		return Base64.toBase64String(envelope(cert, data.getBytes(UTF_8)));
	}

	public String SOF_EncryptData(String cert, char[] data) throws Exception {
		return Base64.toBase64String(envelope(cert, bytes(data)));
	}

	public String SOF_EncryptDataEx(String cert, String data) throws Exception {
		return SOF_EncryptData(cert, data);
	}

	public String SOF_EncryptDataEx(String cert, char[] data) throws Exception {
		return SOF_EncryptData(cert, data);
	}

	public byte[] SOF_DecryptData(String certid, String envelope) throws Exception {
		return openEnvelope(certid, Base64.decode(envelope));
	}

	public boolean SOF_EncryptFile(String cert, String in, String out) throws Exception {
		Files.write(Paths.get(out), envelope(cert, Files.readAllBytes(Paths.get(in))));
		return true;
	}

	public boolean SOF_DecryptFile(String certid, String in, String out) throws Exception {
		Files.write(Paths.get(out), openEnvelope(certid, Files.readAllBytes(Paths.get(in))));
		return true;
	}

	public String SOF_PubKeyEncrypt(String cert, String data) throws Exception {
		return pubKeyEncrypt(cert, data.getBytes(UTF_8));
	}

	public String SOF_PubKeyEncrypt(String cert, char[] data) throws Exception {
		return pubKeyEncrypt(cert, bytes(data));
	}

	public byte[] SOF_PriKeyDecrypt(String certid, String data) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, key(certid));
		return c.doFinal(Base64.decode(data));
	}

	private static String pubKeyEncrypt(String cert, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, x509(cert).getPublicKey());
		return Base64.toBase64String(c.doFinal(data));
	}

	/** CMS EnvelopedData to the certificate's key */
	private static byte[] envelope(String cert, byte[] data) throws Exception {
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(x509(cert)).setProvider(BC));
		return gen.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build()).getEncoded();
	}

	private static byte[] openEnvelope(String certid, byte[] envelope) throws Exception {
		RecipientInformation ri = new CMSEnvelopedData(envelope).getRecipientInfos().get(new JceKeyTransRecipientId(cert(certid)));
		if (ri == null)
			throw new IllegalArgumentException("not enveloped to " + certid);
		return ri.getContent(new JceKeyTransEnvelopedRecipient(key(certid)).setProvider(BC));
	}

	// Symmetric ciphers: the key's UTF-8 bytes; CBC puts a random IV before the cipher text

	public long SOF_SetEncryptMethod(long method) {
		if (!CIPHERS.containsKey(method))
			throw new ComStub.Failure(NOT_SUPPORTED, "encrypt method " + method);
		encryptMethod = method;
		return 0;
	}

	public long SOF_GetEncryptMethod() {
		return encryptMethod;
	}

	public String SOF_SymEncryptData(String key, String data) throws Exception {
		return Base64.toBase64String(sym(true, key, data.getBytes(UTF_8)));
	}

	public String SOF_SymEncryptData(String key, char[] data) throws Exception {
		return Base64.toBase64String(sym(true, key, bytes(data)));
	}

	public byte[] SOF_SymDecryptData(String key, String data) throws Exception {
		return sym(false, key, Base64.decode(data));
	}

	public String SOF_SymEncryptDataEx(String key, String data) throws Exception {
		return Base64.toBase64String(sym(true, key, Base64.decode(data)));
	}

	public String SOF_SymDecryptDataEx(String key, String data) throws Exception {
		return Base64.toBase64String(sym(false, key, Base64.decode(data)));
	}

	public boolean SOF_SymEncryptFile(String key, String in, String out) throws Exception {
		Files.write(Paths.get(out), sym(true, key, Files.readAllBytes(Paths.get(in))));
		return true;
	}

	public boolean SOF_SymDecryptFile(String key, String in, String out) throws Exception {
		Files.write(Paths.get(out), sym(false, key, Files.readAllBytes(Paths.get(in))));
		return true;
	}

	private byte[] sym(boolean encrypt, String key, byte[] data) throws Exception {
		String alg = CIPHERS.get(encryptMethod);
		Cipher c = Cipher.getInstance(alg, BC);
		SecretKeySpec k = new SecretKeySpec(key.getBytes(UTF_8), alg.substring(0, alg.indexOf('/')));
		if (encrypt) {
			c.init(Cipher.ENCRYPT_MODE, k);
			return Arrays.concatenate(c.getIV(), c.doFinal(data));
		}
		int iv = alg.contains("/CBC/") ? c.getBlockSize() : 0;
		if (iv == 0)
			c.init(Cipher.DECRYPT_MODE, k);
		else
			c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(data, 0, iv));
		return c.doFinal(data, iv, data.length - iv);
	}

	// Base64, hashes, random

	public String SOF_Base64Encode(String data) {
		return Base64.toBase64String(data.getBytes(UTF_8));
	}

	public String SOF_Base64Encode(char[] data) {
		return Base64.toBase64String(bytes(data));
	}

	public byte[] SOF_Base64Decode(String data) {
		return Base64.decode(data);
	}

	public String SOF_HashData(long alg, String data) throws Exception {
		return hash(alg, data.getBytes(UTF_8));
	}

	public String SOF_HashData(long alg, char[] data) throws Exception {
		return hash(alg, bytes(data));
	}

	public String SOF_HashFile(long alg, String path) throws Exception {
		return hash(alg, Files.readAllBytes(Paths.get(path)));
	}

	private static String hash(long alg, byte[] data) throws Exception {
		if (!HASHES.containsKey(alg))
			throw new ComStub.Failure(NOT_SUPPORTED, "hash algorithm " + alg);
		return Base64.toBase64String(MessageDigest.getInstance(HASHES.get(alg), BC).digest(data));
	}

	public String SOF_GenRandom(long len) {
		byte[] b = new byte[(int) len];
		RANDOM.nextBytes(b);
		return Base64.toBase64String(b);
	}

	// Secret sharing: Shamir over GF(256), byte by byte; a share is n, its x, then one y per byte

	/** m shares of the Base64 secret, any n of which recover it; no mandatory shares (k = 0) */
	public String SOF_SecertSegment(String secret, short m, short n, short k) {
		if (k != 0)
			throw new ComStub.Failure(NOT_SUPPORTED, "mandatory shares");
		if (n < 1 || n > m || m > 255)
			throw new IllegalArgumentException("m = " + m + ", n = " + n);
		byte[] s = Base64.decode(secret), coef = new byte[n];
		byte[][] shares = new byte[m][s.length + 2];
		for (int x = 1; x <= m; x++) {
			shares[x - 1][0] = (byte) n;
			shares[x - 1][1] = (byte) x;
		}
		for (int j = 0; j < s.length; j++) {
			RANDOM.nextBytes(coef);
			coef[0] = s[j];
			for (int x = 1; x <= m; x++) {
				int y = 0;
				for (int i = n - 1; i >= 0; i--)
					y = mul(y, x) ^ (coef[i] & 0xff);
				shares[x - 1][j + 2] = (byte) y;
			}
		}
		StringBuilder sb = new StringBuilder();
		for (byte[] share : shares)
			sb.append(Base64.toBase64String(share)).append("&&&");
		return sb.toString();
	}

	/** The secret in Base64 from at least n of its shares, by Lagrange at x = 0 */
	public String SOF_SecertRecovery(String segments) {
		List<byte[]> shares = new ArrayList<>();
		for (String seg : segments.split("&&&"))
			if (!seg.isEmpty())
				shares.add(Base64.decode(seg));
		int n = shares.get(0)[0] & 0xff;
		if (shares.size() < n)
			throw new IllegalArgumentException(shares.size() + " shares, " + n + " needed");
		byte[] s = new byte[shares.get(0).length - 2];
		for (int i = 0; i < n; i++) {
			int xi = shares.get(i)[1] & 0xff, l = 1;
			for (int j = 0; j < n; j++) {
				int xj = shares.get(j)[1] & 0xff;
				if (j != i)
					l = mul(l, mul(xj, inverse(xj ^ xi)));
			}
			for (int b = 0; b < s.length; b++)
				s[b] ^= mul(shares.get(i)[b + 2] & 0xff, l);
		}
		return Base64.toBase64String(s);
	}

	/** a times b in GF(256) modulo x^8 + x^4 + x^3 + x + 1 */
	static int mul(int a, int b) {
		int r = 0;
		for (; b > 0; b >>= 1, a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11b : 0))
			if ((b & 1) != 0)
				r ^= a;
		return r;
	}

	static int inverse(int a) {
		int r = 1;
		for (int i = 0; i < 254; i++)
			r = mul(r, a);
		return r;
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

	static PrivateKey key(String certid) {
		PrivateKey key = logins.get(certid);
		if (key == null)
			throw new IllegalStateException("container " + certid + " is not logged in");
		return key;
	}

	static X509Certificate x509(String cert) {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(cert)));
		} catch (Exception e) {
			throw new ComStub.Failure(CERT_ENCODING, "not a certificate: " + e);
		}
	}

	/** A char[] carries one byte per char. */
	static byte[] bytes(char[] data) {
		return new String(data).getBytes(ISO_8859_1);
	}

	static String name(X500Principal principal, ASN1ObjectIdentifier type) {
		RDN[] rdns = X500Name.getInstance(principal.getEncoded()).getRDNs(type);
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
