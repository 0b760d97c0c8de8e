// Part of the project's replacement for the app's backend server (which can't be had).
package partsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPS front of the replacement server: POST / carries the app's API calls (m, p and optional
 * images, urlencoded or the client's own multipart), GET /img/... serves images, other GETs return
 * a tiny HTML page for the app's web links.
 */
public class PartsServer {
    private static final String HOLDER = "partsserver-holder-";
    private static PartsServer instance;

    private final HttpsServer http;
    private final Store store;

    /** Starts the server once per class loader (taking over the port from another loader's copy). */
    public static synchronized PartsServer ensureStarted() {
        if (instance == null) {
            try {
                instance = new PartsServer(Integer.getInteger("partsserver.port", 288));
            } catch (Exception e) {
                throw new IllegalStateException("cannot start the parts server", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        PartsServer s = ensureStarted();
        System.out.println("parts server listening on https://127.0.0.1:" + s.http.getAddress().getPort() + "/");
        Thread.currentThread().join();
    }

    public Store store() { return store; }

    private PartsServer(int port) throws Exception {
        store = new Store(System.getProperty("partsserver.seed", "stubs/server/seed.json"));
        // A copy started by another class loader leaves a holder thread; interrupting it stops that copy.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(HOLDER + port)) {
                t.interrupt();
                t.join(5000);
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("partsserver.keystorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("partsserver.keystore", "stubs/server/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "partsserver-worker");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
        Thread holder = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                http.stop(0);
            }
        }, HOLDER + port);
        holder.setDaemon(true);
        holder.start();
    }

    /** Stops this server (frees the port). */
    public void stop() {
        http.stop(0);
        synchronized (PartsServer.class) {
            if (instance == this) instance = null;
        }
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Matcher m = Pattern.compile("/img/(\\d+)").matcher(path);
            byte[] img = m.lookingAt() ? store.image(Long.parseLong(m.group(1))) : null;
            if (ex.getRequestMethod().equals("POST") && path.equals("/")) reply(ex, 200, "application/json; charset=utf-8", api(ex));
            else if (!ex.getRequestMethod().equals("GET")) reply(ex, 405, "text/plain", "method not allowed");
            else if (img != null) reply(ex, 200, img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
            else if (path.startsWith("/img/")) reply(ex, 404, "text/plain", "not found");
            else reply(ex, 200, "text/html; charset=utf-8", page(ex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String api(HttpExchange ex) throws Exception {
        byte[] body = ex.getRequestBody().readAllBytes(); // HttpServer already undid the chunked encoding
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        boolean multipart = type.toLowerCase(Locale.ROOT).startsWith("multipart/");
        Map<String, byte[]> parts = new HashMap<>();
        TreeMap<Integer, byte[]> files = new TreeMap<>();
        if (multipart) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            for (Map.Entry<String, byte[]> e : multipart(body, b.find() ? b.group(1) : "*****").entrySet()) {
                Matcher img = Pattern.compile("images\\[(\\d+)]").matcher(e.getKey());
                if (img.matches()) files.put(Integer.parseInt(img.group(1)), e.getValue());
                else parts.put(e.getKey(), e.getValue());
            }
        } else {
            for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) parts.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
            }
        }
        String m = new String(parts.getOrDefault("m", new byte[0]), StandardCharsets.UTF_8).trim();
        String ptext = new String(parts.getOrDefault("p", new byte[0]), StandardCharsets.UTF_8).trim();
        JSONObject p;
        try {
            p = ptext.isEmpty() ? new JSONObject() : new JSONObject(ptext);
        } catch (JSONException e) {
            return "{\"errors\":{\"p\":\"Cerere invalidă.\"},\"data\":{}}";
        }
        return store.call(m, p, new ArrayList<>(files.values()));
    }

    /**
     * Multipart reader for the client's body: split on every "--boundary", skip segments without
     * headers, cut headers at the first blank line and drop the CRLF before the next delimiter.
     * The close delimiter "--boundary--" ends the body: anything after it is not read.
     */
    static Map<String, byte[]> multipart(byte[] b, String boundary) {
        byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> cuts = new ArrayList<>();
        for (int i = indexOf(b, d, 0); i >= 0; i = indexOf(b, d, i + d.length)) cuts.add(i);
        cuts.add(b.length);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (int k = 0; k + 1 < cuts.size(); k++) {
            int s = cuts.get(k) + d.length, e = cuts.get(k + 1);
            if (s + 1 < e && b[s] == '-' && b[s + 1] == '-') break;
            if (s + 1 < e && b[s] == '\r' && b[s + 1] == '\n') s += 2;
            int h = indexOf(Arrays.copyOfRange(b, s, Math.max(s, e)), "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (h < 0) continue;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(b, s, h, StandardCharsets.ISO_8859_1));
            if (!name.find()) continue;
            int bs = s + h + 4, be = e;
            if (be - 2 >= bs && b[be - 2] == '\r' && b[be - 1] == '\n') be -= 2;
            parts.put(name.group(1), Arrays.copyOfRange(b, bs, be));
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String page(HttpExchange ex) {
        String q = Objects.toString(ex.getRequestURI().getRawQuery(), ""), page = ex.getRequestURI().getPath();
        Matcher m = Pattern.compile("(?:^|&)page=([^&]*)").matcher(q);
        if (m.find()) page = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
        String title = "Piese auto - " + page.replaceAll("[^\\w -]", " ").replace('_', ' ').trim();
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>Pagină de test a serverului de înlocuire.</p></body></html>";
    }

    private static void reply(HttpExchange ex, int code, String type, Object content) throws java.io.IOException {
        byte[] body = content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** Encodes a login token for a deep link (…://login?t=…) exactly as the client's Utils.deofuscate decodes it. */
    public static String deepLinkToken(String token) {
        String key = "Piese Auto noi sau second hand vandute online de peste 400 parcuri dezmembari, 250 magazine de piese auto si mii de vanzatori particulari.";
        char[] c = token.toCharArray();
        for (int i = 0; i < c.length; i++) c[i] = (char) (c[i] ^ key.charAt(i % key.length()));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(new String(c).getBytes(StandardCharsets.UTF_8));
    }
}
