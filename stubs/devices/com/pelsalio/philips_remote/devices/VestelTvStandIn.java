package com.pelsalio.philips_remote.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Vestel smart TV's DIAL/HTTP link (protocols.md §5): on host:56790 it serves the
 * device description dd.xml with an Application-URL header, a friendly name and a locale
 * dial_version, and answers POST /apps/vr/remote, /apps/SmartCenter and /apps/Netflix. Every
 * request is recorded as "METHOD /path payload".
 */
public class VestelTvStandIn {
    public static final int PORT = 56790;
    public final String host;
    public final String friendlyName;
    public final String dialVersion;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public VestelTvStandIn(String host, String friendlyName, String dialVersion) {
        this.host = host;
        this.friendlyName = friendlyName;
        this.dialVersion = dialVersion;
    }

    public String location() {
        return "http://" + host + ":" + PORT + "/dd.xml";
    }

    public VestelTvStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Whether a recorded request starts with the given text, e.g. "POST /apps/Netflix". */
    public boolean received(String request) {
        for (String r : requests) {
            if (r.startsWith(request)) {
                return true;
            }
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String payload = read(exchange.getRequestBody());
        requests.add(method + " " + path + (payload.isEmpty() ? "" : " " + payload));
        int code = 404;
        byte[] body = new byte[0];
        if ("GET".equals(method) && "/dd.xml".equals(path)) {
            code = 200;
            exchange.getResponseHeaders().add("Application-URL", "http://" + host + ":" + PORT + "/apps/");
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            body = description().getBytes(StandardCharsets.UTF_8);
        } else if ("POST".equals(method) && path.startsWith("/apps/")) {
            // DIAL answers an app launch with 201 Created; key posts get 200.
            code = "/apps/Netflix".equals(path) ? 201 : 200;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>"
                + "<friendlyName>" + friendlyName + "</friendlyName><manufacturer>VESTEL</manufacturer>"
                + "<modelName>Stand-in TV</modelName><UDN>uuid:4a2f0000-0000-0000-0000-000000000004</UDN>"
                + "<serviceList><service><serviceType>urn:dial-multiscreen-org:service:dial:1</serviceType>"
                + "<serviceId>urn:dial-multiscreen-org:serviceId:dial</serviceId><SCPDURL>/dial.xml</SCPDURL>"
                + "<controlURL/><eventSubURL/></service></serviceList></device>"
                + "<locale><name>en</name><dial_version>" + dialVersion + "</dial_version></locale>"
                + "</root>";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
