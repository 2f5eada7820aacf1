// Stands in for the chat service on 127.0.0.1: its REST server (customer auth, application settings, devices, chats and
// their messages, broadcasts, uploads), the video hosts' oEmbed lookup and its socket.io sockets; the agent's side is
// calls that a test makes.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat service in memory: applications (with their team and departments) and videos come from
 * a data file; customers, devices, tokens, chats, messages and files are made as the library and the
 * agent's calls use them. Every answer is computed from the request and that state. REST and the
 * three socket.io paths (/socket.io, /onliner, /service-socket.io) share one port; a socket gets
 * the events whose names it subscribed to.
 */
public final class ChatServer {
    private static final Pattern PRODUCT = Pattern.compile("Bearer product=\"(\\d+)\" secret=\"([^\"]*)\"");
    private static final Pattern CHAT = Pattern.compile("/new-api/customer/(chat|broadcast-chat)/(\\d+)(/messages|/read|/reply)?");
    private static final Pattern TRACK = Pattern.compile("/api/v[23]/(auto|manual)-messages/(opened|clicked|replied)/(\\d+)");
    /** The library's message that asks the customer to rate the chat */
    private static final String RATING_REQUEST = "request_rating";

    private final SocketIOServer sockets;
    private final int port;
    private final Gson gson = new Gson();
    private final Map<Integer, JsonObject> applications = new LinkedHashMap<>();
    private final Map<Integer, Customer> customers = new LinkedHashMap<>();
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Map<String, Integer> accessTokens = new LinkedHashMap<>();
    private final Map<String, Integer> refreshTokens = new LinkedHashMap<>();
    /** Chat id -> the chat; its messages, oldest first */
    private final Map<Integer, JsonObject> chats = new LinkedHashMap<>();
    private final Map<Integer, List<JsonObject>> messages = new LinkedHashMap<>();
    /** Broadcast id -> "manual" or "auto" */
    private final Map<Integer, String> broadcasts = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Video link -> its oEmbed answer: the seed's title and provider, a thumbnail served under /files/ */
    private final Map<String, JsonObject> videos = new LinkedHashMap<>();
    private final List<String> tracked = new ArrayList<>();
    private final Map<String, Set<SocketIOClient>> subscribers = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int nextCustomerId = 100;
    private int nextDeviceId = 500;
    private int nextChatId = 1000;
    private int nextMessageId = 1;

    static final class Customer {
        final int id;
        final int applicationId;
        String userId;
        JsonObject attributes = new JsonObject();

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

    /** One REST request: method, path, query, Authorization header, Content-Type and body */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final String authorization;
        final String contentType;
        final byte[] body;

        Request(FullHttpRequest http) {
            URI uri = URI.create(http.uri());
            method = http.method().name();
            path = uri.getPath().replaceAll("/+", "/");
            query = StubHttp.form(uri.getRawQuery());
            authorization = http.headers().get(HttpHeaderNames.AUTHORIZATION);
            contentType = http.headers().get(HttpHeaderNames.CONTENT_TYPE, "");
            body = ByteBufUtil.getBytes(http.content());
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            return JsonParser.parseString(text()).getAsJsonObject();
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private ChatServer(File dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (JsonElement app : data.getAsJsonArray("applications")) {
            applications.put(app.getAsJsonObject().get("id").getAsInt(), app.getAsJsonObject());
        }
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        for (JsonElement each : data.getAsJsonArray("videos")) {
            JsonObject video = each.getAsJsonObject();
            video.add("thumbnail_url", storeFile("thumbnail.png", StubHttp.png(video.get("url").getAsString(), 64)).get("cdn_name"));
            videos.put(video.remove("url").getAsString(), video);
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        config.setAllowCustomRequests(true);
        config.setMaxHttpContentLength(16 * 1024 * 1024);
        config.setUseLinuxNativeEpoll(false);
        sockets = new SocketIOServer(config);
        sockets.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addAfter(HTTP_AGGREGATOR, "chat-paths", new SocketPaths());
                pipeline.addBefore(WRONG_URL_HANDLER, "chat-rest", new Rest());
            }
        });
        sockets.addEventListener("subscribe", Map.class, (client, event, ack) -> subscribe(client, String.valueOf(event.get("event_id"))));
        sockets.addDisconnectListener(client -> {
            synchronized (this) {
                subscribers.values().forEach(clients -> clients.remove(client));
            }
        });
    }

    /** Starts a server seeded from stubs/stubserver/chat.json on a free port. */
    public static ChatServer start() throws IOException {
        return start(new File(System.getProperty("user.dir"), "stubs/stubserver/chat.json"));
    }

    public static ChatServer start(File dataFile) throws IOException {
        ChatServer chatServer = new ChatServer(dataFile);
        chatServer.sockets.start();
        return chatServer;
    }

    /** The base URL to give the library, e.g. "http://127.0.0.1:40123/". */
    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    public void stop() {
        sockets.stop();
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

    /** The ids of the customers, in the order they first signed in. */
    public synchronized List<Integer> customerIds() {
        return new ArrayList<>(customers.keySet());
    }

    /** The ids of the chats (broadcast chats included), oldest first. */
    public synchronized List<Integer> chatIds() {
        return new ArrayList<>(chats.keySet());
    }

    /** A copy of the chat as the server keeps it (status, rating, agent ...). */
    public synchronized JsonObject chat(int chatId) {
        return chats.get(chatId).deepCopy();
    }

    /** The chat's messages as "from: text", oldest first. */
    public synchronized List<String> messages(int chatId) {
        List<String> list = new ArrayList<>();
        for (JsonObject m : messages.get(chatId)) list.add(m.get("from").getAsString() + ": " + m.get("text").getAsString());
        return list;
    }

    /** The event names that the sockets subscribed to. */
    public synchronized Set<String> subscriptions() {
        return new LinkedHashSet<>(subscribers.keySet());
    }

    /** What the library reported: "opened manual 3", "clicked auto 4", "event chat_opened" ... */
    public synchronized List<String> tracked() {
        return new ArrayList<>(tracked);
    }

    // ---- the agent's side: each call goes into the state and out on the customer's sockets ----

    /** The chat's agent answers; returns the message's id. */
    public synchronized int answer(int chatId, String text) {
        return agentMessage(chatId, text, null);
    }

    /** The chat's agent sends an image (a PNG of its own); returns the message's id. */
    public synchronized int answerWithImage(int chatId, String fileName) throws IOException {
        return agentMessage(chatId, fileName, storeFile(fileName, StubHttp.png(fileName, 64)));
    }

    /** The chat's agent asks the customer to rate the chat. */
    public synchronized int askForRating(int chatId) {
        return agentMessage(chatId, RATING_REQUEST, null);
    }

    /** The chat's agent types (or, with null, stops typing). */
    public synchronized void type(int chatId, String text) {
        JsonObject chat = chats.get(chatId);
        JsonObject agent = agent(chat);
        JsonObject user = new JsonObject();
        user.add("id", agent.get("id"));
        user.add("name", agent.get("name"));
        user.addProperty("type", "agent");
        JsonObject typing = new JsonObject();
        typing.add("user", user);
        typing.addProperty("messageText", text);
        emit("typingInsight[" + organization(chat) + "][" + chatId + "]", typing);
    }

    /** An agent comes online or goes offline; the team is online while one of its agents is. */
    public synchronized void setAgentOnline(int agentId, boolean online) {
        for (JsonObject app : applications.values()) {
            for (JsonElement agent : app.getAsJsonArray("agents")) {
                if (agent.getAsJsonObject().get("id").getAsInt() != agentId) continue;
                agent.getAsJsonObject().addProperty("online", online);
                JsonObject changed = new JsonObject();
                changed.addProperty("id", agentId);
                changed.addProperty("online", online);
                emit("agent[" + app.get("organization").getAsString() + "].changed", changed);
                emit("organization[" + app.get("organization").getAsString() + "].team_online.changed", teamOnline(app));
            }
        }
    }

    /** An agent sends the customer a manual broadcast: a broadcast chat with its message; returns the chat's id. */
    public synchronized int sendBroadcast(int customerId, String text) {
        Customer customer = customers.get(customerId);
        JsonObject chat = newChat(customer, "broadcastChat");
        int broadcastId = broadcasts.size() + 1;
        broadcasts.put(broadcastId, "manual");
        JsonObject message = message(chat, "agent", text);
        message.add("agent", agent(chat).get("id"));
        message.addProperty("broadcastId", broadcastId);
        message.addProperty("broadcastType", 1);
        message.addProperty("broadcastSendingType", 1);
        add(chat, message);
        String org = organization(chat);
        emit("broadcastChat[" + org + "][" + customerId + "].added", chat);
        emit("broadcastMessage[" + org + "][" + customerId + "].added", message);
        return chat.get("id").getAsInt();
    }

    private int agentMessage(int chatId, String text, JsonObject file) {
        JsonObject chat = chats.get(chatId);
        JsonObject agent = agent(chat);
        if (!chat.has("agent")) {
            chat.add("agent", agent.get("id"));
            JsonArray communicated = new JsonArray();
            communicated.add(agent.get("id"));
            chat.add("communicatedAgents", communicated);
            JsonObject changed = new JsonObject();
            changed.addProperty("id", chatId);
            changed.add("agent", agent.get("id"));
            emit("chat[" + organization(chat) + "][" + customerOf(chat) + "].changed", changed);
        }
        JsonObject message = message(chat, "agent", text);
        message.add("agent", agent.get("id"));
        if (file != null) message.add("file", file);
        add(chat, message);
        chat.addProperty("unreadMessagesCount", chat.get("unreadMessagesCount").getAsInt() + 1);
        emit("message[" + organization(chat) + "][" + customerOf(chat) + "].added", message);
        return message.get("id").getAsInt();
    }

    // ---- REST ----

    private synchronized Reply handle(Request req) {
        String method = req.method;
        String path = req.path;
        requests.add(method + " " + path);
        try {
            Matcher m;
            if (path.equals("/new-api/customer/auth") && method.equals("POST")) {
                return login(req, StubHttp.form(req.text()));
            } else if (path.equals("/new-api/customer/auth") && method.equals("PUT")) {
                return refresh(StubHttp.form(req.text()));
            } else if ((m = Pattern.compile("/api/v2/applications/(\\d+)").matcher(path)).matches()) {
                JsonObject app = product(req, Integer.parseInt(m.group(1)));
                if (app == null) return reply(401, error("wrong product or secret"));
                return reply(200, application(app));
            } else if ((m = Pattern.compile("/new-api/application/(\\d+)/departments").matcher(path)).matches()) {
                JsonObject app = product(req, Integer.parseInt(m.group(1)));
                if (app == null) return reply(401, error("wrong product or secret"));
                return reply(200, departments(app));
            } else if (path.startsWith("/files/")) {
                byte[] file = files.get(path.substring("/files/".length()));
                if (file == null) return reply(404, error("no such file"));
                return new Reply(200, path.endsWith(".png") ? "image/png" : "application/octet-stream", file);
            } else if (path.equals("/oembed") && method.equals("GET")) {
                JsonObject video = videos.get(req.query.get("url"));
                return video == null ? reply(404, error("no such video")) : reply(200, video);
            }
            Customer customer = customer(req);
            if (customer == null) return reply(401, error("unauthorized"));
            if (path.equals("/new-api/customer/auth") && method.equals("DELETE")) {
                accessTokens.values().removeIf(id -> id == customer.id);
                refreshTokens.values().removeIf(id -> id == customer.id);
                return reply(204, null);
            } else if (path.equals("/api/v2/devices") && method.equals("POST")) {
                return reply(201, registerDevice(customer, null, req.json()));
            } else if ((m = Pattern.compile("/api/v2/devices/(\\d+)(/events)?").matcher(path)).matches()) {
                Device device = devices.get(Integer.parseInt(m.group(1)));
                if (device == null || device.customerId != customer.id) return reply(404, error("no such device"));
                if (m.group(2) == null) return reply(200, registerDevice(customer, device, req.json()));
                for (JsonElement event : req.json().getAsJsonArray("data")) {
                    tracked.add("event " + event.getAsJsonObject().getAsJsonObject("attributes").get("name").getAsString());
                }
                return reply(204, null);
            } else if (path.equals("/api/v2/ping")) {
                return reply(200, gson.toJsonTree("pong " + customer.id));
            } else if (path.equals("/new-api/customer/unread-chats")) {
                JsonObject count = new JsonObject();
                count.addProperty("count", chats.values().stream()
                        .filter(c -> customerOf(c) == customer.id && c.get("unreadMessagesCount").getAsInt() > 0).count());
                return reply(200, wrap(count));
            } else if (path.equals("/new-api/customer/chat") && method.equals("GET")) {
                int offset = Integer.parseInt(req.query.getOrDefault("offset", "0"));
                int limit = Integer.parseInt(req.query.getOrDefault("limit", "100"));
                JsonArray page = new JsonArray();
                chats.values().stream().filter(c -> customerOf(c) == customer.id && !c.get("type").getAsString().equals("broadcastChat"))
                        .skip(offset).limit(limit).forEach(page::add);
                return reply(200, wrap(page));
            } else if (path.equals("/new-api/customer/chat") && method.equals("POST")) {
                JsonObject chat = newChat(customer, "chat");
                for (JsonElement message : req.json().getAsJsonArray("messages")) add(chat, customerMessage(chat, message.getAsJsonObject()));
                return reply(201, wrap(chat));
            } else if ((m = CHAT.matcher(path)).matches()) {
                return chat(req, customer, m.group(1).equals("broadcast-chat") ? "broadcastChat" : "chat",
                        Integer.parseInt(m.group(2)), m.group(3));
            } else if ((m = TRACK.matcher(path)).matches()) {
                int broadcastId = Integer.parseInt(m.group(3));
                if (!m.group(1).equals(broadcasts.get(broadcastId))) return reply(404, error("no such " + m.group(1) + " message"));
                tracked.add(m.group(2) + " " + m.group(1) + " " + broadcastId);
                return reply(204, null);
            } else if (path.equals("/uploadcare") && method.equals("POST")) {
                return upload(req);
            }
            return reply(404, error("no route for " + method + " " + path));
        } catch (RuntimeException e) {
            return reply(400, error(String.valueOf(e.getMessage())));
        }
    }

    /** A chat's routes: the chat, its messages, read, close or rate, and a broadcast's reply */
    private Reply chat(Request req, Customer customer, String type, int chatId, String sub) {
        JsonObject chat = chats.get(chatId);
        if (chat == null || customerOf(chat) != customer.id || !chat.get("type").getAsString().equals(type)) {
            return reply(404, error("no such chat"));
        }
        if (sub == null && req.method.equals("GET")) {
            return reply(200, wrap(chat));
        } else if (sub == null && req.method.equals("PUT")) {
            JsonObject changes = req.json();
            JsonObject changed = new JsonObject();
            changed.addProperty("id", chatId);
            for (String key : new String[]{"status", "rating"}) {
                if (changes.has(key)) {
                    chat.add(key, changes.get(key));
                    changed.add(key, changes.get(key));
                }
            }
            emit("chat[" + organization(chat) + "][" + customer.id + "].changed", changed);
            return reply(204, null);
        } else if (sub.equals("/read") && req.method.equals("PUT")) {
            chat.addProperty("unreadMessagesCount", 0);
            messages.get(chatId).forEach(message -> message.addProperty("read", true));
            return reply(204, null);
        } else if (sub.equals("/messages") && req.method.equals("GET")) {
            List<JsonObject> list = messages.get(chatId);
            int offset = Integer.parseInt(req.query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(req.query.getOrDefault("limit", "20"));
            long lastId = Long.parseLong(req.query.getOrDefault("lastId", String.valueOf(Long.MAX_VALUE)));
            JsonArray page = new JsonArray();
            for (int i = list.size() - 1 - offset; i >= 0 && page.size() < limit; i--) {
                if (list.get(i).get("id").getAsLong() < lastId) page.add(list.get(i));
            }
            return reply(200, wrap(page));
        } else if (sub.equals("/messages") && req.method.equals("POST") && type.equals("chat")) {
            if (chat.get("status").getAsInt() == 5) return reply(400, error("the chat is closed"));
            JsonObject message = customerMessage(chat, req.json());
            add(chat, message);
            return reply(201, wrap(message));
        } else if (sub.equals("/reply") && req.method.equals("POST") && type.equals("broadcastChat")) {
            // The reply opens a chat with the broadcast's message and the customer's answer.
            JsonObject reply = newChat(customer, "chat");
            for (JsonObject message : messages.get(chatId)) {
                JsonObject copy = message(reply, "agent", message.get("text").getAsString());
                copy.add("agent", message.get("agent"));
                add(reply, copy);
            }
            add(reply, customerMessage(reply, req.json().getAsJsonObject("message")));
            return reply(201, wrap(reply));
        }
        return reply(404, error("no route for " + req.method + " " + req.path));
    }

    /** POST /uploadcare: the multipart's file is kept and served under /files/ */
    private Reply upload(Request req) {
        String boundary = "--" + req.contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        int part = body.indexOf(boundary);
        int headersEnd = body.indexOf("\r\n\r\n", part);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(body.substring(part, headersEnd));
        if (part < 0 || !name.find()) return reply(400, error("no file"));
        int end = body.indexOf("\r\n" + boundary, headersEnd);
        String fileName = java.net.URLDecoder.decode(name.group(1), StandardCharsets.UTF_8);
        byte[] bytes = body.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        JsonObject file = storeFile(fileName, bytes);
        JsonObject response = new JsonObject();
        response.addProperty("originalFilename", fileName);
        response.add("url", file.get("cdn_name"));
        response.add("cdnName", file.get("cdn_name"));
        response.add("format", file.get("extension"));
        response.addProperty("bytes", bytes.length);
        return reply(200, response);
    }

    private JsonObject storeFile(String fileName, byte[] bytes) {
        String key = (files.size() + 1) + "/" + fileName;
        files.put(key, bytes);
        JsonObject file = new JsonObject();
        file.addProperty("cdn_name", url() + "files/" + key);
        file.addProperty("original_filename", fileName);
        file.addProperty("extension", fileName.substring(fileName.lastIndexOf('.') + 1));
        file.addProperty("resource_type", fileName.matches(".*\\.(png|jpe?g|gif)") ? "image" : "raw");
        file.addProperty("size", bytes.length);
        return file;
    }

    private JsonObject newChat(Customer customer, String type) {
        int id = nextChatId++;
        JsonObject chat = new JsonObject();
        chat.addProperty("id", id);
        chat.addProperty("type", type);
        chat.addProperty("status", 1);
        chat.addProperty("createdAt", String.valueOf(System.currentTimeMillis() / 1000));
        chat.addProperty("unreadMessagesCount", 0);
        JsonObject who = customer.attributes.deepCopy();
        who.addProperty("id", customer.id);
        who.addProperty("applicationId", customer.applicationId);
        chat.add("customer", who);
        chats.put(id, chat);
        messages.put(id, new ArrayList<>());
        return chat;
    }

    private JsonObject message(JsonObject chat, String from, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("id", nextMessageId++);
        message.add(chat.get("type").getAsString().equals("chat") ? "chat" : "broadcastChat", chat.get("id"));
        message.addProperty("type", "message");
        message.addProperty("from", from);
        message.addProperty("text", text);
        message.addProperty("read", false);
        message.addProperty("createdAt", String.valueOf(System.currentTimeMillis() / 1000));
        return message;
    }

    /** The customer's message as the library sends it (text, markdown, file, cid), stored under the server's id */
    private JsonObject customerMessage(JsonObject chat, JsonObject sent) {
        JsonObject message = message(chat, "customer", sent.has("text") ? sent.get("text").getAsString() : "");
        for (String key : new String[]{"markdownText", "subject", "cid", "file"}) {
            if (sent.has(key) && !sent.get(key).isJsonNull()) message.add(key, sent.get(key));
        }
        return message;
    }

    private void add(JsonObject chat, JsonObject message) {
        messages.get(chat.get("id").getAsInt()).add(message);
        chat.add("lastMessage", message);
        chat.add("lastMessageAt", message.get("createdAt"));
    }

    /** The chat's agent, else the first online agent of its application, else its first */
    private JsonObject agent(JsonObject chat) {
        JsonArray agents = applications.get(chat.getAsJsonObject("customer").get("applicationId").getAsInt()).getAsJsonArray("agents");
        JsonObject first = null;
        for (JsonElement each : agents) {
            JsonObject agent = each.getAsJsonObject();
            if (chat.has("agent") && chat.get("agent").getAsInt() == agent.get("id").getAsInt()) return agent;
            if (first == null && agent.get("online").getAsBoolean()) first = agent;
        }
        return first != null ? first : agents.get(0).getAsJsonObject();
    }

    private static JsonObject teamOnline(JsonObject app) {
        boolean online = false;
        for (JsonElement agent : app.getAsJsonArray("agents")) online |= agent.getAsJsonObject().get("online").getAsBoolean();
        JsonObject settings = new JsonObject();
        settings.addProperty("online", online);
        return settings;
    }

    private static int customerOf(JsonObject chat) {
        return chat.getAsJsonObject("customer").get("id").getAsInt();
    }

    private String organization(JsonObject chat) {
        return applications.get(chat.getAsJsonObject("customer").get("applicationId").getAsInt()).get("organization").getAsString();
    }

    private Reply login(Request req, Map<String, String> form) {
        JsonObject app = product(req, null);
        if (app == null || !app.get("organization").getAsString().equals(form.get("organization"))) {
            return reply(401, error("wrong organization, product or secret"));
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
        return reply(200, tokens(customer));
    }

    private Reply refresh(Map<String, String> form) {
        Integer customerId = refreshTokens.remove(form.get("refresh_token"));
        if (customerId == null) return reply(401, error("unknown refresh token"));
        return reply(200, tokens(customers.get(customerId)));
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
    private JsonObject product(Request req, Integer expectedId) {
        if (req.authorization == null) return null;
        Matcher m = PRODUCT.matcher(req.authorization);
        if (!m.matches()) return null;
        JsonObject app = applications.get(Integer.parseInt(m.group(1)));
        if (app == null || !app.get("secret").getAsString().equals(m.group(2))) return null;
        if (expectedId != null && app.get("id").getAsInt() != expectedId) return null;
        return app;
    }

    /** The customer whose access token the request carries, or null. */
    private Customer customer(Request req) {
        if (req.authorization == null || !req.authorization.startsWith("Bearer ")) return null;
        Integer id = accessTokens.get(req.authorization.substring("Bearer ".length()).trim());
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

    private Reply reply(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", body == null ? null : gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    // ---- sockets ----

    private synchronized void subscribe(SocketIOClient client, String event) {
        subscribers.computeIfAbsent(event, e -> new LinkedHashSet<>()).add(client);
        // The team's online state is sent to a new subscriber as it stands.
        for (JsonObject app : applications.values()) {
            if (event.equals("organization[" + app.get("organization").getAsString() + "].team_online.changed")) {
                client.sendEvent(event, gson.toJson(teamOnline(app)));
            }
        }
    }

    /** Sends the event to the sockets that subscribed to its name */
    private void emit(String event, JsonElement payload) {
        for (SocketIOClient client : subscribers.getOrDefault(event, Set.of())) client.sendEvent(event, gson.toJson(payload));
    }

    /** The /onliner and /service-socket.io sockets are served as /socket.io's */
    private static final class SocketPaths extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof FullHttpRequest) {
                FullHttpRequest request = (FullHttpRequest) msg;
                request.setUri(request.uri().replaceFirst("^/(onliner|service-socket\\.io)/", "/socket.io/"));
            }
            super.channelRead(ctx, msg);
        }
    }

    /** The REST requests, which the socket.io handlers pass on */
    private final class Rest extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest)) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            try {
                Reply reply = handle(new Request(request));
                byte[] body = reply.body == null ? new byte[0] : reply.body;
                FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(body));
                if (reply.body != null) response.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.type);
                HttpUtil.setContentLength(response, body.length);
                boolean keepAlive = HttpUtil.isKeepAlive(request);
                HttpUtil.setKeepAlive(response, keepAlive);
                if (keepAlive) ctx.writeAndFlush(response);
                else ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            } finally {
                ReferenceCountUtil.release(request);
            }
        }
    }
}
