package cn.galvilio.icdevicemanager.model.data;

/**
 * A skipping-rope session (no worker in this SDK's parts produces one).
 */
public class ICSkipData {
}
