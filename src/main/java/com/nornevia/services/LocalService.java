package com.nornevia.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import com.android.browser.Browser;

import com.valtevel.R;
import com.nornevia.utils.BrodcastUtils;

import java.util.LinkedList;

/**
 * Bound to give the activity direct calls, and started so it outlives unbinding. It stops itself
 * once the last worker thread finishes.
 */
public class LocalService extends Service {

	public static final String BROADCAST_FINISHED_CLEAR_HISTORY = "com.nornevia.clearhistoryfinished.BROADCAST";

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Class used for the client Binder. Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {

        public LocalService getService() {
            return LocalService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Threads created for tasks that have not finished yet. Access is synchronized on the list
     * itself.
     */
    private LinkedList<Thread> list_threads = new LinkedList<Thread>();

    /**
     * Will clear the browser history within a time period.
     * Execute the task in a new thread.
     * @param begin the begin of time frame.
     * @param end the end of the time frame.
     */
    public void clearHistoryWithinTimeFrame(final long begin, final long end) {

        Runnable runFunction = new Runnable() {

            @Override
            public void run() {

                try {

                    Browser.deleteHistoryTimeFrame(getContentResolver(), begin, end);
                    // The finish broadcast is sent only after the deletion returns. Any exception
                    // sends the error broadcast instead.
                    BrodcastUtils.getInstance().brodcast(LocalService.this, BROADCAST_FINISHED_CLEAR_HISTORY);

                } catch (Exception e) {

                    BrodcastUtils.getInstance().brodcastError(LocalService.this, R.string.error_finished_clear_history);

                } finally {

                    // stop the service
                    threadFinish();

                }
            }
        };

        Thread thread = createNewThread(runFunction);
        thread.start();
    }

    /**
     *
     * @param runFunction the Runnable that will be called in the new thread.
     * @return the new, not yet started thread.
     */
    private Thread createNewThread(Runnable runFunction) {

        // The thread is registered before it starts, so a task finishing at the same moment cannot
        // see an empty list and stop the service early.
        synchronized (list_threads) {

            Thread thread = new Thread(runFunction);
            list_threads.add(thread);

            return thread;
        }
    }

    /**
     * basic method that the threads can call when they are finished.
     * will stop itself if there are no more threads (aka; all the task are finished).
     */
    private void threadFinish() {

        synchronized (list_threads) {

            list_threads.remove(Thread.currentThread());

        }

        // The service stops itself once no worker threads are left.
        if (list_threads.size() == 0) {
            stopSelf();
        }
    }

    /**
     * Clear the browsing history.
     * Execute the task in a new thread.
     */
    public void clearBrowsingHistory () {

        Runnable runFunction = new Runnable() {

            @Override
            public void run() {

                try {

                    Browser.clearHistory(getContentResolver());
                    // The delete-all path clears searches as well as history.
                    Browser.clearSearches(getContentResolver());
                    BrodcastUtils.getInstance().brodcast(LocalService.this, BROADCAST_FINISHED_CLEAR_HISTORY);

                } catch (Exception e) {

                    BrodcastUtils.getInstance().brodcastError(LocalService.this, R.string.error_finished_clear_history);

                } finally {

                    threadFinish();

                }
            }
        };

        Thread thread = createNewThread(runFunction);
        thread.start();
    }

}
