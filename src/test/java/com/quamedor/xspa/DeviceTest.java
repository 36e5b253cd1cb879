/*
 * Drives the main screen's device menu under Robolectric: binding a device by scanning a code,
 * rejecting codes that fail their check, switching between bound devices and removing one. Each
 * test creates an account with its devices, logs in and taps a menu item. It then answers the
 * scanner, dialog or permission request the app raises, and checks the result both on screen
 * (toasts, dialog items) and on the server through serverDevices. scan, waitForDialog and pick are
 * the shared steps. pick and waitForDialog both read ShadowAlertDialog's latest dialog, so the
 * wanted dialog must be showing before pick is called.
 */
package com.quamedor.xspa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quamedor.xspa.network.NetworkManager;
import com.quamedor.xspa.service.MyMQTTService;
import com.quamedor.xspa.response.DeviceListResponse;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

public class DeviceTest extends AppTestBase {

    @Test
    public void bindDeviceByQrCodeAfterTheCameraPermission() throws Exception {
        account("qr@spa.test", "pw");
        MainActivity main = logIn("qr@spa.test", "pw");
        shadowOf(main).clickMenuItem(R.id.action_bindDevice);
        assertEquals(MainActivity.REQUEST_CAMERA_PERM, shadowOf(main).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request but never answers it, so the test grants the
        // permission and then calls onRequestPermissionsResult itself, as the system would once
        // the user allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(MainActivity.REQUEST_CAMERA_PERM, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // 1 + 2 + 3 + 4 = 10: the last two digits check the others
        scan(main, "123410");
        waitForToast("bind success");
        // A successful bind starts MyMQTTService; Robolectric queues each started service, and
        // getNextStartedService takes the first one still queued.
        assertEquals(MyMQTTService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The bound id is the code without its two check digits: 123410 binds 1234.
        assertEquals(List.of("1234"), serverDevices());
    }

    @Test
    public void scannedCodesThatBindNothing() throws Exception {
        account("badqr@spa.test", "pw");
        MainActivity main = logIn("badqr@spa.test", "pw");
        // The camera permission is granted before the first tap, so each menu tap opens the
        // scanner straight away with no permission round.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(main).clickMenuItem(R.id.action_bindDevice);
        // 1 + 2 + 3 + 4 = 10, not 99, so the check digits fail.
        scan(main, "123499");
        assertEquals("quick code crc error", ShadowToast.getTextOfLatestToast());
        // a letter, and a code too short to hold the two check digits
        for (String code : new String[]{"12A410", "1"}) {
            // Each code needs its own tap so that the main screen starts a fresh scanner for scan
            // to fill in.
            shadowOf(main).clickMenuItem(R.id.action_bindDevice);
            scan(main, code);
            assertEquals("quick code crc error", ShadowToast.getTextOfLatestToast());
        }

        shadowOf(main).clickMenuItem(R.id.action_bindDevice);
        // The empty code gets its own message, distinct from the check-digit failure above.
        scan(main, "");
        assertEquals("scan quick code error", ShadowToast.getTextOfLatestToast());
        // None of the four scans started the MQTT service or bound a device on the server.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(List.of(), serverDevices());
    }

    @Test
    public void switchDeviceBindsTheOnePicked() throws Exception {
        account("switch@spa.test", "pw", "2001", "2002");
        MainActivity main = logIn("switch@spa.test", "pw");
        // With two devices, login raises the switch dialog; tapping item 0 without confirming is
        // enough to choose 2001, as the status request waited for below shows.
        pick(0, false);
        startMqttService();
        waitUntil("the first device's status request", () -> lastCommand("2001", 0) != null);

        shadowOf(main).clickMenuItem(R.id.action_switchDevice);
        AlertDialog dialog = waitForDialog(main.getString(R.string.menu_switch_device));
        assertArrayEquals(new CharSequence[]{"2001", "2002"}, shadowOf(dialog).getItems());
        // This time item 1 is tapped and Yes is pressed, and the wait passes once a type 0 command
        // reaches 2002.
        pick(1, true);
        waitUntil("the second device's status request", () -> lastCommand("2002", 0) != null);

        // "Yes" without a tap takes the preselected first device, whatever was picked before
        int requests = sentTo("2001", 0).size();
        shadowOf(main).clickMenuItem(R.id.action_switchDevice);
        waitForDialog(main.getString(R.string.menu_switch_device)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Counting 2001's requests before the tap makes this wait need a new one, since 2001
        // already has requests from before the switch.
        waitUntil("the first device's status request again", () -> sentTo("2001", 0).size() > requests);
    }

    @Test
    public void removeDeviceDropsItAndAsksForAnotherWhenItWasBound() throws Exception {
        account("remove@spa.test", "pw", "3001", "3002");
        MainActivity main = logIn("remove@spa.test", "pw");
        // The first device is chosen, so removing it below removes the bound device.
        pick(0, false);

        shadowOf(main).clickMenuItem(R.id.action_removeDevice);
        waitForDialog(main.getString(R.string.menu_remove_device));
        // Item 0 is 3001, the device chosen above; confirming removes it on the server.
        pick(0, true);
        waitForToast("remove device success");
        assertEquals(List.of("3002"), serverDevices());
        // With the bound device gone, the app raises the switch dialog again, listing only what
        // remains.
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.menu_switch_device), shadowOf(select).getTitle());
        assertArrayEquals(new CharSequence[]{"3002"}, shadowOf(select).getItems());
    }

    @Test
    public void permissionsAreAskedAtStartAndAPermanentDenialOpensTheAppSettings() throws Exception {
        account("perm@spa.test", "pw");
        MainActivity main = logIn("perm@spa.test", "pw");
        // Logging in alone asks for camera and fine location together, before any menu tap.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        shadowOf(main).clickMenuItem(R.id.action_bindDevice);
        // The denial is passed in by hand; the app's answer is EasyPermissions' settings dialog,
        // which the library shows by starting AppSettingsDialogHolderActivity.
        main.onRequestPermissionsResult(MainActivity.REQUEST_CAMERA_PERM, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Types the code into the scanner that the main screen opened, and hands its result back. */
    private static void scan(MainActivity main, String code) {
        CaptureActivity capture = next(main, CaptureActivity.class);
        // The scanner's content view holds a layout whose first child is the code field and whose
        // second is the button that returns it; this relies on that child order.
        ViewGroup layout = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText(code);
        layout.getChildAt(1).performClick();
        // Robolectric does not deliver the scanner's result, so it is handed to the main screen as
        // the answer to the intent that started the scanner.
        shadowOf(main).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    private static AlertDialog waitForDialog(String title) {
        // All three checks are needed: the latest dialog can be an earlier one still recorded, one
        // already closed, or one with another title, such as the switch dialog raised at login.
        waitUntil("the dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Acts on the latest dialog only, so call it once the wanted dialog is showing; the positive
     * button is pressed only when confirm is true.
     */
    private static void pick(int item, boolean confirm) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        if (confirm) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** The client ids the server has bound to the signed-in user. */
    private static List<String> serverDevices() throws Exception {
        List<String> devices = new ArrayList<>();
        // execute() runs the request synchronously on the test thread, so the list is current when
        // returned; a null body, as on an error reply, makes the loop throw NullPointerException.
        for (DeviceListResponse device : NetworkManager.getRequest().getDeviceList().execute().body()) {
            devices.add(device.getClientId());
        }
        return devices;
    }
}
