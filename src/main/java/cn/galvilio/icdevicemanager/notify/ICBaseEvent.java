package cn.galvilio.icdevicemanager.notify;

/**
 * Base of every event that goes through ICNotificationCenter; subscribers choose events by class.
 */
public class ICBaseEvent {
}
