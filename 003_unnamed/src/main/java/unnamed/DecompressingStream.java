package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a compressed reply body: DEFLATE data, with or without a gzip or zlib header. The whole
 * body is inflated on the first read.
 */
public final class DecompressingStream extends InputStream {

  private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27,
      31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
  private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3,
      3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
  private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129,
      193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
  private static final int[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7,
      8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
  private static final int[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12,
      3, 13, 2, 14, 1, 15};

  private final InputStream source;
  private byte[] output;
  private int position;
  private int bitBuffer;
  private int bitCount;
  private byte[] buffer = new byte[4096];
  private int size;

  public DecompressingStream(InputStream source) {
    this.source = source;
  }

  public int read() throws IOException {
    if (output == null) {
      inflateAll();
    }
    return position < output.length ? output[position++] & 0xff : -1;
  }

  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (output == null) {
      inflateAll();
    }
    if (position >= output.length) {
      return -1;
    }
    int count = Math.min(length, output.length - position);
    System.arraycopy(output, position, buffer, offset, count);
    position += count;
    return count;
  }

  public int available() throws IOException {
    return output == null ? 0 : output.length - position;
  }

  public void close() throws IOException {
    source.close();
  }

  private int nextByte() throws IOException {
    int b = source.read();
    if (b == -1) {
      throw new IOException("Truncated compressed data");
    }
    return b;
  }

  private void inflateAll() throws IOException {
    int first = nextByte();
    int second = nextByte();
    if (first == 0x1f && second == 0x8b) {
      skipGzipHeader();
    } else if ((first & 0x0f) == 8 && ((first << 8) | second) % 31 == 0) {
      // zlib header: nothing more to skip without a preset dictionary.
      if ((second & 0x20) != 0) {
        throw new IOException("Preset dictionary not supported");
      }
    } else {
      bitBuffer = first | (second << 8);
      bitCount = 16;
    }
    boolean last;
    do {
      last = bits(1) == 1;
      int type = bits(2);
      if (type == 0) {
        storedBlock();
      } else if (type == 1) {
        huffmanBlock(fixedLiteralTable(), fixedDistanceTable());
      } else if (type == 2) {
        int[][] tables = dynamicTables();
        huffmanBlock(tables[0], tables[1]);
      } else {
        throw new IOException("Bad block type");
      }
    } while (!last);
    output = new byte[size];
    System.arraycopy(buffer, 0, output, 0, size);
    buffer = null;
  }

  private void skipGzipHeader() throws IOException {
    nextByte(); // method
    int flags = nextByte();
    for (int i = 0; i < 6; i++) {
      nextByte(); // time, extra flags, os
    }
    if ((flags & 4) != 0) {
      int length = nextByte() | (nextByte() << 8);
      for (int i = 0; i < length; i++) {
        nextByte();
      }
    }
    if ((flags & 8) != 0) {
      while (nextByte() != 0) {
        // file name
      }
    }
    if ((flags & 16) != 0) {
      while (nextByte() != 0) {
        // comment
      }
    }
    if ((flags & 2) != 0) {
      nextByte();
      nextByte();
    }
  }

  private int bits(int count) throws IOException {
    while (bitCount < count) {
      bitBuffer |= nextByte() << bitCount;
      bitCount += 8;
    }
    int value = bitBuffer & ((1 << count) - 1);
    bitBuffer >>>= count;
    bitCount -= count;
    return value;
  }

  private void emit(int b) {
    if (size == buffer.length) {
      byte[] grown = new byte[size * 2];
      System.arraycopy(buffer, 0, grown, 0, size);
      buffer = grown;
    }
    buffer[size++] = (byte) b;
  }

  private void storedBlock() throws IOException {
    bits(bitCount & 7);
    int length = bits(16);
    bits(16);
    for (int i = 0; i < length; i++) {
      emit(bits(8));
    }
  }

  /**
   * A canonical Huffman decoding table: entry 0 is the maximum code length, then counts per
   * length (1..15), then the symbols in code order.
   */
  private static int[] buildTable(int[] lengths, int count) {
    int[] counts = new int[16];
    for (int i = 0; i < count; i++) {
      counts[lengths[i]]++;
    }
    counts[0] = 0;
    int[] offsets = new int[16];
    for (int i = 1; i < 16; i++) {
      offsets[i] = offsets[i - 1] + counts[i - 1];
    }
    int[] table = new int[16 + count];
    for (int i = 1; i < 16; i++) {
      table[i] = counts[i];
    }
    for (int i = 0; i < count; i++) {
      if (lengths[i] != 0) {
        table[16 + offsets[lengths[i]]++] = i;
      }
    }
    return table;
  }

  private int decode(int[] table) throws IOException {
    int code = 0;
    int first = 0;
    int index = 0;
    for (int length = 1; length < 16; length++) {
      code |= bits(1);
      int count = table[length];
      if (code - count < first) {
        return table[16 + index + (code - first)];
      }
      index += count;
      first += count;
      first <<= 1;
      code <<= 1;
    }
    throw new IOException("Bad Huffman code");
  }

  private static int[] fixedLiteralTable() {
    int[] lengths = new int[288];
    for (int i = 0; i < 288; i++) {
      lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
    }
    return buildTable(lengths, 288);
  }

  private static int[] fixedDistanceTable() {
    int[] lengths = new int[30];
    for (int i = 0; i < 30; i++) {
      lengths[i] = 5;
    }
    return buildTable(lengths, 30);
  }

  private int[][] dynamicTables() throws IOException {
    int literalCount = bits(5) + 257;
    int distanceCount = bits(5) + 1;
    int codeCount = bits(4) + 4;
    int[] codeLengths = new int[19];
    for (int i = 0; i < codeCount; i++) {
      codeLengths[CODE_LENGTH_ORDER[i]] = bits(3);
    }
    int[] codeTable = buildTable(codeLengths, 19);
    int[] lengths = new int[literalCount + distanceCount];
    int i = 0;
    while (i < lengths.length) {
      int symbol = decode(codeTable);
      if (symbol < 16) {
        lengths[i++] = symbol;
      } else {
        int repeat;
        int value = 0;
        if (symbol == 16) {
          if (i == 0) {
            throw new IOException("Bad length repeat");
          }
          value = lengths[i - 1];
          repeat = 3 + bits(2);
        } else if (symbol == 17) {
          repeat = 3 + bits(3);
        } else {
          repeat = 11 + bits(7);
        }
        if (i + repeat > lengths.length) {
          throw new IOException("Bad code lengths");
        }
        while (repeat-- > 0) {
          lengths[i++] = value;
        }
      }
    }
    int[] literal = new int[literalCount];
    System.arraycopy(lengths, 0, literal, 0, literalCount);
    int[] distance = new int[distanceCount];
    System.arraycopy(lengths, literalCount, distance, 0, distanceCount);
    return new int[][] {buildTable(literal, literalCount), buildTable(distance, distanceCount)};
  }

  private void huffmanBlock(int[] literalTable, int[] distanceTable) throws IOException {
    while (true) {
      int symbol = decode(literalTable);
      if (symbol < 256) {
        emit(symbol);
      } else if (symbol == 256) {
        return;
      } else {
        symbol -= 257;
        if (symbol >= 29) {
          throw new IOException("Bad length symbol");
        }
        int length = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
        int distanceSymbol = decode(distanceTable);
        if (distanceSymbol >= 30) {
          throw new IOException("Bad distance symbol");
        }
        int distance = DIST_BASE[distanceSymbol] + bits(DIST_EXTRA[distanceSymbol]);
        int start = size - distance;
        if (start < 0) {
          throw new IOException("Distance too far back");
        }
        for (int k = 0; k < length; k++) {
          emit(buffer[start + k] & 0xff);
        }
      }
    }
  }
}
