package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A message of numbered fields in the protocol-buffer wire format: each field is a tag (number
 * and wire type), then a varint, a fixed 32/64-bit value, a length-prefixed block or a group (a
 * nested record between start and end tags). A field may repeat. Blocks stay raw bytes until
 * read as a string, bytes or a nested record; records are written as blocks.
 */
public class DataRecord {
	private static final int VARINT = 0;
	private static final int FIXED64 = 1;
	private static final int BLOCK = 2;
	private static final int START_GROUP = 3;
	private static final int END_GROUP = 4;
	private static final int FIXED32 = 5;

	/** The message kind; may be null. */
	private final MessageKind type;
	/** Field number (Integer) to a Vector of values: Long, String, byte[] or DataRecord. */
	private final Hashtable fields = new Hashtable();

	public DataRecord(MessageKind type) {
		this.type = type;
	}

	public MessageKind getType() {
		return type;
	}

	// ---- presence and counts

	public int count(int tag) {
		Vector values = (Vector) fields.get(new Integer(tag));
		return (values == null) ? 0 : values.size();
	}

	public int getCount(int tag) {
		return count(tag);
	}

	public int childCount(int tag) {
		return count(tag);
	}

	public boolean has(int tag) {
		return count(tag) > 0;
	}

	public boolean hasField(int tag) {
		return has(tag);
	}

	public boolean hasKey(int tag) {
		return has(tag);
	}

	public boolean hasValue(int tag) {
		return has(tag);
	}

	// ---- raw access

	private Object valueAt(int tag, int index) {
		Vector values = (Vector) fields.get(new Integer(tag));
		if (values == null || index >= values.size()) {
			return null;
		}
		return values.elementAt(index);
	}

	private void replaceAt(int tag, int index, Object value) {
		((Vector) fields.get(new Integer(tag))).setElementAt(value, index);
	}

	private void append(int tag, Object value) {
		Integer key = new Integer(tag);
		Vector values = (Vector) fields.get(key);
		if (values == null) {
			values = new Vector(1);
			fields.put(key, values);
		}
		values.addElement(value);
	}

	private void set(int tag, Object value) {
		Vector values = new Vector(1);
		values.addElement(value);
		fields.put(new Integer(tag), values);
	}

	// ---- numbers and flags

	public long getLongAt(int tag, int index) {
		Object value = valueAt(tag, index);
		if (value instanceof Long) {
			return ((Long) value).longValue();
		}
		return 0L;
	}

	public long getLong(int tag) {
		return getLongAt(tag, 0);
	}

	public int getIntAt(int tag, int index) {
		return (int) getLongAt(tag, index);
	}

	public int getInt(int tag) {
		return getIntAt(tag, 0);
	}

	public int getValue(int tag) {
		return getInt(tag);
	}

	public int getValueAt(int tag, int index) {
		return getIntAt(tag, index);
	}

	public int getIndex(int tag, int index) {
		return getIntAt(tag, index);
	}

	public int getIntOrDefault(int tag, int defaultValue) {
		return has(tag) ? getInt(tag) : defaultValue;
	}

	public boolean getBool(int tag) {
		return getLong(tag) != 0L;
	}

	public boolean getBoolean(int tag) {
		return getBool(tag);
	}

	public boolean getFlag(int tag) {
		return getBool(tag);
	}

	public void setLong(int tag, long value) {
		set(tag, new Long(value));
	}

	public void setInt(int tag, int value) {
		setLong(tag, value);
	}

	public void setBoolean(int tag, boolean value) {
		setFlag(tag, value);
	}

	public void setFlag(int tag, boolean value) {
		setLong(tag, value ? 1L : 0L);
	}

	public void putLong(int tag, long value) {
		append(tag, new Long(value));
	}

	public void putInt(int tag, int value) {
		putLong(tag, value);
	}

	public void put(int tag, boolean value) {
		putLong(tag, value ? 1L : 0L);
	}

	// ---- strings and bytes

	public String getStringAt(int tag, int index) {
		Object value = valueAt(tag, index);
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof byte[]) {
			String s = decode((byte[]) value);
			replaceAt(tag, index, s);
			return s;
		}
		return null;
	}

	public String getString(int tag) {
		return getStringAt(tag, 0);
	}

	public String getText(int tag) {
		return getString(tag);
	}

	public byte[] getBytesAt(int tag, int index) {
		Object value = valueAt(tag, index);
		if (value instanceof byte[]) {
			return (byte[]) value;
		}
		if (value instanceof String) {
			return encode((String) value);
		}
		if (value instanceof DataRecord) {
			return ((DataRecord) value).toByteArray();
		}
		return null;
	}

	public byte[] getBytes(int tag) {
		return getBytesAt(tag, 0);
	}

	public void setString(int tag, String value) {
		set(tag, value);
	}

	public void setBytes(int tag, byte[] value) {
		set(tag, value);
	}

	public void addString(int tag, String value) {
		append(tag, value);
	}

	public void putString(int tag, String value) {
		append(tag, value);
	}

	public void put(int tag, String value) {
		append(tag, value);
	}

	public void putText(int tag, String value) {
		append(tag, value);
	}

	public void putBytes(int tag, byte[] value) {
		append(tag, value);
	}

	// ---- nested records

	public DataRecord getRecordAt(int tag, int index) {
		Object value = valueAt(tag, index);
		if (value instanceof DataRecord) {
			return (DataRecord) value;
		}
		if (value instanceof byte[]) {
			DataRecord child = new DataRecord(null);
			try {
				child.parse((byte[]) value);
			} catch (IOException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
			replaceAt(tag, index, child);
			return child;
		}
		return null;
	}

	public DataRecord getRecord(int tag) {
		return getRecordAt(tag, 0);
	}

	public DataRecord getRecord(int tag, int index) {
		return getRecordAt(tag, index);
	}

	public DataRecord findRecord(int tag) {
		return getRecord(tag);
	}

	public DataRecord getChild(int tag, int index) {
		return getRecordAt(tag, index);
	}

	public DataRecord childAt(int tag, int index) {
		return getRecordAt(tag, index);
	}

	/** A new, empty record meant for the field; it is not added until put or set. */
	public DataRecord appendChild(int tag) {
		return new DataRecord(null);
	}

	public DataRecord addRecord(int tag) {
		return appendChild(tag);
	}

	/** The record already in the field, or a new empty one (not added yet). */
	public DataRecord createRecord(int tag) {
		DataRecord existing = has(tag) ? getRecord(tag) : null;
		return (existing != null) ? existing : new DataRecord(null);
	}

	public void setRecord(int tag, DataRecord value) {
		set(tag, value);
	}

	public void setField(int tag, DataRecord value) {
		set(tag, value);
	}

	/** Appends the record to the field, unless that very record is already there. */
	public void putRecord(int tag, DataRecord value) {
		Vector values = (Vector) fields.get(new Integer(tag));
		if (values == null || !values.contains(value)) {
			append(tag, value);
		}
	}

	public void put(int tag, DataRecord value) {
		putRecord(tag, value);
	}

	public void putChild(int tag, DataRecord value) {
		putRecord(tag, value);
	}

	public void putText(int tag, DataRecord value) {
		putRecord(tag, value);
	}

	// ---- removal

	public void remove(int tag, int index) {
		Integer key = new Integer(tag);
		Vector values = (Vector) fields.get(key);
		if (values != null && index < values.size()) {
			values.removeElementAt(index);
			if (values.isEmpty()) {
				fields.remove(key);
			}
		}
	}

	/** Keeps only the first count values of the field. */
	public void trim(int tag, int count) {
		while (count(tag) > count) {
			remove(tag, count(tag) - 1);
		}
	}

	public void clear(int tag) {
		fields.remove(new Integer(tag));
	}

	// ---- writing

	public void writeTo(OutputStream out) throws IOException {
		Enumeration keys = fields.keys();
		while (keys.hasMoreElements()) {
			Integer key = (Integer) keys.nextElement();
			int tag = key.intValue();
			Vector values = (Vector) fields.get(key);
			for (int i = 0; i < values.size(); i++) {
				Object value = values.elementAt(i);
				if (value instanceof Long) {
					writeVarint(out, ((long) tag << 3) | VARINT);
					writeVarint(out, ((Long) value).longValue());
				} else {
					byte[] bytes = getBytesAt(tag, i);
					writeVarint(out, ((long) tag << 3) | BLOCK);
					writeVarint(out, bytes.length);
					out.write(bytes);
				}
			}
		}
	}

	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeTo(out);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage());
		}
		return out.toByteArray();
	}

	public int encodedLength() {
		return toByteArray().length;
	}

	private static void writeVarint(OutputStream out, long value) throws IOException {
		while ((value & ~0x7FL) != 0) {
			out.write((int) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		out.write((int) value);
	}

	// ---- reading

	/** Adds the fields found in the bytes to this record. */
	public void parse(byte[] data) throws IOException {
		readFrom(new java.io.ByteArrayInputStream(data), data.length);
	}

	/** Reads fields until the end of the stream. */
	public void readFrom(InputStream in) throws IOException {
		readFrom(in, -1);
	}

	/** Reads exactly length bytes of fields, or up to the end of the stream when length < 0. */
	public void readFrom(InputStream in, int length) throws IOException {
		readFields(in, new int[] { length }, length < 0, -1);
	}

	/**
	 * Reads fields until the byte budget in left[0] is used up (or, with toEnd, until the end of
	 * the stream), or until the end-group tag of groupTag. A start-group field reads a nested
	 * record the same way.
	 */
	private void readFields(InputStream in, int[] left, boolean toEnd, int groupTag) throws IOException {
		while (toEnd || left[0] > 0) {
			long tagAndType = readVarint(in, left, toEnd && groupTag < 0);
			if (tagAndType == -1) {
				return;
			}
			int tag = (int) (tagAndType >>> 3);
			int wire = (int) (tagAndType & 7);
			switch (wire) {
			case VARINT:
				append(tag, new Long(readVarint(in, left, false)));
				break;
			case FIXED64:
				append(tag, new Long(readFixed(in, 8, left)));
				break;
			case FIXED32:
				append(tag, new Long(readFixed(in, 4, left)));
				break;
			case BLOCK:
				int size = (int) readVarint(in, left, false);
				byte[] bytes = new byte[size];
				readBytes(in, bytes, left);
				append(tag, bytes);
				break;
			case START_GROUP:
				DataRecord child = new DataRecord(null);
				child.readFields(in, left, toEnd, tag);
				append(tag, child);
				break;
			case END_GROUP:
				if (tag != groupTag) {
					throw new IOException("unexpected end of group " + tag);
				}
				return;
			default:
				throw new IOException("wire type " + wire);
			}
		}
		if (groupTag >= 0) {
			throw new EOFException();
		}
	}

	public void readFully(InputStream in, int length) throws IOException {
		readFrom(in, length);
	}

	/** Returns -1 at a clean end of stream when atEndOk, else throws there. */
	private static long readVarint(InputStream in, int[] left, boolean atEndOk) throws IOException {
		long result = 0;
		int shift = 0;
		while (true) {
			int b = in.read();
			if (b < 0) {
				if (shift == 0 && atEndOk) {
					return -1;
				}
				throw new EOFException();
			}
			left[0]--;
			result |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return result;
			}
			shift += 7;
		}
	}

	private static long readFixed(InputStream in, int size, int[] left) throws IOException {
		long result = 0;
		for (int i = 0; i < size; i++) {
			int b = in.read();
			if (b < 0) {
				throw new EOFException();
			}
			result |= (long) b << (8 * i);
		}
		left[0] -= size;
		return result;
	}

	private static void readBytes(InputStream in, byte[] bytes, int[] left) throws IOException {
		int done = 0;
		while (done < bytes.length) {
			int n = in.read(bytes, done, bytes.length - done);
			if (n < 0) {
				throw new EOFException();
			}
			done += n;
		}
		left[0] -= bytes.length;
	}

	private static String decode(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	private static byte[] encode(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}
}
