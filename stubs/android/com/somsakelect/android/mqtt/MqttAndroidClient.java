/*
 * Stand-in for the Android MQTT client library, which the registry does not serve. It hands each
 * call on to Paho's MqttAsyncClient (in-memory persistence) and, like the library, delivers every
 * callback on the main thread. Only the members that the app calls are here.
 */
package com.somsakelect.android.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {

    private final MqttAsyncClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored here and Paho's MqttAsyncClient is built at once, so a malformed
     * server URI throws IllegalArgumentException from this constructor; the Android library's
     * constructor only stores its arguments and later uses the context to bind its MQTT service.
     */
    public MqttAndroidClient(Context context, String serverURI, String clientId) {
        try {
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setCallback(final MqttCallback callback) {
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(final Throwable cause) {
                mainHandler.post(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
                mainHandler.post(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
                mainHandler.post(() -> callback.deliveryComplete(token));
            }
        });
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, final IMqttActionListener callback) throws MqttException {
        return client.connect(options, userContext, new IMqttActionListener() {
            @Override
            public void onSuccess(final IMqttToken token) {
                mainHandler.post(() -> callback.onSuccess(token));
            }

            @Override
            public void onFailure(final IMqttToken token, final Throwable exception) {
                mainHandler.post(() -> callback.onFailure(token, exception));
            }
        });
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        return client.publish(topic, payload, qos, retained);
    }

    public IMqttToken subscribe(String topic, int qos) throws MqttException {
        return client.subscribe(topic, qos);
    }

    public IMqttToken unsubscribe(String topic) throws MqttException {
        return client.unsubscribe(topic);
    }

    public IMqttToken disconnect() throws MqttException {
        return client.disconnect();
    }

    /** The library lets go of its receiver here; this client stops passing on the callbacks. */
    public void unregisterResources() {
        client.setCallback(null);
    }
}
