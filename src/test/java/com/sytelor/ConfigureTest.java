/*
 * Tests the connection settings screen. An accepted address is saved and then used to connect, and
 * both checkboxes are saved on every click, with a second click clearing the error recovery
 * choice. An address with an octet over 255 leaves the app unconnected over WiFi, and the status
 * shows No Connection.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConfigureTest extends AppTest {
    private ConfigureActivity acceptAddress(String address) {
        ConfigureActivity configure = Robolectric.buildActivity(ConfigureActivity.class).setup().get();
        ((EditText) configure.findViewById(R.id.editAddress)).setText(address);
        configure.findViewById(R.id.buttonAddressAccept).performClick();
        // Accepting the address closes the screen.
        assertTrue(configure.isFinishing());
        return configure;
    }

    @Test
    public void typedAddressIsSavedAndUsedAndCheckboxesAreSaved() throws Exception {
        String address = app.loadConnectionAddress();
        app.saveConnectionAddress("00:00:00:00:00:00");
        ConfigureActivity configure = Robolectric.buildActivity(ConfigureActivity.class).setup().get();
        assertEquals("", text(configure, R.id.editAddress));
        configure.findViewById(R.id.BluetoothSecureCheckBox).performClick();
        configure.findViewById(R.id.ErrorRecoveryCheckBox).performClick();
        assertTrue(app.loadBluetoothSecure());
        assertTrue(app.loadCksumIP());
        configure.findViewById(R.id.ErrorRecoveryCheckBox).performClick();
        assertFalse(app.loadCksumIP());

        acceptAddress(address);
        assertEquals(address, app.loadConnectionAddress());
        MainActivity main = launchMain(1);
        assertTrue(MyApplication.connectedIP);
        assertTrue(text(main, R.id.StatusGeneral).endsWith("Ready"));
    }

    @Test
    public void anAddressThatIsNoIpAddressDoesNotConnectOverWifi() {
        // 300 is outside an IPv4 octet's range of 0 to 255, and the port is kept from the saved
        // address.
        acceptAddress("127.0.0.300:" + app.loadConnectionAddress().split(":")[1]);
        MainActivity main = launchMain(1);
        assertFalse(MyApplication.connectedIP);
        assertEquals("No Connection", text(main, R.id.StatusGeneral));
    }
}
