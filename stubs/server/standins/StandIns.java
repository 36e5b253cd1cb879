/*
 * Starts the stand-ins on this machine and says where each listens: the app's server, the MQTT
 * broker (the served moquette package, with a websocket listener), the spa device and the Wi-Fi
 * module. The ports come from the settings that point the app at them: xspa.requestUrl,
 * xspa.mqttHost and smartlink.port. The tests start them through start().
 */
package standins;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Properties;

public class StandIns {

    public static AccountServer account;
    public static SpaDevice spa;
    public static WifiModule module;
    /**
     * The broker's plain MQTT address, for the stand-ins' own clients: Paho's websocket transport
     * now and then loses a connection just after making it.
     */
    public static String brokerTcp;

    public static synchronized void start() throws Exception {
        if (account != null) {
            return;
        }
        URI requestUrl = URI.create(System.getProperty("xspa.requestUrl", "http://127.0.0.1:18080/"));
        URI mqttHost = URI.create(System.getProperty("xspa.mqttHost", "ws://127.0.0.1:18083/mqtt"));
        Properties properties = new Properties();
        properties.setProperty("host", mqttHost.getHost());
        // A free port, taken here: the broker learns its own only some time after it starts.
        int tcpPort;
        try (ServerSocket free = new ServerSocket(0)) {
            tcpPort = free.getLocalPort();
        }
        properties.setProperty("port", String.valueOf(tcpPort));
        properties.setProperty("websocket_port", String.valueOf(mqttHost.getPort()));
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        new Server().startServer(new MemoryConfig(properties));
        brokerTcp = "tcp://" + mqttHost.getHost() + ":" + tcpPort;
        spa = new SpaDevice(brokerTcp);
        module = new WifiModule(Integer.getInteger("smartlink.port", 48899));
        account = new AccountServer(requestUrl.getPort());
        System.out.println("app server:  " + requestUrl);
        System.out.println("MQTT broker: " + mqttHost + " and " + brokerTcp + ", the spa device on it");
        System.out.println("Wi-Fi module: udp://127.0.0.1:" + Integer.getInteger("smartlink.port", 48899));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-ins running; stop with Ctrl-C");
        Thread.currentThread().join();
    }
}
