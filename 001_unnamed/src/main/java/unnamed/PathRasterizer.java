/*
 * Rasterizes a command path into the output: a helper instance runs the move, line, curve and
 * close commands through the transform and flattens them into polygons. Those polygons are filled
 * with innerBounds, then optionally dashed, widened into quads with caps and joins, and stroked
 * with outerBounds. Both passes turn polygon sides into edges that sweepEdges walks scanline by
 * scanline under a nonzero or even-odd rule, sending covered spans to the output's blendSpan.
 * setOutput must run before renderStroke, and only the boolean constructor builds the helper and
 * the pools renderStroke relies on. With supersample set, rows and columns are four times finer,
 * and coverage is counted per run over four subrows before it is written.
 */
package unnamed;

public final class PathRasterizer {

    // Decoded from packed strings
    private static final int[] startMasks = readTable(0, "", 0);

    /**
     * Kind 1 gives the masks ANDed with startMasks when both ends of a span fall in one pixel; see
     * computeTable for the layout.
     */
    private static final int[] endMasks = readTable(9, "", 1);

    // Interpolation table read by computeAngle
    private static final int[] angleTable;

    static {
        // sin(degrees) in 16.16 fixed point, built here but not kept
        int[] sineTable = {
                0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252,
                11380, 12504, 13625, 14742, 15854, 16961, 18064, 19160, 20251, 21336,
                22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772,
                32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243,
                42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460,
                50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175,
                56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183,
                61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331,
                64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526, 65536};
        // Kind 2 asks for the 66-entry table, because computeAngle reads up to index 65.
        angleTable = readTable(18, "", 2);
    }

    /** A packed table, or the same entries computed from their meaning when it can't be read. */
    private static int[] readTable(int offset, String str, int kind) {
        // Any RuntimeException from decodeTable (an index past the end of str, or a bad length)
        // falls through to the computed table, so class initialisation never fails here.
        try {
            return decodeTable(offset, str);
        } catch (RuntimeException hiddenTable) {
            return computeTable(kind);
        }
    }

    /**
     * Fills a table whose packed form can't be read, from how the code uses it. Kinds 0 and 1:
     * emitSpanCoverage's 8-bit masks of a pixel's eighths (bit 7 the leftmost), indexed by the
     * eighth an edge falls on and ANDed when both edges share a pixel: the start mask covers
     * that eighth and the ones right of it (0 gives 0xff), the end mask those left of it (0
     * gives nothing). Kind 2: computeAngle's entries for ratio idx / 64 of the short side to
     * the long one, whose interpolation, shifted right by 14, is the length factor
     * sqrt(1 + ratio^2) in 16.16; idx runs to 65, read with weight 0 when the sides are equal.
     */
    private static int[] computeTable(int kind) {
        // Kind 2 needs 66 slots: for equal sides the ratio is 0x10000, so idx is 0x10000 >> 10 =
        // 64, and the interpolation still reads idx + 1 = 65.
        int[] table = new int[kind == 2 ? 66 : 8];
        for (int i = 0; i < table.length; i++) {
            if (kind == 0) {
                // Example: the edge on eighth 3 gives 0xff >> 3 = 0x1f, so bits 4 to 0 are set:
                // eighth 3 and the four to its right.
                table[i] = 0xff >> i;
            } else if (kind == 1) {
                // Example: eighth 3 gives 0xff00 >> 3 = 0x1fe0, and masked to 8 bits that is 0xe0,
                // so bits 7 to 5 are set: eighths 0 to 2, left of the edge.
                table[i] = 0xff00 >> i & 0xff;
            } else {
                double ratio = i / 64.0;
                // Scaled by 2^30 rather than 2^16 so the blend in computeAngle keeps precision
                // before its shift right by 14; the largest entry, sqrt(2) * 2^30 for i = 64, is
                // about 1.52e9 and still fits in an int.
                table[i] = (int) (Math.sqrt(1 + ratio * ratio) * (1 << 30) + 0.5);
            }
        }
        return table;
    }

    /**
     * Heads of per-row edge lists, indexed by an edge's top row minus spanBounds.minY and linked
     * through parentPath; setOutput sizes it at four rows per output row plus one, enough for the
     * supersampled grid.
     */
    private VectorPath[] rowBuckets;
    /**
     * Count of buckets sweepEdges clears, set by renderStroke to the span height plus one.
     */
    private int rowCount;
    /**
     * Row the sweep is working on, in spanBounds units (quarter rows when supersampling).
     */
    private int currentRow;
    /**
     * In the helper, the length of the edge pool; in the instance that renders, its value shifted
     * left by 8 becomes the helper's dashPhase.
     */
    public int edgePoolCapacity;
    /**
     * In the helper, the count of edges taken from edgePool; in the instance that renders,
     * allocateRun uses it as the count of runs taken from runPool.
     */
    public int edgePoolSize;
    /**
     * Fill-pass edges, pushed at the head and linked through prevPath, so the last edge added
     * comes first.
     */
    public VectorPath edgeList;
    /**
     * Stroke-pass edges, built the same way as edgeList but kept apart so the two passes sweep
     * separately.
     */
    public VectorPath edgeListSmooth;
    /**
     * In the helper, the pool of reusable edge objects; in the instance that renders, the
     * active-edge array sorted by roundedX during a sweep, with dashPhase as its length.
     */
    public VectorPath[] edgePool;
    /**
     * renderStroke draws nothing unless this overlaps pathBounds; their intersection becomes
     * workBounds.
     */
    public ShapeNode clipBounds;
    public ShapeNode pathBounds;
    public ShapeNode workBounds;
    /**
     * workBounds in sweep units: a copy of it, or four times it when supersampling.
     */
    private ShapeNode spanBounds;
    public ShapeNode regionBounds;
    /**
     * When set, edges are swept on a 4x grid and coverage is built through the run list, not
     * emitSpanCoverage.
     */
    public boolean supersample;
    /**
     * Scale matrix of 4.0 per axis, combined into transform when supersampling.
     */
    public AuthManager supersampleScale;
    /**
     * First run of the current pixel row, covering the whole span width until it is split; cleared
     * after each pixel row so the next row starts fresh.
     */
    private VectorPath runCacheHead;
    /**
     * Run where updateActiveRuns resumes within one subrow; spans arrive left to right, so the
     * search never has to go back.
     */
    private VectorPath activeRun;
    private int runPoolCapacity;
    /**
     * Reusable run objects handed out by allocateRun in order and recycled at the end of each
     * pixel row.
     */
    private VectorPath[] runPool;
    /**
     * Helper instance that holds the flattening, dashing and stroking buffers and the edge pools;
     * only the boolean constructor creates it.
     */
    private PathRasterizer stroker;
    public AuthManager transform;
    /**
     * Built from transform before the supersample scale is combined in, and handed to each shape
     * through setTransform.
     */
    public AuthManager scaledTransform;
    /**
     * Shape for the fill pass; the pass is skipped when this is ShapeNode.defaultFill.
     */
    public ShapeNode innerBounds;
    /**
     * Shape for the stroke pass; the pass is skipped when this is ShapeNode.defaultFill.
     */
    public ShapeNode outerBounds;
    /**
     * Shape being swept, whose maxY field sweepEdges uses as the winding or parity counter.
     */
    private ShapeNode activeShape;
    /**
     * Miter limit as the caller gives it; shifted left by 8 it becomes the helper's penMode, with
     * 1.0 as its floor.
     */
    public int strokeWidth;
    /**
     * Inside the helper: 2 round cap, 3 square cap, other values butt; 1 also turns off the dash
     * tail step. The helper takes it from this instance's lineJoin.
     */
    public int lineCap;
    /**
     * Target of spans and row offsets; must be set through setOutput before rendering.
     */
    private VectorPath outputPath;
    /**
     * Flattened polygons of the current path, with firstValues holding each subpath's start index
     * and secondValues its point count, and the points in pointX and pointY.
     */
    public VectorPath flatPath;
    /**
     * Polygons the stroke expansion reads: flatPath, or dashOutput once dashing has run.
     */
    private VectorPath subPathSource;
    /**
     * Inside the helper: 1 miter, 2 round, other values bevel. The helper takes it from this
     * instance's lineCap.
     */
    public int lineJoin;
    /**
     * On the instance that renders, the stroke width in path units passed to setScaledPoint; in
     * the helper, the dot product of successive directions below which a miter becomes a bevel.
     */
    public int joinThreshold;
    /**
     * On the instance that renders, the fill rule for sweepEdges (2 even-odd, any other value
     * nonzero), set to 1 before the stroke sweep; in the helper, the miter limit in 16.16.
     */
    public int penMode;
    /**
     * Quads, joins, caps and pen stamps the stroke expansion produces, turned into edges
     * afterwards.
     */
    private VectorPath strokeOutput;
    /**
     * Dashes cut from subPathSource, which replace it before the stroke expansion.
     */
    private VectorPath dashOutput;
    /**
     * Dash lengths; on the instance that renders they are in path units, and in the helper they
     * are scaled to 16.16 with nonzero entries at least 1.0.
     */
    public int[] dashArray;
    private VectorPath dashPath;
    /**
     * In the helper, the dash offset in 16.16; in the instance that renders, the length of the
     * active-edge array edgePool.
     */
    public int dashPhase;
    /**
     * In the helper, the half-width of the stroke in 16.16, kept in x and y; strokes are only
     * built when either component reaches 1.0.
     */
    public AuthManager pen;
    /**
     * Outline of the round pen centred on the origin, built only when a round cap or join is in
     * use.
     */
    private VectorPath penPath;
    /**
     * Input point for each transform call; p0 to p3 receive the results.
     */
    private AuthManager srcPoint;
    private AuthManager p0;
    private AuthManager p1;
    private AuthManager p2;
    private AuthManager p3;
    /**
     * Corners of one segment quad; entry 4 repeats entry 0 so the polygon closes.
     */
    private int[] quadX;
    private int[] quadY;
    /**
     * The two points a join inserts into the quad just added.
     */
    private int[] strokeX;
    private int[] strokeY;
    /**
     * Working polygon: the subdividers and the flattening loop add vertices here, and the stroke
     * expansion swaps in fresh arrays for each subpath.
     */
    private VectorPath scratchPath;
    /**
     * Buffer that offsetPenPath fills with the pen outline moved to a point; it is reused at every
     * stamp, so each stamp is copied into strokeOutput before the next.
     */
    private VectorPath penOutput;

    /**
     * Used for the helper; it allocates nothing, so the stroke buffers are set by the constructor
     * that creates it.
     */
    public PathRasterizer() {
    }

    /**
     * Sets up the helper's buffers and edge pool, then this instance's sweep arrays and run pool;
     * without it stroker is null and renderStroke cannot run.
     */
    public PathRasterizer(boolean newSupersample) {
        stroker = new PathRasterizer();
        PathRasterizer r = stroker;
        int a = 128, b = 16;
        r.scratchPath = new VectorPath(a, false);
        r.dashPath = new VectorPath(b, false);
        r.flatPath = new VectorPath(false, false);
        r.strokeOutput = new VectorPath(false, false);
        r.dashOutput = new VectorPath(false, false);
        r.subPathSource = null;
        r.pen = new AuthManager(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        int x = 0, y = 0;
        r.srcPoint = new AuthManager(x, y);
        r.p0 = new AuthManager(x, y);
        r.p1 = new AuthManager(x, y);
        r.p2 = new AuthManager(x, y);
        r.p3 = new AuthManager(x, y);
        r.quadX = new int[5];
        r.quadY = new int[5];
        r.strokeX = new int[2];
        r.strokeY = new int[2];
        // The helper's edge pool starts with 512 edge objects, grows by 128 in addEdge and shrinks
        // back in resetEdgePool.
        r.edgePoolCapacity = 512;
        r.edgePool = new VectorPath[r.edgePoolCapacity];
        for (y = 0; y < r.edgePoolCapacity; ++y) {
            r.edgePool[y] = new VectorPath(false);
        }
        r.edgePoolSize = 0;
        // Here dashPhase is the length of the active-edge array, which sweepEdges grows by 256 and
        // resetSortedEdges brings back to 512.
        dashPhase = 512;
        edgePool = new VectorPath[dashPhase];
        workBounds = new ShapeNode(false, false, false, false);
        spanBounds = new ShapeNode(false, false, false, false);
        supersampleScale = new AuthManager(false, false, false, false, false, false, false, false, false, false, false, false, false);
        AuthManager mtx = supersampleScale;
        // 262144 is 4.0 in 16.16, so combining this into transform puts points on the
        // quarter-pixel grid spanBounds uses.
        mtx.scaleX = 262144;
        mtx.scaleY = 262144;
        // Its minX is what renderRegion passes to fillBounds.
        regionBounds = new ShapeNode(-1);
        runPoolCapacity = 512;
        runPool = new VectorPath[runPoolCapacity];
        for (int i = 0; i < runPoolCapacity; i++) {
            runPool[i] = new VectorPath();
        }
        edgePoolSize = 0;
    }

    /**
     * The char at offset gives the entry count and the chars after it give the entries; a short
     * string throws StringIndexOutOfBoundsException, which readTable catches.
     */
    public static int[] decodeTable(int offset, String str) {
        int length = str.charAt(offset++);
        int[] result = new int[length];
        for (int i = 0; i < length; ++i) {
            result[i] = str.charAt(offset++);
        }
        return result;
    }

    /**
     * Adds half a unit before the arithmetic shift, so results round to nearest with halves going
     * up. Example: 1.5 * 2.0 is 98304 * 131072 = 12884901888, plus 0x8000 and shifted right by 16
     * gives 196608 = 3.0. A product past the int range is cut by the cast.
     */
    public static final int fixedMultiply(int a, int b) {
        return (int) ((long) a * (long) b + 0x8000L >> 16);
    }

    /**
     * pointCount serves as the output height here (renderStroke clamps maxY to it), and four
     * buckets per row cover the supersampled case.
     */
    public void setOutput(VectorPath output) {
        outputPath = output;
        rowBuckets = new VectorPath[output.pointCount * 4 + 1];
    }

    /**
     * When all runs are taken, the pool grows by 128 and keeps the existing objects. Only fixedPos
     * and nextPath are reset; callers must set version (start) and state (end).
     */
    private VectorPath allocateRun() {
        if (edgePoolSize == runPoolCapacity) {
            runPoolCapacity += 128;
            VectorPath[] newPool = new VectorPath[runPoolCapacity];
            System.arraycopy(runPool, 0, newPool, 0, edgePoolSize);
            runPool = newPool;
            for (int i = edgePoolSize; i < runPoolCapacity; i++) {
                runPool[i] = new VectorPath();
            }
        }
        VectorPath run = runPool[edgePoolSize++];
        run.fixedPos = 0;
        run.nextPath = null;
        return run;
    }

    /**
     * Cuts run [version, state) at endX: the original keeps [version, endX) and the new run takes
     * [endX, state) with the same count and is linked right after it. Example: [0, 40) split at 12
     * gives [0, 12) then [12, 40).
     */
    private VectorPath splitEdge(VectorPath node, int endX) {
        VectorPath newRun = allocateRun();
        newRun.version = endX;
        newRun.state = node.state;
        newRun.fixedPos = node.fixedPos;
        newRun.nextPath = node.nextPath;
        node.state = endX;
        node.nextPath = newRun;
        return newRun;
    }

    /**
     * Adds one subrow of coverage over [startX, endX): the runs inside gain one in fixedPos, and
     * runs crossing either end are split so only the covered part counts. Example: one run [0,
     * 100) with count 0 and span [10, 30) becomes [0, 10) 0, [10, 30) 1, [30, 100) 0, and
     * activeRun moves to [30, 100) for the next span in the subrow.
     */
    private void updateActiveRuns(int startX, int endX) {
        VectorPath run = activeRun;
        // Nothing to do when no run remains or the first one starts at or after the span's end.
        if (run == null || run.version >= endX) {
            return;
        }
        do {
            // Skip runs that end before the span starts; the first run reaching startX is split so
            // the counting begins exactly at startX.
            if (run.state >= startX) {
                if (run.version < startX) {
                    run = splitEdge(run, startX);
                }
                for (; run != null && run.version < endX; run = run.nextPath) {
                    // This run sticks out past endX, so it is split there; the left part is
                    // counted and the right part becomes the resume point.
                    if (run.state > endX) {
                        activeRun = splitEdge(run, endX);
                        ++run.fixedPos;
                        return;
                    }
                    ++run.fixedPos;
                }
                activeRun = run;
                return;
            }
            run = run.nextPath;
        } while (run != null);
        // No run reached startX, so later spans in this subrow have nothing left to search.
        activeRun = null;
    }

    /**
     * Writes one span without supersampling: roundedX gives the pixel columns, and the eighth of a
     * pixel each edge falls on picks a partial mask for the end pixels, with 0xff for the pixels
     * between them.
     */
    private void emitSpanCoverage(VectorPath edgeL, VectorPath edgeR, int row) {
        int startX = edgeL.roundedX;
        int endX = edgeR.roundedX;
        int xLeftBit;
        int xRightBit;
        int mask;
        // Eighth index from fixedPos after adding half a unit. Example: fixedPos 0x2C000 plus
        // 0x8000 is 0x34000; shifted right by 13 that is 26, and & 7 leaves 2, so with the
        // computed tables the start mask is 0x3f.
        xLeftBit = edgeL.fixedPos + 0x8000 >> 13 & 7;
        xRightBit = edgeR.fixedPos + 0x8000 >> 13 & 7;
        if (endX != startX) {
            mask = startMasks[xLeftBit];
            addSpanCoverage(mask, startX, startX + 1, row);
            if (endX > startX + 1) {
                addSpanCoverage(0xff, startX + 1, endX, row);
            }
            mask = endMasks[xRightBit];
            addSpanCoverage(mask, endX, endX + 1, row);
        } else {
            mask = startMasks[xLeftBit];
            mask &= endMasks[xRightBit];
            addSpanCoverage(mask, startX, startX + 1, row);
        }
    }

    /**
     * Returns dx times the table factor for the short-to-long ratio; with the computed kind-2
     * table this is the Euclidean length in 16.16. Example: dx 3.0 and dy 4.0 swap to long 4.0 and
     * short 3.0, ratio 0.75 (49152), idx 48, frac 0, factor 1.25 (81920), result 5.0 (327680).
     * Zero for a zero vector.
     */
    public static final int computeAngle(int dx, int dy) {
        dx = abs(dx);
        dy = abs(dy);
        if (dx <= dy) {
            int tmp = dx;
            dx = dy;
            dy = tmp;
        }
        if (dx == 0) {
            return 0;
        }
        int ratio = fixedDivide(dy, dx);
        // The low 10 bits of the ratio, shifted left by 6, give the 16.16 weight between entry idx
        // and entry idx + 1.
        int frac = (ratio & 0x3ff) << 6;
        int idx = ratio >> 10;
        int interpolated = fixedMultiply(0x10000 - frac, angleTable[idx]) + fixedMultiply(frac, angleTable[idx + 1]) >> 14;
        return fixedMultiply(dx, interpolated);
    }

    /**
     * Null, a single point and a closed path of two points are all too small to add as a polygon.
     */
    private static boolean hasEnoughPoints(VectorPath path) {
        if (path == null) {
            return false;
        }
        if (path.pointCount < 2) {
            return false;
        }
        if (path.isClosed() && path.pointCount < 3) {
            return false;
        }
        return true;
    }

    /**
     * Rounds 16.16 to an integer, halves away from zero; Java division truncates toward zero, so
     * the sign is handled by adding or subtracting 0x8000. Example: 98304 (1.5) gives 2, and
     * -98304 gives -2.
     */
    public static final int roundFixed(int v) {
        return v >= 0 ? (v + 0x8000) / 0x10000 : (v - 0x8000) / 0x10000;
    }

    /**
     * Clamps the columns to workBounds and leaves the row unclamped, then blends with activeShape
     * at the given coverage (0 to 0xff).
     */
    private void addSpanCoverage(int coverage, int x1, int x2, int row) {
        if (x1 < workBounds.minX) {
            x1 = workBounds.minX;
        }
        if (x2 > workBounds.maxX) {
            x2 = workBounds.maxX;
        }
        outputPath.blendSpan(activeShape, coverage, x1, x2, row);
    }

    public static final int min(int a, int b) {
        return a <= b ? a : b;
    }

    public static final int max(int a, int b) {
        return a >= b ? a : b;
    }

    public static final int abs(int a) {
        return a >= 0 ? a : -a;
    }

    /**
     * Signs are taken off, the magnitudes divided in long arithmetic and the sign put back. A zero
     * divisor gives 0x7fffffff with the sign of the dividend. Example: 3.0 / 4.0 is (196608 << 16)
     * / 262144 = 49152 = 0.75.
     */
    public static final int fixedDivide(int a, int b) {
        int sign = 1;
        if (a < 0) {
            sign = -1;
            a = -a;
        }
        if (b < 0) {
            sign = -sign;
            b = -b;
        }
        a = b != 0 ? (int) (((long) a << 16) / (long) b) : 0x7fffffff;
        return sign >= 0 ? a : -a;
    }

    public static void setScaledPoint(AuthManager mtx, int scale, AuthManager src) {
        // Both components end up equal, so the pen has the same half-width on both axes; a width
        // of zero leaves both at 0 and no stroke gets built.
        mtx.x = mtx.y = 0;
        // Half the width, a whole count of path units (1/256 pixel), as 16.16, then through the
        // transform.
        if ((scale <<= 15) != 0) {
            mtx.y = src.scaleLength(scale);
            mtx.x = mtx.y;
        }
    }

    /**
     * Fills the output with the given shape unless the shape is empty or no output is set.
     */
    public void renderRegion(ShapeNode newActiveShape) {
        if (newActiveShape.isAllTransparent() || outputPath == null) {
            return;
        }
        outputPath.fillBounds(regionBounds.minX, newActiveShape);
    }

    /**
     * Copies penPath with its order reversed, point i into slot count - 1 - i, shifted by ox and
     * oy. It needs penPath, which only exists when a round cap or join was requested.
     */
    private VectorPath offsetPenPath(int ox, int oy) {
        penOutput.pointCount = penPath.pointCount;
        for (int i = penOutput.pointCount - 1, j = 0; j < penOutput.pointCount; i--, j++) {
            penOutput.secondValues[j] = penPath.secondValues[i] + ox;
            penOutput.firstValues[j] = penPath.firstValues[i] + oy;
        }
        return penOutput;
    }

    /**
     * Flattens strokePath into the helper's flatPath, fills it with innerBounds, then strokes it
     * with outerBounds, each pass building its own edge list and sweeping it. Output, clipBounds,
     * pathBounds and transform must be set first.
     */
    public void renderStroke(VectorPath strokePath) {
        if (!clipBounds.overlaps(pathBounds)) {
            return;
        }
        // Two pixels of padding allow for antialiased edges and rounding, and the box is then
        // clamped to the output's width and row count.
        workBounds = pathBounds.intersect(clipBounds);
        workBounds.minX -= 2;
        workBounds.maxX += 2;
        workBounds.minY -= 2;
        workBounds.maxY += 2;
        workBounds.minX = max(workBounds.minX, 0);
        workBounds.maxX = min(workBounds.maxX, outputPath.width);
        workBounds.minY = max(workBounds.minY, 0);
        workBounds.maxY = min(workBounds.maxY, outputPath.pointCount);

        scaledTransform = new AuthManager(transform);
        if (!supersample) {
            spanBounds.minX = workBounds.minX;
            spanBounds.maxX = workBounds.maxX;
            spanBounds.minY = workBounds.minY;
            spanBounds.maxY = workBounds.maxY;
        } else {
            // Shifting left by 2 turns the pixel box into quarter-pixel units to match the
            // transform combined below.
            spanBounds.minX = workBounds.minX << 2;
            spanBounds.maxX = workBounds.maxX << 2;
            spanBounds.minY = workBounds.minY << 2;
            spanBounds.maxY = workBounds.maxY << 2;
            // Combines the 4.0 scale into transform, so the points mapped below land on the same
            // grid as spanBounds.
            transform.multiply(supersampleScale);
        }
        // One bucket per sweep row plus one, the count sweepEdges clears.
        rowCount = spanBounds.maxY - spanBounds.minY + 1;
        stroker.edgeList = null;
        stroker.edgeListSmooth = null;
        // Edge lists and the helper's pool start empty so nothing from an earlier render leaks
        // into this sweep.
        stroker.resetEdgePool();
        {
            PathRasterizer stroker = this.stroker;
            AuthManager transformMatrix = this.transform;
            {
                stroker.srcPoint.x = stroker.srcPoint.y = 0;
                stroker.p0.x = stroker.p0.y = 0;
                stroker.p1.x = stroker.p1.y = 0;
                stroker.p3.x = stroker.p3.y = 0;
                stroker.flatPath.reset();
                // Command walk: each pointFlags entry says how many following points a command
                // uses. 1 starts a subpath, 2 adds a point, 3 and 4 are curves using the previous
                // point plus two or three more, and 5 closes. The finished subpath is added to
                // flatPath only when hasEnoughPoints allows.
                int numCommands = strokePath.pointCount;
                VectorPath subPathState = null;
                for (int cmdIdx = 0; cmdIdx < numCommands; ) {
                    switch (strokePath.pointFlags[cmdIdx]) {
                        case 5:
                            if (subPathState != null) {
                                // A close command first closes the open subpath, then adds it, and
                                // leaves no subpath open, so a following line starts a new scratch
                                // polygon.
                                subPathState.closeIfOpen();
                            }
                            if (hasEnoughPoints(subPathState)) {
                                stroker.flatPath.addPolygon(subPathState.secondValues, subPathState.firstValues, subPathState.pointCount);
                            }
                            ++cmdIdx;
                            subPathState = null;
                            break;
                        case 1:
                            // The previous subpath is added before scratchPath is cleared, because
                            // both share the same scratch buffer.
                            if (hasEnoughPoints(subPathState)) {
                                stroker.flatPath.addPolygon(subPathState.secondValues, subPathState.firstValues, subPathState.pointCount);
                            }
                            stroker.scratchPath.clearPoints();
                            subPathState = stroker.scratchPath;
                            stroker.srcPoint.y = strokePath.firstValues[cmdIdx];
                            stroker.srcPoint.x = strokePath.secondValues[cmdIdx];
                            transformMatrix.transformPoint(stroker.srcPoint, stroker.p0);
                            ++cmdIdx;
                            subPathState.addVertex(stroker.p0.y, stroker.p0.x);
                            break;
                        case 2:
                            if (subPathState == null) {
                                stroker.scratchPath.clearPoints();
                                subPathState = stroker.scratchPath;
                            }
                            stroker.srcPoint.y = strokePath.firstValues[cmdIdx];
                            stroker.srcPoint.x = strokePath.secondValues[cmdIdx];
                            ++cmdIdx;
                            transformMatrix.transformPoint(stroker.srcPoint, stroker.p0);
                            subPathState.addVertex(stroker.p0.y, stroker.p0.x);
                            break;
                        case 3:
                            // Curves with no open subpath start one, as lines do.
                            if (subPathState == null) {
                                stroker.scratchPath.clearPoints();
                                subPathState = stroker.scratchPath;
                            }
                            stroker.srcPoint.y = strokePath.firstValues[cmdIdx - 1];
                            stroker.srcPoint.x = strokePath.secondValues[cmdIdx - 1];
                            transformMatrix.transformPoint(stroker.srcPoint, stroker.p0);
                            stroker.srcPoint.y = strokePath.firstValues[cmdIdx];
                            stroker.srcPoint.x = strokePath.secondValues[cmdIdx];
                            transformMatrix.transformPoint(stroker.srcPoint, stroker.p1);
                            stroker.srcPoint.y = strokePath.firstValues[cmdIdx + 1];
                            stroker.srcPoint.x = strokePath.secondValues[cmdIdx + 1];
                            transformMatrix.transformPoint(stroker.srcPoint, stroker.p3);
                            // The shift left by 8 gives the subdividers 1/256 precision; they turn
                            // x back with a shift right by 8 and y with (v + 128) / 256.
                            int x0 = stroker.p0.y << 8;
                            int y0 = stroker.p0.x << 8;
                            int x1 = stroker.p1.y << 8;
                            int y1 = stroker.p1.x << 8;
                            int x2 = stroker.p3.y << 8;
                            int y2 = stroker.p3.x << 8;
                            // Takes the larger of the x and y gaps between the control point and
                            // the end points, times four, as a measure of how far the curve bends.
                            int subDivLevel = x0 + x2 - x1 << 2;
                            if (subDivLevel < 0) {
                                subDivLevel = -subDivLevel;
                            }
                            int curveSize = y0 + y2 - y1 << 2;
                            if (curveSize < 0) {
                                curveSize = -curveSize;
                            }
                            if (subDivLevel >= curveSize) {
                                curveSize = subDivLevel;
                            }
                            // The measure is divided by 16 and then shifted right by 2 until it is
                            // zero, counting steps. Example: 4096 becomes 256, which takes five
                            // steps to reach zero, so the level is 6 and 6 / 2 + 1 = 4 levels, up
                            // to 8 pieces.
                            for (subDivLevel = 1, curveSize /= 16; curveSize > 0; ++subDivLevel) {
                                curveSize >>= 2;
                            }
                            stroker.subdivideCubic(x0, y0, x1, y1, x2, y2, subDivLevel / 2 + 1);
                            // Curve commands consume their extra points here; the previous point
                            // was already read as the start.
                            cmdIdx += 2;
                            break;
                        case 4:
                            if (subPathState == null) {
                                stroker.scratchPath.clearPoints();
                                subPathState = stroker.scratchPath;
                            }
                            stroker.srcPoint.y = strokePath.firstValues[cmdIdx - 1];
                            stroker.srcPoint.x = strokePath.secondValues[cmdIdx - 1];
                            transformMatrix.transformPoint(stroker.srcPoint, stroker.p0);
                            stroker.srcPoint.y = strokePath.firstValues[cmdIdx];
                            stroker.srcPoint.x = strokePath.secondValues[cmdIdx];
                            transformMatrix.transformPoint(stroker.srcPoint, stroker.p1);
                            stroker.srcPoint.y = strokePath.firstValues[cmdIdx + 1];
                            stroker.srcPoint.x = strokePath.secondValues[cmdIdx + 1];
                            transformMatrix.transformPoint(stroker.srcPoint, stroker.p2);
                            stroker.srcPoint.y = strokePath.firstValues[cmdIdx + 2];
                            stroker.srcPoint.x = strokePath.secondValues[cmdIdx + 2];
                            cmdIdx += 3;
                            transformMatrix.transformPoint(stroker.srcPoint, stroker.p3);
                            // The four-point curve picks its own level in addCubicCurve.
                            stroker.addCubicCurve(stroker.p0.y << 8, stroker.p0.x << 8, stroker.p1.y << 8, stroker.p1.x << 8, stroker.p2.y << 8, stroker.p2.x << 8, stroker.p3.y << 8, stroker.p3.x << 8);
                            break;
                        default:
                            ++cmdIdx;
                            break;
                    }
                }
                // The last subpath, open or not, is added once the commands run out.
                if (hasEnoughPoints(subPathState)) {
                    stroker.flatPath.addPolygon(subPathState.secondValues, subPathState.firstValues, subPathState.pointCount);
                }
            }
            // Fill the flattened path with innerBounds
            if (innerBounds != ShapeNode.defaultFill) {
                activeShape = innerBounds;
                activeShape.setTransform(scaledTransform);
                // Each subpath gives edges between consecutive points, plus a closing edge back to
                // its start when flatPath does not mark it closed, so every fill region is
                // bounded.
                for (int moon = 0; moon < stroker.flatPath.subPathCount; moon++) {
                    int startIdx = stroker.flatPath.firstValues[moon];
                    int endIdx = startIdx + stroker.flatPath.secondValues[moon];
                    for (int m = startIdx; m < endIdx - 1; m++) {
                        stroker.addEdge(stroker.flatPath.pointX[m], stroker.flatPath.pointY[m], stroker.flatPath.pointX[m + 1], stroker.flatPath.pointY[m + 1], false);
                    }
                    if (!stroker.flatPath.isSubPathClosed(moon)) {
                        stroker.addEdge(stroker.flatPath.pointX[endIdx - 1], stroker.flatPath.pointY[endIdx - 1], stroker.flatPath.pointX[startIdx], stroker.flatPath.pointY[startIdx], false);
                    }
                }
                // The edge list lives in the helper, but this instance sweeps it against its own
                // buckets, active array and output. Afterwards the arrays shrink back and the pool
                // is rewound for the stroke pass.
                sweepEdges(stroker.edgeList);
                resetSortedEdges();
                stroker.resetEdgePool();
                stroker.edgeList = null;
            }
            // Stroke the flattened path with outerBounds
            if (outerBounds != ShapeNode.defaultFill) {
                // The helper's pen gets this instance's joinThreshold as the stroke width, scaled
                // through the transform.
                setScaledPoint(stroker.pen, joinThreshold, transform);
                stroker.lineCap = lineJoin;
                stroker.lineJoin = lineCap;
                // A miter limit in path units becomes 16.16.
                stroker.penMode = strokeWidth << 8;
                {
                    int[] scaledDashes;
                    if (dashArray != null) {
                        int length = dashArray.length;
                        scaledDashes = new int[length];
                        System.arraycopy(dashArray, 0, scaledDashes, 0, length);
                        for (int dashIdx = 0; dashIdx < length; dashIdx++) {
                            // Each dash moves to 16.16 and goes through the transform's length
                            // scale; nonzero dashes shorter than 1.0 become 1.0, so each pattern
                            // step advances at least one unit.
                            int dashValue = scaledDashes[dashIdx] << 8;
                            if (dashValue != 0) {
                                dashValue = transform.scaleLength(dashValue);
                            }
                            if (dashValue > 0 && dashValue < 65536) {
                                dashValue = 65536;
                            }
                            scaledDashes[dashIdx] = dashValue;
                        }
                    } else {
                        scaledDashes = null;
                    }
                    stroker.dashArray = scaledDashes;
                }
                // The dash offset comes from this instance's edgePoolCapacity and is scaled and
                // floored to 1.0 the same way as the dashes.
                int scaledPhase = edgePoolCapacity << 8;
                if (scaledPhase != 0) {
                    scaledPhase = transform.scaleLength(scaledPhase);
                    if (scaledPhase > 0 && scaledPhase < 65536) {
                        scaledPhase = 65536;
                    }
                }
                stroker.dashPhase = scaledPhase;
                // The stroke sweep uses the nonzero rule, since quads, joins and pen stamps
                // overlap one another.
                this.penMode = 1;
                activeShape = outerBounds;
                activeShape.setTransform(scaledTransform);
                stroker.subPathSource = stroker.flatPath;
                // Miter threshold: the dot product of successive directions must be at least 2 /
                // limit^2 - 1. Example: a limit of 2.0 gives 2 / 4.0 - 1 = -0.5, so turns of up to
                // 120 degrees keep their miter. Limits of 1.0 or less become 1.0 with threshold 0.
                if (stroker.penMode > 65536) {
                    stroker.joinThreshold = fixedDivide(131072, fixedMultiply(stroker.penMode, stroker.penMode)) - 65536;
                } else {
                    stroker.penMode = 65536;
                    stroker.joinThreshold = 0;
                }
                // Build the round pen outline
                if (stroker.lineCap == 2 || stroker.lineJoin == 2) {
                    // The pen radius is the larger half-width component rounded to whole units,
                    // and the rounded rectangle is centred on the origin.
                    int penRadius = Math.max(stroker.pen.y + 0x8000 >> 16, stroker.pen.x + 0x8000 >> 16);
                    VectorPath roundDot = VectorPath.createRoundedRect(0 - penRadius, 0 - penRadius, 2 * penRadius, 2 * penRadius);
                    stroker.p0.x = stroker.p0.y = 0;
                    int numCommands = roundDot.pointCount;
                    VectorPath currentSubPath = null;
                    // Traces the rounded rectangle's commands into scratchPath, curves included
                    // through addCubicCurve, so the pen becomes a plain polygon.
                    for (int cmdIdx = 0; cmdIdx < numCommands; ) {
                        switch (roundDot.pointFlags[cmdIdx]) {
                            case 1:
                                stroker.scratchPath.clearPoints();
                                currentSubPath = stroker.scratchPath;
                                stroker.p0.y = roundDot.firstValues[cmdIdx];
                                stroker.p0.x = roundDot.secondValues[cmdIdx];
                                currentSubPath.addVertex(stroker.p0.y, stroker.p0.x);
                                ++cmdIdx;
                                break;
                            case 2:
                                stroker.p0.y = roundDot.firstValues[cmdIdx];
                                stroker.p0.x = roundDot.secondValues[cmdIdx];
                                currentSubPath.addVertex(stroker.p0.y, stroker.p0.x);
                                ++cmdIdx;
                                break;
                            case 4:
                                stroker.addCubicCurve(roundDot.firstValues[cmdIdx - 1] << 8, roundDot.secondValues[cmdIdx - 1] << 8, roundDot.firstValues[cmdIdx] << 8, roundDot.secondValues[cmdIdx] << 8, roundDot.firstValues[cmdIdx + 1] << 8, roundDot.secondValues[cmdIdx + 1] << 8, roundDot.firstValues[cmdIdx + 2] << 8, roundDot.secondValues[cmdIdx + 2] << 8);
                                cmdIdx += 3;
                                break;
                            case 5:
                                currentSubPath.closeIfOpen();
                                ++cmdIdx;
                                break;
                            default:
                                ++cmdIdx;
                                break;
                        }
                    }
                    currentSubPath.closeIfOpen();
                    // The pen outline is kept in penPath, and penOutput gets room for the same
                    // number of points for offsetPenPath.
                    stroker.penPath = new VectorPath(stroker.scratchPath.secondValues, stroker.scratchPath.firstValues, stroker.scratchPath.pointCount, stroker.scratchPath.pointCount);
                    stroker.penOutput = new VectorPath(stroker.scratchPath.pointCount, false);
                }
                // Pens thinner than one unit on both axes add no stroke edges; the sweep below
                // then runs over an empty list.
                if (stroker.pen.y >= 65536 || stroker.pen.x >= 65536) {
                    int dashTotal = 0;
                    if (stroker.dashArray != null) {
                        int dashLength = stroker.dashArray.length;
                        // A negative entry drops the dashes, and so does a total of zero or less,
                        // which also keeps the phase walk from looping forever.
                        while (dashLength-- > 0) {
                            if (stroker.dashArray[dashLength] < 0) {
                                stroker.dashArray = null;
                                break;
                            }
                            dashTotal += stroker.dashArray[dashLength];
                        }
                        if (dashTotal <= 0) {
                            stroker.dashArray = null;
                        }
                    }
                    boolean useDashes;
                    if (stroker.dashArray == null) {
                        useDashes = false;
                    } else {
                        useDashes = true;
                    }
                    // Split the outline into dashes
                    if (useDashes) {
                        stroker.dashOutput.reset();
                        int pathCount = stroker.subPathSource.subPathCount;
                        stroker.strokeOutput.reset();
                        for (int spanEntry = 0; spanEntry < pathCount; ++spanEntry) {
                            int insertCount = stroker.dashOutput.subPathCount;
                            VectorPath dashInput = new VectorPath(0, false);
                            // Each subpath is copied into its own polygon with one spare slot
                            // before it is cut into dashes.
                            int dashLen = stroker.subPathSource.secondValues[spanEntry];
                            dashInput.secondValues = new int[stroker.subPathSource.secondValues[spanEntry] + 1];
                            dashInput.firstValues = new int[dashLen + 1];
                            System.arraycopy(stroker.subPathSource.pointX, stroker.subPathSource.firstValues[spanEntry], dashInput.secondValues, 0, dashLen);
                            System.arraycopy(stroker.subPathSource.pointY, stroker.subPathSource.firstValues[spanEntry], dashInput.firstValues, 0, dashLen);
                            dashInput.pointCount = dashLen;
                            int dashCount = stroker.dashArray.length;
                            int patternPos = 0;
                            int patternIdx = 0;
                            boolean drawing = true;
                            // Skips whole pattern entries that end at or before the offset,
                            // flipping between dash and gap; remaining is what is left of the
                            // entry the offset lands in. Example: dashes [10, 5] and offset 12
                            // skip the 10 (now in a gap), and remaining = 10 + 5 - 12 = 3.
                            while (patternPos != stroker.dashPhase && patternPos + stroker.dashArray[patternIdx] <= stroker.dashPhase) {
                                patternPos += stroker.dashArray[patternIdx];
                                if (++patternIdx == dashCount) {
                                    patternIdx = 0;
                                }
                                drawing = !drawing;
                            }
                            int remaining = patternPos + stroker.dashArray[patternIdx] - stroker.dashPhase;
                            if (dashInput.pointCount > 1) {
                                int dashCurX = dashInput.secondValues[0];
                                int dashCurY = dashInput.firstValues[0];
                                int srcIdx = 1;
                                while (srcIdx < dashInput.pointCount) {
                                    stroker.dashPath.clearPoints();
                                    stroker.dashPath.addVertex(dashCurX, dashCurY);
                                    // Walks segments until the current entry is used up. A segment
                                    // longer than remaining is cut at the fraction remaining /
                                    // length and the walk stops there; otherwise the whole segment
                                    // is taken. Example: from (0, 0) to (10, 0) with 4.0 left, the
                                    // fraction is about 0.4 and the cut point is (4, 0).
                                    while (remaining > 0 && srcIdx < dashInput.pointCount) {
                                        int srcX = dashInput.secondValues[srcIdx];
                                        int nextX = srcX - dashCurX;
                                        int nextY = dashInput.firstValues[srcIdx];
                                        int nextYd = nextY - dashCurY;
                                        patternPos = computeAngle(nextX << 16, nextYd << 16);
                                        if (patternPos == 0) {
                                            // A zero-length segment counts as 2 (in 16.16) so the
                                            // fraction never divides by zero and the walk still
                                            // moves past it.
                                            patternPos = 2;
                                        }
                                        if (patternPos > remaining) {
                                            patternPos = fixedDivide(remaining, patternPos);
                                            remaining = 0;
                                            dashCurX += roundFixed(fixedMultiply(nextX << 16, patternPos));
                                            dashCurY += roundFixed(fixedMultiply(nextYd << 16, patternPos));
                                            stroker.dashPath.addVertex(dashCurX, dashCurY);
                                        } else {
                                            dashCurX = srcX;
                                            dashCurY = nextY;
                                            stroker.dashPath.addVertex(dashCurX, dashCurY);
                                            remaining -= patternPos;
                                            ++srcIdx;
                                        }
                                    }
                                    // A dash of a single point gets a short tail toward the path
                                    if (stroker.lineCap != 1 && stroker.dashPath.pointCount == 1) {
                                        int capEndX;
                                        int capEndY;
                                        int capNextX;
                                        int capNextY;
                                        // At the end of the input the target is the last vertex,
                                        // or the one before it when the dash already sits on the
                                        // last vertex; otherwise it is the next vertex.
                                        if (srcIdx >= dashInput.pointCount) {
                                            capEndX = dashInput.secondValues[srcIdx - 1];
                                            capEndY = dashInput.firstValues[srcIdx - 1];
                                            if (dashCurX == capEndX && dashCurY == capEndY && srcIdx > 1) {
                                                capEndX = dashInput.secondValues[srcIdx - 2];
                                                capEndY = dashInput.firstValues[srcIdx - 2];
                                            }
                                            capNextX = capEndX - dashCurX;
                                            capNextY = capEndY - dashCurY;
                                        } else {
                                            capEndX = dashInput.secondValues[srcIdx];
                                            capEndY = dashInput.firstValues[srcIdx];
                                            capNextX = capEndX - dashCurX;
                                            capNextY = capEndY - dashCurY;
                                        }
                                        if (capNextX != 0 || capNextY != 0) {
                                            int capAayX = abs(capNextX);
                                            int capAayY = abs(capNextY);
                                            int capMax = capAayX;
                                            if (capMax < capAayY) {
                                                capMax = capAayY;
                                            }
                                            // The offset is the direction scaled by its larger
                                            // component and then by 1/8 (the shift left by 13),
                                            // before rounding.
                                            int capNorm = fixedDivide(capNextX << 13, capMax);
                                            int capNynrm = fixedDivide(capNextY << 13, capMax);
                                            int capPx = roundFixed(capNorm);
                                            int capPy = roundFixed(capNynrm);
                                            stroker.dashPath.addVertex(dashCurX + capPx, dashCurY + capPy);
                                        }
                                    }
                                    // Only entries that fall on a dash are kept; gaps are walked
                                    // and dropped. Then the pattern moves on, and remaining
                                    // restarts at the full next entry.
                                    if (drawing) {
                                        stroker.dashOutput.addPolygon(stroker.dashPath.secondValues, stroker.dashPath.firstValues, stroker.dashPath.pointCount);
                                    }
                                    if (++patternIdx == dashCount) {
                                        patternIdx = 0;
                                    }
                                    remaining = stroker.dashArray[patternIdx];
                                    drawing = !drawing;
                                }
                            } else if (drawing) {
                                stroker.dashOutput.addPolygon(dashInput.secondValues, dashInput.firstValues, dashInput.pointCount);
                            }
                            // Join the last dash onto the first when the outline is closed
                            if (stroker.dashOutput.subPathCount - insertCount > 1 && stroker.dashOutput.pointX[stroker.dashOutput.firstValues[insertCount]] == stroker.dashOutput.pointX[stroker.dashOutput.pointCount - 1] && stroker.dashOutput.pointY[stroker.dashOutput.firstValues[insertCount]] == stroker.dashOutput.pointY[stroker.dashOutput.pointCount - 1]) {
                                // The first dash's points after its first one are appended to the
                                // last dash, and the first dash is removed, so the closing point
                                // does not end up as two separate dashes.
                                for (int ppos = 1 + stroker.dashOutput.firstValues[insertCount]; ppos < stroker.dashOutput.firstValues[insertCount] + stroker.dashOutput.secondValues[insertCount]; ++ppos) {
                                    stroker.dashOutput.addRawPoint(stroker.dashOutput.pointX[ppos], stroker.dashOutput.pointY[ppos]);
                                }
                                stroker.dashOutput.removeSubPath(insertCount);
                            }
                        }
                        stroker.subPathSource = stroker.dashOutput;
                    }
                    // Expand each segment into a quad and add caps and joins
                    int pathCount = stroker.subPathSource.subPathCount;
                    stroker.strokeOutput.reset();
                    for (int spanEntry = 0; spanEntry < pathCount; ++spanEntry) {
                        int srcCount = stroker.subPathSource.secondValues[spanEntry];
                        stroker.scratchPath.secondValues = new int[srcCount + 1];
                        stroker.scratchPath.firstValues = new int[srcCount + 1];
                        int[] sxs = stroker.scratchPath.secondValues;
                        int[] sys = stroker.scratchPath.firstValues;
                        // Each subpath is copied into fresh scratch arrays with one extra slot for
                        // the wrap point appended below.
                        System.arraycopy(stroker.subPathSource.pointX, stroker.subPathSource.firstValues[spanEntry], sxs, 0, srcCount);
                        int ptCount = 0;
                        boolean closeLine = false;
                        System.arraycopy(stroker.subPathSource.pointY, stroker.subPathSource.firstValues[spanEntry], sys, 0, srcCount);
                        // Drop repeated points
                        for (int k = 1; k < srcCount; ++k) {
                            if (sxs[ptCount] != sxs[k] || sys[ptCount] != sys[k]) {
                                if (k != ++ptCount) {
                                    sxs[ptCount] = sxs[k];
                                    sys[ptCount] = sys[k];
                                }
                            }
                        }
                        // A subpath ending where it started counts as closed: its second point is
                        // appended so the last join wraps around to the first segment, and no caps
                        // are drawn.
                        if (ptCount > 0 && sxs[ptCount] == sxs[0] && sys[ptCount] == sys[0]) {
                            sxs[ptCount + 1] = sxs[1];
                            sys[ptCount + 1] = sys[1];
                            closeLine = true;
                        }
                        int totalPts = ptCount + 1;
                        if (totalPts != 0) {
                            if (totalPts != 1) {
                                int startX = sxs[0];
                                int startY = sys[0];
                                int endX = sxs[1];
                                int endY = sys[1];
                                int dirY = endY - startY;
                                int dirX = endX - startX;
                                int lineLen = computeAngle(dirX << 16, dirY << 16);
                                if (lineLen == 0) {
                                    lineLen = 2;
                                }
                                // Unit direction of the first segment; the offsets are the
                                // half-width turned 90 degrees.
                                dirX = fixedDivide(dirX << 16, lineLen);
                                dirY = fixedDivide(dirY << 16, lineLen);
                                int offsetX = roundFixed(fixedMultiply(stroker.pen.y, dirY));
                                int offsetY = roundFixed(fixedMultiply(stroker.pen.x, dirX));
                                if (!closeLine) {
                                    // Start cap: round stamps the pen at the start point, and
                                    // square moves the start back by the half-width along the
                                    // direction.
                                    switch (stroker.lineCap) {
                                        case 2:
                                            stroker.offsetPenPath(startX, startY);
                                            stroker.strokeOutput.addPolygon(stroker.penOutput.secondValues, stroker.penOutput.firstValues, stroker.penOutput.pointCount);
                                            break;
                                        case 3:
                                            startX -= roundFixed(fixedMultiply(stroker.pen.y, dirX));
                                            startY -= roundFixed(fixedMultiply(stroker.pen.x, dirY));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                for (int segIdx = 1; segIdx < totalPts; segIdx++) {
                                    boolean lastSegment = segIdx == totalPts - 1;
                                    if (lastSegment && !closeLine) {
                                        switch (stroker.lineCap) {
                                            case 2:
                                                stroker.offsetPenPath(endX, endY);
                                                stroker.strokeOutput.addPolygon(stroker.penOutput.secondValues, stroker.penOutput.firstValues, stroker.penOutput.pointCount);
                                                break;
                                            case 3:
                                                endX += roundFixed(fixedMultiply(stroker.pen.y, dirX));
                                                endY += roundFixed(fixedMultiply(stroker.pen.x, dirY));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    int joinX = endX;
                                    // Quad around the segment. Example: (0, 0) to (10, 0) with
                                    // half-width 2.0 gives dir (1, 0) and offsets (0, 2), so the
                                    // corners are (0, 2), (10, 2), (10, -2), (0, -2), closed back
                                    // at (0, 2).
                                    stroker.quadX[4] = stroker.quadX[0] = startX - offsetX;
                                    stroker.quadY[4] = stroker.quadY[0] = startY + offsetY;
                                    stroker.quadX[1] = endX - offsetX;
                                    stroker.quadY[1] = endY + offsetY;
                                    stroker.quadX[2] = endX + offsetX;
                                    stroker.quadY[2] = endY - offsetY;
                                    stroker.quadX[3] = startX + offsetX;
                                    stroker.quadY[3] = startY - offsetY;
                                    stroker.strokeOutput.appendPolygon(stroker.quadX, stroker.quadY, 5, 7);
                                    int nextEndY;
                                    int nextDirX;
                                    int nextDirY;
                                    if (lastSegment && !closeLine) {
                                        nextEndY = endY;
                                        nextDirX = dirX;
                                        nextDirY = dirY;
                                    } else {
                                        // The next segment's direction and offsets are worked out
                                        // before the join, which needs both directions. joinX
                                        // keeps the old end, because endX now holds the next
                                        // point.
                                        endX = sxs[segIdx + 1];
                                        nextEndY = sys[segIdx + 1];
                                        nextDirY = nextEndY - endY;
                                        int deltaX = endX - joinX;
                                        int jlen = computeAngle(deltaX << 16, nextDirY << 16);
                                        if (jlen == 0) {
                                            jlen = 2;
                                        }
                                        nextDirX = fixedDivide(deltaX << 16, jlen);
                                        nextDirY = fixedDivide(nextDirY << 16, jlen);
                                        offsetX = roundFixed(fixedMultiply(stroker.pen.y, nextDirY));
                                        offsetY = roundFixed(fixedMultiply(stroker.pen.x, nextDirX));
                                        // Same direction: no join is needed and the next quad just
                                        // starts at this vertex.
                                        if (nextDirX == dirX && nextDirY == dirY) {
                                            startY = endY;
                                            startX = joinX;
                                        } else {
                                            // The sign of the cross product says which way the
                                            // path turns, and so which side of the vertex needs
                                            // filling.
                                            int cross = fixedMultiply(nextDirY, dirX) - fixedMultiply(nextDirX, dirY);
                                            switch (stroker.lineJoin) {
                                                case 1:
                                                    // Miter case: the two inserted points cover the
                                                    // joint, and the outer corner of the quad just added
                                                    // is pushed along the current direction by miter,
                                                    // the distance where it meets the next segment's
                                                    // offset edge.
                                                    if (fixedMultiply(nextDirX, dirX) + fixedMultiply(nextDirY, dirY) >= stroker.joinThreshold) {
                                                        int sumX = nextDirX + dirX;
                                                        if (sumX == 0) {
                                                            sumX = 2;
                                                        }
                                                        int sumY = nextDirY + dirY;
                                                        if (sumY == 0) {
                                                            sumY = 2;
                                                        }
                                                        int miter;
                                                        if (cross < 0) {
                                                            stroker.strokeX[0] = joinX - offsetX;
                                                            stroker.strokeY[0] = endY + offsetY;
                                                            stroker.strokeX[1] = joinX;
                                                            stroker.strokeY[1] = endY;
                                                            // The distance is solved on whichever axis of the
                                                            // direction sum is larger, to avoid dividing by a
                                                            // small number; a zero sum was replaced by 2 above.
                                                            if (Math.abs(sumX) >= Math.abs(sumY)) {
                                                                miter = fixedDivide(stroker.strokeX[0] - stroker.quadX[1] << 16, sumX);
                                                            } else {
                                                                miter = fixedDivide(stroker.strokeY[0] - stroker.quadY[1] << 16, sumY);
                                                            }
                                                            stroker.strokeOutput.setPointInSubPath(1, stroker.quadX[1] + roundFixed(fixedMultiply(miter, dirX)), stroker.quadY[1] + roundFixed(fixedMultiply(miter, dirY)));
                                                            startY = endY;
                                                            startX = joinX;
                                                            stroker.strokeOutput.insertPoints(1, stroker.strokeX, stroker.strokeY, 2);
                                                            break;
                                                        }
                                                        stroker.strokeX[0] = joinX;
                                                        stroker.strokeY[0] = endY;
                                                        stroker.strokeX[1] = joinX + offsetX;
                                                        stroker.strokeY[1] = endY - offsetY;
                                                        if (Math.abs(sumX) >= Math.abs(sumY)) {
                                                            miter = fixedDivide(stroker.strokeX[1] - stroker.quadX[2] << 16, sumX);
                                                        } else {
                                                            miter = fixedDivide(stroker.strokeY[1] - stroker.quadY[2] << 16, sumY);
                                                        }
                                                        stroker.strokeOutput.setPointInSubPath(2, stroker.quadX[2] + roundFixed(fixedMultiply(miter, dirX)), stroker.quadY[2] + roundFixed(fixedMultiply(miter, dirY)));
                                                        startY = endY;
                                                        startX = joinX;
                                                        stroker.strokeOutput.insertPoints(1, stroker.strokeX, stroker.strokeY, 2);
                                                        break;
                                                    }
                                                    // below the miter limit: bevel
                                                default:
                                                    // Bevel: the vertex and the next segment's corner on
                                                    // the outer side go into the quad just added,
                                                    // filling the wedge between the two quads.
                                                    if (cross >= 0) {
                                                        stroker.strokeX[0] = joinX;
                                                        stroker.strokeY[0] = endY;
                                                        stroker.strokeX[1] = joinX + offsetX;
                                                        stroker.strokeY[1] = endY - offsetY;
                                                    } else {
                                                        stroker.strokeX[0] = joinX - offsetX;
                                                        stroker.strokeY[0] = endY + offsetY;
                                                        stroker.strokeX[1] = joinX;
                                                        stroker.strokeY[1] = endY;
                                                    }
                                                    startY = endY;
                                                    startX = joinX;
                                                    stroker.strokeOutput.insertPoints(1, stroker.strokeX, stroker.strokeY, 2);
                                                    break;
                                                // Round join: the pen is stamped at the vertex as a
                                                // separate polygon.
                                                case 2:
                                                    startY = endY;
                                                    stroker.offsetPenPath(joinX, endY);
                                                    startX = joinX;
                                                    stroker.strokeOutput.addPolygon(stroker.penOutput.secondValues, stroker.penOutput.firstValues, stroker.penOutput.pointCount);
                                                    break;
                                            }
                                        }
                                    }
                                    // The next segment starts from the values worked out above.
                                    endY = nextEndY;
                                    dirX = nextDirX;
                                    dirY = nextDirY;
                                }
                            } else if (stroker.lineCap == 2) {
                                stroker.offsetPenPath(sxs[0], sys[0]);
                                stroker.strokeOutput.addPolygon(stroker.penOutput.secondValues, stroker.penOutput.firstValues, stroker.penOutput.pointCount);
                            }
                        }
                    }
                    // Stroke polygons become edges between consecutive points only; quads repeat
                    // their first point, so they are already closed. The flag sends the edges to
                    // edgeListSmooth.
                    for (int outIdx = 0; outIdx < stroker.strokeOutput.subPathCount; outIdx++) {
                        int startIdx = stroker.strokeOutput.firstValues[outIdx];
                        int endIdx = startIdx + stroker.strokeOutput.secondValues[outIdx];
                        for (int m = startIdx; m < endIdx - 1; m++) {
                            stroker.addEdge(stroker.strokeOutput.pointX[m], stroker.strokeOutput.pointY[m], stroker.strokeOutput.pointX[m + 1], stroker.strokeOutput.pointY[m + 1], true);
                        }
                    }
                }
                // The stroke list is swept with this instance's penMode, now 1, and everything is
                // reset afterwards as in the fill pass.
                sweepEdges(stroker.edgeListSmooth);
                resetSortedEdges();
                stroker.resetEdgePool();
                stroker.edgeListSmooth = null;
            }
        }
    }

    /**
     * Here dashPhase is the active-edge array length; once it has grown more than 256 past 512,
     * the array is replaced with a fresh one of 512.
     */
    private void resetSortedEdges() {
        if (dashPhase - 512 > 256) {
            System.out.println("resetActiveEdges() " + dashPhase);
            dashPhase = 512;
            edgePool = new VectorPath[dashPhase];
        }
    }

    /**
     * Once the pool has grown more than 128 past 512, only the first 512 edge objects are kept.
     * The size always goes back to 0, so the next path reuses the same objects.
     */
    public final void resetEdgePool() {
        if (edgePoolCapacity - 512 > 128) {
            edgePoolCapacity = 512;
            VectorPath[] newPool = new VectorPath[edgePoolCapacity];
            System.arraycopy(edgePool, 0, newPool, 0, edgePoolCapacity);
            edgePool = newPool;
        }
        edgePoolSize = 0;
    }

    private void addEdge(int startX, int startY, int endX, int endY, boolean lastEdge) {
        // A horizontal edge crosses no row, so it adds nothing to the sweep.
        if (startY == endY) {
            return; // Horizontal edge — skip
        }
        if (edgePoolSize == edgePoolCapacity) {
            edgePoolCapacity += 128;
            VectorPath[] newPool = new VectorPath[edgePoolCapacity];
            System.arraycopy(edgePool, 0, newPool, 0, edgePoolSize);
            edgePool = newPool;
            for (int i = edgePoolSize; i < edgePoolCapacity; ++i) {
                edgePool[i] = new VectorPath(false);
            }
        }
        VectorPath edge = edgePool[edgePoolSize++];
        edge.width = 1;

        // Stored top end first: subPathCount and pointCount hold the top x and y, state and
        // version the bottom x and y. width is +1 when the edge was given top to bottom and -1
        // when reversed, which is what the nonzero counter adds.
        if (startY <= endY) {
            edge.subPathCount = startX;
            edge.pointCount = startY;
            edge.state = endX;
            edge.version = endY;
            edge.width = 1;
        } else {
            edge.subPathCount = endX;
            edge.pointCount = endY;
            edge.state = startX;
            edge.version = startY;
            edge.width = -1;
        }

        // The flag only picks the list: false for the fill edges, true for the stroke edges.
        if (!lastEdge) {
            edge.prevPath = edgeList;
            edgeList = edge;
        } else {
            edge.prevPath = edgeListSmooth;
            edgeListSmooth = edge;
        }
    }

    /**
     * Sweeps an edge list row by row: edges are filed by top row, added to the sorted active array
     * as their row comes up, and paired into spans by the fill rule. Each edge steps to the next
     * row until it runs past its bottom.
     */
    private void sweepEdges(VectorPath headEdge) {
        // Clear edge buckets and bin the edges by their top row.
        int bucketsUsed = rowCount;
        for (int i = bucketsUsed - 1; i >= 0; --i) {
            if (rowBuckets[i] != null) {
                rowBuckets[i] = null;
            }
        }
        ShapeNode activeWindId = null;
        VectorPath prevEdge = null;
        int numbActive = 0;
        VectorPath edge = headEdge;
        while (edge != null) {
            // Edges entirely above or below the span are dropped. Edges starting above it go in
            // bucket 0 so they join on the first row.
            if (edge.pointCount <= spanBounds.maxY &&
                    edge.version > spanBounds.minY) {
                int i = edge.pointCount - spanBounds.minY;
                if (i < 0) {
                    i = 0;
                }
                edge.parentPath = rowBuckets[i];
                rowBuckets[i] = edge;
            }
            edge = edge.prevPath;
        }

        // The output offset starts at workBounds.minY times the width and moves on by one width
        // per finished pixel row.
        outputPath.subPathCount = outputPath.width * workBounds.minY;
        for (currentRow = spanBounds.minY; currentRow < spanBounds.maxY; ++currentRow) {
            edge = rowBuckets[currentRow - spanBounds.minY];
            while (edge != null) {
                // Sets the edge up for this row before its roundedX is used for ordering.
                edge.initInterpolation(currentRow);

                if (numbActive == dashPhase) {
                    dashPhase += 256;
                    VectorPath[] tempEdgePtrs = new VectorPath[dashPhase];
                    System.arraycopy(edgePool, 0, tempEdgePtrs, 0, numbActive);
                    edgePool = tempEdgePtrs;
                }

                int n;
                // Insertion keeps the array ordered by roundedX; an edge with the same x goes in
                // front of the ones already there.
                for (n = numbActive; n != 0 && edgePool[n - 1].roundedX >= edge.roundedX; --n) {
                    edgePool[n] = edgePool[n - 1];
                }
                edgePool[n] = edge;
                edge = edge.parentPath;
                ++numbActive;
            }

            // Bubble sort the active edges by roundedX.
            int sortEnd = numbActive;
            // Edges stepped on the previous row can cross, so the whole array is sorted again; it
            // is nearly sorted already, so the bubble sort usually stops after one pass.
            while (--sortEnd >= 0) {
                boolean swapped = false;
                for (int n2 = 0; n2 < sortEnd; ++n2) {
                    if (edgePool[n2].roundedX > edgePool[n2 + 1].roundedX) {
                        edge = edgePool[n2];
                        swapped = true;
                        edgePool[n2] = edgePool[n2 + 1];
                        edgePool[n2 + 1] = edge;
                    }
                }
                if (!swapped) {
                    break;
                }
            }

            // Create a list of the active run edges
            if (supersample) {
                // Each pixel row starts with one run covering the whole span width, which
                // updateActiveRuns splits as the four subrows add coverage.
                if (runCacheHead == null) {
                    runCacheHead = allocateRun();
                    runCacheHead.version = spanBounds.minX;
                    runCacheHead.state = spanBounds.maxX;
                }
                activeRun = runCacheHead;
            }

            // Scan the active edges and calculate the winding/evenOdd
            int itemIndex = 0;
            for (int k = 0; k < numbActive; ++k) {
                edge = edgePool[k];

                // The counter lives in activeShape.maxY, and with one shape activeWindId is either
                // null or activeShape. Example with edges at x 10, 20, 30, 40 and widths +1, +1,
                // -1, -1: nonzero gives the span [10, 40), and even-odd gives [10, 20) and [30,
                // 40).
                switch (penMode) {
                    case 2: {
                        // Even-odd rule
                        if (activeShape.maxY != 0) {
                            // Even-odd: the counter flips between 0 and 1, and each flip back to 0
                            // closes the span opened at prevEdge.
                            activeShape.maxY = 0;
                            if (activeShape == activeWindId) {
                                if (supersample) {
                                    updateActiveRuns(prevEdge.roundedX, edge.roundedX);
                                } else {
                                    emitSpanCoverage(prevEdge, edge, currentRow);
                                }
                                activeWindId = null;
                                prevEdge = edge;
                            }
                        } else {
                            activeShape.maxY = 1;
                            if (activeWindId == null) {
                                activeWindId = activeShape;
                                prevEdge = edge;
                            }
                        }
                        break;
                    }
                    default: {
                        // Nonzero winding rule
                        if (activeShape.maxY != 0) {
                            // Nonzero: the edge's direction is added, and the span from prevEdge
                            // closes only when the count gets back to 0.
                            activeShape.maxY += edge.width;
                            if (activeShape.maxY == 0 && activeShape == activeWindId) {
                                if (supersample) {
                                    updateActiveRuns(prevEdge.roundedX, edge.roundedX);
                                } else {
                                    emitSpanCoverage(prevEdge, edge, currentRow);
                                }
                                prevEdge = edge;
                                activeWindId = null;
                            }
                        } else {
                            activeShape.maxY += edge.width;
                            if (activeWindId == null) {
                                activeWindId = activeShape;
                                prevEdge = edge;
                            }
                        }
                        break;
                    }
                }

                // Edges ending by the next row are dropped, and the rest are stepped and packed to
                // the front of the array in the same order.
                if (edge.version > currentRow + 1) {
                    edge.stepInterpolation();
                    edgePool[itemIndex++] = edge;
                }
            }
            numbActive = itemIndex;

            if (supersample) {
                // Every fourth subrow completes a pixel row, which then turns run counts into
                // coverage for row currentRow >> 2.
                if ((currentRow & 3) == 3) {
                    int yReal = currentRow >> 2;
                    VectorPath run = runCacheHead;
                    // Starts far outside any column, so the first partial pixel never merges with
                    // it.
                    int prevRightX = 134217728;
                    int finalValue = 0;

                    while (true) {
                        if (run.fixedPos > 0) {
                            // Merge the following fully covered runs into this one
                            if (run.fixedPos == 4) {
                                while (true) {
                                    VectorPath implicitRun = run.nextPath;
                                    if (implicitRun == null || implicitRun.fixedPos < 4) {
                                        break;
                                    }
                                    run.state = implicitRun.state;
                                    run.nextPath = implicitRun.nextPath;
                                }
                            }

                            // Run ends are in quarter pixels: the shift right by 2 gives the
                            // column, and the low two bits give the quarter inside it.
                            int xLeft = run.version >> 2;
                            int xLeftBit = run.version & 3;
                            int xRight = run.state >> 2;
                            int xRightBit = run.state & 3;
                            // fixedPos is the number of subrows covered (0 to 4). Full pixels
                            // inside a run get (0xff0000 * count) >> 18. Example: count 2 gives
                            // 0x1fe0000 >> 18 = 127.
                            int alpha4 = 0xff0000 * run.fixedPos;
                            if (xRight != xLeft) {
                                // A partial left pixel adds quarters times count to finalValue; 16
                                // of those make 0xff after the shift right by 20. Example:
                                // starting at quarter 1 with count 4 gives 12 * 0xff0000 >> 20 =
                                // 191.
                                if (xLeftBit > 0) {
                                    // Partial pixels landing on the same column add up; a new
                                    // column first writes the old one.
                                    if (prevRightX != xLeft) {
                                        if (finalValue > 0) {
                                            addSpanCoverage((finalValue >> 20) & 0xff, prevRightX, prevRightX + 1, yReal);
                                            finalValue = 0;
                                        }
                                        prevRightX = xLeft;
                                    }
                                    finalValue += (4 - xLeftBit) * alpha4;
                                    ++xLeft;
                                }
                                if (xLeft < xRight) {
                                    if (run.fixedPos == 4) {
                                        addSpanCoverage(0xff, xLeft, xRight, yReal);
                                    } else {
                                        addSpanCoverage((alpha4 >> 18) & 0xff, xLeft, xRight, yReal);
                                    }
                                }
                                if (xRightBit > 0) {
                                    if (prevRightX != xRight) {
                                        if (finalValue > 0) {
                                            addSpanCoverage((finalValue >> 20) & 0xff, prevRightX, prevRightX + 1, yReal);
                                            finalValue = 0;
                                        }
                                        prevRightX = xRight;
                                    }
                                    finalValue += xRightBit * alpha4;
                                }
                            } else {
                                // Start == Stop, does it start in middle of pixel or end?
                                if (prevRightX != xLeft) {
                                    if (finalValue > 0) {
                                        addSpanCoverage((finalValue >> 20) & 0xff, prevRightX, prevRightX + 1, yReal);
                                        finalValue = 0;
                                    }
                                    prevRightX = xLeft;
                                }
                                finalValue += (xRightBit - xLeftBit) * alpha4;
                            }
                        }

                        // Decide which run to do next...
                        run = run.nextPath;
                        if (run == null) {
                            // The pixel row is done: the run list is dropped, the last partial
                            // pixel written, the pool shrunk once it is more than 128 past 512,
                            // and every run handed back by setting the count to 0.
                            runCacheHead = null;
                            // Do the final span coverage
                            if (finalValue > 0) {
                                addSpanCoverage((finalValue >> 20) & 0xff, prevRightX, prevRightX + 1, yReal);
                            }
                            // Shrink the run cache if it has grown too large.
                            if (runPoolCapacity - 512 > 128) {
                                System.out.println("resetRunCache() " + runPoolCapacity);
                                runPoolCapacity = 512;
                                VectorPath[] newPool = new VectorPath[runPoolCapacity];
                                System.arraycopy(runPool, 0, newPool, 0, runPoolCapacity);
                                runPool = newPool;
                            }
                            edgePoolSize = 0;
                            break;
                        }
                    }

                    outputPath.subPathCount += outputPath.width;
                }
            } else {
                // Without supersampling each sweep row is one pixel row.
                outputPath.subPathCount += outputPath.width;
            }
        }
    }

    /**
     * Picks a depth for a four-point curve from two measures of how far the control points stray
     * from the end points, then splits it through subdivideCubicRange. Example: a first measure of
     * 1024 gives 64, which takes four shifts right by 2 to reach zero, so the level is 5 and 5 / 2
     * + 1 = 3, up to 4 pieces.
     */
    private final void addCubicCurve(int ax1, int ay1, int ax2, int ay2, int ax3, int ay3, int ax4, int ay4) {
        int mayx = ax1 + ax4 - ax2 << 2;
        if (mayx < 0) {
            mayx = -mayx;
        }

        int mayy = ay1 + ay4 - ay2 << 2;
        if (mayy < 0) {
            mayy = -mayy;
        }

        if (mayx >= mayy) {
            mayy = mayx;
        }

        mayx = ax1 + ax4 - 3 * (ax2 + ax3);
        if (mayx < 0) {
            mayx = -mayx;
        }

        int mbyx = ay1 + ay4 - 3 * (ax2 + ay3);
        if (mbyx < 0) {
            mbyx = -mbyx;
        }

        if (mayx < mbyx) {
            mayx = mbyx;
        }

        int dx = mayy / 16;
        int dy = mayx / 16;
        int subDivLevel = 1;
        while (dx > 0 || dy > 0) {
            dx >>= 2;
            dy >>= 3;
            ++subDivLevel;
        }
        subdivideCubicRange(ax1, ay1, ax2, ay2, ax3, ay3, ax4, ay4, subDivLevel / 2 + 1);
    }

    /**
     * Splits a three-point curve in half at the midpoint of its control points until the level
     * reaches 1 or the piece is small. Each piece adds both of its end points to scratchPath,
     * which leaves repeated points between pieces.
     */
    private final void subdivideCubic(int x1, int y1, int x2, int y2, int x3, int y3, int subDivLevel) {
        int newY1 = 0;
        int newY2 = 0;
        int curveDiff = 0;
        boolean testFlat = false;

        newY1 = (y1 + 128) / 256;
        newY2 = (y3 + 128) / 256;
        curveDiff = newY2 - newY1;
        // At the deepest level the chord is added whatever its size.
        if (subDivLevel == 1) {
            scratchPath.addVertex(x1 >> 8, newY1);
            scratchPath.addVertex(x3 >> 8, newY2);
        } else {
            // A piece within 8 rows and 8 units across is taken as its chord, or dropped when both
            // ends round to the same row. If only the rows are close, testFlat skips halves that
            // add no rows.
            if (abs(curveDiff) <= 8) {
                if (abs(x1 - x3) <= 8 * 256) {
                    if (curveDiff != 0) {
                        scratchPath.addVertex(x1 >> 8, newY1);
                        scratchPath.addVertex(x3 >> 8, newY2);
                    }
                    return;
                }
                testFlat = true;
            }
            // Midpoints of the control legs, then the midpoint of those, give the point on the
            // curve at the halfway parameter and the control points of both halves.
            int upperMidX = (x2 + x3) / 2;
            int upperMidY = (y2 + y3) / 2;
            int lowerMidX = (x1 + x2) / 2;
            int lowerMidY = (y1 + y2) / 2;
            int midMidX = (upperMidX + lowerMidX) / 2;
            int midMidY = (upperMidY + lowerMidY) / 2;
            if (!testFlat) {
                subdivideCubic(x1, y1, lowerMidX, lowerMidY, midMidX, midMidY, subDivLevel - 1);
                subdivideCubic(midMidX, midMidY, upperMidX, upperMidY, x3, y3, subDivLevel - 1);
            } else {
                // The first half is compared by rounded row and the second by raw y; when neither
                // half is taken, the chord of the whole piece is added.
                int firstRows = (midMidY + 128) / 256 - (y1 + 128) / 256;
                if (firstRows != 0) {
                    subdivideCubic(x1, y1, lowerMidX, lowerMidY, midMidX, midMidY, subDivLevel - 1);
                }
                int secondRows = y3 - midMidY;
                if (secondRows != 0) {
                    subdivideCubic(midMidX, midMidY, upperMidX, upperMidY, x3, y3, subDivLevel - 1);
                }
                if (firstRows == 0 && secondRows == 0) {
                    scratchPath.addVertex(x1 >> 8, newY1);
                    scratchPath.addVertex(x3 >> 8, newY2);
                }
            }
        }
    }

    /**
     * Same approach as subdivideCubic for four-point curves: three rounds of midpoints give the
     * halfway point and both halves' control points, with the same depth and flatness tests.
     */
    private final void subdivideCubicRange(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int subDivLevel) {
        int newY1 = 0;
        int newY2 = 0;
        int curveDiff = 0;
        boolean testFlat = false;

        newY1 = (y1 + 128) / 256;
        newY2 = (y4 + 128) / 256;
        curveDiff = newY2 - newY1;
        if (subDivLevel == 1) {
            scratchPath.addVertex(x1 >> 8, newY1);
            scratchPath.addVertex(x4 >> 8, newY2);
        } else {
            // Same cut-off as subdivideCubic: within 8 rows and 8 units the chord is used, and a
            // piece whose ends round to the same row adds nothing.
            if (abs(curveDiff) <= 8) {
                if (abs(x1 - x4) <= 8 * 256) {
                    if (curveDiff != 0) {
                        scratchPath.addVertex(x1 >> 8, newY1);
                        scratchPath.addVertex(x4 >> 8, newY2);
                    }
                    return;
                }
                testFlat = true;
            }
            int midMidX = (x2 + x3) / 2;
            int midMidY = (y2 + y3) / 2;
            int lowerMidX = (x3 + x4) / 2;
            int lowerMidY = (y3 + y4) / 2;
            int upperMidX = (x1 + x2) / 2;
            int upperMidY = (y1 + y2) / 2;
            int lowerMidXX = (upperMidX + midMidX) / 2;
            int lowerMidYY = (upperMidY + midMidY) / 2;
            int upperMidXX = (midMidX + lowerMidX) / 2;
            int upperMidYY = (midMidY + lowerMidY) / 2;
            // Midpoint of the two second-round midpoints: the point on the curve at the halfway
            // parameter, shared by both halves.
            int splitX = (lowerMidXX + upperMidXX) / 2;
            int splitY = (lowerMidYY + upperMidYY) / 2;
            if (!testFlat) {
                subdivideCubicRange(x1, y1, upperMidX, upperMidY, lowerMidXX, lowerMidYY, splitX, splitY, subDivLevel - 1);
                subdivideCubicRange(splitX, splitY, upperMidXX, upperMidYY, lowerMidX, lowerMidY, x4, y4, subDivLevel - 1);
            } else {
                // With testFlat, halves that add no rows are skipped, the first by rounded row and
                // the second by raw y, and the whole chord is added if both are skipped.
                int firstRows = (splitY + 128) / 256 - (y1 + 128) / 256;
                if (firstRows != 0) {
                    subdivideCubicRange(x1, y1, upperMidX, upperMidY, lowerMidXX, lowerMidYY, splitX, splitY, subDivLevel - 1);
                }
                int secondRows = y4 - splitY;
                if (secondRows != 0) {
                    subdivideCubicRange(splitX, splitY, upperMidXX, upperMidYY, lowerMidX, lowerMidY, x4, y4, subDivLevel - 1);
                }
                if (firstRows == 0 && secondRows == 0) {
                    scratchPath.addVertex(x1 >> 8, newY1);
                    scratchPath.addVertex(x4 >> 8, newY2);
                }
            }
        }
    }
}
