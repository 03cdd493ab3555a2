/*
 * Drives a zoom preview over a tile map camera and runs street-level server sessions on a worker
 * thread. Zoom steps go through activate and applyFrame, which move the camera and, when the
 * target area is not fully available, build a preview bitmap from a half-resolution snapshot of
 * the view. checkDeadline later commits the level once 1200 ms pass without a new step. Session
 * starters hold lock and wait until the worker wakes them, and the worker checks currentTask so an
 * older worker never publishes results. Static helpers rescale images, fit them into squares and
 * encode them as BMP bytes.
 */
package unnamed;

import java.util.Vector;

public class PreviewController implements ZoomListener, Updatable, Runnable {
    public AppConfig host;
    public ServerSession session;
    public EmptyTile surface;
    public PreviewController parent;
    public Object lock;
    public SessionLog controller;
    private TileMapController camera;
    /**
     * Zoom level the user has stepped to; activate starts it at the camera's current scale.
     */
    private ZoomLevel frame;
    /**
     * Zoom level the camera showed when the preview started; hasNextFrame and the snapshot code
     * compare frame against it.
     */
    private ZoomLevel pendingFrame;
    /**
     * Camera center captured by activate; isInsideViewport measures the view around it.
     */
    private Item location;
    private int rotation;
    /**
     * Task the worker serves; run, finish and awaitReply compare against it, so replacing it makes
     * an older worker quit without publishing anything.
     */
    private ServerSession currentTask;
    private Thread worker;
    private volatile boolean stopRequested;
    /**
     * Set by stopWorker and consumed by the next awaitReply, which clears it, so it cancels only
     * one wait.
     */
    private boolean cancelRequested;
    private boolean needsRedraw;
    /**
     * Set once checkDeadline has seen the deadline pass; activate then starts a fresh preview
     * instead of continuing the old one.
     */
    private boolean timerFired;
    private ImageWrapper previewBitmap;
    /**
     * Heading change per turnTick: 0, -512 or 512, set by setScrollDirection.
     */
    private int scrollDelta;
    /**
     * System time in milliseconds after which checkDeadline commits the pending zoom; activate,
     * applyFrame and extendDeadline push it 1200 ms ahead.
     */
    private long deadline;
    /**
     * Guarded by counterLock rather than lock.
     */
    private int accumulatedOffset;
    private boolean active;
    public int bufferWidth;
    public int targetWidth;
    public int targetHeight;
    public int fallbackWidth;
    public int fallbackHeight;
    public boolean alternateSizeEnabled;
    /**
     * 16-bit heading: turnTick wraps it with & 0xffff, and getLabel uses it as a label key.
     */
    public int mode;
    /**
     * Half-resolution snapshot of the view, built once per preview by applyFrame; update and reset
     * drop it, and resizeBuffer reallocates it.
     */
    public int[] cachedPixels;
    private IconButton leftEdge;
    private IconButton rightEdge;
    private PreviewController secondary;
    private Object counterLock;
    private Vector pendingTasks;

    /**
     * Creates a second controller tied to this one with the given rotation; applySize resizes that
     * secondary's buffer rather than this one's.
     */
    public PreviewController(AppConfig host, int rotation) {
        this.lock = new Object();
        this.counterLock = new Object();
        this.pendingTasks = new Vector();
        this.host = host;
        this.controller = SessionLog.get();
        this.secondary = new PreviewController(this, rotation);
        this.alternateSizeEnabled = false;
        this.mode = 0;
        this.targetWidth = 0;
        this.targetHeight = 0;
        this.fallbackWidth = 0;
        this.fallbackHeight = 0;
    }

    public PreviewController(PreviewController parent) {
        this.surface = AppConfig.getInstance().getImageFactory();
        this.parent = parent;
        this.controller = SessionLog.get();
    }

    /**
     * Aligns the buttons at the bottom, one button height above the bottom margin.
     */
    private static int getButtonY() {
        PageFactory pageFactory = PageFactory.getInstance();
        return pageFactory.screenHeight - (pageFactory.bottomMargin + pageFactory.getButtonHeight());
    }

    /**
     * The left-edge button sits one button width in from the left; the right-edge button sits at x
     * = 0.
     */
    private int getLeftButtonX() {
        return 0 + PageFactory.getInstance().getButtonWidth();
    }

    private static int getRightButtonX() {
        return 0;
    }

    public void layoutButtons() {
        // Both buttons exist only on a touch UI; otherwise they are null, so this guard prevents
        // null calls.
        if(AppConfig.isTouchUi()) {
            PageFactory pageFactory = PageFactory.getInstance();
            this.leftEdge.setBounds(this.getLeftButtonX(), getButtonY(), pageFactory.getButtonWidth(), pageFactory.getButtonHeight());
            this.rightEdge.setBounds(0, getButtonY(), pageFactory.getButtonWidth(), pageFactory.getButtonHeight());
        }
    }

    public void refreshButtons() {
        if(AppConfig.isTouchUi()) {
            this.rightEdge.release();
            this.leftEdge.release();
        }
    }

    /**
     * Called repeatedly; returns true only on the call that sees the deadline pass. It then
     * commits frame to the camera, through stopZoom when pendingFrame does not cover frame, which
     * also ends the preview. A later call that finds no preview bitmap clears the active state.
     */
    public boolean checkDeadline() {
        if(this.active) {
            if(!this.timerFired) {
                if(System.currentTimeMillis() > this.deadline) {
                    if(this.hasNextFrame()) {
                        this.applyFrameAndStop();
                    } else {
                        this.stopZoom();
                    }

                    this.timerFired = true;
                    return true;
                }
            } else if(this.previewBitmap == null) {
                this.active = false;
                this.alternateSizeEnabled = false;
                this.reset();
            }
        }

        return false;
    }

    /**
     * Re-arms the 1200 ms deadline even when rejecting. A null target or one above the camera's
     * maximum level at its center shows message 332 and returns false. A fully available area is
     * scaled to directly; otherwise, when pendingFrame covers the target, a preview bitmap is
     * derived from the cached snapshot.
     */
    private boolean applyFrame(ZoomLevel target, AppConfig config) {
        this.deadline = System.currentTimeMillis() + 1200L;
        if(target != null && target.level <= this.camera.getMaxLevel(this.camera.getCenter())) {
            this.frame = target;
            if(this.isInsideViewport()) {
                this.camera.setScale(this.frame);
            } else if(this.hasNextFrame()) {
                // The snapshot is taken only once per preview, and only while the camera still
                // shows the starting level, so it captures the original picture rather than a
                // zoomed one.
                if(this.cachedPixels == null && this.camera.currentScale() == this.pendingFrame && this.pendingFrame.next() != null) {
                    try {
                        // Rounds up so odd sizes keep their last column or row: a view 241 wide
                        // gives halves of 121.
                        int halfWidth = (this.camera.viewWidth + 1) / 2;
                        int halfHeight = (this.camera.viewHeight + 1) / 2;
                        ImageWrapper buffer = AppConfig.getInstance().getImageFactory().createBlankImage(halfWidth, halfHeight);
                        int[] quadrantPixels = new int[halfWidth * halfHeight];
                        int[] composedPixels = new int[halfWidth * halfHeight];
                        // Each call paints one quarter of the view and writes it, halved, into its
                        // quarter of composedPixels, which ends up as the whole view at half
                        // resolution.
                        this.copyQuadrant(buffer, quadrantPixels, composedPixels, 0, 0, halfWidth, halfHeight);
                        this.copyQuadrant(buffer, quadrantPixels, composedPixels, halfWidth, 0, halfWidth, halfHeight);
                        this.copyQuadrant(buffer, quadrantPixels, composedPixels, 0, halfHeight, halfWidth, halfHeight);
                        this.copyQuadrant(buffer, quadrantPixels, composedPixels, halfWidth, halfHeight, halfWidth, halfHeight);
                        int scale = this.pendingFrame.next().scaleTo(this.pendingFrame);
                        // composedPixels is already halved, so only the remaining ratio is
                        // applied: if scaleTo returns 4, the snapshot is reduced by another 2, to
                        // a quarter of the view size.
                        if(scale > 2) {
                            this.cachedPixels = downsamplePixels(composedPixels, halfWidth, halfHeight, scale / 2);
                        } else {
                            this.cachedPixels = composedPixels;
                        }
                    } catch (OutOfMemoryError e) {
                        this.cachedPixels = null;
                    }
                }

                this.camera.setScale(this.frame);

                ZoomLevel original = this.pendingFrame;
                ZoomLevel requested = this.frame;
                ImageWrapper preview;
                try {
                    // Only a target covered by the starting level can be cut from the snapshot;
                    // any other case leaves the preview null.
                    if(original.covers(requested) && this.cachedPixels != null) {
                        ZoomLevel next = original.next();
                        int[] pixels;
                        // The snapshot's width is the view width divided by next's ratio to the
                        // original, and it is reduced again by the target's ratio to next. When
                        // next does not cover the target, the snapshot is used as it is.
                        if(next.covers(requested)) {
                            int width = this.camera.viewWidth / next.scaleTo(original);
                            int height = this.camera.viewHeight / next.scaleTo(original);
                            int factor = requested.scaleTo(next);
                            pixels = downsamplePixels(this.cachedPixels, width, height, factor);
                        } else {
                            pixels = this.cachedPixels;
                        }

                        // downsamplePixels returns null when the factor exceeds the snapshot size,
                        // which leaves the preview empty.
                        if(pixels != null) {
                            int width = this.camera.viewWidth / requested.scaleTo(original);
                            int height = this.camera.viewHeight / requested.scaleTo(original);
                            preview = AppConfig.getInstance().getImageFactory().createRgbImage(pixels, width, height, false);
                        } else {
                            preview = null;
                        }
                    } else {
                        preview = null;
                    }
                } catch (OutOfMemoryError e) {
                    preview = null;
                    this.cachedPixels = null;
                    System.gc();
                }

                this.previewBitmap = preview;
                return true;
            }

            return true;
        } else {
            if(config != null) {
                config.showMessage(AppConfig.getString(332), 2);
            }

            return false;
        }
    }

    public void stopZoom() {
        // Does nothing when no preview is active; otherwise it commits frame, ends the preview and
        // clears its state.
        if(this.active) {
            this.applyFrameAndStop();
            this.active = false;
            this.alternateSizeEnabled = false;
            this.reset();
        }

    }

    /** The side of a panorama tile, in pixels of the panorama's picture. */
    private static final int PANORAMA_TILE = 256;
    /** The picture of the current panorama, put together from its tiles; null until they came. */
    public volatile ImageWrapper picture;
    /** Set when the server had no panorama for the last request. */
    public volatile boolean failed;

    /**
     * The worker of a street-level session: wakes the starter, waits until the server has
     * answered the session's request (or the wait is cancelled) and makes it the current session;
     * then asks for the panorama's tiles and puts its picture together. With no panorama in the
     * answer, failed is set.
     */
    public void run() {
        // The task is captured before notifying. startTaskThread holds lock until it enters wait,
        // so this block can only run once the starter is waiting, and the notify cannot be lost.
        ServerSession task = this.currentTask;
        synchronized(this.lock) {
            this.lock.notifyAll();
        }
        // Returns quietly when the wait was cancelled or a newer task has replaced this one.
        if(!this.awaitReply(task)) {
            return;
        }
        String id = task.getPanoramaId();
        if(id == null) {
            // No panorama there: the session could not start.
            if(this.host != null) {
                this.reportStartFailure();
            }
            this.failed = true;
            this.finish(task);
            return;
        }
        // Checks again under lock, so an older worker cannot overwrite the session of a newer
        // task.
        synchronized(this.lock) {
            if(this.currentTask != task) {
                return;
            }
            this.session = task;
        }
        int width = task.getSize(0);
        int height = task.getSize(1);
        ServerSession tiles = new ServerSession(this, id);
        // Ceiling division: a width of 600 gives 3 columns covering 768 pixels, the last one only
        // partly used.
        int columns = (width + PANORAMA_TILE - 1) / PANORAMA_TILE;
        int rows = (height + PANORAMA_TILE - 1) / PANORAMA_TILE;
        // The tile request is sized to the tile count before each tile window is added, and it is
        // sent only after the whole grid is listed.
        tiles.configure(columns * rows);
        for(int y = 0; y < rows; y++) {
            for(int x = 0; x < columns; x++) {
                tiles.setWindow(x, y);
            }
        }
        tiles.dispatch();
        if(!this.awaitReply(tiles)) {
            return;
        }
        // A zero-sized panorama produces no picture, but the task is still finished below.
        if(width > 0 && height > 0) {
            javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(width, height);
            javax.microedition.lcdui.Graphics g = image.getGraphics();
            for(int i = 0; i < tiles.getTileCount(); i++) {
                byte[] bytes = tiles.getTileImage(i);
                // Each tile is drawn at its grid position times 256; anchor 20 is TOP|LEFT in MIDP
                // Graphics.
                g.drawImage(javax.microedition.lcdui.Image.createImage(bytes, 0, bytes.length), tiles.getTilePosition(i, 0) * PANORAMA_TILE, tiles.getTilePosition(i, 1) * PANORAMA_TILE, 20);
            }
            ImageWrapper built = new ImageWrapper(image);
            synchronized(this.lock) {
                if(this.currentTask != task) {
                    return;
                }
                this.picture = built;
            }
        }
        this.finish(task);
    }

    /** The task is done: another may start (see hasTask), unless a newer one already did. */
    private void finish(ServerSession task) {
        synchronized(this.lock) {
            // Clears the slot only while it still belongs to this task, so a newer task stays
            // registered.
            if(this.currentTask == task) {
                this.currentTask = null;
            }
        }
    }

    /**
     * Waits for the answer to task; false when the wait was cancelled (see stopWorker) or a newer
     * task took its place.
     */
    private boolean awaitReply(ServerSession task) {
        // Waits in 200 ms slices, so a reply stored without a notify is still seen within 200 ms.
        // A null task skips the wait. The result depends only on the cancel flag and on whether
        // the task is still current; it does not check reply.
        ServerSession current = this.currentTask;
        synchronized(this.lock) {
            while(!this.cancelRequested && task != null && task.reply == null && current == this.currentTask) {
                try {
                    this.lock.wait(200L);
                } catch (InterruptedException e) {
                    break;
                }
            }
            boolean answered = !this.cancelRequested && current == this.currentTask;
            // Consumes the cancel request so it aborts only this one wait.
            if(this.cancelRequested) {
                this.cancelRequested = false;
            }
            return answered;
        }
    }

    /** A held arrow turns the view (see setScrollDirection) by its step at each tick; true when it turned. */
    public final boolean turnTick() {
        if(this.scrollDelta == 0) {
            return false;
        }
        // Wraps to 16 bits: 65280 + 512 gives 256, and 0 - 512 gives 65024, so 128 ticks make one
        // full turn.
        this.mode = (this.mode + this.scrollDelta) & 0xffff;
        return true;
    }

    /**
     * Two fast paths handle exact halving of the whole image with flags 1 and exact doubling with
     * flags 0. Every other request uses 16.16 fixed-point resampling, where flags bit 0 selects
     * bilinear over nearest-neighbour sampling and bit 1 keeps alpha.
     */
    public static ImageWrapper transformBitmap(ImageWrapper source, int srcX, int srcY, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int flags) {
        if(srcX == 0 && srcY == 0 && srcHeight == source.getImageHeight() && srcWidth == source.getImageWidth()) {
            // halve the whole image by averaging 2x2 blocks
            if(srcWidth == dstWidth * 2 && srcHeight == dstHeight * 2 && flags == 1) {
                int width = source.getImageWidth();
                int height = source.getImageHeight();
                int[] pixels = new int[height * width];
                source.readPixels(pixels, 0, width, 0, 0, width, height);
                int sourceOffset = 0;
                int targetOffset = 0;
                // Odd sizes drop their last row or column: a 5x3 image halves to 2x1.
                int halfHeight = height >> 1;
                int halfWidth = width >> 1;
                int row = 0;
                int[] halved = new int[halfWidth * halfHeight];

                while(row < halfHeight) {
                    for(int column = 0; column < halfWidth; ++column) {
                        int index = sourceOffset + (column << 1);
                        int topLeft = pixels[index];
                        int topRight = pixels[index + 1];
                        int bottomLeft = pixels[index + width];
                        int bottomRight = pixels[index + width + 1];
                        // Each channel is summed in place, and the four red values at most reach
                        // 0x3fc0000, so nothing overflows. The sum is then divided by four: blue
                        // values 0x10, 0x20, 0x30 and 0x40 give 0x28. Alpha is not carried over.
                        halved[targetOffset + column] = (((topLeft & 0xff0000) + (topRight & 0xff0000) + (bottomLeft & 0xff0000) + (bottomRight & 0xff0000)) >> 2 & 0xff0000)
                                | (((topLeft & 0xff00) + (topRight & 0xff00) + (bottomLeft & 0xff00) + (bottomRight & 0xff00)) >> 2 & 0xff00)
                                | (((topLeft & 0xff) + (topRight & 0xff) + (bottomLeft & 0xff) + (bottomRight & 0xff)) >> 2);
                    }

                    ++row;
                    // Advances two source rows per output row.
                    sourceOffset += width << 1;
                    targetOffset += halfWidth;
                }

                return AppConfig.getInstance().getImageFactory().createRgbImage(halved, halfWidth, halfHeight, false);
            }

            // double the whole image by repeating each pixel
            if(srcWidth * 2 == dstWidth && srcHeight * 2 == dstHeight && flags == 0) {
                int width = source.getImageWidth();
                int doubledWidth = width << 1;
                int height = source.getImageHeight();
                int doubledHeight = height << 1;
                int offset = 0;
                int row = 0;
                int[] pixels = new int[(width << 1) * (height << 1)];
                // each source row lands at the start of a pair of doubled rows
                source.readPixels(pixels, 0, width << 2, 0, 0, width, height);

                for(; row < doubledHeight; row += 2) {
                    // Runs right to left so each source pixel is read before its slot is
                    // overwritten: column 7 reads index 3 and writes 7 and 6, and index 3 is
                    // rewritten only later.
                    for(int column = doubledWidth - 1; column >= 0; column -= 2) {
                        int pixel = pixels[offset + (column >> 1)];
                        pixels[offset + column] = pixel;
                        pixels[offset + column - 1] = pixel;
                    }

                    // Copies the widened row into the second row of its pair.
                    System.arraycopy(pixels, offset, pixels, offset + doubledWidth, doubledWidth);
                    offset += doubledWidth << 1;
                }

                return AppConfig.getInstance().getImageFactory().createRgbImage(pixels, doubledWidth, doubledHeight, false);
            }
        }

        int rowFixedY = 0;
        int row = 0;
        int[] result = new int[dstWidth * dstHeight];
        int[] sourcePixels = new int[srcWidth * srcHeight];
        source.readPixels(sourcePixels, 0, srcWidth, srcX, srcY, srcWidth, srcHeight);
        // 16.16 fixed-point steps through the source
        int stepX = (srcWidth << 16) / dstWidth;
        int stepY = (srcHeight << 16) / dstHeight;

        while(row < dstHeight) {
            int target = row * dstWidth;
            int fixedX = 0;
            boolean withAlpha = (flags & 2) != 0;
            if((flags & 1) == 0) {
                // nearest neighbour
                int remaining = dstWidth;
                int fixedY = rowFixedY;
                while(true) {
                    int left = remaining;
                    --remaining;
                    if(left <= 0) {
                        break;
                    }

                    int sourceX = fixedX >> 16;
                    int sourceY = fixedY >> 16;
                    if(sourceX >= 0 && sourceY >= 0 && sourceX < srcWidth && sourceY < srcHeight) {
                        result[target] = sourcePixels[sourceX + sourceY * srcWidth];
                        ++target;
                    }

                    fixedY += 0;
                    fixedX += stepX;
                }
            } else {
                // bilinear sampling, several samples per target pixel when shrinking
                int remaining = dstWidth;
                int fixedY = rowFixedY;
                // Shrinking takes more horizontal samples per output pixel. Going from 300 to 100
                // gives a step of 3.0, so 4 samples spaced 0.75 pixels apart are taken; vertically
                // there is always one sample.
                int samplesX = 1 + (stepX >> 16);
                int samplesY = 1;
                int sampleCount = samplesX * samplesY;
                int subStepX = stepX / samplesX;
                int subStepY = 0 / samplesY;

                while(true) {
                    int current = target;
                    int nextRemaining = remaining - 1;
                    if(remaining <= 0) {
                        break;
                    }

                    int blue = 0;
                    int red = 0;
                    int green = 0;
                    int sampleY = fixedY;
                    int alpha = 0;

                    for(int sampleRow = 0; sampleRow < samplesY; ++sampleRow) {
                        int sampleX = fixedX;

                        for(int sampleColumn = 0; sampleColumn < samplesX; ++sampleColumn) {
                            int pixelX = sampleX >> 16;
                            // Fractions are kept to 8 bits, so the four weights of a sample always
                            // add up to 65536.
                            int fractionY = (sampleY & 0xffff) >> 8;
                            int pixelY = sampleY >> 16;
                            // getPixelClamped repeats the edge pixels, so neighbours past the last
                            // row or column read the edge instead of going out of bounds.
                            int topLeft = getPixelClamped(sourcePixels, srcWidth, srcHeight, pixelX, pixelY);
                            int topRight = getPixelClamped(sourcePixels, srcWidth, srcHeight, pixelX + 1, pixelY);
                            int bottomLeft = getPixelClamped(sourcePixels, srcWidth, srcHeight, pixelX, pixelY + 1);
                            int fractionX = (sampleX & 0xffff) >> 8;
                            int weightTopLeft = (256 - ((sampleX & 0xffff) >> 8)) * (256 - fractionY);
                            int weightBottomLeft = (256 - fractionX) * fractionY;
                            int weightTopRight = fractionX * (256 - fractionY);
                            int weightBottomRight = fractionX * fractionY;
                            int bottomRight = getPixelClamped(sourcePixels, srcWidth, srcHeight, pixelX + 1, pixelY + 1);
                            blue += (topLeft & 0xff) * weightTopLeft + (bottomLeft & 0xff) * weightBottomLeft + (topRight & 0xff) * weightTopRight + (bottomRight & 0xff) * weightBottomRight;
                            green += (topLeft >> 8 & 0xff) * weightTopLeft + (bottomLeft >> 8 & 0xff) * weightBottomLeft + (topRight >> 8 & 0xff) * weightTopRight
                                    + (bottomRight >> 8 & 0xff) * weightBottomRight;
                            red += (topLeft >> 16 & 0xff) * weightTopLeft + (bottomLeft >> 16 & 0xff) * weightBottomLeft + (topRight >> 16 & 0xff) * weightTopRight
                                    + (bottomRight >> 16 & 0xff) * weightBottomRight;
                            if(withAlpha) {
                                alpha += (topLeft >> 24 & 0xff) * weightTopLeft + (bottomLeft >> 24 & 0xff) * weightBottomLeft + (topRight >> 24 & 0xff) * weightTopRight
                                        + (bottomRight >> 24 & 0xff) * weightBottomRight;
                            }

                            sampleX += subStepX;
                        }

                        sampleY += subStepY;
                    }

                    // Each sum equals the channel times 65536 times sampleCount. Dividing by
                    // sampleCount leaves the channel shifted left by 16: red is already in place,
                    // green needs >> 8 and blue >> 16. For example, green 0x80 gives 0x800000,
                    // then 0x8000.
                    int rgb = red / sampleCount & 0xff0000 | green / sampleCount >> 8 & 0xff00 | blue / sampleCount >> 16 & 0xff;
                    target = current + 1;
                    int alphaBits;
                    if(withAlpha) {
                        // alpha / sampleCount is the alpha value shifted left by 16; one more << 8
                        // moves it into the top byte. Without alpha, pixels are made fully opaque.
                        alphaBits = alpha / sampleCount << 8 & ~0xffffff;
                    } else {
                        alphaBits = -16777216;
                    }

                    fixedX += stepX;
                    fixedY += 0;
                    remaining = nextRemaining;
                    result[current] = alphaBits | rgb;
                }
            }

            ++row;
            rowFixedY += stepY;
        }

        EmptyTile imageFactory = AppConfig.getInstance().getImageFactory();
        boolean hasAlpha = (flags & 2) != 0;
        return imageFactory.createRgbImage(result, dstWidth, dstHeight, hasAlpha);
    }

    /**
     * Encodes the image as an uncompressed 24-bit BMP: a 54-byte header with little-endian fields,
     * then bottom-up rows of blue, green, red bytes, each row padded to a multiple of 4 bytes.
     */
    public static byte[] toBmpBytes(ImageWrapper image) {
        int width = image.getImageWidth();
        int height = image.getImageHeight();
        int[] pixels = new int[width * height];
        image.readPixels(pixels, 0, width, 0, 0, width, height);
        int[] flipped = new int[width * height];

        // BMP rows are stored bottom-up
        for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                flipped[(height - 1 - y) * width + x] = pixels[y * width + x];
            }
        }

        // 24-bit BMP file and info header
        byte[] header = new byte[54];
        header[0] = 66;
        header[1] = 77;
        // Standard BMP header fields: pixel data starts at offset 54, the info header is 40 bytes
        // long, and there is 1 plane at 24 bits per pixel.
        header[10] = 54;
        header[14] = 40;
        header[18] = (byte)(width & 255);
        header[19] = (byte)(width >> 8 & 255);
        header[20] = (byte)(width >> 16 & 255);
        header[21] = (byte)(width >> 24 & 255);
        header[24] = (byte)(height >> 16 & 255);
        header[25] = (byte)(height >> 24 & 255);
        header[26] = 1;
        header[28] = 24;
        int rowBytes = width * 3;
        header[23] = (byte)(height >> 8 & 255);
        header[22] = (byte)(height & 255);
        // A width of 5 gives 15 bytes per row, so 1 padding byte; a width of 4 gives 12 bytes and
        // no padding.
        int padding = rowBytes % 4 != 0 ? 4 - rowBytes % 4 : 0;
        // For a 5x2 image: 54 + 30 + 2 = 86 bytes.
        int fileSize = header.length + width * 3 * height + padding * height;
        header[5] = (byte)(fileSize >> 24 & 255);
        header[4] = (byte)(fileSize >> 16 & 255);
        header[3] = (byte)(fileSize >> 8 & 255);
        header[2] = (byte)(fileSize & 255);
        byte[] bmp = new byte[fileSize];
        int offset = header.length;
        int column = 0;
        System.arraycopy(header, 0, bmp, 0, header.length);

        for(int index = 0; index < flipped.length; ++index) {
            byte red = (byte)(flipped[index] >> 16 & 255);
            byte green = (byte)(flipped[index] >> 8 & 255);
            bmp[offset] = (byte)(flipped[index] & 255);
            bmp[offset + 1] = green;
            bmp[offset + 2] = red;
            offset += 3;
            ++column;
            // After each full row, the padding bytes are written; they are zero because the new
            // array is already filled with zeros.
            if(column == width && padding != 0) {
                column = 0;

                for(int pad = 0; pad < padding; ++pad) {
                    bmp[offset] = 0;
                    ++offset;
                }
            }
        }

        return bmp;
    }

    /**
     * Point-samples every factor-th pixel of every factor-th row and drops the remainder. A 10x6
     * image with factor 4 gives a 2x1 result taken from source indices 0 and 4. Returns null when
     * either side would be empty.
     */
    private static int[] downsamplePixels(int[] pixels, int width, int height, int factor) {
        int newWidth = width / factor;
        int newHeight = height / factor;
        if(newWidth == 0 || newHeight == 0) {
            return null;
        } else {
            int[] result = new int[newWidth * newHeight];

            for(int y = 0; y < newHeight; ++y) {
                int source = y * factor * width;
                int x = 0;
                int target = y * newWidth;

                while(x < newWidth) {
                    ++x;
                    result[target] = pixels[source];
                    ++target;
                    source += factor;
                }
            }

            return result;
        }
    }

    /**
     * Paints the camera onto a white buffer shifted so the region at (x, y) lands at the origin.
     * It then keeps every second pixel of every second row and writes them into target at (x/2,
     * y/2), using width as target's row length. With a 240x160 view, the quadrant at (120, 0)
     * fills columns 60 to 119 of rows 0 to 39.
     */
    private void copyQuadrant(ImageWrapper buffer, int[] bufferPixels, int[] target, int x, int y, int width, int height) {
        int row = 0;
        Painter painter = buffer.createGraphics();
        painter.setColor(-1);
        painter.fillRect(0, 0, width, height);
        painter.translate(-x, -y);
        this.camera.paint(painter, false, false, false, false);
        // Undoes the shift before the pixels are read back.
        painter.translate(x, y);
        buffer.readPixels(bufferPixels, 0, width, 0, 0, width, height);

        // every second pixel goes into the matching quarter of the target
        for(; row < height / 2; ++row) {
            int source = row * 2 * width;
            int destination = (y / 2 + row) * width + x / 2;
            for(int column = 0; column < width / 2; ++column) {
                target[destination + column] = bufferPixels[source + column * 2];
            }
        }

    }

    /**
     * Non-square images are scaled to fit size while keeping their aspect ratio, then centred on a
     * white square. For size 50, a 200x100 image becomes 50x25 drawn at y offset 12. Square images
     * are simply scaled to size.
     */
    public static ImageWrapper fitToSquare(ImageWrapper image, int size) {
        int width = image.getImageWidth();
        int height = image.getImageHeight();
        if(width == size && height == size) {
            return image;
        }

        if(width != height) {
            int scaledWidth;
            int scaledHeight;
            if(width > height) {
                scaledWidth = size;
                scaledHeight = (int)(height * ((float)size / width));
            } else {
                scaledHeight = size;
                scaledWidth = (int)(width * ((float)size / height));
            }

            ImageWrapper scaled = image.scale(scaledWidth, scaledHeight);
            int resultWidth = scaled.getImageWidth();
            int resultHeight = scaled.getImageHeight();
            // If the scaled image already comes out square at size, no padding is needed.
            if(size == resultWidth && size == resultHeight) {
                return scaled;
            }

            int offsetY;
            int offsetX;
            if(resultWidth <= resultHeight) {
                offsetY = 0;
                offsetX = (size - resultWidth) / 2;
            } else {
                offsetX = 0;
                offsetY = (size - resultHeight) / 2;
            }

            ImageWrapper square = AppConfig.getInstance().getImageFactory().createBlankImage(size, size);
            Painter painter = square.createGraphics();
            painter.setColor(-1);
            painter.fillRect(0, 0, size, size);
            painter.drawImage(scaled, offsetX, offsetY);
            return square;
        }

        return image.scale(size, size);
    }

    /**
     * Stops the worker only when it is alive and tryFinishTask fails. It must run without lock,
     * because stopWorker joins a worker that needs that lock.
     */
    public final void tryStop() {
        boolean running;
        synchronized(this.lock) {
            running = this.worker != null && this.worker.isAlive();
        }

        if(running && !this.tryFinishTask()) {
            this.stopWorker();
        }

    }

    /**
     * Resizes the secondary's buffer to the fallback size while alternate size is enabled, and to
     * the target size otherwise. It then marks a redraw and wakes one waiter.
     */
    private void applySize() {
        synchronized(this.lock) {
            if(!this.alternateSizeEnabled) {
                this.secondary.resizeBuffer(this.targetWidth, this.targetHeight);
            } else {
                this.secondary.resizeBuffer(this.fallbackWidth, this.fallbackHeight);
            }

            synchronized(this.lock) {
                this.needsRedraw = true;
                this.notifyWaiters();
            }

        }
    }

    /**
     * Cancels the current session's loader and attaches this controller to the session log. If
     * that did not fail, it turns off alternate size when the log cannot support it and returns
     * true; otherwise it reports message 323 and returns false.
     */
    private boolean tryFinishTask() {
        synchronized(this.lock) {
            if(this.session != null) {
                this.session.loader.cancel();
            }

            this.controller.attach(this);
            if(!this.controller.failed) {
                if(!this.controller.supportsAlternateSize() && this.alternateSizeEnabled) {
                    this.reportCannotEnable();
                    this.setAlternateSizeEnabled(false);
                }

                return true;
            }

            this.reportStartFailure();
            return false;
        }
    }

    private void reportCannotEnable() {
        this.host.show(AppConfig.getString(322), 0);
    }

    private void reportStartFailure() {
        this.host.show(AppConfig.getString(323), 2);
    }

    /**
     * Returns the resulting state. A request for the current state changes nothing; enabling is
     * refused with message 322 when unsupported. Otherwise the listener is informed before the
     * buffers are resized.
     */
    public final boolean setAlternateSizeEnabled(boolean enabled) {
        synchronized(this.lock) {
            if(this.alternateSizeEnabled == enabled) {
                return this.alternateSizeEnabled;
            } else if(enabled && !this.controller.supportsAlternateSize()) {
                this.reportCannotEnable();
                return false;
            } else {
                EmptyTile.onAlternateSizeChanged(enabled);
                this.alternateSizeEnabled = enabled;
                this.applySize();
                return this.alternateSizeEnabled;
            }
        }
    }

    private void applyFrameAndStop() {
        this.alternateSizeEnabled = false;
        this.camera.setScale(this.frame);
    }

    /**
     * Starts only when a label exists in that direction and no task is pending; it must hold lock
     * because startTaskThread waits on it.
     */
    public boolean startLabelTask(boolean forward) {
        synchronized(this.lock) {
            if(!this.hasLabel(forward)) {
                return false;
            }

            if(this.hasTask()) {
                return false;
            }

            EmptyTile.onLabelRequested(forward, 1);
            String label = this.getLabel(forward);
            this.startTaskThread(new ServerSession(this, label));
            return true;
        }
    }

    public final void startTask(String query, Item location) {
        synchronized(this.lock) {
            this.location = location;
            // A new query starts with heading 0.
            this.mode = 0;
            this.startTaskThread(new ServerSession(this, query));
        }
    }

    public final void startTaskWithMode(Item item, int mode) {
        synchronized(this.lock) {
            this.mode = mode;
            this.startTaskThread(new ServerSession(this, item));
        }
    }

    public final void resume() {
        this.stopRequested = false;
        this.notifyWaiters();
    }

    public final void pause() {
        this.stopRequested = true;
    }

    public void update() {
        // Dropping both forces the next applyFrame to take a fresh snapshot.
        this.cachedPixels = null;
        this.previewBitmap = null;
    }

    public boolean isModal() {
        return false;
    }

    private void reset() {
        this.previewBitmap = null;
        this.frame = null;
        this.location = null;
        this.pendingFrame = null;
        this.cachedPixels = null;
    }

    private boolean hasNextFrame() {
        // pendingFrame is set by activate, which precedes every applyFrame and is what sets
        // active, so it is non-null here.
        return this.pendingFrame.covers(this.frame);
    }

    public PreviewController(PreviewController parent, int rotation) {
        this(parent);
        this.rotation = rotation;
    }

    public final void addOffset(int amount) {
        // Cancels any running preview before adding to the offset.
        synchronized(this.counterLock) {
            this.deactivate();
            this.accumulatedOffset += amount;
            this.needsRedraw = true;
        }
    }

    public final void stopWorker() {
        // Blocks until the worker ends. awaitReply rechecks every 200 ms, so the worker sees the
        // cancel even if notify wakes another thread, and a worker already past its waits finishes
        // its work first.
        if(this.worker != null) {
            this.cancelRequested = true;
            this.notifyWaiters();

            try {
                this.worker.join();
            } catch (InterruptedException e) {
            }

            this.worker = null;
            this.session = null;
            this.currentTask = null;
        }

    }

    public final void startTaskThread(ServerSession task) {
        // A worker still waiting for an earlier task sees that it is no longer current and ends.
        this.cancelRequested = false;
        // Clears the previous results and any pending cancel, so an earlier stop cannot abort the
        // new task.
        this.session = null;
        this.picture = null;
        this.failed = false;
        this.currentTask = task;
        // The request is sent before the worker starts, so the worker only has to wait for the
        // reply.
        this.currentTask.toggleFlag();
        this.currentTask.configure(0);
        this.currentTask.dispatch();
        this.worker = new Thread(this);
        this.worker.start();

        try {
            // Callers must hold lock, as all three starters do. run releases this wait through
            // notifyAll once it has read the task.
            this.lock.wait();
        } catch (InterruptedException e) {
        }

    }

    public PreviewController(TileMapController camera) {
        this.camera = camera;
        this.frame = camera.currentScale();
        Registry.register(this);
        if(AppConfig.isTouchUi()) {
            // Edge buttons exist only on a touch UI, which is why layoutButtons, refreshButtons
            // and handleInput check for null.
            this.leftEdge = new IconButton(this.getLeftButtonX(), getButtonY(), '\ued2f', '\ued30');
            this.rightEdge = new IconButton(getRightButtonX(), getButtonY(), '\ued31', '\ued32');
        } else {
            this.rightEdge = null;
            this.leftEdge = null;
        }

    }

    private void deactivate() {
        // Informs the listener only when a preview was actually running.
        if(this.active) {
            this.active = false;
            EmptyTile.onPreviewCancelled();
        }
    }

    private void activate() {
        // A new preview starts when none is running or the last one already committed: it clears
        // old state and records the camera's center and level. Otherwise repeated steps continue
        // from the current frame. Every call re-arms the 1200 ms deadline.
        if(!this.active || this.timerFired) {
            this.reset();
            this.active = true;
            this.location = this.camera.getCenter();
            this.pendingFrame = this.camera.currentScale();
            this.frame = this.pendingFrame;
        }

        this.alternateSizeEnabled = true;
        this.timerFired = false;
        this.deadline = System.currentTimeMillis() + 1200L;
    }

    public void extendDeadline() {
        if(this.active && !this.timerFired) {
            this.deadline = System.currentTimeMillis() + 1200L;
        }

    }

    private static int getPixelClamped(int[] pixels, int width, int height, int x, int y) {
        if(x < 0) {
            x = 0;
        } else if(x >= width) {
            x = width - 1;
        }

        if(y < 0) {
            y = 0;
        } else if(y >= height) {
            y = height - 1;
        }

        return pixels[x + y * width];
    }

    private boolean isInsideViewport() {
        // The area counts as inside only when the center and both the top-left and bottom-right
        // corners, half a view away at the target level, are available.
        Item topLeft = this.location.offset(-this.camera.viewWidth / 2, -this.camera.viewHeight / 2, this.frame);
        Item bottomRight = this.location.offset(this.camera.viewWidth / 2, this.camera.viewHeight / 2, this.frame);
        return this.camera.isAvailable(this.location, true) && this.camera.isAvailable(topLeft, true) && this.camera.isAvailable(bottomRight, true);
    }

    public final void setScrollDirection(int direction) {
        // Any turn cancels the zoom preview. Switching direction moves the deadline to now and
        // wakes a waiter; 0 simply stops turning.
        if(direction != 0) {
            this.deactivate();
            int delta;
            if(direction < 0) {
                delta = -512;
            } else {
                delta = 512;
            }

            if(delta != this.scrollDelta) {
                this.deadline = System.currentTimeMillis();
                this.scrollDelta = delta;
                this.notifyWaiters();
            }
        } else {
            this.scrollDelta = 0;
        }

    }

    public boolean handleInput(InputEvent event, AppConfig config) {
        // Both buttons are checked in order, left first. A result of -2 consumes the event without
        // acting, and 3 steps the zoom: left goes to the previous level and right to the next.
        // Anything else leaves the event unhandled.
        if(this.leftEdge != null && this.rightEdge != null) {
            switch(this.leftEdge.hitTest(event)) {
                case -2:
                    return true;
                case 3:
                    this.stepZoom(false, config);
                    return true;
                default:
                    switch(this.rightEdge.hitTest(event)) {
                        case -2:
                            return true;
                        case 3:
                            this.stepZoom(true, config);
                            return true;
                        default:
                            break;
                    }
                    break;
            }
        }

        return false;
    }

    public boolean stepZoom(boolean forward, AppConfig config) {
        // activate must run first, since it sets frame when no preview is running; a missing
        // previous or next level becomes a null target, which applyFrame rejects with a message.
        this.activate();
        ZoomLevel target;
        if(!forward) {
            target = this.frame.previous();
        } else {
            target = this.frame.next();
        }

        return this.applyFrame(target, config);
    }

    public boolean startCaptureWithCode(int code, AppConfig config) {
        this.activate();
        return this.applyFrame(ZoomLevel.forLevel(code), config);
    }

    public void resizeBuffer(int width, int height) {
        // Rounds down to even sizes: 241x161 becomes 240x160. The height is stored in
        // targetHeight, and the array is reallocated only when a size changed, with the old one
        // dropped and a collection requested first.
        int evenHeight = height & ~1;
        int evenWidth = width & ~1;
        if(evenWidth != this.bufferWidth || evenHeight != this.targetHeight) {
            this.bufferWidth = evenWidth;
            this.targetHeight = evenHeight;
            this.cachedPixels = null;
            System.gc();
            this.cachedPixels = new int[evenWidth * evenHeight];
        }
    }

    public final void setTargetSize(int width, int height, int fallbackWidth, int fallbackHeight) {
        synchronized(this.lock) {
            // All four sizes are rounded down to even before the buffer is resized.
            this.targetWidth = width & ~1;
            this.targetHeight = height & ~1;
            this.fallbackWidth = fallbackWidth & ~1;
            this.fallbackHeight = fallbackHeight & ~1;
            this.applySize();
        }
    }

    public final boolean hasTask() {
        return this.currentTask != null;
    }

    private void notifyWaiters() {
        synchronized(this.lock) {
            this.lock.notify();
        }
    }

    public final boolean hasLabel(boolean forward) {
        return this.getLabel(forward) != null;
    }

    public String getLabel(boolean forward) {
        int key = this.mode;
        if(!forward) {
            // Backward labels are offset by half a turn and wrapped to 16 bits: heading 40000
            // gives key 72768 & 0xffff = 7232. With no session there are no labels, so null is
            // returned.
            key += 32768;
        }

        return this.session != null ? this.session.getLabel(key & 0xffff) : null;
    }
}
