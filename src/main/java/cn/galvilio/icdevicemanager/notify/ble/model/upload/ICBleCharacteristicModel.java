/*
 * Pairs a characteristic UUID with its property mask; for example, 2 | 8 = 10 marks a
 * characteristic that is readable and notifies.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

/**
 * A characteristic's UUID and its ICBleCharacteristicProperty bit mask.
 */
public class ICBleCharacteristicModel {
    public String characteristic;
    public int property;
}
