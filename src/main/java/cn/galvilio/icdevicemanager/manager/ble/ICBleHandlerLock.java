/*
 * Built on a CountDownLatch of one, so after the first notifyLock every waitLock returns at once
 * and the lock cannot be reset.
 */
package cn.galvilio.icdevicemanager.manager.ble;

import java.util.concurrent.CountDownLatch;

/**
 * A one-shot latch: waitLock() blocks until notifyLock() has been called, also when that came
 * first.
 */
public class ICBleHandlerLock {
    private final CountDownLatch _latch = new CountDownLatch(1);

    public void waitLock() {
        try {
            _latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void notifyLock() {
        _latch.countDown();
    }
}
