/*
 * Checks the body-composition formulas reached through the shared ICBodyFatAlgorithmsImpl. The
 * first test covers single metrics for one fixed person, and the second recalculates a whole
 * weight record from a user profile. The single-metric checks mostly compare outputs with each
 * other rather than with fixed values, so they pin the direction in which each input moves a
 * result. The record test fills an ICWeightData with impedances and recalculates it in place. It
 * then switches to four electrodes, and finally to a missing user.
 */
package cn.galvilio.icdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.galvilio.icdevicemanager.manager.algorithms.ICBodyFatAlgorithmsImpl;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBFAType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICPeopleType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSexType;

/**
 * Body composition through the manager that the SDK hands to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class BodyFatAlgorithmsTest {
    /**
     * One shared instance serves both tests; neither test changes any setting on it.
     */
    private final ICBodyFatAlgorithmsManager algorithms = ICBodyFatAlgorithmsImpl.shared();

    /**
     * Weight 70 kg, height 175 cm, age 30, WLA02 and the normal people type are fixed, so only
     * impedance and sex vary between the comparisons below.
     */
    private double fat(double imp, ICSexType sex) {
        return algorithms.getBodyFatPercent(70, 175, 30, imp, sex, ICBFAType.ICBFATypeWLA02, ICPeopleType.ICPeopleTypeNormal);
    }

    @Test
    public void singleMetricsFollowFromTheInputs() {
        // The height argument is in centimetres, but the BMI is computed from metres: 70 / (1.75 ×
        // 1.75) ≈ 22.857, checked to 1e-4.
        assertEquals(70 / (1.75 * 1.75), algorithms.getBMI(70, 175, ICBFAType.ICBFATypeWLA02, ICPeopleType.ICPeopleTypeNormal), 1e-4);
        // More impedance means less fat-free mass, so more fat for the same body; a woman of the
        // same build and impedance has more fat than a man.
        assertTrue(fat(600, ICSexType.ICSexTypeMale) > fat(500, ICSexType.ICSexTypeMale));
        assertTrue(fat(500, ICSexType.ICSexTypeFemal) > fat(500, ICSexType.ICSexTypeMale));
        double muscle = algorithms.getMusclePercent(70, 175, 30, 500, ICSexType.ICSexTypeMale, ICBFAType.ICBFATypeWLA02, ICPeopleType.ICPeopleTypeNormal);
        // Muscle must lie above 50 % and below the fat-free share (100 minus the fat percent for
        // the same inputs), so muscle and fat together stay under the whole body.
        assertTrue(muscle > 50 && muscle < 100 - fat(500, ICSexType.ICSexTypeMale));
        int bmr = algorithms.getBMR(70, 175, 30, 500, ICSexType.ICSexTypeMale, ICBFAType.ICBFATypeWLA02, ICPeopleType.ICPeopleTypeNormal);
        // For the same body, the higher impedance must give the lower BMR.
        assertTrue(bmr > algorithms.getBMR(70, 175, 30, 600, ICSexType.ICSexTypeMale, ICBFAType.ICBFATypeWLA02, ICPeopleType.ICPeopleTypeNormal));
        // Without impedance there is no body composition.
        assertEquals(0, fat(0, ICSexType.ICSexTypeMale), 0);
    }

    @Test
    public void recalculatesARecordAndItsSegmentsForEightElectrodes() {
        ICUserInfo user = new ICUserInfo();
        user.height = 165;
        user.age = 35;
        user.sex = ICSexType.ICSexTypeFemal;
        ICWeightData data = new ICWeightData();
        data.weight_kg = 58;
        data.bfa_type = ICBFAType.ICBFATypeWLA11;
        // With eight electrodes, the whole-body impedance used below is the sum of imp, imp3 and
        // imp5: 30 + 310 + 240 = 580. The second and fourth readings are not part of that sum.
        data.electrode = 8;
        data.imp = 30;
        data.imp2 = 300;
        data.imp3 = 310;
        data.imp4 = 250;
        data.imp5 = 240;
        // The recalculation writes into the record it was given and returns that same object.
        assertSame(data, algorithms.reCalcBodyFatWithWeightData(data, user));
        // The user's height and the record's weight give 58 / (1.65 × 1.65) ≈ 21.30.
        assertEquals(58 / (1.65 * 1.65), data.bmi, 1e-4);
        assertEquals(algorithms.getBodyFatPercent(58, 165, 35, 30 + 310 + 240, ICSexType.ICSexTypeFemal, ICBFAType.ICBFATypeWLA11, ICPeopleType.ICPeopleTypeNormal), data.bodyFatPercent, 1e-9);
        // Segment results live in extData, which the eight-electrode recalculation fills in.
        assertTrue(data.extData.left_arm > 0 && data.extData.left_leg_muscle_kg > 0);
        // The right arm conducts less than the left one, so it carries less lean mass.
        assertTrue(data.extData.right_arm_muscle_kg < data.extData.left_arm_muscle_kg);

        // After the switch to four electrodes, with extData cleared first, the recalculation must
        // leave the segment data absent rather than create it again.
        data.electrode = 4;
        data.extData = null;
        algorithms.reCalcBodyFatWithWeightData(data, user);
        assertNull(data.extData);
        // Without a user, the recalculation returns null instead of the record.
        assertNull(algorithms.reCalcBodyFatWithWeightData(data, null));
    }
}
