/*
 * Lays out an HTML table box. The constructor gathers row boxes at the front of the inherited
 * children list and cell boxes after them. layoutTable places cells on a grid, sizes columns from
 * the cells' minimum, extra and maximum widths, then positions cells and stretches them to row
 * heights. measure runs only the sizing half and stores minWidth and maxWidth, while layout runs
 * the full pass and reports outerHeight to a LineLayout. advanceSpanSlots closes each row, using
 * per-column span counters and height offsets so that cells spanning rows are stretched once their
 * last row ends.
 */
package unnamed;

final public class TableLayout extends HtmlBox {
    
    /**
     * Number of row boxes (display keyword 1208) kept at the front of children; cell boxes start
     * at this index, so every cell lookup adds it.
     */
    private int insertedCount;
    
    public final void measure(int width) {
        measured = true;
        // measureOnly makes layoutTable stop after summing column widths and fill minWidth and
        // maxWidth instead of positioning cells; width is only the base for resolving style
        // lengths.
        layoutTable(width, false, true);
    }
    
    public TableLayout(HtmlElement tableElement) {
        super(tableElement, false);
        // collectCells runs only here, so insertedCount and the order of children are set once,
        // and layoutTable relies on row boxes coming before cells.
        collectCells(tableElement);
    }
    
    public final void layout(int width, LineLayout target,
                               boolean shrinkToFit) {
        // A repeat call with the same width and no target reuses the last layout; a non-null
        // target always forces a full pass so that its advance receives the current height.
        if (!laidOut || width != availableWidth || target != null) {
            laidOut = true;
            availableWidth = width;
            layoutTable(width, shrinkToFit, false);
            if (target != null)
                target.advance(outerHeight);
        }
    }
    
    /**
     * Walks element children (type 1) depth-first. A keyword-1214 child becomes a cell box
     * appended at the end and is not searched further. Any other child is searched recursively,
     * and a keyword-1208 child is also inserted as a row box at position insertedCount, which
     * keeps row boxes in document order ahead of all cells.
     */
    private void collectCells(HtmlElement parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildType(i) == 1) {
                HtmlElement child
                    = parent.getChild(i);
                int display = child.style.getKeyword(5);
                if (display == 1214)
                    children.addElement(new HtmlBox(child,
                                                  new boolean[] {
                                                      false, true
                                                  }));
                else {
                    if (display == 1208)
                        children.insertElementAt((new HtmlBox
                                               (child, false)),
                                              insertedCount++);
                    collectCells(child);
                }
            }
        }
    }
    
    /*
     * Closes the current row: cells whose row span ends here are stretched
     * to the tallest of them, and every occupied slot moves down one row.
     */
    private static int advanceSpanSlots(HtmlBox[] rowCells,
                                        StringBuffer spans,
                                        int[] offsets) {
        // Only cells whose slot counter is exactly 1 set the height, each measured minus the
        // height its earlier rows already gave it. Example: a 50-high cell spanning two rows
        // beside 20-high cells gives a first row of 20 (its offset becomes 20, its counter 1),
        // then a second row of max(50 − 20, others) = 30.
        int rowHeight = 0;
        for (int col = 0; col < rowCells.length; col++) {
            char remaining = spans.charAt(col);
            HtmlBox cell = rowCells[col];
            if (remaining == '\001' && cell != null)
                rowHeight = (Math.max
                             (rowHeight, cell.outerHeight - offsets[col]));
        }
        for (int col = 0; col < rowCells.length; col++) {
            char remaining = spans.charAt(col);
            HtmlBox cell = rowCells[col];
            if (remaining == '\001' && cell != null) {
                // The cell's outer height and height both grow by the same delta, which
                // alignChildrenVertically also receives.
                int oldHeight = cell.outerHeight;
                cell.outerHeight = rowHeight + offsets[col];
                cell.alignChildrenVertically((cell
                                              .outerHeight) - oldHeight);
                cell.setHeight((cell.height
                                + (cell.outerHeight)
                                - oldHeight));
                // Clearing the slot stops the cell being stretched again; only a cell's first
                // column holds it, so its other columns stay null and are skipped.
                rowCells[col] = null;
            }
            // Every still-occupied slot, including the one just finished, counts down and adds
            // this row's height to its offset, which the next row subtracts from the cell's
            // height.
            if (remaining > 0) {
                spans.setCharAt(col, (char) (remaining - 1));
                offsets[col] += rowHeight;
            }
        }
        // The height is at least 0, and a row in which no cell ends has height 0.
        return rowHeight;
    }
    
    private void layoutTable(int width, boolean shrinkToFit, boolean measureOnly) {
        // Each character holds how many more rows a column slot stays occupied.
        StringBuffer spans = new StringBuffer();
        NodeStyle tableStyle = element.style;
        // Each inset sums three style lengths for one side, all resolved against the full width;
        // lengths 41 and 39 are read again below as the left and right margins.
        int leftInset = (tableStyle.resolveLength(41, width)
                         + tableStyle.resolveLength(46, width)
                         + tableStyle.resolveLength(27, width));
        int rightInset = (tableStyle.resolveLength(39, width)
                          + tableStyle.resolveLength(44, width)
                          + tableStyle.resolveLength(25, width));
        int topInset = (tableStyle.resolveLength(38, width)
                        + tableStyle.resolveLength(43, width)
                        + tableStyle.resolveLength(24, width));
        int bottomInset = (tableStyle.resolveLength(40, width)
                           + tableStyle.resolveLength(45, width)
                           + tableStyle.resolveLength(26, width));
        int contentWidth;
        // contentWidth is the width columns may fill: the box's maximum width for shrink-to-fit,
        // otherwise style length 52 when the table has that flag, else width less both insets.
        if (!shrinkToFit) {
            if (!tableStyle.hasFlag(52, true))
                contentWidth = width - leftInset - rightInset;
            else
                contentWidth = tableStyle.resolveLength(52, width);
        } else
            contentWidth = getMaxWidth(width);
        int column = 0;
        HtmlElement currentRow = null;
        int cellCount = children.size() - insertedCount;
        int[] cellColumns = new int[cellCount];
        int[] cellRows = new int[cellCount];
        int[] colSpans = new int[cellCount];
        int[] rowSpans = new int[cellCount];
        int row = 0;
        for (int n = 0; n < cellCount; n++) {
            HtmlElement cellElement
                = (((HtmlBox)
                    children.elementAt(insertedCount + n)).element);
            // Row breaks come from the parent element. A cell whose parent differs from the
            // previous cell's starts a new row, and every nonzero slot counter drops by one so
            // that slots freed by ended row spans can be reused.
            if (currentRow != null) {
                if (currentRow != cellElement.parent) {
                    int k = 0;
                    row++;
                    column = 0;
                    currentRow = cellElement.parent;
                    while (k < spans.length()) {
                        char c = spans.charAt(k);
                        if (c > 0)
                            spans.setCharAt(k,
                                            (char) (c - 1));
                        k++;
                    }
                }
            } else
                currentRow = cellElement.parent;
            // Skip slots still held by row spans from rows above.
            while (column < spans.length()
                   && spans.charAt(column) > 0)
                column++;
            // Both spans are clamped to at least 1, with caps of 65534 rows and 1000 columns; each
            // row span is stored as one char counter.
            int rowSpan
                = Math.min(Math.max(cellElement.getIntAttribute("rowspan", 1), 1),
                           65534);
            int colSpan
                = Math.min(Math.max(cellElement.getIntAttribute("colspan", 1), 1),
                           1000);
            cellColumns[n] = column;
            cellRows[n] = row;
            colSpans[n] = colSpan;
            rowSpans[n] = rowSpan;
            // Grow the slot string so the span fits; the filler 1s are overwritten right away, and
            // the final length becomes the column count.
            while (spans.length() < column + colSpan)
                spans.append((char) 1);
            for (int k = 0; k < colSpan; k++)
                spans.setCharAt(column++, (char) rowSpan);
        }
        int columnCount = spans.length();
        int[] columnWidths = new int[columnCount];
        int[] extraWidths = new int[columnCount];
        int[] maxWidths = new int[columnCount];
        boolean[] fixedWidths = new boolean[columnCount];
        // Only single-column cells set a column's own minimum, extra and maximum width, taking the
        // largest over its cells; a cell style flag 52 marks the column fixed.
        for (int n = 0; n < cellCount; n++) {
            if (colSpans[n] == 1) {
                HtmlBox cell
                    = ((HtmlBox)
                       children.elementAt(insertedCount + n));
                int col = cellColumns[n];
                columnWidths[col] = Math.max(columnWidths[col],
                                             (cell.getMinWidth
                                              (contentWidth)));
                extraWidths[col] = Math.max(extraWidths[col],
                                            (cell.getExtraWidth
                                             (contentWidth)));
                maxWidths[col] = Math.max(maxWidths[col],
                                          (cell.getMaxWidth
                                           (contentWidth)));
                NodeStyle cellStyle = cell.element.style;
                fixedWidths[col] |= cellStyle.hasFlag(52, false);
            }
        }
        // Spread the widths of cells spanning several columns over those columns.
        for (int n = 0; n < cellCount; n++) {
            HtmlBox cell
                = ((HtmlBox)
                   children.elementAt(insertedCount + n));
            if (colSpans[n] > 1) {
                int flexibleCount = 0;
                int firstColumn = cellColumns[n];
                int span = colSpans[n];
                int spanMin = 0;
                int spanMax = 0;
                for (int k = 0; k < span; k++) {
                    spanMin += columnWidths[firstColumn + k];
                    spanMax += maxWidths[firstColumn + k];
                    if (!fixedWidths[firstColumn + k])
                        flexibleCount++;
                }
                int divisor;
                // The shortfall goes only to flexible columns, or is shared by all spanned columns
                // when every one is fixed.
                if (flexibleCount != 0)
                    divisor = flexibleCount;
                else
                    divisor = span;
                // Shares round up and never go below 0. A cell needing 61 more over two columns
                // adds 31 to each, so the span may end slightly wider than the cell.
                int minShare = Math.max(((cell.getMinWidth(contentWidth)
                                          - spanMin + divisor - 1)
                                         / divisor),
                                        0);
                int maxShare = Math.max(((cell.getMaxWidth(contentWidth)
                                          - spanMax + divisor - 1)
                                         / divisor),
                                        0);
                for (int k = 0; k < span; k++) {
                    // divisor equals span either when no column is flexible or when all are, and
                    // in both cases every spanned column grows.
                    if (divisor == span || !fixedWidths[firstColumn + k]) {
                        columnWidths[firstColumn + k] += minShare;
                        maxWidths[firstColumn + k] += maxShare;
                    }
                }
            }
        }
        int totalMax = 0;
        int totalExtra = 0;
        int totalMin = 0;
        for (int col = 0; col < columnCount; col++) {
            totalMin += columnWidths[col];
            // A column's extra width is raised to at least its minimum, and a fixed column's
            // maximum is replaced by its extra width.
            extraWidths[col] = Math.max(columnWidths[col], extraWidths[col]);
            totalExtra += extraWidths[col];
            maxWidths[col] = !fixedWidths[col] ? maxWidths[col] : extraWidths[col];
            totalMax += maxWidths[col];
        }
        if (!measureOnly) {
            // When even the maximum widths fit, columns start at their maxima and totalMin becomes
            // totalMax, which also turns off the surplus step below since it needs totalMax >
            // totalMin.
            if (totalMax < contentWidth) {
                totalMin = totalMax;
                System.arraycopy(maxWidths, 0, columnWidths, 0, columnCount);
            }
            int usedWidth;
            // Width up to totalExtra is split in proportion to each column's gap between extra and
            // current width. Integer division truncates, e.g. 10 spread over gaps 1 and 2 gives 3
            // and 6, so usedWidth can end below the target.
            if (contentWidth > totalMin && totalExtra > totalMin) {
                usedWidth = totalMin;
                int remaining = Math.min(contentWidth, totalExtra) - totalMin;
                for (int col = 0; col < columnCount; col++) {
                    int share = ((extraWidths[col] - columnWidths[col]) * remaining
                                 / (totalExtra - totalMin));
                    usedWidth += share;
                    columnWidths[col] += share;
                }
            } else
                usedWidth = totalMin;
            // Width beyond totalExtra goes to flexible columns in proportion to their maximum
            // widths.
            if (contentWidth > totalExtra && totalMax > totalMin) {
                int surplus = contentWidth - totalExtra;
                for (int col = 0; col < columnCount; col++) {
                    if (!fixedWidths[col]) {
                        int share = maxWidths[col] * surplus / totalMax;
                        usedWidth += share;
                        columnWidths[col] += share;
                    }
                }
            }
            // With table flag 52, width still unused is split evenly over all columns and the
            // remainder dropped; totalMax > 0 implies at least one column, so the division is
            // never by zero.
            if (tableStyle.hasFlag(52, true) && totalMax > 0 && contentWidth > usedWidth) {
                int padding = (contentWidth - usedWidth) / columnCount;
                for (int col = 0; col < columnCount; col++) {
                    usedWidth += padding;
                    columnWidths[col] += padding;
                }
            }
            outerWidth = usedWidth + leftInset + rightInset;
            leftMargin = tableStyle.resolveLength(41, width);
            rightMargin = tableStyle.resolveLength(39, width);
            // With keyword 1001 on both sides and no shrink-to-fit, the leftover width is split
            // evenly into both margins and added to outerWidth.
            if (!shrinkToFit && tableStyle.getKeyword(41) == 1001
                && tableStyle.getKeyword(39) == 1001) {
                rightMargin
                    = (width - leftInset - rightInset - usedWidth) / 2;
                leftMargin = rightMargin;
                outerWidth += leftMargin + rightMargin;
            }
            HtmlBox[] rowCells
                = new HtmlBox[columnCount];
            int y = 0;
            int[] offsets = new int[columnCount];
            int currentRowIndex = 0;
            int x = leftMargin;
            int slot = 0;
            // Slot counters are reused to track row spans during placement, so they start at zero.
            for (int k = 0; k < spans.length(); k++)
                spans.setCharAt(k, '\0');
            // Cells are appended in grid order; row boxes go back in at the front once row heights
            // are known.
            removeAllChildren();
            StringBuffer rowHeights = new StringBuffer();
            for (int n = 0; n < cellCount; n++) {
                HtmlBox cell
                    = ((HtmlBox)
                       children.elementAt(insertedCount + n));
                appendChild(cell);
                // A new row index closes the previous row, recording its height and moving y down.
                if (currentRowIndex != cellRows[n]) {
                    int rowHeight = advanceSpanSlots(rowCells,
                                                     spans, offsets);
                    rowHeights.append((char) rowHeight);
                    y += rowHeight;
                    slot = 0;
                    x = leftMargin;
                    currentRowIndex = cellRows[n];
                }
                // Advance x over the widths of columns before the cell's column; slots skipped
                // here are held by row spans from above.
                while (cellColumns[n] > slot)
                    x += columnWidths[slot++];
                rowCells[slot] = cell;
                // The offset starts at 0, and advanceSpanSlots adds each passed row's height until
                // the cell's last row.
                offsets[slot] = 0;
                cell.setX(leftInset + x);
                int cellWidth = 0;
                int spanSlot = slot;
                cell.setY(topInset + y);
                // The cell's width is the sum of its spanned columns' widths, and each of its
                // slots is marked with its row span.
                for (int k = 0; k < colSpans[n]; k++) {
                    cellWidth += columnWidths[slot++];
                    spans.setCharAt(spanSlot++, (char) rowSpans[n]);
                }
                cell.layout(cellWidth, null, false);
                x += cellWidth;
            }
            // The last row is closed after the loop; with no cells this still records one row of
            // height 0.
            int lastRowHeight = advanceSpanSlots(rowCells, spans,
                                                 offsets);
            rowHeights.append((char) lastRowHeight);
            int offset = 0;
            // The k-th row box gets the k-th row's height, the running offset as its top and the
            // used width; rows beyond the number of row boxes only add to the offset.
            for (int k = 0; k < rowHeights.length(); k++) {
                int rowHeight = rowHeights.charAt(k);
                if (k < insertedCount) {
                    HtmlBox rowBox
                        = (HtmlBox) children.elementAt(k);
                    rowBox.offsetX = rowBox.offsetY
                        = 0;
                    rowBox.outerWidth = usedWidth;
                    rowBox.outerHeight = rowHeight;
                    rowBox.setBounds(0, offset, usedWidth, rowHeight);
                    insertChild(rowBox, k);
                }
                offset += rowHeight;
            }
            // Table height is the summed row heights plus the top and bottom insets.
            outerHeight = topInset + offset + bottomInset;
            setWidth(outerWidth);
            setHeight(outerHeight);
        } else {
            // Measuring reports widths after span spreading but before any spreading to
            // contentWidth.
            minWidth = totalMin;
            maxWidth = totalMax;
        }
    }
}
