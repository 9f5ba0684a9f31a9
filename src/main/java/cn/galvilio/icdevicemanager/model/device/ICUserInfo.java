/*
 * Describes the user the SDK measures for, as public fields that the app fills before handing the
 * object over. The initialisers give a male, normal-type user weighed in kg, with impedance
 * measurement on and balance, heart-rate and gravity measurement off.
 */
package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * The person who weighs: body data for the algorithms (height in cm, weight and target in kg),
 * the unit and language shown on the scale, and which measurements the scale should take.
 */
public class ICUserInfo {
    public int userIndex;
    public int userId;
    public String nickName;
    public int height;
    public double weight;
    public double targetWeight;
    public int age;
    public ICConstant.ICSexType sex = ICConstant.ICSexType.ICSexTypeMale;
    public ICConstant.ICPeopleType peopleType = ICConstant.ICPeopleType.ICPeopleTypeNormal;
    /**
     * Evaluated at each construction, so it takes whatever ICCommon returns at the moment the
     * object is made.
     */
    public ICConstant.ICBFAType bfaType = ICCommon.getDefaultBFAType();
    public ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.ICWeightUnitKg;
    public int lang;
    public boolean enableMeasureImpendence = true;
    public boolean enableMeasureBalance;
    public boolean enableMeasureHr;
    public boolean enableMeasureGravity;
}
