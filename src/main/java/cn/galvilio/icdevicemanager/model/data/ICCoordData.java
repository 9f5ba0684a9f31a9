package cn.galvilio.icdevicemanager.model.data;

/**
 * A position reported by a device (no device in this SDK's parts sends one).
 */
public class ICCoordData {
}
