package com.talrivan.activity;

import com.talrivan.service.UIHelper;
import com.talrivan.util.DeviceUtil;
import com.talrivan.util.Logout;

/**
 * Last step of shutdown. It logs out, stops the app, and then always calls killApp, even if the
 * earlier steps throw.
 */
class MemberListExitAppRunnable implements Runnable {
	final MemberListFinishBroadcastRunnable finishRunnable; 

	MemberListExitAppRunnable(MemberListFinishBroadcastRunnable finishRunnable) {
		this.finishRunnable = finishRunnable;
	}

	@Override
	public void run() {
		try {
			Logout.exit();
			DeviceUtil.stopApp();
		} catch (Exception e) {
			// do nothing, suppressed
		} finally {
			// Always kill the app at the end
			try {
				UIHelper.killApp(false);
			} catch (Exception e1) {
				// do nothing, suppressed
			}
		}
	} 
}
