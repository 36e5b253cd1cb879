/*
 * Stand-in for the camera QR code scanner, which the registry does not serve: a plain screen, its
 * views made in code, where the scanned text is typed. OK ends it with the extras the scanner
 * gives: result_type 1 and result_string the text, or result_type 2 when nothing was typed.
 */
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_STRING = "result_string";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText editCode = new EditText(this);
        editCode.setHint("QR code");
        Button btnOk = new Button(this);
        btnOk.setText("OK");
        btnOk.setOnClickListener(v -> {
            String code = editCode.getText().toString().trim();
            Intent result = new Intent();
            if (TextUtils.isEmpty(code)) {
                result.putExtra(RESULT_TYPE, RESULT_FAILED);
            } else {
                result.putExtra(RESULT_TYPE, RESULT_SUCCESS);
                result.putExtra(RESULT_STRING, code);
            }
            setResult(RESULT_OK, result);
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editCode);
        layout.addView(btnOk);
        setContentView(layout);
    }
}
