/*
 * Checks the main screen's panel against a simulated spa: the status and error codes shown from
 * device reports, which controls reach the device, how jet 1 steps through its outputs, the
 * settings screen round trip, and the help and privacy screens. Tests change the device side
 * through StandIns.spa under its lock and then refresh or wait, or feed a report straight in
 * through MainActivity.messageCallback. They read what the app sent through lastCommand, sentTo
 * and commands, where type 0 is a status request and type 1 a control command. connect, with
 * exactly one device, waits until the first report is drawn, so those tests start from a known
 * panel.
 */
package com.quamedor.xspa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standins.StandIns;

public class PanelTest extends AppTestBase {

    /** Logs in with these devices bound and, when one is bound at once, connects to the broker. */
    private static MainActivity connect(String email, String... devices) throws Exception {
        account(email, "pw", devices);
        MainActivity main = logIn(email, "pw");
        // Only a lone device is bound at once; with several, login shows the switch dialog for the
        // caller to answer, and with none nothing is connected.
        if (devices.length == 1) {
            startMqttService();
            // 37℃ is the water temperature the simulated device reports at first, so this wait
            // means its first report has reached the panel.
            waitUntil("the device's status on the panel", () -> text(main, R.id.textView_waterTemp).equals("37℃"));
        }
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(MainActivity main, int id) {
        // Gives the drawable resource the view's background was inflated from, which is how the
        // tests tell the on and off images apart.
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void changeDevice(String deviceId, String field, int value) {
        // Changes the simulated device under its lock; the app sees the change only in a later
        // status reply, hence the refresh taps after these calls.
        synchronized (StandIns.spa) {
            StandIns.spa.status(deviceId).addProperty(field, value);
        }
    }

    private static int deviceValue(String deviceId, String field) {
        synchronized (StandIns.spa) {
            JsonObject status = StandIns.spa.status(deviceId);
            // A field the device has never reported reads as 0, so off and absent compare the
            // same.
            return status.has(field) ? status.get(field).getAsInt() : 0;
        }
    }

    @Test
    public void oneDeviceIsBoundAtOnceAndSeveralAreChosenFrom() throws Exception {
        connect("one@spa.test", "5001");
        // With one device the service starts in connect and a status request has already gone to
        // it.
        assertNotNull(lastCommand("5001", 0));

        MainActivity several = connect("several@spa.test", "5011", "5012");
        assertArrayEquals(new CharSequence[]{"5011", "5012"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // Tapping item 1 chooses 5012 without a confirming button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        startMqttService();
        waitUntil("the chosen device's status", () -> text(several, R.id.textView_waterTemp).equals("37℃") && lastCommand("5012", 0) != null);
        // The device not chosen gets no status request.
        assertNull(lastCommand("5011", 0));

        connect("none@spa.test");
        // No service start is left queued: logging in with no device starts none.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void panelShowsTheStatusAndTheErrorCodes() throws Exception {
        MainActivity main = connect("panel@spa.test", "6001");
        // 38℃ is the set temperature in the first report.
        assertEquals("38℃", text(main, R.id.textView_setTemp));
        assertEquals(View.GONE, main.findViewById(R.id.layout_error).getVisibility());
        // The four changes together give the code HE4E5, the E5 warning text, and the water
        // shortage and heater icons lit.
        changeDevice("6001", "hotCoolErr", 2);
        changeDevice("6001", "flagErr", 1);
        changeDevice("6001", "codeErr", 5);
        changeDevice("6001", "heater", 1);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitUntil("the error codes", () -> text(main, R.id.textView_errCode).equals("HE4E5"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_error).getVisibility());
        assertEquals(main.getString(R.string.warning_E5), text(main, R.id.textView_warning));
        assertEquals(R.drawable.water_shortage_able, background(main, R.id.textView_waterShortage));
        assertEquals(R.drawable.heater_able, background(main, R.id.textView_heater));

        // Clearing the three error fields hides the error row and turns the water shortage icon
        // off again, while heater stays 1.
        changeDevice("6001", "hotCoolErr", 0);
        changeDevice("6001", "flagErr", 0);
        changeDevice("6001", "codeErr", 0);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitUntil("no error", () -> main.findViewById(R.id.layout_error).getVisibility() == View.GONE);
        assertEquals(R.drawable.water_shortage_disable, background(main, R.id.textView_waterShortage));
    }

    @Test
    public void controlsReachTheDeviceOnlyWithThePowerOn() throws Exception {
        MainActivity main = connect("control@spa.test", "7001");
        // The power starts off, so a jet tap only shows a toast and sends no control command.
        click(main, R.id.btn_jet2);
        assertEquals("Power is off", ShadowToast.getTextOfLatestToast());
        assertNull(lastCommand("7001", 1));

        click(main, R.id.btn_power);
        waitUntil("the power on the panel", () -> background(main, R.id.btn_power) == R.drawable.power_able);
        // controls and fields are parallel arrays: btn_jet2 sets jet2H, btn_jet3 sets jet3, and so
        // on.
        int[] controls = {R.id.btn_jet2, R.id.btn_jet3, R.id.btn_jet4, R.id.btn_blower, R.id.btn_light};
        String[] fields = {"jet2H", "jet3", "jet4", "blower", "light"};
        for (int i = 0; i < controls.length; i++) {
            int control = controls[i];
            click(main, control);
            // Each control has its own off image, so the wait passes once the control shows none
            // of the three.
            waitUntil("the panel to show " + fields[i], () -> background(main, control) != R.drawable.jet_disable
                    && background(main, control) != R.drawable.blower_disable && background(main, control) != R.drawable.light_disable);
            // The field name is the assertion message, so a failure names the output that did not
            // reach the device.
            assertEquals(fields[i], 1, deviceValue("7001", fields[i]));
        }
        // The earlier tap on btn_power set the device's power field to 1.
        assertEquals(1, deviceValue("7001", "power"));
    }

    /** Sets the status as a report from the device would, taps jet 1, and gives the jet 1 outputs sent. */
    private static int[] tapJet1(MainActivity main, String device, int pumpType, int heater, int jet1L, int jet1H) {
        // The report goes straight into the callback with power on and three pumps, which keeps
        // jet 1 enabled, so the test sets the panel without going through the broker.
        MainActivity.messageCallback.onMessage("{\"deviceId\":\"" + device + "\",\"status\":{\"power\":1,\"pumpNum\":3,\"pumpType\":"
                + pumpType + ",\"heater\":" + heater + ",\"jet1L\":" + jet1L + ",\"jet1H\":" + jet1H + "}}");
        // Counting jet 1 commands first makes the wait need a new one rather than an earlier
        // command.
        int sent = sentTo(device, 1).size();
        click(main, R.id.btn_jet1);
        waitUntil("the jet 1 command", () -> sentTo(device, 1).size() > sent);
        // The command carries the status with jet1L and jet1H set to the next step.
        JsonObject status = lastCommand(device, 1).getAsJsonObject("status");
        return new int[]{status.get("jet1L").getAsInt(), status.get("jet1H").getAsInt()};
    }

    @Test
    public void jet1CyclesByPumpTypeAndHeater() throws Exception {
        MainActivity main = connect("jet1@spa.test", "8001");
        // pump type 1, heater on: off, low, high, off
        assertArrayEquals(new int[]{1, 0}, tapJet1(main, "8001", 1, 1, 0, 0));
        assertArrayEquals(new int[]{0, 1}, tapJet1(main, "8001", 1, 1, 1, 0));
        assertArrayEquals(new int[]{0, 0}, tapJet1(main, "8001", 1, 1, 0, 1));
        // pump type 1, heater off: low and high only
        assertArrayEquals(new int[]{0, 1}, tapJet1(main, "8001", 1, 0, 0, 0));
        // With the heater off, off (0,0) goes straight to high (0,1), and high goes to low (1,0).
        assertArrayEquals(new int[]{1, 0}, tapJet1(main, "8001", 1, 0, 0, 1));
        // other pump types: high on and off
        assertArrayEquals(new int[]{0, 1}, tapJet1(main, "8001", 0, 1, 0, 0));
        assertArrayEquals(new int[]{0, 0}, tapJet1(main, "8001", 0, 1, 0, 1));
    }

    @Test
    public void jetsAreEnabledByPumpNum() throws Exception {
        // The MQTT service is not started here; reports are fed straight into the callback, so the
        // panel follows them alone.
        account("pumps@spa.test", "pw", "8101");
        MainActivity main = logIn("pumps@spa.test", "pw");
        int[] jets = {R.id.btn_jet1, R.id.btn_jet2, R.id.btn_jet3, R.id.btn_jet4};
        for (int pumpNum = 0; pumpNum <= 4; pumpNum++) {
            MainActivity.messageCallback.onMessage("{\"deviceId\":\"8101\",\"status\":{\"pumpNum\":" + pumpNum + "}}");
            for (int jet = 0; jet < jets.length; jet++) {
                // For example, pumpNum 2 enables jets 1 to 3 (indices 0 to 2) and leaves jet 4
                // off, while pumpNum 4 disables all four.
                assertEquals("pumpNum " + pumpNum + ", jet " + (jet + 1), pumpNum < 4 && jet <= pumpNum, main.findViewById(jets[jet]).isEnabled());
            }
        }
    }

    @Test
    public void settingsShowTheScheduleAndConfirmSendsIt() throws Exception {
        MainActivity main = connect("setting@spa.test", "9001");
        click(main, R.id.btn_power);
        waitUntil("the power on", () -> background(main, R.id.btn_power) == R.drawable.power_able);
        // setTemp 39, startHour1 6 and endHour2 22 are set on the device and read back through a
        // refresh, so the settings screen opens with the device's values.
        changeDevice("9001", "setTemp", 39);
        changeDevice("9001", "startHour1", 6);
        changeDevice("9001", "endHour2", 22);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitUntil("the device's settings on the panel", () -> text(main, R.id.textView_setTemp).equals("39℃"));
        click(main, R.id.textView_mode);
        SettingActivity setting = next(main, SettingActivity.class);
        // assertEquals boxes 39 and compares objects, so this passes only when the spinner items
        // are Integers.
        assertEquals(39, ((Spinner) setting.findViewById(R.id.spin_setTemp)).getSelectedItem());
        assertEquals(6, ((Spinner) setting.findViewById(R.id.spin_startHour1)).getSelectedItem());
        assertEquals(22, ((Spinner) setting.findViewById(R.id.spin_endHour2)).getSelectedItem());
        ((Spinner) setting.findViewById(R.id.spin_setTemp)).setSelection(30 - 10);
        // Tapping sleep is what makes the device's mode 1 below.
        click(setting, R.id.textView_sleep);
        click(setting, R.id.btn_confirm);
        // Robolectric does not deliver the settings result, so it is handed back by hand; confirm
        // put the chosen values in it.
        shadowOf(main).receiveResult(setting.getIntent(), shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        waitUntil("the settings on the device", () -> deviceValue("9001", "setTemp") == 30 && deviceValue("9001", "mode") == 1);
        assertEquals(22, deviceValue("9001", "endHour2"));

        waitUntil("the panel", () -> text(main, R.id.textView_setTemp).equals("30℃"));
        // Back leaves without settings to send, so every command after this count must be a type 0
        // poll, not a type 1 control.
        int sent = commands.size();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingActivity back = next(main, SettingActivity.class);
        click(back, R.id.btn_back);
        shadowOf(main).receiveResult(back.getIntent(), shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        waitUntil("the next poll", () -> commands.size() > sent);
        for (JsonObject command : commands.subList(sent, commands.size())) {
            assertEquals(0, command.get("type").getAsInt());
        }
    }

    /**
     * Collects the text of every TextView below the view, depth first; buttons and edit fields are
     * TextViews too, so their text counts.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void helpExplainsTheWarningsAndErrorCodes() throws Exception {
        // connect with no device stops after login, which is all the help screen needs.
        MainActivity main = connect("help@spa.test");
        shadowOf(main).clickMenuItem(R.id.action_help);
        HelpActivity help = next(main, HelpActivity.class);
        List<String> texts = texts(help.getWindow().getDecorView());
        for (int warning : new int[]{R.string.warning_C, R.string.warning_H, R.string.warning_HH, R.string.warning_E1,
                R.string.warning_E4, R.string.warning_E5, R.string.warning_E6}) {
            assertTrue(texts.contains(main.getString(warning)));
        }
        // The warning text on the panel opens the help screen as well.
        click(main, R.id.textView_warning);
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(help, R.id.btn_back);
        assertTrue(help.isFinishing());
    }

    @Test
    public void privacyShowsTheStatement() throws Exception {
        MainActivity main = connect("privacy@spa.test");
        shadowOf(main).clickMenuItem(R.id.action_privacy);
        // PrivacyActivity is built from the intent the menu tap started, so it opens as the app
        // would open it.
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(texts(privacy.getWindow().getDecorView()).contains(main.getString(R.string.privacy_statement)));
    }
}
