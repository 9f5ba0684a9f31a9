/*
 * Routes everything between the app and the BLE layer through ICNotificationCenter events. App
 * calls hop onto the work thread, where the device, per-device user and worker maps are read and
 * changed. BLE events report scan hits and searched devices, and a Search hit for an added scale
 * creates its worker. Worker events return to the app as delegate calls posted to the main thread.
 * A worker's WorkerOver frees it and, if the device is still added, starts a new search. The
 * setting manager shares this state through checkDevice, setDeviceUserInfo and its feedback hook.
 */
package cn.galvilio.icdevicemanager;

import android.content.Context;

import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.manager.algorithms.ICBodyFatAlgorithmsImpl;
import cn.galvilio.icdevicemanager.manager.ble.ICBleHandler;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleBroadcastWoker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleV3Worker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent.ICBlePublishEventType;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePSearchModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUStateModel;
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's start class. The app starts it with its Context and a delegate, adds the devices it
 * wants to hear from and receives their data through the delegate. Requests run on the SDK's work
 * thread; the app's callbacks arrive on the main thread.
 */
public class ICDeviceManager implements ICNotificationCenter.ICNotificationCallBack {

    /**
     * Receives each recognised device while a scan runs.
     */
    public interface ICScanDeviceDelegate {
        void onScanResult(ICScanDeviceInfo deviceInfo);
    }

    /**
     * Eager singleton returned by shared(); all the state below belongs to this one instance.
     */
    private static final ICDeviceManager ___gDeviceManager = new ICDeviceManager();

    /**
     * Volatile because setDelegate may run on any thread, while callDelegate reads the field on
     * the main thread.
     */
    private volatile ICDeviceManagerDelegate _delegate;
    /**
     * Non-null exactly while a scan is wanted; scanDevice and stopScan use it as the scanning
     * flag.
     */
    private ICScanDeviceDelegate _scanDelegate;
    /**
     * Read and written only inside work-thread tasks, which is what makes init and deInit
     * idempotent.
     */
    private boolean _isInit;
    /**
     * Default user for every worker whose device has no entry in _deviceUsers; starts as an empty
     * ICUserInfo.
     */
    private ICUserInfo _userInfo = new ICUserInfo();
    private List<ICUserInfo> _userInfoList = new ArrayList<>();
    // Keyed by the device's MAC address in ICCommon.prettyMacAddr form.
    private final Map<String, ICDevice> _devices = new HashMap<>();
    /**
     * Users given to single devices by setDeviceUserInfo, keyed like _devices; an entry is removed
     * with its device and cleared by deInit.
     */
    private final Map<String, ICUserInfo> _deviceUsers = new HashMap<>();
    /**
     * At most one worker per key, present from the Search hit that created it until its WorkerOver
     * is handled; a key in _devices with no worker here is still being searched for.
     */
    private final Map<String, ICBaseWorker> _workers = new HashMap<>();
    /**
     * Built with this manager so it can ask checkDevice and pass device users on.
     */
    private final ICSettingManagerImpl _settingManager = new ICSettingManagerImpl(this);

    public static ICDeviceManager shared() {
        return ___gDeviceManager;
    }

    public void setDelegate(ICDeviceManagerDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * Starts the SDK: the BLE handler comes up, then onInitFinish(true) and onBleState report.
     */
    public void initMgrWithContext(Context context) {
        // Stored at once on the caller's thread, as the application context, so it is set before
        // the work-thread task below runs.
        ICConfigManager.shared().setContext(context.getApplicationContext());
        ICThreadManager.shared().runOnWorkThread(() -> {
            // A second call before deInit does nothing, not even a second onInitFinish.
            if (_isInit) {
                return;
            }
            ICNotificationCenter.initCenter();
            // Subscribed before the BLE handler is reached, so BLE and worker events posted from
            // then on reach onNotificationCallBack.
            ICNotificationCenter.subscribe(ICBleUploadEvent.class, this);
            ICNotificationCenter.subscribe(ICWUploadEvent.class, this);
            _isInit = true;
            // Posted to the main thread, so the app sees onInitFinish only after this task has
            // finished.
            callDelegate(d -> d.onInitFinish(true));
            ICBleHandler.shared();
        });
    }

    /**
     * Stops the SDK: every worker and the BLE handler are released.
     */
    public void deInit() {
        ICThreadManager.shared().runOnWorkThread(() -> {
            if (!_isInit) {
                return;
            }
            // Cleared first, and the workers are dropped below, so any onWorkerOver task still
            // queued finds no registered worker and starts no search.
            _isInit = false;
            // Each worker is deallocated directly; the app's delegate, user and user list survive
            // and apply again after the next init.
            for (ICBaseWorker worker : _workers.values()) {
                worker.dealloc();
            }
            _workers.clear();
            _devices.clear();
            _deviceUsers.clear();
            _scanDelegate = null;
            ICBleHandler.shared().deInit();
            ICNotificationCenter.deInit();
        });
    }

    public ICDeviceManagerSettingManager getSettingManager() {
        return _settingManager;
    }

    public ICBodyFatAlgorithmsManager getBodyFatAlgorithmsManager() {
        return ICBodyFatAlgorithmsImpl.shared();
    }

    /**
     * The user whose body data goes to the scales (and to the algorithms), unless setUserInfo of
     * the setting manager gave a device its own.
     */
    public void updateUserInfo(ICUserInfo userInfo) {
        ICThreadManager.shared().runOnWorkThread(() -> {
            // Also the user that createWorker hands to workers created later.
            _userInfo = userInfo;
            for (Map.Entry<String, ICBaseWorker> entry : _workers.entrySet()) {
                // Only workers of devices without their own user are told, each receiving the new
                // user together with the one it currently holds.
                if (!_deviceUsers.containsKey(entry.getKey())) {
                    entry.getValue().onUpdateUserInfo(userInfo, entry.getValue().userInfo);
                }
            }
        });
    }

    /**
     * All the users, for scales that keep a user list.
     */
    public void setUserList(List<ICUserInfo> userInfos) {
        ICThreadManager.shared().runOnWorkThread(() -> {
            // The same list object is stored here, set on every current worker and given to future
            // ones by createWorker; it is set on each worker before onUpdateUserInfoList, so the
            // worker already holds it when notified.
            _userInfoList = userInfos;
            for (ICBaseWorker worker : _workers.values()) {
                worker.userInfoList = userInfos;
                worker.onUpdateUserInfoList(userInfos);
            }
        });
    }

    public void setSDKMode(ICConstant.ICSDKMode mode) {
        ICThreadManager.shared().runOnWorkThread(() -> {
            // Stored before the global event is posted, so subscribers that read ICConfigManager
            // on that event see the new mode.
            ICConfigManager.shared().sdkMode = mode;
            ICGPublishEvent event = new ICGPublishEvent();
            event.type = ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeSDKModeChanged;
            ICNotificationCenter.post(event);
        });
    }

    /**
     * Scans until stopScan; each recognised advertisement reaches the delegate.
     */
    public void scanDevice(ICScanDeviceDelegate delegate) {
        ICThreadManager.shared().runOnWorkThread(() -> {
            // Read before the delegate is replaced, so a second scanDevice during a scan only
            // swaps the delegate and posts no second StartScan; before init the delegate is kept
            // but no scan starts.
            boolean scanning = _scanDelegate != null;
            _scanDelegate = delegate;
            if (_isInit && !scanning) {
                ICNotificationCenter.post(ICBlePublishEvent.create(ICBlePublishEventType.ICBlePublishEventTypeStartScan, null, null, null));
            }
        });
    }

    public void stopScan() {
        ICThreadManager.shared().runOnWorkThread(() -> {
            // StopScan goes out only when a scan was wanted; the delegate is dropped either way,
            // so later scan hits are ignored.
            if (_isInit && _scanDelegate != null) {
                ICNotificationCenter.post(ICBlePublishEvent.create(ICBlePublishEventType.ICBlePublishEventTypeStopScan, null, null, null));
            }
            _scanDelegate = null;
        });
    }

    /**
     * The device stays added, and its data keeps coming, until removeDevice.
     */
    public void addDevice(ICDevice device, ICConstant.ICAddDeviceCallBack callBack) {
        ICThreadManager.shared().runOnWorkThread(() -> {
            ICConstant.ICAddDeviceCallBackCode code;
            // The checks run in this order, so a null device before init, for example, reports
            // SDKNotInit rather than DeviceParamError.
            if (!_isInit) {
                code = ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndSDKNotInit;
            } else if (!hasMac(device)) {
                code = ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndDeviceParamError;
            } else if (_devices.containsKey(key(device))) {
                code = ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndExist;
            } else {
                _devices.put(key(device), device);
                // No worker is made here; it appears when the search reports the device back in
                // onBleEvent.
                search(device, ICBlePublishEventType.ICBlePublishEventTypeSearch);
                code = ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeSuccess;
            }
            final ICConstant.ICAddDeviceCallBackCode result = code;
            // The app's callback always runs on the main thread, whatever the outcome.
            ICThreadManager.shared().runOnMainThread(() -> callBack.onCallBack(device, result));
        });
    }

    /**
     * Stops the device's worker, which is freed when it has ended.
     */
    public void removeDevice(ICDevice device, ICConstant.ICRemoveDeviceCallBack callBack) {
        ICThreadManager.shared().runOnWorkThread(() -> {
            ICConstant.ICRemoveDeviceCallBackCode code;
            if (!_isInit) {
                code = ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndSDKNotInit;
            } else if (!hasMac(device)) {
                code = ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndDeviceParamError;
            } else if (_devices.remove(key(device)) == null) {
                code = ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndNotExist;
            } else {
                _deviceUsers.remove(key(device));
                ICBaseWorker worker = _workers.get(key(device));
                if (worker != null) {
                    // The worker stays in _workers until its WorkerOver is handled; a device
                    // re-added before then waits, and onWorkerOver searches for it again.
                    worker.stop();
                } else {
                    // Without a worker the device was only being searched for, so the pending
                    // search is cancelled.
                    search(device, ICBlePublishEventType.ICBlePublishEventTypeStopSearch);
                }
                code = ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeSuccess;
            }
            final ICConstant.ICRemoveDeviceCallBackCode result = code;
            ICThreadManager.shared().runOnMainThread(() -> callBack.onCallBack(device, result));
        });
    }

    /**
     * Gives the device its own user (the setting manager's setUserInfo).
     */
    void setDeviceUserInfo(ICDevice device, ICUserInfo userInfo) {
        ICThreadManager.shared().runOnWorkThread(() -> {
            // Devices that are not added are ignored, so the call takes effect only after
            // addDevice.
            if (device == null || !_devices.containsKey(key(device))) {
                return;
            }
            // Kept even when there is no worker yet, so createWorker hands this user to the
            // device's next worker.
            _deviceUsers.put(key(device), userInfo);
            ICBaseWorker worker = _workers.get(key(device));
            if (worker != null) {
                worker.onUpdateUserInfo(userInfo, worker.userInfo);
            }
        });
    }

    /**
     * Why a setting for the device cannot be sent now, or null when its worker can take it. Runs
     * on the work thread.
     */
    ICConstant.ICSettingCallBackCode checkDevice(ICDevice device) {
        // The order reports the most basic failure first; a device that is added but not yet
        // found, for example, gets DeviceDisConnected.
        if (!_isInit) {
            return ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSDKNotInit;
        }
        if (!hasMac(device) || !_devices.containsKey(key(device))) {
            return ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeDeviceNotFound;
        }
        if (!_workers.containsKey(key(device))) {
            return ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeDeviceDisConnected;
        }
        return null;
    }

    @Override
    public void onNotificationCallBack(ICBaseEvent event) {
        // Any other event class falls through untouched.
        if (event instanceof ICBleUploadEvent) {
            onBleEvent((ICBleUploadEvent) event);
        } else if (event instanceof ICWUploadEvent) {
            onWorkerEvent((ICWUploadEvent) event);
        }
    }

    private void onBleEvent(ICBleUploadEvent event) {
        switch (event.type) {
            case ICBleUploadEventTypeStateChanged: {
                ICConstant.ICBleState state = ((ICBleUStateModel) event.model).state;
                callDelegate(d -> d.onBleState(state));
                // Power-on restarts the search for every added device that has no worker, such as
                // one added while Bluetooth was off.
                if (state == ICConstant.ICBleState.ICBleStatePoweredOn) {
                    for (Map.Entry<String, ICDevice> entry : _devices.entrySet()) {
                        if (!_workers.containsKey(entry.getKey())) {
                            search(entry.getValue(), ICBlePublishEventType.ICBlePublishEventTypeSearch);
                        }
                    }
                }
            }
            break;
            case ICBleUploadEventTypeScanDevice: {
                // Copied to a local first, so the main-thread task keeps the delegate even if
                // stopScan clears the field in the meantime.
                ICScanDeviceDelegate delegate = _scanDelegate;
                if (delegate != null) {
                    ICScanDeviceInfo info = scanDeviceInfo((ICBleUScanDeviceModel) event.model);
                    ICThreadManager.shared().runOnMainThread(() -> delegate.onScanResult(info));
                }
            }
            break;
            case ICBleUploadEventTypeSearch: {
                ICBleUScanDeviceModel model = (ICBleUScanDeviceModel) event.model;
                // Normalised the same way as key(), so the lookup matches the keys addDevice
                // stored.
                String key = ICCommon.prettyMacAddr(model.macAddr);
                ICDevice device = _devices.get(key);
                // A further hit for a device that already has a worker is ignored, which keeps one
                // worker per device.
                if (device != null && !_workers.containsKey(key)) {
                    createWorker(key, device, model);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * A connected scale gets the V3 worker, a broadcast one the broadcast worker; other kinds of
     * device have no worker here.
     */
    private void createWorker(String key, ICDevice device, ICBleUScanDeviceModel model) {
        // Only weight, fat and fat-with-temperature scales get a worker; for any other type the
        // device stays added without one, and later Search hits try again.
        if (model.type != ICConstant.ICDeviceType.ICDeviceTypeWeightScale
                && model.type != ICConstant.ICDeviceType.ICDeviceTypeFatScale
                && model.type != ICConstant.ICDeviceType.ICDeviceTypeFatScaleWithTemperature) {
            return;
        }
        ICBaseWorker worker;
        if (model.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            worker = new ICWeightScaleV3Worker();
        } else if (model.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            worker = new ICWeightScaleBroadcastWoker();
        } else {
            return;
        }
        worker.device = device;
        worker.scanInfo = model;
        // The device's own user takes precedence over the global _userInfo.
        worker.userInfo = _deviceUsers.containsKey(key) ? _deviceUsers.get(key) : _userInfo;
        worker.userInfoList = _userInfoList;
        // Registered before initWorker, so a Search hit that arrives during init finds the key and
        // creates no second worker.
        _workers.put(key, worker);
        worker.initWorker();
    }

    private void onWorkerEvent(ICWUploadEvent event) {
        ICBaseWorker worker = event.worker;
        ICDevice device = worker.device;
        Object data = event.data;
        switch (event.type) {
            case ICWUploadEventTypeWorkerOver:
                // Freed after the event that ended it has reached every subscriber.
                ICThreadManager.shared().runOnWorkThread(() -> onWorkerOver(worker));
                break;
            case ICWUploadEventTypeSettingFeedBack:
                // The event id lets the setting manager find the callback of the command this
                // feedback answers.
                _settingManager.onFeedBack(event.eventId, (ICConstant.ICSettingCallBackCode) data);
                break;
            case ICWUploadEventTypeConnected:
                callDelegate(d -> d.onDeviceConnectionChanged(device, ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected));
                break;
            case ICWUploadEventTypeDisConnected:
                callDelegate(d -> d.onDeviceConnectionChanged(device, ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected));
                break;
            case ICWUploadEventTypeUploadDataEx: {
                ICWUUploadDataExModel model = (ICWUUploadDataExModel) data;
                callDelegate(d -> d.onReceiveMeasureStepData(device, model.step, model.model));
            }
            break;
            case ICWUploadEventTypeUploadDeviceInfo:
                callDelegate(d -> d.onReceiveDeviceInfo(device, (ICScaleDeviceInfo) data));
                break;
            case ICWUploadEventTypeUploadHistoryData:
                callDelegate(d -> d.onReceiveWeightHistoryData(device, (ICWeightHistoryData) data));
                break;
            case ICWUploadEventTypeUploadData:
                onUploadData(device, data);
                break;
            default:
                break;
        }
    }

    /**
     * Weight and balance records, or a map whose "type" says what it holds: 1 the unit shown on
     * the scale, 11 the battery level, 10 the Wi-Fi configuration state.
     */
    private void onUploadData(ICDevice device, Object data) {
        if (data instanceof ICWeightData) {
            callDelegate(d -> d.onReceiveWeightData(device, (ICWeightData) data));
        } else if (data instanceof ICWeightCenterData) {
            callDelegate(d -> d.onReceiveWeightCenterData(device, (ICWeightCenterData) data));
        } else if (data instanceof Map) {
            Map<String, Integer> dict = (Map<String, Integer>) data;
            // Each map type carries its own key: unit for 1, battery for 11 and state for 10; any
            // other type is dropped.
            int type = dict.get("type");
            if (type == 1) {
                ICConstant.ICWeightUnit unit = ICConstant.ICWeightUnit.valueOf(dict.get("unit"));
                callDelegate(d -> d.onReceiveWeightUnitChanged(device, unit));
            } else if (type == 11) {
                int battery = dict.get("battery");
                // The third argument of onReceiveBattery is always null from this path.
                callDelegate(d -> d.onReceiveBattery(device, battery, null));
            } else if (type == 10) {
                ICConstant.ICConfigWifiState[] states = ICConstant.ICConfigWifiState.values();
                int state = dict.get("state");
                // The state indexes ICConfigWifiState in declaration order; a negative or
                // too-large index, say -1, reports Fail.
                ICConstant.ICConfigWifiState wifiState = state >= 0 && state < states.length ? states[state] : ICConstant.ICConfigWifiState.ICConfigWifiStateFail;
                callDelegate(d -> d.onReceiveConfigWifiResult(device, wifiState));
            }
        }
    }

    /**
     * Frees the worker; a device still added gets a new one from a new search, so that its next
     * connection or weighing comes in.
     */
    private void onWorkerOver(ICBaseWorker worker) {
        // Deallocated first, even when the map holds another worker, or nothing, for this key.
        worker.dealloc();
        String key = key(worker.device);
        // A WorkerOver that arrives after deInit, or for a worker no longer registered under this
        // key, stops here and never removes another worker.
        if (_workers.get(key) != worker) {
            return;
        }
        _workers.remove(key);
        ICDevice device = _devices.get(key);
        // After removeDevice the device is gone and nothing is searched; otherwise the new search
        // lets the next hit create a fresh worker.
        if (_isInit && device != null) {
            search(device, ICBlePublishEventType.ICBlePublishEventTypeSearch);
        }
    }

    /**
     * Posts the device's raw macAddr, not the normalised key.
     */
    private void search(ICDevice device, ICBlePublishEventType type) {
        ICBlePSearchModel model = new ICBlePSearchModel();
        model.macAddr = device.macAddr;
        ICNotificationCenter.post(ICBlePublishEvent.create(type, null, model, null));
    }

    private static ICScanDeviceInfo scanDeviceInfo(ICBleUScanDeviceModel model) {
        ICScanDeviceInfo info = new ICScanDeviceInfo();
        info.name = model.broadcastName;
        info.type = model.type;
        // A pole count of 8 marks the eight-electrode subtype; any other count, zero included,
        // gives the default subtype.
        info.subType = model.pole == 8 ? ICConstant.ICDeviceSubType.ICDeviceSubTypeEightElectrode : ICConstant.ICDeviceSubType.ICDeviceSubTypeDefault;
        info.communicationType = model.communication_type;
        info.macAddr = model.macAddr;
        info.services = model.services;
        info.rssi = model.rssi;
        info.st_no = model.st_no;
        info.nodeId = model.nodeId;
        info.deviceFlag = model.deviceFlag;
        return info;
    }

    private static boolean hasMac(ICDevice device) {
        // A null device, a null address and an empty address all fail: add and remove report
        // DeviceParamError, and checkDevice reports DeviceNotFound.
        return device != null && device.macAddr != null && !device.macAddr.isEmpty();
    }

    private static String key(ICDevice device) {
        // The maps and the Search lookup share this normalised form, so the same device gives the
        // same key on every path.
        return ICCommon.prettyMacAddr(device.macAddr);
    }

    /**
     * Lets callDelegate defer a delegate method to the main thread.
     */
    private interface DelegateCall {
        void call(ICDeviceManagerDelegate delegate);
    }

    private void callDelegate(DelegateCall call) {
        ICThreadManager.shared().runOnMainThread(() -> {
            // Read on the main thread when the task runs, so a delegate set or cleared after
            // posting decides who receives the call, and a null delegate drops it.
            ICDeviceManagerDelegate delegate = _delegate;
            if (delegate != null) {
                call.call(delegate);
            }
        });
    }
}
