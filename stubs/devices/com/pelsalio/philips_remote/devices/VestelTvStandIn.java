package com.pelsalio.philips_remote.devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Vestel smart TV's DIAL/HTTP link: on host:56790 it serves the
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
    /** How long dd.xml is held back after its request is recorded (a slow TV). */
    public volatile int descriptionDelayMs = 0;
    /** The Application-URL header of dd.xml (some TVs give none of their ports). */
    public volatile String applicationUrl;
    private ServerSocket server;

    public VestelTvStandIn(String host, String friendlyName, String dialVersion) {
        this.host = host;
        this.friendlyName = friendlyName;
        this.dialVersion = dialVersion;
        this.applicationUrl = "http://" + host + ":" + PORT + "/apps/";
    }

    public String location() {
        return "http://" + host + ":" + PORT + "/dd.xml";
    }

    public VestelTvStandIn start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        // Another run of these tests on this machine may hold the port for a while.
        for (int tries = 0; ; tries++) {
            try {
                server.bind(new InetSocketAddress(host, PORT));
                break;
            } catch (BindException e) {
                if (tries == 100) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        Thread thread = new Thread(this::serve, "vestel-stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> handle(socket), "vestel-stand-in-request");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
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

    /** One request per connection: request line, headers, a Content-Length body. */
    private void handle(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String[] requestLine = in.readLine().split(" ");
            String method = requestLine[0];
            String path = requestLine[1];
            int length = 0;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            char[] payload = new char[length];
            for (int n = 0; n < length; ) {
                n += in.read(payload, n, length - n);
            }
            requests.add(method + " " + path + (length == 0 ? "" : " " + new String(payload)));
            String status = "404 Not Found";
            String headers = "";
            byte[] body = new byte[0];
            if ("GET".equals(method) && "/dd.xml".equals(path)) {
                Thread.sleep(descriptionDelayMs);
                status = "200 OK";
                headers = "Application-URL: " + applicationUrl + "\r\nContent-Type: text/xml; charset=utf-8\r\n";
                body = description().getBytes(StandardCharsets.UTF_8);
            } else if ("POST".equals(method) && path.startsWith("/apps/")) {
                // DIAL answers an app launch with 201 Created; key posts get 200.
                status = "/apps/Netflix".equals(path) ? "201 Created" : "200 OK";
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (IOException | InterruptedException | RuntimeException e) {
            // a broken request: drop the connection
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
}
