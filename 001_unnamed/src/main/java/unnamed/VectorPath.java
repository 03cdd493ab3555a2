/*
 * VectorPath is one class that plays several unrelated roles, and which fields matter depends on
 * the constructor used. As a pixel canvas, pointX holds ARGB ints with width as the row stride,
 * and blendSpan and fillBounds write into it. As a polygon store, pointX/pointY hold coordinates
 * and firstValues/secondValues hold each sub-path's start and length. As a shape builder,
 * firstValues/secondValues/pointFlags hold x, y and a point type per point. It also combines a
 * primary and a fallback font, reads and writes a wire record, acts as a map list item, and
 * answers line-break questions from a static class table that isBreakAllowed builds lazily before
 * any lookup.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class VectorPath implements Persistable, Overlay, Alignment, Runnable, PathItem, Column, FontRenderer {
    // Links: nextPath chains the spans of a row; as an edge, prevPath chains the edge list and
    // parentPath the edges that start in the same row.
    public VectorPath prevPath;
    public VectorPath nextPath;
    public VectorPath parentPath;
    /**
     * Set from field 1 of the read message, and the end position for initInterpolation.
     */
    public int version;
    public AuthManager authManager;
    /**
     * Status code tested by isIdle (0), isQueued (1), isBuilt (2), isRunning (3) and isFailed (4);
     * the (width, height) constructor stores the pixel total here instead, and initInterpolation
     * uses it as the end value.
     */
    public int state;
    /**
     * Rounded integer result of initInterpolation and stepInterpolation.
     */
    public int roundedX;
    public String name;
    private RecordItem recordItem;
    /**
     * Number of points in use; the (width, height) constructor stores the row count here.
     */
    public int pointCount;
    /**
     * Sub-path count in the polygon store; blendSpan adds it to startX as an index offset, and
     * initInterpolation uses it as the start value.
     */
    public int subPathCount;
    public int[] pointX;
    public int[] pointY;
    public byte[] pointFlags;
    /**
     * Reusable position holder for the transform steps in blendSpan, created only by the (width,
     * height) constructor.
     */
    private AuthManager scratchStep;
    public int[] firstValues;
    public int[] secondValues;
    public int width;
    /**
     * Per-step increment of fixedPos, in 16.16 fixed point.
     */
    public int slope;
    public int fixedPos;
    private AuthManager[] entries;
    /**
     * volatile so that a change made by readFrom or markLoaded on one thread is seen by a reader
     * of needsLoad on another.
     */
    public volatile boolean loaded;
    public Coordinate origin;
    private LocationReporter locationReporter;
    public SelectionScreen selectionScreen;
    private FontRenderer font;
    private Alignment primary;
    private Alignment fallback;
    /**
     * Last second character passed to isBreakAllowed in the low 16 bits, with its class shifted
     * into the bits above.
     */
    private static int lastCharClass;
    private static boolean charTablesBuilt;
    /**
     * Sorted start characters of each class range, made cumulative by buildCharTables.
     */
    public static char[] charTableKeys;
    public static byte[] charTableClasses;
    /**
     * Output slot for layout measurement; it is shared by all instances, so it also serves as the
     * lock.
     */
    private static int[] scratchInts;
    /**
     * Packed byte stream that buildCharTables expands into charTableKeys and charTableClasses.
     */
    private static byte[] charTableData;

    static {
        int index = 0;
        scratchInts = new int[2];
        char length = "".length() > 0 ? "".charAt(0) : 0; // hidden table absent: no break classes
        byte[] data = new byte[length];
        int pos = 1;
        for (; index < length; index++) {
            // The first character gives the byte count, and each following character is one byte.
            int value = "".charAt(pos);
            pos++;
            // Values above 127 are folded below zero so the byte keeps its high bit, e.g. 200
            // becomes 127 - 200 = -73.
            if (value > 127) {
                value = 127 - value;
            }
            data[index] = (byte) value;
        }
        charTableData = data;
    }

    public VectorPath(boolean unused) {
        width = 1;
    }

    public VectorPath() {
    }

    /**
     * Appends one sub-path and reserves exactly as many slots as there are points.
     */
    public void addPolygon(int[] xs, int[] ys, int count) {
        appendPolygon(xs, ys, count, count);
    }

    /**
     * Paints count pixels of one row, starting at pixel index startX + subPathCount, using the
     * color and alpha taken from shape.
     */
    public void blendSpan(ShapeNode shape, int alpha, int startX, int endX, int y) {
        int count = endX - startX;
        int pos = startX + subPathCount;
        boolean flag = shape.identity;

        switch (0) {
            case 0:
                // The color is packed ARGB. Its own alpha scales the coverage alpha, e.g. coverage
                // 255 with color alpha 128 gives 255 * 128 >> 8 = 127.
                int color = shape.minX;
                int colorAlpha = color >>> 24 & 255;
                if (colorAlpha != 255) {
                    alpha = alpha * colorAlpha >> 8;
                }

                // Full opacity overwrites the pixels directly and needs no blending.
                if (alpha == 255) {
                    while (count > 0) {
                        pointX[pos] = color;
                        ++pos;
                        --count;
                    }
                } else if (alpha != 0) {
                    while (count > 0) {
                        int dest = pointX[pos];
                        if (dest != 0) {
                            // Each channel moves toward the source by (src - dest) * alpha + 128
                            // >> 8, and the result is forced opaque. For red 0 toward 200 at alpha
                            // 128, that gives 25728 >> 8 = 100.
                            pointX[pos] = -16777216 + ((dest >> 16 & 255) + (((color >> 16 & 255) - (dest >> 16 & 255)) * alpha + 128 >> 8) << 16) + ((dest >> 8 & 255) + (((color >> 8 & 255) - (dest >> 8 & 255)) * alpha + 128 >> 8) << 8) + (dest & 255) + (((color & 255) - (dest & 255)) * alpha + 128 >> 8);
                        } else {
                            // A zero destination pixel takes the color with alpha as its alpha
                            // byte instead of being blended.
                            pointX[pos] = (alpha << 24) + (color & 16777215);
                        }

                        ++pos;
                        --count;
                    }
                }
                break;
            case 1: {
                AuthManager step = scratchStep;
                scratchStep.posY = 0;
                step.posX = 0;
                if (count > 0) {
                    scratchStep.posX = startX + 0 << 8;
                    scratchStep.posY = y << 8;
                    shape.transform.advance(scratchStep);
                    shape.getCoverage(scratchStep.posX, scratchStep.posY);
                    int length = ((Object[]) null).length;
                }
                break;
            }
            case 2: {
                AuthManager step = scratchStep;
                scratchStep.posY = 0;
                step.posX = 0;
                if (count > 0) {
                    scratchStep.posX = startX + 0 << 8;
                    scratchStep.posY = y << 8;
                    shape.transform.advance(scratchStep);
                    shape.getCoverageAt(scratchStep.posX, scratchStep.posY);
                    int length = ((Object[]) null).length;
                    return;
                }
                break;
            }
            case 3:
            case 4: {
                AuthManager step = scratchStep;
                scratchStep.posY = 0;
                step.posX = 0;
                step = shape.savedTransform;
                if (count > 0) {
                    scratchStep.posX = startX + 0 << 8;
                    scratchStep.posY = y << 8;
                    step.advance(scratchStep);
                    int value = scratchStep.posX;
                    value = scratchStep.posY;
                    value = ((Object[]) null).length;
                    return;
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Parses one message from input with the incoming schema and returns true once the message has
     * been applied.
     */
    public boolean readFrom(DataInput input) throws IOException {
        WireMessage message = Place.readMessage(Protocol.incomingSchema, input);
        version = message.getInt(1);
        switch (version) {
            case 0:
                // For version 0, each entry of repeated field 2 carries an id in field 1 of
                // sub-message 1, plus the first two values of its repeated string field 2.
                int index = 0;
                int count = message.getCount(2);
                entries = new AuthManager[count];

                while (index < count) {
                    WireMessage entryMessage = message.getMessageAt(2, index);
                    WireMessage idMessage = entryMessage.getMessage(1);
                    int id = idMessage.getInt(1);
                    String first = Place.getRepeatedString(2, 0, entryMessage);
                    String second = Place.getRepeatedString(2, 1, entryMessage);
                    AuthManager entry = new AuthManager(id, new String[]{first, second});
                    entries[index] = entry;
                    ++index;
                }
            // Case 0 falls through, so every version marks the record loaded and notifies the
            // selection screen. For versions other than 0, entries keeps whatever it held before.
            default:
                loaded = true;
                if (selectionScreen != null) {
                    selectionScreen.onUpdate();
                }

                return true;
        }
    }

    /**
     * Deletes one sub-path, pulls the later points forward and renumbers the later sub-paths; an
     * out-of-range index does nothing. Example: with sub-paths (0,3), (3,4), (7,2) and 9 points,
     * removing index 1 moves points 7..8 to 3..4 and leaves (0,3), (3,2) and 5 points.
     */
    public void removeSubPath(int subPath) {
        if (subPath >= 0 && subPath <= subPathCount - 1) {
            int start = firstValues[subPath];
            int length = secondValues[subPath];
            int tail = pointCount - start - length;
            if (tail > 0) {
                System.arraycopy(pointX, start + length, pointX, start, tail);
                System.arraycopy(pointY, start + length, pointY, start, tail);
            }

            pointCount -= length;
            int index = subPath + 1;

            while (index < subPathCount) {
                firstValues[index] -= length;
                ++index;
            }

            index = subPathCount - subPath - 1;
            if (index > 0) {
                System.arraycopy(firstValues, subPath + 1, firstValues, subPath, index);
                System.arraycopy(secondValues, subPath + 1, secondValues, subPath, index);
            }

            --subPathCount;
        }
    }

    /**
     * Inserts count points after position index of the last sub-path; the index is clamped to that
     * sub-path's last point. Capacity is not grown here, so the arrays must already hold count
     * spare slots past the sub-path's end, for example slots reserved by appendPolygon.
     */
    public void insertPoints(int index, int[] xs, int[] ys, int count) {
        int last = subPathCount - 1;
        int length = secondValues[last];
        if (index >= length - 1) {
            index = length - 1;
        }

        int pos = index + firstValues[last];
        // Here index becomes the number of points after the insertion point that must shift right.
        // Example: start 10, length 5, index 2 gives pos 12; points 13..14 move to 16..17, the new
        // points fill 13..15, and the length becomes 8.
        index = length - index - 1;
        System.arraycopy(pointX, pos + 1, pointX, pos + 1 + count, index);
        System.arraycopy(pointY, pos + 1, pointY, pos + 1 + count, index);

        for (index = 0; index < count; ++index) {
            pointX[pos + 1 + index] = xs[index];
            pointY[pos + 1 + index] = ys[index];
        }

        secondValues[last] += count;
    }

    /**
     * Fills the rectangle minX..maxX by minY..maxY, both ends exclusive, of the pixel buffer with
     * one color, stepping rows by width. A zero or negative extent fills nothing, because the
     * post-decrement tests fail at once.
     */
    public void fillBounds(int color, ShapeNode bounds) {
        int spanWidth = bounds.maxX - bounds.minX;
        int rows = bounds.maxY - bounds.minY;
        int rowStart = bounds.minY * width;
        int[] pixels = pointX;

        while (rows-- > 0) {
            int remaining = spanWidth;
            int pos = bounds.minX + rowStart;

            while (remaining-- > 0) {
                pixels[pos++] = color;
            }

            rowStart += width;
        }

    }

    // Expands the run-length encoded table data into cumulative keys and their classes.
    private static synchronized void buildCharTables() {
        if (!charTablesBuilt) {
            charTableKeys = new char[1664];
            charTableClasses = new byte[1664];
            int out = 0;

            int pos;
            for (pos = 0; pos < charTableData.length; ) {
                int count;
                char value;
                // The top two bits of each byte select the operation: 0x80 and 0x40 add one entry
                // whose key is 2 or 1 above the previous one, 0x00 repeats the last N entries, and
                // 0xC0 carries a class followed by a variable-length key delta. In every case the
                // low six bits hold the class or N.
                switch (charTableData[pos] & -64) {
                    case -128:
                        charTableKeys[out] = 2;
                        charTableClasses[out++] = (byte) (charTableData[pos++] & 63);
                        break;
                    case 0:
                        count = charTableData[pos++] & 63;

                        // The repeat copies the preceding count entries one by one, so with count
                        // 3 the entries at out-3..out-1 appear again.
                        for (int copied = 0; copied < count; ++out) {
                            charTableKeys[out] = charTableKeys[out - count];
                            charTableClasses[out] = charTableClasses[out - count];
                            ++copied;
                        }
                        break;
                    case 64:
                        charTableKeys[out] = 1;
                        charTableClasses[out++] = (byte) (charTableData[pos++] & 63);
                        break;
                    default:
                        value = 0;
                        charTableClasses[out] = (byte) (charTableData[pos++] & 63);
                        boolean more = false;
                        int shift = 0;

                        // The key delta is read seven bits per byte, least significant first,
                        // while the high bit is set. Bytes 0x85 0x01 give 5 + (1 << 7) = 133.
                        do {
                            more = false;
                            value = (char) (value + ((charTableData[pos] & 127) << shift));
                            shift += 7;
                            if ((charTableData[pos] & -128) != 0) {
                                more = true;
                            }
                            ++pos;
                        } while (more);

                        charTableKeys[out++] = value;
                }
            }

            // A prefix sum turns the deltas into absolute start characters. Unfilled trailing
            // slots have delta 0, so they repeat the last key.
            for (pos = 1; pos < charTableKeys.length; ++pos) {
                charTableKeys[pos] += charTableKeys[pos - 1];
            }

            charTablesBuilt = true;
        }

    }

    /**
     * Binary search keeps keys[low] <= c < keys[high] and finds the last range that starts at or
     * below c. Example: keys 0, 32, 48 and c = 40 end with low = 1.
     */
    private static int charClass(char c) {
        byte[] classes = charTableClasses;
        char[] keys = charTableKeys;
        int low = 0;
        int high = keys.length;

        while (high - low > 1) {
            int mid = low + (high - low) / 2;
            int key = keys[mid];
            if (c >= key) {
                low = mid;
            } else {
                high = mid;
            }
        }

        if (keys.length == 0 || c < keys[low]) {
            low = -1;
        }

        byte result = classes[low];
        // Several table classes are folded into the classes that the pair rules in isBreakAllowed
        // test for, and U+3033..U+3035 are forced to class 28 whatever the table says.
        switch (result) {
            case 19:
            case 21:
            case 33:
            case 34:
                result = 8;
                break;
            case 35:
                result = 30;
                break;
            default:
                break;
        }

        return c >= '\u3033' && c <= '\u3035' ? 28 : (int) result;
    }

    /**
     * The character counts as present when either the primary or the fallback font has it.
     */
    public boolean containsChar(char c) {
        return primary.containsChar(c) || fallback.containsChar(c);
    }

    public int getCharWidth(char c) {
        if (font != null) {
            // Text renderer role: a single character is plain text; glyphs only follow the
            // escape, which TextLayout measures.
            return getGlyphIndex(c);
        }
        // The primary font answers only for characters it contains; all others are measured by the
        // fallback.
        return !primary.containsChar(c) ? fallback.getCharWidth(c) : primary.getCharWidth(c);
    }

    public int getCharHeight(char c) {
        return !primary.containsChar(c) ? fallback.getCharHeight(c) : primary.getCharHeight(c);
    }

    /**
     * Matches the replacement by font key against the primary and then the fallback. Otherwise it
     * searches only inside a primary that is itself a VectorPath, so the fallback is never
     * searched.
     */
    public boolean replaceFont(Alignment replacement) {
        String key = replacement.getFontKey();
        if (primary.getFontKey().equals(key)) {
            primary = replacement;
            return true;
        } else if (fallback.getFontKey().equals(key)) {
            fallback = replacement;
            return true;
        } else {
            boolean replaced = false;
            if (primary instanceof VectorPath) {
                replaced = ((VectorPath) primary).replaceFont(replacement);
            }

            if (!replaced) {
                Alignment previous = fallback;
            }

            return replaced;
        }
    }

    /**
     * Runs the layout without a graphics context only to measure; the width comes back in
     * scratchInts[0], read under the same lock so that concurrent callers do not overwrite each
     * other.
     */
    public int getStringWidth(String text) {
        int result;
        synchronized (scratchInts) {
            TextLayout.drawText(null, font, text, 0, 0, scratchInts, fallback);
            result = scratchInts[0];
        }

        return result;
    }

    public int getSubstringWidth(String text, int start, int length) {
        int result;
        synchronized (scratchInts) {
            TextLayout.drawFormatted(null, font, text, start, length, 0, 0, scratchInts, fallback);
            result = scratchInts[0];
        }

        return result;
    }

    /**
     * The layout may switch the graphics' text renderer, so the previous renderer is restored in
     * finally, even if drawing throws.
     */
    public void drawSubstringTo(GraphicsContext graphics, String text, int start, int length, int x, int y) {
        FontRenderer previousRenderer = graphics.getTextRenderer();

        try {
            TextLayout.drawFormatted(graphics, font, text, start, length, x, y, null, fallback);
        } finally {
            graphics.setTextRenderer(previousRenderer);
        }

    }

    /**
     * The fallback is tried only when the primary reports that it did not draw the character.
     */
    public boolean drawChar(char c, GraphicsContext graphics, int x, int y) {
        return primary.drawChar(c, graphics, x, y) || fallback.drawChar(c, graphics, x, y);
    }

    public void drawStringTo(GraphicsContext graphics, String text, int x, int y) {
        FontRenderer previousRenderer = graphics.getTextRenderer();

        try {
            TextLayout.drawText(graphics, font, text, x, y, null, fallback);
        } finally {
            graphics.setTextRenderer(previousRenderer);
        }

    }

    /**
     * Capacity 6 fits the five points (move, three lines, close) without growth, because addPoint
     * grows only when one slot remains.
     */
    public static VectorPath createRect(int left, int top, int right, int bottom) {
        VectorPath path = new VectorPath(6);
        path.moveTo(left, top);
        path.lineTo(right, top);
        path.lineTo(right, bottom);
        path.lineTo(left, bottom);
        path.closePath();
        return path;
    }

    /**
     * Radii are half the box size. A box narrower or shorter than 2 gives radius 0 and falls back
     * to a plain rectangle, e.g. width 1 gives halfWidth 0.
     */
    public static VectorPath createRoundedRect(int x, int y, int boxWidth, int boxHeight) {
        int halfWidth = boxWidth / 2;
        int halfHeight = boxHeight / 2;
        VectorPath path = new VectorPath(18);
        int radiusX = PathRasterizer.min(boxWidth / 2, halfWidth);
        int right = boxWidth + x;
        int bottom = y + boxHeight;
        int radiusY = PathRasterizer.min(boxHeight / 2, halfHeight);
        if (radiusX != 0 && radiusY != 0) {
            // Each corner is one curve whose two control points sit controlX/controlY in from the
            // corner along its edges. In all, 17 points are added, which fits capacity 18 without
            // growth.
            int controlX = PathRasterizer.fixedMultiply(29341, radiusX);
            int controlY = PathRasterizer.fixedMultiply(29341, radiusY);
            path.moveTo(right - radiusX, y);
            path.addCurve(right - controlX, y, right, y + controlY, right, y + radiusY);
            path.lineTo(right, bottom - radiusY);
            path.addCurve(right, bottom - controlY, right - controlX, bottom, right - radiusX, bottom);
            path.lineTo(x + radiusX, bottom);
            path.addCurve(x + controlX, bottom, x, bottom - controlY, x, bottom - radiusY);
            path.lineTo(x, y + radiusY);
            path.addCurve(x, y + controlY, x + controlX, y, x + radiusX, y);
            path.closePath();
            return path;
        } else {
            path.moveTo(x, y);
            path.lineTo(right, y);
            path.lineTo(right, bottom);
            path.lineTo(x, bottom);
            path.closePath();
            return path;
        }
    }

    public static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    public static int boolToFlag(boolean value) {
        return !value ? -1476374273 : -1475408113;
    }

    /**
     * All of the following are required: a record item, a non-null and non-empty leg range for
     * this width and pointCount, and a loaded record item.
     */
    public boolean isRenderable() {
        return recordItem != null && getMapTilesAt() != null && recordItem.loaded && getMapTilesAt().length > 0;
    }

    /**
     * A record needs loading when it has a version, is not loaded yet, and its descriptor reports
     * status 2.
     */
    public boolean needsLoad() {
        return version != 0 && !loaded && isDescriptorReady();
    }

    public boolean isBuilt() {
        return state == 2;
    }

    public boolean isQueued() {
        return state == 1;
    }

    public boolean isFailed() {
        return state == 4;
    }

    public boolean isRunning() {
        return state == 3;
    }

    public boolean isIdle() {
        return state == 0;
    }

    /**
     * Only points with types 1 to 4 count toward the bounds, so the (0, 0) placeholders from
     * closePath do not pull the box toward the origin. An empty path yields min values of
     * Integer.MAX_VALUE and max values of Integer.MIN_VALUE.
     */
    public ShapeNode getBounds() {
        int minFirst = Integer.MAX_VALUE;
        int minSecond = Integer.MAX_VALUE;
        int maxFirst = Integer.MIN_VALUE;
        int maxSecond = Integer.MIN_VALUE;

        for (int index = 0; index < pointCount; ++index) {
            switch (pointFlags[index]) {
                case 1:
                case 2:
                case 3:
                case 4:
                    if (firstValues[index] < minFirst) {
                        minFirst = firstValues[index];
                    }

                    if (firstValues[index] > maxFirst) {
                        maxFirst = firstValues[index];
                    }

                    if (secondValues[index] < minSecond) {
                        minSecond = secondValues[index];
                    }

                    if (secondValues[index] > maxSecond) {
                        maxSecond = secondValues[index];
                    }
            }
        }

        return new ShapeNode(minFirst, minSecond, maxFirst, maxSecond);
    }

    /**
     * Submits a location request for this record when there is a valid world key, a valid report
     * entry, or a reporter set.
     */
    public void run() {
        WorldKey worldKey = WorldKey.getCurrent();
        ReportEntry reportEntry = ReportEntry.getEmpty();
        if (worldKey.isValid() || reportEntry.isValid() || locationReporter != null) {
            MapTileManager.getInstance().submit(new LocationRequest(origin, width, pointCount, worldKey, reportEntry, locationReporter, name, state, loaded, null));
        }

    }

    public boolean isDescriptorReady() {
        return authManager.getStatus() == 2;
    }

    /**
     * Character 1 measures zero; every other character is measured by the wrapped font.
     */
    public int getGlyphIndex(char c) {
        return c != 1 ? font.getCharWidth(c) : 0;
    }

    public int getFontAscent() {
        return font.getFontAscent();
    }

    public int getFontDescent() {
        return font.getFontDescent();
    }

    public int getFontHeight() {
        return font.getFontHeight();
    }

    public boolean hasName() {
        return !TextUtil.isEmpty(name);
    }

    /**
     * Out-of-range indexes give null instead of throwing.
     */
    public AuthManager getChild(int index) {
        return index >= 0 && index < entries.length ? entries[index] : null;
    }

    public int getChildCount() {
        // Before any version-0 read, entries is null and the count is 0.
        return entries != null ? entries.length : 0;
    }

    public int getSizeClass(ZoomLevel zoom) {
        // Zoom levels above 11 give size class 5; all others give 4.
        return zoom.level > 11 ? 5 : 4;
    }

    // Decides whether a line break may occur between the two characters.
    public static boolean isBreakAllowed(char first, char second) {
        // The tables are built on first use, because charClass reads them without checking.
        if (!charTablesBuilt) {
            buildCharTables();
        }

        int prev = lastCharClass;
        // When first is the character cached by the previous call, its class is taken from the
        // cache. A scan over text calling (a, b) and then (b, c) therefore looks up b only once.
        if ((prev & 65535) == first) {
            prev >>= 16;
        } else {
            prev = charClass(first);
        }

        int next = charClass(second);
        lastCharClass = second | next << 16;
        // Early exits, in order: a previous class of 3 allows a break; 4 followed by 2 forbids
        // one; a previous class of 4, 2 or 17 allows one; a next class of 3, 4, 2, 17, 5 or 26
        // forbids one; a previous class of 26 allows one.
        if (prev != 3) {
            if (prev == 4 && next == 2) {
                return false;
            } else if (prev != 4 && prev != 2 && prev != 17) {
                if (next != 3 && next != 4 && next != 2 && next != 17 && next != 5 && next != 26) {
                    if (prev == 26) {
                        return true;
                    } else {
                        // Class 0 is treated as 8 before the pair rules below.
                        if (prev == 0) {
                            prev = 8;
                        }

                        if (next == 0) {
                            next = 8;
                        }

                        // Pair rules, where any matching forbidden pair rejects the break. The
                        // pair 12 then 8 is an exception: it is allowed when the first character
                        // is U+3001 or U+3002.
                        return next != 29 && prev != 29 && (prev == 5 || next != 18) && prev != 18 && next != 12 && next != 6
                                && next != 13 && next != 15 && prev != 11 && (prev != 7 || next != 11)
                                && (prev != 12 || next != 25) && (prev != 27 || next != 27) && (prev == 5 || next != 7
                                && prev != 7 && (next == 35 || prev == 35 || next != 1 && next != 14 && next != 25
                                && prev != 20 && (prev != 8 && prev != 30 && prev != 28 && prev != 16 || next != 28)
                                && (prev != 30 || next != 10) && (prev != 8 || next != 16) && (prev != 16 || next != 8)
                                && (prev != 9 || next != 30 && next != 8) && (prev != 10 || next != 8)
                                && (prev != 12 && prev != 16 || next != 10 && next != 9)
                                && (prev != 10 && prev != 9 || next != 11 && next != 16)
                                && (prev != 14 && prev != 13 && prev != 16 && prev != 15 || next != 16)
                                && (prev != 22 || next != 22 && next != 23 && next != 31 && next != 32)
                                && (prev != 23 && prev != 31 || next != 23 && next != 24)
                                && (prev != 24 && prev != 32 || next != 24) && (prev != 22 && prev != 23 && prev != 24
                                && prev != 31 && prev != 32 || next != 28 && next != 10)
                                && (prev != 9 || next != 22 && next != 23 && next != 24 && next != 31 && next != 32)
                                && (prev != 8 || next != 8) && (prev != 13 || next != 8) && (prev == 12 && next == 8
                                && (first == '\u3001' || first == '\u3002')
                                || (prev != 8 && prev != 16 || next != 11) && (prev != 12 || next != 8 && next != 16))));
                    }
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public boolean isTransparent() {
        return false;
    }

    public boolean isClipped() {
        return false;
    }

    public boolean isSolid() {
        return true;
    }

    public boolean isAntialiased() {
        return true;
    }

    /**
     * Fixed answers for the overlay role: id -1, opaque black in the ARGB layout used by
     * blendSpan, and size 50.
     */
    public int getDefaultId() {
        return -1;
    }

    public int getDefaultColor() {
        return -16777216;
    }

    public int getDefaultSize() {
        return 50;
    }

    /**
     * The first marker, the last marker and all markers in between each get their own ARGB color;
     * index 0 wins when there is only one tile.
     */
    public int getMarkerColor(int index) {
        if (index == 0) {
            return -16711936;
        } else {
            return index != getMapTiles().length - 1 ? -16384 : -65536;
        }
    }

    public byte getLayer() {
        return 3;
    }

    /** As a list item the path is a marker of its layer kind, at its origin, named by name. */
    public byte getKind() {
        return getLayer();
    }

    public Coordinate getCoordinate() {
        return origin;
    }

    public String getLabel() {
        return name;
    }

    /**
     * Writes a length-prefixed message: the size as an int, then the encoded bytes. The output
     * must also be an OutputStream, or the cast fails.
     */
    public void writeTo(DataOutput output) throws IOException {
        WireMessage message = new WireMessage(Protocol.outgoingSchema);
        message.setMessage(1, AuthManager.encodeOrigin(origin));
        message.setMessage(3, AuthManager.encodeShape(origin, width, pointCount, state));
        message.setBool(4, false);
        output.writeInt(message.computeSize());
        message.writeTo((OutputStream) output);
    }

    /**
     * Text-renderer role: the font handles measurement and drawing, and the fallback is passed to
     * TextLayout.
     */
    public VectorPath(FontRenderer font, Alignment fallback) {
        this.font = font;
        this.fallback = fallback;
    }

    public VectorPath(AuthManager authManager, int pointCount, int state, int width, Coordinate origin, String name) {
        this.authManager = authManager;
        this.pointCount = pointCount;
        this.state = state;
        this.width = width;
        this.origin = origin;
        this.name = name;
    }

    public VectorPath(RecordItem recordItem, int state, int width, int pointCount) {
        this.recordItem = recordItem;
        this.state = state;
        this.width = width;
        this.pointCount = pointCount;
    }

    public VectorPath(Coordinate origin, int width, int pointCount, int state) {
        this.origin = origin;
        this.width = width;
        this.pointCount = pointCount;
        this.state = state;
    }

    /**
     * Composite-font role: characters go to the primary font when it has them, otherwise to the
     * fallback.
     */
    public VectorPath(Alignment primary, Alignment fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    public VectorPath(LocationReporter locationReporter, Coordinate origin, int width, int pointCount, String name, int state, boolean loaded) {
        this.locationReporter = locationReporter;
        this.origin = origin;
        this.width = width;
        this.pointCount = pointCount;
        this.name = name;
        this.state = state;
        this.loaded = loaded;
    }

    /**
     * Appends to the vertex list, growing both arrays by 16 when full.
     */
    public void addVertex(int secondValue, int firstValue) {
        if (pointCount + 1 > secondValues.length) {
            int growth = PathRasterizer.max(1, 16);
            int[] grown = new int[pointCount + growth];
            System.arraycopy(secondValues, 0, grown, 0, pointCount);
            secondValues = grown;
            grown = new int[pointCount + growth];
            System.arraycopy(firstValues, 0, grown, 0, pointCount);
            firstValues = grown;
        }

        secondValues[pointCount] = secondValue;
        firstValues[pointCount] = firstValue;
        ++pointCount;
    }

    public VectorPath(int capacity, boolean unused) {
        secondValues = new int[capacity];
        firstValues = new int[capacity];
    }

    /**
     * Pixel canvas of width by height ARGB ints; the height goes into pointCount and the pixel
     * total into state.
     */
    public VectorPath(int width, int height) {
        scratchStep = new AuthManager(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.width = width;
        pointCount = height;
        state = width * height;
        pointX = new int[state];
    }

    /**
     * Shape-builder role: parallel x, y and type arrays, as used by moveTo, lineTo and closePath.
     */
    public VectorPath(int capacity) {
        firstValues = new int[capacity];
        secondValues = new int[capacity];
        pointFlags = new byte[capacity];
    }

    /**
     * Polygon-store role, with room for 1024 points and 128 sub-paths.
     */
    public VectorPath(boolean unused, boolean unusedToo) {
        pointX = new int[1024];
        pointY = new int[1024];
        firstValues = new int[128];
        secondValues = new int[128];
    }

    /**
     * Copies count vertices into arrays of the given capacity, which must be at least count.
     */
    public VectorPath(int[] seconds, int[] firsts, int count, int capacity) {
        pointCount = count;
        secondValues = new int[capacity];
        firstValues = new int[capacity];
        System.arraycopy(seconds, 0, secondValues, 0, pointCount);
        System.arraycopy(firsts, 0, firstValues, 0, pointCount);
    }

    /**
     * A sub-path is closed when it has at least two points and its last point equals its first.
     */
    public boolean isSubPathClosed(int subPath) {
        return secondValues[subPath] > 1 && pointX[firstValues[subPath] + secondValues[subPath] - 1] == pointX[firstValues[subPath]] && pointY[firstValues[subPath] + secondValues[subPath] - 1] == pointY[firstValues[subPath]];
    }

    public boolean isClosed() {
        // Vertex-list form of the same test, comparing the last vertex with the first.
        return pointCount > 1 && secondValues[pointCount - 1] == secondValues[0] && firstValues[pointCount - 1] == firstValues[0];
    }

    public int getVersion() {
        return version;
    }

    public int getState() {
        return state;
    }

    public Coordinate getSource() {
        return origin;
    }

    public Coordinate[][] getTiles() {
        return null;
    }

    public int getMapLevels() {
        return recordItem.getGlobalLegId();
    }

    public Coordinate[] getMapTiles() {
        return recordItem.getLegPoints();
    }

    public Coordinate[] getMapTilesAt() {
        return recordItem.getLegsInRange(width, pointCount);
    }

    public String getFontKey() {
        // The key concatenates both fonts' keys, which is what replaceFont compares against.
        return new StringBuffer(String.valueOf(primary.getFontKey())).append(fallback.getFontKey()).toString();
    }

    public void setStoredColor(int color) {
        font.setStoredColor(color);
    }

    public int getStoredColor() {
        return font.getStoredColor();
    }

    public void markUnloaded() {
        loaded = false;
    }

    public void markLoaded() {
        loaded = true;
    }

    public void clearPoints() {
        pointCount = 0;
    }

    /**
     * Grows by at least 64 slots so that repeated single-point appends do not reallocate each
     * time; it grows only pointX and pointY.
     */
    private void ensureCapacity(int extra) {
        if (pointCount + extra > pointX.length) {
            extra = PathRasterizer.max(extra, 64);
            int[] grown = new int[pointCount + extra];
            System.arraycopy(pointX, 0, grown, 0, pointCount);
            pointX = grown;
            grown = new int[pointCount + extra];
            System.arraycopy(pointY, 0, grown, 0, pointCount);
            pointY = grown;
        }

    }

    public void lineTo(int x, int y) {
        addPoint(x, y, (byte) 2);
    }

    /**
     * Growth happens when one slot is left, not when none is, so the arrays always keep a spare
     * slot. Each growth adds 16.
     */
    public void addPoint(int x, int y, byte type) {
        if (pointCount == pointFlags.length - 1) {
            int capacity = pointFlags.length + 16;
            int[] grownFirst = new int[capacity];
            int[] grownSecond = new int[capacity];
            byte[] grownFlags = new byte[capacity];
            System.arraycopy(firstValues, 0, grownFirst, 0, pointCount);
            System.arraycopy(secondValues, 0, grownSecond, 0, pointCount);
            System.arraycopy(pointFlags, 0, grownFlags, 0, pointCount);
            firstValues = grownFirst;
            secondValues = grownSecond;
            pointFlags = grownFlags;
        }

        firstValues[pointCount] = x;
        secondValues[pointCount] = y;
        pointFlags[pointCount] = type;
        ++pointCount;
    }

    public void moveTo(int x, int y) {
        addPoint(x, y, (byte) 1);
    }

    /**
     * Extends the last sub-path by one point, so at least one sub-path must exist.
     */
    public void addRawPoint(int x, int y) {
        ensureCapacity(1);
        pointX[pointCount] = x;
        pointY[pointCount] = y;
        ++pointCount;
        ++secondValues[subPathCount - 1];
    }

    /**
     * A curve is stored as three type-4 points: two controls and the end point.
     */
    private void addCurve(int x1, int y1, int x2, int y2, int x3, int y3) {
        addPoint(x1, y1, (byte) 4);
        addPoint(x2, y2, (byte) 4);
        addPoint(x3, y3, (byte) 4);
    }

    /**
     * The offset counts from the start of the last sub-path.
     */
    public void setPointInSubPath(int offset, int x, int y) {
        int index = offset + firstValues[subPathCount - 1];
        pointX[offset + firstValues[subPathCount - 1]] = x;
        pointY[index] = y;
    }

    /**
     * Interpolates from (pointCount, subPathCount) to (version, state) in 16.16 fixed point, so
     * version must differ from pointCount. Example: start (0, 10), end (4, 18) gives slope 2 <<
     * 16, and position 2 yields roundedX 14.
     */
    public void initInterpolation(int position) {
        slope = (state - subPathCount << 16) / (version - pointCount);
        fixedPos = subPathCount << 16;
        position -= pointCount;
        if (position != 0) {
            fixedPos += slope * position;
        }

        // Adding 32768 (one half) before the shift rounds to the nearest integer instead of
        // truncating.
        roundedX = fixedPos + 32768 >> 16;
    }

    /**
     * Moves one position forward along the same line.
     */
    public void stepInterpolation() {
        fixedPos += slope;
        roundedX = fixedPos + 32768 >> 16;
    }

    /**
     * Appends a copy of the first vertex; paths with fewer than two vertices are left alone.
     */
    public void closeIfOpen() {
        if (!isClosed() && pointCount > 1) {
            addVertex(secondValues[0], firstValues[0]);
        }

    }

    public void closePath() {
        // A type-5 point marks the close, and a second close right after one is not added. Its (0,
        // 0) coordinates are a placeholder.
        if (pointCount <= 0 || pointFlags[pointCount - 1] != 5) {
            addPoint(0, 0, (byte) 5);
        }

    }

    public void reset() {
        // Point arrays grown more than 64 slots past 1024 are replaced by fresh default-size
        // arrays, dropping their contents; smaller growth is kept for reuse.
        if (pointX.length - 1024 > 64) {
            pointX = new int[1024];
            pointY = new int[1024];
        }

        if (pointX.length - 128 > 16) {
            firstValues = new int[128];
            secondValues = new int[128];
        }

        pointCount = 0;
        subPathCount = 0;
    }

    /**
     * Records a sub-path of length points but reserves reserved slots, so later insertPoints or
     * addRawPoint calls have room. Example: length 4 with reserved 10 copies 4 points and advances
     * pointCount by 10.
     */
    public void appendPolygon(int[] xs, int[] ys, int length, int reserved) {
        int subPath = subPathCount;
        if (subPathCount + 1 > firstValues.length) {
            int growth = PathRasterizer.max(1, 16);
            int[] grown = new int[subPathCount + growth];
            System.arraycopy(firstValues, 0, grown, 0, subPathCount);
            firstValues = grown;
            grown = new int[subPathCount + growth];
            System.arraycopy(secondValues, 0, grown, 0, subPathCount);
            secondValues = grown;
        }

        firstValues[subPath] = pointCount;
        secondValues[subPath] = length;
        ++subPathCount;
        ensureCapacity(reserved);
        pointCount += reserved;
        System.arraycopy(xs, 0, pointX, firstValues[subPath], secondValues[subPath]);
        System.arraycopy(ys, 0, pointY, firstValues[subPath], secondValues[subPath]);
    }

    /**
     * These accessors return the fixed defaults above under other interface names, e.g. getTypeId
     * returns 50.
     */
    public int getTypeId() {
        return getDefaultSize();
    }

    public boolean isEnabled() {
        return isSolid();
    }

    public boolean isExclusive() {
        return isAntialiased();
    }

    public boolean isPersistent() {
        return isClipped();
    }
}
