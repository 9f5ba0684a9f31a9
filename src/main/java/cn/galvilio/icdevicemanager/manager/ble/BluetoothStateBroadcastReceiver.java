/*
 * Ignores every broadcast but adapter state changes and forwards the new state code to
 * ICBleHandler.shared(). It is posted so the handler sees it in turn with its other work.
 */
package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.galvilio.icdevicemanager.common.ICThreadManager;

/**
 * Hands each Bluetooth adapter state change to the BLE handler on the SDK's work thread.
 */
public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // A missing extra gives BluetoothAdapter.ERROR, which is forwarded like any other state.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        ICThreadManager.shared().runOnWorkThread(() -> ICBleHandler.shared().onUpdateBleState(state));
    }
}
