/*
 * Drives a broadcast scale end to end. The test adds the device by MAC, StandInBroadcastScale puts
 * packets on air, and the SDK's own handler turns them into delegate callbacks that a
 * RecordingDelegate records. Each test starts the SDK, sets the profile from
 * ConnectedScaleTest.user() and adds the scale before any packet is sent. Delivery is
 * asynchronous, so every check first awaits an exact callback count, which states how many
 * readings should have arrived by then. tearDown stops the SDK so that the next test finds the
 * shared manager empty.
 */
package cn.galvilio.icdevicemanager;

import static cn.galvilio.icdevicemanager.SdkTestSupport.await;
import static cn.galvilio.icdevicemanager.SdkTestSupport.awaitAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.standin.StandInBroadcastScale;

/**
 * A broadcast scale, through ICDeviceManager and the real ICBleHandler, with a stand-in
 * scale.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastScaleTest {

    @After
    public void tearDown() {
        // This runs after every test, whether it passed or failed, so no device or delegate
        // carries over into the next start.
        SdkTestSupport.stop();
    }

    /**
     * The profile is set before the device is added, because the body-fat value checked later is
     * computed from its height and age.
     */
    private static ICDevice add(StandInBroadcastScale scale) {
        ICDeviceManager.shared().updateUserInfo(ConnectedScaleTest.user());
        ICDevice device = new ICDevice();
        device.macAddr = scale.macAddr;
        // The add answer is ignored. settle drains queued work so that the device is registered
        // before the first packet goes on air.
        ICDeviceManager.shared().addDevice(device, (d, code) -> { });
        SdkTestSupport.settle();
        return device;
    }

    @Test
    public void readingsInAdvertisementsReachTheApp() {
        RecordingDelegate delegate = SdkTestSupport.start();
        // This scale uses subtype 1, which reports its own unit to the app; the unit test further
        // down uses subtype 2, a scale that takes the unit from the phone.
        StandInBroadcastScale scale = new StandInBroadcastScale("C0:00:00:00:02:01", 1);
        add(scale);

        scale.live(30.5);
        // The first packet must produce exactly one connection callback and exactly one reading.
        await("the scale", () -> delegate.count("onDeviceConnectionChanged") == 1 && delegate.count("onReceiveWeightData") == 1);
        ICWeightData live = delegate.last("onReceiveWeightData");
        assertEquals(30.5, live.weight_kg, 1e-9);
        // A live reading is posted unstabilised.
        assertFalse(live.isStabilized);

        // The stable weight becomes the second reading. It carries no impedance yet.
        scale.stable(60.5);
        await("the stable weight", () -> delegate.count("onReceiveWeightData") == 2);
        assertEquals(60.5, delegate.<ICWeightData>last("onReceiveWeightData").weight_kg, 1e-9);

        // The impedance completes the result at once, with body composition.
        scale.impedance(500);
        await("the result", () -> delegate.count("onReceiveWeightData") == 3);
        ICWeightData result = delegate.last("onReceiveWeightData");
        // The impedance packet completes the weighing as a stabilised third reading. Its body fat
        // equals a fresh computation from 60.5 kg, the profile's 175 cm and age 30, male and
        // WLA02.
        assertTrue(result.isStabilized);
        assertEquals(500, result.imp, 1e-9);
        assertEquals(ICDeviceManager.shared().getBodyFatAlgorithmsManager().getBodyFatPercent(60.5, 175, 30, 500,
                ICConstant.ICSexType.ICSexTypeMale, ICConstant.ICBFAType.ICBFATypeWLA02, ICConstant.ICPeopleType.ICPeopleTypeNormal), result.bodyFatPercent, 1e-4);
        assertTrue(result.bodyFatPercent > 0);

        // Both balance packets are delivered, the unstable one included, so the count reaches two
        // and the last one is the stable packet.
        scale.balance(29.0, false);
        scale.balance(30.0, true);
        await("the balance", () -> delegate.count("onReceiveWeightCenterData") == 2);
        ICWeightCenterData balance = delegate.last("onReceiveWeightCenterData");
        assertTrue(balance.isStabilized);
        // The right side is the stable weight minus the left one: 60.5 − 30.0 = 30.5. The left
        // share, 30.0 / 60.5 ≈ 49.6 %, is reported as 50.
        assertEquals(30.0, balance.left_weight_kg, 1e-9);
        assertEquals(30.5, balance.right_weight_kg, 1e-9);
        assertEquals(50, balance.leftPercent);

        // A scale that takes no unit from the phone tells the app its own.
        scale.unit = ICConstant.ICWeightUnit.ICWeightUnitLb.getValue();
        // One live packet in the new unit is enough to raise the unit-changed callback exactly
        // once.
        scale.live(61.0);
        await("the unit", () -> delegate.count("onReceiveWeightUnitChanged") == 1);
        assertEquals(ICConstant.ICWeightUnit.ICWeightUnitLb, delegate.last("onReceiveWeightUnitChanged"));
    }

    /**
     * A heart-rate packet without an impedance ends the weighing: the stable weight that was
     * waiting for its 5 s is not posted again.
     */
    @Test
    public void aHeartRateResultReplacesThePendingStableWeight() throws InterruptedException {
        RecordingDelegate delegate = SdkTestSupport.start();
        StandInBroadcastScale scale = new StandInBroadcastScale("C0:00:00:00:02:03", 1);
        add(scale);
        scale.stable(60.5);
        await("the stable weight", () -> delegate.count("onReceiveWeightData") == 1);
        // The heart-rate packet becomes the second and last reading and carries hr 72.
        scale.heartRate(0, 72);
        await("the result", () -> delegate.count("onReceiveWeightData") == 2);
        assertEquals(72, delegate.<ICWeightData>last("onReceiveWeightData").hr);

        // The test sleeps 5500 ms on the wall clock, half a second past the 5 s delay, then
        // settles queued work before checking that the count is still two.
        Thread.sleep(5500);
        SdkTestSupport.settle();
        assertEquals(2, delegate.count("onReceiveWeightData"));
    }

    @Test
    public void theUnitIsAdvertisedToAScaleThatTakesIt() {
        SdkTestSupport.start();
        StandInBroadcastScale scale = new StandInBroadcastScale("C0:00:00:00:02:02", 2);
        ICDevice device = add(scale);
        // A live packet first makes the scale known to the handler, before the unit setting is
        // sent.
        scale.live(50.0);
        SdkTestSupport.settle();

        AtomicReference<ICConstant.ICSettingCallBackCode> answer = new AtomicReference<>();
        // The answer is success even though the scale confirms nothing. Only after that answer
        // does the test wait for the unit to show up in the phone's request on air.
        ICDeviceManager.shared().getSettingManager().setScaleUnit(device, ICConstant.ICWeightUnit.ICWeightUnitSt, answer::set);
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess, awaitAnswer(answer));
        await("the unit on air", () -> scale.phoneRequest() != null);
        Map<String, Object> request = scale.phoneRequest();
        // The request carries the MAC in upper case with the colons removed.
        assertEquals("C00000000202", request.get("mac"));
        assertEquals(ICConstant.ICWeightUnit.ICWeightUnitSt.getValue(), request.get("unit"));

        // The holder is cleared so that awaitAnswer waits for the next answer instead of returning
        // the previous one.
        answer.set(null);
        ICDeviceManager.shared().getSettingManager().setScaleSoundMode(device, ICConstant.ICScaleSoundMode.ICScaleSoundModeEN, answer::set);
        // This broadcast scale has no sound setting, so the request is refused with
        // FunctionIsNotSupport.
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport, awaitAnswer(answer));
    }
}
