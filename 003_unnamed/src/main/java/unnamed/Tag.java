/*
 * Immutable triple of label, index and level, made through create; toString yields the label. The
 * KIND_ fields are non-final static ints holding the numbers their names spell.
 */
package unnamed;

public final class Tag {
	
	public final String label;
	public final int index;
	public final int level;

	public static Tag create(String label, int index, int level) {
		return new Tag(label, index, level);
	}

	private Tag(String name, int index, int level) {
		this.label = name;
		this.index = index;
		this.level = level;
	}
	
	public final String toString() {
		return label;
	}
	
	public static int KIND_TWO = 2;
	public static int KIND_THREE = 3;
	public static int KIND_FOUR = 4;
	public static int KIND_FIVE = 5;
	public static int KIND_SEVEN = 7;
	public static int KIND_EIGHT = 8;
	
}
