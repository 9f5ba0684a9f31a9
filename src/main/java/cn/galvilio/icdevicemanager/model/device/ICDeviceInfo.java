/*
 * Plain holder of a device's identity strings. Each is public and stays null until set, and
 * ICScaleDeviceInfo extends it.
 */
package cn.galvilio.icdevicemanager.model.device;

/**
 * The Device Information strings that a connected device serves.
 */
public class ICDeviceInfo {
    public String mac;
    public String model;
    public String sn;
    public String firmwareVer;
    public String hardwareVer;
    public String softwareVer;
    public String manufactureName;
}
