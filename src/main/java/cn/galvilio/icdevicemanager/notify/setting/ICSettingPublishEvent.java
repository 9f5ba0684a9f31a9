/*
 * Carries one setting command from the manager to the worker of a device: device picks the worker,
 * code picks the command, and model carries its values. The worker answers with an ICWUploadEvent
 * of type SettingFeedBack that carries the same eventId, and that shared number is how the answer
 * reaches the caller's callback. The codes cover scales, rulers, kitchen scales, skipping ropes
 * and node networks alike, so a worker must handle or ignore codes meant for other device types.
 */
package cn.galvilio.icdevicemanager.notify.setting;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

/**
 * A setting command from the app for the worker of one device. eventId pairs the worker's answer
 * with the caller's callback; model carries the command's values.
 */
public class ICSettingPublishEvent extends ICBaseEvent {

    /**
     * One code for each command of ICDeviceManagerSettingManager.
     */
    public enum ICSettingPublishCode {
        /**
         * The constants carry no values of their own; whatever a command needs travels in model.
         */
        ICSettingPublishCodeSetScaleUnit,
        ICSettingPublishCodeSetScaleConfigWifi,
        ICSettingPublishCodeSetScaleServerUrl,
        ICSettingPublishCodeSetScaleSoundMode,
        ICSettingPublishCodeSetScaleUIItem,
        ICSettingPublishCodeSetRulerUnit,
        ICSettingPublishCodeSetRulerMeasureMode,
        ICSettingPublishCodeSetRulerBodyPartsType,
        ICSettingPublishCodeSetWeight,
        ICSettingPublishCodeDeleteTareWeight,
        ICSettingPublishCodePowerOffKitchenScale,
        ICSettingPublishCodeSetKitchenScaleUnit,
        ICSettingPublishCodeSetNutritionFacts,
        ICSettingPublishCodeStartSkipMode,
        ICSettingPublishCodeStartSkipExt,
        ICSettingPublishCodePauseSkip,
        ICSettingPublishCodeResumeSkip,
        ICSettingPublishCodeStopSkip,
        ICSettingPublishCodeSetOtherParams,
        ICSettingPublishCodeSetSkipLightSetting,
        ICSettingPublishCodeSetSkipSoundSetting,
        ICSettingPublishCodeSetHRMax,
        ICSettingPublishCodeSetBPM,
        ICSettingPublishCodeSetVolume,
        ICSettingPublishCodeSetSkipPlayFreq,
        ICSettingPublishCodeSetHR,
        ICSettingPublishCodeLockStSkip,
        ICSettingPublishCodeQueryStAllNode,
        ICSettingPublishCodeChangeStName,
        ICSettingPublishCodeChangeStNo,
        ICSettingPublishCodeLockStSkipEx,
        ICSettingPublishCodeSetNickNameInfo,
        ICSettingPublishCodeExitNetwork,
        ICSettingPublishCodeRemoveNodeIds,
        ICSettingPublishCodeSetRootNodeId,
        ICSettingPublishCodeSetClientNodeId,
        ICSettingPublishCodeReadUserInfo,
        ICSettingPublishCodeBindHRDevice,
    }

    public ICDevice device;
    /**
     * Boxed, so it can be null; the worker copies it unchanged into its SettingFeedBack answer.
     */
    public Integer eventId;
    public ICSettingPublishCode code;
    /**
     * Its class depends on code, so the worker must cast it after checking code.
     */
    public Object model;
}
