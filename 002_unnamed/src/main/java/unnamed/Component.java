package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A node of the vector overlay drawn over map tiles (traffic lines, routes, markers): a path
 * built with moveTo/lineTo in 1/256 pixels, a stroked or filled shape, a colour paint, a
 * bounding box, or the 128x128 canvas that renders a {@link ComponentGroup} onto a tile image.
 * Route.drawRoute draws into it through beginPath/drawSegment/drawPolyline/drawMarker/drawLabel.
 */
public class Component {

    /** Node kinds: a stroked path, an ellipse marker, a group (see ComponentGroup). */
    public static final int KIND_PATH = 0;
    public static final int KIND_MARKER = 1;
    public static final int KIND_GROUP = 2;

    /** Stroke width used when none is given: one pixel, in 1/256 pixels. */
    public static final int defaultStyle = 256;

    public int kind;
    /** ARGB colour of the stroke, fill or paint. */
    public int color;
    /** Outline colour of a marker or path, -1 for none. */
    public int outline = -1;
    /** Stroke width in 1/256 pixels. */
    public int style = defaultStyle;
    public Component background;
    public int preferredWidth;
    public int preferredHeight;
    public int columns;
    public int rows;
    public EmptyTile placeholder;
    public boolean visible = true;
    public Component parent;

    /** The points of this node: commands 1 = move, 2 = line. */
    public VectorPath path;
    public boolean attached = true;
    public boolean smooth;
    public boolean filled;
    public boolean closed;

    /** Bounds of a box node, or of a marker. */
    public int left;
    public int top;
    public int right;
    public int bottom;

    /** Maps canvas points to paint space and to path space (identity; render canvases and boxes only). */
    public MathUtil transform;
    public MathUtil pathTransform;

    /** The stroked shapes this canvas collected. */
    public ComponentGroup shape;
    /** Sub-paths created with createChild. */
    private final Vector parts = new Vector();

    /** Size of a render canvas, and whether it is free to render. */
    public int width;
    public int height;
    public boolean ready;
    private Graphics graphics;
    /** The image being rendered, for the markers blended into it. */
    private Image target;

    public Component() {
    }

    /** A plain colour paint. */
    public Component(int color) {
        this.color = color;
    }

    /** A path canvas: sub-paths are made with createChild and stroked into shape. */
    public Component(boolean smooth, boolean filled, boolean closed) {
        this.smooth = smooth;
        this.filled = filled;
        this.closed = closed;
        this.path = new VectorPath(16);
        this.shape = new ComponentGroup();
    }

    /** A render canvas of the given size in pixels. */
    public Component(int width, int height) {
        this.width = width;
        this.height = height;
        this.right = width;
        this.bottom = height;
        this.ready = true;
        this.transform = new MathUtil(65536, 0, 0, 65536, 0, 0);
        this.pathTransform = new MathUtil(65536, 0, 0, 65536, 0, 0);
    }

    /** A box. */
    public Component(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.transform = new MathUtil(65536, 0, 0, 65536, 0, 0);
        this.pathTransform = new MathUtil(65536, 0, 0, 65536, 0, 0);
    }

    /** A new empty sub-path of this canvas. */
    public Component createChild() {
        Component child = new Component();
        child.path = new VectorPath(16);
        child.smooth = this.smooth;
        addChild(child);
        return child;
    }

    public void addChild(Component child) {
        child.parent = this;
        parts.addElement(child);
    }

    public void moveTo(int x, int y) {
        if (path == null) {
            path = new VectorPath(16);
        }
        path.addCommand(x, y, (byte) 1);
    }

    public void lineTo(int x, int y) {
        if (path == null || path.count == 0) {
            moveTo(x, y);
            return;
        }
        path.addCommand(x, y, (byte) 2);
    }

    /** Adds the points of the sub-path to the shapes, stroked in color with width in 1/256 pixels. */
    public void stroke(Component source, int color, int width) {
        if (source.path == null || source.path.count < 2) {
            return;
        }
        Component stroked = new Component();
        stroked.kind = KIND_PATH;
        stroked.path = source.path;
        stroked.color = color;
        stroked.style = width;
        stroked.smooth = source.smooth;
        shapes().addChild(stroked, -1);
    }

    private ComponentGroup shapes() {
        if (shape == null) {
            shape = new ComponentGroup();
        }
        return shape;
    }

    // ------------------------------------------------------------ drawing target of Route.drawRoute

    private Component openPath;

    /** Starts a path in plain pixels; thickness in pixels, outline -1 for none. */
    public void beginPath(int color, int thickness, int outline) {
        openPath = new Component();
        openPath.kind = KIND_PATH;
        openPath.path = new VectorPath(16);
        openPath.color = color;
        openPath.outline = outline;
        openPath.style = thickness << 8;
    }

    /** A segment from from to to; jump starts it without joining the previous one. */
    public void drawSegment(int[] to, int[] from, boolean jump) {
        if (openPath == null) {
            return;
        }
        if (jump || openPath.path.count == 0) {
            openPath.moveTo(from[0] << 8, from[1] << 8);
        }
        openPath.lineTo(to[0] << 8, to[1] << 8);
    }

    public void endPath() {
        if (openPath != null && openPath.path.count > 1) {
            shapes().addChild(openPath, -1);
        }
        openPath = null;
    }

    /** Each line holds points packed as x in the high and y in the low 32 bits. */
    public void drawPolyline(long[][] lines, int color, int thickness, int outline) {
        for (int i = 0; i < lines.length; i++) {
            long[] line = lines[i];
            if (line == null || line.length < 2) {
                continue;
            }
            beginPath(color, thickness, outline);
            for (int k = 0; k < line.length; k++) {
                int x = Route.high32(line[k]) << 8;
                int y = Route.low32(line[k]) << 8;
                if (k == 0) {
                    openPath.moveTo(x, y);
                } else {
                    openPath.lineTo(x, y);
                }
            }
            endPath();
        }
    }

    /** An ellipse of w by h pixels centred on cx, cy; fill or border -1 leaves that part out. */
    public void drawMarker(int cx, int cy, int w, int h, int thickness, int fill, int border) {
        Component marker = new Component(cx - w / 2, cy - h / 2, cx + (w + 1) / 2, cy + (h + 1) / 2);
        marker.kind = KIND_MARKER;
        marker.color = fill;
        marker.outline = border;
        marker.style = thickness << 8;
        shapes().addChild(marker, -1);
    }

    /** A step dot at x, y: fill is the step colour (start, stop, end), border its outline. */
    public void drawLabel(int x, int y, int fill, int border) {
        drawMarker(x, y, 7, 7, 1, fill, border);
    }

    /** The overlay a route filter draws on the tile, or null when it draws nothing there. */
    public static Component forRoute(Route filter, TileKey key) {
        Component target = new Component(false, false, false);
        filter.drawRoute(target, key.pixelX(), key.pixelY(), 128, 128, key.zoom);
        return hasContent(target.shape) ? target.shape : null;
    }

    public static boolean hasContent(ComponentGroup group) {
        return group != null && group.count > 0;
    }

    // ------------------------------------------------------------ rendering

    /** Draws the base image, then the group on top, into a new image of this canvas's size. */
    public ImageWrapper render(ImageWrapper base, ComponentGroup group) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        if (base != null) {
            g.drawImage(base.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        ready = false;
        graphics = g;
        target = image;
        group.applyToChildren(this);
        graphics = null;
        target = null;
        ready = true;
        return new ImageWrapper(image);
    }

    /** A leaf draws itself on the canvas being rendered. */
    public void applyToChildren(Component canvas) {
        if (visible) {
            canvas.paintNode(this);
        }
    }

    private void paintNode(Component node) {
        Graphics g = graphics;
        if (g == null) {
            return;
        }
        if (node.kind == KIND_MARKER) {
            int w = node.right - node.left;
            int h = node.bottom - node.top;
            if (node.color != -1) {
                if (!blendEllipse(node.left, node.top, w, h, node.color, false)) {
                    g.setColor(node.color & 0xFFFFFF);
                    g.fillArc(node.left, node.top, w, h, 0, 360);
                }
            }
            if (node.outline != -1) {
                if (!blendEllipse(node.left, node.top, w, h, node.outline, true)) {
                    g.setColor(node.outline & 0xFFFFFF);
                    g.drawArc(node.left, node.top, w, h, 0, 360);
                }
            }
        } else if (node.path != null) {
            int thickness = Math.max(1, node.style >> 8);
            if (node.outline != -1) {
                strokePath(g, node.path, node.outline, thickness + 2);
            }
            strokePath(g, node.path, node.color, thickness);
        }
    }

    /**
     * A colour with an alpha between 1 and 254 (e.g. 0x200000FF) is see-through: the ellipse, or
     * its one-pixel ring, is blended into the image. False when the colour is opaque (an alpha of
     * 0 or 255, as plain RGB values have) or there is no image, so it is drawn as is.
     */
    private boolean blendEllipse(int left, int top, int w, int h, int argb, boolean ring) {
        int alpha = (argb >>> 24) & 0xFF;
        if (target == null || alpha == 0 || alpha == 0xFF || w <= 0 || h <= 0) {
            return false;
        }
        int x0 = Math.max(0, left);
        int y0 = Math.max(0, top);
        int x1 = Math.min(target.getWidth(), left + w);
        int y1 = Math.min(target.getHeight(), top + h);
        if (x0 >= x1 || y0 >= y1) {
            return true;
        }
        int cw = x1 - x0;
        int[] pixels = new int[cw * (y1 - y0)];
        target.getRGB(pixels, 0, cw, x0, y0, cw, y1 - y0);
        // Inside the ellipse when ((2x - w) / w)^2 + ((2y - h) / h)^2 <= 1, in integers.
        // The ring leaves out the ellipse one pixel smaller all round, of the same centre.
        long ww = (long) w * w;
        long hh = (long) h * h;
        long iw = (long) Math.max(0, w - 2) * Math.max(0, w - 2);
        long ih = (long) Math.max(0, h - 2) * Math.max(0, h - 2);
        for (int y = y0; y < y1; y++) {
            long dy = 2L * (y - top) + 1 - h;
            for (int x = x0; x < x1; x++) {
                long dx = 2L * (x - left) + 1 - w;
                if (dx * dx * hh + dy * dy * ww > ww * hh
                        || (ring && dx * dx * ih + dy * dy * iw < iw * ih)) {
                    continue;
                }
                int i = (y - y0) * cw + (x - x0);
                int p = pixels[i];
                int r = (((argb >> 16) & 0xFF) * alpha + ((p >> 16) & 0xFF) * (255 - alpha)) / 255;
                int gr = (((argb >> 8) & 0xFF) * alpha + ((p >> 8) & 0xFF) * (255 - alpha)) / 255;
                int b = ((argb & 0xFF) * alpha + (p & 0xFF) * (255 - alpha)) / 255;
                pixels[i] = 0xFF000000 | (r << 16) | (gr << 8) | b;
            }
        }
        graphics.drawRGB(pixels, 0, cw, x0, y0, cw, y1 - y0, false);
        return true;
    }

    private static void strokePath(Graphics g, VectorPath path, int color, int thickness) {
        g.setColor(color & 0xFFFFFF);
        int lastX = 0;
        int lastY = 0;
        for (int i = 0; i < path.count; i++) {
            int x = path.offsets[i] >> 8;
            int y = path.lengths[i] >> 8;
            if (path.commands[i] == 2) {
                thickLine(g, lastX, lastY, x, y, thickness);
            }
            lastX = x;
            lastY = y;
        }
    }

    /** A line thickness pixels wide: parallel lines across the lesser axis. */
    private static void thickLine(Graphics g, int x1, int y1, int x2, int y2, int thickness) {
        boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
        int first = -(thickness - 1) / 2;
        for (int d = first; d < first + thickness; d++) {
            if (steep) {
                g.drawLine(x1 + d, y1, x2 + d, y2);
            } else {
                g.drawLine(x1, y1 + d, x2, y2 + d);
            }
        }
    }

    /** Sets one pixel of the canvas being rendered, at a point in 1/256 pixels. */
    public void plot(int x, int y) {
        if (graphics != null) {
            graphics.setColor(color & 0xFFFFFF);
            graphics.fillRect(x >> 8, y >> 8, 1, 1);
        }
    }

    /** Like plot, with the colour taken half way to white (MIDP drawing has no alpha). */
    public void plotBlended(int x, int y) {
        if (graphics != null) {
            int r = ((color >> 16 & 255) + 255) >> 1;
            int gr = ((color >> 8 & 255) + 255) >> 1;
            int b = ((color & 255) + 255) >> 1;
            graphics.setColor(r, gr, b);
            graphics.fillRect(x >> 8, y >> 8, 1, 1);
        }
    }
}
