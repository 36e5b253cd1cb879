/*
 * Stand-in for the spa controllers, devices that can't be had here: one MQTT client that answers
 * for every deviceId it hears of on the command topic. Each device keeps a status (3 pumps, pump
 * type 1, a fixed water temperature reading, power off at first). A type 0 command makes it publish
 * its status to the device's status topic; a type 1 command makes the status sent its own (but for
 * the pumps it has and the temperature it reads), then it publishes it.
 */
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SpaDevice {

    public static final String COMMAND_TOPIC = "IPARNASSUS/SPA/APP/COMMAND";
    public static final String STATUS_TOPIC = "IPARNASSUS/SPA/APP/STATUS/";
    static final int WATER_TEMP = 37;
    private static final String[] FIXED = {"temp", "pumpNum", "pumpType"};

    private final Map<String, JsonObject> statuses = new HashMap<>();
    private final MqttClient client;

    public SpaDevice(String brokerUri) throws MqttException {
        client = new MqttClient(brokerUri, "spa-device-standin", new MemoryPersistence());
        client.connect();
        client.subscribe(COMMAND_TOPIC, 2, (topic, message) -> onCommand(new String(message.getPayload(), StandardCharsets.UTF_8)));
    }

    /** The status the device keeps now, or null if it has not heard of the deviceId. */
    public synchronized JsonObject status(String deviceId) {
        return statuses.get(deviceId);
    }

    private synchronized void onCommand(String payload) throws MqttException {
        JsonObject command = new Gson().fromJson(payload, JsonObject.class);
        if (!command.has("deviceId") || command.get("deviceId").getAsString().trim().isEmpty()) {
            return;
        }
        String deviceId = command.get("deviceId").getAsString().trim();
        JsonObject status = statuses.computeIfAbsent(deviceId, id -> initialStatus());
        if (command.get("type").getAsInt() == 1 && command.has("status")) {
            JsonObject sent = command.getAsJsonObject("status").deepCopy();
            for (String name : FIXED) {
                sent.add(name, status.get(name));
            }
            status = sent;
            statuses.put(deviceId, status);
        }
        JsonObject report = new JsonObject();
        report.addProperty("deviceId", deviceId);
        report.addProperty("type", 0);
        report.add("status", status);
        MqttMessage message = new MqttMessage(report.toString().getBytes(StandardCharsets.UTF_8));
        message.setQos(1);
        client.publish(STATUS_TOPIC + deviceId, message);
    }

    private static JsonObject initialStatus() {
        JsonObject status = new JsonObject();
        status.addProperty("power", 0);
        status.addProperty("temp", WATER_TEMP);
        status.addProperty("setTemp", 38);
        status.addProperty("mode", 3);
        status.addProperty("pumpNum", 3);
        status.addProperty("pumpType", 1);
        return status;
    }

    public void stop() throws MqttException {
        client.disconnect();
        client.close();
    }
}
