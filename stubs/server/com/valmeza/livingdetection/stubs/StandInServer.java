/*
 * Stand-in for the vendor's verification service and the OSS upload endpoint, for tests and the
 * example on this machine only (127.0.0.1, a free port). Runs point the token's baseURL and the
 * OSS policy's host at it.
 *   POST /livingdetection/verify  JSON {token, verifyMsg}: code "0000" with a recID computed from
 *                                 what was posted, or code "1001" when verifyMsg is empty.
 *   POST /oss                     multipart form (key, policy, OSSAccessKeyId, signature,
 *                                 success_action_status, file): stores the file under its key and
 *                                 answers success_action_status, or 400 without a file.
 */
package com.valmeza.livingdetection.stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    private final HttpServer server;
    /** Every verifyMsg posted, in order. */
    public final List<String> verifyMessages = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded files by object key. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/livingdetection/verify", this::verify);
        server.createContext("/oss", this::oss);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void verify(HttpExchange exchange) throws IOException {
        JSONObject request = JSONObject.parseObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String verifyMsg = request == null ? null : request.getString("verifyMsg");
        JSONObject answer = new JSONObject();
        if (verifyMsg == null || verifyMsg.isEmpty()) {
            answer.put("code", "1001");
            answer.put("msg", "verifyMsg is empty");
        } else {
            verifyMessages.add(verifyMsg);
            answer.put("code", "0000");
            answer.put("msg", "success");
            answer.put("recID", sha256Hex(request.getString("token") + "|" + verifyMsg).substring(0, 32));
        }
        send(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private void oss(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, byte[]> parts = contentType == null || !contentType.contains("boundary=")
                ? new HashMap<>() : parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
        byte[] file = parts.get("file");
        if (file == null || !parts.containsKey("key")) {
            send(exchange, 400, "missing file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        uploads.put(new String(parts.get("key"), StandardCharsets.UTF_8), file);
        byte[] status = parts.get("success_action_status");
        send(exchange, status == null ? 204 : Integer.parseInt(new String(status, StandardCharsets.UTF_8)), new byte[0]);
    }

    /** Parts of a multipart/form-data body by their form name. */
    static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2; // past the delimiter and its CRLF
            int next = indexOf(body, delimiter, headerStart);
            if (next < 0 || headerStart > body.length) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                int contentStart = headerEnd + 4;
                int contentEnd = next - 2; // the CRLF before the next delimiter
                byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
                System.arraycopy(body, contentStart, content, 0, content.length);
                parts.put(name, content);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
