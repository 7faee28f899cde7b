/*
 * Keeps Bluetooth LE connections open for an Android app, with one CartographBluetoothHandler per
 * device address held in mDeviceLookup. A client binds through LocalBinder and calls init to get
 * the adapter, handler thread and notification channel, then calls connectToDevice with the
 * services and characteristics it wants. When the last client unbinds while any device is still
 * connected, the service moves to the foreground with an ongoing notification. A later bind or
 * rebind takes it out of the foreground again. mChangingConfiguration skips that move when the
 * unbind comes just after a configuration change.
 */
package com.torsaria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CartographBackgroundBluetoothService extends Service {

    /**
     * Used both as the log tag and as the name of the handler thread.
     */
    final String TAG = CartographBackgroundBluetoothService.class.getSimpleName();

    private static final String CHANNEL_ID = "channel_bluetooth_updates";
    private static final int REQUEST_CHECK_SETTINGS = 2001;
    /**
     * Set by onConfigurationChanged and cleared by onBind and onRebind; while true, onUnbind does
     * not go foreground.
     */
    private boolean mChangingConfiguration = false;

    /**
     * Read from BaseActivity's counter, which is incremented at the same moment, when this class
     * is first initialized.
     */
    private static final int NOTIFICATION_ID = BaseActivity.SERVICE_ID_COUNTER++;

    /**
     * True while mDeviceLookup holds at least one handler; decides whether an unbind starts
     * foreground mode.
     */
    private boolean mListeningForUpdates = false;

    /**
     * Connection states that the handler passes to the native statusChanged callback.
     */
    public static final int DS_Disconnected = 0;
    public static final int DS_Connecting = 1;
    public static final int DS_Connected = 2;
    public static final int DS_Error = 3;

    /**
     * In-process clients cast the binder from onBind to this type and call getService to reach
     * this instance directly.
     */
    public class LocalBinder extends Binder {
        CartographBackgroundBluetoothService getService() {
            return CartographBackgroundBluetoothService.this;
        }
    }

    private BluetoothAdapter mBluetoothAdapter = null;
    private final IBinder mBinder = new CartographBackgroundBluetoothService.LocalBinder();
    private NotificationManager mNotificationManager = null;
    private Handler mServiceHandler = null;
    /**
     * Keyed by the address string given to connectToDevice, so each address has at most one
     * handler.
     */
    private Map<String, CartographBluetoothHandler> mDeviceLookup = new HashMap<>();

    /**
     * Sets up the Bluetooth adapter, handler thread and notification channel.
     * Returns whether a Bluetooth adapter is available.
     */
    public boolean init() {
        // Setup runs only while no adapter is held, so a later call after success just returns
        // true, and a call after a null adapter tries again.
        if (mBluetoothAdapter == null) {
            try {
                // Returns null on hardware without Bluetooth, which makes init return false.
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                HandlerThread handlerThread = new HandlerThread(TAG);
                handlerThread.start();
                mServiceHandler = new Handler(handlerThread.getLooper());
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist from Android O on, and the foreground notification
                // names CHANNEL_ID, so the channel has to exist before onUnbind posts it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = BaseActivity.getAppName();
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(channel);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return mBluetoothAdapter != null;
    }

    /**
     * Setup waits for init; until init finds an adapter, connectToDevice returns false.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The result is read and dropped, so the notification extra has no effect here. When the
        // system recreates the service after killing it (START_STICKY), the intent is null.
        if (intent != null) {
            intent.getBooleanExtra(getApplicationContext().getPackageName() + ".started_from_bluetooth_notification",
                    false);
        }

        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An unbind that follows this change comes from a client being recreated, so onUnbind will
        // not go foreground for it.
        mChangingConfiguration = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (mListeningForUpdates) {
            // A client is bound again, so the foreground state ends and true also removes the
            // notification.
            stopForeground(true);
        }
        mChangingConfiguration = false;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        if (mListeningForUpdates) {
            stopForeground(true);
        }
        mChangingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Last client unbound from service");

        // Goes foreground only on a real unbind, after init found an adapter, and while a device
        // is connected.
        if (!mChangingConfiguration && mBluetoothAdapter != null) {
            /* Show notification if listening */
            if (mListeningForUpdates) {
                Log.i(TAG, "Starting Bluetooth foreground service");
                startForeground(NOTIFICATION_ID, getNotification());
            }
        }
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again.
        return true;
    }

    @Override
    public void onDestroy() {
        if (mServiceHandler != null) {
            // Clears pending work on the handler thread and ends the thread.
            mServiceHandler.removeCallbacksAndMessages(null);
            mServiceHandler.getLooper().quitSafely();
        }
    }

    /**
     * Each value in servicesIn lists characteristic UUIDs joined by ';', so "A" -> "B;C" becomes
     * "A" -> [B, C]. Returns false when there is no adapter, the id is not a valid address, or
     * connectGatt throws.
     */
    public boolean connectToDevice(String deviceId, HashMap<String, String> servicesIn) {
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Bluetooth adapter is NULL");
            return false;
        }
        Map<String, List<String>> serviceHandlers = new HashMap<>();

        for (Map.Entry<String, String> entry : servicesIn.entrySet()) {
            String serviceHandle = entry.getKey();
            String charHandles = entry.getValue();
            // String.split drops trailing empty strings, so "B;C;" also gives [B, C].
            List<String> lst = Arrays.asList(charHandles.split(";"));
            serviceHandlers.put(serviceHandle, lst);
        }

        BluetoothDevice device = null;
        try {
            // A malformed address makes getRemoteDevice throw IllegalArgumentException, which
            // leaves device null and returns false.
            device = mBluetoothAdapter.getRemoteDevice(deviceId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (device == null) {
            Log.e(TAG, "Bluetooth device is NULL");
            return false;
        }
        CartographBluetoothHandler deviceHandler = new CartographBluetoothHandler(mBluetoothAdapter, device, this);
        if (deviceHandler.connectToDevice(serviceHandlers)) {
            // The handler is stored only once connectGatt has been started; a second connect for
            // the same id disconnects the older handler that it replaces.
            disconnectFromDevice(deviceId);
            mDeviceLookup.put(deviceId, deviceHandler);
            // A later unbind will now keep the service in the foreground.
            mListeningForUpdates = true;
            return true;
        }
        return false;
    }

    /**
     * Does nothing for an unknown id; removing the last handler clears mListeningForUpdates.
     */
    public void disconnectFromDevice(String deviceId) {
        if (mDeviceLookup.containsKey(deviceId)) {
            mDeviceLookup.get(deviceId).disconnectFromDevice();
            mDeviceLookup.remove(deviceId);
            mListeningForUpdates = !mDeviceLookup.isEmpty();
        }
    }

    /**
     * getIdentifier returns 0 when no drawable has that name; -1 comes back only when the lookup
     * throws.
     */
    private int getDrawableResourceId(String name) {
        try {
            return this.getResources().getIdentifier(name, "drawable", this.getPackageName());
        } catch(Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Ongoing notification shown while in the foreground; its Show action opens BaseActivity.
     */
    private Notification getNotification() {
        Intent intent = new Intent(this, CartographBackgroundBluetoothService.class);
        intent.putExtra(getApplicationContext().getPackageName() + ".started_from_bluetooth_notification", true);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // keeping the old ones.
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent launchMainActivity = new Intent(this, BaseActivity.class);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, launchMainActivity,
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .addAction(getDrawableResourceId("notification_icon"), "Show", activityPendingIntent)
                .setContentTitle(BaseActivity.getAppName() + " Bluetooth")
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setSmallIcon(getDrawableResourceId("notification_icon"))
                .setWhen(System.currentTimeMillis());
        // Set the Channel ID for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID); // Channel ID
        }
        return builder.build();
    }
}
