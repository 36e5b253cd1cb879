/*
 * Stand-in for the Wi-Fi module of a spa, a device that can't be had here. It listens where the
 * SmartLink linker sends (UDP, on this machine), keeps the SSID and password it got, and answers
 * the sender with its MAC and IP as JSON.
 */
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class WifiModule {

    private final DatagramSocket socket;
    private final String mac;
    private volatile String ssid;
    private volatile String password;

    public WifiModule(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        // The stub makes up a new random MAC on each start, clearing the multicast bit and setting
        // the locally administered bit of the first byte, where a real module reports the fixed
        // hardware address it was built with.
        byte[] bytes = new byte[6];
        new SecureRandom().nextBytes(bytes);
        bytes[0] = (byte) ((bytes[0] & 0xfc) | 0x02);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(builder.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xff));
        }
        mac = builder.toString();
        Thread thread = new Thread(this::serve, "WifiModule");
        thread.setDaemon(true);
        thread.start();
    }

    public String ssid() {
        return ssid;
    }

    public String password() {
        return password;
    }

    private void serve() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                JsonObject sent = new Gson().fromJson(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), JsonObject.class);
                ssid = sent.get("ssid").getAsString();
                password = sent.get("password").getAsString();
                JsonObject answer = new JsonObject();
                answer.addProperty("mac", mac);
                answer.addProperty("ip", socket.getLocalAddress().getHostAddress());
                byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stop() {
        socket.close();
    }
}
