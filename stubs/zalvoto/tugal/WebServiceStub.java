package zalvoto.tugal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the web service at http://api.example/hosted/tugalol/webservice.php, which can't
 * be had here. It answers from the posts in stubs/data/posts.json:
 * "?sources" gives "[TODOS]" and each distinct page_facebook_name; "?pagina=N&amp;source=S" gives page N
 * (PAGE_SIZE posts) of source S, or of every source for "[TODOS]", as a JSON array on one line.
 * Any other path gives the file of that name in stubs/data (the posts' pictures and GIFs).
 * It listens on 127.0.0.1 and takes proxy-form requests: start() points the JVM's HTTP proxy
 * setting (http.proxyHost, http.proxyPort) at it, so the app's URLs stay as written.
 */
public class WebServiceStub {

    static final int PAGE_SIZE = 5;
    static final File DATA = new File("stubs/data");

    private final HttpServer server;
    private final JSONArray posts;

    private WebServiceStub() throws Exception {
        posts = new JSONArray(new String(Files.readAllBytes(new File(DATA, "posts.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static WebServiceStub start() throws Exception {
        WebServiceStub stub = new WebServiceStub();
        stub.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        byte[] body;
        try {
            if (uri.getPath().endsWith("/webservice.php")) {
                body = answer(uri.getRawQuery()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            } else {
                File file = new File(DATA, new File(uri.getPath()).getName());
                body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".gif") ? "image/gif" : "image/png");
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String query) throws Exception {
        if ("sources".equals(query)) {
            Set<String> sources = new LinkedHashSet<>();
            sources.add("[TODOS]");
            for (int i = 0; i < posts.length(); i++) {
                sources.add(posts.getJSONObject(i).getString("page_facebook_name"));
            }
            return new JSONArray(sources).toString();
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        int first = (Integer.parseInt(params.get("pagina")) - 1) * PAGE_SIZE;
        String source = params.get("source");
        JSONArray page = new JSONArray();
        int matched = 0;
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            if ("[TODOS]".equals(source) || post.getString("page_facebook_name").equals(source)) {
                if (matched >= first && matched < first + PAGE_SIZE) {
                    page.put(post);
                }
                matched++;
            }
        }
        return page.toString();
    }
}
