/*
 * Builds and renders vector shapes in fixed-point path units, where a pixel coordinate is shifted
 * left by 8, and doubles as an integer box whose four bounds all hold Integer.MIN_VALUE when
 * empty. Polygons are collected through beginPoly, moveTo or lineTo and endPoly, or through the
 * add methods, and are inserted as InteractiveBlock children of the children composite. Style
 * getters fall back along the parent chain when a node's own value is null or zero. For rendering,
 * renderToImage checks the buffer size and wraps the image. updateTransform then fits the source
 * into the buffer and sets the rasterizer output, and updateClipBox renders the padded dirty box.
 * Finally renderTarget.copyStateTo pushes transforms and resolved style into the rasterizer and
 * strokes the path.
 */
package unnamed;

public class ShapeNode implements Runnable {
    /**
     * Given only to nodes built by createPolygonNode with colorMode 1; children without colors of
     * their own reach it through getColors.
     */
    private static int[] defaultColors;
    /**
     * Shared marker value; createPolygonNode compares its clip argument against this exact object,
     * not by content, to decide whether to set minY to 2.
     */
    public static ShapeNode defaultFill = new ShapeNode(0);
    private VectorPath boundsPath;
    public CompositeElement children;
    public CompositeElement parent;
    public VectorPath currentPath;
    public ShapeNode fillTarget;
    public ShapeNode fillSource;
    public int[] colors;
    public int minY;
    public int maxY;
    public int scale;
    public int minX;
    public int maxX;
    public boolean identity;
    public PathRasterizer rasterizer;
    public ShapeNode renderTarget;
    public ShapeNode boundsBox;
    public ShapeNode clipBox;
    public boolean cached;
    public AuthManager savedTransform;
    public AuthManager transform;

    static {
        new ShapeNode(0);
        new ShapeNode(0);
        defaultColors = new int[]{1280, 512};
    }

    /**
     * Keeps the buffer width in maxX and its height in minX, which renderToImage checks image
     * sizes against. this(false, false) must run first so rasterizer, boundsBox, clipBox and
     * transform exist before updateTransform reads them.
     */
    public ShapeNode(int width, int height) {
        this(false, false);
        this.maxX = width;
        this.minX = height;
        this.boundsPath = new VectorPath(width, height);
        this.updateTransform(new CompositeElement(false), new VectorPath(width, height));
        this.renderTarget = null;
    }

    /**
     * Passes coordinates through unchanged, so callers give path units; currentPath is only set
     * after beginPoly or by the private five-flag constructor.
     */
    public void moveTo(int x, int y) {
        this.currentPath.moveTo(x, y);
    }

    public void lineTo(int x, int y) {
        this.currentPath.lineTo(x, y);
    }

    public ShapeNode(UiComponent component) {
        this(false, false, false, false, false);
    }

    public ShapeNode(SocialManager manager) {
    }

    /**
     * Points are {x, y} pixel pairs shifted into path units, so {3, 4} becomes (768, 1024); end is
     * always appended, start only opens a new subpath when moveFirst is set.
     */
    public void addEdge(int[] end, int[] start, boolean moveFirst) {
        if (moveFirst) {
            this.currentPath.moveTo(start[0] << 8, start[1] << 8);
        }

        this.currentPath.lineTo(end[0] << 8, end[1] << 8);
    }

    /**
     * Resets boundsBox to a box from the origin to (maxY, minY), taking those fields as they stand
     * at the time of the call.
     */
    public void copyBoundsToTemp() {
        ShapeNode box = this.boundsBox;
        this.boundsBox.minY = 0;
        box.minX = 0;
        this.boundsBox.maxX = this.maxY;
        this.boundsBox.maxY = this.minY;
    }

    /**
     * All four bounds are set together, which lets isAllTransparent test minX alone.
     */
    public void clearBounds() {
        this.maxY = Integer.MIN_VALUE;
        this.minY = Integer.MIN_VALUE;
        this.maxX = Integer.MIN_VALUE;
        this.minX = Integer.MIN_VALUE;
    }

    /**
     * Starts as an empty box, ready for includePoint or unionWith.
     */
    public ShapeNode(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this.maxY = Integer.MIN_VALUE;
        this.maxX = Integer.MIN_VALUE;
        this.minY = Integer.MIN_VALUE;
        this.minX = Integer.MIN_VALUE;
    }

    /**
     * Holds a single value in minX; the add methods use it to carry fill and stroke values.
     */
    public ShapeNode(int value) {
        this.minX = value;
    }

    /**
     * buildFromModel uses both composites as two layers, appending parent after the contents of
     * children.
     */
    public ShapeNode(boolean flag) {
        this.children = new CompositeElement();
        this.parent = new CompositeElement();
    }

    public ShapeNode(boolean flag, boolean flag2, boolean flag3) {
        this.children = new CompositeElement();
    }

    public ShapeNode() {
        this.identity = true;
        this.transform = new AuthManager(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * Sets up the render state used by updateTransform, updateClipBox and copyStateTo; boundsBox
     * and clipBox start empty.
     */
    public ShapeNode(boolean flag1, boolean flag2) {
        this.rasterizer = new PathRasterizer(false);
        this.boundsBox = new ShapeNode(false, false, false, false);
        this.clipBox = new ShapeNode(false, false, false, false);
        this.transform = new AuthManager(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public void run() {
    }

    /**
     * Gives a node an open path, so moveTo and lineTo work at once; beginPoly on such a node
     * throws because currentPath is already set.
     */
    private ShapeNode(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this.currentPath = new VectorPath(8);
    }

    /**
     * x and y give the centre in pixels. With x=10, y=20, width=4 and height=6, width becomes 1024
     * and height 1536, and the corner becomes (2560-512, 5120-768) = (2048, 4352).
     */
    public void addRectShape(int x, int y, int width, int height, int size, int fillValue, int strokeValue) {
        height <<= 8;
        width <<= 8;
        x = (x << 8) - width / 2;
        y = (y << 8) - height / 2;
        VectorPath rect = VectorPath.createRoundedRect(x, y, width, height);
        ShapeNode fillNode = new ShapeNode(fillValue);
        ShapeNode strokeNode = new ShapeNode(strokeValue);
        ShapeNode node = createPolygonNode(rect, fillNode, size, 0, strokeNode);
        this.children.insertChild(node, -1);
    }

    /**
     * Takes the larger minimum and the smaller maximum on each axis. The four-int constructor then
     * sorts corners, so disjoint inputs give a non-empty box: x ranges 0..10 and 20..30 yield
     * 10..20. overlaps tells whether the boxes meet.
     */
    public ShapeNode intersect(ShapeNode other) {
        int left = PathRasterizer.max(this.minX, other.minX);
        int right = PathRasterizer.min(this.maxX, other.maxX);
        int top = PathRasterizer.max(this.minY, other.minY);
        int bottom = PathRasterizer.min(this.maxY, other.maxY);
        return new ShapeNode(left, top, right, bottom);
    }

    // Clamps to 0..256; a limit above 256 forces 0.
    private int clampAlpha(int alpha, int limit) {
        PathRasterizer.abs(alpha);
        if(limit > 256) {
            alpha = 0;
        }

        // Worked cases: (300, 0) gives 256, (-5, 0) gives 0 and (100, 300) gives 0.
        if(alpha > 256) {
            alpha = 256;
        }

        if(alpha < 0) {
            alpha = 0;
        }

        if(alpha > 256) {
            alpha = 256;
        }

        return alpha;
    }

    /**
     * scaledX is the fixed-point dot product of the point with (minY, maxX) divided by scale, and
     * scaledY is its negation. Both are divided by scale again and lose 8 fractional bits, and the
     * negated term acts as the limit, so it forces 0 once it passes 256.
     */
    public int getCoverage(int x, int y) {
        int scaledX = PathRasterizer.fixedDivide(PathRasterizer.fixedMultiply(x - 0, this.minY) + PathRasterizer.fixedMultiply(y - 0, this.maxX), this.scale);
        int scaledY = PathRasterizer.fixedDivide(PathRasterizer.fixedMultiply(0 - x, this.minY) + PathRasterizer.fixedMultiply(0 - y, this.maxX), this.scale);
        scaledX = clampAlpha(PathRasterizer.fixedDivide(scaledX, this.scale) >> 8, PathRasterizer.fixedDivide(scaledY, this.scale) >> 8);
        return scaledX;
    }

    /**
     * The subtractions of 0 leave the point unchanged. The computeAngle result is divided by
     * scale, loses 8 bits and is clamped to 0..256; a limit of 0 never triggers the forced-zero
     * rule.
     */
    public int getCoverageAt(int x, int y) {
        x -= 0;
        y -= 0;
        x = PathRasterizer.computeAngle(x, y);
        x = PathRasterizer.fixedDivide(x, this.scale);
        x = clampAlpha(x >> 8, 0);
        return x;
    }

    /**
     * Delegates to the parent; a node without a parent reports 0.
     */
    public final int getDepth() {
        return this.parent != null ? this.parent.getDepth() : 0;
    }

    public boolean isAllTransparent() {
        return (this.minX == Integer.MIN_VALUE);
    }

    /**
     * Edges are inclusive, so boxes x 0..10 and x 10..20 count as overlapping.
     */
    public boolean overlaps(ShapeNode other) {
        if (this.minX > other.maxX) {
            return false;
        } else if (other.minX > this.maxX) {
            return false;
        } else if (this.minY > other.maxY) {
            return false;
        } else {
            return !(other.minY > this.maxY);
        }
    }

    /**
     * Null gives false. A composite is searched depth-first and stops at the first TextureFill or
     * InteractiveBlock, and renderToImage skips all work when nothing is found.
     */
    public static boolean containsShape(ShapeNode node) {
        if (node != null) {
            if (node instanceof TextureFill || node instanceof InteractiveBlock) {
                return true;
            }

            if (node instanceof CompositeElement) {
                CompositeElement composite = (CompositeElement)node;

                for (int i = 0; i < composite.children.length; ++i) {
                    if (containsShape(composite.children[i])) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Walks from this node up through each parent and merges every non-null transform into a fresh
     * accumulator, starting with this node's own transform.
     */
    public final AuthManager collectTransforms() {
        AuthManager accumulated = new AuthManager(false, false, false, false, false, false, false, false, false, false, false, false, false);

        for (Object current = this; current != null; current =  ((ShapeNode)current).parent) {
            if (((ShapeNode)current).transform != null) {
                accumulated.merge(((ShapeNode)current).transform);
            }
        }

        return accumulated;
    }

    /**
     * The model fills both composites for a 128 by 128 area at the tile's world position and zoom
     * level. An empty children layer returns null even when parent holds shapes; otherwise the
     * composite itself is returned, not root.
     */
    public static ShapeNode buildFromModel(AuthResult model, MapTile tile) {
        ShapeNode root = new ShapeNode(false);
        model.addModelTo(root, tile.getWorldX(), tile.getWorldY(), 128, 128, tile.zoom.level);
        if (root.children.childCount > 0) {
            if (root.parent.childCount > 0) {
                root.children.insertChild(root.parent, -1);
            }

            return root.children;
        } else {
            return null;
        }
    }

    /**
     * Synchronized because it rewrites transform, boundsPath, boundsBox and renderTarget. The
     * exception message is the mismatched dimension, and an image with nothing drawable is
     * returned unchanged.
     */
    public synchronized ImageWrapper renderToImage(ImageWrapper image, ShapeNode shape) {
        if (image.getWidth() != this.maxX) {
            throw new IllegalArgumentException(String.valueOf(image.getWidth()));
        } else if (image.getHeight() != this.minX) {
            throw new IllegalArgumentException(String.valueOf(image.getHeight()));
        } else {
            if (containsShape(shape)) {
                // The path's pointX array serves as the pixel buffer; PixelBlit draws into it, and
                // a new image is then built from it at the original size.
                int[] pixels = this.boundsPath.pointX;
                PixelBlit blit = new PixelBlit(image, pixels);
                blit.insertChild(shape, -1);
                this.updateTransform(blit, this.boundsPath);
                image = LocationReporter.getInstance().getConverter().createImage(pixels, image.getWidth(), image.getHeight(), false);
                // Cleared so later updateClipBox calls no longer hand state to this blit.
                this.renderTarget = null;
            }

            return image;
        }
    }

    /**
     * Paths with one point or none give null. The node stores size << 8 in maxX, which copyStateTo
     * hands on as joinThreshold. It sets minY to 2, which becomes penMode, only when clip is not
     * defaultFill; otherwise getMinY falls back to the parent.
     */
    private static ShapeNode createPolygonNode(VectorPath path, ShapeNode fill, int size, int colorMode, ShapeNode clip) {
        if (path.pointCount <= 1) {
            return null;
        } else {
            InteractiveBlock node = new InteractiveBlock();
            node.cached = true;
            node.setLinkTarget(path);
            node.fillSource = clip;
            if (clip != defaultFill) {
                node.minY = 2;
            }

            node.fillTarget = fill;
            node.boundsBox = path.getBounds();
            node.maxX = size << 8;
            if (colorMode == 1) {
                node.colors = defaultColors;
            }

            return node;
        }
    }

    /**
     * Unlike createPolygonNode, size is stored without the shift and the path is not checked for
     * points; the block shares the source's currentPath object. One specific fillValue inserts at
     * position 1, every other value at -1.
     */
    public void addTexturedShape(ShapeNode source, int fillValue, int size) {
        InteractiveBlock block = new InteractiveBlock();
        block.cached = true;
        VectorPath path = source.currentPath;
        block.setLinkTarget(source.currentPath);
        block.fillSource = defaultFill;
        block.fillTarget = new ShapeNode(fillValue);
        block.boundsBox = path.getBounds();
        block.maxX = size;

        byte position;
        if (fillValue == 1624363473) {
            position = 1;
        } else {
            position = -1;
        }

        this.children.insertChild(block, position);
    }

    /**
     * beginPoly stored the size in minY and the color mode in maxY, so beginPoly(f, 3, 1) yields
     * maxX 768 and defaultColors. The path is dropped even when it had no points, so a new
     * beginPoly may follow.
     */
    public void endPoly() {
        if (this.currentPath != null) {
            if (this.currentPath.pointCount > 0) {
                ShapeNode poly = createPolygonNode(this.currentPath, this.fillTarget, this.minY, this.maxY, defaultFill);
                if (poly != null) {
                    this.children.insertChild(poly, -1);
                }
            }

            this.currentPath = null;
        } else {
            throw new IllegalStateException("Poly not started.");
        }
    }

    /**
     * Throws while a polygon is still open, so calls must alternate with endPoly.
     */
    public void beginPoly(int fillValue, int minYValue, int maxYValue) {
        if (this.currentPath == null) {
            this.currentPath = new VectorPath(1);
            this.fillTarget = new ShapeNode(fillValue);
            this.minY = minYValue;
            this.maxY = maxYValue;
        } else {
            throw new IllegalStateException("Previous poly not ended.");
        }
    }

    /**
     * Each long packs one point decoded by AuthResult.extractX and extractY, and every inner array
     * needs at least one element. All rings are closed and go into one path, so they form a single
     * node; an empty array inserts nothing.
     */
    public void addPolygons(long[][] polygons, int fillValue, int size, int strokeValue) {
        int count = polygons.length;
        VectorPath vecPath = new VectorPath(1);

        for (int i = 0; i < count; ++i) {
            long start = polygons[i][0];
            vecPath.moveTo(AuthResult.extractX(start) << 8, AuthResult.extractY(start) << 8);

            for (int j = 1; j < polygons[i].length; ++j) {
                long point = polygons[i][j];
                vecPath.lineTo(AuthResult.extractX(point) << 8, AuthResult.extractY(point) << 8);
            }

            vecPath.closePath();
        }

        ShapeNode fill = new ShapeNode(fillValue);
        ShapeNode stroke = new ShapeNode(strokeValue);
        ShapeNode node = createPolygonNode(vecPath, fill, size, 0, stroke);
        if (node != null) {
            this.children.insertChild(node, -1);
        }
    }

    /**
     * Only points from -4 to 132 on both axes are drawn, and the block goes into the parent
     * composite, not children. The diamond reaches 1280 path units, 5 pixels, from its centre, and
     * is moved by a translation of x<<8, y<<8. Its maxX of 384 is 1.5 pixels.
     */
    public void addDiamond(int x, int y, int fillValue, int strokeValue) {
        if ((x > -5) && (x < 133) && (y > -5) && (y < 133)) {
            CompositeElement parentNode = this.parent;
            ShapeNode fillNode = new ShapeNode(fillValue);
            ShapeNode strokeNode = new ShapeNode(strokeValue);
            InteractiveBlock block = new InteractiveBlock();
            block.cached = true;

            VectorPath diamond = new VectorPath(1);
            diamond.moveTo(-1280, 0);
            diamond.lineTo(0, -1280);
            diamond.lineTo(1280, 0);
            diamond.lineTo(0, 1280);
            diamond.closePath();
            block.setLinkTarget(diamond);
            block.fillTarget = strokeNode;
            block.maxX = 384;
            block.fillSource = fillNode;

            AuthManager transform = new AuthManager(false, false, false, false, false, false, false, false, false, false, false, false, false);

            transform.setTranslation(x << 8, y << 8);
            block.boundsBox = diamond.getBounds();
            block.transform = transform;
            parentNode.insertChild(block, -1);
        }
    }

    /**
     * The first point after an empty state sets the whole box. After that, else-if is enough,
     * because a value below min can't also be above max.
     */
    public void includePoint(AuthManager point) {
        if (this.isAllTransparent()) {
            this.minX = this.maxX = point.originX;
            this.minY = this.maxY = point.originY;
        } else {
            if (point.originX < this.minX) {
                this.minX = point.originX;
            } else if (point.originX > this.maxX) {
                this.maxX = point.originX;
            }

            if (point.originY < this.minY) {
                this.minY = point.originY;
            } else if (point.originY > this.maxY) {
                this.maxY = point.originY;
            }
        }

    }

    /**
     * Resets maxY to 0, so getMaxY afterwards falls back to the parent.
     */
    public void setTransform(AuthManager newTransform) {
        this.maxY = 0;
        switch (0) {
            case 1:
            case 2:
                this.transform = new AuthManager(newTransform);
                this.transform.merge(null);
                this.transform = this.transform.copy();
                this.minY = 0;
                this.maxX = 0;
                this.scale = PathRasterizer.computeAngle(this.minY, this.maxX);
                break;
            case 3:
            case 4:
                this.minX = -256;
                this.savedTransform = newTransform.copy();
                return;
            default:
                break;
        }

    }

    /**
     * Fits the buffer-sized source box into the destination box with one uniform scale, the
     * smaller of the two axis ratios, so aspect ratio is kept. Each extent is at least 16 to avoid
     * tiny divisors, and the centres are aligned through originX and offsetY.
     */
    private void updateTransform(CompositeElement target, VectorPath vectorPath) {
        ShapeNode sourceBox = new ShapeNode(0, 0, this.maxX << 8, this.minX << 8);
        // The source is in path units (pixels shifted by 8), the destination in the buffer's
        // pixels, which the rasterizer's rows and spans count.
        ShapeNode destBox = new ShapeNode(0, 0, this.maxY, this.minY);
        AuthManager fit = new AuthManager(false, false, false, false, false, false, false, false, false, false, false, false, false);
        fit.scaleX = PathRasterizer.fixedDivide(PathRasterizer.max((destBox.maxX - destBox.minX), 16), PathRasterizer.max((sourceBox.maxX - sourceBox.minX), 16));
        fit.scaleY = PathRasterizer.fixedDivide(PathRasterizer.max((destBox.maxY - destBox.minY), 16), PathRasterizer.max((sourceBox.maxY - sourceBox.minY), 16));
        fit.scaleX = fit.scaleY = PathRasterizer.min(fit.scaleX, fit.scaleY);
        int sourceCenterX = (sourceBox.minX + sourceBox.maxX) / 2;
        int destCenterX = (destBox.minX + destBox.maxX) / 2;
        int sourceCenterY = (sourceBox.minY + sourceBox.maxY) / 2;
        int destCenterY = (destBox.minY + destBox.maxY) / 2;
        fit.originX = destCenterX - PathRasterizer.fixedMultiply(sourceCenterX, fit.scaleX);
        fit.offsetY = destCenterY  - PathRasterizer.fixedMultiply(sourceCenterY, fit.scaleX);
        // The transform is replaced, and boundsBox reset, only when one of the six compared fields
        // differs from the current one.
        if (fit.scaleX != this.transform.scaleX || fit.shear != this.transform.shear || fit.originY != this.transform.originY || fit.scaleY != this.transform.scaleY || fit.originX != this.transform.originX || fit.offsetY != this.transform.offsetY) {
            this.transform = fit;
            this.copyBoundsToTemp();
        }

        this.renderTarget = target;
        this.copyBoundsToTemp();
        // The output path's width and pointCount become the buffer width and row count;
        // updateClipBox clamps against them.
        this.maxY = vectorPath.width;
        this.minY = vectorPath.pointCount;
        this.rasterizer.setOutput(vectorPath);
        this.updateClipBox();
    }

    /**
     * An empty other changes nothing; an empty this copies other's bounds, because a min or max
     * against Integer.MIN_VALUE would give wrong results.
     */
    public void unionWith(ShapeNode other) {
        if (!other.isAllTransparent()) {
            if (this.isAllTransparent()) {
                this.minX = other.minX;
                this.maxX = other.maxX;
                this.minY = other.minY;
                this.maxY = other.maxY;
            } else {
                this.minX = PathRasterizer.min(this.minX, other.minX);
                this.maxX = PathRasterizer.max(this.maxX, other.maxX);
                this.minY = PathRasterizer.min(this.minY, other.minY);
                this.maxY = PathRasterizer.max(this.maxY, other.maxY);
            }

        }
    }

    /**
     * Runs on renderTarget with the renderer as argument. The node's chain transforms are merged
     * with the renderer's transform and installed in the rasterizer; the style values that follow
     * are each resolved through the parent chain before stroking.
     */
    public void copyStateTo(ShapeNode source) {
        if(Thread.currentThread().isAlive()) {
            PathRasterizer targetRasterizer = source.rasterizer;
            this.savedTransform = this.collectTransforms();
            this.savedTransform.merge(source.transform);
            targetRasterizer.transform = this.savedTransform;
            this.clipBox = new ShapeNode(false, false, false, false);
            AuthManager delta = new AuthManager(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
            AuthManager current = this.collectTransforms();
            // In the rasterizer's pixels, as the renderer's clip it is intersected with.
            this.clipBox = this.savedTransform.applyTo(this.boundsBox);
            PathRasterizer.setScaledPoint(delta, this.getMaxX(), current);
            boolean identityFlag = this.clipBox.identity;
            ShapeNode expanded = this.clipBox;
            // delta has 16 fractional bits, so an originX of 0x30000 widens the clip by 3 pixels
            // on each side, keeping the stroke width inside the clip.
            int dx = delta.originX >> 16;
            int dy = delta.originY >> 16;
            this.clipBox = new ShapeNode(expanded.minX - dx, expanded.minY - dy, expanded.maxX + dx, expanded.maxY +
                    dy);
            this.clipBox = this.clipBox;
            boolean cachedFlag = this.cached;
            targetRasterizer.supersample = cachedFlag;
            targetRasterizer.pathBounds = source.clipBox;
            targetRasterizer.clipBounds = this.clipBox;
            targetRasterizer.penMode = this.getMinY();
            targetRasterizer.innerBounds = this.getFillSource();
            targetRasterizer.outerBounds = this.getFillTarget();
            targetRasterizer.dashArray = this.getColors();
            targetRasterizer.edgePoolCapacity = this.getDepth();
            targetRasterizer.joinThreshold = this.getMaxX();
            targetRasterizer.lineJoin = this.getScale();
            targetRasterizer.lineCap = this.getMinX();
            targetRasterizer.strokeWidth = this.getMaxY();
            targetRasterizer.renderStroke(this.currentPath);
        }
    }

    /**
     * Pads the dirty box by 2 on each side and clamps it to the buffer, so x range 0..10 in a
     * buffer 8 wide becomes -2..12 and then 0..8. A box that collapses counts as empty and renders
     * nothing.
     */
    public void updateClipBox() {
        if (!this.boundsBox.isAllTransparent()) {
            this.clipBox = new ShapeNode(this.boundsBox);
            this.clipBox.minX -= 2;
            this.clipBox.maxX += 2;
            this.clipBox.minY -= 2;
            this.clipBox.maxY += 2;
            this.clipBox.minX = PathRasterizer.max(this.clipBox.minX, 0);
            this.clipBox.maxX = PathRasterizer.min(this.clipBox.maxX, this.maxY);
            this.clipBox.minY = PathRasterizer.max(this.clipBox.minY, 0);
            this.clipBox.maxY = PathRasterizer.min(this.clipBox.maxY, this.minY);
            if (this.clipBox.minX >= this.clipBox.maxX || this.clipBox.minY >= this.clipBox.maxY) {
                this.clipBox.clearBounds();
            }

            // Cleared so the next changes gather into a fresh dirty box.
            this.boundsBox.clearBounds();
            if (!this.clipBox.isAllTransparent()) {
                int[] unusedColors = this.rasterizer.dashArray;
                this.rasterizer.renderRegion(this.clipBox);
                if (this.renderTarget != null) {
                    this.renderTarget.copyStateTo(this);
                }
            }

        }
    }

    /**
     * Every getter below resolves through parents the same way; the numeric ones treat 0 as unset,
     * so an explicit 0 can't override a parent's non-zero value.
     */
    public final int[] getColors() {
        if (this.colors == null) {
            return this.parent != null ? this.parent.getColors() : null;
        } else {
            return this.colors;
        }
    }

    public final ShapeNode getFillTarget() {
        if (this.fillTarget == null) {
            return this.parent != null ? this.parent.getFillTarget() : null;
        } else {
            return this.fillTarget;
        }
    }

    public final ShapeNode getFillSource() {
        if (this.fillSource == null) {
            return this.parent != null ? this.parent.getFillSource() : null;
        } else {
            return this.fillSource;
        }
    }

    public final int getMinX() {
        if (this.minX == 0) {
            return this.parent != null ? this.parent.getMinX() : 0;
        } else {
            return this.minX;
        }
    }

    public final int getMaxY() {
        if (this.maxY == 0) {
            return this.parent != null ? this.parent.getMaxY() : 0;
        } else {
            return this.maxY;
        }
    }

    public final int getMinY() {
        if (this.minY == 0) {
            return this.parent != null ? this.parent.getMinY() : 0;
        } else {
            return this.minY;
        }
    }

    public final int getScale() {
        if (this.scale == 0) {
            return this.parent != null ? this.parent.getScale() : 0;
        } else {
            return this.scale;
        }
    }

    public final int getMaxX() {
        if (this.maxX == 0) {
            return this.parent != null ? this.parent.getMaxX() : 0;
        } else {
            return this.maxX;
        }
    }

    /**
     * This is the padded box set by updateClipBox or copyStateTo.
     */
    public ShapeNode getExpandedBox() {
        return this.clipBox;
    }

    /**
     * The result has an open path but zero bounds, so isAllTransparent reports it as not empty.
     */
    public ShapeNode createEmpty() {
        return new ShapeNode((UiComponent) null);
    }

    /**
     * Sorts each pair of coordinates, so (10, 5, 2, 8) gives x 2..10 and y 5..8; equal values give
     * a zero-width box.
     */
    public ShapeNode(int x1, int y1, int x2, int y2) {
        if (x1 >= x2) {
            this.minX = x2;
            this.maxX = x1;
        } else {
            this.minX = x1;
            this.maxX = x2;
        }

        if (y1 < y2) {
            this.minY = y1;
            this.maxY = y2;
        } else {
            this.minY = y2;
            this.maxY = y1;
        }

    }

    /**
     * Copies only the four bounds; children, transform and style stay unset.
     */
    public ShapeNode(ShapeNode other) {
        this.minX = other.minX;
        this.minY = other.minY;
        this.maxX = other.maxX;
        this.maxY = other.maxY;
    }
}
