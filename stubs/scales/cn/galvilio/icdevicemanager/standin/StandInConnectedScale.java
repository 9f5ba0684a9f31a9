// Stand-in for a connected body scale (a device, not rebuilt), on Robolectric's Bluetooth shadows:
// it advertises, accepts the phone's connection, serves 0x180A and 0xFFB0, answers writes, and
// sends the packets of a weighing built with the stand-in codec from the values that the caller
// gives. What the phone writes to it is kept for the caller to read.
package cn.galvilio.icdevicemanager.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;

public class StandInConnectedScale {
    public static final UUID DEVICE_INFO_SERVICE = uuid16(0x180A);
    public static final UUID SCALE = uuid16(0xFFB0);
    public static final UUID WRITE = uuid16(0xFFB1);
    public static final UUID NOTIFY = uuid16(0xFFB2);
    public static final UUID INDICATE = uuid16(0xFFB3);
    private static final UUID CLIENT_CONFIG = uuid16(0x2902);
    private static final UUID USER_DESCRIPTION = uuid16(0x2901);
    /** Model, serial number, firmware, hardware, software, maker. */
    private static final int[] DEVICE_INFO_IDS = {0x2A24, 0x2A25, 0x2A26, 0x2A27, 0x2A28, 0x2A29};
    public static final String[] DEVICE_INFO = {"Stand-in scale", "SI0001", "1.0.0", "A1", "2.0.0", "Stand-in"};

    public final String macAddr;
    private final int subType;
    /** Unit shown on the scale (ICWeightUnit value) and battery level, sent in each packet. */
    public volatile int unit;
    public volatile int battery = 80;
    /** Whether the scale sends its 0xA1 packet when the phone switches its notifications on. */
    public volatile boolean sendsDeviceInfo = true;
    /** Whether 0xFFB1 takes writes without response (set before the phone connects). */
    public volatile boolean writeWithoutResponse;
    /** Whether the scale measures with 8 electrodes (its 0xA1 packet says so). */
    public volatile boolean eightElectrodes;
    /** Descriptor writes that the scale refused: its user descriptions are read-only. */
    public volatile int refusedDescriptorWrites;

    private final ICBleProtocol codec = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral);
    private final ICBleProtocol fromPhone = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral);
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final List<Map<String, Object>> received = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private int packageIndex;

    /**
     * A scale of this fat-scale subtype (8 or 11), reachable at the address.
     */
    public StandInConnectedScale(String macAddr, int subType) {
        this.macAddr = macAddr;
        this.subType = subType;
        shadowOf(StandInAir.adapter().getRemoteDevice(macAddr)).setGattConnectionInterceptor(this::onConnect);
    }

    private static UUID uuid16(int value) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", value));
    }

    /**
     * Service 0xFFB0 and the manufacturer block: header 0xAC, the type byte of a connected fat
     * scale of this subtype, and the function word (all bits 0: 4 electrodes) at bytes 8 to 11.
     */
    public void advertise() {
        byte[] block = {(byte) 0xAC, (byte) (0x20 | subType), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        StandInAir.advertise(macAddr, StandInAir.advertisement("Scale", 0xFFB0, block), -55);
    }

    private void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < DEVICE_INFO_IDS.length; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(DEVICE_INFO_IDS[i]), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(DEVICE_INFO[i].getBytes(StandardCharsets.UTF_8));
            info.addCharacteristic(c);
        }
        BluetoothGattService scale = new BluetoothGattService(SCALE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = writeWithoutResponse ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : BluetoothGattCharacteristic.PROPERTY_WRITE;
        scale.addCharacteristic(new BluetoothGattCharacteristic(WRITE, write, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (UUID id : new UUID[]{NOTIFY, INDICATE}) {
            int property = id == NOTIFY ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_INDICATE;
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, property, 0);
            c.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            scale.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        shadow.setRssi(-55);
        shadow.addDiscoverableService(info);
        shadow.addDiscoverableService(scale);
        synchronized (this) {
            gatt = newGatt;
            phone = shadow.getGattCallback();
        }
        shadow.setGattCallback(new Radio(phone));
        radio.schedule(() -> shadow.notifyConnection(macAddr), 20, TimeUnit.MILLISECONDS);
    }

    /**
     * The phone's connection ends, as when the scale goes to sleep; it accepts the next one.
     */
    public void dropConnection() {
        BluetoothGatt current = gatt;
        radio.execute(() -> shadowOf(current).notifyDisconnection(macAddr));
    }

    /**
     * Live weights rising to weightKg, the start of the impedance measurement, then the stable
     * result with the impedances (ohm).
     */
    public void weigh(double weightKg, double... impedances) {
        for (double part : new double[]{0.5, 0.9, 1.0}) {
            send(0xA2, weight(weightKg * part), "state", 1, "hr", 0);
        }
        send(0xA2, weight(weightKg), "state", 2, "hr", 0);
        send(0xA3, weight(weightKg), "bfaType", 0, "hr", 0, "imps", list(impedances));
    }

    /**
     * A weighing stored while no phone was connected.
     */
    public void sendHistory(int time, double weightKg, double... impedances) {
        send(0xA4, weight(weightKg), "time", time, "bfaType", 0, "hr", 0, "imps", list(impedances));
    }

    /**
     * The 0xA1 packet: the functions of the scale (4 or 8 electrodes) with a user list, the
     * battery and the unit.
     */
    public void sendDeviceInfo() {
        Map<String, Object> values = new HashMap<>();
        for (String key : new String[]{"kg_division", "lb_division", "supportHr", "supportGravity",
                "supportBanlance", "supportOTA", "supportOffline", "calc_type", "alg_type", "imp_property",
                "alg_type2", "pole", "pole_support", "wifi_test_state", "fun_open_banlance", "fun_open_hr",
                "fun_open_gravity"}) {
            values.put(key, 0);
        }
        for (String key : new String[]{"supportUserInfo", "unit_support_kg", "unit_support_lb",
                "unit_support_st", "unit_support_jin", "freq_count", "fun_open_imp", "batter_type",
                "imp_precision", "imp_count"}) {
            values.put(key, 1);
        }
        values.put("userCount_max", 8);
        values.put("pole", eightElectrodes ? 1 : 0);
        values.put("battery", battery);
        send(0xA1, values);
    }

    /**
     * The 0xA6 packet with the Wi-Fi configuration state.
     */
    public void sendWifiState(int state) {
        send(0xA6, new HashMap<>(), "data_type", 1, "state", state);
    }

    /**
     * The 0xA0 reply to the phone's command with this package index (state 0: success).
     */
    public void replySetting(int packageIndex, int state) {
        send(0xA0, new HashMap<>(), "state", state, "reply_package_index", packageIndex);
    }

    /**
     * Every command that the phone wrote, decoded, in order.
     */
    public synchronized List<Map<String, Object>> received() {
        return new ArrayList<>(received);
    }

    public List<Map<String, Object>> received(int cmd) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> command : received()) {
            if ((Integer) command.get("cmd") == cmd) {
                list.add(command);
            }
        }
        return list;
    }

    private static Map<String, Object> weight(double kg) {
        Map<String, Object> values = new HashMap<>();
        values.put("weight_g", (int) Math.round(kg * 1000));
        values.put("precision_kg", 2);
        values.put("precision_lb", 1);
        return values;
    }

    private static List<Double> list(double... values) {
        List<Double> list = new ArrayList<>();
        for (double value : values) {
            list.add(value);
        }
        return list;
    }

    private void send(int cmd, Map<String, Object> values, Object... more) {
        for (int i = 0; i + 1 < more.length; i += 2) {
            values.put((String) more[i], more[i + 1]);
        }
        radio.execute(() -> {
            values.put("package_index", packageIndex++ & 0xff);
            values.put("unit", unit);
            BluetoothGattCharacteristic notify;
            BluetoothGattCallback callback;
            synchronized (this) {
                notify = gatt.getService(SCALE).getCharacteristic(NOTIFY);
                callback = phone;
            }
            // Packets reach the phone's callback whether or not it has written the enable value to
            // the 0xFFB2 client configuration descriptor, unlike a BLE peripheral, which sends
            // notifications only after that write.
            for (byte[] packet : codec.encodeData(values, cmd)) {
                notify.setValue(packet);
                callback.onCharacteristicChanged(gatt, notify);
            }
        });
    }

    private synchronized void onWritten(byte[] data) {
        ICBleProtocolPacketData packet = fromPhone.addData(data);
        if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            received.addAll(fromPhone.decodeData(packet.data, 0));
        }
    }

    /**
     * Hands the phone's requests on to its callback as the scale answers them: writes to 0xFFB1
     * are read, and descriptor writes are confirmed after the call returns, as over the air (a
     * write to a user description is refused); switching on 0xFFB2 notifications makes the scale
     * send its 0xA1 packet.
     */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Radio(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(WRITE)) {
                onWritten(c.getValue());
            }
            phone.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            phone.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            phone.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean notifyOn = d.getCharacteristic().getUuid().equals(NOTIFY) && d.getUuid().equals(CLIENT_CONFIG)
                    && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean refused = d.getUuid().equals(USER_DESCRIPTION);
            if (refused) {
                refusedDescriptorWrites++;
            }
            radio.schedule(() -> {
                phone.onDescriptorWrite(g, d, refused ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED : status);
                if (notifyOn && sendsDeviceInfo) {
                    sendDeviceInfo();
                }
            }, 20, TimeUnit.MILLISECONDS);
        }
    }
}
