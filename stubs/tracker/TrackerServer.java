// Stand-in for the tracking server (an ad service): GET / answers 200 (the check), GET .../dl_android.php
// answers 200 and prints and keeps its query (the postback), other paths 404. Start: java stubs/tracker/TrackerServer.java PORT
package tracker;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TrackerServer {
    public final BlockingQueue<String> postbacks = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public TrackerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = path.equals("/") ? 200 : 404;
            if (path.endsWith("dl_android.php")) {
                String query = exchange.getRequestURI().getQuery();
                System.out.println("tracker received: " + query);
                postbacks.add(query);
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("tracker stand-in on " + new TrackerServer(Integer.parseInt(args[0])).address());
    }
}
