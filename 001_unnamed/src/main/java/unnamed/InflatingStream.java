package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads deflate-compressed data (raw, or with a gzip or zlib header) and gives back the
 * uncompressed bytes. The whole input is inflated on the first read.
 */
public class InflatingStream extends InputStream {
	private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23,
			27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
	private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
			3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
	private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97,
			129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385,
			24577 };
	private static final int[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7,
			7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
	private static final int[] CODE_LENGTH_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4,
			12, 3, 13, 2, 14, 1, 15 };

	private final InputStream in;
	private byte[] output;
	private int position;

	private int bitBuffer;
	private int bitCount;
	private int lookahead = -2;

	public InflatingStream(InputStream in) {
		this.in = in;
	}

	public int read() throws IOException {
		ensureInflated();
		return (position < output.length) ? (output[position++] & 0xFF) : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		ensureInflated();
		if (position >= output.length) {
			return -1;
		}
		int n = Math.min(len, output.length - position);
		System.arraycopy(output, position, b, off, n);
		position += n;
		return n;
	}

	public int available() throws IOException {
		ensureInflated();
		return output.length - position;
	}

	public void close() throws IOException {
		in.close();
	}

	private void ensureInflated() throws IOException {
		if (output == null) {
			output = inflate();
		}
	}

	private int nextByte() throws IOException {
		int b;
		if (lookahead != -2) {
			b = lookahead;
			lookahead = -2;
		} else {
			b = in.read();
		}
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	private void skipHeader() throws IOException {
		int first = in.read();
		if (first == 0x1F) {
			// gzip: magic, method, flags, time(4), xfl, os, then optional parts
			nextByte();
			nextByte();
			int flags = nextByte();
			for (int i = 0; i < 6; i++) {
				nextByte();
			}
			if ((flags & 4) != 0) {
				int len = nextByte() | (nextByte() << 8);
				for (int i = 0; i < len; i++) {
					nextByte();
				}
			}
			if ((flags & 8) != 0) {
				while (nextByte() != 0) {
				}
			}
			if ((flags & 16) != 0) {
				while (nextByte() != 0) {
				}
			}
			if ((flags & 2) != 0) {
				nextByte();
				nextByte();
			}
		} else if (first >= 0 && (first & 0x0F) == 8 && ((first << 8) | peek()) % 31 == 0) {
			// zlib: two header bytes
			nextByte();
		} else {
			lookahead = first;
		}
	}

	private int peek() throws IOException {
		lookahead = in.read();
		return lookahead;
	}

	private int bits(int need) throws IOException {
		while (bitCount < need) {
			bitBuffer |= nextByte() << bitCount;
			bitCount += 8;
		}
		int value = bitBuffer & ((1 << need) - 1);
		bitBuffer >>>= need;
		bitCount -= need;
		return value;
	}

	private byte[] inflate() throws IOException {
		skipHeader();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] window = new byte[32768];
		int[] windowPos = new int[1];
		boolean last;
		do {
			last = bits(1) == 1;
			int type = bits(2);
			if (type == 0) {
				bitBuffer = 0;
				bitCount = 0;
				int len = nextByte() | (nextByte() << 8);
				nextByte();
				nextByte();
				for (int i = 0; i < len; i++) {
					emit(out, window, windowPos, nextByte());
				}
			} else if (type == 1) {
				int[] lengths = new int[288];
				for (int i = 0; i < 288; i++) {
					lengths[i] = (i < 144) ? 8 : (i < 256) ? 9 : (i < 280) ? 7 : 8;
				}
				int[] distLengths = new int[30];
				for (int i = 0; i < 30; i++) {
					distLengths[i] = 5;
				}
				inflateBlock(out, window, windowPos, new Huffman(lengths, 288),
						new Huffman(distLengths, 30));
			} else if (type == 2) {
				int litCount = bits(5) + 257;
				int distCount = bits(5) + 1;
				int codeCount = bits(4) + 4;
				int[] codeLengths = new int[19];
				for (int i = 0; i < codeCount; i++) {
					codeLengths[CODE_LENGTH_ORDER[i]] = bits(3);
				}
				Huffman codeTable = new Huffman(codeLengths, 19);
				int[] lengths = new int[litCount + distCount];
				int i = 0;
				while (i < lengths.length) {
					int sym = codeTable.decode(this);
					if (sym < 16) {
						lengths[i++] = sym;
					} else {
						int repeat;
						int value = 0;
						if (sym == 16) {
							if (i == 0) {
								throw new IOException("bad repeat");
							}
							value = lengths[i - 1];
							repeat = 3 + bits(2);
						} else if (sym == 17) {
							repeat = 3 + bits(3);
						} else {
							repeat = 11 + bits(7);
						}
						while (repeat-- > 0) {
							lengths[i++] = value;
						}
					}
				}
				int[] lit = new int[litCount];
				int[] dist = new int[distCount];
				System.arraycopy(lengths, 0, lit, 0, litCount);
				System.arraycopy(lengths, litCount, dist, 0, distCount);
				inflateBlock(out, window, windowPos, new Huffman(lit, litCount),
						new Huffman(dist, distCount));
			} else {
				throw new IOException("bad block type");
			}
		} while (!last);
		return out.toByteArray();
	}

	private void inflateBlock(ByteArrayOutputStream out, byte[] window, int[] windowPos,
			Huffman lit, Huffman dist) throws IOException {
		while (true) {
			int sym = lit.decode(this);
			if (sym < 256) {
				emit(out, window, windowPos, sym);
			} else if (sym == 256) {
				return;
			} else {
				sym -= 257;
				int length = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
				int dsym = dist.decode(this);
				int distance = DIST_BASE[dsym] + bits(DIST_EXTRA[dsym]);
				for (int i = 0; i < length; i++) {
					int from = (windowPos[0] - distance) & 32767;
					emit(out, window, windowPos, window[from] & 0xFF);
				}
			}
		}
	}

	private static void emit(ByteArrayOutputStream out, byte[] window, int[] windowPos, int b) {
		out.write(b);
		window[windowPos[0]] = (byte) b;
		windowPos[0] = (windowPos[0] + 1) & 32767;
	}

	/** A canonical Huffman table built from code lengths. */
	private static final class Huffman {
		private final int[] counts = new int[16];
		private final int[] symbols;

		Huffman(int[] lengths, int n) {
			symbols = new int[n];
			for (int i = 0; i < n; i++) {
				counts[lengths[i]]++;
			}
			counts[0] = 0;
			int[] offsets = new int[16];
			for (int len = 1; len < 16; len++) {
				offsets[len] = offsets[len - 1] + counts[len - 1];
			}
			for (int i = 0; i < n; i++) {
				if (lengths[i] != 0) {
					symbols[offsets[lengths[i]]++] = i;
				}
			}
		}

		int decode(InflatingStream s) throws IOException {
			int code = 0;
			int first = 0;
			int index = 0;
			for (int len = 1; len < 16; len++) {
				code |= s.bits(1);
				int count = counts[len];
				if (code - count < first) {
					return symbols[index + (code - first)];
				}
				index += count;
				first += count;
				first <<= 1;
				code <<= 1;
			}
			throw new IOException("bad code");
		}
	}
}
