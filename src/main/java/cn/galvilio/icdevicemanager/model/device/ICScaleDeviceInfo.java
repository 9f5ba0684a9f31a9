/*
 * Adds to the identity strings what a scale can do and how it measures: scale divisions, isSupport
 * flags for functions and units, two body-fat algorithm types, pole and impedance settings, and
 * enableMeasure flags. clone returns a field-by-field copy that a caller can keep as a snapshot.
 */
package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * What a connected scale reports of itself: its Device Information strings and the functions,
 * units and impedance measurement of its 0xA1/0xAA packet.
 */
public class ICScaleDeviceInfo extends ICDeviceInfo implements Cloneable {
    public int kg_scale_division;
    public int lb_scale_division;
    public boolean isSupportHr;
    public boolean isSupportBalance;
    public boolean isSupportGravity;
    public boolean isSupportOTA;
    public boolean isSupportOffline;
    public boolean isSupportUserInfo;
    public int maxUserCount;
    public boolean isSupportUnitKg;
    public boolean isSupportUnitLb;
    public boolean isSupportUnitStLb;
    public boolean isSupportUnitJin;
    public boolean isSupportChangePole;
    public int bfDataCalcType;
    public ICConstant.ICBFAType bfaType;
    public ICConstant.ICBFAType bfaType2;
    public int pole;
    public int impendenceType;
    public int impendenceCount;
    public int impendencePrecision;
    public int impendenceProperty;
    public boolean enableMeasureImpendence;
    public boolean enableMeasureBalance;
    public boolean enableMeasureHr;
    public boolean enableMeasureGravity;
    public int batteryType;

    @Override
    public ICScaleDeviceInfo clone() {
        try {
            // Shallow copy: the inherited strings and the enum references are shared with the
            // original, but neither a String nor an enum constant can be changed, so the copy does
            // not follow later changes to the original.
            return (ICScaleDeviceInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
