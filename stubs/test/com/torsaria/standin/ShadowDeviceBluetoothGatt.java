// Stand-in for a Bluetooth LE device's GATT link. Robolectric's shadow answers each descriptor write
// at once; a device takes one operation at a time, refuses another while one is pending, and
// answers the pending one later (completeWrite).
package com.torsaria.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;

@Implements(BluetoothGatt.class)
public class ShadowDeviceBluetoothGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private BluetoothGattDescriptor pending;
    /** The values of the writes the device took, oldest first. */
    public final List<byte[]> written = new ArrayList<>();

    @Implementation
    @Override
    protected synchronized boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (pending != null || isClosed()) {
            return false;
        }
        pending = descriptor;
        written.add(descriptor.getValue().clone());
        return true;
    }

    /** Answers the pending write; false when none is pending. */
    public boolean completeWrite() {
        BluetoothGattDescriptor done;
        synchronized (this) {
            done = pending;
            pending = null;
        }
        if (done != null) {
            getGattCallback().onDescriptorWrite(gatt, done, BluetoothGatt.GATT_SUCCESS);
        }
        return done != null;
    }
}
