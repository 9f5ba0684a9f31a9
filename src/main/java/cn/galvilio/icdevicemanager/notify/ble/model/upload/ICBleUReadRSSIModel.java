/*
 * Answer to a ReadRSSI request, holding one signal-strength value.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

/**
 * The signal strength of a connected peripheral (dBm).
 */
public class ICBleUReadRSSIModel extends ICBleUBaseModel {
    public int rssi;
}
