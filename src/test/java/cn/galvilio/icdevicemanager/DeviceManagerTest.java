/*
 * Exercises the app-facing ICDeviceManager surface without a full weighing. It covers start-up and
 * Bluetooth state reports, scanning and how advertisements are classified, add and remove result
 * codes, the preconditions of settings, and switching the SDK mode. StandInAir injects the
 * advertisements, and the adapter is a Robolectric shadow, so a state change is made by setting
 * the shadow and sending the system broadcast. Some checks run before SdkTestSupport.start to get
 * the not-initialised codes. This relies on tearDown having stopped the SDK after the previous
 * test.
 */
package cn.galvilio.icdevicemanager;

import static cn.galvilio.icdevicemanager.SdkTestSupport.await;
import static cn.galvilio.icdevicemanager.SdkTestSupport.awaitAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.standin.StandInAir;
import cn.galvilio.icdevicemanager.standin.StandInBroadcastScale;

/**
 * Start, scan, SDK mode, adding and removing devices, and setting errors, through
 * ICDeviceManager as an app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @After
    public void tearDown() {
        SdkTestSupport.stop();
    }

    private static ICDevice device(String mac) {
        ICDevice device = new ICDevice();
        device.macAddr = mac;
        return device;
    }

    @Test
    public void startReportsInitAndFollowsTheAdapter() {
        // Start must report init exactly once and with true, and the Bluetooth state as powered
        // on.
        RecordingDelegate delegate = SdkTestSupport.start();
        await("init", () -> delegate.count("onInitFinish") == 1);
        assertEquals(Boolean.TRUE, delegate.last("onInitFinish"));
        assertEquals(ICConstant.ICBleState.ICBleStatePoweredOn, delegate.last("onBleState"));

        // The shadow adapter is turned off, and the state-change broadcast is sent by hand with
        // the new state as its extra.
        shadowOf(StandInAir.adapter()).setState(BluetoothAdapter.STATE_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        await("Bluetooth off", () -> delegate.last("onBleState") == ICConstant.ICBleState.ICBleStatePoweredOff);
    }

    @Test
    public void scanReportsRecognisedDevicesAndDropsOthers() {
        SdkTestSupport.start();
        List<ICScanDeviceInfo> found = new ArrayList<>();
        // Each recognised device is appended in the order in which it is reported.
        ICDeviceManager.shared().scanDevice(found::add);
        SdkTestSupport.settle();

        // A connected fat scale of subtype 8: header 0xAC, type 0x28, function word with pole bit
        // 24 set (8 electrodes) at bytes 8 to 11.
        StandInAir.advertise("C0:00:00:00:00:01", StandInAir.advertisement("Scale", 0xFFB0,
                new byte[]{(byte) 0xAC, 0x28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01}), -60);
        // A broadcast fat scale of subtype 2 (type 0xA2).
        StandInAir.advertise("C0:00:00:00:00:02", StandInAir.advertisement(null, 0xFFB0,
                new byte[]{(byte) 0xAC, (byte) 0xA2, 0, 0}), -70);
        // Not a scale: another maker's block, no known service.
        StandInAir.advertise("C0:00:00:00:00:03", StandInAir.advertisement("Phone", 0,
                new byte[]{0x4C, 0x00, 0x10, 0x05}), -50);
        // A BM15 broadcast scale: header 0xBC, type 0x01, no name and no service.
        Map<String, Object> bm15 = new HashMap<>();
        // The map is encoded with ICBleProtocol's BM15 broadcast encoder, and the first packet it
        // produces becomes the advertised payload.
        bm15.put("device_type", 0x01);
        bm15.put("temp", 0);
        StandInAir.advertise("C0:00:00:00:00:04", StandInAir.advertisement(null, 0,
                ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBroadcastScaleBM15).encodeData(bm15, 0).get(0)), -65);
        // Queued work is settled twice, so that work queued during the first round also finishes
        // before the results are counted.
        SdkTestSupport.settle();
        SdkTestSupport.settle();

        // Only three of the four advertisements are reported, in the order they were sent; the
        // non-scale one is dropped.
        assertEquals(3, found.size());
        ICScanDeviceInfo connected = found.get(0);
        assertEquals("C0:00:00:00:00:01", connected.macAddr);
        assertEquals("Scale", connected.name);
        assertEquals(ICConstant.ICDeviceType.ICDeviceTypeFatScale, connected.type);
        assertEquals(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect, connected.communicationType);
        assertEquals(ICConstant.ICDeviceSubType.ICDeviceSubTypeEightElectrode, connected.subType);
        // The signal strength given to advertise is reported unchanged.
        assertEquals(Integer.valueOf(-60), connected.rssi);
        ICScanDeviceInfo broadcast = found.get(1);
        assertEquals(ICConstant.ICDeviceType.ICDeviceTypeFatScale, broadcast.type);
        assertEquals(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast, broadcast.communicationType);
        ICScanDeviceInfo bm15Scale = found.get(2);
        assertEquals("C0:00:00:00:00:04", bm15Scale.macAddr);
        assertEquals(ICConstant.ICDeviceType.ICDeviceTypeFatScale, bm15Scale.type);
        assertEquals(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast, bm15Scale.communicationType);

        ICDeviceManager.shared().stopScan();
        SdkTestSupport.settle();
        // After stopScan, no scan callback is left registered with the shadow scanner.
        assertTrue(shadowOf(StandInAir.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void addAndRemoveAnswerTheirCodes() {
        AtomicReference<ICConstant.ICAddDeviceCallBackCode> added = new AtomicReference<>();
        // Before start, an add is answered with SDK not initialised.
        ICDeviceManager.shared().addDevice(device("C0:00:00:00:00:09"), (d, code) -> added.set(code));
        assertEquals(ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndSDKNotInit, awaitAnswer(added));

        SdkTestSupport.start();
        // This MAC is written in lower case with dashes. A later add of the same address in upper
        // case with colons is answered as already existing, so both forms refer to one device.
        ICDevice scale = device("c0-00-00-00-00-09");
        added.set(null);
        ICDeviceManager.shared().addDevice(scale, (d, code) -> added.set(code));
        assertEquals(ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeSuccess, awaitAnswer(added));
        added.set(null);
        ICDeviceManager.shared().addDevice(device("C0:00:00:00:00:09"), (d, code) -> added.set(code));
        assertEquals(ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndExist, awaitAnswer(added));
        added.set(null);
        // A device without a MAC is answered with a parameter error.
        ICDeviceManager.shared().addDevice(device(null), (d, code) -> added.set(code));
        assertEquals(ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndDeviceParamError, awaitAnswer(added));

        AtomicReference<ICConstant.ICRemoveDeviceCallBackCode> removed = new AtomicReference<>();
        // Removing a device that was never added is answered with not-exist.
        ICDeviceManager.shared().removeDevice(device("C0:00:00:00:00:08"), (d, code) -> removed.set(code));
        assertEquals(ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndNotExist, awaitAnswer(removed));
        removed.set(null);
        ICDeviceManager.shared().removeDevice(scale, (d, code) -> removed.set(code));
        assertEquals(ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeSuccess, awaitAnswer(removed));
        removed.set(null);
        // A second removal of the same device is also answered with not-exist.
        ICDeviceManager.shared().removeDevice(scale, (d, code) -> removed.set(code));
        assertEquals(ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndNotExist, awaitAnswer(removed));
    }

    @Test
    public void settingsNeedTheSdkAndAnAddedDevice() {
        AtomicReference<ICConstant.ICSettingCallBackCode> answer = new AtomicReference<>();
        ICDeviceManagerSettingManager settings = ICDeviceManager.shared().getSettingManager();
        // Before start, settings are answered with SDK not initialised; after start, a device that
        // was never added is answered with not found.
        settings.setScaleUnit(device("C0:00:00:00:00:09"), ICConstant.ICWeightUnit.ICWeightUnitLb, answer::set);
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSDKNotInit, awaitAnswer(answer));

        SdkTestSupport.start();
        answer.set(null);
        settings.setScaleUnit(device("C0:00:00:00:00:09"), ICConstant.ICWeightUnit.ICWeightUnitLb, answer::set);
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeDeviceNotFound, awaitAnswer(answer));
    }

    @Test
    public void anSdkModeChangeForgetsDevicesNotInUse() {
        RecordingDelegate delegate = SdkTestSupport.start();
        StandInBroadcastScale scale = new StandInBroadcastScale("C0:00:00:00:00:0A", 1);
        // The scan runs while the scale sends a live packet, so the manager sees the device. The
        // scan is then stopped before the mode change.
        ICDeviceManager.shared().scanDevice(info -> { });
        SdkTestSupport.settle();
        scale.live(20.0);
        ICDeviceManager.shared().stopScan();
        ICDeviceManager.shared().setSDKMode(ICConstant.ICSDKMode.ICSDKModeCompetitive);
        SdkTestSupport.settle();
        // After settling, the mode change shows up in ICConfigManager's sdkMode.
        assertEquals(ICConstant.ICSDKMode.ICSDKModeCompetitive, ICConfigManager.shared().sdkMode);

        // The scale seen before the change is no longer known: adding it waits for its next
        // advertisement instead of being answered from the cache.
        ICDeviceManager.shared().addDevice(device(scale.macAddr), (d, code) -> { });
        SdkTestSupport.settle();
        // Adding the scale raises no connection callback yet.
        assertEquals(0, delegate.count("onDeviceConnectionChanged"));
        // The next packet from the scale connects it.
        scale.live(20.5);
        await("the scale", () -> delegate.count("onDeviceConnectionChanged") == 1);
    }
}
