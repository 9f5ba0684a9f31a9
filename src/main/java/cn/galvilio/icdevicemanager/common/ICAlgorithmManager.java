/*
 * Turns one measurement into body-composition figures through the body-fat algorithm library.
 * calc(userInfo, weightData) hands a whole measurement to the shared ICBodyFatAlgorithmsImpl. Each
 * getter builds a fresh parameter set in the private calc, runs the full library calculation and
 * keeps one field of the result. Nothing is cached or shared between calls, so reading several
 * metrics this way repeats the calculation once per metric.
 */
package cn.galvilio.icdevicemanager.common;

import cn.galvilio.icdevicemanager.manager.algorithms.ICBodyFatAlgorithmsImpl;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;

import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithms;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsParams;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsPeopleType;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsResult;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsSex;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsType;

/**
 * Single metrics over the body-fat algorithm library. Every getter takes the same arguments: the
 * impedance, a second impedance (unused, callers pass 0), the sex code (ICSexType ordinal), age,
 * weight in kg, height in cm, the ICBFAType value and the ICPeopleType ordinal.
 */
public class ICAlgorithmManager {

    /**
     * Fills the body composition of a measurement in place, for the user who stood on the scale.
     */
    public static void calc(ICUserInfo userInfo, ICWeightData weightData) {
        // The wrapper takes the measurement first and the user second, the reverse of this
        // method's order.
        ICBodyFatAlgorithmsImpl.shared().reCalcBodyFatWithWeightData(weightData, userInfo);
    }

    public static double getBMI(double weight, int height, int bfaType, int peopleType) {
        // BMI needs only weight and height, so impedance, sex code and age go to the library as 0.
        return calc(0, 0, 0, weight, height, bfaType, peopleType).bmi;
    }

    public static double getBodyFatPercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        // imp2 is never forwarded; only imp reaches the library, as imp1.
        return calc(imp, sex, age, weight, height, bfaType, peopleType).bfr;
    }

    public static double getSubcutaneousFatPercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        return calc(imp, sex, age, weight, height, bfaType, peopleType).subcutfat;
    }

    public static double getVisceralFat(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        return calc(imp, sex, age, weight, height, bfaType, peopleType).vfal;
    }

    public static double getMusclePercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        return calc(imp, sex, age, weight, height, bfaType, peopleType).muscle;
    }

    public static Integer getBMR(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        // BMR and physical age are read as Integer, where the other metrics are double.
        return calc(imp, sex, age, weight, height, bfaType, peopleType).bmr;
    }

    public static double getBoneMass(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        return calc(imp, sex, age, weight, height, bfaType, peopleType).bone;
    }

    public static double getMoisturePercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        return calc(imp, sex, age, weight, height, bfaType, peopleType).water;
    }

    public static Integer getPhysicalAge(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        return calc(imp, sex, age, weight, height, bfaType, peopleType).age;
    }

    public static double getProtein(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        return calc(imp, sex, age, weight, height, bfaType, peopleType).protein;
    }

    public static double getSkeletalMuscle(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        return calc(imp, sex, age, weight, height, bfaType, peopleType).sm;
    }

    /**
     * Every getter funnels here. Sex, bfaType and peopleType become the library's enums through
     * their valueOf methods, and the whole result object is returned so each caller picks its own
     * field.
     */
    private static ICBodyFatAlgorithmsResult calc(double imp, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        ICBodyFatAlgorithmsParams param = new ICBodyFatAlgorithmsParams();
        // The library takes weight as float, so a double such as 70.123456789 keeps about seven
        // significant digits, 70.12346.
        param.weight = (float) weight;
        param.height = height;
        param.age = age;
        param.sex = ICBodyFatAlgorithmsSex.valueOf(sex);
        param.algType = ICBodyFatAlgorithmsType.valueOf(bfaType);
        param.peopleType = ICBodyFatAlgorithmsPeopleType.valueOf(peopleType);
        // Only the first impedance slot is set; the library is never given a second one.
        param.imp1 = imp;
        return ICBodyFatAlgorithms.calc(param);
    }
}
