/*
 * Drives a connected scale through connection, device info, user sync, weighing, history, unit,
 * battery and Wi-Fi reports, settings, and then disconnection and reconnection. The SDK's own
 * handler sits on one side and StandInConnectedScale on the other. Shared helpers set the profile,
 * add the device, make the scale advertise and wait for the first connection callback. Tests then
 * push packets from the scale and inspect what the handler wrote back through received(cmd), a
 * list of decoded maps for each command byte. Measure steps arrive as one callback carrying both
 * the step and its data, so step() searches the recorded arguments. tearDown stops the SDK after
 * each test.
 */
package cn.galvilio.icdevicemanager;

import static cn.galvilio.icdevicemanager.SdkTestSupport.await;
import static cn.galvilio.icdevicemanager.SdkTestSupport.awaitAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.standin.StandInConnectedScale;

/**
 * A connected scale, through ICDeviceManager and the real ICBleHandler, with a stand-in
 * scale.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectedScaleTest {

    @After
    public void tearDown() {
        SdkTestSupport.stop();
    }

    /**
     * No sex is set here. The scale later receives sex 1, and the body-fat checks compute as male,
     * so the tests depend on the default.
     */
    static ICUserInfo user() {
        ICUserInfo user = new ICUserInfo();
        user.height = 175;
        user.age = 30;
        user.weight = 70;
        user.nickName = "Ann";
        return user;
    }

    /**
     * Starts the SDK, adds a stand-in scale and waits until the app hears it is connected.
     */
    static StandInConnectedScale connectedScale(RecordingDelegate delegate, String mac, int subType) {
        return connectedScale(delegate, new StandInConnectedScale(mac, subType));
    }

    static StandInConnectedScale connectedScale(RecordingDelegate delegate, StandInConnectedScale scale) {
        // The profile is set before the device is added, so the user packet that the handler
        // writes after connecting carries these values.
        ICDeviceManager.shared().updateUserInfo(user());
        ICDevice device = new ICDevice();
        device.macAddr = scale.macAddr;
        ICDeviceManager.shared().addDevice(device, (d, code) -> { });
        // settle ensures the device is registered before the scale advertises.
        SdkTestSupport.settle();
        scale.advertise();
        // This waits for any connection callback; callers check afterwards which state it
        // reported.
        await("the scale to connect", () -> delegate.count("onDeviceConnectionChanged") > 0);
        return scale;
    }

    private static ICWeightData step(RecordingDelegate delegate, ICConstant.ICMeasureStep step) {
        // Each entry holds the arguments of one call, with the step at index 0 and the weight data
        // at index 1. The first entry for the step is returned, or null if that step was never
        // reported. The enum constants are compared by identity.
        List<Object[]> steps = delegate.all("onReceiveMeasureStepData");
        for (Object[] s : steps) {
            if (s[0] == step) {
                return (ICWeightData) s[1];
            }
        }
        return null;
    }

    @Test
    public void weighingGoesFromTheScaleToTheApp() {
        RecordingDelegate delegate = SdkTestSupport.start();
        StandInConnectedScale scale = connectedScale(delegate, "C0:00:00:00:01:01", 8);
        assertEquals(ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected, delegate.last("onDeviceConnectionChanged"));

        // Every Device Information string is read, the last one too.
        await("device info", () -> delegate.count("onReceiveDeviceInfo") > 0);
        ICScaleDeviceInfo info = delegate.last("onReceiveDeviceInfo");
        assertEquals("Stand-in scale", info.model);
        assertEquals("Stand-in", info.manufactureName);

        // Commands written with 0xB1 decode to the user fields; the first such write is checked
        // against the profile.
        await("the user on the scale", () -> !scale.received(0xB1).isEmpty());
        Map<String, Object> written = scale.received(0xB1).get(0);
        assertEquals(175, written.get("height"));
        assertEquals(30, written.get("age"));
        assertEquals(1, written.get("sex"));
        assertEquals("Ann", written.get("nickname"));
        // Only the client configuration descriptors were written, not the user descriptions.
        assertEquals(0, scale.refusedDescriptorWrites);

        // weigh sends a weight with an impedance, so the result should carry body composition.
        scale.weigh(72.4, 500);
        await("the result", () -> step(delegate, ICConstant.ICMeasureStep.ICMeasureStepMeasureOver) != null);
        ICWeightData live = step(delegate, ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData);
        // The live step reports 36.2 kg, half of the final 72.4 kg, which tells the live reading
        // apart from the result.
        assertEquals(36.2, live.weight_kg, 1e-9);
        assertTrue(step(delegate, ICConstant.ICMeasureStep.ICMeasureStepAdcStart) != null);
        ICWeightData result = step(delegate, ICConstant.ICMeasureStep.ICMeasureStepMeasureOver);
        assertEquals(72.4, result.weight_kg, 1e-9);
        assertTrue(result.isStabilized);
        assertEquals(500, result.imp, 1e-9);
        // The algorithm type is taken from the result itself, not fixed, so the recomputation uses
        // whatever type the record carries.
        assertEquals(ICDeviceManager.shared().getBodyFatAlgorithmsManager().getBodyFatPercent(72.4, 175, 30, 500,
                ICConstant.ICSexType.ICSexTypeMale, result.bfa_type, ICConstant.ICPeopleType.ICPeopleTypeNormal), result.bodyFatPercent, 1e-4);
        assertTrue(result.bodyFatPercent > 0);

        // The history record's weight and time must arrive unchanged.
        scale.sendHistory(1765000000, 70.2, 510);
        await("history", () -> delegate.count("onReceiveWeightHistoryData") > 0);
        ICWeightHistoryData history = delegate.last("onReceiveWeightHistoryData");
        assertEquals(70.2, history.weight_kg, 1e-9);
        assertEquals(1765000000, history.time);

        scale.unit = ICConstant.ICWeightUnit.ICWeightUnitLb.getValue();
        scale.battery = 55;
        scale.sendDeviceInfo();
        // The battery count must exceed one, because the device info sent during connection
        // already reported a battery once.
        await("unit and battery", () -> delegate.count("onReceiveBattery") > 1 && delegate.count("onReceiveWeightUnitChanged") > 0);
        assertEquals(ICConstant.ICWeightUnit.ICWeightUnitLb, delegate.last("onReceiveWeightUnitChanged"));
        assertEquals(Integer.valueOf(55), delegate.last("onReceiveBattery"));

        // Wi-Fi state 0 is reported to the app as success.
        scale.sendWifiState(0);
        await("Wi-Fi state", () -> delegate.count("onReceiveConfigWifiResult") > 0);
        assertEquals(ICConstant.ICConfigWifiState.ICConfigWifiStateSuccess, delegate.last("onReceiveConfigWifiResult"));

        // Each packet from the scale is acknowledged with its own index.
        await("acknowledgements", () -> scale.received(0xB0).size() >= 4);
        // Putting the acknowledged indexes into a set removes duplicates. An unchanged size
        // therefore means no index was acknowledged twice across the four or more replies.
        Set<Object> acked = new HashSet<>();
        for (Map<String, Object> ack : scale.received(0xB0)) {
            acked.add(ack.get("reply_package_index"));
        }
        assertEquals(scale.received(0xB0).size(), acked.size());

        scale.dropConnection();
        await("the disconnection", () -> delegate.last("onDeviceConnectionChanged") == ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected);
        // The device stays added: its next worker connects again (after the handler's 5 s
        // pause between connection attempts).
        await("the reconnection", 15000, () -> delegate.last("onDeviceConnectionChanged") == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected);
    }

    /**
     * A scale that takes writes without response gets every command whole, and an 8-electrode
     * scale's result that carries no impedances still reaches the app.
     */
    @Test
    public void anEightElectrodeScaleThatTakesWritesWithoutResponse() {
        RecordingDelegate delegate = SdkTestSupport.start();
        StandInConnectedScale scale = new StandInConnectedScale("C0:00:00:00:01:04", 8);
        // With writeWithoutResponse, the scale takes writes without response; eightElectrodes
        // makes it an eight-electrode model.
        scale.writeWithoutResponse = true;
        scale.eightElectrodes = true;
        connectedScale(delegate, scale);
        // For this scale, the handler writes both the user (0xB1) and the user list (0xB2).
        await("the user and the user list on the scale", () -> !scale.received(0xB1).isEmpty() && !scale.received(0xB2).isEmpty());
        assertEquals(175, scale.received(0xB1).get(0).get("height"));

        // Only a weight is sent here, without any impedance.
        scale.weigh(72.4);
        await("the result", () -> step(delegate, ICConstant.ICMeasureStep.ICMeasureStepMeasureOver) != null);
        ICWeightData result = step(delegate, ICConstant.ICMeasureStep.ICMeasureStepMeasureOver);
        assertEquals(72.4, result.weight_kg, 1e-9);
        // The electrode count of 8 survives even though the result carries no impedances.
        assertEquals(8, result.electrode);
    }

    @Test
    public void aScaleThatNeverIntroducesItselfIsDropped() {
        RecordingDelegate delegate = SdkTestSupport.start();
        StandInConnectedScale scale = new StandInConnectedScale("C0:00:00:00:01:02", 8);
        // With sendsDeviceInfo off, the scale never sends its device information.
        scale.sendsDeviceInfo = false;
        ICDevice device = new ICDevice();
        device.macAddr = scale.macAddr;
        ICDeviceManager.shared().addDevice(device, (d, code) -> { });
        SdkTestSupport.settle();
        scale.advertise();
        // Without its 0xA1 packet the worker's 3000 ms watchdog ends the connection.
        await("the watchdog", 6000, () -> delegate.count("onDeviceConnectionChanged") > 0);
        // The await returns on the first callback, so the app must hear only the disconnection,
        // never a connected state first. The 6000 ms limit leaves twice the watchdog's time.
        assertEquals(ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected, delegate.last("onDeviceConnectionChanged"));
    }

    /**
     * This looks for the 0xB1 write carrying the given unit and returns its package index, or -1
     * if none has been written yet. That index is what replySetting echoes back, so the handler
     * can match the reply to its request.
     */
    private static int packageIndexOfUnit(StandInConnectedScale scale, ICConstant.ICWeightUnit unit) {
        for (Map<String, Object> command : scale.received(0xB1)) {
            if ((Integer) command.get("unit") == unit.getValue()) {
                return (Integer) command.get("package_index");
            }
        }
        return -1;
    }

    /**
     * Settings on a connected scale.
     */
    @Test
    public void settingsReachTheScaleAndAreAnswered() {
        RecordingDelegate delegate = SdkTestSupport.start();
        StandInConnectedScale scale = connectedScale(delegate, "C0:00:00:00:01:03", 8);
        ICDevice device = new ICDevice();
        device.macAddr = scale.macAddr;
        ICDeviceManagerSettingManager settings = ICDeviceManager.shared().getSettingManager();
        AtomicReference<ICConstant.ICSettingCallBackCode> answer = new AtomicReference<>();

        settings.setScaleUnit(device, ICConstant.ICWeightUnit.ICWeightUnitLb, answer::set);
        await("the unit on the scale", () -> packageIndexOfUnit(scale, ICConstant.ICWeightUnit.ICWeightUnitLb) >= 0);
        // Once queued work has settled, there is still no answer: on a connected scale the unit
        // setting waits for the scale's own reply.
        SdkTestSupport.settle();
        assertNull(answer.get());
        // A reply code of 0 answers success; the second unit request gets code 1 and answers
        // failed.
        scale.replySetting(packageIndexOfUnit(scale, ICConstant.ICWeightUnit.ICWeightUnitLb), 0);
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess, awaitAnswer(answer));

        answer.set(null);
        settings.setScaleUnit(device, ICConstant.ICWeightUnit.ICWeightUnitSt, answer::set);
        await("the unit on the scale", () -> packageIndexOfUnit(scale, ICConstant.ICWeightUnit.ICWeightUnitSt) >= 0);
        scale.replySetting(packageIndexOfUnit(scale, ICConstant.ICWeightUnit.ICWeightUnitSt), 1);
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed, awaitAnswer(answer));

        answer.set(null);
        // This scale does not support Wi-Fi configuration, so the request is refused at once.
        settings.configWifi(device, "home", "secret", answer::set);
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport, awaitAnswer(answer));

        answer.set(null);
        settings.setServerUrl(device, "http://127.0.0.1/scale", answer::set);
        // The server URL is answered with success first; the test then waits for the 0xB5 write
        // that carries it.
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess, awaitAnswer(answer));
        await("the URL on the scale", () -> !scale.received(0xB5).isEmpty());
        assertEquals("http://127.0.0.1/scale", scale.received(0xB5).get(0).get("url"));

        answer.set(null);
        // Heart-rate settings are refused as unsupported on this scale.
        settings.setHR(device, 120, answer::set);
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport, awaitAnswer(answer));
    }
}
