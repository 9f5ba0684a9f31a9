/*
 * Turns each setting call into an ICSettingPublishEvent for the device's worker and pairs the
 * worker's later answer with the caller's callback through an event id. post runs on the work
 * thread: it asks the manager's checkDevice first and answers at once on failure. Otherwise it
 * numbers the event, stores the callback under that number and posts the event. onFeedBack, which
 * the manager calls on a worker's SettingFeedBack, removes the callback and answers it. A single
 * value travels as the event model; several values travel in a string-keyed map built by values.
 */
package cn.galvilio.icdevicemanager;

import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.model.data.ICSkipLightSettingData;
import cn.galvilio.icdevicemanager.model.data.ICSkipSoundSettingData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each command to the device's worker as an ICSettingPublishEvent and answers the caller's
 * callback, on the main thread, with the code that the worker reports for it. Commands that the
 * device's worker does not handle are answered FunctionIsNotSupport by the worker.
 */
class ICSettingManagerImpl implements ICDeviceManagerSettingManager {
    /**
     * Source of the device checks and of the per-device user store.
     */
    private final ICDeviceManager _manager;
    /**
     * Callbacks waiting for feedback, keyed by event id; touched only on the work thread, in post
     * and onFeedBack.
     */
    private final Map<Integer, ICSettingCallback> _callbacks = new HashMap<>();
    /**
     * Incremented before use, so the first event gets id 1; past Integer.MAX_VALUE the ids wrap to
     * negative values.
     */
    private int _lastEventId;

    ICSettingManagerImpl(ICDeviceManager manager) {
        _manager = manager;
    }

    private void post(ICDevice device, ICSettingPublishCode code, Object model, ICSettingCallback callback) {
        ICThreadManager.shared().runOnWorkThread(() -> {
            // A rejected command gets the error with no id and no event, so nothing is left
            // waiting in _callbacks for it.
            ICConstant.ICSettingCallBackCode error = _manager.checkDevice(device);
            if (error != null) {
                answer(callback, error);
                return;
            }
            ICSettingPublishEvent event = new ICSettingPublishEvent();
            event.device = device;
            // Each post gets a new id, so two commands in flight to the same device get separate
            // answers.
            event.eventId = ++_lastEventId;
            event.code = code;
            event.model = model;
            // Stored before posting, so feedback for this id finds the callback even if the worker
            // answers before post returns.
            _callbacks.put(event.eventId, callback);
            ICNotificationCenter.post(event);
        });
    }

    /**
     * A worker's answer to the command with the given event id; runs on the work thread.
     */
    void onFeedBack(Integer eventId, ICConstant.ICSettingCallBackCode code) {
        // Removed on first use, so a second feedback for the same id, or one for an id never
        // stored, answers nothing.
        ICSettingCallback callback = _callbacks.remove(eventId);
        if (callback != null) {
            answer(callback, code);
        }
    }

    private void answer(ICSettingCallback callback, ICConstant.ICSettingCallBackCode code) {
        // A null callback is allowed: the command still goes out and its answer is dropped.
        if (callback != null) {
            ICThreadManager.shared().runOnMainThread(() -> callback.onCallBack(code));
        }
    }

    private static HashMap<String, Object> values(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        // Reads arguments in pairs: values("ssid", s, "password", p) gives {ssid=s, password=p};
        // an odd last key is dropped, and no arguments give an empty map.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Override
    public void setScaleUnit(ICDevice device, ICConstant.ICWeightUnit scaleUnit, ICSettingCallback callback) {
        // Enum-valued and other single-value commands pass the value itself as the model, not a
        // map.
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit, scaleUnit, callback);
    }

    @Override
    public void configWifi(ICDevice device, String ssid, String pwd, ICSettingCallback callback) {
        // The worker receives the credentials under the keys ssid and password.
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi, values("ssid", ssid, "password", pwd), callback);
    }

    @Override
    public void setServerUrl(ICDevice device, String serverUrl, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetScaleServerUrl, values("server", serverUrl), callback);
    }

    @Override
    public void setScaleSoundMode(ICDevice device, ICConstant.ICScaleSoundMode mode, ICSettingCallback callback) {
        // Wrapped in a map under mode, whereas the scale unit above is passed bare.
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetScaleSoundMode, values("mode", mode), callback);
    }

    @Override
    public void setScaleUIItems(ICDevice device, List<Integer> items, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetScaleUIItem, values("items", items), callback);
    }

    /**
     * Gives the device its own user; the scale receives it at once when connected.
     */
    @Override
    public void setUserInfo(ICDevice device, ICUserInfo user) {
        // Has no callback and posts no event; ICDeviceManager stores the user and ignores devices
        // that are not added.
        _manager.setDeviceUserInfo(device, user);
    }

    @Override
    public void setRulerUnit(ICDevice device, ICConstant.ICRulerUnit rulerUnit, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetRulerUnit, rulerUnit, callback);
    }

    @Override
    public void setRulerMeasureMode(ICDevice device, ICConstant.ICRulerMeasureMode rulerMeasureMode, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetRulerMeasureMode, rulerMeasureMode, callback);
    }

    @Override
    public void setRulerBodyPartsType(ICDevice device, ICConstant.ICRulerBodyPartsType type, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetRulerBodyPartsType, type, callback);
    }

    @Override
    public void setWeight(ICDevice device, Integer weight, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetWeight, weight, callback);
    }

    @Override
    public void deleteTareWeight(ICDevice device, ICSettingCallback callback) {
        // Commands without parameters post a null model.
        post(device, ICSettingPublishCode.ICSettingPublishCodeDeleteTareWeight, null, callback);
    }

    @Override
    public void powerOffKitchenScale(ICDevice device, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodePowerOffKitchenScale, null, callback);
    }

    @Override
    public void setKitchenScaleUnit(ICDevice device, ICConstant.ICKitchenScaleUnit unit, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleUnit, unit, callback);
    }

    @Override
    public void setNutritionFacts(ICDevice device, ICConstant.ICKitchenScaleNutritionFactType type, Integer value, ICSettingCallback callback) {
        // Type and value share one map, so the worker gets both in a single event.
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetNutritionFacts, values("type", type, "value", value), callback);
    }

    @Override
    public void startSkipMode(ICDevice device, ICConstant.ICSkipMode skipMode, Integer value, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeStartSkipMode, values("mode", skipMode, "value", value), callback);
    }

    @Override
    public void startSkipExt(ICDevice device, ICSkipParam param, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeStartSkipExt, param, callback);
    }

    @Override
    public void pauseSkip(ICDevice device, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodePauseSkip, null, callback);
    }

    @Override
    public void resumeSkip(ICDevice device, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeResumeSkip, null, callback);
    }

    @Override
    public void stopSkip(ICDevice device, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeStopSkip, null, callback);
    }

    @Override
    public void setOtherParams(ICDevice device, int step, Object params, ICSettingCallback callback) {
        // The step and the free-form params go in one map; params is passed as given.
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetOtherParams, values("step", step, "params", params), callback);
    }

    @Override
    public void setSkipLightSetting(ICDevice device, List<ICSkipLightSettingData> list, ICConstant.ICSkipLightMode mode, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetSkipLightSetting, values("list", list, "mode", mode), callback);
    }

    @Override
    public void setSkipSoundSetting(ICDevice device, ICSkipSoundSettingData data, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetSkipSoundSetting, data, callback);
    }

    @Override
    public void setHRMax(ICDevice device, int hr, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetHRMax, hr, callback);
    }

    @Override
    public void setBPM(ICDevice device, ICConstant.ICBPMType type, int bpm, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetBPM, values("type", type, "bpm", bpm), callback);
    }

    @Override
    public void setVolume(ICDevice device, int volume, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetVolume, volume, callback);
    }

    @Override
    public void setSkipPlayFreq(ICDevice device, int freq, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetSkipPlayFreq, freq, callback);
    }

    @Override
    public void setHR(ICDevice device, int hr, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetHR, hr, callback);
    }

    @Override
    public void lockStSkip(ICDevice device, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeLockStSkip, null, callback);
    }

    @Override
    public void queryStAllNode(ICDevice device, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeQueryStAllNode, null, callback);
    }

    @Override
    public void changeStName(ICDevice device, String name, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeChangeStName, name, callback);
    }

    @Override
    public void changeStNo(ICDevice device, int idx, int type, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeChangeStNo, values("idx", idx, "type", type), callback);
    }

    @Override
    public void lockStSkipEx(ICDevice device, ICSkipParam param, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeLockStSkipEx, param, callback);
    }

    @Override
    public void setNickNameInfo(ICDevice device, int nodeId, String name, int max_free_skip_num, int max_free_skip_time, int max_limit_reached_num, int free_entry_num, ICSettingCallback callback) {
        // All six node settings go in one map keyed by the parameter names.
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetNickNameInfo, values("nodeId", nodeId, "name", name,
                "max_free_skip_num", max_free_skip_num, "max_free_skip_time", max_free_skip_time,
                "max_limit_reached_num", max_limit_reached_num, "free_entry_num", free_entry_num), callback);
    }

    @Override
    public void exitNetwork(ICDevice device, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeExitNetwork, null, callback);
    }

    @Override
    public void removeNodeIds(ICDevice device, List<Integer> member_list, ICSettingCallback callback) {
        // The member list itself is the model.
        post(device, ICSettingPublishCode.ICSettingPublishCodeRemoveNodeIds, member_list, callback);
    }

    @Override
    public void setRootNodeId(ICDevice device, int rootId, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetRootNodeId, rootId, callback);
    }

    @Override
    public void setClientNodeId(ICDevice device, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeSetClientNodeId, null, callback);
    }

    @Override
    public void readUserInfo(ICDevice device, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeReadUserInfo, null, callback);
    }

    @Override
    public void bindHRDevice(ICDevice device, int deviceNode, String hrName, ICSettingCallback callback) {
        post(device, ICSettingPublishCode.ICSettingPublishCodeBindHRDevice, values("deviceNode", deviceNode, "hrName", hrName), callback);
    }
}
