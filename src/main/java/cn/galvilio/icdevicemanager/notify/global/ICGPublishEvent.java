/*
 * Carries one SDK-wide signal through ICNotificationCenter: a memory warning, a mode change, or
 * Bluetooth being enabled or disabled. type alone chooses which, since the event has no other
 * field.
 */
package cn.galvilio.icdevicemanager.notify.global;

import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

/**
 * An SDK-wide event for the BLE handler.
 */
public class ICGPublishEvent extends ICBaseEvent {

    public enum ICGPublishEventType {
        ICGPublishEventTypeMemoryWaring,
        ICGPublishEventTypeSDKModeChanged,
        ICGPublishEventTypeEnableBle,
        ICGPublishEventTypeDisableBle,
    }

    public ICGPublishEventType type;
}
