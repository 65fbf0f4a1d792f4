package com.brirevia.opensdk.util;

/**
 * The base class both BrireviaSdk copies extend; they call nothing of it.
 */
public class RSAUtil {
}
