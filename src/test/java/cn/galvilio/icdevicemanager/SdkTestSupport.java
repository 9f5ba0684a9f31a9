/*
 * Drives the SDK's lifecycle for Robolectric tests and synchronizes with its threads. start
 * switches the shadow Bluetooth adapter on, installs the delegate, initializes the manager and
 * waits for the first onBleState. stop deinitializes the manager, drains queued work, then clears
 * the delegate and the SDK mode. Every wait repeatedly idles the main looper, since callbacks
 * posted there run only then, and polls a condition until a deadline.
 */
package cn.galvilio.icdevicemanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.standin.StandInAir;

/**
 * Starts and stops the SDK as an app does, and waits for what its threads do.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /**
     * Runs the main looper until the condition holds; fails after timeoutMs.
     */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        // The condition is checked after each idle and before the deadline test, so a condition
        // that becomes true on the last pass still succeeds. The loop polls roughly every 10 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption is turned into a test failure rather than swallowed.
                throw new AssertionError(e);
            }
        }
    }

    public static void await(String what, BooleanSupplier condition) {
        await(what, 5000, condition);
    }

    /**
     * Waits until the work thread has run what is posted to it now, and the main thread what
     * that posted.
     */
    public static void settle() {
        CountDownLatch latch = new CountDownLatch(1);
        // The latch task is queued behind whatever the work thread already holds, so its countdown
        // shows that the earlier tasks have run, provided the thread runs them in order.
        ICThreadManager.shared().runOnWorkThread(latch::countDown);
        await("the work thread", () -> latch.getCount() == 0);
        // One more idle delivers whatever the work thread posted to the main thread just before
        // the latch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns Bluetooth on and starts the SDK with a recording delegate.
     */
    public static RecordingDelegate start() {
        return start(new RecordingDelegate());
    }

    public static <T extends RecordingDelegate> T start(T delegate) {
        shadowOf(StandInAir.adapter()).setState(BluetoothAdapter.STATE_ON);
        ICDeviceManager.shared().setDelegate(delegate);
        ICDeviceManager.shared().initMgrWithContext(RuntimeEnvironment.getApplication());
        // Without this wait, a test could act before the manager has reported its first Bluetooth
        // state.
        await("the SDK to start", () -> delegate.count("onBleState") > 0);
        return delegate;
    }

    public static void stop() {
        ICDeviceManager.shared().deInit();
        // settle runs before the delegate is cleared, so callbacks produced by deInit still reach
        // the recording delegate.
        settle();
        ICDeviceManager.shared().setDelegate(null);
        // sdkMode lives on the shared ICConfigManager and would otherwise carry over into the next
        // test.
        ICConfigManager.shared().sdkMode = ICConstant.ICSDKMode.ICSDKModeDefault;
    }

    /**
     * The value that a callback hands over, once it has come.
     */
    public static <T> T awaitAnswer(AtomicReference<T> answer) {
        // This fails after the default 5000 ms if the reference is never set. A callback that sets
        // null counts as no answer.
        await("an answer", () -> answer.get() != null);
        return answer.get();
    }
}
