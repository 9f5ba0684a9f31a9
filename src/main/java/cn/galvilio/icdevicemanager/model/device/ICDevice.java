/*
 * Identifies a device by macAddr alone; getMacAddr returns that field as it is.
 */
package cn.galvilio.icdevicemanager.model.device;

/**
 * A device that the app adds to the SDK, known by its MAC address.
 */
public class ICDevice {
    public String macAddr;

    public String getMacAddr() {
        return macAddr;
    }
}
