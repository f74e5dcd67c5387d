/*
 * Declares an empty class marked deprecated, with no fields or methods.
 */
package com.talrivan.socket;

@Deprecated
public class EasySSLSocketFactory {
}
