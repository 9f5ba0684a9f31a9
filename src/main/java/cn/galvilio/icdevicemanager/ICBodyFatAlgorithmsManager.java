/*
 * Declares the body composition calculations offered to the app, which reaches them through
 * ICDeviceManager.getBodyFatAlgorithmsManager. Each single-metric method takes one measurement's
 * inputs and returns one value. reCalcBodyFatWithWeightData instead fills a whole ICWeightData
 * from its own readings and an ICUserInfo. The algorithm type and people type select the formulas
 * the implementation applies, so the same weight and impedance can give different results under
 * different types.
 */
package cn.galvilio.icdevicemanager;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * Body composition for the app: each single metric from weight (kg), height (cm), age, impedance
 * (ohm), sex, algorithm and people type, or a whole weight record recalculated for a user.
 */
public interface ICBodyFatAlgorithmsManager {
    /**
     * Unlike the other metrics, BMI takes no age, impedance or sex; only weight, height and the
     * two types enter it.
     */
    public double getBMI(double weight, Integer height, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType);
    public double getBodyFatPercent(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType);
    public double getSubcutaneousFatPercent(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType);
    public double getVisceralFat(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType);
    public double getMusclePercent(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType);
    /**
     * BMR and, below, physical age come back as Integer; the other metrics come back as double.
     */
    public Integer getBMR(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType);
    public double getBoneMass(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType);
    public double getMoisturePercent(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType);
    public Integer getPhysicalAge(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType);
    public double getProtein(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType);
    public double getSkeletalMuscle(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType);

    /**
     * Fills the body composition of weightData in place for the user and returns it; null when
     * either argument is null.
     */
    public ICWeightData reCalcBodyFatWithWeightData(ICWeightData weightData, ICUserInfo userInfo);
}
