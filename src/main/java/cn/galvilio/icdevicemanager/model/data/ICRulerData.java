package cn.galvilio.icdevicemanager.model.data;

/**
 * A measuring-tape reading (no worker in this SDK's parts produces one).
 */
public class ICRulerData {
}
