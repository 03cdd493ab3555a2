package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class VectorShape implements Storable, SlotGrid, GlyphFont, Runnable, Scalable, Locatable, CanvasFont, ListItem {
    public SelectionScreen listener;
    public int width;
    public volatile boolean dirty;
    public int type;
    public Coordinate origin;
    public int[] xs;
    public int[] ys;
    public int[] pathStarts;
    public int[] pathLengths;
    public byte[] commands;
    public VectorShape parent;
    public VectorShape firstChild;
    public VectorShape nextSibling;
    public int kind;
    public String label;
    public FixedVector template;
    public int pathCount;
    public int pointCount;
    private RecordEntry record;
    private CanvasFont font;
    private GlyphFont primaryFont;
    private GlyphFont fallbackFont;
    private LocationReporter reporter;
    public int fixedX;
    public int currentX;
    public int slope;
    private FixedVector scratch;
    private FixedVector[] vectors;
    private static final byte[] packedTable;
    private static final int[] measureBuffer;
    public static byte[] typeTable;
    public static char[] charTable;
    private static boolean tablesReady;
    private static int lastChars;

    static {
        // Unpacks the length-prefixed string data into signed bytes.
        int index = 0;
        measureBuffer = new int[2];
        char count = "".length() > 0 ? ""
                .charAt(0) : (char) 0;
        byte[] data = new byte[count];
        int srcIndex = 0 + 1;
        for (; index < count; index++) {
            int value = ""
                    .charAt(srcIndex);
            srcIndex++;
            if (value > '\177') {
                value = '\177' - value;
            }
            data[index] = (byte) value;
        }
        packedTable = data;
    }

    public void addSubpathSimple(int[] xsIn, int[] ysIn, int count) {
        addSubpath(xsIn, ysIn, count, count);
    }

    public void paintSpan(Shape shape, int alpha, int startX, int endX, int y) {
        int span = endX - startX;
        int pixelIndex = startX + pathCount;
        boolean hasAlpha = shape.hasAlpha;
        switch (0) {
            case 0: {
                int color = shape.minX;
                int shapeAlpha = color >>> 24 & 255;
                if (shapeAlpha != 255) {
                    alpha = alpha * shapeAlpha >> 8;
                }
                if (alpha != 255) {
                    if (alpha != 0) {
                        // Blends the color into each pixel of the span.
                        for (; span > 0; span--) {
                            int pixel = this.xs[pixelIndex];
                            if (pixel != 0) {
                                int[] xs = this.xs;
                                int r = pixel >> 16 & 255;
                                int g = pixel >> 8 & 255;
                                int b = pixel & 255;
                                xs[pixelIndex] = -16777216 + (r + (((color >> 16 & 255) - r) * alpha + 128 >> 8) << 16) + (g + (((color >> 8 & 255) - g) * alpha + 128 >> 8) << 8) + (b + (((color & 255) - b) * alpha + 128 >> 8));
                            } else {
                                this.xs[pixelIndex] = (alpha << 24) + (color & 16777215);
                            }
                            pixelIndex++;
                        }
                    }
                    break;
                }
                while (true) {
                    int index = pixelIndex;
                    int remaining = span - 1;
                    if (span <= 0) {
                        return;
                    }
                    pixelIndex = index + 1;
                    this.xs[index] = color;
                    span = remaining;
                }
            }

            case 1: {
                FixedVector scratch = this.scratch;
                this.scratch.y = 0;
                scratch.x = 0;
                if (span > 0) {
                    this.scratch.x = startX + 0 << 8;
                    this.scratch.y = y << 8;
                    shape.transform.applyTo(this.scratch);
                    shape.getRotation(this.scratch.x, this.scratch.y);
                    int length = ((Object[]) null).length;
                }
                return;
            }

            case 2: {
                FixedVector scratch = this.scratch;
                this.scratch.y = 0;
                scratch.x = 0;
                if (span > 0) {
                    this.scratch.x = startX + 0 << 8;
                    this.scratch.y = y << 8;
                    shape.transform.applyTo(this.scratch);
                    shape.getDirection(this.scratch.x, this.scratch.y);
                    int length = ((Object[]) null).length;
                }
                return;
            }

            case 4:
            case 3: {
                FixedVector scratch = this.scratch;
                this.scratch.y = 0;
                scratch.x = 0;
                FixedVector imageTransform = shape.imageTransform;
                if (span > 0) {
                    this.scratch.x = startX + 0 << 8;
                    this.scratch.y = y << 8;
                    imageTransform.applyTo(this.scratch);
                    int fx = this.scratch.x;
                    int fy = this.scratch.y;
                    int length = ((Object[]) null).length;
                }
                return;
            }
        }

    }

    /**
     * Number of results of the reverse lookup, 0 before the reply.
     */
    public final int size() {
        return vectors == null ? 0 : vectors.length;
    }

    /**
     * Result i of the reverse lookup: a name (such as an address line) and a value.
     */
    public final FixedVector getResult(int i) {
        return vectors[i];
    }

    public boolean readFrom(DataInput input) {
        ProtoMessage message = Place.readNode(MessageDescriptors.DESCRIPTOR_1132, input);
        kind = message.getInt(1);
        switch (kind) {
            case 0: {
                int index = 0;
                int count = message.countValues(2);
                vectors = new FixedVector[count];
                for (; index < count; index++) {
                    ProtoMessage entry = message.getMessageAt(2, index);
                    int kindValue = entry.getMessage(1).getInt(1);
                    String name = Place.getIndexedString(2, 0, entry);
                    String value = Place.getIndexedString(2, 1, entry);
                    FixedVector vector = new FixedVector(kindValue, new String[]{name, value});
                    vectors[index] = vector;
                }
                break;
            }
        }
        dirty = true;
        if (listener != null) {
            listener.onUpdate();
        }
        return true;
    }

    public void removePath(int index) {
        if (index >= 0 && index <= pathCount - 1) {
            int start = pathStarts[index];
            int length = pathLengths[index];
            int tail = pointCount - start - length;
            if (tail > 0) {
                System.arraycopy(xs, start + length, xs, start, tail);
                System.arraycopy(ys, start + length, ys, start, tail);
            }
            int j = index + 1;
            pointCount -= length;
            for (; j < pathCount; j++) {
                pathStarts[j] -= length;
            }
            int tailCount = pathCount - index - 1;
            if (tailCount > 0) {
                System.arraycopy(pathStarts, index + 1, pathStarts, index, tailCount);
                System.arraycopy(pathLengths, index + 1, pathLengths, index, tailCount);
            }
            pathCount--;
        }
    }

    /** Inserts one point after the offset in the last path. */
    public void insertPoint(int offset, int x, int y) {
        ensureCapacity(1);
        insertPoints(offset, new int[] {x}, new int[] {y}, 1);
        pointCount++;
    }

    public void insertPoints(int offset, int[] xsIn, int[] ysIn, int count) {
        int last = pathCount - 1;
        int lastLen = pathLengths[last];
        if (offset >= lastLen - 1) {
            offset = lastLen - 1;
        }
        int k = 0;
        int base = offset + pathStarts[last];
        int moved = lastLen - offset - 1;
        System.arraycopy(xs, base + 1, xs, base + 1 + count, moved);
        System.arraycopy(ys, base + 1, ys, base + 1 + count, moved);
        for (; k < count; k++) {
            xs[base + 1 + k] = xsIn[k];
            ys[base + 1 + k] = ysIn[k];
        }
        pathLengths[last] += count;
    }

    public void fillArea(int color, Shape shape) {
        int spanW = shape.maxX - shape.minX;
        int rows = shape.maxY - shape.minY;
        int rowBase = shape.minY * width;
        int[] xs = this.xs;
        while (true) {
            int rowsLeft = rows;
            rows = rowsLeft - 1;
            if (rowsLeft <= 0) {
                return;
            }
            int colsLeft = spanW;
            int pos = shape.minX + rowBase;
            while (true) {
                int remainingNext = colsLeft - 1;
                int index = pos;
                if (colsLeft <= 0) {
                    break;
                }
                pos = index + 1;
                colsLeft = remainingNext;
                xs[index] = color;
            }
            rowBase += width;
        }
    }

    // Decodes the packed table: repeat runs, fixed entries and varint deltas,
    // then turns the deltas into cumulative range starts.
    private static synchronized void initTables() {
        if (!tablesReady) {
            charTable = new char[1664];
            typeTable = new byte[1664];
            int outIndex = 0;
            int inIndex = 0;
            while (inIndex < packedTable.length) {
                int code = packedTable[inIndex] & -64;
                if (code != 0) {
                    if (code != 64) {
                        if (code != -128) {
                            char value = 0;
                            typeTable[outIndex] = (byte) (packedTable[inIndex] & 63);
                            inIndex++;
                            int shift = 0;
                            int more;
                            do {
                                value = (char) (value + ((packedTable[inIndex] & 127) << shift));
                                shift += 7;
                                if ((packedTable[inIndex] & -128) != 0) {
                                    more = 1;
                                } else {
                                    more = 0;
                                }
                                inIndex++;
                            } while (more != 0);
                            charTable[outIndex] = value;
                            outIndex++;
                        } else {
                            charTable[outIndex] = 2;
                            typeTable[outIndex] = (byte) (packedTable[inIndex] & 63);
                            inIndex++;
                            outIndex++;
                        }
                        continue;
                    }
                    charTable[outIndex] = 1;
                    typeTable[outIndex] = (byte) (packedTable[inIndex] & 63);
                    inIndex++;
                    outIndex++;
                    continue;
                }
                int count = packedTable[inIndex] & 63;
                int k = 0;
                while (k < count) {
                    k++;
                    charTable[outIndex] = charTable[outIndex - count];
                    typeTable[outIndex] = typeTable[outIndex - count];
                    outIndex++;
                }
                inIndex++;
            }
            for (int j = 1; j < charTable.length; j++) {
                charTable[j] += charTable[j - 1];
            }
            tablesReady = true;
        }
    }

    // Binary search for the range holding ch, then folds some classes together.
    private static int charClass(char ch) {
        byte[] types = typeTable;
        char[] chars = charTable;
        int mid = chars.length;
        int low = 0;
        while (true) {
            int high = mid;
            if (high - low <= 1) {
                break;
            }
            mid = low + (high - low) / 2;
            if (ch >= chars[mid]) {
                low = mid;
                mid = high;
            }
        }
        if (chars.length == 0 || ch < chars[low]) {
            low = -1;
        }
        byte cls = types[low];
        if (cls != 19) {
            if (cls != 35) {
                if (cls != 21) {
                    if (cls != 33) {
                        if (cls == 34) {
                            cls = 8;
                        }
                    } else {
                        cls = 8;
                    }
                } else {
                    cls = 8;
                }
            } else {
                cls = 30;
            }
        } else {
            cls = 8;
        }
        if (ch >= 12339 && ch <= 12341) {
            return 28;
        }
        return cls;
    }

    public void addCommand(int x, int y, byte cmd) {
        if (pointCount == commands.length - 1) {
            int newCap = commands.length + 16;
            int[] newStarts = new int[newCap];
            int[] newLengths = new int[newCap];
            byte[] newCommands = new byte[newCap];
            System.arraycopy(pathStarts, 0, newStarts, 0, pointCount);
            System.arraycopy(pathLengths, 0, newLengths, 0, pointCount);
            System.arraycopy(commands, 0, newCommands, 0, pointCount);
            pathStarts = newStarts;
            pathLengths = newLengths;
            commands = newCommands;
        }
        pathStarts[pointCount] = x;
        pathLengths[pointCount] = y;
        commands[pointCount] = cmd;
        pointCount++;
    }

    public void addSubpath(int[] xsIn, int[] ysIn, int length, int count) {
        int index = pathCount;
        if (pathCount + 1 > pathStarts.length) {
            int grow = StrokeRasterizer.maxInt(1, 16);
            int[] newStarts = new int[pathCount + grow];
            System.arraycopy(pathStarts, 0, newStarts, 0, pathCount);
            pathStarts = newStarts;
            int[] newLengths = new int[pathCount + grow];
            System.arraycopy(pathLengths, 0, newLengths, 0, pathCount);
            pathLengths = newLengths;
        }
        pathStarts[index] = pointCount;
        pathLengths[index] = length;
        pathCount++;
        ensureCapacity(count);
        pointCount += count;
        System.arraycopy(xsIn, 0, xs, pathStarts[index], pathLengths[index]);
        System.arraycopy(ysIn, 0, ys, pathStarts[index], pathLengths[index]);
    }

    public void appendPoint(int length, int start) {
        if (pointCount + 1 > pathLengths.length) {
            int grow = StrokeRasterizer.maxInt(1, 16);
            int[] newLengths = new int[pointCount + grow];
            System.arraycopy(pathLengths, 0, newLengths, 0, pointCount);
            pathLengths = newLengths;
            int[] newStarts = new int[pointCount + grow];
            System.arraycopy(pathStarts, 0, newStarts, 0, pointCount);
            pathStarts = newStarts;
        }
        pathLengths[pointCount] = length;
        pathStarts[pointCount] = start;
        pointCount++;
    }

    public void addPixel(int x, int y) {
        ensureCapacity(1);
        xs[pointCount] = x;
        ys[pointCount] = y;
        pointCount++;
        pathLengths[pathCount - 1]++;
    }

    public void setLastPixel(int index, int x, int y) {
        int last = pathCount - 1;
        int pos = index + pathStarts[last];
        xs[pos] = x;
        ys[pos] = y;
    }

    public boolean isPathClosed(int index) {
        if (pathLengths[index] > 1 && xs[pathStarts[index] + pathLengths[index] - 1] == xs[pathStarts[index]] && ys[pathStarts[index] + pathLengths[index] - 1] == ys[pathStarts[index]]) {
            return true;
        }
        return false;
    }

    public boolean isClosed() {
        if (pointCount > 1 && pathLengths[pointCount - 1] == pathLengths[0] && pathStarts[pointCount - 1] == pathStarts[0]) {
            return true;
        }
        return false;
    }

    public boolean isReady() {
        if (record != null && getOutputs() != null && record.dirty && getOutputs().length > 0) {
            return true;
        }
        return false;
    }

    public boolean needsLoad() {
        if (kind != 0 && !dirty && isTemplateReady()) {
            return true;
        }
        return false;
    }

    public boolean isType2() {
        if (type == 2) {
            return true;
        }
        return false;
    }

    public boolean isType1() {
        if (type == 1) {
            return true;
        }
        return false;
    }

    public boolean isType4() {
        if (type == 4) {
            return true;
        }
        return false;
    }

    public boolean isType3() {
        if (type != 3) {
            return false;
        }
        return true;
    }

    public boolean isType0() {
        if (type != 0) {
            return false;
        }
        return true;
    }

    public boolean hasText() {
        if (StringUtil.isNullOrEmpty(label)) {
            return false;
        }
        return true;
    }

    public boolean hasGlyph(char ch) {
        if (!primaryFont.hasGlyph(ch) && !fallbackFont.hasGlyph(ch)) {
            return false;
        }
        return true;
    }

    public int getGlyphWidth(char ch) {
        if (!primaryFont.hasGlyph(ch)) {
            return fallbackFont.getGlyphWidth(ch);
        }
        return primaryFont.getGlyphWidth(ch);
    }

    public int getGlyphAdvance(char ch) {
        if (!primaryFont.hasGlyph(ch)) {
            return fallbackFont.getGlyphAdvance(ch);
        }
        return primaryFont.getGlyphAdvance(ch);
    }

    public boolean addFallback(GlyphFont fallback) {
        String name = fallback.getFontName();
        if (!primaryFont.getFontName().equals(name)) {
            if (!fallbackFont.getFontName().equals(name)) {
                boolean handled = false;
                if (primaryFont instanceof VectorShape) {
                    handled = ((VectorShape) primaryFont).addFallback(fallback);
                }
                if (!handled) {
                    GlyphFont previous = fallbackFont;
                }
                return handled;
            }
            fallbackFont = fallback;
            return true;
        }
        primaryFont = fallback;
        return true;
    }

    public int stringWidth(String text) {
        synchronized (measureBuffer) {
            TextUtil.drawText(null, font, text, 0, 0, measureBuffer, fallbackFont);
            return measureBuffer[0];
        }
    }

    public int measureWrapped(String text, int x, int y) {
        synchronized (measureBuffer) {
            TextUtil.layoutLine((GraphicsCanvas) null, font, text, x, y, 0, 0, measureBuffer, fallbackFont);
            return measureBuffer[0];
        }
    }

    public void drawStringAligned(GraphicsCanvas canvas, String text, int x, int y, int w, int h) {
        CanvasFont previous = canvas.getCurrentFont();
        try {
            TextUtil.layoutLine(canvas, font, text, x, y, w, h, (int[]) null, fallbackFont);
            return;
        } finally {
            canvas.setFont(previous);
        }
    }

    public void drawString(GraphicsCanvas canvas, String text, int x, int y) {
        CanvasFont previous = canvas.getCurrentFont();
        try {
            TextUtil.drawText(canvas, font, text, x, y, (int[]) null, fallbackFont);
            return;
        } finally {
            canvas.setFont(previous);
        }
    }

    public static VectorShape createRoundedRect(int x, int y, int w, int h) {
        int halfW = w / 2;
        int halfH = h / 2;
        VectorShape shape = new VectorShape(18);
        int rx = StrokeRasterizer.minInt(w / 2, halfW);
        int right = x + w;
        int bottom = y + h;
        int ry = StrokeRasterizer.minInt(h / 2, halfH);
        if (rx != 0 && ry != 0) {
            int dx = StrokeRasterizer.fixedMultiply(29341, rx);
            int dy = StrokeRasterizer.fixedMultiply(29341, ry);
            shape.moveTo(right - rx, y);
            shape.curveTo(right - dx, y, right, y + dy, right, y + ry);
            shape.lineTo(right, bottom - ry);
            shape.curveTo(right, bottom - dy, right - dx, bottom, right - rx, bottom);
            shape.lineTo(x + rx, bottom);
            shape.curveTo(x + dx, bottom, x, bottom - dy, x, bottom - ry);
            shape.lineTo(x, y + ry);
            shape.curveTo(x, y + dy, x + dx, y, x + rx, y);
            shape.closeSubpath();
            return shape;
        }
        shape.moveTo(x, y);
        shape.lineTo(right, y);
        shape.lineTo(right, bottom);
        shape.lineTo(x, bottom);
        shape.closeSubpath();
        return shape;
    }

    public Shape getBounds() {
        int maxX = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int index = 0; index < pointCount; index++) {
            switch (commands[index]) {
                case 3:
                case 1:
                case 4:
                case 2: {
                    if (pathStarts[index] < minX) {
                        minX = pathStarts[index];
                    }
                    if (pathStarts[index] > maxX) {
                        maxX = pathStarts[index];
                    }
                    if (pathLengths[index] < minY) {
                        minY = pathLengths[index];
                    }
                    if (pathLengths[index] > maxY) {
                        maxY = pathLengths[index];
                    }
                    break;
                }
            }
        }
        return new Shape(minX, minY, maxX, maxY);
    }

    public void run() {
        ResourceKey key = ResourceKey.getCurrent();
        NetworkInfo info = NetworkInfo.empty();
        if (key.hasVersion() || info.isUnset() || reporter != null) {
            LocationConnection connection = new LocationConnection(origin, width, pointCount, key, info, reporter, label, type, dirty, null);
            AppState.getInstance().submit(connection);
        }
    }

    public void startEdge(int y) {
        slope = (type - pathCount << 16) / (kind - pointCount);
        fixedX = pathCount << 16;
        int delta = y - pointCount;
        if (delta != 0) {
            fixedX += slope * delta;
        }
        currentX = fixedX + 32768 >> 16;
    }

    public void stepEdge() {
        fixedX += slope;
        currentX = fixedX + 32768 >> 16;
    }

    public void closePath() {
        if (!isClosed() && pointCount > 1) {
            appendPoint(pathLengths[0], pathStarts[0]);
        }
    }

    public void closeSubpath() {
        if (pointCount <= 0 || commands[pointCount - 1] != 5) {
            addCommand(0, 0, (byte) 5);
        }
    }

    public void reset() {
        if (xs.length - 1024 > 64) {
            xs = new int[1024];
            ys = new int[1024];
        }
        if (xs.length - 128 > 16) {
            pathStarts = new int[128];
            pathLengths = new int[128];
        }
        pointCount = 0;
        pathCount = 0;
    }

    private void ensureCapacity(int extra) {
        if (pointCount + extra > xs.length) {
            int grow = StrokeRasterizer.maxInt(extra, 64);
            int[] newXs = new int[pointCount + grow];
            System.arraycopy(xs, 0, newXs, 0, pointCount);
            xs = newXs;
            int[] newYs = new int[pointCount + grow];
            System.arraycopy(ys, 0, newYs, 0, pointCount);
            ys = newYs;
        }
    }

    public int getVariantCount() {
        if (vectors != null) {
            return vectors.length;
        }
        return 0;
    }

    /** True while the step's details are shown below it. */
    public boolean expanded;

    public boolean isTemplateReady() {
        if (template.getState() == 2) {
            return true;
        }
        return false;
    }

    public int charWidth(char ch) {
        if (ch != '\u0001') {
            return font.charWidth(ch);
        }
        return 0;
    }

    public FixedVector getVariant(int index) {
        if (index >= 0 && index < vectors.length) {
            return vectors[index];
        }
        return null;
    }

    public int pickLayout(ZoomLevel zoom) {
        if (zoom.level > 11) {
            return 5;
        }
        return 4;
    }

    public static boolean canBreakBetween(char first, char second) {
        if (!tablesReady) {
            initTables();
        }
        // The last looked-up character and its class are cached in one int.
        int last = lastChars;
        int firstClass;
        if ((last & 65535) == first) {
            firstClass = last >> 16;
        } else {
            firstClass = charClass(first);
        }
        int secondClass = charClass(second);
        lastChars = second | secondClass << 16;
        if (firstClass != 3) {
            if (firstClass != 4 || secondClass != 2) {
                if (firstClass == 4 || firstClass == 2 || firstClass == 17) {
                    return true;
                }
                if (secondClass != 3 && secondClass != 4 && secondClass != 2 && secondClass != 17 && secondClass != 5 && secondClass != 26) {
                    if (firstClass == 26) {
                        return true;
                    }
                    if (firstClass == 0) {
                        firstClass = 8;
                    }
                    if (secondClass == 0) {
                        secondClass = 8;
                    }
                    if (secondClass != 29 && firstClass != 29 && (firstClass == 5 || secondClass != 18) && firstClass != 18 && secondClass != 12 && secondClass != 6 && secondClass != 13 && secondClass != 15 && firstClass != 11 && (firstClass != 7 || secondClass != 11) && (firstClass != 12 || secondClass != 25) && (firstClass != 27 || secondClass != 27) && (firstClass == 5 || secondClass != 7 && firstClass != 7 && (secondClass == 35 || firstClass == 35 || secondClass != 1 && secondClass != 14 && secondClass != 25 && firstClass != 20 && (firstClass != 8 && firstClass != 30 && firstClass != 28 && firstClass != 16 || secondClass != 28) && (firstClass != 30 || secondClass != 10) && (firstClass != 8 || secondClass != 16) && (firstClass != 16 || secondClass != 8) && (firstClass != 9 || secondClass != 30 && secondClass != 8) && (firstClass != 10 || secondClass != 8) && (firstClass != 12 && firstClass != 16 || secondClass != 10 && secondClass != 9) && (firstClass != 10 && firstClass != 9 || secondClass != 11 && secondClass != 16) && (firstClass != 14 && firstClass != 13 && firstClass != 16 && firstClass != 15 || secondClass != 16) && (firstClass != 22 || secondClass != 22 && secondClass != 23 && secondClass != 31 && secondClass != 32) && (firstClass != 23 && firstClass != 31 || secondClass != 23 && secondClass != 24) && (firstClass != 24 && firstClass != 32 || secondClass != 24) && (firstClass != 22 && firstClass != 23 && firstClass != 24 && firstClass != 31 && firstClass != 32 || secondClass != 28 && secondClass != 10) && (firstClass != 9 || secondClass != 22 && secondClass != 23 && secondClass != 24 && secondClass != 31 && secondClass != 32) && (firstClass != 8 || secondClass != 8) && (firstClass != 13 || secondClass != 8) && (firstClass == 12 && secondClass == 8 && (first == '\u3001' || first == '\u3002') || (firstClass != 8 && firstClass != 16 || secondClass != 11) && (firstClass != 12 || secondClass != 8 && secondClass != 16))))) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public boolean paintGlyph(char ch, GraphicsCanvas canvas, int x, int y) {
        if (!primaryFont.paintGlyph(ch, canvas, x, y) && !fallbackFont.paintGlyph(ch, canvas, x, y)) {
            return false;
        }
        return true;
    }

    public static int boolToInt(boolean flag) {
        if (flag) {
            return 1;
        }
        return 0;
    }

    public static int selectFlag(boolean flag) {
        if (flag) {
            return -1475408113;
        }
        return -1476374273;
    }

    public int getInputAt(int index) {
        if (index != 0) {
            if (index != getInputs().length - 1) {
                return -16384;
            }
            return -65536;
        }
        return -16711936;
    }

    public void writeTo(DataOutput output) throws IOException {
        ProtoMessage message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1131);
        message.setMessage(1, FixedVector.encodeLocation(origin));
        message.setMessage(3, FixedVector.encodeArea(origin, width, pointCount, type));
        message.setBool(4, false);
        output.writeInt(message.getSerializedSize());
        message.writeTo((OutputStream) output);
    }

    public VectorShape(GlyphFont primaryFont, GlyphFont fallbackFont) {
        this.primaryFont = primaryFont;
        this.fallbackFont = fallbackFont;
    }

    public VectorShape(CanvasFont font, GlyphFont fallbackFont) {
        this.font = font;
        this.fallbackFont = fallbackFont;
    }

    public void setColor(int color) {
        font.setColor(color);
    }

    public int getColumnCount() {
        return kind;
    }

    public int getType() {
        return type;
    }

    public Coordinate getLocation() {
        return origin;
    }

    public Coordinate[][] getGrid() {
        return (Coordinate[][]) null;
    }

    public int getDescent() {
        return font.getDescent();
    }

    public int getAscent() {
        return font.getAscent();
    }

    public int getLineHeight() {
        return font.getLineHeight();
    }

    public int getSourceCount() {
        return record.getLegCount();
    }

    public Coordinate[] getInputs() {
        return record.getLines();
    }

    public Coordinate[] getOutputs() {
        return record.getStepRange(width, pointCount);
    }

    public String getFontName() {
        return new StringBuffer().append(primaryFont.getFontName()).append(fallbackFont.getFontName()).toString();
    }

    public void markClean() {
        dirty = false;
    }

    public void markDirty() {
        dirty = true;
    }

    public void clearPoints() {
        pointCount = 0;
    }

    public VectorShape(int capacity, boolean flag) {
        pathLengths = new int[capacity];
        pathStarts = new int[capacity];
    }

    public byte getFlags() {
        return 3;
    }

    public boolean hasBorder() {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isVisible() {
        return true;
    }

    public int getEmptyIndex() {
        return -1;
    }

    public int getRowCount() {
        return -16777216;
    }

    public int getKind() {
        return 50;
    }

    public static VectorShape createRect(int left, int top, int right, int bottom) {
        VectorShape shape = new VectorShape(6);
        shape.moveTo(left, top);
        shape.lineTo(right, top);
        shape.lineTo(right, bottom);
        shape.lineTo(left, bottom);
        shape.closeSubpath();
        return shape;
    }

    public void lineTo(int x, int y) {
        addCommand(x, y, (byte) 2);
    }

    public void moveTo(int x, int y) {
        addCommand(x, y, (byte) 1);
    }

    private void curveTo(int x1, int y1, int x2, int y2, int x3, int y3) {
        addCommand(x1, y1, (byte) 4);
        addCommand(x2, y2, (byte) 4);
        addCommand(x3, y3, (byte) 4);
    }

    public VectorShape(RecordEntry record, int type, int width, int pointCount) {
        this.record = record;
        this.type = type;
        this.width = width;
        this.pointCount = pointCount;
    }

    public VectorShape(Coordinate origin, int width, int pointCount, int type) {
        this.origin = origin;
        this.width = width;
        this.pointCount = pointCount;
        this.type = type;
    }

    public VectorShape(FixedVector template, int pointCount, int type, int width, Coordinate origin, String label) {
        this.template = template;
        this.pointCount = pointCount;
        this.type = type;
        this.width = width;
        this.origin = origin;
        this.label = label;
    }

    public VectorShape(LocationReporter reporter, Coordinate origin, int width, int pointCount, String label, int type, boolean dirty) {
        this.reporter = reporter;
        this.origin = origin;
        this.width = width;
        this.pointCount = pointCount;
        this.label = label;
        this.type = type;
        this.dirty = dirty;
    }

    public VectorShape(int capacity) {
        pathStarts = new int[capacity];
        pathLengths = new int[capacity];
        commands = new byte[capacity];
    }

    public VectorShape(int width, int pointCount) {
        scratch = new FixedVector(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.width = width;
        this.pointCount = pointCount;
        type = width * pointCount;
        xs = new int[type];
    }

    public VectorShape(boolean flag) {
        width = 1;
    }

    public VectorShape(boolean flagA, boolean flagB) {
        xs = new int[1024];
        ys = new int[1024];
        pathStarts = new int[128];
        pathLengths = new int[128];
    }

    public VectorShape(int[] xsIn, int[] ysIn, int pointCount, int capacity) {
        this.pointCount = pointCount;
        pathLengths = new int[capacity];
        pathStarts = new int[capacity];
        System.arraycopy(xsIn, 0, pathLengths, 0, this.pointCount);
        System.arraycopy(ysIn, 0, pathStarts, 0, this.pointCount);
    }

    public VectorShape() {
    }
}
