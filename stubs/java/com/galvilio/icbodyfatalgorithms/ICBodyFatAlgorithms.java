// Stand-in for the maker's body-fat algorithm library (not served by any registry): only the
// members that the SDK calls, computed with plain published formulas.
package com.galvilio.icbodyfatalgorithms;

/**
 * Body composition from weight, height, age, sex and impedance. Formulas: BMI and the WHO normal
 * band 18.5 to 25 (standard 22) give the weight ranges; fat-free mass from resistance (Sun et al.
 * 2003: men -10.68 + 0.65 H2/R + 0.26 W + 0.02 R, women -9.53 + 0.69 H2/R + 0.17 W + 0.02 R);
 * water 73 % and bone 5 % of fat-free mass; skeletal muscle (Janssen et al. 2000); BMR
 * (Katch-McArdle 370 + 21.6 FFM); physical age is the age whose Mifflin-St Jeor BMR equals the
 * measured one. Without impedance only the weight-based fields are filled. The 8-electrode
 * algorithm takes the whole-body resistance along the right arm, trunk and right leg, and shares
 * fat-free mass among the segments by conductance and typical mass share.
 */
public class ICBodyFatAlgorithms {

    // Typical mass share of trunk, left arm, right arm, left leg, right leg.
    private static final double[] SEGMENT_SHARE = {0.5, 0.05, 0.05, 0.2, 0.2};

    public static ICBodyFatAlgorithmsResult calc(ICBodyFatAlgorithmsParams p) {
        ICBodyFatAlgorithmsResult r = new ICBodyFatAlgorithmsResult();
        double w = p.weight;
        double h = p.height;
        double m2 = (h / 100) * (h / 100);
        boolean male = p.sex == ICBodyFatAlgorithmsSex.Male;
        if (w <= 0 || h <= 0) {
            return r;
        }
        r.bmi = w / m2;
        r.bmiStandard = 22;
        r.bmiMin = 18.5;
        r.bmiMax = 25;
        r.weightStandard = r.bmiStandard * m2;
        r.weightMin = r.bmiMin * m2;
        r.weightMax = r.bmiMax * m2;
        r.weightTarget = r.weightStandard;
        r.weightControl = r.weightStandard - w;
        r.obesityDegree = (w - r.weightStandard) / r.weightStandard * 100;
        r.bfpStandard = male ? 15 : 23;
        r.bfpMin = male ? 10 : 18;
        r.bfpMax = male ? 20 : 28;
        r.bfmStandard = r.weightStandard * r.bfpStandard / 100;
        r.bfmMin = r.weightMin * r.bfpMin / 100;
        r.bfmMax = r.weightMax * r.bfpMax / 100;
        r.ffmStandard = r.weightStandard - r.bfmStandard;
        r.bmrStandard = 370 + 21.6 * r.ffmStandard;
        r.bmrMin = r.bmrStandard * 0.9;
        r.bmrMax = r.bmrStandard * 1.1;
        r.boneMin = 0.05 * r.ffmStandard * 0.9;
        r.boneMax = 0.05 * r.ffmStandard * 1.1;
        r.waterMassMin = 0.73 * r.ffmStandard * 0.9;
        r.waterMassMax = 0.73 * r.ffmStandard * 1.1;
        r.proteinMassMin = 0.22 * r.ffmStandard * 0.9;
        r.proteinMassMax = 0.22 * r.ffmStandard * 1.1;
        r.muscleMassMin = 0.95 * r.ffmStandard * 0.9;
        r.muscleMassMax = 0.95 * r.ffmStandard * 1.1;
        double bmiLevel = r.bmi < r.bmiMin ? 0 : (r.bmi <= r.bmiMax ? 1 : 2);
        if (p.imp1 <= 0) {
            return r;
        }
        // With segments, the whole-body resistance is that of the right arm, trunk and right leg.
        boolean segments = p.algType == ICBodyFatAlgorithmsType.EightElectrode && Math.min(Math.min(p.imp2, p.imp3), Math.min(p.imp4, p.imp5)) > 0;
        double resistance = segments ? p.imp3 + p.imp1 + p.imp5 : p.imp1;
        double conductance = h * h / resistance;
        double ffm = male ? -10.68 + 0.65 * conductance + 0.26 * w + 0.02 * resistance
                : -9.53 + 0.69 * conductance + 0.17 * w + 0.02 * resistance;
        ffm = Math.max(0, Math.min(w, ffm));
        double fat = w - ffm;
        double water = 0.73 * ffm;
        double bone = 0.05 * ffm;
        double smm = Math.max(0, 0.401 * conductance + (male ? 3.825 : 0) - 0.071 * p.age + 5.102);
        double visceralShare = male ? 0.1 : 0.07;
        r.bfr = fat / w * 100;
        r.subcutfat = r.bfr * (1 - visceralShare);
        r.vfal = fat * visceralShare * 5;
        r.water = water / w * 100;
        r.bone = bone;
        r.protein = (ffm - water - bone) / w * 100;
        r.muscle = (ffm - bone) / w * 100;
        r.sm = smm / w * 100;
        r.smi = smm / m2;
        r.bmr = (int) Math.round(370 + 21.6 * ffm);
        r.age = (int) Math.max(0, Math.round((10 * w + 6.25 * h + (male ? 5 : -161) - r.bmr) / 5));
        r.bodyScore = Math.max(0, Math.min(100, 100 - Math.abs(r.bfr - r.bfpStandard) - 2 * Math.abs(r.bmi - r.bmiStandard)));
        r.bodyType = (int) ((r.bfr < r.bfpMin ? 0 : (r.bfr <= r.bfpMax ? 1 : 2)) * 3 + bmiLevel);
        r.bfmControl = r.bfmStandard - fat;
        r.ffmControl = r.ffmStandard - ffm;
        r.smmStandard = ffm > 0 ? smm / ffm * r.ffmStandard : 0;
        r.smmMin = r.smmStandard * 0.9;
        r.smmMax = r.smmStandard * 1.1;
        if (!segments) {
            return r;
        }
        double[] imps = {p.imp1, p.imp2, p.imp3, p.imp4, p.imp5};
        double sum = 0;
        for (int i = 0; i < imps.length; i++) {
            sum += SEGMENT_SHARE[i] / imps[i];
        }
        double[] percent = new double[imps.length];
        double[] fatMass = new double[imps.length];
        double[] lean = new double[imps.length];
        for (int i = 0; i < imps.length; i++) {
            lean[i] = ffm * (SEGMENT_SHARE[i] / imps[i]) / sum;
            fatMass[i] = fat * SEGMENT_SHARE[i];
            percent[i] = fatMass[i] / (fatMass[i] + lean[i]) * 100;
        }
        r.trunkBodyfatPercentage = percent[0];
        r.leftArmBodyfatPercentage = percent[1];
        r.rightArmBodyfatPercentage = percent[2];
        r.leftLegBodyfatPercentage = percent[3];
        r.rightLegBodyfatPercentage = percent[4];
        r.trunkBodyfatMass = fatMass[0];
        r.leftArmBodyfatMass = fatMass[1];
        r.rightArmBodyfatMass = fatMass[2];
        r.leftLegBodyfatMass = fatMass[3];
        r.rightLegBodyfatMass = fatMass[4];
        r.trunkMuscle = 100 - percent[0];
        r.leftArmMuscle = 100 - percent[1];
        r.rightArmMuscle = 100 - percent[2];
        r.leftLegMuscle = 100 - percent[3];
        r.rightLegMuscle = 100 - percent[4];
        r.trunkMuscleMass = lean[0];
        r.leftArmMuscleMass = lean[1];
        r.rightArmMuscleMass = lean[2];
        r.leftLegMuscleMass = lean[3];
        r.rightLegMuscleMass = lean[4];
        return r;
    }
}
