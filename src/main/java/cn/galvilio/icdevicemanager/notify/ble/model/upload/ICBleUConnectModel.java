/*
 * Holds the state that a ConnectChanged answer reports, such as ICDeviceConnectStateConnected
 * after a successful Connect.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * The connection state of a peripheral.
 */
public class ICBleUConnectModel extends ICBleUBaseModel {
    public ICConstant.ICDeviceConnectState state;
}
