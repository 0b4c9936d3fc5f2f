package com.duanqu.qupai.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SDK's servers, on 127.0.0.1 at a free port (JDK HTTP server). The code reaches
 * it when the system property com.duanqu.qupai.http.ServerSettings.PROPERTY ("qupai.server.url")
 * holds {@link #getBaseUrl()}.
 * <ul>
 * <li>POST /auth: the licence check. It always refuses: HTTP 403 with {"code":2001,"message":...}.
 * No key or token is ever made.</li>
 * <li>POST /content/meta/upload (multipart: size, md5, thumbnail, ...): opens an upload and
 * answers {"id", "range"} with the first byte range it wants.</li>
 * <li>POST /content/part/upload (multipart: id, range, md5, video): checks the part's range and
 * MD5, keeps it and answers {"id", "range"} with the next range; when all bytes are in and their
 * MD5 is the one the meta request gave, it answers the upload's id as plain text.</li>
 * <li>GET /live/create?accessToken=&amp;streamName=: opens a stream, answers {"push", "pull"} with
 * addresses on this server. GET /live/play?...: the stream's play address as text.</li>
 * <li>POST or PUT /live/push/NAME: a sink that keeps and counts what arrives. GET
 * /live/pull/NAME: what has arrived.</li>
 * <li>POST /logger/events, /logger/clientinfo: keep the tracked events and the client info.</li>
 * <li>GET /KIND/ID.zip: the asset downloads, fonts and DIY overlay packs ({@link AssetHandler},
 * serving stubs/asset-server).</li>
 * </ul>
 * Refusals and bad requests answer a 4xx status with {"code","message"}.
 */
public class StandInServer {

    /**
     * The part size the upload asks for.
     */
    public static final int PART_SIZE = 204800;

    public static final int AUTH_REFUSED_CODE = 2001;
    public static final String AUTH_REFUSED_MESSAGE =
            "This app is not licensed: the auth server refused the app key.";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer _Server;
    private final ExecutorService _Executor = Executors.newCachedThreadPool();
    private final String _BaseUrl;
    private final AssetHandler _Assets = new AssetHandler(new File(AssetHandler.DEFAULT_ROOT));

    private final Map<String, Upload> _Uploads = new HashMap<String, Upload>();
    private final Map<String, ByteArrayOutputStream> _Streams = new HashMap<String, ByteArrayOutputStream>();
    private final List<String> _Events = new ArrayList<String>();
    private final List<String> _ClientInfos = new ArrayList<String>();
    private int _AuthRequests;

    private static class Upload {
        long size;
        String md5;
        byte[] thumbnail;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    private StandInServer() throws IOException {
        _Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _BaseUrl = "http://127.0.0.1:" + _Server.getAddress().getPort();
        _Server.setExecutor(_Executor);
        _Server.createContext("/", this::handle);
    }

    /**
     * Starts a server on 127.0.0.1 at a free port.
     */
    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        server._Server.start();
        return server;
    }

    public void stop() {
        _Server.stop(0);
        _Executor.shutdownNow();
    }

    /**
     * http://127.0.0.1:PORT
     */
    public String getBaseUrl() {
        return _BaseUrl;
    }

    public synchronized int getAuthRequestCount() {
        return _AuthRequests;
    }

    /**
     * The bytes of a finished upload, by the id the server gave it; null while unfinished.
     */
    public synchronized byte[] getUploadedFile(String uploadId) {
        Upload upload = _Uploads.get(uploadId);
        if (upload == null || upload.content.size() != upload.size) {
            return null;
        }
        return upload.content.toByteArray();
    }

    public synchronized byte[] getUploadedThumbnail(String uploadId) {
        Upload upload = _Uploads.get(uploadId);
        return upload == null ? null : upload.thumbnail;
    }

    /**
     * Each tracked event received, as JSON text, in arrival order.
     */
    public synchronized List<String> getEvents() {
        return new ArrayList<String>(_Events);
    }

    /**
     * Each client info received, as JSON text.
     */
    public synchronized List<String> getClientInfos() {
        return new ArrayList<String>(_ClientInfos);
    }

    /**
     * How many bytes have been pushed to the stream; -1 when no such stream was created.
     */
    public synchronized long getPushedBytes(String streamName) {
        ByteArrayOutputStream stream = _Streams.get(streamName);
        return stream == null ? -1 : stream.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/auth") && method.equals("POST")) {
                auth(exchange);
            } else if (path.equals("/content/meta/upload") && method.equals("POST")) {
                uploadMeta(exchange);
            } else if (path.equals("/content/part/upload") && method.equals("POST")) {
                uploadPart(exchange);
            } else if (path.equals("/live/create") && method.equals("GET")) {
                liveCreate(exchange);
            } else if (path.equals("/live/play") && method.equals("GET")) {
                livePlay(exchange);
            } else if (path.startsWith("/live/push/") && (method.equals("POST") || method.equals("PUT"))) {
                livePush(exchange, path.substring("/live/push/".length()));
            } else if (path.startsWith("/live/pull/") && method.equals("GET")) {
                livePull(exchange, path.substring("/live/pull/".length()));
            } else if (path.equals("/logger/events") && method.equals("POST")) {
                trackEvents(exchange);
            } else if (path.equals("/logger/clientinfo") && method.equals("POST")) {
                trackClientInfo(exchange);
            } else if (path.endsWith(".zip") && method.equals("GET")) {
                _Assets.handle(exchange);
            } else {
                error(exchange, 404, "no such endpoint: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            error(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // --- auth

    private void auth(HttpExchange exchange) throws IOException {
        readAll(exchange.getRequestBody());
        synchronized (this) {
            _AuthRequests++;
        }
        reply(exchange, 403, "application/json",
                json("code", AUTH_REFUSED_CODE, "message", AUTH_REFUSED_MESSAGE));
    }

    // --- upload

    private void uploadMeta(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = readForm(exchange);
        if (form == null) {
            return;
        }
        String size = text(form, "size");
        String md5 = text(form, "md5");
        if (size == null || md5 == null || form.get("thumbnail") == null || text(form, "accessToken") == null) {
            error(exchange, 400, "size, md5, accessToken and thumbnail are required");
            return;
        }
        Upload upload = new Upload();
        try {
            upload.size = Long.parseLong(size);
        } catch (NumberFormatException e) {
            error(exchange, 400, "bad size: " + size);
            return;
        }
        upload.md5 = md5;
        upload.thumbnail = form.get("thumbnail");
        String id = UUID.randomUUID().toString();
        synchronized (this) {
            _Uploads.put(id, upload);
        }
        reply(exchange, 200, "application/json", json("id", id, "range", nextRange(upload, 0)));
    }

    private void uploadPart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = readForm(exchange);
        if (form == null) {
            return;
        }
        String id = text(form, "id");
        String range = text(form, "range");
        String md5 = text(form, "md5");
        byte[] part = form.get("video");
        if (id == null || range == null || md5 == null || part == null) {
            error(exchange, 400, "id, range, md5 and video are required");
            return;
        }
        synchronized (this) {
            Upload upload = _Uploads.get(id);
            if (upload == null) {
                error(exchange, 404, "no such upload: " + id);
                return;
            }
            long start = upload.content.size();
            String expected = nextRange(upload, start);
            if (!expected.equals(range) || part.length != rangeEnd(expected) - start) {
                error(exchange, 416, "expected range " + expected + ", got " + range + " with " + part.length + " bytes");
                return;
            }
            if (!md5(part).equalsIgnoreCase(md5)) {
                error(exchange, 400, "md5 of the part does not match");
                return;
            }
            upload.content.write(part, 0, part.length);
            if (upload.content.size() == upload.size && !md5(upload.content.toByteArray()).equalsIgnoreCase(upload.md5)) {
                upload.content.reset();
                error(exchange, 400, "md5 of the whole file does not match the one given; its parts are dropped");
                return;
            }
            if (upload.content.size() == upload.size) {
                reply(exchange, 200, "text/plain; charset=utf-8", id);
            } else {
                reply(exchange, 200, "application/json", json("id", id, "range", nextRange(upload, upload.content.size())));
            }
        }
    }

    private static String nextRange(Upload upload, long start) {
        return start + "-" + Math.min(start + PART_SIZE, upload.size);
    }

    private static long rangeEnd(String range) {
        return Long.parseLong(range.substring(range.indexOf('-') + 1));
    }

    // --- live

    private void liveCreate(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String name = query.get("streamName");
        if (name == null || name.isEmpty() || query.get("accessToken") == null) {
            error(exchange, 400, "accessToken and streamName are required");
            return;
        }
        synchronized (this) {
            if (!_Streams.containsKey(name)) {
                _Streams.put(name, new ByteArrayOutputStream());
            }
        }
        reply(exchange, 200, "application/json",
                json("push", _BaseUrl + "/live/push/" + name, "pull", _BaseUrl + "/live/pull/" + name));
    }

    private void livePlay(HttpExchange exchange) throws IOException {
        String name = query(exchange).get("streamName");
        synchronized (this) {
            if (name == null || !_Streams.containsKey(name)) {
                error(exchange, 404, "no such stream: " + name);
                return;
            }
        }
        reply(exchange, 200, "text/plain; charset=utf-8", _BaseUrl + "/live/pull/" + name);
    }

    private void livePush(HttpExchange exchange, String name) throws IOException {
        ByteArrayOutputStream stream;
        synchronized (this) {
            stream = _Streams.get(name);
        }
        if (stream == null) {
            error(exchange, 404, "no such stream: " + name);
            return;
        }
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        long received = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            synchronized (this) {
                stream.write(buffer, 0, n);
            }
            received += n;
        }
        reply(exchange, 200, "application/json", json("received", received));
    }

    private void livePull(HttpExchange exchange, String name) throws IOException {
        byte[] bytes;
        synchronized (this) {
            ByteArrayOutputStream stream = _Streams.get(name);
            if (stream == null) {
                error(exchange, 404, "no such stream: " + name);
                return;
            }
            bytes = stream.toByteArray();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    // --- tracking

    private void trackEvents(HttpExchange exchange) throws IOException {
        JsonNode body = readJson(exchange);
        if (body == null) {
            return;
        }
        JsonNode events = body.get("events");
        if (events == null || !events.isArray()) {
            error(exchange, 400, "events are required");
            return;
        }
        synchronized (this) {
            for (JsonNode event : events) {
                _Events.add(event.toString());
            }
        }
        reply(exchange, 200, "application/json", json("received", events.size()));
    }

    private void trackClientInfo(HttpExchange exchange) throws IOException {
        JsonNode body = readJson(exchange);
        if (body == null) {
            return;
        }
        if (!body.isObject()) {
            error(exchange, 400, "a JSON object is required");
            return;
        }
        synchronized (this) {
            _ClientInfos.add(body.toString());
        }
        reply(exchange, 200, "application/json", json("received", 1));
    }

    private JsonNode readJson(HttpExchange exchange) throws IOException {
        byte[] bytes = readAll(exchange.getRequestBody());
        try {
            return MAPPER.readTree(bytes);
        } catch (IOException e) {
            error(exchange, 400, "body is not JSON");
            return null;
        }
    }

    // --- requests and answers

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * The parts of a multipart/form-data body, by name; null (after answering 400) when the body
     * is not one.
     */
    private static Map<String, byte[]> readForm(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (type == null || !type.startsWith("multipart/form-data") || at < 0) {
            error(exchange, 400, "multipart/form-data expected");
            return null;
        }
        String boundary = type.substring(at + "boundary=".length()).replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> form = new LinkedHashMap<String, byte[]>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                return form;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            int contentAt = indexOf(body, headEnd, start);
            if (next < 0 || contentAt < 0 || contentAt > next) {
                break;
            }
            String headers = new String(body, start, contentAt - start, StandardCharsets.UTF_8);
            String name = null;
            for (String header : headers.split("\r\n")) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    int n = header.indexOf("name=\"");
                    if (n >= 0) {
                        name = header.substring(n + 6, header.indexOf('"', n + 6));
                    }
                }
            }
            if (name != null) {
                form.put(name, Arrays.copyOfRange(body, contentAt + headEnd.length, next));
            }
            pos = next + 2;
        }
        error(exchange, 400, "malformed multipart body");
        return null;
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String json(Object... pairs) {
        ObjectNode node = MAPPER.createObjectNode();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Number) {
                node.put((String) pairs[i], ((Number) pairs[i + 1]).longValue());
            } else {
                node.put((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return node.toString();
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        reply(exchange, status, "application/json", json("code", status, "message", message));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.flush();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
