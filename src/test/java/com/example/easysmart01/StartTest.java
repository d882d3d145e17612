/*
 * Checks that the plugin answers on its channel after launch. With Bluetooth off, open asks the
 * system to enable it. Once that is accepted, commands advertise and isOn and isAvailable give
 * true.
 */
package com.example.easysmart01;

import static com.example.easysmart01.Example.acceptBluetoothRequest;
import static com.example.easysmart01.Example.call;
import static com.example.easysmart01.Example.launch;
import static com.example.easysmart01.Example.sent;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchesWithThePluginOnItsChannel() {
        launch(false);
        assertEquals("Android 15", call("getPlatformVersion"));
        // A method the plugin does not know comes back through notImplemented.
        assertEquals(Example.NOT_IMPLEMENTED, call("noSuchMethod"));
    }

    @Test
    public void opensBluetoothThroughTheSystem() {
        launch(false);
        assertEquals(false, call("isOn"));
        // open answers true at once, but Bluetooth is on only after the system request is
        // accepted.
        assertEquals(true, call("open"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, acceptBluetoothRequest().intent.getAction());
        assertEquals("head=50010100 data=210203000000000000000000", sent("changeRoom srcAddr=1 destAddr=2 roomId=3"));
        assertEquals(true, call("isOn"));
        assertEquals(true, call("isAvailable"));
    }
}
