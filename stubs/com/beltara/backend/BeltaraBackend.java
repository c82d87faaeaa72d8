package com.beltara.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the Beltara backend, https://t.analytics.example, on 127.0.0.1:443 with a
 * self-signed certificate (the build makes it; the JVM reaches it through its hosts file and
 * trust store settings). It records every request and answers as the backend does: a POST or
 * PUT whose "utm" is not a known app's API key is refused (403); POST /v1/users registers a token
 * (201, 400 without one), PUT /v1/users updates one (200, 400 without one), POST /v1/activity
 * takes an event with a code or a crash message (201, 400 otherwise), and a GET serves what was
 * put at its path (200, 404 when nothing was).
 */
public class BeltaraBackend {

    /** One request as it arrived. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final List<Request> mRequests = new ArrayList<>();
    private final Map<String, byte[]> mContent = new ConcurrentHashMap<>();
    private final Map<String, String> mContentTypes = new ConcurrentHashMap<>();
    private final Set<String> mApiKeys = ConcurrentHashMap.newKeySet();
    private final HttpsServer mServer;

    private BeltaraBackend() throws Exception {
        char[] password = System.getProperty("backend.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public static BeltaraBackend start() throws Exception {
        return new BeltaraBackend();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** An app registered with the backend, by its API key. */
    public void addApiKey(String apiKey) {
        mApiKeys.add(apiKey);
    }

    /** What a GET of this path is answered with from now on. */
    public void put(String path, String contentType, byte[] content) {
        mContentTypes.put(path, contentType);
        mContent.put(path, content);
    }

    public List<Request> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** The requests of this method and path, once there are at least count of them (10 s at most). */
    public List<Request> await(String method, String path, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (mRequests) {
            while (true) {
                List<Request> found = new ArrayList<>();
                for (Request request : mRequests) {
                    if (request.method.equals(method) && request.path.equals(path)) {
                        found.add(request);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (found.size() >= count || left <= 0) {
                    return found;
                }
                mRequests.wait(left);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Request request = new Request(method, path, exchange.getRequestURI().getRawQuery(),
                body.toString(StandardCharsets.UTF_8));
        int status;
        byte[] answer = new byte[0];
        if (method.equals("GET")) {
            byte[] content = mContent.get(path);
            status = content == null ? 404 : 200;
            if (content != null) {
                answer = content;
                exchange.getResponseHeaders().set("Content-Type", mContentTypes.get(path));
            }
        } else if (!mApiKeys.contains(field(request, "utm"))) {
            status = 403;
        } else if (path.equals("/v1/users") && (method.equals("POST") || method.equals("PUT"))) {
            boolean hasToken = !field(request, "token").isEmpty();
            status = !hasToken ? 400 : method.equals("POST") ? 201 : 200;
        } else if (path.equals("/v1/activity") && method.equals("POST")) {
            status = !field(request, "code").isEmpty() || !field(request, "msg").isEmpty() ? 201 : 400;
        } else {
            status = 405;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        synchronized (mRequests) {
            mRequests.add(request);
            mRequests.notifyAll();
        }
    }

    private static String field(Request request, String name) {
        try {
            return request.json().optString(name);
        } catch (Exception e) {
            return "";
        }
    }
}
