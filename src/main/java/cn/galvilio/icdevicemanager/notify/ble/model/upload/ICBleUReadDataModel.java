/*
 * Carries the service UUID, the characteristic with its properties, and the bytes of one read or
 * notification.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

/**
 * Bytes read from, or notified by, a characteristic.
 */
public class ICBleUReadDataModel extends ICBleUBaseModel {
    public String service;
    public ICBleCharacteristicModel characteristic;
    public byte[] data;
}
