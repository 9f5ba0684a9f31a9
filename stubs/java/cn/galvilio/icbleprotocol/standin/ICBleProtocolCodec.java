/*
 * Stand-in for the maker's native protocol library libICBleProtocol (not served by any registry).
 * stubs/native/ICBleProtocol.c implements the native methods of ICBleProtocol by forwarding to
 * this class. It speaks a byte layout of its own, not the scales' real one:
 *
 *   frame   = header, type, length, payload (length bytes), checksum
 *   header  = 0xAC (0xBC for the BM15 broadcast, version 102)
 *   type    = the command (versions 107 and 400) or the device type byte that ICBleHandler
 *             classifies (versions 101 and 102: bit 7 broadcast, bits 4-6 kind, bits 0-3 subtype)
 *   payload = entries of key number (an index into KEYS, 1 up) and value; the key's kind gives the
 *             value's size. Key 0 is a pad byte: every frame has an even length, so that it can
 *             also be advertised as 16-bit service UUIDs.
 *   checksum = the sum of all the bytes before it, modulo 256
 *
 * Values: b u8, h u16, i s32, g u24 grams, f u16 in 0.1 (impedance), c s16 in 0.1 (temperature),
 * d s32 in 0.01, s u8 length + UTF-8, a 6-byte MAC (text "0123456789AB"), l u8 count + u8 each,
 * m u8 count + f each (List of Double), n u8 length + entries (a map), u u8 count + n each. All
 * multi-byte numbers are little-endian.
 *
 * Version 107 frames are split into 20-byte packets for the write characteristic and assembled
 * again from the notifications; 101, 102 and 400 frames travel whole in one advertisement block.
 * Decoding computes what follows from a carried value: from weight_g the weight in kg, lb, st and
 * st:lb at the packet's precision (precision_kg and precision_lb, or precision), and for the
 * balance keys weight_g_l / weight_g_r the same with the suffixes _l / _r and both percentages.
 * Assembly answers code 1 with the frame and its size, 2 while it is partial, 3 on a bad checksum
 * and 0 on a bad header or an unknown version.
 */
package cn.galvilio.icbleprotocol.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICBleProtocolCodec {
    private static final int VER_BROADCAST_SCALE = 101;
    private static final int VER_BROADCAST_SCALE_BM15 = 102;
    private static final int VER_WEIGHT_GENERAL = 107;
    private static final int VER_APP_BROADCAST = 400;
    private static final int PACKET_SIZE = 20;

    private static final String[] KEYS = {
            "package_index:b", "unit:b", "state:b", "reply_package_index:b", "kg_division:b",
            "lb_division:b", "supportHr:b", "supportGravity:b", "supportBanlance:b", "supportOTA:b",
            "supportOffline:b", "calc_type:b", "supportUserInfo:b", "userCount_max:b",
            "unit_support_kg:b", "unit_support_lb:b", "unit_support_st:b", "unit_support_jin:b",
            "pole:b", "freq_count:b", "fun_open_imp:b", "fun_open_banlance:b", "fun_open_hr:b",
            "fun_open_gravity:b", "batter_type:b", "alg_type:b", "imp_property:b", "imp_precision:b",
            "imp_count:b", "alg_type2:b", "pole_support:b", "battery:b", "wifi_test_state:b",
            "precision_kg:b", "precision_lb:b", "weight_g:g", "hr:b", "bfaType:b", "imps:m",
            "userId:i", "time:i", "data_type:b", "utc_offset:i", "user_index:b", "height:h",
            "weight:d", "sex:b", "age:b", "target_weight:d", "nickname:s", "peopleType:b", "lang:b",
            "users:u", "protocol_ver:b", "device_type:b", "url:s", "ssid:s", "password:s", "items:l",
            "mode:b", "package_type:b", "precision:b", "kg_scale_division:b", "lb_scale_division:b",
            "has_temperature:b", "temperature:c", "data:n", "adc:f", "dianji:b", "supportZx:b",
            "supportPh:b", "weight_g_l:g", "weight_g_r:g", "temp:b", "mac:a", "type:b",
    };

    public static String procotolVersion() {
        return "stand-in 1.0";
    }

    public static Map<String, Object> getProtocolData(List<byte[]> fragments, byte[] out, Object sendInfo, int protocolVer) {
        Map<String, Object> result = new HashMap<>();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] fragment : fragments) {
            all.write(fragment, 0, fragment.length);
        }
        byte[] data = all.toByteArray();
        int code;
        if (data.length == 0 || header(protocolVer) == 0 || (data[0] & 0xff) != header(protocolVer)) {
            code = 0;
        } else if (data.length < 3 || data.length < (data[2] & 0xff) + 4) {
            code = 2;
        } else {
            int size = (data[2] & 0xff) + 4;
            if (checksum(data, size - 1) != (data[size - 1] & 0xff)) {
                code = 3;
            } else {
                code = 1;
                System.arraycopy(data, 0, out, 0, size);
                result.put("size", size);
            }
        }
        result.put("code", code);
        return result;
    }

    public static List<Map<String, Object>> decode(byte[] packet, int packetIndex, int protocolVer, Object devInfo) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (header(protocolVer) == 0 || packet.length < 4 || (packet[0] & 0xff) != header(protocolVer)) {
            return list;
        }
        Map<String, Object> map = entries(new Reader(packet, 3, 3 + (packet[2] & 0xff)));
        boolean broadcast = protocolVer == VER_BROADCAST_SCALE || protocolVer == VER_BROADCAST_SCALE_BM15;
        map.put(broadcast ? "device_type" : "cmd", packet[1] & 0xff);
        list.add(map);
        return list;
    }

    public static List<byte[]> encode(Map<String, Object> dict, int cmd, int protocolVer) {
        List<byte[]> packets = new ArrayList<>();
        if (header(protocolVer) == 0) {
            return packets;
        }
        boolean broadcast = protocolVer == VER_BROADCAST_SCALE || protocolVer == VER_BROADCAST_SCALE_BM15;
        Map<String, Object> values = new HashMap<>(dict);
        int type = cmd;
        if (broadcast) {
            type = ((Number) values.remove("device_type")).intValue();
            values.put("package_type", cmd);
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        writeEntries(payload, values);
        if (payload.size() % 2 == 1) {
            payload.write(0);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(header(protocolVer));
        frame.write(type);
        frame.write(payload.size());
        frame.write(payload.toByteArray(), 0, payload.size());
        byte[] bytes = frame.toByteArray();
        bytes = Arrays.copyOf(bytes, bytes.length + 1);
        bytes[bytes.length - 1] = (byte) checksum(bytes, bytes.length - 1);
        if (protocolVer != VER_WEIGHT_GENERAL) {
            packets.add(bytes);
            return packets;
        }
        for (int i = 0; i < bytes.length; i += PACKET_SIZE) {
            packets.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + PACKET_SIZE)));
        }
        return packets;
    }

    private static int header(int protocolVer) {
        switch (protocolVer) {
            case VER_BROADCAST_SCALE:
            case VER_WEIGHT_GENERAL:
            case VER_APP_BROADCAST:
                return 0xAC;
            case VER_BROADCAST_SCALE_BM15:
                return 0xBC;
            default:
                return 0;
        }
    }

    private static int checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xff;
        }
        return sum & 0xff;
    }

    private static int keyIndex(String name) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].startsWith(name + ":")) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Keys outside KEYS are not sent.
     */
    private static void writeEntries(ByteArrayOutputStream out, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            int index = keyIndex(entry.getKey());
            if (index == 0) {
                continue;
            }
            out.write(index);
            writeValue(out, KEYS[index - 1].charAt(KEYS[index - 1].length() - 1), entry.getValue());
        }
    }

    private static void writeValue(ByteArrayOutputStream out, char kind, Object value) {
        switch (kind) {
            case 'b':
                writeInt(out, number(value).intValue(), 1);
                break;
            case 'h':
                writeInt(out, number(value).intValue(), 2);
                break;
            case 'g':
                writeInt(out, number(value).intValue(), 3);
                break;
            case 'i':
                writeInt(out, number(value).intValue(), 4);
                break;
            case 'f':
            case 'c':
                writeInt(out, (int) Math.round(number(value).doubleValue() * 10), 2);
                break;
            case 'd':
                writeInt(out, (int) Math.round(number(value).doubleValue() * 100), 4);
                break;
            case 's': {
                byte[] text = value == null ? new byte[0] : value.toString().getBytes(StandardCharsets.UTF_8);
                out.write(text.length);
                out.write(text, 0, text.length);
            }
            break;
            case 'a':
                for (int i = 0; i < 12; i += 2) {
                    out.write(Integer.parseInt(value.toString().substring(i, i + 2), 16));
                }
                break;
            case 'l':
            case 'm':
            case 'u': {
                List<?> items = (List<?>) value;
                out.write(items.size());
                for (Object item : items) {
                    writeValue(out, kind == 'l' ? 'b' : (kind == 'm' ? 'f' : 'n'), item);
                }
            }
            break;
            case 'n': {
                ByteArrayOutputStream nested = new ByteArrayOutputStream();
                writeEntries(nested, (Map<String, Object>) value);
                out.write(nested.size());
                out.write(nested.toByteArray(), 0, nested.size());
            }
            break;
            default:
                throw new IllegalArgumentException("kind " + kind);
        }
    }

    private static Number number(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value == null ? 0 : (Number) value;
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    private static Map<String, Object> entries(Reader in) {
        Map<String, Object> map = new HashMap<>();
        while (in.pos < in.end) {
            int index = in.u(1);
            if (index == 0 || index > KEYS.length) {
                continue;
            }
            String key = KEYS[index - 1];
            map.put(key.substring(0, key.length() - 2), readValue(in, key.charAt(key.length() - 1)));
        }
        addWeights(map, "");
        addWeights(map, "_l");
        addWeights(map, "_r");
        if (map.containsKey("weight_g_l") && map.containsKey("weight_g_r")) {
            int left = (Integer) map.get("weight_g_l");
            int total = left + (Integer) map.get("weight_g_r");
            int percent = total == 0 ? 0 : (int) Math.round(left * 100.0 / total);
            map.put("weight_percent_l", percent);
            map.put("weight_percent_r", total == 0 ? 0 : 100 - percent);
        }
        return map;
    }

    private static Object readValue(Reader in, char kind) {
        switch (kind) {
            case 'b':
                return in.u(1);
            case 'h':
                return in.u(2);
            case 'g':
                return in.u(3);
            case 'i':
                return in.u(4);
            case 'f':
                return in.u(2) / 10.0;
            case 'c':
                return (short) in.u(2) / 10.0;
            case 'd':
                return in.u(4) / 100.0;
            case 's': {
                int length = in.u(1);
                String text = new String(in.data, in.pos, length, StandardCharsets.UTF_8);
                in.pos += length;
                return text;
            }
            case 'a': {
                StringBuilder mac = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    mac.append(String.format("%02X", in.u(1)));
                }
                return mac.toString();
            }
            case 'l':
            case 'm':
            case 'u': {
                int count = in.u(1);
                List<Object> items = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    items.add(readValue(in, kind == 'l' ? 'b' : (kind == 'm' ? 'f' : 'n')));
                }
                return items;
            }
            case 'n': {
                int length = in.u(1);
                Map<String, Object> nested = entries(new Reader(in.data, in.pos, in.pos + length));
                in.pos += length;
                return nested;
            }
            default:
                throw new IllegalArgumentException("kind " + kind);
        }
    }

    /**
     * From weight_g plus suffix: weight_kg, weight_lb, weight_st and weight_st_lb with that suffix.
     */
    private static void addWeights(Map<String, Object> map, String suffix) {
        Object grams = map.get("weight_g" + suffix);
        if (grams == null) {
            return;
        }
        int precisionKg = precision(map, "precision_kg");
        int precisionLb = precision(map, "precision_lb");
        double lb = round((Integer) grams / 1000.0 * 2.2046226218, precisionLb);
        int st = (int) (lb / 14);
        map.put("weight_kg" + suffix, round((Integer) grams / 1000.0, precisionKg));
        map.put("weight_lb" + suffix, lb);
        map.put("weight_st" + suffix, st);
        map.put("weight_st_lb" + suffix, round(lb - st * 14, precisionLb));
    }

    private static int precision(Map<String, Object> map, String key) {
        Object value = map.containsKey(key) ? map.get(key) : map.get("precision");
        return value == null ? 1 : (Integer) value;
    }

    private static double round(double value, int decimals) {
        double scale = Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }

    private static class Reader {
        final byte[] data;
        final int end;
        int pos;

        Reader(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = Math.min(end, data.length);
        }

        int u(int size) {
            int value = 0;
            for (int i = 0; i < size; i++) {
                value |= (data[pos++] & 0xff) << (8 * i);
            }
            return value;
        }
    }
}
