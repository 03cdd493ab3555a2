/*
 * Lays out and draws a bevelled button whose caption is wrapped to fit its width. The constructor
 * sizes the width from the caption, capped at the area width minus 8. onSizeChanged then rewraps
 * the caption, sets height and width from the wrapped lines and realigns x within the area through
 * updatePosition. The suppressed flag is raised before each size or position setter called here,
 * and an onSizeChanged call that finds it raised only lowers it.
 */
package unnamed;

// A bevelled push button. Its caption is wrapped to at most six centered
// lines, and the button is placed at the left, center or right of its area
// depending on the alignment mode.
public final class ButtonItem extends PaddedItem {
    // used while the button is focused
    private static int[] gradientColors = new int[]
        { -4860423, 4347539, 155334 };

    /**
     * Holds the same three colours in reverse order. It must be declared before shadowColors,
     * since static initializers run in textual order and shadowColors reads it.
     */
    private static int[] gradientColorsReversed = new int[]
        { 155334, 4347539, -4860423 };

    private static int[][] fillColors = new int[][]
        { { 16777215, gradientColors[0], gradientColors[0] },
          { gradientColors[0], gradientColors[0], gradientColors[1] },
          { gradientColors[0], gradientColors[1], gradientColors[2] } };

    private static int[][] edgeColors = new int[][]
        { { gradientColors[0], gradientColors[0] },
          { gradientColors[1], gradientColors[1] },
          { gradientColors[2], gradientColors[2] } };

    private static int[][] shadowColors = new int[][]
        { { gradientColorsReversed[2], gradientColorsReversed[1], gradientColorsReversed[0] },
          { gradientColorsReversed[2], gradientColorsReversed[2], gradientColorsReversed[1] },
          { 16777215, gradientColorsReversed[2], gradientColorsReversed[2] } };

    /**
     * This cap of areaWidth - 8 is applied only in the constructor; onSizeChanged later sets the
     * width to 14 plus the widest line without it.
     */
    private final int maxWidth;
    private int originX;
    /**
     * 0 aligns left, 1 centres and 2 aligns right within areaWidth; any other value leaves x
     * unchanged.
     */
    private int alignMode;
    private int areaWidth;
    private  int textColor = -14006936;
    private String[] lines;
    /**
     * Raised just before this class calls setHeight, setWidth or setX; onSizeChanged, finding it
     * raised, only lowers it and skips its work.
     */
    private boolean suppressed;
    public boolean enabled = true;

    public final boolean isFocusable() {
        return this.enabled;
    }

    /**
     * Leaves 7 px of inset on each side (4 + 3, as textX uses in paint), so a 100 px button has 86
     * px for the caption.
     */
    public final int getAvailableWidth() {
        return super.width - 14;
    }

    /**
     * A pointer-down event reports -3, the same code findFirst gives for the select key.
     */
    public final int hitTestSelf(final InputEvent inputEvent) {
        if (!inputEvent.isPointerDown()) {
            return -1;
        }
        return -3;
    }

    public final int findFirst(final KeyPress keyPress) {
        if (!this.isCurrent()) {
            return super.findFirst(keyPress);
        }
        // Code 7 is what MenuCanvas.createKeyEvent produces for the select key.
        switch (keyPress.code) {
            case 7: {
                return -3;
            }
            default: {
                return super.findFirst(keyPress);
            }
        }
    }

    public final void paint(final Painter painter, final int x, final int y) {
        final boolean highlighted = this.isCurrent() && this.enabled;
        if (!highlighted) {
            FormBox.drawFlatBevel(painter, x, y, super.width, super.height);
        }
        else {
            FormBox.drawBevelColored(painter, x, y, super.width, super.height, ButtonItem.fillColors, ButtonItem.gradientColors, ButtonItem.edgeColors, ButtonItem.shadowColors, ButtonItem.gradientColorsReversed);
        }
        // Disabled buttons pass -1 for both ends, so the inner fill has no gradient.
        final int topColor = this.enabled ? (this.isCurrent() ? 8104929 : 16579836) : -1;
        final int bottomColor = this.enabled ? (this.isCurrent() ? 155334 : 15658734) : -1;
        final int textY = y + 4 + 3;
        FormBox.fillGradientV(painter, topColor, bottomColor, x + 3, y + 3, super.width - 6, super.height - 6);
        final TextPainter icons = super.icons;
        int textX = x + 4 + 3;
        int color;
        if (!highlighted) {
            color = (this.enabled ? this.textColor : -3618616);
        }
        else {
            color = -1;
        }
        icons.setStyle(color);
        for (int i = 0; i < this.lines.length; ++i) {
            // Each line is centred in the available width: with 86 px available and a 40 px line,
            // it starts 23 px right of textX.
            final int lineX = textX + (this.getAvailableWidth() - icons.stringWidth(this.lines[i])) / 2;
            icons.drawStringTo(painter, this.lines[i], lineX, textY + i * icons.getFontHeight());
        }
        if (this.isCurrent()) {
            painter.setColor(12638193);
            painter.fillRect(x + 3, y + 2, super.width - 6, 1);
        }
    }

    /**
     * A changed x realigns the button; a changed width rewraps the caption and resizes the button
     * to it.
     */
    public final void onSizeChanged(final int x, final int width) {
        final TextPainter icons = super.icons;
        if (!this.suppressed) {
            if (x != super.x) {
                this.updatePosition();
            }
            if (width != super.width) {
                // A caption that fits stays on one line; otherwise it is wrapped to at most six
                // lines.
                if (icons.stringWidth(super.text) <= this.getAvailableWidth()) {
                    this.lines = new String[] { super.text };
                }
                else {
                    this.lines = FormBox.wrapWords(this.getAvailableWidth(), 6, icons, super.text, 0, false);
                }
                int widest = 0;
                this.suppressed = true;
                // The height adds 8 above and 6 below the lines: two 12 px lines give 8 + 24 + 6 =
                // 38.
                this.setHeight(8 + icons.getFontHeight() * this.lines.length + 6);
                for (int i = 0; i < this.lines.length; ++i) {
                    final int lineWidth = icons.stringWidth(this.lines[i]);
                    if (widest < lineWidth) {
                        widest = lineWidth;
                    }
                }
                this.suppressed = true;
                // The width follows the widest wrapped line plus the 14 px inset, and the button
                // is realigned to that width.
                this.setWidth(14 + widest);
                this.updatePosition();
            }
        }
        else {
            this.suppressed = false;
        }
    }

    /**
     * The width starts at 14 plus the caption width, capped at maxWidth: areaWidth 120 and a 150
     * px caption give 112. lines stays unset until onSizeChanged wraps the caption, so paint needs
     * that to have run.
     */
    public ButtonItem(final int x, final int y, final String text, final TextPainter font, final int alignMode, final int areaWidth) {
        super(x, y, 0, 0, 0, 0, font);
        super.text = text;
        this.alignMode = alignMode;
        this.areaWidth = areaWidth;
        this.originX = x;
        this.maxWidth = areaWidth - 8;
        this.setWidth(Math.min(this.maxWidth, 14 + super.icons.stringWidth(super.text)));
    }

    /**
     * Centring with areaWidth 120 and width 80 gives originX + 20; right alignment gives originX +
     * 40.
     */
    private void updatePosition() {
        this.suppressed = true;
        switch (this.alignMode) {
            case 0: {
                this.setX(this.originX);
                break;
            }
            case 1: {
                this.setX(this.originX + (this.areaWidth - super.width) / 2);
                break;
            }
            case 2: {
                this.setX(this.originX + this.areaWidth - super.width);
                break;
            }
        }
    }
}
