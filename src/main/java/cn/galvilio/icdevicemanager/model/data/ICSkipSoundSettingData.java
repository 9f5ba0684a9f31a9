package cn.galvilio.icdevicemanager.model.data;

/**
 * The voice-prompt setting of a skipping rope.
 */
public class ICSkipSoundSettingData {
}
