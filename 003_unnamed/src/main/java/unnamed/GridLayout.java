/*
 * Lays out child widgets in a grid of rows and columns, filling each row left to right. The column
 * count is capped by `columns`, and zero puts every child in one row. `withSpacing` builds a
 * single-column grid. `onScroll` makes two passes: the first sizes each child within its cell and
 * records each column's widest and each row's tallest result, and the second places each child at
 * the summed sizes of earlier columns and rows plus spacing. `getWidth`/`getHeight` report the
 * summed minimum sizes, or `Integer.MAX_VALUE` when flag 256/512 is set or any child reports that
 * value. `insertChild` keeps the four size arrays long enough before any layout uses them.
 */
package unnamed;

public final class GridLayout extends ContainerWidget {
	private int spacing;
	/**
	 * Maximum number of columns; 0 means a single row holding all children (one column per child).
	 */
	private int columns;
	/**
	 * Per-column and per-row sizes from the last `onScroll`, indexed by column and row; only the
	 * first cols/rows entries are meaningful.
	 */
	private int[] colWidths;
	private int[] rowHeights;
	/**
	 * Per-column widest and per-row tallest child preferred size, refilled by `computeMinSizes`
	 * before every read.
	 */
	private int[] minColWidths;
	private int[] minRowHeights;

	private GridLayout(int spacing, int columns) {
		this.columns = columns;
	}

	/**
	 * Builds a one-column grid, so children stack vertically with `spacing` between them.
	 */
	public static GridLayout withSpacing(int spacing) {
		GridLayout layout = new GridLayout(0, 1);
		layout.spacing = spacing;
		return layout;
	}
	
	// Wrap-around is never enabled: the mask is always zero.
	private boolean isWrapEnabled(int flag) {
		return (0 & flag) == 0 ? false : true;
	}

	/**
	 * With 5 children and columns 3 this gives 3, and with 2 children it gives 2; it gives 0 when
	 * there are no children.
	 */
	private int getColumnCount() {
		int count = this.getChildCount();
		return this.columns != 0 ? Math.min(count, this.columns) : count;
	}

	private int getRowCount() {
		// Ceiling division: 5 children in 3 columns gives (5+2)/3 = 2 rows.
		return this.columns != 0 ? (this.getChildCount()+this.columns-1)/this.columns : 1;
	}

	public boolean insertChild(Widget child, int index) {
		// Sizes the arrays for the count after insertion and allocates double that, so later
		// inserts rarely reallocate; old contents can be dropped because every use zeroes them
		// first.
		int len = this.getChildCount()+1;
		if (this.colWidths == null || this.colWidths.length < len) {
			this.colWidths = new int[len*2];
		}
		if (this.rowHeights == null || this.rowHeights.length < len) {
			this.rowHeights = new int[len*2];
		}
		if (this.minColWidths == null || this.minColWidths.length < len) {
			this.minColWidths = new int[len*2];
		}
		if (this.minRowHeights == null || this.minRowHeights.length < len) {
			this.minRowHeights = new int[len*2];
		}
		return super.insertChild(child, index); 
	}

	/**
	 * Direction 1 moves up, 2 down, 3 left and 4 right. With 5 children in 3 columns, starting at
	 * 4 (row 1, col 1) and moving right gives index 5, which is past the last child, so it returns
	 * -1.
	 */
	public int nextIndex(int direction, int startIndex) {
		int rows = this.getRowCount();
		int cols = this.getColumnCount();
		int row = startIndex / cols;
		int col = startIndex % cols;
		switch (direction) {
			case 1: row--; break;
			case 2: row++; break;
			case 3: col--; break;
			case 4: col++; break;
			default: return -1;
		}
		if (this.isWrapEnabled(1)) {
			row = (row+rows) % rows;
		}
		if (this.isWrapEnabled(2)) {
			col = (col+cols) % cols;
		}
		if (0 <= row && row < rows && 0 <= col && col < cols) {
			int index = row*cols+col;
			// A cell inside the grid can still be empty on a short last row, so the index is
			// checked against the child count.
			if (index < this.getChildCount() && index != startIndex) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Fills the minimum arrays from each child's preferred size, with child i in row i/cols and
	 * column i%cols.
	 */
	private void computeMinSizes() {
		int children = this.getChildCount();
		int rows = this.getRowCount();
		int cols = this.getColumnCount();
		// Zeroes the column and row entries so the maxima below start fresh.
		RequestQueue.fillRange(this.minColWidths, 0, 0, cols);
		RequestQueue.fillRange(this.minRowHeights, 0, 0, rows);
		for(int i = 0; i < children; ++i) {
			Widget child = this.getChild(i);
			int row = i / cols;
			int col = i % cols;
			this.minColWidths[col] = Math.max(this.minColWidths[col], child.getWidth());
			this.minRowHeights[row] = Math.max(this.minRowHeights[row], child.getHeight());
		}
	}

	public void onScroll(int width, int height) {
		if(this.hasChildren()) {
			int children = this.getChildCount();
			int rows = this.getRowCount();
			int cols = this.getColumnCount();
			// Equal share per cell after spacing: width 100, 3 columns and spacing 5 give
			// (100-10)/3 = 30.
			int availWidth = (width-(cols-1)*this.spacing)/cols;
			int availHeight = (height-(rows-1)*this.spacing)/rows;
			// Flags 256/512 stretch each child to the full cell share instead of the smaller of
			// the share and its column or row minimum.
			boolean ignoreWidth = this.hasFlag(256);
			boolean ignoreHeight = this.hasFlag(512);
			this.computeMinSizes();
			int maxWidth = 0;
			RequestQueue.fillRange(this.colWidths, 0, 0, cols);
			RequestQueue.fillRange(this.rowHeights, 0, 0, rows);
			for(int i = 0; i < children; ++i) {
				Widget child = this.getChild(i);
				int row = i / cols;
				int col = i % cols;
				// For a share of 30 and a column minimum of 20, a non-stretched child is offered
				// 20.
				int subWidth = ignoreWidth ? availWidth : Math.min(availWidth, this.minColWidths[col]);
				int subHeight = ignoreHeight ? availHeight : Math.min(availHeight, this.minRowHeights[row]);
				child.onScroll(subWidth, subHeight);
				// The recorded cell size is the child's resulting size, raised to the offered size
				// when stretching.
				maxWidth = ignoreWidth ? Math.max(subWidth, child.width) : child.width;
				int prevHeight = ignoreHeight ? Math.max(subHeight, child.height) : child.height;
				this.colWidths[col] = Math.max(this.colWidths[col], maxWidth);
				this.rowHeights[row] = Math.max(this.rowHeights[row], prevHeight);
			}
			// Positions are set in a second pass because a child's x and y depend on the final
			// widths of all earlier columns and heights of earlier rows, which later children may
			// still enlarge.
			for(int i = 0; i < children; ++i) {
				Widget child = this.getChild(i);
				int row = i / cols;
				int col = i % cols;
				// With colWidths [30, 40] and spacing 5, column 2 starts at 70 + 10 = 80.
				int x = RequestQueue.sumRange(this.colWidths, 0, col) + this.spacing*col;
				int y = RequestQueue.sumRange(this.rowHeights, 0, row) + this.spacing*row;
				child.alignTo(x, y, this.colWidths[col], this.rowHeights[row]);
			}
			this.setSize(RequestQueue.sumRange(this.colWidths, 0, cols) + (cols-1)*this.spacing,
						  RequestQueue.sumRange(this.rowHeights, 0, rows) + (rows-1)*this.spacing);
		} else {
			// With no children, `getWidth`/`getHeight` return 0 unless their flag is set, so the
			// size is 0 or the requested bound.
			this.setSize(Math.min(width, this.getWidth()), Math.min(height, this.getHeight()));
		}
	}

	public int getHeight() {
		// Flag 512 marks the grid as filling whatever height it is given.
		if (this.hasFlag(512)) return Integer.MAX_VALUE;
		if(this.hasChildren()) {
			this.computeMinSizes();
			for(int i = 0; i < this.getRowCount(); ++i) {
				// A child reporting `MAX_VALUE` is treated as unbounded, and returning early keeps
				// the sum below from overflowing.
				if(this.minRowHeights[i] == Integer.MAX_VALUE) return Integer.MAX_VALUE;
			}
			int rows = this.getRowCount();
			return RequestQueue.sumRange(this.minRowHeights, 0, rows) + this.spacing*(rows-1);
		}
		return 0;
	}

	public int getWidth() {
		// Flag 256 marks the grid as filling whatever width it is given.
		if (this.hasFlag(256)) return Integer.MAX_VALUE;
		if(this.hasChildren()) {
			this.computeMinSizes();
			for(int i = 0; i < this.getColumnCount(); ++i) {
				if(this.minColWidths[i] == Integer.MAX_VALUE) return Integer.MAX_VALUE;
			}
			int cols = this.getColumnCount();
			return RequestQueue.sumRange(this.minColWidths, 0, cols) + this.spacing*(cols-1);
		}
		return 0;
	}
}
