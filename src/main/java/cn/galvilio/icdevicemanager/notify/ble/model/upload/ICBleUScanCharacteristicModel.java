/*
 * Serves two answers: DiscoverCharacteristic fills service and characteristics, and RequestMTU
 * fills mtuSize, leaving the other fields unset.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import java.util.List;

/**
 * The characteristics of one service, or the MTU that the peripheral agreed to.
 */
public class ICBleUScanCharacteristicModel extends ICBleUBaseModel {
    public String service;
    public List<ICBleCharacteristicModel> characteristics;
    public int mtuSize;
}
