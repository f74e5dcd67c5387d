package com.talrivan;

import com.talrivan.service.IMService;

/**
 * The push socket's screen-off pause: SocketOperator sets IMService.paused and starts this on its
 * own thread. It waits IMService.ALARM_PERIOD milliseconds and then lifts the pause. An interrupt
 * (the screen came back on) ends the wait early and leaves the pause to SocketOperator.
 */
public class SleepInterrupt implements Runnable {
	private static final String TAG = "SleepInterrupt";

	public void run() {
		try {
			Thread.sleep(IMService.ALARM_PERIOD);
			Log.d(TAG, "[SleepInterrupt] pause over, receiving again");
			IMService.paused = false;
		} catch (InterruptedException e) {
			Log.d(TAG, "[SleepInterrupt] woken early");
		}
	}
}
