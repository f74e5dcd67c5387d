/*
 * Turns an ad error code from 0 to 3 into a short readable reason.
 */
package com.talrivan.util;

public class AdmobUtil {

    public static String getErrorReason(int errorCode) {
        // Stays empty for any other code, such as 4 or -1, so callers get "" and never null.
        String errorReason = "";
        switch(errorCode) {
            case 0:
                errorReason = "Internal error";
                break;
            case 1:
                errorReason = "Invalid request";
                break;
            case 2:
                errorReason = "Network Error";
                break;
            case 3:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }
}
