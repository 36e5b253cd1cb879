/*
 * Keeps one MQTT connection to the broker at HOST, publishes command strings on a fixed topic and
 * hands status payloads for the selected device to MainActivity. The client, the connected flag
 * and the current device are static, so the static publish, subscribe and setCurrDevice calls act
 * on whichever client the latest onStartCommand built. init creates the client and
 * doClientConnection connects asynchronously; iMqttActionListener then marks the link up and
 * subscribes. Lost connections and failed attempts loop back through doClientConnection. State
 * changes go to MainActivity.mqttStateCallback and payloads go to MainActivity.messageCallback.
 */
package com.quamedor.xspa.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.somsakelect.android.mqtt.MqttAndroidClient;
import com.quamedor.xspa.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MyMQTTService extends Service {
    public final String TAG = MyMQTTService.class.getSimpleName();

    // No built-in broker account: MainActivity sets the signed-in user's before the service starts.
    public static String USERNAME = null;
    /**
     * Kept non-null because init calls toCharArray on it.
     */
    public static String PASSWORD = "";
    public String HOST = System.getProperty("xspa.mqttHost", "wss://api.example/mqtt");
    public static String PUBLISH_TOPIC = "IPARNASSUS/SPA/APP/COMMAND";
    public static String SUBSCRIBE_TOPIC = "IPARNASSUS/SPA/APP/STATUS/";
    /**
     * Built once per service instance from the millisecond clock, so a recreated service connects
     * under a new client id.
     */
    public String CLIENTID = "aApp-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis()));

    private static MqttAndroidClient mqttAndroidClient;
    private MqttConnectOptions mMqttConnectOptions;
    /**
     * True only between a successful connect and the next loss or failure. publish drops messages
     * while it is false.
     */
    private static boolean bConnected = false;

    private static String currDevice;

    public MyMQTTService() {

    }

    private MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {//Called when the client lost the connection to the broker
            // MainActivity hears of the drop only if the link was up, so repeated losses give one
            // false notification. The flag is cleared before the reconnect attempt.
            Log.i(TAG, "disconnect ");
            if (bConnected)
                MainActivity.mqttStateCallback.onMQTTState(false);
            bConnected = false;
            doClientConnection();
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // Payload bytes are decoded with the platform default charset. The topic is not passed
            // on, so messages from any subscribed topic look the same to MainActivity.
            MainActivity.messageCallback.onMessage(new String(message.getPayload()));
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // init runs on every start request, so a second startService replaces the existing client.
        init();
        return super.onStartCommand(intent, flags, startId);
    }

    public static void startService(Context context) {
        Intent intent = new Intent(context, MyMQTTService.class);
        context.startService(intent);
    }

    public static void setCurrDevice(String device) {
        // The old topic is removed before currDevice is overwritten, because its name is rebuilt
        // from currDevice. If the client is not connected yet, onSuccess subscribes to the new
        // device once the connection comes up.
        unSubscribe();
        currDevice = device;
        subscribe();
    }

    public static void setUserName(String user) {
        USERNAME = user;
    }

    public static void setPassword(String pwd) {
        PASSWORD = pwd;
    }

    public static void publish(String msg) {
        if (mqttAndroidClient != null) {
            // Messages are dropped, not queued, when there is no client or no live connection.
            if(bConnected) {
                String topic = PUBLISH_TOPIC;
                // QoS 2 asks for exactly-once delivery. Messages are not retained for later
                // subscribers.
                int qos = 2;
                boolean retained = false;
                try {
                    mqttAndroidClient.publish(topic, msg.getBytes(), qos, retained);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void response(String msg) {
        // Unlike publish, this checks neither the client nor bConnected, so it needs a client
        // created by init.
        String topic = PUBLISH_TOPIC;
        int qos = 2;
        boolean retained = false;
        try {
            mqttAndroidClient.publish(topic, msg.getBytes(), qos, retained);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        // A client from an earlier start is let go before it is replaced, and nothing is published
        // until the new one connects.
        if (mqttAndroidClient != null) {
            disConnect();
            mqttAndroidClient.unregisterResources();
            bConnected = false;
        }
        mqttAndroidClient = new MqttAndroidClient(this, HOST, CLIENTID);
        mqttAndroidClient.setCallback(mqttCallback); //设置监听订阅消息的回调
        mMqttConnectOptions = new MqttConnectOptions();
        // With a clean session the broker forgets subscriptions on each connect, which is why
        // onSuccess subscribes again.
        mMqttConnectOptions.setCleanSession(true); //设置是否清除缓存
        mMqttConnectOptions.setConnectionTimeout(10); //设置超时时间，单位：秒
        mMqttConnectOptions.setKeepAliveInterval(20); //设置心跳包发送间隔，单位：秒
        // USERNAME and PASSWORD are read only here, so later setUserName or setPassword calls take
        // effect at the next start.
        mMqttConnectOptions.setUserName(USERNAME); //设置用户名
        mMqttConnectOptions.setPassword(PASSWORD.toCharArray()); //设置密码
        doClientConnection();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void doClientConnection() {
        // Skips the attempt when the client is already connected or the device is offline. In the
        // offline case, isConnectIsNormal has already scheduled the next try.
        if (mqttAndroidClient != null && !mqttAndroidClient.isConnected() && isConnectIsNormal()) {
            try {
                mqttAndroidClient.connect(mMqttConnectOptions, null, iMqttActionListener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    public static void disConnect() {
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            try {
                mqttAndroidClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            Log.i(TAG, "connected ");
            bConnected = true;
            // Subscribing here restores the device topic after every connect and reconnect.
            subscribe();
            MainActivity.mqttStateCallback.onMQTTState(true);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            if (bConnected)
                MainActivity.mqttStateCallback.onMQTTState(false);
            bConnected = false;
            exception.printStackTrace();
            Log.i(TAG, "disconnect ");
            // Retries immediately after any failure; the only delay between attempts comes when
            // the network is down.
            doClientConnection();
        }
    };

    private boolean isConnectIsNormal() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            String name = info.getTypeName();
            Log.i(TAG, "current network：" + name);
            return true;
        } else {
            Log.i(TAG, "no network");
            // Each retry passes back through this check, so while offline a new attempt is
            // scheduled every 3 seconds until a network appears or the client is connected.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    doClientConnection();
                }
            };
            handler.postDelayed(runnable, 3000);// retry connecting once after 3 seconds
            return false;
        }
    }

    public static void subscribe() {
        try {
            if (mqttAndroidClient != null && currDevice != null) {
                // Newlines are stripped from the device id, so device X maps to the topic
                // IPARNASSUS/SPA/APP/STATUS/X at QoS 2.
                mqttAndroidClient.subscribe(SUBSCRIBE_TOPIC + currDevice.replace("\n", ""), 2);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private static void unSubscribe() {
        try {
            if (mqttAndroidClient != null && currDevice != null) {
                mqttAndroidClient.unsubscribe(SUBSCRIBE_TOPIC + currDevice.replace("\n", ""));
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Disconnects without the null and connected checks that disConnect applies.
            mqttAndroidClient.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        mqttAndroidClient.unregisterResources();
        super.onDestroy();
    }
}
