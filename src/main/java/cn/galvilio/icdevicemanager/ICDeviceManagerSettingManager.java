/*
 * Declares the commands an app can send to a connected device: scale and kitchen-scale units, tare
 * and nutrition values, ruler modes, skipping sessions, Wi-Fi and server setup, and management of
 * networked skip nodes. Every method returns void and takes the target ICDevice first. Apart from
 * setUserInfo, each one reports its outcome through an ICSettingCallback that receives a single
 * ICSettingCallBackCode.
 */
package cn.galvilio.icdevicemanager;

import cn.galvilio.icdevicemanager.model.data.ICSkipLightSettingData;
import cn.galvilio.icdevicemanager.model.data.ICSkipSoundSettingData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

public interface ICDeviceManagerSettingManager {
    public void setScaleUnit(ICDevice device, ICConstant.ICWeightUnit scaleUnit, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void setRulerUnit(ICDevice device, ICConstant.ICRulerUnit rulerUnit, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void setRulerMeasureMode(ICDevice device, ICConstant.ICRulerMeasureMode rulerMeasureMode, ICDeviceManagerSettingManager.ICSettingCallback callback);
    /**
     * ICSettingCallback written unqualified here is the same nested type as
     * ICDeviceManagerSettingManager.ICSettingCallback in the other declarations.
     */
    public void setRulerBodyPartsType(ICDevice device, ICConstant.ICRulerBodyPartsType type, ICSettingCallback callback);
    public void setWeight(ICDevice device, Integer weight, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void deleteTareWeight(ICDevice device, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void powerOffKitchenScale(ICDevice device, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void setKitchenScaleUnit(ICDevice device, ICConstant.ICKitchenScaleUnit unit, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void setNutritionFacts(ICDevice device, ICConstant.ICKitchenScaleNutritionFactType type, Integer value, ICDeviceManagerSettingManager.ICSettingCallback callback);
    /**
     * startSkipMode pairs a mode with one Integer value, while startSkipExt takes all of its
     * options in an ICSkipParam.
     */
    public void startSkipMode(ICDevice device, ICConstant.ICSkipMode skipMode, Integer value, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void startSkipExt(ICDevice device, ICSkipParam param, ICDeviceManagerSettingManager.ICSettingCallback callback);
    /**
     * pauseSkip, resumeSkip and stopSkip carry no arguments beyond the device and callback.
     */
    public void pauseSkip(ICDevice device, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void resumeSkip(ICDevice device, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void stopSkip(ICDevice device, ICDeviceManagerSettingManager.ICSettingCallback callback);
    /**
     * This is the only declaration with no callback, so the caller gets no status for it.
     */
    public void setUserInfo(ICDevice device, ICUserInfo user);
    public void configWifi(ICDevice device, String ssid, String pwd, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void setServerUrl(ICDevice device, String serverUrl, ICDeviceManagerSettingManager.ICSettingCallback callback);
    /**
     * params is typed Object, so the interface does not fix its shape for a given step; caller and
     * implementation must agree on it.
     */
    public void setOtherParams(ICDevice device, int step, Object params, ICDeviceManagerSettingManager.ICSettingCallback callback);

    /**
     * Takes a list of light settings together with one mode that applies to the whole call.
     */
    public void setSkipLightSetting(ICDevice device, List<ICSkipLightSettingData> list, ICConstant.ICSkipLightMode mode, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void setScaleUIItems(ICDevice device, List<Integer> items, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void setSkipSoundSetting(ICDevice device, ICSkipSoundSettingData data, ICDeviceManagerSettingManager.ICSettingCallback callback);

    public void setHRMax(ICDevice device, int hr, ICDeviceManagerSettingManager.ICSettingCallback callback);


    /**
     * The ICBPMType selects what the int bpm value applies to.
     */
    public void setBPM(ICDevice device, ICConstant.ICBPMType type, int bpm, ICDeviceManagerSettingManager.ICSettingCallback callback);

    public void setVolume(ICDevice device, int volume, ICDeviceManagerSettingManager.ICSettingCallback callback);

    public void setSkipPlayFreq(ICDevice device, int freq, ICDeviceManagerSettingManager.ICSettingCallback callback);

    public void setHR(ICDevice device, int hr, ICDeviceManagerSettingManager.ICSettingCallback callback);

    public void lockStSkip(ICDevice device, ICDeviceManagerSettingManager.ICSettingCallback callback);

    /**
     * The callback delivers only a status code; this signature has no parameter through which node
     * data could be returned.
     */
    public void queryStAllNode(ICDevice device, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void changeStName(ICDevice device, String name, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void changeStNo(ICDevice device, int idx, int type, ICDeviceManagerSettingManager.ICSettingCallback callback);
    /**
     * This is the ICSkipParam form of lockStSkip, in the same way that startSkipExt extends
     * startSkipMode.
     */
    public void lockStSkipEx(ICDevice device, ICSkipParam param, ICDeviceManagerSettingManager.ICSettingCallback callback);

    /**
     * Applies a name and four integer limits to the node identified by nodeId.
     */
    public void setNickNameInfo(ICDevice device, int nodeId, String name, int max_free_skip_num, int max_free_skip_time, int max_limit_reached_num, int free_entry_num, ICSettingCallback callback);

    public void exitNetwork(ICDevice device,  ICDeviceManagerSettingManager.ICSettingCallback callback);
    /**
     * member_list holds the ids of the nodes to remove.
     */
    public void removeNodeIds(ICDevice device, List<Integer> member_list, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void setRootNodeId(ICDevice device, int rootId, ICDeviceManagerSettingManager.ICSettingCallback callback);
    /**
     * Unlike setRootNodeId, this takes no id, only the device and callback.
     */
    public void setClientNodeId(ICDevice device, ICDeviceManagerSettingManager.ICSettingCallback callback);
    /**
     * The callback reports a status only; ICDeviceManagerDelegate separately declares
     * onReceiveUserInfo, which takes an ICUserInfo.
     */
    public void readUserInfo(ICDevice device,  ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void bindHRDevice(ICDevice device,  int deviceNode, String hrName, ICDeviceManagerSettingManager.ICSettingCallback callback);
    public void setScaleSoundMode(ICDevice device, ICConstant.ICScaleSoundMode mode, ICDeviceManagerSettingManager.ICSettingCallback callback);

    /**
     * Has a single abstract method, so a lambda can be passed wherever a callback is expected.
     */
    public interface ICSettingCallback {
        void onCallBack(ICConstant.ICSettingCallBackCode status);
    }
}
