/*
 * A checked exception that carries an optional error code and error message besides the usual
 * message and cause.
 */
package com.brirevia.opensdk.exception;

public class BrireviaApiException extends Exception{
 private static final long serialVersionUID = -238091758285157331L;
 private String errorCode;
 private String errorMsg;
 public BrireviaApiException(){}
 public BrireviaApiException(String message,Throwable cause){super(message, cause);}
 public BrireviaApiException(String message) {super(message);}
 public BrireviaApiException(Throwable cause) {super(cause);}
 /**
  * The message is built as code, colon, message, so "E01" and "timeout" give "E01:timeout"; the
  * other constructors leave both fields null.
  */
 public BrireviaApiException(String errorCode, String errorMsg){
  super(errorCode + ":" + errorMsg);
  this.errorCode = errorCode;
  this.errorMsg = errorMsg;
 }
 public String geterrorCode() {
  return errorCode;
 }

 public String geterrorMsg() {
  return errorMsg;
 }
}
