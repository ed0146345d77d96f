package com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client;

import android.content.Context;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.Log;

import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The Android TV remote link, common to both protocol versions: TLS with the kept client
 * certificate to the command port (6466); when the TV does not take it (not paired), pairing on
 * 6467 with the PIN the TV shows, then the command port again. Subclasses put the messages on
 * the wire. Blocking calls run on the caller's thread (connect) or on Rx threads.
 */
public abstract class AndroidtvClient {
    private static final String TAG = AndroidtvClient.class.getSimpleName();
    private static final int PAIRING_PORT = 6467;
    private static final int COMMAND_PORT = 6466;
    private static final int CONNECT_TIMEOUT_MS = 1500;
    private static final int SETUP_TIMEOUT_MS = 2000;
    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}");

    protected final Context context;
    private IConnectionProcedureListener listener;
    private ClientCertificate certificate;
    private String ip;
    private volatile SSLSocket pairingSocket;
    private volatile SSLSocket commandSocket;
    private volatile OutputStream commandOut;
    private volatile boolean connected = false;
    private String macAddress = "";

    public AndroidtvClient(Context context) {
        this.context = context;
    }

    /** Length of the hex code the TV shows. */
    protected abstract int pinLength();

    /** Pairing up to the point where the TV shows its code. */
    protected abstract void startPairing(InputStream in, OutputStream out) throws IOException;

    /** Sends the secret; true when the TV accepts it. */
    protected abstract boolean sendSecret(byte[] secret, InputStream in, OutputStream out) throws IOException;

    /** The command port's opening; throws when the TV does not speak this version. */
    protected abstract void startRemote(InputStream in) throws IOException;

    /** Reads one message from the TV and answers it where the protocol asks (pings). */
    protected abstract void readMessage(InputStream in) throws IOException;

    protected abstract void writeKey(int keyCode) throws IOException;

    protected abstract void writeAppLink(String app) throws IOException;

    /** The app link (v2) or intent (v1) for an app key, or null. */
    public abstract String appLink(String keyCode);

    public void setCliConnProcedureListener(IConnectionProcedureListener listener) {
        this.listener = listener;
    }

    public void connect(String ip) {
        this.ip = ip;
        listener.onSubscribeAdapter();
        Socket plain;
        try {
            plain = connectTcp(COMMAND_PORT);
        } catch (IOException e) {
            // Refused or timed out: no Android TV remote service at this address.
            Log.d(TAG, "Command port does not answer: " + e);
            listener.onFailure(context.getString(R.string.androidtv_no_answer), false);
            return;
        }
        try {
            certificate = ClientCertificate.load(context);
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "No client certificate: " + e);
            close(plain);
            listener.onFailure(context.getString(R.string.failed_to_connect), false);
            return;
        }
        SSLSocket socket = null;
        try {
            socket = startTls(plain, COMMAND_PORT);
            openRemote(socket);
            listener.onConnected();
            return;
        } catch (IOException e) {
            // The TV refuses a certificate it has not paired with (TLS alert), or speaks the other
            // version: pairing tells which.
            Log.d(TAG, "Remote not opened, pairing: " + e);
            close(socket != null ? socket : plain);
        }
        try {
            pairingSocket = open(PAIRING_PORT);
            startPairing(pairingSocket.getInputStream(), pairingSocket.getOutputStream());
            // The TV shows the code now; the user types it while the socket waits.
            pairingSocket.setSoTimeout(0);
            listener.onPairingRequest();
        } catch (IOException e) {
            Log.d(TAG, "Pairing failed: " + e);
            close(pairingSocket);
            listener.onFailure(context.getString(R.string.androidtv_pairing_failed), false);
        }
    }

    public void continuePairing(String pin) {
        Schedulers.io().scheduleDirect(() -> finishPairing(pin));
    }

    private void finishPairing(String pin) {
        SSLSocket socket = pairingSocket;
        if (socket == null) {
            return;
        }
        try {
            byte[] secret = secret(pin, socket);
            socket.setSoTimeout(SETUP_TIMEOUT_MS);
            // A code whose check byte does not match was mistyped: it is not sent.
            if (secret == null || !sendSecret(secret, socket.getInputStream(), socket.getOutputStream())) {
                listener.onFailure(context.getString(R.string.androidtv_wrong_pin), true);
                return;
            }
        } catch (IOException | GeneralSecurityException e) {
            Log.d(TAG, "Secret not accepted: " + e);
            listener.onFailure(context.getString(R.string.androidtv_wrong_pin), true);
            return;
        } finally {
            close(socket);
            pairingSocket = null;
        }
        try {
            openRemote(open(COMMAND_PORT));
            listener.onConnected();
        } catch (IOException e) {
            Log.d(TAG, "Remote not opened after pairing: " + e);
            listener.onFailure(context.getString(R.string.failed_to_connect), true);
        }
    }

    /**
     * SHA-256 over the client's and the TV's RSA modulus and exponent and the code's nonce; the
     * code's first byte must equal the hash's first byte. Null when the code can't be right.
     */
    private byte[] secret(String pin, SSLSocket socket) throws IOException, GeneralSecurityException {
        pin = pin == null ? "" : pin.trim();
        if (pin.length() != pinLength() || !pin.matches("[0-9A-Fa-f]+")) {
            return null;
        }
        byte[] code = new BigInteger("01" + pin, 16).toByteArray();
        PublicKey serverKey = socket.getSession().getPeerCertificates()[0].getPublicKey();
        if (!(serverKey instanceof RSAPublicKey)) {
            throw new GeneralSecurityException("TV key is not RSA");
        }
        RSAPublicKey client = certificate.getPublicKey();
        RSAPublicKey server = (RSAPublicKey) serverKey;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(magnitude(client.getModulus()));
        digest.update(magnitude(client.getPublicExponent()));
        digest.update(magnitude(server.getModulus()));
        digest.update(magnitude(server.getPublicExponent()));
        digest.update(Arrays.copyOfRange(code, 2, code.length));
        byte[] hash = digest.digest();
        return hash[0] == code[1] ? hash : null;
    }

    private static byte[] magnitude(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int start = 0;
        while (start < bytes.length - 1 && bytes[start] == 0) {
            start++;
        }
        return Arrays.copyOfRange(bytes, start, bytes.length);
    }

    private SSLSocket open(int port) throws IOException {
        return startTls(connectTcp(port), port);
    }

    private Socket connectTcp(int port) throws IOException {
        Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            plain.setSoTimeout(SETUP_TIMEOUT_MS);
            return plain;
        } catch (IOException e) {
            close(plain);
            throw e;
        }
    }

    private SSLSocket startTls(Socket plain, int port) throws IOException {
        try {
            SSLContext sslContext = certificate.createSslContext();
            SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(plain, ip, port, true);
            socket.startHandshake();
            return socket;
        } catch (IOException | GeneralSecurityException e) {
            close(plain);
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    private void openRemote(SSLSocket socket) throws IOException {
        listener.doDeviceConfiguration();
        commandSocket = socket;
        commandOut = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        startRemote(in);
        macAddress = macFrom(socket);
        socket.setSoTimeout(readTimeout());
        connected = true;
        Schedulers.io().scheduleDirect(() -> {
            try {
                while (connected) {
                    readMessage(in);
                }
            } catch (IOException e) {
                Log.d(TAG, "Remote link ended: " + e);
            }
            if (commandSocket == socket) {
                connected = false;
            }
            close(socket);
        });
    }

    /** How long the command link may stay silent (0: no limit). */
    protected int readTimeout() {
        return 0;
    }

    /** The TV certificate's CN ends in its MAC address (v2; v1 TVs where they do the same). */
    private static String macFrom(SSLSocket socket) {
        try {
            X509Certificate tv = (X509Certificate) socket.getSession().getPeerCertificates()[0];
            Matcher matcher = MAC.matcher(tv.getSubjectX500Principal().getName());
            String mac = "";
            while (matcher.find()) {
                mac = matcher.group().toUpperCase().replace('-', ':');
            }
            return mac;
        } catch (Exception e) {
            return "";
        }
    }

    /** Writes one frame on the command link; pings from the reader share it. */
    protected synchronized void send(byte[] frame) throws IOException {
        OutputStream out = commandOut;
        if (out == null) {
            throw new IOException("Not connected");
        }
        out.write(frame);
        out.flush();
    }

    public void sendKey(int keyCode) {
        Schedulers.single().scheduleDirect(() -> {
            try {
                writeKey(keyCode);
            } catch (IOException e) {
                Log.w(TAG, "Key not sent: " + e);
                disconnect();
            }
        });
    }

    public void launchApp(String app) {
        Schedulers.single().scheduleDirect(() -> {
            try {
                writeAppLink(app);
            } catch (IOException e) {
                Log.w(TAG, "App not launched: " + e);
                disconnect();
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void disconnect() {
        connected = false;
        SSLSocket pairing = pairingSocket;
        SSLSocket command = commandSocket;
        pairingSocket = null;
        commandSocket = null;
        commandOut = null;
        // Closing may write a TLS close_notify, so it stays off the main thread.
        Schedulers.io().scheduleDirect(() -> {
            close(pairing);
            close(command);
        });
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
