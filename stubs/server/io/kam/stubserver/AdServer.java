// Stand-in for the ad SDK's servers (ad unit, dictionary, events, installs, missed opportunities, mediation placements): no ads, reports acknowledged.
package io.kam.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

    /** The "events" batches (JSON arrays) received by the events service, oldest first. */
    public static final List<String> receivedEvents = Collections.synchronizedList(new ArrayList<String>());

    /** Call-to-action texts of the dictionary, per language. */
    private static final Map<String, String> DOWNLOAD_TEXTS = new HashMap<String, String>();
    static {
        DOWNLOAD_TEXTS.put("en", "DOWNLOAD");
    }

    /** Answers one request with a text, or a StubServer.Fail's status and message. */
    private abstract static class Service implements HttpHandler {
        abstract String answer(StubServer.Req r);

        public void handle(HttpExchange exchange) throws IOException {
            int status = 200;
            String text;
            try {
                text = answer(StubServer.parse(exchange));
            } catch (StubServer.Fail f) {
                status = f.status;
                text = f.getMessage();
            } catch (Exception e) {
                status = 500;
                text = String.valueOf(e);
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    public static void register(HttpServer server) {
        // the ad unit of the app whose key is sdktoken: no ads, no capping rules
        server.createContext("/ws/adunit/adunit.php", new Service() {
            String answer(StubServer.Req r) {
                if (StubServer.blank(r.p("sdktoken"))) throw new StubServer.Fail(403, "missing sdktoken");
                return "{\"ads\":[],\"ttl\":3600,\"capping\":{\"adFormats\":{},\"campaigns\":{},\"apps\":{}}}";
            }
        });
        server.createContext("/ws/generic/dictionary.php", new Service() {
            String answer(StubServer.Req r) {
                String text = DOWNLOAD_TEXTS.get(r.p("lang"));
                return text == null ? "{}" : "{\"" + r.p("lang") + "\":{\"DOWNLOAD\":\"" + text + "\"}}";
            }
        });
        server.createContext("/ws/sdk/generic/v2/processevents.php", new Service() {
            String answer(StubServer.Req r) {
                if (r.p("events") == null) throw new StubServer.Fail(400, "missing events");
                receivedEvents.add(r.p("events"));
                return "ACK";
            }
        });
        server.createContext("/ws/adunit/ops.php", new Service() {
            String answer(StubServer.Req r) {
                return "{\"error\":0}";
            }
        });
        server.createContext("/callback.php", new Service() {
            String answer(StubServer.Req r) {
                return "OK";
            }
        });
        // every mediation placement has no ad networks
        server.createContext("/ws/mediation/adPlacements/", new Service() {
            String answer(StubServer.Req r) {
                return "{\"networks\":[]}";
            }
        });
    }
}
