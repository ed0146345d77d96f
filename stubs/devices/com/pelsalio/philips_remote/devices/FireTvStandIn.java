// Stand-in for an Amazon Fire TV with ADB debugging on: its adbd listening on TCP (port 5555).
// It answers the CNXN/AUTH handshake (a new public key is accepted, as if the user chose
// "Allow" on the TV, and remembered; a signature is checked against the remembered keys), opens
// shell streams and records each shell command.
package com.pelsalio.philips_remote.devices;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FireTvStandIn {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            WRTE = 0x45545257, CLSE = 0x45534c43;
    private static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a,
            0x05, 0x00, 0x04, 0x14};

    /** Each shell command, e.g. "input keyevent 24". */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Public keys the phone offered (each one is a TV prompt the user allowed). */
    public final List<PublicKey> allowedKeys = new CopyOnWriteArrayList<>();
    public final AtomicInteger openLinks = new AtomicInteger();
    private final ServerSocket server;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    public FireTvStandIn(String host, int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    Thread link = new Thread(() -> serve(socket), "FireTvStandIn-link");
                    link.setDaemon(true);
                    link.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "FireTvStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    private void serve(Socket socket) {
        openLinks.incrementAndGet();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] token = new byte[20];
            boolean connected = false;
            int nextId = 1;
            while (true) {
                int[] h = new int[6];
                byte[] payload = read(in, h);
                if (h[0] == CNXN && !connected) {
                    new SecureRandom().nextBytes(token);
                    send(out, AUTH, 1, 0, token);
                } else if (h[0] == AUTH && h[1] == 2) {
                    if (isKnownSignature(token, payload)) {
                        connected = true;
                        send(out, CNXN, 0x01000000, 4096, banner());
                    } else {
                        new SecureRandom().nextBytes(token);
                        send(out, AUTH, 1, 0, token);
                    }
                } else if (h[0] == AUTH && h[1] == 3) {
                    allowedKeys.add(parseKey(payload));
                    connected = true;
                    send(out, CNXN, 0x01000000, 4096, banner());
                } else if (h[0] == OPEN && connected) {
                    // The shell command is never run, only recorded: monkey commands get one fixed
                    // output line, every other command gets none, and the stream closes after a
                    // fixed 30 ms. adbd on a real TV runs the command, writes its actual output
                    // and closes the stream when the command exits. WRTE data from the phone is
                    // ignored here, while adbd passes it to the shell's input.
                    String service = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                    int id = nextId++;
                    if (service.startsWith("shell:")) {
                        commands.add(service.substring("shell:".length()));
                    }
                    send(out, OKAY, id, h[1], new byte[0]);
                    if (service.startsWith("shell:monkey")) {
                        send(out, WRTE, id, h[1], "Events injected: 1\n".getBytes(StandardCharsets.UTF_8));
                    }
                    Thread.sleep(30); // the command runs for a moment, as on the TV
                    send(out, CLSE, id, h[1], new byte[0]);
                }
                // OKAY and CLSE from the phone need no answer.
            }
        } catch (Exception e) {
            // the phone closed the link
        } finally {
            openLinks.decrementAndGet();
        }
    }

    private static byte[] banner() {
        return "device::ro.product.name=mantis;ro.product.model=AFTMM;ro.product.device=mantis;\0"
                .getBytes(StandardCharsets.UTF_8);
    }

    private boolean isKnownSignature(byte[] token, byte[] signature) throws Exception {
        for (PublicKey key : allowedKeys) {
            Signature verifier = Signature.getInstance("NONEwithRSA");
            verifier.initVerify(key);
            verifier.update(SHA1_PREFIX);
            verifier.update(token);
            if (verifier.verify(signature)) {
                return true;
            }
        }
        return false;
    }

    /** base64 of the 524-byte key blob (len, n0inv, n[64], rr[64], e; LE words), then " user@host\0". */
    private static PublicKey parseKey(byte[] payload) throws Exception {
        String text = new String(payload, StandardCharsets.UTF_8);
        byte[] blob = Base64.getDecoder().decode(text.split("[ \0]")[0]);
        ByteBuffer b = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt();
        BigInteger n = BigInteger.ZERO;
        for (int i = 0; i < words; i++) {
            n = n.add(BigInteger.valueOf(b.getInt() & 0xffffffffL).shiftLeft(32 * i));
        }
        b.position(b.position() + 4 * words);
        BigInteger e = BigInteger.valueOf(b.getInt());
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
    }

    private static byte[] read(DataInputStream in, int[] h) throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 6; i++) {
            h[i] = b.getInt();
        }
        if (h[5] != ~h[0]) {
            throw new IOException("bad magic");
        }
        byte[] payload = new byte[h[3]];
        in.readFully(payload);
        return payload;
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
        int sum = 0;
        for (byte x : payload) {
            sum += x & 0xff;
        }
        ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(b.array());
        message.write(payload);
        synchronized (out) {
            out.write(message.toByteArray());
            out.flush();
        }
    }
}
