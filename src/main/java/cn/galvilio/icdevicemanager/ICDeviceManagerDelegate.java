package cn.galvilio.icdevicemanager;

import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * Callbacks through which the device manager reports state changes and received data for each
 * device.
 */
public interface ICDeviceManagerDelegate {
    /**
     * init finish
     * @param flag
     */
    public void onInitFinish(boolean flag);
    /**
     * ble state
     * @param state
     */
    public void onBleState(ICConstant.ICBleState state);
    /**
     * devices connection changed
     * @param device
     * @param status
     */
    public void onDeviceConnectionChanged(ICDevice device, final ICConstant.ICDeviceConnectState status);

    /**
     * Like onDeviceConnectionChanged, but for a single node of the device, identified by node_id.
     * It uses the same connect-state values.
     */
    public void onNodeConnectionChanged(ICDevice device, int node_id, final ICConstant.ICDeviceConnectState status);
    /**
     * receive weight data
     * @param device
     * @param data
     */
    public void onReceiveWeightData(final ICDevice device, final ICWeightData data);
    /**
     * receive kitchen scale data
     * @param device
     * @param data
     */
    public void onReceiveKitchenScaleData(ICDevice device, ICKitchenScaleData data);

    /**
     * kitchen scale config changed
     * @param device
     * @param unit
     */
     public void onReceiveKitchenScaleUnitChanged(final ICDevice device, final ICConstant.ICKitchenScaleUnit unit);
    /**
     * @param device
     * @param data
     */
    public void onReceiveCoordData(ICDevice device, ICCoordData data);
    /**
     * @param device
     * @param data
     */
    public void onReceiveRulerData(final ICDevice device, final ICRulerData data);
    /**
     * @param device
     * @param data
     */
    public void onReceiveRulerHistoryData(ICDevice device, ICRulerData data);
    /**
     * @param device
     * @param data
     */
    public void onReceiveWeightCenterData(final ICDevice device, final ICWeightCenterData data);
    /**
     * @param device
     * @param unit
     */
    public void onReceiveWeightUnitChanged(final ICDevice device, final ICConstant.ICWeightUnit unit);

    /**
     * @param device
     * @param unit
     */
    public void onReceiveRulerUnitChanged(final ICDevice device, final ICConstant.ICRulerUnit unit);

    /**
     * @param device
     * @param mode
     */
    public void onReceiveRulerMeasureModeChanged(final ICDevice device, final ICConstant.ICRulerMeasureMode mode);

    /**
     * @param device
     * @param step
     * @param data
     */
    void onReceiveMeasureStepData(final ICDevice device, final ICConstant.ICMeasureStep step, final Object data);

    /**
     * @param device
     * @param weightHistoryData
     */
    public void onReceiveWeightHistoryData(ICDevice device, ICWeightHistoryData weightHistoryData);

    /**
     * @param device
     * @param data
     */
    public void onReceiveSkipData(final ICDevice device, final ICSkipData data);

    /**
     * @param device
     * @param data
     */
    public void onReceiveHistorySkipData(final ICDevice device, final ICSkipData data);

    /**
     * @param device
     * @param power
     * @param otherInfo
     */
    public void onReceiveBattery(final ICDevice device, final int power, final Object otherInfo);
    /**
     * @param device
     * @param upgradeStatus
     * @param percent
     */
    public void onReceiveUpgradePercent(final ICDevice device, final ICConstant.ICUpgradeStatus upgradeStatus, final int percent);
    /**
     * @param device
     * @param deviceInfo
     */
    public void onReceiveDeviceInfo(final ICDevice device, final ICDeviceInfo deviceInfo);
    /**
     * @param device
     * @param step
     * @param data
     */
    void onReceiveDebugData(final ICDevice device, final int step, final Object data);

    /**
     * @param device
     * @param configWifiState
     */
    public void onReceiveConfigWifiResult(final ICDevice device, final ICConstant.ICConfigWifiState configWifiState);

    /**
     * @param device
     * @param hr
     */
    public void onReceiveHR(final ICDevice device, final int hr);

    /**
     * @param device
     * @param info
     */
    public void onReceiveUserInfo(final ICDevice device, final ICUserInfo info);

    /**
     * Reports the received signal strength for the device as a plain int. No unit or range is
     * enforced by this interface.
     */
    public void onReceiveRSSI(final ICDevice device, final int rssi);
}
