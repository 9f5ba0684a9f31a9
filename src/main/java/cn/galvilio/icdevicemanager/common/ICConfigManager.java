/*
 * Holds the SDK-wide settings in one shared instance: ICCacheManager reads its context from here,
 * and the service list is a fixed constant.
 */
package cn.galvilio.icdevicemanager.common;

import android.content.Context;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.Arrays;
import java.util.List;

/**
 * The SDK's settings: the app's context, the SDK mode and the service UUIDs of the devices it
 * recognises (the scales' 0xFFB0 and the standard Heart Rate 0x180D).
 */
public class ICConfigManager {
    private static final ICConfigManager ___gConfigManager = new ICConfigManager();
    /**
     * Arrays.asList makes a fixed-size list, so callers of getServices can read it, but adding or
     * removing throws.
     */
    private static final List<String> SERVICES = Arrays.asList(
            "0000FFB0-0000-1000-8000-00805F9B34FB",
            "0000180D-0000-1000-8000-00805F9B34FB");

    public ICConstant.ICSDKMode sdkMode = ICConstant.ICSDKMode.ICSDKModeDefault;
    private Context context;

    public static ICConfigManager shared() {
        return ___gConfigManager;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // Must be set before ICCacheManager is used; nothing here checks for null.
        this.context = context;
    }

    public List<String> getServices() {
        return SERVICES;
    }
}
