/*
 * Speaks the newer Android TV remote protocol, where every message on both links is a
 * length-prefixed protobuf built and parsed with Proto. Pairing follows the same three steps as
 * the older client, with numbered fields in place of JSON types. Each request carries the header
 * from pairing(), and expect checks each answer. On the command link startRemote waits for the
 * TV's opening message, sends device info, and then answers until the TV signals start. Afterwards
 * readMessage handles one message per call and replies only to pings, while keys and app links
 * each go out as a single message.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client;

import android.content.Context;
import android.os.Build;

import com.pelsalio.philips_remote.common.ButtonKeyCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Android TV remote protocol v2 (Remote Service 5.0 and later): varint-prefixed protobuf on both
 * ports, a 6-hex-digit code, RemoteMessage on the command port.
 */
public class AndroidtvV2Client extends AndroidtvClient {
    /** KEY | IME | VOICE | POWER | VOLUME | APP_LINK. */
    private static final int FEATURES = 622;
    private static final int STATUS_OK = 200;
    private static final int HEXADECIMAL = 3;
    private static final int ROLE_INPUT = 1;
    private static final int SHORT_PRESS = 3;
    /** The TV pings about every 5 s; this much silence means the link is gone. */
    private static final int SILENCE_MS = 16000;

    public AndroidtvV2Client(Context context) {
        super(context);
    }

    @Override
    protected int pinLength() {
        return 6;
    }

    @Override
    protected void startPairing(InputStream in, OutputStream out) throws IOException {
        // Request fields 10, 20 and 30 must be answered by fields 11, 20 and 31. The one encoding
        // Proto can go into two messages because message() only copies its bytes.
        out.write(pairing().message(10, new Proto().string(1, "atvremote").string(2, Build.MODEL)).delimited());
        expect(in, 11);
        Proto encoding = new Proto().varint(1, HEXADECIMAL).varint(2, pinLength());
        out.write(pairing().message(20, new Proto().message(1, encoding).varint(3, ROLE_INPUT)).delimited());
        expect(in, 20);
        out.write(pairing().message(30, new Proto().message(1, encoding).varint(2, ROLE_INPUT)).delimited());
        expect(in, 31);
    }

    @Override
    protected boolean sendSecret(byte[] secret, InputStream in, OutputStream out) throws IOException {
        // Unlike v1, the secret goes as raw bytes in field 1, not Base64; a failed write still
        // throws.
        out.write(pairing().message(40, new Proto().bytes(1, secret)).delimited());
        try {
            expect(in, 41);
            return true;
        } catch (IOException e) {
            // Status 402 (bad secret) or the TV closing the link.
            return false;
        }
    }

    private static Proto pairing() {
        // Every pairing request starts with these two fields: field 1 set to 2 and field 2 set to
        // the OK status.
        return new Proto().varint(1, 2).varint(2, STATUS_OK);
    }

    private static void expect(InputStream in, int field) throws IOException {
        Proto message = Proto.readDelimited(in);
        // A missing status reads as the default 0 and fails like any non-200 status. The awaited
        // field only has to be present; its content is not checked.
        if (message.getLong(2, 0) != STATUS_OK || !message.has(field)) {
            throw new IOException("TV answered status " + message.getLong(2, 0) + " without field " + field);
        }
    }

    @Override
    protected void startRemote(InputStream in) throws IOException {
        // The TV speaks first with its remote_configure.
        if (!Proto.readDelimited(in).has(1)) {
            throw new IOException("No remote_configure from the TV");
        }
        Proto deviceInfo = new Proto().string(1, Build.MODEL).string(2, Build.MANUFACTURER).varint(3, 1)
                .string(4, "1").string(5, context.getPackageName()).string(6, "1.0.0");
        send(new Proto().message(1, new Proto().varint(1, FEATURES).message(2, deviceInfo)).delimited());
        // remote_set_active is answered with ours; remote_start means ready.
        while (true) {
            // The loop leaves only on field 40 or an exception such as the end of the stream, so
            // without field 40 this call stays blocked until a read fails.
            Proto message = Proto.readDelimited(in);
            if (message.has(2)) {
                send(new Proto().message(2, new Proto().varint(1, FEATURES)).delimited());
            } else if (message.has(40)) {
                return;
            } else {
                // Anything else, including pings that arrive during setup, goes to answerPing,
                // which ignores messages that are not pings.
                answerPing(message);
            }
        }
    }

    @Override
    protected void readMessage(InputStream in) throws IOException {
        answerPing(Proto.readDelimited(in));
    }

    private void answerPing(Proto message) throws IOException {
        if (message.has(8)) {
            // The ping's field 1 is echoed back inside field 9. A ping holding 5 is answered with
            // field 9 holding field 1 = 5, and a missing value is echoed as 0.
            long val1 = message.getMessage(8).getLong(1, 0);
            send(new Proto().message(9, new Proto().varint(1, val1)).delimited());
        }
    }

    @Override
    protected int readTimeout() {
        // Just over three 5 s ping intervals.
        return SILENCE_MS;
    }

    @Override
    protected void writeKey(int keyCode) throws IOException {
        // One message per press with SHORT_PRESS, where v1 sends separate down and up frames.
        send(new Proto().message(10, new Proto().varint(1, keyCode).varint(2, SHORT_PRESS)).delimited());
    }

    @Override
    protected void writeAppLink(String app) throws IOException {
        // The link text is UTF-8 encoded by Proto.string into field 90.
        send(new Proto().message(90, new Proto().string(1, app)).delimited());
    }

    @Override
    public String appLink(String keyCode) {
        // Web URLs for the two app keys, and null for any other key code.
        if (ButtonKeyCode.NETFLIX.getValue().equals(keyCode)) {
            return "https://www.netflix.com/title";
        } else if (ButtonKeyCode.YOUTUBE.getValue().equals(keyCode)) {
            return "https://www.youtube.com";
        }
        return null;
    }
}
