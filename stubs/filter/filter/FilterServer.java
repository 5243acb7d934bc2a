package filter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the category filter service, which can't be reached from here: an HTTP server on
 * this machine. It reads the JSON object that the app posts, the address under "URL" and the
 * requested categories under "TAG", and answers {"STATUS": true, "BLOCK": b}, where b says whether
 * the address's host, or a domain above it, has one of those categories in the host table
 * (stubs/filter/categories.txt, a "host category" pair a line). A request it can't read gets
 * {"STATUS": false}. Run: FilterServer [port] [table].
 */
public class FilterServer {
    private final Map<String, String> categories = new HashMap<>();
    private final HttpServer server;

    public FilterServer(int port, Path table) throws IOException {
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            String[] pair = line.trim().split("\\s+");
            if (pair.length == 2 && !pair[0].startsWith("#"))
                categories.put(pair[0].toLowerCase(Locale.ROOT), pair[1].toLowerCase(Locale.ROOT));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String answer;
        try (InputStream body = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            answer = new JSONObject()
                    .put("STATUS", true)
                    .put("BLOCK", isBlocked(new URI(request.getString("URL")).getHost(), request.getJSONArray("TAG")))
                    .toString();
        } catch (Exception e) {
            answer = "{\"STATUS\": false}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    private boolean isBlocked(String host, JSONArray tags) throws Exception {
        for (String domain = host.toLowerCase(Locale.ROOT); ; domain = domain.substring(domain.indexOf('.') + 1)) {
            String category = categories.get(domain);
            for (int i = 0; category != null && i < tags.length(); i++)
                if (category.equalsIgnoreCase(tags.getString(i)))
                    return true;
            if (domain.indexOf('.') < 0)
                return false;
        }
    }

    public static void main(String[] args) throws IOException {
        FilterServer server = new FilterServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/filter/categories.txt"));
        System.out.println("Filter service on http://127.0.0.1:" + server.getPort() + "/");
    }
}
