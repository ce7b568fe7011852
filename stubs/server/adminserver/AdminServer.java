// Replacement of the admin web server that the app talks to (a PHP site that is not to be had
// here). It keeps everything in memory and answers the routes the app calls from what was posted.
// Start: AdminServer.main(new String[]{"PORT"}); the app's server_url is then http://127.0.0.1:PORT
package adminserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdminServer {
    /** The Authorization value the app sends with its API requests. */
    static final String SERVER_KEY = "key=123456";

    public static class Account {
        public String username, email, fullName, password, authKey;
        public final Map<String, Device> devices = new LinkedHashMap<>();
        public final List<JsonObject> contacts = new ArrayList<>();
        public final List<JsonObject> receivedSms = new ArrayList<>();
    }

    public static class Device {
        public String name, token;
        public JsonArray sims;
    }

    /** An SMS the server asked a device to send, with the last status the device reported. */
    public static class Outgoing {
        public String deviceModel, status = "Queued";
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<Integer, Outgoing> outgoing = new HashMap<>();
    public final String firebaseAppId = "1:" + random(12) + ":android:" + random(16);
    public final String firebaseWebApiKey = random(39);
    private final HttpServer http;

    public AdminServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/admin/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AdminServer server = new AdminServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Admin server at " + server.url() + "/admin/");
    }

    private static String random(int length) {
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(rnd.nextInt(32)));
        }
        return sb.toString();
    }

    /** The push data that asks the account's device to send an SMS, as the server would push it. */
    public synchronized Map<String, String> queueSms(String deviceModel, String simId, String mobile, String text, int encoding) {
        int id = outgoing.size() + 1;
        Outgoing sms = new Outgoing();
        sms.deviceModel = deviceModel;
        outgoing.put(id, sms);
        Map<String, String> data = new HashMap<>();
        data.put("action", "SEND_SMS");
        data.put("sim_id", simId);
        data.put("mobile_no", mobile);
        data.put("message", text);
        data.put("msgID", Integer.toString(id));
        data.put("encoding", Integer.toString(encoding));
        return data;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String route = query.getOrDefault("route", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = "application/json";
        String out;
        synchronized (this) {
            if (route.equals("people/user/profile")) {
                type = "text/html; charset=utf-8";
                out = profile(query.get("auth_key"), ex.getRequestMethod().equals("POST") ? form(body) : null);
            } else {
                JsonElement in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
                out = api(route, query.get("auth_key"), ex.getRequestHeaders().getFirst("Authorization"), in.getAsJsonObject()).toString();
            }
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static String text(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString().trim() : "";
    }

    private static JsonObject status(Object status, String message) {
        JsonObject o = new JsonObject();
        if (status instanceof Integer) {
            o.addProperty("status", (Integer) status);
        } else {
            o.addProperty("status", (String) status);
        }
        o.addProperty("message", message);
        return o;
    }

    private Account byAuthKey(String authKey) {
        for (Account a : accounts.values()) {
            if (a.authKey.equals(authKey)) {
                return a;
            }
        }
        return null;
    }

    private JsonObject api(String route, String authKey, String authorization, JsonObject in) {
        if (route.equals("api/user/register")) {
            return register(in);
        }
        if (route.equals("api/user/login")) {
            return login(in);
        }
        Account account = byAuthKey(authKey);
        // The contact sync sends no Authorization header; the auth key alone names the account.
        if (!route.equals("api/contact/sync") && !SERVER_KEY.equals(authorization)) {
            return status("Unauthorized", "Wrong server key");
        }
        if (account == null) {
            return status("Invalid auth key", "Log in again");
        }
        JsonObject data = in.has("data") && in.get("data").isJsonObject() ? in.getAsJsonObject("data") : new JsonObject();
        String model = text(data, "deviceModel");
        switch (route) {
            case "api/check":
                return status("connected", "Hello " + account.fullName);
            case "api/device/register":
                Device device = new Device();
                device.name = text(data, "deviceName");
                device.token = text(data, "token");
                device.sims = data.has("sims") ? data.getAsJsonArray("sims") : new JsonArray();
                account.devices.put(model, device);
                return status("Device " + device.name + " registered", "");
            case "api/device/unregister":
                return status(account.devices.remove(model) != null ? "Device unregistered" : "Device not found", "");
            case "api/user/newTokenUpdate":
                Device known = account.devices.get(model);
                if (known == null) {
                    return status("Device not found", "");
                }
                known.token = text(data, "token");
                return status("Token updated", "");
            case "api/sms/receive":
                account.receivedSms.add(data);
                JsonObject received = status("Received", "");
                received.addProperty("data", "SMS from " + text(data, "sender") + " saved");
                return received;
            case "api/sms/devliveryFeeback":
                Outgoing sms = outgoing.get((int) Double.parseDouble("0" + text(data, "id")));
                if (sms == null) {
                    return status("Unknown message", "");
                }
                if (data.has("status")) {
                    sms.status = text(data, "status");
                }
                return status(sms.status, "");
            case "api/check/wavingFeedback":
                return status(account.devices.containsKey(model) ? "Success" : "Unknown device", "");
            case "api/contact/sync":
                account.contacts.clear();
                for (JsonElement c : in.getAsJsonArray("data")) {
                    account.contacts.add(c.getAsJsonObject());
                }
                return status(account.contacts.size() + " contacts synced", "");
            default:
                return status("Unknown route", route);
        }
    }

    private JsonObject register(JsonObject in) {
        String username = text(in, "username");
        String email = text(in, "email_address");
        if (!username.matches("[a-z0-9_.]{3,32}")) {
            return status(1, "Username is not valid");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return status(2, "Email address is not valid");
        }
        if (text(in, "full_name").isEmpty()) {
            return status(3, "Full name is missing");
        }
        if (accounts.containsKey(username)) {
            return status(4, "Username already taken");
        }
        for (Account a : accounts.values()) {
            if (a.email.equals(email)) {
                return status(5, "Email already exists");
            }
        }
        if (text(in, "device_model").isEmpty()) {
            return status(6, "Device model is missing");
        }
        Account a = new Account();
        a.username = username;
        a.email = email;
        a.fullName = text(in, "full_name");
        a.password = random(10);
        a.authKey = random(32);
        accounts.put(username, a);
        // Stands in for the mail that brings the new member the password.
        System.out.println("Mail to " + email + ": your password is " + a.password);
        return session(a, "Registered, the password was sent to " + email);
    }

    private JsonObject login(JsonObject in) {
        Account a = accounts.get(text(in, "username"));
        if (a == null || !a.password.equals(text(in, "password"))) {
            return status(1, "Invalid username or password");
        }
        return session(a, "Welcome " + a.fullName);
    }

    private JsonObject session(Account a, String message) {
        JsonObject o = status(0, message);
        o.addProperty("auth_key", a.authKey);
        o.addProperty("firebase_web_api_key", firebaseWebApiKey);
        o.addProperty("firebase_app_id", firebaseAppId);
        o.addProperty("full_name", a.fullName);
        return o;
    }

    /** The profile page with only the password form; a posted form changes the password. */
    private String profile(String authKey, Map<String, String> posted) {
        Account a = byAuthKey(authKey);
        if (a == null) {
            return "<html><body><h2>Invalid auth key</h2></body></html>";
        }
        String note = "";
        if (posted != null) {
            String password = posted.getOrDefault("password", "");
            if (password.length() < 6) {
                note = "The password needs at least 6 characters.";
            } else if (!password.equals(posted.get("confirm"))) {
                note = "The passwords do not match.";
            } else {
                a.password = password;
                note = "Password changed.";
            }
        }
        return "<html><body><h2>" + a.fullName + "</h2><p>" + note + "</p>"
                + "<form method=\"post\" action=\"/admin/index.php?route=people/user/profile&only_password=1&auth_key=" + a.authKey + "\">"
                + "<input type=\"password\" name=\"password\"><input type=\"password\" name=\"confirm\">"
                + "<button type=\"submit\">Save</button></form></body></html>";
    }
}
