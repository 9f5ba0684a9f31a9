/*
 * Runs the Bluetooth LE layer as one shared instance: publish events from ICNotificationCenter
 * arrive in onNotificationCallBack, onHandleEvent dispatches them to the scan, search, connect,
 * GATT and advertising routines, and every outcome goes back out as an ICBleUploadEvent. Most
 * platform callbacks from the scanner and from the single BluetoothGattCallback are moved onto
 * ICThreadManager's work thread. There they are matched to a cached ICPeripheral by MAC address
 * and reported under the identifier generated when the device was first classified. Shared state
 * ties these parts together: _periperals (also persisted through ICCacheManager), per-identifier
 * timeout timers in _timeOutList, scan reference counts with their filter lists, pending MAC
 * searches and per-address set-notify locks in _indicateMap. shared() must build and initialise
 * the instance before any event is handled, and deInit tears it down and clears the singleton so
 * the next shared() starts over.
 */
package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCacheManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICScanRecord;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.err.ICErrorManager;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSDKMode;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePBaseModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePScanModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePSearchModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePSetNotifyModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUConnectModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadRSSIModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanServiceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUSetNotifyModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUStateModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUWriteDataResultModel;
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static cn.galvilio.icdevicemanager.manager.err.ICErrorCode.*;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState.ICBleStatePoweredOff;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState.ICBleStatePoweredOn;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceType.*;

/**
 * Publish events reach this class through the notification-center callback interface. Most fields
 * are declared near the end of the class and are only created in initHandler, so any code that
 * runs before initHandler completes sees them as null.
 */
public class ICBleHandler implements ICNotificationCenter.ICNotificationCallBack {
    /**
     * Singleton slot. shared() fills it on first use and deInit sets it back to null, after which
     * the next shared() builds and initialises a new handler that subscribes again.
     */
    private static ICBleHandler ___gBleHandler = null;
    private final String MOUDLE_NAME = "BleHanlder";

    /**
     * Creation and initHandler both happen inside the lock, so concurrent first callers block
     * until one instance is fully initialised and then all get that same instance.
     */
    public static ICBleHandler shared() {
        synchronized (___lock) {
            if(___gBleHandler == null) {
                ___gBleHandler = new ICBleHandler();
                ___gBleHandler.initHandler();
            }
        }
        return ___gBleHandler;
    }


    /**
     * Static monitor used only by shared(). Class initialisation sets it before shared() can run,
     * even though it is declared below the method.
     */
    private static final Integer ___lock = 1;

    /**
     * Undoes initHandler in this order: unsubscribe first so no publish event reaches the handler
     * mid-teardown, unregister the adapter-state receiver, stop any platform scan, stop the
     * advertising-flow and scan-interval timers, stop advertising, cancel every pending operation
     * timeout, then drop the Bluetooth references and the singleton.
     */
    public void deInit() {
        ICNotificationCenter.unsubscribe(this);
        if (null != _bleStateReceiver) {
            // unregisterReceiver needs the context the receiver was registered with in initEvent.
            // Without a context only a log is written, and the receiver reference is still dropped
            // below.
            if ( ICConfigManager.shared().getContext() != null ) {
                ICConfigManager.shared().getContext().unregisterReceiver(_bleStateReceiver);
            } else {
                ICLoggerHandler.logError(MOUDLE_NAME,"context is null, receiver can not unregister!!!!");
                Log.e("ICDeviceManagerSDK", "context is null, receiver can not unregister!!!!");
            }

            _bleStateReceiver = null;
        }

        // When initHandler stopped early because no BluetoothManager exists, the scanner and
        // adapter are null and these calls throw. The empty catch lets the rest of the teardown
        // run in that case.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _bleScanner.stopScan(_scanCallback);
            } else {
                _bleAdapter.stopLeScan(_leScanCallback);
            }
        } catch (Exception e) {

        }

        if (null != _broadcastDataTimer) {
            _broadcastDataTimer.stop();
            _broadcastDataTimer = null;
        }

        if (null != _scanTimer) {
            _scanTimer.stop();
            _scanTimer = null;
        }
        // BluetoothLeAdvertiser exists only on API 21 and later, so on older versions the
        // reference is just dropped.
        if (null != _bleAdv) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _bleAdv.stopAdvertising(_advCallback);
            }
            _bleAdv = null;
        }

        {
            // Every pending timeout is stopped before the map is cleared, so no connect, discover
            // or set-notify timeout can fire and post an error after teardown.
            Collection<ICTimer> timers = _timeOutList.values();
            for (ICTimer timer : timers) {
                if (null != timer) {
                    timer.stop();
                }
            }
            _inUseDevices.clear();
            _timeOutList.clear();
        }

        _bleManager = null;
        _bleAdapter = null;

        ___gBleHandler = null;

    }
    /**
     * Subscribes before initHandler creates the collections and reads the adapter. A publish event
     * that arrives in that window is dropped by onHandleEvent, because _bleState is still null and
     * so not powered on. The receiver listens for ACTION_STATE_CHANGED, and ICConfigManager must
     * already hold a context when shared() is first called.
     */
    private void initEvent() {
        ICNotificationCenter.subscribe(ICBlePublishEvent.class, this);
        ICNotificationCenter.subscribe(ICGPublishEvent.class, this);
        _bleStateReceiver = new BluetoothStateBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ICConfigManager.shared().getContext().registerReceiver(_bleStateReceiver, filter);
    }

    /**
     * Boxed constants compared with == against the int _curScanOpr. Because one side is a
     * primitive, Java unboxes and compares the numbers, not object references.
     */
    private static final Integer START_SCAN = 0;
    private static final Integer STOP_SCAN = 1;
    /**
     * Next action for a scan-interval tick. START_SCAN means the next eligible tick adds an
     * unfiltered reference through startScan(null); STOP_SCAN means it releases that reference
     * through stopScan(null).
     */
    private int _curScanOpr = START_SCAN;
    private ICTimer _scanTimer;
    /**
     * Wall-clock milliseconds of the last platform scan start, or of the last platform stop done
     * in stopScan. scanTimeout skips any tick that comes less than 3000 ms after it.
     */
    private long _lastScanOprTime = 0;

    /**
     * Drops any running interval timer and arms a new 3000 ms one whose callback is scanTimeout.
     * startScan calls this on every platform start, so each start pushes the next tick 3 seconds
     * out.
     */
    private void startScanInterval() {
        if (null != _scanTimer) {
            _scanTimer.stop();
            _scanTimer = null;
        }


        _scanTimer = ICTimer.create(3000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                scanTimeout();
            }
        });
        _scanTimer.start();

        ICLoggerHandler.logInfo(MOUDLE_NAME, "start scan interval timer");
    }

    /**
     * Keeps a held scan cycling. Example: a caller starts a scan at t=0. At t=3000 the tick
     * re-arms; 3000 is not under 3000, so it flips to STOP_SCAN and calls startScan(null). Both
     * counts rise by one, the platform scan restarts unfiltered and the timer re-arms. At t=6000
     * stopScan(null) lowers both counts again, but the caller's reference keeps _scanRefCount
     * above zero, so the platform scan keeps running and the stop time is not updated. At t=9000
     * the platform scan restarts again.
     */
    private void scanTimeout() {
        ICLoggerHandler.logInfo(MOUDLE_NAME, "scan interval timeout");

        // Re-armed before the checks, so the cycle continues even when this tick is skipped.
        startScanInterval();

        // A tick within 3 seconds of the last platform start or stop does nothing, which keeps
        // restarts at least that far apart.
        if ((System.currentTimeMillis() - _lastScanOprTime) < 3000) {

            ICLoggerHandler.logInfo(MOUDLE_NAME, "last scan interval is too short");
            return;
        }

        if (START_SCAN == _curScanOpr) {

            _curScanOpr = STOP_SCAN;

            startScan(null);

        } else {
            _curScanOpr = START_SCAN;
            stopScan(null);
        }
    }

    /**
     * Called when the last scan reference is released, when reInit resets scan state, and whenever
     * the adapter reports anything other than powered on. _curScanOpr is left as it is, so a later
     * cycle resumes with whichever action was due.
     */
    private void stopScanInterval() {
        if (null != _scanTimer) {
            ICLoggerHandler.logInfo(MOUDLE_NAME, "stop scan interval timer");
            _scanTimer.stop();
            _scanTimer = null;
        }
    }

    /**
     * Order matters. Events are subscribed first, then every collection and the BM15 parser are
     * created, then the Bluetooth service is looked up. With no BluetoothManager, the state
     * Unsupported is posted and the method returns, leaving the adapter, scanner and callbacks
     * null; because _bleState is not powered on, onHandleEvent then drops every request. Otherwise
     * the callbacks are built, the current adapter state is posted, and the persisted peripheral
     * cache is loaded last, since it fills _periperals.
     */
    private void initHandler() {
        initEvent();

        _inUseDevices = new HashMap<>();
        _indicateMap = new HashMap<>();

        _isScanning = false;
        _scanRefCount = 0;
        _scanAllRefCount = 0;
        _searchMacList = new ArrayList<>();
        _scanServices = new ArrayList<>();
        _periperals = new HashMap<>();
        _timeOutList = new HashMap<>();
        _isAdving = false;
        _broadcastDatas = new ArrayList<>();

        // One BM15 protocol parser shared by all scan results. onDiscoverPeripheral feeds it 0xBC
        // manufacturer data from advertisements that carry no services.
        _bm15Protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBroadcastScaleBM15);

        _bleManager = (BluetoothManager) ICConfigManager.shared().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if(_bleManager == null){
            ICLoggerHandler.logWarn(MOUDLE_NAME,"ble not support");
            _bleState = ICBleState.ICBleStateUnsupported;
            postBleState(_bleState);
            return;
        }
        _bleAdapter = _bleManager.getAdapter();
        // Needs _bleAdapter, so it must follow getAdapter. It builds the scan and GATT callbacks
        // that startScan and connectPeripheral use.
        refreshBluetooth();

        int state = _bleAdapter.getState();//获取当前蓝牙手机的状态
        _bleState = getBleState(state);  //当前蓝牙是否可用
        // The initial state is posted even though no adapter broadcast has arrived, so subscribers
        // learn from the start whether onHandleEvent will accept requests.
        postBleState(_bleState);
        ICLoggerHandler.logInfo(MOUDLE_NAME,"BleHandler Init");

        readBLECache();
    }

    public void onReceiveMemoryWarning() {

    }

    /**
     * Builds the callbacks for the running platform level: on API 21 and later a ScanCallback used
     * with BluetoothLeScanner, otherwise a LeScanCallback used with the adapter, plus the one
     * BluetoothGattCallback passed to every connectGatt. It runs at init and again after every
     * adapter state change, so the scanner is re-read from the adapter and fresh callback objects
     * replace the old ones.
     */
    private void refreshBluetooth() {


        ICLoggerHandler.logInfo(MOUDLE_NAME, "refresh bluetooth");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _bleScanner = _bleAdapter.getBluetoothLeScanner();

            _scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    // Hands the name, the advertised service UUIDs and the whole raw advertisement
                    // to onDiscoverPeripheral. getBytes returns the complete record, not only the
                    // manufacturer section, and ICScanRecord.parse splits it later.
                    BluetoothDevice peripheral = result.getDevice();
                    String advertisedName = result.getScanRecord().getDeviceName();
                    List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                    List<String> advertisedServices = convertUUIDList2StringList(uuids);
                    byte[] manfactureData = result.getScanRecord().getBytes();
                    onDiscoverPeripheral(peripheral, advertisedName, advertisedServices, result.getRssi(), manfactureData);
                }

                // Batched results only reach the base class. The settings in startScan set no
                // report delay, so results arrive one at a time through onScanResult.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    ICLoggerHandler.logDebug(MOUDLE_NAME, "scan device failed "+errorCode );
                    super.onScanFailed(errorCode);
                }
            };
        } else {

            // Pre-API-21 path: only the raw bytes are available, so name and services are passed
            // as null. onDiscoverPeripheral then falls back to the device name and to services
            // parsed from the raw record.
            _leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                    onDiscoverPeripheral(bluetoothDevice, null, null, rssi, bytes);
                }
            };
        }


        _gattCallback = new BluetoothGattCallback() {
            // Returns at once after deInit has nulled the adapter, and otherwise moves all work to
            // the work thread. Devices not in _periperals are ignored. The intermediate CONNECTING
            // and DISCONNECTING states only log and return, leaving the pending timeout running.
            // Only the final connected or disconnected state cancels the timeout, updates the
            // peripheral and posts one ConnectChanged event.
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

                if (null == _bleAdapter) {
                    return;
                }


                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        String identifier = getPeripheralIdentifier(gatt.getDevice());

                        if (null == identifier) {
                            return;
                        }

                        ICPeripheral p = getICPeripheral(identifier);
                        // The previous state is captured before any update. The disconnect path
                        // compares it with the new state to decide whether the GATT object still
                        // needs closing.
                        ICDeviceConnectState  state = p.connectState;


                        if (status == 133) { // GATT_ERROR, the stack's status 133

                        }
                        if (newState == BluetoothProfile.STATE_CONNECTED) { // 蓝牙已连接
                            ICLoggerHandler.logInfo( p.macAddr, "connected, gatt=%d, lastState=%s", status, state);

                        } else if (newState == BluetoothProfile.STATE_CONNECTING) { // 蓝牙状态连接中
                            ICLoggerHandler.logInfo( p.macAddr,"connecting, gatt=%d, lastState=%s", status, state);
                            return;
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { //蓝牙连接已断开

                            ICLoggerHandler.logInfo( p.macAddr, "disconnected, gatt=%d, lastState=%s", status, state);

                            // Skip-type peripherals carrying any of these subtype markers are
                            // removed from the cache on disconnect; refreshBLECache never persists
                            // the same set. A later advertisement from the same MAC then creates a
                            // new entry with a new identifier and freshly parsed attributes.
                            if (p.deviceType == ICDeviceTypeSkip && (p.deviceSubType == 6 || p.subType == -268435459 || p.subType == -268435457 || p.subType == -1 || p.subType == -2)) {
                                _periperals.remove(identifier);

                            }

                        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) { // 正在和蓝牙断开连接
                            ICLoggerHandler.logInfo( p.macAddr,"disconnecting, gatt=%d, lastState=%s", status, state);
                            return;
                        }

                        // This callback answers a pending connect or disconnect, so its timeout is
                        // cancelled before the state is reported.
                        delTimeOutCheckList(identifier);
                        ICBleUConnectModel model = new ICBleUConnectModel();
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // A set-notify waiter for this address is woken and its map entry
                            // removed, so its dedicated thread ends with the connection change
                            // instead of staying blocked.
                            try {
                                String key = gatt.getDevice().getAddress();
                                if (_indicateMap.containsKey(key)) {
                                    ICBleHandlerLock flag = _indicateMap.get(key);
                                    _indicateMap.remove(key);
                                    if ( null != flag) {
                                        flag.notifyLock();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                            // The GATT object from this callback becomes the one that later reads,
                            // writes, notify changes and discoveries use.
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                p.connectState = ICDeviceConnectState.ICDeviceConnectStateConnected;
                                p.gatt = gatt;

                            } else {

                                // No longer in use, so clearDeviceCache may drop this entry on the
                                // next SDK mode change.
                                _inUseDevices.remove(identifier);
                                p.connectState = ICDeviceConnectState.ICDeviceConnectStateDisconnected;


                                // Closing happens only on a real transition. Going from connected
                                // to disconnected closes the GATT once; a repeated disconnected
                                // callback finds the state already Disconnected and skips the
                                // close.
                                if (state != p.connectState) {

                                    try {
                                        gatt.disconnect();
                                        gatt.close();
                                        ICLoggerHandler.logInfo(p.macAddr, "close gatt");
                                    } catch (Exception e) {
                                        ICLoggerHandler.logWarn(p.macAddr, "close gatt error, " + e.getMessage());
                                    }


                                }

                            }

                        } else  {

                            // Any non-success status closes the GATT and reports Disconnected,
                            // whether the new state is connected or disconnected. On this path
                            // _inUseDevices keeps the identifier.
                            gatt.disconnect();
                            gatt.close();
                            ICLoggerHandler.logInfo(p.macAddr, "close gatt");

                            p.connectState = ICDeviceConnectState.ICDeviceConnectStateDisconnected;

                        }
                        // The model's state carries the result, and the error is always null here.
                        // Timeouts and lookup failures elsewhere post ConnectChanged with a null
                        // model and an error instead.
                        model.state = p.connectState;
                        ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, model, null);
                        ICNotificationCenter.post(event);

                    }
                });




            }

            // Cancels the discover timeout, then reports either the list of service UUID strings
            // or an error built from the GATT status with a null model. The UUIDs come from
            // UUID.toString and are lowercase, so subscribers that compare them with uppercase
            // forms need case-insensitive checks.
            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {


                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {

                        String identifier = getPeripheralIdentifier(gatt.getDevice());

                        if (null == identifier) {
                            return;
                        }


                        delTimeOutCheckList(identifier);

                        ICPeripheral p = getICPeripheral(identifier);
                        ICBleUploadEvent event = null;
                        if (status == BluetoothGatt.GATT_SUCCESS) {


                            List<BluetoothGattService> ss = gatt.getServices();

                            ArrayList<String> services = new ArrayList<>();

                            for (int i = 0; i < ss.size(); i++) {
                                BluetoothGattService service = ss.get(i);
                                services.add(uuid2string(service.getUuid()));

                            }


                            ICLoggerHandler.logInfo( p.macAddr,"upload discover services, %s", ICCommon.convertArrayToString(services));

                            ICBleUScanServiceModel model = new ICBleUScanServiceModel();
                            model.services = services;
                            event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, model, null);
                        } else {

                            ICLoggerHandler.logWarn( p.macAddr,"upload discover services err=%d", status);

                            Exception err = ICErrorManager.createSystemError(status, "GATT Exception:" + status);
                            event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null, err);
                        }


                        ICNotificationCenter.post(event);

                    }

                });

            }

            // Read results are moved to the work thread. The value is copied so the posted model
            // owns its array instead of sharing it with the characteristic object, which later
            // reads and writeValue reuse. On failure model.data stays unset and the event carries
            // a system error with the GATT status. readValue arms no timeout, so this callback is
            // the only completion for a read the platform accepted.
            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {


                        byte[] data = characteristic.getValue();
                        byte[] mData = null;
                        if (null != data) {
                            mData = Arrays.copyOf(data, data.length);
                        }
                        String identifier = getPeripheralIdentifier(gatt.getDevice());

                        if ( null == identifier ) {
                            return;
                        }

                        ICPeripheral p = getICPeripheral(identifier);
                        ICBleUploadEvent event = null;
                        String serviceID = uuid2string(characteristic.getService().getUuid());
                        String characteristicUUID = uuid2string(characteristic.getUuid());
                        ICBleUReadDataModel model = new ICBleUReadDataModel();
                        ICBleCharacteristicModel m = new ICBleCharacteristicModel();
                        m.characteristic = characteristicUUID;
                        m.property = getCharacteristicProperty(characteristic.getProperties());
                        model.characteristic = m;
                        model.service = serviceID;


                        Exception err = null;
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            model.data = mData;
                            ICLoggerHandler.logInfo(p.macAddr, "upload data: %s", ICCommon.byte2hex(mData));

                        } else {
                            ICLoggerHandler.logWarn(p.macAddr, "upload data error: %d", status);
                            err = ICErrorManager.createSystemError(status, "GATT Exception:" + status);
                        }
                        event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, identifier, model, err);

                        ICNotificationCenter.post(event);



                    }
                });



            }

            // Unlike the other callbacks, this one runs entirely on the callback thread. The model
            // is filled before the identifier lookup, and an unknown device yields no event. A
            // failed write calls the hidden refresh method before the error is posted.
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                ICBleUploadEvent event = null;
                String serviceID = uuid2string(characteristic.getService().getUuid());
                ICBleUWriteDataResultModel model = new ICBleUWriteDataResultModel();
                ICBleCharacteristicModel m = new ICBleCharacteristicModel();
                m.characteristic = uuid2string(characteristic.getUuid());
                m.property = getCharacteristicProperty(characteristic.getProperties());
                model.characteristic = m;
                model.service = serviceID;

                Exception err = null;
                String identifier = getPeripheralIdentifier(gatt.getDevice());

                if ( null == identifier ) {
                    return;
                }
                ICPeripheral p = getICPeripheral(identifier);

                // Remembers this GATT object for the peripheral, as the connected callback does.
                p.gatt = gatt;
                if (status != BluetoothGatt.GATT_SUCCESS) {


                    ICLoggerHandler.logWarn(p.macAddr, "write data error:%d, %d,%s", status, m.property, characteristic.getUuid().toString());

                    // refresh the gatt cache through the hidden "refresh" method
                    try {
                        Method refresh = gatt.getClass().getMethod("refresh");
                        refresh.invoke(gatt);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }


                    err = ICErrorManager.createSystemError(status, "GATT Exception:" + status);
                } else {
                    ICLoggerHandler.logInfo(p.macAddr, "write data success");
                }
                event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, getPeripheralIdentifier(gatt.getDevice()), model, err);

                ICNotificationCenter.post(event);

            }

            // Notifications and indications are posted as ReadData events with a null error, so
            // subscribers see them exactly like read results. The value is copied on the callback
            // thread before the hand-off, so the work-thread task posts the bytes of this
            // notification even if the characteristic's value is replaced before it runs.
            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

                byte[] data = characteristic.getValue();
                final byte[] mData = Arrays.copyOf(data, data.length);
                ICLoggerHandler.logInfo(gatt.getDevice().getAddress(), "upload data3: %s", ICCommon.byte2hex(mData));


                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {

                        if (null == _bleAdapter) {
                            return;
                        }

                        String identifier = getPeripheralIdentifier(gatt.getDevice());
                        if (null == identifier) {
                            return;
                        }

                        ICBleUploadEvent event = null;
                        String serviceID = uuid2string(characteristic.getService().getUuid());
                        String characteristicUUID = uuid2string(characteristic.getUuid());
                        ICBleUReadDataModel model = new ICBleUReadDataModel();
                        ICBleCharacteristicModel m = new ICBleCharacteristicModel();
                        m.characteristic = characteristicUUID;
                        m.property = getCharacteristicProperty(characteristic.getProperties());
                        model.characteristic = m;
                        model.service = serviceID;
                        model.data = mData;



                        ICPeripheral p = getICPeripheral(identifier);

                        ICLoggerHandler.logInfo(p.macAddr, "upload data2: %s", ICCommon.byte2hex(mData));

                        event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, identifier, model, null);
                        ICNotificationCenter.post(event);

                    }
                });


            }

            // Wakes the set-notify waiter registered for this address. The status is only logged:
            // a failed descriptor write wakes the waiter the same way, and the reported result
            // then depends on the earlier setCharacteristicNotification return value.
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                String key = gatt.getDevice().getAddress();
                ICLoggerHandler.logInfo(key,"onDescriptorWrite "  +  status);
                ICBleHandlerLock flag = _indicateMap.get(key);
                if (null != flag ) {
                    flag.notifyLock();
                }

                ICLoggerHandler.logInfo(key,"onDescriptorWriteEEE "  +  status);
            }

            // Reports the RSSI requested by readRSSI. On failure model.rssi keeps its default and
            // an error with the GATT status is attached. No timeout is registered for this
            // request.
            @Override
            public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {

                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {


                        String identifier = getPeripheralIdentifier(gatt.getDevice());

                        if ( null == identifier ) {
                            return;
                        }

                        ICBleUploadEvent event = null;
                        Exception exception = null;
                        ICBleUReadRSSIModel model = new ICBleUReadRSSIModel();

                        ICPeripheral p = getICPeripheral(identifier);

                        if (status == BluetoothGatt.GATT_SUCCESS) { // 读到rssi
                            model.rssi = rssi;

                            ICLoggerHandler.logInfo(p.macAddr, "upload rssi: %d", rssi);
                        } else {
                            ICLoggerHandler.logWarn(p.macAddr, "upload rssi error: %d", status);
                            exception = ICErrorManager.createSystemError(status, "GATT Exception:" + status);
                        }
                        event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadRSSI, identifier, model, exception);
                        ICNotificationCenter.post(event);



                    }
                });

            }

            // The negotiated MTU is reported in ICBleUScanCharacteristicModel.mtuSize under the
            // RequestMTU event type. requestMtu arms no timeout, so this callback is the only
            // answer.
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);

                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {


                        String identifier = getPeripheralIdentifier(gatt.getDevice());

                        if ( null == identifier ) {
                            return;
                        }


                        ICBleUploadEvent event = null;
                        Exception exception = null;
                        ICBleUScanCharacteristicModel model = new ICBleUScanCharacteristicModel();

                        ICPeripheral p = getICPeripheral(identifier);

                        if (status == BluetoothGatt.GATT_SUCCESS) { // 读到mtu
                            ICLoggerHandler.logInfo(p.macAddr, "upload mtu: %d", mtu);
                            model.mtuSize = mtu;
                        } else {
                            ICLoggerHandler.logWarn(p.macAddr, "upload mtu error: %d", status);

                            exception = ICErrorManager.createSystemError(status, "GATT Exception:" + status);
                        }
                        event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeRequestMTU, identifier, model, exception);
                        ICNotificationCenter.post(event);



                    }
                });


            }

        };
    }

    /**
     * Resets scan bookkeeping after an adapter state change: both reference counts, the scanning
     * flag, the interval timer, the filter lists, the pending searches and every pending operation
     * timeout. _periperals and _indicateMap are left as they are, so cached devices survive a
     * Bluetooth restart.
     */
    public void reInit() {
        ICLoggerHandler.logInfo(MOUDLE_NAME, "re-init");

        _scanRefCount = 0;
        _scanAllRefCount = 0;
        _isScanning = false;
        stopScanInterval();

        _searchMacList = new ArrayList<>();
        _scanServices = new ArrayList<>();


        // Values are never null here, because addToTimeOutCheckList only stores timers it has
        // created.
        Collection<ICTimer> timers = _timeOutList.values();
        for (ICTimer timer : timers) {
            timer.stop();
        }
        _timeOutList.clear();
    }

    /**
     * State events carry no identifier, so the event is assembled directly rather than through
     * ICBleUploadEvent.create.
     */
    public void postBleState(ICBleState bleState) {
        ICBleUStateModel model = new ICBleUStateModel();
        model.state = bleState;

        ICBleUploadEvent event = new ICBleUploadEvent();
        event.type = ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeStateChanged;
        event.model = model;

        ICNotificationCenter.post(event);
    }

    /**
     * Entry point for adapter state broadcasts. Example: turning Bluetooth off first delivers
     * STATE_TURNING_OFF, which getBleState maps to PoweredOff. A handler that was PoweredOn then
     * stops the interval, clears in-use devices, resets through reInit, rebuilds its callbacks and
     * posts PoweredOff. The following STATE_OFF maps to the same value and returns after stopping
     * the interval again.
     */
    public void onUpdateBleState(int state) {
        ICBleState bleState = getBleState(state);


        ICLoggerHandler.logInfo(MOUDLE_NAME, "ble state changed: old %s, new %d", _bleState, state);

        // The interval timer is stopped for every non-on report, even a repeated one, so no scan
        // restart is attempted while the adapter is down.
        if (bleState != ICBleStatePoweredOn) {
            stopScanInterval();
        }

        if (bleState == _bleState) {
            return;
        }

        // Callbacks are rebuilt after reInit, so later scans use a scanner taken from the adapter
        // in its new state.
        _bleState = bleState;
        _inUseDevices.clear();
        reInit();
        refreshBluetooth();
        postBleState(bleState);
    }

    /**
     * Classifies one advertisement on the work thread. It normalises the name, parses the raw
     * record and applies name- and byte-specific rewrites to services and manufacturer data. A
     * device is accepted only on a configured service match or a manufacturer-byte rule; then
     * type, subtype, communication type and extra fields are derived. Unknown types are dropped.
     * Accepted devices are cached by addPeripheral, complete any pending search for their MAC and
     * are posted as ScanDevice. Several early returns discard malformed advertisements without
     * logging.
     */
    private void onDiscoverPeripheral(final BluetoothDevice peripheral, final String advertisedName, final List<String> advertisedServices,final Integer rssi, final byte[] manfactureData) {

        ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
            @Override
            public void onRun() {

                if (null == _bleAdapter) {
                    return;
                }


                String localName = advertisedName;
                List<String> services = advertisedServices;
                if (null == localName ) {
                    localName = peripheral.getName();
                }

                // A missing or empty name becomes a fixed placeholder, so the startsWith, contains
                // and split calls below never see null.
                if (null == localName || localName.length() == 0) { //check device name
                    localName = "galvilio";
                }

                String macAddr = peripheral.getAddress();
                // The uppercase MAC is used for the model and for matching pending searches. The
                // original form goes to addPeripheral, which compares with isEqualMac.
                final String pMacAddr = macAddr.toUpperCase();


                ICScanRecord scanRecord = ICScanRecord.parse(manfactureData);
                // With two manufacturer blocks, the second becomes the working manufacturer data
                // and the first stays in manfactureDatas for the seven-byte and node-id checks.
                // The advertised services are replaced by the single FFB0 UUID.
                if (scanRecord.manfactureDatas.size() == 2) {
                    scanRecord.manfactureData = scanRecord.manfactureDatas.get(1);
                    services = new ArrayList<>();
                    services.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                }

                boolean isFat = true;
                boolean isBM15 = false;
                boolean isMigu = false;
                boolean bGalviLio = false;
                int otaType = 0;
                int dType = 0;


                // One fixed OTA name with ten bytes starting 04 05 is rewritten in place to start
                // AC 60 and given the FFB0 service. Once accepted, the generic parser sees 0xAC as
                // the marker and type byte 0x60, which gives bType (0x60 & 0x70) >> 4 = 6 and
                // sType 0. The device therefore becomes a Skip-type device with otaType 2.
                if (localName.equalsIgnoreCase("PPlusOTA") && (null != scanRecord.manfactureData && scanRecord.manfactureData.length == 10)) {
                    byte[] manfDatas = scanRecord.manfactureData;
                    if (manfDatas[0] == 0x04 && manfDatas[1] == 0x05) {
                        scanRecord.manfactureData[0] = (byte) 0xac;
                        scanRecord.manfactureData[1] = (byte) 0x60;
                        services = new ArrayList<>();
                        services.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                        otaType = 2;
                    }
                }

                // Another fixed name with twenty bytes starting FD FD gets the FFB0 service and
                // dType 6. That later maps to a connect-type fat scale with subType 6.
                if (localName.equalsIgnoreCase("Shouba") && (null != scanRecord.manfactureData && scanRecord.manfactureData.length == 20)) {
                    byte[] manfDatas = scanRecord.manfactureData;
                    if (manfDatas[0] == (byte) 0xfd && manfDatas[1] == (byte) 0xfd) {
                        services = new ArrayList<>();
                        services.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                        dType = 0x06;
                    }

                }

                // The UUIDs parsed from the raw record are used only when no rule above has set
                // services; this is how the pre-API-21 path gets services at all.
                if (null == services) {
                    services = scanRecord.services;
                }

                // Two fixed name prefixes get the standard heart-rate service UUID appended, which
                // the service loop further down turns into dType 0x180d. The add changes whichever
                // list services currently refers to.
                if (localName.startsWith("Mi Smart Band") || localName.startsWith("Amazfit")) {


                    if (null == services) {
                        services = new ArrayList<String>();

                    }
                    services.add("0000180D-0000-1000-8000-00805F9B34FB");
                }



                // Seven-byte prefix check; with two manufacturer blocks it examines the first
                // block. If that block is shorter than seven bytes the whole advertisement is
                // discarded, even though the working data passed the length test. The bytes are
                // compared as hex text with any spaces removed, and a match adds the FFB0 service
                // and sets dType 0xF1.
                if (null != scanRecord.manfactureData && scanRecord.manfactureData.length >= 7) {

                    byte[] srcData = scanRecord.manfactureData;
                    if (scanRecord.manfactureDatas.size() == 2) {
                        srcData = scanRecord.manfactureDatas.get(0);
                    }

                    if (srcData.length < 7) {
                        return;
                    }

                    byte[] temp = new byte[7];
                    System.arraycopy(srcData, 0, temp, 0, 7);
                    String dataStr = ICCommon.byte2hex(temp);
                    dataStr = dataStr.replace(" ", "");
                    if (dataStr.equalsIgnoreCase("7D02010500FFFF")) {
                        if (null == services) {
                            services = new ArrayList<String>();
                        }

                        services.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                        dType = 0xF1;
                    }
                }

                // Service-based acceptance. Configured services form the outer loop and advertised
                // ones the inner loop, and the first case-insensitive match accepts the device and
                // ends both loops.
                if (null != services && services.size() > 0) {
                    List<String> allservices = ICConfigManager.shared().getServices();

                    for (String s : allservices) {

                        for (String s2 : services) {
                            if (s.equalsIgnoreCase(s2)) {
                                bGalviLio = true;
                                if (s.equalsIgnoreCase("FFB0")) {


                                    // For a matched literal FFB0 entry, sixteen bytes ending AC 26
                                    // are reordered so the marker comes first: source bytes 14 to
                                    // 15, then 8 to 13, then 0 to 7. Traced further, type byte
                                    // 0x26 gives bType 2 and sType 6, a fat scale with
                                    // deviceSubType 6.
                                    if (null != scanRecord.manfactureData && scanRecord.manfactureData.length == 16) {

                                        byte[] reordered = new byte[16];
                                        if (scanRecord.manfactureData[14] == (byte) 0xac && scanRecord.manfactureData[15] == 0x26) {
                                            System.arraycopy(scanRecord.manfactureData, 14, reordered, 0, 2);
                                            System.arraycopy(scanRecord.manfactureData, 8, reordered, 2, 6);
                                            System.arraycopy(scanRecord.manfactureData, 0, reordered, 8, 8);

                                            scanRecord.manfactureData = reordered;

                                        }
                                    }
                                }
                                break;
                            }
                        }

                        if (bGalviLio) {
                            break;
                        }

                    }

                    // Names that contain one fixed substring are accepted even without a service
                    // match and get dType 100. That later becomes a connect-type fat scale with
                    // subType 100 and deviceSubType 4.
                    if (localName.contains("InBody")) {
                        bGalviLio = true;
                        dType = 100;
                    }

                } else if (null != scanRecord.manfactureData && scanRecord.manfactureData.length > 5) {


                    // Without services, acceptance rests on the first manufacturer byte. 0xBC with
                    // second byte 1 and one of two fixed advertised names sets isMigu. The check
                    // uses advertisedName, so pre-API-21 results, which pass a null name, never
                    // take this branch.
                    if (0xbc == (scanRecord.manfactureData[0] &0xff) && 1 == (scanRecord.manfactureData[1] &0xff) && ("MGV2060".equalsIgnoreCase(advertisedName) || "MGV2070".equalsIgnoreCase(advertisedName))) {
                        isMigu = true;
                        bGalviLio = true;
                    } else if (0xbc == (scanRecord.manfactureData[0] &0xff) && (null == services || services.size() == 0)) {
                        ICBleProtocolPacketData bmData = _bm15Protocol.addData(scanRecord.manfactureData);
                        if (bmData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
                            List<Map<String, Object>> datas = _bm15Protocol.decodeData(bmData.data, 0);
                            if (null != datas && datas.size() > 0) {
                                Map<String, Object> dict = datas.get(0);

                                isFat = (0 != (Integer)dict.get("temp"));
                                bGalviLio = true;
                                isBM15 = true;

                            }
                        }

                    }  else if (0xac == (scanRecord.manfactureData[0] &0xff)) {
                        // Bit 6 of the unsigned second byte decides acceptance.
                        int lockID = scanRecord.manfactureData[1] & 0xff;
                        if (1 == ICCommon.GetBit(lockID, 6)) {
                            bGalviLio = true;
                        }

                    }
                }

                // Everything not accepted above leaves here, before the cache or any event is
                // touched.
                if (!bGalviLio) {
                    return;
                }

                ICBleUScanDeviceModel model = new ICBleUScanDeviceModel();

                model.broadcastName = localName;
                model.rssi = rssi;
                model.services = services;
                model.manfactureData = scanRecord.manfactureData;


                // Service UUIDs can override earlier choices. A 1530 service sets otaType 1, and
                // the heart-rate service replaces any dType already set, so a device matching both
                // the seven-byte rule and the heart-rate UUID ends up as HR.
                for (String s : services) {
                    if (s.equalsIgnoreCase("00001530-0000-1000-8000-00805f9b34fb")) {
                        otaType = 1;

                    } else if (s.equalsIgnoreCase("0000180D-0000-1000-8000-00805F9B34FB")) {
                        //find heart rate support
                        dType = 0x180d;
                    }
                }


                // dType 0xF1 requires a name with exactly three dash-separated parts; otherwise
                // the advertisement is dropped. Node-id and subtype refinements apply only to
                // names with one fixed prefix; other names keep the default subType, and nodeId is
                // not set.
                if (dType == 0xF1) {
                    String[] items = localName.split("-");
                    if (items.length != 3) {

                        return;
                    }


                    model.subType = -268435457;
                    if (localName.startsWith("galviLio-S2S-")) {
                        if ( ICConfigManager.shared().sdkMode == ICSDKMode.ICSDKModeCompetitive ) {
                            model.subType = -268435459;
                        }

                        byte[] manfBytes = scanRecord.manfactureDatas.get(0);


                        if (scanRecord.manfactureDatas.size() >= 2) {
                            byte[] actype = scanRecord.manfactureDatas.get(1);

                            // A second block starting AC 66.
                            if (null != actype && actype.length >= 2 && actype[0] == (byte) 0xac && actype[1] == 0x66) {

                                if (manfBytes.length <= 10) {
                                    return;
                                }

                                // The node id is byte 10 of the first manufacturer block, read as
                                // a signed Java byte: 0x05 gives 5, and 0xFF gives -1, which is
                                // then stored as 0xffff like the no-node cases.
                                int nodeId = manfBytes[10];


                                if (nodeId == -1) {
                                    nodeId = 0xffff;
                                }
                                model.nodeId = nodeId;

                                if ( ICConfigManager.shared().sdkMode == ICSDKMode.ICSDKModeCompetitive ) {
                                    model.deviceSubType = 6;

                                }
                            } else {
                                model.nodeId = 0xffff;
                            }
                        } else {
                            model.nodeId = 0xffff;
                        }

                    }

                    // Every 0xF1 device, whether or not its name has the prefix, is reported as a
                    // connect-type Skip device.
                    model.communication_type = ICDeviceCommunicationTypeConnect;
                    model.type = ICConstant.ICDeviceType.ICDeviceTypeSkip;

                } else if (dType == 0x06) {

                    model.subType = 6;
                    model.communication_type = ICDeviceCommunicationTypeConnect;
                    model.type = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                } else if (dType == 0x180d) {

                    // Heart-rate devices also record the service number as deviceSubType. macAddr
                    // is set again further down for every accepted device.
                    model.subType = 0x180d;
                    model.communication_type = ICDeviceCommunicationTypeConnect;
                    model.type = ICConstant.ICDeviceType.ICDeviceTypeHR;
                    model.deviceSubType = 0x180d;
                    model.macAddr = pMacAddr;
                } else if (dType == 100) {
                    model.subType = 100;
                    model.communication_type = ICDeviceCommunicationTypeConnect;
                    model.type = ICDeviceType.ICDeviceTypeFatScale;
                    model.deviceSubType = 4;
                } else if (isMigu) {
                    model.subType = 3;
                    model.communication_type = ICDeviceCommunicationTypeConnect;
                    model.type = ICDeviceType.ICDeviceTypeFatScale;



                } else {

                    // BM15 broadcasts are reported as broadcast-type with subType 1. The
                    // temperature variant is chosen from the decoded temp field.
                    if (isBM15) {
                        model.subType = 1;
                        model.communication_type = ICDeviceCommunicationTypeBroadcast;

                        if (isFat) {
                            model.type = ICDeviceTypeFatScaleWithTemperature;
                        } else {
                            model.type = ICDeviceTypeFatScale;
                        }
                    } else {


                        // Generic format: the working manufacturer data must start with 0xAC,
                        // otherwise the advertisement is dropped even though it passed acceptance.
                        if (null == scanRecord.manfactureData || scanRecord.manfactureData.length == 0) {
                            return;
                        }


                        ICStreamBuffer buffer = ICStreamBuffer.createWithData(scanRecord.manfactureData);


                        int code = buffer.ReadByte();
                        if (0xac != (code & 0xff)) {
                            return;
                        }


                        // The second byte packs the layout: bits 4 to 6 are bType, bits 0 to 3 are
                        // sType, and bit0 is read with ICCommon.GetBit at index 7. Example: 0x26
                        // gives bType (0x26 & 0x70) >> 4 = 2 and sType 0x26 & 0x0f = 6.
                        int type = buffer.ReadByte() & 0xFF;
                        int bit0 = ICCommon.GetBit(type, 7);
                        int bType = (type & 0x70) >> 4;
                        int sType = type & 0x0f;


                        // bType 0 is the older scheme, where the whole byte selects the device.
                        // Example: 0x03 gives a connect-type fat scale with temperature and
                        // subType 0, while 0x00 gives a broadcast-type fat scale with subType 2. A
                        // byte such as 0x80 also has bType 0 but matches no code, so it becomes
                        // UnKnown and is dropped later.
                        if (bType == 0) {
                            model.subType = 0;

                            if (type == 0x0a) {//ruler

                                buffer.Skip(3);
                            }


                            if (type == 0x00 || type == 0x1) {
                                model.communication_type = ICDeviceCommunicationTypeBroadcast;
                                model.subType = 2;

                            } else if (type == 0x2 || type == 0x3) {
                                model.communication_type = ICDeviceCommunicationTypeConnect;
                            } else {
                                model.communication_type = ICDeviceCommunicationTypeConnect;
                            }
                            if (type == 0x00 || type == 0x2) {
                                model.type = ICDeviceTypeFatScale;
                            } else if (type == 0x1 || type == 0x3) {
                                model.type = ICDeviceTypeFatScaleWithTemperature;
                            } else if (type == 0x0a) { //ruler
                                model.type = ICDeviceTypeRuler;
                            } else if (type == 0x4) {// 厨房秤
                                model.type = ICDeviceTypeKitchenScale;
                            } else {
                                model.type = ICDeviceTypeUnKnown;
                            }


                        } else {

                            // Newer scheme: the reads in case 0x06 start at offset 8 of the
                            // manufacturer data.
                            buffer.Seek(ICStreamBuffer.ICStreamBufferSeek.IC_STREAM_BUFFER_SEEK_BEGIN, 8);

                            if (bit0 == 0) {
                                //connect
                                model.communication_type = ICDeviceCommunicationTypeConnect;
                            } else {
                                //broadcast
                                model.communication_type = ICDeviceCommunicationTypeBroadcast;
                            }


                            model.deviceSubType = sType;

                            // A fat scale (bType 2) with sType 0 gets subType 4. Other
                            // combinations keep subType at the model default unless a case below
                            // sets it.
                            if (sType == 0 && bType == 2) {

                                model.subType = 4;
                            }

                            switch (bType) {
                                case 0x01: {
                                    model.type = ICDeviceTypeWeightScale;
                                }
                                break;
                                case 0x02: {

                                    model.type = ICDeviceTypeFatScale;


                                    if (sType == 1) {
                                        model.type = ICDeviceTypeFatScaleWithTemperature;
                                    } else if (sType == 8 || sType == 11) {
                                        // For sType 8 or 11, a 32-bit little-endian feature word
                                        // is read at offset 8. The model receives pole (bit 24
                                        // selects 4 or 8), freqCount (bits 25 to 27 plus one) and
                                        // protocol_ver (bit 31). Example: a word of 0x05000000
                                        // masks with 0x0e000000 to 0x04000000 and shifts down to
                                        // 2, so freqCount is 3. The mask clears the sign bit, so
                                        // that shift never yields a negative value.
                                        ICStreamBuffer littleEndianBuffer = ICStreamBuffer.createWithData(scanRecord.manfactureData);
                                        littleEndianBuffer.SetLittleEndian(true);
                                        littleEndianBuffer.Seek(ICStreamBuffer.ICStreamBufferSeek.IC_STREAM_BUFFER_SEEK_BEGIN, 8);

                                        int fun_byte = littleEndianBuffer.ReadInt();
                                        int kg_division = fun_byte & 7;
                                        int lb_division = (fun_byte & 0x38) >> 3;
                                        int st_division = ICCommon.GetBit(fun_byte, 6).intValue();
                                        int jin_division = ICCommon.GetBit(fun_byte, 7).intValue();
                                        int is_pregnant = ICCommon.GetBit(fun_byte, 8).intValue();
                                        int isOpenCloud = ICCommon.GetBit(fun_byte, 9).intValue();
                                        int isZeroTrack = ICCommon.GetBit(fun_byte, 10).intValue();
                                        int isZeroPIP = ICCommon.GetBit(fun_byte, 11).intValue();
                                        int weightDefaultStartBit = ICCommon.GetBit(fun_byte, 12).intValue();
                                        int userCount_max = (fun_byte & 0x0003e000) >> 13;
                                        int batter_type = ( fun_byte & 0x000c0000 ) >> 18;
                                        int function2 = ICCommon.GetBit(fun_byte, 20).intValue();
                                        int function3 = ICCommon.GetBit(fun_byte, 21).intValue();
                                        int isOpenFat = ICCommon.GetBit(fun_byte, 22).intValue();
                                        int gaiz_mode = ICCommon.GetBit(fun_byte, 23).intValue();
                                        int pole = ICCommon.GetBit(fun_byte, 24).intValue();
                                        int freq_count = (fun_byte & 0x0e000000) >> 25;
                                        int measureMode = ICCommon.GetBit(fun_byte, 28).intValue();
                                        int splitUserCount = ICCommon.GetBit(fun_byte, 29).intValue();
                                        int specUnit0 = ICCommon.GetBit(fun_byte, 30).intValue();
                                        int protocol_ver = ICCommon.GetBit(fun_byte, 31);



                                        model.pole = (pole == 0 ? 4 : 8);
                                        model.freqCount = (freq_count + 1);
                                        model.protocol_ver = protocol_ver;

                                    }
                                }
                                break;
                                case 0x03: {
                                    model.type = ICDeviceTypeBalance;
                                }
                                break;
                                case 0x04: {

                                    // Kitchen scales with deviceSubType 0, that is sType 0, get
                                    // subType 2.
                                    if (model.deviceSubType == 0) {

                                        model.subType = 2;
                                    }


                                    model.type = ICDeviceTypeKitchenScale;
                                }
                                break;
                                case 0x05: {
                                    model.type = ICDeviceTypeRuler;
                                }
                                break;
                                case 0x06: {
                                    model.type = ICConstant.ICDeviceType.ICDeviceTypeSkip;


                                    // Base-station variants 5 and 6 carry a 24-bit station number
                                    // in three bytes from offset 8, high byte first; the bytes 01
                                    // 02 03 give 0x010203.
                                    if (sType == 5 || sType == 6) {

                                        int high = buffer.ReadByte();
                                        int middle = buffer.ReadByte();
                                        int low = buffer.ReadByte();

                                        int stNo = high << 16;
                                        stNo |= middle << 8;
                                        stNo |= low;

                                        model.st_no = stNo;

                                        // The name must split on underscore into exactly two
                                        // parts, and the second part must be a four-character hex
                                        // node id; anything else drops the advertisement. Example:
                                        // a suffix 00FF gives nodeId 255 and subType -2, while
                                        // FFFF gives 0xffff and subType -1.
                                        String[] names = localName.split("_");
                                        if (names.length != 2) {

                                            ICLoggerHandler.logWarn(MOUDLE_NAME, "base station rope broadcast name error, %s", localName);
                                            return;
                                        }

                                        String nodeIdStr = names[1];
                                        if (nodeIdStr.length() != 4) {
                                            return;
                                        }

                                        try {
                                            model.nodeId = Integer.parseInt(nodeIdStr, 16);
                                        } catch (NumberFormatException e) {
                                            ICLoggerHandler.logWarn(MOUDLE_NAME, "base station rope broadcast name error, %s", localName);
                                            return;
                                        }

                                        if (model.nodeId == 0xffff) {
                                            model.subType = -1;
                                        } else {
                                            model.subType = -2;

                                        }

                                    }

                                    // sType 6 is refined further. Competitive mode sets
                                    // deviceSubType 6 and keeps the subType set above; other modes
                                    // replace that subType with a fixed marker value.
                                    if (sType == 6) {
                                        if ( ICConfigManager.shared().sdkMode == ICSDKMode.ICSDKModeCompetitive) {
                                            model.deviceSubType = 6;
                                        } else {
                                            model.subType = -268435457;
                                        }

                                    }


                                    // Skip-type devices default to otaType 2, unless a service has
                                    // already set otaType 1 or the OTA-name rule has set 2.
                                    if (otaType == 0) {
                                        otaType = 2;
                                    }



                                    // Only twelve-byte data carries deviceFlag, a little-endian
                                    // 32-bit value at offset 8; the bytes 01 00 00 00 there give
                                    // 1.
                                    if (scanRecord.manfactureData.length == 12) {
                                        ICStreamBuffer littleEndianBuffer = ICStreamBuffer.createWithData(scanRecord.manfactureData);
                                        littleEndianBuffer.SetLittleEndian(true);
                                        littleEndianBuffer.Seek(ICStreamBuffer.ICStreamBufferSeek.IC_STREAM_BUFFER_SEEK_BEGIN, 8);

                                        int deviceFlag = littleEndianBuffer.ReadInt();
                                        model.deviceFlag = deviceFlag;
                                    }
                                }
                                break;
                                default: {
                                    model.type = ICConstant.ICDeviceType.ICDeviceTypeUnKnown;
                                }
                                break;
                            }


                        }

                    }



                }


                // Devices still without a known type are logged with the raw bytes and dropped, so
                // only typed devices reach the cache.
                if (model.type == null || model.type == ICDeviceTypeUnKnown) {

                    ICLoggerHandler.logWarn(MOUDLE_NAME, "scan result[unknown], name=%s, manfacture=%s, services=%s", localName, ICCommon.byte2hex(manfactureData), ICCommon.convertArrayToString(services));
                    return;
                }

                model.macAddr = pMacAddr;
                model.otaType = otaType;


                ICLoggerHandler.logInfo(MOUDLE_NAME, "scan result, name=%s,mac=%s,type=%s,com_type=%s,rssi=%d, manfacture=%s, services=%s, bm15=%d", localName, macAddr, model.type, model.communication_type, model.rssi, ICCommon.byte2hex(manfactureData), ICCommon.convertArrayToString(services), model.subType);

                // addPeripheral returns the existing identifier when the MAC is already cached and
                // leaves the stored attributes unchanged. This event's model still carries the
                // freshly parsed values.
                String identifier = addPeripheral(peripheral,services,macAddr,localName, model.type,model.communication_type,  model.subType, model.deviceSubType ,model.deviceFlag, model.protocol_ver, model.nodeId);

                model.identifier = identifier;


                // A pending search for this MAC is completed. The entry is removed, the unfiltered
                // scan reference that searchDevice took is released with an empty list, and a
                // Search event is posted before the ScanDevice event. The break right after the
                // removal keeps the for-each from stepping on over the changed list.
                for (String mac : _searchMacList) {
                    if (ICCommon.isEqualMac(pMacAddr, mac)) {


                        _searchMacList.remove(mac);

                        ICLoggerHandler.logInfo(MOUDLE_NAME, "already search device:%s", macAddr);

                        stopScan(new ArrayList<String>());

                        ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSearch, model.identifier, model, null);
                        ICNotificationCenter.post(event);


                        break;
                    }
                }

                ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeScanDevice, identifier, model, null);
                ICNotificationCenter.post(event);


            }
        });


    }

    /**
     * Returns null while any unfiltered reference exists, which makes startScan scan without
     * filters; otherwise it returns the union of all stored filter lists. Example: stored lists
     * [A, B] and [B, C] collapse through the HashSet to three UUIDs, in the set's iteration order.
     * The strings must be full UUID strings that UUID.fromString accepts.
     */
    private UUID[] getScanServiceUUIDs() {

        if (_scanAllRefCount > 0) {
            return null;
        }

        HashSet<String> temps = new HashSet<>();
        for (List<String> services :  _scanServices) {

            temps.addAll(services);
        }


        UUID[] scanUUIDs = new UUID[temps.size()];


        int i = 0;
        Iterator<String> it = temps.iterator();
        while(it.hasNext()) {
            UUID uuid = string2uuid(it.next());
            if (null != uuid) {
                scanUUIDs[i++] = uuid;
            }
        }

        return scanUUIDs;
    }


    /**
     * Looks for one MAC. A search already pending for it is ignored without taking a scan
     * reference. A cached device is answered at once from the cache, with rssi 0 and no
     * manufacturer data, except heart-rate entries (subType 0x180d), which always rescan.
     * Otherwise the MAC is queued and one unfiltered scan reference is taken. That reference is
     * released when onDiscoverPeripheral finds the device or stopSerachDevice cancels the search.
     */
    private void searchDevice(String macAddr) {

        ICLoggerHandler.logInfo(MOUDLE_NAME, "start search %s", macAddr);
        for (String mac : _searchMacList) {
            if (ICCommon.isEqualMac(macAddr, mac)) {
                ICLoggerHandler.logWarn(MOUDLE_NAME, "%s already in cache", macAddr);
                return;
            }
        }

        ICPeripheral peripheral = getPeripheralCacheByMacAddr(macAddr);

        if (null != peripheral && peripheral.subType != 0x180d) {

            ICLoggerHandler.logInfo(MOUDLE_NAME, "already search device:%s", macAddr);
            ICBleUScanDeviceModel model = new ICBleUScanDeviceModel();
            model.identifier = peripheral.identifier;
            model.services = peripheral.services;
            model.broadcastName = peripheral.broadcastName;
            model.macAddr = peripheral.macAddr;
            model.type = peripheral.deviceType;
            model.communication_type = peripheral.communication_type;
            model.rssi = 0;
            model.subType = peripheral.subType;
            model.deviceSubType = peripheral.deviceSubType;
            model.deviceFlag = peripheral.deviceFlag;
            model.manfactureData = null;
            model.protocol_ver = peripheral.protocolVer;
            model.nodeId = peripheral.nodeId;

            ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSearch, peripheral.identifier, model, null);
            ICNotificationCenter.post(event);
        } else {

            ICLoggerHandler.logInfo(MOUDLE_NAME, "cache no device:%s, start scan", macAddr);
            _searchMacList.add(macAddr);
            startScan(new ArrayList<String>());
        }
    }

    /**
     * Releases the search's scan reference only when the MAC is actually pending, so cancelling an
     * unknown or finished search never releases a reference twice. The return right after the
     * removal ends the iteration.
     */
    private void stopSerachDevice(String macAddr) {
        ICLoggerHandler.logInfo(MOUDLE_NAME, "stop search %s", macAddr);

        for (String mac : _searchMacList) {
            if (ICCommon.isEqualMac(macAddr, mac)) {
                _searchMacList.remove(mac);
                ICLoggerHandler.logInfo(MOUDLE_NAME, "remove search %s", macAddr);
                stopScan(new ArrayList<String>());
                return;
            }
        }

    }

    /**
     * Adds one scan reference and starts or restarts the platform scan with the combined filters.
     * A non-empty list is stored as a filter set; null or empty counts as an unfiltered reference.
     * A running scan is stopped first and started again so the new filter set takes effect, with
     * 30 ms pauses that block the calling thread. Each call must be matched by a stopScan with the
     * same list, or the reference counts never return to zero.
     */
    private void startScan(List<String> serviceUUIDs) {

        // Negative counts are treated as zero before the new reference is added.
        if (_scanRefCount < 0) {
            _scanRefCount = 0;
        }

        if (_scanAllRefCount < 0) {
            _scanAllRefCount = 0;
        }


        if (null != serviceUUIDs && serviceUUIDs.size() > 0) {
            _scanServices.add(serviceUUIDs);
        } else {
            _scanAllRefCount++;
        }


        // Filters are computed after the new reference is recorded, so this caller's list is
        // already part of the union.
        UUID[] scanUUIDs = getScanServiceUUIDs();


        if (_isScanning) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _bleScanner.stopScan(_scanCallback);
                } else {
                    _bleAdapter.stopLeScan(_leScanCallback);
                }
            } catch (Exception ex) {
                ICLoggerHandler.logInfo(MOUDLE_NAME, "stop scan exception: " + ex.getLocalizedMessage());
            }
        }


        // Internal restarts from scanTimeout also pass through here and are counted too;
        // scanTimeout's later stopScan(null) gives that reference back.
        _scanRefCount++;
        _isScanning = true;
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // On API 21 and later, an unfiltered scan passes an empty filter list, which the platform
        // treats as no filtering. Both branches use low-latency mode, record the start time and
        // re-arm the interval timer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // While any caller holds an unfiltered reference the scan is unfiltered, whatever
            // filter sets other callers hold.
            if (null == scanUUIDs) {

                ICLoggerHandler.logInfo(MOUDLE_NAME, "start scan1, refCount=%d", _scanRefCount);
                List<ScanFilter> bleScanFilters = new ArrayList<>();
                ScanSettings bleScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                ICLoggerHandler.logInfo(MOUDLE_NAME, "start scan2, refCount=%d", _scanRefCount);
                _lastScanOprTime = System.currentTimeMillis();
                startScanInterval();

                try {
                    _bleScanner.startScan(bleScanFilters, bleScanSettings, _scanCallback);
                } catch (Exception ex) {
                    ICLoggerHandler.logInfo(MOUDLE_NAME, "start scan exception: " + ex.getLocalizedMessage());
                }
                return;
            }

            // One ScanFilter per UUID. The platform reports a result that matches any of them, so
            // adding callers' lists widens the scan rather than narrowing it.
            List<ScanFilter> bleScanFilters = new ArrayList<>();
            for (UUID uuid : scanUUIDs) {
                ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid.toString())).build();
                bleScanFilters.add(scanFilter);
            }

            ScanSettings bleScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            ICLoggerHandler.logInfo(MOUDLE_NAME, "start scan2, refCount=%d", _scanRefCount);
            _lastScanOprTime = System.currentTimeMillis();
            startScanInterval();

            try {
                _bleScanner.startScan(bleScanFilters, bleScanSettings, _scanCallback);
            } catch (Exception ex) {
                ICLoggerHandler.logInfo(MOUDLE_NAME, "start scan exception: " + ex.getLocalizedMessage());
            }

        } else {

            // Older platforms take the UUID array directly; a null array from getScanServiceUUIDs
            // means every device is reported.
            ICLoggerHandler.logInfo(MOUDLE_NAME, "start scan3, refCount=%d", _scanRefCount);
            _lastScanOprTime = System.currentTimeMillis();
            startScanInterval();
            _bleAdapter.startLeScan(scanUUIDs, _leScanCallback);
        }


    }

    /**
     * Releases one scan reference. A non-empty list removes the first stored filter set of the
     * same size holding the same UUIDs, ignoring case and order. Stored [A, B] is removed by [b,
     * a]; [A] matches nothing and leaves the filters in place, though the reference count still
     * drops. Null or empty releases an unfiltered reference. The platform scan stops only when the
     * count reaches zero; until then it keeps its current filters.
     */
    public void stopScan(List<String> serviceUUIDs) {

        // Nothing is outstanding: the count is normalised, the interval timer stopped, and no
        // platform call is made.
        if (_scanRefCount <= 0) {
            ICLoggerHandler.logInfo(MOUDLE_NAME, "no start scan, so no stop scan");
            _scanRefCount = 0;
            stopScanInterval();
            return;
        }


        if (null != serviceUUIDs && serviceUUIDs.size() != 0) {


            // findIndex is advanced before the checks, so at the break it equals the index of the
            // matching list.
            int findIndex = -1;
            boolean bFound = false;
            for (List<String> services : _scanServices) {
                findIndex++;
                if (serviceUUIDs.size() != services.size()) {
                    continue;
                }

                boolean bSame = true;
                for (String service : serviceUUIDs) {
                    boolean bSame2 = false;
                    for (String service2 : services) {
                        if (service.equalsIgnoreCase(service2)) {
                            bSame2 = true;
                            break;
                        }
                    }
                    if (!bSame2) {
                        bSame = false;
                        break;
                    }
                }

                if (bSame) {
                    bFound = true;
                    break;
                }

            }

            if (bFound) {
                _scanServices.remove(findIndex);
            }



        } else {
            _scanAllRefCount--;
        }

        _scanRefCount--;
        ICLoggerHandler.logInfo(MOUDLE_NAME,"stop scan, ref count = %d", _scanRefCount);




        // Extra unfiltered stops can drive this count below zero; it is clamped here.
        if (_scanAllRefCount <= 0) {
            _scanAllRefCount = 0;

        }

        // Last reference released: the interval stops and both counts reset. After a 30 ms pause
        // the platform scan stops and the stop time is recorded.
        if (_scanRefCount <= 0) {
            stopScanInterval();
            _scanRefCount = 0;
            _scanAllRefCount = 0;

            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _lastScanOprTime = System.currentTimeMillis();
                _bleScanner.stopScan(_scanCallback);
            } else {
                _lastScanOprTime = System.currentTimeMillis();
                _bleAdapter.stopLeScan(_leScanCallback);
            }
            _isScanning = false;
            ICLoggerHandler.logInfo(MOUDLE_NAME, "no scan ref count , so stop scan");
        }


    }

    /**
     * Starts a connection under the 7000 ms connect timeout. The identifier is marked in use
     * first, so clearDeviceCache keeps it. Attempts are throttled with whole-second times.
     * Example: a connect at 100 s stores 100; a second one at 103 s sees 3 < 5 and is only
     * scheduled to retry when its timer fires 7 s later, at about 110 s, where 10 >= 5 lets it
     * through. An identifier that getICPeripheral cannot resolve posts an error event instead.
     */
    private void connectPeripheral(final String identifier) {

        final ICPeripheral peripheral = getICPeripheral(identifier);


        if (peripheral != null) {
            ICLoggerHandler.logInfo(peripheral.macAddr, "start connect...");
            _inUseDevices.put(identifier, 1);

            int curTime =(int) (System.currentTimeMillis() / 1000);
            if ((curTime - peripheral.lastConnectTime) >= 5 ) {

                // On timeout, an existing GATT is asked to disconnect and ConnectChanged is posted
                // with a null model and a timeout error. A connect callback that arrives first
                // cancels this timer.
                addToTimeOutCheckList(identifier, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {

                        if ( null != peripheral.gatt) {
                            ICLoggerHandler.logInfo(peripheral.macAddr, "close gatt");
                            peripheral.gatt.disconnect();
                        }


                        ICLoggerHandler.logWarn(peripheral.macAddr, "connect timeout...");


                        Exception error = ICErrorManager.createError(BLE_ERROR_CONNECT_TIMEOUT);
                        ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, error);
                        ICNotificationCenter.post(event);

                    }
                });

                BluetoothDevice device = peripheral.peripheral;


                peripheral.lastConnectTime = curTime;

                // The previous GATT client is closed before a new one is opened, so each
                // peripheral keeps a single client object.
                if (null != peripheral.gatt) {
                    peripheral.gatt.close();
                }

                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // connectGatt runs on the main thread with autoConnect false and the shared
                // callback; peripheral.gatt is assigned when that task runs.
                ICThreadManager.shared().runOnMainThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {

                        BluetoothGatt gatt = device.connectGatt(ICConfigManager.shared().getContext(), false, _gattCallback);
                        peripheral.gatt = gatt;

                    }
                });

            } else {
                ICLoggerHandler.logInfo(peripheral.macAddr, "connect speed too fast, wait connect...");


                // The retry uses the timeout slot. It replaces any pending timeout for this
                // identifier and runs when this 7000 ms timer fires.
                addToTimeOutCheckList(identifier, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {

                        connectPeripheral(identifier);

                    }
                });

            }

        } else {

            ICLoggerHandler.logWarn(MOUDLE_NAME, "connect mac=%s not found", identifier);
            Exception error = ICErrorManager.createError(BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, error);
            ICNotificationCenter.post(event);
        }
    }

    /**
     * Disconnects under a 7000 ms timeout. With no GATT, it reports no-connection at once.
     * Otherwise it wakes any set-notify waiter for the address, waits 30 ms and calls disconnect.
     * If the peripheral was not recorded as connected, the timeout is cancelled and Disconnected
     * is posted immediately; for a connected peripheral the report comes from
     * onConnectionStateChange.
     */
    private void disConnectPeripheral(final String identifier) {

        final ICPeripheral peripheral = getICPeripheral(identifier);
        if (peripheral != null) {

            addToTimeOutCheckList(identifier, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {

                    ICLoggerHandler.logWarn(peripheral.macAddr, "disconnect timeout");

                    Exception error = ICErrorManager.createError(BLE_ERROR_DISCONNECT_TIMEOUT);
                    ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, error);
                    ICNotificationCenter.post(event);
                }
            });
            if (peripheral.gatt == null) {


                ICLoggerHandler.logWarn(peripheral.macAddr, "gatt is null");
                delTimeOutCheckList(identifier);
                Exception error = ICErrorManager.createError(BLE_ERROR_NO_CONNECT);
                ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, error);
                ICNotificationCenter.post(event);
            } else {

                ICLoggerHandler.logInfo(peripheral.macAddr, "disconnect...");

                final BluetoothGatt gatt = peripheral.gatt;
                final ICDeviceConnectState  state = peripheral.connectState;

                try {
                    String key = gatt.getDevice().getAddress();
                    if (_indicateMap.containsKey(key)) {
                        ICBleHandlerLock flag = _indicateMap.get(key);
                        _indicateMap.remove(key);
                        flag.notifyLock();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                gatt.disconnect();

                if (state != ICDeviceConnectStateConnected) {
                    delTimeOutCheckList(identifier);
                    ICBleUConnectModel model = new ICBleUConnectModel();
                    model.state = ICDeviceConnectStateDisconnected;
                    ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, model, null);
                    ICNotificationCenter.post(event);
                }

            }


        } else {

            ICLoggerHandler.logWarn(MOUDLE_NAME, " disconnect mac=%s not found", identifier);
            Exception error = ICErrorManager.createError(BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, error);
            ICNotificationCenter.post(event);
        }
    }

    /**
     * Asks the GATT to discover services after a 50 ms pause, under a 7000 ms timeout. The return
     * value of discoverServices is not checked, so a request the platform refuses shows up only as
     * the timeout event. A completed discovery cancels the timer in onServicesDiscovered.
     */
    private void discoverServices(final String identifier) {
        final ICPeripheral peripheral = getICPeripheral(identifier);

        if (peripheral != null) {

            addToTimeOutCheckList(identifier, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {

                    ICLoggerHandler.logWarn(peripheral.macAddr, "discover services timeout");
                    Exception error = ICErrorManager.createError(BLE_ERROR_DISCOVER_SERVICE_TIMEOUT);
                    ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null, error);
                    ICNotificationCenter.post(event);
                }
            });
            if (peripheral.gatt == null) {


                ICLoggerHandler.logWarn(peripheral.macAddr, "gatt is null");
                delTimeOutCheckList(identifier);
                Exception error = ICErrorManager.createError(BLE_ERROR_NO_CONNECT);
                ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null, error);
                ICNotificationCenter.post(event);
            } else {

                ICLoggerHandler.logInfo(peripheral.macAddr, "discover services");


                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                final BluetoothGatt gatt = peripheral.gatt;
                gatt.discoverServices();

            }
        } else {

            ICLoggerHandler.logWarn(MOUDLE_NAME, "discover services, mac=%s not found", identifier);
            Exception error = ICErrorManager.createError(BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null, error);
            ICNotificationCenter.post(event);
        }
    }

    /**
     * Works from the services the GATT already holds, so discoverServices must have completed; no
     * platform request is made. On success the characteristic list, with properties mapped, is
     * posted right away, and the timeout armed above is cancelled in the same call. A missing
     * service posts BLE_ERROR_NOT_FOUND_SERVICE.
     */
    private void discoverCharacteristics(final String identifier, String serviceID) {
        final ICPeripheral peripheral = getICPeripheral(identifier);

        if (peripheral != null) {

            final ICBleUScanCharacteristicModel model = new ICBleUScanCharacteristicModel();
            model.service = serviceID;

            addToTimeOutCheckList(identifier, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {

                    ICLoggerHandler.logWarn(peripheral.macAddr, "discover characteristics timeout");
                    Exception error = ICErrorManager.createError(BLE_ERROR_DISCOVER_CHARACTERISTIC_TIMEOUT);
                    ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier, model, error);
                    ICNotificationCenter.post(event);
                }
            });


            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BluetoothGattService service =  peripheral.gatt.getService(string2uuid(serviceID));



            if (null == service) {

                ICLoggerHandler.logWarn(peripheral.macAddr, "gatt is null");
                Exception error = ICErrorManager.createError(BLE_ERROR_NOT_FOUND_SERVICE);

                ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier, model, error);
                ICNotificationCenter.post(event);

            } else {

                ICLoggerHandler.logInfo(peripheral.macAddr, "discover characteristics");

                final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                ArrayList<ICBleCharacteristicModel> characterics = new ArrayList<>();

                StringBuffer logStr = new StringBuffer();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    ICBleCharacteristicModel m = new ICBleCharacteristicModel();
                    m.characteristic = uuid2string(characteristic.getUuid());
                    m.property = getCharacteristicProperty(characteristic.getProperties());

                    characterics.add(m);
                    logStr.append(m.characteristic + ",");
                }

                model.characteristics = characterics;

                ICLoggerHandler.logInfo(peripheral.macAddr, "upload characteristics:%s", logStr.toString());

                delTimeOutCheckList(identifier);
                ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier, model, null);
                ICNotificationCenter.post(event);


            }
        } else {

            ICLoggerHandler.logWarn(MOUDLE_NAME, "discover characteristics, mac=%s not found", identifier);
            Exception error = ICErrorManager.createError(BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier, null, error);
            ICNotificationCenter.post(event);
        }
    }

    /**
     * Reads one characteristic, which must have the read property. A request the platform refuses
     * is reported at once with model.data null; an accepted one completes in onCharacteristicRead,
     * and no timeout is armed. getCharacteristic returns null when the GATT, the service or the
     * characteristic is missing, and all three cases are reported as not found.
     */
    private void readValue(String identifier, String serviceID, String characteristicID) {
        final ICPeripheral peripheral = getICPeripheral(identifier);

        if (peripheral != null) {

            ICLoggerHandler.logInfo(peripheral.macAddr, "read value ,service=%s, characteristic=%s", serviceID, characteristicID);

            BluetoothGattCharacteristic characteristic = getCharacteristic(identifier, serviceID, characteristicID);


            if ( characteristic != null) {

                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    BluetoothGatt gatt = peripheral.gatt;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    boolean isSuccess = gatt.readCharacteristic(characteristic);

                    if (!isSuccess) {


                        ICLoggerHandler.logWarn(peripheral.macAddr, "read value error");

                        ICBleUploadEvent event = null;
                        String characteristicUUID =  uuid2string(characteristic.getUuid());
                        ICBleUReadDataModel model = new ICBleUReadDataModel();
                        ICBleCharacteristicModel m = new ICBleCharacteristicModel();
                        m.characteristic = characteristicUUID;
                        m.property = getCharacteristicProperty(characteristic.getProperties());
                        model.characteristic = m;
                        model.service = serviceID;
                        model.data = null;

                        Exception err = ICErrorManager.createCustomError(0xFF110002, "Read Exception:-15663102");
                        event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, identifier, model, err);

                        ICNotificationCenter.post(event);
                    }

                } else {


                    ICLoggerHandler.logWarn(peripheral.macAddr, "read value error, not support read");
                    Exception error = ICErrorManager.createError(BLE_ERROR_READDATA_CHARACTERISTIC_NOT_READ);
                    ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, identifier, null, error);
                    ICNotificationCenter.post(event);
                }
            } else {


                ICLoggerHandler.logWarn(peripheral.macAddr, "read value error, not found");
                Exception error = ICErrorManager.createError(BLE_ERROR_NOT_FOUND_CHARACTERISTIC);
                ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, identifier, null, error);
                ICNotificationCenter.post(event);
            }
        } else {

            ICLoggerHandler.logWarn(MOUDLE_NAME, "read value, mac=%s not found", identifier);
            Exception error = ICErrorManager.createError(BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, identifier, null, error);
            ICNotificationCenter.post(event);
        }
    }

    /**
     * Writes data to one characteristic after an optional delay of time milliseconds on the
     * calling thread. Null or empty data is rejected before any lookup. Either write property
     * qualifies. A refused write posts its error from the work thread; an accepted one is reported
     * by onCharacteristicWrite. No timeout is armed.
     */
    private void writeValue(final byte[] data, String identifier, String serviceID, String characteristicID, final ICBlePWriteDataModel.ICBlePWriteDataType type, int time) {
        if (null == data || data.length == 0) {
            Exception error = ICErrorManager.createError(BLE_ERROR_WRITEDATA_DATA_NIL);
            ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, identifier, null, error);
            ICNotificationCenter.post(event);
            return;
        }


        if (time != 0) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        final ICPeripheral peripheral = getICPeripheral(identifier);

        if (peripheral != null) {

            final BluetoothGattCharacteristic characteristic = getCharacteristic(identifier, serviceID, characteristicID);



            if ( null != characteristic) {

                if (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) <= 0)
                        && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) <= 0) {


                    ICLoggerHandler.logWarn(peripheral.macAddr, "write value error, not support write");
                    Exception error = ICErrorManager.createError(BLE_ERROR_WRITEDATA_CHARACTERISTIC_NOT_WRITE);
                    ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, identifier, null, error);
                    ICNotificationCenter.post(event);

                } else {
                    final BluetoothGatt gatt = peripheral.gatt;

                    characteristic.setValue(data);

                    boolean isSuccess = gatt.writeCharacteristic(characteristic);


                    if (!isSuccess) {


                        ICLoggerHandler.logWarn(peripheral.macAddr, "write value fail");


                        final ICBleUWriteDataResultModel model = new ICBleUWriteDataResultModel();
                        ICBleCharacteristicModel m = new ICBleCharacteristicModel();
                        m.characteristic = uuid2string(characteristic.getUuid());
                        m.property = getCharacteristicProperty(characteristic.getProperties());
                        model.characteristic = m;
                        model.service = serviceID;



                        ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                            @Override
                            public void onRun() {

                                Exception err = ICErrorManager.createCustomError(0xFF110001, "Write Exception:  0xFF110001");
                                ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, getPeripheralIdentifier(gatt.getDevice()), model, err);
                                ICNotificationCenter.post(event);
                            }
                        });

                    }



                }

            } else {


                ICLoggerHandler.logWarn(peripheral.macAddr, "write value error, not found");
                Exception error = ICErrorManager.createError(BLE_ERROR_NOT_FOUND_CHARACTERISTIC);
                ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, identifier, null, error);
                ICNotificationCenter.post(event);
            }

        } else {

            ICLoggerHandler.logWarn(MOUDLE_NAME, "write value, mac=%s not found", identifier);
            Exception error = ICErrorManager.createError(BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, identifier, null, error);
            ICNotificationCenter.post(event);
        }
    }

    /**
     * Enables or disables updates on one characteristic, which must support notify or indicate.
     * The local setCharacteristicNotification call comes first. When it succeeds, each client
     * configuration descriptor is written, and the result is reported only after the descriptor
     * write is confirmed, from a per-address thread waiting on an ICBleHandlerLock. When no
     * descriptor is written, the result is reported at once. A 7000 ms set-notify timeout covers
     * the whole operation.
     */
    private void setNotify(final boolean enable, final String identifier, final String serviceID, final String characteristicID) {
        final ICPeripheral peripheral = getICPeripheral(identifier);
        if (peripheral != null) {
            ICLoggerHandler.logInfo(peripheral.macAddr, "set notify  " + enable + ", characteristic:%s", characteristicID);

            final BluetoothGattCharacteristic characteristic = getCharacteristic(identifier, serviceID, characteristicID);
            if ( null != characteristic) {

                final ICBleUSetNotifyModel model = new ICBleUSetNotifyModel();
                model.characteristic = new ICBleCharacteristicModel();
                model.characteristic.characteristic = characteristicID;
                model.characteristic.property = getCharacteristicProperty(characteristic.getProperties());
                model.service = serviceID;
                model.enable = enable;

                // The model is filled before this check, so even the not-supported error event
                // carries the service and characteristic.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) <= 0  && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) <= 0 ) {


                    ICLoggerHandler.logWarn(peripheral.macAddr, "set notify error, not support");
                    Exception error = ICErrorManager.createError(BLE_ERROR_SETNOTIFY_CHARACTERISTIC_NOT_SUPPORT);
                    ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, model, error);
                    ICNotificationCenter.post(event);

                } else {

                    addToTimeOutCheckList(identifier, new ICTimer.ICTimerCallBack() {
                        @Override
                        public void onCallBack() {


                            ICLoggerHandler.logInfo(peripheral.macAddr, "set notify timeout, characteristic:%s", characteristicID);
                            Exception error = ICErrorManager.createError(BLE_ERROR_SETNOTIFY_TIMEOUT);
                            ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, model, error);
                            ICNotificationCenter.post(event);


                        }
                    });

                    // setNotify expects a connected GATT. The 100 ms pause blocks the calling
                    // thread before the first GATT call.
                    BluetoothGatt gatt = peripheral.gatt;

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    boolean b = gatt.setCharacteristicNotification(characteristic, enable);


                    boolean isIndicate = false;
                    // Descriptors are written only after the local registration succeeded;
                    // otherwise isIndicate stays false and the failure is reported immediately
                    // below.
                    if (b) {
                        List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
                        if (null != descriptorList && descriptorList.size() > 0) {

                            // Only the client configuration descriptor (0x2902) is written. If
                            // both notify and indicate are supported, the indication value wins.
                            // Disabling always writes the notification-disable value, which in the
                            // standard configuration descriptor clears both bits.
                            for (BluetoothGattDescriptor descriptor : descriptorList) {
                                if (!descriptor.getUuid().toString().equalsIgnoreCase("00002902-0000-1000-8000-00805f9b34fb")) {
                                    continue;
                                }

                                // v stays null only if the characteristic had neither property,
                                // and the check above already excludes that.
                                byte[] v = null;

                                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                                    if (enable) {
                                        v = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                                    } else {
                                        v = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                                    }
                                }

                                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                    if (enable) {
                                        v = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                                    } else {
                                        v = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                                    }
                                }


                                descriptor.setValue(v);
                                gatt.writeDescriptor(descriptor);

                                // isIndicate becomes true whenever a configuration descriptor was
                                // written, for notify-only characteristics too; it decides whether
                                // to wait for onDescriptorWrite.
                                isIndicate = true;
                            }


                        }
                    }


                    if (isIndicate) {

                        // wait for the descriptor write callback before reporting the result
                        String key = gatt.getDevice().getAddress();
                        final ICBleHandlerLock flag = new ICBleHandlerLock() ;


                        // Only one waiter per address is kept: an earlier waiter is woken and its
                        // entry removed before this one is registered.
                        if (_indicateMap.containsKey(key)) {
                            ICLoggerHandler.logWarn(peripheral.macAddr,"already last indicate key");
                            ICBleHandlerLock flag2 = _indicateMap.get(key);
                            _indicateMap.remove(key);
                            if (null != flag2) {
                                flag2.notifyLock();
                            }
                        }

                        _indicateMap.put(key, flag);
                        // The blocking wait runs on a thread added for this address, so it does
                        // not hold up the work thread that other tasks use.
                        Handler handler = ICThreadManager.shared().addWorkThread("ICIndicateMapHandler-" + key);


                        ICThreadManager.shared().runOnWorkThread(handler,(()->{

                            final ICBleUSetNotifyModel model2 = new ICBleUSetNotifyModel();
                            model2.characteristic = new ICBleCharacteristicModel();
                            model2.characteristic.characteristic = characteristicID;
                            model2.characteristic.property = getCharacteristicProperty(characteristic.getProperties());
                            model2.service = serviceID;
                            model2.enable = enable;

                            // Blocks until notifyLock is called by onDescriptorWrite, by a
                            // successful connection change, by disConnectPeripheral, or by a newer
                            // setNotify on the same address.
                            flag.waitLock();

                            // Reporting moves back to the shared work thread.
                            ICThreadManager.shared().runOnWorkThread((()-> {
                                // A result is reported only if this waiter's entry is still
                                // present. onDescriptorWrite leaves the entry in place. The other
                                // release paths remove it first, which suppresses the set-notify
                                // result. The per-address thread ends on every path.
                                ICThreadManager.shared().removeWorkThread("ICIndicateMapHandler-" + key);
                                if (_indicateMap.get(key) == flag) {
                                    _indicateMap.remove(key);
                                    delTimeOutCheckList(identifier);

                                    model2.enable = enable;
                                    ICBleUploadEvent event = null;
                                    if (b) {
                                        ICLoggerHandler.logInfo(peripheral.macAddr, "set notify success");


                                        event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier,  model2, null);
                                    } else {
                                        ICLoggerHandler.logWarn(peripheral.macAddr, "set notify error");
                                        Exception err1 = ICErrorManager.createSystemError(0xFF110000, "GATT Exception:-15663104");
                                        event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, null, err1);

                                    }
                                    ICNotificationCenter.post(event);
                                }

                            }));


                        }));


                    } else {


                        // Immediate path: no descriptor was written, either because registration
                        // failed or because the characteristic has no 2902 descriptor. The timeout
                        // is cancelled and b alone decides success.
                        delTimeOutCheckList(identifier);

                        model.enable = enable;

                        ICBleUploadEvent event = null;
                        if (b) {

                            ICLoggerHandler.logInfo(peripheral.macAddr, "set notify success");

                            event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, model, null);
                        } else {
                            ICLoggerHandler.logWarn(peripheral.macAddr, "set notify error");

                            Exception err = ICErrorManager.createSystemError(0xFF110000, "GATT Exception:-15663104");
                            event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, null, err);

                        }
                        ICNotificationCenter.post(event);
                    }


                }

            } else {


                ICLoggerHandler.logWarn(peripheral.macAddr, "set notify error, not found");
                Exception error = ICErrorManager.createError(BLE_ERROR_SETNOTIFY_CHARACTERISTIC_NIL);
                ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, null, error);
                ICNotificationCenter.post(event);
            }
        } else {

            ICLoggerHandler.logWarn(MOUDLE_NAME, "set notify failed, mac=%s not found", identifier);
            Exception error = ICErrorManager.createError(BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, null, error);
            ICNotificationCenter.post(event);
        }
    }


    /**
     * Requests an MTU on the existing GATT. The result arrives only through onMtuChanged, and no
     * timeout is armed, so a request that never completes produces no event.
     */
    private void requestMtu(String identifier, int mtuSize) {
        ICPeripheral peripheral = getICPeripheral(identifier);
        if (peripheral != null) {
            ICLoggerHandler.logInfo(peripheral.macAddr, "request mtu");
            if (null != peripheral.gatt) {
                peripheral.gatt.requestMtu(mtuSize);
            } else {
                ICLoggerHandler.logInfo(peripheral.macAddr, "request mtu error");
                Exception error = ICErrorManager.createError(BLE_ERROR_NO_CONNECT);
                ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeRequestMTU, identifier, null, error);
                ICNotificationCenter.post(event);
            }
        } else {

            ICLoggerHandler.logWarn(MOUDLE_NAME, "request mtu failed, mac=%s not found", identifier);
            Exception error = ICErrorManager.createError(BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeRequestMTU, identifier, null, error);
            ICNotificationCenter.post(event);
        }
    }

    /**
     * Same pattern as requestMtu: readRemoteRssi is called on the existing GATT, onReadRemoteRssi
     * answers it, and no timeout is armed.
     */
    private void readRSSI(String identifier) {
        ICPeripheral peripheral = getICPeripheral(identifier);
        if (peripheral != null) {
            ICLoggerHandler.logInfo(peripheral.macAddr, "read rssi");
            if (peripheral.gatt != null) {
                peripheral.gatt.readRemoteRssi();
            } else {
                ICLoggerHandler.logInfo(peripheral.macAddr, "read rssi error");
                Exception error = ICErrorManager.createError(BLE_ERROR_NO_CONNECT);
                ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadRSSI, identifier, null, error);
                ICNotificationCenter.post(event);
            }
        } else {

            ICLoggerHandler.logWarn(MOUDLE_NAME, "read rssi failed, mac=%s not found", identifier);
            Exception error = ICErrorManager.createError(BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICBleUploadEvent event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadRSSI, identifier, null, error);
            ICNotificationCenter.post(event);
        }
    }

    /**
     * Queues data for advertising as 16-bit service UUIDs. An identical payload already in the
     * queue is ignored, so repeated calls within its window don't restart it; any other payload
     * replaces the queue. Each byte pair becomes one UUID in the Bluetooth base UUID, and with an
     * odd length the last byte is not sent. Example: 01 02 03 04 05 gives two UUIDs, built from
     * the pairs 01 02 and 03 04.
     */
    private void startAdv(byte[] data) {
        for (ICBleAppBroadcastData xdata : _broadcastDatas) {
            if (data.length == xdata.data.length) {

                boolean isSame = true;
                for (int i = 0; i < data.length; i++) {
                    byte x1 = data[i];
                    byte x2 = xdata.data[i];
                    if (x1 != x2) {
                        isSame = false;
                    }
                }
                if (isSame) {
                    return;
                }
            }
        }

        {
            ICBleAppBroadcastData broadcastData = new ICBleAppBroadcastData();
            broadcastData.data = data;
            // Each payload is advertised for 2000 ms, measured in _checkAdvDataFlow.
            broadcastData.time = 2000;

            ArrayList<ParcelUuid> uuids = new ArrayList<>();


            for (int i = 0; i != (data.length / 2); i++) {

                byte[] pair = new byte[2];
                pair[0] = data[i * 2];
                pair[1] = data[i * 2 + 1];
                String s = ICCommon.byte2hex(pair);
                uuids.add(string2ParcelUuid(String.format("0000%s-0000-1000-8000-00805F9B34FB", s)));
            }
            broadcastData.uuids = uuids;
            // Clearing first keeps the queue to at most one entry. A newer payload replaces one
            // still being advertised, and advertising switches to it on the next tick.
            _broadcastDatas.clear();
            _broadcastDatas.add(broadcastData);
            checkAdvDataFlow();
        }

    }

    /**
     * Creates the 50 ms timer that drives _checkAdvDataFlow only when none exists, so repeated
     * startAdv calls share one timer. _checkAdvDataFlow stops and clears it once the queue is
     * empty.
     */
    void checkAdvDataFlow() {
        if (null == _broadcastDataTimer) {
            _broadcastDataTimer = ICTimer.create(50, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {
                    _checkAdvDataFlow();
                }
            });
            _broadcastDataTimer.start();
        }
    }

    /**
     * One tick of the advertising queue. With an empty queue, the timer and any advertising stop.
     * A head entry already started keeps running until its time is up, then it is removed and
     * advertising stops. A head entry not yet started is advertised non-connectable, with no
     * timeout, in low-latency mode at high power, with TX power included and no device name.
     */
    void _checkAdvDataFlow() {
        if (_broadcastDatas.size() == 0) {
            if (null != _broadcastDataTimer) {
                _broadcastDataTimer.stop();
                _broadcastDataTimer = null;
            }
            if (null != _bleAdv && _isAdving) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _bleAdv.stopAdvertising(_advCallback);
                }
                _isAdving = false;

            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (null == _bleAdv) {
                _bleAdv = _bleAdapter.getBluetoothLeAdvertiser();
            }
        }

        // startTime stays 0 until the entry has been advertised; that is how a new head is told
        // apart from one in progress.
        ICBleAppBroadcastData broadcastData = _broadcastDatas.get(0);
        int curTime = (int) (System.currentTimeMillis() / 1000);
        if (broadcastData.startTime > 0) {
            // Elapsed time uses whole seconds times 1000. Example: an entry started in second 100
            // is still running at 101.9 s (1000 < 2000) and is removed at the tick at 102.0 s. Its
            // real duration therefore falls between just over 1 s and just under 3 s.
            if ((curTime - broadcastData.startTime) * 1000 < broadcastData.time) {
                return;
            }
            _broadcastDatas.remove(0);

            if (_isAdving) {

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    _bleAdv.stopAdvertising(_advCallback);
                }
                _isAdving = false;
            }
        }


        if (_broadcastDatas.size() == 0) {
            if (null != _broadcastDataTimer) {
                _broadcastDataTimer.stop();
                _broadcastDataTimer = null;
            }
            return;
        }

        // Advertising from a replaced payload is stopped before the new one starts, so at most one
        // advertisement runs.
        if (_isAdving) {

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                _bleAdv.stopAdvertising(_advCallback);
            }
            _isAdving = false;
        }
        AdvertiseSettings.Builder mSettingsbuilder = null;


        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            mSettingsbuilder = new AdvertiseSettings.Builder();

            mSettingsbuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            mSettingsbuilder.setConnectable(false);
            mSettingsbuilder.setTimeout(0);
            mSettingsbuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

            AdvertiseSettings mAdvertiseSettings = mSettingsbuilder.build();

            AdvertiseData.Builder mDataBuilder = new AdvertiseData.Builder();

            mDataBuilder.setIncludeDeviceName(false);

            {
                mDataBuilder.setIncludeTxPowerLevel(true);

                for (ParcelUuid uuid : broadcastData.uuids) {
                    mDataBuilder.addServiceUuid(uuid);
                }
            }


            AdvertiseData mAdvertiseData = mDataBuilder.build();


            // A new callback object is made for every start and kept in _advCallback, which
            // stopAdvertising then uses; a stop must receive the same object as the matching
            // start.
            _advCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                }

                @Override
                public void onStartFailure(int errorCode) {
                }
            };


            Log.e("Test", "change unit " + ICCommon.byte2hex(broadcastData.data));

            {
                // startTime is set as soon as the request is made. onStartFailure is empty, so a
                // start that fails still uses up its 2000 ms and is then removed.
                _bleAdv.startAdvertising(mAdvertiseSettings, mAdvertiseData, _advCallback);
                broadcastData.startTime = curTime;
                _isAdving = true;
            }
        } else {
            ICLoggerHandler.logInfo(MOUDLE_NAME,"not support broadcast change unit");
        }


    }


    /**
     * The turning-on and turning-off states fall through to powered off.
     */
    private ICBleState getBleState(int state) {
        ICBleState _state = ICBleStatePoweredOff;
        if (BluetoothAdapter.STATE_ON == state) {
            _state = ICBleStatePoweredOn;
        } else if (BluetoothAdapter.STATE_OFF == state) {
            _state = ICBleStatePoweredOff;
        }
        return _state;
    }

    /**
     * Routes the two subscribed event classes; any other event delivered here is ignored.
     */
    @Override
    public void onNotificationCallBack(ICBaseEvent event) {
        if (event instanceof ICBlePublishEvent) {
            onHandleEvent((ICBlePublishEvent) event);
        } else if (event instanceof ICGPublishEvent) {
            onHandleGlobalEvent((ICGPublishEvent)event);
        }
    }

    private String uuid2string(UUID uuid) {
        return uuid.toString();
    }

    private String uuid2string(ParcelUuid uuid) {
        return uuid.toString();
    }

    private ParcelUuid string2ParcelUuid(String uuidStr) {
        return ParcelUuid.fromString(uuidStr);
    }
    private UUID string2uuid(String uuidStr) {
        return UUID.fromString(uuidStr);
    }



    /**
     * Empty and null lists both become null. onDiscoverPeripheral therefore treats a result
     * advertising an empty list like one with no list and falls back to services parsed from the
     * raw bytes.
     */
    private List<String> convertUUIDList2StringList(List<ParcelUuid> uuids) {



        if (null == uuids || uuids.size() == 0) {
            return null;
        }

        ArrayList<String> strs = new ArrayList<>();

        for (ParcelUuid uuid : uuids) {
            strs.add(uuid2string(uuid));
        }

        return strs;


    }

    /**
     * Mirror of the list conversion above: a null or empty list gives null, and each string must
     * parse as a UUID.
     */
    private List<ParcelUuid> convertStringList2UUIDList(List<String> uuids) {



        if (null == uuids || uuids.size() == 0) {
            return null;
        }

        ArrayList<ParcelUuid> strs = new ArrayList<>();

        for (String uuid : uuids) {
            strs.add(string2ParcelUuid(uuid));
        }

        return strs;

    }


    /**
     * Maps a platform device to the generated identifier through the cached MAC. Null means the
     * device was neither accepted by onDiscoverPeripheral nor loaded from the cache, and every
     * GATT callback returns early on null.
     */
    private String getPeripheralIdentifier(BluetoothDevice peripheral) {
        ICPeripheral peripheral1 = getPeripheralCacheByMacAddr(peripheral.getAddress());
        if (null != peripheral1) {
            return peripheral1.identifier;
        } else {
            return null;
        }
    }

    private List<BluetoothGattService> geServices(String identifier) {
        ICPeripheral p = getICPeripheral(identifier);
        if (null != p && null != p.gatt) {
            return p.gatt.getServices();
        }
        return null;
    }

    /**
     * Null when the peripheral is unknown or has no GATT yet. The service must already be known to
     * the GATT, which means discovery has finished.
     */
    private BluetoothGattService getService(String identifier, String serviceID) {
        ICPeripheral p = getICPeripheral(identifier);
        if (null != p && null != p.gatt) {
            return p.gatt.getService(UUID.fromString(serviceID));
        }
        return null;
    }

    /**
     * Translates Android property bits into the SDK's flags, starting from the Unsupport value.
     * Notify and indicate both map to the single Notify flag. Example: READ | NOTIFY yields
     * Unsupport | Read | Notify.
     */
    private int getCharacteristicProperty(int properties) {



        int property = ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyUnSupport.getValue();

        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) { // 可读
            property |= ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyRead.getValue();
        }

        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) { // 可写
            property |= ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWrite.getValue();
        }

        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            property |= ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue();
        }

        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 || (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            property |= ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyNotify.getValue();
        }




        return property;
    }
    /**
     * Null when the peripheral, its GATT or the service is missing; the characteristic lookup
     * itself also returns null when the service lacks that UUID.
     */
    private BluetoothGattCharacteristic getCharacteristic(String identifier, String serviceID, String characteristicID) {
        BluetoothGattService service = getService(identifier, serviceID);

        if (null == service) {
            return null;
        }

        return service.getCharacteristic(UUID.fromString(characteristicID));
    }

    private List<BluetoothGattCharacteristic> getCharacteristics(String identifier, String serviceID) {
        BluetoothGattService service = getService(identifier, serviceID);

        if (null == service) {
            return null;
        }

        return service.getCharacteristics();
    }

    /**
     * Obtained once in initHandler and nulled in deInit. Most lookups call getRemoteDevice on it,
     * so it must be set before any event is handled.
     */
    private BluetoothAdapter _bleAdapter;
    private BluetoothLeScanner _bleScanner;

    /**
     * True from a platform start in startScan until the last stopScan reference is released; it
     * decides whether startScan stops a running scan before restarting it.
     */
    private boolean _isScanning;
    /**
     * Outstanding startScan calls, including searches and interval restarts; the platform scan
     * stops when this reaches zero.
     */
    private Integer _scanRefCount;
    /**
     * Outstanding references without filters. While this is above zero, getScanServiceUUIDs
     * returns null and scans are unfiltered.
     */
    private Integer _scanAllRefCount;
    /**
     * One entry per filtered startScan, duplicates kept; each stopScan call removes at most one
     * matching entry.
     */
    private ArrayList<List<String>> _scanServices;
    /**
     * MACs waiting to be found by searchDevice, each holding one unfiltered scan reference.
     */
    private ArrayList<String> _searchMacList;
    /**
     * Peripheral cache keyed by generated identifier. It is filled by addPeripheral and
     * readBLECache, persisted by refreshBLECache, and pruned by clearDeviceCache and by
     * disconnects of certain Skip devices.
     */
    private HashMap<String, ICPeripheral> _periperals;
    /**
     * At most one running timer per identifier; a new operation's timer replaces the previous one
     * for the same device.
     */
    private HashMap<String, ICTimer> _timeOutList;
    /**
     * Last known adapter state; onHandleEvent accepts requests only while it is PoweredOn.
     */
    private ICBleState _bleState;

    /**
     * Arms a 7000 ms timeout for an operation on identifier and cancels any earlier one first, so
     * starting a new operation on a device silences the previous operation's timeout. Example: a
     * setNotify right after discoverServices replaces the discover timeout. When the timer fires,
     * it removes itself from the map before calling back, so a callback that arms a new timer, as
     * the connect retry does, keeps that new timer.
     */
    private void addToTimeOutCheckList(final String identifier, final ICTimer.ICTimerCallBack callback) {
        if (isExistTimeOutCheckList(identifier)) {
            delTimeOutCheckList(identifier);
        }

        ICTimer timer = ICTimer.create(BLE_DEFAULT_TIMEOUT_TIME, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {

                ICTimer t = _timeOutList.get(identifier);
                t.stop();
                _timeOutList.remove(identifier);



                if (null != callback) {
                    callback.onCallBack();
                }
            }
        });
        _timeOutList.put(identifier, timer);
        timer.start();
    }

    private boolean isExistTimeOutCheckList(String identifier) {
        ICTimer timer = _timeOutList.get(identifier);
        if (null != timer) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cancels a pending timeout, if there is one. Completion paths call this before posting, so no
     * timeout error follows a result.
     */
    private void delTimeOutCheckList(String identifier) {
        ICTimer timer = _timeOutList.get(identifier);
        if (null != timer) {
            timer.stop();
            _timeOutList.remove(identifier);
        }
    }

    /**
     * Shared timeout for connect, disconnect, service and characteristic discovery and set-notify;
     * it is also the delay before a throttled connect retries.
     */
    private static final Integer BLE_DEFAULT_TIMEOUT_TIME = 7000;
    private static final Integer BLE_DEFAULT_SCAN_TIME = 15000;

    private ScanCallback _scanCallback;
    private BluetoothAdapter.LeScanCallback _leScanCallback;


    /**
     * Loads persisted peripherals only when the stored version equals BLE_HANDLER_VER. Any other
     * version leaves the cache empty, and the next refreshBLECache overwrites the stored list with
     * the current version. Device and communication types are stored as enum ordinals, so
     * reordering ICDeviceType or ICDeviceCommunicationType changes what cached entries mean unless
     * the version is raised. The BluetoothDevice is not stored; lookups resolve it later through
     * getRemoteDevice.
     */
    private void readBLECache() {


        int ble_ver = ICCacheManager.shared().getIntValue(ICBLE_VER_CACHE_NAME);

        if (ble_ver != BLE_HANDLER_VER) {
            ICLoggerHandler.logInfo(MOUDLE_NAME, "refresh ble cache");
            return;
        }


        List<Object> temps = ICCacheManager.shared().getArrayValue(CACHE_NAME);
        if (null == temps) {
            return;
        }

        for (Object o : temps) {

            Map<String, Object> dict = (Map<String, Object>)o;

            {
                int communicationType =  Integer.parseInt(dict.get("communicationType").toString());
                ICDeviceCommunicationType type = ICDeviceCommunicationType.values()[communicationType];

                int device_type = Integer.parseInt(dict.get("deviceType").toString());

                ICPeripheral p = new ICPeripheral();
                p.broadcastName = dict.get("name").toString();
                p.macAddr = dict.get("macAddr").toString();
                p.identifier = dict.get("identifier").toString();
                p.deviceType = ICDeviceType.values()[device_type];
                p.communication_type = type;
                p.services = (List<String>)dict.get("services");
                p.subType =  Integer.parseInt(dict.get("subType").toString());
                p.deviceSubType = Integer.parseInt(dict.get("deviceSubType").toString());
                p.deviceFlag = Integer.parseInt(dict.get("deviceFlag").toString());
                p.protocolVer = Integer.parseInt(dict.get("protocolVer").toString());
                _periperals.put(p.identifier, p);
            }
        }


    }

    /**
     * Keeps only peripherals with a connect request and drops the rest from memory. It runs on SDK
     * mode changes, and the subtype fields assigned during scanning depend on the mode, so dropped
     * devices are classified again when next seen. The persisted copy is rewritten only by the
     * next refreshBLECache.
     */
    private void clearDeviceCache() {
        int count = _periperals.size();
        if (count == 0) {
            return;
        }

        Map<String, ICPeripheral> peripherals = new HashMap<>();
        for (String key : _inUseDevices.keySet()) {
            if (_periperals.containsKey(key)) {
                peripherals.put(key, _periperals.get(key));
            }
        }
        ICLoggerHandler.logInfo(MOUDLE_NAME, "already cache count="+ count);
        _periperals.clear();
        _periperals.putAll(peripherals);
    }
    /**
     * Persists every peripheral that has an identifier, name, MAC and services, except Skip
     * devices with the same subtype markers the disconnect path removes, then records the current
     * version. It runs whenever addPeripheral creates an entry.
     */
    private void refreshBLECache() {

        ArrayList<Object> temps = new ArrayList<>();
        for (ICPeripheral peripheral : _periperals.values()) {



            if (null == peripheral.identifier || null == peripheral.broadcastName || null == peripheral.macAddr || null == peripheral.services) {
                continue;
            }


            if (peripheral.deviceType == ICConstant.ICDeviceType.ICDeviceTypeSkip && (peripheral.deviceSubType == 6 || peripheral.subType == -268435459 || peripheral.subType == -268435457 || peripheral.subType == -1 || peripheral.subType == -2)) {

                continue;
            }

            {

                HashMap<String, Object> dict = new HashMap<>();
                dict.put("identifier",peripheral.identifier);
                dict.put("deviceType", peripheral.deviceType.ordinal());
                dict.put("name",peripheral.broadcastName);
                dict.put("macAddr",peripheral.macAddr);
                dict.put("subType",peripheral.subType);
                dict.put("deviceSubType",peripheral.deviceSubType);
                dict.put("deviceFlag",peripheral.deviceFlag);
                dict.put("communicationType",peripheral.communication_type.ordinal());
                dict.put("services",peripheral.services);
                dict.put("protocolVer", peripheral.protocolVer);
                temps.add(dict);
            }
        }




        ICCacheManager.shared().setArrayValue(CACHE_NAME, temps);
        ICCacheManager.shared().setIntValue(ICBLE_VER_CACHE_NAME, BLE_HANDLER_VER);
    }


    /**
     * Returns the identifier of a cached entry with the same MAC, compared by isEqualMac, without
     * changing that entry. Otherwise a random identifier is generated, and a new disconnected
     * entry is stored and persisted; every later event and request uses that identifier for the
     * device.
     */
    private String addPeripheral(BluetoothDevice peripheral, List<String> services, String macAddr, String name, ICConstant.ICDeviceType deviceType, ICDeviceCommunicationType communicationType, int subType, int deviceSubType, int deviceFlag, int protocolVer, int nodeId) {

        ICPeripheral peripheral_t = null;
        String identifier = null;


        for (String key : _periperals.keySet()) {
            ICPeripheral p = _periperals.get(key);

            if (ICCommon.isEqualMac(p.macAddr, macAddr)) {
                peripheral_t = p;
                identifier = key;
                break;
            }
        }

        if (null != peripheral_t) {
            return identifier;
        }

        identifier = ICCommon.generateUUID();


        if (null == name) {
            name = peripheral.getName();
        }

        peripheral_t = new ICPeripheral();
        peripheral_t.broadcastName = name;
        peripheral_t.macAddr = macAddr;
        peripheral_t.identifier = identifier;
        peripheral_t.services = services;
        peripheral_t.deviceType = deviceType;
        peripheral_t.subType = subType;
        peripheral_t.communication_type = communicationType;
        peripheral_t.peripheral = peripheral;
        peripheral_t.deviceSubType = deviceSubType;
        peripheral_t.deviceFlag = deviceFlag;
        peripheral_t.protocolVer = protocolVer;
        peripheral_t.connectState = ICDeviceConnectStateDisconnected;
        peripheral_t.nodeId = nodeId;
        _periperals.put(identifier, peripheral_t);

        refreshBLECache();

        return identifier;
    }

    private BluetoothDevice getPeripheral(String identifier) {
        if (null == identifier) {
            return null;
        }

        ICPeripheral peripheral = _periperals.get(identifier);
        if ( null != peripheral ) {
            BluetoothDevice device = _bleAdapter.getRemoteDevice(ICCommon.prettyMacAddr(peripheral.macAddr));

            if (null != device) {
                peripheral.peripheral = device;
                return device;
            }

        }


        return null;
    }

    /**
     * Every lookup resolves a fresh BluetoothDevice from the adapter through the prettified MAC
     * and stores it on the entry. A null identifier, an unknown identifier or an unresolved device
     * all return null.
     */
    private ICPeripheral getICPeripheral(String identifier) {
        if (null == identifier) {
            return null;
        }

        ICPeripheral peripheral = _periperals.get(identifier);
        if ( null != peripheral ) {
            BluetoothDevice device = _bleAdapter.getRemoteDevice(ICCommon.prettyMacAddr(peripheral.macAddr));

            if (null != device) {
                peripheral.peripheral = device;
                return peripheral;
            }

        }


        return null;
    }

    /**
     * Linear search by MAC; the first entry accepted by isEqualMac wins. The BluetoothDevice is
     * built from the argument MAC rather than the stored one.
     */
    private ICPeripheral getPeripheralCacheByMacAddr(String macAddr) {
        if (null == macAddr) {
            return null;
        }

        ICPeripheral peripheral = null;
        for (String key : _periperals.keySet()) {
            ICPeripheral p = _periperals.get(key);
            if (ICCommon.isEqualMac(p.macAddr, macAddr)) {
                peripheral = p;
                break;
            }
        }

        if (null == peripheral) {
            return null;
        }

        BluetoothDevice device = _bleAdapter.getRemoteDevice(ICCommon.prettyMacAddr(macAddr));

        if (null != device) {
            peripheral.peripheral = device;
            return peripheral;
        }

        return null;
    }

    /**
     * An SDK mode change prunes the cache, and a memory warning goes to onReceiveMemoryWarning,
     * which has an empty body. Enable and disable events are matched but have no action here.
     */
    private void onHandleGlobalEvent(ICGPublishEvent event) {
        if (event.type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeMemoryWaring) {
            onReceiveMemoryWarning();
        } else if (event.type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeSDKModeChanged) {
            clearDeviceCache();
        } else if (event.type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeEnableBle || event.type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeDisableBle) {
        }
    }
    /**
     * Dispatches requests that arrive from the notification center. Every request is dropped
     * silently unless the adapter is powered on, so subscribers get no error event in that case.
     * Start and stop scan without a model use an empty list, meaning an unfiltered reference, and
     * must be paired the same way. Search MACs are prettified before matching.
     */
    private void onHandleEvent(ICBlePublishEvent event) {

        if (_bleState != ICBleStatePoweredOn) {
            return;
        }

        ICBlePBaseModel model = event.model;
        String identifier = event.identifier;

        switch (event.type) {
            case ICBlePublishEventTypePostAdv: {
                byte[] data = (byte[]) event.obj;
                startAdv(data);
            }
            break;
            case ICBlePublishEventTypeStartScan: {
                ICBlePScanModel info = (ICBlePScanModel) model;
                if (null == info) {
                    startScan(new ArrayList<String>());
                } else {
                    startScan(info.services());
                }
            }
            break;
            case ICBlePublishEventTypeStopScan: {
                ICBlePScanModel info = (ICBlePScanModel) model;
                if (null == info) {
                    stopScan(new ArrayList<String>());
                } else {
                    stopScan(info.services());
                }
            }
            break;
            case ICBlePublishEventTypeSearch: {
                ICBlePSearchModel info = (ICBlePSearchModel) model;
                String macAddr = info.macAddr;
                macAddr = ICCommon.prettyMacAddr(macAddr);
                searchDevice(macAddr);
            }
            break;
            case ICBlePublishEventTypeStopSearch: {
                ICBlePSearchModel info = (ICBlePSearchModel) model;
                String macAddr = info.macAddr;
                macAddr = ICCommon.prettyMacAddr(macAddr);
                stopSerachDevice(macAddr);
            }
            break;
            case ICBlePublishEventTypeConnect: {
                connectPeripheral(identifier);
            }
            break;
            case ICBlePublishEventTypeDisconnect: {
                disConnectPeripheral(identifier);
            }
            break;
            case ICBlePublishEventTypeDiscoverService: {
                ICBlePScanModel info = (ICBlePScanModel) model;
                if (null == info) {
                    discoverServices(identifier);
                } else {
                    discoverServices(identifier);
                }
            }
            break;
            case ICBlePublishEventTypeDiscoverCharacteristic: {
                // The service is the first key whose list is non-null, in the map's iteration
                // order; if every list is null, the last key visited is used.
                ICBlePScanModel info = (ICBlePScanModel) model;
                Map<String, List<String>> uuids = info.characteristics();
                String serviceID = null;

                List<String> characteristicIDs = null;

                for (String key : uuids.keySet()) {
                    serviceID = key;
                    List<String> obj = uuids.get(serviceID);
                    if (obj != null) {
                        characteristicIDs = uuids.get(serviceID);
                        break;
                    } else {
                        characteristicIDs = null;
                    }
                }

                if ( characteristicIDs != null && characteristicIDs.size() == 0) {
                    characteristicIDs = null;
                }

                discoverCharacteristics(identifier, serviceID);

            }
            break;
            case ICBlePublishEventTypeReadValue: {
                ICBlePReadDataModel info = (ICBlePReadDataModel) model;
                if (null == info) {
                    Exception error = ICErrorManager.createError(BLE_ERROR_READDATA_MODEL_NIL);
                    ICBleUploadEvent event1 = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, identifier, null, error);
                    ICNotificationCenter.post(event1);
                    break;
                }
                readValue(identifier, info.service, info.characteristic);
            }
            break;
            case ICBlePublishEventTypeWriteValue: {
                ICBlePWriteDataModel info = (ICBlePWriteDataModel) model;
                if (null == info) {
                    Exception error = ICErrorManager.createError(BLE_ERROR_READDATA_MODEL_NIL);
                    ICBleUploadEvent event1 = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, identifier, null, error);
                    ICNotificationCenter.post(event1);
                    break;
                }

                writeValue(info.data, identifier, info.service, info.characteristic, info.type, info.time);
            }
            break;
            case ICBlePublishEventTypeSetNotify: {
                ICBlePSetNotifyModel info = (ICBlePSetNotifyModel) model;
                if (null == info) {
                    Exception error = ICErrorManager.createError(BLE_ERROR_WRITEDATA_MODEL_NIL);
                    ICBleUploadEvent event2 = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, null, error);
                    ICNotificationCenter.post(event2);
                    break;
                }
                setNotify(info.enable, identifier, info.service, info.characteristic);
            }
            break;
            case ICBlePublishEventTypeReadRSSI: {

                readRSSI(identifier);
            }
            break;
            case ICBlePublishEventTypeRequestMTU: {

                // The MTU travels in event.obj and is unboxed here.
                requestMtu(identifier, (Integer) event.obj);
            }
            break;
            default:
                break;
        }

    }

    private BluetoothGattCallback _gattCallback;

    /**
     * Set-notify waiters keyed by device address, not identifier; there is at most one per
     * address.
     */
    HashMap<String, ICBleHandlerLock> _indicateMap;

    /**
     * Identifiers with a connect request; the values carry no meaning. Entries leave on a
     * successful disconnect callback and are cleared on adapter state changes and in deInit.
     */
    HashMap<String, Integer> _inUseDevices;

    /**
     * Cache keys for the peripheral list and its format version. Raising BLE_HANDLER_VER makes
     * readBLECache ignore the entries already stored.
     */
    private String CACHE_NAME = "ICBLE";
    private String ICBLE_VER_CACHE_NAME = "ICBLE_VER";
    private Integer BLE_HANDLER_VER = 9;

    private BluetoothStateBroadcastReceiver _bleStateReceiver;
    private BluetoothManager _bleManager;
    private ICBleProtocol _bm15Protocol;
    /**
     * Timer driving _checkAdvDataFlow; null while the advertising queue is idle.
     */
    ICTimer _broadcastDataTimer;
    BluetoothLeAdvertiser _bleAdv;
    /**
     * True between startAdvertising and the matching stopAdvertising.
     */
    boolean _isAdving;
    /**
     * Advertising queue; startAdv keeps it to at most one entry.
     */
    List<ICBleAppBroadcastData> _broadcastDatas;
    AdvertiseCallback _advCallback;
    Handler workThread;


}
