/*
 * Encodes and decodes protobuf wire format by hand. A Proto is used one of two ways. It is either
 * built by chaining varint, bytes, string and message calls that append to an internal buffer,
 * then read out with toByteArray or delimited. Or it comes from parse or readDelimited, which fill
 * a field map that has, getLong, getBytes, getString and getMessage query. A built Proto's map
 * stays empty and a parsed Proto's buffer stays empty, so the two sides never mix. Every length
 * read from the wire is capped at 65536 bytes.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hand-written protobuf for the v2 messages: a builder for the field kinds they use, a parser
 * into field number -> values (Long for varints, byte[] for length-delimited fields), and the
 * varint length prefix both ports put in front of each message.
 */
public class Proto {
    /**
     * Caps a whole message and also any single length-delimited field inside one.
     */
    private static final int MAX_MESSAGE = 65536;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Map<Integer, List<Object>> fields = new HashMap<>();

    public Proto varint(int field, long value) {
        // The key is the field number shifted left 3 with wire type 0; field 2 with value 200
        // encodes as 10 C8 01.
        writeVarint(out, (long) field << 3);
        writeVarint(out, value);
        return this;
    }

    public Proto bytes(int field, byte[] value) {
        // Wire type 2, then the byte count as a varint, then the bytes themselves.
        writeVarint(out, ((long) field << 3) | 2);
        writeVarint(out, value.length);
        out.write(value, 0, value.length);
        return this;
    }

    public Proto string(int field, String value) {
        return bytes(field, value.getBytes(StandardCharsets.UTF_8));
    }

    public Proto message(int field, Proto message) {
        // A nested message is stored as its encoded bytes in a length-delimited field.
        return bytes(field, message.toByteArray());
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    /** The message with its varint length prefix, as it goes on the wire. */
    public byte[] delimited() {
        // A 3-byte body goes out as the byte 03 followed by the body.
        byte[] body = toByteArray();
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        writeVarint(framed, body.length);
        framed.write(body, 0, body.length);
        return framed.toByteArray();
    }

    public boolean has(int field) {
        // Only varint and length-delimited fields are stored, so this is false for a field that
        // arrived as 32- or 64-bit.
        return fields.containsKey(field);
    }

    public long getLong(int field, long def) {
        List<Object> values = fields.get(field);
        // When a field repeats, the first value is used. A missing field, or one that held bytes,
        // gives def.
        return values != null && values.get(0) instanceof Long ? (Long) values.get(0) : def;
    }

    public byte[] getBytes(int field) {
        List<Object> values = fields.get(field);
        // A missing field gives an empty array, so getMessage parses it to an empty Proto and
        // getString gives an empty string.
        return values != null && values.get(0) instanceof byte[] ? (byte[]) values.get(0) : new byte[0];
    }

    public String getString(int field) {
        return new String(getBytes(field), StandardCharsets.UTF_8);
    }

    public Proto getMessage(int field) throws IOException {
        return parse(getBytes(field));
    }

    /** Parses one message; 64-bit and 32-bit fields are skipped, as nothing here uses them. */
    public static Proto parse(byte[] data) throws IOException {
        Proto message = new Proto();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        // Reads key and value pairs until the buffer is used up; a value cut short by the end of
        // the buffer throws EOFException.
        while (in.available() > 0) {
            long key = readVarint(in);
            int field = (int) (key >>> 3);
            int type = (int) (key & 7);
            Object value;
            if (type == 0) {
                value = readVarint(in);
            } else if (type == 2) {
                // The length varint is cast to int here and range-checked by readFully.
                value = readFully(in, (int) readVarint(in));
            } else if (type == 1 || type == 5) {
                value = readFully(in, type == 1 ? 8 : 4);
            } else {
                // Group wire types 3 and 4 and the unused types 6 and 7 fail the parse.
                throw new IOException("Bad protobuf wire type " + type);
            }
            // Field number 0 is not a valid protobuf field.
            if (field == 0) {
                throw new IOException("Bad protobuf field 0");
            }
            if (type != 1 && type != 5) {
                message.fields.computeIfAbsent(field, f -> new ArrayList<>()).add(value);
            }
        }
        return message;
    }

    /** Reads one varint-prefixed message from the stream. */
    public static Proto readDelimited(InputStream in) throws IOException {
        long length = readVarint(in);
        // Only the upper bound is checked here; a length that casts to a negative int is caught by
        // readFully.
        if (length > MAX_MESSAGE) {
            throw new IOException("Message too long: " + length);
        }
        return parse(readFully(in, (int) length));
    }

    public static long readVarint(InputStream in) throws IOException {
        long value = 0;
        // At most 10 bytes are read, 7 bits each, low group first; C8 01 gives 0x48 + (1 << 7) =
        // 200.
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Varint too long");
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        // Emits 7 bits at a time, with the high bit set while more remain, so 300 becomes AC 02.
        // The unsigned shift makes any negative value take 10 bytes.
        while ((value & ~0x7fL) != 0) {
            out.write((int) ((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        if (length < 0 || length > MAX_MESSAGE) {
            throw new IOException("Bad length " + length);
        }
        byte[] data = new byte[length];
        int read = 0;
        // InputStream.read may return fewer bytes than asked, so this loops until all have
        // arrived.
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return data;
    }
}
