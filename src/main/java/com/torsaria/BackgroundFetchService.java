package com.torsaria;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * Bound service that asks the native side to fetch in the background every few seconds, on its
 * own handler thread, until stopped.
 */
public class BackgroundFetchService extends Service {

    final String TAG = BackgroundFetchService.class.getSimpleName();

    public class LocalBinder extends Binder {
        BackgroundFetchService getService() {
            return BackgroundFetchService.this;
        }
    }

    private final IBinder mBinder = new BackgroundFetchService.LocalBinder();
    private Handler mServiceHandler = null;
    private int mInterval = 0;

    // Each run schedules the next one with the interval current at that time.
    private final Runnable mFetchTask = new Runnable() {
        @Override
        public void run() {
            performBackgroundFetch();
            // The next delay reads mInterval now, so setInterval only shortens or lengthens the
            // wait after the one already posted. The long multiply keeps large intervals from
            // overflowing int: 10 gives 10000 ms. An interval of 0 reposts at once after every
            // run.
            mServiceHandler.postDelayed(this, mInterval * 1000L);
        }
    };

    /**
     * Sets up the handler thread; only the first call does anything.
     */
    public void init() {
        if (mServiceHandler == null) {
            HandlerThread handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            mServiceHandler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * Fetches every interval seconds from now on; a running schedule is replaced.
     */
    public void startBackgroundFetch(int interval) {
        // init() must have run first; before it mServiceHandler is null.
        mInterval = interval;
        // Without this, a second start would run two chains side by side.
        mServiceHandler.removeCallbacks(mFetchTask);
        mServiceHandler.postDelayed(mFetchTask, interval * 1000L);
    }

    /**
     * The new interval takes effect from the next run on.
     */
    public void setInterval(int interval) {
        mInterval = interval;
    }

    public void stopBackgroundFetch() {
        // Does nothing before init().
        if (mServiceHandler != null) {
            mServiceHandler.removeCallbacks(mFetchTask);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        if (mServiceHandler != null) {
            // A null token removes every callback and message of this handler, not only the fetch
            // task.
            mServiceHandler.removeCallbacksAndMessages(null);
        }
    }

    native public static void performBackgroundFetch();
}
