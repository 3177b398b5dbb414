/*
 * Stand-in for the shop's server (not a copy of it): a small HTTPS server on this machine that answers the
 * endpoints and files the app calls. The app's *.example hosts point here through the hosts file that surefire's
 * argLine gives the JVM (-Djdk.net.hosts.file); its TLS key is made at build time into target/ and is also the JVM's
 * trust store. Files come from stubs/server/files/HOST/PATH; .asp endpoints are registered by each part's
 * *Endpoints class (one file a part, so that parts don't edit one file), keyed by path.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ShopServer {

    /** An endpoint's work: the request in, the answer's bytes out (null: 404). */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** One request: its host, path (double slashes folded), headers, query and form fields, uploaded files. */
    public static final class Request {
        public String method, host, path;
        public com.sun.net.httpserver.Headers headers = new com.sun.net.httpserver.Headers();
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** The parts (and the sign-in services' pages) whose endpoints register themselves: class server.NAMEEndpoints with a static register(). */
    private static final String[] PARTS = {"Start", "Member", "Shared", "Photobook", "Galrilio", "Calendar", "Prints",
            "Stickers", "Frames", "Others", "Editing", "SignIn"};

    private static final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private ShopServer() {
    }

    /** Registers the handler of a path such as "/api/app.start.class.asp" (any host). */
    public static void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** An answer in EUC-KR, for the app's readers that decode the answer so (getEucKrPage, postFormEucKr). */
    public static byte[] eucKr(String text) {
        return text.getBytes(Charset.forName("EUC-KR"));
    }

    /** The folder of the files the server serves, stubs/server/files. */
    public static File files() {
        return new File(System.getProperty("shop.files", "stubs/server/files"));
    }

    /** The folder where the server keeps what it is sent (uploads), under target/. */
    public static File data() {
        File dir = new File(System.getProperty("shop.data", "target/server-data"));
        dir.mkdirs();
        return dir;
    }

    /** Starts the server once per process, on shop.ip (127.0.0.1) port 443. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        for (String part : PARTS) {
            try {
                Class.forName("server." + part + "Endpoints").getMethod("register").invoke(null);
            } catch (ClassNotFoundException absent) {
                // this part has no endpoints yet
            }
        }
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("shop.ip", "127.0.0.1"), 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shop-server");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", ShopServer::serve);
        s.start();
        server = s;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            Request request = read(exchange);
            Object result = null;
            Handler handler = handlers.get(request.path);
            if (handler != null) {
                result = handler.handle(request);
            } else {
                File file = file(request.host, request.path);
                if (file != null) result = Files.readAllBytes(file.toPath());
            }
            if (result == null) {
                status = 404;
                answer = ("not found: " + request.host + request.path).getBytes(StandardCharsets.UTF_8);
            } else {
                answer = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** files/HOST/PATH; else the same PATH under another host's folder, since the *.example hosts are one shop. */
    private static File file(String host, String path) {
        File file = new File(new File(files(), host), path);
        if (file.isFile()) return file;
        File[] hosts = files().listFiles();
        if (hosts == null) return null;
        java.util.Arrays.sort(hosts);
        for (File other : hosts) {
            file = new File(other, path);
            if (file.isFile()) return file;
        }
        return null;
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.headers = exchange.getRequestHeaders();
        String host = exchange.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "" : host.replaceAll(":\\d+$", "");
        // the request line as sent: a path such as "//download/x" would parse as a URI with host "download"
        r.path = exchange.getRequestURI().toString().replaceFirst("[?#].*", "").replaceAll("/{2,}", "/");
        r.path = URLDecoder.decode(r.path, "UTF-8");
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Charset charset = contentType.toLowerCase().contains("utf-8") ? StandardCharsets.UTF_8 : Charset.forName("EUC-KR");
        parseForm(exchange.getRequestURI().getRawQuery(), charset, r.params);
        try (InputStream in = exchange.getRequestBody()) {
            r.body = in.readAllBytes();
        }
        if (contentType.startsWith("multipart/form-data")) {
            parseMultipart(r, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(r.body, StandardCharsets.ISO_8859_1), charset, r.params);
        }
        return r;
    }

    private static void parseForm(String form, Charset charset, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
        }
    }

    private static void parseMultipart(Request r, String boundary) {
        byte[] body = r.body;
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, mark, 0);
        while (at >= 0) {
            int headersStart = at + mark.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) break;
            int next = indexOf(body, mark, headersEnd);
            if (next < 0) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                r.files.put(name, content);
                r.fileNames.put(name, headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            } else {
                String charset = headers.matches("(?is).*charset=\"?([\\w-]+).*")
                        ? headers.replaceAll("(?is).*charset=\"?([\\w-]+).*", "$1") : "UTF-8";
                r.params.put(name, new String(content, Charset.forName(charset)));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }
}
