package com.meltevo.eseal.helper;

/**
 * 系统配置属性
 */
public class ConfigProperty{
	/** CA根证书路径 */
	private String CAPath;
	/** 签名证书路径 */
	private String pfxFilePath;
	/** 签名证书密码 */
	private String pfxFilePass;
	/** 和印章绑定的远端加密证书路径 */
	private String remoteEncrptCert;
	/** 服务器连接URL */
	private String serverUrl;
	/** 发送者标识 */
	private String sender;
	/** 接收者标识 */
	private String receiver;
	
	public ConfigProperty(){
		this.init();
	}
	
	/**
	* 初始化
	*/
	public void init(){
		// Every field starts null, and the setters store values as given with no checks.
		// initConfig in both helpers fills the paths, password and URL but never sender or
		// receiver.
		CAPath=null;
		pfxFilePath=null;
		pfxFilePass=null;
		remoteEncrptCert=null;
		serverUrl=null;
		sender=null;
		receiver=null;
	}
	
	/**
	* 获取发送者标识
	*@return sender
	*/
	public String getSender(){
		return this.sender;
	}
	
	/**
	* 设置发送者标识
	*@param sender 发送者标识
	*/
	public void setSender(String sender){
		this.sender=sender;
	}
	
	/**
	* 获取接收者标识
	*@return receiver
	*/
	public String getReceiver(){
		return this.receiver;
	}
	
	/**
	* 设置接收者标识
	*@param receiver String
	*/
	public void setReceiver(String receiver){
		this.receiver=receiver;
	}
	
	/** 获取CA根证书路径
	* @return CA根证书路径
	*/
	public String getCAPath()
	{
		return CAPath;
	}
	
	/**
	* 设置CA证书路径
	*@param path CA证书路径
	*/
	public void setCAPath(String path){
		CAPath=path;
	}

	/**
	* 获得签名证书路径
	*@return pfxFilePath 签名证书路径
	*/
	public String getPfxFilePath() {
		return pfxFilePath;
	}

	/**
	 * 设置签名证书路径
	 * @param pfxFilePath
	 */
	public void setPfxFilePath(String pfxFilePath) {
		this.pfxFilePath = pfxFilePath;
	}

	/**
	* 获得签名证书密码
	*@return String 签名证书密码
	*/
	public String getPfxFilePass() {
		return pfxFilePass;
	}

	/**
	 * 设置签名证书密码
	 * @param pfxFilePass
	 */
	public void setPfxFilePass(String pfxFilePass) {
		this.pfxFilePass = pfxFilePass;
	}

	/**
	 * 返回远端加密证书路径
	 * @return 远端加密证书路径
	 */
	public String getRemoteEncrptCert() {
		return remoteEncrptCert;
	}

	/**
	 * 设置远端加密对象证书路径
	 * @param remoteEncrptCert 加密对象证书路径
	 */
	public void setRemoteEncrptCert(String remoteEncrptCert) {
		this.remoteEncrptCert = remoteEncrptCert;
	}
	
	/**
	* 返回服务连接URL地址
	*@return 连接地址
	*/
	public String getServerUrl(){
		return serverUrl;
	}
	
	/**
	* 设置服务连接地址
	*@param serverUrl 连接地址
	*/
	public void setServerUrl(String serverUrl){
		this.serverUrl=serverUrl;
	}
}
