package cn.galvilio.icdevicemanager.model.data;

/**
 * One light-effect setting of a skipping rope.
 */
public class ICSkipLightSettingData {
}
