/*
 * Holds one REST response as a ResponseHeader and an untyped body. The body's text form is parsed
 * by fastjson into a Map or a caller's class, and each parse failure becomes a
 * BrireviaApiException with its own code. The String views serialize to JSON and undo Java
 * escapes, and toString joins them.
 */
package com.brirevia.opensdk;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.brirevia.opensdk.exception.BrireviaApiException;
import com.brirevia.opensdk.internal.ResponseHeader;

import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

/**
 * 返回的实体，用于封装返回的头和体
 */

public class BrireviaResponse {
    //报文头
    private ResponseHeader header;
    //报文体
    @JSONField(jsonDirect = true)
    private Object body;

    public Map<String, Object> getBody() throws BrireviaApiException {
        try {
            // Parses the text form of the body as a JSON object; any failure is reported as
            // OP00017001.
            return JSONObject.parseObject(String.valueOf(this.body),Map.class);
        }catch (Exception e){
            throw new BrireviaApiException("OP00017001","返回数据格式错误！");
        }

    }

    public void setBody(Object body) {
        this.body = body;
    }


    public <T> T getBody(Class<T> classz) throws BrireviaApiException {
        try {
            // Calls toString on the body directly, so a null body raises NullPointerException,
            // caught and reported as OP00010087 with the target class.
            return JSONObject.parseObject(body.toString(), classz);
        }catch (Exception e){
            throw new BrireviaApiException("OP00010087","转换出错，请检查该类:"+classz);
        }
    }


    public String getBodyString(){
        // A String body serializes to a quoted, escaped JSON string; unescapeJava restores
        // characters such as quotes and newlines.
        String bodyJson =StringEscapeUtils.unescapeJava(JSONObject.toJSONString(this.body, SerializerFeature.WriteNonStringKeyAsString));
        return bodyJson;
    }
    public String getHeaderString(){
        // WriteMapNullValue keeps null header fields in the output.
        String headerJson =StringEscapeUtils.unescapeJava(JSONObject.toJSONString(this.header, SerializerFeature.WriteMapNullValue));
        return headerJson;
    }
    public void setHeader(ResponseHeader header) {
        this.header = header;
    }

    public ResponseHeader getHeader() {
        return header;
    }

    @Override
    public String toString(){
        String bodyJson =getBodyString();
        // a string body is written without its quotes; any other body (null, a number, an object) as it is
        String substring = this.body instanceof String ? bodyJson.substring(1, bodyJson.lastIndexOf("\"")) : bodyJson;
       // A null header throws NullPointerException here.
       return this.header.toString()+", \"body\":"+substring+"}";
    }

    /**
     * Each of these getters reads from the header, so it throws NullPointerException when no
     * header was set.
     */
    public String getErrorMsg(){
        return this.getHeader().getErrorMsg();
    }
    public String getErrorCode(){
        return this.getHeader().getErrorCode();
    }

    public String getAccessToken() {
        return this.getHeader().getAccessToken();
    }



    public String getAppId() {
        return this.getHeader().getAppId();
    }

    public String getCallbackUrl() {
        return this.getHeader().getCallbackUrl();
    }


    public String getCharset() {
        return this.getHeader().getCharset();
    }



    public String getRequestId() {
        return this.getHeader().getRequestId();
    }


    public String getResponseId() {
        return this.getHeader().getResponseId();
    }

    public String getResponseTime() {
        return this.getHeader().getResponseTime();
    }


}
