/*
 * Rasterizes vector paths into coverage spans on a target VectorShape. strokePath transforms the
 * path's move, line, quadratic, cubic and close commands and flattens them into polylines, turns
 * them into fill edges and, when a stroke paint is set, builds a stroke outline with caps, joins
 * and optional dashing; sweepScanlines then scans the edges row by row and hands spans to the
 * target through emitSpan. Work is split across two instances: the object built with the boolean
 * constructor holds the clip, scanline buckets, sorted active-edge array and anti-aliasing runs,
 * while its worker holds the flattening buffers, edge pool and per-call stroke parameters.
 * Geometry uses 16.16 fixed-point helpers, and curve points carry 8 extra fraction bits while
 * being subdivided. setTarget must be called before strokePath, and strokePath reads the public
 * fields (transform, bounds, paints, stroke settings), which must be set beforehand.
 */
package unnamed;

public final class StrokeRasterizer {
    /**
     * Coverage values for the left and right pixel of a non-anti-aliased span; emitJoinCoverage
     * indexes each with three bits taken from an edge's fixedX, so entries 0 to 7 are read.
     */
    private static final int[] startCoverage = stringToIntArray(0, "");
    private static final int[] endCoverage = stringToIntArray(9, "");
    /**
     * Table read by lerpAngle at two neighbouring indices, k1 and k1 + 1, where k1 is the 16.16
     * ratio shifted right by 10.
     */
    private static final int[] lerpTable;

    /**
     * quadY and quadX hold the five corners of one widened segment; the fifth entry repeats the
     * first so the polygon ends where it starts.
     */
    private int[] quadY;
    /**
     * segX and segY carry the two points that a miter or bevel join inserts into the stroke
     * outline.
     */
    private int[] segX;
    /**
     * Head of the anti-aliasing run list for the current pixel row; each run spans kind to type in
     * quarter-pixel columns and fixedX counts the sub-scanlines that covered it. It is set to null
     * after each row is written, so the next row starts with one fresh run.
     */
    private VectorShape runHead;
    private int[] segY;
    /**
     * Cursor into the run list for the current sub-scanline; accumulateRun resumes from here
     * because spans on one scanline arrive in increasing x.
     */
    private VectorShape runList;
    /**
     * Run records handed out by allocEdge; on this object edgePoolUsed counts how many are taken.
     */
    private VectorShape[] runPool;
    /**
     * Current length of runPool; allocEdge grows it by 128, and it is cut back to 512 after a row
     * once it passes 640.
     */
    private int edgePoolCapacityRuns;
    /**
     * The worker's current subpath: moves, lines and both curve flatteners append their points
     * here.
     */
    private VectorShape pathBuf;
    /**
     * Points of the one dash or gap being measured off along a polyline.
     */
    private VectorShape dashBuf;
    /**
     * Flattened outline used for caps and joins of type 2, centered on the origin; buildOffsetPath
     * copies it, reversed and moved, into penOutlineOffset.
     */
    private VectorShape penOutline;
    private VectorShape penOutlineOffset;
    /**
     * Polygons that make up the stroke; their edges are added with antiAliased set, so they land
     * in edgeListAA.
     */
    private VectorShape strokeOutline;
    /**
     * Scan area in scanline units: equal to clipBounds, or each side shifted left by 2 when
     * antiAlias is set.
     */
    private Shape workBounds;
    /**
     * Receives the dashes cut from the flattened path.
     */
    private VectorShape dashedPath;
    /**
     * Paint passed to target.paintSpan; sweepScanlines also uses its maxY field as the winding
     * counter.
     */
    private Shape paintShape;
    /**
     * Polylines the stroke outline is built from: flatPath, or dashedPath once dashing has run.
     */
    private VectorShape dashSource;
    private VectorShape target;
    private FixedVector pointA;
    /**
     * Second instance holding per-call scratch state; it stays null on an instance made by the
     * no-argument constructor.
     */
    private StrokeRasterizer worker;
    private FixedVector pointB;
    /**
     * Edges grouped by first scanline relative to workBounds.minY, each bucket linked through
     * parent; sized by setTarget.
     */
    private VectorShape[] buckets;
    private FixedVector pointC;
    /**
     * Number of buckets a sweep uses: workBounds.maxY - workBounds.minY + 1.
     */
    private int scanlineCount;
    private FixedVector pointD;
    /**
     * Scanline being swept, in workBounds units, so quarter rows when anti-aliased.
     */
    private int currentScanline;
    private FixedVector pointE;
    private int[] quadX;
    /**
     * On the outer object, the active edges kept sorted by currentX during a sweep; on the worker,
     * the pool of edge records filled by addEdge.
     */
    public VectorShape[] edgePool;
    /**
     * Maps path coordinates to the device grid; with antiAlias set, strokePath concatenates
     * unitScale into it in place.
     */
    public FixedVector transform;
    public Shape pathBounds;
    /**
     * Length of the worker's edge pool; on the outer object strokePath reads it, shifted and
     * scaled, as the dash offset.
     */
    public int edgePoolCapacity;
    /**
     * Counts used edge records on the worker, and used runs from runPool on the outer object.
     */
    public int edgePoolUsed;
    public Shape fillShape;
    /**
     * The worker's pen extents in 16.16, set by setScaledVector from the outer joinLimit; scaleX
     * and scaleY get the same value.
     */
    public FixedVector penTransform;
    /**
     * The worker's cap style: 2 stamps the pen outline at open ends, 3 lengthens open ends by the
     * pen extent, and any value but 1 gives single-point dashes an extra point; the worker copies
     * it from the outer joinType.
     */
    public int capType;
    public Shape strokeShape;
    /**
     * The worker's join style: 1 makes a miter when the turn passes joinLimit and a bevel
     * otherwise, 2 stamps the pen outline, others bevel; the worker copies it from the outer
     * capType.
     */
    public int joinType;
    /**
     * On the outer object, 2 selects even-odd toggling in sweepScanlines and any other value
     * winding counts; on the worker it holds miterLimit << 8, raised to 65536 when not above it.
     */
    public int fillMode;
    /**
     * On the outer object, the scalar setScaledVector turns into the pen extent; on the worker,
     * the smallest dot product of two unit directions that still gets a miter.
     */
    public int joinLimit;
    /**
     * Dash lengths alternating drawn and skipped; the worker's copy holds the scaled entries, or
     * null when dashing is absent or turned off.
     */
    public int[] dashPattern;
    /**
     * strokePath stores this shifted left 8 in worker.fillMode and compares it with 65536, 1.0 in
     * 16.16.
     */
    public int miterLimit;
    /**
     * Length of the outer active-edge array; on the worker, the scaled dash offset.
     */
    public int activeEdgeCapacity;
    /**
     * edgeList and edgeListAA are the worker's lists of fill and stroke edges, built by addEdge
     * and linked through firstChild.
     */
    public VectorShape edgeList;
    public VectorShape edgeListAA;
    /**
     * Clip requested by the caller; strokePath does nothing unless pathBounds overlaps it.
     */
    public Shape clipArea;
    public VectorShape flatPath;
    public boolean antiAlias;
    public Shape invalidBounds;
    /**
     * Pixel clip used by emitSpan and for the row offset in sweepScanlines: the clip and path
     * bounds intersected, widened by 2 and clamped to the target.
     */
    public Shape clipBounds;
    /**
     * Scale of 4.0 on both axes, concatenated into transform for the anti-aliasing grid.
     */
    public FixedVector unitScale;
    /**
     * Copy of transform taken before the anti-aliasing scale, given to the paints through
     * setTransform.
     */
    public FixedVector fillTransform;

    static {
        stringToIntArray(18, "");
        lerpTable = new int[] {};
    }

    /**
     * Leaves every field at its default; the boolean constructor uses it for the worker and then
     * fills in the worker's buffers.
     */
    public StrokeRasterizer() {
    }

    // The first char holds the length, the following chars the values.
    public static int[] stringToIntArray(int index, String string) {
        // Reads string.charAt(index) as the count c and turns each of the next c chars into one
        // int by its numeric value; the string needs at least index + c + 1 chars, or charAt
        // throws.
        int j = 0;
        char c = string.charAt(index);
        int[] results = new int[c];
        index++;
        while(j < c) {
            results[j] = string.charAt(index);
            j++;
            index++;
        }
        return results;
    }

    /**
     * Multiplies two 16.16 values in 64 bits, adds half a unit and drops the low 16 bits. Example:
     * 1.5 (98304) times 2.0 (131072) is 12884901888, plus 32768 and shifted right 16 gives 196608,
     * which is 3.0.
     */
    public static final int fixedMultiply(int left, int right) {
        return (int)((long)left * (long)right + 32768L >> 16);
    }

    /**
     * Binds the surface spans are painted on and sizes the buckets. target.pointCount serves as
     * the row count, since strokePath clamps clipBounds.maxY to it; four times it covers the
     * anti-aliased grid, and one more covers scanlineCount, which counts maxY - minY + 1.
     */
    public void setTarget(VectorShape target) {
        this.target = target;
        this.buckets = new VectorShape[target.pointCount * 4 + 1];
    }

    /**
     * Splits a run at i: the run keeps kind to i, a new run linked right after it gets i to the
     * old type with the same coverage count, and the new run is returned. Example: run 8 to 20
     * with count 2, split at 12, becomes 8 to 12 and 12 to 20, both with count 2.
     */
    private VectorShape splitEdge(VectorShape edge, int i) {
        VectorShape newEdge = allocEdge();
        newEdge.kind = i;
        newEdge.type = edge.type;
        newEdge.fixedX = edge.fixedX;
        newEdge.nextSibling = edge.nextSibling;
        edge.type = i;
        edge.nextSibling = newEdge;
        return newEdge;
    }

    /**
     * Adds one sub-scanline of coverage to every run overlapping x0 to x1, splitting runs so the
     * covered range has its own counters. Example: a single run 0 to 40 with count 0 and a span 8
     * to 20 becomes 0 to 8 count 0, 8 to 20 count 1, 20 to 40 count 0, with the cursor left on 20
     * to 40.
     */
    private void accumulateRun(final int x0, final int x1) {
        VectorShape runList = this.runList;
        // Nothing is counted when the cursor is null or already starts at or past x1.
        if(runList != null && runList.kind < x1) {
            do {
                // Runs ending before x0 are passed over; the first one reaching x0 is where
                // counting begins.
                if(runList.type >= x0) {
                    // The run starts left of x0: split it there and go on with the right part,
                    // which splitEdge returns.
                    if(runList.kind < x0) {
                        runList = splitEdge(runList, x0);
                    }

                    while(runList != null && runList.kind < x1) {
                        // The run reaches beyond x1: split it there, count only the left part and
                        // leave the cursor on the right part.
                        if(runList.type > x1) {
                            this.runList = splitEdge(runList, x1);
                            runList.fixedX++;
                            return;
                        }

                        runList.fixedX++;
                        runList = runList.nextSibling;
                    }

                    // Every run up to x1 was counted; the cursor stays at the first run starting
                    // at or after x1, or null.
                    this.runList = runList;
                    return;
                }

                runList = runList.nextSibling;
            } while(runList != null);

            // No run reached x0, so nothing else on this sub-scanline can be counted.
            this.runList = null;
        }
    }

    /**
     * Paints a non-anti-aliased span between two active edges on one scanline: the left and right
     * pixels get partial values from startCoverage and endCoverage and the pixels between get 255.
     * When both edges fall in the same pixel, that pixel gets the bitwise AND of both table
     * entries.
     */
    private void emitJoinCoverage(VectorShape leftEdge, VectorShape rightEdge, int scanline) {
        // Adding 32768 to fixedX, shifting right 13 and keeping three bits gives an index from 0
        // to 7, each index covering 8192 units of fixedX.
        int leftIndex = leftEdge.fixedX + 32768 >> 13 & 7;
        int rightIndex = rightEdge.fixedX + 32768 >> 13 & 7;
        int leftEdgeXl = leftEdge.currentX;
        int rightEdgeXl = rightEdge.currentX;
        if(rightEdgeXl != leftEdgeXl) {
            emitSpan(startCoverage[leftIndex], leftEdgeXl, leftEdgeXl + 1, scanline);
            if(rightEdgeXl > leftEdgeXl + 1) {
                emitSpan(255, leftEdgeXl + 1, rightEdgeXl, scanline);
            }

            emitSpan(endCoverage[rightIndex], rightEdgeXl, rightEdgeXl + 1, scanline);
            return;
        }
        emitSpan(startCoverage[leftIndex] & endCoverage[rightIndex], leftEdgeXl, leftEdgeXl + 1, scanline);
    }

    /**
     * Multiplies the larger magnitude n by a factor looked up from the ratio m / n of the smaller
     * to the larger, both absolute; callers pass 16.16 components and use the result as the
     * vector's length. The ratio, 0 to 65536, is split into an index (bits above the low 10) and a
     * fraction (the low 10 bits widened to 16), and table entries k1 and k1 + 1 are blended
     * linearly and shifted right 14. Two zero inputs give 0.
     */
    public static final int lerpAngle(int i, int j) {
        int k = absInt(i);
        int l = absInt(j);
        int m;
        int n;
        if(k <= l) {
            m = k;
            n = l;
        } else {
            m = l;
            n = k;
        }

        if(n != 0) {
            int i1 = fixedDivide(m, n);
            int j1 = (i1 & 1023) << 6;
            int k1 = i1 >> 10;
            int l1 = fixedMultiply(65536 - j1, lerpTable[k1]) + fixedMultiply(j1, lerpTable[k1 + 1]) >> 14;
            return fixedMultiply(n, l1);
        } else {
            return 0;
        }
    }

    /**
     * An open subpath needs two points and a closed one three before it is added; null counts as
     * too short.
     */
    private static boolean hasMinimumPoints(VectorShape vectorShape) {
        if(vectorShape != null && vectorShape.pointCount >= 2) {
            return !vectorShape.isClosed() || vectorShape.pointCount >= 3;
        } else {
            return false;
        }
    }

    /**
     * Rounds a 16.16 value to the nearest integer with halves away from zero. Example: 98304 (1.5)
     * gives 2, -98304 gives -2 and 32767 gives 0.
     */
    public static final int roundFixed(int i) {
        return i >= 0?(i + 32768) / 65536:(i - 32768) / 65536;
    }

    public static final int minInt(int i, int j) {
        return i <= j?i:j;
    }

    public static final int maxInt(int i, int j) {
        return i >= j?i:j;
    }

    public static final int absInt(int i) {
        return i >= 0?i:-i;
    }

    /**
     * Divides i by j and returns the quotient in 16.16: signs are stripped, i is shifted left 16
     * in 64 bits and divided, then the combined sign is restored. A zero divisor gives
     * Integer.MAX_VALUE with the numerator's sign. Example: fixedDivide(131072, 262144) is (131072
     * << 16) / 262144 = 32768, which is 0.5.
     */
    public static final int fixedDivide(int i, int j) {
        int k = 1;
        if(i < 0) {
            k = -k;
            i = -i;
        }

        if(j < 0) {
            k = -k;
            j = -j;
        }

        int l;
        if(j != 0) {
            l = (int)(((long)i << 16) / (long)j);
        } else {
            l = 2147483647;
        }

        return k < 0?-l:l;
    }

    /**
     * Sets both scaleX and scaleY of fixedVector to scaleVector.scale of scalar << 7, or both to 0
     * when that shifted value is 0; the shift is one bit less than the << 8 strokePath applies to
     * dash lengths.
     */
    public static void setScaledVector(FixedVector fixedVector, int scalar, FixedVector scaleVector) {
        fixedVector.scaleY = 0;
        fixedVector.scaleX = 0;
        int scalarScaled = scalar << 7;
        if(scalarScaled != 0) {
            fixedVector.scaleY = fixedVector.scaleX = scaleVector.scale(scalarScaled);
        }
    }

    /**
     * Passes clip to target.fillArea with invalidBounds.minX as the first argument, unless clip is
     * empty or no target is bound.
     */
    public void fillRegion(Shape clip) {
        if(!clip.isEmpty() && this.target != null) {
            this.target.fillArea(this.invalidBounds.minX, clip);
        }
    }

    /**
     * Clamps the span horizontally to clipBounds and paints it with paintShape at the given alpha;
     * xmax is exclusive, as callers pass x + 1 for a single pixel, and y is not clamped here.
     */
    private void emitSpan(int alpha, int xmin, int xmax, int y) {
        if(xmin < this.clipBounds.minX) {
            xmin = this.clipBounds.minX;
        }

        if(xmax > this.clipBounds.maxX) {
            xmax = this.clipBounds.maxX;
        }

        this.target.paintSpan(this.paintShape, alpha, xmin, xmax, y);
    }

    // Copies the pen outline in reverse order, moved by (dx, dy).
    private VectorShape buildOffsetPath(int dx, int dy) {
        // penOutlineOffset needs at least penOutline.pointCount slots, which strokePath gives it.
        // Reversing the point order reverses the polygon's orientation, which flips the winding
        // signs addEdge gives its edges.
        this.penOutlineOffset.pointCount = this.penOutline.pointCount;
        int j = this.penOutlineOffset.pointCount - 1;

        for(int k = 0; k < this.penOutlineOffset.pointCount; k++) {
            this.penOutlineOffset.xs[k] = this.penOutline.xs[j] + dx;
            this.penOutlineOffset.ys[k] = this.penOutline.ys[j] + dy;
            j--;
        }

        return this.penOutlineOffset;
    }

    /**
     * Rasterizes one path: fills it with fillShape and strokes it with strokeShape, skipping a
     * paint equal to Shape.EMPTY, and does nothing when pathBounds misses clipArea. Data flows
     * from flattening into worker.flatPath, to fill edges in worker.edgeList, through optional
     * dashing into worker.dashedPath, to stroke polygons in worker.strokeOutline and their edges
     * in worker.edgeListAA, with one sweep per paint. Command codes are 1 move, 2 line, 3
     * quadratic, 4 cubic and 5 close; any other code skips one slot.
     */
    public void strokePath(VectorShape shape) {
        if(this.pathBounds.overlaps(this.clipArea)) {
            // The intersection is widened by two pixels on each side and then clamped to the
            // target's width and its pointCount rows.
            this.clipBounds = this.clipArea.intersect(this.pathBounds);
            this.clipBounds.minX -= 2;
            this.clipBounds.maxX += 2;
            this.clipBounds.minY -= 2;
            this.clipBounds.maxY += 2;
            this.clipBounds.minX = maxInt(this.clipBounds.minX, 0);
            this.clipBounds.maxX = minInt(this.clipBounds.maxX, this.target.width);
            this.clipBounds.minY = maxInt(this.clipBounds.minY, 0);
            this.clipBounds.maxY = minInt(this.clipBounds.maxY, this.target.pointCount);
            // The copy keeps the transform from before the anti-aliasing scale for the paints.
            this.fillTransform = new FixedVector(this.transform);
            if(!this.antiAlias) {
                this.workBounds.minX = this.clipBounds.minX;
                this.workBounds.maxX = this.clipBounds.maxX;
                this.workBounds.minY = this.clipBounds.minY;
                this.workBounds.maxY = this.clipBounds.maxY;
            } else {
                // Anti-aliasing works on a grid four times finer.
                this.workBounds.minX = this.clipBounds.minX << 2;
                this.workBounds.maxX = this.clipBounds.maxX << 2;
                this.workBounds.minY = this.clipBounds.minY << 2;
                this.workBounds.maxY = this.clipBounds.maxY << 2;
                // unitScale holds 4.0 on both diagonals, so from here on transformed points land
                // on the quarter-pixel grid; this changes this.transform itself, not a copy.
                this.transform.concatenate(this.unitScale);
            }

            // One bucket per scanline including maxY; setTarget sized buckets for the largest such
            // count.
            this.scanlineCount = this.workBounds.maxY - this.workBounds.minY + 1;
            // Clear the worker's edge lists, free its edge pool and zero the scratch points left
            // from the previous call.
            this.worker.edgeList = null;
            this.worker.edgeListAA = null;
            this.worker.trimEdgePool();
            this.worker.pointA.scaleY = 0;
            this.worker.pointA.scaleX = 0;
            this.worker.pointB.scaleY = 0;
            this.worker.pointB.scaleX = 0;
            this.worker.pointC.scaleY = 0;
            this.worker.pointC.scaleX = 0;
            this.worker.pointE.scaleY = 0;
            this.worker.pointE.scaleX = 0;
            this.worker.flatPath.reset();
            // Commands and coordinates share indices: the command at index i uses xs[i] and ys[i],
            // and curve commands also read the following slots.
            int commandCount = shape.pointCount;
            int commandIndex = 0;
            VectorShape current = null;

            // Flatten the shape's commands into polylines.
            while(commandIndex < commandCount) {
                // Each subpath is built in worker.pathBuf and added to flatPath when the next
                // move, a close or the end of the commands arrives; for every point the ys entry
                // is loaded into scaleX and the xs entry into scaleY before transformPoint.
                switch(shape.commands[commandIndex]) {
                    // Move: add the subpath so far if long enough, then start a new one at this
                    // point.
                    case 1:
                        if(hasMinimumPoints(current)) {
                            this.worker.flatPath.addSubpathSimple(current.xs, current.ys, current.pointCount);
                        }

                        this.worker.pathBuf.reset();
                        current = this.worker.pathBuf;
                        this.worker.pointA.scaleX = shape.ys[commandIndex];
                        this.worker.pointA.scaleY = shape.xs[commandIndex];
                        this.transform.transformPoint(this.worker.pointA, this.worker.pointB);
                        commandIndex++;
                        current.appendPoint(this.worker.pointB.scaleX, this.worker.pointB.scaleY);
                        continue;
                    // Line: without a preceding move, a line starts a subpath at its own point.
                    case 2:
                        if(current == null) {
                            this.worker.pathBuf.reset();
                            current = this.worker.pathBuf;
                        }

                        this.worker.pointA.scaleX = shape.ys[commandIndex];
                        this.worker.pointA.scaleY = shape.xs[commandIndex];
                        commandIndex++;
                        this.transform.transformPoint(this.worker.pointA, this.worker.pointB);
                        current.appendPoint(this.worker.pointB.scaleX, this.worker.pointB.scaleY);
                        continue;
                    // Quadratic: the previous slot is the start, this slot the control and the
                    // next the end; points are shifted left 8 so subdivision keeps 8 fraction
                    // bits.
                    case 3: {
                        if(current == null) {
                            this.worker.pathBuf.reset();
                            current = this.worker.pathBuf;
                        }

                        this.worker.pointA.scaleX = shape.ys[commandIndex - 1];
                        this.worker.pointA.scaleY = shape.xs[commandIndex - 1];
                        this.transform.transformPoint(this.worker.pointA, this.worker.pointB);
                        this.worker.pointA.scaleX = shape.ys[commandIndex];
                        this.worker.pointA.scaleY = shape.xs[commandIndex];
                        this.transform.transformPoint(this.worker.pointA, this.worker.pointC);
                        this.worker.pointA.scaleX = shape.ys[commandIndex + 1];
                        this.worker.pointA.scaleY = shape.xs[commandIndex + 1];
                        this.transform.transformPoint(this.worker.pointA, this.worker.pointE);
                        int startX = this.worker.pointB.scaleX << 8;
                        int startY = this.worker.pointB.scaleY << 8;
                        int controlX = this.worker.pointC.scaleX << 8;
                        int controlY = this.worker.pointC.scaleY << 8;
                        int endX = this.worker.pointE.scaleX << 8;
                        int endY = this.worker.pointE.scaleY << 8;
                        // The recursion limit grows with how far the control point strays: spread
                        // is four times the absolute value of start + end - control on the larger
                        // axis.
                        int spreadX = startX + endX - controlX << 2;
                        if(spreadX < 0) {
                            spreadX = -spreadX;
                        }

                        int spreadY = startY + endY - controlY << 2;
                        if(spreadY < 0) {
                            spreadY = -spreadY;
                        }

                        if(spreadX >= spreadY) {
                            spreadY = spreadX;
                        }

                        // Each level divides the remaining spread by 4. Example: spread 4096 gives
                        // step 256, then 64, 16, 4, 1 and 0, so depth reaches 6 and flattenCubic
                        // gets a limit of 6 / 2 + 1 = 4.
                        int step = spreadY / 16;
                        int depth = 1;
                        while(step > 0) {
                            step >>= 2;
                            depth++;
                        }

                        // The flattener appends to worker.pathBuf, the current subpath, and the
                        // index moves past the control and end slots.
                        this.worker.flattenCubic(startX, startY, controlX, controlY, endX, endY, depth / 2 + 1);
                        commandIndex += 2;
                        continue;
                    }
                    // Cubic: the previous slot is the start and the next three slots are two
                    // controls and the end; subdivideCubic picks its own limit and appends to the
                    // same buffer.
                    case 4:
                        if(current == null) {
                            this.worker.pathBuf.reset();
                            current = this.worker.pathBuf;
                        }

                        this.worker.pointA.scaleX = shape.ys[commandIndex - 1];
                        this.worker.pointA.scaleY = shape.xs[commandIndex - 1];
                        this.transform.transformPoint(this.worker.pointA, this.worker.pointB);
                        this.worker.pointA.scaleX = shape.ys[commandIndex];
                        this.worker.pointA.scaleY = shape.xs[commandIndex];
                        this.transform.transformPoint(this.worker.pointA, this.worker.pointC);
                        this.worker.pointA.scaleX = shape.ys[commandIndex + 1];
                        this.worker.pointA.scaleY = shape.xs[commandIndex + 1];
                        this.transform.transformPoint(this.worker.pointA, this.worker.pointD);
                        this.worker.pointA.scaleX = shape.ys[commandIndex + 2];
                        this.worker.pointA.scaleY = shape.xs[commandIndex + 2];
                        commandIndex += 3;
                        this.transform.transformPoint(this.worker.pointA, this.worker.pointE);
                        this.worker.subdivideCubic(this.worker.pointB.scaleX << 8, this.worker.pointB.scaleY << 8,
                                this.worker.pointC.scaleX << 8, this.worker.pointC.scaleY << 8,
                                this.worker.pointD.scaleX << 8, this.worker.pointD.scaleY << 8,
                                this.worker.pointE.scaleX << 8, this.worker.pointE.scaleY << 8);
                        continue;
                    // Close: the subpath is closed, added if long enough and ended, so a later
                    // line starts a fresh subpath.
                    case 5:
                        if(current != null) {
                            current.closePath();
                        }

                        if(hasMinimumPoints(current)) {
                            this.worker.flatPath.addSubpathSimple(current.xs, current.ys, current.pointCount);
                        }

                        commandIndex++;
                        current = null;
                        continue;
                    default:
                        commandIndex++;
                        continue;
                }
            }

            // Add the last subpath, which had no close command after it.
            if(hasMinimumPoints(current)) {
                this.worker.flatPath.addSubpathSimple(current.xs, current.ys, current.pointCount);
            }

            // Fill: each subpath becomes edges between consecutive points, plus a closing edge
            // when flatPath does not mark it closed. Flattened curves repeat shared points; such
            // pairs have equal y, so addEdge drops them.
            if(this.fillShape != Shape.EMPTY) {
                this.paintShape = this.fillShape;
                this.paintShape.setTransform(this.fillTransform);

                for(int pathIndex = 0; pathIndex < this.worker.flatPath.pathCount; pathIndex++) {
                    int start = this.worker.flatPath.pathStarts[pathIndex];
                    int end = start + this.worker.flatPath.pathLengths[pathIndex];

                    for(int p = start; p < end - 1; p++) {
                        this.worker.addEdge(this.worker.flatPath.xs[p], this.worker.flatPath.ys[p],
                                this.worker.flatPath.xs[p + 1], this.worker.flatPath.ys[p + 1], false);
                    }

                    if(!this.worker.flatPath.isPathClosed(pathIndex)) {
                        this.worker.addEdge(this.worker.flatPath.xs[end - 1], this.worker.flatPath.ys[end - 1],
                                this.worker.flatPath.xs[start], this.worker.flatPath.ys[start], false);
                    }
                }

                // The outer object sweeps the worker's fill edges with this.fillMode, as set
                // beforehand or left by an earlier stroke, then shrinks its active array and frees
                // the worker's edge pool for the stroke.
                this.sweepScanlines(this.worker.edgeList);
                this.shrinkActiveEdges();
                this.worker.trimEdgePool();
                this.worker.edgeList = null;
            }

            if(this.strokeShape != Shape.EMPTY) {
                // The pen extent comes from the outer joinLimit; the worker's cap style is read
                // from the outer joinType and its join style from the outer capType.
                setScaledVector(this.worker.penTransform, this.joinLimit, this.transform);
                this.worker.capType = this.joinType;
                this.worker.joinType = this.capType;
                this.worker.fillMode = this.miterLimit << 8;
                int[] pattern;
                // The pattern is copied so scaling leaves the caller's array untouched; each entry
                // is shifted left 8, scaled by transform and, if positive but below 65536, raised
                // to 65536. Example: a scaled entry of 20000 becomes 65536, while 0 stays 0.
                if(this.dashPattern != null) {
                    int length = this.dashPattern.length;
                    pattern = new int[length];
                    System.arraycopy(this.dashPattern, 0, pattern, 0, length);

                    for(int k = 0; k < length; k++) {
                        int value = pattern[k] << 8;
                        if(value != 0) {
                            value = this.transform.scale(value);
                        }

                        if(value > 0 && value < 65536) {
                            value = 65536;
                        }

                        pattern[k] = value;
                    }
                } else {
                    pattern = null;
                }

                this.worker.dashPattern = pattern;
                // The dash offset is read from the outer edgePoolCapacity, scaled and clamped like
                // the entries, and kept in worker.activeEdgeCapacity.
                int dashOffset = this.edgePoolCapacity << 8;
                if(dashOffset != 0) {
                    dashOffset = this.transform.scale(dashOffset);
                    if(dashOffset > 0 && dashOffset < 65536) {
                        dashOffset = 65536;
                    }
                }

                this.worker.activeEdgeCapacity = dashOffset;
                // The stroke is swept with fillMode 1, a value other than 2, so sweepScanlines
                // counts windings; the outer fillMode keeps this value after the call.
                this.fillMode = 1;
                this.paintShape = this.strokeShape;
                this.paintShape.setTransform(this.fillTransform);
                // Without dashing, the stroke is built straight from the flattened path.
                this.worker.dashSource = this.worker.flatPath;
                // For a limit above 1.0 the threshold is 2 / (limit * limit) - 1. Example: limit
                // 2.0 (131072) squares to 262144, 131072 divided by that is 32768 (0.5), and minus
                // 65536 gives -32768 (-0.5). Otherwise the limit becomes 1.0 and the threshold 0.
                if(this.worker.fillMode > 65536) {
                    this.worker.joinLimit = fixedDivide(131072,
                            fixedMultiply(this.worker.fillMode, this.worker.fillMode)) - 65536;
                } else {
                    this.worker.fillMode = 65536;
                    this.worker.joinLimit = 0;
                }

                // Round caps or joins need the pen outline.
                if(this.worker.capType == 2 || this.worker.joinType == 2) {
                    // The radius is the larger pen extent rounded to whole units; the outline from
                    // createRoundedRect spans -radius to radius around the origin and is flattened
                    // into pathBuf with the same command codes, without applying the transform.
                    int radius = Math.max(this.worker.penTransform.scaleX + 32768 >> 16,
                            this.worker.penTransform.scaleY + 32768 >> 16);
                    VectorShape circle = VectorShape.createRoundedRect(0 - radius, 0 - radius, 2 * radius, 2 * radius);
                    this.worker.pointB.scaleY = 0;
                    this.worker.pointB.scaleX = 0;
                    int circleCount = circle.pointCount;
                    VectorShape capPath = null;
                    int circleIndex = 0;

                    while(circleIndex < circleCount) {
                        switch(circle.commands[circleIndex]) {
                            case 1:
                                this.worker.pathBuf.reset();
                                capPath = this.worker.pathBuf;
                                this.worker.pointB.scaleX = circle.ys[circleIndex];
                                this.worker.pointB.scaleY = circle.xs[circleIndex];
                                capPath.appendPoint(this.worker.pointB.scaleX, this.worker.pointB.scaleY);
                                circleIndex++;
                                continue;
                            case 2:
                                this.worker.pointB.scaleX = circle.ys[circleIndex];
                                this.worker.pointB.scaleY = circle.xs[circleIndex];
                                capPath.appendPoint(this.worker.pointB.scaleX, this.worker.pointB.scaleY);
                                circleIndex++;
                                continue;
                            // Curves go through subdivideCubic, which appends to pathBuf, the
                            // buffer capPath refers to.
                            case 4:
                                this.worker.subdivideCubic(circle.ys[circleIndex - 1] << 8, circle.xs[circleIndex - 1] << 8,
                                        circle.ys[circleIndex] << 8, circle.xs[circleIndex] << 8,
                                        circle.ys[circleIndex + 1] << 8, circle.xs[circleIndex + 1] << 8,
                                        circle.ys[circleIndex + 2] << 8, circle.xs[circleIndex + 2] << 8);
                                circleIndex += 3;
                                continue;
                            case 5:
                                capPath.closePath();
                                circleIndex++;
                                continue;
                            default:
                                circleIndex++;
                                continue;
                        }
                    }

                    // penOutline is built from pathBuf's current arrays and count, and
                    // penOutlineOffset gets the same number of slots; the outline must begin with
                    // command 1, or capPath is still null here.
                    capPath.closePath();
                    this.worker.penOutline = new VectorShape(this.worker.pathBuf.xs, this.worker.pathBuf.ys,
                            this.worker.pathBuf.pointCount, this.worker.pathBuf.pointCount);
                    this.worker.penOutlineOffset = new VectorShape(this.worker.pathBuf.pointCount, false);
                }

                // Outlines are built only when a pen extent is at least 1.0 in 16.16; otherwise no
                // stroke edges are added and the sweep below finds none.
                if(this.worker.penTransform.scaleX >= 65536 || this.worker.penTransform.scaleY >= 65536) {
                    int dashTotal = 0;
                    // The pattern is checked from its last entry back; a negative entry or a total
                    // of zero or less turns dashing off for this call.
                    if(this.worker.dashPattern != null) {
                        int dashIndex = this.worker.dashPattern.length;
                        while(dashIndex-- > 0) {
                            if(this.worker.dashPattern[dashIndex] < 0) {
                                this.worker.dashPattern = null;
                                break;
                            }

                            dashTotal += this.worker.dashPattern[dashIndex];
                        }

                        if(dashTotal <= 0) {
                            this.worker.dashPattern = null;
                        }
                    }

                    boolean dashed = this.worker.dashPattern != null;
                    if(dashed) {
                        this.worker.dashedPath.reset();
                        int sourcePaths = this.worker.dashSource.pathCount;
                        this.worker.strokeOutline.reset();

                        // Each subpath is cut into dashes separately, from a copy in segment with
                        // one spare slot.
                        for(int path = 0; path < sourcePaths; path++) {
                            int firstDash = this.worker.dashedPath.pathCount;
                            VectorShape segment = new VectorShape(0, false);
                            int points = this.worker.dashSource.pathLengths[path];
                            segment.xs = new int[points + 1];
                            segment.ys = new int[points + 1];
                            System.arraycopy(this.worker.dashSource.xs, this.worker.dashSource.pathStarts[path],
                                    segment.xs, 0, points);
                            System.arraycopy(this.worker.dashSource.ys, this.worker.dashSource.pathStarts[path],
                                    segment.ys, 0, points);
                            segment.pointCount = points;
                            // The pattern and the offset restart for every subpath.
                            int patternLength = this.worker.dashPattern.length;
                            int travelled = 0;
                            int patternIndex = 0;
                            boolean drawing = true;

                            // Skip the pattern entries covered by the dash offset.
                            while(travelled != this.worker.activeEdgeCapacity
                                    && travelled + this.worker.dashPattern[patternIndex] <= this.worker.activeEdgeCapacity) {
                                // Example: pattern 4, 2 with offset 5: the first entry fits (0 + 4
                                // <= 5), so travelled becomes 4, the index moves to the gap and
                                // drawing turns false; 4 + 2 > 5 ends the loop, and remaining
                                // below is 4 + 2 - 5 = 1 of that gap.
                                travelled += this.worker.dashPattern[patternIndex];
                                if(++patternIndex == patternLength) {
                                    patternIndex = 0;
                                }

                                drawing = !drawing;
                            }

                            int remaining = travelled + this.worker.dashPattern[patternIndex] - this.worker.activeEdgeCapacity;
                            // A subpath of two or more points is walked; each outer pass builds
                            // one dash or gap in dashBuf from the current position.
                            if(segment.pointCount > 1) {
                                int x = segment.xs[0];
                                int y = segment.ys[0];
                                int next = 1;

                                while(next < segment.pointCount) {
                                    this.worker.dashBuf.reset();
                                    this.worker.dashBuf.appendPoint(x, y);

                                    // Consume remaining along the polyline; lengths come from
                                    // lerpAngle on 16.16 deltas, and a zero length is taken as 2
                                    // so fixedDivide gets a nonzero divisor.
                                    while(remaining > 0 && next < segment.pointCount) {
                                        int targetX = segment.xs[next];
                                        int dx = targetX - x;
                                        int targetY = segment.ys[next];
                                        int dy = targetY - y;
                                        int distance = lerpAngle(dx << 16, dy << 16);
                                        if(distance == 0) {
                                            distance = 2;
                                        }

                                        // The piece ends inside this segment: cut it remaining /
                                        // distance of the way along and stop, leaving next on the
                                        // same segment for the following piece. Example: distance
                                        // 4.0 and remaining 1.0 give fraction 16384 (0.25), moving
                                        // x by a quarter of dx.
                                        if(distance > remaining) {
                                            int fraction = fixedDivide(remaining, distance);
                                            remaining = 0;
                                            x += roundFixed(fixedMultiply(dx << 16, fraction));
                                            y += roundFixed(fixedMultiply(dy << 16, fraction));
                                            this.worker.dashBuf.appendPoint(x, y);
                                            continue;
                                        }

                                        x = targetX;
                                        y = targetY;
                                        this.worker.dashBuf.appendPoint(targetX, targetY);
                                        remaining -= distance;
                                        next++;
                                    }

                                    // A dash of a single point gets a tiny segment so that its cap is drawn.
                                    if(this.worker.capType != 1 && this.worker.dashBuf.pointCount == 1) {
                                        // The extra point lies toward the next vertex or, at the
                                        // end of the subpath, toward the last vertex, or the one
                                        // before it when the position already sits on the last. It
                                        // is placed dx * 8192 / largest and dy * 8192 / largest
                                        // away after rounding, so the larger axis moves 8192
                                        // units.
                                        int towardX;
                                        int towardY;
                                        if(next >= segment.pointCount) {
                                            towardX = segment.xs[next - 1];
                                            towardY = segment.ys[next - 1];
                                            if(x == towardX && y == towardY && next > 1) {
                                                towardX = segment.xs[next - 2];
                                                towardY = segment.ys[next - 2];
                                            }
                                        } else {
                                            towardX = segment.xs[next];
                                            towardY = segment.ys[next];
                                        }

                                        int dy = towardY - y;
                                        int dx = towardX - x;
                                        if(dx != 0 || dy != 0) {
                                            int largest = absInt(dx);
                                            int absY = absInt(dy);
                                            if(largest < absY) {
                                                largest = absY;
                                            }

                                            int capX = x + roundFixed(fixedDivide(dx << 13, largest));
                                            int capY = y + roundFixed(fixedDivide(dy << 13, largest));
                                            this.worker.dashBuf.appendPoint(capX, capY);
                                        }
                                    }

                                    // Only drawn pieces are kept; gaps are walked the same way and
                                    // discarded.
                                    if(drawing) {
                                        this.worker.dashedPath.addSubpathSimple(this.worker.dashBuf.xs, this.worker.dashBuf.ys, this.worker.dashBuf.pointCount);
                                    }

                                    // Advance to the next entry, wrapping at the end, and flip
                                    // between dash and gap.
                                    if(++patternIndex == patternLength) {
                                        patternIndex = 0;
                                    }

                                    remaining = this.worker.dashPattern[patternIndex];
                                    drawing = !drawing;
                                }
                            } else if(drawing) {
                                // A one-point subpath is kept whole if the offset leaves it inside
                                // a dash.
                                this.worker.dashedPath.addSubpathSimple(segment.xs, segment.ys, segment.pointCount);
                            }

                            // Merge the first dash into the last one when they meet.
                            if(this.worker.dashedPath.pathCount - firstDash > 1
                                    && this.worker.dashedPath.xs[this.worker.dashedPath.pathStarts[firstDash]]
                                    == this.worker.dashedPath.xs[this.worker.dashedPath.pointCount - 1]
                                    && this.worker.dashedPath.ys[this.worker.dashedPath.pathStarts[firstDash]]
                                    == this.worker.dashedPath.ys[this.worker.dashedPath.pointCount - 1]) {
                                // When this subpath made more than one dash and its last dash ends
                                // where its first begins, the first dash's points after its start
                                // are appended to the last dash and the first dash is removed,
                                // giving one joined dash across the start.
                                for(int p = 1 + this.worker.dashedPath.pathStarts[firstDash];
                                        p < this.worker.dashedPath.pathStarts[firstDash] + this.worker.dashedPath.pathLengths[firstDash]; p++) {
                                    this.worker.dashedPath.addPixel(this.worker.dashedPath.xs[p],
                                            this.worker.dashedPath.ys[p]);
                                }

                                this.worker.dashedPath.removePath(firstDash);
                            }
                        }

                        this.worker.dashSource = this.worker.dashedPath;
                    }

                    // Build stroke polygons from each polyline: a quad per segment, plus caps and
                    // joins.
                    int sourcePaths = this.worker.dashSource.pathCount;
                    this.worker.strokeOutline.reset();

                    for(int path = 0; path < sourcePaths; path++) {
                        int points = this.worker.dashSource.pathLengths[path];
                        // The copy gets one spare slot so a closed polyline can repeat its second
                        // point after the end.
                        this.worker.pathBuf.xs = new int[points + 1];
                        this.worker.pathBuf.ys = new int[points + 1];
                        int[] xs = this.worker.pathBuf.xs;
                        int[] ys = this.worker.pathBuf.ys;
                        System.arraycopy(this.worker.dashSource.xs, this.worker.dashSource.pathStarts[path], xs, 0, points);
                        int last = 0;
                        int read = 1;
                        boolean closed = false;
                        System.arraycopy(this.worker.dashSource.ys, this.worker.dashSource.pathStarts[path], ys, 0, points);

                        // Drop repeated points.
                        for(; read < points; read++) {
                            // last indexes the latest kept point; ++last runs only when the point
                            // differs, and the copy is skipped when it is already in place.
                            // Example: A, A, B keeps A at 0 and moves B to 1, so unique becomes 2.
                            if((xs[last] != xs[read] || ys[last] != ys[read]) && read != ++last) {
                                xs[last] = xs[read];
                                ys[last] = ys[read];
                            }
                        }

                        // A polyline that returns to its first point counts as closed: no caps are
                        // drawn, and the second point is copied after the end so the last step
                        // computes a join back into the first segment.
                        if(last > 0 && xs[last] == xs[0] && ys[last] == ys[0]) {
                            xs[last + 1] = xs[1];
                            ys[last + 1] = ys[1];
                            closed = true;
                        }

                        int unique = last + 1;
                        // No points draw nothing; a single point draws only the pen outline when
                        // capType is 2, in the else branch below.
                        if(unique != 0) {
                            if(unique != 1) {
                                int x0 = xs[0];
                                int y0 = ys[0];
                                int x1 = xs[1];
                                int y1 = ys[1];
                                int dy = y1 - y0;
                                int dx = x1 - x0;
                                // Unit direction of the first segment in 16.16, and the side
                                // offset: x uses the pen's scaleX times dirY and y uses scaleY
                                // times dirX.
                                int length = lerpAngle(dx << 16, dy << 16);
                                if(length == 0) {
                                    length = 2;
                                }

                                int dirX = fixedDivide(dx << 16, length);
                                int dirY = fixedDivide(dy << 16, length);
                                int offsetX = roundFixed(fixedMultiply(this.worker.penTransform.scaleX, dirY));
                                int offsetY = roundFixed(fixedMultiply(this.worker.penTransform.scaleY, dirX));
                                // Start cap on open polylines: 2 stamps the pen outline at the
                                // start point, 3 moves the start back by the pen extent along the
                                // direction.
                                if(!closed) {
                                    switch(this.worker.capType) {
                                        case 2:
                                            this.worker.buildOffsetPath(x0, y0);
                                            this.worker.strokeOutline.addSubpathSimple(this.worker.penOutlineOffset.xs,
                                                    this.worker.penOutlineOffset.ys, this.worker.penOutlineOffset.pointCount);
                                            break;
                                        case 3:
                                            x0 -= roundFixed(fixedMultiply(this.worker.penTransform.scaleX, dirX));
                                            y0 -= roundFixed(fixedMultiply(this.worker.penTransform.scaleY, dirY));
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                int segmentIndex = 1;
                                // Each pass adds the quad from the segment's start x0, y0 to its
                                // end x1, y1, then the join at x1, y1.
                                while(segmentIndex < unique) {
                                    // On the last segment of an open polyline the end cap mirrors
                                    // the start cap at x1, y1.
                                    boolean lastSegment = segmentIndex == unique - 1;
                                    if(lastSegment && !closed) {
                                        switch(this.worker.capType) {
                                            case 2:
                                                this.worker.buildOffsetPath(x1, y1);
                                                this.worker.strokeOutline.addSubpathSimple(this.worker.penOutlineOffset.xs,
                                                    this.worker.penOutlineOffset.ys, this.worker.penOutlineOffset.pointCount);
                                                break;
                                            case 3:
                                                x1 += roundFixed(fixedMultiply(this.worker.penTransform.scaleX, dirX));
                                                y1 += roundFixed(fixedMultiply(this.worker.penTransform.scaleY, dirY));
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    int endX = x1;
                                    // Example: a horizontal segment from (0, 0) to (10, 0) has
                                    // dirX 65536 and dirY 0, so offsetX is 0 and offsetY is the
                                    // rounded pen scaleY h, giving corners (0, h), (10, h), (10,
                                    // -h), (0, -h) and back to (0, h).
                                    this.worker.quadX[4] = this.worker.quadX[0] = x0 - offsetX;
                                    this.worker.quadY[4] = this.worker.quadY[0] = y0 + offsetY;
                                    this.worker.quadX[1] = endX - offsetX;
                                    this.worker.quadY[1] = y1 + offsetY;
                                    this.worker.quadX[2] = endX + offsetX;
                                    this.worker.quadY[2] = y1 - offsetY;
                                    this.worker.quadX[3] = x0 + offsetX;
                                    this.worker.quadY[3] = y0 - offsetY;
                                    this.worker.strokeOutline.addSubpath(this.worker.quadX, this.worker.quadY, 5, 7);
                                    int nextY;
                                    int nextDirX;
                                    int nextDirY;
                                    // After an end cap the loop is done; otherwise the next
                                    // segment's direction is computed, and offsetX and offsetY
                                    // switch to it before the join code reads them.
                                    if(lastSegment && !closed) {
                                        x1 = endX;
                                        nextY = y1;
                                        nextDirX = dirX;
                                        nextDirY = dirY;
                                    } else {
                                        x1 = xs[segmentIndex + 1];
                                        nextY = ys[segmentIndex + 1];
                                        int nextDy = nextY - y1;
                                        int nextDx = x1 - endX;
                                        int nextLength = lerpAngle(nextDx << 16, nextDy << 16);
                                        if(nextLength == 0) {
                                            nextLength = 2;
                                        }

                                        nextDirX = fixedDivide(nextDx << 16, nextLength);
                                        nextDirY = fixedDivide(nextDy << 16, nextLength);
                                        offsetX = roundFixed(fixedMultiply(this.worker.penTransform.scaleX, nextDirY));
                                        offsetY = roundFixed(fixedMultiply(this.worker.penTransform.scaleY, nextDirX));
                                        // Same direction: no join is needed and the next segment
                                        // starts at this vertex.
                                        if(nextDirX == dirX && nextDirY == dirY) {
                                            y0 = y1;
                                            x0 = endX;
                                        } else {
                                            // The sign of cross picks the side of the turn whose
                                            // corners the join uses; the corner points come from
                                            // the next segment's offsets.
                                            int cross = fixedMultiply(nextDirY, dirX) - fixedMultiply(nextDirX, dirY);
                                            switch(this.worker.joinType) {
                                                case 1:
                                                    // A miter is built only when the dot product of the
                                                    // two directions is at least joinLimit; otherwise
                                                    // control falls through to the bevel in default.
                                                    // Zero direction sums are replaced by 2 so
                                                    // fixedDivide gets a nonzero divisor.
                                                    if(fixedMultiply(nextDirX, dirX) + fixedMultiply(nextDirY, dirY)
                                                            >= this.worker.joinLimit) {
                                                        int sumX = nextDirX + dirX;
                                                        if(sumX == 0) {
                                                            sumX = 2;
                                                        }

                                                        int sumY = nextDirY + dirY;
                                                        if(sumY == 0) {
                                                            sumY = 2;
                                                        }

                                                        // The tip lies miter units along the current
                                                        // direction from this quad's corner on that side,
                                                        // where miter is the difference between the two
                                                        // corners on the larger axis of the direction sum,
                                                        // divided by that sum.
                                                        if(cross < 0) {
                                                            this.worker.segX[0] = endX - offsetX;
                                                            this.worker.segY[0] = y1 + offsetY;
                                                            this.worker.segX[1] = endX;
                                                            this.worker.segY[1] = y1;
                                                            int miter;
                                                            if(Math.abs(sumX) >= Math.abs(sumY)) {
                                                                miter = fixedDivide(this.worker.segX[0]
                                                                        - this.worker.quadX[1] << 16, sumX);
                                                            } else {
                                                                miter = fixedDivide(this.worker.segY[0]
                                                                        - this.worker.quadY[1] << 16, sumY);
                                                            }

                                                            this.worker.strokeOutline.insertPoint(1,
                                                                    this.worker.quadX[1] + roundFixed(fixedMultiply(miter, dirX)),
                                                                    this.worker.quadY[1] + roundFixed(fixedMultiply(miter, dirY)));
                                                            y0 = y1;
                                                            x0 = endX;
                                                            this.worker.strokeOutline.insertPoints(1, this.worker.segX,
                                                                    this.worker.segY, 2);
                                                            break;
                                                        }

                                                        // The other turn direction uses the same
                                                        // construction from quad corner 2.
                                                        this.worker.segX[0] = endX;
                                                        this.worker.segY[0] = y1;
                                                        this.worker.segX[1] = endX + offsetX;
                                                        this.worker.segY[1] = y1 - offsetY;
                                                        int miter;
                                                        if(Math.abs(sumX) >= Math.abs(sumY)) {
                                                            miter = fixedDivide(this.worker.segX[1]
                                                                    - this.worker.quadX[2] << 16, sumX);
                                                        } else {
                                                            miter = fixedDivide(this.worker.segY[1]
                                                                    - this.worker.quadY[2] << 16, sumY);
                                                        }

                                                        this.worker.strokeOutline.insertPoint(2,
                                                                this.worker.quadX[2] + roundFixed(fixedMultiply(miter, dirX)),
                                                                this.worker.quadY[2] + roundFixed(fixedMultiply(miter, dirY)));
                                                        y0 = y1;
                                                        x0 = endX;
                                                        this.worker.strokeOutline.insertPoints(1, this.worker.segX,
                                                                this.worker.segY, 2);
                                                        break;
                                                    }
                                                default:
                                                    // Bevel: the vertex and the next segment's corner on
                                                    // the side chosen by cross are inserted into the
                                                    // outline.
                                                    if(cross >= 0) {
                                                        this.worker.segX[0] = endX;
                                                        this.worker.segY[0] = y1;
                                                        this.worker.segX[1] = endX + offsetX;
                                                        this.worker.segY[1] = y1 - offsetY;
                                                    } else {
                                                        this.worker.segX[0] = endX - offsetX;
                                                        this.worker.segY[0] = y1 + offsetY;
                                                        this.worker.segX[1] = endX;
                                                        this.worker.segY[1] = y1;
                                                    }

                                                    y0 = y1;
                                                    x0 = endX;
                                                    this.worker.strokeOutline.insertPoints(1, this.worker.segX,
                                                            this.worker.segY, 2);
                                                    break;
                                                // Join type 2 stamps the pen outline centered on the
                                                // vertex.
                                                case 2:
                                                    y0 = y1;
                                                    this.worker.buildOffsetPath(endX, y1);
                                                    x0 = endX;
                                                    this.worker.strokeOutline.addSubpathSimple(this.worker.penOutlineOffset.xs, this.worker.penOutlineOffset.ys, this.worker.penOutlineOffset.pointCount);
                                                    break;
                                            }
                                        }
                                    }

                                    // The end of this segment becomes the start of the next, with
                                    // its direction.
                                    y1 = nextY;
                                    segmentIndex++;
                                    dirX = nextDirX;
                                    dirY = nextDirY;
                                }
                            } else if(this.worker.capType == 2) {
                                // A single distinct point with cap type 2 becomes one pen-outline
                                // stamp.
                                this.worker.buildOffsetPath(xs[0], ys[0]);
                                this.worker.strokeOutline.addSubpathSimple(this.worker.penOutlineOffset.xs,
                                                    this.worker.penOutlineOffset.ys, this.worker.penOutlineOffset.pointCount);
                            }
                        }
                    }

                    // Only consecutive points become edges; unlike the fill, no closing edge is
                    // added, so each outline subpath must end where it starts, as the quads do by
                    // repeating their first corner.
                    for(int path = 0; path < this.worker.strokeOutline.pathCount; path++) {
                        int p = this.worker.strokeOutline.pathStarts[path];
                        int end = p + this.worker.strokeOutline.pathLengths[path];

                        for(; p < end - 1; p++) {
                            this.worker.addEdge(this.worker.strokeOutline.xs[p], this.worker.strokeOutline.ys[p],
                                    this.worker.strokeOutline.xs[p + 1], this.worker.strokeOutline.ys[p + 1], true);
                        }
                    }
                }

                // Sweep the stroke edges, then shrink the active array and free the worker's edge
                // pool.
                this.sweepScanlines(this.worker.edgeListAA);
                this.shrinkActiveEdges();
                this.worker.trimEdgePool();
                this.worker.edgeListAA = null;
            }
        }
    }

    /**
     * Drops the active-edge array back to 512 slots once a sweep has grown it past 768; the
     * contents are not copied, and sweepScanlines fills the array from index 0 on each call.
     */
    private void shrinkActiveEdges() {
        if(this.activeEdgeCapacity - 512 > 256) {
            System.out.println("resetActiveEdges() " + this.activeEdgeCapacity);
            this.activeEdgeCapacity = 512;
            this.edgePool = new VectorShape[this.activeEdgeCapacity];
        }
    }

    /**
     * Shrinks the edge pool to its first 512 records once it has grown past 640, then frees every
     * record by resetting edgePoolUsed; addEdge overwrites a record's fields when it reuses it.
     */
    public final void trimEdgePool() {
        if(this.edgePoolCapacity - 512 > 128) {
            this.edgePoolCapacity = 512;
            VectorShape[] trimmedPool = new VectorShape[this.edgePoolCapacity];
            System.arraycopy(this.edgePool, 0, trimmedPool, 0, this.edgePoolCapacity);
            this.edgePool = trimmedPool;
        }

        this.edgePoolUsed = 0;
    }

    /**
     * Builds the outer rasterizer and its worker: the worker gets scratch buffers, five points,
     * the quad and join arrays and 512 edge records; the outer object gets a 512-slot active
     * array, the clip and work rectangles, the 4.0 scale and 512 run records.
     */
    public StrokeRasterizer(boolean withWorker) {
        this.worker = new StrokeRasterizer();
        StrokeRasterizer worker = this.worker;
        worker.pathBuf = new VectorShape(128, false);
        worker.dashBuf = new VectorShape(16, false);
        worker.flatPath = new VectorShape(false, false);
        worker.strokeOutline = new VectorShape(false, false);
        worker.dashedPath = new VectorShape(false, false);
        worker.dashSource = null;
        worker.penTransform = new FixedVector(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        worker.pointA = new FixedVector(0, 0);
        worker.pointB = new FixedVector(0, 0);
        worker.pointC = new FixedVector(0, 0);
        worker.pointD = new FixedVector(0, 0);
        worker.pointE = new FixedVector(0, 0);
        worker.quadX = new int[5];
        worker.quadY = new int[5];
        worker.segX = new int[2];
        worker.segY = new int[2];
        worker.edgePoolCapacity = 512;
        worker.edgePool = new VectorShape[worker.edgePoolCapacity];

        for(int i = 0; i < worker.edgePoolCapacity; ++i) {
            worker.edgePool[i] = new VectorShape(false);
        }

        worker.edgePoolUsed = 0;
        this.activeEdgeCapacity = 512;
        this.edgePool = new VectorShape[this.activeEdgeCapacity];
        this.clipBounds = new Shape(false, false, false, false);
        this.workBounds = new Shape(false, false, false, false);
        this.unitScale = new FixedVector(false, false, false, false, false, false, false, false, false, false, false, false, false);
        // 65536 * 4 is 4.0 in 16.16.
        this.unitScale.diagonalX = 65536 * 4;
        this.unitScale.diagonalY = 65536 * 4;
        this.invalidBounds = new Shape(-1);
        this.edgePoolCapacityRuns = 512;
        this.runPool = new VectorShape[this.edgePoolCapacityRuns];

        for(int i = 0; i < this.edgePoolCapacityRuns; ++i) {
            this.runPool[i] = new VectorShape();
        }

        // Counts runs taken from runPool on this object.
        this.edgePoolUsed = 0;
    }

    /**
     * Hands out the next run record, growing runPool by 128 new records when all are taken; the
     * count and link are cleared, while kind and type are left to the caller. Records are freed in
     * bulk when sweepScanlines resets edgePoolUsed after each pixel row.
     */
    private VectorShape allocEdge() {
        if(this.edgePoolUsed == this.edgePoolCapacityRuns) {
            this.edgePoolCapacityRuns += 128;
            VectorShape[] extendedRuns = new VectorShape[this.edgePoolCapacityRuns];
            System.arraycopy(this.runPool, 0, extendedRuns, 0, this.edgePoolUsed);
            this.runPool = extendedRuns;

            for(int i = this.edgePoolUsed; i < this.edgePoolCapacityRuns; i++) {
                this.runPool[i] = new VectorShape();
            }
        }

        VectorShape nextEdge = this.runPool[this.edgePoolUsed++];
        nextEdge.fixedX = 0;
        nextEdge.nextSibling = null;
        return nextEdge;
    }

    /**
     * Stores a non-horizontal edge in the next pool record, ordered top to bottom: pathCount and
     * pointCount hold the upper x and y, type and kind the lower ones, and width is +1 when y
     * grows from the first point to the second and -1 otherwise. The record is pushed on
     * edgeListAA when antiAliased is set, else on edgeList.
     */
    private void addEdge(int x0, int y0, int x1, int y1, boolean antiAliased) {
        if(y0 != y1) {
            // A full pool grows by 128 new records; existing records keep their objects, so list
            // links stay valid.
            if(this.edgePoolUsed == this.edgePoolCapacity) {
                this.edgePoolCapacity += 128;
                VectorShape[] extendedEdges = new VectorShape[this.edgePoolCapacity];
                System.arraycopy(this.edgePool, 0, extendedEdges, 0, this.edgePoolUsed);
                this.edgePool = extendedEdges;

                for(int i = this.edgePoolUsed; i < this.edgePoolCapacity; i++) {
                    this.edgePool[i] = new VectorShape(false);
                }
            }

            VectorShape nextEdge = this.edgePool[this.edgePoolUsed++];
            nextEdge.width = 1;
            if(y0 <= y1) {
                nextEdge.pathCount = x0;
                nextEdge.pointCount = y0;
                nextEdge.type = x1;
                nextEdge.kind = y1;
                nextEdge.width = 1;
            } else {
                nextEdge.pathCount = x1;
                nextEdge.pointCount = y1;
                nextEdge.type = x0;
                nextEdge.kind = y0;
                nextEdge.width = -1;
            }

            if(!antiAliased) {
                nextEdge.firstChild = this.edgeList;
                this.edgeList = nextEdge;
                return;
            }

            nextEdge.firstChild = this.edgeListAA;
            this.edgeListAA = nextEdge;
        }
    }

    /**
     * Scans edges over workBounds and paints coverage through paintShape. Edges are bucketed by
     * first row, merged into the active array as their row comes, kept sorted by x and walked left
     * to right with a counter; spans where the count is nonzero, or odd when fillMode is 2, are
     * painted directly or, with antiAlias, gathered into runs and written every fourth
     * sub-scanline. target.pathCount follows the current pixel row, starting at width *
     * clipBounds.minY and growing by width per row.
     */
    private void sweepScanlines(VectorShape edgeList) {
        int bucket = this.scanlineCount;
        // Clear exactly the buckets this sweep uses.
        while(--bucket >= 0) {
            if(this.buckets[bucket] != null) {
                this.buckets[bucket] = null;
            }
        }

        Shape lastFilledSpan = null;
        VectorShape regionLeftEdge = null;
        int activeCount = 0;

        for(VectorShape edge = edgeList; edge != null; edge = edge.firstChild) {
            // Keep edges that reach into the scan area; an edge starting above it goes in the
            // first bucket.
            if(edge.pointCount <= this.workBounds.maxY && edge.kind > this.workBounds.minY) {
                int row = edge.pointCount - this.workBounds.minY;
                if(row < 0) {
                    row = 0;
                }

                // parent links the edges of one bucket, the latest at the front.
                edge.parent = this.buckets[row];
                this.buckets[row] = edge;
            }
        }

        this.target.pathCount = this.target.width * this.clipBounds.minY;
        this.currentScanline = this.workBounds.minY;

        while(true) {
            int edgeCount = activeCount;
            // The loop stops at workBounds.maxY, so the row at maxY itself is never scanned.
            if(this.currentScanline >= this.workBounds.maxY) {
                return;
            }

            // Insert the edges starting on this scanline, sorted by x.
            VectorShape edge = this.buckets[this.currentScanline - this.workBounds.minY];
            // Each new edge is prepared by startEdge for this scanline, then insertion-sorted by
            // currentX into the active array, which grows by 256 slots when full.
            while(edge != null) {
                edge.startEdge(this.currentScanline);
                int k;
                if(edgeCount == this.activeEdgeCapacity) {
                    this.activeEdgeCapacity += 256;
                    VectorShape[] extendedActiveEdges = new VectorShape[this.activeEdgeCapacity];
                    k = edgeCount;
                    System.arraycopy(this.edgePool, 0, extendedActiveEdges, 0, edgeCount);
                    this.edgePool = extendedActiveEdges;
                } else {
                    k = edgeCount;
                }

                // Entries with currentX greater than or equal to the new edge move right, so a tie
                // places the new edge first.
                for(; k != 0 && this.edgePool[k - 1].currentX >= edge.currentX; k--) {
                    this.edgePool[k] = this.edgePool[k - 1];
                }

                this.edgePool[k] = edge;
                edge = edge.parent;
                edgeCount++;
            }

            // Edges kept from the last scanline were stepped and may have crossed; a bubble sort
            // that stops after a pass without swaps restores x order.
            int pass = edgeCount;
            while(--pass >= 0) {
                boolean swapped = false;

                for(int k = 0; k < pass; k++) {
                    if(this.edgePool[k].currentX > this.edgePool[k + 1].currentX) {
                        VectorShape swap = this.edgePool[k];
                        swapped = true;
                        this.edgePool[k] = this.edgePool[k + 1];
                        this.edgePool[k + 1] = swap;
                    }
                }

                if(!swapped) {
                    break;
                }
            }

            // A row starts with a single run spanning the whole work width, and the cursor returns
            // to the head on every sub-scanline.
            if(this.antiAlias) {
                if(this.runHead == null) {
                    this.runHead = this.allocEdge();
                    this.runHead.kind = this.workBounds.minX;
                    this.runHead.type = this.workBounds.maxX;
                }

                this.runList = this.runHead;
            }

            activeCount = 0;

            // Under the default rule each edge adds its width to the counter; a span opens when
            // the counter leaves 0 and closes when it returns to 0. Example: widths +1, +1, -1, -1
            // give counts 1, 2, 1, 0, so one span runs from the first edge to the fourth.
            for(int k = 0; k < edgeCount; k++) {
                VectorShape current = this.edgePool[k];
                if(this.fillMode != 2) {
                    if(this.paintShape.maxY != 0) {
                        this.paintShape.maxY += current.width;
                        if(this.paintShape.maxY == 0 && this.paintShape == lastFilledSpan) {
                            if(this.antiAlias) {
                                this.accumulateRun(regionLeftEdge.currentX, current.currentX);
                            } else {
                                this.emitJoinCoverage(regionLeftEdge, current, this.currentScanline);
                            }

                            regionLeftEdge = current;
                            lastFilledSpan = null;
                        }
                    } else {
                        this.paintShape.maxY += current.width;
                        if(lastFilledSpan == null) {
                            lastFilledSpan = this.paintShape;
                            regionLeftEdge = current;
                        }
                    }
                } else if(this.paintShape.maxY != 0) {
                    // Even-odd: the counter toggles between 1 and 0, so edges pair up as span
                    // start and end whatever their direction.
                    this.paintShape.maxY = 0;
                    if(this.paintShape == lastFilledSpan) {
                        if(this.antiAlias) {
                            this.accumulateRun(regionLeftEdge.currentX, current.currentX);
                        } else {
                            this.emitJoinCoverage(regionLeftEdge, current, this.currentScanline);
                        }

                        lastFilledSpan = null;
                        regionLeftEdge = current;
                    }
                } else {
                    this.paintShape.maxY = 1;
                    if(lastFilledSpan == null) {
                        lastFilledSpan = this.paintShape;
                        regionLeftEdge = current;
                    }
                }

                // An edge still reaching past the next scanline is stepped and compacted to the
                // front; activeCount never exceeds k, so no unread entry is overwritten. Other
                // edges leave the active set.
                if(current.kind > this.currentScanline + 1) {
                    current.stepEdge();
                    this.edgePool[activeCount] = current;
                    activeCount++;
                }
            }

            if(this.antiAlias) {
                // Every fourth sub-scanline the accumulated runs are written out as one pixel row.
                if((this.currentScanline & 3) == 3) {
                    // y is the pixel row these four sub-scanlines belong to.
                    int y = this.currentScanline >> 2;
                    VectorShape run = this.runHead;
                    // cell is the pixel column whose partial coverage collects in runStart; it
                    // starts at 134217728 with runStart 0, so the first partial pixel only
                    // switches cell and emits nothing.
                    int cell = 134217728;
                    int runStart = 0;

                    while(true) {
                        if(run.fixedX > 0) {
                            // A fully covered run absorbs the fully covered runs after it, so a
                            // solid area becomes one span.
                            if(run.fixedX == 4) {
                                while(true) {
                                    VectorShape nextEdge = run.nextSibling;
                                    if(nextEdge == null || nextEdge.fixedX < 4) {
                                        break;
                                    }

                                    run.type = nextEdge.type;
                                    run.nextSibling = nextEdge.nextSibling;
                                }
                            }

                            int runStartCell = run.kind >> 2;
                            int runStartOffset = run.kind & 3;
                            int regionRightCell = run.type >> 2;
                            int regionRightOffset = run.type & 3;
                            // kind and type are quarter-pixel columns: shifting right 2 gives the
                            // pixel and masking with 3 the quarter within it. weight is the count
                            // times 255 << 16.
                            int weight = run.fixedX * 16711680;
                            if(runStartCell != regionRightCell) {
                                // Left partial pixel: its 4 - offset quarters are added to
                                // runStart, after flushing a different pending pixel. Partial sums
                                // emit as runStart >> 20, that is quarters * count * 255 / 16;
                                // example: 2 quarters over 3 sub-scanlines give 95.
                                if(runStartOffset > 0) {
                                    if(cell != runStartCell) {
                                        if(runStart > 0) {
                                            this.emitSpan(runStart >> 20 & 255, cell, cell + 1, y);
                                            runStart = 0;
                                            cell = runStartCell;
                                        } else {
                                            cell = runStartCell;
                                        }
                                    }

                                    runStartCell++;
                                    runStart += (4 - runStartOffset) * weight;
                                }

                                // Whole pixels between get 255 when covered on all four
                                // sub-scanlines, else weight >> 18, that is count * 255 / 4;
                                // example: count 2 gives 127.
                                if(runStartCell < regionRightCell) {
                                    if(run.fixedX == 4) {
                                        this.emitSpan(255, runStartCell, regionRightCell, y);
                                    } else {
                                        this.emitSpan(weight >> 18 & 255, runStartCell, regionRightCell, y);
                                    }
                                }

                                // Right partial pixel: its offset quarters start or extend the
                                // pending pixel's sum.
                                if(regionRightOffset > 0) {
                                    if(cell != regionRightCell) {
                                        if(runStart > 0) {
                                            this.emitSpan(runStart >> 20 & 255, cell, cell + 1, y);
                                            runStart = 0;
                                        }

                                        cell = regionRightCell;
                                    }

                                    runStart += regionRightOffset * weight;
                                }
                            } else {
                                // A run inside one pixel adds type - kind quarters to that pixel's
                                // pending sum.
                                if(cell != runStartCell) {
                                    if(runStart > 0) {
                                        this.emitSpan(runStart >> 20 & 255, cell, cell + 1, y);
                                        runStart = 0;
                                    }
                                } else {
                                    runStartCell = cell;
                                }

                                cell = runStartCell;
                                runStart += (regionRightOffset - runStartOffset) * weight;
                            }
                        }

                        if(run.nextSibling == null) {
                            break;
                        }

                        run = run.nextSibling;
                    }

                    // The row is done: drop the run list, flush the last pending pixel, trim the
                    // run pool to 512 once past 640, free all runs and move target.pathCount to
                    // the next row.
                    this.runHead = null;
                    if(runStart > 0) {
                        this.emitSpan(runStart >> 20 & 255, cell, cell + 1, y);
                    }

                    if(this.edgePoolCapacityRuns - 512 > 128) {
                        System.out.println("resetRunCache() " + this.edgePoolCapacityRuns);
                        this.edgePoolCapacityRuns = 512;
                        VectorShape[] extendedRuns = new VectorShape[this.edgePoolCapacityRuns];
                        System.arraycopy(this.runPool, 0, extendedRuns, 0, this.edgePoolCapacityRuns);
                        this.runPool = extendedRuns;
                    }

                    this.edgePoolUsed = 0;
                    this.target.pathCount += this.target.width;
                }
            } else {
                // Without anti-aliasing each scanline is a pixel row.
                this.target.pathCount += this.target.width;
            }

            this.currentScanline++;
        }
    }

    /**
     * Picks a recursion limit for flattenCubicAdaptive from two measures in the << 8 coordinates:
     * spread, four times the absolute value of x0 + x3 - x1 or its y form, whichever is larger,
     * and curve, the larger of the two absolute values computed below. Each level divides spread
     * by 4 and curve by 8 until both are zero, and the limit is half the level count plus one.
     * Example: spread 0 and curve 2048 give steps 128, 16, 2, 0, so depth 4 and limit 3.
     */
    private final void subdivideCubic(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
        int spreadX = x0 + x3 - x1 << 2;
        if(spreadX < 0) {
            spreadX = -spreadX;
        }

        int spreadY = y0 + y3 - y1 << 2;
        if(spreadY < 0) {
            spreadY = -spreadY;
        }

        int spread;
        if(spreadX >= spreadY) {
            spread = spreadX;
        } else {
            spread = spreadY;
        }

        int curveX = x0 + x3 - 3 * (x1 + x2);
        if(curveX < 0) {
            curveX = -curveX;
        }

        int curveY = y0 + y3 - 3 * (x1 + y2);
        if(curveY < 0) {
            curveY = -curveY;
        }

        if(curveX >= curveY) {
            curveY = curveX;
        }

        int depth = 1;
        int stepSpread = spread / 16;
        int stepCurve = curveY / 16;
        for(; stepSpread > 0 || stepCurve > 0; stepSpread >>= 2, stepCurve >>= 3) {
            depth++;
        }

        this.flattenCubicAdaptive(x0, y0, x1, y1, x2, y2, x3, y3, depth / 2 + 1);
    }

    /**
     * Flattens a curve with one control point into pathBuf by midpoint subdivision; inputs carry 8
     * fraction bits, output x is ax >> 8 and y is (v + 128) / 256. A piece is written as a line
     * from start to end when depth reaches 1, or when it spans at most 8 rows and at most 2048
     * units in x, except that such a short piece with no row change adds nothing. Each written
     * line appends both endpoints, so shared points repeat.
     */
    private final void flattenCubic(int ax, int ay, int bx, int by, int cx, int cy, int depth) {
        int startY = (ay + 128) / 256;
        int endY = (cy + 128) / 256;
        int deltaY = endY - startY;
        if(depth != 1) {
            boolean shortSpan = false;
            if(absInt(deltaY) <= 8) {
                if(absInt(ax - cx) <= 2048) {
                    if(deltaY != 0) {
                        this.pathBuf.appendPoint(ax >> 8, startY);
                        this.pathBuf.appendPoint(cx >> 8, endY);
                        return;
                    }
                    return;
                }
                shortSpan = true;
            }

            // ab and bc are the midpoints of the two legs, and mid, their midpoint, lies on the
            // curve and splits it in two halves.
            int bcX = (bx + cx) / 2;
            int bcY = (by + cy) / 2;
            int abX = (ax + bx) / 2;
            int abY = (ay + by) / 2;
            int midX = (bcX + abX) / 2;
            int midY = (bcY + abY) / 2;
            if(!shortSpan) {
                this.flattenCubic(ax, ay, abX, abY, midX, midY, depth - 1);
                this.flattenCubic(midX, midY, bcX, bcY, cx, cy, depth - 1);
                return;
            }

            // A piece short in y but wide in x recurses only into halves that change: the first
            // when its rounded rows differ, the second when its raw y changes; if neither does,
            // the whole piece is written as one line.
            int firstY = (ay + 128) / 256;
            int firstDelta = (midY + 128) / 256 - firstY;
            if(firstDelta != 0) {
                this.flattenCubic(ax, ay, abX, abY, midX, midY, depth - 1);
            }

            int secondDelta = cy - midY;
            if(secondDelta != 0) {
                this.flattenCubic(midX, midY, bcX, bcY, cx, cy, depth - 1);
            }

            if(firstDelta == 0 && secondDelta == 0) {
                this.pathBuf.appendPoint(ax >> 8, startY);
                this.pathBuf.appendPoint(cx >> 8, endY);
                return;
            }
        } else {
            this.pathBuf.appendPoint(ax >> 8, startY);
            this.pathBuf.appendPoint(cx >> 8, endY);
        }
    }

    /**
     * Same scheme as flattenCubic for a curve with two control points: subdivision builds three
     * levels of midpoints (ab, bc, cd, then abc, bcd, then mid) and recurses on the two halves
     * split at mid.
     */
    private final void flattenCubicAdaptive(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy, int depth) {
        int startY = (ay + 128) / 256;
        int endY = (dy + 128) / 256;
        int deltaY = endY - startY;
        if(depth != 1) {
            boolean shortSpan = false;
            if(absInt(deltaY) <= 8) {
                if(absInt(ax - dx) <= 2048) {
                    if(deltaY != 0) {
                        this.pathBuf.appendPoint(ax >> 8, startY);
                        this.pathBuf.appendPoint(dx >> 8, endY);
                        return;
                    }
                    return;
                }
                shortSpan = true;
            }

            int bcX = (bx + cx) / 2;
            int bcY = (by + cy) / 2;
            int cdX = (cx + dx) / 2;
            int cdY = (cy + dy) / 2;
            int abX = (ax + bx) / 2;
            int abY = (ay + by) / 2;
            int abcX = (abX + bcX) / 2;
            int abcY = (abY + bcY) / 2;
            int bcdX = (bcX + cdX) / 2;
            int bcdY = (bcY + cdY) / 2;
            int midX = (abcX + bcdX) / 2;
            int midY = (abcY + bcdY) / 2;
            if(!shortSpan) {
                this.flattenCubicAdaptive(ax, ay, abX, abY, abcX, abcY, midX, midY, depth - 1);
                this.flattenCubicAdaptive(midX, midY, bcdX, bcdY, cdX, cdY, dx, dy, depth - 1);
                return;
            }

            int firstY = (ay + 128) / 256;
            int firstDelta = (midY + 128) / 256 - firstY;
            if(firstDelta != 0) {
                this.flattenCubicAdaptive(ax, ay, abX, abY, abcX, abcY, midX, midY, depth - 1);
            }

            int secondDelta = dy - midY;
            if(secondDelta != 0) {
                this.flattenCubicAdaptive(midX, midY, bcdX, bcdY, cdX, cdY, dx, dy, depth - 1);
            }

            if(firstDelta == 0 && secondDelta == 0) {
                this.pathBuf.appendPoint(ax >> 8, startY);
                this.pathBuf.appendPoint(dx >> 8, endY);
                return;
            }
        } else {
            this.pathBuf.appendPoint(ax >> 8, startY);
            this.pathBuf.appendPoint(dx >> 8, endY);
        }
    }
}
