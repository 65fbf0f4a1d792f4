/*
 * Mutable holder for the values sent in a request header: timing and request number, signature
 * data and charset, application identity and keys, user and session details, and a block of device
 * data. Every field starts as an empty string except charset ("UTF-8") and version ("1.0.0"), so
 * an unset value reads back as "" rather than null. Each getter and setter reads or writes exactly
 * one field of the instance, with no validation, conversion or shared state, so callers can fill
 * the header in any order.
 */
package com.brirevia.opensdk.internal;

public class RequestHeader {
	private String requestTime = "";//请求时间
	private String signData = "";//签名数据
	/**
	 * Defaults to "UTF-8", so a header that never sets a charset still names one.
	 */
	private String charset = "UTF-8";//签名字符集
	private String requestId = "";//请求号
	private String appId = "";//应用ID
	/**
	 * Defaults to "1.0.0" unless a caller overrides it.
	 */
	private String version = "1.0.0";//接口版本
	
	private String fmKey = "";//参数指纹密钥
	
	/**
	 * Held as a plain field with a public getter like the others, so any code holding the header
	 * can read it.
	 */
	private String appSecret = "";//AppSecret
	
	private String accessToken = "";//访问凭证
	private String userId = "";//用户id
	private String userDevIp = "";//用户ip地址
	private String srcSysIp = "";//源系统ip
	private String devFpId = "";//设备指纹id
	private String reserve = "";//请求方保留字段
	private String reqChanType = "";//请求渠道类型
	private String reqChan = "";//请求渠道
	
	//设备数据信息
	private String srcSysId = "";//源系统ID
	private String srcSysDevId = "";//源系统设备ID
	private String devDataId = "";//设备标志
	private String devDataAppVersion = "";//APP版本号
	private String devDataDevType = "";//设备类型
	private String devDataOsVersion = "";//操作系统版本
	private String devDataIsCrack = "";//是否破解
	/**
	 * Longitude and latitude are kept as text and never parsed, so any format the caller supplies
	 * passes through unchanged.
	 */
	private String devDataPosX = "";//地理位置经度
	private String devDataPosY = "";//地理位置纬度
	private String devDataPhoneNo = "";//手机号码
	/**
	 * Yes/no flags such as this one and devDataIsCrack are strings, not booleans; the class
	 * imposes no allowed values.
	 */
	private String devDataIsWifi = "";//是否联网
	private String devDataBrand = "";//设备品牌
	private String devDataClientInfo = "";//客户端Info
	
	/**
	 * Every setter stores its argument as given, including null, which replaces the empty-string
	 * default; nothing is trimmed or checked.
	 */
	public String getReqChanType() {
		return reqChanType;
	}
	public void setReqChanType(String reqChanType) {
		this.reqChanType = reqChanType;
	}
	public String getReqChan() {
		return reqChan;
	}
	public void setReqChan(String reqChan) {
		this.reqChan = reqChan;
	}
	public String getSrcSysId() {
		return srcSysId;
	}
	public void setSrcSysId(String srcSysId) {
		this.srcSysId = srcSysId;
	}
	public String getSrcSysDevId() {
		return srcSysDevId;
	}
	public void setSrcSysDevId(String srcSysDevId) {
		this.srcSysDevId = srcSysDevId;
	}
	public String getDevDataId() {
		return devDataId;
	}
	public void setDevDataId(String devDataId) {
		this.devDataId = devDataId;
	}
	public String getDevDataAppVersion() {
		return devDataAppVersion;
	}
	public void setDevDataAppVersion(String devDataAppVersion) {
		this.devDataAppVersion = devDataAppVersion;
	}
	public String getDevDataDevType() {
		return devDataDevType;
	}
	public void setDevDataDevType(String devDataDevType) {
		this.devDataDevType = devDataDevType;
	}
	public String getDevDataOsVersion() {
		return devDataOsVersion;
	}
	public void setDevDataOsVersion(String devDataOsVersion) {
		this.devDataOsVersion = devDataOsVersion;
	}
	public String getDevDataIsCrack() {
		return devDataIsCrack;
	}
	public void setDevDataIsCrack(String devDataIsCrack) {
		this.devDataIsCrack = devDataIsCrack;
	}
	public String getDevDataPosX() {
		return devDataPosX;
	}
	public void setDevDataPosX(String devDataPosX) {
		this.devDataPosX = devDataPosX;
	}
	public String getDevDataPosY() {
		return devDataPosY;
	}
	public void setDevDataPosY(String devDataPosY) {
		this.devDataPosY = devDataPosY;
	}
	public String getDevDataPhoneNo() {
		return devDataPhoneNo;
	}
	public void setDevDataPhoneNo(String devDataPhoneNo) {
		this.devDataPhoneNo = devDataPhoneNo;
	}
	public String getDevDataIsWifi() {
		return devDataIsWifi;
	}
	public void setDevDataIsWifi(String devDataIsWifi) {
		this.devDataIsWifi = devDataIsWifi;
	}
	public String getDevDataBrand() {
		return devDataBrand;
	}
	public void setDevDataBrand(String devDataBrand) {
		this.devDataBrand = devDataBrand;
	}
	public String getDevDataClientInfo() {
		return devDataClientInfo;
	}
	public void setDevDataClientInfo(String devDataClientInfo) {
		this.devDataClientInfo = devDataClientInfo;
	}
	public String getFmKey() {
		return fmKey;
	}
	public void setFmKey(String fmKey) {
		this.fmKey = fmKey;
	}
	public String getAppSecret() {
		return appSecret;
	}
	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserDevIp() {
		return userDevIp;
	}
	public void setUserDevIp(String userDevIp) {
		this.userDevIp = userDevIp;
	}
	public String getSrcSysIp() {
		return srcSysIp;
	}
	public void setSrcSysIp(String srcSysIp) {
		this.srcSysIp = srcSysIp;
	}
	public String getDevFpId() {
		return devFpId;
	}
	public void setDevFpId(String devFpId) {
		this.devFpId = devFpId;
	}
	public String getReserve() {
		return reserve;
	}
	public void setReserve(String reserve) {
		this.reserve = reserve;
	}
	public String getRequestTime() {
		return requestTime;
	}
	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}
	public String getSignData() {
		return signData;
	}
	public void setSignData(String signData) {
		this.signData = signData;
	}
	public String getRequestId() {
		return requestId;
	}
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	/**
	 * Sets only the five user and session fields; every other field keeps its initializer default,
	 * for example version stays "1.0.0".
	 */
	public RequestHeader(String accessToken, String userId, String userDevIp,
			String srcSysIp, String devFpId) {
		// Field initializers run after this call and before the assignments below, so the five
		// arguments overwrite their defaults and null arguments are stored as null.
		super();
		this.accessToken = accessToken;
		this.userId = userId;
		this.userDevIp = userDevIp;
		this.srcSysIp = srcSysIp;
		this.devFpId = devFpId;
	}
	/**
	 * Leaves every field at its default: empty strings, "UTF-8" charset and version "1.0.0".
	 */
	public RequestHeader(){
		super();
	}
	
	
}
