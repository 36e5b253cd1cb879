/*
 * Stand-in for the app's server (Defines.REQUEST_URL), which can't be had here: accounts, sign-in
 * tokens and the bindings of devices, in memory, on the paths of the app's RequestInterface. It
 * also stands in for the mail service: a security code is "mailed" by writing it to the log and to
 * the mailbox of its address. Errors are a 4xx status with a short text body.
 */
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AccountServer {

    private static class User {
        String id;
        String name;
        String password;
        final List<JsonObject> bindings = new ArrayList<>();
    }

    /** An answer to send: a status and a body, text or JSON. */
    private static class Answer extends Exception {
        final int status;
        final String body;

        Answer(int status, String body) {
            super(body, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> mailbox = new HashMap<>();
    private int nextBindId = 1;
    private final HttpServer server;

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The last mail sent to this address, or null. */
    public synchronized String mail(String email) {
        return mailbox.get(email);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            JsonObject body = "GET".equals(exchange.getRequestMethod()) || "DELETE".equals(exchange.getRequestMethod()) ? new JsonObject()
                    : new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            synchronized (this) {
                answer = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                        body == null ? new JsonObject() : body, exchange.getRequestHeaders().getFirst("token"));
            }
        } catch (Answer a) {
            answer = a;
        } catch (RuntimeException e) {
            answer = new Answer(400, "bad request");
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(String call, JsonObject body, String token) throws Answer {
        switch (call) {
            case "POST /user/validCode":
                return sendCode(text(body, "email"), body.get("type").getAsInt());
            case "POST /user/register":
                return register(body);
            case "POST /user/login":
                return login(text(body, "email"), text(body, "password"));
            case "POST /user/findPassword":
                return findPassword(body);
            case "POST /user/changePassword":
                return changePassword(user(token), body);
            case "GET /device/list":
                return ok(listOf(user(token)));
            case "POST /device/bind":
                return bind(user(token), text(body, "clientId"));
        }
        if (call.startsWith("DELETE /device/")) {
            return remove(user(token), call.substring("DELETE /device/".length()));
        }
        throw new Answer(404, "no such path");
    }

    /** type 0: a code to sign up; 1: a code to reset the password. */
    private Answer sendCode(String email, int type) throws Answer {
        if (type == 0 && users.containsKey(email)) {
            throw new Answer(409, "email already registered");
        }
        if (type == 1 && !users.containsKey(email)) {
            throw new Answer(404, "no such user");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(type + ":" + email, code);
        String mail = "security code " + code;
        mailbox.put(email, mail);
        System.out.println("[mail to " + email + "] " + mail);
        return ok("{}");
    }

    private Answer register(JsonObject body) throws Answer {
        String email = text(body, "email");
        checkCode(0, email, text(body, "validCode"));
        if (users.containsKey(email)) {
            throw new Answer(409, "email already registered");
        }
        User user = new User();
        user.id = UUID.randomUUID().toString();
        user.name = text(body, "name");
        user.password = text(body, "password");
        users.put(email, user);
        codes.remove("0:" + email);
        return ok("{}");
    }

    private Answer login(String email, String password) throws Answer {
        User user = users.get(email);
        if (user == null || !user.password.equals(password)) {
            throw new Answer(401, "wrong email or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        JsonObject userJson = new JsonObject();
        userJson.addProperty("id", user.id);
        userJson.addProperty("name", user.name);
        userJson.addProperty("email", email);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.add("user", userJson);
        return ok(answer.toString());
    }

    private Answer findPassword(JsonObject body) throws Answer {
        String email = text(body, "email");
        checkCode(1, email, text(body, "validCode"));
        users.get(email).password = text(body, "password");
        codes.remove("1:" + email);
        return ok("{}");
    }

    private Answer changePassword(String email, JsonObject body) throws Answer {
        User user = users.get(email);
        if (!email.equals(text(body, "email")) || !user.password.equals(text(body, "password"))) {
            throw new Answer(401, "wrong email or password");
        }
        user.password = text(body, "newPassword");
        return ok("{}");
    }

    private String listOf(String email) {
        JsonArray list = new JsonArray();
        users.get(email).bindings.forEach(list::add);
        return list.toString();
    }

    private Answer bind(String email, String clientId) throws Answer {
        if (clientId == null || clientId.isEmpty()) {
            throw new Answer(400, "clientId is empty");
        }
        List<JsonObject> bindings = users.get(email).bindings;
        for (JsonObject binding : bindings) {
            if (clientId.equals(binding.get("clientId").getAsString())) {
                throw new Answer(409, "device already bound");
            }
        }
        JsonObject binding = new JsonObject();
        binding.addProperty("bindId", nextBindId++);
        binding.addProperty("clientId", clientId);
        bindings.add(binding);
        return ok(binding.toString());
    }

    private Answer remove(String email, String bindId) throws Answer {
        if (!users.get(email).bindings.removeIf(binding -> binding.get("bindId").getAsString().equals(bindId))) {
            throw new Answer(404, "no such binding");
        }
        return ok("{}");
    }

    private void checkCode(int type, String email, String code) throws Answer {
        if (code == null || !code.equals(codes.get(type + ":" + email))) {
            throw new Answer(400, "wrong security code");
        }
    }

    /** The email of the token's user; a request without a valid token is refused. */
    private String user(String token) throws Answer {
        String email = token == null ? null : tokens.get(token);
        if (email == null) {
            throw new Answer(401, "not signed in");
        }
        return email;
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    private static Answer ok(String json) {
        return new Answer(200, json);
    }

    public void stop() {
        server.stop(0);
    }
}
