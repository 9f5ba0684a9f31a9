package cn.galvilio.icdevicemanager;

import static cn.galvilio.icdevicemanager.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent.ICBlePublishEventType;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent.ICBleUploadEventType;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePBaseModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUConnectModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadRSSIModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanServiceModel;
import cn.galvilio.icdevicemanager.standin.StandInConnectedScale;

/**
 * Job 9: requests to the real ICBleHandler, posted as a worker posts them, each answered by its
 * upload event, with a stand-in scale on the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class BleRequestTest {
    private static final String SCALE = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private final List<ICBleUploadEvent> events = new ArrayList<>();

    @After
    public void tearDown() {
        SdkTestSupport.stop();
    }

    private ICBleUploadEvent next(ICBleUploadEventType type) {
        await(type.name(), () -> find(type) != null);
        return find(type);
    }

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
            events.clear();
        }
        ICThreadManager.shared().runOnWorkThread(() -> ICNotificationCenter.post(ICBlePublishEvent.create(type, identifier, model, obj)));
        return next(answer);
    }

    private static ICBlePWriteDataModel write(String characteristic, byte[] data) {
        ICBlePWriteDataModel model = new ICBlePWriteDataModel();
        model.service = SCALE;
        model.characteristic = characteristic;
        model.data = data;
        return model;
    }

    @Test
    public void everyRequestIsAnsweredByItsEvent() {
        SdkTestSupport.start();
        ICThreadManager.shared().runOnWorkThread(() -> ICNotificationCenter.subscribe(ICBleUploadEvent.class, e -> {
            synchronized (events) {
                events.add((ICBleUploadEvent) e);
            }
        }));
        StandInConnectedScale scale = new StandInConnectedScale("C0:00:00:00:03:01", 8);
        ICDeviceManager.shared().scanDevice(info -> { });
        SdkTestSupport.settle();
        scale.advertise();
        String id = next(ICBleUploadEventType.ICBleUploadEventTypeScanDevice).identifier;

        ICBleUploadEvent connected = request(ICBlePublishEventType.ICBlePublishEventTypeConnect, id, null, null, ICBleUploadEventType.ICBleUploadEventTypeConnectChanged);
        assertEquals(ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected, ((ICBleUConnectModel) connected.model).state);
        ICBleUploadEvent services = request(ICBlePublishEventType.ICBlePublishEventTypeDiscoverService, id, null, null, ICBleUploadEventType.ICBleUploadEventTypeDiscoverService);
        assertTrue(((ICBleUScanServiceModel) services.model).services.contains(SCALE.toLowerCase()));
        ICBleUploadEvent rssi = request(ICBlePublishEventType.ICBlePublishEventTypeReadRSSI, id, null, null, ICBleUploadEventType.ICBleUploadEventTypeReadRSSI);
        assertEquals(-55, ((ICBleUReadRSSIModel) rssi.model).rssi);
        ICBleUploadEvent mtu = request(ICBlePublishEventType.ICBlePublishEventTypeRequestMTU, id, null, 185, ICBleUploadEventType.ICBleUploadEventTypeRequestMTU);
        assertEquals(185, ((ICBleUScanCharacteristicModel) mtu.model).mtuSize);

        ICBleUploadEvent missing = request(ICBlePublishEventType.ICBlePublishEventTypeWriteValue, id,
                write("0000FFB9-0000-1000-8000-00805F9B34FB", new byte[]{1}), null, ICBleUploadEventType.ICBleUploadEventTypeWriteData);
        assertEquals("BLE_ERROR_NOT_FOUND_CHARACTERISTIC", missing.error.getMessage());
        ICBleUploadEvent empty = request(ICBlePublishEventType.ICBlePublishEventTypeWriteValue, id,
                write("0000FFB1-0000-1000-8000-00805F9B34FB", new byte[0]), null, ICBleUploadEventType.ICBleUploadEventTypeWriteData);
        assertEquals("BLE_ERROR_WRITEDATA_DATA_NIL", empty.error.getMessage());

        ICBlePReadDataModel read = new ICBlePReadDataModel();
        read.service = SCALE;
        read.characteristic = "0000FFB1-0000-1000-8000-00805F9B34FB";
        ICBleUploadEvent notReadable = request(ICBlePublishEventType.ICBlePublishEventTypeReadValue, id, read, null, ICBleUploadEventType.ICBleUploadEventTypeReadData);
        assertEquals("BLE_ERROR_READDATA_CHARACTERISTIC_NOT_READ", notReadable.error.getMessage());

        ICBleUploadEvent unknown = request(ICBlePublishEventType.ICBlePublishEventTypeConnect, "no-such-device", null, null, ICBleUploadEventType.ICBleUploadEventTypeConnectChanged);
        assertEquals("BLE_ERROR_CONNECT_IDENTIFIER_NIL", unknown.error.getMessage());
        assertNull(unknown.model);
    }
}
