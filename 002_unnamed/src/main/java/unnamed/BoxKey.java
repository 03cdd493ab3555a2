/*
 * Identifies one traffic segment of a tile by its owner key, column, level, row and index. readAll
 * builds the keys from a stream, and isValid and isNone sort keys by the index taken from the
 * speed byte.
 */
package unnamed;

public final class BoxKey {
    private TileKey owner;
    public int index;
    public int row;
    public int column;
    public int level;

    /**
     * Rows outside 0 to 360 inclusive are rejected, so a heading of 361 or -1 throws
     * IllegalArgumentException.
     */
    public BoxKey(TileKey owner, int column, int level, int row, int index) {
        if (row < 0 || row > 360) {
            throw new IllegalArgumentException("Azi wrong: " + row);
        }
        this.owner = owner;
        this.column = column;
        this.level = level;
        this.row = row;
        this.index = index;
    }

    /**
     * A short count, then per segment of the tile's traffic: x and y in the tile, its heading
     * (0 to 360) as shorts, and a signed speed byte (negative: unknown, -2: none).
     */
    public static BoxKey[] readAll(TileKey owner, java.io.DataInput in) throws java.io.IOException {
        // The count is unsigned, so it runs from 0 (an empty array) to 65535. x goes to column, y
        // to level, heading to row and the speed byte to index. A bad heading throws partway
        // through and leaves the input partly read.
        BoxKey[] keys = new BoxKey[in.readUnsignedShort()];
        for (int i = 0; i < keys.length; i++) {
            short x = in.readShort();
            short y = in.readShort();
            short heading = in.readShort();
            keys[i] = new BoxKey(owner, x, y, heading, in.readByte());
        }
        return keys;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other != null && getClass() == other.getClass()) {
                BoxKey boxKey = (BoxKey) other;

                // Equal only when all four ints match and both owners are null or equal by the
                // owner's own equals.
                if (this.row == boxKey.row
                        && this.index == boxKey.index
                        && this.column == boxKey.column
                        && this.level == boxKey.level) {

                    if (this.owner == null) {
                        if (boxKey.owner == null) {
                            return true;
                        }
                    } else if (this.owner.equals(boxKey.owner)) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public final int hashCode() {
        // The result is ((31*(31*index+row) + ownerHash)*31 + column)*31 + level, using the
        // owner's hash field, or 0 when there is no owner.
        int hash = 31 * (31 * this.index + this.row);

        int ownerHash;
        if (this.owner != null) {
            ownerHash = this.owner.hash;
        } else {
            ownerHash = 0;
        }

        return 31 * (31 * (hash + ownerHash) + this.column) + this.level;
    }

    public final boolean isValid() {
        boolean result;
        // Index 0 and up is valid; speed bytes -1 and -2 are not, and only -2 counts as none.
        if (this.index >= 0) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public final boolean isNone() {
        boolean result;
        if (this.index == -2) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }
}
