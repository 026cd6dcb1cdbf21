// Stand-in for the ad SDK's servers (ad unit, dictionary, events, installs, missed opportunities, mediation placements): no ads, reports acknowledged.
package io.kam.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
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

    public static void register(HttpServer server) {
        // the ad unit of the app whose key is sdktoken: no ads, no capping rules
        server.createContext("/ws/adunit/adunit.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String key = params(exchange.getRequestURI().getRawQuery()).get("sdktoken");
                if (key == null || key.length() == 0) {
                    reply(exchange, 403, "missing sdktoken");
                } else {
                    reply(exchange, 200, "{\"ads\":[],\"ttl\":3600,\"capping\":{\"adFormats\":{},\"campaigns\":{},\"apps\":{}}}");
                }
            }
        });
        server.createContext("/ws/generic/dictionary.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String lang = params(body(exchange)).get("lang");
                String text = DOWNLOAD_TEXTS.get(lang);
                reply(exchange, 200, text == null ? "{}" : "{\"" + lang + "\":{\"DOWNLOAD\":\"" + text + "\"}}");
            }
        });
        server.createContext("/ws/sdk/generic/v2/processevents.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String events = params(body(exchange)).get("events");
                if (events == null) {
                    reply(exchange, 400, "missing events");
                } else {
                    receivedEvents.add(events);
                    reply(exchange, 200, "ACK");
                }
            }
        });
        server.createContext("/ws/adunit/ops.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, "{\"error\":0}");
            }
        });
        server.createContext("/callback.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, "OK");
            }
        });
        // every mediation placement has no ad networks
        server.createContext("/ws/mediation/adPlacements/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, "{\"networks\":[]}");
            }
        });
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> params(String encoded) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
