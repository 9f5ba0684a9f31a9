/*
 * Describes one found device for ScanDevice and Search answers. identifier is the handle that
 * later requests use, macAddr and broadcastName name the device, and the remaining fields classify
 * it and its protocol.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * A recognised advertisement, or a searched device answered from the cache: what kind of
 * device it is and how to reach it.
 */
public class ICBleUScanDeviceModel extends ICBleUBaseModel {
    public String identifier;
    public String broadcastName;
    public String macAddr;
    /**
     * Boxed, unlike the other numbers, so it can hold null.
     */
    public Integer rssi;
    public List<String> services;
    public byte[] manfactureData;
    public ICConstant.ICDeviceType type;
    public ICConstant.ICDeviceCommunicationType communication_type;
    public int subType;
    public int deviceSubType;
    public int deviceFlag;
    public int protocol_ver;
    public int nodeId;
    public int pole;
    public int freqCount;
    public int otaType;
    public int st_no;
}
