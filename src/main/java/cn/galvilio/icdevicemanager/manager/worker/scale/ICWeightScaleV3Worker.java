/*
 * Drives one Bluetooth LE body scale, connected or broadcasting. It connects, reads the standard
 * Device Information service when the scale has one, enables indications and then notifications on
 * the vendor service, and then turns incoming packets into weight, history, unit, battery and
 * setting events for the app. Incoming bytes go from onUploadData to an ICBleProtocol instance
 * that reports a packet status and decodes complete packets; handlePacketData then dispatches each
 * decoded map by its cmd value and answers the scale through replyDevice with command 0xB0.
 * Outgoing commands are built as key-value maps, encoded by the same protocol instance and sent
 * through a queue that waits for each write result before the next packet whenever writes need a
 * response. All commands share one rolling package index from 0 to 255, which also ties a unit
 * change to the scale's later 0xA0 answer, and settings and user updates are refused or ignored
 * until the indicate characteristic is enabled.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBFAType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICScaleSoundMode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICWeightUnit;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Its fields are shared between the BLE callbacks and handlePacketData. initWorker gives the write
 * queue, counters, flags and device-info holders their starting values before it connects, so
 * setup state does not carry over from an earlier run of initWorker.
 */
public class ICWeightScaleV3Worker extends ICBaseWorker {
    /**
     * Standard Bluetooth Device Information service. When a scale lists it, its characteristics
     * are read one at a time before the vendor service is discovered.
     */
    private static final String DEVINFO_SERVICE_UUID = "0000180A-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MAC_UUID = "00002A23-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002A24-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_SN_UUID = "00002A25-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002A28-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002A26-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002A27-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002A29-0000-1000-8000-00805F9B34FB";
    /**
     * Vendor service that carries all measurement traffic. Commands are written to FFB1, and
     * packets from both FFB2 and FFB3 are fed to the same decoder.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    /**
     * Notifications on this characteristic are enabled second. Their confirmation sets
     * _isAllNotify, which lets user info be written.
     */
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    /**
     * Indications on this characteristic are enabled first. Their confirmation makes the worker
     * ready and arms the connection watchdog.
     */
    private static final String CHARACTERISTICS_INDICATE_UUID = "0000FFB3-0000-1000-8000-00805F9B34FB";

    /**
     * Every upload from the vendor service goes through addData on this one instance, and the same
     * instance encodes every outgoing command, so all protocol state for this worker lives in one
     * object.
     */
    private ICBleProtocol _protocolHandler;

    /**
     * Measurement built up from real-time packets and finished by a stable packet. After a
     * finished measurement, the next real-time packet replaces it with a new object instead of
     * editing the one already uploaded.
     */
    ICWeightData _weightData;
    /**
     * Commands waiting to be written with response. The head entry is the command in flight, and a
     * command leaves the queue only after its last packet succeeds.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    /**
     * Packet position inside the head command. It goes back to 0 when a command finishes or when a
     * write starts on an idle queue.
     */
    private Integer _writeIndex;
    /**
     * True from the moment a with-response write is issued until writeNext handles its result.
     */
    private boolean _isWriting;
    boolean _bWriteUser ;
    /**
     * Set once a stable result has been uploaded. The next real-time packet sees it, drops the
     * finished measurement and clears it. Device-info packets, 0xA0 replies and a disconnect also
     * clear it.
     */
    boolean _bStabilized ;
    boolean _isCall ;
    double _temperature ;
    boolean _isWriteWithResp ;
    /**
     * Device Information characteristics found at discovery. They are read strictly one at a time,
     * and _deviceInfoUUIDsReadIndex is the next one to read.
     */
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex ;
    private ICScaleDeviceInfo _deviceInfo;
    /**
     * Context map handed to every decodeData call. Once a 0xA1 or 0xAA packet arrives, it is
     * replaced by that packet's decoded map.
     */
    private Map _deviceInfoDict;
    /**
     * Rolling index, from 0 to 255, stamped into each outgoing command that carries one. Replies,
     * user info and settings all draw from it.
     */
    private int _package_index ;
    /**
     * Last non-weighing real-time state that was handled, or -1 before any. A repeat of the same
     * state returns early, so each step event fires once in a row.
     */
    private int _nLastState ;
    /**
     * Pending unit changes. Each key has the form "EVE_ID:<package index>" and maps to the
     * setting's event id until the scale answers with 0xA0.
     */
    HashMap<String, Integer> _settings;
    /**
     * Three-second watchdog started when indications come on. A device-info packet stops it; if it
     * fires first, it cancels the connection.
     */
    ICTimer _timer;
    /**
     * Set when the indicate characteristic is enabled and cleared by stop. It gates settings,
     * user-info updates and the handling of write results.
     */
    boolean _isReady;
    /**
     * Set to false only when the Device Information service was found. From then on, each
     * device-info packet also posts the collected info.
     */
    boolean _noDeviceInfo;
    /**
     * Ensures the connected event is posted for the first device-info packet and not for later
     * ones.
     */
    boolean _isFirstRev;
    /**
     * Package index of the last stable packet handled, used to drop a resent copy. The value -1
     * means none, and each real-time packet resets it.
     */
    int _nLastPackageIndex;
    /**
     * Time field of the last history record handled. A record with the same time is acknowledged
     * but not uploaded again; -1 means none yet.
     */
    int _nHistoryTime;
    /**
     * Becomes true when notifications on FFB2 are confirmed. checkAndWriteUser writes nothing
     * before that.
     */
    boolean _isAllNotify ;
    /**
     * Unit the app last knew about, taken from the user info, a unit setting or a packet. Each
     * packet's unit is compared with it to decide whether to post a unit event.
     */
    ICWeightUnit _lastUploadUnit;

    /**
     * Picks the general weight protocol and starts connecting; setup continues in onConnectState.
     * _isWriteWithResp starts true, and only onDiscoverCharacteristics can turn it off.
     */
    @Override
    public void initWorker() {
        _isAllNotify = false;
        _nHistoryTime = -1;
        _nLastPackageIndex = -1;
        _isReady = false;
        _bWriteUser = false;
        _bStabilized = false;
        _isFirstRev = false;
        _isCall = false;
        _temperature = 0.0f;
        _isWriteWithResp = true;
        _noDeviceInfo = true;
        _isWriting = false;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;
        _package_index = 0;
        _nLastState = -1;
        // Seeded from the user's unit, so a first packet in that same unit posts no unit event.
        _lastUploadUnit = self.userInfo.weightUnit;
        _settings = new HashMap<>();
        _deviceInfoUUIDs = new ArrayList<String>();
        _deviceInfoUUIDsReadIndex = 0;
        _deviceInfo = new ICScaleDeviceInfo();
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral);
        connect();
    }

    /**
     * Stops and drops the watchdog before the base teardown, so its callback does not run
     * cancelConnect on a worker that is going away.
     */
    @Override
    public void dealloc() {
        if (_timer != null) {
            _timer.stop();
            _timer = null;
        }
        super.dealloc();
    }

    /**
     * Wraps encoded packets as a command with event id 0. Every sender in this file queues its
     * packets this way.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject dataObj = new ICBleWriteDataObject();
        dataObj.eventId = 0;
        dataObj.datas = datas;
        addWriteDatas(dataObj);
    }

    /**
     * Every outgoing command goes through this queue. With response, a write starts only when the
     * queue was empty and nothing is in flight. Later entries wait for onWriteResult to call
     * writeNext, so packets reach the scale strictly in the order they were queued. Without
     * response, the command's packets are written at once, in order. An empty list is logged and
     * dropped.
     */
    private void addWriteDatas(ICBleWriteDataObject data) {
        if (data == null || data.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr,"write data is empty");
            return;
        }
        // The queue size before the add decides whether this command may start a write at once.
        // For example, an empty queue gives 0, so packet 0 of the new head goes out now; a size of
        // 1 or more means writeNext will reach it later.
        Integer packetCount = _writeDatas.size();
        _writeDatas.add(data);
        if (_isWriteWithResp && !_isWriting && packetCount == 0) {
            _writeIndex = 0;
            ICBleWriteDataObject _dataObj = _writeDatas.get(0);
            List<byte[]> _wDatas = _dataObj.datas;
            _isWriting = true;
            writeData(_wDatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        } else if (!_isWriteWithResp) {
            // Without response nothing is waited for: every packet of this command goes out now.
            _writeDatas.remove(data);
            for (byte[] packet : data.datas) {
                writeData(packet, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        }
    }

    /**
     * Advances the with-response queue after each write result. On failure, the same packet of the
     * head command is sent again. On success, _writeIndex moves on; once it passes the last
     * packet, the command is removed and packet 0 of the next command is sent. For example, a head
     * with 2 packets whose index 1 succeeds reaches index 2, so it is dropped and the next command
     * starts at 0.
     */
    private void writeNext(boolean isSuccess) {
        // A failed write leaves _writeIndex and the queue as they were and resends the identical
        // packet.
        if (!isSuccess) {
            _isWriting = false;
            ICBleWriteDataObject _dataObj = _writeDatas.get(0);
            List<byte[]> _wDatas = _dataObj.datas;
            writeData(_wDatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            _isWriting = true;
            return;
        }
        // An empty queue has nothing in flight to advance, so the queue just goes idle.
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        _writeIndex ++;
        _isWriting = false;
        ICBleWriteDataObject _dataObj = _writeDatas.get(0);
        List<byte[]> _wDatas = _dataObj.datas;
        // Past the last packet, the finished command is dropped and the next one, if any, starts
        // from its first packet.
        if (_writeIndex >= _wDatas.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                _dataObj = _writeDatas.get(0);
                _wDatas = _dataObj.datas;
            } else {
                _wDatas = null;
            }
        }
        // _wDatas is null only when the finished command was the last one, which leaves the queue
        // idle with _isWriting false.
        if (_wDatas != null) {
            _isWriting = true;
            writeData(_wDatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Wraps a measurement snapshot and its step into an extended upload event. The callers in this
     * file pass clone() results, not _weightData itself.
     */
    private void postUploadData(ICMeasureStep step,Object data) {
        ICWUUploadDataExModel model = new ICWUUploadDataExModel();
        model.step = step;
        model.model = data;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDataEx, model);
    }

    /**
     * Writes the current user's unit, language and profile, then the whole user list when the
     * scale reports support for user info. It runs when FFB2 notifications are confirmed and again
     * after each device-info packet. Until _isAllNotify is set it only logs and returns, so this
     * path writes nothing before notifications are on.
     */
    private void checkAndWriteUser() {
        if (!_isAllNotify) {
            ICLoggerHandler.logInfo(device.macAddr,"wait notify enable");
            return;
        }
        updateInfo(self.userInfo.weightUnit, self.userInfo.lang);
        if (_deviceInfo.isSupportUserInfo) {
            updateUserList();
        }
    }
    /**
     * Dispatches each decoded map by its cmd value. 0xA0 carries a reply to an earlier command,
     * 0xA1 and 0xAA carry device capabilities, 0xA2 carries real-time weight, 0xA3 and 0xA7 carry
     * a stable result, 0xA4 and 0xA5 carry a history record, and 0xA6 carries a state report. A
     * return inside the loop ends the whole call, so maps decoded after it from the same packet
     * are not handled and the decode-failure warning is skipped.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData, String tag) {
        // Error and verify-error statuses are only logged, the imperfect status does nothing, and
        // none of these sends a reply.
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(),"packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // The context map must exist before the first decode, even when no device info has
            // arrived yet.
            if (_deviceInfoDict == null) {
                _deviceInfoDict = new HashMap<>();
            }
            // One complete packet may decode into several maps; each map is handled in turn.
            List<Map<String, Object>> datas = _protocolHandler.decodeData(packetData.data, 0, _deviceInfoDict);
            for (Map<String, Object> dict : datas) {
                Integer package_index = (Integer) dict.get("package_index");
                Integer unitValue = (Integer) dict.get("unit");
                Integer type = (Integer) dict.get("cmd");
                ICLoggerHandler.logInfo(device.getMacAddr(),"decode data:%s", ICCommon.convertArrayToString(datas));
                // A unit event (type 1) is posted only when the unit in a packet differs from the
                // last one known. _lastUploadUnit is also set when the app changes or sets the
                // unit, so the scale echoing the app's own unit does not produce an event.
                ICWeightUnit unit = ICWeightUnit.valueOf(unitValue);
                if (unit != null && unit != _lastUploadUnit) {
                    _lastUploadUnit = unit;
                    HashMap<String, Integer> unitDict = new HashMap<>();
                    unitDict.put("unit", unitValue);
                    unitDict.put("type", 1);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitDict);
                }
                // Matches the scale's reply to the package index that updateInfo returned for a
                // unit setting. State 0 means success, as in replyDevice. For example, a unit
                // change sent as index 7 is answered with reply_package_index 7, which finds and
                // removes key EVE_ID:7. A reply with no stored key is ignored.
                if (type == 0xA0) {
                    _bStabilized = false;
                    int state = (int) dict.get("state");
                    int reply_package_index = (int) dict.get("reply_package_index");
                    String key = "EVE_ID:" + reply_package_index;
                    if (_settings.containsKey(key)) {
                        int event_id = _settings.remove(key);
                        if (state == 0) {
                            postFeedBackSettingEvent(event_id, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                        } else {
                            postFeedBackSettingEvent(event_id, ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                    }
                } else if (type == 0xA1 || type == 0xAA) {
                    _bStabilized = false;
                    // Stored so that later decodeData calls receive the capabilities this packet
                    // reported.
                    _deviceInfoDict = dict;
                    // Device info arriving in time disarms the watchdog started in
                    // onUpdateNotificationState, so the connection stays up.
                    if (_timer != null) {
                        _timer.stop();
                        _timer = null;
                    }
                    int kg_division = (int)dict.get("kg_division");
                    int lb_division = (int)dict.get("lb_division");
                    int supportHr = (int)dict.get("supportHr");
                    int supportGravity = (int)dict.get("supportGravity");
                    int supportBalance = (int)dict.get("supportBanlance");
                    int supportOTA = (int)dict.get("supportOTA");
                    int supportOffline = (int)dict.get("supportOffline");
                    int calc_type = (int)dict.get("calc_type");
                    int supportUserInfo = (int)dict.get("supportUserInfo");
                    int userCount_max = (int)dict.get("userCount_max");
                    int unit_support_kg = (int)dict.get("unit_support_kg");
                    int unit_support_lb = (int)dict.get("unit_support_lb");
                    int unit_support_st = (int)dict.get("unit_support_st");
                    int unit_support_jin = (int)dict.get("unit_support_jin");
                    int pole = (int)dict.get("pole");
                    int freq_count = (int)dict.get("freq_count");
                    int fun_open_imp = (int)dict.get("fun_open_imp");
                    int fun_open_banlance = (int)dict.get("fun_open_banlance");
                    int fun_open_hr = (int)dict.get("fun_open_hr");
                    int fun_open_gravity = (int)dict.get("fun_open_gravity");
                    int battery_type = (int)dict.get("batter_type");
                    int alg_type = (int)dict.get("alg_type");
                    int imp_property = (int)dict.get("imp_property");
                    int imp_precision = (int)dict.get("imp_precision");
                    int imp_count = (int)dict.get("imp_count");
                    int alg_type2 = (int)dict.get("alg_type2");
                    int pole_support = (int)dict.get("pole_support");
                    int battery = (int)dict.get("battery");
                    int wifi_test_state = (int)dict.get("wifi_test_state");
                    _deviceInfo.kg_scale_division = kg_division;
                    _deviceInfo.lb_scale_division = lb_division;
                    _deviceInfo.isSupportHr = supportHr > 0;
                    _deviceInfo.isSupportBalance = supportBalance > 0;
                    _deviceInfo.isSupportGravity = supportGravity > 0;
                    _deviceInfo.isSupportOTA = supportOTA > 0;
                    _deviceInfo.isSupportOffline = supportOffline > 0;
                    _deviceInfo.bfDataCalcType = calc_type;
                    _deviceInfo.isSupportUserInfo = supportUserInfo > 0;
                    _deviceInfo.maxUserCount = userCount_max;
                    _deviceInfo.isSupportUnitKg = unit_support_kg > 0;
                    _deviceInfo.isSupportUnitLb = unit_support_lb > 0;
                    _deviceInfo.isSupportUnitStLb = unit_support_st > 0;
                    _deviceInfo.isSupportUnitJin = unit_support_jin > 0;
                    // A pole flag of 1 means eight electrodes; any other value means four.
                    _deviceInfo.pole = pole == 1 ? 8 : 4;
                    _deviceInfo.impendenceType = freq_count;
                    _deviceInfo.impendenceCount = imp_count;
                    _deviceInfo.impendencePrecision = imp_precision;
                    _deviceInfo.isSupportChangePole = pole_support > 0;
                    _deviceInfo.enableMeasureBalance = fun_open_banlance > 0;
                    _deviceInfo.enableMeasureImpendence = fun_open_imp > 0;
                    _deviceInfo.enableMeasureGravity = fun_open_gravity > 0;
                    _deviceInfo.enableMeasureHr = fun_open_hr > 0;
                    _deviceInfo.batteryType = battery_type;
                    // An algorithm code of 0 is kept as Unknown, and the measurement paths then
                    // fall back to the user's bfaType.
                    _deviceInfo.bfaType = alg_type == 0 ? ICBFAType.ICBFATypeUnknown: ICCommon.getBFAType(alg_type);
                    _deviceInfo.bfaType2 = alg_type2 == 0 ? ICBFAType.ICBFATypeUnknown: ICCommon.getBFAType(alg_type2);
                    _deviceInfo.impendenceProperty = imp_property;
                    // The acknowledgement is queued before the user-info commands that
                    // checkAndWriteUser adds.
                    replyDevice(package_index, true);
                    checkAndWriteUser();
                    if (!_isFirstRev) {
                        _isFirstRev = true;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
                    }
                    // The device-info event is posted only when the Device Information service was
                    // read. The clone is taken after this packet's fields have been merged in.
                    if (!_noDeviceInfo) {
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo, _deviceInfo.clone());
                    }
                    // Battery level is posted only for battery types 1 and 2, as a type 11 data
                    // event.
                    if (battery_type == 1 || battery_type == 2) {
                        HashMap<String, Integer> unitDict = new HashMap<>();
                        unitDict.put("battery", battery);
                        unitDict.put("type", 11);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitDict);
                    }
                } else if (type ==  0xA2) {
                    if (_deviceInfoDict == null) {
                        _deviceInfoDict = new HashMap<>();
                    }
                    // A real-time reading ends any stable phase, so the next stable packet is not
                    // mistaken for a resend of the last one.
                    _nLastPackageIndex = -1;
                    // After a finished measurement, the first real-time packet starts a new
                    // ICWeightData rather than editing the one already uploaded.
                    if (_bStabilized) {
                        _weightData = null;
                    }
                    _bStabilized = false;
                    int precision_kg = (int)dict.get("precision_kg");
                    int precision_lb = (int)dict.get("precision_lb");
                    int weight_g = (int)dict.get("weight_g");
                    double weight_kg = (double)dict.get("weight_kg");
                    double weight_lb = (double)dict.get("weight_lb");
                    double weight_st_lb = (double)dict.get("weight_st_lb");
                    int weight_st = (int)dict.get("weight_st");
                    int state = (int)dict.get("state");
                    int hr = (int)dict.get("hr");
                    boolean call = false;
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        // This path reads no bfaType from the packet. It uses the device's
                        // algorithm, or the user's when the device reported none.
                        if (_deviceInfo.bfaType == ICBFAType.ICBFATypeUnknown) {
                            _weightData.bfa_type = userInfo.bfaType;
                        } else {
                            _weightData.bfa_type = _deviceInfo.bfaType;
                        }
                    }
                    // Only a change in weight of more than 0.0001 kg, in state or in heart rate
                    // counts as news. For example, two packets of 60.00 kg with the same state and
                    // hr post once, not twice.
                    if (Math.abs(weight_kg - this._weightData.weight_kg) > 0.0001f) {
                        call = true;
                    } else if (state != _weightData.state) {
                        call = true;
                    } else if (hr != _weightData.hr) {
                        call = true;
                    }
                    // These three fields are written on every packet, even when nothing else
                    // changed.
                    _weightData.isSupportHR = _deviceInfo.isSupportHr;
                    _weightData.state = state;
                    _weightData.hr = hr;
                    if (call) {
                        _weightData.kg_scale_division = _deviceInfo.kg_scale_division;
                        _weightData.lb_scale_division = _deviceInfo.lb_scale_division;
                        _weightData.electrode = _deviceInfo.pole;
                        _weightData.precision_kg = precision_kg;
                        _weightData.precision_st_lb = precision_lb;
                        _weightData.precision_lb = precision_lb;
                        _weightData.weight_g = weight_g;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        // Stamped with the phone's clock, in seconds, each time a change is
                        // handled.
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _weightData.isStabilized = false;
                        _weightData.impendenceProperty =_deviceInfo.impendenceProperty;
                        _weightData.impendenceType = _deviceInfo.impendenceType;
                        _weightData.state = state;
                        // State 1 posts a weighing step every time the values change. Other states
                        // post at most once in a row, because they are compared with _nLastState.
                        // States 2 and 3 map to ICMeasureStepAdcStart and state 4 to
                        // ICMeasureStepHrStart; any other value is recorded and marked stabilized,
                        // but nothing is posted.
                        if (state != 1) {
                            if (_nLastState == state) {
                                // This return leaves handlePacketData entirely, not just the
                                // handling of this map.
                                return;
                            }
                            _nLastState = state;
                            _weightData.isStabilized = true;
                            if (state == 2) {
                                postUploadData(ICMeasureStep.ICMeasureStepAdcStart, _weightData.clone());
                            } else if (state == 3) {
                                postUploadData(ICMeasureStep.ICMeasureStepAdcStart, _weightData.clone());
                            } else if (state == 4) {
                                postUploadData(ICMeasureStep.ICMeasureStepHrStart, _weightData.clone());
                            }
                        } else {
                            postUploadData(ICMeasureStep.ICMeasureStepMeasureWeightData, _weightData.clone());
                        }
                    }
                } else if (type == 0xA3 || type == 0xA7) {
                    // The stable result is stamped with the phone's clock in seconds.
                    int time = (int)(System.currentTimeMillis() / 1000);
                    if (_deviceInfoDict == null) {
                        _deviceInfoDict = new HashMap<>();
                    }
                    int precision_kg = (int)dict.get("precision_kg");
                    int precision_lb = (int)dict.get("precision_lb");
                    int bfaType = (int)dict.get("bfaType");
                    int weight_g = (int)dict.get("weight_g");
                    double weight_kg = (double)dict.get("weight_kg");
                    double weight_lb = (double)dict.get("weight_lb");
                    double weight_st_lb = (double)dict.get("weight_st_lb");
                    int weight_st = (int)dict.get("weight_st");
                    int hr = (int)dict.get("hr");
                    List<Double> imps = (List<Double>) dict.get("imps");
                    int userId = 0;
                    // Only 0xA7 carries a user id; 0xA3 results keep user 0.
                    if (type ==  0xA7) {
                        userId = (int)dict.get("userId");
                    }
                    // The duplicate check applies only when the measurement held is already
                    // stable. A resend with the same package index returns with neither a reply
                    // nor an upload.
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                    } else if (_weightData.isStabilized) {
                        // skip a repeated stable packet
                        if (_nLastPackageIndex == package_index) {
                            return;
                        }
                        _nLastPackageIndex = package_index;
                    }
                    // Precedence for the algorithm type: the packet's own code when it is
                    // non-zero, then the device's, then the user's.
                    if (bfaType == 0) {
                        if (_deviceInfo.bfaType == ICBFAType.ICBFATypeUnknown) {
                            _weightData.bfa_type = self.userInfo.bfaType;
                        } else {
                            _weightData.bfa_type = _deviceInfo.bfaType;
                        }
                    } else {
                        _weightData.bfa_type = ICCommon.getBFAType(bfaType);
                    }
                    _weightData.userId = userId;
                    _weightData.hr = hr;
                    _weightData.kg_scale_division = _deviceInfo.kg_scale_division;
                    _weightData.lb_scale_division = _deviceInfo.lb_scale_division;
                    _weightData.electrode = _deviceInfo.pole;
                    _weightData.impendenceProperty =_deviceInfo.impendenceProperty;
                    _weightData.impendenceType = _deviceInfo.impendenceType;
                    _weightData.state = 0;
                    _weightData.precision_kg = precision_kg;
                    _weightData.precision_st_lb = precision_lb;
                    _weightData.precision_lb = precision_lb;
                    _weightData.time = time;
                    _weightData.weight_g = weight_g;
                    _weightData.weight_kg = weight_kg;
                    _weightData.weight_lb = weight_lb;
                    _weightData.weight_st = weight_st;
                    _weightData.weight_st_lb = weight_st_lb;
                    _weightData.isStabilized = true;
                    _weightData.temperature = _temperature;
                    // Up to five raw impedances are copied first. The regrouping below may
                    // overwrite them and the list.
                    if (imps.size() > 0) {
                        _weightData.imp = imps.get(0);
                    }

                    if (imps.size() > 1) {
                        _weightData.imp2 = imps.get(1);
                    }
                    if (imps.size() > 2) {
                        _weightData.imp3 = imps.get(2);
                    }
                    if (imps.size() > 3) {
                        _weightData.imp4 = imps.get(3);
                    }
                    if (imps.size() > 4) {
                        _weightData.imp5 = imps.get(4);
                    }
                    _weightData.impendences = imps;
                    _weightData.electrode = _deviceInfo.pole;
                    // For WLA11 with exactly six readings, the pair readings z12 to z34 become a
                    // trunk value and four limb values when all six exceed 10. For example,
                    // z12=400, z13=500, z14=450, z23=480, z24=420 and z34=380 give la=215, ra=185,
                    // ll=220, rl=160 and t=(1850-1560)/4=72.5. If only z34 passes and the scale
                    // can change pole, z34 is used alone with four electrodes. Otherwise the six
                    // readings pass through as decoded.
                    if (_weightData.bfa_type == ICBFAType.ICBFATypeWLA11) {
                        if (imps.size() == 6) {
                            double z12 = imps.get(0);
                            double z13 = imps.get(1);
                            double z14 = imps.get(2);
                            double z23 = imps.get(3);
                            double z24 = imps.get(4);
                            double z34 = imps.get(5);
                            if (z12 > 10 && z13 > 10 && z14 > 10 && z23 > 10 && z24 > 10 && z34 > 10) {
                                // 四肢算法
                                double la = (z12 + z14 - z24) / 2;
                                double ra = (z12 + z24 - z14) / 2;
                                double ll = (z34 + z23 - z24) / 2;
                                double rl = (z34 + z24 - z23) / 2;
                                double t = (z13 + z14 + z23 + z24 - 2 * z12 - 2 * z34) / 4;
                                _weightData.imp = t;
                                _weightData.imp2 = la;
                                _weightData.imp3 = ra;
                                _weightData.imp4= ll;
                                _weightData.imp5= rl;
                                _weightData.electrode = 8;
                                imps = new ArrayList<>();
                                imps.add(t);
                                imps.add(la);
                                imps.add(ra);
                                imps.add(ll);
                                imps.add(rl);
                            } else if (z34 > 10 && _deviceInfo.isSupportChangePole) {
                                _weightData.imp = z34;
                                _weightData.electrode = 4;
                                imps = new ArrayList<>();
                                imps.add(z34);
                                imps.add(0.0);
                                imps.add(0.0);
                                imps.add(0.0);
                                imps.add(0.0);
                            }
                        }
                    } else {
                        // WLA18 skips all regrouping, so its impedances go to the algorithm
                        // exactly as decoded.
                        if (_weightData.bfa_type != ICBFAType.ICBFATypeWLA18) {
                            // Regrouping here applies only to eight-electrode scales; readings
                            // from four-electrode scales go on as decoded.
                            if (_deviceInfo.pole == 8) {
                                // For WLA09 on an eight-electrode scale, six valid readings switch
                                // the algorithm type to WLA11 with eight electrodes. If only z34
                                // is valid, it becomes the single value, with four electrodes.
                                if (_weightData.bfa_type == ICBFAType.ICBFATypeWLA09) {
                                    ArrayList<Double> imps2 = new ArrayList<>();
                                    double z12 = imps.get(0);
                                    double z13 = imps.get(1);
                                    double z14 = imps.get(2);
                                    double z23 = imps.get(3);
                                    double z24 = imps.get(4);
                                    double z34 = imps.get(5);
                                    if (z12 > 10 && z13 > 10 && z14 > 10 && z23 > 10 && z24 > 10 && z34 > 10) {
                                        _weightData.electrode =  8;
                                        _weightData.bfa_type = ICBFAType.ICBFATypeWLA11;
                                    } else if (z34 > 10) {
                                        _weightData.imp = z34;
                                        _weightData.electrode = 4;
                                        imps2.add(z34);
                                    }
                                    imps = imps2;
                                } else {
                                    // Here the impedances come in groups of six, one group per set
                                    // of readings, so the length must be a non-zero multiple of six
                                    // or nothing is converted. Each group becomes five values, for
                                    // example 12 inputs give 10 outputs. A failed group on a scale
                                    // that can change pole yields z34 plus four zeros and ends the
                                    // loop, so later groups are dropped. Without pole change a
                                    // failed group yields five zeros and the loop goes on.
                                    if (imps.size() > 0 && imps.size() % 6 == 0) {
                                        ArrayList<Double> imps2 = new ArrayList<>();
                                        for (int i = 0; i < imps.size() / 6; i++) {
                                            double z12 = imps.get(i * 6 + 0);
                                            double z13 = imps.get(i * 6 + 1);
                                            double z14 = imps.get(i * 6 + 2);
                                            double z23 = imps.get(i * 6 + 3);
                                            double z24 = imps.get(i * 6 + 4);
                                            double z34 = imps.get(i * 6 + 5);
                                            if (z12 > 10 && z13 > 10 && z14 > 10 && z23 > 10 && z24 > 10 && z34 > 10) {
                                                double la = (z12 + z14 - z24) / 2;
                                                double ra = (z12 + z24 - z14) / 2;
                                                double ll = (z34 + z23 - z24) / 2;
                                                double rl = (z34 + z24 - z23) / 2;
                                                double t = (z13 + z14 + z23 + z24 - 2 * z12 - 2 * z34) / 4;
                                                imps2.add(t);
                                                imps2.add(la);
                                                imps2.add(ra);
                                                imps2.add(ll);
                                                imps2.add(rl);

                                            } else if (_deviceInfo.isSupportChangePole) {
                                                imps2.add(z34);
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                                break;
                                            } else {
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                            }
                                        }
                                        imps = imps2;
                                        // The first five converted values, which come from the
                                        // first group, fill imp through imp5.
                                        _weightData.imp = imps.get(0);
                                        _weightData.imp2 = imps.get(1);
                                        _weightData.imp3 = imps.get(2);
                                        _weightData.imp4 = imps.get(3);
                                        _weightData.imp5 = imps.get(4);
                                        _weightData.impendences = imps;
                                    }
                                }
                            }
                        }
                    }
                    // Whichever branch ran, the final list replaces impendences before the
                    // algorithm sees it.
                    _weightData.impendences = imps;
                    // ICAlgorithmManager.calc receives the user and this measurement before the
                    // reply and the upload, so the uploaded clone carries whatever that call sets.
                    ICAlgorithmManager.calc(userInfo , _weightData);
                    replyDevice(package_index, true);
                    postUploadData(ICMeasureStep.ICMeasureStepMeasureOver, _weightData.clone());
                    // These two values mark the measurement as finished. The next real-time packet
                    // starts a new object, and if that packet is in state 0 the repeat check in
                    // the 0xA2 branch drops it.
                    _bStabilized = true;
                    _nLastState = 0;
                } else if (type == 0xA4 || type ==  0xA5) {
                    if (_deviceInfoDict == null) {
                        _deviceInfoDict = new HashMap<>();
                    }
                    // History records carry their own timestamp. It is used both as the record
                    // time and for spotting repeats.
                    int time = (int)dict.get("time");
                    int precision_kg = (int)dict.get("precision_kg");
                    int precision_lb = (int)dict.get("precision_lb");
                    int weight_g = (int)dict.get("weight_g");
                    double weight_kg = (double)dict.get("weight_kg");
                    double weight_lb = (double)dict.get("weight_lb");
                    double weight_st_lb = (double)dict.get("weight_st_lb");
                    int weight_st = (int)dict.get("weight_st");
                    int bfaType = (int)dict.get("bfaType");
                    int  hr = (int)dict.get("hr");
                    List<Double> imps = (List<Double>) dict.get("imps");
                    int userId = 0;
                    if (type ==  0xA5) {
                        userId = (int)dict.get("userId");
                    }
                    // A repeated record is still acknowledged through replyDevice but not
                    // uploaded, and this return ends the whole call.
                    if (_nHistoryTime == time) {
                        replyDevice(package_index, true);
                        return;
                    }
                    _nHistoryTime = time;
                    // Each record gets a new object of its own, and no algorithm call is made on
                    // this path.
                    ICWeightHistoryData weightData = new ICWeightHistoryData();
                    if (bfaType == 0) {
                        if (_deviceInfo.bfaType == ICBFAType.ICBFATypeUnknown) {
                            weightData.bfa_type = this.self.userInfo.bfaType;
                        } else {
                            weightData.bfa_type = _deviceInfo.bfaType;
                        }
                    } else {
                        weightData.bfa_type = ICCommon.getBFAType(bfaType);
                    }

                    weightData.userId = userId;
                    weightData.kg_scale_division = _deviceInfo.kg_scale_division;
                    weightData.lb_scale_division = _deviceInfo.lb_scale_division;
                    weightData.electrode = _deviceInfo.pole;
                    weightData.impendenceProperty =_deviceInfo.impendenceProperty;
                    weightData.impendenceType = _deviceInfo.impendenceType;
                    weightData.hr = hr;
                    weightData.precision_kg = precision_kg;
                    weightData.precision_st_lb = precision_lb;
                    weightData.precision_lb = precision_lb;
                    weightData.weight_g = weight_g;
                    weightData.weight_kg = weight_kg;
                    weightData.weight_lb = weight_lb;
                    weightData.weight_st = weight_st;
                    weightData.weight_st_lb = weight_st_lb;
                    weightData.time = time;
                    weightData.electrode = _deviceInfo.pole;
                    if (imps.size() > 0) {
                        weightData.imp = imps.get(0);
                    }
                    if (imps.size() > 1) {
                        weightData.imp2 = imps.get(1);
                    }
                    if (imps.size() > 2) {
                        weightData.imp3 = imps.get(2);
                    }
                    if (imps.size() > 3) {
                        weightData.imp4 = imps.get(3);
                    }
                    if (imps.size() > 4) {
                        weightData.imp5 = imps.get(4);
                    }
                    weightData.impendences = imps;
                    // Same impedance regrouping as the stable-result path, applied to this record,
                    // including the WLA11, WLA09 and six-per-group cases.
                    if (weightData.bfa_type == ICBFAType.ICBFATypeWLA11) {
                        if (imps.size() == 6) {
                            double z12 = imps.get(0);
                            double z13 = imps.get(1);
                            double z14 = imps.get(2);
                            double z23 = imps.get(3);
                            double z24 = imps.get(4);
                            double z34 = imps.get(5);
                            if (z12 > 10 && z13 > 10 && z14 > 10 && z23 > 10 && z24 > 10 && z34 > 10) {
                                // 四肢算法
                                double la = (z12 + z14 - z24) / 2;
                                double ra = (z12 + z24 - z14) / 2;
                                double ll = (z34 + z23 - z24) / 2;
                                double rl = (z34 + z24 - z23) / 2;
                                double t = (z13 + z14 + z23 + z24 - 2 * z12 - 2 * z34) / 4;
                                weightData.imp = t;
                                weightData.imp2 = la;
                                weightData.imp3 = ra;
                                weightData.imp4 = ll;
                                weightData.imp5 = rl;
                                weightData.electrode = 8;
                                imps = new ArrayList<>();
                                imps.add(t);
                                imps.add(la);
                                imps.add(ra);
                                imps.add(ll);
                                imps.add(rl);
                            } else if (z34 > 10 && _deviceInfo.isSupportChangePole) {
                                weightData.imp = z34;
                                weightData.electrode = 4;
                                imps = new ArrayList<>();
                                imps.add(z34);
                                imps.add(0.0);
                                imps.add(0.0);
                                imps.add(0.0);
                                imps.add(0.0);
                            }
                        }
                    } else {
                        if (weightData.bfa_type != ICBFAType.ICBFATypeWLA18) {
                            if (_deviceInfo.pole == 8) {
                                if (weightData.bfa_type == ICBFAType.ICBFATypeWLA09) {
                                    ArrayList<Double> imps2 = new ArrayList<>();
                                    double z12 = imps.get(0);
                                    double z13 = imps.get(1);
                                    double z14 = imps.get(2);
                                    double z23 = imps.get(3);
                                    double z24 = imps.get(4);
                                    double z34 = imps.get(5);
                                    if (z12 > 10 && z13 > 10 && z14 > 10 && z23 > 10 && z24 > 10 && z34 > 10) {
                                        weightData.electrode =  8;
                                        weightData.bfa_type = ICBFAType.ICBFATypeWLA11;
                                    } else if (z34 > 10) {
                                        weightData.imp = z34;
                                        weightData.electrode = 4;
                                        imps2.add(z34);
                                    }
                                    imps = imps2;
                                } else {
                                    if (imps.size() > 0 && imps.size() % 6 == 0) {
                                        ArrayList<Double> imps2 = new ArrayList<>();
                                        for (int i = 0; i < imps.size() / 6; i++) {
                                            double z12 = imps.get(i * 6 + 0);
                                            double z13 = imps.get(i * 6 + 1);
                                            double z14 = imps.get(i * 6 + 2);
                                            double z23 = imps.get(i * 6 + 3);
                                            double z24 = imps.get(i * 6 + 4);
                                            double z34 = imps.get(i * 6 + 5);
                                            if (z12 > 10 && z13 > 10 && z14 > 10 && z23 > 10 && z24 > 10 && z34 > 10) {
                                                double la = (z12 + z14 - z24) / 2;
                                                double ra = (z12 + z24 - z14) / 2;
                                                double ll = (z34 + z23 - z24) / 2;
                                                double rl = (z34 + z24 - z23) / 2;
                                                double t = (z13 + z14 + z23 + z24 - 2 * z12 - 2 * z34) / 4;
                                                imps2.add(t);
                                                imps2.add(la);
                                                imps2.add(ra);
                                                imps2.add(ll);
                                                imps2.add(rl);
                                            } else if (_deviceInfo.isSupportChangePole) {
                                                imps2.add(z34);
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                                break;
                                            } else {
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                                imps2.add(0.0);
                                            }
                                        }
                                        imps = imps2;
                                        weightData.imp = imps.get(0);
                                        weightData.imp2 = imps.get(1);
                                        weightData.imp3 = imps.get(2);
                                        weightData.imp4 = imps.get(3);
                                        weightData.imp5 =imps.get(4);
                                        weightData.impendences = imps;
                                    }
                                }
                            }
                        }
                    }
                    weightData.impendences = imps;
                    // The record is acknowledged first and posted after.
                    replyDevice(package_index, true);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, weightData.clone());
                } else if (type == 0xA6) {
                    // Only data_type 1 is reported, as a type 10 data event carrying the state;
                    // other data types are ignored.
                    int data_type = (int)dict.get("data_type");
                    if (data_type == 1) {
                        int state = (int)dict.get("state");
                        HashMap<String, Integer> unitDict = new HashMap<>();
                        unitDict.put("state", state);
                        unitDict.put("type", 10);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitDict);
                    }
                }
            }
            // Warns when a complete packet decoded into no maps at all.
            if (datas.size() == 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(),"decode failed:%s", ICCommon.byte2hex(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {

        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(),"verify data error");
        }
    }

    /**
     * Acknowledges a received packet with command 0xB0. reply_package_index echoes the scale's
     * index, state is 0 for success and 1 for failure, and the worker's own next index and current
     * unit go with it. The counter wraps after 255: for example, 255 is sent and the counter
     * resets to 0.
     */
    private void replyDevice(int package_index ,boolean isSuccess) {
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("reply_package_index", package_index);
        dict.put("state", isSuccess ? 0 : 1);
        dict.put("package_index", _package_index);
        dict.put("unit", self.userInfo.weightUnit.getValue());
        _package_index++;
        if (_package_index > 255) {
            _package_index = 0;
        }
        List<byte[]> datas = _protocolHandler.encodeData(dict, 0xB0);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Sends the clock, time zone, unit, language and current user's profile, and returns the
     * package index it used so a caller can match the scale's answer. The command is 0xB8 for
     * device type 0x2B, 0xBA for 0x28 on scan protocol version 1, and 0xB1 otherwise.
     */
    private int updateInfo(ICWeightUnit weightUnit, int lang) {
        int time = (int)(System.currentTimeMillis() / 1000);
        // Raw offset, without daylight saving, converted from milliseconds to seconds. For
        // example, UTC+8 gives 28800000 / 1000 = 28800.
        int utc_offset = TimeZone.getDefault().getRawOffset() /1000;
        HashMap<String, Object> dict = new HashMap<>();
        // The index is captured before the increment, so the returned value matches the one
        // encoded.
        int package_index = _package_index;
        dict.put("package_index", package_index);
        dict.put("unit", weightUnit.getValue());
        _package_index++;
        if (_package_index > 255) {
            _package_index = 0;
        }
        dict.put("time", time);
        dict.put("utc_offset", utc_offset);
        dict.put("user_index", self.userInfo.userIndex);
        dict.put("height", self.userInfo.height);
        dict.put("weight", self.userInfo.weight);
        // A sex ordinal of 1 is sent as 1; anything else is sent as 0.
        dict.put("sex", self.userInfo.sex.ordinal() == 1 ? 1 : 0);
        dict.put("age", self.userInfo.age);
        dict.put("target_weight", self.userInfo.targetWeight);
        dict.put("userId", self.userInfo.userId);
        dict.put("nickname", self.userInfo.nickName);
        dict.put("peopleType", self.userInfo.peopleType.ordinal());
        dict.put("fun_open_imp", self.userInfo.enableMeasureImpendence? 1 : 0);
        dict.put("fun_open_banlance", self.userInfo.enableMeasureBalance? 1 : 0);
        dict.put("fun_open_hr", self.userInfo.enableMeasureHr? 1 : 0);
        dict.put("fun_open_gravity", self.userInfo.enableMeasureGravity? 1 : 0);
        dict.put("lang", lang);
        int deviceType = getDeviceType();
        int cmd = 0xB1;
        if (deviceType == 0x2B) {
            cmd = 0xB8;
        }
        if (deviceType == 0x28 && this.self.scanInfo.protocol_ver == 1) {
            cmd = 0xBA;
        }
        List<byte[]>datas = _protocolHandler.encodeData(dict, cmd);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
        return package_index;
    }

    /**
     * Combines the scanned sub-type with the communication mode: connected scales get bits 0x20
     * and broadcast ones 0xA0. For example, sub-type 0x0B gives 0x2B when connected and 0xAB when
     * broadcasting, and sub-type 0x08 connected gives 0x28.
     */
    private int getDeviceType() {
        if (self.scanInfo.communication_type == ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return self.scanInfo.deviceSubType | 0x20;
        } else {
            return self.scanInfo.deviceSubType | 0xA0;
        }
    }

    /**
     * Device type 0x2B also gets the package index and unit and uses command 0xB7. Other types
     * send only the device type and URL, with command 0xB5 and no index consumed.
     */
    private void setServerUrl(String server) {
        int deviceType = getDeviceType();
        HashMap dict = new HashMap();
        dict.put("device_type", deviceType);
        dict.put("url", server);
        int cmd = 0xB5;
        if (deviceType == 0x2B) {
            dict.put("package_index", _package_index);
            dict.put("unit", self.userInfo.weightUnit.getValue());
            this._package_index++;
            if (this._package_index > 255) {
                this._package_index = 0;
            }
            cmd = 0xB7;
        }
        List<byte[]> datas = this._protocolHandler.encodeData(dict, cmd);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Sends the list of display items as command 0xB6 and uses up the next package index.
     */
    private void setUIItems(List<Integer> items) {
        HashMap dict = new HashMap();
        dict.put("device_type", getDeviceType());
        dict.put("items", items);
        dict.put("package_index", _package_index);
        dict.put("unit", self.userInfo.weightUnit.getValue());
        _package_index++;
        if (_package_index > 255) {
            _package_index = 0;
        }
        List<byte[]> datas = _protocolHandler.encodeData(dict, 0xB6);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Sends the SSID and password as command 0xB5. onSettingCmdEvent lets it run only for sub-type
     * 11, which gives device type 0x2B when connected.
     */
    private void configWifi(String ssid, String pwd) {
        HashMap dict = new HashMap();
        dict.put("device_type", getDeviceType());
        dict.put("ssid", ssid);
        dict.put("password", pwd);
        dict.put("package_index", _package_index);
        dict.put("unit", self.userInfo.weightUnit.getValue());
        _package_index++;
        if (_package_index > 255) {
            _package_index = 0;
        }
        List<byte[]> datas = _protocolHandler.encodeData(dict, 0xB5);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Sends the ordinal of the sound mode as command 0xB7 and uses up the next package index.
     */
    private void setScaleSoundMode(ICScaleSoundMode mode) {
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("device_type", getDeviceType());
        dict.put("mode", mode.ordinal());
        dict.put("package_index", _package_index);
        dict.put("unit", self.userInfo.weightUnit.getValue());
        _package_index++;
        if (_package_index > 255) {
            _package_index = 0;
        }
        List<byte[]> datas = _protocolHandler.encodeData(dict, 0xB7);
        addWriteDatasNoEventId(datas);
    }

    /**
     * Sends the whole user list in one command, each user as a map of profile data and
     * enabled-function flags. The command is 0xB4 for device type 0x2B, 0xBB for 0x28 on scan
     * protocol version 1, and 0xB2 otherwise; protocol_ver in the map is 0 in every case.
     */
    private void updateUserList() {
        List<ICUserInfo> userInfos = userInfoList;
        ArrayList<HashMap<String, Object>> users = new ArrayList<>();
        for (ICUserInfo info : userInfos) {
            HashMap<String, Object> dict = new HashMap<>();
            dict.put("user_index", info.userIndex);
            dict.put("userId", info.userId);
            dict.put("height", info.height);
            dict.put("weight", info.weight);
            dict.put("nickname", info.nickName);
            dict.put("peopleType", info.peopleType.ordinal());
            dict.put("target_weight", info.targetWeight);
            dict.put("sex", info.sex.ordinal() == 1? 1: 0);
            dict.put("age", info.age);
            dict.put("fun_open_imp", info.enableMeasureImpendence? 1: 0);
            dict.put("fun_open_banlance",info.enableMeasureBalance? 1: 0);
            dict.put("fun_open_hr", info.enableMeasureHr? 1: 0);
            dict.put("fun_open_gravity", info.enableMeasureGravity? 1: 0);
            users.add(dict);
        }
        int deviceType = getDeviceType();
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("users", users);
        dict.put("protocol_ver", 0);
        dict.put("package_index", _package_index);
        dict.put("unit", self.userInfo.weightUnit.getValue());
        _package_index++;
        if (_package_index > 255) {
            _package_index = 0;
        }
        int cmd = 0xB2;
        if (deviceType == 0x2B) {
            cmd = 0xB4;
        }
        if (deviceType == 0x28 && self.scanInfo.protocol_ver == 1) {
            cmd = 0xBB;
        }
        List<byte[]> datas = _protocolHandler.encodeData(dict, cmd);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /// MARK: override method
    @Override
    public void onBleStateChange(ICBleState state) {
        // Any change of adapter state ends the worker; the state value is not examined.
        postWorkerOver();
    }

    /**
     * A connection leads on to service discovery. Any other state clears the stable flag, ends the
     * worker and reports a disconnect.
     */
    @Override
    public void onConnectState(ICDeviceConnectState state, Exception error) {
        if (state == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * The Device Information service is matched in upper or lower case. When present, it is read
     * first and _noDeviceInfo is cleared; otherwise discovery goes straight to the vendor service.
     * A discovery error cancels the connection.
     */
    @Override
    public void onDiscoverServices(List<String>services, Exception error) {
        if (error != null) {
            cancelConnect();
            return;
        }
        if (!services.contains(DEVINFO_SERVICE_UUID) && !services.contains(DEVINFO_SERVICE_UUID.toLowerCase())) {
            discoverCharacteristics(SERVICE_UUID);
        } else {
            _noDeviceInfo = false;
            discoverCharacteristics(DEVINFO_SERVICE_UUID);
        }
    }

    /**
     * Handles two discovery results. For the Device Information service, it records every
     * characteristic and starts the one-at-a-time reads, which onUploadData continues. For the
     * vendor service, it picks the write mode and enables indications on FFB3, which leads on to
     * onUpdateNotificationState. An error cancels the connection.
     */
    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {
        if (error != null) {
            cancelConnect();
            return;
        }
        if (service.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            for (ICBleCharacteristicModel model : characteristics) {
                _deviceInfoUUIDs.add(model.characteristic);
            }
            // Reading starts at index 0 here; each read result in onUploadData triggers the next
            // read.
            readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
            _deviceInfoUUIDsReadIndex++;
        } else if (service.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel model : characteristics) {
                if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)
                        && (model.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    _isWriteWithResp = false;
                    break;
                }
            }
            // Indications come first; the notification step is started from
            // onUpdateNotificationState once this one is confirmed.
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_INDICATE_UUID);
        }
    }

    /**
     * Handles both read results from the Device Information service and incoming vendor packets;
     * any error cancels the connection. Text values are built with the platform default charset
     * and have NUL characters removed.
     */
    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception error) {
        if (error != null) {
            ICLoggerHandler.logInfo(device.macAddr,"upload data error," + error.getMessage());
            cancelConnect();
            return;
        }
        if (service.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            // For this characteristic the payload is not used; the stored value is the address the
            // worker already holds.
            if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MAC_UUID)) {
                _deviceInfo.mac = this.device.macAddr;
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MODEL_UUID)) {
                _deviceInfo.model = new String(data);
                _deviceInfo.model = _deviceInfo.model.replaceAll("\0","");
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SN_UUID)) {
                // A missing or empty serial becomes an empty string; the other text
                // characteristics are converted without that check.
                if (data == null || data.length == 0) {
                    _deviceInfo.sn = "";
                } else {
                    _deviceInfo.sn = new String(data);
                    _deviceInfo.sn = _deviceInfo.sn.replaceAll("\0","");
                }
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_FIRMWAREVER_UUID)) {
                _deviceInfo.firmwareVer = new String(data);
                _deviceInfo.firmwareVer = _deviceInfo.firmwareVer.replaceAll("\0","");

            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_HARDWAREVER_UUID)) {
                _deviceInfo.hardwareVer = new String(data);
                _deviceInfo.hardwareVer = _deviceInfo.hardwareVer.replaceAll("\0","");
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SOFTWAREVER_UUID)) {
                _deviceInfo.softwareVer = new String(data);
                _deviceInfo.softwareVer = _deviceInfo.softwareVer.replaceAll("\0","");
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MANFNAME_UUID)) {
                _deviceInfo.manufactureName = new String(data);
                _deviceInfo.manufactureName = _deviceInfo.manufactureName.replaceAll("\0","");
            }

            // After the last Device Information read, discovery moves on to the vendor service;
            // until then the next characteristic is read.
            if (_deviceInfoUUIDsReadIndex == _deviceInfoUUIDs.size()) {
                discoverCharacteristics(SERVICE_UUID);
            } else {
                readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
                _deviceInfoUUIDsReadIndex ++;
            }
        } else if (service.equalsIgnoreCase( SERVICE_UUID)) {
            // Packets from FFB2 and FFB3 reach the same decoder, which returns a status for the
            // data received so far.
            ICBleProtocolPacketData packetData = _protocolHandler.addData(data);
            handlePacketData(packetData, characteristic.characteristic);
        }
    }

    /**
     * The new unit is recorded even before the worker is ready, so the scale echoing it raises no
     * unit event. The user info is written to the scale only once the worker is ready.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo userInfo, ICUserInfo oldUserInfo) {
        super.onUpdateUserInfo(userInfo, oldUserInfo);
        _lastUploadUnit = userInfo.weightUnit;
        if (!_isReady) {
            return;
        }
        updateInfo(userInfo.weightUnit, userInfo.lang);
    }

    /**
     * Ignored before the worker is ready. Afterwards, the whole list is resent when the scale
     * reports support for user info.
     */
    @Override
    public void onUpdateUserInfoList(List<ICUserInfo> userInfoList) {
        if (!_isReady) {
            return;
        }
        if (_deviceInfo.isSupportUserInfo) {
            updateUserList();
        }
    }

    /**
     * Settings are refused before the worker is ready and reported as not supported for broadcast
     * scales. A unit change gets its answer later, when the scale's 0xA0 reply matches the stored
     * package index. The Wi-Fi, server, sound and display-item settings report success as soon as
     * their command is queued.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object model) {
        if (!_isReady) {
            self.postFeedBackSettingEvent(eventId,ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        if (self.scanInfo.communication_type == ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            self.postFeedBackSettingEvent(eventId,ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else  if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICWeightUnit unit = (ICWeightUnit) model;
            // The unit is stored on the user and as _lastUploadUnit before sending, so the scale's
            // next packets in this unit raise no unit event.
            self.userInfo.weightUnit = unit;
            _lastUploadUnit = unit;
            int package_index =updateInfo(unit, this.userInfo.lang);
            // For example, if updateInfo used index 12, the event id waits under EVE_ID:12 until
            // handlePacketData sees reply_package_index 12.
            _settings.put("EVE_ID:" + package_index, eventId);
        } else  if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi) {
            // Only sub-type 11 accepts Wi-Fi setup; other sub-types are answered not supported and
            // nothing is sent.
            if (self.scanInfo.deviceSubType != 11) {
                self.postFeedBackSettingEvent(eventId,ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            HashMap dict = (HashMap) model;
            String ssid = dict.get("ssid").toString();
            String password = dict.get("password").toString();
            configWifi(ssid, password);
            // Success here means the command was queued, not that the scale confirmed it.
            self.postFeedBackSettingEvent(eventId,ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else  if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleServerUrl) {
            HashMap dict = (HashMap) model;
            String server = dict.get("server").toString();
            setServerUrl(server);
            self.postFeedBackSettingEvent(eventId,ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else  if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleSoundMode) {
            HashMap dict = (HashMap) model;
            ICScaleSoundMode mode = (ICScaleSoundMode)dict.get("mode");
            setScaleSoundMode(mode);
            self.postFeedBackSettingEvent(eventId,ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else  if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUIItem) {
            HashMap dict = (HashMap) model;
            List<Integer> items = (List<Integer>)dict.get("items");
            setUIItems(items);
            self.postFeedBackSettingEvent(eventId,ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            // Any other setting code is reported as not supported.
            self.postFeedBackSettingEvent(eventId,ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    /**
     * Enabling is chained: indications on FFB3 first, then notifications on FFB2. When FFB3 is
     * confirmed, the worker becomes ready and arms a 3000 ms watchdog that cancels the connection
     * unless a device-info packet stops it first. When FFB2 is confirmed, user info is written. An
     * error on FFB3 cancels the connection.
     */
    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception error) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_INDICATE_UUID)) {
                if (error != null) {
                    cancelConnect();
                    return;
                }
                // The callback stops and clears the timer itself before cancelling, so dealloc or
                // a later device-info packet finds no timer left to stop.
                _timer = ICTimer.create(3000, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        if (_timer != null) {
                            _timer.stop();
                            _timer = null;
                        }
                        cancelConnect();
                    }
                });
                _timer.start();
                _isReady = true;
                setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            } else if(characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_NOTIFY_UUID)) {
                ICLoggerHandler.logInfo(device.macAddr,"notify enabled");
                _isAllNotify = true;
                // This first call writes user info; each device-info packet calls it again.
                checkAndWriteUser();
            }
        }
    }

    /**
     * Results are handled only while the worker is ready and writing with response. An error
     * resends the same packet through writeNext(false), and success advances the queue.
     */
    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception error) {
        // Write results that arrive before _isReady, or after stop cleared it, do not drive the
        // queue, nor do those of writes without response, which use no queue.
        if (!_isReady || !_isWriteWithResp) {
            return;
        }
        if (error != null) {
            writeNext(false);
        } else {
            writeNext(true);
        }
    }

    /**
     * Broadcast scales are stopped by ending the scan and the worker. For connected scales, the
     * worker is first marked not ready, so later write results are ignored and settings are
     * refused. Notifications and then indications are switched off, each followed by a 100 ms
     * pause on the calling thread, before the base class stops.
     */
    @Override
    public void  stop() {
        if (scanInfo.communication_type == ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
        } else {
            _isReady = false;
            // The disable requests are sent only while the scale is still connected; otherwise
            // shutdown goes straight to the base class.
            if (this.state == ICDeviceConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setNotify(false, SERVICE_UUID, CHARACTERISTICS_INDICATE_UUID);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            super.stop();
        }
    }
}
