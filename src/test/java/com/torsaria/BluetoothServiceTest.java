/*
 * Exercises CartographBackgroundBluetoothService against Robolectric's Bluetooth shadows: binding,
 * connecting to one peripheral, subscribing to notifications through each characteristic's CCCD,
 * reading the battery level, disconnecting and going foreground when the last client unbinds.
 * connect builds the peripheral's service, lets the link come up and completes every descriptor
 * write the service queues; the tests then check the written values, the native statusChanged and
 * dataReceived calls and whether the gatt is closed. Exceptions thrown on the service's timer
 * threads are collected instead of ending the run, and the default handler is restored after each
 * test.
 */
package com.torsaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.res.Configuration;

import com.torsaria.standin.NativeSide;
import com.torsaria.standin.ShadowDeviceBluetoothGatt;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BluetoothServiceTest extends AppTest {
    /**
     * One fixed peripheral; lastGatt looks up the device with this same address.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFYING = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID SECOND = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
    /**
     * Offers notifications but gets no descriptor in connect, so no subscription can be written
     * for it.
     */
    private static final UUID NO_CCCD = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Client characteristic configuration descriptor, the one a client writes to turn a
     * characteristic's notifications on or off.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private ServiceController<CartographBackgroundBluetoothService> binding;
    private BluetoothGattCharacteristic notifying;
    private BluetoothGattCharacteristic battery;
    private final List<Throwable> uncaught = new ArrayList<>();
    /**
     * Kept so restoreUncaughtExceptionHandler can undo the handler connect installs.
     */
    private final Thread.UncaughtExceptionHandler outerHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(outerHandler);
    }

    /** Binds the service and takes it from its binder, as the Qt side does. */
    private CartographBackgroundBluetoothService bind() {
        binding = Robolectric.buildService(CartographBackgroundBluetoothService.class,
                new Intent(RuntimeEnvironment.getApplication(), CartographBackgroundBluetoothService.class)).create();
        // Calls onBind directly and unwraps the LocalBinder, so the test holds the same service
        // object the controller later unbinds and rebinds.
        return ((CartographBackgroundBluetoothService.LocalBinder) binding.get().onBind(binding.getIntent())).getService();
    }

    /**
     * Pairs the arguments into service UUID to semicolon-separated characteristic list:
     * services("s", "a;b") gives {s=a;b}. An odd count throws on the missing value.
     */
    private static HashMap<String, String> services(String... serviceAndCharacteristics) {
        HashMap<String, String> services = new HashMap<>();
        for (int i = 0; i < serviceAndCharacteristics.length; i += 2) {
            services.put(serviceAndCharacteristics[i], serviceAndCharacteristics[i + 1]);
        }
        return services;
    }

    private static BluetoothGatt lastGatt() {
        // Every connection attempt adds a gatt to the shadow device, so the last one belongs to
        // the newest connect.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private static ShadowDeviceBluetoothGatt device(BluetoothGatt gatt) {
        // The gatt's shadow is ShadowDeviceBluetoothGatt, which the tests use to read the written
        // descriptor values and to complete pending writes.
        return Shadow.extract(gatt);
    }

    /**
     * Connects to a peripheral that offers the heart rate service, one of its characteristics
     * without a CCCD, reports the link up and answers the CCCD writes.
     */
    private BluetoothGatt connect(CartographBackgroundBluetoothService service) throws Exception {
        BluetoothGattService offered = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifying = new BluetoothGattCharacteristic(NOTIFYING, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifying.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic second = new BluetoothGattCharacteristic(SECOND, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        second.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        battery = new BluetoothGattCharacteristic(BATTERY, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        battery.setValue(new byte[] { 80 });
        offered.addCharacteristic(notifying);
        offered.addCharacteristic(second);
        offered.addCharacteristic(new BluetoothGattCharacteristic(NO_CCCD, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        offered.addCharacteristic(battery);

        // The second requested service, listing only BATTERY, is not offered by the peripheral;
        // only the heart rate service is discovered.
        assertTrue(service.connectToDevice(ADDRESS, services(SERVICE.toString(), NOTIFYING + ";" + SECOND + ";" + NO_CCCD + ";" + BATTERY,
                "0000180f-0000-1000-8000-00805f9b34fb", BATTERY.toString())));
        BluetoothGatt gatt = lastGatt();
        // Registered before the link comes up, so the discovery that follows the connection finds
        // it.
        shadowOf(gatt).addDiscoverableService(offered);
        // Installed just before the connection starts the timers, so any exception on their
        // threads lands in uncaught.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        shadowOf(gatt).notifyConnection(ADDRESS);
        Thread.sleep(300); // the CCCDs are written after 50 ms timers
        // Each completeWrite answers one pending write and returns false once none is left, so the
        // loop drains them all.
        while (device(gatt).completeWrite()) { }
        return gatt;
    }

    @Test
    public void connectSubscribesReadsBatteryAndReportsData() throws Exception {
        CartographBackgroundBluetoothService service = bind();
        assertTrue(service.init());
        BluetoothGatt gatt = connect(service);

        // one write at a time, each notifying characteristic's once
        assertEquals(2, device(gatt).written.size());
        // Only NOTIFYING and SECOND carry a CCCD, so there are two writes; NO_CCCD is skipped and
        // BATTERY is read, which gives the dataReceived with 80.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, device(gatt).written.get(1));
        // No exception escaped the timer threads.
        assertTrue(uncaught.isEmpty());
        assertLastCall("statusChanged", ADDRESS, CartographBackgroundBluetoothService.DS_Connected, "");
        assertLastCall("dataReceived", ADDRESS, BATTERY.toString(), new byte[] { 80 });

        notifying.setValue(new byte[] { 1, 72 });
        // A notification from the peripheral is passed on as dataReceived, the second such call
        // after the battery read.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifying);
        assertLastCall("dataReceived", ADDRESS, NOTIFYING.toString(), new byte[] { 1, 72 });
        assertEquals(2, calls("dataReceived").size());
    }

    @Test
    public void connectRefusesBadAddressAndMissingInit() {
        CartographBackgroundBluetoothService service = bind();
        // Refused before init.
        assertFalse(service.connectToDevice(ADDRESS, services(SERVICE.toString(), NOTIFYING.toString())));
        assertTrue(service.init());
        // After init the address must still be a valid Bluetooth address.
        assertFalse(service.connectToDevice("not an address", services(SERVICE.toString(), NOTIFYING.toString())));
    }

    @Test
    public void disconnectDisablesNotificationsAndClosesGatt() throws Exception {
        CartographBackgroundBluetoothService service = bind();
        service.init();
        BluetoothGatt gatt = connect(service);
        // Another device's address leaves this connection open.
        service.disconnectFromDevice("11:11:11:11:11:11");
        assertFalse(shadowOf(gatt).isClosed());

        service.disconnectFromDevice(ADDRESS);
        // The disconnect queues descriptor writes; once they are completed, the last value written
        // turns notifications off and the gatt is closed.
        while (device(gatt).completeWrite()) { }
        List<byte[]> written = device(gatt).written;
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, written.get(written.size() - 1));
        assertTrue(shadowOf(gatt).isClosed());
        assertLastCall("statusChanged", ADDRESS, CartographBackgroundBluetoothService.DS_Disconnected, "");

        // Connecting without the link ever coming up, then disconnecting, still closes that gatt.
        assertTrue(service.connectToDevice(ADDRESS, services(SERVICE.toString(), NOTIFYING.toString())));
        BluetoothGatt early = lastGatt();
        service.disconnectFromDevice(ADDRESS);
        assertTrue(shadowOf(early).isClosed());

        // Clears earlier calls so the assertions below see only this connection's status.
        NativeSide.calls.clear();
        BluetoothGatt dropped = connect(service);
        assertLastCall("statusChanged", ADDRESS, CartographBackgroundBluetoothService.DS_Connected, "");
        // Failed service discovery is reported as an error with its message; the link drop that
        // follows closes the gatt and reports the disconnect.
        shadowOf(dropped).getGattCallback().onServicesDiscovered(dropped, BluetoothGatt.GATT_FAILURE);
        assertLastCall("statusChanged", ADDRESS, CartographBackgroundBluetoothService.DS_Error, "Error discovering services.");
        shadowOf(dropped).notifyDisconnection(ADDRESS);
        assertTrue(shadowOf(dropped).isClosed());
        assertLastCall("statusChanged", ADDRESS, CartographBackgroundBluetoothService.DS_Disconnected, "");
    }

    @Test
    public void lastUnbindWithConnectedDeviceGoesForeground() throws Exception {
        CartographBackgroundBluetoothService service = bind();
        service.init();
        // With no device connected, the last unbind does not start the foreground service.
        binding.unbind();
        assertNull(shadowOf(service).getLastForegroundNotification());

        connect(service);
        // An unbind that follows a configuration change does not go foreground even with a device
        // connected.
        service.onConfigurationChanged(new Configuration());
        binding.unbind();
        assertNull(shadowOf(service).getLastForegroundNotification());

        // After a fresh bind, the last unbind with a connected device starts the foreground
        // notification on the bluetooth updates channel, whose action opens BaseActivity.
        binding.rebind();
        binding.unbind();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Torsaria Bluetooth", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertEquals("channel_bluetooth_updates", notification.getChannelId());
        Intent fromNotification = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(BaseActivity.class.getName(), fromNotification.getComponent().getClassName());

        // Binding again stops the foreground state; onStartCommand asks to be restarted sticky
        // when the system recreates the service.
        binding.rebind();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1)); // recreated by the system
        // Once the device is disconnected, unbinding leaves the foreground stopped.
        service.disconnectFromDevice(ADDRESS);
        binding.unbind();
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
