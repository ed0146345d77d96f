/*
 * Speaks the older Android TV remote protocol: pairing trades length-prefixed JSON messages on the
 * streams it is given, and the command link then uses short binary frames. startPairing walks
 * three request and answer steps, each checked by expect. After that, sendSecret offers the secret
 * and reports whether the TV took it. On the command link startRemote must run first, sending the
 * configure frame and checking the ack. readMessage then handles one incoming frame per call,
 * while writeKey and writeAppLink push frames through the inherited send.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelsalio.philips_remote.common.ButtonKeyCode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Android TV remote protocol v1 (Remote Service before 5.0). Pairing: 4-byte big-endian length
 * + JSON {protocol_version 1, status, type, payload}, a 4-hex-digit code. Commands: binary
 * frames 01 | type | uint16 length | payload.
 */
public class AndroidtvV1Client extends AndroidtvClient {
    /**
     * Largest pairing body expect accepts; a length prefix outside 0..65536 is rejected before any
     * buffer is allocated.
     */
    private static final int MAX_MESSAGE = 65536;
    private static final int STATUS_OK = 200;
    private static final int TYPE_CONFIGURE_ACK = 7;
    private static final int TYPE_PING = 20;
    /** The configure frame sent first, before any key. */
    private static final byte[] CONFIGURE = {1, 0, 0, 0x15, 0, 0, 0, 1, 0, 0, 0, 1, 0x20, 3, 0, 0, 0, 0, 0, 0,
            4, 't', 'e', 's', 't'};
    private static final byte[] PONG = {1, 21, 0, 0};
    /**
     * Sequence number stamped into each key frame. keyFrame takes one value per frame, so each
     * writeKey uses two, one for down and one for up.
     */
    private long keyCounter = 0;

    public AndroidtvV1Client(Context context) {
        super(context);
    }

    @Override
    protected int pinLength() {
        // encoding() sends this value as symbol_length in both the options and configuration
        // steps.
        return 4;
    }

    @Override
    protected void startPairing(InputStream in, OutputStream out) throws IOException {
        // Each sent type must be answered by a fixed type: 10 by 11, 20 by 20, 30 by 31. expect
        // throws on any other answer, so a later step never runs after a failed one.
        JsonObject request = new JsonObject();
        request.addProperty("service_name", "androidtvremote");
        request.addProperty("client_name", Build.MODEL);
        write(out, 10, request);
        expect(in, 11);
        JsonObject options = new JsonObject();
        JsonArray encodings = new JsonArray();
        encodings.add(encoding());
        options.add("input_encodings", encodings);
        options.add("output_encodings", new JsonArray());
        options.addProperty("preferred_role", 1);
        write(out, 20, options);
        expect(in, 20);
        JsonObject configuration = new JsonObject();
        configuration.add("encoding", encoding());
        configuration.addProperty("client_role", 1);
        write(out, 30, configuration);
        expect(in, 31);
    }

    /**
     * The same encoding, type 3 with symbol_length from pinLength(), is offered in the options
     * step and chosen again in the configuration step.
     */
    private JsonObject encoding() {
        JsonObject encoding = new JsonObject();
        encoding.addProperty("type", 3);
        encoding.addProperty("symbol_length", pinLength());
        return encoding;
    }

    @Override
    protected boolean sendSecret(byte[] secret, InputStream in, OutputStream out) throws IOException {
        JsonObject payload = new JsonObject();
        // The secret travels Base64-encoded without line breaks inside the JSON payload. A failed
        // write still throws; only a bad or missing answer becomes false.
        payload.addProperty("secret", Base64.encodeToString(secret, Base64.NO_WRAP));
        write(out, 40, payload);
        try {
            expect(in, 41);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void write(OutputStream out, int type, JsonObject payload) throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("protocol_version", 1);
        message.addProperty("status", STATUS_OK);
        message.addProperty("type", type);
        message.add("payload", payload);
        // ByteBuffer is big-endian by default, so the frame is a 4-byte big-endian length then the
        // UTF-8 JSON; a 50-byte body gives a 54-byte buffer starting 00 00 00 32.
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
        // Flushed so the whole message leaves before expect blocks for the answer.
        out.flush();
    }

    private static void expect(InputStream in, int type) throws IOException {
        // DataInputStream reads no further than asked, so wrapping the stream anew on each call
        // loses no bytes of the next message.
        DataInputStream data = new DataInputStream(in);
        int length = data.readInt();
        if (length < 0 || length > MAX_MESSAGE) {
            throw new IOException("Not a v1 pairing message");
        }
        byte[] body = new byte[length];
        data.readFully(body);
        JsonObject message;
        // Malformed JSON or a body that is not an object fails here as a RuntimeException and is
        // rethrown as IOException, so callers see one failure kind.
        try {
            message = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Not a v1 pairing message", e);
        }
        // Status must be 200 and type the awaited one, and a missing key fails as well; sendSecret
        // relies on this throw to report a rejected secret.
        if (!message.has("status") || message.get("status").getAsInt() != STATUS_OK
                || !message.has("type") || message.get("type").getAsInt() != type) {
            throw new IOException("TV answered " + message);
        }
    }

    @Override
    protected void startRemote(InputStream in) throws IOException {
        send(CONFIGURE);
        // readFrame puts the frame type at index 0, so this checks that the first frame back is
        // the configure ack.
        byte[] ack = readFrame(in);
        if (ack[0] != TYPE_CONFIGURE_ACK) {
            throw new IOException("No configure ack from the TV");
        }
    }

    @Override
    protected void readMessage(InputStream in) throws IOException {
        // Of the frames the TV sends, only its ping is answered; the others are read and dropped.
        if (readFrame(in)[0] == TYPE_PING) {
            send(PONG);
        }
    }

    /** A frame's type then its payload; the version byte must be 1. */
    private static byte[] readFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Version and type are both read before the version check, so a rejected frame has already
        // consumed two bytes.
        int version = data.readUnsignedByte();
        int type = data.readUnsignedByte();
        if (version != 1) {
            throw new IOException("Not a v1 frame");
        }
        // Example: bytes 01 14 00 00 give version 1, type 20 and length 0, and the result is the
        // one-byte array {20}. The length is unsigned, so a payload can reach 65535 bytes.
        byte[] frame = new byte[1 + data.readUnsignedShort()];
        frame[0] = (byte) type;
        data.readFully(frame, 1, frame.length - 1);
        return frame;
    }

    @Override
    protected void writeKey(int keyCode) throws IOException {
        // Key down, about 100 ms, key up.
        send(keyFrame(0, keyCode));
        // An interrupt cuts the wait short, but the flag is restored and the key-up frame is still
        // sent.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        send(keyFrame(1, keyCode));
    }

    private byte[] keyFrame(int action, int keyCode) {
        // 20 bytes: version 1, type 2 and length 16, then the 8-byte counter, the 4-byte action (0
        // down, 1 up) and the 4-byte key code; 8+4+4 is the 16 in the header.
        return ByteBuffer.allocate(20).put((byte) 1).put((byte) 2).putShort((short) 16)
                .putLong(keyCounter++).putInt(action).putInt(keyCode).array();
    }

    @Override
    protected void writeAppLink(String app) throws IOException {
        // Sent as a frame of type 16 with a 4-byte header; the link's US-ASCII byte count goes
        // into the 16-bit length field.
        byte[] payload = app.getBytes(StandardCharsets.US_ASCII);
        send(ByteBuffer.allocate(4 + payload.length).put((byte) 1).put((byte) 16)
                .putShort((short) payload.length).put(payload).array());
    }

    @Override
    public String appLink(String keyCode) {
        // Intent URIs naming each app's activity for the two app keys, and null for any other key
        // code.
        if (ButtonKeyCode.NETFLIX.getValue().equals(keyCode)) {
            return "intent:#Intent;component=com.netflix.ninja/.MainActivity;end";
        } else if (ButtonKeyCode.YOUTUBE.getValue().equals(keyCode)) {
            return "intent:#Intent;component=com.google.android.youtube.tv/"
                    + "com.google.android.apps.youtube.tv.activity.ShellActivity;end";
        }
        return null;
    }
}
