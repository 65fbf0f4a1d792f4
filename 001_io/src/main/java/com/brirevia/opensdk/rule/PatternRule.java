/*
 * String keys for four kinds of personal data: phone number, ID number, Chinese name and English
 * name.
 */
package com.brirevia.opensdk.rule;

public class PatternRule {
	public static final String PHONE = "phone";//手机号
	public static final String IDNUMBER = "idNumber";//身份证号
	public static final String CNNAME = "cnName";//中文名
	public static final String ENNAME = "enName";//英文名
}
