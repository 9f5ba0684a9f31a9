/*
 * Carries the MAC address that a Search or StopSearch request refers to.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

/**
 * The address of the device to search for.
 */
public class ICBlePSearchModel extends ICBlePBaseModel {
    public String macAddr;
}
