/*
 * Runs one Bluetooth LE GATT connection and reports to native code through dataReceived and
 * statusChanged. connectToDevice starts connectGatt with mBluetoothGattCallback. Once connected,
 * that callback discovers services, reads characteristic 0x2A19 once, and subscribes to the other
 * requested characteristics. Subscription writes go through mDescriptorWrites, which sends one
 * write at a time and moves on in onDescriptorWrite. disconnectFromDevice queues the matching
 * disable writes and closes GATT once the queue has drained. The synchronized methods and blocks
 * share the handler's monitor across the caller's thread, the GATT callback thread and the timer
 * threads.
 */
package com.torsaria;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class CartographBluetoothHandler {
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothDevice mDevice = null;
    /**
     * The device address, passed as the id to both native callbacks.
     */
    private String mDeviceId = null;
    private Context mContext = null;
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Requested service UUID to characteristic UUID strings; set by connectToDevice and read in
     * onServicesDiscovered.
     */
    private Map<String, List<String>> mServiceHandlers = null;
    /**
     * Services found and the characteristics subscribed on each; disconnect turns notifications
     * off on exactly these, and a dropped link clears the map.
     */
    private Map<BluetoothGattService, List<BluetoothGattCharacteristic>> mBtServices = new HashMap<>();
    /**
     * Once true, onDescriptorWrite closes GATT when the queue runs empty.
     */
    private boolean mExiting = false;
    // Descriptor writes with their values, oldest first; the head is the one the device is
    // processing.
    private final LinkedList<Pair<BluetoothGattDescriptor, byte[]>> mDescriptorWrites = new LinkedList<>();

    public CartographBluetoothHandler(BluetoothAdapter adapter, BluetoothDevice device, Context context) {
        mBluetoothAdapter = adapter;
        mDevice = device;
        mDeviceId = device.getAddress();
        mContext = context;
    }

    /**
     * autoConnect false asks for a direct connection attempt. True only means the attempt started;
     * the outcome arrives in onConnectionStateChange.
     */
    public boolean connectToDevice(Map<String, List<String>> serviceHandlers) {
        try {
            mBluetoothGatt = mDevice.connectGatt(mContext, false, mBluetoothGattCallback);
            mServiceHandlers = serviceHandlers;
            return true;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Holds the same monitor as the callback blocks. DS_Disconnected is reported in every case,
     * even when no connection was open.
     */
    public synchronized void disconnectFromDevice() {
        try {
            if (mBluetoothGatt != null) {
                // Disable notifications
                Log.i("CC", "Stopping BT device notifications");
                for (Map.Entry<BluetoothGattService, List<BluetoothGattCharacteristic>> entry : mBtServices.entrySet()) {
                    try {
                        List<BluetoothGattCharacteristic> chrs = entry.getValue();
                        for (BluetoothGattCharacteristic chr : chrs) {
                            // 0x2902 is the Client Characteristic Configuration descriptor, which
                            // turns notifications on and off.
                            final BluetoothGattDescriptor descriptor = chr.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            // Characteristics without the descriptor are skipped, and the loop
                            // goes on with the next.
                            if (descriptor == null) {
                                Log.i("CC", "Stopping BT device notifications failed.");
                            } else {
                                queueDescriptorWrite(mBluetoothGatt, descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            }
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Set after the disable writes are queued so that onDescriptorWrite closes the
                // GATT connection once the last of them completes. With none pending, it is
                // closed here.
                mExiting = true;
                // Pending writes use the gatt passed to onDescriptorWrite, so clearing the field
                // below does not stop the queue from draining and closing it.
                if (mDescriptorWrites.isEmpty()) {
                    mBluetoothGatt.close();
                }
                mBluetoothGatt = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        statusChanged(mDeviceId, CartographBackgroundBluetoothService.DS_Disconnected, "");
    }

    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // Discovery follows a connect, and onServicesDiscovered reports the result; a failure
            // to start it is reported as DS_Error.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("CT", "Connected BT");
                try {
                    mBluetoothGatt.discoverServices();
                } catch(Exception ex) {
                    statusChanged(mDeviceId, CartographBackgroundBluetoothService.DS_Error, "Error discovering services.");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("CT", "Disconnected BT");
                // The link is gone, so the client and the services found on it are released.
                synchronized (CartographBluetoothHandler.this) {
                    // Taken under the monitor so disconnectFromDevice cannot walk mBtServices or
                    // use mBluetoothGatt while they are cleared.
                    gatt.close();
                    mBluetoothGatt = null;
                    mBtServices.clear();
                }
                statusChanged(mDeviceId, CartographBackgroundBluetoothService.DS_Disconnected, "");
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (Map.Entry<String, List<String>> entry : mServiceHandlers.entrySet()) {
                    try {
                        final String serviceId = entry.getKey();
                        final BluetoothGattService service = gatt.getService(UUID.fromString(serviceId));
                        // A missing service is logged and skipped; the status still becomes
                        // DS_Connected.
                        if (service == null) {
                            Log.i("CC", "Service not found: " + serviceId);
                        } else {
                            // Setup characteristics
                            final List<BluetoothGattCharacteristic> readyCharacteristics = new ArrayList<>();
                            // Characteristics that the service lacks are skipped without a log.
                            List<String> strChars = entry.getValue();
                            for (final String strChar : strChars) {
                                BluetoothGattCharacteristic chr = service.getCharacteristic(UUID.fromString(strChar));
                                if (chr != null) {
                                    // This characteristic is read once instead of subscribed; its
                                    // value arrives in onCharacteristicRead, and since it is not
                                    // in readyCharacteristics, disconnect leaves it alone.
                                    if (UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb").equals(chr.getUuid())) {
                                        gatt.readCharacteristic(chr);
                                    } else {
                                        readyCharacteristics.add(chr);
                                        // This only routes notifications to the callback on the
                                        // phone; the device starts sending once the descriptor
                                        // write below completes.
                                        gatt.setCharacteristicNotification(chr, true);
                                        // 50ms delay before sending write request
                                        final Timer t = new Timer();
                                        // Each characteristic gets its own Timer. The task runs on
                                        // that timer's thread and cancels the timer so its thread
                                        // ends.
                                        t.schedule(new TimerTask() {
                                            public void run() {
                                                final BluetoothGattDescriptor descriptor = chr.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                                if (descriptor == null) {
                                                    Log.i("CC", "Error writing descriptor " + strChar);
                                                } else {
                                                    queueDescriptorWrite(gatt, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                                }
                                                t.cancel();
                                            }
                                        }, 50L);
                                    }
                                }
                            }
                            // Stored even when no characteristic matched, in which case the list
                            // is empty.
                            mBtServices.put(service, readyCharacteristics);
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Sent before the enable writes, which start 50 ms later, so notifications may not
                // be flowing yet.
                statusChanged(mDeviceId, CartographBackgroundBluetoothService.DS_Connected, "");
            } else {
                Log.w("CC", "onServicesDiscovered received: " + status);
                statusChanged(mDeviceId, CartographBackgroundBluetoothService.DS_Error, "Error discovering services.");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (CartographBluetoothHandler.this) {
                // The write at the head is done, so the next one may go out. Once the last write
                // after disconnect is done, GATT is closed.
                mDescriptorWrites.poll();
                // The head is removed whatever the status, so a failed write is not retried. A
                // false result means the queue is empty.
                if (!writeNextDescriptor(gatt) && mExiting) {
                    try {
                        gatt.close();
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            // The value is forwarded whatever the status, tagged with the characteristic UUID
            // string.
            try {
                dataReceived(mDeviceId, characteristic.getUuid().toString(), characteristic.getValue());
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            try {
                // Carries every notification from a subscribed characteristic.
                dataReceived(mDeviceId, characteristic.getUuid().toString(), characteristic.getValue());
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Only one GATT operation may be pending, so a descriptor write is sent once the writes queued
     * before it have completed.
     */
    private synchronized void queueDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        // A size of 1 means nothing was in flight, so the write goes out now; otherwise
        // onDescriptorWrite sends it later. With three writes queued, the first goes now, the
        // second after the first's callback, and the third after the second's.
        mDescriptorWrites.add(new Pair<>(descriptor, value));
        if (mDescriptorWrites.size() == 1) {
            writeNextDescriptor(gatt);
        }
    }

    /** Sends the write at the head of the queue, dropping those the stack refuses. */
    private synchronized boolean writeNextDescriptor(BluetoothGatt gatt) {
        // The value is set on the descriptor just before each write, because the write sends the
        // descriptor's stored value. A write that goes out stays at the head until
        // onDescriptorWrite removes it. True means one is in flight; false means the queue is
        // empty.
        while (!mDescriptorWrites.isEmpty()) {
            Pair<BluetoothGattDescriptor, byte[]> write = mDescriptorWrites.peek();
            write.first.setValue(write.second);
            if (gatt.writeDescriptor(write.first)) {
                return true;
            }
            Log.i("CC", "Error writing descriptor " + write.first.getCharacteristic().getUuid());
            mDescriptorWrites.poll();
        }
        return false;
    }

    /**
     * Implemented in native code; id is the device address and chr the characteristic UUID string.
     */
    native public void dataReceived(String id, String chr, byte[] data);
    native public static void statusChanged(String id, int state, String message);
}
