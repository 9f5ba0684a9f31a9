/*
 * Holds what a single Bluetooth scan result reports about one device: its name, kind and subtype,
 * how it communicates, its MAC address, its service list, its signal strength and a few numeric
 * identifiers. Every field is public and also has a matching getter and setter, so reading or
 * writing either way has the same effect. toString prints every field on one line for logging.
 */
package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * A plain mutable holder with no checks: setters store whatever they get, null included, and
 * nothing ties the fields together, so any subType may sit beside any type.
 */
public class ICScanDeviceInfo {

    // 设备名称
    public String name;
    // 设备类型
    public ICConstant.ICDeviceType type;
    // 设备子类型
    public ICConstant.ICDeviceSubType subType;
    // 设备通信类型
    public ICConstant.ICDeviceCommunicationType communicationType;
    // 设备mac地址
    public String macAddr;
    // 设备服务列表
    public List<String> services;
    // 设备信号
    public Integer rssi;
    /**
     * Unlike rssi and deviceFlag, this field and nodeId are primitive ints, so an instance that
     * was never assigned reports 0 here rather than null.
     */
    public int st_no;
    // 节点ID
    public int nodeId;
    // 设备标志
    public Integer deviceFlag;

    @Override

    public String toString() {
        // String fields are wrapped in single quotes, so an unset name prints as name='null'; the
        // services list is rendered by its own toString.
        return "ICScanDeviceInfo{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", subType=" + subType +
                ", communicationType=" + communicationType +
                ", macAddr='" + macAddr + '\'' +
                ", services=" + services +
                ", rssi=" + rssi +
                ", st_no=" + st_no +
                ", nodeId=" + nodeId +
                ", deviceFlag=" + deviceFlag +
                '}';
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ICConstant.ICDeviceType getType() {
        return type;
    }

    public void setType(ICConstant.ICDeviceType type) {
        this.type = type;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public List<String> getServices() {
        return services;
    }

    /**
     * The list is kept by reference, not copied, so later changes the caller makes to it show up
     * here and in toString.
     */
    public void setServices(List<String> services) {
        this.services = services;
    }

    public Integer getRssi() {
        return rssi;
    }

    /**
     * Accepts null, which toString then prints as rssi=null.
     */
    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public ICConstant.ICDeviceCommunicationType getCommunicationType() {
        return communicationType;
    }

    public void setCommunicationType(ICConstant.ICDeviceCommunicationType communicationType) {
        this.communicationType = communicationType;
    }

    public ICConstant.ICDeviceSubType getSubType() {
        return subType;
    }

    public void setSubType(ICConstant.ICDeviceSubType subType) {
        this.subType = subType;
    }

    public Integer getDeviceFlag() {
        return deviceFlag;
    }

    public void setDeviceFlag(Integer deviceFlag) {
        this.deviceFlag = deviceFlag;
    }

    public int getSt_no() {
        return st_no;
    }

    public void setSt_no(int st_no) {
        this.st_no = st_no;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }
}
