package com.teltevik.analytics.service;

import android.content.Intent;

import com.teltevik.Log;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.db.IPayloadDatabaseLayer;
import com.teltevik.analytics.db.PayloadDatabase;
import com.teltevik.analytics.db.PayloadDatabaseThread;
import com.teltevik.analytics.flush.FlushThread;
import com.teltevik.analytics.flush.FlushTimer;
import com.teltevik.analytics.info.InfoManager;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.models.Batch;
import com.teltevik.analytics.models.Context;
import com.teltevik.analytics.request.BasicRequester;
import com.teltevik.analytics.stats.AnalyticsStatistics;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Teltevik service which is responsible of collecting events in order to be able to send analytics back to the Teltevik backend.
 * Usage:
 * <ul>
 * <li>Events are sent to the service as intents with the {@link #ACTION_ENQUEUE} or {@link #ACTION_ENQUEUE_ERROR} actions.</li>
 * <li>Events are stored in local database on disk so while it is not flushed to Teltevik servers they do not get lost.<br>
 * Flush to Teltevik servers occurs either on every flush timer tick or when a certain amount of events is hit</li>
 * </ul>
 */
public class TeltevikAnalyticsService extends ContinuosIntentService {

    public static final String ACTION_ENQUEUE = "Enqueue";
    public static final String ACTION_FLUSH = "Flush";
    public static final String ACTION_ENQUEUE_ERROR = "Enqueue_Error";

    /**
     * Name of the key within the intent to get the serialized event
     */
    public static final String SERIALIZED_EVENT_KEY = "event";

    /**
     * Logger TAG
     */
    private static final String TAG = "TeltevikAnalyticsService";

    private NonThrowingRunnable mFlushClock;
    private FlushThread.BatchFactory mBatchFactory;
    private PayloadDatabase mDatabase;
    private PayloadDatabaseThread mDatabaseLayer;
    private FlushThread mFlushLayer;
    private FlushTimer mFlushTimer;
    private InfoManager mInfoManager;
    // The flushing flags are checked from several threads so they should be volatile.
    private volatile boolean mIsFlushingToTeltevikServer;
    private volatile boolean mIsFlushingErrorHandler;
    // Helper fields to make sure we weren't stuck for too long on the same flush operation.
    // Only relevant if the matching flushing flag is true.
    private volatile long mFlushingToTeltevikServerStartTime;
    private volatile long mFlushingToErrorHandlerStartTime;
    private AnalyticsStatistics mStatistics;
    private boolean mInitialized; //Used to make sure we don't initialize twice

    // //////////////////////
    // Service life-cycle //
    // //////////////////////

    public TeltevikAnalyticsService() {
        super(TeltevikAnalyticsService.class.getSimpleName());
    }

    public TeltevikAnalyticsService(final String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Turn off intent redelivery for this service through the base class.
        this.setIntentRedelivery(false);
        try {
        	TeltevikStatics.init(getApplicationContext(), this, true);
        	
            // Guard against a second onCreate on the same instance rebuilding the threads and
            // timer. The flag is cleared in onDestroy.
            if (!mInitialized) {
                // Runs on every flush timer tick. It flushes only on ticks that find stored rows,
                // and stops the service after a run of empty ticks.
                mFlushClock = new NonThrowingRunnable(TAG, "flush runnable", "", true) {

                    // Counts consecutive ticks that found both tables empty. Any tick with rows
                    // resets it to 0.
                    private int mNumberOfEmptyDbFlushes = 0;

                    @Override
                    public void innerRun() {

                        // check if there are local events to report
                        if (
                        		(mDatabase.getRowCount() == 0) &&
                                (mDatabase.getErrorsRowCount()	== 0)
                           ){
                            // increment and check if we have reached the required max number of flushes to kill the service
                            // we increment to make sure at least emptyAnalyticsFlushIntervalsBeforeKillingService consecutive no-events flushes
                            // will occur before the service is stopped
                            ++mNumberOfEmptyDbFlushes;
                        } else {
                            mNumberOfEmptyDbFlushes = 0;
                        }

                        // Strictly greater, so a configured value of 3 stops the service on the
                        // fourth consecutive empty tick. A value of 0 stops it on the first empty
                        // tick.
                        if (mNumberOfEmptyDbFlushes > TeltevikPrivateConfig
                                .getInstance().emptyAnalyticsFlushIntervalsBeforeKillingService) {
                            Log.v(TAG, "Stopping Analytics Service due to lack of activity");
                            stopSelf();
                        } else {
                            // A count of 0 here means this tick saw rows. Empty ticks below the
                            // limit do nothing.
                            if (mNumberOfEmptyDbFlushes == 0) {
                                Log.i(TAG, "Flushing in flush clock");
                                flush();
                            }
                        }
                    }
                };
                
                // The context is built when each batch is created, so it reflects device info at
                // flush time, not at enqueue time.
                mBatchFactory = new FlushThread.BatchFactory() {
                    @Override
                    public Batch create(final List<BasePayload> events) {
                        final Batch batch = new Batch(events);
                        batch.setContext(new Context(mInfoManager.build(TeltevikAnalyticsService.this)));
                        return batch;
                    }
                };

                // First initialize values in case onCreate will be called but not onDestroy
                mIsFlushingToTeltevikServer = false;
                mIsFlushingErrorHandler = false;
                
                // Set up infra
                mStatistics = new AnalyticsStatistics();
                mInfoManager = new InfoManager();
                // Order matters. The database thread wraps mDatabase, and the flush thread reads
                // from the database thread. The timer's runnable queries mDatabase directly, so
                // all of these must exist before the timer starts.
                mDatabase = PayloadDatabase.getInstance(this);
                final BasicRequester requester = new BasicRequester(this);
                mDatabaseLayer = new PayloadDatabaseThread(mDatabase);
                mDatabaseLayer.start();
                mFlushLayer = new FlushThread(requester, mBatchFactory, mDatabaseLayer);
                mFlushTimer = new FlushTimer(mFlushClock);

                // Start
                mInitialized = true;
                mFlushTimer.start();
                mFlushLayer.start();
            }
        } catch (final Throwable e) {
            // Failures are only logged. If setup threw part way, mInitialized may still be false
            // and some fields may be null, so later calls can throw.
            Log.eToGaOnly(true, TAG, "Caught Exception While creating Analytics service", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The timer is stopped first so no tick calls flush() while the threads below are
            // quitting. The database is closed only after both threads quit. If onCreate failed, a
            // null field throws here and is caught, and mInitialized is then not reset.
            mFlushTimer.quit();
            mFlushLayer.quit();
            mDatabaseLayer.quit();
            mDatabase.close();
            mInitialized = false;
        } catch (final Throwable ex) {
            Log.eToGaOnly(true, TAG, "Caught Exception while destroying the Analytics service", ex);
        }
    }

    // ///////////////////
    // Abstract methods //
    // ///////////////////

    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            final String action = intent.getAction();
            // Intents with no action are ignored without logging. Matching is case-insensitive.
            if (action != null) {
                if (action.equalsIgnoreCase(ACTION_ENQUEUE)) {
                    // A missing extra yields null, which is passed on unchanged.
                    final String jsonText = intent.getStringExtra(SERIALIZED_EVENT_KEY);
                    enqueue(jsonText);
                } else if (action.equalsIgnoreCase(ACTION_ENQUEUE_ERROR)){
                    final String payload = intent.getStringExtra(SERIALIZED_EVENT_KEY);
                    enqueueErrorPayload(payload);
                } else if (action.equalsIgnoreCase(ACTION_FLUSH)) {
                    Log.i(TAG, "Received request to flush, so flushing..");
                    flush();
                } else {
                    Log.e(true, TAG, "Unknown Action: " + intent.getAction());
                }
            }
        } catch (final Throwable ex) {
            Log.eToGaOnly(true, TAG, "Caught Exception in onHandleIntent", ex);
        }
    }

    // /////////////////////////
    // PRIVATE HELPER METHODS //
    // /////////////////////////

    /**
     * Enqueue a single event into local database.
     * Tries to flush after enqueuing in case enough payloads have been collected.
     * @param sPayload Serialized event ready to be sent to server
     */
    private void enqueue(final String sPayload) {
        mStatistics.updateInsertAttempts(1); // Start with attempts since if we crash it is appropriate the attempts will show but not the time
        final long start = System.currentTimeMillis();
        mDatabaseLayer.enqueue(sPayload, new IPayloadDatabaseLayer.EnqueueCallback() {
        	
            @Override
            public void onEnqueue(final boolean success, final long rowCount) {
                // Measured from the call to the callback, so the time waiting in the database
                // thread's queue is included.
                final long duration = System.currentTimeMillis() - start;
                mStatistics.updateInsertTime(duration);
                // Checked whatever success is. rowCount is the value reported by the database
                // layer.
                if (rowCount >= TeltevikPrivateConfig.getInstance().analyticsMaxEventsBeforeFlush) {
                    Log.i(
                    		TAG, 
                    		"Flushing because row count >= max defined. " +
                    		"Count: " + rowCount 					+ ". " +
                    		"Max defined: " + TeltevikPrivateConfig.getInstance().analyticsMaxEventsBeforeFlush
                    );
                    flush();
                }
            }

        });
    }
    
    
    /**
     * Same as enqueue, but writes to the error table. It uses the same threshold and the same
     * flush(), which sends both tables.
     */
    private void enqueueErrorPayload(String payload) {
        mStatistics.updateInsertAttempts(1); // Start with attempts since if we crash it is appropriate the attempts will show but not the time
        final long start = System.currentTimeMillis();
        mDatabaseLayer.enqueueErrorPayload(payload, new IPayloadDatabaseLayer.EnqueueCallback() {
        	
            @Override
            public void onEnqueue(final boolean success, final long rowCount) {
                final long duration = System.currentTimeMillis() - start;
                mStatistics.updateInsertTime(duration);
                if (rowCount >= TeltevikPrivateConfig.getInstance().analyticsMaxEventsBeforeFlush) {
                    Log.i(
                    		TAG, 
                    		"Flushing to error handler because row count >= max defined. " +
                    		"Count: " + rowCount 					+ ". " +
                    		"Max defined: " + TeltevikPrivateConfig.getInstance().analyticsMaxEventsBeforeFlush
                    );
                    flush();
                }
            }

        });	
    }
    
    
    /**
     * Flush existing data in local database to the Teltevik server and to the error handler.
     * Does not flush if we are already flushing, unless the previous flush timed out.
     */
    private synchronized void flush() {
        // Called from the timer, from onHandleIntent and from enqueue callbacks, so it is
        // synchronized. Each call tries both destinations independently.
        if (TeltevikServiceUtils.shouldPerformFlush(this)) {
            // Each destination has its own busy flag. A running flush blocks a new one only until
            // flushTimeout has passed since it started. For example, with a 60000 ms timeout, a
            // flush started 70000 ms ago is treated as stuck and a new one is started.
            if (mIsFlushingToTeltevikServer && System.currentTimeMillis() - mFlushingToTeltevikServerStartTime < TeltevikPrivateConfig.getInstance().flushTimeout) {
                // There is already a flush operation running, and it didn't run for too long yet.
                // Don't start a new one.
                Log.v(TAG, "Not flushing to Teltevik server since a previous flush is already running");
            } else {
                if (mIsFlushingToTeltevikServer) {
                    // The flush timeout passed with the flush operation running, so something was probably stuck with the flush and we are going to flush one more time.
                    Log.w(true, TAG, "Previous flush took too long, so starting a new one: " + (System.currentTimeMillis() - mFlushingToTeltevikServerStartTime));
                }
                
                mIsFlushingToTeltevikServer = true;
                mFlushingToTeltevikServerStartTime = System.currentTimeMillis();
                // Counted once per started flush, so one flush() call can add two attempts.
                mStatistics.updateFlushAttempts(1);
                final long start = System.currentTimeMillis();
                final CountDownLatch latch = new CountDownLatch(1);
                mFlushLayer.flushTeltevikEvents(new FlushThread.FlushCallback() {
                    @Override
                    public void onFlushCompleted(final boolean success) {
                        // The flag is cleared whatever success is, so a failed flush can be
                        // retried on the next call without waiting for the timeout.
                        mIsFlushingToTeltevikServer = false;
                        latch.countDown();
                        
                        if (success) {
                            final long currentTimeMillis = System.currentTimeMillis();
                            // The last success time is recorded only for the server flush, not for
                            // the error handler flush.
                            TeltevikServiceUtils.setLastSuccessAnalyticsFlush(TeltevikAnalyticsService.this, currentTimeMillis);
                            final long duration = currentTimeMillis - start;
                            mStatistics.updateFlushTime(duration);
                            // Stops right away only if both tables are empty, the other flush is
                            // idle, and the config allows no empty intervals. Otherwise the flush
                            // clock decides when to stop.
                            if (
                            		(mDatabase.getRowCount() 		== 0) 		&& 
                                    (mDatabase.getErrorsRowCount()	== 0) 		&& 
                                    (mIsFlushingErrorHandler == false) 			&&
                                    (TeltevikPrivateConfig.getInstance().emptyAnalyticsFlushIntervalsBeforeKillingService == 0)
                               ) {
                                Log.v(TAG, "Stopping Analytics Service after successful analytics flush");
                                TeltevikAnalyticsService.this.stopSelf();
                            }
                        }
                    }


                });
            }
            
            
            if (mIsFlushingErrorHandler && System.currentTimeMillis() - mFlushingToErrorHandlerStartTime < TeltevikPrivateConfig.getInstance().flushTimeout) {
                // There is already a flush operation running, and it didn't run for too long yet.
                // Don't start a new one.
                Log.v(TAG, "Not flushing to error handler since a previous flush is already running");
            } else {
                if (mIsFlushingErrorHandler) {
                    // The flush timeout passed with the flush operation running, so something was probably stuck with the flush and we are going to flush one more time.
                    Log.w(true, TAG, "Previous flush to error handler took too long, so starting a new one: " + (System.currentTimeMillis() - mFlushingToErrorHandlerStartTime));
                }
                
                mIsFlushingErrorHandler = true;
                mFlushingToErrorHandlerStartTime = System.currentTimeMillis();
                // Shares the same attempt and time counters as the server flush.
                mStatistics.updateFlushAttempts(1);
                final long start = System.currentTimeMillis();
                final CountDownLatch latch = new CountDownLatch(1);
                mFlushLayer.flushErrorEvents(new FlushThread.FlushCallback() {
                    @Override
                    public void onFlushCompleted(final boolean success) {
                        mIsFlushingErrorHandler = false;
                        latch.countDown();
                        
                        // On success only the flush time is recorded. The last success time is not
                        // updated here.
                        if (success) {
                            final long duration = System.currentTimeMillis() - start;
                            mStatistics.updateFlushTime(duration);
                            if (
                            		(mDatabase.getRowCount() 		== 0) 		&& 
                                    (mDatabase.getErrorsRowCount()	== 0) 		&& 
                                    (mIsFlushingToTeltevikServer == false)		&&
                                    (TeltevikPrivateConfig.getInstance().emptyAnalyticsFlushIntervalsBeforeKillingService == 0)
                               ) {
                                Log.v(TAG, "Stopping Analytics Service after successful error handler flush");
                                TeltevikAnalyticsService.this.stopSelf();
                            }
                        }
                    }


                });
            }

           
        }
    }

}
