/*
 * Part of the map server stand-in: the protocol-buffer wire format that the parts' messages use
 * (varints, length-delimited fields and groups), enough to read a request and write a reply.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

final class Proto {

    static final int VARINT = 0;
    static final int I64 = 1;
    static final int LEN = 2;
    static final int START_GROUP = 3;
    static final int END_GROUP = 4;
    static final int I32 = 5;

    /** One field as read: its tag, wire type and value (Long, byte[] or a nested Proto). */
    static final class Field {
        final int tag;
        final int wireType;
        final Object value;

        Field(int tag, int wireType, Object value) {
            this.tag = tag;
            this.wireType = wireType;
            this.value = value;
        }
    }

    final List<Field> fields = new ArrayList<Field>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Parses a message; groups become nested messages. */
    static Proto parse(byte[] data) throws IOException {
        int[] pos = {0};
        Proto message = parse(data, pos, data.length);
        return message;
    }

    private static Proto parse(byte[] data, int[] pos, int end) throws IOException {
        Proto message = new Proto();
        while (pos[0] < end) {
            long key = readVarint(data, pos);
            int wireType = (int) key & 7;
            int tag = (int) (key >>> 3);
            switch (wireType) {
                case VARINT:
                    message.fields.add(new Field(tag, wireType, readVarint(data, pos)));
                    break;
                case I64:
                case I32:
                    int n = wireType == I64 ? 8 : 4;
                    long v = 0;
                    for (int i = 0; i < n; i++) {
                        v |= (long) (data[pos[0]++] & 0xff) << (8 * i);
                    }
                    message.fields.add(new Field(tag, wireType, v));
                    break;
                case LEN:
                    int len = (int) readVarint(data, pos);
                    if (len < 0 || pos[0] + len > end) {
                        throw new IOException("bad length");
                    }
                    byte[] bytes = new byte[len];
                    System.arraycopy(data, pos[0], bytes, 0, len);
                    pos[0] += len;
                    message.fields.add(new Field(tag, wireType, bytes));
                    break;
                case START_GROUP:
                    message.fields.add(new Field(tag, wireType, parse(data, pos, end)));
                    break;
                case END_GROUP:
                    return message;
                default:
                    throw new IOException("wire type " + wireType);
            }
        }
        return message;
    }

    private static long readVarint(byte[] data, int[] pos) throws IOException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (pos[0] >= data.length) {
                throw new IOException("truncated");
            }
            int b = data[pos[0]++] & 0xff;
            result |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IOException("bad varint");
    }

    Field first(int tag) {
        for (Field field : fields) {
            if (field.tag == tag) {
                return field;
            }
        }
        return null;
    }

    String string(int tag) {
        Field field = first(tag);
        return field == null || !(field.value instanceof byte[]) ? null : utf8((byte[]) field.value);
    }

    long number(int tag, long otherwise) {
        Field field = first(tag);
        return field == null || !(field.value instanceof Long) ? otherwise : (Long) field.value;
    }

    Proto message(int tag) throws IOException {
        Field field = first(tag);
        if (field == null || field.value instanceof Long) {
            return null;
        }
        return field.value instanceof Proto ? (Proto) field.value : parse((byte[]) field.value);
    }

    /** Every value of a repeated message or group field, in order. */
    List<Proto> messages(int tag) throws IOException {
        List<Proto> list = new ArrayList<Proto>();
        for (Field field : fields) {
            if (field.tag == tag && !(field.value instanceof Long)) {
                Object value = field.value;
                list.add(value instanceof Proto ? (Proto) value : parse((byte[]) value));
            }
        }
        return list;
    }

    /** Every value of a repeated string field, in order. */
    List<String> strings(int tag) {
        List<String> list = new ArrayList<String>();
        for (Field field : fields) {
            if (field.tag == tag && field.value instanceof byte[]) {
                list.add(utf8((byte[]) field.value));
            }
        }
        return list;
    }

    boolean has(int tag) {
        return first(tag) != null;
    }

    static String utf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // Writing

    private void key(int tag, int wireType) {
        varint(((long) tag << 3) | wireType);
    }

    private void varint(long value) {
        while ((value & ~0x7fL) != 0) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    Proto putInt(int tag, long value) {
        key(tag, VARINT);
        varint(value);
        return this;
    }

    Proto putBool(int tag, boolean value) {
        return putInt(tag, value ? 1 : 0);
    }

    Proto putBytes(int tag, byte[] value) {
        key(tag, LEN);
        varint(value.length);
        out.write(value, 0, value.length);
        return this;
    }

    Proto putString(int tag, String value) {
        try {
            return putBytes(tag, value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A nested message written as a group (schema type group). */
    Proto putGroup(int tag, Proto group) {
        key(tag, START_GROUP);
        byte[] body = group.toByteArray();
        out.write(body, 0, body.length);
        key(tag, END_GROUP);
        return this;
    }

    /** A nested message written length-delimited (schema type message). */
    Proto putMessage(int tag, Proto message) {
        return putBytes(tag, message.toByteArray());
    }

    byte[] toByteArray() {
        return out.toByteArray();
    }

    /** The form the parts' readers take: int length, then the message. */
    byte[] framed() {
        byte[] body = toByteArray();
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        framed.write(body.length >>> 24);
        framed.write(body.length >>> 16);
        framed.write(body.length >>> 8);
        framed.write(body.length);
        framed.write(body, 0, body.length);
        return framed.toByteArray();
    }

    /** Reads a request payload in the parts' form: int length, then the message. */
    static Proto unframe(byte[] payload) throws IOException {
        if (payload.length < 4) {
            throw new IOException("no message");
        }
        int len = ((payload[0] & 0xff) << 24) | ((payload[1] & 0xff) << 16)
                | ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
        if (len < 0 || len > payload.length - 4) {
            throw new IOException("bad message length");
        }
        byte[] body = new byte[len];
        System.arraycopy(payload, 4, body, 0, len);
        return parse(body);
    }
}
