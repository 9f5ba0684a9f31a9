package cn.galvilio.icdevicemanager.model.device;

/**
 * Parameters of a skipping-rope session (no worker in this SDK's parts reads them).
 */
public class ICSkipParam {
}
