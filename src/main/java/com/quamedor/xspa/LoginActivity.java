/*
 * Logs a user in with email and password, then fetches the account's bound devices and opens
 * MainActivity with their client ids. Two Retrofit calls run in sequence: login's success callback
 * saves the account to SharedPreferences and calls getDeviceList. One loading dialog stays up
 * across both calls until the device answer or any failure. The shared Defines.funType is set
 * before each request, because NetworkManager.getRequestBody picks the body's fields from it; the
 * sign-up and find-password links set it too, so RegisterActivity opens in the matching mode.
 */
package com.quamedor.xspa;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quamedor.xspa.bean.MessageEntity;
import com.quamedor.xspa.define.Defines;
import com.quamedor.xspa.network.NetworkManager;
import com.quamedor.xspa.response.DeviceListResponse;
import com.quamedor.xspa.utils.tool.MD5Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends Activity {

    private EditText editEmail;

    private EditText editPassword;

    private Button btnLogin;

    private TextView textViewSignUp;

    private TextView textViewFindPassword;

    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.hide();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        editEmail = findViewById(R.id.edit_email);
        editPassword = findViewById(R.id.edit_password);
        btnLogin = findViewById(R.id.btn_login);
        textViewSignUp = findViewById(R.id.textView_sign_up);
        textViewFindPassword = findViewById(R.id.textView_find_password);
        btnLogin.setOnClickListener(listener);
        textViewSignUp.setOnClickListener(listener);
        textViewFindPassword.setOnClickListener(listener);
    }

    /**
     * One listener serves all three views and branches on the clicked view's id; any other id
     * falls through and does nothing.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.btn_login:
                    login();
                    break;
                case R.id.textView_sign_up:
                    // Both links open the same RegisterActivity; only the funType written just
                    // before startActivity decides whether it acts as sign-up or as find-password.
                    Defines.funType = Defines.REGISTER_FUN;
                    startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                    break;
                case R.id.textView_find_password:
                    Defines.funType = Defines.FIND_PASSWORD_FUN;
                    startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                    break;
            }
        }
    };

    /**
     * login
     */
    private void login() {
        // Both fields are trimmed, so input of only spaces counts as empty. Email is checked
        // first: with both empty, only "email is empty! " is shown, and no dialog or request
        // starts.
        final String email = editEmail.getText().toString().trim();
        final String password = editPassword.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(LoginActivity.this, "email is empty! ", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(LoginActivity.this, "password is empty! ", Toast.LENGTH_LONG).show();
            return;
        }
        showLoadingDialog();
        // Must be set before getRequestBody below, which reads it to serialize only email and
        // password for a login.
        Defines.funType = Defines.LOGIN_FUN;
        MessageEntity messageEntity = new MessageEntity();
        MessageEntity.UserEntity userEntity = messageEntity.new UserEntity();
        userEntity.setEmail(email);
        // Only the MD5 hex of the trimmed password is sent, e.g. typing " pw " sends md5("pw").
        userEntity.setPassword(MD5Utils.md5(password));

        NetworkManager.getRequest().login(NetworkManager.getRequestBody(userEntity)).enqueue(new Callback<MessageEntity>() {
            @Override
            public void onResponse(Call<MessageEntity> call, Response<MessageEntity> response) {
                // Success needs both the expected status code and a parsed body; any other answer
                // goes to the error branch.
                if (response.code() == Defines.RESPONSE_SUCCESS && response.body() != null) {
                    MessageEntity.UserEntity user = response.body().getUser();
                    // MainActivity hands the stored password to MQTT as its MD5 hash.
                    SharedPreferences.Editor editor = getSharedPreferences(Defines.USER_DATA, Context.MODE_PRIVATE).edit();
                    editor.putString(Defines.EMAIL_DATA, email);
                    editor.putString(Defines.PASSWORD_DATA, password);
                    editor.putString(Defines.TOKEN_DATA, response.body().getToken());
                    editor.putString(Defines.USERNAME_DATA, user.getName());
                    editor.putString(Defines.USER_ID, user.getId());
                    editor.commit();
                    // The token is kept both in preferences and in the shared Defines.token, and
                    // it is in place before the device list is requested.
                    Defines.token = response.body().getToken();
                    // The loading dialog is left open here; getDeviceList dismisses it when its
                    // own answer arrives.
                    getDeviceList();
                }else {
                    dismissLoadingDialog();
                    try {
                        // The server's error text is shown as is, e.g. "error: wrong email or
                        // password", and the screen stays open for another try.
                        String errorInfo = response.errorBody().string();
                        Toast.makeText(LoginActivity.this, "error: " + errorInfo, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<MessageEntity> call, Throwable t) {
                dismissLoadingDialog();
                Toast.makeText(LoginActivity.this, "error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * get the bound devices, then open the main screen with their client ids
     */
    private void getDeviceList() {
        // Keeps the shared mode in step with this request, as login did before building its body.
        Defines.funType = Defines.GET_DEVICE_FUN;
        NetworkManager.getRequest().getDeviceList().enqueue(new Callback<List<DeviceListResponse>>() {
            @Override
            public void onResponse(Call<List<DeviceListResponse>> call, Response<List<DeviceListResponse>> response) {
                // Dismissed first so the dialog closes on success and on error alike.
                dismissLoadingDialog();
                if (response.code() == Defines.RESPONSE_SUCCESS && response.body() != null) {
                    ArrayList<String> devices = new ArrayList<>();
                    // Client ids keep the server's order; an empty list still opens the main
                    // screen, with an empty "devices" extra.
                    for (DeviceListResponse device : response.body()) {
                        devices.add(device.getClientId());
                    }
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.putStringArrayListExtra("devices", devices);
                    startActivity(intent);
                    // Finishing the login screen keeps it out of the back stack once MainActivity
                    // is open.
                    finish();
                }else {
                    try {
                        String errorInfo = response.errorBody().string();
                        Toast.makeText(LoginActivity.this, "error: " + errorInfo, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<DeviceListResponse>> call, Throwable t) {
                dismissLoadingDialog();
                Toast.makeText(LoginActivity.this, "error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * show loading dialog
     */
    private void showLoadingDialog() {
        // Each call replaces the stored reference, so dismissLoadingDialog only reaches the latest
        // dialog.
        loadingDialog = LoadingDialog.showLoadingDialog(LoginActivity.this, "loading");
    }

    /**
     * dismiss dialog
     */
    private void dismissLoadingDialog() {
        // loadingDialog is null until the first login attempt shows one; the helper also skips a
        // dialog that is no longer showing.
        if (loadingDialog != null) {
            LoadingDialog.dismissLoadingDialog(loadingDialog);
        }
    }
}
