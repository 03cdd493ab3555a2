/*
 * Provides one class that fills several roles, each set up by a different constructor and each
 * giving the shared int arrays and counters its own meaning. In run mode, offsets and lengths
 * index runs of paired values stored in pixels and extras, with size counting runs and count
 * counting stored values. In path mode, offsets and lengths hold x and y, commands holds one
 * opcode per point, and count counts points. A pixel-buffer mode fills rectangles and spans in a
 * row-major array, and a static pair of range tables classifies characters for needsSpace. The
 * remaining methods delegate glyph metrics and drawing to two GlyphMetrics and a TextPainter,
 * answer route-step queries through choice, step a 16.16 interpolation, and send or read a reverse
 * lookup.
 */
package unnamed;

public final class VectorPath implements ServerRequest, GlyphMetrics, TextPainter, Locatable, RouteData, LayerSource, Runnable {
	/**
	 * Asked first for each glyph; only characters it reports through isBreakable are measured or
	 * drawn by it.
	 */
	private GlyphMetrics primaryMetrics;
	/**
	 * Used for every character the primary metrics do not claim, and passed to TextWrapper as its
	 * fallback.
	 */
	private GlyphMetrics fallbackMetrics;
	/**
	 * Run lengths in run mode, y coordinates in path mode, first values of entries added by
	 * addEntry.
	 */
	public int[] lengths;
	/**
	 * Run start positions into pixels and extras in run mode, x coordinates in path mode, second
	 * values of entries.
	 */
	public int[] offsets;
	public Item point;
	public int step;
	public int offset;
	public int kind;
	public String text;
	private AppConfig appConfig;
	private ChoiceTextItem choice;
	/**
	 * Path opcodes, one per point: 1 move, 2 line, 4 cubic control or end point, 5 close.
	 */
	public byte[] commands;
	private TextPainter textPainter;
	public Component brush;
	public int width;
	/**
	 * Number of used slots in whichever arrays the current mode fills.
	 */
	public int count;
	public int legCount;
	/**
	 * Ascending start characters of the classification ranges, built once by initTables.
	 */
	public static char[] charTable;
	/**
	 * Class of each range in charTable, at the same index.
	 */
	public static byte[] byteTable;
	public int level;
	/**
	 * Caches the last second character in the low 16 bits and its class above them; static, so
	 * shared by all callers.
	 */
	private static int lastPair;
	private static boolean tablesReady;
	/**
	 * Number of runs held in offsets and lengths in run mode.
	 */
	public int size;
	/**
	 * Row-major pixel buffer with a stride of width in pixel mode, or run payload in run mode.
	 */
	public int[] pixels;
	public int[] extras;
	/**
	 * Two-int output slot that TextWrapper writes widths into; shared by all instances, so readers
	 * lock on it.
	 */
	private static int[] widthOut;
	/**
	 * Encoded form of both tables, expanded by initTables.
	 */
	private static byte[] packed;
	public EmptyTile renderer;
	private MathUtil scratch;
	public VectorPath next;
	public VectorPath sibling;
	public VectorPath child;
	public volatile boolean paused;

	public VectorPath(EmptyTile renderer, int count, int kind, int width, Item point, String text) {
		this.renderer = renderer;
		this.count = count;
		this.kind = kind;
		this.width = width;
		this.point = point;
		this.text = text;
	}

	public VectorPath() {
	}

	public VectorPath(TextPainter textPainter, GlyphMetrics altFont) {
		this.textPainter = textPainter;
		this.fallbackMetrics = altFont;
	}

	/**
	 * Copies the first count entries into arrays of the given capacity, so capacity must be at
	 * least count or arraycopy throws.
	 */
	public VectorPath(int[] lengths, int[] offsets, int count, int capacity) {
		this.count = count;
		this.lengths = new int[capacity];
		this.offsets = new int[capacity];
		System.arraycopy(lengths, 0, this.lengths, 0, this.count);
		System.arraycopy(offsets, 0, this.offsets, 0, this.count);
	}

	public VectorPath(AppConfig appConfig, Item point, int width, int count, String text, int kind, boolean paused) {
		this.appConfig = appConfig;
		this.point = point;
		this.width = width;
		this.count = count;
		this.text = text;
		this.kind = kind;
		this.paused = paused;
	}

	public VectorPath(GlyphMetrics primaryMetrics, GlyphMetrics fallbackMetrics) {
		this.primaryMetrics = primaryMetrics;
		this.fallbackMetrics = fallbackMetrics;
	}

	/**
	 * Pixel-buffer mode: kind holds the pixel count, so width 4 and count 3 give a 12-int buffer.
	 */
	public VectorPath(int width, int count) {
		this.scratch = new MathUtil(false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false);
		this.width = width;
		this.count = count;
		this.kind = width * count;
		this.pixels = new int[this.kind];
	}

	public VectorPath(ChoiceTextItem choice, int kind, int width, int count) {
		this.choice = choice;
		this.kind = kind;
		this.width = width;
		this.count = count;
	}

	public VectorPath(Item point, int width, int count, int kind) {
		this.point = point;
		this.width = width;
		this.count = count;
		this.kind = kind;
	}

	/**
	 * Path mode with room for current commands; addCommand grows the three arrays together later.
	 */
	public VectorPath(int current) {
		this.offsets = new int[current];
		this.lengths = new int[current];
		this.commands = new byte[current];
	}

	public VectorPath(int current, boolean secondary) {
		this.lengths = new int[current];
		this.offsets = new int[current];
	}

	public VectorPath(boolean secondary) {
		this.width = 1;
	}

	/**
	 * Run mode starting at the same sizes that clear shrinks back to.
	 */
	public VectorPath(boolean throwVegetation, boolean addItems) {
		this.pixels = new int[1024];
		this.extras = new int[1024];
		this.offsets = new int[128];
		this.lengths = new int[128];
	}

	/**
	 * Grows pixels and extras together to count plus IntMath.max(length, 64), copying only the
	 * first count values, so both arrays keep one length.
	 */
	private void ensureCapacity(int length) {
		if (this.count + length > this.pixels.length) {
			int newLength = IntMath.max(length, 64);
			int[] newPixels = new int[this.count + newLength];
			System.arraycopy(this.pixels, 0, newPixels, 0, this.count);
			this.pixels = newPixels;
			int[] newExtras = new int[this.count + newLength];
			System.arraycopy(this.extras, 0, newExtras, 0, this.count);
			this.extras = newExtras;
		}
	}

	/**
	 * Appends a run whose reserved length equals its copied length.
	 */
	public void addRuns(int[] pixels, int[] extras, int count) {
		this.addRunsAt(pixels, extras, count, count);
	}

	/**
	 * Appends a run that starts at the current count, records runLength as its length, reserves
	 * addCount slots and copies runLength values from each input. For example, with count 10,
	 * runLength 3 and addCount 5, the run sits at offset 10 with length 3 and count becomes 15.
	 */
	public void addRunsAt(int[] pixels, int[] extras, int runLength, int addCount) {
		int newOffsetLength = this.size;
		if (this.size + 1 > this.offsets.length) {
			int newLength = IntMath.max(1, 16);
			int[] newOffsets = new int[this.size + newLength];
			System.arraycopy(this.offsets, 0, newOffsets, 0, this.size);
			this.offsets = newOffsets;
			int[] newLengths = new int[this.size + newLength];
			System.arraycopy(this.lengths, 0, newLengths, 0, this.size);
			this.lengths = newLengths;
		}
		// The new run's offset is taken before count grows, so runs stay in storage order.
		this.offsets[newOffsetLength] = this.count;
		this.lengths[newOffsetLength] = runLength;
		this.size++;
		this.ensureCapacity(addCount);
		this.count += addCount;
		System.arraycopy(pixels, 0, this.pixels, this.offsets[newOffsetLength], this.lengths[newOffsetLength]);
		System.arraycopy(extras, 0, this.extras, this.offsets[newOffsetLength], this.lengths[newOffsetLength]);
	}

	/**
	 * Appends a pair at position count, growing both arrays together; closeLoop uses it to repeat
	 * the first pair.
	 */
	public void addEntry(int length, int offset) {
		if (this.count + 1 > this.lengths.length) {
			int newLength = IntMath.max(1, 16);
			int[] newLengths = new int[this.count + newLength];
			System.arraycopy(this.lengths, 0, newLengths, 0, this.count);
			this.lengths = newLengths;
			int[] newOffsets = new int[this.count + newLength];
			System.arraycopy(this.offsets, 0, newOffsets, 0, this.count);
			this.offsets = newOffsets;
		}
		this.lengths[this.count] = length;
		this.offsets[this.count] = offset;
		this.count++;
	}

	/**
	 * Appends one value to the end of the storage and counts it in the last run, so size must be
	 * at least one and the last run must end at count for the value to belong to it.
	 */
	public void addSegment(int value, int extra) {
		this.ensureCapacity(1);
		this.pixels[this.count] = value;
		this.extras[this.count] = extra;
		this.count++;
		this.lengths[this.size - 1]++;
	}

	/**
	 * Overwrites the value at position index within the last run; index is not checked against
	 * that run's length.
	 */
	public void setLast(int index, int value, int extra) {
		int i = index + this.offsets[this.size - 1];
		this.pixels[index + this.offsets[this.size - 1]] = value;
		this.extras[i] = extra;
	}

	/**
	 * Removes a run and closes the gap in the payload and in the run arrays. For example, runs at
	 * offsets 0, 4, 9 with lengths 4, 5, 2 and count 11: removing index 1 moves two values from 9
	 * to 4, count drops to 6, and the runs become offsets 0, 4 with lengths 4, 2.
	 */
	public void removeRun(int index) {
		// An index outside 0..size-1 is ignored and leaves everything unchanged.
		if (index < 0 || index > this.size - 1) {
			return;
		}
		int offset = this.offsets[index];
		int length = this.lengths[index];
		int moveOffsetLength = this.count - offset - length;
		if (moveOffsetLength > 0) {
			System.arraycopy(this.pixels, offset + length, this.pixels, offset, moveOffsetLength);
			System.arraycopy(this.extras, offset + length, this.extras, offset, moveOffsetLength);
		}
		this.count -= length;
		int i;
		// Later runs move left by the removed length, so their offsets drop by the same amount.
		for (i = index + 1; i < this.size; i++) {
			this.offsets[i] -= length;
		}
		moveOffsetLength = this.size - index - 1;
		if (moveOffsetLength > 0) {
			System.arraycopy(this.offsets, index + 1, this.offsets, index, moveOffsetLength);
			System.arraycopy(this.lengths, index + 1, this.lengths, index, moveOffsetLength);
		}
		this.size--;
	}

	/**
	 * Inserts newLength values into the last run right after its element at position tailLength,
	 * moving that run's remaining elements up. For example, with the last run at offset 10 and
	 * length 5, tailLength 2 and newLength 3: two values move from 13 to 16, the new ones fill
	 * 13..15, and the run's length becomes 8.
	 */
	public void replaceTail(int tailLength, int[] newData, int[] newExtra, int newLength) {
		this.ensureCapacity(newLength);
		int last = this.size - 1;
		int runLength = this.lengths[last];
		// Clamps the insertion point to the run's last element, so a large tailLength appends at
		// the end of the run.
		if (tailLength >= runLength - 1) {
			tailLength = runLength - 1;
		}
		int lastRunOffset = tailLength + this.offsets[last];
		int moveFrom = lastRunOffset + 1;
		int moveOffsetLength = runLength - tailLength - 1;
		int moveTo = lastRunOffset + 1 + newLength;
		// Only the last run's elements are moved, so the last run must end at count for later data
		// to stay intact.
		System.arraycopy(this.pixels, moveFrom, this.pixels, moveTo, moveOffsetLength);
		System.arraycopy(this.extras, moveFrom, this.extras, moveTo, moveOffsetLength);
		for (int i = 0; i < newLength; i++) {
			this.pixels[lastRunOffset + 1 + i] = newData[i];
			this.extras[lastRunOffset + 1 + i] = newExtra[i];
		}
		this.lengths[last] += newLength;
		this.count += newLength;
	}

	/**
	 * Swaps oversized buffers for fresh default-size ones; counts reset in every case, so old
	 * values are left in place and simply ignored.
	 */
	public void clear() {
		if (this.pixels.length - 1024 > 64) {
			this.pixels = new int[1024];
			this.extras = new int[1024];
		}
		if (this.pixels.length - 128 > 16) {
			this.offsets = new int[128];
			this.lengths = new int[128];
		}
		this.count = 0;
		this.size = 0;
	}

	/**
	 * Stores x in offsets and y in lengths beside the opcode.
	 */
	public void addCommand(int x, int y, byte command) {
		// Grows by 16 when only one slot is left, so one slot always stays spare after an append.
		if (this.count == this.commands.length - 1) {
			int newLength = this.commands.length + 16;
			int[] newOffsets = new int[newLength];
			int[] newLengths = new int[newLength];
			byte[] newData = new byte[newLength];
			System.arraycopy(this.offsets, 0, newOffsets, 0, this.count);
			System.arraycopy(this.lengths, 0, newLengths, 0, this.count);
			System.arraycopy(this.commands, 0, newData, 0, this.count);
			this.offsets = newOffsets;
			this.lengths = newLengths;
			this.commands = newData;
		}
		this.offsets[this.count] = x;
		this.lengths[this.count] = y;
		this.commands[this.count] = command;
		this.count++;
	}

	public void resetCount() {
		this.count = 0;
	}

	/**
	 * Fills columns left..right-1 of rows top..bottom-1 with no clipping. For example, left 2,
	 * right 5, top 1, bottom 3 and width 10 fill indices 12-14 and 22-24.
	 */
	public void fillRows(int color, Component area) {
		int rowLimit = area.right - area.left;
		int rowCurrent = area.bottom - area.top;
		int limit = area.top * this.width;
		int[] pixels = this.pixels;
		while (rowCurrent-- > 0) {
			int remaining = rowLimit;
			int index = area.left + limit;
			while (remaining-- > 0) {
				pixels[index++] = color;
			}
			limit += this.width;
		}
	}

	/**
	 * Fills endX-startX pixels of row y starting at startX, using area.left as the fill color and
	 * blending by alpha.
	 */
	public void fillSpan(Component area, int alpha, int startX, int endX, int y) {
		int remaining = endX - startX;
		int index = startX + y * this.width;
		boolean smooth = area.smooth;
		switch (0) {
			case 0: {
				int color = area.left;
				// The fill color's own alpha scales the span alpha: 255 with a color alpha of 128
				// gives 255*128>>8 = 127.
				int colorAlpha = color >>> 24 & 255;
				if (colorAlpha != 255) {
					alpha = alpha * colorAlpha >> 8;
				}
				// Alpha 255 falls through to a plain copy below, alpha 0 writes nothing, and
				// values between them blend.
				if (alpha != 255) {
					if (alpha != 0) {
						for (; remaining > 0; remaining--) {
							int dest = this.pixels[index];
							if (dest != 0) {
								// blend towards the fill color by alpha
								int newRed = (dest >> 16 & 255) + (((color >> 16 & 255) - (dest >> 16 & 255)) * alpha + 128 >> 8);
								int newGreen = (dest >> 8 & 255) + (((color >> 8 & 255) - (dest >> 8 & 255)) * alpha + 128 >> 8);
								int newBlue = (dest & 255) + (((color & 255) - (dest & 255)) * alpha + 128 >> 8);
								this.pixels[index] = -16777216 + (newRed << 16) + (newGreen << 8) + newBlue;
							} else {
								// A zero destination pixel takes the fill's RGB with the span
								// alpha in its top byte instead of being blended.
								this.pixels[index] = (alpha << 24) + (color & 16777215);
							}
							index++;
						}
					}
					break;
				}
				while (remaining-- > 0) {
					this.pixels[index++] = color;
				}
				return;
			}
			case 1: {
				MathUtil point = this.scratch;
				this.scratch.y = 0;
				point.x = 0;
				if (remaining > 0) {
					this.scratch.x = startX + 0 << 8;
					this.scratch.y = y << 8;
					area.transform.apply(this.scratch);
					area.plot(this.scratch.x, this.scratch.y);
					int length = ((Object[]) null).length;
				}
				break;
			}
			case 2: {
				MathUtil point = this.scratch;
				this.scratch.y = 0;
				point.x = 0;
				if (remaining > 0) {
					this.scratch.x = startX + 0 << 8;
					this.scratch.y = y << 8;
					area.transform.apply(this.scratch);
					area.plotBlended(this.scratch.x, this.scratch.y);
					int length = ((Object[]) null).length;
					return;
				}
				break;
			}
			case 3:
			case 4: {
				MathUtil point = this.scratch;
				this.scratch.y = 0;
				point.x = 0;
				MathUtil pathTransform = area.pathTransform;
				if (remaining > 0) {
					this.scratch.x = startX + 0 << 8;
					this.scratch.y = y << 8;
					pathTransform.apply(this.scratch);
					int pointX = this.scratch.x;
					int pointY = this.scratch.y;
					int length = ((Object[]) null).length;
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Adds a close opcode only when the path is empty or does not already end with one, so
	 * repeated calls add at most one.
	 */
	public void closePath() {
		if (this.count <= 0 || this.commands[this.count - 1] != 5) {
			this.addCommand(0, 0, (byte) 5);
		}
	}

	public void moveTo(int x, int y) {
		this.addCommand(x, y, (byte) 1);
	}

	public void lineTo(int x, int y) {
		this.addCommand(x, y, (byte) 2);
	}

	private void addCubicPoints(int controlX1, int controlY1, int controlX2, int controlY2, int endX, int endY) {
		this.addCommand(controlX1, controlY1, (byte) 4);
		this.addCommand(controlX2, controlY2, (byte) 4);
		this.addCommand(endX, endY, (byte) 4);
	}

	/**
	 * Returns 5 for zoom levels above 11 and 4 for every other level.
	 */
	public int measure(ZoomLevel zoom) {
		int result = 4;
		if (zoom.level > 11) {
			result = 5;
		}

		return result;
	}

	/**
	 * Decides a boolean for a character pair from the classes of both characters, building the
	 * range tables on first use.
	 */
	public static boolean needsSpace(char first, char second) {
		if (!tablesReady) {
			initTables();
		}
		int cached = lastPair;
		int firstClass;
		// the previous call's second character is often this call's first one
		if ((cached & '\uffff') == first) {
			firstClass = cached >> 16;
		} else {
			firstClass = classifyChar(first);
		}
		int secondClass = classifyChar(second);
		// Caching the second character lets the next call reuse its class when that character
		// comes first.
		lastPair = second | secondClass << 16;
		// Rules are checked in order and the first match wins, so these early returns override
		// every pair rule below.
		if (firstClass == 3) {
			return true;
		}
		if (firstClass == 4 && secondClass == 2) {
			return false;
		}
		if (firstClass == 4 || firstClass == 2 || firstClass == 17) {
			return true;
		}
		if (secondClass == 3 || secondClass == 4 || secondClass == 2 || secondClass == 17 || secondClass == 5
				|| secondClass == 26) {
			return false;
		}
		if (firstClass == 26) {
			return true;
		}
		// Class 0 is treated as class 8 by all the pair rules that follow.
		if (firstClass == 0) {
			firstClass = 8;
		}
		if (secondClass == 0) {
			secondClass = 8;
		}
		// Returns true only when no listed class pair matches; a first class of 5 lifts the
		// exclusions for second classes 18 and 7 and all the nested pair checks, and class 35 on
		// either side skips the nested block. A class-12 first character counts as a break before
		// class 8 only when it is U+3001 or U+3002.
		return secondClass != 29 && firstClass != 29 && (firstClass == 5 || secondClass != 18) && firstClass != 18
				&& secondClass != 12 && secondClass != 6 && secondClass != 13 && secondClass != 15 && firstClass != 11
				&& (firstClass != 7 || secondClass != 11) && (firstClass != 12 || secondClass != 25)
				&& (firstClass != 27 || secondClass != 27)
				&& (firstClass == 5 || secondClass != 7 && firstClass != 7
						&& (secondClass == 35 || firstClass == 35 || secondClass != 1 && secondClass != 14
								&& secondClass != 25 && firstClass != 20
								&& (firstClass != 8 && firstClass != 30 && firstClass != 28 && firstClass != 16
										|| secondClass != 28)
								&& (firstClass != 30 || secondClass != 10)
								&& (firstClass != 8 || secondClass != 16)
								&& (firstClass != 16 || secondClass != 8)
								&& (firstClass != 9 || secondClass != 30 && secondClass != 8)
								&& (firstClass != 10 || secondClass != 8)
								&& (firstClass != 12 && firstClass != 16 || secondClass != 10 && secondClass != 9)
								&& (firstClass != 10 && firstClass != 9 || secondClass != 11 && secondClass != 16)
								&& (firstClass != 14 && firstClass != 13 && firstClass != 16 && firstClass != 15
										|| secondClass != 16)
								&& (firstClass != 22 || secondClass != 22 && secondClass != 23 && secondClass != 31
										&& secondClass != 32)
								&& (firstClass != 23 && firstClass != 31 || secondClass != 23 && secondClass != 24)
								&& (firstClass != 24 && firstClass != 32 || secondClass != 24)
								&& (firstClass != 22 && firstClass != 23 && firstClass != 24 && firstClass != 31
										&& firstClass != 32 || secondClass != 28 && secondClass != 10)
								&& (firstClass != 9 || secondClass != 22 && secondClass != 23 && secondClass != 24
										&& secondClass != 31 && secondClass != 32)
								&& (firstClass != 8 || secondClass != 8)
								&& (firstClass != 13 || secondClass != 8)
								&& (firstClass == 12 && secondClass == 8 && (first == '\u3001' || first == '\u3002')
										|| (firstClass != 8 && firstClass != 16 || secondClass != 11)
												&& (firstClass != 12 || secondClass != 8 && secondClass != 16))));
	}

	// builds a rectangle path whose corners are rounded with cubic curves
	public static VectorPath addCubic(int x, int y, int w, int h) {
		// Corner radii come from half the width and half the height; when either is zero a plain
		// rectangle is built instead.
		int currentWidth = w / 2;
		int currentHeight = h / 2;
		// The rounded path needs 17 commands (one move, three lines, four curves of three points,
		// one close), which fit in 18 without growth because addCommand keeps one slot spare.
		VectorPath path = new VectorPath(18);
		int cornerX = IntMath.min(w / 2, currentWidth);
		int rightX = w + x;
		int bottomY = y + h;
		int cornerY = IntMath.min(h / 2, currentHeight);
		if (cornerX != 0 && cornerY != 0) {
			// 29341 / 65536 places the control points for a quarter-circle approximation
			int controlXL = IntMath.fixedMul(29341, cornerX);
			int controlYT = IntMath.fixedMul(29341, cornerY);
			// Starts on the top edge and runs through the top-right, bottom-right, bottom-left and
			// top-left corners in that order.
			path.moveTo(rightX - cornerX, y);
			path.addCubicPoints(rightX - controlXL, y, rightX, y + controlYT, rightX, y + cornerY);
			path.lineTo(rightX, bottomY - cornerY);
			path.addCubicPoints(rightX, bottomY - controlYT, rightX - controlXL, bottomY, rightX - cornerX, bottomY);
			path.lineTo(x + cornerX, bottomY);
			path.addCubicPoints(x + controlXL, bottomY, x, bottomY - controlYT, x, bottomY - cornerY);
			path.lineTo(x, y + cornerY);
			path.addCubicPoints(x, y + controlYT, x + controlXL, y, x + cornerX, y);
			path.closePath();
			return path;
		}
		path.moveTo(x, y);
		path.lineTo(rightX, y);
		path.lineTo(rightX, bottomY);
		path.lineTo(x, bottomY);
		path.closePath();
		return path;
	}

	/**
	 * Takes min and max over the points of opcodes 1 to 4, skipping close opcodes and their 0,0
	 * coordinates. With no such points the result keeps MAX_VALUE minimums and MIN_VALUE maximums.
	 */
	public Component computeBounds() {
		int maxXBound = Integer.MIN_VALUE;
		int minXBound = Integer.MAX_VALUE;
		int minYBound = Integer.MAX_VALUE;
		int maxYBound = Integer.MIN_VALUE;
		for (int index = 0; index < this.count; index++) {
			switch (this.commands[index]) {
				case 1:
				case 2:
				case 3:
				case 4:
					if (this.offsets[index] < minXBound) {
						minXBound = this.offsets[index];
					}

					if (this.offsets[index] > maxXBound) {
						maxXBound = this.offsets[index];
					}

					if (this.lengths[index] < minYBound) {
						minYBound = this.lengths[index];
					}

					if (this.lengths[index] > maxYBound) {
						maxYBound = this.lengths[index];
					}
					break;
				default:
					break;
			}
		}

		return new Component(minXBound, minYBound, maxXBound, maxYBound);
	}

	/**
	 * A run counts as closed when it has more than one value and its first and last pixel and
	 * extra values match.
	 */
	public boolean isClosedRun(int index) {
		return this.lengths[index] > 1 && this.pixels[this.offsets[index] + this.lengths[index] - 1] == this.pixels[this.offsets[index]]
				&& this.extras[this.offsets[index] + this.lengths[index] - 1] == this.extras[this.offsets[index]] ? true : false;
	}

	/**
	 * Compares the last entry with the first, so a list with fewer than two entries is never
	 * closed.
	 */
	public boolean isClosedLoop() {
		return this.count > 1 && this.lengths[this.count - 1] == this.lengths[0]
				&& this.offsets[this.count - 1] == this.offsets[0] ? true : false;
	}

	/**
	 * Appends a copy of the first entry when the loop is not already closed, so it ends where it
	 * started.
	 */
	public void closeLoop() {
		if (!this.isClosedLoop() && this.count > 1) {
			this.addEntry(this.lengths[0], this.offsets[0]);
		}
	}

	public boolean isFocusable() {
		// choice must be non-null before getAltRoutes runs, and each getAltRoutes call queries
		// choice again.
		return this.choice != null && this.getAltRoutes() != null && this.choice.valid && this.getAltRoutes().length > 0;
	}

	public boolean isActive() {
		// isReadyState reads renderer, so renderer must be set once legCount is non-zero and the
		// path is not paused.
		return this.legCount != 0 && !this.paused && this.isReadyState();
	}

	/**
	 * Steps from size toward kind in 16.16 fixed point over the legs between count and legCount;
	 * legCount must differ from count or the division throws ArithmeticException. For example,
	 * with size 10, kind 30, count 0, legCount 4 and targetCount 2, step is 5<<16, level becomes
	 * 20<<16 and offset becomes 20.
	 */
	public void initInterpolation(int targetCount) {
		this.step = (this.kind - this.size << 16) / (this.legCount - this.count);
		this.level = this.size << 16;
		int stepped = targetCount - this.count;
		if (stepped != 0) {
			this.level += this.step * stepped;
		}
		// Adding 32768 (half of 1<<16) before the shift rounds to the nearest whole value.
		this.offset = this.level + 32768 >> 16;
	}

	/**
	 * Moves one leg further; offset is rounded the same way as in initInterpolation.
	 */
	public void advance() {
		this.level += this.step;
		this.offset = this.level + 32768 >> 16;
	}

	public void unpause() {
		this.paused = false;
	}

	public void pause() {
		this.paused = true;
	}

	/**
	 * Finds the last range start that is not above the character, then maps several classes onto
	 * others.
	 */
	private static int classifyChar(char param) {
		byte[] classes = byteTable;
		char[] starts = charTable;
		int high = starts.length;
		int low = 0;
		// binary search for the range that contains the character
		while (high - low > 1) {
			int mid = low + (high - low) / 2;
			if (param >= starts[mid]) {
				low = mid;
			} else {
				high = mid;
			}
		}
		// A character below the first start, or an empty table, gives index -1 here.
		if (starts.length == 0 || param < starts[low]) {
			low = -1;
		}
		byte charClass = classes[low];
		// Classes 19, 21, 33 and 34 are returned as 8, and class 35 as 30.
		if (charClass == 19) {
			charClass = 8;
		} else if (charClass == 35) {
			charClass = 30;
		} else if (charClass == 21) {
			charClass = 8;
		} else if (charClass == 33) {
			charClass = 8;
		} else if (charClass == 34) {
			charClass = 8;
		}
		// U+3033 to U+3035 are returned as class 28 whatever their range says.
		return param >= '\u3033' && param <= '\u3035' ? 28 : charClass;
	}

	public boolean isReadyState() {
		return this.renderer.getType() == 2 ? true : false;
	}

	/**
	 * Synchronized with a second flag check, so only the first caller builds the tables and later
	 * callers return at once.
	 */
	private static synchronized void initTables() {
		if (!tablesReady) {
			charTable = new char[1664];
			byteTable = new byte[1664];
			int out = 0;
			int in = 0;
			// the upper two bits of each packed byte select how the entry is encoded
			while (in < packed.length) {
				// Bytes are signed, so top bits 10 give -128 here and top bits 11 give -64, which
				// goes to the last branch.
				int tag = packed[in] & ~0x3f;
				if (tag == 0) {
					// repeat the previous entries
					int repeat = packed[in] & 0x3f;
					for (int k = 0; k < repeat; k++) {
						charTable[out] = charTable[out - repeat];
						byteTable[out] = byteTable[out - repeat];
						out++;
					}
					in++;
				} else if (tag == 64) {
					// Tag 64 means a delta of 1 and tag -128 a delta of 2, with the class in the
					// low six bits.
					charTable[out] = 1;
					byteTable[out] = (byte) (packed[in] & 0x3f);
					in++;
					out++;
				} else if (tag == -128) {
					charTable[out] = 2;
					byteTable[out] = (byte) (packed[in] & 0x3f);
					in++;
					out++;
				} else {
					char delta = 0;
					byteTable[out] = (byte) (packed[in] & 0x3f);
					in++;
					int shift = 0;
					boolean more;
					// variable-length delta, seven bits per byte
					do {
						// Low seven bits come first; a byte with its high bit set means another
						// byte follows.
						delta += (packed[in] & 0x7f) << shift;
						shift += 7;
						more = (packed[in] & ~0x7f) != 0;
						in++;
					} while (more);
					charTable[out] = delta;
					out++;
				}
			}

			// turn the deltas into range starts
			for (int k = 1; k < charTable.length; k++) {
				// A running sum turns deltas into starts: deltas 5, 1, 2 become starts 5, 6, 8.
				charTable[k] += charTable[k - 1];
			}
			tablesReady = true;
		}
	}

	public boolean isVisible() {
		return false;
	}

	public boolean isReady() {
		return true;
	}

	public int getOffset() {
		return -1;
	}

	public int getSegmentCount() {
		return -16777216;
	}

	public byte getType() {
		return 3;
	}

	public boolean isKind2() {
		return this.kind == 2 ? true : false;
	}

	public int getOrder() {
		return 50;
	}

	public boolean isKind1() {
		return this.kind == 1 ? true : false;
	}

	public boolean isKind4() {
		return this.kind == 4 ? true : false;
	}

	public boolean isKind3() {
		return this.kind == 3 ? true : false;
	}

	public boolean isKind0() {
		return this.kind == 0 ? true : false;
	}

	/** The item waits for its text (the reverse lookup's answer) and is drawn again when it comes. */
	public boolean needsRedraw() {
		return !this.hasText();
	}

	/** As a step of a route: its number when numbered (or a flag of the segment), and its node in the route's polyline. */
	public int limit;
	public int pointIndex;

	/** A place on the route shown open (not collapsed, see pause). */
	public boolean isShown() {
		return !this.paused;
	}

	/** A place on the flagged leg (limit 1). */
	public boolean isHighlighted() {
		return this.limit == 1;
	}

	/** A step shown with its number (see limit). */
	public boolean isNumbered() {
		return this.renderer != null && this.renderer.isNumbered();
	}

	public boolean hasText() {
		return !TextUtil.isEmpty(this.text) ? true : false;
	}

	/**
	 * True when either metrics set reports the character.
	 */
	public boolean isBreakable(char ch) {
		return !this.primaryMetrics.isBreakable(ch) && !this.fallbackMetrics.isBreakable(ch) ? false : true;
	}

	/**
	 * Primary measures only the characters it reports through isBreakable; all others go to
	 * fallback. glyphKerning follows the same rule.
	 */
	public int glyphWidth(char ch) {
		return !this.primaryMetrics.isBreakable(ch) ? this.fallbackMetrics.glyphWidth(ch)
				: this.primaryMetrics.glyphWidth(ch);
	}

	public int glyphKerning(char ch) {
		return !this.primaryMetrics.isBreakable(ch) ? this.fallbackMetrics.glyphKerning(ch)
				: this.primaryMetrics.glyphKerning(ch);
	}

	public int charWidth(char ch) {
		// Character 1 always measures as zero width; all others go to the text painter.
		return ch != 1 ? this.textPainter.charWidth(ch) : 0;
	}

	/**
	 * Fallback is tried only when the primary metrics returns false for the character.
	 */
	public boolean drawGlyph(char ch, Painter painter, int x, int y) {
		return !this.primaryMetrics.drawGlyph(ch, painter, x, y) && !this.fallbackMetrics.drawGlyph(ch, painter, x, y)
				? false
				: true;
	}

	/**
	 * TextWrapper runs without a painter and leaves the width in widthOut[0]; the lock keeps other
	 * callers from overwriting it before it is read.
	 */
	public int stringWidth(String string) {
		int result;
		synchronized (widthOut) {
			TextWrapper.drawWrapped(null, this.textPainter, string, 0, 0, widthOut, this.fallbackMetrics);
			result = widthOut[0];
		}

		return result;
	}

	public int substringWidth(String text, int first, int last) {
		int result;
		synchronized (widthOut) {
			TextWrapper.drawSegments(null, this.textPainter, text, first, last, 0, 0, widthOut,
					this.fallbackMetrics);
			result = widthOut[0];
		}

		return result;
	}

	public void drawSubstringTo(Painter graphics, String text, int offset, int length, int width, int height) {
		// The painter's delegate is restored in finally, so it leaves with the delegate it had
		// even if drawing throws.
		TextPainter oldPainter = graphics.getDelegate();
		try {
			TextWrapper.drawSegments(graphics, this.textPainter, text, offset, length, width, height, null,
					this.fallbackMetrics);
		} finally {
			graphics.setDelegate(oldPainter);
		}
	}

	public void drawStringTo(Painter graphics, String text, int width, int height) {
		TextPainter oldPainter = graphics.getDelegate();
		try {
			TextWrapper.drawWrapped(graphics, this.textPainter, text, width, height, null, this.fallbackMetrics);
		} finally {
			graphics.setDelegate(oldPainter);
		}
	}

	public void setStyle(int style) {
		this.textPainter.setStyle(style);
	}

	public int getBaseline() {
		return this.textPainter.getBaseline();
	}

	/** A font's kind; a route step or place (no font) gives its own kind. */
	public int getKind() {
		return this.textPainter != null ? this.textPainter.getKind() : this.kind;
	}

	public int getFontHeight() {
		return this.textPainter.getFontHeight();
	}

	/**
	 * Index 0 gets one value, the last index another and every other index a third; a one-step
	 * route gets the index-0 value because that check comes first.
	 */
	public int getStepAt(int index) {
		return index != 0 ? (index != this.getRouteSteps().length - 1 ? -16384 : -65536) : -16711936;
	}

	/**
	 * Submits a location request only when the current cell info or the empty resource key is
	 * valid or appConfig is set, passing along the point, width, count, text, kind and paused
	 * state.
	 */
	public void run() {
		CellInfo rank = CellInfo.getCurrent();
		ResourceKey resourceKey = ResourceKey.emptyInstance();
		if (rank.isValid() || resourceKey.isValid() || this.appConfig != null) {
			TileMapController.current().submit(new CellLocationRequest(this.point, this.width, this.count, rank, resourceKey,
					this.appConfig, this.text, this.kind, this.paused, null));
		}

	}

	public int getLegCount() {
		int currentCount = this.legCount;
		return currentCount;
	}

	public int getWidth() {
		// Returns kind, not width.
		int currentWidth = this.kind;
		return currentWidth;
	}

	public Item getPoint() {
		Item currentPoint = this.point;
		return currentPoint;
	}

	/** The point the step is shown at on the map. */
	public Item getTarget() {
		return this.point;
	}

	public Item[][] getLegGrid() {
		return null;
	}

	public int getHeight() {
		return this.choice.getIndexId();
	}

	/**
	 * Returns null when the choice has no leg.
	 */
	public Item[] getRouteSteps() {
		return this.choice.getLeg() != null ? this.choice.getLegNodes() : null;
	}

	/**
	 * Uses width and count as the bounds passed to the choice.
	 */
	public Item[] getAltRoutes() {
		return this.choice.getNodesBetween(this.width, this.count);
	}

	public static int toInt(boolean bool) {
		return bool ? 1 : 0;
	}

	public static int colorFor(boolean bool) {
		return bool ? -1475408113 : -1476374273;
	}

	static {
		widthOut = new int[2];
		String itemString = "";
		// Hidden packed table: with an empty string the table stays empty.
		int max = itemString.length() == 0 ? 0 : itemString.charAt(0);
		// Data characters start after the leading length character.
		int cha = 1;
		byte[] bytes = new byte[max];
		for (int j = 0; j < max; j++) {
			int c = itemString.charAt(cha++);
			// Characters above 127 become negative byte values as 127 - c.
			if (c > 127)
				c = 127 - c;
			bytes[j] = (byte) c;
		}
		packed = bytes;
	}

	/**
	 * The reverse lookup (type 50) asks for the place at point: a record with 1 the point's
	 * geometry (1 type 1, 2 the point), sent as an int length and the record.
	 */
	public void write(java.io.DataOutput out) throws java.io.IOException {
		DataRecord geometry = new DataRecord(MessageKind.TYPE_GEOMETRY);
		geometry.setInt(1, 1);
		geometry.setRecord(2, EmptyTile.encodeItem(this.point));
		DataRecord request = new DataRecord(null);
		request.setRecord(1, geometry);
		byte[] bytes = request.toByteArray();
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/**
	 * The answer (1 kind, 2 an entry whose repeated 2 are its address lines): the first line is
	 * the name or address found there; hasText() tells whether one came.
	 */
	public void read(java.io.DataInput in) throws java.io.IOException {
		DataRecord entry = Checker.readBag(null, in).getRecord(2);
		// text is left unchanged when the answer has no entry or no lines, so hasText stays false
		// after an empty answer.
		if (entry != null && entry.count(2) > 0) {
			this.text = entry.getStringAt(2, 0);
		}
	}
}
