/*
 * Turns the advertisements of a broadcast body scale into weight, body-composition, heart-rate and
 * left/right balance results, with no connection to the scale. Each scan result's manufacturer
 * data goes through a broadcast-protocol decoder. handlePacketData then dispatches on the decoded
 * package_type and posts upload events, each carrying a clone of one shared ICWeightData or
 * ICWeightCenterData. The flags _bStabilized and _isCall track one measurement cycle: an unstable
 * packet resets both, and a stable packet arms a delayed final post. An impedance or heart-rate
 * packet can take the place of that delayed post, and balance packets are used only after the
 * final post. On scales with sub type 2, the worker sends the user's weight unit back to the scale
 * as an advertisement of its own.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import android.os.Build;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithms;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsParams;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsPeopleType;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsResult;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsSex;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The decoders and every flag below are touched only from initWorker, scan callbacks, timer
 * callbacks and setting events, with no locking in this class.
 */
public class ICWeightScaleBroadcastWoker extends ICBaseWorker {
    /**
     * Decoder for the scale's advertisements; created in initWorker before scanning starts,
     * because onScanDevice feeds every packet through it.
     */
    private ICBleProtocol _protocolHandler;
    /**
     * Encoder for outgoing app advertisements; it exists only for sub type 2 scales, and
     * updateUnit returns before using it on any other scale.
     */
    private ICBleProtocol _protocolHandlerApp;
    /**
     * The measurement in progress. It is set to null after a final result is posted and is
     * recreated by the next weight packet; events always carry a clone() of it rather than the
     * live object.
     */
    private ICWeightData _weightData;
    /**
     * Holds the same object reference as _weightData, not a copy, and is set when a stable weight
     * is posted. It outlives the null-out of _weightData, so the balance packets can still read
     * the total weight, and it is cleared by the next unstable packet.
     */
    private ICWeightData _weightDataCopy;
    /**
     * Set by the first stable packet of a cycle and cleared by the next unstable packet; a second
     * stable packet while it is set only restarts the delay timer.
     */
    private boolean _bStabilized;
    /**
     * Balance record; balance packets are ignored while it is null. It is created right after a
     * final result is posted and cleared on a new cycle or after a stable balance is posted.
     */
    private ICWeightCenterData _weightCenterData;
    /**
     * True once the final result of the current cycle has been posted. It blocks delayCall,
     * stopDelayAndCall and most impedance packets until an unstable packet clears it.
     */
    private boolean _isCall;
    /**
     * Last temperature read from a packet; it survives across cycles and is stamped onto every
     * final result.
     */
    private double _temperature;
    /**
     * The pending five-second timer armed by delayCall, or null when none is pending.
     */
    private ICTimer _delayTimer;
    /**
     * True only for scales with sub type 2; it chooses between pushing the user's unit to the
     * scale and adopting the scale's unit as the user's.
     */
    private boolean _bSupportUnitChange;
    /**
     * Gate that lets checkWeight send one unit update and then stay quiet until more than 2
     * seconds have passed since the last update.
     */
    private boolean _bStartChange;
    /**
     * Time of the last unit update, in whole seconds since the epoch, truncated to int.
     */
    private int _nLastChangeUnitTime;

    @Override
    public void initWorker() {
        _isCall = false;
        _bStabilized = false;
        _bSupportUnitChange = false;
        _bStartChange = false;
        _temperature = 0;
        _nLastChangeUnitTime = 0;

        // Created before startScan, because scan callbacks decode with this handler from the first
        // advertisement on.
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBroadcastScale);

        // Sub type 2 scales accept unit changes over an app advertisement
        if (self.scanInfo.deviceSubType == 2) {
            _bSupportUnitChange = true;
            _protocolHandlerApp = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerAppBoradcast);
        }
        // Reported as connected before scanning begins; from here on, data arrives only through
        // onScanDevice.
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        startScan();

    }

    @Override
    public void dealloc() {
        // Stops a pending final-result timer, so that it cannot post after the worker has been
        // torn down.
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    // Splits pounds into whole stones and the remaining pounds
    private List toStLb(double lb) {
        // Casting to int truncates toward zero. For 150 lb: st = 10, 140 lb accounted for, 10.0 lb
        // left, so the list holds [10, 10.0] with an Integer first and a Double second.
        int st = (int) (lb / 14.0);
        double st_lb = lb - st * 14.0;
        ArrayList ret = new ArrayList();
        ret.add(st);
        ret.add(st_lb);
        return ret;
    }

    /**
     * Arms a five-second countdown to post the current weight as the final stable result. Returns
     * false and does nothing if this cycle's final result is already out.
     */
    public boolean delayCall() {
        if (_isCall) {
            return false;
        }
        // Cancels an earlier countdown so only one is pending. A new stable packet therefore
        // pushes the deadline back each time it arrives.
        stopDelayCall();
        // The snapshot is built now from _weightData.clone(), and the timer posts this object.
        // Later changes made to _weightData by other packets are not applied to it.
        ICWeightData tempData = _weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature = _temperature;
        Integer height = userInfo.height;
        float weight = (float) _weightData.weight_kg;
        // BMI uses the weight in kilograms as a float, the user's height, the user's algorithm
        // type value and the people type ordinal.
        tempData.bmi = ICAlgorithmManager.getBMI(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
        // Timestamps are whole seconds since the epoch throughout this class.
        tempData.time = System.currentTimeMillis() / 1000;
        // The callback clears the timer, marks the cycle as posted and sends the snapshot. It then
        // opens a new balance record so the balance packets that follow are accepted.
        _delayTimer = ICTimer.create(5 * 1000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                _isCall = true;
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
                _weightCenterData = new ICWeightCenterData();
            }
        });
        // The timer is started only after being stored in _delayTimer, so stopDelayCall can cancel
        // it at any time before it fires.
        _delayTimer.start();
        return true;
    }

    /**
     * Same snapshot as delayCall, but posted at once instead of after the countdown; the balance
     * packets call it to end a pending wait early.
     */
    public void stopDelayAndCall() {
        if (_isCall) {
            return;
        }
        stopDelayCall();
        ICWeightData tempData = _weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature = _temperature;
        Integer height = userInfo.height;
        float weight = (float) _weightData.weight_kg;
        tempData.bmi = ICAlgorithmManager.getBMI(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
        tempData.time = System.currentTimeMillis() / 1000;
        _isCall = true;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
        _weightCenterData = new ICWeightCenterData();
        // Clearing _weightData makes the next weight packet start a fresh object. _weightDataCopy
        // still points at the posted totals, which the balance math needs.
        _weightData = null;
    }

    public void stopDelayCall() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
    }

    /**
     * Only packets with Perfect status are decoded. Error and verify-error packets are logged, and
     * any other status is dropped silently.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData, String tag) {
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // Decodes from offset 0; only the first decoded map is used, even when the decoder
            // returns more than one.
            List<Map<String, Object>> datas = _protocolHandler.decodeData(packetData.data, 0);
            if (datas.size() > 0) {
                Map<String, Object> dict = datas.get(0);
                // This value selects one of the branches below. Every branch reads its fields from
                // the map by fixed key names and casts them to Integer or double.
                Integer packageType = (Integer) dict.get("package_type");
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(datas));
                // Unstable weight readings; only type 206 may also carry a temperature.
                if (packageType == 206 || packageType == 174) {
                    // An unstable packet right after a stable one means the user stepped off or
                    // the weight moved. The pending timer is cancelled and the stable weight is
                    // posted now, unless a final result already went out.
                    if (_bStabilized) {
                        stopDelayCall();
                        if (!_isCall) {
                            _weightData.isStabilized = true;
                            _weightData.temperature = _temperature;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                    }
                    // Starts a new cycle. The balance record and the total-weight reference are
                    // dropped, so the balance packets are ignored until the next final result.
                    _isCall = false;
                    _bStabilized = false;
                    // A fresh object's weight_kg starts at 0. The first reading of a new cycle
                    // therefore differs and is posted, unless it is within 0.0001 kg of zero.
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    _weightCenterData = null;
                    _weightDataCopy = null;

                    double weight_kg = (double) dict.get("weight_kg");
                    double weight_lb = (double) dict.get("weight_lb");
                    Integer weight_st = (Integer) dict.get("weight_st");
                    double weight_st_lb = (double) dict.get("weight_st_lb");
                    Integer weight_g = (Integer) dict.get("weight_g");
                    Integer kg_scale_division = (Integer) dict.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dict.get("lb_scale_division");
                    Integer precision = (Integer) dict.get("precision");
                    Integer has_temperature = (Integer) dict.get("has_temperature");
                    // Stays false when the broadcast repeats the same weight and temperature, so
                    // identical advertisements do not produce duplicate events.
                    boolean call = false;

                    Integer _unit = (Integer) dict.get("unit");
                    ICConstant.ICWeightUnit unit = ICConstant.ICWeightUnit.valueOf(_unit);
                    // On sub type 2 scales this may push the user's unit back to the scale; on
                    // other scales it returns at once.
                    checkWeight(unit);
                    // A scale that cannot be told a unit dictates it instead: its unit becomes the
                    // user's unit, and a small map with the raw unit value and type 1 is posted as
                    // upload data.
                    if (!_bSupportUnitChange && unit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = unit;
                        HashMap<String, Integer> unitDict = new HashMap<>();
                        unitDict.put("unit", _unit);
                        unitDict.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitDict);
                    }

                    if (packageType == 206) {
                        // A change of more than 0.0001 kg counts as new. A reading of 70.00 after
                        // 70.00 is not posted, but 70.05 is.
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                            call = true;
                        }
                        // Temperature is read only when the packet flags it. A change of more than
                        // 0.001 is posted even if the weight did not change, and it updates the
                        // shared _temperature.
                        if (has_temperature == 1) {
                            double temperature = (double) dict.get("temperature");
                            if (Math.abs(temperature - _weightData.temperature) > 0.001f) {
                                call = true;
                                _temperature = temperature;
                                _weightData.temperature = _temperature;
                            }
                        }
                    } else {
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                            call = true;
                        }
                    }
                    // One precision value from the packet is applied to the kg, lb and st:lb
                    // fields alike.
                    if (call) {
                        _weightData.weight_g = weight_g;
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        // Marked unstable so the receiver can tell live readings from the final
                        // result.
                        _weightData.isStabilized = false;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                } else if (packageType == 169) {
                    Integer _unit = (Integer) dict.get("unit");
                    ICConstant.ICWeightUnit unit = ICConstant.ICWeightUnit.valueOf(_unit);
                    checkWeight(unit);
                    if (!_bSupportUnitChange && unit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = unit;
                        HashMap<String, Integer> unitDict = new HashMap<>();
                        unitDict.put("unit", _unit);
                        unitDict.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitDict);
                    }
                    // Once the final result is out, these readings are ignored until an unstable
                    // 206, 174 or 173 packet resets the cycle.
                    if (_isCall) {
                        return;
                    }
                    double temperature = (double) dict.get("temperature");
                    double weight_kg = (double) dict.get("weight_kg");
                    double weight_lb = (double) dict.get("weight_lb");
                    Integer weight_st = (Integer) dict.get("weight_st");
                    double weight_st_lb = (double) dict.get("weight_st_lb");
                    Integer weight_g = (Integer) dict.get("weight_g");
                    Integer kg_scale_division = (Integer) dict.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dict.get("lb_scale_division");
                    Integer precision = (Integer) dict.get("precision");


                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    // The temperature is stored on every packet but reaches an event only when the
                    // weight also changes by more than 0.0001 kg.
                    _temperature = temperature;
                    _weightData.temperature = _temperature;
                    if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                        _weightData.weight_g = weight_g;
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        _weightData.isStabilized = false;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                } else if (packageType == 170 || packageType == 202) {
                    Integer _unit = (Integer) dict.get("unit");
                    ICConstant.ICWeightUnit unit = ICConstant.ICWeightUnit.valueOf(_unit);
                    checkWeight(unit);
                    if (!_bSupportUnitChange && unit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = unit;
                        HashMap<String, Integer> unitDict = new HashMap<>();
                        unitDict.put("unit", _unit);
                        unitDict.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitDict);
                    }

                    // A repeat stable packet only restarts the countdown and returns. With packets
                    // arriving steadily, the final result is posted five seconds after the last
                    // one, unless an impedance packet or a balance packet comes first.
                    if (_bStabilized) {
                        delayCall();
                        return;
                    }
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }

                    double weight_kg = (double) dict.get("weight_kg");
                    double weight_lb = (double) dict.get("weight_lb");
                    Integer weight_st = (Integer) dict.get("weight_st");
                    double weight_st_lb = (double) dict.get("weight_st_lb");
                    Integer weight_g = (Integer) dict.get("weight_g");
                    Integer kg_scale_division = (Integer) dict.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dict.get("lb_scale_division");
                    Integer precision = (Integer) dict.get("precision");
                    Integer has_temperature = (Integer) dict.get("has_temperature");

                    // Starts true because the branch above has already returned whenever
                    // _bStabilized was set. The first stable packet of a cycle is therefore always
                    // posted, whatever the checks below find.
                    boolean call = !_bStabilized;
                    _bStabilized = true;

                    // The temperature check matches the unstable 206 path: a change of more than
                    // 0.001 updates both _temperature and the weight object.
                    if (packageType == 202) {
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                            call = true;
                        }
                        if (has_temperature == 1) {
                            double temperature = (double) dict.get("temperature");
                            if (Math.abs(temperature - _weightData.temperature) > 0.001f) {
                                call = true;
                                _temperature = temperature;
                                _weightData.temperature = _temperature;
                            }
                        }
                    } else {
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                            call = true;
                        }
                    }
                    if (call) {
                        _weightData.weight_g = weight_g;
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        // This is a reference to the same object, not a copy. The balance branches
                        // read the total kg, lb and precisions through it after _weightData has
                        // been nulled.
                        _weightDataCopy = _weightData;
                        // The live stable reading is posted at once; the final stable result
                        // follows from delayCall, or from an impedance or balance packet.
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        delayCall();
                    }
                } else if (packageType == 171 || packageType == 203) {
                    if (_isCall) {
                        return;
                    }
                    // The rest of this branch reads only the inner map, including its unit.
                    dict = (Map<String, Object>) dict.get("data");
                    Integer _unit = (Integer) dict.get("unit");
                    ICConstant.ICWeightUnit unit1 = ICConstant.ICWeightUnit.valueOf(_unit);
                    checkWeight(unit1);
                    if (!_bSupportUnitChange && unit1 != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = unit1;
                        HashMap<String, Integer> unitDict = new HashMap<>();
                        unitDict.put("unit", _unit);
                        unitDict.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitDict);
                    }

                    double adc = (double) dict.get("adc");
                    // Rejects zero, negative and NaN impedance. The packet is then dropped, and
                    // any pending countdown still posts the weight alone.
                    if (!(adc > 0)) {
                        return;
                    }
                    // Values above 1500 are taken as ten times too large: 5230 becomes 523.0,
                    // while 1500 itself is left as it is.
                    if (adc > 1500) {
                        adc = adc / 10;
                    }
                    // Needs a weight from this cycle. Without one, for example after the final
                    // result has nulled it, the impedance is discarded.
                    if (_weightData != null) {
                        // The full result posted below replaces the snapshot that delayCall would
                        // have sent.
                        stopDelayCall();
                        Integer sex = userInfo.sex.ordinal();
                        Integer height = userInfo.height;
                        Integer age = userInfo.age;
                        float weight = (float) _weightData.weight_kg;

                        _weightData.bmi = ICAlgorithmManager.getBMI(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        _weightData.isStabilized = true;
                        _weightData.temperature = _temperature;
                        _weightData.bfa_type = userInfo.bfaType;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _isCall = true;

                        _weightData.imp = adc;

                        _weightData.bmi = ICAlgorithmManager.getBMI(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        // Every metric below takes the same arguments: impedance, a second
                        // impedance of 0, the sex ordinal, age, weight, height, the algorithm
                        // value and the people type ordinal.
                        _weightData.bodyFatPercent = ICAlgorithmManager.getBodyFatPercent(adc, 0, sex, age, weight, height,  userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        _weightData.subcutaneousFatPercent = ICAlgorithmManager.getSubcutaneousFatPercent(adc, 0, sex, age, weight, height,  userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        _weightData.visceralFat = ICAlgorithmManager.getVisceralFat(adc, 0, sex, age, weight, height,  userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        _weightData.musclePercent = ICAlgorithmManager.getMusclePercent(adc, 0, sex, age, weight, height,  userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        _weightData.bmr = ICAlgorithmManager.getBMR(adc, 0, sex, age, weight, height,  userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        _weightData.boneMass = ICAlgorithmManager.getBoneMass(adc, 0, sex, age, weight, height,  userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        _weightData.moisturePercent = ICAlgorithmManager.getMoisturePercent(adc, 0, sex, age, weight, height,  userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        _weightData.physicalAge = ICAlgorithmManager.getPhysicalAge(adc, 0, sex, age, weight, height,  userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        _weightData.proteinPercent = ICAlgorithmManager.getProtein(adc, 0, sex, age, weight, height,  userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        _weightData.smPercent = ICAlgorithmManager.getSkeletalMuscle(adc, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());

                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        // Ends the measurement. _weightDataCopy keeps the totals, and the new
                        // balance record lets the balance packets that follow be processed.
                        _weightData = null;
                        _weightCenterData = new ICWeightCenterData();
                    }

                } else if (packageType == 173) {
                    // Type 173 carries both stable and unstable readings, with separate kg and lb
                    // precisions and flags for electrodes and heart-rate support.
                    int state = (Integer) dict.get("state");

                    int _unit = (Integer) dict.get("unit");
                    double weight_kg = (double) dict.get("weight_kg");
                    double weight_lb = (double) dict.get("weight_lb");
                    int weight_st = (Integer) dict.get("weight_st");
                    double weight_st_lb = (double) dict.get("weight_st_lb");
                    int weight_g = (Integer) dict.get("weight_g");
                    Integer kg_scale_division = (Integer) dict.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dict.get("lb_scale_division");

                    ICConstant.ICWeightUnit weightUnit_state = ICConstant.ICWeightUnit.valueOf(_unit);

                    int precision_kg = (Integer) dict.get("precision_kg");
                    int precision_lb = (Integer) dict.get("precision_lb");
                    // This flag sets the electrode count: 1 gives 8 electrodes, any other value
                    // gives 4.
                    int dianji = (Integer) dict.get("dianji");
                    int supportZx = (Integer) dict.get("supportZx");// 不需要
                    int supportPh = (Integer) dict.get("supportPh");// 不需要
                    int supportHr = (Integer) dict.get("supportHr");// 需要反馈给APP


                    // The unstable state follows the 206/174 path, but the final post also carries
                    // BMI, the heart-rate support flag and the electrode count.
                    if (state == 0) {//未稳定
                        // If a stable weight was waiting, it is posted now as final and
                        // _weightData is nulled, so the reading below lands in a new object. If
                        // the final result was already out, the old object is kept.
                        if (_bStabilized) {
                            stopDelayCall();
                            if (!_isCall) {
                                Integer height = userInfo.height;
                                float weight = (float) _weightData.weight_kg;
                                _weightData.bmi = ICAlgorithmManager.getBMI(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());

                                if (supportHr == 1) {
                                    _weightData.isSupportHR = true;
                                } else {
                                    _weightData.isSupportHR = false;
                                }
                                _weightData.electrode = dianji == 1 ? 8 : 4;
                                _weightData.isStabilized = true;
                                _weightData.temperature = _temperature;
                                _weightData.time = System.currentTimeMillis() / 1000;
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                _weightData = null;
                            }
                        }

                        // Same cycle reset as for 206/174: flags cleared and balance data dropped.
                        _isCall = false;
                        _bStabilized = false;
                        _weightCenterData = null;
                        _weightDataCopy = null;

                        boolean call = false;

                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }


                        // The unit is checked only after the reset, so a unit event for this
                        // packet follows any final result posted above.
                        checkWeight(weightUnit_state);
                        if (!_bSupportUnitChange && weightUnit_state != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = weightUnit_state;
                            HashMap<String, Integer> unitDict = new HashMap<>();
                            unitDict.put("unit", _unit);
                            unitDict.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitDict);
                        }


                        // Only weight decides whether to post; this packet type carries no
                        // temperature.
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                            call = true;
                        }


                        // The heart-rate support flag is refreshed on every packet, but it reaches
                        // the app only with a changed weight or a final post.
                        if (supportHr == 1) {
                            _weightData.isSupportHR = true;
                        } else {
                            _weightData.isSupportHR = false;
                        }

                        // Unlike 206/174, the kg and lb precisions come from separate packet
                        // fields, and st:lb uses the lb precision.
                        if (call) {
                            _weightData.lb_scale_division = lb_scale_division;
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.electrode = dianji == 1 ? 8 : 4;
                            _weightData.precision_kg = precision_kg;
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;
                            _weightData.weight_g = weight_g;
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            _weightData.isStabilized = false;

                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                    } else {//稳定

                        // Stable state: the unit is handled first, then a repeat stable packet
                        // only restarts the countdown, as for 170/202.
                        checkWeight(weightUnit_state);
                        if (!_bSupportUnitChange && weightUnit_state != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = weightUnit_state;
                            HashMap<String, Integer> unitDict = new HashMap<>();
                            unitDict.put("unit", _unit);
                            unitDict.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitDict);
                        }


                        if (_bStabilized) {
                            delayCall();
                            return;
                        }


                        // Can be null when the scale's first packet of a cycle is already stable.
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;

                        }

                        // Always true here, because a set _bStabilized returned above; the weight
                        // comparison below cannot change the outcome.
                        boolean BFA_CALL = !_bStabilized;
                        _bStabilized = true;

                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                            BFA_CALL = true;
                        }

                        if (BFA_CALL) {

                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;

                            _weightData.electrode = dianji == 1 ? 8 : 4;


                            _weightData.precision_kg = precision_kg;
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;

                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_g = weight_g;

                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;

                            // Same reference as _weightData, kept for the balance branches.
                            _weightDataCopy = _weightData;

                            // For the plain weight-scale device type, the first stable reading is
                            // final at once, with BMI. The cycle is marked posted and the balance
                            // record opened, with no countdown. Other types post a live stable
                            // reading and wait for impedance or the timer.
                            if (self.scanInfo.type == ICConstant.ICDeviceType.ICDeviceTypeWeightScale) {
                                _weightData.isStabilized = true;
                                Integer height = userInfo.height;
                                float weight = (float) _weightData.weight_kg;

                                _weightData.bmi = ICAlgorithmManager.getBMI(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                _weightCenterData = new ICWeightCenterData();
                                _isCall = true;
                                _weightData = null;
                            } else {
                                // Not marked stable and not timestamped here; delayCall builds the
                                // final snapshot with both.
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                delayCall();
                            }
                        }


                    }


                } else if (packageType == 175) { // 带心率
                    // Impedance with heart rate. Unlike 171/203, this branch does not check
                    // _isCall, and a zero impedance still posts the heart rate and BMI without
                    // body composition.
                    int _unit = (Integer) dict.get("unit");
                    double adc = (double) dict.get("adc");
                    int hr = (Integer) dict.get("hr");
                    ICConstant.ICWeightUnit unit = ICConstant.ICWeightUnit.valueOf(_unit);
                    checkWeight(unit);
                    if (!_bSupportUnitChange && unit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = unit;
                        HashMap<String, Integer> unitDict = new HashMap<>();
                        unitDict.put("unit", _unit);
                        unitDict.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitDict);
                    }

                    // Without a weight from this cycle the packet is dropped, as in the 171/203
                    // branch.
                    if (_weightData != null) {
                        Integer sex = userInfo.sex.ordinal();
                        Integer height = userInfo.height;
                        Integer age = userInfo.age;
                        float weight = (float) _weightData.weight_kg;
                        _weightData.hr = hr;
                        _weightData.bfa_type = userInfo.bfaType;
                        _weightData.bmi = ICAlgorithmManager.getBMI(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        _weightData.isStabilized = true;
                        _weightData.temperature = _temperature;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _isCall = true;
                        // Scaled before it is stored: 6400 is stored as 640.0. The check below
                        // sees the scaled value, so the sign test is unaffected.
                        if (adc > 1500) {
                            adc = adc / 10;
                        }
                        _weightData.imp = adc;
                        // This result replaces a pending delayCall snapshot.
                        stopDelayCall();

                        // Body composition is only calculated with a valid impedance
                        if (adc > 0) {
                            _weightData.bodyFatPercent = ICAlgorithmManager.getBodyFatPercent(adc, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            _weightData.subcutaneousFatPercent = ICAlgorithmManager.getSubcutaneousFatPercent(adc, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            _weightData.visceralFat = ICAlgorithmManager.getVisceralFat(adc, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            _weightData.musclePercent = ICAlgorithmManager.getMusclePercent(adc, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            _weightData.bmr = ICAlgorithmManager.getBMR(adc, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            _weightData.boneMass = ICAlgorithmManager.getBoneMass(adc, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            _weightData.moisturePercent = ICAlgorithmManager.getMoisturePercent(adc, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            _weightData.physicalAge = ICAlgorithmManager.getPhysicalAge(adc, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            _weightData.proteinPercent = ICAlgorithmManager.getProtein(adc, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            _weightData.smPercent = ICAlgorithmManager.getSkeletalMuscle(adc, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        }
                        // Ends the measurement exactly as the 171/203 branch does: _weightData is
                        // nulled and a fresh balance record is opened.
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        _weightData = null;
                        _weightCenterData = new ICWeightCenterData();
                    }
                } else if (packageType == 166) { // 带心率
                    // Checked before anything else, so after a final result even the unit carried
                    // by this packet is ignored.
                    if (_isCall) {
                        return;
                    }
                    // 单位
                    Integer _unit = (Integer) dict.get("unit");
                    ICConstant.ICWeightUnit unit = ICConstant.ICWeightUnit.valueOf(_unit);
                    checkWeight(unit);
                    if (!_bSupportUnitChange && unit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = unit;
                        HashMap<String, Integer> unitDict = new HashMap<>();
                        unitDict.put("unit", _unit);
                        unitDict.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitDict);
                    }

                    // 获取阻抗
                    double adc = (double) dict.get("adc");
                    // 获取算法类型
                    Integer bfaType = (Integer) dict.get("bfaType");
                    // 获取心率
                    Integer hr = (Integer) dict.get("hr");
                    // 设置算法类型
                    ICConstant.ICBFAType bfType = self.userInfo.bfaType;
                    // A non-zero algorithm code in the packet replaces the user's algorithm for
                    // this result; 0 keeps the user's.
                    if (bfaType != 0) {
                        bfType = ICCommon.getBFAType(bfaType);
                    }
                    // Needs a weight from this cycle; otherwise impedance and heart rate are
                    // discarded.
                    if (_weightData != null) {
                        stopDelayCall();
                        Integer height = userInfo.height;
                        float weight = (float) _weightData.weight_kg;
                        _weightData.imp = adc;
                        _weightData.hr = hr;

                        // Scaled in place on the data object, and then copied back into adc: 5230
                        // becomes 523.0 before any calculation uses it.
                        if (_weightData.imp > 1500) {
                            _weightData.imp = _weightData.imp / 10;
                        }
                        adc = _weightData.imp;

                        // This BMI uses the algorithm type chosen above, not necessarily the
                        // user's.
                        _weightData.bmi = ICAlgorithmManager.getBMI(weight, height, bfType.getValue(), userInfo.peopleType.ordinal());
                        _weightData.isStabilized = true;
                        _weightData.temperature = _temperature;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _isCall = true;
                        _weightData.bfa_type = bfType;

                        // This branch computes body composition in a single
                        // ICBodyFatAlgorithms.calc call instead of the per-metric
                        // ICAlgorithmManager calls. Impedances 2 to 5 are whatever the data object
                        // already holds.
                        ICBodyFatAlgorithmsParams param = new ICBodyFatAlgorithmsParams();
                        param.weight = weight;
                        param.height = self.userInfo.height;
                        // Any sex other than male is sent as female.
                        param.sex = self.userInfo.sex == ICConstant.ICSexType.ICSexTypeMale ? ICBodyFatAlgorithmsSex.Male : ICBodyFatAlgorithmsSex.Female;
                        param.age = self.userInfo.age;
                        param.imp1 = _weightData.imp;
                        param.imp2 = _weightData.imp2;
                        param.imp3 = _weightData.imp3;
                        param.imp4 = _weightData.imp4;
                        param.imp5 = _weightData.imp5;
                        // The algorithm and people type enums are looked up from integer values,
                        // so the two libraries must number them alike.
                        param.algType = ICBodyFatAlgorithmsType.valueOf(_weightData.bfa_type.getValue());
                        param.peopleType = ICBodyFatAlgorithmsPeopleType.valueOf(self.userInfo.peopleType.ordinal());

                        ICBodyFatAlgorithmsResult result = ICBodyFatAlgorithms.calc(param);
                        // Overwrites the BMI computed just above with the library's value.
                        _weightData.bmi = result.bmi;
                        _weightData.bodyFatPercent = result.bfr;
                        _weightData.subcutaneousFatPercent = result.subcutfat;
                        _weightData.visceralFat = result.vfal;
                        _weightData.musclePercent = result.muscle;
                        _weightData.bmr = result.bmr;
                        _weightData.boneMass = result.bone;
                        _weightData.moisturePercent = result.water;
                        _weightData.physicalAge = result.age;
                        _weightData.proteinPercent = result.protein;
                        _weightData.smPercent = result.sm;
                        // The body score is filled in only on this path.
                        _weightData.bodyScore = result.bodyScore;


                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        _weightData = null;
                        _weightCenterData = new ICWeightCenterData();

                    }
                } else if (packageType == 160) {

                    // Unstable balance. If a stable weight is still waiting for its countdown,
                    // balance data ends the wait: the weight is posted now and the balance record
                    // is created.
                    if (_weightDataCopy != null && !_isCall && _bStabilized) {
                        stopDelayAndCall();
                    }
                    // Balance is used only after a final result in this cycle and while the stable
                    // total is still known.
                    if (_weightCenterData == null || _weightDataCopy == null) {
                        return;
                    }
                    double left_weight_kg = (double) dict.get("weight_kg_l");
                    double left_weight_lb = (double) dict.get("weight_lb_l");
                    int left_weight_st = (Integer) dict.get("weight_st_l");
                    double left_weight_st_lb = (double) dict.get("weight_st_lb_l");

                    double right_weight_kg = (double) dict.get("weight_kg_r");
                    double right_weight_lb = (double) dict.get("weight_lb_r");
                    int right_weight_st = (Integer) dict.get("weight_st_r");
                    double right_weight_st_lb = (double) dict.get("weight_st_lb_r");

                    int precision = (Integer) dict.get("precision");

                    int lp = (Integer) dict.get("weight_percent_l");
                    int rp = (Integer) dict.get("weight_percent_r");

                    Integer weight_g_l = (Integer) dict.get("weight_g_l");
                    Integer weight_g_r = (Integer) dict.get("weight_g_r");
                    Integer kg_scale_division = (Integer) dict.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dict.get("lb_scale_division");


                    // Skips packets whose left-side weight is within 0.001 kg of the last one
                    // posted, so repeated advertisements send nothing.
                    if (Math.abs(left_weight_kg - _weightCenterData.left_weight_kg) < 0.001) {
                        return;
                    }
                    // The right side is derived rather than read: total 70.0 kg with a left side
                    // of 32.5 kg gives a right side of 37.5 kg.
                    right_weight_kg = _weightDataCopy.weight_kg - left_weight_kg;

                    _weightCenterData.isStabilized = false;
                    _weightCenterData.left_weight_g = weight_g_l;
                    _weightCenterData.right_weight_g = weight_g_r;
                    // The kg scale division is always reported as 0 here, while the lb division
                    // comes from the stored total.
                    _weightCenterData.kg_scale_division = 0;
                    _weightCenterData.lb_scale_division = _weightDataCopy.lb_scale_division;

                    _weightCenterData.time = System.currentTimeMillis() / 1000;
                    _weightCenterData.leftPercent = lp;
                    _weightCenterData.rightPercent = rp;

                    _weightCenterData.left_weight_kg = left_weight_kg;
                    _weightCenterData.right_weight_kg = right_weight_kg;
                    // The left side in pounds is recomputed from kilograms with the total's lb
                    // precision, and the right side is the total minus the left. 154.4 lb total
                    // with a left side of 71.6 lb gives a right side of 82.8 lb.
                    left_weight_lb = ICCommon.kg2lb(left_weight_kg, _weightDataCopy.precision_lb);
                    right_weight_lb = _weightDataCopy.weight_lb - left_weight_lb;

                    // The right side in stones: 82.8 lb gives 5 st and 12.8 lb.
                    List s = toStLb(right_weight_lb);
                    right_weight_st_lb = (double) s.get(1);
                    right_weight_st = (int) s.get(0);

                    s = toStLb(left_weight_lb);
                    left_weight_st_lb = (double) s.get(1);
                    left_weight_st = (int) s.get(0);

                    _weightCenterData.left_weight_lb = left_weight_lb;
                    _weightCenterData.right_weight_lb = right_weight_lb;
                    _weightCenterData.left_weight_st = left_weight_st;
                    _weightCenterData.right_weight_st = right_weight_st;
                    _weightCenterData.left_weight_st_lb = left_weight_st_lb;
                    _weightCenterData.right_weight_st_lb = right_weight_st_lb;
                    // The kg precision comes from this packet; the lb and st:lb precisions match
                    // the stored total.
                    _weightCenterData.precision_kg = precision;
                    _weightCenterData.precision_lb = _weightDataCopy.precision_lb;
                    _weightCenterData.precision_st_lb = _weightDataCopy.precision_st_lb;

                    // Not marked stable; the balance record stays open for later packets.
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                } else if (packageType == 164) {
                    if (_weightDataCopy != null && !_isCall && _bStabilized) {
                        stopDelayAndCall();
                    }
                    if (_weightCenterData == null || _weightDataCopy == null) {
                        return;
                    }
                    double left_weight_kg = (double) dict.get("weight_kg_l");
                    double left_weight_lb = (double) dict.get("weight_lb_l");
                    int left_weight_st = (Integer) dict.get("weight_st_l");
                    double left_weight_st_lb = (double) dict.get("weight_st_lb_l");

                    double right_weight_kg = (double) dict.get("weight_kg_r");
                    double right_weight_lb = (double) dict.get("weight_lb_r");
                    int right_weight_st = (Integer) dict.get("weight_st_r");
                    double right_weight_st_lb = (double) dict.get("weight_st_lb_r");

                    int precision = (Integer) dict.get("precision");

                    int lp = (Integer) dict.get("weight_percent_l");
                    int rp = (Integer) dict.get("weight_percent_r");

                    Integer weight_g_l = (Integer) dict.get("weight_g_l");
                    Integer weight_g_r = (Integer) dict.get("weight_g_r");
                    Integer kg_scale_division = (Integer) dict.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dict.get("lb_scale_division");

                    // Derived from the stored total, as for type 160; the packet's own right-side
                    // values are replaced.
                    right_weight_kg = _weightDataCopy.weight_kg - left_weight_kg;

                    _weightCenterData.isStabilized = true;
                    _weightCenterData.left_weight_g = weight_g_l;
                    _weightCenterData.right_weight_g = weight_g_r;
                    _weightCenterData.kg_scale_division = 0;
                    _weightCenterData.lb_scale_division = _weightDataCopy.lb_scale_division;

                    _weightCenterData.time = System.currentTimeMillis() / 1000;
                    _weightCenterData.leftPercent = lp;
                    _weightCenterData.rightPercent = rp;

                    _weightCenterData.left_weight_kg = left_weight_kg;
                    _weightCenterData.right_weight_kg = right_weight_kg;
                    left_weight_lb = ICCommon.kg2lb(left_weight_kg, _weightDataCopy.precision_lb);
                    right_weight_lb = _weightDataCopy.weight_lb - left_weight_lb;

                    List s = toStLb(right_weight_lb);
                    right_weight_st_lb = (double) s.get(1);
                    right_weight_st = (int) s.get(0);

                    s = toStLb(left_weight_lb);
                    left_weight_st_lb = (double) s.get(1);
                    left_weight_st = (int) s.get(0);

                    _weightCenterData.left_weight_lb = left_weight_lb;
                    _weightCenterData.right_weight_lb = right_weight_lb;
                    _weightCenterData.left_weight_st = left_weight_st;
                    _weightCenterData.right_weight_st = right_weight_st;
                    _weightCenterData.left_weight_st_lb = left_weight_st_lb;
                    _weightCenterData.right_weight_st_lb = right_weight_st_lb;
                    _weightCenterData.precision_kg = precision;
                    _weightCenterData.precision_lb = _weightDataCopy.precision_lb;
                    _weightCenterData.precision_st_lb = _weightDataCopy.precision_st_lb;

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());

                    // Closing the record makes later balance packets return early until the next
                    // final result opens a new one.
                    _weightCenterData = null;

                }

            } else {
                // The raw bytes are logged in hex when a Perfect packet decodes to nothing.
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    @Override
    public void stop() {
        // The stop flag is set before the scan stops, so the base worker can see it while
        // finishing.
        bStop = true;
        stopScan();
        postWorkerOver();
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any Bluetooth state change ends the worker, whatever the new state is.
        postWorkerOver();
    }

    @Override
    public void onScanDevice(ICBleUScanDeviceModel model) {
        // Advertisements without manufacturer data are skipped. Each blob goes to the decoder, and
        // the packet it returns is handled at once on the scan callback.
        if (model.manfactureData != null) {
            ICBleProtocolPacketData packet = _protocolHandler.addData(model.manfactureData);
            handlePacketData(packet, "A");
        }
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo userInfo, ICUserInfo oldUserInfo) {
        super.onUpdateUserInfo(userInfo, oldUserInfo);
        // Only a change of unit matters here; updateUnit sends it only on scales that accept unit
        // changes.
        if (userInfo.weightUnit != oldUserInfo.weightUnit) {
            updateUnit(userInfo.weightUnit);
        }
    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object model) {
        // Answers not-supported unless three things hold: the scale accepts unit changes, the
        // Android API level is at least Lollipop, and the command is set-unit. Every other setting
        // is refused here.
        if (!_bSupportUnitChange || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || type != ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }
        // The model of a set-unit command is cast straight to a weight unit.
        ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) model;
        // Asking for the current unit succeeds without sending anything.
        if (self.userInfo.weightUnit == unit) {
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }
        // The new unit is stored before it is sent, so checkWeight compares later packets against
        // it and stops resending once the scale reports it.
        self.userInfo.weightUnit = unit;
        updateUnit(self.userInfo.weightUnit);
        postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
    }

    // Pushes the user's unit to the scale when it reports another one, at most once every few seconds
    private void checkWeight(ICConstant.ICWeightUnit unit) {
        if (!_bSupportUnitChange) {
            return;
        }
        // With the last update at second 100, the gate stays closed at 102 (difference 2) and
        // reopens at 103. A scale that keeps reporting the old unit is therefore resent the user's
        // unit about every 3 seconds.
        int curTime = (int) (System.currentTimeMillis() / 1000);
        if (curTime - _nLastChangeUnitTime > 2) {
            _bStartChange = false;
        }
        // Sends only when the scale's unit differs from the user's, and closes the gate until the
        // time window above reopens it.
        if (self.userInfo.weightUnit != unit && !_bStartChange) {
            _bStartChange = true;
            updateUnit(self.userInfo.weightUnit);
        }
    }

    private void updateUnit(ICConstant.ICWeightUnit unit) {
        if (!_bSupportUnitChange) {
            return;
        }
        // Records the send time, so checkWeight does not resend immediately.
        _nLastChangeUnitTime = (int) (System.currentTimeMillis() / 1000);
        ICLoggerHandler.logInfo(device.getMacAddr(), "update weight unit:%s", unit);
        HashMap<String, Object> dict = new HashMap<>();
        // The MAC is sent without colons, together with type 1 and the unit's numeric value.
        dict.put("mac", scanInfo.macAddr.replace(":", ""));
        dict.put("type", 1);
        dict.put("unit", unit.getValue());
        // Encoded as an app broadcast; only the first encoded packet is advertised.
        List<byte[]> datas = _protocolHandlerApp.encodeData(dict, 1);
        byte[] val = datas.get(0);
        ICLoggerHandler.logInfo(self.device.macAddr, "update weight unit:" + unit);
        // The unit reaches the scale through this outgoing advertisement, not through a
        // connection.
        postAdv(val);
    }

}
