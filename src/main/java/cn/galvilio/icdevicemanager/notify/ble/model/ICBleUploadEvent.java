/*
 * Carries the BLE handler's answer to an ICBlePublishEvent, or a report it makes on its own, to
 * subscribers through ICNotificationCenter. type tells how to read model.
 */
package cn.galvilio.icdevicemanager.notify.ble.model;

import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;

/**
 * What the BLE handler reports: a result for the peripheral with the given identifier, with its
 * model, or the error that ended the request.
 */
public class ICBleUploadEvent extends ICBaseEvent {

    public enum ICBleUploadEventType {
        ICBleUploadEventTypeStateChanged,
        ICBleUploadEventTypeScanDevice,
        ICBleUploadEventTypeSearch,
        ICBleUploadEventTypeConnectChanged,
        ICBleUploadEventTypeDiscoverService,
        ICBleUploadEventTypeDiscoverCharacteristic,
        ICBleUploadEventTypeReadData,
        ICBleUploadEventTypeWriteData,
        ICBleUploadEventTypeSetNotify,
        ICBleUploadEventTypeReadRSSI,
        ICBleUploadEventTypeRequestMTU,
    }

    public ICBleUploadEventType type;
    public String identifier;
    public ICBleUBaseModel model;
    /**
     * Set on failure, with a code string as its message, such as BLE_ERROR_NO_CONNECT. model can
     * then be null, as for a connect to an unknown identifier, so check error before casting
     * model.
     */
    public Exception error;

    public static ICBleUploadEvent create(ICBleUploadEventType type, String identifier, ICBleUBaseModel model, Exception error) {
        ICBleUploadEvent event = new ICBleUploadEvent();
        event.type = type;
        event.identifier = identifier;
        event.model = model;
        event.error = error;
        return event;
    }
}
