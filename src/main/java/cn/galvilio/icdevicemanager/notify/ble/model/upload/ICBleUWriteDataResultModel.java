/*
 * Answers a WriteValue request by naming the service and characteristic written; the bytes are not
 * echoed.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

/**
 * The characteristic that a write went to.
 */
public class ICBleUWriteDataResultModel extends ICBleUBaseModel {
    public String service;
    public ICBleCharacteristicModel characteristic;
}
