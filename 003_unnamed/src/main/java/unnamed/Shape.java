/*
 * Combines three roles in one class. As a rectangle it offers union, intersection, overlap and
 * point inclusion, with minX at Integer.MIN_VALUE marking it empty. As a paint it keeps its colour
 * in minX. As a scene node it gathers polygons, diamonds and ellipses as FocusableWidget children,
 * using coordinates shifted left by 8 into fixed point. Shape(int, int) builds a surface and calls
 * updateTransform, which fits a scale, resets bounds and calls updateBounds. updateBounds pads and
 * clamps the dirty area, fills it and asks the parent to render; render copies style values to the
 * StrokeRasterizer, each getter falling back along the next chain.
 */
package unnamed;

public class Shape implements Runnable {

	/**
	 * Assigned as indices by createNode when fillMode is 1; render then passes it to the
	 * rasterizer as its dashPattern.
	 */
	private static final int[] DEFAULT_PATTERN = {
		1280, 512
	};

	/**
	 * Shared colour-0 paint; createNode compares maskOpacity against this exact instance, so only
	 * EMPTY itself, not another colour-0 paint, leaves minY unset.
	 */
	public static final Shape EMPTY = new Shape(0);

	static {
		new Shape(0);
		new Shape(0);
	}

	/**
	 * Drawing surface sized by Shape(int, int); drawTo uses its xs array as the pixel buffer it
	 * renders into.
	 */
	private VectorShape target;
	public WidgetGroup children;
	public VectorShape path;
	/**
	 * Dirty rectangle: updateBounds consumes and clears it, and copyBoundsToChild resets it to
	 * cover the whole surface extent.
	 */
	public Shape bounds;
	public Shape clipBounds;
	public FixedVector combinedTransform;
	/**
	 * Set by updateTransform; updateBounds calls parent.render(this) after filling the clip
	 * region.
	 */
	public Shape parent;
	public StrokeRasterizer rasterizer;
	/**
	 * Fallback chain: the getters below and collectTransforms continue into next when this node
	 * lacks a value.
	 */
	public WidgetGroup next;
	/**
	 * The int fields change meaning by role: rectangle corners, the paint colour in minX, the
	 * surface width in maxX and height in minX, or node style values that render hands to the
	 * rasterizer.
	 */
	public int minY;
	public Shape clipShape;
	public Shape outline;
	public int[] indices;
	public int maxX;
	public int pivot;
	public int minX;
	public int maxY;
	public FixedVector localTransform;
	public boolean identity;
	public boolean curved;

	/** The paint's transform from shape to screen space, and its inverse for image sampling. */
	public FixedVector transform;
	public FixedVector imageTransform;
	/** True when the paint colour is not opaque. */
	public boolean hasAlpha;

	/** Sets the paint transform before the paint is used for a fill or stroke. */
	public void setTransform(FixedVector matrix) {
		this.transform = matrix;
		this.imageTransform = matrix.invert();
		// Tests bits 24 to 31 of the colour in minX: 0xFF336699 gives 255 and false, 0x80336699
		// gives 128 and true.
		this.hasAlpha = (minX >>> 24 & 255) != 255;
	}

	public Shape(int num) {
		this.minX = num;
	}

	/**
	 * Path-owning node used through Shape(MenuTask) and createEmpty, so moveTo and lineTo have a
	 * path without startPoly.
	 */
	private Shape(boolean aBool1317, boolean aBool1316, boolean aBool1315, boolean aBool1314, boolean aBool1313) {
		path = new VectorShape(8);
	}

	/**
	 * Surface setup: a rasterizer, empty bounds and clipBounds, and a fresh localTransform that
	 * updateTransform compares against.
	 */
	public Shape(boolean aBool1318, boolean aBool1319) {
		rasterizer = new StrokeRasterizer(false);
		bounds = new Shape(false, false, false, false);
		clipBounds = new Shape(false, false, false, false);
		localTransform = new FixedVector(false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public Shape() {
		identity = true;
		localTransform = new FixedVector(false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	/**
	 * Group node as filled by fromModel: polygons, paths and ellipses go to children, squares from
	 * addSquare to next.
	 */
	public Shape(boolean aBool1321) {
		children = new WidgetGroup();
		next = new WidgetGroup();
	}

	public Shape(boolean aBool1322, boolean aBool1323, boolean aBool1324) {
		children = new WidgetGroup();
	}

	/**
	 * All four corners at Integer.MIN_VALUE, which isEmpty reads as empty; only minX is checked.
	 */
	public Shape(boolean aBool1325, boolean aBool1326, boolean aBool1327, boolean aBool1328) {
		maxY = Integer.MIN_VALUE;
		maxX = Integer.MIN_VALUE;
		minY = Integer.MIN_VALUE;
		minX = Integer.MIN_VALUE;
	}

	public Shape(Shape other) {
		minX = other.minX;
		minY = other.minY;
		maxX = other.maxX;
		maxY = other.maxY;
	}

	public Shape createEmpty() {
		return new Shape((MenuTask) null);
	}

	public void run() {
	}

	public Shape(MenuTask whatever) {
		this(false, false, false, false, false);
	}

	public Shape(Marker marker) {
	}

	/**
	 * Needs an open path, from startPoly or the path-owning constructor; endPoly sets path to
	 * null.
	 */
	public void moveTo(int x, int y) {
		path.moveTo(x, y);
	}

	public void lineTo(int x, int y) {
		path.lineTo(x, y);
	}

	public void clearBounds() {
		// 0x80000000 is Integer.MIN_VALUE, the same empty marker isEmpty tests.
		maxY = minY = maxX = minX = 0x80000000;
	}

	/**
	 * Pads the dirty rectangle by 2 on every side, clamps it to 0 and to the surface extent (maxY
	 * for x, minY for y), and empties it if no area is left. Example: bounds x 10..20, y 5..8 with
	 * maxY 16 and minY 6 give x 8..16 and y 3..6.
	 */
	public void updateBounds() {
		if (bounds.isEmpty()) {
			return;
		}
		if (1 != 0) {
			clipBounds = new Shape(bounds);
			clipBounds.minX -= 2;
			clipBounds.maxX += 2;
			clipBounds.minY -= 2;
			clipBounds.maxY += 2;
			clipBounds.minX = StrokeRasterizer.maxInt(clipBounds.minX, 0);
			clipBounds.maxX = StrokeRasterizer.minInt(clipBounds.maxX, maxY);
			clipBounds.minY = StrokeRasterizer.maxInt(clipBounds.minY, 0);
			clipBounds.maxY = StrokeRasterizer.minInt(clipBounds.maxY, minY);
			if (clipBounds.minX >= clipBounds.maxX || clipBounds.minY >= clipBounds.maxY) {
				clipBounds.clearBounds();
			}
		} else {
			clipBounds = new Shape(0, 0, maxY, minY);
		}
		// Cleared here so that later changes accumulate from empty; the padded copy in clipBounds
		// is what gets drawn.
		bounds.clearBounds();
		if (clipBounds.isEmpty()) {
			return;
		}
		int[] indices = rasterizer.dashPattern;
		if (0 == 0) {
		} else {
			clipBounds.minX = 0;
			clipBounds.maxX = maxY;
		}
		// The rasterizer fills the clip region first, then the parent renders this node over it.
		rasterizer.fillRegion(clipBounds);
		if (parent != null) {
			parent.render(this);
		}
	}

	/**
	 * Starts from a fresh FixedVector and concatenates this node's localTransform, then each next
	 * node's in turn; nodes without one are skipped.
	 */
	public final FixedVector collectTransforms() {
		FixedVector rv = new FixedVector(false, false, false, false, false, false, false, false, false, false, false, false, false);
		for (Shape shape = this; shape != null; shape = shape.next) {
			if (shape.localTransform != null) {
				rv.concatenate(shape.localTransform);
			}
		}
		return rv;
	}

	/**
	 * Projects (x, y) onto (minY, maxX) and its negation, divides by pivot twice, drops 8
	 * fractional bits and maps the pair into 0..256 with clampToRange.
	 */
	public int getRotation(int x, int y) {
		int numerator = StrokeRasterizer.fixedDivide(StrokeRasterizer.fixedMultiply(x - 0, minY) + StrokeRasterizer.fixedMultiply(y - 0, maxX), pivot);
		int denominator = StrokeRasterizer.fixedDivide(StrokeRasterizer.fixedMultiply(0 - x, minY) + StrokeRasterizer.fixedMultiply(0 - y, maxX), pivot);
		return clampToRange(StrokeRasterizer.fixedDivide(numerator, pivot) >> 8, StrokeRasterizer.fixedDivide(denominator, pivot) >> 8);
	}

	public int getDirection(int dx, int dy) {
		// y is passed as 0, so only the range clamp on x applies.
		return clampToRange(StrokeRasterizer.fixedDivide(StrokeRasterizer.lerpAngle(dx - 0, dy - 0), pivot) >> 8, 0);
	}

	/**
	 * As written, y above 256 sets x to 0, then x is held within 0..256: (300, 0) gives 256, (-5,
	 * 0) gives 0, (100, 300) gives 0.
	 */
	private int clampToRange(int x, int y) {
		if (StrokeRasterizer.absInt(x) > 512 && 0 != 0) {
			x &= 255;
		}
		if (y > 256) {
			if (0 == 2) {
				x += 256;
				if (x < 0) {
					x += 256;
				}
			} else if (0 == 1) {
				x = -x;
			} else {
				x = 0;
			}
		}
		if (x > 256) {
			if (0 == 2) {
				x -= 256;
			} else if (0 == 1) {
				x = 512 - x;
			} else {
				x = 256;
			}
		}
		if (x < 0) {
			x = 0;
		}
		if (x > 256) {
			x = 256;
		}
		return x;
	}

	/**
	 * Orders each corner pair, so (5, 9, 1, 2) yields x 1..5 and y 2..9.
	 */
	public Shape(int x1, int y1, int x2, int y2) {
		if (x1 >= x2) {
			minX = x2;
			maxX = x1;
		} else {
			minX = x1;
			maxX = x2;
		}
		if (y1 < y2) {
			minY = y1;
			maxY = y2;
		} else {
			minY = y2;
			maxY = y1;
		}
	}

	/**
	 * Width goes to maxX and height to minX, which drawTo checks against the image;
	 * updateTransform sets parent, so it is cleared afterwards.
	 */
	public Shape(int x, int y) {
		this(false, false);
		maxX = x;
		minX = y;
		target = new VectorShape(maxX, minX);
		updateTransform(new WidgetGroup(false), new VectorShape(maxX, minX));
		parent = null;
	}

	/**
	 * Defers along next; the last shape in the chain returns 0.
	 */
	public final int getLayer() {
		if (0 == 0) {
			if (next == null) {
				return 0;
			}
			return next.getLayer();
		}
		return 0;
	}

	public boolean overlaps(Shape other) {
		// Edges are inclusive, so rectangles that only touch (maxX equal to other.minX) count as
		// overlapping.
		if (minX > other.maxX || other.minX > maxX || minY > other.maxY || other.minY > maxY) {
			return false;
		}
		return true;
	}

	public boolean isEmpty() {
		boolean empty;
		if (minX == 0x80000000) {
			empty = true;
		} else {
			empty = false;
		}
		return empty;
	}

	/**
	 * An empty other changes nothing; an empty this takes other's corners, since min/max against
	 * the MIN_VALUE marker would give wrong bounds.
	 */
	public void union(Shape other) {
		if (other.isEmpty()) {
			return;
		}
		if (isEmpty()) {
			minX = other.minX;
			maxX = other.maxX;
			minY = other.minY;
			maxY = other.maxY;
		} else {
			minX = StrokeRasterizer.minInt(minX, other.minX);
			maxX = StrokeRasterizer.maxInt(maxX, other.maxX);
			minY = StrokeRasterizer.minInt(minY, other.minY);
			maxY = StrokeRasterizer.maxInt(maxY, other.maxY);
		}
	}

	/**
	 * Reads the point's x from m02 and its y from m10; an empty rectangle becomes a single point.
	 */
	public void include(FixedVector point) {
		if (isEmpty()) {
			minX = maxX = point.m02;
			minY = maxY = point.m10;
			return;
		}
		if (point.m02 >= minX) {
			if (point.m02 > maxX) {
				maxX = point.m02;
			}
		} else {
			minX = point.m02;
		}
		if (point.m10 >= minY) {
			if (point.m10 > maxY) {
				maxY = point.m10;
			}
		} else {
			minY = point.m10;
		}
	}

	/**
	 * Takes the larger minimums and smaller maximums; the four-int constructor then reorders each
	 * pair, so min never ends above max.
	 */
	public Shape intersect(Shape other) {
		int newMinX = StrokeRasterizer.maxInt(minX, other.minX);
		int newMinY = StrokeRasterizer.maxInt(minY, other.minY);
		int newMaxX = StrokeRasterizer.minInt(maxX, other.maxX);
		int newMaxY = StrokeRasterizer.minInt(maxY, other.maxY);
		return new Shape(newMinX, newMinY, newMaxX, newMaxY);
	}

	/**
	 * Null gives false; an EmptyWidgetGroup or FocusableWidget gives true at once, and a
	 * WidgetGroup is searched depth-first, stopping at the first match.
	 */
	public static boolean hasCurves(Shape shape) {
		if (shape == null) {
			return false;
		}
		if (shape instanceof EmptyWidgetGroup || shape instanceof FocusableWidget) {
			return true;
		}
		if (shape instanceof WidgetGroup) {
			WidgetGroup widgetGroup = (WidgetGroup) shape;
			for (int i = 0; i < widgetGroup.children.length; i++) {
				if (hasCurves(widgetGroup.children[i])) {
					return true;
				}
			}
		}
		return false;
	}

	public Shape getClipBounds() {
		return clipBounds;
	}

	public void initTransform(FixedVector matrix) {
		maxY = 0;
		int renderingHint = 0;
		switch (renderingHint) {
			default:
				break;
			case 3:
			case 4:
				minX = -256;
				combinedTransform = matrix.invert();
				return;
			case 1:
			case 2:
				localTransform = new FixedVector(matrix);
				localTransform.concatenate(null);
				localTransform = localTransform.invert();
				minY = 0 - 0;
				maxX = 0 - 0;
				pivot = StrokeRasterizer.lerpAngle(minY, maxX);
		}
	}

	/**
	 * drawTile fills a fresh group node; if it produced any polygons, the square group is added as
	 * one more child, else null is returned even when squares exist.
	 */
	public static Shape fromModel(Codec model, MapTile s) {
		Shape templateNode = new Shape(false);
		model.drawTile(templateNode, s.getWorldX(), s.getWorldY(), 128, 128, s.tileData);
		if (templateNode.children.children.length > 0) {
			if (templateNode.next.children.length > 0) {
				templateNode.children.addChild(templateNode.next, -1);
			}
			return templateNode.children;
		}
		return null;
	}

	/**
	 * Image width and height must equal the surface's maxX and minX. A clip shape with nothing
	 * drawable returns the image unchanged; otherwise it renders into the shared pixel buffer and
	 * builds a new image from it.
	 */
	public synchronized GameImage drawTo(GameImage image, Shape clipShape) {
		if (image.getWidth() != maxX) {
			throw new IllegalArgumentException(String.valueOf(image.getWidth()));
		}
		if (image.getHeight() != minX) {
			throw new IllegalArgumentException(String.valueOf(image.getHeight()));
		}
		if (!hasCurves(clipShape)) {
			return image;
		}
		int[] pixels = target.xs;
		PixelBufferView renderTarget = new PixelBufferView(image, pixels);
		renderTarget.addChild(clipShape, -1);
		updateTransform(renderTarget, target);
		// The synchronized method guards target.xs, which every call renders into before copying
		// it out here.
		image = LocationReporter.getInstance().getDeviceStore().createImage(pixels, image.getWidth(), image.getHeight(),
				0 != 0);
		parent = null;
		return image;
	}

	/**
	 * Grid points become fixed point by shifting left 8; the start point is moved to only when
	 * passedBln is set.
	 */
	public void setPolyPoints(int[] point, int[] start, boolean passedBln) {
		if (passedBln) {
			path.moveTo(start[0] << 8, start[1] << 8);
		}
		path.lineTo(point[0] << 8, point[1] << 8);
	}

	/**
	 * Sizes go to fixed point before halving, so centre (10, 20) with width 4 and height 2 gives a
	 * 1024 by 512 box at (2048, 4864); rotation becomes the fill paint and opacity the mask paint.
	 */
	public void addEllipse(int centerX, int centerY, int width, int height, int offset, int rotation, int opacity) {
		height <<= 8;
		width <<= 8;
		Shape ellipseNode = createNode(
				VectorShape.createRoundedRect((centerX << 8) - width / 2, (centerY << 8) - height / 2, width, height),
				new Shape(rotation), offset, 0, new Shape(opacity));
		children.addChild(ellipseNode, -1);
	}

	public void addSquare(int x, int y, int w1, int tag) {
		// Only positions from -4 to 132 on each axis are drawn.
		if (x <= -5 || x >= 133 || y <= -5 || y >= 133) {
			return;
		}
		WidgetGroup poly = next;
		Shape paint = new Shape(w1);
		Shape fill = new Shape(tag);
		FocusableWidget square = new FocusableWidget();
		square.curved = true;
		FocusableWidget diamond = square;
		// Diamond with half-diagonal 1280, which is 5 units in fixed point, built at the origin
		// and moved to (x << 8, y << 8) by the translation below.
		VectorShape shape = new VectorShape(1);
		shape.moveTo(-1280, 0);
		shape.lineTo(0, -1280);
		shape.lineTo(1280, 0);
		shape.lineTo(0, 1280);
		shape.closeSubpath();
		diamond.setOwner(shape);
		VectorShape diamondShape = shape;
		diamond.outline = fill;
		diamond.maxX = 384;
		diamond.clipShape = paint;
		FixedVector translation = new FixedVector(false, false, false, false, false, false, false, false, false, false,
				false, false, false);
		translation.lineTo(x << 8, y << 8);
		FixedVector transform = translation;
		diamond.bounds = diamondShape.getBounds();
		diamond.localTransform = transform;
		poly.addChild(diamond, -1);
	}

	/**
	 * Only one poly may be open; fillMode and joinLimit wait in minY and maxY until endPoly passes
	 * them to createNode.
	 */
	public void startPoly(int primaryColor, int fillMode, int joinLimit) {
		if (path != null) {
			throw new IllegalStateException("Previous poly not ended.");
		}
		path = new VectorShape(1);
		outline = new Shape(primaryColor);
		minY = fillMode;
		maxY = joinLimit;
	}

	/**
	 * Reuses another shape's path as is; one particular colour value goes in at position 1, every
	 * other with -1 as elsewhere.
	 */
	public void addPath(Shape sh, int color, int offset) {
		FocusableWidget poly = new FocusableWidget();
		poly.curved = true;
		VectorShape shape1 = sh.path;
		poly.setOwner(shape1);
		VectorShape shape = shape1;
		poly.clipShape = EMPTY;
		poly.outline = new Shape(color);
		poly.bounds = shape.getBounds();
		poly.maxX = offset;
		children.addChild(poly, (color == 1624363473) ? 1 : -1);
	}

	/**
	 * Each long is one packed point unpacked by Codec; every inner array is one closed ring, and
	 * all rings share one VectorShape.
	 */
	public void addPolygon(long[][] polygons, int bg, int sides, int tri) {
		int count = polygons.length;
		VectorShape shape = new VectorShape(1);
		for (int polygon = 0; polygon < count; polygon++) {
			shape.moveTo(Codec.unpackX(polygons[polygon][0]) << 8, Codec.unpackY(polygons[polygon][0]) << 8);
			int point = 1;
			int length = polygons[polygon].length;
			while (point < length) {
				shape.lineTo(Codec.unpackX(polygons[polygon][point]) << 8, Codec.unpackY(polygons[polygon][point]) << 8);
				point++;
			}
			shape.closeSubpath();
		}
		Shape poly2 = createNode(shape, new Shape(bg), sides, 0, new Shape(tri));
		if (poly2 != null) {
			children.addChild(poly2, -1);
		}
	}

	/**
	 * path is reset to null even when nothing was added, so the next startPoly is allowed.
	 */
	public void endPoly() {
		if (path == null) {
			throw new IllegalStateException("Poly not started.");
		}
		if (path.pointCount > 0) {
			Shape poly = createNode(path, outline, minY, maxY, EMPTY);
			if (poly != null) {
				children.addChild(poly, -1);
			}
		}
		path = null;
	}

	/**
	 * Fewer than two points gives null. ringMode becomes maxX in fixed point, any mask other than
	 * EMPTY sets minY to 2, and fillMode 1 adds DEFAULT_PATTERN; render reads these as joinLimit,
	 * fillMode and dashPattern.
	 */
	private static Shape createNode(VectorShape shape, Shape fillColor, int ringMode, int fillMode,
			Shape maskOpacity) {
		if (shape.pointCount > 1) {
			FocusableWidget poly = new FocusableWidget();
			poly.curved = true;
			poly.setOwner(shape);
			poly.clipShape = maskOpacity;
			poly.outline = fillColor;
			if (maskOpacity != EMPTY) {
				poly.minY = 2;
			}
			poly.bounds = shape.getBounds();
			poly.maxX = ringMode << 8;
			if (fillMode == 1) {
				poly.indices = DEFAULT_PATTERN;
			}
			return poly;
		}
		return null;
	}

	/**
	 * Fits the source extent (maxX by minX) into the destination (maxY by minY) with one scale,
	 * the smaller per-axis ratio with each extent at least 16, then aligns centres. A 100 by 50
	 * source and 200 by 200 destination compare 25600 by 12800 against 51200 each, and the x ratio
	 * scales both axes.
	 */
	private void updateTransform(WidgetGroup parent, VectorShape shape) {
		Shape oldVectorData = new Shape(0, 0, maxX << 8, minX << 8);
		Shape newVectorData = new Shape(0, 0, maxY << 8, minY << 8);
		FixedVector xform = new FixedVector(false, false, false, false, false, false, false, false, false, false, false,
				false, false);
		xform.m00 = StrokeRasterizer
				.fixedDivide(StrokeRasterizer.maxInt(newVectorData.maxX - newVectorData.minX, 16),
						StrokeRasterizer.maxInt(oldVectorData.maxX - oldVectorData.minX, 16));
		xform.m11 = StrokeRasterizer
				.fixedDivide(StrokeRasterizer.maxInt(newVectorData.maxY - newVectorData.minY, 16),
						StrokeRasterizer.maxInt(oldVectorData.maxY - oldVectorData.minY, 16));
		xform.m00 = xform.m11 = StrokeRasterizer.minInt(xform.m00, xform.m11);
		int oldCenterX = (oldVectorData.minX + oldVectorData.maxX) / 2;
		int newCenterX = (newVectorData.minX + newVectorData.maxX) / 2;
		int oldCenterY = (oldVectorData.minY + oldVectorData.maxY) / 2;
		int newCenterY = (newVectorData.minY + newVectorData.maxY) / 2;
		xform.m02 = newCenterX - StrokeRasterizer.fixedMultiply(oldCenterX, xform.m00);
		xform.m12 = newCenterY - StrokeRasterizer.fixedMultiply(oldCenterY, xform.m00);
		// Replaces the transform and resets bounds only when an element differs.
		if (xform.m00 != localTransform.m00 || xform.m01 != localTransform.m01
				|| xform.m10 != localTransform.m10 || xform.m11 != localTransform.m11
				|| xform.m02 != localTransform.m02 || xform.m12 != localTransform.m12) {
			localTransform = xform;
			copyBoundsToChild();
		}
		if (0 != 0) {
			updateBounds();
		}
		this.parent = parent;
		copyBoundsToChild();
		// The new surface extent, which updateBounds uses as its clamp limits.
		maxY = shape.width;
		minY = shape.pointCount;
		rasterizer.setTarget(shape);
		updateBounds();
	}

	/**
	 * Builds this node's combined transform, appends the target's local transform, pads the
	 * transformed bounds and copies each inherited style value to the target's rasterizer before
	 * stroking this node's path.
	 */
	public void render(Shape other) {
		if (!Thread.currentThread().isAlive()) {
			return;
		}
		StrokeRasterizer target = other.rasterizer;
		Shape s = this;
		FixedVector transformVector = collectTransforms();
		s.combinedTransform = transformVector;
		transformVector.concatenate(other.localTransform);
		target.transform = s.combinedTransform;
		s.clipBounds = new Shape(false, false, false, false);
		FixedVector clipTransform = new FixedVector(false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false);
		FixedVector fv = s.collectTransforms();
		s.clipBounds = fv.transformBounds(s.bounds);
		StrokeRasterizer.setScaledVector(clipTransform, s.getMaxX(), fv);
		Shape clipBounds = s.clipBounds;
		// The top 16 bits of the scaled vector's m02 and m10 give the padding added to each side.
		int padX = clipTransform.m02 >> 16;
		int padY = clipTransform.m10 >> 16;
		clipBounds = new Shape(clipBounds.minX - padX, clipBounds.minY - padY, clipBounds.maxX + padX,
				clipBounds.maxY + padY);
		s.clipBounds = clipBounds;
		target.antiAlias = 0 != 0 || s.curved;
		target.clipArea = other.clipBounds;
		target.pathBounds = s.clipBounds;
		target.fillMode = s.getMinY();
		target.fillShape = s.getClipShape();
		target.strokeShape = s.getOutline();
		target.dashPattern = s.getIndices();
		target.edgePoolCapacity = s.getLayer();
		target.joinLimit = s.getMaxX();
		target.joinType = s.getPivot();
		target.capType = s.getMinX();
		target.miterLimit = s.getMaxY();
		target.strokePath(path);
	}

	/**
	 * Like the getters below, walks next until a set value is found; the int getters treat 0 as
	 * unset, so a node cannot override an inherited value with 0.
	 */
	public final Shape getOutline() {
		if (outline == null) {
			if (next == null) {
				return null;
			}
			return next.getOutline();
		}
		return outline;
	}

	public final Shape getClipShape() {
		if (clipShape == null) {
			if (next == null) {
				return null;
			}
			return next.getClipShape();
		}
		return clipShape;
	}

	public final int getMinX() {
		if (minX == 0) {
			if (next == null) {
				return 0;
			}
			return next.getMinX();
		}
		return minX;
	}

	public final int getMaxY() {
		if (maxY == 0) {
			if (next == null) {
				return 0;
			}
			return next.getMaxY();
		}
		return maxY;
	}

	public final int getMinY() {
		if (minY == 0) {
			if (next == null) {
				return 0;
			}
			return next.getMinY();
		}
		return minY;
	}

	public final int getPivot() {
		if (pivot == 0) {
			if (next == null) {
				return 0;
			}
			return next.getPivot();
		}
		return pivot;
	}

	public final int getMaxX() {
		if (maxX == 0) {
			if (next == null) {
				return 0;
			}
			return next.getMaxX();
		}
		return maxX;
	}

	public final int[] getIndices() {
		if (indices == null) {
			if (next == null) {
				return null;
			}
			return next.getIndices();
		}
		return indices;
	}

	/**
	 * Sets bounds to (0, 0, maxY, minY), marking the whole surface dirty for updateBounds.
	 */
	public void copyBoundsToChild() {
		Shape shape = bounds;
		bounds.minX = bounds.minY = 0;
		shape.maxX = maxY;
		shape.maxY = minY;
	}
}
