/*
 * Names a characteristic by its service and UUID strings; enable true switches delivery on, false
 * switches it off.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

/**
 * The characteristic whose notifications or indications to switch on or off.
 */
public class ICBlePSetNotifyModel extends ICBlePBaseModel {
    public String service;
    public String characteristic;
    public boolean enable;
}
