/*
 * A singleton offering a background thread pool and an executor that runs work on the main thread.
 * The pool is created on the first execute, with one thread per available processor. shutdown
 * stops the pool and discards it, so the next execute builds a new one. Both methods synchronize
 * on the instance, so creation and shutdown cannot interleave. mainThread posts runnables to a
 * Handler on the main looper.
 */
package com.galvano.platform.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JoypleThreadManager {

    private final Executor _mainThread;

    private ExecutorService _executorService;

    public static JoypleThreadManager getInstance() {
        return JoypleThreadManagerHolder.instance;
    }

    private static final class JoypleThreadManagerHolder {
        public static final JoypleThreadManager instance = new JoypleThreadManager(new MainThreadExecutor());
    }


    private JoypleThreadManager(Executor mainThread) {
        this._mainThread = mainThread;
    }

    public synchronized void execute(Runnable runnable) {

        if (_executorService == null) {
            _executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
        _executorService.execute(runnable);
    }

    public synchronized void shutdown() {

        if (_executorService != null) {
            Log.d("Test","JoypleThreadManager : shutdown");
            // shutdownNow interrupts running tasks and discards those still queued.
            _executorService.shutdownNow();
            _executorService = null;
        }
    }


    public Executor mainThread() {
        return _mainThread;
    }

    private static class MainThreadExecutor implements Executor {

        /**
         * Bound to the main looper whichever thread first creates the singleton.
         */
        private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mainThreadHandler.post(command);
        }

    }


}
