// Stand-in for the order server that inap posts to (http://server.example/voice/change.php), which
// can't be had here. It reads the posted "idacc" and "order" fields, logs them, and always refuses:
// its answer holds "err". Start it with `java stubs/example/server/OrderServer.java [port]` and
// point the app at it with the JVM's proxy setting: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.
package example.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class OrderServer {

    /** Starts the stand-in on localhost; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/voice/change.php", exchange -> {
            Map<String, String> fields = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
            System.out.println("order server: idacc=" + fields.get("idacc").trim() + " order=" + fields.get("order") + " refused");
            byte[] answer = "err: order not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("order server stand-in on localhost:" + server.getAddress().getPort());
    }
}
