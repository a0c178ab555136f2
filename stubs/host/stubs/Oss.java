// Stand-in for Aliyun OSS: keeps objects PUT to /<bucket>/<key> in memory and serves them back by GET (signatures not checked).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps objects in one shared map that the HTTP handler and the put/get helpers both use, and
 * start() reuses one server per JVM. A missing bucket gives NoSuchKey here, where real OSS answers
 * NoSuchBucket.
 */
public class Oss {
    private static Oss instance;

    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();    // "<bucket>/<key>" -> bytes
    private final HttpServer server;

    public Oss(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized Oss start() {
        if (instance == null) {
            try {
                instance = new Oss(java.net.URI.create(System.getProperty("egg.oss.endpoint")).getPort());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("oss at " + new Oss(args.length > 0 ? Integer.parseInt(args[0]) : 8081).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void put(String bucket, String key, byte[] bytes) {
        objects.put(bucket + "/" + key, bytes);
    }

    public byte[] get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        String method = ex.getRequestMethod();
        byte[] body = new byte[0];
        int status = 200;
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        if (method.equals("PUT")) {
            byte[] bytes = Backend.readAll(ex.getRequestBody());
            objects.put(name, bytes);
            ex.getResponseHeaders().set("ETag", etag(bytes));
        } else if (method.equals("DELETE")) {
            objects.remove(name);
            status = 204;
        } else if (objects.containsKey(name)) {
            body = objects.get(name);
            ex.getResponseHeaders().set("ETag", etag(body));
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            status = 404;
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><RequestId>"
                    + ex.getResponseHeaders().getFirst("x-oss-request-id") + "</RequestId><HostId>127.0.0.1</HostId>"
                    + "</Error>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/xml");
        }
        ex.sendResponseHeaders(status, body.length == 0 || method.equals("HEAD") ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!method.equals("HEAD")) os.write(body);
        }
    }

    private static String etag(byte[] bytes) {
        try {
            return "\"" + String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
