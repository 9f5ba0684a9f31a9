/*
 * Base class for per-device workers. The constructor subscribes to BLE upload events and setting
 * commands. onNotificationCallBack sorts each event before calling the matching hook: setting
 * commands by MAC address, adapter state changes to every worker, everything else by peripheral
 * identifier. Requests go out as ICBlePublishEvents tagged with scanInfo.identifier, and their
 * results come back as upload events for the same identifier, so each request helper pairs with
 * one hook. A subclass sets up in initWorker, ends through stop(), reports with postWorkerOver and
 * is finally released by dealloc.
 */
package cn.galvilio.icdevicemanager.manager.worker.base;

import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent.ICBlePublishEventType;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePBaseModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePScanModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePSetNotifyModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUConnectModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanServiceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUSetNotifyModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUStateModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUWriteDataResultModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The link between one device's worker and the BLE handler. It receives the handler's events for
 * its peripheral (scanInfo.identifier) and the app's setting commands for its device and calls
 * the matching on… method; its helpers post the worker's BLE requests, and postWorkerEvent,
 * postWorkerOver and postFeedBackSettingEvent report to the device manager. Runs on the SDK's
 * work thread.
 */
public abstract class ICBaseWorker implements ICNotificationCenter.ICNotificationCallBack {

    /**
     * One command split into the packets to write, in order.
     */
    public static class ICBleWriteDataObject {
        public List<byte[]> datas;
        public int eventId;
    }

    /**
     * Holds this same object, so code inside lambdas or inner classes can name the worker.
     */
    public ICBaseWorker self = this;
    public ICDevice device;
    public ICUserInfo userInfo;
    public List<ICUserInfo> userInfoList = new ArrayList<>();
    /**
     * Its identifier selects which events reach this worker and tags every request. Until it is
     * set, device events are dropped and any request helper throws a NullPointerException on it.
     */
    public ICBleUScanDeviceModel scanInfo;
    /**
     * Starts disconnected and is updated only by connection-change events, before onConnectState
     * runs.
     */
    public ICConstant.ICDeviceConnectState state = ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
    /**
     * Set by stop() and never cleared in this class.
     */
    public boolean bStop;

    public ICBaseWorker() {
        // Subscribing here means events can arrive before the fields are set. device must be set
        // before a setting command comes, since its MAC address is read for the match.
        ICNotificationCenter.subscribe(ICBleUploadEvent.class, this);
        ICNotificationCenter.subscribe(ICSettingPublishEvent.class, this);
    }

    /**
     * Starts the worker once device, scanInfo and userInfo are set.
     */
    public abstract void initWorker();

    public abstract void onBleStateChange(ICConstant.ICBleState state);

    public abstract void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object model);

    /**
     * Stops receiving events; the worker is done.
     */
    public void dealloc() {
        // After this no events arrive, including a later disconnection, so it belongs after the
        // worker's last needed event.
        ICNotificationCenter.unsubscribe(this);
    }

    /**
     * Ends the connection; the worker reports its end when the disconnection comes.
     */
    public void stop() {
        // The flag is set before the disconnect request goes out, so it is already true when the
        // resulting disconnection reaches onConnectState.
        bStop = true;
        cancelConnect();
    }

    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {
    }

    public void onDiscoverServices(List<String> services, Exception error) {
    }

    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {
    }

    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception error) {
    }

    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception error) {
    }

    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception error) {
    }

    public void onScanDevice(ICBleUScanDeviceModel model) {
    }

    public void onUpdateUserInfo(ICUserInfo userInfo, ICUserInfo oldUserInfo) {
        // The default keeps only the new user; oldUserInfo is ignored here.
        this.userInfo = userInfo;
    }

    /**
     * Called after userInfoList has been set to the new list.
     */
    public void onUpdateUserInfoList(List<ICUserInfo> userInfoList) {
    }

    @Override
    public void onNotificationCallBack(ICBaseEvent event) {
        if (event instanceof ICSettingPublishEvent) {
            ICSettingPublishEvent e = (ICSettingPublishEvent) event;
            // isEqualMac normalises both addresses, so a command for "a1-b2-…" still reaches the
            // worker whose device has "A1:B2:…".
            if (ICCommon.isEqualMac(e.device.macAddr, device.macAddr)) {
                onSettingCmdEvent(e.eventId, e.code, e.model);
            }
            // Setting events return here so they never reach the cast to ICBleUploadEvent below.
            return;
        }
        // The worker subscribes to only two event classes, so anything else is an upload event.
        ICBleUploadEvent e = (ICBleUploadEvent) event;
        if (e.type == ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeStateChanged) {
            // Adapter state changes are checked before the identifier filter, so every worker
            // hears them, even one without scanInfo.
            onBleStateChange(((ICBleUStateModel) e.model).state);
            return;
        }
        // Events for other peripherals, and any event while scanInfo is unset, are dropped.
        if (scanInfo == null || !scanInfo.identifier.equals(e.identifier)) {
            return;
        }
        switch (e.type) {
            case ICBleUploadEventTypeConnectChanged: {
                ICBleUConnectModel m = (ICBleUConnectModel) e.model;
                // A missing model counts as disconnected. The field is updated first so the hook
                // and anything it calls see the new state.
                state = m == null ? ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected : m.state;
                onConnectState(state, e.error);
            }
            break;
            case ICBleUploadEventTypeDiscoverService: {
                ICBleUScanServiceModel m = (ICBleUScanServiceModel) e.model;
                // Without a model the hooks still run, with null values and whatever error the
                // event carries.
                onDiscoverServices(m == null ? null : m.services, e.error);
            }
            break;
            case ICBleUploadEventTypeDiscoverCharacteristic: {
                ICBleUScanCharacteristicModel m = (ICBleUScanCharacteristicModel) e.model;
                onDiscoverCharacteristics(m == null ? null : m.service, m == null ? null : m.characteristics, e.error);
            }
            break;
            case ICBleUploadEventTypeReadData: {
                ICBleUReadDataModel m = (ICBleUReadDataModel) e.model;
                onUploadData(m == null ? null : m.data, m == null ? null : m.service, m == null ? null : m.characteristic, e.error);
            }
            break;
            case ICBleUploadEventTypeWriteData: {
                ICBleUWriteDataResultModel m = (ICBleUWriteDataResultModel) e.model;
                onWriteResult(m == null ? null : m.service, m == null ? null : m.characteristic, e.error);
            }
            break;
            case ICBleUploadEventTypeSetNotify: {
                ICBleUSetNotifyModel m = (ICBleUSetNotifyModel) e.model;
                onUpdateNotificationState(m == null ? null : m.service, m == null ? null : m.characteristic, e.error);
            }
            break;
            case ICBleUploadEventTypeScanDevice:
                // Only advertisements whose identifier matches scanInfo get here, so a scan
                // started by startScan reports only this worker's peripheral.
                onScanDevice((ICBleUScanDeviceModel) e.model);
                break;
            default:
                break;
        }
    }

    private void publish(ICBlePublishEventType type, ICBlePBaseModel model, Object obj) {
        // Every request carries scanInfo.identifier, the same identifier the upload events are
        // matched against.
        ICNotificationCenter.post(ICBlePublishEvent.create(type, scanInfo.identifier, model, obj));
    }

    public void connect() {
        // The outcome comes back through onConnectState.
        publish(ICBlePublishEventType.ICBlePublishEventTypeConnect, null, null);
    }

    public void cancelConnect() {
        publish(ICBlePublishEventType.ICBlePublishEventTypeDisconnect, null, null);
    }

    public void discoverServices() {
        // The service list comes back through onDiscoverServices.
        publish(ICBlePublishEventType.ICBlePublishEventTypeDiscoverService, null, null);
    }

    public void discoverCharacteristics(String service) {
        // The scan model gets a null first argument and a one-entry map from the service to a null
        // characteristic list; results come back through onDiscoverCharacteristics.
        publish(ICBlePublishEventType.ICBlePublishEventTypeDiscoverCharacteristic,
                new ICBlePScanModel(null, Collections.<String, List<String>>singletonMap(service, null)), null);
    }

    public void readData(String service, String characteristic) {
        ICBlePReadDataModel model = new ICBlePReadDataModel();
        model.service = service;
        model.characteristic = characteristic;
        // The value read comes back through onUploadData, the same hook used for every ReadData
        // event.
        publish(ICBlePublishEventType.ICBlePublishEventTypeReadValue, model, null);
    }

    public void writeData(byte[] data, String service, String characteristic, ICBlePWriteDataModel.ICBlePWriteDataType type) {
        ICBlePWriteDataModel model = new ICBlePWriteDataModel();
        model.data = data;
        model.service = service;
        model.characteristic = characteristic;
        model.type = type;
        // Each call publishes one packet; the outcome comes back through onWriteResult.
        publish(ICBlePublishEventType.ICBlePublishEventTypeWriteValue, model, null);
    }

    public void setNotify(boolean enable, String service, String characteristic) {
        ICBlePSetNotifyModel model = new ICBlePSetNotifyModel();
        model.enable = enable;
        model.service = service;
        model.characteristic = characteristic;
        // The outcome comes back through onUpdateNotificationState.
        publish(ICBlePublishEventType.ICBlePublishEventTypeSetNotify, model, null);
    }

    /**
     * Scans without a filter, for readings in advertisements.
     */
    public void startScan() {
        publish(ICBlePublishEventType.ICBlePublishEventTypeStartScan, null, null);
    }

    public void stopScan() {
        publish(ICBlePublishEventType.ICBlePublishEventTypeStopScan, null, null);
    }

    public void postAdv(byte[] data) {
        // The payload travels in the event's object slot, with no model.
        publish(ICBlePublishEventType.ICBlePublishEventTypePostAdv, null, data);
    }

    public void postWorkerEvent(ICWUploadEvent.ICWUploadEventType type, Object data) {
        postWorkerEvent(type, data, null);
    }

    private void postWorkerEvent(ICWUploadEvent.ICWUploadEventType type, Object data, Integer eventId) {
        ICWUploadEvent event = new ICWUploadEvent();
        // event.worker tells the receiver which worker sent it.
        event.worker = this;
        event.type = type;
        event.data = data;
        event.eventId = eventId;
        ICNotificationCenter.post(event);
    }

    /**
     * Reports that the worker has ended; the device manager frees it.
     */
    public void postWorkerOver() {
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeWorkerOver, null);
    }

    /**
     * Answers the setting command with the given event id.
     */
    public void postFeedBackSettingEvent(Integer eventId, ICConstant.ICSettingCallBackCode code) {
        // The result code travels as the event data, with the eventId of the command being
        // answered.
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeSettingFeedBack, code, eventId);
    }
}
