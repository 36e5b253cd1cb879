/*
 * Starts the stand-ins on this machine and says where each listens: the app's server, the MQTT
 * broker (the served moquette package, with a websocket listener), the spa device and the Wi-Fi
 * module. The ports come from the settings that point the app at them: xspa.requestUrl,
 * xspa.mqttHost and smartlink.port. The tests start them through start().
 */
package standins;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.URI;
import java.util.Properties;

public class StandIns {

    public static AccountServer account;
    public static SpaDevice spa;
    public static WifiModule module;

    public static synchronized void start() throws Exception {
        if (account != null) {
            return;
        }
        URI requestUrl = URI.create(System.getProperty("xspa.requestUrl", "http://127.0.0.1:18080/"));
        URI mqttHost = URI.create(System.getProperty("xspa.mqttHost", "ws://127.0.0.1:18083/mqtt"));
        Properties properties = new Properties();
        properties.setProperty("host", mqttHost.getHost());
        properties.setProperty("port", "0");
        properties.setProperty("websocket_port", String.valueOf(mqttHost.getPort()));
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        new Server().startServer(new MemoryConfig(properties));
        spa = new SpaDevice(mqttHost.toString());
        module = new WifiModule(Integer.getInteger("smartlink.port", 48899));
        account = new AccountServer(requestUrl.getPort());
        System.out.println("app server:  " + requestUrl);
        System.out.println("MQTT broker: " + mqttHost + ", the spa device on it");
        System.out.println("Wi-Fi module: udp://127.0.0.1:" + Integer.getInteger("smartlink.port", 48899));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-ins running; stop with Ctrl-C");
        Thread.currentThread().join();
    }
}
