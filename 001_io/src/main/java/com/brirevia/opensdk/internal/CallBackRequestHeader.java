/*
 * Carries the header of a callback message as five mutable string fields, each starting as the
 * empty string so a header that was never filled in returns "" from every getter rather than null;
 * the setters store whatever value they are given, null included, without checking.
 */
package com.brirevia.opensdk.internal;

/**
 * 开放平台回调报文的报文头
 */
public class CallBackRequestHeader {
	private String appId = "";//应用ID
	private String requestId = "";//请求号
	private String requestTime = "";//请求时间
	private String signData = "";//签名数据
	private String fmPwdKey = "";//报文体SM4密钥(SM2加密)
	
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getRequestId() {
		return requestId;
	}
	public void setRequestId(String requestId) {
		this.requestId = requestId;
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
	public String getFmPwdKey() {
		return fmPwdKey;
	}
	public void setFmPwdKey(String fmPwdKey) {
		this.fmPwdKey = fmPwdKey;
	}
	
}
