// A plain stand-in for the report server (FR), not the report server itself: it keeps MB megabytes
// of live data and serves HTTP on PORT, printing each request it gets. Run: java stubs/FrServer.java PORT MB
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FrServer {

    static final List<byte[]> LIVE = new ArrayList<byte[]>();

    public static void main(String[] args) throws IOException {
        for (int i = 0; i < Integer.parseInt(args[1]); i++) {
            LIVE.add(new byte[1024 * 1024]);
        }
        System.gc(); // settles the live data in the old generation, as FR's long-lived data is
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String query = exchange.getRequestURI().getRawQuery();
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + " " + (query == null ? "" : query) + (body.isEmpty() ? "" : " " + body));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("FR stand-in on port " + args[0] + " holding " + LIVE.size() + " MB");
    }
}
