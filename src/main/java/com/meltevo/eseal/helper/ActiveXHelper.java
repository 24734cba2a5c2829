/*
 * Wraps a Windows ActiveX control hosted through SWT OLE so that form stamps can be verified, read
 * and removed by calling the control's automation methods by name. A static initializer builds one
 * hidden Shell, Composite, OleFrame and OleControlSite and keeps a single OleAutomation that every
 * instance shares. initConfig loads paths, the signing key store and CA certificates from an XML
 * file. verifyFormStamp then optionally checks the stamp time, splits the configured server URL
 * into host and port, and passes them with Base64-encoded form data to the control. Each wrapper
 * looks up a dispatch ID for a method name, packs Variant arguments and reads the result as a
 * string.
 */
package com.meltevo.eseal.helper;

import com.meltevo.cert.PfxStore;
import com.meltevo.cert.SecretStoreException;
import com.meltevo.cert.X509CertException;
import com.meltevo.cert.X509CertParser;
import com.meltevo.cert.X509CertVerifier;
import com.meltevo.eseal.FormParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dom4j.DocumentException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**ActiveX控件调用辅助类
 */
public class ActiveXHelper
{
	/**舱口*/
	private static Shell shell;
	/**消息循环*/
	private static Display display = Display.getDefault();
	/**容器*/
	private static Composite composite;
	/**OLE容器*/
	private static OleFrame oleframe;
	/**OLE容器中的OLE控件*/
	private static OleControlSite controlSite;
	/**OLE引擎*/
	private static OleAutomation automation;
	//初始化部件
	static {
		//加舱口
		shell = new Shell(display);

		//生成组件
		composite = new Composite(shell, SWT.NONE);
		//加OLE容器
		oleframe = new OleFrame(composite, SWT.NONE);
		//加core ocx控件
		controlSite = new OleControlSite(oleframe, SWT.NONE, "EsealForm.MainForm.1");
		// Created once when the class loads, and every helper instance invokes methods through
		// this same automation object. SWT widgets belong to the thread that owns the Display, so
		// calls have to come from that thread.
		automation = new OleAutomation(controlSite);

	}
	/**config类*/
	private ConfigProperty configProperty;
	/**签名证书和私钥*/
	private PfxStore store;
	/**错误码*/
	private int errorCode;
	/**系统根证书*/
	private X509CertVerifier x509CertVerifier;

	/**
	 * Resets per-instance state before each configuration load: a fresh verifier with no CA
	 * chains, no key store, a config with every value null, and error code 0. The shared OLE
	 * objects are left as they are.
	 */
	public void clear()
	{
		//初始化错误码、CA证书、证书和私钥、本地签名证书

		x509CertVerifier = new X509CertVerifier();
		store = null;
		configProperty = new ConfigProperty();
		errorCode=0;
	}

	/**
	初始化配置文件信息

	@param xmlConfigPath config文件路径

	@return 0：成功，1003：解析配置文件失败，1004：读取签名证书和私钥失败，1005：根证书读取失败

	 */
	public int initConfig(String xmlConfigPath)
	{
		/**变量初始化*/
		clear();
		// A null or empty path counts as success with every config value still null.
		// verifyFormStamp splits the server URL, so it then throws NullPointerException until a
		// real config is loaded.
		if (null == xmlConfigPath || "".equals(xmlConfigPath))
			return 0;
		// The first phase only reads text, storing the first match of each XPath in the config. A
		// DocumentException maps to the XML-parser code and any other exception to the init code,
		// and both are written to errorCode before returning.
		try {
			FormParser formParser = new FormParser(xmlConfigPath);
			String param = "";

			//解析CA证书
			param = formParser.getTextByXpath("//root/capath", 0);
			configProperty.setCAPath(param);

			//解析签名证书和私钥
			param = formParser.getTextByXpath("//root/pfxpath", 0);
			configProperty.setPfxFilePath(param);

			//解析签名证书和私钥密码
			param = formParser.getTextByXpath("//root/pfxpass", 0);
			configProperty.setPfxFilePass(param);

			/*****
			 * 和印章绑定的远端加密证书路径
			 * *****/
			param = formParser.getTextByXpath("//root/remotecertpath", 0);
			configProperty.setRemoteEncrptCert(param);

			/**解析盖章时间验证服务器URL*/
			param = formParser.getTextByXpath("//root/serverurl", 0);
			configProperty.setServerUrl(param);
		}
		catch (DocumentException e)//解析Config文件错误
		{
			errorCode=StampHelperException.ERROR_STAMP_CLIENT_XMLPARSER;
			return StampHelperException.ERROR_STAMP_CLIENT_XMLPARSER;
		}
		catch (Exception e)//其他错误
		{
			errorCode=StampHelperException.ERROR_STAMP_CLIENT_INIT;
			return StampHelperException.ERROR_STAMP_CLIENT_INIT;
		}

		// Runs only after every config value is read, because the key store and CA file locations
		// come from them. Specific exception types precede the general handler, which maps
		// anything else to the init code.
		try {
			/*****
			 * 签名证书和私钥
			 * *****/
			store = new PfxStore(configProperty.getPfxFilePath(),configProperty.getPfxFilePass());
			/*****
			 * 系统根证书
			 * *****/
			X509Certificate[] x509CAcert = X509CertParser.parseDerCertFile(configProperty.getCAPath());
			// The parsed DER certificates go as one chain into the fresh verifier made by clear(),
			// so repeated initConfig calls never accumulate chains.
			x509CertVerifier.addChain(x509CAcert);
		}
		catch (SecretStoreException e)//印章生成错误
		{
			errorCode=StampHelperException.ERROR_STAMP_CLIENT_KEYSTORE;
			return StampHelperException.ERROR_STAMP_CLIENT_KEYSTORE;
		}
		catch (IOException e) {
			errorCode=StampHelperException.ERROR_STAMP_CLIENT_IO;
			return StampHelperException.ERROR_STAMP_CLIENT_IO;
		}
		catch (X509CertException e)
		{
			errorCode=StampHelperException.ERROR_STAMP_CLIENT_X509PARSER;
			return StampHelperException.ERROR_STAMP_CLIENT_X509PARSER;
		}
		catch (Exception e)
		{
			errorCode=StampHelperException.ERROR_STAMP_CLIENT_INIT;
			return StampHelperException.ERROR_STAMP_CLIENT_INIT;
		}
		return 0;
	}


	/**
	电子签章验证,验证签章信息。

	@param xmlData 被验证的电子签章XML数据
	@param xmlModel 签章XML模版数据
	@param sheet_id 表格ID
	@param place_id 印章位置ID
	@param compTime 盖章时间比较值（单位：秒，盖章时间戳与当前时间相差在compTime以内校验通过，0为不校验）

	@return 0：成功，非零为错误码
	 */
	public int verifyFormStamp (String xmlData,String xmlModel,String sheet_id,String place_id,long compTime)
	{
		/**校验*/
		if (0 != compTime)
		{
			// The time check runs only when compTime is nonzero, and it comes before the control
			// verifies the stamp. A null or empty time string from the control fails with the
			// stamp-time code.
			String stampTime = getStampTime(xmlData, xmlModel, sheet_id, place_id);
			if ( null == stampTime || "".equals(stampTime)) {
				errorCode = StampHelperException.ERROR_STAMP_CLIENT_STAMPTIME; //印章信息不合法
				return StampHelperException.ERROR_STAMP_CLIENT_STAMPTIME;
			}
			Locale loc = new Locale("en","US");
			// This pattern with an en-US locale matches the text form produced by
			// java.util.Date.toString(). The control's time string therefore needs English day and
			// month names and a zone abbreviation.
			SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy",loc);
			Date stampDate;
			try {
				stampDate = df.parse(stampTime);
			}
			catch (ParseException e) {
				errorCode = StampHelperException.ERROR_STAMP_CLIENT_PARSERTIME;//盖章时间解析失败
				return StampHelperException.ERROR_STAMP_CLIENT_PARSERTIME;
			}
			Date nows = new Date();

			// Elapsed seconds since stamping, truncated by integer division. With compTime 300, a
			// stamp 200 seconds old gives 200 and passes, while one 301 seconds old fails. A stamp
			// time later than now gives a negative value and passes.
			long second = ( nows.getTime() - stampDate.getTime() ) / 1000;
			if ( compTime < second ) {
				errorCode = StampHelperException.ERROR_STAMP_CLIENT_COMPARETIME;//盖章时间校验不通过
				return StampHelperException.ERROR_STAMP_CLIENT_COMPARETIME;
			}
		}

		String serverUrl = configProperty.getServerUrl();
		String ip = serverUrl.split(":")[1].substring(2);
		String port = serverUrl.split(":")[2];
		// Dispatch IDs are looked up by name on every call, and ids[0] is the ID of the single
		// requested name.
		int[] ids = automation.getIDsOfNames(new String[]{"RHZK_verifyFormStamp"});
		int id = ids[0];

		// 准备调用参数
		Variant[] var = new Variant[6];
		// Both XML arguments are Base64 encoded by the control itself, which costs two extra
		// automation calls before the verification call.
		var[0] = new Variant(getBase64String(xmlData));
		var[1] = new Variant(getBase64String(xmlModel));
		var[2] = new Variant(sheet_id);
		var[3] = new Variant(place_id);
		var[4] = new Variant(ip);
		var[5] = new Variant(port);


		// 执行调用
		Variant result = automation.invoke(id, var);
		// The control returns its code as text, and a non-numeric result throws
		// NumberFormatException instead of returning. The parsed value replaces errorCode, so a 0
		// here clears any earlier failure.
		errorCode = Integer.parseInt( result.getString() );
		return errorCode;

	}

	/**
	电子签章验证,逐个验证列表中的签章信息。

	@param xmlData 被验证的电子签章XML数据
	@param ModelData 签章XML模版数据
	@param esealIdList 印章信息（格式：表格ID,印章位置ID[,印章ID]）
	@param compTime 盖章时间比较值（单位：秒，盖章时间戳与当前时间相差在compTime以内校验通过，0为不校验）

	@return 0：成功，非零为错误码
	 */
	public int verifyFormStamp(String xmlData,String ModelData,List esealIdList,long compTime)
	{
		int nret=0;
		// An empty data string, template or ID list fails with the data-null code before any
		// control call.
		if (null == xmlData || "".equals(xmlData)
				|| null == ModelData || "".equals(ModelData)
				|| null == esealIdList || 0 == esealIdList.size() ) {
			errorCode = StampHelperException.ERROR_STAMP_CLIENT_DATANULL;
			return StampHelperException.ERROR_STAMP_CLIENT_DATANULL;
		}
		int esealsize = esealIdList.size();
		if (null == esealIdList || 0 == esealsize ) {
			return nret;
		}

		String esealId = "";
		String placeId = "";
		String sheetId = "";
		// Entries are checked in list order, and the loop stops at the first nonzero result. The
		// returned code therefore belongs to the first failing seal, and later seals go unchecked.
		for(int i=0;i<esealsize;i++){
			esealId = (String)esealIdList.get(i);
			//解析印章表格ID
			try {
				// Each entry is comma separated. For sheet0,eseal0 the sheet ID is sheet0 and the
				// place ID is eseal0. For sheet0 alone, index 1 throws and the whole call fails
				// with the data-null code.
				sheetId = esealId.split(",")[0];
			}
			catch (RuntimeException e) {
				errorCode = StampHelperException.ERROR_STAMP_CLIENT_DATANULL;
				return StampHelperException.ERROR_STAMP_CLIENT_DATANULL;
			}
			//解析印章位置ID
			try {
				placeId = esealId.split(",")[1];
			}
			catch (RuntimeException e) {
				errorCode = StampHelperException.ERROR_STAMP_CLIENT_DATANULL;
				return StampHelperException.ERROR_STAMP_CLIENT_DATANULL;
			}
			//解析印章ID
			try {
				esealId = esealId.split(",")[2];
			}
			catch (RuntimeException e) {
				esealId = "";
			}

			// Each seal goes through the single-seal overload, including its time check and the
			// control's verification, and that overload sets errorCode.
			nret = verifyFormStamp(xmlData,ModelData,sheetId,placeId,compTime);
			if ( nret != 0 ){
				break;
			}
		}
		return nret;
	}

	/**
	获取印章标识，返回印章标识。

	@param xmlData 被验证的电子签章XML数据
	@param xmlModel 签章XML模版数据
	@param sheet_id 表格ID
	@param place_id 印章位置ID

	@return 返回印章标识
	 */
	public String getEsealID (String xmlData,String xmlModel,String sheet_id,String place_id)
	{
		// Both XML inputs are Base64 encoded by the control before the method is invoked with the
		// sheet and place IDs. The control's string is returned unchanged, and errorCode is not
		// updated.
		int[] ids = automation.getIDsOfNames(new String[]{"RHZK_getEsealID"});
		int id = ids[0];

		// 准备调用参数
		Variant[] var = new Variant[4];
		var[0] = new Variant(getBase64String(xmlData));
		var[1] = new Variant(getBase64String(xmlModel));
		var[2] = new Variant(sheet_id);
		var[3] = new Variant(place_id);

		// 执行调用
		Variant result = automation.invoke(id, var);
		return result.getString();
	}

	/**获取盖章时间

	@param xmlData 承载印章的数据XML
	@param xmlModel 印章数据模版
	@param sheet_id 表格ID
	@param place_id 印章位置ID

	@return  返回盖章时间
	 */
	public String getStampTime(String xmlData, String xmlModel, String sheet_id, String place_id)
	{
		// verifyFormStamp parses this result with the Date.toString() pattern. Here the control's
		// string is passed back as is, with no parsing or errorCode update.
		int[] ids = automation.getIDsOfNames(new String[]{"RHZK_getStampTime"});
		int id = ids[0];

		// 准备调用参数
		Variant[] var = new Variant[4];
		var[0] = new Variant(getBase64String(xmlData));
		var[1] = new Variant(getBase64String(xmlModel));
		var[2] = new Variant(sheet_id);
		var[3] = new Variant(place_id);

		// 执行调用
		Variant result = automation.invoke(id, var);
		return result.getString();
	}


	/**清除表单中指定位置的签章

	@param xmlFormData 承载印章的数据XML
	@param xmlModel 印章数据模版
	@param sheetid 表格ID
	@param placeid 印章位置ID

	@return 返回控件调用结果
	 */
	public String cleanFormStamp(String xmlFormData,String xmlModel,String sheetid,String placeid)
	{
		// Removal is done by the control's delete method. The result string is returned raw and is
		// not turned into an error code.
		int[] ids = automation.getIDsOfNames(new String[]{"RHZK_deleteStamp"});
		int id = ids[0];

		// 准备调用参数
		Variant[] var = new Variant[4];
		var[0] = new Variant(getBase64String(xmlFormData));
		var[1] = new Variant(getBase64String(xmlModel));
		var[2] = new Variant(sheetid);
		var[3] = new Variant(placeid);

		// 执行调用
		Variant result = automation.invoke(id, var);
		return result.getString();
	}

	/**获取错误码

	@return 返回错误码
	 */
	public int getErrorCode()
	{
		// Unlike the other wrappers, this asks the control for its last error, with no arguments.
		// The local errorCode is overwritten with the answer, so codes set by initConfig or the
		// Java-side checks are lost after this call.
		int[] ids = automation.getIDsOfNames(new String[]{"RHZK_getErrorCode"});
		int id = ids[0];

		// 准备调用参数
		Variant[] var = new Variant[0];
		// 执行调用
		Variant result = automation.invoke(id, var);
		errorCode = Integer.parseInt( result.getString() );
		return errorCode;
	}

	/**获取错误码描述信息

	@param code 错误码

	@return 返回错误码描述信息
	 */
	public String getErrorMsg(int code)
	{
		// Message text comes from the control's own table for the given code, not from Java.
		int[] ids = automation.getIDsOfNames(new String[]{"RHZK_getErrorMsg"});
		int id = ids[0];

		// 准备调用参数
		Variant[] var = new Variant[1];
		var[0] = new Variant(code);
		// 执行调用
		Variant result = automation.invoke(id, var);
		return result.getString();
	}

	/**生成基于64编码的字符串

	@param oridata 待编码的数据

	@return 返回编码后的数据
	 */
	public String getBase64String(String oridata)
	{
		// Encoding happens inside the control rather than in Java, and every wrapper that sends
		// XML routes its data through here.
		int[] ids = automation.getIDsOfNames(new String[]{"RHZK_base64Encode"});
		int id = ids[0];

		// 准备调用参数
		Variant[] var = new Variant[1];
		var[0] = new Variant(oridata);
		// 执行调用
		Variant result = automation.invoke(id, var);
		return result.getString();
	}


	/**
	 * Manual entry point. It reads a form file and a signature file from the data directory, loads
	 * data/config.xml and asks the control for a stamp time. The initConfig code and the stamp
	 * time are both discarded.
	 */
	static public void main(String[] args){
		try {
			FileInputStream fin = new FileInputStream("data/form_1104.kfm");
			int nlen = fin.available();

			byte[] form_data=new byte[nlen];
			fin.read(form_data);
			fin.close();

			fin = new FileInputStream("data/sign_1104.xml");
			nlen = fin.available();

			byte[] sign_data=new byte[nlen];
			fin.read(sign_data);
			fin.close();

			ActiveXHelper helper = new ActiveXHelper();
			helper.initConfig("data/config.xml");
			// The signature bytes are decoded as GB2312, while the form bytes use the platform
			// default charset. The signature goes in as xmlData and the form as the template.
			helper.getStampTime(new String(sign_data,"GB2312"), new String(form_data), "sheet0", "eseal0");
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
