package com.quamedor.xspa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamedor.xspa.bean.MessageEntity;
import com.quamedor.xspa.define.Defines;
import com.quamedor.xspa.network.NetworkManager;
import com.quamedor.xspa.service.MyMQTTService;
import com.quamedor.xspa.utils.tool.MD5Utils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standins.StandIns;

/**
 * Starts the stand-ins, and drives the app from its launcher as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The commands the app published, as the broker passed them on. */
    protected static final List<JsonObject> commands = new CopyOnWriteArrayList<>();
    /**
     * There is one listener per JVM, kept across test classes. Nothing here clears commands, so
     * sentTo and lastCommand also see earlier tests' commands and must filter by device.
     */
    private static MqttClient listener;
    private static ServiceController<MyMQTTService> service;

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
        // The listener is created and subscribed only once, for the first test class.
        if (listener == null) {
            listener = new MqttClient(StandIns.brokerTcp, "test-listener", new MemoryPersistence());
            listener.connect();
            // QoS 2 delivers each command exactly once, so the counts from sentTo are exact.
            listener.subscribe(MyMQTTService.PUBLISH_TOPIC, 2, (topic, message) ->
                    commands.add(new Gson().fromJson(new String(message.getPayload(), StandardCharsets.UTF_8), JsonObject.class)));
        }
    }

    /**
     * Runs the main looper, where the network and MQTT callbacks land, until the condition holds:
     * 30 s at most, room for a failed MQTT connect (the service's timeout is 10 s) and its retry.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Each pass idles the main looper so that queued callbacks run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                // The short sleep lets network threads deliver between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static LoginActivity launch() throws Exception {
        // LoginActivity starts with the intent Android would use from the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quamedor.xspa");
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /** Opens the screen that the activity started last, after checking that it is the expected one. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity also removes the intent, so each started screen can be opened
        // only once.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Signs up through the login screen's link, with the code from the stand-in's mail. */
    protected static void signUp(String name, String email, String password) throws Exception {
        LoginActivity login = launch();
        click(login, R.id.textView_sign_up);
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.edit_email, email);
        click(register, R.id.textView_get_code);
        waitUntil("the mail to " + email, () -> StandIns.account.mail(email) != null);
        type(register, R.id.edit_user_name, name);
        type(register, R.id.edit_valid_code, code(email));
        type(register, R.id.edit_password, password);
        type(register, R.id.edit_confirm_password, password);
        click(register, R.id.btn_confirm);
        waitUntil("the sign-up", register::isFinishing);
    }

    /** The security code in the stand-in's last mail to this address, or null. */
    protected static String code(String email) {
        String mail = StandIns.account.mail(email);
        // The code is the mail's last 6 characters, so a mail ending "...123456" gives "123456".
        return mail == null ? null : mail.substring(mail.length() - 6);
    }

    /** A new account with these devices bound to it, set up through the app's own requests. */
    protected static void account(String email, String password, String... devices) throws Exception {
        signUp("Tester", email, password);
        MessageEntity.UserEntity user = new MessageEntity().new UserEntity();
        user.setEmail(email);
        user.setPassword(MD5Utils.md5(password));
        Defines.funType = Defines.LOGIN_FUN;
        // Logs in directly to get a token for bindDevice, then clears it, so the UI login under
        // test starts without one.
        Defines.token = NetworkManager.getRequest().login(NetworkManager.getRequestBody(user)).execute().body().getToken();
        Defines.funType = Defines.BIND_DEVICE_FUN;
        for (String device : devices) {
            user.setClientId(device);
            // Every bind must answer 200.
            assertEquals(200, NetworkManager.getRequest().bindDevice(NetworkManager.getRequestBody(user)).execute().code());
        }
        Defines.token = null;
    }

    protected static MainActivity logIn(String email, String password) throws Exception {
        LoginActivity login = launch();
        type(login, R.id.edit_email, email);
        type(login, R.id.edit_password, password);
        click(login, R.id.btn_login);
        // LoginActivity finishes only after the device list answers, so this waits through both
        // requests.
        waitUntil("the login", login::isFinishing);
        return next(login, MainActivity.class);
    }

    /**
     * Creates and starts the service that the app asked Android to start. One runs at a time: the
     * one before is destroyed, and so is the last one after each test.
     */
    protected static void startMqttService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails unless the next queued service intent is for MyMQTTService.
        assertEquals(MyMQTTService.class.getName(), intent.getComponent().getClassName());
        destroyMqttService();
        // The arguments mean no flags and start id 1.
        service = Robolectric.buildService(MyMQTTService.class, intent).create().startCommand(0, 1);
    }

    @After
    public void stopMqttService() {
        destroyMqttService();
    }

    private static void destroyMqttService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** The commands of this type that the app sent for the device, in order. */
    protected static List<JsonObject> sentTo(String deviceId, int type) {
        List<JsonObject> sent = new ArrayList<>();
        for (JsonObject command : commands) {
            if (deviceId.equals(command.get("deviceId").getAsString()) && command.get("type").getAsInt() == type) {
                sent.add(command);
            }
        }
        return sent;
    }

    /** The last command of this type that the app sent for the device, or null. */
    protected static JsonObject lastCommand(String deviceId, int type) {
        List<JsonObject> sent = sentTo(deviceId, type);
        // Returns null when nothing matched. Otherwise it returns the latest, since commands keeps
        // arrival order.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }
}
