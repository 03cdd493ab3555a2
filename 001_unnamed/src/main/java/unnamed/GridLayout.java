/*
 * Lays out child widgets in a row-major grid with a fixed spacing between cells, so child k sits
 * at row k / columnCount and column k % columnCount. insertItem grows the four sizing arrays
 * before each child is added. computeMinSizes fills the per-column and per-row minimums from each
 * child's reported size. onVerticalChange offers each child a cell, keeps the largest result per
 * column and row, then places every child using running sums of those sizes. nextIndex maps a
 * direction code to a neighboring child index.
 */
package unnamed;

public final class GridLayout extends WidgetGroup {
  private int spacing; // pixels
  private int columns; // number of columns in the grid

  /**
   * Final per-column and per-row sizes written by onVerticalChange; like the minimum arrays,
   * insertItem sizes these to more than the child count.
   */
  private int[] columnWidths;  // pixels; the width of each column
  private int[] rowHeights;    // pixels

  /** Cache the minimum column widths and row heights. */
  private int[] columnMinWidths;
  private int[] rowMinHeights;

  private GridLayout(int rows, int columns) {
    this.columns = columns;
  }

  /**
   * Builds a one-column grid, so each child gets its own row: with 3 children getColumnCount gives
   * 1 and getRowCount gives 3.
   */
  public static GridLayout ofSpacing(int spacing) {
    GridLayout grid = new GridLayout(0, 1);
    grid.spacing = spacing;
    return grid;
  }

  /** Wrapping around the grid edges is disabled in every direction. */
  private boolean isWrapped(int direction) {
    return false;
  }

  private int getColumnCount() {
    int count = getChildCount();

    // A columns value of 0 puts every child in one row; otherwise the count is capped, so 2
    // children with columns 3 give 2 columns.
    return columns != 0 ? Math.min(count, columns) : count;
  }

  private int getRowCount() {
    // Ceiling division: 7 children with columns 3 give (7 + 2) / 3 = 3 rows, the last holding one
    // child.
    return columns != 0 ? (getChildCount() + columns - 1) / columns : 1;
  }

  public boolean insertItem(Widget widget, int index) {
    // Each array is reallocated to twice the needed length before the child is added, so any row
    // or column index of the larger grid stays in range; the old contents are dropped, and the
    // layout methods recompute them.
    if (columnWidths == null
        || columnWidths.length < getChildCount() + 1) {
      columnWidths = new int[2 * (getChildCount() + 1)];
    }
    if (rowHeights == null
        || rowHeights.length < getChildCount() + 1) {
      rowHeights = new int[2 * (getChildCount() + 1)];
    }
    if (columnMinWidths == null
        || columnMinWidths.length < getChildCount() + 1) {
      columnMinWidths = new int[2 * (getChildCount() + 1)];
    }
    if (rowMinHeights == null
        || rowMinHeights.length < getChildCount() + 1) {
      rowMinHeights = new int[2 * (getChildCount() + 1)];
    }

    return super.insertItem(widget, index);
  }

  /**
   * Direction 1 decrements the row, 2 increments it, 3 decrements the column and 4 increments it;
   * any other code gives -1. A target off the grid, past the last child of a partial final row, or
   * equal to current also gives -1. Example: 7 children in 3 columns, current 5 is row 1 column 2;
   * direction 2 gives index 8, not below 7, so -1.
   */
  public int nextIndex(int direction, int current) {
    int rowCount = getRowCount();
    int columnCount = getColumnCount();
    // With no children there is no cell to move to, and the divisions below would divide by zero.
    if (columnCount == 0) {
      return -1;
    }
    int row = current / columnCount;
    int column = current % columnCount;

    switch (direction) {
      case 1:
        row--;
        break;

      case 2:
        row++;
        break;

      case 3:
        column--;
        break;

      case 4:
        column++;
        break;

      default:
        return -1;
    }

    if (isWrapped(1)) {
      row = (row + rowCount) % rowCount;
    }
    if (isWrapped(2)) {
      column = (column + columnCount) % columnCount;
    }

    if (row >= 0 && row < rowCount
        && column >= 0 && column < columnCount) {
      int index = row * columnCount + column;
      if (index < getChildCount() && index != current) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Zeroes the first columnCount and rowCount entries, then keeps per column and per row the
   * largest getWidth and getHeight among its children. getWidth and getHeight below call this too,
   * so each of those calls overwrites the cached minimums.
   */
  private void computeMinSizes() {
    int child;
    int count = getChildCount();
    int rowCount = getRowCount();
    int columnCount = getColumnCount();

    TileRequest.fillRange(columnMinWidths, 0, 0, columnCount);
    TileRequest.fillRange(rowMinHeights, 0, 0, rowCount);

    for (child = 0; child < count; child++) {
      Widget widget = getChild(child);
      int row = child / columnCount;
      int column = child % columnCount;
      columnMinWidths[column] = Math.max(columnMinWidths[column],
          widget.getWidth());
      rowMinHeights[row] = Math.max(rowMinHeights[row],
          widget.getHeight());
    }
  }

  public void onVerticalChange(int parentWidth, int parentHeight) {
    // With no children getWidth and getHeight return 0 unless flag 256 or 512 makes them
    // Integer.MAX_VALUE, so each axis becomes 0 or the parent's size.
    if (!hasChildren()) {
      setSize(Math.min(parentWidth, getWidth()),
          Math.min(parentHeight, getHeight()));
      return;
    }

    int count = getChildCount();
    int columnCount = getColumnCount();
    int rowCount = getRowCount(); // rows in the grid
    // Even share per cell after the gaps: parent width 100, spacing 5 and 3 columns give (100 -
    // 10) / 3 = 30.
    int width = (parentWidth - spacing * (columnCount - 1)) / columnCount;
    int height = (parentHeight - spacing * (rowCount - 1)) / rowCount;
    int child, i, j;
    boolean isHorizontallyExpanded = hasFlag(256);
    boolean isVerticallyExpanded = hasFlag(512);

    computeMinSizes();

    // These arrays hold the final sizes for each row and column.
    TileRequest.fillRange(columnWidths, 0, 0, columnCount);
    TileRequest.fillRange(rowHeights, 0, 0, rowCount);

    for (child = 0; child < count; child++) {
      Widget widget = getChild(child);
      int row = child / columnCount;
      int column = child % columnCount;

      // Without the flag a cell is offered at most its column's minimum width; the child's actual
      // width is read back after its own onVerticalChange.
      int targetWidth = isHorizontallyExpanded
          ? width
          : Math.min(width, columnMinWidths[column]);

      int targetHeight = isVerticallyExpanded
          ? height
          : Math.min(height, rowMinHeights[row]);

      widget.onVerticalChange(targetWidth, targetHeight);
      int preferredWidth = isHorizontallyExpanded
          ? Math.max(width, widget.width)
          : widget.width;

      int preferredHeight = isVerticallyExpanded
          ? Math.max(height, widget.height)
          : widget.height;

      // Every child of a column must be measured before any child is placed, which is why
      // placement runs in a second loop.
      columnWidths[column] = Math.max(columnWidths[column],
          preferredWidth);
      rowHeights[row] = Math.max(rowHeights[row], preferredHeight);
    }

    // Do final layout of children
    for (child = 0; child < count; child++) {
      Widget widget = getChild(child);
      i = child / columnCount;
      j = child % columnCount;

      // The offset is the sumRange of columnWidths from 0 to j plus one spacing per gap crossed:
      // widths 30 and 40 with spacing 5 put column 2 at 30 + 40 + 10 = 80.
      int offsetX = TileRequest.sumRange(columnWidths, 0, j)
          + spacing * j;
      int offsetY = TileRequest.sumRange(rowHeights, 0, i) + spacing * i;

      widget.alignInside(offsetX, offsetY, columnWidths[j],
          rowHeights[i]);
    }

    int totalWidth = TileRequest.sumRange(columnWidths, 0, columnCount)
        + spacing * (columnCount - 1);
    int totalHeight =
        TileRequest.sumRange(rowHeights, 0, rowCount)
        + spacing * (rowCount - 1);

    setSize(totalWidth, totalHeight);
  }

  public int getHeight() {
    // A row of unbounded height makes the whole grid unbounded and keeps the sum from overflowing;
    // otherwise rows of 20 and 30 with spacing 4 give 54.
    if (hasFlag(512)) {
      return Integer.MAX_VALUE;
    } else if (!hasChildren()) {
      return 0;
    } else {
      int child;

      computeMinSizes();
      for (child = 0; child < getRowCount(); child++) {
        if (rowMinHeights[child] == Integer.MAX_VALUE) {
          return Integer.MAX_VALUE;
        }
      }
      child = getRowCount();
      return TileRequest.sumRange(rowMinHeights, 0, child)
        + spacing * (child - 1);
    }
  }

  public int getWidth() {
    // Mirrors getHeight across columns, with flag 256 in place of 512.
    if (hasFlag(256)) {
      return Integer.MAX_VALUE;
    } else if (!hasChildren()) {
      return 0;
    } else {
      int child;
      computeMinSizes();
      for (child = 0; child < getColumnCount(); child++) {
        if (columnMinWidths[child] == Integer.MAX_VALUE) {
          return Integer.MAX_VALUE;
        }
      }
      child = getColumnCount();
      return TileRequest.sumRange(columnMinWidths, 0, child)
        + spacing * (child - 1);
    }
  }
}
