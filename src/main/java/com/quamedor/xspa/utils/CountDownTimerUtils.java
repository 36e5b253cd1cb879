package com.quamedor.xspa.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Disables the view and shows the seconds left while it counts down, then gives the view back its
 * text and enables it again.
 */
public class CountDownTimerUtils extends CountDownTimer {

    private final TextView textView;
    private final CharSequence text;

    public CountDownTimerUtils(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
        // The text is read once here, so onFinish restores the label the view had at construction.
        this.text = textView.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setEnabled(false);
        // Integer division rounds down, so 59999 ms left shows "59 s".
        textView.setText((millisUntilFinished / 1000) + " s");
    }

    @Override
    public void onFinish() {
        textView.setText(text);
        textView.setEnabled(true);
    }
}
