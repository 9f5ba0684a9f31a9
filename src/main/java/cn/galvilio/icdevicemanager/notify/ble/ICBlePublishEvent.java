/*
 * A request travels from a worker to the BLE handler as one of these, posted through
 * ICNotificationCenter. type chooses the operation, identifier the peripheral, and model or obj
 * carries its arguments. Answers come back as ICBleUploadEvent.
 */
package cn.galvilio.icdevicemanager.notify.ble;

import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePBaseModel;

/**
 * A request to the BLE handler for the peripheral with the given identifier. model carries the
 * request's details; obj the advertised bytes (PostAdv) or the MTU (RequestMTU).
 */
public class ICBlePublishEvent extends ICBaseEvent {

    public enum ICBlePublishEventType {
        ICBlePublishEventTypePostAdv,
        ICBlePublishEventTypeStartScan,
        ICBlePublishEventTypeStopScan,
        ICBlePublishEventTypeSearch,
        ICBlePublishEventTypeStopSearch,
        ICBlePublishEventTypeConnect,
        ICBlePublishEventTypeDisconnect,
        ICBlePublishEventTypeDiscoverService,
        ICBlePublishEventTypeDiscoverCharacteristic,
        ICBlePublishEventTypeReadValue,
        ICBlePublishEventTypeWriteValue,
        ICBlePublishEventTypeSetNotify,
        ICBlePublishEventTypeReadRSSI,
        ICBlePublishEventTypeRequestMTU,
    }

    public ICBlePublishEventType type;
    public String identifier;
    public ICBlePBaseModel model;
    /**
     * Declared as Object, so the handler must cast it; the tests pass the Integer 185 for
     * RequestMTU.
     */
    public Object obj;

    /**
     * Sets all four fields in one call. model and obj may be null, as for Connect, which needs
     * only the identifier.
     */
    public static ICBlePublishEvent create(ICBlePublishEventType type, String identifier, ICBlePBaseModel model, Object obj) {
        ICBlePublishEvent event = new ICBlePublishEvent();
        event.type = type;
        event.identifier = identifier;
        event.model = model;
        event.obj = obj;
        return event;
    }
}
