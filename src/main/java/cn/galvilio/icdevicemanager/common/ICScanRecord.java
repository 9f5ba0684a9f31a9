/*
 * Walks the advertisement as a chain of length-type-data structures, where each length byte counts
 * the type byte and the data after it. Manufacturer blocks are kept in the order they appear.
 * Service UUID lists are read in 2, 4 or 16-byte steps, byte-reversed and expanded into the
 * 36-character form used by ICConfigManager's service list.
 */
package cn.galvilio.icdevicemanager.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The parts of a raw advertisement that the SDK reads: every manufacturer-specific block (AD type
 * 0xFF, whole, company bytes included), the first of them as the primary one, and the advertised
 * service UUIDs as full UUID strings.
 */
public class ICScanRecord {
    private static final String BASE_UUID_TAIL = "-0000-1000-8000-00805F9B34FB";

    public byte[] manfactureData;
    public List<byte[]> manfactureDatas = new ArrayList<>();
    /**
     * Empty when the advertisement lists no services.
     */
    public List<String> services = new ArrayList<>();

    /**
     * Never returns null; a null or malformed advertisement gives the structures read before the
     * fault.
     */
    public static ICScanRecord parse(byte[] rawAdv) {
        ICScanRecord record = new ICScanRecord();
        int pos = 0;
        // pos + 1 < length ensures that both the length byte and the type byte exist.
        while (rawAdv != null && pos + 1 < rawAdv.length) {
            int len = rawAdv[pos] & 0xff;
            // A zero length marks the end of the significant data; a length that runs past the
            // array stops the walk.
            if (len == 0 || pos + 1 + len > rawAdv.length) {
                break;
            }
            int type = rawAdv[pos + 1] & 0xff;
            // E.g. 03 03 B0 FF: len 3, type 0x03, data B0 FF, i.e. len − 1 bytes.
            byte[] data = Arrays.copyOfRange(rawAdv, pos + 2, pos + 1 + len);
            if (type == 0xFF) {
                record.manfactureDatas.add(data);
            } else if (type >= 0x02 && type <= 0x07) {
                // 0x02/0x03: 16-bit, 0x04/0x05: 32-bit, 0x06/0x07: 128-bit UUIDs, little-endian.
                int size = type <= 0x03 ? 2 : (type <= 0x05 ? 4 : 16);
                // Bytes left over that are too few for a whole UUID are skipped.
                for (int i = 0; i + size <= data.length; i += size) {
                    byte[] uuid = new byte[size];
                    for (int j = 0; j < size; j++) {
                        uuid[j] = data[i + size - 1 - j];
                    }
                    record.addService(uuid);
                }
            }
            pos += 1 + len;
        }
        if (record.manfactureDatas.size() > 0) {
            record.manfactureData = record.manfactureDatas.get(0);
        }
        return record;
    }

    private void addService(byte[] uuid) {
        String hex = ICCommon.byte2hex(uuid);
        String s;
        if (uuid.length == 16) {
            s = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                    + hex.substring(16, 20) + "-" + hex.substring(20);
        } else {
            // E.g. 16-bit B0 FF reversed to FF B0 gives "FFB0", padded to "0000FFB0" and joined to
            // the base tail.
            s = String.format(Locale.ROOT, "%8s", hex).replace(' ', '0') + BASE_UUID_TAIL;
        }
        services.add(s);
    }
}
