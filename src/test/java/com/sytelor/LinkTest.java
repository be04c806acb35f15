/*
 * Checks the link between the app and the controller over Wi-Fi, over a plain TCP port that never
 * accepts, with checksummed framing, and over a paired Bluetooth device. Each working link must
 * show the firmware banner first and then the polled position. Tests read MyApplication's static
 * flags, such as connectedIP, connectedBT and checksum, to see which path was taken.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LinkTest extends AppTest {
    /**
     * Shared by the Wi-Fi and checksum tests: the banner must appear right after launch, and after
     * twelve more seconds of idling it must give way to the position. Example: ra 5 + 35/60 =
     * 5.5833 h prints as 05h35m00s, and dec -5.5 prints as -05°30'00".
     */
    private void assertBannerThenPosition() {
        controller.ra = 5 + 35 / 60.0;
        controller.dec = -5.5;
        MainActivity main = launchMain(1);
        assertTrue(text(main, R.id.StatusGeneral).endsWith(" 5.1a Ready"));
        idle(12);
        assertEquals("\u03b105h35m00s \u03b4-05\u00b030'00\"", text(main, R.id.StatusGeneral));
    }

    @Test
    public void wifiShowsBannerThenPosition() {
        assertBannerThenPosition();
        assertTrue(MyApplication.connectedIP);
    }

    @Test
    public void anAddressThatTakesNoConnectionLeavesTheScreenFree() throws Exception {
        // Every socket opened while filling the queue is kept, so the finally block can close them
        // all, including the one whose connect timed out.
        List<Socket> queued = new ArrayList<Socket>();
        // A backlog of 1 and no accept() call let the queue fill after a connection or two. The
        // port then takes no more connections, yet it does not refuse them either.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // nothing accepts: once the queue is full, a connect waits
            try {
                // The loop ends only when a connect hits its 200 ms timeout, which shows the queue
                // is full before the app tries this port.
                while (true) {
                    Socket s = new Socket();
                    queued.add(s);
                    s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), full.getLocalPort()), 200);
                }
            } catch (SocketTimeoutException e) { }
            app.saveConnectionAddress("127.0.0.1:" + full.getLocalPort());
            long start = System.currentTimeMillis();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle(2);
            // The whole setup and two idle seconds must finish in under 4 s, so connecting must
            // not block the screen for long against a port that never answers.
            assertTrue(System.currentTimeMillis() - start < 4000);
            assertEquals("No Connection", text(main, R.id.StatusGeneral));
        } finally {
            for (Socket s : queued) s.close();
        }
    }

    @Test
    public void aSlowReplyAfterABlindCommandIsNotLost() {
        launchMain(1);
        // Each reply is delayed 100 ms, so a reply to the blind command may still arrive late,
        // after the next command has been sent.
        controller.replyDelay = 100;
        app.commandBlind("TS");
        // GetRateInfo must still read its own reply and not a stray one. The rate string must come
        // out as 60.000.
        assertTrue(app.GetRateInfo());
        assertEquals("60.000", MyApplication.trackingRateStr);
    }

    @Test
    public void checksumModeOverWifi() {
        ConfigureActivity configure = Robolectric.buildActivity(ConfigureActivity.class).setup().get();
        // Clicking only when the box is unchecked keeps this test from switching checksum mode off
        // if the saved setting already has it on.
        if (!((android.widget.CheckBox) configure.findViewById(R.id.ErrorRecoveryCheckBox)).isChecked())
            configure.findViewById(R.id.ErrorRecoveryCheckBox).performClick();
        assertTrue(app.loadCksumIP());
        assertBannerThenPosition();
        assertTrue(MyApplication.checksum);
    }

    @Test
    public void bluetoothToPairedDevice() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Robolectric's shadow adapter is enabled and given a single bonded device. The Configure
        // screen's paired list therefore has exactly one row, at index 0.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        ConfigureActivity configure = Robolectric.buildActivity(ConfigureActivity.class).setup().get();
        ListView paired = configure.findViewById(R.id.BTAddresslistView1);
        shadowOf(paired).performItemClick(0);
        assertEquals("00:11:22:33:44:55", text(configure, R.id.editAddress));
        configure.findViewById(R.id.buttonAddressAccept).performClick();
        assertEquals("00:11:22:33:44:55", app.loadConnectionAddress());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MyApplication.connectedBT);
        // The app's Bluetooth socket is private, so it is read by reflection. Its shadow gives the
        // device side of both streams.
        BluetoothSocket socket = ReflectionHelpers.getField(main.getApplication(), "btSocket");
        final ShadowBluetoothSocket deviceSide = shadowOf(socket);
        // The controller serves on its own thread, reading what the app writes to the socket and
        // feeding replies back as the app's input. It is a daemon thread so it cannot keep the
        // test JVM alive.
        Thread t = new Thread(() -> {
            try { controller.serve(deviceSide.getOutputStreamSink(), deviceSide.getInputStreamFeeder()); } catch (Exception e) { }
        });
        t.setDaemon(true);
        t.start();
        controller.ra = 5 + 35 / 60.0;
        controller.dec = -5.5;
        // This activity was built directly rather than through launchMain, so two idle seconds let
        // the banner exchange finish before the check.
        idle(2);
        assertTrue(text(main, R.id.StatusGeneral).endsWith(" 5.1a Ready"));
        idle(12);
        assertEquals("\u03b105h35m00s \u03b4-05\u00b030'00\"", text(main, R.id.StatusGeneral));
    }
}
