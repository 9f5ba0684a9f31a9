/*
 * Names the characteristic for a ReadValue request by its service and characteristic UUID strings.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

/**
 * The characteristic to read, as full UUID strings.
 */
public class ICBlePReadDataModel extends ICBlePBaseModel {
    public String service;
    public String characteristic;
}
