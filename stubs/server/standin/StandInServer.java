package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's server, which can't be had: a small HTTP server on 127.0.0.1 that
 * computes its answers from the folder it is given and from what it is sent. Each part of the
 * API lives in a class of its own that registers its paths here.
 *
 * Run: java standin.StandInServer FOLDER PORT, then start the app with -Dss.api_host=http://127.0.0.1:PORT
 */
public class StandInServer {
    public final File root;
    public final HttpServer http;

    public StandInServer(File root, int port) throws IOException {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Pictures.register(this);
        Updates.register(this);
        Banners.register(this);
        Accounts.register(this);
        Comments.register(this);
        Alerts.register(this);
    }

    public static StandInServer start(File root, int port) throws IOException {
        StandInServer server = new StandInServer(root, port);
        server.http.start();
        return server;
    }

    public String host() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public interface Handler {
        void handle(HttpExchange ex, Map<String, String> params) throws Exception;
    }

    /** Registers a path; the handler gets the query and form parameters merged. */
    public void on(String path, Handler handler) {
        http.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
                    if ("POST".equals(ex.getRequestMethod())) {
                        params.putAll(parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)));
                    }
                    handler.handle(ex, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            }
        });
    }

    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The answer envelope of a call that worked, with its data. */
    public static JSONObject success(Object data) throws Exception {
        return new JSONObject().put("message", "success").put("data", data);
    }

    /** The answer envelope of a failed call, with its error code. */
    public static JSONObject error(int code) throws Exception {
        return new JSONObject().put("message", "error").put("data", new JSONObject().put("code", code));
    }

    /** Answers with a JSON text, which the callers build with org.json. */
    public static void json(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("stand-in server on " + server.host() + " serving " + server.root);
    }
}
