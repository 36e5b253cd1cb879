/*
 * Stand-in for the SmartLink library's linker (see ISmartLinker). start() sends the password and
 * the SSID as JSON in one UDP datagram to the module at the settings smartlink.host (127.0.0.1 by
 * default) and smartlink.port, then waits on its own thread: the module's answer, its MAC and IP as
 * JSON, gives onLinked and onCompleted; no answer within smartlink.timeout seconds (60 by default)
 * gives onTimeOut. stop() ends a run and closes its socket.
 */
package com.hiflying.smartlink.v7;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hiflying.smartlink.ISmartLinker;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class MulticastSmartLinker implements ISmartLinker {

    private static MulticastSmartLinker instance;
    private volatile OnSmartLinkListener listener;
    private DatagramSocket socket;

    public static synchronized MulticastSmartLinker getInstance() {
        if (instance == null) {
            instance = new MulticastSmartLinker();
        }
        return instance;
    }

    @Override
    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void start(Context context, String password, String ssid) throws Exception {
        stop();
        JsonObject json = new JsonObject();
        json.addProperty("ssid", ssid);
        json.addProperty("password", password);
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        InetAddress module = InetAddress.getByName(System.getProperty("smartlink.host", "127.0.0.1"));
        final DatagramSocket run = new DatagramSocket();
        run.setSoTimeout(Integer.getInteger("smartlink.timeout", 60) * 1000);
        run.send(new DatagramPacket(data, data.length, module, Integer.getInteger("smartlink.port", 48899)));
        socket = run;
        new Thread(() -> waitForModule(run), "SmartLinker").start();
    }

    private void waitForModule(DatagramSocket run) {
        DatagramPacket answer = new DatagramPacket(new byte[512], 512);
        try {
            run.receive(answer);
            OnSmartLinkListener current = listener;
            if (current != null) {
                String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
                current.onLinked(new Gson().fromJson(text, SmartLinkedModule.class));
                current.onCompleted();
            }
        } catch (SocketTimeoutException e) {
            OnSmartLinkListener current = listener;
            if (current != null) {
                current.onTimeOut();
            }
        } catch (IOException e) {
            // stop() closed the socket: the run was ended
        } finally {
            run.close();
        }
    }

    @Override
    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
