/*
 * Checks ICBleHandler through its event interface. The test subscribes to ICBleUploadEvent, posts
 * ICBlePublishEvent requests on the work thread and waits for the answer of the expected type.
 * Robolectric's Bluetooth shadows hold the scan state, which scanFilters reads to see how scan
 * requests combine. A last test checks that ICNotificationCenter keeps delivering when a
 * subscriber unsubscribes from inside its own callback.
 */
package cn.galvilio.icdevicemanager;

import static cn.galvilio.icdevicemanager.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent.ICBlePublishEventType;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent.ICBleUploadEventType;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePBaseModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePScanModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePSearchModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUConnectModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadRSSIModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanServiceModel;
import cn.galvilio.icdevicemanager.standin.StandInAir;
import cn.galvilio.icdevicemanager.standin.StandInConnectedScale;

/**
 * Requests to the real ICBleHandler, posted as a worker posts them, each answered by its
 * upload event, with a stand-in scale on the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class BleRequestTest {
    /**
     * Full 128-bit UUID strings in upper case, the form used in the write and read models and in
     * scanFilters.
     */
    private static final String SCALE = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String HEART_RATE = "0000180D-0000-1000-8000-00805F9B34FB";
    /**
     * Filled on the work thread by the subscriber and read on the test thread, so every access
     * goes through synchronized (events).
     */
    private final List<ICBleUploadEvent> events = new ArrayList<>();

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so SdkTestSupport.stop is never skipped.
        SdkTestSupport.stop();
    }

    /**
     * Waits until an event of the given type has arrived, labelling the wait with the type's name,
     * then returns the first such event.
     */
    private ICBleUploadEvent next(ICBleUploadEventType type) {
        await(type.name(), () -> find(type) != null);
        return find(type);
    }

    /**
     * Returns the earliest event of that type, or null. The lock keeps the subscriber from adding
     * while the list is walked; an add during the walk would make ArrayList throw
     * ConcurrentModificationException.
     */
    private ICBleUploadEvent find(ICBleUploadEventType type) {
        synchronized (events) {
            for (ICBleUploadEvent event : events) {
                if (event.type == type) {
                    return event;
                }
            }
            return null;
        }
    }

    private ICBleUploadEvent request(ICBlePublishEventType type, String identifier, ICBlePBaseModel model, Object obj, ICBleUploadEventType answer) {
        synchronized (events) {
            // Clearing first keeps an answer to an earlier request of the same type from being
            // taken for this one.
            events.clear();
        }
        // Posting only after the clear means even an immediate answer is kept for next.
        ICThreadManager.shared().runOnWorkThread(() -> ICNotificationCenter.post(ICBlePublishEvent.create(type, identifier, model, obj)));
        return next(answer);
    }

    /**
     * Builds a write on the scale service, leaving type null and time 0.
     */
    private static ICBlePWriteDataModel write(String characteristic, byte[] data) {
        ICBlePWriteDataModel model = new ICBlePWriteDataModel();
        model.service = SCALE;
        model.characteristic = characteristic;
        model.data = data;
        return model;
    }

    /**
     * Subscribes on the work thread and keeps every upload event, of any type, in order of
     * arrival.
     */
    private void listen() {
        ICThreadManager.shared().runOnWorkThread(() -> ICNotificationCenter.subscribe(ICBleUploadEvent.class, e -> {
            synchronized (events) {
                events.add((ICBleUploadEvent) e);
            }
        }));
    }

    /**
     * A request that no event answers, once the handler has taken it.
     */
    private static void post(ICBlePublishEventType type, ICBlePBaseModel model) {
        // identifier and obj are null, since these requests carry everything in model.
        ICThreadManager.shared().runOnWorkThread(() -> ICNotificationCenter.post(ICBlePublishEvent.create(type, null, model, null)));
        SdkTestSupport.settle();
    }

    private static ICBlePSearchModel search(String macAddr) {
        ICBlePSearchModel model = new ICBlePSearchModel();
        model.macAddr = macAddr;
        return model;
    }

    private static ICBlePScanModel scan(String service) {
        // No characteristics map: a scan filters on services only.
        return new ICBlePScanModel(Collections.singletonList(service), null);
    }

    /**
     * The service UUIDs that the running scan filters on; empty when it takes every device.
     */
    private static Set<String> scanFilters() {
        // All scan requests share one platform scan, so exactly one active scan is expected.
        List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(StandInAir.adapter().getBluetoothLeScanner()).getActiveScans();
        assertEquals(1, scans.size());
        Set<String> services = new HashSet<>();
        for (ScanFilter filter : scans.get(0).scanFilters()) {
            // ParcelUuid prints lower case; upper-casing lets the set compare equal to the SCALE
            // and HEART_RATE constants.
            services.add(filter.getServiceUuid().toString().toUpperCase());
        }
        return services;
    }

    @Test
    public void everyRequestIsAnsweredByItsEvent() {
        SdkTestSupport.start();
        listen();
        StandInConnectedScale scale = new StandInConnectedScale("C0:00:00:00:03:01", 8);
        // A device-manager scan with an empty callback makes the handler report the advertisement
        // as ScanDevice, whose identifier every request below uses.
        ICDeviceManager.shared().scanDevice(info -> { });
        SdkTestSupport.settle();
        scale.advertise();
        String id = next(ICBleUploadEventType.ICBleUploadEventTypeScanDevice).identifier;

        // A Disconnect before any Connect is still answered on ConnectChanged, with an error.
        ICBleUploadEvent notConnected = request(ICBlePublishEventType.ICBlePublishEventTypeDisconnect, id, null, null, ICBleUploadEventType.ICBleUploadEventTypeConnectChanged);
        assertEquals("BLE_ERROR_NO_CONNECT", notConnected.error.getMessage());

        ICBleUploadEvent connected = request(ICBlePublishEventType.ICBlePublishEventTypeConnect, id, null, null, ICBleUploadEventType.ICBleUploadEventTypeConnectChanged);
        assertEquals(ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected, ((ICBleUConnectModel) connected.model).state);
        ICBleUploadEvent services = request(ICBlePublishEventType.ICBlePublishEventTypeDiscoverService, id, null, null, ICBleUploadEventType.ICBleUploadEventTypeDiscoverService);
        // Services come back in lower case, so the constant is converted before contains.
        assertTrue(((ICBleUScanServiceModel) services.model).services.contains(SCALE.toLowerCase()));
        ICBleUploadEvent rssi = request(ICBlePublishEventType.ICBlePublishEventTypeReadRSSI, id, null, null, ICBleUploadEventType.ICBleUploadEventTypeReadRSSI);
        assertEquals(-55, ((ICBleUReadRSSIModel) rssi.model).rssi);
        // obj carries the requested MTU as an Integer, and the answer reports the same 185 in
        // mtuSize.
        ICBleUploadEvent mtu = request(ICBlePublishEventType.ICBlePublishEventTypeRequestMTU, id, null, 185, ICBleUploadEventType.ICBleUploadEventTypeRequestMTU);
        assertEquals(185, ((ICBleUScanCharacteristicModel) mtu.model).mtuSize);

        // A characteristic that the scale service lacks gives NOT_FOUND_CHARACTERISTIC.
        ICBleUploadEvent missing = request(ICBlePublishEventType.ICBlePublishEventTypeWriteValue, id,
                write("0000FFB9-0000-1000-8000-00805F9B34FB", new byte[]{1}), null, ICBleUploadEventType.ICBleUploadEventTypeWriteData);
        assertEquals("BLE_ERROR_NOT_FOUND_CHARACTERISTIC", missing.error.getMessage());
        // An existing characteristic with a zero-length array is refused with DATA_NIL.
        ICBleUploadEvent empty = request(ICBlePublishEventType.ICBlePublishEventTypeWriteValue, id,
                write("0000FFB1-0000-1000-8000-00805F9B34FB", new byte[0]), null, ICBleUploadEventType.ICBleUploadEventTypeWriteData);
        assertEquals("BLE_ERROR_WRITEDATA_DATA_NIL", empty.error.getMessage());

        ICBlePReadDataModel read = new ICBlePReadDataModel();
        read.service = SCALE;
        read.characteristic = "0000FFB1-0000-1000-8000-00805F9B34FB";
        // FFB1 takes writes above but cannot be read, so the read fails with NOT_READ.
        ICBleUploadEvent notReadable = request(ICBlePublishEventType.ICBlePublishEventTypeReadValue, id, read, null, ICBleUploadEventType.ICBleUploadEventTypeReadData);
        assertEquals("BLE_ERROR_READDATA_CHARACTERISTIC_NOT_READ", notReadable.error.getMessage());

        // An identifier never reported by a scan gives IDENTIFIER_NIL and no model.
        ICBleUploadEvent unknown = request(ICBlePublishEventType.ICBlePublishEventTypeConnect, "no-such-device", null, null, ICBleUploadEventType.ICBleUploadEventTypeConnectChanged);
        assertEquals("BLE_ERROR_CONNECT_IDENTIFIER_NIL", unknown.error.getMessage());
        assertNull(unknown.model);
    }

    /**
     * Each scan reference is given back as it was taken: searches hold unfiltered ones, and the
     * scan filters on the services asked for once none of those is left.
     */
    @Test
    public void scanReferencesAreGivenBackAsTaken() {
        SdkTestSupport.start();
        listen();
        String found = "C0:00:00:00:03:02";
        // The pending search holds an unfiltered scan reference, so the scan for SCALE that
        // follows runs without filters, and the empty set shows it.
        post(ICBlePublishEventType.ICBlePublishEventTypeSearch, search(found));
        post(ICBlePublishEventType.ICBlePublishEventTypeStartScan, scan(SCALE));
        assertEquals(Collections.emptySet(), scanFilters());

        // The advertised address matches the search, which is answered with a Search event and
        // gives its reference back.
        StandInAir.advertise(found, StandInAir.advertisement("Scale", 0xFFB0,
                new byte[]{(byte) 0xAC, 0x28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}), -60);
        next(ICBleUploadEventType.ICBleUploadEventTypeSearch);
        // With no search left, the filters become the union of both StartScan requests.
        post(ICBlePublishEventType.ICBlePublishEventTypeStartScan, scan(HEART_RATE));
        assertEquals(new HashSet<>(Arrays.asList(SCALE, HEART_RATE)), scanFilters());

        // A cancelled search, and a stop for services that no scan asked for, leave the filters.
        post(ICBlePublishEventType.ICBlePublishEventTypeSearch, search("C0:00:00:00:03:03"));
        post(ICBlePublishEventType.ICBlePublishEventTypeStopSearch, search("C0:00:00:00:03:03"));
        post(ICBlePublishEventType.ICBlePublishEventTypeStopScan, scan("00001530-0000-1000-8000-00805F9B34FB"));
        // A second StartScan for SCALE adds no duplicate, so the set stays the same.
        post(ICBlePublishEventType.ICBlePublishEventTypeStartScan, scan(SCALE));
        assertEquals(new HashSet<>(Arrays.asList(SCALE, HEART_RATE)), scanFilters());
    }

    /**
     * An event type that only this test subscribes to, so no SDK subscriber sees the pings.
     */
    private static class Ping extends ICBaseEvent {
    }

    /**
     * A subscriber that leaves while an event is delivered keeps it from none of the others.
     */
    @Test
    public void aSubscriberMayLeaveDuringDelivery() {
        SdkTestSupport.start();
        List<String> heard = new ArrayList<>();
        // A one-element array lets the lambda refer to itself, which a local variable cannot do
        // before it is assigned.
        ICNotificationCenter.ICNotificationCallBack[] leaving = new ICNotificationCenter.ICNotificationCallBack[1];
        leaving[0] = e -> {
            heard.add("leaving");
            // Unsubscribing during delivery must not make the center skip first and second.
            ICNotificationCenter.unsubscribe(leaving[0]);
        };
        ICNotificationCenter.ICNotificationCallBack first = e -> heard.add("first");
        ICNotificationCenter.ICNotificationCallBack second = e -> heard.add("second");
        ICNotificationCenter.subscribe(Ping.class, leaving[0]);
        ICNotificationCenter.subscribe(Ping.class, first);
        ICNotificationCenter.subscribe(Ping.class, second);
        ICNotificationCenter.post(Ping.class, new Ping());
        // Removed by hand because the center is reached through static methods and would otherwise
        // keep them.
        ICNotificationCenter.unsubscribe(first);
        ICNotificationCenter.unsubscribe(second);
        // The order shows that delivery follows subscription order and that leaving ran once.
        assertEquals(Arrays.asList("leaving", "first", "second"), heard);
    }
}
