/*
 * Edits a temperature schedule made of a mode (standard, economy or sleep), a set temperature from
 * 10 to 40, and two start/end time windows picked with hour and minute spinners. onCreate fills
 * the spinners, and if the launching intent carries a JSON "setting" extra, it parses that with
 * Gson into a SettingEntity and selects the matching items through setSettingData. Confirming
 * reads every spinner back into a new SettingEntity and returns it as JSON under the same key with
 * RESULT_OK, while back returns RESULT_CANCELED. The chosen mode lives in the static m_mode, which
 * onClickMode updates along with the mode buttons' backgrounds.
 */
package com.quamedor.xspa;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quamedor.xspa.bean.SettingEntity;
import com.quamedor.xspa.define.Defines;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends Activity {

    private Spinner spinSetTemp;
    private Spinner spinStartHour1;
    private Spinner spinStartMinute1;
    private Spinner spinEndHour1;
    private Spinner spinEndMinute1;
    private Spinner spinStartHour2;
    private Spinner spinStartMinute2;
    private Spinner spinEndHour2;
    private Spinner spinEndMinute2;
    private Button btnBack;
    private Button btnConfirm;
    private TextView textStandard;
    private TextView textEconomy;
    private TextView textSleep;
    //standard - 3    economy - 2    sleep - 1
    private static int m_mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.hide();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Reset to standard on each creation; the mode buttons are redrawn only when onClickMode
        // runs, either through setSettingData or through a tap.
        m_mode = Defines.MODE_STANDARD;
        initView();
        List<Integer> setTempList = new ArrayList<>();
        List<Integer> startHourList = new ArrayList<>();
        List<Integer> startMinuteList = new ArrayList<>();

        // A spinner position equals the value minus 10 for temperature (position 0 is 10, position
        // 30 is 40), and equals the value itself for hours 0 to 23 and minutes 0 to 59;
        // setSettingData relies on this mapping.
        for (Integer i = 10; i <= 40; i++) {
            setTempList.add(i);
        }
        for (Integer i = 0; i <= 23; i++) {
            startHourList.add(i);
        }
        for (Integer i = 0; i <= 59; i++) {
            startMinuteList.add(i);
        }

        // set Temperature
        ArrayAdapter<Integer> setTempAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, setTempList);
        setTempAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        spinSetTemp.setAdapter(setTempAdapter);

        // set hour
        ArrayAdapter<Integer> startHourAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, startHourList);
        startHourAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        // One adapter feeds all four hour spinners, and each spinner keeps its own selection while
        // sharing the list.
        spinStartHour1.setAdapter(startHourAdapter);
        spinStartHour2.setAdapter(startHourAdapter);
        spinEndHour1.setAdapter(startHourAdapter);
        spinEndHour2.setAdapter(startHourAdapter);

        // set minute
        ArrayAdapter<Integer> endAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, startMinuteList);
        endAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        spinStartMinute1.setAdapter(endAdapter);
        spinStartMinute2.setAdapter(endAdapter);
        spinEndMinute1.setAdapter(endAdapter);
        spinEndMinute2.setAdapter(endAdapter);

        // Without the extra, every spinner stays at position 0, which means temperature 10 and
        // times of 0:00.
        String settingString = getIntent().getStringExtra("setting");
        if (settingString != null) {
            SettingEntity settingEntity = new Gson().fromJson(settingString, SettingEntity.class);
            setSettingData(settingEntity);
        }
    }

    private void initView() {
        textStandard = findViewById(R.id.textView_standard);
        textEconomy = findViewById(R.id.textView_economy);
        textSleep = findViewById(R.id.textView_sleep);
        textStandard.setOnClickListener(listener);
        textEconomy.setOnClickListener(listener);
        textSleep.setOnClickListener(listener);
        spinSetTemp = findViewById(R.id.spin_setTemp);
        spinStartHour1 = findViewById(R.id.spin_startHour1);
        spinStartMinute1 = findViewById(R.id.spin_startMinute1);
        spinEndHour1 = findViewById(R.id.spin_endHour1);
        spinEndMinute1 = findViewById(R.id.spin_endMinute1);
        spinStartHour2 = findViewById(R.id.spin_startHour2);
        spinStartMinute2 = findViewById(R.id.spin_startMinute2);
        spinEndHour2 = findViewById(R.id.spin_endHour2);
        spinEndMinute2 = findViewById(R.id.spin_endMinute2);
        btnBack = findViewById(R.id.btn_back);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnBack.setOnClickListener(listener);
        btnConfirm.setOnClickListener(listener);
    }

    @Override
    public void onBackPressed() {
        // Cancelling returns no setting; the intent's MainActivity target serves only as result
        // data.
        Intent backIntent = new Intent(this, MainActivity.class);
        setResult(RESULT_CANCELED, backIntent);
        finish();
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.btn_back:
                    onBackPressed();
                    break;
                case R.id.btn_confirm:
                    sendSettingData();
                    break;
                case R.id.textView_standard:
                    onClickMode(Defines.MODE_STANDARD);
                    break;
                case R.id.textView_economy:
                    onClickMode(Defines.MODE_ECONOMY);
                    break;
                case R.id.textView_sleep:
                    onClickMode(Defines.MODE_SLEEP);
                    break;
            }
        }
    };

    /**
     * select mode
     */
    private void onClickMode(int mode) {
        // Stored even when the mode matches none of the three branches, in which case no
        // background changes.
        m_mode = mode;
        if (mode == Defines.MODE_STANDARD) {
            textStandard.setBackgroundResource(R.drawable.standard_able_s);
            textEconomy.setBackgroundResource(R.drawable.economy_disable_s);
            textSleep.setBackgroundResource(R.drawable.sleep_disable_s);
        }else if (mode == Defines.MODE_ECONOMY) {
            textStandard.setBackgroundResource(R.drawable.standard_disable_s);
            textEconomy.setBackgroundResource(R.drawable.economy_able_s);
            textSleep.setBackgroundResource(R.drawable.sleep_disable_s);
        }else if (mode == Defines.MODE_SLEEP) {
            textStandard.setBackgroundResource(R.drawable.standard_disable_s);
            textEconomy.setBackgroundResource(R.drawable.economy_disable_s);
            textSleep.setBackgroundResource(R.drawable.sleep_able_s);
        }
    }

    /**
     * set setting data
     */
    private void setSettingData(SettingEntity settingData) {
        // Applied first so the mode buttons match the loaded mode.
        onClickMode(settingData.getMode());
        // Shifts the temperature to a spinner position: 25 becomes position 15, which shows 25,
        // and anything outside 10 to 40 falls back to position 0, which is 10.
        int setTemp = settingData.getSetTemp() - 10;
        if (setTemp>=0 && setTemp<=30) {
            spinSetTemp.setSelection(setTemp);
        }else {
            spinSetTemp.setSelection(0);
        }

        // Hours and minutes map straight to positions; unlike the temperature, an out-of-range
        // value leaves that spinner's current selection unchanged.
        int startHour1 = settingData.getStartAtHour1();
        if (startHour1>=0 && startHour1<=23) {
            spinStartHour1.setSelection(startHour1);
        }
        int startMinute1 = settingData.getStartAtMinute1();
        if (startMinute1>=0 && startMinute1<=59) {
            spinStartMinute1.setSelection(startMinute1);
        }
        int endHour1 = settingData.getEndAtHour1();
        if (endHour1>=0 && endHour1<=23) {
            spinEndHour1.setSelection(endHour1);
        }
        int endMinute1 = settingData.getEndAtMinute1();
        if (endMinute1>=0 && endMinute1<=59) {
            spinEndMinute1.setSelection(endMinute1);
        }
        int startHour2 = settingData.getStartAtHour2();
        if (startHour2>=0 && startHour2<=23) {
            spinStartHour2.setSelection(startHour2);
        }
        int startMinute2 = settingData.getStartAtMinute2();
        if (startMinute2>=0 && startMinute2<=59) {
            spinStartMinute2.setSelection(startMinute2);
        }
        int endHour2 = settingData.getEndAtHour2();
        if (endHour2>=0 && endHour2<=23) {
            spinEndHour2.setSelection(endHour2);
        }
        int endMinute2 = settingData.getEndAtMinute2();
        if (endMinute2>=0 && endMinute2<=59) {
            spinEndMinute2.setSelection(endMinute2);
        }
    }

    /**
     * send setting data
     */
    private void sendSettingData() {
        // Each value is recovered by parsing the selected Integer's string form, which undoes the
        // position offset: position 15 on the temperature spinner yields 25.
        int setTemp = Integer.parseInt(spinSetTemp.getSelectedItem().toString());
        int startHour1 = Integer.parseInt(spinStartHour1.getSelectedItem().toString());
        int startMinute1 = Integer.parseInt(spinStartMinute1.getSelectedItem().toString());
        int endHour1 = Integer.parseInt(spinEndHour1.getSelectedItem().toString());
        int endMinute1 = Integer.parseInt(spinEndMinute1.getSelectedItem().toString());
        int startHour2 = Integer.parseInt(spinStartHour2.getSelectedItem().toString());
        int startMinute2 = Integer.parseInt(spinStartMinute2.getSelectedItem().toString());
        int endHour2 = Integer.parseInt(spinEndHour2.getSelectedItem().toString());
        int endMinute2 = Integer.parseInt(spinEndMinute2.getSelectedItem().toString());
        SettingEntity settingEntity = new SettingEntity();
        // Taken from the static m_mode, which holds the last mode passed to onClickMode, or
        // standard if none was.
        settingEntity.setMode(m_mode);
        settingEntity.setSetTemp(setTemp);
        settingEntity.setStartAtHour1(startHour1);
        settingEntity.setStartAtMinute1(startMinute1);
        settingEntity.setEndAtHour1(endHour1);
        settingEntity.setEndAtMinute1(endMinute1);
        settingEntity.setStartAtHour2(startHour2);
        settingEntity.setStartAtMinute2(startMinute2);
        settingEntity.setEndAtHour2(endHour2);
        settingEntity.setEndAtMinute2(endMinute2);

        Intent backIntent = new Intent();
        // Uses the same "setting" key and JSON shape that onCreate reads, so this result can be
        // passed back in to reopen the screen with these values.
        String settingStr = new Gson().toJson(settingEntity);
        backIntent.putExtra("setting", settingStr);
        setResult(RESULT_OK, backIntent);
        finish();
    }
}
