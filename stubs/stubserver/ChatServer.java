// Stands in for the chat service's REST server (customer auth, application settings, devices, chats) on 127.0.0.1.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat service in memory: applications (with their team and departments) come from a data
 * file; customers, devices and tokens are made as the library signs in and registers. Every answer
 * is computed from the request and that state.
 */
public final class ChatServer {
    private static final Pattern PRODUCT = Pattern.compile("Bearer product=\"(\\d+)\" secret=\"([^\"]*)\"");

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<Integer, JsonObject> applications = new LinkedHashMap<>();
    private final Map<Integer, Customer> customers = new LinkedHashMap<>();
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Map<String, Integer> accessTokens = new LinkedHashMap<>();
    private final Map<String, Integer> refreshTokens = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int nextCustomerId = 100;
    private int nextDeviceId = 500;

    static final class Customer {
        final int id;
        final int applicationId;
        String userId;
        JsonObject attributes = new JsonObject();
        final List<JsonObject> chats = new ArrayList<>();

        Customer(int id, int applicationId) {
            this.id = id;
            this.applicationId = applicationId;
        }
    }

    static final class Device {
        final int id;
        final int customerId;
        JsonObject attributes;

        Device(int id, int customerId, JsonObject attributes) {
            this.id = id;
            this.customerId = customerId;
            this.attributes = attributes;
        }
    }

    private ChatServer(File dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (JsonElement app : data.getAsJsonArray("applications")) {
            applications.put(app.getAsJsonObject().get("id").getAsInt(), app.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chat-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    /** Starts a server seeded from stubs/stubserver/chat.json on an ephemeral port. */
    public static ChatServer start() throws IOException {
        return start(new File(System.getProperty("user.dir"), "stubs/stubserver/chat.json"));
    }

    public static ChatServer start(File dataFile) throws IOException {
        ChatServer chatServer = new ChatServer(dataFile);
        chatServer.server.start();
        return chatServer;
    }

    /** The base URL to give the library, e.g. "http://127.0.0.1:40123/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** "METHOD /path" of every request, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized int customerCount() {
        return customers.size();
    }

    public synchronized int deviceCount() {
        return devices.size();
    }

    /** Adds a chat for the customer, as if an agent had opened one; returns its id. */
    public synchronized int addChat(int customerId, String lastMessage, int unread) {
        Customer customer = customers.get(customerId);
        int id = 1000 + customers.values().stream().mapToInt(c -> c.chats.size()).sum();
        JsonObject chat = new JsonObject();
        chat.addProperty("id", id);
        chat.addProperty("status", 1);
        chat.addProperty("createdAt", String.valueOf(System.currentTimeMillis() / 1000));
        chat.addProperty("unreadMessagesCount", unread);
        JsonObject message = new JsonObject();
        message.addProperty("id", id * 10);
        message.addProperty("chat", id);
        message.addProperty("text", lastMessage);
        message.addProperty("type", "message");
        message.addProperty("from", "agent");
        chat.add("lastMessage", message);
        customer.chats.add(chat);
        return id;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        requests.add(method + " " + path);
        String body = read(exchange.getRequestBody());
        try {
            Matcher m;
            if (path.equals("/new-api/customer/auth") && method.equals("POST")) {
                login(exchange, StubHttp.form(body));
            } else if (path.equals("/new-api/customer/auth") && method.equals("PUT")) {
                refresh(exchange, StubHttp.form(body));
            } else if (path.equals("/new-api/customer/auth") && method.equals("DELETE")) {
                Customer customer = customer(exchange);
                if (customer == null) { send(exchange, 401, error("unauthorized")); return; }
                accessTokens.values().removeIf(id -> id == customer.id);
                refreshTokens.values().removeIf(id -> id == customer.id);
                send(exchange, 204, null);
            } else if ((m = Pattern.compile("/api/v2/applications/(\\d+)").matcher(path)).matches()) {
                JsonObject app = product(exchange, Integer.parseInt(m.group(1)));
                if (app == null) { send(exchange, 401, error("wrong product or secret")); return; }
                send(exchange, 200, application(app));
            } else if ((m = Pattern.compile("/new-api/application/(\\d+)/departments").matcher(path)).matches()) {
                JsonObject app = product(exchange, Integer.parseInt(m.group(1)));
                if (app == null) { send(exchange, 401, error("wrong product or secret")); return; }
                send(exchange, 200, departments(app));
            } else if (path.equals("/api/v2/devices") && method.equals("POST")) {
                Customer customer = customer(exchange);
                if (customer == null) { send(exchange, 401, error("unauthorized")); return; }
                send(exchange, 201, registerDevice(customer, null, JsonParser.parseString(body).getAsJsonObject()));
            } else if ((m = Pattern.compile("/api/v2/devices/(\\d+)").matcher(path)).matches() && method.equals("PATCH")) {
                Customer customer = customer(exchange);
                Device device = devices.get(Integer.parseInt(m.group(1)));
                if (customer == null || device == null || device.customerId != customer.id) { send(exchange, 404, error("no such device")); return; }
                send(exchange, 200, registerDevice(customer, device, JsonParser.parseString(body).getAsJsonObject()));
            } else if (path.equals("/api/v2/ping")) {
                Customer customer = customer(exchange);
                if (customer == null) { send(exchange, 401, error("unauthorized")); return; }
                send(exchange, 200, gson.toJsonTree("pong " + customer.id));
            } else if (path.equals("/new-api/customer/unread-chats")) {
                Customer customer = customer(exchange);
                if (customer == null) { send(exchange, 401, error("unauthorized")); return; }
                JsonObject count = new JsonObject();
                count.addProperty("count", customer.chats.stream()
                        .filter(c -> c.get("unreadMessagesCount").getAsInt() > 0).count());
                send(exchange, 200, wrap(count));
            } else if (path.equals("/new-api/customer/chat") && method.equals("GET")) {
                Customer customer = customer(exchange);
                if (customer == null) { send(exchange, 401, error("unauthorized")); return; }
                Map<String, String> query = StubHttp.form(exchange.getRequestURI().getRawQuery());
                int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
                JsonArray page = new JsonArray();
                for (int i = offset; i < Math.min(customer.chats.size(), offset + limit); i++) page.add(customer.chats.get(i));
                send(exchange, 200, wrap(page));
            } else {
                send(exchange, 404, error("no route for " + method + " " + path));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject app = product(exchange, null);
        if (app == null || !app.get("organization").getAsString().equals(form.get("organization"))) {
            send(exchange, 401, error("wrong organization, product or secret"));
            return;
        }
        int applicationId = app.get("id").getAsInt();
        String userId = form.get("user_id");
        Customer customer = null;
        if (userId != null) {
            customer = customers.values().stream()
                    .filter(c -> c.applicationId == applicationId && userId.equals(c.userId)).findFirst().orElse(null);
        } else if (form.get("customer_id") != null) {
            Customer known = customers.get(Integer.parseInt(form.get("customer_id")));
            if (known != null && known.applicationId == applicationId) customer = known;
        }
        if (customer == null) {
            customer = new Customer(nextCustomerId++, applicationId);
            customer.userId = userId;
            customers.put(customer.id, customer);
        }
        send(exchange, 200, tokens(customer));
    }

    private void refresh(HttpExchange exchange, Map<String, String> form) throws IOException {
        Integer customerId = refreshTokens.remove(form.get("refresh_token"));
        if (customerId == null) { send(exchange, 401, error("unknown refresh token")); return; }
        send(exchange, 200, tokens(customers.get(customerId)));
    }

    private JsonObject tokens(Customer customer) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, customer.id);
        refreshTokens.put(refresh, customer.id);
        JsonObject data = new JsonObject();
        data.addProperty("token_type", "Bearer");
        data.addProperty("access_token", access);
        data.addProperty("refresh_token", refresh);
        data.addProperty("expires_in", 3600);
        JsonObject response = wrap(data);
        response.addProperty("customer_id", customer.id);
        return response;
    }

    private JsonObject registerDevice(Customer customer, Device device, JsonObject request) {
        JsonObject data = request.getAsJsonObject("data");
        JsonObject attributes = data.has("attributes") ? data.getAsJsonObject("attributes") : new JsonObject();
        JsonObject relationships = data.has("relationships") ? data.getAsJsonObject("relationships") : new JsonObject();
        if (relationships.has("customer") && !relationships.get("customer").isJsonNull()) {
            JsonObject sent = relationships.getAsJsonObject("customer").getAsJsonObject("data").getAsJsonObject("attributes");
            for (Map.Entry<String, JsonElement> e : sent.entrySet()) customer.attributes.add(e.getKey(), e.getValue());
            if (sent.has("user_id") && !sent.get("user_id").isJsonNull()) customer.userId = sent.get("user_id").getAsString();
        }
        if (device == null) {
            device = new Device(nextDeviceId++, customer.id, attributes);
            devices.put(device.id, device);
        } else {
            device.attributes = attributes;
        }
        JsonObject deviceAttributes = new JsonObject();
        deviceAttributes.addProperty("secret", Integer.toHexString((device.id + "/" + customer.id).hashCode()));
        deviceAttributes.addProperty("country", "");
        deviceAttributes.addProperty("city", "");
        deviceAttributes.addProperty("push_token", attributes.has("device_id") ? attributes.get("device_id").getAsString() : "");
        JsonObject deviceData = new JsonObject();
        deviceData.addProperty("type", "devices");
        deviceData.addProperty("id", device.id);
        deviceData.add("attributes", deviceAttributes);

        JsonObject customerAttributes = customer.attributes.deepCopy();
        customerAttributes.addProperty("id", customer.id);
        customerAttributes.addProperty("blocked", false);
        JsonObject included = new JsonObject();
        included.addProperty("id", String.valueOf(customer.id));
        included.addProperty("type", "customers");
        included.add("attributes", customerAttributes);
        JsonArray includedList = new JsonArray();
        includedList.add(included);

        JsonObject response = wrap(deviceData);
        response.add("included", includedList);
        return response;
    }

    private JsonObject application(JsonObject app) {
        JsonObject attributes = new JsonObject();
        attributes.add("label", app.get("label"));
        attributes.add("displayName", app.get("displayName"));
        JsonObject data = new JsonObject();
        data.add("id", app.get("id"));
        data.add("attributes", attributes);
        JsonObject members = new JsonObject();
        for (JsonElement agent : app.getAsJsonArray("agents")) {
            JsonObject member = agent.getAsJsonObject().deepCopy();
            member.addProperty("isAgent", true);
            member.addProperty("active", true);
            members.add(member.get("id").getAsString(), member);
        }
        JsonObject membersWrapper = new JsonObject();
        membersWrapper.add("members", members);
        JsonObject response = new JsonObject();
        response.add("data", data);
        response.add("members", membersWrapper);
        for (String key : new String[]{"branding", "attachmentsEnabled", "chatRatingEnabled", "closed", "connected", "loading", "visible"}) {
            response.add(key, app.get(key));
        }
        return response;
    }

    private JsonObject departments(JsonObject app) {
        JsonArray online = new JsonArray();
        JsonArray offline = new JsonArray();
        for (JsonElement d : app.getAsJsonArray("departments")) {
            JsonObject department = new JsonObject();
            department.add("id", d.getAsJsonObject().get("id"));
            department.add("name", d.getAsJsonObject().get("name"));
            (d.getAsJsonObject().get("online").getAsBoolean() ? online : offline).add(department);
        }
        JsonObject lists = new JsonObject();
        lists.add("online", online);
        lists.add("offline", offline);
        return wrap(lists);
    }

    /** The application the request signs in as (product id and secret), or null. */
    private JsonObject product(HttpExchange exchange, Integer expectedId) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) return null;
        Matcher m = PRODUCT.matcher(header);
        if (!m.matches()) return null;
        JsonObject app = applications.get(Integer.parseInt(m.group(1)));
        if (app == null || !app.get("secret").getAsString().equals(m.group(2))) return null;
        if (expectedId != null && app.get("id").getAsInt() != expectedId) return null;
        return app;
    }

    /** The customer whose access token the request carries, or null. */
    private Customer customer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        Integer id = accessTokens.get(header.substring("Bearer ".length()).trim());
        return id == null ? null : customers.get(id);
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject response = new JsonObject();
        response.add("data", data);
        return response;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
