// Stand-in for the Qt/C++ side of CartographBluetoothHandler's native methods (see NativeSide).
package com.torsaria.standin;

import com.torsaria.CartographBluetoothHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CartographBluetoothHandler.class)
public class ShadowCartographBluetoothHandler {
    @Implementation
    protected void dataReceived(String id, String chr, byte[] data) {
        NativeSide.record("dataReceived", id, chr, data);
    }

    @Implementation
    protected static void statusChanged(String id, int state, String message) {
        NativeSide.record("statusChanged", id, state, message);
    }
}
