/*
 * Answers network-availability queries on one background looper thread, batching callbacks so that
 * a burst of queries costs a single check. forceInit creates the shared instance and starts its
 * thread, interrupting any earlier one; checkInternet requires that call first. Each checkInternet
 * call queues its callback and posts the instance to the thread's handler, and each run drains the
 * queue after one network query.
 */
package com.teltevik.data;

import android.content.Context;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.utils.LooperThreadWithHandler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TeltevikNetworkStateChecker extends NonThrowingRunnable {

    private static final String THREAD_NAME = TeltevikNetworkStateChecker.class.getSimpleName();
    private static final String TAG = TeltevikNetworkStateChecker.class.getSimpleName(); 
    private Context mContext;
    private LooperThreadWithHandler mThread;
    private static TeltevikNetworkStateChecker sInstance;

    public interface TeltevikNetworkSateCheckCallback {
        public void run(boolean isNetworkAccessible);
    }

    public TeltevikNetworkStateChecker(Context context) {
        super(THREAD_NAME, "run", "");
        mContext = context;
    }

    /**
     * Calling it twice only logs an error and then proceeds. The new thread starts before the old
     * one is interrupted, and sInstance is swapped last.
     */
    public static void forceInit(Context applicationContext) {
        if (sInstance != null) {
            Log.e(true, TAG, "Calling init of " + THREAD_NAME + " more than once");
        }

        TeltevikNetworkStateChecker instance;
        instance = new TeltevikNetworkStateChecker(applicationContext);
        LooperThreadWithHandler thread = new LooperThreadWithHandler(THREAD_NAME);
        instance.setThread(thread);

        if (sInstance != null) {
            Log.i(THREAD_NAME, "There is already a " + THREAD_NAME + " thread running, so interrupting it");
            Thread oldThread = sInstance.getThread();
            oldThread.interrupt();
        }
        Log.i(THREAD_NAME, "Starting the " + THREAD_NAME + "..");
        instance.getThread().start();

        sInstance = instance;
    }

    private LooperThreadWithHandler getThread() {
        return mThread;
    }

    private void setThread(LooperThreadWithHandler thread) {
        this.mThread = thread;
    }

    /**
     * Callbacks are offered from any caller thread and polled on the checker thread, hence the
     * concurrent queue.
     */
    Queue<TeltevikNetworkSateCheckCallback> mCallbacks = new ConcurrentLinkedQueue<TeltevikNetworkSateCheckCallback>();

    @Override
    public void innerRun() {
        // Example: three callbacks queued before the thread runs post the instance three times.
        // The first run queries once and serves all three; the other two runs find the queue empty
        // and skip the query.
        if (mCallbacks.size() >= 1) {
            // polling for the next callback, so that we query the network state as few times as possible.
            boolean isInternetAvailable = Utils.isInternetAvailable(mContext) != null;
            for (TeltevikNetworkSateCheckCallback onNetworkStateCheckCallback = mCallbacks.poll(); onNetworkStateCheckCallback != null; onNetworkStateCheckCallback = mCallbacks
                    .poll()) {
                try {
                    // A throwing callback is only logged, so the remaining callbacks still run.
                    onNetworkStateCheckCallback.run(isInternetAvailable);
                } catch (Throwable tr) {
                    Log.e(true, TAG, "Caught Exception in callback", tr);
                }
            }
        }
    }

    /**
     * Asynchronously allows to find out whether the network is accessible or not.
     * 
     * @param callback
     *            The callback that will be called with the state of the network. It will be called from a background thread.
     */
    public static void checkInternet(TeltevikNetworkSateCheckCallback callback) {
        // Throws NullPointerException if forceInit has not run yet.
        sInstance.mCallbacks.offer(callback);
        sInstance.getThread().handler().post(sInstance);
    }
}
