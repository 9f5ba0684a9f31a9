/*
 * Runs one whole weighing session and prints each callback. It starts the SDK with a
 * PrintingDelegate, sends a user profile, adds a device carrying a StandInConnectedScale's MAC
 * address and waits for device info. It then weighs, waits for the measure-over step, removes the
 * device and waits for the disconnected state. Each wait polls the recorded callbacks through
 * SdkTestSupport.await, which also idles the main looper so that posted callbacks get delivered.
 */
package cn.galvilio.icdevicemanager;

import static cn.galvilio.icdevicemanager.SdkTestSupport.await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.standin.StandInConnectedScale;

/**
 * The README's example: an app that starts the SDK, adds a (stand-in) connected scale, weighs on
 * it and prints each callback. Run with
 * {@code mvn -q test -Dtest=ScaleExample [-Dweight=72.4] [-Dimpedance=500]}.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {

    /**
     * The app's delegate: prints what the SDK reports.
     */
    static class PrintingDelegate extends RecordingDelegate {
        /**
         * super runs first so that run's waits still see every callback. The Object[] branch is
         * the step/data pair from onReceiveMeasureStepData, printed as the step followed by the
         * described data.
         */
        @Override
        protected void record(String name, Object value) {
            super.record(name, value);
            if (value instanceof Object[]) {
                Object[] step = (Object[]) value;
                System.out.println(name + ": " + step[0] + " " + describe(step[1]));
            } else {
                System.out.println(name + ": " + describe(value));
            }
        }

        /**
         * Body composition appears only for a stabilized reading with positive impedance; a live
         * reading of 72.4 kg prints just "72.40 kg". Other values fall back to String.valueOf,
         * which prints null as "null".
         */
        private static String describe(Object value) {
            if (value instanceof ICWeightData) {
                ICWeightData data = (ICWeightData) value;
                // Locale.ROOT keeps the decimal separator a point whatever the machine's locale.
                String weight = String.format(Locale.ROOT, "%.2f kg", data.weight_kg);
                if (!data.isStabilized || data.imp <= 0) {
                    return weight;
                }
                return String.format(Locale.ROOT, "%s, impedance %.1f ohm, BMI %.1f, body fat %.1f %%, muscle %.1f %%, water %.1f %%, bone %.2f kg, BMR %d kcal",
                        weight, data.imp, data.bmi, data.bodyFatPercent, data.musclePercent, data.moisturePercent, data.boneMass, data.bmr);
            }
            if (value instanceof ICScaleDeviceInfo) {
                ICScaleDeviceInfo info = (ICScaleDeviceInfo) value;
                return "model " + info.model + ", firmware " + info.firmwareVer + ", maker " + info.manufactureName;
            }
            return String.valueOf(value);
        }
    }

    @Test
    public void run() {
        // A non-numeric property throws NumberFormatException before the SDK is started.
        double weight = Double.parseDouble(System.getProperty("weight", "72.4"));
        double impedance = Double.parseDouble(System.getProperty("impedance", "500"));

        PrintingDelegate app = SdkTestSupport.start(new PrintingDelegate());
        ICUserInfo user = new ICUserInfo();
        user.height = 175;
        user.age = 30;
        user.sex = ICConstant.ICSexType.ICSexTypeMale;
        ICDeviceManager.shared().updateUserInfo(user);

        StandInConnectedScale scale = new StandInConnectedScale("C0:FF:EE:00:00:01", 8);
        ICDevice device = new ICDevice();
        // The MAC address is the only field set on the added device.
        device.macAddr = scale.macAddr;
        ICDeviceManager.shared().addDevice(device, (d, code) -> System.out.println("addDevice: " + code));
        // Waits for the work thread to finish what addDevice queued before the scale begins
        // advertising.
        SdkTestSupport.settle();
        scale.advertise();
        await("the scale to connect", () -> app.count("onReceiveDeviceInfo") > 0);

        scale.weigh(weight, impedance);
        await("the result", () -> {
            // Every recorded step is scanned, not just the last, so the wait still ends if other
            // steps were recorded after measure-over. The == comparison holds because enum
            // constants are singletons.
            for (Object[] step : app.<Object[]>all("onReceiveMeasureStepData")) {
                if (step[0] == ICConstant.ICMeasureStep.ICMeasureStepMeasureOver) {
                    return true;
                }
            }
            return false;
        });

        ICDeviceManager.shared().removeDevice(device, (d, code) -> System.out.println("removeDevice: " + code));
        // last is checked rather than count, because earlier connection changes are also recorded;
        // the wait ends only when the newest one is the disconnected state.
        await("the disconnection", () -> app.last("onDeviceConnectionChanged") == ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected);
        SdkTestSupport.stop();
    }
}
