/*
 * Holder for the values returned in a response header, including the echoed request number and
 * reserve field, an error code and message, and signature data. As in the request header, every
 * field starts as an empty string except charset, which is "UTF-8", so a response with no error
 * reports "" for both error fields. Accessors simply read and write single fields; toString
 * renders all twelve fields as quoted name and value text under a header key.
 */
package com.brirevia.opensdk.internal;

public class ResponseHeader {
	private String responseTime = "";//响应时间
	private String responseId = "";//响应号
	private String signData = "";//签名数据
	private String charset = "UTF-8";//签名字符集 默认UTF-8
	private String requestId = "";//请求号
	private String appId = "";//应用ID
	
	/**
	 * Both error fields stay "" unless set, so callers test for emptiness rather than null when no
	 * error was filled in.
	 */
	private String errorCode = "";//错误码
	private String errorMsg = "";//错误信息
	
	private String accessToken = "";//令牌
	private String callbackUrl = "";//callbackUrl
	/**
	 * Meant to carry the request's reserve value back; the class itself does not copy it from any
	 * request.
	 */
	private String reserve = "";//原样返回
	private String fmKey = "";//参数指纹密钥
	
	
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getCallbackUrl() {
		return callbackUrl;
	}
	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}
	public String getReserve() {
		return reserve;
	}
	public void setReserve(String reserve) {
		this.reserve = reserve;
	}
	public String getFmKey() {
		return fmKey;
	}
	public void setFmKey(String fmKey) {
		this.fmKey = fmKey;
	}
	public String getResponseTime() {
		return responseTime;
	}
	public void setResponseTime(String responseTime) {
		this.responseTime = responseTime;
	}
	public String getResponseId() {
		return responseId;
	}
	public void setResponseId(String responseId) {
		this.responseId = responseId;
	}
	public String getSignData() {
		return signData;
	}
	public void setSignData(String signData) {
		this.signData = signData;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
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
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * Appends each field in declaration order as a quoted string, with no escaping of the values;
	 * a field set to null appears as the text null inside quotes, and fmKey and accessToken are
	 * included in the output.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder("{\"header\":{");
		sb.append("\"responseTime\":\"").append(responseTime).append("\"")
		  .append(", \"responseId\":")
		  .append("\"").append(responseId).append("\"")
		  .append(", \"signData\":")
		  .append("\"").append(signData).append("\"")
		  .append(", \"charset\":")
		  .append("\"").append(charset).append("\"")
		  .append(", \"requestId\":")
		  .append("\"").append(requestId).append("\"")
          .append(", \"appId\":")
          .append("\"").append(appId).append("\"")
          .append(", \"errorCode\":")
          .append("\"").append(errorCode).append("\"")
          .append(", \"errorMsg\":")
          .append("\"").append(errorMsg).append("\"")
          .append(", \"accessToken\":")
          .append("\"").append(accessToken).append("\"")
          .append(", \"callbackUrl\":")
          .append("\"").append(callbackUrl).append("\"")
          .append(", \"reserve\":")
          .append("\"").append(reserve).append("\"")
          .append(", \"fmKey\":")
          .append("\"").append(fmKey).append("\"")
          .append("}");
		return sb.toString();
		
	}
}
