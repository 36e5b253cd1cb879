/*
 * Exercises the Wi-Fi setup screen against a module that answers over UDP. openSmartLink sets
 * Robolectric's WifiManager to report a connection to SpaNet, checks that the screen fills in that
 * SSID, and types the password. One test has the module answer and checks what it received; the
 * other points the linker at a port where nothing listens, with a one-second timeout.
 */
package com.quamedor.xspa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standins.StandIns;

public class SmartLinkTest extends AppTestBase {

    private static SmartLinkActivity openSmartLink(String email) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("SpaNet");
        // The screen takes the SSID from the WifiManager's connection info, so this must be set
        // before the screen opens.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        account(email, "pw");
        MainActivity main = logIn(email, "pw");
        shadowOf(main).clickMenuItem(R.id.action_smartlink);
        SmartLinkActivity smartLink = next(main, SmartLinkActivity.class);
        assertEquals("SpaNet", ((TextView) smartLink.findViewById(R.id.edit_ssid)).getText().toString());
        type(smartLink, R.id.edit_wifi_password, "wifi-secret");
        return smartLink;
    }

    @Test
    public void moduleGetsTheWifiAndAnswers() throws Exception {
        SmartLinkActivity smartLink = openSmartLink("wifi@spa.test");
        click(smartLink, R.id.btn_confirm);
        waitForToast(smartLink.getString(R.string.smartlink_completed));
        // StandIns.module recorded the SSID and password from the datagram the linker sent.
        assertEquals("SpaNet", StandIns.module.ssid());
        assertEquals("wifi-secret", StandIns.module.password());
    }

    @Test
    public void noAnswerTimesOut() throws Exception {
        SmartLinkActivity smartLink = openSmartLink("nomodule@spa.test");
        String port = System.getProperty("smartlink.port");
        // One past the answering port has nothing listening, and the linker reads these properties
        // on each start, so the change holds for this tap.
        System.setProperty("smartlink.port", String.valueOf(Integer.parseInt(port) + 1));
        System.setProperty("smartlink.timeout", "1");
        try {
            click(smartLink, R.id.btn_confirm);
            waitForToast(smartLink.getString(R.string.smartlink_timeout));
        } finally {
            // Restored in finally so a failure here does not leave later tests on the silent port.
            System.setProperty("smartlink.port", port);
            System.clearProperty("smartlink.timeout");
        }
    }
}
