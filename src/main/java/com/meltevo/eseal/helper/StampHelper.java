/*
 * Performs client-side signing, signature checking, digital-envelope encryption and decryption,
 * and remote stamp verification around one signing key store and one set of trusted CA
 * certificates. initConfig reads file paths and a password from an XML config, opens the PFX key
 * store and loads CA certificates into the verifier. createSign, parseEnvelop and verifySign
 * depend on that state, and createEnvelope and verifySign also reread the remote certificate file
 * named in the config. Binary results travel as Base64 text. Failures return null or a code and
 * leave a code in errorCode, which getErrorMsg turns into text from a table or from code ranges.
 */
package com.meltevo.eseal.helper;

import org.bouncycastle.util.encoders.Base64;
import com.meltevo.cert.PfxStore;
import com.meltevo.cert.SecretStoreException;
import com.meltevo.cert.X509CertException;
import com.meltevo.cert.X509CertParser;
import com.meltevo.cert.X509CertVerifier;
import com.meltevo.eseal.FormParser;
import com.meltevo.eseal.StampHttpVerifier;
import com.meltevo.eseal.StampInfo;
import com.meltevo.eseal.StampParser;
import com.meltevo.eseal.StampParserException;
import com.meltevo.eseal.StampVerifier;
import com.meltevo.pkcs7.PKCS7EnvelopUtil;
import com.meltevo.pkcs7.PKCS7Exception;
import com.meltevo.pkcs7.PKCS7SignUtil;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.dom4j.DocumentException;

/**
 * 签章辅助类：签名、验签、数字信封及验章
 */
public class StampHelper
{
	/**
	 * Holds the trusted CA chains. Only verifySign consults it, and clear() replaces it, so chains
	 * from an earlier config are dropped.
	 */
	private X509CertVerifier x509CertVerifier;

	/**
	 * Replaced by a new HTTP verifier on every verifyStamp call.
	 */
	private StampVerifier stampVerifier;

	/**
	 * Paths, password and server URL read by initConfig. All are null until a config is loaded.
	 */
	private ConfigProperty configProperty;

	/** 签名证书和私钥 */
	private PfxStore store;

	/**
	 * Last failure code. Success paths do not reset it, so it keeps reporting a failure until
	 * clear(), initConfig or another failure changes it.
	 */
	private int errorCode;

	/**
	 * 构造实例
	 */
	public StampHelper()
	{
		// Same starting state that clear() restores. Signing, envelope parsing and signature
		// checks use the key store and verifier that only initConfig or the three-argument
		// createSign fill.
		x509CertVerifier = new X509CertVerifier();
		stampVerifier = null;
		store = null;
		configProperty = new ConfigProperty();
		errorCode = 0;
	}

	/**
	 * 初始化
	 */
	public void clear()
	{
		/**初始化错误码、CA证书、证书和私钥、本地签名证书*/
		x509CertVerifier = new X509CertVerifier();
		store = null;
		stampVerifier = null;
		configProperty = new ConfigProperty();
		errorCode = 0;
	}

	/**
	 * 读取签名配置文件
	 * 
	 * @param xmlConfigPath
	 *            签名配置文件路径
	 * @return 读取返回码
	 */
	public int initConfig(String xmlConfigPath)
	{
		/** 变量初始化 */
		clear();
		// A null or empty path returns success while leaving the store null and the verifier
		// without chains.
		if (null == xmlConfigPath || "".equals(xmlConfigPath))
			return 0;
		try
		{
			// Each setting is the text of the first node matching its XPath. If reading fails, the
			// second phase is never attempted.
			FormParser formParser = new FormParser(xmlConfigPath);
			String param = "";

			// 解析CA证书
			param = formParser.getTextByXpath("//root/capath", 0);
			configProperty.setCAPath(param);

			// 解析签名证书和私钥
			param = formParser.getTextByXpath("//root/pfxpath", 0);
			configProperty.setPfxFilePath(param);

			// 解析签名证书和私钥密码
			param = formParser.getTextByXpath("//root/pfxpass", 0);
			configProperty.setPfxFilePass(param);

			/*****
			 * 和印章绑定的远端加密证书路径 *****/
			param = formParser.getTextByXpath("//root/remotecertpath", 0);
			configProperty.setRemoteEncrptCert(param);

			/** 解析盖章时间验证服务器URL */
			param = formParser.getTextByXpath("//root/serverurl", 0);
			configProperty.setServerUrl(param);
		}
		catch (DocumentException e)
		// 解析Config文件错误
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_XMLPARSER;
			return StampHelperException.ERROR_STAMP_CLIENT_XMLPARSER;
		}
		catch (Exception e)
		// 其他错误
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_INIT;
			return StampHelperException.ERROR_STAMP_CLIENT_INIT;
		}

		// Runs after all paths are read, because the key store and CA file locations come from the
		// config. Specific exception types precede the general handler, which maps any other error
		// to the init code.
		try
		{
			/** 签名证书和私钥 */
			store = new PfxStore(configProperty.getPfxFilePath(), configProperty.getPfxFilePass());
			/** 系统根证书 */
			X509Certificate[] x509CAcert = X509CertParser.parseDerCertFile(configProperty.getCAPath());
			// Chains go into the verifier made by clear(), so they replace rather than add to an
			// earlier configuration's chains.
			x509CertVerifier.addChain(x509CAcert);
		}
		catch (SecretStoreException e)
		// 印章生成错误
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_KEYSTORE;
			return StampHelperException.ERROR_STAMP_CLIENT_KEYSTORE;
		}
		catch (IOException e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_IO;
			return StampHelperException.ERROR_STAMP_CLIENT_IO;
		}
		catch (X509CertException e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_X509PARSER;
			return StampHelperException.ERROR_STAMP_CLIENT_X509PARSER;
		}
		catch (Exception e)
		// 其他错误
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_INIT;
			return StampHelperException.ERROR_STAMP_CLIENT_INIT;
		}
		return 0;
	}

	/**
	 * 根据签名证书和私钥签名数据
	 * 
	 * @param oriData
	 *            待签名原文
	 * @return Base64签名数据，发生错误返回null
	 */
	public String createSign(String oriData)
	{
		// Empty input is rejected with the data-null code before the key store is touched.
		byte[] signdata = null;
		/** 校验传入的待签名数据 */
		if (null == oriData || "".equals(oriData))
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_DATANULL;// 待签数据不合法
			return null;
		}
		try
		{
			/** 签名 */
			signdata = PKCS7SignUtil.createSign(store, oriData.getBytes());
			// The PKCS#7 signature covers oriData.getBytes() in the platform default charset, so
			// the text has to be encoded the same way wherever it is compared. A null result from
			// the signer is reported as a signing failure.
			if (signdata != null)
			{
				return new String(Base64.encode(signdata));
			}
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_CREATESIGN;// 签名失败
		}
		catch (PKCS7Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_PKCS7PARSER;// 失败证书包格式无法识别
		}
		catch (Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_CREATESIGN;// 签名失败
		}
		return null;
	}

	/**
	 * 根据指定的签名证书和私钥签名数据
	 * 
	 * @param pfxpath
	 *            证书文件
	 * @param storepass
	 *            证书口令
	 * @param oriData
	 *            待签名数据
	 * @return 签名数据
	 */
	public String createSign(String pfxpath, String storepass, String oriData)
	{
		/** 签名证书和私钥 */
		try
		{
			// Overwrites the instance's key store, so later createSign(String) and parseEnvelop
			// calls also use this PFX file instead of the configured one. The store is opened
			// before the data check, so an empty oriData still replaces it.
			store = new PfxStore(pfxpath, storepass);
		}
		catch (SecretStoreException e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_KEYSTORE;// 印章生成错误
			return null;
		}
		catch (Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_INIT;// 其他错误
			return null;
		}

		byte[] signdata = null;

		/** 校验传入的待签名数据 */
		if (null == oriData || "".equals(oriData))
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_DATANULL;// 待签数据不合法
			return null;
		}
		try
		{
			/** 签名 */
			signdata = PKCS7SignUtil.createSign(store, oriData.getBytes());
			if (signdata != null)
			{
				return new String(Base64.encode(signdata));
			}
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_CREATESIGN;// 签名失败
		}
		catch (PKCS7Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_PKCS7PARSER;// 失败证书包格式无法识别
		}
		catch (Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_CREATESIGN;// 签名失败
		}
		return null;
	}

	/**
	 * 校验签名
	 * 
	 * @param b64signedData
	 *            签名数据
	 * @return 验证成功返回签名原文，失败返回null
	 */
	public String verifySign(String b64signedData)
	{
		// Checks run in a fixed order, and the first failure decides the code: signature, CA
		// trust, certificate validity, then subject match with the remote certificate. The
		// original text is returned only when all of them pass.
		String oriData = null;
		/** 校验传入的signdata数据 */
		if (null == b64signedData || "".equals(b64signedData))
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_DATANULL;// 证书包数据不合法
			return null;
		}
		byte[] signdatabyte = null;
		try
		{
			// Base64 decoding errors surface as RuntimeException from the decoder and map to the
			// Base64 code.
			signdatabyte = Base64.decode(b64signedData);
		}
		catch (RuntimeException e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_BASEDATA;// base64解码失败
			return null;
		}
		try
		{
			/** 获取签名证书 */
			X509Certificate signcert = PKCS7SignUtil.getSignCerts(signdatabyte)[0];
			/** 验签 */
			if (false == PKCS7SignUtil.verifySign(signdatabyte, null))
			{
				errorCode = StampHelperException.ERROR_STAMP_CLIENT_VERIFYSIGN;// 验签失败
				return oriData;
			}

			/** 证书可靠性校验 */

			if (x509CertVerifier.verifyCertTrust(signcert) != 0)
			{
				errorCode = StampHelperException.ERROR_STAMP_CLIENT_CERTCHAIN;// 证书不被信任
				return null;
			}

			// The content is extracted before the validity check but is returned only after the
			// remaining checks pass.
			oriData = new String(PKCS7SignUtil.getOriData(signdatabyte));

			/** 证书有效性校验 */
			if (X509CertVerifier.verifyCertValidity(signcert) != 0)
			{
				errorCode = StampHelperException.ERROR_STAMP_CLIENT_CERTVALIDITY;// 证书有效性校验不通过
				return null;
			}

			/** 证书绑定校验 */
			X509Certificate encrptcert = X509CertParser.parseDerCertFile(configProperty.getRemoteEncrptCert())[0];
			// The binding check requires the signer's subject DN to equal that of the first
			// certificate in the remotecertpath file, which is parsed from disk on every call. An
			// unreadable file maps to the IO code.
			if (!signcert.getSubjectDN().equals(encrptcert.getSubjectDN()))
			{
				errorCode = StampHelperException.ERROR_STAMP_CLIENT_CERTSUBJECTDN;// 数字证书与印章绑定的信息不符
				return null;
			}
			return oriData;
		}
		catch (PKCS7Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_PKCS7PARSER;// 失败证书包格式无法识别
			return null;
		}
		catch (IOException e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_IO;// 无效的证书
			return null;
		}
		catch (Exception e)
		{
			// Any other exception, such as an empty signer certificate array indexed at 0, is
			// reported with the signing-failure code.
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_CREATESIGN;// 签名失败
			return null;
		}
	}

	/**
	 * 获取签名证书
	 * 
	 * @param b64SignData
	 *            签名数据
	 * @return 签名证书信息
	 */
	public String getSignCert(String b64SignData)
	{
		/** 校验传入的待签名数据 */
		if (null == b64SignData || "".equals(b64SignData))
		{
			// Empty input returns null without setting errorCode, unlike the decode and parse
			// failures below.
			return null;
		}
		byte[] signdatabyte = null;
		try
		{
			signdatabyte = Base64.decode(b64SignData);

		}
		catch (Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_BASEDATA;// base64解码失败

			return null;
		}
		if (null == signdatabyte)
		{
			return null;
		}
		try
		{
			/** 获取签名证书 */
			X509Certificate signcert = PKCS7SignUtil.getSignCerts(signdatabyte)[0];
			// The result is the first signer certificate as Base64 of its DER encoding.
			return (new String(Base64.encode(signcert.getEncoded())));
		}
		catch (PKCS7Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_PKCS7PARSER;// 失败证书包格式无法识别
		}
		catch (CertificateEncodingException e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_CERTENCODING;// 获取证书信息失败
		}
		catch (Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_CREATESIGN;// 签名失败
		}
		return null;
	}

	/**
	 * 使用远程加密证书封装签名数据
	 * 
	 * @param oriData
	 *            签名数据
	 * @return Base64封装后的签名数据
	 */
	public String createEnvelope(String oriData)
	{
		/** 校验传入的原始数据 */
		if (null == oriData || "".equals(oriData))
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_DATANULL;// 数据不合法
			return null;
		}
		byte[] signedByte = null;

		/** 加密 */
		signedByte = oriData.getBytes();

		byte[] envdata = null;
		try
		{
			// The recipient is the first certificate in the remote certificate file, reread on
			// every call. The input text is encrypted as its platform-default-charset bytes and
			// the envelope is returned in Base64.
			envdata = PKCS7EnvelopUtil.createEnvelop(X509CertParser.parseDerCertFile(configProperty.getRemoteEncrptCert())[0], signedByte);
			return new String(Base64.encode(envdata));
		}
		catch (PKCS7Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_PKCS7PARSER;// 失败证书包格式无法识别
			return null;
		}
		catch (IOException e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_IO;// 无效的证书
			return null;
		}
		catch (Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_CREATEENVELOPE;// 加密失败(封装信封)
			return null;
		}
	}

	/**
	 * 使用本地签名证书解开数字信封
	 * 
	 * @param b64envdata
	 *            数字信封
	 * @return 返回Base64解析后的签名数据
	 */
	public String parseEnvelop(String b64envdata)
	{
		/** 校验传入的Base64信封数据 */
		if (null == b64envdata || "".equals(b64envdata))
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_DATANULL;// 数据不合法
			return null;
		}
		/** 打开信封 */
		byte[] oridata = null;
		byte[] parseenvdata = null;
		try
		{
			parseenvdata = Base64.decode(b64envdata);
		}
		catch (Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_BASEDATA;// base64解码失败
			return null;
		}

		try
		{
			// Decryption uses the local key store, so it needs a prior successful initConfig or
			// three-argument createSign. The plaintext is decoded with the platform default
			// charset.
			oridata = PKCS7EnvelopUtil.parseEnvelop(store, parseenvdata);
			return new String(oridata);
		}
		catch (PKCS7Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_PKCS7PARSER;// 失败证书包格式无法识别
		}
		catch (Exception e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_PARSEENVELOP;// 解密失败(解开信封)
		}
		return null;
	}

	/**
	 * 验证签名的有效性，即时间戳的有效性
	 * 
	 * @param stampdata
	 *            签名数据
	 * @param serverurl
	 *            验章服务器Url地址
	 * @param oridata
	 *            未签之前的文本原文
	 * @return int：签名验证返回码，非零为错误码
	 */
	public int verifyStamp(String stampdata, String serverurl, byte[] oridata)
	{
		int nret = 0;
		// A new HTTP verifier is built for the URL argument on every call, independent of the
		// configured server URL.
		stampVerifier = new StampHttpVerifier(serverurl);
		nret = stampVerifier.verify(stampdata, oridata);
		// -1 means the service could not be reached and maps to the connection error code. Other
		// nonzero codes are shifted by 4000, so a service code of 250 becomes 4250, which
		// getErrorMsg reports through its 4200 to 4299 range. The result is returned but not
		// stored in errorCode.
		if (-1 == nret)
		{
			nret = StampHelperException.ERROR_SERVER_CONNERROR;// 签名验证服务错误
		}
		else
		{
			if (nret != 0)
				nret += 4000;
		}
		return nret;

	}

	/**
	 * 获取签名盖章时间
	 * 
	 * @param stampdata
	 *            签名信息
	 * @return 盖章时间
	 */
	public Date getStampTime(String stampdata)
	{
		StampInfo stampinfo = null;
		try
		{
			// Only StampParserException becomes null plus the stamp-parser code; other runtime
			// exceptions from parsing propagate.
			stampinfo = StampParser.parsePkcs7(stampdata);
			return stampinfo.getStampDate();
		}
		catch (StampParserException e)
		{
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_STAMPPARSER;// 签名验证服务错误
		}
		return null;
	}

	/**
	 * 获取错误代码<br>
	 * 返回值为0表示没有发生错误
	 * 
	 * @return 错误号
	 */
	public int getErrorCode()
	{
		// Returns the stored code without querying anything. 0 means no failure since the last
		// clear() or initConfig.
		return errorCode;
	}

	/**
	 * 根据错误代码获取对应的错误信息
	 * 
	 * @param errorCode
	 *            错误代码
	 * @return 对应的错误信息
	 */
	public String getErrorMsg(int errorCode)
	{
		try
		{
			// Code 0 has no message and returns null.
			if (0 == errorCode)
				return null;
			String errorcodeKey;
			// init() is called on a fresh instance before the static hashtable is read. Each key
			// is parsed from a decimal string and compared with the code in turn, so a non-numeric
			// key throws and ends in the get-message failure code.
			StampHelperException exception = new StampHelperException();
			exception.init();
			Hashtable errorHashtable = StampHelperException.hashtable;
			Iterator iterator = errorHashtable.keySet().iterator();
			while (iterator.hasNext())
			{
				errorcodeKey = (String) iterator.next();
				if (errorCode == Integer.parseInt(errorcodeKey))
				{
					return (String) errorHashtable.get(errorcodeKey);
				}
			}
			// Codes without an exact table entry fall back to hundred-wide ranges built on
			// verifyStamp's 4000 offset. Codes from 4400 to 4499, and anything outside 4100 to
			// 4999, get null.
			if ((errorCode >= 4100) && (errorCode < 4200))
			{
				return "请求包格式错误";
			}
			if ((errorCode >= 4200) && (errorCode < 4300))
			{
				return "签名验证错误";
			}
			if ((errorCode >= 4300) && (errorCode < 4400))
			{
				return "签章有效性校验错误";
			}
			if ((errorCode >= 4500) && (errorCode < 4600))
			{
				return "签章黑名单校验错误";
			}
			if ((errorCode >= 4600) && (errorCode < 4700))
			{
				return "证书黑名单验证错误";
			}
			if ((errorCode >= 4700) && (errorCode < 4800))
			{
				return "服务器证书链校验错误";
			}
			if ((errorCode >= 4800) && (errorCode < 4900))
			{
				return "服务器盖章时间验证错误";
			}
			if ((errorCode >= 4900) && (errorCode < 5000))
			{
				return "签章白名单校验错误";
			}
			return null;
		}
		catch (Exception e)
		{
			// Sets the field rather than the parameter that shadows it. This is the only place
			// getErrorMsg changes state.
			this.errorCode = StampHelperException.ERROR_STAMP_CLIENT_GETERRORMSG;// 获取错误信息时发生错误
			return null;
		}
	}
}
