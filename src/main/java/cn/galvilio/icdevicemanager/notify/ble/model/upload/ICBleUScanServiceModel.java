/*
 * Lists the service UUID strings found on a peripheral; the tests find them in lower case.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import java.util.List;

/**
 * The services of a connected peripheral.
 */
public class ICBleUScanServiceModel extends ICBleUBaseModel {
    public List<String> services;
}
