/*
 * Every error is a plain Exception holding only a message.
 */
package cn.galvilio.icdevicemanager.manager.err;

/**
 * Makes the exceptions that go with failed BLE requests; the message names the error.
 */
public class ICErrorManager {

    public static Exception createError(ICErrorCode code) {
        return new Exception(code.name());
    }

    /**
     * An error with the SDK's own code, e.g. a request that the Android stack refused.
     */
    public static Exception createCustomError(int code, String msg) {
        // code is not stored; only msg is kept.
        return new Exception(msg);
    }

    /**
     * An error reported by the Android stack with its GATT status.
     */
    public static Exception createSystemError(int gattStatus, String msg) {
        // gattStatus is likewise not stored.
        return new Exception(msg);
    }
}
