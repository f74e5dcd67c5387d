/*
 * Stand-in for ISipService, the bound-service interface of the separate SIP calling app
 * (package com.droidmsgsip) whose API the app was built against. The app only keeps a reference.
 */
package com.talrivan.sip.api;

public interface ISipService {
}
