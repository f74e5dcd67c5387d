package com.talrivan.util;

public class XMLString {
	
	/**
	 * Rewrites escaped entities to %#NN; codes, and decode maps those codes to literal characters.
	 * For example, "&lt;" becomes "%#60;", which decodes to "<".
	 */
	public static String encode(String token) {
	    return token.replaceAll("&apos;","%#39;").replaceAll("&quot;","%#34;")
	               .replaceAll("&gt;","%#62;").replaceAll("&lt;","%#60;").replaceAll("&amp;","%#38;");
	}  
  
	public static String decode(String token) {
	    return token.replaceAll("%#39;","'").replaceAll("%#34;","\"").replaceAll("%#62;",">")
	                .replaceAll("%#60;","<").replaceAll("%#38;","&");
	}

}
