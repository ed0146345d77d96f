package com.pelsalio.philips_remote.devices;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a TV's SSDP responder: on host:1900 it answers each M-SEARCH
 * for ssdp:all, upnp:rootdevice or the DIAL device/service type with a unicast 200 OK whose
 * LOCATION is the TV's description URL.
 */
public class SsdpResponderStandIn {
    public static final int PORT = 1900;
    private final String host;
    private final String location;
    private DatagramSocket socket;

    public SsdpResponderStandIn(String host, String location) {
        this.host = host;
        this.location = location;
    }

    public SsdpResponderStandIn start() throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, PORT));
        Thread thread = new Thread(this::serve, "ssdp-stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        if (socket != null) {
            socket.close();
        }
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String st = header(request, "ST");
                if (!request.startsWith("M-SEARCH") || st == null || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice")
                        || st.startsWith("urn:dial-multiscreen-org:"))) {
                    continue;
                }
                // For ssdp:all it sends one reply, typed upnp:rootdevice. A UPnP device answers
                // ssdp:all with one reply for each of its targets: root device, UUID, device type
                // and each service type.
                String answerSt = st.equals("ssdp:all") ? "upnp:rootdevice" : st;
                String answer = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + location + "\r\n"
                        + "SERVER: Linux/4.9 UPnP/1.0 StandIn/1.0\r\n"
                        + "ST: " + answerSt + "\r\n"
                        + "USN: uuid:4a2f0000-0000-0000-0000-000000000004::" + answerSt + "\r\n\r\n";
                byte[] data = answer.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or a bad packet: go on while open
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
