// Stand-in for the maker's body-fat algorithm library (not served by any registry): only the
// members that the SDK calls.
package com.galvilio.icbodyfatalgorithms;

/**
 * Results of one calculation: percentages in %, masses in kg, BMR in kcal. Segment fields are
 * filled by the 8-electrode algorithm only.
 */
public class ICBodyFatAlgorithmsResult {
    public double bmi, bmiStandard, bmiMin, bmiMax;
    public double weightStandard, weightMin, weightMax, weightTarget, weightControl, obesityDegree;
    public double bfr, subcutfat, vfal, muscle, bone, water, protein, sm, smi, bodyScore;
    public int bmr, age, bodyType;
    public double bfpStandard, bfpMin, bfpMax, bfmStandard, bfmMin, bfmMax, bfmControl;
    public double ffmStandard, ffmControl, smmStandard, smmMin, smmMax, bmrStandard, bmrMin, bmrMax;
    public double boneMin, boneMax, waterMassMin, waterMassMax, proteinMassMin, proteinMassMax;
    public double muscleMassMin, muscleMassMax;
    public double leftArmBodyfatPercentage, rightArmBodyfatPercentage, leftLegBodyfatPercentage;
    public double rightLegBodyfatPercentage, trunkBodyfatPercentage;
    public double leftArmBodyfatMass, rightArmBodyfatMass, leftLegBodyfatMass, rightLegBodyfatMass;
    public double trunkBodyfatMass;
    public double leftArmMuscle, rightArmMuscle, leftLegMuscle, rightLegMuscle, trunkMuscle;
    public double leftArmMuscleMass, rightArmMuscleMass, leftLegMuscleMass, rightLegMuscleMass;
    public double trunkMuscleMass;
}
