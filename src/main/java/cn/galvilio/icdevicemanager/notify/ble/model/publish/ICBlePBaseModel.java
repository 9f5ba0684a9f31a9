package cn.galvilio.icdevicemanager.notify.ble.model.publish;

/**
 * Base of the details that go with a BLE request.
 */
public class ICBlePBaseModel {
}
