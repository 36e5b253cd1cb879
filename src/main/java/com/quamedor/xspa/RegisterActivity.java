/*
 * Drives one screen that serves three account flows, chosen by the shared static Defines.funType:
 * sign-up, password recovery by emailed code, and password change. initView shows or hides the
 * name and code fields and sets the title and hints for the active flow. The confirm button
 * dispatches to register, findPassword or changePassword. Each of those runs isContentValid, shows
 * a loading dialog, builds a MessageEntity.UserEntity from the fields through getUserEntity and
 * sends it through NetworkManager. The callback closes the dialog and either leaves the screen or
 * shows the server's error text, while the get-code link separately posts the email with a flow
 * flag.
 */
package com.quamedor.xspa;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quamedor.xspa.bean.MessageEntity;
import com.quamedor.xspa.define.Defines;
import com.quamedor.xspa.network.NetworkManager;
import com.quamedor.xspa.utils.CountDownTimerUtils;
import com.quamedor.xspa.utils.tool.MD5Utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends Activity {

    private TextView textViewTitle;

    private TextView textViewTitleDetails;

    private EditText editUserName;

    private EditText editEmail;

    /**
     * Hidden in the change flow together with textViewGetCode, and shown in sign-up and recovery.
     */
    private EditText editValidCode;

    /**
     * Holds the new password in sign-up and recovery, but the current password in the change flow.
     */
    private EditText editPassword;

    /**
     * Holds the confirmation in sign-up and recovery, but the new password in the change flow.
     */
    private EditText editConfirmPassword;

    private TextView textViewGetCode;

    private Button btnBack;

    private Button btnConfirm;

    /**
     * Set by showLoadingDialog before each request and closed from the request callbacks; it stays
     * null until the first request is made.
     */
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar is hidden, and the layout's own title text and back button take its
        // place.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.hide();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }

    private void initView() {
        textViewTitle = findViewById(R.id.textView_title);
        textViewTitleDetails = findViewById(R.id.textView_title_details);
        editUserName = findViewById(R.id.edit_user_name);
        editEmail = findViewById(R.id.edit_email);
        editValidCode = findViewById(R.id.edit_valid_code);
        editPassword = findViewById(R.id.edit_password);
        editConfirmPassword = findViewById(R.id.edit_confirm_password);
        textViewGetCode = findViewById(R.id.textView_get_code);
        btnBack = findViewById(R.id.btn_back);
        btnConfirm = findViewById(R.id.btn_confirm);
        textViewGetCode.setOnClickListener(listener);
        btnConfirm.setOnClickListener(listener);
        btnBack.setOnClickListener(listener);
        // Defines.funType is read once here, so the flow must already be chosen when the activity
        // is created; a value matching none of the branches leaves every view as the layout
        // defines it.
        if ( Defines.funType == Defines.REGISTER_FUN) {
            textViewTitle.setText(getResources().getString(R.string.sign_up));
            editUserName.setVisibility(View.VISIBLE);
            editValidCode.setVisibility(View.VISIBLE);
            textViewGetCode.setVisibility(View.VISIBLE);
            SpannableString passwordHint = new SpannableString(getResources().getString(R.string.password));
            SpannableString confirmPSDHint = new SpannableString(getResources().getString(R.string.confirm_password));
            editPassword.setHint(passwordHint);
            editConfirmPassword.setHint(confirmPSDHint);
        }else if ( Defines.funType == Defines.FIND_PASSWORD_FUN ) {
            textViewTitle.setText(getResources().getString(R.string.find_password));
            editUserName.setVisibility(View.GONE);
            editValidCode.setVisibility(View.VISIBLE);
            textViewGetCode.setVisibility(View.VISIBLE);
            SpannableString passwordHint = new SpannableString(getResources().getString(R.string.password));
            SpannableString confirmPSDHint = new SpannableString(getResources().getString(R.string.confirm_password));
            editPassword.setHint(passwordHint);
            editConfirmPassword.setHint(confirmPSDHint);
        }else if ( Defines.funType == Defines.CHANGE_PASSWORD_FUN ) {
            textViewTitle.setText(getResources().getString(R.string.change_password));
            editUserName.setVisibility(View.GONE);
            editValidCode.setVisibility(View.GONE);
            textViewGetCode.setVisibility(View.GONE);
            SpannableString originPasswordHint = new SpannableString(getResources().getString(R.string.origin_password));
            SpannableString newPasswordHint = new SpannableString(getResources().getString(R.string.new_password));
            editPassword.setHint(originPasswordHint);
            editConfirmPassword.setHint(newPasswordHint);
        }
    }

    @Override
    public void onBackPressed() {
        // The change flow hands RESULT_OK back to the activity that started it; the other flows
        // open LoginActivity and finish this screen, so back leads to the login screen.
        if (Defines.funType == Defines.CHANGE_PASSWORD_FUN) {
            Intent backIntent = new Intent();
            setResult(RESULT_OK, backIntent);
            finish();
        }else {
            startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Shared by the back, confirm and get-code views; the confirm branch reads Defines.funType at
     * click time and does nothing if it matches none of the three flows.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.btn_back:
                    onBackPressed();
                    break;
                case R.id.btn_confirm:
                    if ( Defines.funType == Defines.REGISTER_FUN ) {
                        register();
                    }else if ( Defines.funType == Defines.CHANGE_PASSWORD_FUN ) {
                        changePassword();
                    }else if ( Defines.funType == Defines.FIND_PASSWORD_FUN ) {
                        findPassword();
                    }
                    break;
                case R.id.textView_get_code:
                    getValidCode();
                    break;
            }
        }
    };

    /**
     * get valid code
     */
    private void getValidCode() {
        String email = editEmail.getText().toString();
        // Only an empty field is rejected here; no format check is made before the request.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(RegisterActivity.this, "email is empty! ", Toast.LENGTH_LONG).show();
            return;
        }
        // The countdown helper is given the get-code view, a 60000 ms total and a 1000 ms step,
        // which is 60 steps, and it starts before the request regardless of the request's outcome.
        CountDownTimerUtils mCountDownTimerUtils = new CountDownTimerUtils(textViewGetCode, 60000, 1000);
        mCountDownTimerUtils.start();
        // The flag encodes the flow in the request: 0 for sign-up, 1 for recovery, and the default
        // 0 for any other funType value, since the change flow hides the get-code link.
        int flag = 0;
        if (Defines.funType == Defines.REGISTER_FUN) {
            flag = 0;
        }else if (Defines.funType == Defines.FIND_PASSWORD_FUN) {
            flag = 1;
        }
        // This body is serialized by hand with Gson, and the charset is named in the media type;
        // the other three requests build their bodies through NetworkManager.getRequestBody
        // instead.
        String jsonRequestBody = new Gson().toJson(new Defines.ValidCodeBody(email, flag));
        MediaType mediaType = MediaType.parse("application/json;charset=UTF-8");
        RequestBody body = RequestBody.create(mediaType, jsonRequestBody);

        NetworkManager.getRequest().getValidCode(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only the exact status Defines.RESPONSE_SUCCESS counts as success; any other
                // status is treated as an error and its body text is shown.
                if (response.code() == Defines.RESPONSE_SUCCESS) {
                    Toast.makeText(RegisterActivity.this, "please check your email", Toast.LENGTH_LONG).show();
                }else {
                    try {
                        String errorInfo = response.errorBody().string();
                        Toast.makeText(RegisterActivity.this, "error: " + errorInfo, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        // If reading the error body throws, only the stack trace is logged and no
                        // toast appears.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached on transport failure rather than on an error status; the throwable's
                // message is shown as is.
                Toast.makeText(RegisterActivity.this, "error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * register
     */
    private void register() {
        // On failed validation, isContentValid has already shown the reason, so the method just
        // returns without a request or dialog.
        if (!isContentValid()) {
            return;
        }
        showLoadingDialog();
        // Re-asserts the flow so that getUserEntity, evaluated in the next statement, fills the
        // sign-up fields.
        Defines.funType = Defines.REGISTER_FUN;

        // getUserEntity runs now on the main thread, so the field values at click time are sent,
        // and Retrofit on Android delivers the callbacks on the main thread, so they can touch
        // views directly.
        NetworkManager.getRequest().getRegister(NetworkManager.getRequestBody(getUserEntity())).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The dialog is closed first on both the response and failure paths, so it does
                // not outlive the request.
                dismissLoadingDialog();
                if (response.code() == Defines.RESPONSE_SUCCESS) {
                    Toast.makeText(RegisterActivity.this, "register success", Toast.LENGTH_LONG).show();
                    // On success the login screen opens and this one is finished, so back does not
                    // return to the filled form.
                    Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    try {
                        String errorInfo = response.errorBody().string();
                        Toast.makeText(RegisterActivity.this, "error: " + errorInfo, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissLoadingDialog();
                Toast.makeText(RegisterActivity.this, "error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * change password
     */
    private void changePassword() {
        if (!isContentValid()) {
            return;
        }
        showLoadingDialog();
        // Re-asserts the flow so getUserEntity sends the email, the current password and the new
        // password.
        Defines.funType = Defines.CHANGE_PASSWORD_FUN;

        NetworkManager.getRequest().changePassword(NetworkManager.getRequestBody(getUserEntity())).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissLoadingDialog();
                if (response.code() == Defines.RESPONSE_SUCCESS) {
                    Toast.makeText(RegisterActivity.this, "change password success", Toast.LENGTH_LONG).show();
                    // The intent names MainActivity but serves only as result data for setResult;
                    // no activity is started here.
                    Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                    setResult(RESULT_OK, intent);
                    finish();
                }else {
                    try {
                        String errorInfo = response.errorBody().string();
                        Toast.makeText(RegisterActivity.this, "error: " + errorInfo, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissLoadingDialog();
                Toast.makeText(RegisterActivity.this, "error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * find password
     */
    private void findPassword() {
        if (!isContentValid()) {
            return;
        }
        showLoadingDialog();
        // Re-asserts the flow so getUserEntity sends the email, the code and the new password.
        Defines.funType = Defines.FIND_PASSWORD_FUN;

        NetworkManager.getRequest().findPassword(NetworkManager.getRequestBody(getUserEntity())).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissLoadingDialog();
                if (response.code() == Defines.RESPONSE_SUCCESS) {
                    Toast.makeText(RegisterActivity.this, "find password success", Toast.LENGTH_LONG).show();
                    // Recovery ends the same way as sign-up: the login screen opens and this one
                    // closes.
                    Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    try {
                        String errorInfo = response.errorBody().string();
                        Toast.makeText(RegisterActivity.this, "error: " + errorInfo, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissLoadingDialog();
                Toast.makeText(RegisterActivity.this, "error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * check the input fields required by the current function
     */
    private boolean isContentValid() {
        // All five fields are read and trimmed up front, even the hidden ones; only the fields the
        // current flow uses are checked, so a hidden field never blocks submission.
        String userName = editUserName.getText().toString().trim();
        String email = editEmail.getText().toString().trim();
        String validCode = editValidCode.getText().toString().trim();
        String password = editPassword.getText().toString().trim();
        String confirmPSD = editConfirmPassword.getText().toString().trim();

        // Sign-up checks name, email, code, password and confirmation in order, then their
        // equality; the first failure shows a toast and returns false, so at most one message
        // appears per click.
        if (Defines.funType == Defines.REGISTER_FUN) {
            if (TextUtils.isEmpty(userName)) {
                Toast.makeText(RegisterActivity.this, "username is empty! ", Toast.LENGTH_LONG).show();
                return false;
            }
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(RegisterActivity.this, "email is empty! ", Toast.LENGTH_LONG).show();
                return false;
            }
            if (TextUtils.isEmpty(validCode)) {
                Toast.makeText(RegisterActivity.this, "security is empty! ", Toast.LENGTH_LONG).show();
                return false;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(RegisterActivity.this, "password is empty! ", Toast.LENGTH_LONG).show();
                return false;
            }
            if (TextUtils.isEmpty(confirmPSD)) {
                Toast.makeText(RegisterActivity.this, "confirm password is empty! ", Toast.LENGTH_LONG).show();
                return false;
            }
            if (!password.equals(confirmPSD)) {
                Toast.makeText(RegisterActivity.this, "password is not the same! ", Toast.LENGTH_LONG).show();
                return false;
            }
        }else if (Defines.funType == Defines.CHANGE_PASSWORD_FUN) {
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(RegisterActivity.this, "email is empty! ", Toast.LENGTH_LONG).show();
                return false;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(RegisterActivity.this, "origin password is empty! ", Toast.LENGTH_LONG).show();
                return false;
            }
            if (TextUtils.isEmpty(confirmPSD)) {
                Toast.makeText(RegisterActivity.this, "new password is empty! ", Toast.LENGTH_LONG).show();
                return false;
            }
        }else if (Defines.funType == Defines.FIND_PASSWORD_FUN) {
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(RegisterActivity.this, "email is empty! ", Toast.LENGTH_LONG).show();
                return false;
            }
            if (TextUtils.isEmpty(validCode)) {
                Toast.makeText(RegisterActivity.this, "security is empty! ", Toast.LENGTH_LONG).show();
                return false;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(RegisterActivity.this, "password is empty! ", Toast.LENGTH_LONG).show();
                return false;
            }
            if (TextUtils.isEmpty(confirmPSD)) {
                Toast.makeText(RegisterActivity.this, "confirm password is empty! ", Toast.LENGTH_LONG).show();
                return false;
            }
            if (!password.equals(confirmPSD)) {
                Toast.makeText(RegisterActivity.this, "password is not the same! ", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        // A funType matching none of the branches passes with no checks at all.
        return true;
    }

    /**
     * get user entity
     */
    private MessageEntity.UserEntity getUserEntity() {

        String userName = editUserName.getText().toString().trim();
        String email = editEmail.getText().toString().trim();
        String validCode = editValidCode.getText().toString().trim();
        // Both password fields are trimmed and then passed through MD5Utils.md5, so the entity
        // carries digests rather than the typed text; the confirmation digest is sent only as
        // newPassword in the change flow.
        String password = MD5Utils.md5(editPassword.getText().toString().trim());
        String confirmPSD = MD5Utils.md5(editConfirmPassword.getText().toString().trim());
        MessageEntity messageEntity = new MessageEntity();
        // UserEntity is an inner class, so it is created through a new MessageEntity instance.
        MessageEntity.UserEntity userEntity = messageEntity.new UserEntity();
        // Only the fields the flow needs are set, and the rest keep whatever defaults UserEntity
        // has.
        if (Defines.funType == Defines.REGISTER_FUN) {
            userEntity.setName(userName);
            userEntity.setEmail(email);
            userEntity.setValidCode(validCode);
            userEntity.setPassword(password);
        }else if (Defines.funType == Defines.CHANGE_PASSWORD_FUN) {
            userEntity.setEmail(email);
            userEntity.setPassword(password);
            userEntity.setNewPassword(confirmPSD);
        }else if (Defines.funType == Defines.FIND_PASSWORD_FUN) {
            userEntity.setEmail(email);
            userEntity.setValidCode(validCode);
            userEntity.setPassword(password);
        }
        // For a funType matching none of the branches, the entity is returned with no field set.
        return userEntity;
    }

    /**
     * show loading dialog
     */
    private void showLoadingDialog() {
        // The returned dialog is kept so that dismissLoadingDialog can close it from the request
        // callbacks.
        loadingDialog = LoadingDialog.showLoadingDialog(RegisterActivity.this, "loading");
    }

    /**
     * dismiss dialog
     */
    private void dismissLoadingDialog() {
        // Covers the case where no request has shown a dialog yet.
        if (loadingDialog != null) {
            LoadingDialog.dismissLoadingDialog(loadingDialog);
        }
    }
}
