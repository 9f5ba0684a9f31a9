/*
 * Keeps named HandlerThreads and their Handlers in two maps, kept in step under the instance lock.
 * runOnWorkThread creates or reuses the thread named ICWorkThread, so every task posted through it
 * runs one at a time in posting order. The main-thread path makes a fresh Handler on the main
 * Looper for each call.
 */
package cn.galvilio.icdevicemanager.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's threads: one shared work thread that runs the BLE handler, the workers and the
 * timers' callbacks in turn, named extra work threads for tasks that block, and the app's main
 * thread.
 */
public class ICThreadManager {

    public interface ICThreadTask {
        void onRun();
    }

    private static final ICThreadManager ___gThreadManager = new ICThreadManager();
    private static final String WORK_THREAD_NAME = "ICWorkThread";

    private final Map<String, HandlerThread> _threads = new HashMap<>();
    private final Map<String, Handler> _handlers = new HashMap<>();

    public static ICThreadManager shared() {
        return ___gThreadManager;
    }

    /**
     * Creates the named thread on first use, or again after it has ended, and returns its
     * handler.
     */
    public synchronized Handler addWorkThread(String name) {
        HandlerThread thread = _threads.get(name);
        // A thread that has quit is replaced. A Handler fetched before that still points at the
        // old thread, and tasks posted to it are not run.
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread(name);
            // The thread must be started before getLooper, which waits until the new thread's
            // Looper exists.
            thread.start();
            _threads.put(name, thread);
            _handlers.put(name, new Handler(thread.getLooper()));
        }
        return _handlers.get(name);
    }

    /**
     * Ends the named thread once the tasks already posted to it have run.
     */
    public synchronized void removeWorkThread(String name) {
        HandlerThread thread = _threads.remove(name);
        _handlers.remove(name);
        if (thread != null) {
            thread.quitSafely();
        }
    }

    public void runOnWorkThread(ICThreadTask task) {
        runOnWorkThread(addWorkThread(WORK_THREAD_NAME), task);
    }

    /**
     * A task that throws is logged, and the thread goes on with the next one.
     */
    public void runOnWorkThread(Handler handler, ICThreadTask task) {
        handler.post(() -> {
            try {
                task.onRun();
            } catch (RuntimeException e) {
                ICLoggerHandler.logError("ICThreadManager", "task failed: " + e);
            }
        });
    }

    public void runOnMainThread(ICThreadTask task) {
        // Tasks on the main thread are not wrapped, so an exception they throw is not caught here.
        new Handler(Looper.getMainLooper()).post(task::onRun);
    }
}
