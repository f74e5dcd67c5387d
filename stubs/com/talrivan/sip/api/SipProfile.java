/*
 * Stand-in for SipProfile of the separate SIP calling app's API: the SIP account a call is made
 * with. Only that app builds one; without it there is none.
 */
package com.talrivan.sip.api;

public class SipProfile {
}
