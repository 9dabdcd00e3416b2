// Replacement for Aliyun OSS and Tencent COS, which can't be had: a small HTTP/1.1 server on
// 127.0.0.1 that keeps objects as files and answers the object requests that OssClient makes
// through the two SDKs (aliyun-sdk-oss 3.17, cos_api 5.6). JDK only, so it also runs as a single
// source file:
//
//   java stubs/oss/ossstub/OssStubServer.java --dir target/oss-data --port 9710 --bucket cos-bucket-1250000000:9711
//
// Addressing: requests to --port are path-style, /<bucket>/<key>: what the Aliyun SDK sends to an
// IP endpoint (ossconfig.ali.endpoint=http://127.0.0.1:9710). Each --bucket <name>:<port> opens a
// port that is that bucket's own endpoint, requests /<key>: what the COS SDK sends to a
// user-specified endpoint (ossconfig.cos.endpoint=http://127.0.0.1:9711).
// An object is the file <dir>/<bucket>/<key>; its headers are kept in <dir>/.meta/<bucket>/<key>.
//   PUT     stores the body (Content-Length or chunked), with Content-Type, Content-Disposition,
//           Content-Encoding, Cache-Control, Expires and x-oss-meta-* / x-cos-meta-*;
//           answers 200 and ETag "<md5 hex>"
//   GET     200, the body with those headers, Content-Length, Last-Modified and ETag
//   HEAD    the same headers without a body (the Aliyun SDK adds ?objectMeta)
//   DELETE  204, also when there is no such object
// Every answer carries x-oss-request-id and x-cos-request-id; object answers carry the CRC-64/ECMA
// of the content as x-oss-hash-crc64ecma and x-cos-hash-crc64ecma (the Aliyun SDK compares it with
// its own); the COS SDK compares the ETag with the MD5 of what it sent. Header names go out as
// written here: the COS SDK looks some up case-sensitively (Content-Length), which is why this is
// not built on the JDK's HttpServer (it rewrites them as "Content-length").
// Errors: XML <Error><Code/><Message/><Resource/><RequestId/><HostId/></Error>, the Code being
// NoSuchKey (404), AccessDenied (403: a signed URL past its Expires or q-sign-time),
// InvalidArgument / InvalidObjectName (400), MethodNotAllowed (405), InternalError (500). A HEAD
// answer has no body, so there the XML goes base64-encoded in the x-oss-err header.
// Signatures are not checked. Stop it with Ctrl-C.
package ossstub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OssStubServer implements AutoCloseable {

    /** Request headers kept with an object and given back on GET and HEAD. */
    static final List<String> KEPT_HEADERS = List.of("Content-Type", "Content-Disposition", "Content-Encoding",
            "Cache-Control", "Expires");
    static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .withZone(ZoneOffset.UTC);
    static final long[] CRC64_TABLE = new long[256];

    static {
        // CRC-64/ECMA-182 as OSS and COS compute it: reflected, polynomial 0xC96C5795D7870F42.
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xC96C5795D7870F42L : c >>> 1;
            }
            CRC64_TABLE[n] = c;
        }
    }

    final Path dir;
    final List<ServerSocket> listeners = new ArrayList<>();
    final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "oss-stub");
        t.setDaemon(true);
        return t;
    });

    public OssStubServer(Path dir) {
        this.dir = dir.toAbsolutePath().normalize();
    }

    /**
     * Listens on 127.0.0.1:port (0: a free port) and returns the port. With a bucket, the port is
     * that bucket's endpoint (/key); without, requests are path-style (/bucket/key).
     */
    public synchronized int listen(int port, String bucket) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        listeners.add(listener);
        executor.execute(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket s = listener.accept();
                    connections.add(s);
                    executor.execute(() -> serve(s, bucket));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return listener.getLocalPort();
    }

    @Override
    public synchronized void close() {
        for (ServerSocket l : listeners) {
            closeQuietly(l);
        }
        listeners.clear();
        connections.forEach(OssStubServer::closeQuietly);
        executor.shutdownNow();
    }

    /** One request in, one reply out, as long as the client keeps the connection. */
    void serve(Socket socket, String bucket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            for (String line; (line = readLine(in)) != null; ) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] requestLine = line.split(" ");
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                    int colon = h.indexOf(':');
                    headers.merge(h.substring(0, colon).trim(), h.substring(colon + 1).trim(), (a, b) -> a + "," + b);
                }
                if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                byte[] body = "chunked".equalsIgnoreCase(headers.get("Transfer-Encoding")) ? readChunked(in)
                        : in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
                Reply reply;
                try {
                    reply = handle(requestLine[0], requestLine.length > 1 ? requestLine[1] : "/", headers, body, bucket);
                } catch (Exception e) {
                    reply = error(500, "InternalError", String.valueOf(e), "");
                }
                write(out, requestLine[0], reply);
                if ("close".equalsIgnoreCase(headers.get("Connection"))) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            connections.remove(socket);
        }
    }

    Reply handle(String method, String target, Map<String, String> headers, byte[] body, String boundBucket)
            throws IOException {
        URI uri;
        try {
            uri = new URI(target);
        } catch (URISyntaxException e) {
            return error(400, "InvalidArgument", "Bad request target.", target);
        }
        String path = uri.getPath();
        String bucket = boundBucket;
        String key = path.startsWith("/") ? path.substring(1) : path;
        if (bucket == null) {
            int slash = key.indexOf('/');
            bucket = slash < 0 ? key : key.substring(0, slash);
            key = slash < 0 ? "" : key.substring(slash + 1);
        }
        if (bucket.isEmpty() || key.isEmpty() || key.endsWith("/")) {
            return error(400, "InvalidArgument", "Only object requests are served: " + method + " /<bucket>/<key>", path);
        }
        Path bucketDir = dir.resolve(bucket).normalize();
        Path file = bucketDir.resolve(key).normalize();
        Path metaFile = dir.resolve(".meta").resolve(bucket).resolve(key).normalize();
        if (bucket.startsWith(".") || !dir.equals(bucketDir.getParent()) || !file.startsWith(bucketDir)) {
            return error(400, "InvalidObjectName", "The object name is not valid.", path);
        }
        String expired = expiredSignature(uri.getRawQuery());
        if (expired != null) {
            return error(403, "AccessDenied", "Request has expired: " + expired, path);
        }
        switch (method) {
            case "PUT":
                return put(headers, body, file, metaFile);
            case "GET":
            case "HEAD":
                return get(file, metaFile, path);
            case "DELETE":
                Files.deleteIfExists(file);
                Files.deleteIfExists(metaFile);
                return new Reply(204);
            default:
                return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.", path);
        }
    }

    Reply put(Map<String, String> headers, byte[] body, Path file, Path metaFile) throws IOException {
        Properties meta = new Properties();
        for (String h : KEPT_HEADERS) {
            if (headers.containsKey(h)) {
                meta.setProperty(h, headers.get(h));
            }
        }
        headers.forEach((h, v) -> {
            String lower = h.toLowerCase(Locale.ROOT);
            if (lower.startsWith("x-oss-meta-") || lower.startsWith("x-cos-meta-")) {
                meta.setProperty(lower, v);
            }
        });
        meta.putIfAbsent("Content-Type", "application/octet-stream");
        meta.setProperty("ETag", "\"" + hex(md5().digest(body)) + "\"");
        meta.setProperty("Last-Modified", HTTP_DATE.format(ZonedDateTime.now()));
        meta.setProperty("crc64", Long.toUnsignedString(crc64(0, body, body.length)));
        meta.setProperty("size", Integer.toString(body.length));

        Files.createDirectories(file.getParent());
        Files.createDirectories(metaFile.getParent());
        Path tmp = Files.createTempFile(file.getParent(), ".upload", ".tmp");
        Files.write(tmp, body);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        try (Writer w = Files.newBufferedWriter(metaFile, StandardCharsets.UTF_8)) {
            meta.store(w, null);
        }
        Reply r = new Reply(200);
        r.headers.put("ETag", meta.getProperty("ETag"));
        r.headers.put("x-oss-hash-crc64ecma", meta.getProperty("crc64"));
        r.headers.put("x-cos-hash-crc64ecma", meta.getProperty("crc64"));
        return r;
    }

    Reply get(Path file, Path metaFile, String path) throws IOException {
        Properties meta = new Properties();
        try (Reader r = Files.newBufferedReader(metaFile, StandardCharsets.UTF_8)) {
            meta.load(r);
        } catch (NoSuchFileException e) {
            return error(404, "NoSuchKey", "The specified key does not exist.", path);
        }
        Reply r = new Reply(200);
        for (String name : meta.stringPropertyNames()) {
            if (name.equals("crc64")) {
                r.headers.put("x-oss-hash-crc64ecma", meta.getProperty(name));
                r.headers.put("x-cos-hash-crc64ecma", meta.getProperty(name));
            } else if (!name.equals("size")) {
                r.headers.put(name, meta.getProperty(name));
            }
        }
        r.file = file;
        r.length = Long.parseLong(meta.getProperty("size"));
        return r;
    }

    /** What is past in a signed URL's expiry (Aliyun Expires, COS q-sign-time), or null. */
    static String expiredSignature(String rawQuery) {
        if (rawQuery == null) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            try {
                if (name.equals("Expires") && Long.parseLong(value) < now) {
                    return "Expires=" + value;
                }
                if (name.equals("q-sign-time") && Long.parseLong(value.substring(value.indexOf(';') + 1)) < now) {
                    return "q-sign-time=" + value;
                }
            } catch (NumberFormatException e) {
                return name + "=" + value;
            }
        }
        return null;
    }

    static Reply error(int status, String code, String message, String resource) {
        Reply r = new Reply(status);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n"
                + "  <Code>" + code + "</Code>\n"
                + "  <Message>" + escape(message) + "</Message>\n"
                + "  <Resource>" + escape(resource) + "</Resource>\n"
                + "  <RequestId>" + r.requestId + "</RequestId>\n"
                + "  <HostId>127.0.0.1</HostId>\n"
                + "</Error>\n";
        r.headers.put("Content-Type", "application/xml");
        r.body = xml.getBytes(StandardCharsets.UTF_8);
        r.length = r.body.length;
        return r;
    }

    /** Status line and headers, then the body unless the request was HEAD or the status 204. */
    static void write(OutputStream out, String method, Reply r) throws IOException {
        boolean head = method.equals("HEAD");
        if (head && r.body != null) {
            r.headers.put("x-oss-err", Base64.getEncoder().encodeToString(r.body));
        }
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        h.append("Date: ").append(HTTP_DATE.format(ZonedDateTime.now())).append("\r\n");
        h.append("Server: OssStubServer\r\n");
        h.append("x-oss-request-id: ").append(r.requestId).append("\r\n");
        h.append("x-cos-request-id: ").append(r.requestId).append("\r\n");
        r.headers.forEach((name, value) -> h.append(name).append(": ").append(value).append("\r\n"));
        if (r.status != 204) {
            h.append("Content-Length: ").append(r.length).append("\r\n");
        }
        h.append("\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        if (!head && r.body != null) {
            out.write(r.body);
        } else if (!head && r.file != null) {
            Files.copy(r.file, out);
        }
        out.flush();
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Internal Server Error";
        }
    }

    /** A CRLF-terminated line, without the CRLF; null at end of stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String size; (size = readLine(in)) != null; ) {
            int n = Integer.parseInt(size.split(";")[0].trim(), 16);
            if (n == 0) {
                while (!readLine(in).isEmpty()) {
                    // trailer
                }
                break;
            }
            body.write(in.readNBytes(n));
            readLine(in);
        }
        return body.toByteArray();
    }

    static long crc64(long crc, byte[] b, int len) {
        crc = ~crc;
        for (int i = 0; i < len; i++) {
            crc = CRC64_TABLE[(int) ((crc ^ b[i]) & 0xff)] ^ (crc >>> 8);
        }
        return ~crc;
    }

    static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void closeQuietly(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception e) {
            // closing anyway
        }
    }

    static final class Reply {
        final int status;
        final String requestId = UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase(Locale.ROOT);
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;
        Path file;
        long length;

        Reply(int status) {
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Path dir = Paths.get("oss-data");
        int port = 9710;
        Map<String, Integer> buckets = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dir":
                    dir = Paths.get(args[i + 1]);
                    break;
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--bucket":
                    String[] nameAndPort = args[i + 1].split(":");
                    buckets.put(nameAndPort[0], Integer.parseInt(nameAndPort[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]
                            + "; usage: --dir <folder> --port <port> [--bucket <name>:<port>]...");
            }
        }
        OssStubServer server = new OssStubServer(dir);
        System.out.println("OSS/COS stub " + server.dir + ": path-style on 127.0.0.1:" + server.listen(port, null));
        for (Map.Entry<String, Integer> b : buckets.entrySet()) {
            System.out.println("OSS/COS stub: bucket " + b.getKey() + " on 127.0.0.1:" + server.listen(b.getValue(), b.getKey()));
        }
        Thread.currentThread().join(); // the server's threads are daemons
    }
}
