/*
 * Carries the adapter state for a StateChanged answer, a type that no publish request asks for.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * The state of the phone's Bluetooth.
 */
public class ICBleUStateModel extends ICBleUBaseModel {
    public ICConstant.ICBleState state;
}
