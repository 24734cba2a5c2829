/*
 * Defines the checked exception thrown by the stamping client, with numeric error codes (1001–1038
 * for client-side failures, 4000–4900 for stamping-server replies) and a Chinese message text for
 * each. The shared static hashtable maps each code, written as a decimal string, to its text, but
 * it stays empty until init() has been called on some instance. Instances carry a code set by the
 * constructors and read by getErrorNum, plus a separate errorCode/errorMsg pair that only the
 * setters change. Nothing here links those fields to the table, so callers look up the text
 * themselves.
 */
package com.meltevo.eseal.helper;

import java.util.Hashtable;

/**
 * 盖章客户端异常类<br>
 * <br>
 * 定义异常编号和异常消息
 * 
 */
public class StampHelperException extends Exception {

	/**
	 * Fixed serialization id; keep it unchanged while the serialized form stays compatible, or
	 * deserializing older instances fails with InvalidClassException.
	 */
	private static final long serialVersionUID = 5710690962523682801L;

	// 定义盖章客户端错误编号
	public static final int ERROR_STAMP_CLIENT_FILENOTFOUND = 1001;
	/**
	 * Client codes run upward from 1001 and each has a matching String constant registered in
	 * init; adding a code means adding both the constant and its put call.
	 */
	public static final int ERROR_STAMP_CLIENT_IO = 1002;
	public static final int ERROR_STAMP_CLIENT_XMLPARSER = 1003;
	public static final int ERROR_STAMP_CLIENT_KEYSTORE = 1004;
	public static final int ERROR_STAMP_CLIENT_X509PARSER = 1005;
	public static final int ERROR_STAMP_CLIENT_PKCS7PARSER = 1006;
	public static final int ERROR_STAMP_CLIENT_CERTCHAIN = 1007;
	public static final int ERROR_STAMP_CLIENT_CERTVALIDITY = 1008;
	public static final int ERROR_STAMP_CLIENT_STAMPUSERATTR = 1009;
	public static final int ERROR_STAMP_CLIENT_ESEALATTR = 1010;
	public static final int ERROR_STAMP_CLIENT_ESEALSN = 1011;
	public static final int ERROR_STAMP_CLIENT_STAMPPARSER = 1012;
	public static final int ERROR_STAMP_CLIENT_ESEALPARSER = 1013;
	public static final int ERROR_STAMP_CLIENT_COMPAREFORMORI = 1014;
	public static final int ERROR_STAMP_CLIENT_FORMORINULL = 1015;
	public static final int ERROR_STAMP_CLIENT_PARSERTIME = 1016;
	public static final int ERROR_STAMP_CLIENT_DATANULL = 1017;
	public static final int ERROR_STAMP_CLIENT_COMPARETIME = 1018;
	public static final int ERROR_STAMP_CLIENT_CERTSUBJECTDN = 1019;
	public static final int ERROR_STAMP_CLIENT_STAMPTIME = 1020;
	public static final int ERROR_STAMP_CLIENT_GETORIDATA = 1021;
	public static final int ERROR_STAMP_CLIENT_ORIDIGEST = 1022;
	public static final int ERROR_STAMP_CLIENT_VERIFYORI = 1023;
	public static final int ERROR_STAMP_CLIENT_CREATESIGN = 1024;
	public static final int ERROR_STAMP_CLIENT_CERTENCODING = 1025;
	public static final int ERROR_STAMP_CLIENT_PLACEIDERROR = 1026;
	public static final int ERROR_STAMP_CLIENT_BASEDATA = 1027;
	public static final int ERROR_STAMP_CLIENT_INIT = 1028;
	public static final int ERROR_STAMP_CLIENT_VERIFYSIGN = 1029;
	/**
	 * Code 1038 is declared between 1029 and 1030; init still registers it with GETSIGNCERTERROR,
	 * so the declaration order has no effect on the lookup.
	 */
	public static final int ERROR_STAMP_CLIENT_GETSIGNCERT = 1038;
	public static final int ERROR_STAMP_CLIENT_CREATEENVELOPE = 1030;
	public static final int ERROR_STAMP_CLIENT_PARSEENVELOP = 1031;
	public static final int ERROR_STAMP_CLIENT_VERIFYFORMSTAMP = 1032;
	public static final int ERROR_STAMP_CLIENT_CLEANFORMSTAMP = 1033;
	public static final int ERROR_STAMP_CLIENT_GETESEALID = 1034;
	public static final int ERROR_STAMP_CLIENT_GETSTAMPTIME = 1035;
	public static final int ERROR_STAMP_CLIENT_GETFORMSTAMPINFO = 1036;
	public static final int ERROR_STAMP_CLIENT_GETERRORMSG = 1037;

	// 定义盖章服务器编号
	public static final int ERROR_SERVER_CONNERROR = 4000;

	/**
	 * Server codes step by hundreds from 4000, which is the code for a failed connection to the
	 * verification server.
	 */
	public static final int ERROR_SERVER_REQUESTXML = 4100;
	public static final int ERROR_SERVER_VERIFYSIGN = 4200;
	public static final int ERROR_SERVER_CERTVALIDITY = 4300;
	public static final int ERROR_SERVER_STAMPBLACKLIST = 4500;
	public static final int ERROR_SERVER_CERTBLACKLIST = 4600;
	public static final int ERROR_SERVER_CERTCHAIN = 4700;
	public static final int ERROR_SERVER_STAMPTIME = 4800;
	public static final int ERROR_SERVER_STAMPWHITELIST = 4900;

	// 定义盖章客户端异常
	public static final String FILENOTFOUND = "文件未找到";
	/**
	 * Client message texts; each is paired with its code only by the put calls in init, not by its
	 * name.
	 */
	public static final String IO = "读取文件或数据失败";
	public static final String XMLPARSER = "解析xml文件失败";
	public static final String KEYSTORE = "加载pfx证书失败";
	public static final String X509PARSER = "解析x509证书失败";
	public static final String PKCS7PARSER = "解析PKCS7数据失败";
	public static final String CERTCHAIN = "验证证书链失败";
	public static final String CERTVALIDITY = "验证证书有效期失败";
	public static final String STAMPUSERATTR = "验证签章中用户属性失败";
	public static final String ESEALATTR = "验证签章中图章属性失败";
	public static final String ESEALSN = "验证签章SN失败";
	public static final String STAMPPARSER = "解析盖章数据失败";
	public static final String ESEALPARSER = "解析签章失败";
	public static final String COMPAREFORMORI = "校验表单原文失败";
	public static final String FORMORINULL = "表单原文为空";
	public static final String PARSERTIME = "解析签章时间失败";
	public static final String DATANULL = "数据不能为空";
	public static final String COMPARETIME = "允许误差时间验证失败";

	public static final String CERTSUBJECTDN = "验证对方签名证书主题失败";
	public static final String STAMPTIME = "获取盖章时间失败";
	public static final String GETORIDATA = "获取原文失败";
	public static final String ORIDIGEST = "原文摘要错误";
	public static final String VERIFYORI = "验证签名原文失败";
	public static final String CREATESIGN = "创建签名失败";
	public static final String CERTENCODING = "证书编码转换失败";
	public static final String PLACEIDERROR = "place_id错误";
	public static final String BASEDATAERROR = "BASE64解析出错";
	public static final String INITERROR = "初始化失败";
	/**
	 * init registers this text for code 1029 (ERROR_STAMP_CLIENT_VERIFYSIGN), whereas the
	 * similarly named VERIFYSIGN below is the text for server code 4200.
	 */
	public static final String CLIENTINITERROR = "客户端签名验证错误";
	public static final String GETSIGNCERTERROR = "获得签名证书错误";
	public static final String CREATEENVELOPEERROR = "创建数字信封错误";
	public static final String PARSEENVELOPERROR = "解析数字信封错误";
	public static final String VERIFYFORMSTAMPERROR = "远程验章错误";
	public static final String CLEANFORMSTAMPERROR = "获取表单数据错误";
	public static final String GETESEALIDERROR = "获取签章ID错误";
	public static final String GETSTAMPTIMEERROR = "获取签章时间错误";
	public static final String GETFORMSTAMPINFOERROR = "获取已经签章位置错误";
	public static final String GETERRORMSGERROR = "获取错误信息失败";

	// 定义服务器异常
	public static final String CONNERROR = "连接验章服务器失败";
	/**
	 * Server texts whose names clash with client ones carry an S prefix (SCERTVALIDITY,
	 * SCERTCHAIN, SSTAMPTIME), so both sets can live in one class.
	 */
	public static final String REQUESTXML = "请求包格式错误";
	public static final String VERIFYSIGN = "签名验证错误";
	public static final String SCERTVALIDITY = "签章有效性校验错误";
	public static final String STAMPBLACKLIST = "签章黑名单校验错误";
	public static final String CERTBLACKLIST = "证书黑名单验证错误";
	public static final String SCERTCHAIN = "服务器证书链校验错误";
	public static final String SSTAMPTIME = "服务器盖章时间验证错误";
	public static final String STAMPWHITELIST = "签章白名单校验错误";

	// 错误编号到错误信息的映射
	public static final Hashtable<String, String> hashtable = new Hashtable<String, String>();

	/**
	 * Fills the static table from the constants; an instance must be created and this called
	 * before any lookup, or get returns null. Repeat calls just overwrite the same keys with the
	 * same values, so calling it again is harmless. Keys are strings, so a lookup must also use
	 * String.valueOf, e.g. hashtable.get("1002") gives IO, while an Integer key finds nothing.
	 */
	public void init() {
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_FILENOTFOUND),
				FILENOTFOUND);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_IO), IO);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_XMLPARSER), XMLPARSER);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_KEYSTORE), KEYSTORE);
		hashtable
				.put(String.valueOf(ERROR_STAMP_CLIENT_X509PARSER), X509PARSER);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_PKCS7PARSER),
				PKCS7PARSER);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_CERTCHAIN), CERTCHAIN);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_CERTVALIDITY),
				CERTVALIDITY);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_STAMPUSERATTR),
				STAMPUSERATTR);
		hashtable
				.put(String.valueOf(ERROR_STAMP_CLIENT_ESEALATTR), ESEALATTR);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_ESEALSN), ESEALSN);
		hashtable
				.put(String.valueOf(ERROR_STAMP_CLIENT_STAMPPARSER), STAMPPARSER);
		hashtable
				.put(String.valueOf(ERROR_STAMP_CLIENT_ESEALPARSER), ESEALPARSER);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_COMPAREFORMORI),
				COMPAREFORMORI);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_FORMORINULL),
				FORMORINULL);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_PARSERTIME), PARSERTIME);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_DATANULL), DATANULL);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_COMPARETIME),
				COMPARETIME);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_CERTSUBJECTDN),
				CERTSUBJECTDN);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_STAMPTIME), STAMPTIME);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_GETORIDATA), GETORIDATA);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_ORIDIGEST), ORIDIGEST);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_VERIFYORI), VERIFYORI);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_CREATESIGN), CREATESIGN);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_CERTENCODING),
				CERTENCODING);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_PLACEIDERROR),
				PLACEIDERROR);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_BASEDATA), BASEDATAERROR);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_INIT), INITERROR);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_VERIFYSIGN),
				CLIENTINITERROR);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_GETSIGNCERT),
				GETSIGNCERTERROR);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_CREATEENVELOPE),
				CREATEENVELOPEERROR);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_PARSEENVELOP),
				PARSEENVELOPERROR);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_VERIFYFORMSTAMP),
				VERIFYFORMSTAMPERROR);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_CLEANFORMSTAMP),
				CLEANFORMSTAMPERROR);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_GETESEALID),
				GETESEALIDERROR);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_GETSTAMPTIME),
				GETSTAMPTIMEERROR);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_GETFORMSTAMPINFO),
				GETFORMSTAMPINFOERROR);
		hashtable.put(String.valueOf(ERROR_STAMP_CLIENT_GETERRORMSG),
				GETERRORMSGERROR);

		// Server codes go into the same table as the client codes; the ranges don't overlap, so no
		// server entry replaces a client entry.
		hashtable.put(String.valueOf(ERROR_SERVER_CONNERROR), CONNERROR);
		hashtable.put(String.valueOf(ERROR_SERVER_REQUESTXML), REQUESTXML);
		hashtable.put(String.valueOf(ERROR_SERVER_VERIFYSIGN), VERIFYSIGN);
		hashtable.put(String.valueOf(ERROR_SERVER_CERTVALIDITY), SCERTVALIDITY);
		hashtable.put(String.valueOf(ERROR_SERVER_STAMPBLACKLIST),
				STAMPBLACKLIST);
		hashtable.put(String.valueOf(ERROR_SERVER_CERTBLACKLIST), CERTBLACKLIST);
		hashtable.put(String.valueOf(ERROR_SERVER_CERTCHAIN), SCERTCHAIN);
		hashtable.put(String.valueOf(ERROR_SERVER_STAMPWHITELIST),
				STAMPWHITELIST);
		// Put last, after 4900, and not in numeric order; order is irrelevant because Hashtable
		// keys are unordered.
		hashtable.put(String.valueOf(ERROR_SERVER_STAMPTIME), SSTAMPTIME);

	}

	// 错误编号
	private int errorNum = 0;

	/**
	 * Set only through setErrorCode and independent of errorNum; it stays 0 unless a caller sets
	 * it, even when a constructor was given a code.
	 */
	private int errorCode;

	/**
	 * Separate from the Throwable message: the constructors never set it, so getErrorMsg returns
	 * null until setErrorMsg is called, while getMessage returns what the constructor passed.
	 */
	private String errorMsg;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * 默认构造函数
	 */
	public StampHelperException() {

	}

	/**
	 * 构造函数
	 * 
	 * @param num
	 *            错误编号
	 */
	public StampHelperException(int num) {
		// Passes an empty message rather than the table text for num, so getMessage does not
		// describe the error; the code must be resolved through getErrorNum and the hashtable.
		super("");
		errorNum = num;
	}

	/**
	 * 构造函数
	 * 
	 * @param msg
	 *            错误信息
	 */
	public StampHelperException(String msg) {
		// Sets only the message; errorNum keeps its default 0, which matches no defined code.
		super(msg);
	}

	/**
	 * 构造函数
	 * 
	 * @param exp
	 *            异常类
	 */
	public StampHelperException(Exception exp) {
		// Wraps exp as the cause; by the Throwable(Throwable) contract getMessage then returns
		// exp.toString(), and errorNum stays 0.
		super(exp);
	}

	/**
	 * 构造函数
	 * 
	 * @param msg
	 *            错误信息
	 * @param num
	 *            错误编号
	 */
	public StampHelperException(String msg, int num) {
		// Stores both the text and the code, e.g. new
		// StampHelperException(StampHelperException.IO, 1002) gives getMessage() = IO and
		// getErrorNum() = 1002.
		super(msg);
		errorNum = num;
	}

	/**
	 * 返回错误编号
	 * 
	 * @return 错误编号
	 */
	public int getErrorNum() {

		// Returns the code from the int constructors, or 0 for the no-argument, message-only and
		// wrapping constructors.
		return errorNum;
	}
}
