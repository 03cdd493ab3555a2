package unnamed;

/**
 * The box of an HTML table: it collects the row and cell boxes once and lays the cells out on a
 * grid of columns, honouring colspan and rowspan.
 */
final public class TableBox extends FormBox {
    
    private int insertedCount;
    
    public final void computeSize(int width) {
        sizeValid = true;
        layoutTable(width, false, true);
    }
    
    public TableBox(Element tableElement) {
        super(tableElement, false);
        // Cells are collected once here, and every later layoutBox reuses the same boxes.
        collectCells(tableElement);
    }
    
    public final void layoutBox(int width, LayoutListener target,
                               boolean shrinkToFit) {
        // Layout is redone on the first call, when the width changes, or whenever a target is
        // passed to receive the new height.
        if (!laidOut || width != availWidth || target != null) {
            laidOut = true;
            availWidth = width;
            layoutTable(width, shrinkToFit, false);
            if (target != null)
                target.advance(outerHeight);
        }
    }
    
    private void collectCells(Element parent) {
        for (int i = 0; i < parent.childCount(); i++) {
            if (parent.nodeType(i) == 1) {
                Element child
                    = parent.childAt(i);
                int display = child.style.getInt(5);
                if (display == 1214)
                    contentItems.addElement(new FormBox(child,
                                                  new boolean[] {
                                                      false, true
                                                  }));
                else {
                    // Inserting at insertedCount++ keeps these boxes in document order and ahead
                    // of every cell. layoutTable relies on this when it skips the first
                    // insertedCount entries.
                    if (display == 1208)
                        contentItems.insertElementAt((new FormBox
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
    private static int advanceSpanSlots(FormBox[] rowCells,
                                        StringBuffer spans,
                                        int[] offsets) {
        int rowHeight = 0;
        for (int col = 0; col < rowCells.length; col++) {
            char remaining = spans.charAt(col);
            FormBox cell = rowCells[col];
            // Only slots whose span ends in this row and whose cell started there set the height.
            // offsets[col] holds the rows already passed, so a two-row cell 100 high after a 40
            // row asks for 60.
            if (remaining == '\001' && cell != null)
                rowHeight = (Math.max
                             (rowHeight, cell.outerHeight - offsets[col]));
        }
        for (int col = 0; col < rowCells.length; col++) {
            char remaining = spans.charAt(col);
            FormBox cell = rowCells[col];
            if (remaining == '\001' && cell != null) {
                int oldHeight = cell.outerHeight;
                cell.outerHeight = rowHeight + offsets[col];
                cell.alignVertically((cell
                                              .outerHeight) - oldHeight);
                cell.setHeight((cell.height
                                + (cell.outerHeight)
                                - oldHeight));
                rowCells[col] = null;
            }
            // Every occupied slot counts down one row and adds this row's height to its offset,
            // including slots whose cell spans further.
            if (remaining > 0) {
                spans.setCharAt(col, (char) (remaining - 1));
                offsets[col] += rowHeight;
            }
        }
        return rowHeight;
    }
    
    private void layoutTable(int width, boolean shrinkToFit, boolean measureOnly) {
        // Each character holds how many more rows a column slot stays occupied.
        StringBuffer spans = new StringBuffer();
        Style tableStyle = element.style;
        int leftInset = (tableStyle.getIntScaled(41, width)
                         + tableStyle.getIntScaled(46, width)
                         + tableStyle.getIntScaled(27, width));
        int rightInset = (tableStyle.getIntScaled(39, width)
                          + tableStyle.getIntScaled(44, width)
                          + tableStyle.getIntScaled(25, width));
        int topInset = (tableStyle.getIntScaled(38, width)
                        + tableStyle.getIntScaled(43, width)
                        + tableStyle.getIntScaled(24, width));
        int bottomInset = (tableStyle.getIntScaled(40, width)
                           + tableStyle.getIntScaled(45, width)
                           + tableStyle.getIntScaled(26, width));
        int contentWidth;
        // With shrinkToFit the content width is the max width for width. Otherwise it is style
        // length 52 if set, else width minus both insets.
        if (!shrinkToFit) {
            if (!tableStyle.getFlag(52, true))
                contentWidth = width - leftInset - rightInset;
            else
                contentWidth = tableStyle.getIntScaled(52, width);
        } else
            contentWidth = getMinHeight(width);
        int column = 0;
        Element currentRow = null;
        // Only the entries after the row boxes are cells.
        int cellCount = contentItems.size() - insertedCount;
        int[] cellColumns = new int[cellCount];
        int[] cellRows = new int[cellCount];
        int[] colSpans = new int[cellCount];
        int[] rowSpans = new int[cellCount];
        int row = 0;
        for (int n = 0; n < cellCount; n++) {
            Element cellElement
                = (((FormBox)
                    contentItems.elementAt(insertedCount + n)).element);
            if (currentRow != null) {
                // A new row starts when a cell's parent element changes. Every slot then loses one
                // remaining row, which frees those whose span has ended.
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
            // Row spans are stored as chars in spans, so they are capped within the char range;
            // col spans are capped to bound how far spans can grow.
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
        for (int n = 0; n < cellCount; n++) {
            if (colSpans[n] == 1) {
                FormBox cell
                    = ((FormBox)
                       contentItems.elementAt(insertedCount + n));
                int col = cellColumns[n];
                columnWidths[col] = Math.max(columnWidths[col],
                                             (cell.getMinWidth
                                              (contentWidth)));
                extraWidths[col] = Math.max(extraWidths[col],
                                            (cell.getStyledWidth
                                             (contentWidth)));
                maxWidths[col] = Math.max(maxWidths[col],
                                          (cell.getMinHeight
                                           (contentWidth)));
                Style cellStyle = cell.element.style;
                fixedWidths[col] |= cellStyle.getFlag(52, false);
            }
        }
        // Spread the widths of cells spanning several columns over those columns.
        for (int n = 0; n < cellCount; n++) {
            FormBox cell
                = ((FormBox)
                   contentItems.elementAt(insertedCount + n));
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
                if (flexibleCount != 0)
                    divisor = flexibleCount;
                else
                    divisor = span;
                // The spanning cell's shortfall over its columns' sum is split with rounding up,
                // so together the columns reach at least its width: 100 over three columns summing
                // to 70 gives (30 + 2) / 3 = 10 each.
                int minShare = Math.max(((cell.getMinWidth(contentWidth)
                                          - spanMin + divisor - 1)
                                         / divisor),
                                        0);
                int maxShare = Math.max(((cell.getMinHeight(contentWidth)
                                          - spanMax + divisor - 1)
                                         / divisor),
                                        0);
                for (int k = 0; k < span; k++) {
                    // When every spanned column is fixed, all of them get the share; otherwise
                    // fixed columns keep their width.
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
            extraWidths[col] = Math.max(columnWidths[col], extraWidths[col]);
            totalExtra += extraWidths[col];
            // Fixed columns use their extra width as their max.
            maxWidths[col] = !fixedWidths[col] ? maxWidths[col] : extraWidths[col];
            totalMax += maxWidths[col];
        }
        if (!measureOnly) {
            // When every column fits at its max width, the max widths become the starting widths.
            if (totalMax < contentWidth) {
                totalMin = totalMax;
                System.arraycopy(maxWidths, 0, columnWidths, 0, columnCount);
            }
            int usedWidth;
            if (contentWidth > totalMin && totalExtra > totalMin) {
                usedWidth = totalMin;
                int remaining = Math.min(contentWidth, totalExtra) - totalMin;
                for (int col = 0; col < columnCount; col++) {
                    // The room left is split in proportion to each column's gap between its extra
                    // width and its current width: gaps 30 and 10 with 20 to spare give 15 and 5.
                    int share = ((extraWidths[col] - columnWidths[col]) * remaining
                                 / (totalExtra - totalMin));
                    usedWidth += share;
                    columnWidths[col] += share;
                }
            } else
                usedWidth = totalMin;
            if (contentWidth > totalExtra && totalMax > totalMin) {
                int surplus = contentWidth - totalExtra;
                for (int col = 0; col < columnCount; col++) {
                    if (!fixedWidths[col]) {
                        // Width beyond the total extra width goes to non-fixed columns in
                        // proportion to their max widths: max 300 and 100 with 40 surplus give 30
                        // and 10.
                        int share = maxWidths[col] * surplus / totalMax;
                        usedWidth += share;
                        columnWidths[col] += share;
                    }
                }
            }
            // A positive totalMax implies at least one column, so columnCount is never zero here.
            if (tableStyle.getFlag(52, true) && totalMax > 0 && contentWidth > usedWidth) {
                int padding = (contentWidth - usedWidth) / columnCount;
                for (int col = 0; col < columnCount; col++) {
                    usedWidth += padding;
                    columnWidths[col] += padding;
                }
            }
            outerWidth = usedWidth + leftInset + rightInset;
            marginLeft = tableStyle.getIntScaled(41, width);
            marginRight = tableStyle.getIntScaled(39, width);
            // With keyword 1001 on both sides and no shrink-to-fit, the leftover width is split
            // evenly into both margins and added to outerWidth.
            if (!shrinkToFit && tableStyle.getInt(41) == 1001
                && tableStyle.getInt(39) == 1001) {
                marginRight
                    = (width - leftInset - rightInset - usedWidth) / 2;
                marginLeft = marginRight;
                outerWidth += marginLeft + marginRight;
            }
            FormBox[] rowCells
                = new FormBox[columnCount];
            int y = 0;
            int[] offsets = new int[columnCount];
            int currentRowIndex = 0;
            int x = marginLeft;
            int slot = 0;
            // spans is reused from the grid pass. After the reset it counts the rows left for each
            // slot while cells are placed.
            for (int k = 0; k < spans.length(); k++)
                spans.setCharAt(k, '\0');
            removeAll();
            StringBuffer rowHeights = new StringBuffer();
            for (int n = 0; n < cellCount; n++) {
                FormBox cell
                    = ((FormBox)
                       contentItems.elementAt(insertedCount + n));
                addChild(cell);
                // cellRows grows by one at each row change, so one call closes the previous row.
                if (currentRowIndex != cellRows[n]) {
                    int rowHeight = advanceSpanSlots(rowCells,
                                                     spans, offsets);
                    rowHeights.append((char) rowHeight);
                    y += rowHeight;
                    slot = 0;
                    x = marginLeft;
                    currentRowIndex = cellRows[n];
                }
                // Move x past earlier columns, including those held by row spans from above.
                while (cellColumns[n] > slot)
                    x += columnWidths[slot++];
                // The cell is recorded only at its first slot, with a fresh offset, so
                // advanceSpanSlots stretches it once.
                rowCells[slot] = cell;
                offsets[slot] = 0;
                cell.setX(leftInset + x);
                int cellWidth = 0;
                int spanSlot = slot;
                cell.setY(topInset + y);
                for (int k = 0; k < colSpans[n]; k++) {
                    cellWidth += columnWidths[slot++];
                    spans.setCharAt(spanSlot++, (char) rowSpans[n]);
                }
                cell.layoutBox(cellWidth, null, false);
                x += cellWidth;
            }
            // This closes the last row. Cells whose row span runs past it are not stretched.
            int lastRowHeight = advanceSpanSlots(rowCells, spans,
                                                 offsets);
            rowHeights.append((char) lastRowHeight);
            int offset = 0;
            for (int k = 0; k < rowHeights.length(); k++) {
                int rowHeight = rowHeights.charAt(k);
                // Row boxes sit at the front of cells, so the k-th row height goes to the k-th row
                // box, which is inserted at child index k ahead of the cells.
                if (k < insertedCount) {
                    FormBox rowBox
                        = (FormBox) contentItems.elementAt(k);
                    rowBox.offsetX = rowBox.offsetY
                        = 0;
                    rowBox.outerWidth = usedWidth;
                    rowBox.outerHeight = rowHeight;
                    rowBox.setBounds(0, offset, usedWidth, rowHeight);
                    insertChild(rowBox, k);
                }
                offset += rowHeight;
            }
            outerHeight = topInset + offset + bottomInset;
            setWidth(outerWidth);
            setHeight(outerHeight);
        } else {
            // A computeSize pass only records the summed min and max column widths.
            minWidth = totalMin;
            minHeight = totalMax;
        }
    }
}
