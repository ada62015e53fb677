// Stand-in for the calls-monitoring server that the call screen reports to (see README):
// it answers POST /call/call-arrived with 200, and keeps and prints each JSON body it receives.
package callsmonitoring;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CallsMonitoringServer {
    private final HttpServer server;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /** Starts on 127.0.0.1 at a free port. */
    public CallsMonitoringServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/call/call-arrived", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    System.out.println("calls-monitoring: call arrived " + body);
                    received.add(body);
                }
                status = 200;
            }
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The address to point the app at, such as http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next body received, waiting up to the given seconds; null if none came. */
    public String nextReceived(long seconds) throws InterruptedException {
        return received.poll(seconds, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}
