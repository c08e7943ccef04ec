package com.zaltatec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * STAND-IN for the crash-log server to which LBSdkCrashReportService uploads its reports (the
 * crash hosts of its settings, path "/lbsdklog.php"). That server is outside this project; this one
 * takes the same upload: a POST of a multipart form whose part "uploadedfile" holds the report,
 * gzip-compressed when the query says gzip=1. It keeps the query parameters, un-gzips the file,
 * stores it in its folder as "<n>-<uploaded file name>" (the query beside it in "<...>.query") and
 * answers 200. It listens on loopback only; the SDK reaches it through the JVM's HTTP proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), as the service's URL names the crash hosts.
 *
 * By itself: java stubs/java/com/zaltatec/stubs/CrashLogServer.java <port> <folder>
 * From tests: start(port, folder) (port 0 takes a free one, see getPort()), uploads(),
 * awaitUploads(count, millis), stop().
 */
public class CrashLogServer {
    public static final String PATH = "/lbsdklog.php";

    /** One upload as received: query parameters, uploaded file name, the (un-gzipped) content. */
    public static class Upload {
        public final Map<String, String> query;
        public final String fileName;
        public final byte[] content;
        public final File stored;

        Upload(Map<String, String> query, String fileName, byte[] content, File stored) {
            this.query = query;
            this.fileName = fileName;
            this.content = content;
            this.stored = stored;
        }

        public String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer mServer;
    private final File mFolder;
    private final List<Upload> mUploads = new ArrayList<>();

    private CrashLogServer(HttpServer server, File folder) {
        mServer = server;
        mFolder = folder;
    }

    public static CrashLogServer start(int port, File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CrashLogServer crashLogServer = new CrashLogServer(server, folder);
        server.createContext("/", crashLogServer::handle);
        server.start();
        return crashLogServer;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public List<Upload> uploads() {
        synchronized (mUploads) {
            return Collections.unmodifiableList(new ArrayList<>(mUploads));
        }
    }

    /**
     * Waits until at least count uploads have arrived or the time is up; returns the uploads so far.
     */
    public List<Upload> awaitUploads(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (mUploads) {
            long left;
            while (mUploads.size() < count && (left = end - System.currentTimeMillis()) > 0) {
                mUploads.wait(left);
            }
        }
        return uploads();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Through a proxy the request line carries the absolute URI; only its path counts.
            URI uri = exchange.getRequestURI();
            if (!PATH.equals(uri.getPath())) {
                answer(exchange, 404, "not found");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "POST only");
                return;
            }
            Map<String, String> query = parseQuery(uri.getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = boundary(contentType);
            byte[] body = readAll(exchange.getRequestBody());
            Part part = boundary == null ? null : filePart(body, boundary);
            if (part == null) {
                answer(exchange, 400, "no uploaded file");
                return;
            }
            byte[] content = part.data;
            if ("1".equals(query.get("gzip"))) {
                content = readAll(new GZIPInputStream(new ByteArrayInputStream(content)));
            }
            synchronized (mUploads) {
                File stored = new File(mFolder, (mUploads.size() + 1) + "-" + safeName(part.fileName));
                write(stored, content);
                write(new File(stored.getPath() + ".query"), queryText(query).getBytes(StandardCharsets.UTF_8));
                mUploads.add(new Upload(query, part.fileName, content, stored));
                mUploads.notifyAll();
                System.out.println("CrashLogServer: stored " + stored + " " + query);
            }
            answer(exchange, 200, "ok");
        } catch (IOException | RuntimeException e) {
            answer(exchange, 400, "bad upload: " + e);
        }
    }

    private static class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        for (String item : contentType.split(";")) {
            item = item.trim();
            if (item.startsWith("boundary=")) {
                String value = item.substring("boundary=".length());
                return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    /**
     * The first part of the form that carries a file: its name from Content-Disposition, its bytes
     * up to the next boundary line.
     */
    private static Part filePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headersStart = at + delimiter.length;
            if (body.length >= headersStart + 2 && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                return null;
            }
            int dataStart = indexOf(body, headerEnd, headersStart);
            if (dataStart < 0) {
                return null;
            }
            String headers = new String(body, headersStart, dataStart - headersStart, StandardCharsets.UTF_8);
            dataStart += headerEnd.length;
            int dataEnd = indexOf(body, nextDelimiter, dataStart);
            if (dataEnd < 0) {
                return null;
            }
            String fileName = fileName(headers);
            if (fileName != null) {
                byte[] data = new byte[dataEnd - dataStart];
                System.arraycopy(body, dataStart, data, 0, data.length);
                return new Part(fileName, data);
            }
            at = dataEnd + 2;
        }
        return null;
    }

    private static String fileName(String headers) {
        int at = headers.indexOf("filename=\"");
        if (at < 0) {
            return null;
        }
        at += "filename=\"".length();
        int end = headers.indexOf('"', at);
        return end < 0 ? null : headers.substring(at, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String queryText(Map<String, String> query) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return text.toString();
    }

    /** The uploaded name without any folder part, so a file cannot land outside the folder. */
    private static String safeName(String name) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return base.isEmpty() || base.startsWith(".") ? "upload.log" : base;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static void answer(HttpExchange exchange, int code, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java CrashLogServer.java <port> <folder>");
            System.exit(2);
        }
        CrashLogServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("CrashLogServer: listening on 127.0.0.1:" + server.getPort() + PATH
                + ", storing in " + new File(args[1]).getAbsolutePath());
    }
}
