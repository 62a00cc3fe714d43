/*
 * Stand-in for the app's backend (the tenant directory and a tenant's API): a small HTTPS server
 * on this machine, in memory, seeded from standin-data.json. It answers the requests the app makes
 * with the app's own JSON shapes. Start it from a test (new Backend(0).start(), a free port) or as
 * its own process (main: port, default 8443).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request enters through serve, which merges query-string and form-encoded body fields into
 * one parameter map, takes the Token header and records "METHOD path" in requests. It then runs
 * the first route whose method and whole-path regex both match; if none match it answers 404, and
 * a handler that throws yields a 500 carrying the exception text. Signing in takes two calls in
 * order: sms_auths returns an otp_token, and sessions trades that token plus the code, once, for
 * an auth token that maps to the seeded client in sessions. Nearly every API route then requires
 * that auth token. Posted moods, locations, messages, calls, rooms, device tokens and stored bytes
 * pile up in public fields for a test to inspect, while activity progresses are written into the
 * seeded data itself.
 */
public class Backend {
    public static final String KEY_STORE = "target/standin.p12";
    public static final char[] PASSWORD = "standin".toCharArray();

    /** An SMS code handed out for a phone number. */
    public static class SmsCode {
        public final String phone;
        public final String code;
        public final JsonObject client;
        public long expiresAt;
        public boolean used;

        SmsCode(String phone, String code, JsonObject client, long expiresAt) {
            this.phone = phone;
            this.code = code;
            this.client = client;
            this.expiresAt = expiresAt;
        }
    }

    /** A request as the handlers see it: method, path, query and form fields, and the token. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> params;
        public final String token;
        public final String body;
        public final byte[] bytes;

        Request(String method, String path, Map<String, List<String>> params, String token, byte[] bytes) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.token = token;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /** A reply: status and JSON body (null for none). */
    public static class Reply {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, Object body) {
            this(status, body == null ? null : (body instanceof String ? (String) body : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8), "application/json");
        }

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    interface Handler {
        Reply handle(Request request, Matcher path) throws Exception;
    }

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int requestedPort;
    private HttpsServer server;
    private final List<Object[]> routes = new ArrayList<>();
    public final JsonObject data;
    /** Signed-in clients by their session token. */
    public final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    public final Map<String, SmsCode> smsCodes = new ConcurrentHashMap<>();
    /** Device tokens posted per client id. */
    public final Map<Integer, List<String>> devices = new ConcurrentHashMap<>();
    public final List<String> passwordResets = new CopyOnWriteArrayList<>();
    /** Moods and locations the client posted. */
    public final JsonArray moods = new JsonArray();
    public final JsonArray locations = new JsonArray();
    public final JsonArray messages = new JsonArray();
    public final JsonArray scheduledCalls = new JsonArray();
    public final List<String> videoRooms = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> storage = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1000);
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public long codeLifetimeMillis = 10 * 60 * 1000;

    public Backend(int port) throws IOException {
        this(port, Backend.class.getResourceAsStream("/standin/standin-data.json"));
    }

    public Backend(int port, InputStream seed) throws IOException {
        this.requestedPort = port;
        try (InputStreamReader reader = new InputStreamReader(seed, StandardCharsets.UTF_8)) {
            this.data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("coach_messages")) {
            coachSays(e.getAsJsonObject().get("service_type").getAsString(), e.getAsJsonObject().get("body").getAsString());
        }
        routes();
    }

    public Backend start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The tenant directory's address, for RetrofitClient's "tmh.api.url" setting. */
    public String url() {
        return "https://localhost:" + getPort() + "/";
    }

    /** Adds a route: method and a path pattern (regex, anchored). */
    void route(String method, String path, Handler handler) {
        routes.add(new Object[]{method, Pattern.compile(path), handler});
    }

    private void routes() {
        route("GET", "/api/v2/tenants/info/([^/]+)", (r, m) -> {
            for (JsonElement t : data.getAsJsonArray("tenants")) {
                JsonObject tenant = t.getAsJsonObject();
                if (tenant.get("short_name").getAsString().equalsIgnoreCase(m.group(1))) {
                    JsonObject info = new JsonObject();
                    info.addProperty("name", tenant.get("name").getAsString());
                    info.addProperty("url", "localhost:" + getPort());
                    return new Reply(200, info);
                }
            }
            return new Reply(404, error("Tenant not found"));
        });
        route("POST", "/api/v3/clients/sms_auths", (r, m) -> {
            String phone = digits(r.param("phone"));
            JsonObject client = phone.isEmpty() ? null : clientByPhone(phone);
            if (client == null) return new Reply(403, error("Unknown phone number"));
            String token = UUID.randomUUID().toString();
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            smsCodes.put(token, new SmsCode(phone, code, client, System.currentTimeMillis() + codeLifetimeMillis));
            // No SMS leaves this machine; the six-digit code is only printed to standard output,
            // so a test must take it from there or from smsCodes.
            System.out.println("SMS to " + client.get("phone").getAsString() + ": your verification code is " + code);
            JsonObject reply = new JsonObject();
            reply.addProperty("otp_token", token);
            return new Reply(200, reply);
        });
        route("POST", "/api/v3/clients/sessions", (r, m) -> {
            SmsCode sms = r.param("token") == null ? null : smsCodes.get(r.param("token"));
            // Statuses 410, 411 and 412 tell apart an unknown or already used token, an expired
            // code and a wrong code; a wrong code does not mark the token used, so it can be
            // retried until expiry.
            if (sms == null || sms.used) return new Reply(410, error("Invalid OTP"));
            if (System.currentTimeMillis() > sms.expiresAt) return new Reply(411, error("Code expired"));
            if (!sms.code.equals(r.param("otp"))) return new Reply(412, error("Invalid code"));
            sms.used = true;
            String authToken = UUID.randomUUID().toString();
            sessions.put(authToken, sms.client);
            JsonObject user = sms.client.deepCopy();
            user.remove("phone");
            user.addProperty("auth_token", authToken);
            return new Reply(201, user);
        });
        route("POST", "/api/v2/devices", (r, m) -> {
            JsonObject client = sessions.get(String.valueOf(r.token));
            if (client == null) return new Reply(401, error("Unauthorized"));
            devices.computeIfAbsent(client.get("id").getAsInt(), k -> new CopyOnWriteArrayList<>()).add(r.param("device_token"));
            return new Reply(201, null);
        });
        route("GET", "/api/v2/settings", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            JsonObject settings = data.getAsJsonObject("settings");
            JsonObject reply = new JsonObject();
            List<String> keys = r.params.get("keys[]");
            for (String key : keys == null ? new ArrayList<>(settings.keySet()) : keys) {
                if (settings.has(key)) reply.add(key, settings.get(key));
            }
            return new Reply(200, reply);
        });
        route("POST", "/api/v2/reset_password", (r, m) -> {
            String email = r.param("email");
            if (find("clients", c -> c.get("email").getAsString().equalsIgnoreCase(String.valueOf(email))) == null) {
                return new Reply(404, error("Unknown email"));
            }
            passwordResets.add(email);
            return new Reply(200, null);
        });
        route("DELETE", "/api/v2/sessions", (r, m) -> {
            return sessions.remove(String.valueOf(r.token)) == null ? new Reply(401, error("Unauthorized")) : new Reply(204, null);
        });
        route("GET", "/api/v2/activities", (r, m) -> {
            JsonObject client = sessions.get(String.valueOf(r.token));
            if (client == null) return new Reply(401, error("Unauthorized"));
            return new Reply(200, activities(client, r.param("updated_at")));
        });
        route("POST", "/api/v2/activities/(\\d+)/activity_progresses", (r, m) -> {
            JsonObject client = sessions.get(String.valueOf(r.token));
            if (client == null) return new Reply(401, error("Unauthorized"));
            JsonObject activity = find("activities", a -> a.get("id").getAsString().equals(m.group(1)));
            if (activity == null) return new Reply(404, error("Unknown activity"));
            JsonObject progress = new JsonObject();
            progress.addProperty("id", nextId.incrementAndGet());
            progress.addProperty("activity_id", activity.get("id").getAsInt());
            progress.addProperty("client_id", client.get("id").getAsInt());
            progress.addProperty("client_created_at", r.param("client_created_at"));
            progresses(activity).add(progress);
            activity.addProperty("changed_at", System.currentTimeMillis());
            return new Reply(201, progress);
        });
        route("DELETE", "/api/v2/activities/(\\d+)/activity_progresses/(-?\\d+)", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            JsonObject activity = find("activities", a -> a.get("id").getAsString().equals(m.group(1)));
            JsonArray list = activity == null ? new JsonArray() : progresses(activity);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAsJsonObject().get("id").getAsString().equals(m.group(2))) {
                    list.remove(i);
                    activity.addProperty("changed_at", System.currentTimeMillis());
                    return new Reply(200, null);
                }
            }
            return new Reply(404, error("Unknown progress"));
        });
        route("GET", "/api/v2/moods/all", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            JsonArray moods = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("display_moods")) {
                JsonObject mood = e.getAsJsonObject().deepCopy();
                for (String image : new String[]{"list_image_url", "map_dot_image_url", "map_pin_image_url"}) {
                    mood.addProperty(image, url() + "images/" + mood.get(image).getAsString());
                }
                moods.add(mood);
            }
            return new Reply(200, moods);
        });
        route("POST", "/api/v2/moods", (r, m) -> {
            JsonObject client = sessions.get(String.valueOf(r.token));
            if (client == null) return new Reply(401, error("Unauthorized"));
            JsonObject mood = new JsonObject();
            mood.addProperty("id", nextId.incrementAndGet());
            mood.addProperty("mood_type", Integer.parseInt(r.param("mood_type")));
            mood.addProperty("location_id", Integer.parseInt(r.param("location_id")));
            mood.addProperty("date", r.param("date"));
            mood.addProperty("client_id", client.get("id").getAsInt());
            moods.add(mood);
            return new Reply(201, null);
        });
        // Images the data names: a solid square in the colour after the last '-' of its name.
        route("GET", "/images/[^/]*-([0-9a-fA-F]{6})\\.png", (r, m) -> {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(Integer.parseInt(m.group(1), 16)));
            g.fillRect(0, 0, 48, 48);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new Reply(200, png.toByteArray(), "image/png");
        });
        route("GET", "/api/v2/assessments", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            JsonArray assessments = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("assessments")) {
                JsonObject assessment = e.getAsJsonObject().deepCopy();
                assessment.remove("html");
                assessments.add(assessment);
            }
            JsonObject reply = new JsonObject();
            reply.add("assessments", assessments);
            return new Reply(200, reply);
        });
        route("POST", "/api/v2/assessments", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            JsonObject assessment = find("assessments", a -> a.get("identifier").getAsString().equals(r.param("identifier")));
            if (assessment == null) return new Reply(404, error("Unknown assessment"));
            JsonObject reply = new JsonObject();
            reply.addProperty("html", assessment.get("html").getAsString());
            return new Reply(200, reply);
        });
        // The resources page, an HTML list of the data's links, for a signed-in client's token.
        route("GET", "/resources", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.param("Token")))) return new Reply(401, "Unauthorized".getBytes(StandardCharsets.UTF_8), "text/plain");
            StringBuilder page = new StringBuilder("<html><body><h1>Resources</h1><ul>");
            for (JsonElement e : data.getAsJsonArray("resources")) {
                String href = e.getAsJsonObject().get("href").getAsString();
                page.append("<li><a href=\"").append(href.startsWith("/") ? url() + href.substring(1) : href).append("\">")
                        .append(e.getAsJsonObject().get("title").getAsString()).append("</a></li>");
            }
            return new Reply(200, page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8), "text/html");
        });
        // The pages and files the resources link to.
        route("GET", "/pages/([\\w-]+)", (r, m) -> new Reply(200, ("<html><body><h1>" + m.group(1) + "</h1></body></html>")
                .getBytes(StandardCharsets.UTF_8), "text/html"));
        route("GET", "/files/([\\w.-]+)", (r, m) -> new Reply(200, ("file " + m.group(1)).getBytes(StandardCharsets.UTF_8),
                m.group(1).endsWith(".pdf") ? "application/pdf" : "application/octet-stream"));
        route("GET", "/api/v2/locations", (r, m) -> {
            JsonObject client = sessions.get(String.valueOf(r.token));
            if (client == null) return new Reply(401, error("Unauthorized"));
            return new Reply(200, locations);
        });
        route("POST", "/api/v2/locations", (r, m) -> {
            JsonObject client = sessions.get(String.valueOf(r.token));
            if (client == null) return new Reply(401, error("Unauthorized"));
            JsonObject location = new JsonObject();
            location.addProperty("id", nextId.incrementAndGet());
            location.addProperty("client_id", client.get("id").getAsInt());
            for (String key : new String[]{"date", "name", "address"}) location.addProperty(key, r.param(key));
            location.addProperty("latitude", Double.parseDouble(r.param("latitude")));
            location.addProperty("longitude", Double.parseDouble(r.param("longitude")));
            JsonArray types = new JsonArray();
            if (r.params.get("types[]") != null) r.params.get("types[]").forEach(types::add);
            location.add("types", types);
            locations.add(location);
            return new Reply(201, location);
        });
        route("GET", "/api/v2/moods", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            return new Reply(200, moods);
        });
        route("GET", "/api/v2/support_network", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            return new Reply(200, data.getAsJsonArray("support_network"));
        });
        route("GET", "/api/v2/conversations", (r, m) -> {
            JsonObject client = sessions.get(String.valueOf(r.token));
            if (client == null) return new Reply(401, error("Unauthorized"));
            JsonArray conversations = new JsonArray();
            JsonArray ids = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("conversations")) {
                JsonObject conversation = e.getAsJsonObject().deepCopy();
                conversation.addProperty("client_id", client.get("id").getAsInt());
                String last = null;
                for (JsonElement message : messages) {
                    if (message.getAsJsonObject().get("conversation_id").getAsInt() == conversation.get("id").getAsInt()) {
                        last = message.getAsJsonObject().get("id").getAsString();
                    }
                }
                if (last != null) conversation.addProperty("last_message_id", last);
                ids.add(conversation.get("id"));
                conversations.add(conversation);
            }
            JsonObject reply = new JsonObject();
            reply.add("conversation_ids", ids);
            reply.add("conversations", conversations);
            return new Reply(200, reply);
        });
        route("GET", "/api/v2/messages", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            long since = r.param("updated_at") == null ? 0
                    : java.time.OffsetDateTime.parse(r.param("updated_at"), java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx")).toInstant().toEpochMilli();
            JsonArray list = new JsonArray();
            for (JsonElement message : messages) {
                if (message.getAsJsonObject().get("changed_at").getAsLong() >= since) list.add(message);
            }
            JsonObject reply = new JsonObject();
            reply.add("messages", list);
            return new Reply(200, reply);
        });
        route("PUT", "/api/v2/messages/mark_as_read", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            JsonArray marked = new JsonArray();
            List<String> ids = r.params.get("ids[]");
            for (JsonElement message : messages) {
                JsonObject object = message.getAsJsonObject();
                if (ids != null && ids.contains(object.get("id").getAsString())) {
                    object.addProperty("read", true);
                    object.addProperty("changed_at", System.currentTimeMillis());
                    marked.add(object);
                }
            }
            return new Reply(200, marked);
        });
        route("POST", "/api/v2/messages", (r, m) -> {
            JsonObject client = sessions.get(String.valueOf(r.token));
            if (client == null) return new Reply(401, error("Unauthorized"));
            JsonObject conversation = find("conversations", c -> c.get("id").getAsString().equals(r.param("conversation_id")));
            if (conversation == null) return new Reply(404, error("Unknown conversation"));
            JsonObject message = message(r.param("id"), conversation.get("id").getAsInt(), "Client", client.get("id").getAsInt(),
                    r.param("service_type") == null ? "text" : r.param("service_type"), r.param("body"), conversation.get("user_id").getAsInt());
            message.addProperty("read", true);
            return new Reply(201, message);
        });
        // Photo storage: presigned addresses on this server, which keeps the bytes it is sent.
        route("GET", "/api/v2/aws/presigned_put", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            String path = "photos/" + (r.param("file_name") == null ? UUID.randomUUID() + ".jpg" : r.param("file_name"));
            JsonObject reply = new JsonObject();
            reply.addProperty("s3_path", path);
            // Unlike an S3 presigned URL, which S3 checks for signature and expiry, this points
            // back at this server, and the signature is a random UUID that the storage routes
            // never read.
            reply.addProperty("presigned_put", url() + "storage/" + path + "?signature=" + UUID.randomUUID());
            return new Reply(200, reply);
        });
        route("GET", "/api/v2/aws/presigned_get", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            JsonObject reply = new JsonObject();
            reply.addProperty("presigned_get", url() + "storage/" + r.param("s3_path") + "?signature=" + UUID.randomUUID());
            return new Reply(200, reply);
        });
        route("PUT", "/storage/(.+)", (r, m) -> {
            // Stores whatever bytes were sent under the key with no size or type check, and the
            // GET route below serves them back as image/jpeg regardless.
            storage.put(m.group(1), r.bytes);
            return new Reply(200, null);
        });
        route("GET", "/storage/(.+)", (r, m) -> storage.containsKey(m.group(1))
                ? new Reply(200, storage.get(m.group(1)), "image/jpeg") : new Reply(404, error("No such object")));
        route("POST", "/api/v2/twilio_access_tokens", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            JsonObject reply = new JsonObject();
            // The token is a plain "twilio-" string, not the signed JWT a real Twilio access token
            // is, so the Twilio SDKs would reject it.
            reply.addProperty("token", "twilio-" + UUID.randomUUID());
            return new Reply(201, reply);
        });
        route("POST", "/api/v2/scheduled_calls", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
            scheduledCalls.add(body);
            JsonObject reply = new JsonObject();
            reply.addProperty("host_join_url", url() + "calls/" + UUID.randomUUID());
            return new Reply(201, reply);
        });
        route("GET", "/calls/([\\w-]+)", (r, m) -> new Reply(200, ("<html><body><h1>Video call " + m.group(1) + "</h1></body></html>")
                .getBytes(StandardCharsets.UTF_8), "text/html"));
        route("POST", "/api/v2/twilio/video_access_tokens", (r, m) -> {
            if (!sessions.containsKey(String.valueOf(r.token))) return new Reply(401, error("Unauthorized"));
            JsonObject reply = new JsonObject();
            // Likewise not a Twilio video grant JWT; the room name is only recorded in videoRooms
            // and no room is created anywhere.
            reply.addProperty("token", "video-" + UUID.randomUUID());
            reply.addProperty("room", "room-" + UUID.randomUUID());
            videoRooms.add(reply.get("room").getAsString());
            return new Reply(201, reply);
        });
        // An invitation link redirects to an address carrying the invitation token and tenant.
        route("GET", "/invitations/([^/]+)", (r, m) -> {
            JsonObject invitation = find("invitations", i -> i.get("code").getAsString().equals(m.group(1)));
            if (invitation == null) return new Reply(404, error("Unknown invitation"));
            return new Reply(302, null).header("Location", url() + "join?invitation_token="
                    + invitation.get("invitation_token").getAsString() + "&tenant=" + invitation.get("tenant").getAsString());
        });
    }

    /** The client's activities as GET activities answers: dated today (daily) or this Monday (weekly). */
    JsonObject activities(JsonObject client, String updatedAt) {
        long since = updatedAt == null ? 0 : java.time.OffsetDateTime.parse(updatedAt).toInstant().toEpochMilli();
        LocalDate today = LocalDate.now();
        JsonArray list = new JsonArray();
        JsonArray ids = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("activities")) {
            JsonObject activity = e.getAsJsonObject();
            ids.add(activity.get("id"));
            // With no updated_at (since = 0), every activity is sent. Otherwise an activity is
            // skipped if its changed_at is older than since, or if it has never changed.
            if (activity.has("changed_at") ? activity.get("changed_at").getAsLong() < since : since > 0) continue;
            JsonObject model = new JsonObject();
            for (String key : new String[]{"id", "title", "daily_req", "weekly_req"}) model.add(key, activity.get(key));
            model.addProperty("client_id", client.get("id").getAsInt());
            // An activity with weekly_req above 0 is dated this week's Monday (on a Thursday, the
            // Monday three days earlier); all others are dated today.
            LocalDate day = activity.get("weekly_req").getAsInt() > 0 ? today.with(DayOfWeek.MONDAY) : today;
            model.addProperty("date", day + "T12:00:00.000");
            model.add("progresses", progresses(activity));
            list.add(model);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("program_end", client.get("program_end").getAsString());
        reply.addProperty("sober_date", client.get("sober_date").getAsString());
        reply.add("activities", list);
        reply.add("activity_ids", ids);
        return reply;
    }

    /** Adds a message as its sender would; the coach's are how a test or run writes to the client. */
    public JsonObject message(String id, int conversationId, String senderType, int senderId, String serviceType, String body, int recipientId) {
        JsonObject message = new JsonObject();
        message.addProperty("id", id == null ? UUID.randomUUID().toString() : id);
        message.addProperty("conversation_id", conversationId);
        message.addProperty("sender_type", senderType);
        message.addProperty("sender_id", senderId);
        message.addProperty("service_type", serviceType);
        String now = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        message.addProperty("created_at", now);
        message.addProperty("updated_at", now);
        message.addProperty("body", body);
        message.addProperty("recipient_id", recipientId);
        message.addProperty("read", false);
        message.addProperty("changed_at", System.currentTimeMillis());
        messages.add(message);
        return message;
    }

    /** A message from the coach of the client's first conversation. */
    public JsonObject coachSays(String serviceType, String body) {
        // Always writes into the first seeded conversation, addressed to the first seeded client,
        // whichever client is signed in.
        JsonObject conversation = data.getAsJsonArray("conversations").get(0).getAsJsonObject();
        return message(null, conversation.get("id").getAsInt(), "User", conversation.get("user_id").getAsInt(), serviceType, body,
                data.getAsJsonArray("clients").get(0).getAsJsonObject().get("id").getAsInt());
    }

    static JsonArray progresses(JsonObject activity) {
        if (!activity.has("progresses")) activity.add("progresses", new JsonArray());
        return activity.getAsJsonArray("progresses");
    }

    public interface Match {
        boolean test(JsonObject o);
    }

    public JsonObject find(String collection, Match match) {
        JsonArray array = data.getAsJsonArray(collection);
        if (array == null) return null;
        for (JsonElement e : array) {
            if (match.test(e.getAsJsonObject())) return e.getAsJsonObject();
        }
        return null;
    }

    /** The seeded client whose phone number ends in these digits, or null. */
    public JsonObject clientByPhone(String phone) {
        return find("clients", c -> digits(c.get("phone").getAsString()).endsWith(digits(phone)));
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String body = new String(bytes, StandardCharsets.UTF_8);
        Map<String, List<String>> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(body, params);
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(exchange.getRequestMethod(), path, params,
                exchange.getRequestHeaders().getFirst("Token"), bytes);
        requests.add(request.method + " " + path);
        Reply reply = new Reply(404, error("Not found"));
        try {
            for (Object[] route : routes) {
                Matcher matcher = ((Pattern) route[1]).matcher(path);
                if (route[0].equals(request.method) && matcher.matches()) {
                    reply = ((Handler) route[2]).handle(request, matcher);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, error(String.valueOf(e)));
        }
        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        byte[] out = reply.body == null ? new byte[0] : reply.body;
        if (reply.body != null) exchange.getResponseHeaders().add("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static void parseForm(String form, Map<String, List<String>> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8443).start();
        SyslogReceiver syslog = new SyslogReceiver(args.length > 1 ? Integer.parseInt(args[1]) : 6514).start();
        System.out.println("Stand-in backend on " + backend.url() + ", Papertrail stand-in on port " + syslog.getPort());
    }
}
