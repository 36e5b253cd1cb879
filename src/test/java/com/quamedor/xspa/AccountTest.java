/*
 * Drives the account screens through their UI and requests: logging in, signing up, finding and
 * changing a password, signing out, the register screen's field checks per mode, and the JSON body
 * built for each funType. Accounts come from AppTestBase.account, which signs up and binds devices
 * through the app's own requests, and security codes are read from the last mail recorded for an
 * address. Network answers arrive asynchronously, so each step that waits on the server goes
 * through waitUntil or waitForToast before asserting.
 */
package com.quamedor.xspa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.quamedor.xspa.bean.MessageEntity;
import com.quamedor.xspa.define.Defines;
import com.quamedor.xspa.network.NetworkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import okio.Buffer;
import standins.StandIns;

public class AccountTest extends AppTestBase {

    @Test
    public void logInStoresTheAccountAndOpensTheMainScreenWithTheDevices() throws Exception {
        // The account is named "Tester" and has device "1001" bound, which the main screen later
        // receives and shows.
        account("login@spa.test", "secret1", "1001");
        LoginActivity login = launch();
        type(login, R.id.edit_email, "login@spa.test");
        // Counting dialogs before and after proves the empty-password check returned before
        // showLoadingDialog ran.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(login, R.id.btn_login);
        assertEquals("password is empty! ", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        type(login, R.id.edit_password, "wrong");
        click(login, R.id.btn_login);
        // A wrong password is rejected by the server and its error text reaches the toast; the
        // login screen must stay unfinished.
        waitForToast("error: wrong email or password");
        assertFalse(login.isFinishing());

        MainActivity main = logIn("login@spa.test", "secret1");
        assertEquals(Arrays.asList("1001"), main.getIntent().getStringArrayListExtra("devices"));
        SharedPreferences user = main.getSharedPreferences(Defines.USER_DATA, Context.MODE_PRIVATE);
        assertEquals("login@spa.test", user.getString(Defines.EMAIL_DATA, null));
        // The stored password is the typed text; only the login request carries its MD5 hash.
        assertEquals("secret1", user.getString(Defines.PASSWORD_DATA, null));
        assertEquals("Tester", user.getString(Defines.USERNAME_DATA, null));
        assertNotNull(user.getString(Defines.USER_ID, null));
        assertNotNull(Defines.token);
        // The in-memory token and the stored one must be the same value.
        assertEquals(Defines.token, user.getString(Defines.TOKEN_DATA, null));
        assertEquals("Tester", ((TextView) main.findViewById(R.id.textView_user)).getText().toString());
    }

    @Test
    public void signUpRegistersWithTheMailedCodeAndCountsDown() throws Exception {
        LoginActivity login = launch();
        click(login, R.id.textView_sign_up);
        RegisterActivity register = next(login, RegisterActivity.class);
        assertEquals(login.getString(R.string.sign_up), ((TextView) register.findViewById(R.id.textView_title)).getText().toString());
        type(register, R.id.edit_email, "new@spa.test");
        click(register, R.id.textView_get_code);
        // The code request is asynchronous, so the test waits for the mail before checking the
        // countdown.
        waitUntil("the mail", () -> StandIns.account.mail("new@spa.test") != null);
        // While counting down, the get-code link is disabled and its text is a number of seconds
        // ending in " s".
        assertFalse(register.findViewById(R.id.textView_get_code).isEnabled());
        assertTrue(((TextView) register.findViewById(R.id.textView_get_code)).getText().toString().endsWith(" s"));

        type(register, R.id.edit_user_name, "New");
        // Chooses a code that cannot match the mailed one: a mailed "000000" gets "111111", and
        // any other code, say "482913", gets "000000".
        type(register, R.id.edit_valid_code, "000000".equals(code("new@spa.test")) ? "111111" : "000000");
        type(register, R.id.edit_password, "pw");
        type(register, R.id.edit_confirm_password, "pw");
        click(register, R.id.btn_confirm);
        waitForToast("error: wrong security code");

        // The right code is the last six characters of the recorded mail, per AppTestBase.code.
        type(register, R.id.edit_valid_code, code("new@spa.test"));
        click(register, R.id.btn_confirm);
        waitForToast("register success");
        // After a successful sign-up the register screen starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // The new account can log in at once, and the main screen shows the name given at sign-up.
        assertEquals("New", ((TextView) logIn("new@spa.test", "pw").findViewById(R.id.textView_user)).getText().toString());
    }

    @Test
    public void findPasswordSetsTheNewPassword() throws Exception {
        account("forgot@spa.test", "old");
        LoginActivity login = launch();
        click(login, R.id.textView_find_password);
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.edit_email, "forgot@spa.test");
        // account() already mailed a sign-up code to this address, so the test keeps that mail and
        // waits until a different one replaces it.
        String signUpMail = StandIns.account.mail("forgot@spa.test");
        click(register, R.id.textView_get_code);
        waitUntil("the mail", () -> StandIns.account.mail("forgot@spa.test") != signUpMail);
        type(register, R.id.edit_valid_code, code("forgot@spa.test"));
        type(register, R.id.edit_password, "new");
        type(register, R.id.edit_confirm_password, "new");
        click(register, R.id.btn_confirm);
        waitForToast("find password success");
        // logIn only returns once the login screen finishes, so a non-null result means the new
        // password was accepted.
        assertNotNull(logIn("forgot@spa.test", "new"));
    }

    @Test
    public void changePasswordNeedsTheOldOneAndReplacesIt() throws Exception {
        account("change@spa.test", "old");
        MainActivity main = logIn("change@spa.test", "old");
        shadowOf(main).clickMenuItem(R.id.action_changePassword);
        RegisterActivity register = next(main, RegisterActivity.class);
        assertEquals(main.getString(R.string.change_password), ((TextView) register.findViewById(R.id.textView_title)).getText().toString());
        type(register, R.id.edit_email, "change@spa.test");
        // In change-password mode the password field holds the old password and the confirm field
        // the new one.
        type(register, R.id.edit_password, "old");
        type(register, R.id.edit_confirm_password, "new");
        click(register, R.id.btn_confirm);
        waitForToast("change password success");
        // Success reports RESULT_OK back to the main screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        LoginActivity login = launch();
        type(login, R.id.edit_email, "change@spa.test");
        type(login, R.id.edit_password, "old");
        click(login, R.id.btn_login);
        // The old password now fails at the server, while the new one logs in below.
        waitForToast("error: wrong email or password");
        assertNotNull(logIn("change@spa.test", "new"));
    }

    @Test
    public void signOutClearsTheAccountAndOpensTheLoginScreen() throws Exception {
        account("out@spa.test", "pw");
        MainActivity main = logIn("out@spa.test", "pw");
        // Signing out finishes the main screen, starts LoginActivity and removes email, password
        // and token from the preferences.
        shadowOf(main).clickMenuItem(R.id.action_signOut);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences user = main.getSharedPreferences(Defines.USER_DATA, Context.MODE_PRIVATE);
        assertNull(user.getString(Defines.EMAIL_DATA, null));
        assertNull(user.getString(Defines.PASSWORD_DATA, null));
        assertNull(user.getString(Defines.TOKEN_DATA, null));
    }

    /**
     * Each confirm call leaves the next field empty, so the toasts show the order in which each
     * mode checks its fields and that a failed check stops before any request.
     */
    @Test
    public void registerScreenChecksTheFieldsOfEachMode() throws Exception {
        // sign up: every field, and the two passwords alike
        Defines.funType = Defines.REGISTER_FUN;
        // A fresh activity is built after each mode change, so the screen starts in that mode.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        confirm(register, "username is empty! ");
        type(register, R.id.edit_user_name, "A");
        confirm(register, "email is empty! ");
        type(register, R.id.edit_email, "a@spa.test");
        confirm(register, "security is empty! ");
        type(register, R.id.edit_valid_code, "123456");
        confirm(register, "password is empty! ");
        type(register, R.id.edit_password, "one");
        confirm(register, "confirm password is empty! ");
        type(register, R.id.edit_confirm_password, "two");
        confirm(register, "password is not the same! ");

        // find password: no user name
        Defines.funType = Defines.FIND_PASSWORD_FUN;
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        confirm(register, "email is empty! ");
        type(register, R.id.edit_email, "a@spa.test");
        confirm(register, "security is empty! ");
        type(register, R.id.edit_valid_code, "123456");
        type(register, R.id.edit_password, "one");
        type(register, R.id.edit_confirm_password, "two");
        confirm(register, "password is not the same! ");

        // change password: old and new password, which differ
        Defines.funType = Defines.CHANGE_PASSWORD_FUN;
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.edit_email, "a@spa.test");
        confirm(register, "origin password is empty! ");
        type(register, R.id.edit_password, "one");
        confirm(register, "new password is empty! ");
    }

    /**
     * Clicks confirm and asserts both the expected toast and that no loading dialog was shown.
     */
    private static void confirm(RegisterActivity register, String toast) {
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(register, R.id.btn_confirm);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void requestBodyFollowsTheOperation() throws Exception {
        // One user with every settable field filled; each funType must pick out only its own
        // fields, in a fixed order.
        MessageEntity.UserEntity user = new MessageEntity().new UserEntity();
        user.setName("n");
        user.setEmail("e");
        user.setValidCode("c");
        user.setPassword("p");
        user.setNewPassword("q");
        user.setClientId("d");
        assertEquals("{\"email\":\"e\",\"password\":\"p\"}", body(Defines.LOGIN_FUN, user));
        assertEquals("{\"name\":\"n\",\"email\":\"e\",\"validCode\":\"c\",\"password\":\"p\"}", body(Defines.REGISTER_FUN, user));
        assertEquals("{\"email\":\"e\",\"validCode\":\"c\",\"password\":\"p\"}", body(Defines.FIND_PASSWORD_FUN, user));
        assertEquals("{\"email\":\"e\",\"password\":\"p\",\"newPassword\":\"q\"}", body(Defines.CHANGE_PASSWORD_FUN, user));
        // UserEntity has no setter for type, so the code request sends its default 0.
        assertEquals("{\"email\":\"e\",\"type\":0}", body(Defines.GET_VALID_CODE, user));
        assertEquals("{\"clientId\":\"d\"}", body(Defines.BIND_DEVICE_FUN, user));
        // The device-list mode serializes the same clientId body as binding.
        assertEquals("{\"clientId\":\"d\"}", body(Defines.GET_DEVICE_FUN, user));
    }

    private static String body(int funType, MessageEntity.UserEntity user) throws Exception {
        // getRequestBody reads the shared funType, so it is set first.
        Defines.funType = funType;
        Buffer buffer = new Buffer();
        // The RequestBody is written into an okio Buffer and read back as UTF-8 text for an exact
        // comparison.
        NetworkManager.getRequestBody(user).writeTo(buffer);
        return buffer.readUtf8();
    }
}
