/*
 * Carries one weighing from the SDK to the app: the raw reading (weight in several units,
 * stability, state, heart rate, temperature, impedances) and the body-composition results with
 * their standard, maximum and minimum bounds. The fields are public and set directly. clone copies
 * them all in one step, and ICWeightHistoryData reuses it for stored weighings.
 */
package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * One weighing: the weight in every unit, its precision and state, the impedances and the body
 * composition computed from them. Weights in kg/lb/st, percentages in %, masses in kg, time in
 * epoch seconds.
 */
public class ICWeightData implements Cloneable {
    public boolean isStabilized;
    public int state;
    public long time;
    public int userId;
    public boolean isSupportHR;
    public int hr;
    public double temperature;
    public int electrode;
    public int precision_kg;
    public int precision_lb;
    public int precision_st_lb;
    public int kg_scale_division;
    public int lb_scale_division;
    public int weight_g;
    public double weight_kg;
    public double weight_lb;
    /**
     * Whole stones, with the remaining pounds in weight_st_lb; for example, 159.5 lb is 11 st (154
     * lb) plus 5.5 lb.
     */
    public int weight_st;
    public double weight_st_lb;
    public ICConstant.ICBFAType bfa_type;
    public int impendenceProperty;
    public int impendenceType;
    public double imp;
    public double imp2;
    public double imp3;
    public double imp4;
    public double imp5;
    public List<Double> impendences;
    public double bmi;
    public double bodyFatPercent;
    public double subcutaneousFatPercent;
    public double visceralFat;
    public double musclePercent;
    public int bmr;
    public double boneMass;
    public double moisturePercent;
    public int physicalAge;
    public double proteinPercent;
    public double smPercent;
    public double bodyScore;
    public int bodyType;
    public double targetWeight;
    public double weightControl;
    public double bfmControl;
    public double ffmControl;
    public double weightStandard;
    public double weightMax;
    public double weightMin;
    public double bmiStandard;
    public double bmiMax;
    public double bmiMin;
    public double bfmStandard;
    public double bfmMax;
    public double bfmMin;
    public double bfpStandard;
    public double bfpMax;
    public double bfpMin;
    public double ffmStandard;
    public double smmStandard;
    public double smmMax;
    public double smmMin;
    public double bmrStandard;
    public double bmrMax;
    public double bmrMin;
    public double boneMax;
    public double boneMin;
    public double waterMassMax;
    public double waterMassMin;
    public double proteinMassMax;
    public double proteinMassMin;
    public double muscleMassMax;
    public double muscleMassMin;
    public double smi;
    public double obesityDegree;
    /**
     * Segment results, set for 8-electrode measurements only.
     */
    public ICWeightExtData extData;

    /**
     * A copy that later changes to this record do not reach. The impedance list and extData are
     * shared: the SDK replaces them, it never changes them in place.
     */
    @Override
    public ICWeightData clone() {
        // Object.clone copies every field one level deep: numbers and flags become independent,
        // while object fields such as bfa_type keep pointing to the same instance.
        try {
            return (ICWeightData) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached while the class implements Cloneable. Wrapping it in an
            // AssertionError lets clone declare no checked exception, which is why the
            // ICWeightHistoryData override needs no try block.
            throw new AssertionError(e);
        }
    }
}
