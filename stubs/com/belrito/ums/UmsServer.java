// Stand-in for the UMS server: a small HTTP server on 127.0.0.1 that answers the requests
// org.belrito.iris.http.ConfigManager sends. It keeps each user's contact storage and vCard in
// memory and searches a directory read from stubs/ums-directory.json. It also keeps each user's
// presence, free-text status and location and answers presence fetches from them. The user is
// the X-User header. One handler per path; add a context in start() for a new request.
// It also keeps each user's message history, seeded from stubs/ums-messages.json.
package com.belrito.ums;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UmsServer {

    private static final String DIRECTORY_FILE = "stubs/ums-directory.json";
    private static final String CONFIG_FILE = "stubs/ums-config.xml";
    private static final String MESSAGES_FILE = "stubs/ums-messages.json";
    private static final int PAGE_SIZE = 25;
    private static final String JSON = "application/json";
    private static final String OK = "{\"status\":\"ok\"}";
    private static final Pattern JID = Pattern.compile("<communication type=\"jid\">([^<]+)</communication>");

    /** user jid -> contact storage XML */
    private final Map<String, String> contactStorage = new ConcurrentHashMap<>();
    /** jid -> Base64 vCard XML */
    private final Map<String, String> vCards = new ConcurrentHashMap<>();
    private volatile List<JsonObject> directory = new ArrayList<>();
    /** lowercase user jid -> {show, priority, expTime, status, location} */
    private final Map<String, JsonObject> presences = new ConcurrentHashMap<>();
    /** lowercase user jid -> the user's messages {msgId, windowId, type, from, to, body, time, msgStatus} */
    private final Map<String, JsonArray> messages = new ConcurrentHashMap<>();
    private HttpServer server;

    /**
     * Starts on a free port of 127.0.0.1 and returns the base URL, e.g. http://127.0.0.1:40123/.
     */
    public String start() throws IOException {
        readDirectory();
        readMessages();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/contactstorage", this::contactStorage);
        server.createContext("/vcard", this::vCard);
        server.createContext("/vcards", this::vCards);
        server.createContext("/directory", this::directory);
        server.createContext("/directory/refresh", this::refreshDirectory);
        server.createContext("/config", this::config);
        server.createContext("/presences", this::presences);
        server.createContext("/presence", this::presence);
        server.createContext("/location", this::location);
        server.createContext("/freetext", this::freeText);
        server.createContext("/messages", this::messages);
        server.createContext("/messages/read", this::messagesRead);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Forgets every user's state and reads the directory again.
     */
    public void reset() {
        contactStorage.clear();
        vCards.clear();
        presences.clear();
        readDirectory();
        readMessages();
    }

    /** GET: the user's contact storage XML, 404 when none. PUT ?timestamp=: stores the body. */
    private void contactStorage(HttpExchange exchange) throws IOException {
        String user = exchange.getRequestHeaders().getFirst("X-User");
        if ("PUT".equals(exchange.getRequestMethod())) {
            String xml = body(exchange);
            if (query(exchange).get("timestamp") == null || xml.isEmpty()) {
                reply(exchange, 200, JSON, "{\"status\":\"error\",\"message\":\"timestamp and contact storage needed\"}");
                return;
            }
            contactStorage.put(user, xml);
            reply(exchange, 200, JSON, OK);
        } else {
            String xml = contactStorage.get(user);
            reply(exchange, xml == null ? 404 : 200, "application/xml", xml == null ? "" : xml);
        }
    }

    /** GET ?jid=: that jid's card, 404 when none. PUT: stores the body as the user's own card. */
    private void vCard(HttpExchange exchange) throws IOException {
        if ("PUT".equals(exchange.getRequestMethod())) {
            vCards.put(exchange.getRequestHeaders().getFirst("X-User"), body(exchange));
            reply(exchange, 200, JSON, OK);
            return;
        }
        String jid = query(exchange).get("jid");
        String card = jid == null ? null : vCards.get(jid);
        if (card == null) {
            reply(exchange, 404, JSON, "");
        } else {
            reply(exchange, 200, JSON, card(jid, card).toString());
        }
    }

    /** GET: the cards of the jids in the user's contact storage. */
    private void vCards(HttpExchange exchange) throws IOException {
        JsonArray cards = new JsonArray();
        String xml = contactStorage.get(exchange.getRequestHeaders().getFirst("X-User"));
        if (xml != null) {
            Matcher matcher = JID.matcher(xml);
            while (matcher.find()) {
                String card = vCards.get(matcher.group(1));
                if (card != null) {
                    cards.add(card(matcher.group(1), card));
                }
            }
        }
        reply(exchange, 200, JSON, cards.toString());
    }

    /**
     * GET ?query=&sort=&start=: the entries with a field containing the query (ignoring case),
     * sorted by the field named by sort, PAGE_SIZE from the 1-based start. Every search is
     * computed afresh, so the new parameter is not read.
     */
    private void directory(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String text = query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        String sort = query.getOrDefault("sort", "lastName");
        int start = Integer.parseInt(query.getOrDefault("start", "1"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject entry : directory) {
            for (String key : entry.keySet()) {
                if (field(entry, key).toLowerCase(Locale.ROOT).contains(text)) {
                    found.add(entry);
                    break;
                }
            }
        }
        found.sort(Comparator.comparing(entry -> field(entry, sort)));
        JsonArray entries = new JsonArray();
        for (int i = start - 1; i < Math.min(found.size(), start - 1 + PAGE_SIZE); i++) {
            entries.add(found.get(i));
        }
        JsonObject page = new JsonObject();
        page.addProperty("total", found.size());
        page.addProperty("start", start);
        page.add("entries", entries);
        reply(exchange, 200, JSON, page.toString());
    }

    /** GET: the client configuration, with the user's SIP user name (the jid's local part). */
    private void config(HttpExchange exchange) throws IOException {
        String user = exchange.getRequestHeaders().getFirst("X-User");
        String xml = new String(Files.readAllBytes(Paths.get(CONFIG_FILE)), StandardCharsets.UTF_8);
        reply(exchange, 200, "application/xml", xml.replaceFirst("<username>[^<]*</username>",
                "<username>" + user.split("@")[0] + "</username>"));
    }

    /** POST: reads the directory file again. */
    private void refreshDirectory(HttpExchange exchange) throws IOException {
        readDirectory();
        reply(exchange, 200, JSON, OK);
    }

    /** GET ?jid=a&jid=b: the presence of each jid, with only the jid when it has none. */
    private void presences(HttpExchange exchange) throws IOException {
        JsonArray users = new JsonArray();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("jid=")) {
                String jid = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                JsonObject user = presenceOf(jid).deepCopy();
                user.addProperty("jid", jid);
                users.add(user);
            }
        }
        JsonObject answer = JsonParser.parseString(OK).getAsJsonObject();
        answer.add("users", users);
        reply(exchange, 200, JSON, answer.toString());
    }

    /**
     * PUT /presence {show, priority} or /presence/v3 {show, priority, expTime}: sets the user's
     * presence; the older request keeps no expiry. DELETE: removes it.
     */
    private void presence(HttpExchange exchange) throws IOException {
        JsonObject presence = presenceOf(exchange.getRequestHeaders().getFirst("X-User"));
        if ("DELETE".equals(exchange.getRequestMethod())) {
            presence.remove("show");
            presence.remove("priority");
            presence.remove("expTime");
        } else {
            JsonObject body = JsonParser.parseString(body(exchange)).getAsJsonObject();
            if (!body.has("show")) {
                reply(exchange, 200, JSON, "{\"status\":\"error\",\"message\":\"show needed\"}");
                return;
            }
            presence.remove("expTime");
            presence.add("show", body.get("show"));
            presence.add("priority", body.get("priority"));
            if (exchange.getRequestURI().getPath().endsWith("/v3") && body.has("expTime")) {
                presence.add("expTime", body.get("expTime"));
            }
        }
        reply(exchange, 200, JSON, OK);
    }

    /** PUT {text, timeZone}: sets the user's location. DELETE: removes it. */
    private void location(HttpExchange exchange) throws IOException {
        setOrRemove(exchange, "location", body -> body);
    }

    /** PUT {text}: sets the user's free-text status. DELETE: removes it. */
    private void freeText(HttpExchange exchange) throws IOException {
        setOrRemove(exchange, "status", body -> body.get("text"));
    }

    private void setOrRemove(HttpExchange exchange, String key, Function<JsonObject, JsonElement> value)
            throws IOException {
        JsonObject presence = presenceOf(exchange.getRequestHeaders().getFirst("X-User"));
        if ("DELETE".equals(exchange.getRequestMethod())) {
            presence.remove(key);
        } else {
            presence.add(key, value.apply(JsonParser.parseString(body(exchange)).getAsJsonObject()));
        }
        reply(exchange, 200, JSON, OK);
    }

    private JsonObject presenceOf(String jid) {
        return presences.computeIfAbsent(jid.toLowerCase(Locale.ROOT), key -> new JsonObject());
    }

    /**
     * GET: the user's messages. POST {to: [..], type, body}: a message from the user, kept read in
     * the user's history and unread in each recipient's; a chat's window is the other side, a
     * broadcast's its own id. DELETE ?windowId=: drops that conversation of the user.
     */
    private synchronized void messages(HttpExchange exchange) throws IOException {
        String user = exchange.getRequestHeaders().getFirst("X-User");
        JsonArray own = messagesOf(user);
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonObject sent = JsonParser.parseString(body(exchange)).getAsJsonObject();
            String id = "m" + System.nanoTime();
            boolean broadcast = sent.get("type").getAsString().contains("broadcast");
            List<String> recipients = new ArrayList<>();
            for (JsonElement recipient : sent.getAsJsonArray("to")) {
                recipients.add(recipient.getAsString());
                messagesOf(recipient.getAsString()).add(message(id, broadcast ? "broadcast-" + id : user, sent,
                        user, recipient.getAsString(), 1));
            }
            own.add(message(id, broadcast ? "broadcast-" + id : recipients.get(0), sent, user,
                    String.join(",", recipients), 2));
        } else if ("DELETE".equals(exchange.getRequestMethod())) {
            String windowId = query(exchange).get("windowId");
            own.asList().removeIf(message -> field(message.getAsJsonObject(), "windowId").equalsIgnoreCase(windowId));
        } else {
            reply(exchange, 200, JSON, own.toString());
            return;
        }
        reply(exchange, 200, JSON, OK);
    }

    /** PUT ?windowId=: marks that conversation of the user read, all the user's messages without one. */
    private synchronized void messagesRead(HttpExchange exchange) throws IOException {
        String windowId = query(exchange).get("windowId");
        for (JsonElement message : messagesOf(exchange.getRequestHeaders().getFirst("X-User"))) {
            if (windowId == null || field(message.getAsJsonObject(), "windowId").equalsIgnoreCase(windowId)) {
                message.getAsJsonObject().addProperty("msgStatus", 2);
            }
        }
        reply(exchange, 200, JSON, OK);
    }

    private static JsonObject message(String id, String windowId, JsonObject sent, String from, String to, int status) {
        JsonObject message = new JsonObject();
        message.addProperty("msgId", id);
        message.addProperty("windowId", windowId);
        message.add("type", sent.get("type"));
        message.addProperty("from", from);
        message.addProperty("to", to);
        message.add("body", sent.get("body"));
        message.addProperty("time", System.currentTimeMillis());
        message.addProperty("msgStatus", status);
        return message;
    }

    private JsonArray messagesOf(String jid) {
        return messages.computeIfAbsent(jid.toLowerCase(Locale.ROOT), key -> new JsonArray());
    }

    private synchronized void readMessages() {
        messages.clear();
        try (Reader reader = Files.newBufferedReader(Paths.get(MESSAGES_FILE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> user : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                messages.put(user.getKey().toLowerCase(Locale.ROOT), user.getValue().getAsJsonArray());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void readDirectory() {
        try (Reader reader = Files.newBufferedReader(Paths.get(DIRECTORY_FILE), StandardCharsets.UTF_8)) {
            List<JsonObject> entries = new ArrayList<>();
            for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonArray()) {
                entries.add(entry.getAsJsonObject());
            }
            directory = entries;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject card(String jid, String vcard) {
        JsonObject card = new JsonObject();
        card.addProperty("jid", jid);
        card.addProperty("vcard", vcard);
        return card;
    }

    private static String field(JsonObject entry, String key) {
        return entry.has(key) ? entry.get(key).getAsString() : "";
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
