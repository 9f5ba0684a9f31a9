// Stand-in for a broadcast body scale (a device, not rebuilt), on Robolectric's Bluetooth shadows:
// its readings travel in advertisements (service 0xFFB0 and one manufacturer block, a frame of
// the stand-in codec with the 0xAC header and the scale's type byte), and it reads the unit
// change that the phone advertises.
package cn.galvilio.icdevicemanager.standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.galvilio.icbleprotocol.ICBleProtocol;

public class StandInBroadcastScale {
    public final String macAddr;
    private final int deviceType;
    /** Unit shown on the scale (ICWeightUnit value), sent in each packet. */
    public volatile int unit;
    private final ICBleProtocol codec = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBroadcastScale);
    private final ICBleProtocol phoneCodec = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerAppBoradcast);
    private int weightGrams;

    /**
     * A broadcast fat scale of this subtype; subtype 2 takes unit changes from the phone.
     */
    public StandInBroadcastScale(String macAddr, int subType) {
        this.macAddr = macAddr;
        this.deviceType = 0xA0 | subType;
    }

    /** A weight that is still settling (package 174). */
    public void live(double weightKg) {
        weightGrams = (int) Math.round(weightKg * 1000);
        send(174, weight());
    }

    /** The settled weight (package 170). */
    public void stable(double weightKg) {
        weightGrams = (int) Math.round(weightKg * 1000);
        send(170, weight());
    }

    /** The impedance (ohm) measured after the weight (package 171). */
    public void impedance(double ohm) {
        Map<String, Object> data = new HashMap<>();
        data.put("unit", unit);
        data.put("adc", ohm);
        Map<String, Object> values = new HashMap<>();
        values.put("data", data);
        send(171, values);
    }

    /** The impedance (ohm; 0 when none was measured) with the heart rate (package 175). */
    public void heartRate(double ohm, int hr) {
        Map<String, Object> values = new HashMap<>();
        values.put("unit", unit);
        values.put("adc", ohm);
        values.put("hr", hr);
        send(175, values);
    }

    /** How much of the last weight stands on the left side (package 164 settled, 160 not). */
    public void balance(double leftKg, boolean settled) {
        int left = (int) Math.round(leftKg * 1000);
        Map<String, Object> values = new HashMap<>();
        values.put("weight_g_l", left);
        values.put("weight_g_r", weightGrams - left);
        values.put("precision", 2);
        values.put("kg_scale_division", 1);
        values.put("lb_scale_division", 1);
        send(settled ? 164 : 160, values);
    }

    /**
     * The unit change that the phone advertises to the scale (mac, type, unit), or null.
     */
    public Map<String, Object> phoneRequest() {
        byte[] frame = StandInAir.phoneAdvertisement();
        if (frame == null) {
            return null;
        }
        List<Map<String, Object>> list = phoneCodec.decodeData(frame, 0);
        return list.isEmpty() ? null : list.get(0);
    }

    private Map<String, Object> weight() {
        Map<String, Object> values = new HashMap<>();
        values.put("weight_g", weightGrams);
        values.put("precision", 2);
        values.put("kg_scale_division", 1);
        values.put("lb_scale_division", 1);
        values.put("unit", unit);
        return values;
    }

    private void send(int packageType, Map<String, Object> values) {
        values.put("device_type", deviceType);
        byte[] frame = codec.encodeData(values, packageType).get(0);
        StandInAir.advertise(macAddr, StandInAir.advertisement(null, 0xFFB0, frame), -65);
    }
}
