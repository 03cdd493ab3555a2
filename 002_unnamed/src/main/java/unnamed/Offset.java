package unnamed;

/**
 * A mutable pixel offset (x to the right, y down), filled in by the map and pointer code.
 */
public class Offset {
	public int x;
	public int y;

	public Offset() {
	}

	public Offset(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
