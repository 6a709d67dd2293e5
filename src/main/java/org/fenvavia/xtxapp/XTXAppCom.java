/*
 * Exposes the methods of a COM component, reached through one static ActivexHost created from a
 * fixed class id, as Java methods such as SOF_SignData, SOF_EncryptFile and SOF_HashData. The
 * static initializer loads the native library and then obtains the host; the constructor only
 * checks that the host exists, so all instances share it and terminateInstance affects every one
 * of them. Most wrappers put their arguments in ActivexVariant values, add a result variant, call
 * invoke with the component method name and, on status 0, read the result as a string, number,
 * boolean or char array; other statuses become null, false or -1. The Ex symmetric methods and the
 * BJS helpers carry byte arrays as Base64 text, and the list helpers split the string from
 * SOF_GetUserList into certificate names and ids.
 */
package org.fenvavia.xtxapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Base64Encoder;

/**
 * Instances hold only the final constant fields below; all component access goes through the
 * static axhost_. Because the constants are not static, callers must read them through an
 * instance.
 */
public class XTXAppCom
{

  // 常用算法标识
  // 对称加密

	public final long SGD_SM1_ECB = 0x00000101; // SM1 算法ECB
													// 加密模式
	public final long SGD_SM1_CBC = 0x00000102; // SM1 算法CBC 加密模式
	/**
	 * The symmetric, signature and hash identifiers are all long, the type taken by
	 * SOF_SetEncryptMethod, SOF_SetSignMethod, SOF_HashData and SOF_HashFile, which pass the value
	 * to the component unchanged.
	 */
	public final long SGD_SSF33_ECB = 0x00000201; // SSF33 算法ECB 加密模式
	public final long SGD_SSF33_CBC = 0x00000202; // SSF33 算法CBC 加密模式
	public final long SGD_SMS4_ECB = 0x00000401; // SMS4 算法ECB 加密模式
	public final long SGD_SMS4_CBC = 0x00000402; // SMS4 算法CBC 加密模式
	public final long SGD_3DES_ECB = 0x00002001; // 3DES 算法ECB 加密模式
	public final long SGD_3DES_CBC = 0x00002002; // 3DES算法 CBC 加密模式
	// 签名验证
	public final long SGD_SM3_RSA = 0x00010001; // 采用RSA 算法及SM3 算法进行数字签名,签名结果是对杂
													// 凑结果的RSA 私钥加密
	public final long SGD_SHA1_RSA = 0x00010002; // 采用RSA 算法及SHA1签名算法进行数字签名，
													// 签名结果是对杂凑结果的RSA 私钥加密
	public final long SGD_SHA256_RSA = 0x00010004; // 采用RSA 算法及SHA256签名算法进行数字签名，
													// 签名结果是对杂凑结果的RSA 私钥加密
	public final long SGD_SM3_SM2 = 0x00020201; // 采用SM2 椭圆曲线算法及SM3 算法进行数字签名，签名
												// 结果是对杂凑结果的SM2 椭圆曲线签名
	// HASH算法
	public final long SGD_SM3 = 0x00000001; // SM3 密码杂凑算法,杂凑值长度为256 位
	public final long SGD_SHA1 = 0x00000002; // SHA1 密码杂凑算法, 杂凑值长度为160 位
	public final long SGD_SHA256 = 0x00000004; // SHA256 密码杂凑算法,杂凑值长度为256 位

	// 设备信息类型
	public final short DEVICE_TYPE_LABEL = 1; // 标签
	public final short DEVICE_TYPE_FREESPACE = 2; // 剩余空间
	public final short DEVICE_TYPE_SERIALNUM = 3; // 序列号
	public final short DEVICE_TYPE_KEY_TYPE = 115; // 密钥类型
	public final short DEVICE_TYPE_VID_PID = 116; // VID_PID

	// 证书信息类型

	public final short CERT_VERSION = 1; // 证书版本
	/**
	 * Together with CERT_VERSION these codes are short, matching the type parameter of
	 * SOF_GetCertInfo, SOF_GetInfoFromSignedMessage and SOF_GetXMLSignatureInfo, which forward the
	 * chosen code as is.
	 */
	public final short CERT_SERIAL = 2; // 证书序列号
	public final short CERT_SIGN_METHOD = 3; // 签名算法
	public final short CERT_ISSUER_C = 4; // 颁发者国家
	public final short CERT_ISSUER_O = 5; // 颁发者单位
	public final short CERT_ISSUER_OU = 6; // 颁发者组织部
	public final short CERT_ISSUER_ST = 7; // 颁发者省市
	public final short CERT_ISSUER_CN = 8; // 颁发者名
	public final short CERT_ISSUER_L = 9;
	public final short CERT_ISSUER_E = 10;
	public final short CERT_NOT_BEFORE = 11; // 证书有效起始时间
	public final short CERT_NOT_AFTER = 12; // 证书有效截止时间
	public final short CERT_SUBJECT_C = 13; // 主题国家
	public final short CERT_SUBJECT_O = 14; // 主题单位
	public final short CERT_SUBJECT_OU = 15; // 主题部
	public final short CERT_SUBJECT_ST = 16; // 主题省市
	public final short CERT_SUBJECT_CN = 17; // 主题通用名
	public final short CERT_SUBJECT_L = 18;
	public final short CERT_SUBJECT_E = 19;
	public final short CERT_PUBKEY = 20; // 主题公钥
	public final short CERT_SUBJECT_DN = 33; // 主题名称
	public final short CERT_ISSUER_DN = 34; // 颁发者名称
	public final short CERT_UNIQUEID = 35; // 证书唯一标识

	// PKCS7
	public final short PKCS7_DETACH = 1;
	/**
	 * Both flags are short, the type of the dwFlag argument of SOF_SignMessage, which hands the
	 * value straight to the component.
	 */
	public final short PKCS7_ATTACH = 0;

	static final int BASE_ERR = -10000; // 错误基本值

	/**
	 * Shared by every instance and set only by initializeInstance. It stays null until the library
	 * loads and getInstance runs, and terminateInstance resets it to null. Instance methods
	 * dereference it without a check, so a call made after terminateInstance throws
	 * NullPointerException.
	 */
	static ActivexHost axhost_ = null;

	/**
	 * module xtxappcom class id
	 */
	final static String xtxappcom_clsid_ = "{3F367B74-92D9-4C5E-AB93-234F8A91D5E6}";
	/**
	 * class ids
	 */
	static String[] clsidArray = { xtxappcom_clsid_ };

	/**
	 * Runs once when the class is loaded. If loading fails, axhost_ stays null and every later
	 * constructor call throws, until initializeInstance succeeds.
	 */
	static
	{
		initializeInstance();
	}

	//
	// initialize native library and com component
	// if success, the portal instance will be initialized.
	//
	public static void initializeInstance()
	{
		// A second call is a no-op while a host exists, so the library is not loaded again and the
		// existing host is not replaced.
		if (axhost_ != null)
			return;

		// A return code of 0 counts as success. Any other code leaves axhost_ null without an
		// exception, and the constructor later reports the failure.
		int rc = ActivexHost.loadLibrary();
		if (rc == 0)
		{
			// The host is created from the single class id constant, the same one listed in
			// clsidArray.
			axhost_ = ActivexHost.getInstance(xtxappcom_clsid_);
		}
		return;
	}

	public static void terminateInstance()
	{
		if (axhost_ != null)
		{
			// Release comes before the library is freed, so the host is let go while its native
			// code is still loaded.
			axhost_.release();
			axhost_ = null;
		}
		// Runs even when no host was obtained. The class can be used again only after
		// initializeInstance is called.
		ActivexHost.freeLibrary();
	}

	/**
	 * register an object for com component event notification
	 * 
	 * @param listener
	 */
	public static void registerEvent(ActivexEventListener listener)
	{
		// Registration is static and goes straight to ActivexEventProxy, whether or not axhost_
		// was obtained.
		ActivexEventProxy.registerEvent(listener);
	}

	public XTXAppCom() throws Exception
	{
		// This is the only check on the host. Instances are cheap because they own nothing but
		// constants.
		if (axhost_ == null)
		{
			throw new Exception("Can not get XTXAppCOM instance");
		}
	}
	
	// 加密方法
	public long SOF_SetSignMethod(long SignMethod)
	{
		ActivexVariant v = new ActivexVariant(SignMethod);
		ActivexVariant r = new ActivexVariant();
		// Every wrapper follows this pattern: the argument variants come first and the result
		// variant last. A status of 0 means the result variant was filled in; any other status
		// yields -1 here.
		int ret = axhost_.invoke("SOF_SetSignMethod", v, r);
		if (ret == 0)
			return r.getLong();
		else
			return -1;
    }
	public long SOF_GetSignMethod()
	{
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_GetSignMethod", r);
		// -1 is returned both for a failed call and for a component result of -1, so a caller
		// cannot tell the two apart from the value alone.
		if (ret == 0)
			return r.getLong();
		else
			return -1;
    }
	public long SOF_SetEncryptMethod(long EncryptMethod)
	{
		ActivexVariant v = new ActivexVariant(EncryptMethod);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_SetEncryptMethod", v, r);
		if (ret == 0)
			return r.getLong();
		else
			return -1;
    }
	public long SOF_GetEncryptMethod()
	{
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_GetEncryptMethod", r);
		if (ret == 0)
			return r.getLong();
		else
			return -1;
    }
	public String SOF_GetUserList()
	{
		ActivexVariant r = new ActivexVariant();
		// The returned string is the format that getCertNameList and getCertIdList parse. Entries
		// end in "&&&" and hold a name and an id separated by "||".
		int ret = axhost_.invoke("SOF_GetUserList", r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_ExportUserCert(String CertID)
	{
		ActivexVariant v = new ActivexVariant(CertID);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_ExportUserCert", v, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public boolean SetUserConfig(long type, String strConfig)
	{
		ActivexVariant v = new ActivexVariant(type);
		ActivexVariant f = new ActivexVariant(strConfig);
		ActivexVariant r = new ActivexVariant();
		// The type and the config string are sent as two separate variants, in that order, ahead
		// of the result.
		int ret = axhost_.invoke("SetUserConfig", v, f, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public String SOF_ExportExChangeUserCert(String CertID)
	{
		ActivexVariant v = new ActivexVariant(CertID);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_ExportExChangeUserCert", v, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public boolean SOF_Login(String CertID, String PassWd)
	{
		ActivexVariant v1 = new ActivexVariant(CertID);
		ActivexVariant v2 = new ActivexVariant(PassWd);
		ActivexVariant r = new ActivexVariant();
		// The password travels as an ordinary string variant. A failed invoke and a refused login
		// both give false.
		int ret = axhost_.invoke("SOF_Login", v1, v2, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public boolean SOF_Logout(String CertID)
	{
		ActivexVariant v1 = new ActivexVariant(CertID);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_Logout", v1, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public boolean SOF_IsLogin(String CertID)
	{
		ActivexVariant v1 = new ActivexVariant(CertID);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_IsLogin", v1, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public int SOF_GetPinRetryCount(String CertID)
	{
		ActivexVariant v = new ActivexVariant(CertID);
		ActivexVariant r = new ActivexVariant();
		// The result is read as an int, unlike SOF_GetRetryCount, which reads a long.
		int ret = axhost_.invoke("SOF_GetPinRetryCount", v, r);
		if (ret == 0)
			return r.getInt();
		else
			return -1;
    }
	public boolean SOF_ChangePassWd(String CertID, String oldPassWd, String newPassWd)
	{
		ActivexVariant v1 = new ActivexVariant(CertID);
		ActivexVariant v2 = new ActivexVariant(oldPassWd);
		ActivexVariant v3 = new ActivexVariant(newPassWd);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_ChangePassWd", v1, v2, v3, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public String SOF_GetCertInfo(String cert, short type)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(cert);
		ActivexVariant v2 = new ActivexVariant(type);
		// The type code is sent as a short variant; pass one of the CERT_ constants.
		int ret = axhost_.invoke("SOF_GetCertInfo", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_GetCertInfoByOid(String cert, String oid)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(cert);
		ActivexVariant v2 = new ActivexVariant(oid);
		int ret = axhost_.invoke("SOF_GetCertInfoByOid", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	
	public String SOF_SignData(String certid, String indata)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(certid);
		ActivexVariant v2 = new ActivexVariant(indata);
		int ret = axhost_.invoke("SOF_SignData", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_SignData(String certid, char[] indata)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(certid);
		// This overload differs from the String version only in building the data variant from a
		// char array. Both call the same component method name.
		ActivexVariant v2 = new ActivexVariant(indata);
		int ret = axhost_.invoke("SOF_SignData", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public boolean SOF_VerifySignedData(String Cert, String indata, String signature)
	{
		ActivexVariant v1 = new ActivexVariant(Cert);
		ActivexVariant v2 = new ActivexVariant(indata);
		ActivexVariant v3 = new ActivexVariant(signature);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_VerifySignedData", v1, v2, v3, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	/**
	 * As with the signing overloads, only the data variant's source type differs. Both versions
	 * give false when the invoke fails.
	 */
	public boolean SOF_VerifySignedData(String Cert, char[] indata, String signature)
	{
		ActivexVariant v1 = new ActivexVariant(Cert);
		ActivexVariant v2 = new ActivexVariant(indata);
		ActivexVariant v3 = new ActivexVariant(signature);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_VerifySignedData", v1, v2, v3, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public String SOF_SignFile(String certid, String infile)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(certid);
		ActivexVariant v2 = new ActivexVariant(infile);
		int ret = axhost_.invoke("SOF_SignFile", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }

	public boolean SOF_VerifySignedFile(String CertID, String inFile, String SignValue)
	{
		ActivexVariant v1 = new ActivexVariant(CertID);
		ActivexVariant v2 = new ActivexVariant(inFile);
		ActivexVariant v3 = new ActivexVariant(SignValue);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_VerifySignedFile", v1, v2, v3, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public String SOF_EncryptData(String cert, String inData)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(cert);
		ActivexVariant v2 = new ActivexVariant(inData);
		// The text version; the char[] overload below calls the same component method with a
		// variant built from a char array.
		int ret = axhost_.invoke("SOF_EncryptData", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_EncryptData(String cert, char[] inData)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(cert);
		ActivexVariant v2 = new ActivexVariant(inData);
		int ret = axhost_.invoke("SOF_EncryptData", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_EncryptDataEx(String cert, String inData)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(cert);
		ActivexVariant v2 = new ActivexVariant(inData);
		int ret = axhost_.invoke("SOF_EncryptDataEx", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_EncryptDataEx(String cert, char[] inData)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(cert);
		ActivexVariant v2 = new ActivexVariant(inData);
		int ret = axhost_.invoke("SOF_EncryptDataEx", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }

	public String SOF_DecryptData(String cert, String inData)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(cert);
		ActivexVariant v2 = new ActivexVariant(inData);
		int ret = axhost_.invoke("SOF_DecryptData", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }

	public char[] SOF_DecryptDataBin(String cert, String inData)
	{
		// The result variant is seeded from a null char array rather than left empty, and the
		// value is read with getBinary. The component method is the same SOF_DecryptData used by
		// the text version.
		ActivexVariant r = new ActivexVariant((char[]) null);
		ActivexVariant v1 = new ActivexVariant(cert);
		ActivexVariant v2 = new ActivexVariant(inData);
		int ret = axhost_.invoke("SOF_DecryptData", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getBinary();
    }

	public boolean SOF_EncryptFile(String CertID, String inFile, String outFile)
	{
		ActivexVariant v1 = new ActivexVariant(CertID);
		ActivexVariant v2 = new ActivexVariant(inFile);
		ActivexVariant v3 = new ActivexVariant(outFile);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_EncryptFile", v1, v2, v3, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public boolean SOF_DecryptFile(String CertID, String inFile, String outFile)
	{
		ActivexVariant v1 = new ActivexVariant(CertID);
		ActivexVariant v2 = new ActivexVariant(inFile);
		ActivexVariant v3 = new ActivexVariant(outFile);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_DecryptFile", v1, v2, v3, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public String SOF_SignMessage(short dwFlag, String certid, String inData)
	{
		ActivexVariant r = new ActivexVariant();
		// dwFlag goes first, as PKCS7_ATTACH (0) or PKCS7_DETACH (1), followed by the certificate
		// id and the data.
		ActivexVariant v1 = new ActivexVariant(dwFlag);
		ActivexVariant v2 = new ActivexVariant(certid);
		ActivexVariant v3 = new ActivexVariant(inData);
		int ret = axhost_.invoke("SOF_SignMessage", v1, v2, v3, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_SignMessage(short dwFlag, String certid, char[] inData)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(dwFlag);
		ActivexVariant v2 = new ActivexVariant(certid);
		ActivexVariant v3 = new ActivexVariant(inData);
		int ret = axhost_.invoke("SOF_SignMessage", v1, v2, v3, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public boolean SOF_VerifySignedMessage(String MessageData, String InData)
	{
		ActivexVariant v1 = new ActivexVariant(MessageData);
		ActivexVariant v2 = new ActivexVariant(InData);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_VerifySignedMessage", v1, v2, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public boolean SOF_VerifySignedMessage(String MessageData, char[] InData)
	{
		ActivexVariant v1 = new ActivexVariant(MessageData);
		ActivexVariant v2 = new ActivexVariant(InData);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_VerifySignedMessage", v1, v2, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public String SOF_GetInfoFromSignedMessage(String SignedMessage, short type)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(SignedMessage);
		// The type is sent as a short, the same type used by SOF_GetCertInfo.
		ActivexVariant v2 = new ActivexVariant(type);
		int ret = axhost_.invoke("SOF_GetInfoFromSignedMessage", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_GenRandom(long randlen)
	{
		ActivexVariant r = new ActivexVariant();
		// The requested length travels as a long variant; the random value comes back as a string.
		ActivexVariant v1 = new ActivexVariant(randlen);
		int ret = axhost_.invoke("SOF_GenRandom", v1, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }

	public String SOF_GetVersion()
	{
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_GetVersion", r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public long SOF_ValidateCert(String InData)
	{
		ActivexVariant v = new ActivexVariant(InData);
		ActivexVariant r = new ActivexVariant();
		// This overload reads the result as a long, with -1 when the invoke fails.
		int ret = axhost_.invoke("SOF_ValidateCert", v, r);
		if (ret == 0)
			return r.getLong();
		else
			return -1;
    }
	public boolean SOF_ValidateCert(char[] InData)
	{
		ActivexVariant v = new ActivexVariant(InData);
		ActivexVariant r = new ActivexVariant();
		// Same component method, but the result is read as a boolean. The return type therefore
		// depends on whether the input is a String or a char array.
		int ret = axhost_.invoke("SOF_ValidateCert", v, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public String SOF_SymEncryptData(String sKey, String indata)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(sKey);
		ActivexVariant v2 = new ActivexVariant(indata);
		int ret = axhost_.invoke("SOF_SymEncryptData", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_SymEncryptData(String sKey, char[] indata)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(sKey);
		ActivexVariant v2 = new ActivexVariant(indata);
		int ret = axhost_.invoke("SOF_SymEncryptData", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    } 
	public byte[] SOF_SymEncryptDataEx(String sKey, byte[] indata)
	{
		// The raw bytes become Base64 text before the call, and the returned string is decoded
		// back to bytes. For example, the three bytes 0x01 0x02 0x03 are sent as "AQID". A null
		// indata throws in BJS_EncodeBase64 before any call is made.
		String szBase64Indata = BJS_EncodeBase64(indata);
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(sKey);
		ActivexVariant v2 = new ActivexVariant(szBase64Indata);
		int ret = axhost_.invoke("SOF_SymEncryptDataEx", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return BJS_DecodeBase64(r.getString());
    }	
	
	public byte[] SOF_SymDecryptDataEx(String sKey, byte[] indata)
	{
		String szBase64Indata = BJS_EncodeBase64(indata);
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(sKey);
		ActivexVariant v2 = new ActivexVariant(szBase64Indata);
		int ret = axhost_.invoke("SOF_SymDecryptDataEx", v1, v2, r);
		// If the call succeeds but the returned text fails to decode, BJS_DecodeBase64 yields
		// null. The caller then sees the same null as for a failed call.
		if (ret != 0)
			return null;
		else
			return BJS_DecodeBase64(r.getString());
    }
	public String SOF_SymDecryptData(String sKey, String indata)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(sKey);
		ActivexVariant v2 = new ActivexVariant(indata);
		int ret = axhost_.invoke("SOF_SymDecryptData", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public char[] SOF_SymDecryptDataBin(String sKey, String indata)
	{
		// The result is seeded as a binary variant so that getBinary can return the decrypted data
		// as chars. The component method is the same one used by SOF_SymDecryptData.
		ActivexVariant r = new ActivexVariant((char[]) null);
		ActivexVariant v1 = new ActivexVariant(sKey);
		ActivexVariant v2 = new ActivexVariant(indata);
		int ret = axhost_.invoke("SOF_SymDecryptData", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getBinary();
    }
	public boolean SOF_SymEncryptFile(String sKey, String inFile, String outFile)
	{
		ActivexVariant v1 = new ActivexVariant(sKey);
		ActivexVariant v2 = new ActivexVariant(inFile);
		ActivexVariant v3 = new ActivexVariant(outFile);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_SymEncryptFile", v1, v2, v3, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public boolean SOF_SymDecryptFile(String sKey, String inFile, String outFile)
	{
		ActivexVariant v1 = new ActivexVariant(sKey);
		ActivexVariant v2 = new ActivexVariant(inFile);
		ActivexVariant v3 = new ActivexVariant(outFile);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_SymDecryptFile", v1, v2, v3, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	public String SOF_GetLastErrMsg()
	{
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_GetLastErrMsg", r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public long SOF_GetLastError()
	{
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_GetLastError", r);
		// -1 here means the error code itself could not be fetched, not that the last error was
		// -1.
		if (ret != 0)
			return -1;
		else
			return r.getLong();
    } 
	public String SOF_Base64Encode(String sIndata)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(sIndata);
		int ret = axhost_.invoke("SOF_Base64Encode", v1, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_Base64Encode(char[] sIndata)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(sIndata);
		int ret = axhost_.invoke("SOF_Base64Encode", v1, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_Base64Decode(String sIndata)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(sIndata);
		int ret = axhost_.invoke("SOF_Base64Decode", v1, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    } 
	public char[] SOF_Base64DecodeBin(String sIndata)
	{
		ActivexVariant r = new ActivexVariant((char[]) null);
		ActivexVariant v1 = new ActivexVariant(sIndata);
		// Same component method as SOF_Base64Decode; only the result variant's seed and the getter
		// differ.
		int ret = axhost_.invoke("SOF_Base64Decode", v1, r);
		if (ret != 0)
			return null;
		else
			return r.getBinary();
    } 
	public String SOF_HashData(long hashAlg, String sIndata)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(hashAlg);
		ActivexVariant v2 = new ActivexVariant(sIndata);
		// hashAlg should be one of SGD_SM3, SGD_SHA1 or SGD_SHA256. The digest comes back in
		// string form.
		int ret = axhost_.invoke("SOF_HashData", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_HashData(long hashAlg, char[] sIndata)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(hashAlg);
		ActivexVariant v2 = new ActivexVariant(sIndata);
		int ret = axhost_.invoke("SOF_HashData", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_HashFile(long hashAlg, String inFile)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(hashAlg);
		ActivexVariant v2 = new ActivexVariant(inFile);
		int ret = axhost_.invoke("SOF_HashFile", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public long SOF_GetRetryCount(String certId)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(certId);
		int ret = axhost_.invoke("SOF_GetRetryCount", v1, r);
		// Unlike most wrappers, a nonzero invoke status is returned as the result. Callers must
		// check for values that are not retry counts.
		if (ret != 0)
			return ret;
		else
			return r.getLong();
    }
	public String SOF_GetAllContainerName(String sDeviceSN)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(sDeviceSN);
		// The device serial number is the only argument; the container names come back in one
		// string.
		int ret = axhost_.invoke("SOF_GetAllContainerName", v1, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }

	/**
	 * invokes the named method; the result is returned as a string variant,
	 * or null on failure
	 */
	public ActivexVariant ExecuteString(String name, ActivexVariant[] in)
	{
		// The result is left empty, as in the string wrappers, and the whole variant is returned.
		// The caller picks the getter, and null means the invoke failed.
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke(name, in, r);
		if (ret != 0)
			return null;
		else
			return r;
	}

	/**
	 * invokes the named method; the result is returned as a binary variant,
	 * or null on failure
	 */
	public ActivexVariant ExecuteBinary(String name, ActivexVariant[] in)
	{
		// The seed from a null char array matches what the Bin wrappers use before they call
		// getBinary.
		ActivexVariant r = new ActivexVariant((char[]) null);
		int ret = axhost_.invoke(name, in, r);
		if (ret != 0)
			return null;
		else
			return r;
	}

	// entries in the user list are separated by "&&&"
	private ArrayList splitCertList(String ulist)
	{
		// A null list, such as the null SOF_GetUserList returns on failure, passes through as null
		// rather than an empty list.
		if (ulist == null)
			return null;

		ArrayList al = new ArrayList();
		int ks = 0;
		int ke = ulist.indexOf("&&&");
		// An entry is taken only when a "&&&" follows it. Tracing "A||1&&&B||2&&&": ke=4 gives
		// "A||1", then ks=7 and ke=11 give "B||2", then ks=14 and the next search returns -1, so
		// the loop stops. Text after the last separator is dropped, and a list that starts with
		// "&&&" gives an empty result, since ke is then 0.
		while (ke > 0)
		{
			String oneCert = ulist.substring(ks, ke);
			// An empty entry, as in "&&&&&&", ends the scan; any entries after it are not read.
			if (oneCert.equalsIgnoreCase(""))
				break;
			al.add(oneCert);
			// This skips the three separator characters so the next search starts at the following
			// entry.
			ks = ke + 3;
			ke = ulist.indexOf("&&&", ks);
		}

		return al;
	}

	public ArrayList getCertNameList(String ulist)
	{
		// Both list methods start from the same split and keep an entry only when "||" appears
		// after its first character. Index k in the name list therefore matches index k in the id
		// list.
		ArrayList clist = splitCertList(ulist);
		if (clist == null)
			return null;
		int ks = clist.size();
		ArrayList al = new ArrayList(ks);
		for (int k = 0; k < ks; ++k)
		{
			String oneCert = (String) clist.get(k);
			int kk = oneCert.indexOf("||");
			if (kk > 0)
			{
				// Only the text before the first "||" is kept: "LABEL||ID1" gives "LABEL".
				String cname = oneCert.substring(0, kk);
				al.add(cname);
				// Each kept name is also printed to standard output.
				System.out.println("Cert Name: " + cname);
			}
		}

		return al;

	}

	public ArrayList getCertIdList(String ulist)
	{
		ArrayList clist = splitCertList(ulist);
		if (clist == null)
			return null;
		int ks = clist.size();
		ArrayList al = new ArrayList(ks);
		for (int k = 0; k < ks; ++k)
		{
			String oneCert = (String) clist.get(k);
			int kk = oneCert.indexOf("||");
			if (kk > 0)
			{
				// The id is everything after the first "||", so "LABEL||ID1" gives "ID1", and a
				// later "||" stays inside the id.
				String cid = oneCert.substring(kk + 2);

				al.add(cid);
			}
		}

		return al;

	}
	public String SOF_SignDataXML(String CertID, String inData) 
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(CertID);
		ActivexVariant v2 = new ActivexVariant(inData);
		// The XML signature comes back as a string. SOF_VerifySignedDataXML takes that string back
		// as its only input.
		int ret = axhost_.invoke("SOF_SignDataXML", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public boolean SOF_VerifySignedDataXML(String InData)
	{
		ActivexVariant v = new ActivexVariant(InData);
		ActivexVariant r = new ActivexVariant();
		int ret = axhost_.invoke("SOF_VerifySignedDataXML", v, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
	}
	public String SOF_GetXMLSignatureInfo(String XMLSignedData, short type) 
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(XMLSignedData);
		// The short type code selects which item is read from the signed XML, in the same way as
		// SOF_GetInfoFromSignedMessage.
		ActivexVariant v2 = new ActivexVariant(type);
		int ret = axhost_.invoke("SOF_GetXMLSignatureInfo", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	
	// 公钥加密
	public String SOF_PubKeyEncrypt(String cert, String InData)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(cert);
		ActivexVariant v2 = new ActivexVariant(InData);
		// The text version; the char[] overload below differs only in how the data variant is
		// built.
		int ret = axhost_.invoke("SOF_PubKeyEncrypt", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_PubKeyEncrypt(String cert, char[] InData)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(cert);
		ActivexVariant v2 = new ActivexVariant(InData);
		int ret = axhost_.invoke("SOF_PubKeyEncrypt", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	// 私钥解密
	public String SOF_PriKeyDecrypt(String CertID, String InData)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(CertID);
		ActivexVariant v2 = new ActivexVariant(InData);
		int ret = axhost_.invoke("SOF_PriKeyDecrypt", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	// 私钥解密, InData是Base64的字符串
	public String SOF_PriKeyDecryptBin(String CertID, String InData)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(CertID);
		ActivexVariant v2 = new ActivexVariant(InData);
		// This calls the same component method as SOF_PriKeyDecrypt and reads the result with
		// getString, so both return the same value for the same input.
		int ret = axhost_.invoke("SOF_PriKeyDecrypt", v1, v2, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	
	// Shamir m/n
	public String SOF_SecertSegment(String Secert, short m, short n, short k)
	{
		ActivexVariant r = new ActivexVariant();
		// The four arguments go as one array through the invoke overload that ExecuteString also
		// uses, with the secret first and then m, n and k as shorts.
		ActivexVariant[] v1 = new ActivexVariant[] { new ActivexVariant(Secert), new ActivexVariant(m),
				new ActivexVariant(n), new ActivexVariant(k) };
		int ret = axhost_.invoke("SOF_SecertSegment", v1, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	public String SOF_SecertRecovery(String Seg)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(Seg);
		// The segment string is passed as it is, and the recovered secret comes back as a string.
		int ret = axhost_.invoke("SOF_SecertRecovery", v1, r);
		if (ret != 0)
			return null;
		else
			return r.getString();
    }
	
	// 特殊函数
	public long GetDeviceCountEx(long type)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(type);
		// As in SOF_GetRetryCount, a nonzero status is returned in place of the count.
		int ret = axhost_.invoke("GetDeviceCountEx", v1, r);
		if (ret != 0)
			return ret;
		else
			return r.getLong();
    }
	public boolean IsDeviceExist(String keysn)
	{
		ActivexVariant r = new ActivexVariant();
		ActivexVariant v1 = new ActivexVariant(keysn);
		// A failed invoke and a device that is not present both give false.
		int ret = axhost_.invoke("IsDeviceExist", v1, r);
		if (ret == 0)
			return r.getBoolean();
		else
			return false;
    }
	
	

	// Base64编码/解码
	public String BJS_EncodeBase64(byte[] data)
	{

		// ByteArrayOutputStream collects the encoder's ASCII output. Because Base64 uses only
		// ASCII characters, toString with the default charset gives the same text on any platform.
		OutputStream out = new ByteArrayOutputStream();
		Base64Encoder base64En = new Base64Encoder();
		try
		{
			// A null data throws NullPointerException from data.length; it is not caught here. An
			// IOException is printed, and whatever was written by then is returned.
			base64En.encode(data, 0, data.length, out);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return out.toString();
	}

	public byte[] BJS_DecodeBase64(String data)
	{
		byte[] bData = null;

		try
		{
			// Any exception during decoding is printed and null is returned, so callers must
			// handle null as well as a valid array.
			bData = Base64.decode(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return bData;
	}
}
