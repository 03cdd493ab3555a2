package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes an image as a PNG file (8-bit RGBA, no filtering, deflate in stored blocks), for
 * uploading a picture the phone decoded and scaled.
 */
public final class ImageEncoder {

    private static int[] crcTable;

    private ImageEncoder() {
    }

    public static byte[] encode(ImageWrapper image) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] row = new int[width];
        // Raw scanlines: a filter byte (0) and then R, G, B, A for each pixel.
        byte[] raw = new byte[height * (width * 4 + 1)];
        int pos = 0;
        for (int y = 0; y < height; y++) {
            image.getRgb(row, 0, width, 0, y, width, 1);
            raw[pos++] = 0;
            for (int x = 0; x < width; x++) {
                int argb = row[x];
                raw[pos++] = (byte) (argb >> 16);
                raw[pos++] = (byte) (argb >> 8);
                raw[pos++] = (byte) argb;
                raw[pos++] = (byte) (argb >>> 24);
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerOut = new DataOutputStream(header);
        headerOut.writeInt(width);
        headerOut.writeInt(height);
        headerOut.writeByte(8);
        headerOut.writeByte(6);
        headerOut.writeByte(0);
        headerOut.writeByte(0);
        headerOut.writeByte(0);
        writeChunk(out, "IHDR", header.toByteArray());
        writeChunk(out, "IDAT", zlibStored(raw));
        writeChunk(out, "IEND", new byte[0]);
        out.flush();
        return bytes.toByteArray();
    }

    /** A zlib stream holding the data in uncompressed deflate blocks of at most 65535 bytes. */
    private static byte[] zlibStored(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0x78);
        out.writeByte(0x01);
        int pos = 0;
        do {
            int len = Math.min(65535, data.length - pos);
            boolean last = pos + len >= data.length;
            out.writeByte(last ? 1 : 0);
            out.writeByte(len & 0xff);
            out.writeByte(len >> 8);
            out.writeByte(~len & 0xff);
            out.writeByte((~len >> 8) & 0xff);
            out.write(data, pos, len);
            pos += len;
        } while (pos < data.length);
        int a = 1;
        int b = 0;
        for (int i = 0; i < data.length; i++) {
            a = (a + (data[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        out.writeInt((b << 16) | a);
        out.flush();
        return bytes.toByteArray();
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes();
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        int crc = update(0xffffffff, typeBytes);
        crc = update(crc, data);
        out.writeInt(~crc);
    }

    private static int update(int crc, byte[] data) {
        if (crcTable == null) {
            int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
            crcTable = table;
        }
        for (int i = 0; i < data.length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
        return crc;
    }
}
