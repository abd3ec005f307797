/*
 * Stand-in for the YouTube Data API v3 server (YouTube's servers can't be had here): a small HTTP
 * server on 127.0.0.1, in memory, answering in the API's JSON shape only what the app calls:
 * liveStreams.insert, liveBroadcasts.insert and bind, liveChatMessages.list and insert.
 * Requests carry "Authorization: Bearer <token>"; a token is a channel once addChannel() names it,
 * and a channel marked with disableLiveStreaming() gets the API's 403 liveStreamingNotEnabled.
 * New streams ingest at the address given to the constructor (the local nginx ingest).
 *
 * Start: java -cp target/classes:<gson jar> standin.youtube.YoutubeServer PORT INGEST_URL TOKEN=NAME...
 */
package standin.youtube;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class YoutubeServer {
    private final HttpServer server;
    private final String ingestionAddress;
    private final Map<String, String> channels = new HashMap<>();
    private final Set<String> notEnabled = new HashSet<>();
    private final Map<String, JsonObject> streams = new HashMap<>(), broadcasts = new HashMap<>();
    private final Map<String, JsonArray> chats = new HashMap<>();

    public YoutubeServer(int port, String ingestionAddress) throws IOException {
        this.ingestionAddress = ingestionAddress;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/youtube/v3/", this::handle);
        server.start();
    }

    // The root URL that the client library takes
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void addChannel(String token, String name) { channels.put(token, name); }

    public synchronized void disableLiveStreaming(String token) { notEnabled.add(token); }

    public void stop() { server.stop(0); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // The required "part" parameter is never read, and each answer holds the whole stored
        // resource. The YouTube API rejects requests without "part" and returns only the parts
        // named.
        String path = exchange.getRequestURI().getPath().substring("/youtube/v3/".length());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        InputStream stream = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) stream = new GZIPInputStream(stream);
        String body = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String method = exchange.getRequestMethod();

        if (!channels.containsKey(token)) {
            error(exchange, 401, "authError", "Invalid Credentials");
        } else if (notEnabled.contains(token) && !path.startsWith("liveChat")) {
            error(exchange, 403, "liveStreamingNotEnabled", "The user is not enabled for live streaming.");
        } else if (method.equals("POST") && path.equals("liveStreams")) {
            String id = UUID.randomUUID().toString();
            JsonObject ingestion = new JsonObject();
            ingestion.addProperty("ingestionAddress", ingestionAddress);
            ingestion.addProperty("streamName", "key-" + id.substring(0, 8));
            JsonObject cdn = in.has("cdn") ? in.getAsJsonObject("cdn") : new JsonObject();
            cdn.add("ingestionInfo", ingestion);
            in.add("cdn", cdn);
            in.addProperty("id", id);
            in.addProperty("kind", "youtube#liveStream");
            streams.put(id, in);
            send(exchange, 200, in);
        } else if (method.equals("POST") && path.equals("liveBroadcasts")) {
            String id = UUID.randomUUID().toString().substring(0, 11);
            JsonObject snippet = in.has("snippet") ? in.getAsJsonObject("snippet") : new JsonObject();
            snippet.addProperty("liveChatId", "chat-" + id);
            snippet.addProperty("channelTitle", channels.get(token));
            in.add("snippet", snippet);
            in.addProperty("id", id);
            in.addProperty("kind", "youtube#liveBroadcast");
            broadcasts.put(id, in);
            chats.put("chat-" + id, new JsonArray());
            send(exchange, 200, in);
        } else if (method.equals("POST") && path.equals("liveBroadcasts/bind") && broadcasts.containsKey(query.get("id"))
                && streams.containsKey(query.get("streamId"))) {
            JsonObject broadcast = broadcasts.get(query.get("id"));
            JsonObject details = new JsonObject();
            details.addProperty("boundStreamId", query.get("streamId"));
            broadcast.add("contentDetails", details);
            send(exchange, 200, broadcast);
        } else if (method.equals("GET") && path.equals("liveChat/messages") && chats.containsKey(query.get("liveChatId"))) {
            // Every message of the chat comes back on every call, and pageToken is ignored. The
            // response has no nextPageToken or pollingIntervalMillis, which the YouTube API's
            // liveChatMessages.list response includes.
            JsonObject out = new JsonObject();
            out.addProperty("kind", "youtube#liveChatMessageListResponse");
            out.add("items", chats.get(query.get("liveChatId")));
            send(exchange, 200, out);
        } else if (method.equals("POST") && path.equals("liveChat/messages") && in.has("snippet")
                && chats.containsKey(in.getAsJsonObject("snippet").get("liveChatId").getAsString())) {
            JsonObject snippet = in.getAsJsonObject("snippet");
            // Only publishedAt, displayMessage and the author's displayName are added, and
            // messages are stored for any known token, with no check that the caller may post to
            // this chat.
            snippet.addProperty("publishedAt", Instant.now().toString());
            snippet.addProperty("displayMessage", snippet.getAsJsonObject("textMessageDetails").get("messageText").getAsString());
            JsonObject author = new JsonObject();
            author.addProperty("displayName", channels.get(token));
            in.add("authorDetails", author);
            in.addProperty("id", UUID.randomUUID().toString());
            chats.get(snippet.get("liveChatId").getAsString()).add(in);
            send(exchange, 200, in);
        } else {
            error(exchange, 404, "notFound", "Not found: " + method + " " + path);
        }
    }

    private static void error(HttpExchange exchange, int code, String reason, String message) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "youtube");
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject out = new JsonObject();
        out.add("error", error);
        send(exchange, code, out);
    }

    private static void send(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        YoutubeServer server = new YoutubeServer(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) server.addChannel(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
        System.out.println("YouTube API stand-in on " + server.rootUrl());
    }
}
