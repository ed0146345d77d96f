// Stands in for an Android TV's remote service (protocol v1 or v2): TLS
// on the pairing (6467) and command (6466) ports with a self-signed RSA certificate whose CN ends
// in a MAC. Pairing prints a PIN made from the client's and its own key, checks the secret, and
// remembers the paired client certificate; the command port takes only paired certificates and
// records each key code and app launch. Start one version at a time, as a real TV runs one.
package com.pelsalio.philips_remote.devices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.ProtocolType;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client.ClientCertificate;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client.Proto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

public class AndroidTvStandIn {
    public static final String MAC = "AA:BB:CC:DD:EE:05";
    public final List<Integer> keys = Collections.synchronizedList(new ArrayList<>());
    public final List<String> launches = Collections.synchronizedList(new ArrayList<>());
    public volatile int pongs = 0;
    public volatile int pairings = 0;
    private final ProtocolType version;
    private final String host;
    private final Set<String> paired = ConcurrentHashMap.newKeySet();
    private final List<java.io.Closeable> open = Collections.synchronizedList(new ArrayList<>());
    private volatile String pin;
    private RSAPublicKey serverKey;

    public AndroidTvStandIn(ProtocolType version, String host) {
        this.version = version;
        this.host = host;
    }

    public void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        serverKey = (RSAPublicKey) keyPair.getPublic();
        X509Certificate certificate = ClientCertificate.selfSigned(keyPair,
                "CN=atvremote/standin/standin/Philips Android TV/" + MAC);
        listen(ClientCertificate.createSslContext(ClientCertificate.createKeyStore(keyPair, certificate), trust(false)), 6467, true);
        listen(ClientCertificate.createSslContext(ClientCertificate.createKeyStore(keyPair, certificate), trust(true)), 6466, false);
    }

    public void stop() {
        synchronized (open) {
            for (java.io.Closeable closeable : open) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The PIN printed by the last pairing, waiting up to ms for it. */
    public String waitForPin(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (pin == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return pin;
    }

    private X509TrustManager trust(boolean pairedOnly) {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (pairedOnly && !paired.contains(Base64.getEncoder().encodeToString(chain[0].getEncoded()))) {
                    throw new CertificateException("certificate_unknown: not paired");
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    private void listen(SSLContext context, int port, boolean pairing) throws IOException {
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 5, InetAddress.getByName(host));
        server.setNeedClientAuth(true);
        open.add(server);
        thread(() -> {
            while (!server.isClosed()) {
                SSLSocket socket = (SSLSocket) server.accept();
                open.add(socket);
                thread(() -> {
                    try {
                        socket.startHandshake();
                        if (pairing) {
                            pair(socket);
                        } else {
                            serve(socket);
                        }
                    } finally {
                        socket.close();
                    }
                });
            }
        });
    }

    private interface IoTask {
        void run() throws Exception;
    }

    private static void thread(IoTask task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception ignored) {
                // a closed socket or a client speaking the other version
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void pair(SSLSocket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        X509Certificate client = (X509Certificate) socket.getSession().getPeerCertificates()[0];
        boolean v2 = version == ProtocolType.V2;
        byte[] nonce = new byte[v2 ? 2 : 1];
        new SecureRandom().nextBytes(nonce);
        byte[] hash = hash((RSAPublicKey) client.getPublicKey(), nonce);
        if (v2) {
            // Pairing request, options, configuration; answers are the captured TV bytes.
            if (!Proto.readDelimited(in).has(10)) {
                out.write(new byte[]{5, 8, 2, 0x10, (byte) 0x90, 3});
                return;
            }
            out.write(hex("07080210c8015a00"));
            expectV2(in, 20);
            out.write(hex("10080210c801a201081204080310061801"));
            expectV2(in, 30);
            out.write(hex("08080210c801fa0100"));
            showPin(hash, nonce);
            Proto secret = Proto.readDelimited(in);
            if (!secret.has(40) || !Arrays.equals(secret.getMessage(40).getBytes(1), hash)) {
                out.write(new byte[]{5, 8, 2, 0x10, (byte) 0x92, 3});
                return;
            }
            paired.add(Base64.getEncoder().encodeToString(client.getEncoded()));
            out.write(new Proto().varint(1, 2).varint(2, 200).message(41, new Proto().bytes(1, hash)).delimited());
        } else {
            expectV1(in, 10);
            writeV1(out, 200, 11, new JsonObject());
            expectV1(in, 20);
            writeV1(out, 200, 20, JsonParser.parseString(
                    "{\"input_encodings\":[],\"output_encodings\":[{\"type\":3,\"symbol_length\":4}],\"preferred_role\":1}").getAsJsonObject());
            expectV1(in, 30);
            writeV1(out, 200, 31, new JsonObject());
            showPin(hash, nonce);
            JsonObject secret = expectV1(in, 40);
            if (!Arrays.equals(Base64.getDecoder().decode(secret.getAsJsonObject("payload").get("secret").getAsString()), hash)) {
                writeV1(out, 402, 41, new JsonObject());
                return;
            }
            paired.add(Base64.getEncoder().encodeToString(client.getEncoded()));
            writeV1(out, 200, 41, new JsonObject());
        }
        out.flush();
        in.read();
    }

    /** SHA-256 over client modulus, exponent, server modulus, exponent, nonce (unsigned magnitudes). */
    private byte[] hash(RSAPublicKey client, byte[] nonce) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (BigInteger value : new BigInteger[]{client.getModulus(), client.getPublicExponent(),
                serverKey.getModulus(), serverKey.getPublicExponent()}) {
            byte[] bytes = value.toByteArray();
            int start = bytes[0] == 0 ? 1 : 0;
            digest.update(bytes, start, bytes.length - start);
        }
        digest.update(nonce);
        return digest.digest();
    }

    private void showPin(byte[] hash, byte[] nonce) {
        StringBuilder code = new StringBuilder(String.format("%02X", hash[0]));
        for (byte b : nonce) {
            code.append(String.format("%02X", b));
        }
        pin = code.toString();
        pairings++;
        System.out.println("Android TV stand-in " + version + " on " + host + ": PIN " + pin);
    }

    private static void expectV2(InputStream in, int field) throws IOException {
        if (!Proto.readDelimited(in).has(field)) {
            throw new IOException("expected field " + field);
        }
    }

    private static JsonObject expectV1(InputStream in, int type) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length = data.readInt();
        if (length < 0 || length > 65536) {
            throw new IOException("not a v1 message");
        }
        byte[] body = new byte[length];
        data.readFully(body);
        JsonObject message = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (message.get("type").getAsInt() != type || message.get("protocol_version").getAsInt() != 1) {
            throw new IOException("expected type " + type);
        }
        return message;
    }

    private static void writeV1(OutputStream out, int status, int type, JsonObject payload) throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("protocol_version", 1);
        message.addProperty("status", status);
        message.addProperty("type", type);
        message.add("payload", payload);
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
    }

    private void serve(SSLSocket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        if (version == ProtocolType.V2) {
            Proto info = new Proto().string(1, "Philips Android TV").string(2, "Philips").varint(3, 1).string(4, "11")
                    .string(5, "com.google.android.tv.remote.service").string(6, "5.2.473254133");
            out.write(new Proto().message(1, new Proto().varint(1, 639).message(2, info)).delimited());
            Proto configure = Proto.readDelimited(in);
            if (!configure.has(1)) {
                return;
            }
            out.write(new Proto().message(2, new Proto().varint(1, 622)).delimited());
            if (!Proto.readDelimited(in).has(2)) {
                return;
            }
            out.write(hex("05c202020801"));
            // One keep-alive ping, as the TV sends every 5 s.
            out.write(hex("0442020807"));
            // Key codes, launches and pongs are only recorded or counted, never acted on, and any
            // other message is read and dropped with no answer, whereas a real TV carries out the
            // key press or starts the app.
            while (true) {
                Proto message = Proto.readDelimited(in);
                if (message.has(10)) {
                    Proto key = message.getMessage(10);
                    if (key.getLong(2, 0) == 3 || key.getLong(2, 0) == 1) {
                        keys.add((int) key.getLong(1, 0));
                    }
                } else if (message.has(90)) {
                    launches.add(message.getMessage(90).getString(1));
                } else if (message.has(9) && message.getMessage(9).getLong(1, 0) == 7) {
                    pongs++;
                }
            }
        } else {
            DataInputStream data = new DataInputStream(in);
            byte[] configure = frame(data);
            if (configure[0] != 0) {
                return;
            }
            out.write(new byte[]{1, 7, 0, 0});
            out.write(new byte[]{1, 20, 0, 0});
            // As in the v2 loop, frames are only recorded or counted; unknown frame types are read
            // and dropped without a reply.
            while (true) {
                byte[] frame = frame(data);
                ByteBuffer payload = ByteBuffer.wrap(frame, 1, frame.length - 1);
                if (frame[0] == 2 && frame.length == 17) {
                    payload.getLong();
                    if (payload.getInt() == 0) {
                        keys.add(payload.getInt());
                    }
                } else if (frame[0] == 16) {
                    launches.add(new String(frame, 1, frame.length - 1, StandardCharsets.US_ASCII));
                } else if (frame[0] == 21) {
                    pongs++;
                }
            }
        }
    }

    /** A v1 frame: its type, then its payload. */
    private static byte[] frame(DataInputStream data) throws IOException {
        if (data.readUnsignedByte() != 1) {
            throw new IOException("not a v1 frame");
        }
        int type = data.readUnsignedByte();
        byte[] frame = new byte[1 + data.readUnsignedShort()];
        frame[0] = (byte) type;
        data.readFully(frame, 1, frame.length - 1);
        return frame;
    }

    private static byte[] hex(String text) {
        String digits = text.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
