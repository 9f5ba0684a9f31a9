/*
 * A single daemon scheduler thread, shared by all timers, only ticks. Each tick posts the callback
 * to the work thread, so callbacks run in turn with the BLE handler and workers instead of on the
 * scheduler.
 */
package cn.galvilio.icdevicemanager.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A repeating timer: once started, the callback runs on the SDK's work thread every period until
 * stop() is called. stop() may be called more than once, also from inside the callback; no
 * callback runs after it.
 */
public class ICTimer {

    public interface ICTimerCallBack {
        void onCallBack();
    }

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ICTimer");
        thread.setDaemon(true);
        return thread;
    });

    private final long _period;
    private final ICTimerCallBack _callBack;
    private ScheduledFuture<?> _future;
    /**
     * volatile because it is written under the lock on the caller's thread but read on the work
     * thread.
     */
    private volatile boolean _running;

    private ICTimer(long period, ICTimerCallBack callBack) {
        _period = period;
        _callBack = callBack;
    }

    /**
     * Creating a timer does not start it.
     */
    public static ICTimer create(long ms, ICTimerCallBack callBack) {
        return new ICTimer(ms, callBack);
    }

    public synchronized void start() {
        _running = true;
        // With a fixed delay the first tick comes one period after start, and each later one a
        // period after the previous posting.
        _future = SCHEDULER.scheduleWithFixedDelay(() -> ICThreadManager.shared().runOnWorkThread(() -> {
            // A tick posted before stop() may still run after it; this check keeps the callback
            // from firing then.
            if (_running) {
                _callBack.onCallBack();
            }
        }), _period, _period, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        _running = false;
        if (_future != null) {
            _future.cancel(false);
            _future = null;
        }
    }
}
