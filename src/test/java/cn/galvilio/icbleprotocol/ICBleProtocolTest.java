/*
 * Drives ICBleProtocol end to end. A map of values is encoded into fragments with encodeData, the
 * fragments are fed one by one to addData until a whole frame is assembled, and decodeData turns
 * that frame back into a map. One protocol instance keeps the partial frame between addData calls,
 * so fragments must go, in order, to the same instance.
 */
package cn.galvilio.icbleprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.galvilio.icbleprotocol.ICBleProtocolPacketData.ICBlePacketStatus;

/**
 * The public codec, through the native library (the stand-in in stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class ICBleProtocolTest {

    /**
     * Encodes one reading under command 0xA2 into fragments. The second test alters one set and
     * calls again to get an unaltered frame.
     */
    private static List<byte[]> liveWeightPackets(ICBleProtocol protocol) {
        Map<String, Object> dict = new HashMap<>();
        dict.put("package_index", 7);
        dict.put("unit", 0);
        dict.put("weight_g", 72350);
        dict.put("precision_kg", 2);
        dict.put("precision_lb", 1);
        dict.put("state", 1);
        dict.put("hr", 0);
        // The decoded list must equal this one, trailing 0.0 included.
        dict.put("imps", Arrays.asList(500.5, 480.0, 0.0));
        return protocol.encodeData(dict, 0xA2);
    }

    @Test
    public void fragmentsAssembleIntoOnePacketThatDecodes() {
        ICBleProtocol protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral);
        List<byte[]> packets = liveWeightPackets(protocol);
        // More than one fragment is required; otherwise the Imperfect branch below would never be
        // checked.
        assertTrue(packets.size() > 1);

        ICBleProtocolPacketData data = null;
        for (int i = 0; i < packets.size(); i++) {
            data = protocol.addData(packets.get(i));
            // Every fragment but the last leaves the frame Imperfect, and the last completes it as
            // Perfect; only then does data.data hold the frame.
            assertEquals(i < packets.size() - 1 ? ICBlePacketStatus.ICBlePacketStatusImperfect : ICBlePacketStatus.ICBlePacketStatusPerfect, data.status);
        }
        // decodeData returns a list of maps, and the first is this reading.
        Map<String, Object> dict = protocol.decodeData(data.data, 0).get(0);
        assertEquals(0xA2, dict.get("cmd"));
        assertEquals(7, dict.get("package_index"));
        // 72350 g comes back as 72.35 kg, which is about 159.5 lb (72.35 × 2.2046 ≈ 159.50).
        assertEquals(72.35, (Double) dict.get("weight_kg"), 1e-9);
        assertEquals(159.5, (Double) dict.get("weight_lb"), 1e-9);
        // 159.5 lb splits into 11 st (154 lb) and 5.5 lb.
        assertEquals(11, dict.get("weight_st"));
        assertEquals(5.5, (Double) dict.get("weight_st_lb"), 1e-9);
        assertEquals(Arrays.asList(500.5, 480.0, 0.0), dict.get("imps"));
        assertTrue(protocol.version().length() > 0);
    }

    @Test
    public void badChecksumIsAVerifyErrorAndEmptiesTheBuffer() {
        ICBleProtocol protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral);
        List<byte[]> packets = liveWeightPackets(protocol);
        byte[] last = packets.get(packets.size() - 1);
        // Adds one to the final byte of the final fragment, so the earlier fragments still
        // assemble and the failure shows only when the frame completes.
        last[last.length - 1]++;
        ICBleProtocolPacketData bad = null;
        for (byte[] packet : packets) {
            bad = protocol.addData(packet);
        }
        assertEquals(ICBlePacketStatus.ICBlePacketStatusVerifyError, bad.status);
        // A failed frame yields no data, so a caller must check status before reading data.
        assertNull(bad.data);
        // The corrupted frame is gone: the next good frame assembles on its own.
        ICBleProtocolPacketData good = null;
        for (byte[] packet : liveWeightPackets(protocol)) {
            good = protocol.addData(packet);
        }
        assertEquals(ICBlePacketStatus.ICBlePacketStatusPerfect, good.status);
        // Two arbitrary bytes give Error, a status separate from the VerifyError of a complete
        // frame with a bad checksum.
        assertEquals(ICBlePacketStatus.ICBlePacketStatusError, protocol.addData(new byte[]{0x01, 0x02}).status);
    }

    @Test
    public void userFrameDecodesBackToItsValues() {
        ICBleProtocol protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral);
        Map<String, Object> user = new HashMap<>();
        user.put("package_index", 3);
        user.put("unit", 1);
        user.put("time", 1765000000);
        // A negative offset checks that signed values come back with their sign.
        user.put("utc_offset", -18000);
        user.put("height", 183);
        user.put("weight", 80.5);
        user.put("sex", 1);
        user.put("age", 41);
        user.put("nickname", "Ann");
        user.put("fun_open_imp", 1);
        ICBleProtocolPacketData data = null;
        for (byte[] packet : protocol.encodeData(user, 0xB1)) {
            data = protocol.addData(packet);
        }
        Map<String, Object> dict = protocol.decodeData(data.data, 0).get(0);
        assertEquals(0xB1, dict.remove("cmd"));
        // Removing cmd and comparing whole maps proves that every key came back with the same
        // value and the same boxed type, and that no key besides cmd was added. An Integer where a
        // Double was sent, or the reverse, would fail equals.
        assertEquals(user, dict);
    }
}
