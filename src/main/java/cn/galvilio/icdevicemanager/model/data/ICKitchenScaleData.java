package cn.galvilio.icdevicemanager.model.data;

/**
 * A kitchen scale reading (no worker in this SDK's parts produces one).
 */
public class ICKitchenScaleData {
}
