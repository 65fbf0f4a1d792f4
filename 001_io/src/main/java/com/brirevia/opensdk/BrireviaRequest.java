/*
 * Carries one REST request as a RequestHeader plus a caller-defined body of type T. The body is
 * marked jsonDirect, so fastjson writes it into the message as raw JSON. Header fields can also be
 * set by name through reflection.
 */
package com.brirevia.opensdk;

import com.alibaba.fastjson.annotation.JSONField;
import com.brirevia.opensdk.exception.BrireviaApiException;
import com.brirevia.opensdk.internal.RequestHeader;
import com.brirevia.opensdk.util.BrireviaUtil;

import java.lang.reflect.Method;

/**
 * rest请求的实体，body参数使用自定义的业务实体类，此类用于构造请求报文的头和体
 */
public class BrireviaRequest<T> {
    //报文头
    private RequestHeader header;
    //报文体
    @JSONField(jsonDirect = true)
    private T body;

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }


    public RequestHeader getHeader() {
        return header;
    }

    public void setHeader(RequestHeader header) {
        this.header = header;
    }

    public BrireviaRequest( T t, RequestHeader header) {
        this.header = header;
        this.body = t;
    }

    /**
     * Starts with an empty RequestHeader, so header fields can be filled in afterwards.
     */
    public BrireviaRequest( T t) {
        this.body = t;
        this.header = new RequestHeader();
    }

    /**
     * 封装header属性
     *
     * @param request
     * @param paramName
     * @param paramData
     * @throws BrireviaApiException
     */
    public void setRequestParam(BrireviaRequest request, String paramName, String paramData) throws BrireviaApiException {
        // Acts on the header of the request argument, not this object; it calls "set" plus
        // BrireviaUtil.toUpperCaseFirstOne(paramName) with one String, and a null header, unknown
        // name or failing setter all become OP00013002.
        Method setMethod = null;
        try {
            String realParamName = BrireviaUtil.toUpperCaseFirstOne(paramName);
            String realMethodName = new StringBuilder().append("set").append(realParamName).toString();
            setMethod = request.getHeader().getClass().getMethod(realMethodName, String.class);
            setMethod.invoke(request.getHeader(), paramData);

        } catch (Exception e) {
            throw new BrireviaApiException("OP00013002", "设置的request参数名，参数值不符合规范");
        }
    }


}
