/*
 * Stand-in for the ad network's servers that the SDK names, which cannot be had here: the offer server
 * (POST /sdk/request), the reward server (POST /callback/) and the hosts of the offers' icons (GET).
 * It is not a rebuild of them: it answers from the files of a folder.
 *   POST /sdk/request  -> offers/<posted app>.json
 *   POST /callback/    -> rewards/<posted user_id>.json
 *   GET  /any/path     -> the file of that path
 * A file that is not there gets a 404. The SDK reaches it through the JVM's HTTP proxy setting:
 *   java stubs/src/stubs/StandInServer.java 8080 stubs/data
 *   then -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 on the JVM that runs the SDK
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    /** Each POST that came in, as its path, a space and its form body. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final HttpServer server;
    private final File folder;

    public StandInServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(name + " " + body);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (name.equals("/sdk/request"))
                name = "offers/" + form.get("app") + ".json";
            else if (name.equals("/callback/"))
                name = "rewards/" + form.get("user_id") + ".json";
        }
        File file = new File(folder, name);
        byte[] answer = file.isFile() ? Files.readAllBytes(file.toPath())
                : ("not found: " + name).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer stub = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in serving " + args[1] + " on 127.0.0.1:" + stub.getPort());
    }
}
