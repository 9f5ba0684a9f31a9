/*
 * Records every ICDeviceManagerDelegate callback as a fixed name string plus one chosen argument,
 * appended to two parallel lists, so that tests can count a callback, list its values or fetch its
 * latest value by name. Every override funnels into record, which subclasses may override to add
 * output while still calling up. No override keeps the device argument. Queries rescan the lists
 * from the start on each call, so their results follow the order in which the callbacks arrived.
 */
package cn.galvilio.icdevicemanager;

import java.util.ArrayList;
import java.util.List;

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
 * The app's delegate: keeps every callback, on the main thread, as its name and the value it
 * carries (the last argument).
 */
public class RecordingDelegate implements ICDeviceManagerDelegate {
    /**
     * record appends to both lists in step, so index i of names and index i of values always
     * describe the same callback; all and last rely on that pairing.
     */
    public final List<String> names = new ArrayList<>();
    public final List<Object> values = new ArrayList<>();

    /**
     * This is the single path for every callback, so an override sees all events, but it must call
     * super or count, all and last will find nothing.
     */
    protected void record(String name, Object value) {
        names.add(name);
        values.add(value);
    }

    /**
     * Matches are exact and case-sensitive, and the lists are scanned linearly; a name that never
     * arrived, or a misspelled one, gives 0 rather than an error.
     */
    public int count(String name) {
        int n = 0;
        for (String s : names) {
            n += s.equals(name) ? 1 : 0;
        }
        return n;
    }

    /**
     * The values of every call of that name, in order.
     */
    public <T> List<T> all(String name) {
        // The cast to T is unchecked, so a wrong T fails only where the caller uses an element.
        // The element type is whatever that name's override stored: an Object[] pair for
        // onReceiveMeasureStepData, a boxed Integer for onReceiveBattery, and so on.
        List<T> list = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(name)) {
                list.add((T) values.get(i));
            }
        }
        return list;
    }

    public <T> T last(String name) {
        List<T> list = all(name);
        // This gives null both when the name never arrived and when its latest value was null, so
        // callers can't tell the two apart.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    @Override public void onInitFinish(boolean flag) { record("onInitFinish", flag); }
    @Override public void onBleState(ICConstant.ICBleState state) { record("onBleState", state); }
    /**
     * Only the new state is kept, so with several devices the records can't be told apart by
     * device.
     */
    @Override public void onDeviceConnectionChanged(ICDevice device, ICConstant.ICDeviceConnectState status) { record("onDeviceConnectionChanged", status); }
    /**
     * node_id is dropped too; only the state is kept.
     */
    @Override public void onNodeConnectionChanged(ICDevice device, int node_id, ICConstant.ICDeviceConnectState status) { record("onNodeConnectionChanged", status); }
    @Override public void onReceiveWeightData(ICDevice device, ICWeightData data) { record("onReceiveWeightData", data); }
    @Override public void onReceiveKitchenScaleData(ICDevice device, ICKitchenScaleData data) { record("onReceiveKitchenScaleData", data); }
    @Override public void onReceiveKitchenScaleUnitChanged(ICDevice device, ICConstant.ICKitchenScaleUnit unit) { record("onReceiveKitchenScaleUnitChanged", unit); }
    @Override public void onReceiveCoordData(ICDevice device, ICCoordData data) { record("onReceiveCoordData", data); }
    @Override public void onReceiveRulerData(ICDevice device, ICRulerData data) { record("onReceiveRulerData", data); }
    @Override public void onReceiveRulerHistoryData(ICDevice device, ICRulerData data) { record("onReceiveRulerHistoryData", data); }
    @Override public void onReceiveWeightCenterData(ICDevice device, ICWeightCenterData data) { record("onReceiveWeightCenterData", data); }
    @Override public void onReceiveWeightUnitChanged(ICDevice device, ICConstant.ICWeightUnit unit) { record("onReceiveWeightUnitChanged", unit); }
    @Override public void onReceiveRulerUnitChanged(ICDevice device, ICConstant.ICRulerUnit unit) { record("onReceiveRulerUnitChanged", unit); }
    @Override public void onReceiveRulerMeasureModeChanged(ICDevice device, ICConstant.ICRulerMeasureMode mode) { record("onReceiveRulerMeasureModeChanged", mode); }
    /**
     * This is the only callback that keeps two arguments: it stores a new two-element array of
     * step, then data, which readers unpack by position.
     */
    @Override public void onReceiveMeasureStepData(ICDevice device, ICConstant.ICMeasureStep step, Object data) { record("onReceiveMeasureStepData", new Object[]{step, data}); }
    @Override public void onReceiveWeightHistoryData(ICDevice device, ICWeightHistoryData data) { record("onReceiveWeightHistoryData", data); }
    @Override public void onReceiveSkipData(ICDevice device, ICSkipData data) { record("onReceiveSkipData", data); }
    @Override public void onReceiveHistorySkipData(ICDevice device, ICSkipData data) { record("onReceiveHistorySkipData", data); }
    /**
     * Only power is kept; otherInfo is dropped.
     */
    @Override public void onReceiveBattery(ICDevice device, int power, Object otherInfo) { record("onReceiveBattery", power); }
    /**
     * Only the percentage is recorded; the ICUpgradeStatus argument is dropped.
     */
    @Override public void onReceiveUpgradePercent(ICDevice device, ICConstant.ICUpgradeStatus status, int percent) { record("onReceiveUpgradePercent", percent); }
    @Override public void onReceiveDeviceInfo(ICDevice device, ICDeviceInfo deviceInfo) { record("onReceiveDeviceInfo", deviceInfo); }
    /**
     * The data is kept but step is dropped.
     */
    @Override public void onReceiveDebugData(ICDevice device, int step, Object data) { record("onReceiveDebugData", data); }
    @Override public void onReceiveConfigWifiResult(ICDevice device, ICConstant.ICConfigWifiState state) { record("onReceiveConfigWifiResult", state); }
    @Override public void onReceiveHR(ICDevice device, int hr) { record("onReceiveHR", hr); }
    @Override public void onReceiveUserInfo(ICDevice device, ICUserInfo info) { record("onReceiveUserInfo", info); }
    @Override public void onReceiveRSSI(ICDevice device, int rssi) { record("onReceiveRSSI", rssi); }
}
