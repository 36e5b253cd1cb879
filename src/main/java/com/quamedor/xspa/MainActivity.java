package com.quamedor.xspa;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.quamedor.xspa.bean.MessageEntity;
import com.quamedor.xspa.bean.SettingEntity;
import com.quamedor.xspa.bean.XspaStatusEntity;
import com.quamedor.xspa.define.Defines;
import com.quamedor.xspa.network.NetworkManager;
import com.quamedor.xspa.response.DeviceListResponse;
import com.quamedor.xspa.service.MyMQTTService;
import com.quamedor.xspa.utils.CheckPermissionUtils;
import com.quamedor.xspa.utils.tool.MD5Utils;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the EasyPermissions callbacks so the camera permission request made by cameraTask
 * reports back here; onRequestPermissionsResult forwards the system result to the library.
 */
public class MainActivity extends Activity  implements EasyPermissions.PermissionCallbacks{
    /**
     * Request code for the camera permission request and for the app settings screen opened when
     * that permission is permanently denied; a result with this code only shows a toast in
     * onActivityResult.
     */
    public static final int REQUEST_CAMERA_PERM = 101;
    private Dialog loadingDialog;
    /**
     * Views are static so the static messageCallback and setJetEnabled can update them; initView
     * sets them, so they refer to the views of the latest instance.
     */
    private static Button btnJet1;
    private static Button btnJet2;
    private static Button btnJet3;
    private static Button btnJet4;
    private static Button btnBlower;
    private static Button btnLight;
    private static Button btnPower;
    private static TextView textUser;

    private static TextView textWarning;
    private static TextView textErrCode;
    private static LinearLayout layoutError;

    private static TextView textWaterTemp;
    private static TextView textSetTemp;
    private static TextView textMode;
    private static TextView textHeater;
    private static TextView textCircPump;
    private static TextView textOzone;
    private static TextView textWaterShortage;
    private static TextView textJet1;
    private static TextView textJet2;

    /**
     * Shared by switchDevice and removeDevice; each of them sets title, items and both buttons
     * again before showing it.
     */
    private static AlertDialog.Builder alertDialogBuilder;

    /**
     * Server device records, filled by showDeviceList in the same order as devices, so one index
     * picks the same device in both lists right after a fetch.
     */
    private static List<DeviceListResponse> deviceListResponses;
    /**
     * Device ids shown in the choice dialogs: first taken from the launching intent, then rebuilt
     * from each server list, and appended to after a successful bind.
     */
    private static ArrayList<String> devices;
    /**
     * Item picked in switchDevice or removeDevice; read when Yes is tapped and again when the
     * remove response arrives.
     */
    private static int deviceSelectIndex = 0;

    /**
     * Latest instance, used by the static messageCallback to read string resources.
     */
    private static MainActivity mainActivity;
    /**
     * The object that is both published and received; status is its inner Status, held separately
     * so edits go into it and controlDevice puts it back before sending.
     */
    private static XspaStatusEntity xspaStatusEntity;
    private static XspaStatusEntity.Status status;

    /**
     * Id of the controlled device with newlines stripped; empty until one is chosen, and both
     * every published message and the incoming filter use it.
     */
    private static String bindDevice = "";
    /**
     * Set once startMQTTService runs; the check timer publishes only while it is true, and
     * sign-out clears it.
     */
    private boolean bStartMqttService = false;
    /**
     * Tells showDeviceList which dialog to open once the list arrives: true for remove, false for
     * switch.
     */
    private boolean bRemoveDevice = false;

    /**
     * Jet 1 speed as last derived: reset from each incoming message and stepped by setJet1Status.
     */
    private static int jet1Status = Defines.SPEED_STOP;

    /**
     * Both timers and tasks are rebuilt on each start because a cancelled java.util.Timer or
     * TimerTask cannot be scheduled again; the stop methods null them so the start methods create
     * new ones.
     */
    private Timer checkTimer = null;
    private TimerTask checkTask = null;
    private Timer operateTimer = null;
    private TimerTask operateTask = null;
    /**
     * Sets up the action bar, layout, views and timers, hands stored credentials to the MQTT
     * service, then lets the device list passed in the intent decide whether to ask for a device
     * or bind the only one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // Hides the title and icon and removes the bar's shadow, leaving only the menu.
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
            ab.setElevation(0);
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stored before anything else so the static callbacks can reach resources.
        mainActivity = this;

        // Must come before anything that touches status or devices, since it creates them; it also
        // sets devices to an empty list, which is why the intent list is read afterwards.
        initView();
        // Polling starts at once but publishes nothing until startMQTTService sets the flag.
        initTimer();

        initPermission();

        SharedPreferences preferences;
        preferences = getSharedPreferences(Defines.USER_DATA, Context.MODE_PRIVATE);
        if (preferences != null){
           // The stored e-mail becomes the MQTT user name and the MD5 of the stored password its
           // password; a missing value leaves the service's current one as it is.
           String mail = preferences.getString(Defines.EMAIL_DATA, null);
           if (mail != null){
                MyMQTTService.setUserName(mail);
           }

           String password = preferences.getString(Defines.PASSWORD_DATA, null);
           if (password != null){
                MyMQTTService.setPassword(MD5Utils.md5(password));
           }

           String userName = preferences.getString(Defines.USERNAME_DATA, null);
           if (userName != null){
               textUser.setText(userName);
           }
        }

        Intent intent = getIntent();
        if (intent != null){
            // More than one device opens a non-cancellable choice dialog; exactly one is bound at
            // once; an empty or missing list leaves nothing chosen until the menu is used.
            ArrayList<String> deviceLists = intent.getStringArrayListExtra("devices");
            if (deviceLists != null){
                devices = deviceLists;

                if (devices != null && !devices.isEmpty()){
                    if (devices.size() > 1){
                        selectControlDevice();
                    }
                    else if (devices.size() == 1){
                        // Newlines are removed here, as at every other place bindDevice is
                        // assigned, so the id compares equal to the ids in incoming messages.
                        bindDevice = devices.get(0).replace("\n", "");
                        queryDeviceStatus();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs before inflating so the overflow items show their icons.
        setIconsVisible(menu, true);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Looks up every view, attaches the one shared click listener, hides the error row, and
     * creates fresh device lists and an empty status that the rest of the class edits in place.
     */
    private void initView(){

        textUser = findViewById(R.id.textView_user);

        textWaterTemp = findViewById(R.id.textView_waterTemp);
        textSetTemp = findViewById(R.id.textView_setTemp);
        textMode = findViewById(R.id.textView_mode);
        textHeater = findViewById(R.id.textView_heater);
        textCircPump = findViewById(R.id.textView_circ_pump);
        textOzone = findViewById(R.id.textView_ozone);
        textWaterShortage = findViewById(R.id.textView_waterShortage);

        textMode.setOnClickListener(listener);
        textHeater.setOnClickListener(listener);
        textCircPump.setOnClickListener(listener);
        textOzone.setOnClickListener(listener);
        textWaterShortage.setOnClickListener(listener);

        textJet1 = findViewById(R.id.textView_jet1);
        textJet2 = findViewById(R.id.textView_jet2);

        btnJet1 = findViewById(R.id.btn_jet1);
        btnJet2 = findViewById(R.id.btn_jet2);
        btnJet3 = findViewById(R.id.btn_jet3);
        btnJet4 = findViewById(R.id.btn_jet4);
        btnBlower = findViewById(R.id.btn_blower);
        btnLight = findViewById(R.id.btn_light);
        btnPower = findViewById(R.id.btn_power);

        btnJet1.setOnClickListener(listener);
        btnJet2.setOnClickListener(listener);
        btnJet3.setOnClickListener(listener);
        btnJet4.setOnClickListener(listener);
        btnBlower.setOnClickListener(listener);
        btnLight.setOnClickListener(listener);
        btnPower.setOnClickListener(listener);

        layoutError = findViewById(R.id.layout_error);

        textErrCode = findViewById(R.id.textView_errCode);
        textWarning = findViewById(R.id.textView_warning);
        textErrCode.setOnClickListener(listener);
        textWarning.setOnClickListener(listener);

        textWaterTemp = findViewById(R.id.textView_waterTemp);
        textSetTemp = findViewById(R.id.textView_setTemp);
        textWaterTemp.setOnClickListener(listener);
        textSetTemp.setOnClickListener(listener);

        layoutError.setVisibility(View.GONE);
        alertDialogBuilder = new AlertDialog.Builder(this);

        devices = new ArrayList<>();
        deviceListResponses = new ArrayList<>();

        xspaStatusEntity = new XspaStatusEntity();
        // Status is an inner class, so it is created through its outer entity and then linked back
        // into it.
        status = xspaStatusEntity.new Status();
        xspaStatusEntity.setStatus(status);
    }
    /**
     * Called once from onCreate; restartTimer later rebuilds both timers.
     */
    private void initTimer(){
        startCheckTimer();
        startOperateTimer();
    }
    /**
     * Schedules a status request right away and then every 3000 ms, reusing a timer or task that
     * still exists.
     */
    private void startCheckTimer(){
        if (checkTimer == null){
            checkTimer = new Timer();
        }
        if (checkTask == null){
            checkTask = new TimerTask() {
                @Override
                public void run() {
                    if (bStartMqttService) {
                        // Type 0 is the type used to request status; user actions publish with
                        // type 1 instead. The lock keeps a user action's type 1 from being
                        // overwritten before it is sent.
                        synchronized (MainActivity.class) {
                            xspaStatusEntity.setType(0);
                            controlDevice();
                        }
                    }
                }
            };
        }

        if (checkTimer != null && checkTask != null){
            checkTimer.schedule(checkTask,0, 3000);
        }
    }
    /**
     * Cancels both the timer and its task and nulls them so startCheckTimer builds new ones; does
     * nothing if either is already null.
     */
    private synchronized void stopCheckTimer(){
        if (checkTimer != null && checkTask != null){
            checkTimer.cancel();
            checkTimer = null;
            checkTask.cancel();
            checkTask = null;
        }
    }

    // Stops the status polling once 15 minutes pass without a restartTimer() call
    private void startOperateTimer(){
        if (operateTimer == null){
            operateTimer = new Timer();
        }
        if (operateTask == null){
            operateTask = new TimerTask() {
                @Override
                public void run() {
                    // Takes the same monitor as the synchronized stop and restart methods, so a
                    // restartTimer already running finishes before the idle task stops anything.
                    synchronized (MainActivity.this) {
                        stopCheckTimer();
                        stopOperateTimer();
                    }
                }
            };
        }

        if (operateTimer != null && operateTask != null){
            // First run after 15 * 60 * 1000 = 900000 ms; since the task cancels its own timer, it
            // fires once per start even though it is scheduled to repeat.
            operateTimer.schedule(operateTask, 15 * 60 * 1000, 15 * 60 * 1000);
        }
    }
    /**
     * Same pattern as stopCheckTimer, for the idle timer.
     */
    private synchronized void stopOperateTimer(){
        if (operateTimer != null && operateTask != null){
            operateTimer.cancel();
            operateTimer = null;
            operateTask.cancel();
            operateTask = null;
        }
    }
    /**
     * Called after each user change: polling starts over with an immediate request and the
     * 15-minute idle limit counts from now.
     */
    private synchronized void restartTimer(){
        stopCheckTimer();
        startCheckTimer();
        stopOperateTimer();
        startOperateTimer();
    }

    /**
     * Asks in one request for whatever CheckPermissionUtils reports as missing; nothing is
     * requested when the array is empty.
     */
    private void initPermission(){
        String[] strPermissionList = CheckPermissionUtils.checkPermission(this);
        if (strPermissionList.length != 0){
            ActivityCompat.requestPermissions(this, strPermissionList, 100);
        }
    }

    /**
     * Handles every control and indicator: it shakes the tapped view, edits status in place and,
     * when power is on or the power button was tapped, publishes the whole status with type 1.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Animation translateAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.shake);
            MainActivity.this.findViewById(v.getId()).startAnimation(translateAnimation);

            // Power from the last message or local toggle, read before the switch so toggling
            // power in the switch does not change whether the other cases act.
            int nPower = status.getPower();
            if ((v.getId() == R.id.btn_jet1
                    || v.getId() == R.id.btn_jet2
                    || v.getId() == R.id.btn_jet3
                    || v.getId() == R.id.btn_jet4
                    || v.getId() == R.id.btn_blower
                    || v.getId() == R.id.btn_light
                    || v.getId() == R.id.textView_waterTemp
                    || v.getId() == R.id.textView_setTemp
                    || v.getId() == R.id.textView_mode)
                    && status.getPower() == 0){
                Toast.makeText(MainActivity.this, "Power is off", Toast.LENGTH_LONG).show();
            }

            // Any tap while power is on sends, including taps on indicators and help links; with
            // power off only the power button sends.
            boolean bSendMessage = nPower > 0;

            switch (v.getId()){
                case R.id.btn_jet1:
                    if (nPower > 0) {
                        setJet1Status();
                    }
                    break;
                case R.id.btn_jet2:
                    if (nPower > 0) {
                        // Jets 2 to 4, the blower and the light toggle between 0 and 1, with any
                        // positive value counting as on.
                        status.setJet2H(status.getJet2H() > 0 ? 0 : 1);
                    }
                    break;
                case R.id.btn_jet3:
                    if (nPower > 0) {
                        status.setJet3(status.getJet3() > 0 ? 0 : 1);
                    }
                    break;
                case R.id.btn_jet4:
                    if (nPower > 0) {
                        status.setJet4(status.getJet4() > 0 ? 0 : 1);
                    }
                    break;
                case R.id.btn_blower:
                    if (nPower > 0) {
                        status.setBlower(status.getBlower() > 0 ? 0 : 1);
                    }
                    break;
                case R.id.btn_light:
                    if (nPower > 0) {
                        status.setLight(status.getLight() > 0 ? 0 : 1);
                    }
                    break;
                case R.id.btn_power:
                    // Power toggles whatever its state, e.g. 0 becomes 1 and 3 becomes 0.
                    status.setPower(status.getPower() > 0 ? 0 : 1);
                    bSendMessage = true;
                    break;
                case R.id.textView_mode:
                case R.id.textView_setTemp:
                case R.id.textView_waterTemp:
                    if (status.getPower() == 0){
                        break;
                    }
                    // Copies mode, target temperature and the two start and end time windows into
                    // a SettingEntity passed as JSON; the edited values come back in
                    // onActivityResult under SETTING_FUN.
                    SettingEntity setting = new SettingEntity();
                    setting.setMode(status.getMode());
                    setting.setSetTemp(status.getSetTemp());
                    setting.setStartAtHour1(status.getStartHour1());
                    setting.setStartAtMinute1(status.getStartMinute1());
                    setting.setEndAtHour1(status.getEndHour1());
                    setting.setEndAtMinute1(status.getEndMinute1());
                    setting.setStartAtHour2(status.getStartHour2());
                    setting.setStartAtMinute2(status.getStartMinute2());
                    setting.setEndAtHour2(status.getEndHour2());
                    setting.setEndAtMinute2(status.getEndMinute2());
                    Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                    intent.putExtra("setting", new Gson().toJson(setting));
                    startActivityForResult(intent, Defines.SETTING_FUN);
                    break;
                case R.id.textView_warning:
                case R.id.textView_errCode:
                    showHelpFile();
                    break;
                case R.id.textView_heater:
                case R.id.textView_circ_pump:
                case R.id.textView_ozone:
                case R.id.textView_waterShortage:
                    Toast.makeText(MainActivity.this, "Running status, It is not button", Toast.LENGTH_SHORT).show();
                    break;
            }

            if (!bSendMessage){
                return;
            }

            // Same lock as the check timer, so a poll cannot set the type back to 0 between
            // setting 1 and publishing.
            synchronized (MainActivity.class) {
                xspaStatusEntity.setType(1);
                controlDevice();
            }
            // Sending restarts polling and the idle limit.
            restartTimer();
        }
    };

    /**
     * Steps jet 1 speed. For a double pump with the heater at 1 it cycles stop, low, high, stop;
     * otherwise a double pump alternates low and high, and goes from stop to high. Any other pump
     * type clears low and toggles high without changing jet1Status, which the next message resets.
     */
    private void setJet1Status(){
        if (status.getPumpType() == Defines.PUMP_DOUBLE){
            if (status.getHeater() == 1){
                if (jet1Status == Defines.SPEED_LOW){
                    status.setJet1L(0);
                    status.setJet1H(1);
                    jet1Status = Defines.SPEED_HIGH;
                }
                else if (jet1Status == Defines.SPEED_HIGH){
                    status.setJet1L(0);
                    status.setJet1H(0);
                    jet1Status = Defines.SPEED_STOP;
                }
                else if (jet1Status == Defines.SPEED_STOP){
                    status.setJet1L(1);
                    status.setJet1H(0);
                    jet1Status = Defines.SPEED_LOW;
                }
            }else{
                if (jet1Status == Defines.SPEED_HIGH){
                    status.setJet1L(1);
                    status.setJet1H(0);
                    jet1Status = Defines.SPEED_LOW;
                }
                else {
                    status.setJet1L(0);
                    status.setJet1H(1);
                    jet1Status = Defines.SPEED_HIGH;
                }
            }
        }else{
            status.setJet1L(0);
            status.setJet1H(status.getJet1H() > 0 ? 0 : 1);
        }
    }

    /**
     * Opens the help screen; it is reached from the menu and from taps on the warning or error
     * code.
     */
    private void showHelpFile(){
        startActivityForResult(new Intent(this, HelpActivity.class), Defines.HELPING_FUN);
    }

    /**
     * Opens the privacy page with the extra privacy set to 0.
     */
    private void showPrivacyFile(){
        Intent privacyIntent = new Intent(this, PrivacyActivity.class);
        privacyIntent.putExtra("privacy",0);
        startActivityForResult(privacyIntent, Defines.PRIVACY_FUN);
    }

    /**
     * Lists devices and binds the tapped one at once, then requests its status; the dialog closes
     * only after a tap on an item inside the list.
     */
    private void selectControlDevice(){
        final String[] words = devices.toArray(new String[devices.size()]);
        // A builder of its own, so this dialog has none of the switch and remove dialogs' buttons
        // and they do not become non-cancellable.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.menu_switch_device));
        // Not cancellable, so a device must be picked when several are available.
        alertDialogBuilder.setCancelable(false);

        // Item 0 shows as selected, but binding still needs a tap on an item, since only the click
        // handler binds.
        alertDialogBuilder.setSingleChoiceItems(words, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0 && which < devices.size()) {
                    bindDevice = devices.get(which).replace("\n","");
                    queryDeviceStatus();
                    dialog.dismiss();
                }
            }
        });
        alertDialogBuilder.show();
    }
    /**
     * Reports MQTT connection changes; the static field below implements it.
     */
    public interface MQTTStateCallback {
        void onMQTTState(boolean bConnect);
    }
    /**
     * On connect it subscribes, stamps the phone's current hour and minute into status and asks
     * the bound device for its status with type 0; a disconnect does nothing here.
     */
    public static MQTTStateCallback mqttStateCallback = new MQTTStateCallback() {
        @Override
        public void onMQTTState(boolean bConnect) {
            if (bConnect){
                MyMQTTService.subscribe();

                Calendar calendar = Calendar.getInstance();

                status.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                status.setMinute(calendar.get(Calendar.MINUTE));

                xspaStatusEntity.setDeviceId(bindDevice);
                xspaStatusEntity.setType(0);

                controlDevice();
            }
        }
    };
    /**
     * Receives raw JSON text on the MQTT side.
     */
    public interface MessageCallback {
        void onMessage(String message);
    }

    /**
     * Parses each message with Gson, keeps it only if it belongs to the bound device, then redraws
     * temperatures, mode, errors, indicators and every button from the new status.
     */
    public static MessageCallback messageCallback = new MessageCallback() {
        @Override
        public void onMessage(String message) {
            XspaStatusEntity newXspaStatusEntity = new Gson().fromJson(message, XspaStatusEntity.class);
            if (newXspaStatusEntity != null) {
                // Ids are compared after trimming, so surrounding whitespace on either side does
                // not cause a drop.
                if (!newXspaStatusEntity.getDeviceId().trim().equals(bindDevice.trim())) {
                    return;
                }
                // Replaces the shared entity, so any local edit not yet echoed back gives way to
                // what the device reports.
                xspaStatusEntity = newXspaStatusEntity;
                status = xspaStatusEntity.getStatus();
                textWaterTemp.setText(status.getTemp() + Defines.TEMPERATURE_UNIT);
                textSetTemp.setText(status.getSetTemp() + Defines.TEMPERATURE_UNIT);

                // A mode other than the three known ones leaves the last background in place.
                if (status.getMode() == Defines.MODE_STANDARD) {
                    textMode.setBackgroundResource(R.drawable.standard_able);
                } else if (status.getMode() == Defines.MODE_ECONOMY) {
                    textMode.setBackgroundResource(R.drawable.economy_able);
                } else if (status.getMode() == Defines.MODE_SLEEP) {
                    textMode.setBackgroundResource(R.drawable.sleep_able);
                }

                // Each group keeps at most one code; textWarning shows the last one set, so code
                // errors win over flag errors and those over heat errors, while textErrCode joins
                // all three, e.g. hot/cool 2 and flag 1 give HE4 with the E4 warning.
                String errorCode = "";
                String hotErr = "";
                String flagErr = "";
                String codeErr = "";

                if (status.getHotCoolErr() == 1) {
                    textWarning.setText(mainActivity.getResources().getString(R.string.warning_C));
                    hotErr = "C";
                } else if (status.getHotCoolErr() == 2) {
                    textWarning.setText(mainActivity.getResources().getString(R.string.warning_H));
                    hotErr = "H";
                } else if (status.getHotCoolErr() == 4 || status.getHotCoolErr() == 6) {
                    textWarning.setText(mainActivity.getResources().getString(R.string.warning_HH));
                    hotErr = "HH";
                }
                // Flag 1 also lights the water shortage icon; only values other than 1 and 2 turn
                // it off, so on 2 it keeps its last background.
                if (status.getFlagErr() == 1) {
                    textWaterShortage.setBackgroundResource(R.drawable.water_shortage_able);
                    textWarning.setText(mainActivity.getResources().getString(R.string.warning_E4));
                    flagErr = "E4";
                } else if (status.getFlagErr() == 2) {
                    textWarning.setText(mainActivity.getResources().getString(R.string.warning_E6));
                    flagErr = "E6";
                }
                else {
                    textWaterShortage.setBackgroundResource(R.drawable.water_shortage_disable);
                }
                if (status.getCodeErr() == 1) {
                    textWarning.setText(mainActivity.getResources().getString(R.string.warning_E1));
                    codeErr = "E1";
                } else if (status.getCodeErr() == 5) {
                    textWarning.setText(mainActivity.getResources().getString(R.string.warning_E5));
                    codeErr = "E5";
                }
                errorCode = hotErr + flagErr + codeErr;

                textErrCode.setText(errorCode);
                // The error row shows only when at least one code is set; textWarning keeps its
                // old text while hidden.
                if (errorCode.isEmpty()) {
                    layoutError.setVisibility(View.GONE);
                } else {
                    layoutError.setVisibility(View.VISIBLE);
                }

                textHeater.setBackgroundResource(status.getHeater() > 0 ? R.drawable.heater_able : R.drawable.heater_disable);
                textOzone.setBackgroundResource(status.getO3() > 0 ? R.drawable.ozone_able : R.drawable.ozone_disable);

                // Derived from the flags, with high winning when both are set; the L or H suffix
                // shows only for a non-zero pump type.
                jet1Status = Defines.SPEED_STOP;
                String jet1Text = mainActivity.getResources().getString(R.string.jet1);
                textJet1.setText(jet1Text);
                if (status.getJet1L() > 0){
                    jet1Status = Defines.SPEED_LOW;
                    if (status.getPumpType() > 0) {
                        textJet1.setText(jet1Text + " L");
                    }
                }
                if (status.getJet1H() > 0){
                    jet1Status = Defines.SPEED_HIGH;
                    if (status.getPumpType() > 0) {
                        textJet1.setText(jet1Text + " H");
                    }
                }

                // Enables as many jet buttons as the reported pump count allows.
                setJetEnabled(status.getPumpNum());

                // With a non-zero pump type the circulation pump icon always shows off.
                if (status.getPumpType() > 0){
                    textCircPump.setBackgroundResource(R.drawable.circ_pump_disable);
                }else {
                    textCircPump.setBackgroundResource(status.getCircPump() > 0 ? R.drawable.circ_pump_able : R.drawable.circ_pump_disable);
                }

                // Jet 1 lights for either low or high, by the derived speed.
                btnJet1.setBackgroundResource(jet1Status > 0 ? R.drawable.jet_able : R.drawable.jet_disable);
                btnJet2.setBackgroundResource(status.getJet2H() > 0 ? R.drawable.jet_able : R.drawable.jet_disable);
                btnJet3.setBackgroundResource(status.getJet3() > 0 ? R.drawable.jet_able : R.drawable.jet_disable);
                btnJet4.setBackgroundResource(status.getJet4() > 0 ? R.drawable.jet_able : R.drawable.jet_disable);

                btnBlower.setBackgroundResource(status.getBlower() > 0 ? R.drawable.blower_able : R.drawable.blower_disable);
                btnLight.setBackgroundResource(status.getLight() > 0 ? R.drawable.light_able : R.drawable.light_disable);
                btnPower.setBackgroundResource(status.getPower() > 0 ? R.drawable.power_able : R.drawable.power_disable);
            }
        }
    };

    /**
     * Uses reflection to call setOptionalIconsVisible on the menu's own class so overflow items
     * show icons; if the class has no such method the exception is printed and the menu still
     * inflates without icons.
     */
    private void setIconsVisible(Menu menu, boolean flag) {
        if(menu != null) {
            try {
                final String METHOD_NAME = "setOptionalIconsVisible";
                Method m = menu.getClass().getDeclaredMethod(METHOD_NAME, boolean.class);
                m.setAccessible(true);
                m.invoke(menu, flag);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Writing null for a key counts as removing it, so every stored login value is gone; commit
     * writes before the method returns, so the login screen opened next sees an empty store.
     */
    private void clearSharedPreferences(){
        SharedPreferences preferences = getSharedPreferences(Defines.USER_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Defines.TOKEN_DATA, null);
        editor.putString(Defines.EMAIL_DATA, null);
        editor.putString(Defines.PASSWORD_DATA, null);
        editor.putString(Defines.USERNAME_DATA, null);
        editor.putString(Defines.USER_ID, null);
        editor.commit();
    }

    /**
     * Enables one more jet button than the pump count read from status: 0 leaves only jet 1, 1
     * adds jet 2, 2 adds jet 3, 3 enables all four, and any other value disables all four.
     */
    private static void setJetEnabled(int pumpNum){
        if (status.getPumpNum() == 0){
            btnJet1.setEnabled(true);
            btnJet2.setEnabled(false);
            btnJet3.setEnabled(false);
            btnJet4.setEnabled(false);
        }
        else if (status.getPumpNum() == 1){
            btnJet1.setEnabled(true);
            btnJet2.setEnabled(true);
            btnJet3.setEnabled(false);
            btnJet4.setEnabled(false);
        }
        else if (status.getPumpNum() == 2){
            btnJet1.setEnabled(true);
            btnJet2.setEnabled(true);
            btnJet3.setEnabled(true);
            btnJet4.setEnabled(false);
        }
        else if (status.getPumpNum() == 3){
            btnJet1.setEnabled(true);
            btnJet2.setEnabled(true);
            btnJet3.setEnabled(true);
            btnJet4.setEnabled(true);
        }
        else {
            btnJet1.setEnabled(false);
            btnJet2.setEnabled(false);
            btnJet3.setEnabled(false);
            btnJet4.setEnabled(false);
        }
    }

    /**
     * Registers a scanned device with the server. If no device is known yet, the new one becomes
     * the controlled device and is queried at once, before the server answers; on success the id
     * joins devices, and any other code shows the error body.
     */
    private void bindDevice(String deviceId){
        Defines.funType = Defines.BIND_DEVICE_FUN;
        if (devices.isEmpty()){
            bindDevice = deviceId.replace("\n", "");
            queryDeviceStatus();
        }
        MessageEntity messageEntity = new MessageEntity();
        MessageEntity.UserEntity user = messageEntity.new UserEntity();
        user.setClientId(deviceId);
        Call<ResponseBody> call = NetworkManager.getRequest().bindDevice(NetworkManager.getRequestBody(user));

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == Defines.RESPONSE_SUCCESS){
                     devices.add(deviceId);
                    Toast.makeText(MainActivity.this, "bind success", Toast.LENGTH_LONG).show();
                }else{
                    try {
                        String errorInfo = response.errorBody().string();
                        Toast.makeText(MainActivity.this, "error: " + errorInfo, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(MainActivity.this, "error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Lets the user pick another device; on Yes the client id from the matching server record
     * becomes bindDevice and a status request follows, while an index outside either list does
     * nothing.
     */
    private void switchDevice(){
        final String[] words = devices.toArray(new String[devices.size()]);
        alertDialogBuilder.setTitle(getResources().getString(R.string.menu_switch_device));

        // The first item is preselected, so "Yes" without tapping takes it.
        deviceSelectIndex = 0;
        alertDialogBuilder.setSingleChoiceItems(words, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deviceSelectIndex = which;
            }
        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (deviceSelectIndex >= 0 && deviceSelectIndex < devices.size()) {
                    if (deviceSelectIndex < deviceListResponses.size()) {
                        bindDevice =deviceListResponses.get(deviceSelectIndex).getClientId().replace("\n","");
                        queryDeviceStatus();
                        dialog.dismiss();
                    }
                }
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Asks the server to remove the picked device by its bind id; on success it drops the entry
     * from devices and, if it was the controlled one, forces a new choice through
     * selectControlDevice.
     */
    private void removeDevice(){
        final String[] words = devices.toArray(new String[devices.size()]);
        alertDialogBuilder.setTitle(getResources().getString(R.string.menu_remove_device));

        deviceSelectIndex = 0;
        alertDialogBuilder.setSingleChoiceItems(words, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deviceSelectIndex = which;
            }
        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both lists are checked because the id shown comes from devices but the bind id
                // from deviceListResponses.
                if (deviceSelectIndex >= 0 && deviceSelectIndex < devices.size()){
                    if (deviceSelectIndex < deviceListResponses.size()) {
                        Call<ResponseBody> call = NetworkManager.getRequest().removeDevice(deviceListResponses.get(deviceSelectIndex).getBindId());
                        call.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response.code() == Defines.RESPONSE_SUCCESS) {
                                    // Read before removal, since remove shifts later entries down
                                    // by one.
                                    String removedDevice = devices.get(deviceSelectIndex);
                                    Toast.makeText(MainActivity.this, "remove device success", Toast.LENGTH_SHORT).show();
                                    devices.remove(deviceSelectIndex);
                                    dialog.dismiss();
                                    // The controlled device was removed, so another one has to be chosen
                                    if (bindDevice.equals(removedDevice)){
                                        selectControlDevice();
                                    }
                                } else {
                                    try {
                                        String errorInfo = response.errorBody().string();
                                        Toast.makeText(MainActivity.this, "error:" + errorInfo, Toast.LENGTH_SHORT).show();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Toast.makeText(MainActivity.this, "error:" + t.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialogBuilder.show();
    }
    /**
     * Dispatches the menu; switch and remove both fetch a fresh list first, and bRemoveDevice
     * picks which dialog follows.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_switchDevice:
                bRemoveDevice = false;
                showDeviceList();
                break;
            case R.id.action_removeDevice:
                bRemoveDevice = true;
                showDeviceList();
                break;
            case R.id.action_bindDevice:
                cameraTask();
                break;
            case R.id.action_settings:
                // Settings open only with power on, with the same values the settings views send
                // from the click listener.
                if (status.getPower() == 0){
                    Toast.makeText(this, "Power is off", Toast.LENGTH_LONG).show();
                }
                else {
                    SettingEntity setting = new SettingEntity();
                    setting.setMode(status.getMode());
                    setting.setSetTemp(status.getSetTemp());
                    setting.setStartAtHour1(status.getStartHour1());
                    setting.setStartAtMinute1(status.getStartMinute1());
                    setting.setEndAtHour1(status.getEndHour1());
                    setting.setEndAtMinute1(status.getEndMinute1());
                    setting.setStartAtHour2(status.getStartHour2());
                    setting.setStartAtMinute2(status.getStartMinute2());
                    setting.setEndAtHour2(status.getEndHour2());
                    setting.setEndAtMinute2(status.getEndMinute2());

                    Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                    intent.putExtra("setting", new Gson().toJson(setting));
                    startActivityForResult(intent, Defines.SETTING_FUN);
                }
                break;
            case R.id.action_privacy:
                showPrivacyFile();
                break;
            case R.id.action_help:
                showHelpFile();
                break;
            case R.id.action_refresh:
                // Manual status request with type 0, the same message one poll sends.
                xspaStatusEntity.setDeviceId(bindDevice);
                xspaStatusEntity.setType(0);
                controlDevice();
                break;
            case R.id.action_smartlink:
                Intent intent = new Intent(this, SmartLinkActivity.class);
                startActivityForResult(intent, Defines.SMARTLINK_FUN);
                break;
            case R.id.action_changePassword:
                Defines.funType = Defines.CHANGE_PASSWORD_FUN;
                Intent resetPasswordIntent = new Intent(this, RegisterActivity.class);
                startActivityForResult(resetPasswordIntent, Defines.CHANGE_PASSWORD_FUN);
                break;
            case R.id.action_signOut:
                // Clearing the flag stops the check timer from publishing; the timers themselves
                // are cancelled in onDestroy after finish.
                clearSharedPreferences();
                bStartMqttService = false;
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
        }
        return true;
    }

    /**
     * Publishes the shared entity after stamping in the bound id and the current status; callers
     * set the type first, and the lock they take keeps a poll from changing it before the send.
     */
    private static void controlDevice(){
        xspaStatusEntity.setDeviceId(bindDevice);
        xspaStatusEntity.setStatus(status);
        MyMQTTService.publish(new Gson().toJson(xspaStatusEntity));
    }
    /**
     * Handles the scanner result, the return from app settings, and edited settings; other request
     * codes, such as help and privacy, are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == Defines.REQUEST_CODE_FUN){
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle == null){
                    return;
                }
                if (bundle.getInt("result_type") == 1) {
                    // The last two digits of the scanned code are a checksum of the digits before them
                    String code = bundle.getString("result_string");
                    // Only digits, at least the two of the checksum, can pass
                    if (!code.matches("[0-9]{2,}")){
                        Toast.makeText(MainActivity.this, "quick code crc error", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Worked example: for 1234515 the digits 1+2+3+4+5 give 15, which matches the
                    // last two digits; a sum under 10 is padded, e.g. 7 gives 07, and a sum of 100
                    // or more keeps its first two digits, e.g. 123 gives 12.
                    String sum = "";
                    int crc = 0;
                    // Sums the decimal digits before the last two
                    for (int i = 0; i < code.length() - 2; i++){
                        String c = String.valueOf(code.charAt(i));
                        crc += Integer.parseInt(c);
                    }
                    if (crc < 10){
                        sum = "0" + crc;
                    }
                    else {
                        sum = String.valueOf(crc).substring(0,2);
                    }
                    // Rebuilds the code with the computed checksum and compares it to the scanned
                    // one.
                    String code1 = code.substring(0,code.length() - 2);
                    String deviceId = code1 + sum;
                    if (!deviceId.equals(code)){
                        Toast.makeText(MainActivity.this, "quick code crc error", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the digits before the checksum form the device id.
                    bindDevice(code.substring(0,code.length() - 2));
                }else if (bundle.getInt("result_type") == 2) {
                    Toast.makeText(MainActivity.this, "scan quick code error", Toast.LENGTH_LONG).show();
                }
            }
        }else if(requestCode == REQUEST_CAMERA_PERM){
            // Return from the app settings screen opened by onPermissionsDenied.
            Toast.makeText(this, "return mainactivity...", Toast.LENGTH_SHORT).show();
        }else if (requestCode == Defines.SETTING_FUN){
            // A cancelled edit leaves status as it was.
            if (resultCode == RESULT_CANCELED){
                return;
            }
            String result = data.getStringExtra("setting");
            if (result != null){
                // Copies the edited values back into status, then publishes them with type 1 and
                // restarts the timers, just as a button tap does.
                SettingEntity setting = new Gson().fromJson(result, SettingEntity.class);
                status.setMode(setting.getMode());
                status.setSetTemp(setting.getSetTemp());
                status.setStartHour1(setting.getStartAtHour1());
                status.setStartMinute1(setting.getStartAtMinute1());
                status.setEndHour1(setting.getEndAtHour1());
                status.setEndMinute1(setting.getEndAtMinute1());
                status.setStartHour2(setting.getStartAtHour2());
                status.setStartMinute2(setting.getStartAtMinute2());
                status.setEndHour2(setting.getEndAtHour2());
                status.setEndMinute2(setting.getEndAtMinute2());

                synchronized (MainActivity.class) {
                    xspaStatusEntity.setType(1);
                    controlDevice();
                }
                restartTimer();

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Lets EasyPermissions call onPermissionsGranted or onPermissionsDenied and rerun methods
        // marked with AfterPermissionGranted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Opens the code scanner if the camera permission is held, otherwise asks for it; the
     * annotation makes EasyPermissions call this method again once REQUEST_CAMERA_PERM is granted,
     * so the scanner then opens without another tap.
     */
    @AfterPermissionGranted(REQUEST_CAMERA_PERM)
    public void cameraTask() {
        if (EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.CAMERA)) {
            Intent intent = new Intent(getApplication(), CaptureActivity.class);
            startActivityForResult(intent, Defines.REQUEST_CODE_FUN);
        } else {
            // Ask for one permission
            EasyPermissions.requestPermissions(this, "ask for camera permission",
                    REQUEST_CAMERA_PERM, Manifest.permission.CAMERA);
        }
    }
    /**
     * Starts the MQTT service only the first time; later device changes reach it through
     * setCurrDevice.
     */
    private void startMQTTService(){
        if (!bStartMqttService){
            bStartMqttService = true;
            MyMQTTService.startService(MainActivity.this);
        }
    }
    /**
     * Points the MQTT service at bindDevice, starts it if needed and sends a type 0 request; hour
     * and minute are zeroed here, and mqttStateCallback fills in the phone's time on connect.
     */
    private void queryDeviceStatus(){

        status.setHour(0);
        status.setMinute(0);
        MyMQTTService.setCurrDevice(bindDevice);

        startMQTTService();
        // getStatus request
        xspaStatusEntity.setDeviceId(bindDevice);
        xspaStatusEntity.setType(0);
        controlDevice();
    }
    /**
     * Shows a loading dialog, fetches the account's devices and, on success, opens the remove or
     * switch dialog; the loading dialog is closed on every outcome.
     */
    private void showDeviceList(){
        Defines.funType = Defines.GET_DEVICE_FUN;
        showLoadingDialog();
        Call<List<DeviceListResponse>> call = NetworkManager.getRequest().getDeviceList();
        call.enqueue(new Callback<List<DeviceListResponse>>() {
            @Override
            public void onResponse(Call<List<DeviceListResponse>> call, Response<List<DeviceListResponse>> response) {

                dismissLoadingDialog();

                if (response.code() == Defines.RESPONSE_SUCCESS){
                    if (response.body() != null){
                        // devices is cleared in place and deviceListResponses replaced by the
                        // body, then devices is rebuilt from it in the same order so one index
                        // matches in both lists.
                        devices.clear();
                        deviceListResponses.clear();
                        deviceListResponses = response.body();
                        for (int i = 0; i < deviceListResponses.size(); i++){
                            devices.add(deviceListResponses.get(i).getClientId());
                        }

                        if (bRemoveDevice){
                            removeDevice();
                        }else{
                            switchDevice();
                        }
                    }else{
                        Toast.makeText(MainActivity.this, "response body is null", Toast.LENGTH_LONG).show();
                    }
                }else{
                    try {
                        String errorInfo = response.errorBody().string();
                        Toast.makeText(MainActivity.this, "error: " + errorInfo, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<DeviceListResponse>> call, Throwable t) {
                dismissLoadingDialog();
                Toast.makeText(MainActivity.this, "error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only shows a toast; the scanner is reopened through the AfterPermissionGranted
        // annotation instead.
        Toast.makeText(this, "execute onPermissionsGranted()...", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Toast.makeText(this, "execute onPermissionsDenied()...", Toast.LENGTH_SHORT).show();
        // A permanent denial can only be undone in system settings, so a dialog leads there; its
        // result comes back under REQUEST_CAMERA_PERM.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle("apply for permission")
                    .setPositiveButton("confirm")
                    .setNegativeButton("cancel")
                    .setRequestCode(REQUEST_CAMERA_PERM)
                    .build()
                    .show();
        }
    }
    private void showLoadingDialog(){
        // Keeps the dialog so dismissLoadingDialog can close it from either network callback.
        loadingDialog = LoadingDialog.showLoadingDialog(this,"loading");
    }
    private void dismissLoadingDialog(){
        if (loadingDialog != null){
            LoadingDialog.dismissLoadingDialog(loadingDialog);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels both timers so no poll or idle task runs after the activity is gone.
        stopCheckTimer();
        stopOperateTimer();
        super.onDestroy();
    }
}
