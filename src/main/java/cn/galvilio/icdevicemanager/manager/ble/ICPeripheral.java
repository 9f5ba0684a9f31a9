/*
 * Groups the Android Bluetooth device and GATT objects for one peripheral with its address, name,
 * services, and type and connection fields.
 */
package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.HashMap;
import java.util.List;

/**
 * Mutable holder for one BLE peripheral's state. Fields are public and assigned directly, without
 * checks or synchronization.
 */
public class ICPeripheral {

    public BluetoothDevice peripheral;
    public String macAddr;
    public String broadcastName;

    /**
     * services holds plain strings, while gattServices maps string keys to the platform's service
     * objects.
     */
    public List<String> services;
    public HashMap<String, BluetoothGattService> gattServices;
    public String identifier;
    /**
     * Stays null until some code assigns a connection, like every reference field here.
     */
    public BluetoothGatt gatt;

    public ICConstant.ICDeviceCommunicationType communication_type;
    public ICConstant.ICDeviceType deviceType;
    public ICConstant.ICDeviceConnectState connectState;
    public int deviceSubType;
    public int subType;
    public int lastConnectTime;
    public int deviceFlag;
    public int protocolVer;
    public int nodeId;

}
