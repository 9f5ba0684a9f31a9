/*
 * Describes one write request. The handler refuses a zero-length data array with
 * BLE_ERROR_WRITEDATA_DATA_NIL.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

/**
 * The bytes to write to a characteristic, how, and the pause (ms) before the write.
 */
public class ICBlePWriteDataModel extends ICBlePBaseModel {

    public enum ICBlePWriteDataType {
        ICBlePWriteDataTypeWriteWithResponse,
        ICBlePWriteDataTypeWriteWithoutResponse,
    }

    public String service;
    public String characteristic;
    public byte[] data;
    public ICBlePWriteDataType type;
    /**
     * Left at 0, with type left null, when a caller sets only service, characteristic and data, as
     * the tests do.
     */
    public int time;
}
