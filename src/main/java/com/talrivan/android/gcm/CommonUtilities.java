package com.talrivan.android.gcm;

/**
 * Helper class used to store global constants.
 * 
 */
public final class CommonUtilities 
{
	/**
     * Google API project id registered to use GCM.
     */

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */

    static final String TAG = "GCM";

    /**
     * Intent extra key for messages.
     */
    public static final String EXTRA_MESSAGE = "talrivan";

    /**
	 * Base URL of the server
     */
    static final String SERVER_URL = "http://www.msgserver.example/PhpMQTTClient/gcm.php?shareRegId=1";

}
