/*
 * Computes body-composition metrics from weight, height, age, sex and impedance readings by
 * forwarding them to two calculators. Each single-metric getter passes one impedance value to
 * ICAlgorithmManager, turning the enum arguments into integers. reCalcBodyFatWithWeightData
 * instead fills one parameter object with every impedance channel, runs ICBodyFatAlgorithms.calc
 * once and copies all results back into the given weight record. A lazily created shared instance
 * is guarded by a static lock, and deInit clears it so the next shared call builds a new one.
 */
package cn.galvilio.icdevicemanager.manager.algorithms;

import cn.galvilio.icdevicemanager.ICBodyFatAlgorithmsManager;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightExtData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithms;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsParams;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsPeopleType;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsResult;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsSex;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsType;

public class ICBodyFatAlgorithmsImpl implements ICBodyFatAlgorithmsManager {

    /**
     * The instance handed out by shared; null before the first call and again after deInit.
     */
    private static ICBodyFatAlgorithmsImpl ____gsMgr = null;
    /**
     * Monitor held by both shared and deInit, so creating and clearing the instance never
     * interleave.
     */
    private static final Integer ___lock = 1;

    /**
     * Creates the instance on first use inside the lock, so threads calling this together get the
     * same object; references obtained before a deInit keep pointing at the old instance.
     */
    public  static ICBodyFatAlgorithmsImpl shared() {
        synchronized (___lock) {
            if (____gsMgr==null) {
                ____gsMgr = new ICBodyFatAlgorithmsImpl();
            }
            return ____gsMgr;
        }
    }

    public static void deInit() {
        synchronized (___lock) {
            ____gsMgr= null;
        }
    }

    @Override
    public double getBMI(double weight, Integer height, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType) {
        // algType is passed by its getValue code but peopleType by its ordinal, so reordering the
        // ICPeopleType constants changes the number the calculator receives.
        return ICAlgorithmManager.getBMI(weight, height,algType.getValue(),peopleType.ordinal());
    }

    @Override
    public double getBodyFatPercent(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType) {
        // Argument order is impedance, a fixed 0, sex ordinal, age, weight, height, algorithm
        // code, people-type ordinal; every getter below repeats this order, so a change to the
        // calculator signature must be applied to all of them.
        return ICAlgorithmManager.getBodyFatPercent(imp,0,sex.ordinal(),age,weight,height,algType.getValue(),peopleType.ordinal());
    }

    @Override
    public double getSubcutaneousFatPercent(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType) {
        return ICAlgorithmManager.getSubcutaneousFatPercent(imp,0,sex.ordinal(),age,weight,height,algType.getValue(),peopleType.ordinal());
    }

    @Override
    public double getVisceralFat(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType) {
        return ICAlgorithmManager.getVisceralFat(imp,0,sex.ordinal(),age,weight,height,algType.getValue(),peopleType.ordinal());
    }

    @Override
    public double getMusclePercent(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType) {
        return ICAlgorithmManager.getMusclePercent(imp,0,sex.ordinal(),age,weight,height,algType.getValue(),peopleType.ordinal());
    }

    @Override
    public Integer getBMR(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType) {
        // BMR comes back as an Integer rather than a double, as does physical age below.
        return ICAlgorithmManager.getBMR(imp,0,sex.ordinal(),age,weight,height,algType.getValue(),peopleType.ordinal());
    }

    @Override
    public double getBoneMass(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType) {
        return ICAlgorithmManager.getBoneMass(imp,0,sex.ordinal(),age,weight,height,algType.getValue(),peopleType.ordinal());
    }

    @Override
    public double getMoisturePercent(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType) {
        return ICAlgorithmManager.getMoisturePercent(imp,0,sex.ordinal(),age,weight,height,algType.getValue(),peopleType.ordinal());
    }

    @Override
    public Integer getPhysicalAge(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType) {
        return ICAlgorithmManager.getPhysicalAge(imp,0,sex.ordinal(),age,weight,height,algType.getValue(),peopleType.ordinal());
    }

    @Override
    public double getProtein(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType) {
        return ICAlgorithmManager.getProtein(imp,0,sex.ordinal(),age,weight,height,algType.getValue(),peopleType.ordinal());
    }

    @Override
    public double getSkeletalMuscle(double weight, Integer height, Integer age, double imp, ICConstant.ICSexType sex, ICConstant.ICBFAType algType, ICConstant.ICPeopleType peopleType) {
        return ICAlgorithmManager.getSkeletalMuscle(imp,0,sex.ordinal(),age,weight,height,algType.getValue(),peopleType.ordinal());
    }

    @Override
    public ICWeightData reCalcBodyFatWithWeightData(ICWeightData weightData, ICUserInfo userInfo) {
        // Either argument being null yields null without touching the other argument.
        if (weightData==null || userInfo == null) return null;
        // 称的值
        float weight = (float) weightData.weight_kg;
        int height = userInfo.height;
        int age = userInfo.age;
        ICConstant.ICSexType sex = userInfo.sex;
        ICConstant.ICBFAType bfaType = userInfo.bfaType;
        ICConstant.ICPeopleType peopleType = userInfo.peopleType;
        ICBodyFatAlgorithmsParams param = new ICBodyFatAlgorithmsParams();
        param.weight = weight;
        param.height = height;
        // Sex is mapped by ordinal, so ICSexType and ICBodyFatAlgorithmsSex must declare their
        // constants in the same order.
        param.sex = ICBodyFatAlgorithmsSex.valueOf(sex.ordinal());
        param.age = age;
        // The algorithm type is taken from the measurement record's bfa_type, not from the user
        // profile, and is matched by its value code rather than by ordinal.
        param.algType = ICBodyFatAlgorithmsType.valueOf(weightData.bfa_type.getValue());

        // People type is matched by ordinal, so ICPeopleType and ICBodyFatAlgorithmsPeopleType
        // must keep the same constant order.
        param.peopleType = ICBodyFatAlgorithmsPeopleType.valueOf(peopleType.ordinal());
        // All five single impedance fields and the impendences array are handed over together;
        // calc decides which of them it uses.
        param.imp1 = weightData.imp;
        param.imp2 = weightData.imp2;
        param.imp3 = weightData.imp3;
        param.imp4 = weightData.imp4;
        param.imp5 = weightData.imp5;
        param.imps = weightData.impendences;
        // One calc call produces every metric, range and segmental value copied below, unlike the
        // getters above, which each compute a single metric.
        ICBodyFatAlgorithmsResult result = ICBodyFatAlgorithms.calc(param);
        // Results overwrite the fields of the caller's own weightData object in place, so the
        // caller sees the new values even if it ignores the return value.
        weightData.bmi = result.bmi;
        weightData.bodyFatPercent = result.bfr;
        weightData.subcutaneousFatPercent = result.subcutfat;
        weightData.visceralFat = result.vfal;
        weightData.musclePercent = result.muscle;
        weightData.bmr= result.bmr;
        weightData.boneMass = result.bone;
        weightData.moisturePercent = result.water;
        weightData.physicalAge = result.age;
        weightData.proteinPercent = result.protein;
        weightData.smPercent = result.sm;
        weightData.bodyScore = result.bodyScore;
        weightData.bodyType = result.bodyType;
        weightData.targetWeight = result.weightTarget;
        weightData.bfmControl = result.bfmControl;
        weightData.ffmControl = result.ffmControl;
        weightData.weightControl = result.weightControl;
        weightData.bfmStandard = result.bfmStandard;
        weightData.bmiStandard = result.bmiStandard;
        weightData.weightStandard = result.weightStandard;
        weightData.ffmStandard = result.ffmStandard;
        weightData.smmStandard = result.smmStandard;
        weightData.bmrStandard = result.bmrStandard;
        weightData.bfpStandard = result.bfpStandard;
        // Each Max/Min pair copies the upper and lower bound that calc reports for the matching
        // metric.
        weightData.bmiMax = result.bmiMax;
        weightData.bmiMin = result.bmiMin;
        weightData.bfmMax = result.bfmMax;
        weightData.bfmMin = result.bfmMin;
        weightData.bfpMax = result.bfpMax;
        weightData.bfpMin = result.bfpMin;
        weightData.weightMax = result.weightMax;
        weightData.weightMin = result.weightMin;
        weightData.smmMax = result.smmMax;
        weightData.smmMin = result.smmMin;
        weightData.boneMax = result.boneMax;
        weightData.boneMin = result.boneMin;
        weightData.bmrMax = result.bmrMax;
        weightData.bmrMin = result.bmrMin;
        weightData.waterMassMax = result.waterMassMax;
        weightData.waterMassMin = result.waterMassMin;
        weightData.proteinMassMax = result.proteinMassMax;
        weightData.proteinMassMin = result.proteinMassMin;
        weightData.muscleMassMax = result.muscleMassMax;
        weightData.muscleMassMin = result.muscleMassMin;
        weightData.smi = result.smi;
        weightData.obesityDegree = result.obesityDegree;
        // Only an electrode count of 8 gets segmental results: a new extData object replaces any
        // earlier one, while records with other counts keep whatever extData they already had.
        if (weightData.electrode == 8) {
            weightData.extData = new ICWeightExtData();
            weightData.extData.left_arm     = result.leftArmBodyfatPercentage;
            weightData.extData.right_arm    = result.rightArmBodyfatPercentage;
            weightData.extData.left_leg     = result.leftLegBodyfatPercentage;
            weightData.extData.right_leg    = result.rightLegBodyfatPercentage;
            // The all_body fields, here and in the kg and muscle groups below, are filled from the
            // trunk values.
            weightData.extData.all_body     = result.trunkBodyfatPercentage;
            weightData.extData.left_arm_kg  = result.leftArmBodyfatMass;
            weightData.extData.right_arm_kg = result.rightArmBodyfatMass;
            weightData.extData.left_leg_kg  = result.leftLegBodyfatMass;
            weightData.extData.right_leg_kg = result.rightLegBodyfatMass;
            weightData.extData.all_body_kg  = result.trunkBodyfatMass;
            weightData.extData.left_arm_muscle    = result.leftArmMuscle;
            weightData.extData.right_arm_muscle   = result.rightArmMuscle;
            weightData.extData.left_leg_muscle    = result.leftLegMuscle;
            weightData.extData.right_leg_muscle   = result.rightLegMuscle;
            weightData.extData.all_body_muscle    = result.trunkMuscle;
            weightData.extData.left_arm_muscle_kg  = result.leftArmMuscleMass;
            weightData.extData.right_arm_muscle_kg = result.rightArmMuscleMass;
            weightData.extData.left_leg_muscle_kg  = result.leftLegMuscleMass;
            weightData.extData.right_leg_muscle_kg = result.rightLegMuscleMass;
            weightData.extData.all_body_muscle_kg  = result.trunkMuscleMass;
        }
        // The same object that was passed in is returned, now carrying the recalculated values.
        return weightData;
    }
}
