/*
 * Keeps a growable run of primitive longs in an array, where only the first size slots count. add,
 * setSize and fromByteArray grow the array through ensureCapacity before writing. removeValue
 * shifts later values left, and setSize zero-fills slots it brings back into range. toByteArray
 * and fromByteArray convert to and from 8 big-endian bytes per value.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LongList {
    private long[] values;
    public int size;

    public LongList(int initialCapacity) {
        this.values = new long[initialCapacity];
    }

    public LongList() {
        this.values = new long[16];
    }

    /**
     * Grows by 16 slots, or straight to minCapacity if that is larger, and copies only the first
     * size values. Example: length 16 and minCapacity 17 gives 32; minCapacity 40 gives 40.
     */
    private void ensureCapacity(int minCapacity) {
        if (minCapacity > this.values.length) {
            int newCapacity = this.values.length + 16;
            if (newCapacity < minCapacity) newCapacity = minCapacity;
            long[] newValues = new long[newCapacity];
            System.arraycopy(this.values, 0, newValues, 0, this.size);
            this.values = newValues;
        }
    }

    public final byte[] toByteArray() throws IOException {
        // Three values give 24 bytes. DataOutputStream writes straight into bos, so no flush is
        // needed before toByteArray.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(this.size * 8);
        DataOutputStream dos = new DataOutputStream(bos);
        for (int i = 0; i < this.size; i++) {
            dos.writeLong(this.values[i]);
        }
        return bos.toByteArray();
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        for (int i = 0; i < this.size; i++) {
            sb.append(this.values[i]);
            if (i < this.size - 1) sb.append(", ");
        }
        sb.append(']');
        return sb.toString();
    }

    public static LongList fromByteArray(byte[] data) throws IOException {
        // An empty array gives an empty list. The list is sized to the exact value count, so the
        // adds below never grow it.
        if (data.length % 8 != 0) throw new IOException("Buffer length not divisible by 8.");
        int length = data.length / 8;
        LongList result = new LongList(length);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        for (int i = 0; i < length; i++) {
            result.add(dis.readLong());
        }
        return result;
    }

    public final void setAt(long value, int index) {
        // Only the upper bound is checked; a negative index fails at the array access with the
        // same exception type.
        if (index < this.size) {
            this.values[index] = value;
            return;
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    public final long getAt(int index) {
        if (index < this.size) return this.values[index];
        throw new ArrayIndexOutOfBoundsException();
    }

    public final void setSize(int newSize) {
        if (newSize < 0) throw new ArrayIndexOutOfBoundsException();
        ensureCapacity(newSize);
        // removeValue and shrinking leave old values behind in these slots. Example: size 5, then
        // setSize(2), then setSize(4) yields zeros at indexes 2 and 3.
        for (int i = this.size; i < newSize; i++) {
            this.values[i] = 0L;
        }
        this.size = newSize;
    }

    public final boolean removeValue(long value) {
        // Only the first match is removed. Example: removing 7 from [4, 7, 9] drops size to 2 and
        // copies index 2 into index 1, giving [4, 9].
        for (int i = 0; i < this.size; i++) {
            if (this.values[i] == value) {
                this.size--;
                System.arraycopy(this.values, i + 1, this.values, i, this.size - i);
                return true;
            }
        }
        return false;
    }

    public final boolean contains(long value) {
        int i = this.size - 1;
        while (i >= 0) {
            if (this.values[i] == value) return true;
            i--;
        }
        return false;
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }

    public final void add(long value) {
        ensureCapacity(this.size + 1);
        this.values[this.size++] = value;
    }
}
