/*
 * Wraps a native library named "ICBleProtocol" that assembles, decodes and encodes Bluetooth LE
 * packets for one selected protocol variant. create stores the variant and an empty chunk list,
 * and loads the native library the first time any instance is created. addData appends each
 * incoming chunk to that list and asks the native side whether a whole packet is ready; the
 * returned code decides the status and whether the list is cleared. decodeData and encodeData pass
 * the variant's integer code straight to the native methods.
 */
package cn.galvilio.icbleprotocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICBleProtocol {

    /**
     * Each constant carries the integer code that getValue hands to every native call; the codes
     * are grouped by hundreds.
     */
    public enum ICBleProtocolVer {
        ICBleProtocolVerNone(0),
        ICBleProtocolVerScale(100),

        ICBleProtocolVerBroadcastScale(101),

        ICBleProtocolVerBroadcastScaleBM15(102),

        ICBleProtocolVerScaleAE(103),

        ICBleProtocolVerScaleA4(104),

        ICBleProtocolVerScaleNew(105),

        ICBleProtocolVerScaleNew2(106),

        ICBleProtocolVerWeightGeneral(107),
        ICBleProtocolVerBalanceScale(108),
        ICBleProtocolVerKitchenScale(109),
        ICBleProtocolVerKitchenScaleGeneral(110),

        ICBleProtocolVerRuler(200),
        ICBleProtocolVerRulerGem(201),
        ICBleProtocolVerRulerGeneral(202),


        ICBleProtocolVerJumpRope(300),

        ICBleProtocolVerJumpRopeSt(301),

        ICBleProtocolVerJumpRopeS2(302),

        ICBleProtocolVerJumpRopeStHW(303),

        ICBleProtocolVerAppBoradcast(400),

        ICBleProtocolVerWeightScaleOTA(500),
        ICBleProtocolVerJumpRopeOTA(501),
        ICBleProtocolVerBaseSTOTA(502),
        ;
        private final int value;

        ICBleProtocolVer(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Both fields are static and shared by all instances; isLoaded is only read and written inside
     * synchronized (lock), so System.loadLibrary runs at most once however many instances are
     * created.
     */
    static final Integer lock = Integer.valueOf(0);
    static boolean isLoaded = false;

    /**
     * create is what sets _protocolVer and _dataList; an instance made with new leaves both null.
     */
    public static ICBleProtocol create(ICBleProtocol.ICBleProtocolVer protocolVer) {
        ICBleProtocol p = new ICBleProtocol();
        p.initWithProtocolVer(protocolVer);
        return p;
    }

    ICBleProtocol.ICBleProtocolVer _protocolVer;
    /**
     * Chunks of the packet being assembled, kept between addData calls until a result code clears
     * them.
     */
    ArrayList<byte[]> _dataList;

    private void initWithProtocolVer(ICBleProtocol.ICBleProtocolVer protocolVer) {
        _protocolVer = protocolVer;
        _dataList = new ArrayList<byte[]>();
        synchronized (lock) {
            //避免多次加载
            if (!isLoaded) {
                System.loadLibrary("ICBleProtocol");
                isLoaded = true;
            }
        }
    }

    public ICBleProtocolPacketData addData(byte[] data) {
        return addData(data, new HashMap<>());
    }

    /**
     * The native side fills protocolData and returns a map with "code" and, on success, "size".
     * For example, chunk one returns code 2, so the status is Imperfect and the list is kept;
     * chunk two returns code 1 with size 20, so data becomes the first 20 bytes and the list is
     * cleared.
     */
    public ICBleProtocolPacketData addData(byte[] data, Map<String, Object> sendInfo) {
        _dataList.add(data);
        // The native side writes the assembled packet into this buffer, and "size" bounds the copy
        // below.
        byte[] protocolData = new byte[2048];
        Map<String, Object> hashMap = getProtocolData(_dataList, protocolData, sendInfo == null ? new HashMap<>() : sendInfo, _protocolVer.getValue());
        // A null map returns null and leaves the queued chunks in place.
        if (hashMap == null) {
            return null;
        }
        int code = (Integer) hashMap.get("code");
        final ICBleProtocolPacketData packetData = new ICBleProtocolPacketData();
        // Codes 0 and 3 also drop the queued chunks. Any code outside 0–3 returns packetData with
        // neither field assigned and keeps the list.
        if (code == 0) {
            packetData.status = ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError;
            packetData.data = null;
            _dataList.clear();
        } else if (code == 1) {
            //完美
            packetData.status = ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect;
            int size = (Integer) hashMap.get("size");
            packetData.data = Arrays.copyOf(protocolData, size);
            _dataList.clear();
        } else if (code == 2) {
            packetData.status = ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect;
            packetData.data = null;
        } else if (code == 3) {
            packetData.status = ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError;
            packetData.data = null;
            _dataList.clear();
        }
        return packetData;
    }

    /**
     * Null or empty input returns a fresh empty list without a native call; a null index would
     * throw NullPointerException when unboxed to int.
     */
    public List<Map<String, Object>> decodeData(byte[] data, Integer index) {
        if (data == null || data.length <= 0) {
            return new ArrayList<Map<String, Object>>();
        }
        return decode(data, index, _protocolVer.getValue(), new HashMap<>());
    }

    /**
     * Same as above, but macDic is forwarded as the device info, and a null macDic is replaced by
     * an empty map.
     */
    public List<Map<String, Object>> decodeData(byte[] data, Integer index, Map<String, Object> macDic) {
        if (data == null || data.length <= 0) {
            return new ArrayList<Map<String, Object>>();
        }
        return decode(data, index, _protocolVer.getValue(), macDic == null ? new HashMap<>() : macDic);
    }

    /**
     * There is no empty-input guard here; a null cmd throws NullPointerException when unboxed for
     * the native type argument.
     */
    public List<byte[]> encodeData(Map<String, Object> dataDic, Integer cmd) {
        return encode(dataDic, cmd, _protocolVer.getValue());
    }

    /**
     * procotolVersion is a static native method, so it works only once the library is loaded,
     * which create does.
     */
    public String version() {
        return procotolVersion();
    }

    private native Map<String, Object> getProtocolData(List<byte[]> byteData, byte[] protocolData, Object sendInfo, int protocolVer);

    private native List<Map<String, Object>> decode(byte[] data, int packetIndex, int protocolVer, Object devInfo);

    private native List<byte[]> encode(Map<String, Object> dataDic, int type, int protocolVer);

    private native static String procotolVersion();
}
