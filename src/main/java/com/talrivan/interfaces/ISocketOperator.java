/*
 * Declares one int-returning method that takes the IMService, a Context and a path string.
 */
package com.talrivan.interfaces;

import android.content.Context;

import com.talrivan.service.IMService;

public interface ISocketOperator {

	int startListening(IMService service, Context context,
                       String tempFilePath);

}
