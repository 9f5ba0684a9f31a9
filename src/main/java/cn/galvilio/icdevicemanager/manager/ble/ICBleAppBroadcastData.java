/*
 * Plain holder with public fields and no checks; time is in milliseconds but startTime in seconds,
 * so convert before comparing them.
 */
package cn.galvilio.icdevicemanager.manager.ble;

import android.os.ParcelUuid;

import java.util.List;

/**
 * One payload that the app advertises: its bytes, the service UUIDs that carry them, how long it
 * runs (ms) and when it started (epoch seconds, 0 until it is on air).
 */
public class ICBleAppBroadcastData {
    public byte[] data;
    public List<ParcelUuid> uuids;
    public int time;
    public int startTime;
}
