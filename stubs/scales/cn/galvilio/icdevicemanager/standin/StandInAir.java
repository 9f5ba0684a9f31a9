// Stand-in for the radio between the scales and the phone (devices are not rebuilt): it puts a
// scale's advertisement in front of the phone's scanner and reads what the phone advertises,
// through Robolectric's Bluetooth shadows.
package cn.galvilio.icdevicemanager.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class StandInAir {

    private StandInAir() {
    }

    public static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Raw advertisement bytes: flags, the name (if any), one 16-bit service UUID (if not 0) and
     * one manufacturer-specific block (if any).
     */
    public static byte[] advertisement(String name, int service16, byte[] manufacturerData) {
        // No length check here: a legacy BLE advertisement carries at most 31 bytes of data, but
        // this builder returns whatever the flags, name, service and manufacturer block add up to.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        if (name != null) {
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            out.write(text.length + 1);
            out.write(0x09);
            out.write(text, 0, text.length);
        }
        if (service16 != 0) {
            out.write(3);
            out.write(0x03);
            out.write(service16 & 0xff);
            out.write(service16 >> 8);
        }
        if (manufacturerData != null) {
            out.write(manufacturerData.length + 1);
            out.write(0xFF);
            out.write(manufacturerData, 0, manufacturerData.length);
        }
        return out.toByteArray();
    }

    /**
     * Every scan that the phone runs receives the advertisement from the device with this
     * address.
     */
    public static void advertise(String macAddr, byte[] advertisement, int rssi) {
        BluetoothAdapter adapter = adapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(macAddr), ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos());
        // Every registered scan callback gets the result directly on the caller's thread, whatever
        // scan filters or settings its scan was started with, unlike Android's scanner, which
        // delivers only results that match the scan's filters.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * The bytes that the phone advertises last, two per 16-bit service UUID; null when it has
     * advertised nothing.
     */
    public static byte[] phoneAdvertisement() {
        AdvertiseData data = shadowOf(adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ParcelUuid uuid : data.getServiceUuids()) {
            int value = (int) (uuid.getUuid().getMostSignificantBits() >>> 32);
            out.write(value >> 8);
            out.write(value & 0xff);
        }
        return out.toByteArray();
    }
}
