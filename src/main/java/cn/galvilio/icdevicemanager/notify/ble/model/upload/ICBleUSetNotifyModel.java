/*
 * Answers a SetNotify request, naming the characteristic with its properties and the enable flag
 * that was applied.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

/**
 * The characteristic whose notifications were switched, and how.
 */
public class ICBleUSetNotifyModel extends ICBleUBaseModel {
    public String service;
    public ICBleCharacteristicModel characteristic;
    public boolean enable;
}
