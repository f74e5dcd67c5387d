/*
 * Stand-in for Google Analytics SDK v2's GAServiceManager: there is no hit queue to dispatch.
 */
package teltevik.com.google.analytics.tracking.android;

public class GAServiceManager {

	private static final GAServiceManager INSTANCE = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return INSTANCE;
	}

	public void setDispatchPeriod(int dispatchPeriodInSeconds) {
	}

	public void dispatch() {
	}
}
