/*
 * Lays out an HTML-style table widget. The constructor gathers the cell widgets from the element
 * tree into children. layoutTable then gives each cell a grid row and column, allowing for row and
 * column spans, and works out minimum, preferred and maximum widths for each column. In measuring
 * mode it stores only the table's min and max widths; otherwise it divides the width among the
 * columns, places the cells row by row and calls alignCells at each row end. A StringBuffer
 * holding one char per column counts the rows each column stays covered by a span, and alignCells
 * shares it.
 */
package unnamed;

public final class TableLayout extends BoxWidget {

    /**
     * Number of entries that collectCells inserts at the front of children. The per-cell arrays in
     * layoutTable start after them.
     */
    private int leadingCount;

    // upper bound for the colspan attribute as defined by HTML
    private static final int MAX_COLSPAN = 1000;

    /**
     * Runs layoutTable in measuring mode (tablewidthcontext true), so only minWidth and maxWidth
     * are written and no cell is placed.
     */
    public final void computeSizes(int maxwidth) {
        sizesComputed = true;
        layoutTable(maxwidth, false, true);
    }

    public final void doLayout(int availwidth, LineLayout parent, boolean beginline) {
        // Layout is redone when it has never run, when the available width changed, or whenever a
        // parent line is passed, whose height is then set to the table's outer height.
        if (!laidOut || availwidth != availableWidth || parent != null) {
            laidOut = true;
            availableWidth = availwidth;
            layoutTable(availwidth, beginline, false);
            if (parent != null)
                parent.setHeight(outerHeight);
        }
    }

    public TableLayout(HtmlElement table) {
        super(table, false);
        // children must be filled before any layout, because layoutTable reads the cells from it
        // by index.
        collectCells(table);
    }

    /**
     * Walks only child entries of type 1. A child whose style int 5 is 1214 becomes a cell
     * appended at the end. Any other child is searched recursively, and if it is 1208 it is also
     * inserted at index leadingCount, so those stay in document order ahead of all cells.
     */
    private void collectCells(HtmlElement element) {
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.getChildType(i) == 1) {
                HtmlElement child = element.getChildElement(i);
                int type = child.style.getInt(5);
                if (type == 1214)
                    children.addElement(new BoxWidget(child, new boolean[] {false, true}));
                else {
                    if (type == 1208)
                        children.insertElementAt(new BoxWidget(child, false), leadingCount++);
                    collectCells(child);
                }
            }
        }
    }

    // Finishes a table row: stretches cells whose row span ends here and returns the extra row height.
    private static int alignCells(BoxWidget[] lineCells, StringBuffer remainRowSpans, int rowheights[]) {
        // rowheights[c] is the height already built up in column c since its open cell began.
        // maxExtra is the largest overshoot among cells whose span ends here. Example: a two-row
        // cell of height 50 over 30 built up gives 20, and a one-row cell of height 15 over 0
        // gives 15, so the row is 20 high.
        int maxExtra = 0;
        int cell;
        for (cell = 0; cell < lineCells.length; cell++) {
            char remainSpan = remainRowSpans.charAt(cell);
            BoxWidget lineCell = lineCells[cell];
            if (remainSpan == '\001' && lineCell != null)
                maxExtra = Math.max(maxExtra, lineCell.outerHeight - rowheights[cell]);
        }

        for (cell = 0; cell < lineCells.length; cell++) {
            char remainSpan = remainRowSpans.charAt(cell);
            BoxWidget lineCell = lineCells[cell];
            // Each cell ending here is stretched to the same bottom edge, its children are shifted
            // by the gain, and its column slot is freed.
            if (remainSpan == '\001' && lineCell != null) {
                int oldOuterHeight = lineCell.outerHeight;
                lineCell.outerHeight = maxExtra + rowheights[cell];
                lineCell.alignChildren(lineCell.outerHeight - oldOuterHeight);
                lineCell.setHeight(lineCell.height + lineCell.outerHeight - oldOuterHeight);
                lineCells[cell] = null;
            }
            // Every covered column counts down one row and adds this row's height to its running
            // total.
            if (remainSpan > '\0') {
                remainRowSpans.setCharAt(cell, (char) (remainSpan - 1));
                rowheights[cell] += maxExtra;
            }
        }
        return maxExtra;
    }

    private void layoutTable(int availwidth, boolean beginline, boolean tablewidthcontext) {
        // one char per column: the number of rows still covered by a row span
        StringBuffer remainRowSpans = new StringBuffer();
        Style tableStyle = element.style;
        // Each side sums three style values, each scaled against availwidth.
        int padleft = tableStyle.getScaled(41, availwidth) + tableStyle.getScaled(46, availwidth) + tableStyle.getScaled(27, availwidth);
        int padright = tableStyle.getScaled(39, availwidth) + tableStyle.getScaled(44, availwidth) + tableStyle.getScaled(25, availwidth);
        int padtop = tableStyle.getScaled(38, availwidth) + tableStyle.getScaled(43, availwidth) + tableStyle.getScaled(24, availwidth);
        int padbottom = tableStyle.getScaled(40, availwidth) + tableStyle.getScaled(45, availwidth) + tableStyle.getScaled(26, availwidth);
        int tablewidth;
        // Outside a line start, the width is the style-52 value if set, or else availwidth minus
        // both side sums. At a line start it is getMaxWidth(availwidth).
        if (!beginline) {
            if (!tableStyle.isSet(52, true))
                tablewidth = availwidth - padleft - padright;
            else
                tablewidth = tableStyle.getScaled(52, availwidth);
        } else
            tablewidth = getMaxWidth(availwidth);
        int currentRow = 0;
        int currentColumn = 0;
        HtmlElement currentRowElement = null;
        // Per-cell arrays skip the leading elements; index i maps to children.elementAt(leadingCount
        // + i).
        int nMaxCells = children.size() - leadingCount;
        int rows[] = new int[nMaxCells];
        int columns[] = new int[nMaxCells];
        int colspans[] = new int[nMaxCells];
        int rowspans[] = new int[nMaxCells];
        int cell = 0;
        while (cell < nMaxCells) {
            HtmlElement cellElement = ((BoxWidget) children.elementAt(leadingCount + cell)).element;
            // A cell whose parent differs from the previous cell's parent starts a new row. Span
            // counters drop by one and the column resets.
            if (currentRowElement != null) {
                if (currentRowElement != cellElement.parent) {
                    for (int i = 0; i < remainRowSpans.length(); i++)
                        if (remainRowSpans.charAt(i) > '\0')
                            remainRowSpans.setCharAt(i, (char) (remainRowSpans.charAt(i) - 1));

                    currentColumn = 0;
                    currentRow++;
                    currentRowElement = cellElement.parent;
                }
            } else
                currentRowElement = cellElement.parent;
            // Skips columns still held by row spans from earlier rows. Example: after a rowspan=2
            // cell in column 0, the next row's first cell lands in column 1.
            for (; currentColumn < remainRowSpans.length() && remainRowSpans.charAt(currentColumn) > '\0'; currentColumn++) ;
            // Both spans are kept at 1 or more. A rowspan is capped so it fits in one char of the
            // counter buffer.
            int rowspan = Math.min(Math.max(cellElement.getIntAttribute("rowspan", 1), 1), Character.MAX_VALUE);
            int colspan = Math.min(Math.max(cellElement.getIntAttribute("colspan", 1), 1), MAX_COLSPAN);
            columns[cell] = currentColumn;
            rows[cell] = currentRow;
            colspans[cell] = colspan;
            rowspans[cell] = rowspan;
            while (remainRowSpans.length() < currentColumn + colspan)
                remainRowSpans.append(1);
            for (int j = 0; j < colspan; j++) {
                // Marks every column this cell covers with its rowspan, so later rows skip it.
                remainRowSpans.setCharAt(currentColumn, (char) rowspan);
                currentColumn++;
            }
            cell++;
        }
        // The column count is the furthest column any cell reached.
        int tableColumnCount = remainRowSpans.length();
        int minwidths[] = new int[tableColumnCount];
        int prefwidths[] = new int[tableColumnCount];
        int maxwidths[] = new int[tableColumnCount];
        boolean fixedwidth[] = new boolean[tableColumnCount];
        cell = 0;
        // Cells with a single column set their column's widths as maxima over those cells. A
        // column is fixed if any such cell sets style 52.
        while (cell < nMaxCells) {
            if (colspans[cell] == 1) {
                BoxWidget lineCell = (BoxWidget) children.elementAt(leadingCount + cell);
                currentColumn = columns[cell];
                minwidths[currentColumn] = Math.max(minwidths[currentColumn], lineCell.getMinWidth(tablewidth));
                prefwidths[currentColumn] = Math.max(prefwidths[currentColumn], lineCell.getExtraSpace(tablewidth));
                maxwidths[currentColumn] = Math.max(maxwidths[currentColumn], lineCell.getMaxWidth(tablewidth));
                Style cellstyle = lineCell.element.style;
                fixedwidth[currentColumn] |= cellstyle.isSet(52, false);
            }
            cell++;
        }
        // For a spanning cell, any shortfall is rounded up and added to the non-fixed columns it
        // covers. Example: colspan 3 with one fixed column, a cell min of 100 and column mins
        // summing to 70 gives (30+1)/2 = 15 each for two columns.
        for (cell = 0; cell < nMaxCells; cell++) {
            BoxWidget lineCell = (BoxWidget) children.elementAt(leadingCount + cell);
            if (colspans[cell] > 1) {
                int nvariables = 0;
                currentColumn = columns[cell];
                int colspan = colspans[cell];
                int reqmin = 0;
                int reqmax = 0;
                int j;
                for (j = 0; j < colspan; j++) {
                    reqmin += minwidths[currentColumn + j];
                    reqmax += maxwidths[currentColumn + j];
                    if (!fixedwidth[currentColumn + j])
                        nvariables++;
                }
                // spread the missing width over the non-fixed columns, or over all if every column is fixed
                int divisor;
                if (nvariables != 0)
                    divisor = nvariables;
                else
                    divisor = colspan;
                int minrem = Math.max((lineCell.getMinWidth(tablewidth) - reqmin + divisor - 1) / divisor, 0);
                int maxrem = Math.max((lineCell.getMaxWidth(tablewidth) - reqmax + divisor - 1) / divisor, 0);
                for (j = 0; j < colspan; j++) {
                    if (divisor == colspan || !fixedwidth[currentColumn + j]) {
                        minwidths[currentColumn + j] += minrem;
                        maxwidths[currentColumn + j] += maxrem;
                    }
                }

            }
        }

        // Each pref is raised to at least its min, and a fixed column's max becomes its pref.
        int totalmin = 0;
        int totalpref = 0;
        int totalmax = 0;
        cell = 0;
        for (; cell < tableColumnCount; cell++) {
            totalmin += minwidths[cell];
            prefwidths[cell] = Math.max(minwidths[cell], prefwidths[cell]);
            totalpref += prefwidths[cell];
            if (!fixedwidth[cell])
                maxwidths[cell] = maxwidths[cell];
            else
                maxwidths[cell] = prefwidths[cell];
            totalmax += maxwidths[cell];
        }

        if (!tablewidthcontext) {
            // If every column fits at its maximum, the maximums become the starting widths.
            if (totalmax < tablewidth) {
                totalmin = totalmax;
                System.arraycopy(maxwidths, 0, minwidths, 0, tableColumnCount);
            }
            int usedwidth;
            // The gap up to min(tablewidth, totalpref) is shared in proportion to each column's
            // pref-minus-min gap. Example: mins 50/50, prefs 150/90 and width 200 give 71 and 28.
            // Integer truncation can leave part of it unused.
            if (tablewidth > totalmin && totalpref > totalmin) {
                currentColumn = 0;
                usedwidth = totalmin;
                int remrequest = Math.min(tablewidth, totalpref) - totalmin;
                for (; currentColumn < tableColumnCount; currentColumn++) {
                    int requestfloat = remrequest * (prefwidths[currentColumn] - minwidths[currentColumn]) / (totalpref - totalmin);
                    usedwidth += requestfloat;
                    minwidths[currentColumn] += requestfloat;
                }

            } else {
                usedwidth = totalmin;
            }
            // Width beyond the total preference goes to non-fixed columns in proportion to their
            // max over totalmax. totalmax > totalmin keeps the divisor above zero.
            if (tablewidth > totalpref && totalmax > totalmin) {
                int remrequest = tablewidth - totalpref;
                for (currentColumn = 0; currentColumn < tableColumnCount; currentColumn++)
                    if (!fixedwidth[currentColumn]) {
                        int requestfloat = remrequest * maxwidths[currentColumn] / totalmax;
                        usedwidth += remrequest * maxwidths[currentColumn] / totalmax;
                        minwidths[currentColumn] += requestfloat;
                    }

            }
            // With an explicit table width, any width still unused is spread evenly over all
            // columns. totalmax > 0 ensures at least one column exists.
            if (tableStyle.isSet(52, true) && totalmax > 0 && tablewidth > usedwidth) {
                int remrequest = (tablewidth - usedwidth) / tableColumnCount;
                for (currentColumn = 0; currentColumn < tableColumnCount; currentColumn++) {
                    usedwidth += remrequest;
                    minwidths[currentColumn] += remrequest;
                }

            }
            outerWidth = usedwidth + padleft + padright;
            marginLeft = tableStyle.getScaled(41, availwidth);
            marginRight = tableStyle.getScaled(39, availwidth);
            // When both style ints 41 and 39 are 1001 outside a line start, the leftover width is
            // split equally into the two margins.
            if (!beginline && tableStyle.getInt(41) == 1001 && tableStyle.getInt(39) == 1001) {
                marginRight = (availwidth - padleft - padright - usedwidth) / 2;
                marginLeft = marginRight;
                outerWidth += marginLeft + marginRight;
            }
            // lineCells keeps, for each column, the cell that started there and is still open.
            // remainRowSpans is cleared and reused as countdowns for the placement pass.
            BoxWidget[] lineCells = new BoxWidget[tableColumnCount];
            int totalheight = 0;
            int rowheights[] = new int[tableColumnCount];
            currentRow = 0;
            int x = marginLeft;
            currentColumn = 0;
            for (int j = 0; j < remainRowSpans.length(); j++)
                remainRowSpans.setCharAt(j, '\0');

            clear();
            StringBuffer lineHeights = new StringBuffer();
            cell = 0;
            while (cell < nMaxCells) {
                BoxWidget lineCell = (BoxWidget) children.elementAt(leadingCount + cell);
                add(lineCell);
                // A row change closes the previous row through alignCells and records its height
                // as one char.
                if (currentRow != rows[cell]) {
                    int rowheight = alignCells(lineCells, remainRowSpans, rowheights);
                    lineHeights.append((char) rowheight);
                    totalheight += rowheight;
                    currentColumn = 0;
                    x = marginLeft;
                    currentRow = rows[cell];
                }
                // x advances past the widths of skipped columns, including ones held by spans.
                while (columns[cell] > currentColumn) {
                    x += minwidths[currentColumn];
                    currentColumn++;
                }
                lineCells[currentColumn] = lineCell;
                rowheights[currentColumn] = 0;
                lineCell.setX(padleft + x);
                int request = 0;
                lineCell.setY(padtop + totalheight);
                // The cell is laid out at the summed width of the columns it spans.
                for (int j = 0; j < colspans[cell]; j++) {
                    request += minwidths[currentColumn + j];
                    remainRowSpans.setCharAt(currentColumn + j, (char) rowspans[cell]);
                }

                lineCell.doLayout(request, null, false);
                currentColumn += colspans[cell];
                x += request;
                cell++;
            }
            int pos = 0;
            // Closes the last row. lineHeights then holds one height per row.
            lineHeights.append((char) alignCells(lineCells, remainRowSpans, rowheights));
            for (cell = 0; cell < lineHeights.length(); cell++) {
                char lineheight = lineHeights.charAt(cell);
                // The first leadingCount entries of children get row bands in order: full used
                // width, that row's height, placed at the running y.
                if (cell < leadingCount) {
                    BoxWidget lineCell = (BoxWidget) children.elementAt(cell);
                    lineCell.offsetX = 0;
                    lineCell.offsetY = 0;
                    lineCell.outerWidth = usedwidth;
                    lineCell.outerHeight = lineheight;
                    lineCell.setBounds(0, pos, usedwidth, lineheight);
                    insertItem(lineCell, cell);
                }
                pos += lineheight;
            }

            outerHeight = padtop + pos + padbottom;
            setWidth(outerWidth);
            setHeight(outerHeight);
        } else {
            // Measuring mode stores only the total minimum and maximum widths.
            minWidth = totalmin;
            maxWidth = totalmax;
        }
    }
}
