/*
 * Renders map and panorama imagery and converts pixel data. Static helpers double, halve,
 * resample, square-fit and BMP-encode images. One set of instance methods runs a zoom preview:
 * activate fixes a target level and centre, loadFrame steps currentLevel and caches a reduced
 * picture of the old view, drawCached paints it, and checkTimeout ends it 1200 ms after the last
 * activity. Another set runs a panorama worker thread: startTask sends a request and blocks on
 * lock until run starts, onRead queues replies for run, and run draws rotated views with
 * drawTileGrid and passes them to the GameScreen. The lock, tasks and dirty fields are shared
 * under lock, and elapsed under scrollLock.
 */
package unnamed;

import java.util.Vector;

/**
 * Instances are built three ways: from a MapTileManager for the zoom preview, from a GameScreen as
 * the panorama owner, and from an ImageLoader as the panorama owner's innerLoader, which only
 * records a source size.
 */
public class ImageLoader implements Renderable, Runnable, InputHandler
{

    /**
     * Read by run without the lock. While it is set the loop only sleeps in 100 ms waits until
     * resume clears it.
     */
    public volatile boolean paused;
    /**
     * FIFO of ServerEntry replies. onRead appends under lock and run drains it from the front.
     */
    private Vector tasks;
    public MapTileManager tileManager;
    private LineLayout layout;
    private TextButton leftButton;
    private TextButton rightButton;
    /**
     * Holds the width and height of every panorama view that run draws; refreshView sets them.
     */
    private ImageLoader innerLoader;
    /**
     * Guards elapsed between advanceTime on the caller's thread and run.
     */
    private Object scrollLock;
    public GameScreen screen;
    public AuthManager authManager;
    public ImageLoader parent;
    /**
     * Monitor for the worker handshake: startTask waits on it until run notifies, and run holds it
     * except while waiting in sleepBriefly.
     */
    public Object lock;
    public NestingTracker nesting;
    /**
     * Level the map is shown at during a zoom preview; loadFrame moves it and reset nulls it.
     */
    private ZoomLevel currentLevel;
    /**
     * Level fixed by activate at the start of a preview; later frames are compared against it.
     */
    private ZoomLevel targetLevel;
    /**
     * Pending panorama request; isActive is true while it is non-null, and run clears it when its
     * reply arrives.
     */
    private ServerEntry task;
    /**
     * Preview centre set by activate, and the point that updateAngle turns the first panorama
     * toward.
     */
    private Coordinate coordinate;
    private Thread thread;
    /**
     * Set only by stop; afterwards onRead drops replies and run leaves its loop.
     */
    private boolean stopping;
    private int spareValue;
    private int spareCount;
    /**
     * Set when the view size or drag angle changes so run redraws on its next pass even with no
     * reply.
     */
    private boolean dirty;
    private boolean started;
    private boolean timedOut;
    /**
     * Cached preview picture built by loadFrame and painted by drawCached.
     */
    private ImageWrapper image;
    /**
     * Turn added to angle on every run pass while nonzero: -512 or 512 from setScrollDirection.
     */
    private int scrollSpeed;
    private int spareBuffer[];
    /**
     * Time in milliseconds after which checkTimeout ends the preview; each activity sets it 1200
     * ms ahead.
     */
    private long deadline;
    /**
     * Drag turn collected by advanceTime and added to angle once by run.
     */
    private int elapsed;
    private boolean active;
    public int sourceWidth;
    public int clipLeft;
    public int sourceHeight;
    public int clipRight;
    public int clipBottom;
    public int spareOffset;
    public boolean fullscreen;
    /**
     * Heading kept in 16 bits by the & 0xffff masks, so 0x10000 is a full turn and 0x8000 a half
     * turn.
     */
    public int angle;
    /**
     * Half-size pixels of the view captured by loadFrame; setSourceSize also reallocates it as a
     * buffer.
     */
    public int subsampledPixels[];
    /**
     * Panorama from the last reply to task; null until then and after stop.
     */
    public MapTileManager tileSource;
    public String label;
    public String title;

    /**
     * Returns the y position shared by both zoom buttons: screen height less the footer and
     * touch-icon heights. For example, 320 - (40 + 48) = 232.
     */
    private static int remainingWidth()
    {
        UIHelper uihelper = UIHelper.getInstance();
        return uihelper.height - (uihelper.footerHeight + uihelper.getTouchIconHeight());
    }

    /**
     * The left button's x, one icon width in from the left edge; the right button sits at 0.
     */
    private int getScreenX()
    {
        int i = 0;
        return i += UIHelper.getInstance().getIconSize();
    }

    /**
     * Draws the k1 by l1 region at (i1, j1) doubled to k by l at (i, j), but only when the target
     * is exactly twice the region in each direction; otherwise it returns false and draws nothing.
     * Each source pixel becomes a 2x2 block whose right column is the pixel itself and whose left
     * column blends it with its left neighbour. Both rows of the block are the same.
     */
    public static boolean drawBlended(ImageWrapper imagewrapper, GraphicsContext graphicscontext, int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        if(k == k1 * 2 && l == l1 * 2)
        {
            int i2 = 0;
            int ai[] = new int[k1 * l1];
            int ai1[] = new int[k * l];
            imagewrapper.getRgb(ai, 0, k1, i1, j1, k1, l1);
            while(i2 < l1) 
            {
                int j2 = 0;
                int l2 = i2 * k1;
                // Seeding the left neighbour with the row's first pixel makes that pixel's left
                // column an average of itself.
                int k3 = ai[l2];
                // j3 is the start of output row 2 * i2, since each source row fills two output
                // rows.
                for(int j3 = i2 * k * 2; j2 < k1;)
                {
                    int i3 = ai[l2];
                    // average of this pixel and the one to its left
                    int l3 = (k3 & i3) + (((k3 ^ i3) & ~0x10101) >> 1);
                    int k2 = j3 + j2 * 2;
                    ai1[k2] = l3;
                    ai1[k2 + 1] = i3;
                    // k2 moves down by one output width, so the same pair is written to the second
                    // row of the block.
                    ai1[k2 += k] = l3;
                    ai1[k2 + 1] = i3;
                    k3 = i3;
                    j2++;
                    l2++;
                }

                i2++;
            }
            graphicscontext.drawImage(LocationReporter.getInstance().getConverter().createImageFromRgb(ai1, k, l, false), i, j);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Resamples the k by l source rectangle at (i, j) to an i1 by j1 image. Bit 0 of k1 selects
     * bilinear filtering over nearest sampling, and bit 1 keeps alpha in the output. Exact halving
     * with k1 == 1 and exact doubling with k1 == 0 take fast paths, but only when the rectangle is
     * the whole image.
     */
    public static ImageWrapper resampleImage(ImageWrapper imagewrapper, int i, int j, int k, int l, int i1, int j1, int k1)
    {
        if(i == 0 && j == 0 && l == imagewrapper.getHeight() && k == imagewrapper.getWidth())
        {
            if(k == i1 * 2 && l == j1 * 2 && k1 == 1)
            {
                // halve the image by averaging 2x2 blocks
                k = imagewrapper.getWidth();
                i = imagewrapper.getHeight();
                int ai[] = new int[i * k];
                imagewrapper.getRgb(ai, 0, k, 0, 0, k, i);
                j = 0;
                int j4 = 0;
                // Halving drops an odd last row and column: a 5 by 3 image gives 2 by 1.
                l = i >> 1;
                i1 = k >> 1;
                int ai4[] = new int[i1 * l];
                for(i = 0; i < l; i++)
                {
                    for(int i2 = 0; i2 < i1; i2++)
                    {
                        int k4 = j + (i2 << 1);
                        int l1 = ai[k4];
                        int i3 = ai[k4 + 1];
                        int j3 = ai[k4 + k];
                        int k3 = ai[k4 + k + 1];
                        // Each channel of the four pixels is summed in place; four 8-bit values
                        // need only 10 bits. Re-masking after the shift by 2 removes bits that
                        // slid in from the channel above. The top byte is not carried, so the
                        // result is built with alpha off.
                        ai4[j4 + i2] = (((l1 & 0xff0000) + (i3 & 0xff0000) + (j3 & 0xff0000) + (k3 & 0xff0000)) >> 2 & 0xff0000 | ((l1 & 65280) + (i3 & 65280) + (j3 & 65280) + (k3 & 65280)) >> 2 & 65280 | ((l1 & 255) + (i3 & 255) + (j3 & 255) + (k3 & 255)) >> 2);
                    }

                    // Skips two source rows, because each output row consumes a pair.
                    j += k << 1;
                    j4 += i1;
                }

                return LocationReporter.getInstance().getConverter().createImageFromRgb(ai4, i1, l, false);
            }
            if(k * 2 == i1 && l * 2 == j1 && k1 == 0)
            {
                // double the image by repeating every pixel and every row
                k = imagewrapper.getWidth();
                i1 = k << 1;
                j1 = imagewrapper.getHeight();
                l = j1 << 1;
                i = 0;
                j = 0;
                int ai1[] = new int[i1 * l];
                // A scan length of four widths puts source row r at r * 4k, which is the start of
                // output row 2r when output rows are 2k wide. The expansion can therefore happen
                // in place.
                imagewrapper.getRgb(ai1, 0, k << 2, 0, 0, k, j1);
                for(; j < l; j += 2)
                {
                    // Walking right to left means the writes at k1 and k1 - 1 never overwrite the
                    // source pixel at k1 >> 1 before it has been read.
                    for(k1 = i1 - 1; k1 >= 0; k1 -= 2)
                    {
                        j1 = ai1[i + (k1 >> 1)];
                        ai1[i + k1] = j1;
                        ai1[(i + k1) - 1] = j1;
                    }

                    // The finished row is copied into the row below it, and i then jumps past both
                    // rows.
                    System.arraycopy(ai1, i, ai1, i + i1, i1);
                    i += i1 << 1;
                }

                return LocationReporter.getInstance().getConverter().createImageFromRgb(ai1, i1, l, false);
            }
        }
        int k2 = 0;
        int l2 = 0;
        int ai2[] = new int[i1 * j1];
        int ai3[] = new int[k * l];
        imagewrapper.getRgb(ai3, 0, k, i, j, k, l);
        // 16.16 fixed point steps through the source
        int l3 = (k << 16) / i1;
        int i4 = (l << 16) / j1;
        while(l2 < j1) 
        {
            i = l2 * i1;
            int i5 = 0;
            boolean flag1;
            if((k1 & 2) != 0)
            {
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            // Nearest sampling takes the integer part of the fixed-point x and y.
            if((k1 & 1) == 0)
            {
                int j4 = i1;
                int l4 = k2;
                for(; j4-- > 0;)
                {
                    int i6 = i5 >> 16;
                    int l5 = l4 >> 16;
                    if(i6 >= 0 && l5 >= 0 && i6 < k && l5 < l)
                    {
                        ai2[i] = ai3[i6 + l5 * k];
                        i++;
                    }
                    l4 += 0;
                    i5 += l3;
                }

                l2++;
                k2 += i4;
                continue;
            }
            // bilinear filtering over several horizontal samples
            int k4 = i1;
            int j5 = k2;
            // One more horizontal sample than whole source pixels per step, evenly spaced by i7. A
            // step of 2.0 gives 3 samples at 2/3 spacing. Vertically there is one sample, so l6
            // equals j6.
            int j6 = 1 + (l3 >> 16);
            int k6 = 1;
            int l6 = j6 * k6;
            int i7 = l3 / j6;
            int j7 = 0 / k6;
            do
            {
                int k7 = i;
                if(k4-- <= 0)
                {
                    break;
                }
                int l7 = 0;
                int i8 = 0;
                int j8 = 0;
                int k8 = 0;
                int l8 = j5;
                for(int i9 = 0; i9 < k6; i9++)
                {
                    int j9 = i5;
                    for(int k9 = 0; k9 < j6; k9++)
                    {
                        int l9 = j9 >> 16;
                        // The top 8 bits of the fractional y give a weight from 0 to 255.
                        int i10 = (l8 & 0xffff) >> 8;
                        int j10 = l8 >> 16;
                        // clampedPixel repeats edge pixels, so the +1 neighbours on the last row
                        // and column stay in range.
                        int k10 = clampedPixel(ai3, k, l, l9, j10);
                        int l10 = clampedPixel(ai3, k, l, l9 + 1, j10);
                        int i11 = clampedPixel(ai3, k, l, l9, j10 + 1);
                        int k11 = (j9 & 0xffff) >> 8;
                        // The four bilinear weights always sum to 65536. At half offsets both ways
                        // each weight is 16384.
                        int l11 = (256 - ((j9 & 0xffff) >> 8)) * (256 - i10);
                        int i12 = (256 - k11) * i10;
                        int j12 = k11 * (256 - i10);
                        int k12 = k11 * i10;
                        int j11 = clampedPixel(ai3, k, l, l9 + 1, j10 + 1);
                        // Channels accumulate separately as value times weight, summed over the
                        // samples.
                        l7 += (k10 & 0xff) * l11 + (i11 & 0xff) * i12 + (l10 & 0xff) * j12 + (j11 & 0xff) * k12;
                        i8 += ((k10 >> 8) & 0xff) * l11 + ((i11 >> 8) & 0xff) * i12 + ((l10 >> 8) & 0xff) * j12 + ((j11 >> 8) & 0xff) * k12;
                        j8 += ((k10 >> 16) & 0xff) * l11 + ((i11 >> 16) & 0xff) * i12 + ((l10 >> 16) & 0xff) * j12 + ((j11 >> 16) & 0xff) * k12;
                        if(flag1)
                        {
                            k8 += ((k10 >> 24) & 0xff) * l11 + ((i11 >> 24) & 0xff) * i12 + ((l10 >> 24) & 0xff) * j12 + ((j11 >> 24) & 0xff) * k12;
                        }
                        j9 += i7;
                    }

                    l8 += j7;
                }

                // After dividing by the sample count each sum is the channel times 65536. Blue
                // shifts down 16, green down 8 into 0xff00, and red is already at 0xff0000.
                int l12 = j8 / l6 & 0xff0000 | i8 / l6 >> 8 & 0xff00 | l7 / l6 >> 16 & 0xff;
                i = k7 + 1;
                // With alpha kept, the averaged alpha times 65536 is shifted into the top byte;
                // otherwise the pixel is made fully opaque.
                ai2[k7] = (flag1 ? k8 / l6 << 8 & ~0xffffff : 0xff000000) | l12;
                i5 += l3;
                j5 += 0;
            } while(true);
            l2++;
            k2 += i4;
        }
        AuthManager authmanager = LocationReporter.getInstance().getConverter();
        boolean flag2;
        if((k1 & 2) != 0)
        {
            flag2 = true;
        } else
        {
            flag2 = false;
        }
        // The factory is told to keep alpha only when bit 1 of the mode was set.
        return authmanager.createImageFromRgb(ai2, i1, j1, flag2);
    }

    /**
     * Builds an uncompressed 24-bit BMP file of the whole image, with alpha dropped. Rows are
     * written bottom-up as blue, green, red bytes, each padded with zeros to a multiple of 4
     * bytes.
     */
    public static byte[] encodeBmp(ImageWrapper imagewrapper)
    {
        int i = imagewrapper.getWidth();
        int j = imagewrapper.getHeight();
        int ai[] = new int[i * j];
        imagewrapper.getRgb(ai, 0, i, 0, 0, i, j);
        // BMP rows are stored bottom-up
        int ai1[] = new int[i * j];
        int i1 = 0;
        do
        {
            if(i1 >= j)
            {
                break;
            }
            for(int j1 = 0; j1 < i; j1++)
            {
                ai1[(j - 1 - i1) * i + j1] = ai[i1 * i + j1];
            }

            i1++;
        } while(true);
        // 54 byte file and info header, 24 bits per pixel
        byte abyte0[] = new byte[54];
        // The "BM" signature; multi-byte fields are little-endian.
        abyte0[0] = 66;
        abyte0[1] = 77;
        // Pixel data starts right after the 54 header bytes; 40 is the info header size.
        abyte0[10] = 54;
        abyte0[14] = 40;
        abyte0[18] = (byte)(i & 0xff);
        abyte0[19] = (byte)((i >> 8) & 0xff);
        abyte0[20] = (byte)((i >> 16) & 0xff);
        abyte0[21] = (byte)((i >> 24) & 0xff);
        abyte0[24] = (byte)((j >> 16) & 0xff);
        abyte0[25] = (byte)((j >> 24) & 0xff);
        // One plane at 24 bits per pixel.
        abyte0[26] = 1;
        abyte0[28] = 24;
        int k1 = i * 3;
        int l1 = 0;
        // Row padding, for example width 3 gives 9 bytes per row plus 3 padding bytes.
        if(k1 % 4 != 0)
        {
            l1 = 4 - k1 % 4;
        }
        abyte0[23] = (byte)((j >> 8) & 0xff);
        abyte0[22] = (byte)(j & 0xff);
        // Total file size. For example, 3 by 2 pixels gives 54 + 9 * 2 + 3 * 2 = 78.
        int i2 = abyte0.length + k1 * j + l1 * j;
        abyte0[5] = (byte)((i2 >> 24) & 0xff);
        abyte0[4] = (byte)((i2 >> 16) & 0xff);
        abyte0[3] = (byte)((i2 >> 8) & 0xff);
        abyte0[2] = (byte)(i2 & 0xff);
        byte abyte1[] = new byte[i2];
        i2 = abyte0.length;
        int j1 = 0;
        System.arraycopy(abyte0, 0, abyte1, 0, abyte0.length);
        for(int k = 0; k < ai1.length;)
        {
            byte byte0 = (byte)((ai1[k] >> 16) & 0xff);
            byte byte1 = (byte)((ai1[k] >> 8) & 0xff);
            byte byte2 = (byte)(ai1[k] & 0xff);
            abyte1[i2++] = byte2;
            abyte1[i2++] = byte1;
            abyte1[i2++] = byte0;
            k++;
            j1++;
            // Padding follows every i pixels, which is the end of each row.
            if(j1 == i && l1 != 0)
            {
                for(j1 = 0; j1 < l1; j1++)
                {
                    abyte1[i2++] = 0;
                }

                j1 = 0;
            }
        }

        return abyte1;
    }

    /**
     * Keeps every k-th pixel of every k-th row of an i by j array. A 10 by 6 array with k = 3
     * gives 3 by 2, and output (1, 1) comes from source (3, 3). Returns null when either side
     * would be zero, which callers check.
     */
    private static int[] subsampleArray(int ai[], int i, int j, int k)
    {
        int l = i / k;
        int i1 = j / k;
        if(l == 0 || i1 == 0)
        {
            return null;
        }
        int ai1[] = new int[l * i1];
        int j1 = 0;
        do
        {
            if(j1 >= i1)
            {
                break;
            }
            // Index of the first pixel of source row j1 * k.
            int k1 = j1 * k * i;
            int l1 = 0;
            for(int i2 = j1 * l; l1 < l;)
            {
                ai1[i2] = ai[k1];
                l1++;
                i2++;
                k1 += k;
            }

            j1++;
        } while(true);
        return ai1;
    }

    /**
     * Paints the tile manager's view into the k by l scratch image with (i, j) of the full view at
     * its corner, on a white fill (-1 sets every bit). It then copies every second pixel of every
     * second row into ai1 at (i / 2, j / 2). Four calls with the four quadrant offsets assemble a
     * half-size picture of the whole view in ai1, whose row stride is k.
     */
    private void renderQuadrant(ImageWrapper imagewrapper, int ai[], int ai1[], int i, int j, int k, int l)
    {
        GraphicsContext graphicscontext = imagewrapper.getGraphics();
        graphicscontext.setColor(-1);
        graphicscontext.fillRect(0, 0, k, l);
        graphicscontext.translate(-i, -j);
        tileManager.requestView(graphicscontext, false, false, false, false);
        // Undoes the translation so that the next call starts from the origin again.
        graphicscontext.translate(i, j);
        imagewrapper.getRgb(ai, 0, k, 0, 0, k, l);
        for(int i1 = 0; i1 < l / 2; i1++)
        {
            int j1 = i1 * 2 * k;
            int k1 = (j / 2 + i1) * k + i / 2;
            for(int l1 = 0; l1 < k / 2; l1++)
            {
                ai1[k1 + l1] = ai[j1 + l1 * 2];
            }

        }

    }

    /**
     * Scales the image so its longer side is i while keeping the aspect ratio, and centres it on a
     * white i by i canvas. A square image is simply scaled. For example, 200 by 100 to 64 becomes
     * 64 by 32 at y offset 16.
     */
    public static ImageWrapper fitToSquare(ImageWrapper imagewrapper, int i)
    {
        int j = imagewrapper.getWidth();
        int k = imagewrapper.getHeight();
        if(j == i && k == i)
        {
            return imagewrapper;
        }
        if(j != k)
        {
            int i1;
            int j1;
            if(j > k)
            {
                i1 = i;
                j1 = (int)(k * ((float)i / j));
            } else
            {
                j1 = i;
                i1 = (int)(j * ((float)i / k));
            }
            imagewrapper = imagewrapper.scaleTo(i1, j1);
            int l1 = imagewrapper.getWidth();
            int j2 = imagewrapper.getHeight();
            // scaleTo may already produce the full square, in which case no canvas is needed.
            if(i == l1 && i == j2)
            {
                return imagewrapper;
            }
            // A tall or square result is padded left and right; a wide one top and bottom.
            if(l1 <= j2)
            {
                j1 = 0;
                i1 = (i - l1) / 2;
            } else
            {
                j1 = (i - j2) / 2;
                i1 = 0;
            }
            ImageWrapper imagewrapper1 = LocationReporter.getInstance().getConverter().createImage(i, i);
            GraphicsContext graphicscontext = imagewrapper1.getGraphics();
            graphicscontext.setColor(-1);
            graphicscontext.fillRect(0, 0, i, i);
            graphicscontext.drawImage(imagewrapper, i1, j1);
            return imagewrapper1;
        } else
        {
            return imagewrapper.scaleTo(i, i);
        }
    }

    /**
     * Moves the preview to zoomlevel. A null level, or one above the status code for the map
     * centre, is refused: the reporter gets string 332 and false is returned. When tiles cover the
     * centre and both view corners, the map just moves. Otherwise, on the first step away from
     * targetLevel, the view is captured at half size. A reduced image of that capture becomes the
     * cached picture, and null is cached when that is not possible.
     */
    private boolean loadFrame(ZoomLevel zoomlevel, LocationReporter locationreporter)
    {
        // Each step counts as activity, so the preview stays open 1200 ms longer.
        deadline = System.currentTimeMillis() + 1200L;
        if(zoomlevel == null || zoomlevel.level > tileManager.getStatusCode(tileManager.getCenter()))
        {
            if(locationreporter != null)
            {
                locationreporter.setTargetUrl(LocationReporter.getStringById(332), 2);
            }
            return false;
        }
        currentLevel = zoomlevel;
        if(isInside())
        {
            tileManager.moveToLevel(currentLevel);
            return true;
        }
        if(!isTargetReached())
        {
            return true;
        }
        // The capture happens once per preview: while no pixels are held, the map still shows
        // targetLevel, and a previous level exists. Running out of memory just leaves no capture.
        if(subsampledPixels == null && tileManager.getLevel() == targetLevel && targetLevel.previousLevel() != null)
            try
            {
                int i = (tileManager.viewWidth + 1) / 2;
                int i1 = (tileManager.viewHeight + 1) / 2;
                ImageWrapper imagewrapper = LocationReporter.getInstance().getConverter().createImage(i, i1);
                int j2 = i * i1;
                int ai[] = new int[j2];
                int ai1[] = new int[j2];
                renderQuadrant(imagewrapper, ai, ai1, 0, 0, i, i1);
                renderQuadrant(imagewrapper, ai, ai1, i, 0, i, i1);
                renderQuadrant(imagewrapper, ai, ai1, 0, i1, i, i1);
                renderQuadrant(imagewrapper, ai, ai1, i, i1, i, i1);
                // When the previous level is more than twice the ratio, the half-size capture is
                // reduced further by half that ratio.
                int k2 = targetLevel.previousLevel().ratioTo(targetLevel);
                if(k2 > 2)
                {
                    subsampledPixels = subsampleArray(ai1, i, i1, k2 / 2);
                } else
                {
                    subsampledPixels = ai1;
                }
            }
            catch(OutOfMemoryError outofmemoryerror)
            {
                subsampledPixels = null;
            }
        // The map moves even when no picture could be built; the cache then becomes null.
        tileManager.moveToLevel(currentLevel);
        zoomlevel = targetLevel;
        ZoomLevel zoomlevel1 = currentLevel;
        ImageWrapper imagewrapper1 = null;
        try
        {
            if(zoomlevel.isCoarserThan(zoomlevel1) && subsampledPixels != null)
            {
                int ai2[] = subsampledPixels;
                ZoomLevel zoomlevel2 = zoomlevel.previousLevel();
                // When the preview has gone past the previous level as well, the capture is
                // reduced again by the ratio between those two levels.
                if(zoomlevel2.isCoarserThan(zoomlevel1))
                {
                    int k = tileManager.viewWidth / zoomlevel2.ratioTo(zoomlevel);
                    int l = tileManager.viewHeight / zoomlevel2.ratioTo(zoomlevel);
                    int l1 = zoomlevel1.ratioTo(zoomlevel2);
                    ai2 = subsampleArray(ai2, k, l, l1);
                }
                if(ai2 != null)
                {
                    // The picture is the view size divided by the ratio between the current and
                    // target levels.
                    int j = tileManager.viewWidth / zoomlevel1.ratioTo(zoomlevel);
                    int i2 = tileManager.viewHeight / zoomlevel1.ratioTo(zoomlevel);
                    imagewrapper1 = LocationReporter.getInstance().getConverter().createImageFromRgb(ai2, j, i2, false);
                }
            }
        }
        catch(OutOfMemoryError outofmemoryerror1)
        {
            imagewrapper1 = null;
            subsampledPixels = null;
            System.gc();
        }
        image = imagewrapper1;
        return true;
    }

    /**
     * Paints the cached preview picture centred on the preview coordinate, at the view size
     * divided by the level ratio. For example, a 240 by 320 view at ratio 2 gives a 120 by 160
     * picture whose top-left is 60 left of and 80 above that point. Nothing is drawn when
     * inactive, when the target is not reached, or when tiles already cover the view.
     */
    public void drawCached(GraphicsContext graphicscontext)
    {
        if(!active || !isTargetReached() || isInside())
        {
            return;
        }
        Point point = tileManager.getOffsetTo(coordinate);
        int i = currentLevel.ratioTo(targetLevel);
        if(i <= 0)
        {
            return;
        }
        int j = tileManager.viewWidth / i;
        int k = tileManager.viewHeight / i;
        point.xCoord -= j / 2;
        point.yCoord -= k / 2;
        // Once timed out, the cache is dropped when it is wholly off screen or when tiles are
        // present for the centre and both corners. A later checkTimeout then sees the null image
        // and ends the preview.
        if(active && timedOut)
        {
            if(point.xCoord > tileManager.viewWidth || point.xCoord + j < 0 || point.yCoord > tileManager.viewHeight || point.yCoord + k < 0)
            {
                image = null;
                subsampledPixels = null;
                return;
            }
            Coordinate coordinate1 = coordinate.offset(-j / 2, -k / 2, currentLevel);
            Coordinate coordinate2 = coordinate.offset(j / 2, k / 2, currentLevel);
            if(tileManager.probeTile(coordinate, true) && tileManager.probeTile(coordinate1, true) && tileManager.probeTile(coordinate2, true))
            {
                image = null;
                subsampledPixels = null;
                return;
            }
        }
        if(image != null)
        {
            graphicscontext.drawImage(image, point.xCoord, point.yCoord);
        }
    }

    /**
     * The panorama thread. It first wakes startTask, then until stop() it takes the replies
     * onRead queued: the one for task brings the panorama (none closes the screen), the others
     * bring tiles. Turning (scrollSpeed while a key is held, elapsed from drags) moves angle, and
     * a changed view is drawn from the tiles at hand; the tiles still missing are asked for.
     */
    public void run()
    {
        // startTask holds lock from before thread.start until its wait, so this notify cannot run
        // before startTask is waiting.
        synchronized(lock)
        {
            lock.notifyAll();
        }
        // The loop keeps lock except inside sleepBriefly, so onRead and wakeWaiters callers block
        // until the loop waits.
        synchronized(lock)
        {
            while(!stopping)
            {
                if(paused)
                {
                    sleepBriefly();
                    continue;
                }
                // The flag is read and cleared together under lock, so a later dirty mark from
                // refreshView is not lost.
                boolean redraw = dirty;
                dirty = false;
                while(tasks.size() > 0)
                {
                    ServerEntry entry = (ServerEntry)tasks.elementAt(0);
                    tasks.removeElementAt(0);
                    // The request reply is matched by identity with the pending task.
                    if(entry == task)
                    {
                        task = null;
                        // True only for the first panorama after startTask, which cleared
                        // tileSource; only then does updateAngle turn toward coordinate.
                        boolean first = tileSource == null;
                        tileSource = entry.hasName() ? entry.toSession() : null;
                        screen.onMapResult(tileSource);
                        if(tileSource == null)
                        {
                            // Ends the thread; a later stop just joins the finished thread.
                            return;
                        }
                        updateAngle(tileSource, first);
                        redraw = true;
                    }
                    // Tile replies, which may include the request reply itself, are kept only when
                    // their name matches the current panorama's base name.
                    if(tileSource != null && entry.hasLoadedData() && entry.getName().equals(tileSource.baseName))
                    {
                        entry.storeTiles(tileSource);
                        redraw = true;
                    }
                }
                synchronized(scrollLock)
                {
                    if(elapsed != 0)
                    {
                        // Addition binds before the mask, so 0xff00 + 0x200 wraps to 0x0100.
                        angle = angle + elapsed & 0xffff;
                        elapsed = 0;
                        redraw = true;
                    }
                }
                if(scrollSpeed != 0)
                {
                    // At 512 per pass a held key turns a full circle in 128 passes, about 13 s at
                    // the 100 ms wait.
                    angle = angle + scrollSpeed & 0xffff;
                    redraw = true;
                }
                // No view is drawn until refreshView has given innerLoader a nonzero size.
                if(redraw && tileSource != null && innerLoader.sourceWidth > 0 && innerLoader.sourceHeight > 0)
                {
                    int width = innerLoader.sourceWidth;
                    int height = innerLoader.sourceHeight;
                    ImageWrapper view = authManagerFor().createImage(width, height);
                    // A nonzero result means some tiles lacked a layer, so the session is asked
                    // for the rest; its replies come back through onRead.
                    int coverage = drawTileGrid(view.getGraphics(), tileSource, -width / 2, -height / 2, width, height, tileSource.viewX, angle, true);
                    if(coverage != 0)
                    {
                        tileSource.playerSession.requestPendingTiles(this);
                    }
                    screen.onImageResult(view);
                }
                sleepBriefly();
            }
        }
    }

    /** The image factory of the app. */
    private static AuthManager authManagerFor()
    {
        return LocationReporter.getInstance().getConverter();
    }

    /**
     * When the worker is alive, pollLoader decides whether it stops. The lock is released before
     * stop, because stop joins a thread that needs lock to finish.
     */
    public final void stopIfBusy()
    {
        boolean flag = false;
        synchronized(lock)
        {
            if(thread != null && thread.isAlive())
            {
                flag = true;
            }
        }
        if(flag && !pollLoader())
        {
            stop();
        }
    }

    /**
     * Picks the view size from clipLeft by sourceHeight, or from clipRight by clipBottom in
     * fullscreen, and marks the view dirty so run redraws. The inner synchronized block on the
     * same monitor is reentrant.
     */
    private void refreshView()
    {
        synchronized(lock)
        {
            if(!fullscreen)
            {
                innerLoader.setSourceSize(clipLeft, sourceHeight);
            } else
            {
                innerLoader.setSourceSize(clipRight, clipBottom);
            }
            synchronized(lock)
            {
                dirty = true;
                wakeWaiters();
            }
        }
    }

    /**
     * Pushes this loader on the nesting tracker. It returns false, after showing the status text,
     * only when the tracker is dirty. Otherwise it returns true, leaving fullscreen with an error
     * title when nesting is deeper than one.
     */
    private boolean pollLoader()
    {
        boolean flag = true;
        synchronized(lock)
        {
            if(tileSource != null)
            {
                tileSource.playerSession.resetTileCounts();
            }
            nesting.push(this);
            if(!nesting.dirty)
            {
                if(!nesting.isDepthAtMostOne())
                {
                    if(fullscreen)
                    {
                        showLoadingError();
                        setFullscreen(false);
                    }
                    return flag;
                } else
                {
                    return flag;
                }
            } else
            {
                showStatus();
            }
        }
        flag = false;
        return flag;
    }

    /**
     * Entering fullscreen is refused, with an error title and false, when nesting is deeper than
     * one. Otherwise it returns the resulting fullscreen state, and refreshView resizes the view.
     */
    public final boolean setFullscreen(boolean flag)
    {
        synchronized(lock)
        {
            if(fullscreen != flag)
            {
                if(flag && !nesting.isDepthAtMostOne())
                {
                    showLoadingError();
                    return false;
                }
                AuthManager.applyFlag(flag);
                fullscreen = flag;
                refreshView();
            }
            flag = fullscreen;
        }
        return flag;
    }

    /**
     * Sends a request for the neighbouring panorama ahead (true) or behind (false) without
     * starting a thread; the reply reaches the running loop through onRead. It fails when that
     * direction has no path or a request is already pending.
     */
    public boolean startLoad(boolean flag)
    {
        synchronized(lock)
        {
            if(!hasSource(flag))
            {
                return false;
            }
            if(isActive())
            {
                return false;
            }
            AuthManager.requestAccess(flag, 1);
            String s = getSourcePath(flag);
            task = new ServerEntry(this,s);
            task.registerSelf();
            task.addTimedRecord(0);
            task.flush();
            return true;
        }
    }

    /**
     * Holds lock as startTask requires. The coordinate is what the first panorama is turned
     * toward.
     */
    public final void loadAt(String s, Coordinate coordinate1)
    {
        synchronized(lock)
        {
            coordinate = coordinate1;
            startTask(new ServerEntry(this, s));
        }
    }

    /**
     * The heading is set before the thread starts, so the first view is drawn at i.
     */
    public final void loadWithAngle(Coordinate coordinate, int i)
    {
        synchronized(lock)
        {
            angle = i;
            startTask(new ServerEntry(this, coordinate));
        }
    }

    /**
     * Queues a reply for run and wakes it; after stop the reply is dropped.
     */
    public final void onRead(ServerEntry overlayentry)
    {
        if(stopping)
        {
            return;
        }
        synchronized(lock)
        {
            tasks.addElement(overlayentry);
            wakeWaiters();
        }
    }

    /**
     * Adds a drag turn for run to apply; it also ends the zoom preview.
     */
    public final void advanceTime(int i)
    {
        synchronized(scrollLock)
        {
            clearActive();
            elapsed += i;
            dirty = true;
        }
    }

    /**
     * Sets stopping, wakes run and waits for it to end; an interrupt ends the wait without error.
     * The caller must not hold lock, or run could never get it back to finish.
     */
    public final void stop()
    {
        if(thread != null)
        {
            stopping = true;
            wakeWaiters();
            try
            {
                thread.join();
            }
            catch(InterruptedException _ex)
            {
                ;
            }
            thread = null;
            tileSource = null;
            task = null;
        }
    }

    /**
     * Sends the request, starts run and blocks until run signals it has started. The caller must
     * hold lock, both for the wait and so that run's notify cannot come first. An interrupt
     * returns without waiting further.
     */
    public final void startTask(ServerEntry overlayentry)
    {
        tileSource = null;
        task = overlayentry;
        task.registerSelf();
        task.addTimedRecord(0);
        task.flush();
        thread = new Thread(this);
        thread.start();
        try
        {
            lock.wait();
        }
        catch(InterruptedException interruptedexception)
        {
            return;
        }
    }

    /**
     * Zoom-preview instance. lock, tasks and screen stay null here, since only the GameScreen
     * constructor creates them. Buttons exist only when LocationReporter allows them; the left
     * button sits at icon-size x and the right one at 0.
     */
    public ImageLoader(MapTileManager maptilemanager)
    {
        tileManager = maptilemanager;
        currentLevel = maptilemanager.getLevel();
        PreferenceStore.addListener(this);
        if(LocationReporter.isAllowed())
        {
            leftButton = new TextButton(getScreenX(), remainingWidth(), '\ued2f', '\ued30');
            rightButton = new TextButton(getBaseOffset(), remainingWidth(), '\ued31', '\ued32');
        } else
        {
            rightButton = null;
            leftButton = null;
        }
    }

    /**
     * Recomputes both button bounds from the current UIHelper metrics.
     */
    public void resetButtons()
    {
        if(LocationReporter.isAllowed())
        {
            UIHelper uihelper = UIHelper.getInstance();
            leftButton.setBounds(getScreenX(), remainingWidth(), uihelper.getIconSize(), uihelper.getTouchIconHeight());
            rightButton.setBounds(0, remainingWidth(), uihelper.getIconSize(), uihelper.getTouchIconHeight());
        }
    }

    public void disposeButtons()
    {
        if(LocationReporter.isAllowed())
        {
            rightButton.reset();
            leftButton.reset();
        }
    }

    public final void start()
    {
        if(started)
        {
            return;
        }
        started = true;
        wakeWaiters();
    }

    /**
     * Only acts while a preview is active.
     */
    public void deactivate()
    {
        // leaveFullscreen must run before reset, which nulls currentLevel.
        if(active)
        {
            leaveFullscreen();
            active = false;
            fullscreen = false;
            reset();
        }
    }

    /**
     * Ends the preview flag and calls AuthManager.clearPending once; repeat calls do nothing.
     */
    private void clearActive()
    {
        if(active)
        {
            active = false;
            AuthManager.clearPending();
        }
    }

    /**
     * A fresh preview, when none is active or the last one timed out, records the map centre and
     * level as both current and target. Every call then enters fullscreen and restarts the 1200 ms
     * deadline.
     */
    private void activate()
    {
        if(!active || timedOut)
        {
            reset();
            active = true;
            coordinate = tileManager.getCenter();
            currentLevel = tileManager.getLevel();
            targetLevel = currentLevel;
        }
        fullscreen = true;
        timedOut = false;
        deadline = System.currentTimeMillis() + 1200L;
    }

    /**
     * Ignored after a timeout, so a timed-out preview cannot be kept alive.
     */
    public void extendDeadline()
    {
        if(active && !timedOut)
        {
            deadline = System.currentTimeMillis() + 1200L;
        }
    }

    /**
     * Returns true only on the call that first passes the deadline. At that point the map leaves
     * fullscreen, keeping the picture, if the target is reached, or the preview is deactivated.
     * Later calls finish the reset once drawCached has dropped the picture.
     */
    public boolean checkTimeout()
    {
        if(active)
        {
            if(!timedOut)
            {
                if(System.currentTimeMillis() > deadline)
                {
                    if(isTargetReached())
                    {
                        leaveFullscreen();
                    } else
                    {
                        deactivate();
                    }
                    timedOut = true;
                    return true;
                }
            } else
            if(image == null)
            {
                active = false;
                fullscreen = false;
                reset();
            }
        }
        return false;
    }

    /**
     * Negative gives -512 per pass, positive 512, and zero stops turning. The deadline is set to
     * now, and run is woken only when the speed actually changes.
     */
    public final void setScrollDirection(int i)
    {
        if(i != 0)
        {
            clearActive();
            short word0;
            if(i < 0)
            {
                word0 = -512;
            } else
            {
                word0 = 512;
            }
            if(word0 != scrollSpeed)
            {
                deadline = System.currentTimeMillis();
                scrollSpeed = word0;
                wakeWaiters();
            }
        } else
        {
            scrollSpeed = 0;
        }
    }

    /**
     * Sizes are rounded down to even, so 241 becomes 240. The pixel buffer is reallocated only on
     * a change, with the old array released and a collection requested before the new allocation.
     */
    public void setSourceSize(int i, int j)
    {
        j &= -2;
        i &= -2;
        if(i != sourceWidth || j != sourceHeight)
        {
            sourceWidth = i;
            sourceHeight = j;
            subsampledPixels = null;
            System.gc();
            subsampledPixels = new int[i * j];
        }
    }

    /**
     * All four values are rounded down to even before refreshView uses them.
     */
    public final void setClipBounds(int i, int j, int k, int l)
    {
        synchronized(lock)
        {
            clipLeft = i & -2;
            sourceHeight = j & -2;
            clipRight = k & -2;
            clipBottom = l & -2;
            refreshView();
        }
    }

    /**
     * Wakes a single waiter: the run loop in sleepBriefly, or startTask.
     */
    private void wakeWaiters()
    {
        synchronized(lock)
        {
            lock.notify();
        }
    }

    /**
     * A findHit result of -2 consumes the event with no action, and 3 steps the zoom. The left
     * button goes to the next level and the right to the previous one. Returns true when either
     * button took the event.
     */
    public boolean handleButtonPress(PointerEvent flashstate, LocationReporter locationreporter)
    {
        if(leftButton == null || rightButton == null)
        {
            return false;
        }
        switch(leftButton.findHit(flashstate))
        {
        case -2: 
            return true;

        case 3:
            loadAdjacentFrame(false, locationreporter);
            return true;
        }
        switch(rightButton.findHit(flashstate))
        {
        case -2: 
            return true;

        case 3:
            loadAdjacentFrame(true, locationreporter);
            return true;
        }
        return false;
    }

    /**
     * A missing neighbouring level is null, which loadFrame refuses with a message.
     */
    public boolean loadAdjacentFrame(boolean flag, LocationReporter locationreporter)
    {
        activate();
        ZoomLevel zoomlevel;
        if(!flag)
        {
            zoomlevel = currentLevel.nextLevel();
        } else
        {
            zoomlevel = currentLevel.previousLevel();
        }
        return loadFrame(zoomlevel, locationreporter);
    }

    /**
     * The left button is enabled only when a next level exists below the centre's status code, and
     * the right button when a previous level exists. After reset nulls currentLevel, the map's own
     * level is used.
     */
    public void drawButtons(GraphicsContext graphicscontext)
    {
        if(LocationReporter.isAllowed())
        {
            boolean flag = LocationReporter.isAllowed();
            if(flag)
            {
                ZoomLevel zoomlevel;
                if(currentLevel != null)
                {
                    zoomlevel = currentLevel;
                } else
                {
                    zoomlevel = tileManager.getLevel();
                }
                if(zoomlevel.nextLevel() != null && zoomlevel.level < tileManager.getStatusCode(tileManager.getCenter()))
                {
                    setLeftEnabled(true);
                } else
                {
                    setLeftEnabled(false);
                }
                if(zoomlevel.previousLevel() != null)
                {
                    setRightEnabled(true);
                } else
                {
                    setRightEnabled(false);
                }
            }
            leftButton.render(graphicscontext, 0, 0);
            rightButton.render(graphicscontext, 0, 0);
        }
    }

    private void setLeftEnabled(boolean flag)
    {
        leftButton.enabled = flag;
    }

    private void setRightEnabled(boolean flag)
    {
        rightButton.enabled = flag;
    }

    /**
     * Draws the panorama's 64-pixel tiles into the k by l area, with i and j offsetting the
     * source. Column tiles wrap around the panorama's width. It returns 0 when every tile has a
     * layer, 1 when some do and 2 when none do. With a null graphics context it only counts
     * coverage.
     */
    public static int drawTileGrid(GraphicsContext graphicscontext, MapTileManager maptilemanager, int i, int j, int k, int l, int i1, int j1, boolean flag)
    {
        int k1 = maptilemanager.scaleWidth(i1);
        PlayerSession playersession = maptilemanager.playerSession;
        int l1 = maptilemanager.scaleWidth(i1);
        // Converts the heading to a panorama x: the fraction of a turn times the width. For
        // example, 0x4000 of 0x10000 at width 4096 gives 1024.
        int i2 = wrap(((j1 - maptilemanager.viewHeight) + 32768 & 0xffff) * l1 >> 16, l1);
        int j2 = (maptilemanager.scaleHeight(i1) >> 1) + j;
        // Padding that rounds the width up to a multiple of 64: a width of 1000 gives 24, so one
        // wrap spans 1024.
        int k2 = (64 - (k1 - 1) % 64) - 1;
        int l2 = k1 + k2;
        int i3 = maptilemanager.toChunkY(i1);
        if(graphicscontext != null)
        {
            graphicscontext.setClip(0, 0, k, l);
            graphicscontext.setColor(0);
            graphicscontext.fillRect(0, 0, k, l);
        }
        int k3 = j2;
        int j3;
        // A negative source y starts drawing lower in the target at row 0 of the panorama.
        if(k3 >= 0)
        {
            j3 = -(k3 % 64);
        } else
        {
            j3 = -k3;
            k3 = 0;
        }
        // flag1: every tile has a layer, flag3: at least one tile has a layer
        boolean flag1 = true;
        boolean flag3 = false;
        int l3 = wrap(i2 + i, k1);
        i2 = -(l3 % 64);
        if(graphicscontext != null && flag)
        {
            flag = true;
        } else
        {
            flag = false;
        }
        while(j3 < l) 
        {
            int k4 = k3 >> 6;
            // Stops past the last tile row that toChunkY reports.
            if(k4 >= i3)
            {
                break;
            }
            j2 = i2;
            int j4 = l3;
            for(; j2 < k;)
            {
                i = j4 >> 6;
                boolean flag2 = playersession.hasTileLayer(i1, i, k4, true);
                if(!flag2)
                {
                    flag1 &= false;
                } else
                {
                    flag3 |= true;
                }
                if(graphicscontext != null)
                {
                    ImageWrapper imagewrapper = playersession.getTileImage(i1, i, k4, flag);
                    if(imagewrapper != null)
                    {
                        graphicscontext.drawImage(imagewrapper, j2, j3);
                    }
                }
                j4 += 64;
                j2 += 64;
                // wrap around horizontally
                if(j4 >= l2)
                {
                    j4 = 0;
                    j2 -= k2;
                }
            }

            k3 += 64;
            j3 += 64;
        }
        if(!flag1)
        {
            return flag3 ? 1 : 2;
        } else
        {
            return 0;
        }
    }

    /**
     * Clamps the coordinates to the nearest edge pixel before reading.
     */
    private static int clampedPixel(int ai[], int i, int j, int k, int l)
    {
        if(k < 0)
        {
            k = 0;
        } else
        if(k >= i)
        {
            k = i - 1;
        }
        if(l < 0)
        {
            l = 0;
        } else
        if(l >= j)
        {
            l = j - 1;
        }
        return ai[k + l * i];
    }

    /**
     * Only on the first panorama with a preview coordinate, the heading becomes AuthManager.wrap
     * of the longitude and latitude differences from the panorama origin to that coordinate.
     */
    public void updateAngle(MapTileManager maptilemanager, boolean flag)
    {
        if(!flag || coordinate == null)
        {
            return;
        }
        Coordinate coordinate1 = coordinate;
        Coordinate coordinate2 = tileSource.origin;
        angle = AuthManager.wrap(coordinate1.longitude - coordinate2.longitude, coordinate1.latitude - coordinate2.latitude);
    }

    /**
     * True when tiles are present at the centre and at the top-left and bottom-right view corners
     * for the current level.
     */
    private boolean isInside()
    {
        Coordinate coordinate1 = coordinate.offset(-tileManager.viewWidth / 2, -tileManager.viewHeight / 2, currentLevel);
        Coordinate coordinate2 = coordinate.offset(tileManager.viewWidth / 2, tileManager.viewHeight / 2, currentLevel);
        if(tileManager.probeTile(coordinate, true) && tileManager.probeTile(coordinate1, true) && tileManager.probeTile(coordinate2, true))
        {
            return true;
        }
        return false;
    }

    private boolean canStart()
    {
        return !isActive() && tileSource != null && tileSource.playerSession.isTrafficComplete(tileSource);
    }

    public final boolean hasSource(boolean flag)
    {
        return getSourcePath(flag) != null;
    }

    /**
     * A request is pending until run takes its reply.
     */
    public final boolean isActive()
    {
        return task != null;
    }

    /**
     * Draws the arrow only when flag1 is set, at the horizontal centre and one sixth of the height
     * above the bottom. A 60 by 60 area puts it at (i + 30, j + 50).
     */
    public void drawLabel(GraphicsContext graphicscontext, int i, int j, int k, int l, boolean flag, int i1, boolean flag1)
    {
        if(flag1)
        {
            i += k / 2;
            j += l - l / 6;
            UIHelper.getInstance().drawStreetViewArrow(graphicscontext, i, j, 0, flag);
        }
    }

    /**
     * Backward adds 0x8000, a half turn. A null result means no panorama lies that way, which is
     * how hasSource reports false.
     */
    public String getSourcePath(boolean flag)
    {
        int i = angle;
        if(!flag)
        {
            i += 0x8000;
        }
        AuthManager authmanager = tileSource.getLevelFor(i);
        return authmanager == null ? null : authmanager.path;
    }

    /**
     * Brings i into [0, j) by repeated steps, so wrap(-10, 64) is 54. j must be positive.
     */
    private static int wrap(int i, int j)
    {
        for(; i < 0; i += j) { }
        for(; i >= j; i -= j) { }
        return i;
    }

    /**
     * ai must hold width times height values.
     */
    private static void copyPixels(ImageWrapper imagewrapper, int ai[])
    {
        int i = imagewrapper.getWidth();
        imagewrapper.getRgb(ai, 0, i, 0, 0, i, imagewrapper.getHeight());
    }

    /**
     * Derives a shift from i and sets two fields from the layout size shifted down plus one. For
     * example, a width of 100 with shift 2 gives 26.
     */
    private void setScale(int i)
    {
        elapsed = i;
        clipBottom = LineLayout.computeShift(i);
        scrollSpeed = (layout.totalWidth >> clipBottom) + 1;
        angle = (layout.totalHeight >> clipBottom) + 1;
    }

    /**
     * Panorama owner. It creates the monitors, the reply queue and the inner loader whose size
     * refreshView sets; the view starts at size zero.
     */
    public ImageLoader(GameScreen gamescreen, int i)
    {
        lock = new Object();
        scrollLock = new Object();
        tasks = new Vector();
        screen = gamescreen;
        nesting = NestingTracker.getInstance();
        innerLoader = new ImageLoader(this, i);
        fullscreen = false;
        angle = 0;
        clipLeft = 0;
        sourceHeight = 0;
        clipRight = 0;
        clipBottom = 0;
    }

    /**
     * Inner-loader form: it has no lock, task queue or tile manager.
     */
    public ImageLoader(ImageLoader imageloader)
    {
        authManager = LocationReporter.getInstance().getConverter();
        parent = imageloader;
        nesting = NestingTracker.getInstance();
    }

    private void showLoadingError()
    {
        screen.setTitle(LocationReporter.getStringById(322));
    }

    private void showStatus()
    {
        screen.setSubtitle(LocationReporter.getStringById(323));
    }

    private void leaveFullscreen()
    {
        fullscreen = false;
        tileManager.moveToLevel(currentLevel);
    }

    public final void resume()
    {
        paused = false;
        wakeWaiters();
    }

    public final void pause()
    {
        paused = true;
    }

    public void clearCache()
    {
        subsampledPixels = null;
        image = null;
    }

    private void reset()
    {
        image = null;
        currentLevel = null;
        coordinate = null;
        targetLevel = null;
        subsampledPixels = null;
    }

    public void registerSelf()
    {
        // Removes the preferences listener that the zoom constructor added.
        PreferenceStore.removeListener(this);
    }

    public String getTitle()
    {
        return title;
    }

    /** The caption set through GameScreen.setSubtitle; none until then. */
    public String getCaption()
    {
        return label;
    }

    public boolean isAnimated()
    {
        return false;
    }

    private static int getBaseOffset()
    {
        int i = 0;
        return i += 0;
    }

    /**
     * Needs targetLevel, which activate sets.
     */
    private boolean isTargetReached()
    {
        return targetLevel.isCoarserThan(currentLevel);
    }

    /**
     * Waits up to 100 ms while releasing lock; the caller must hold it. An interrupt only cuts the
     * wait short.
     */
    private void sleepBriefly()
    {
        try
        {
            lock.wait(100L);
        }
        catch(InterruptedException interruptedexception)
        {
            return;
        }
    }

    public ImageLoader(ImageLoader imageloader, int i)
    {
        this(imageloader);
        layout = new LineLayout(i);
    }

    /**
     * Jumps the preview straight to the level with index i.
     */
    public boolean loadByIndex(int i, LocationReporter locationreporter)
    {
        activate();
        return loadFrame(ZoomLevel.ofLevel(i), locationreporter);
    }

    public void clear()
    {
        clearCache();
    }
}
