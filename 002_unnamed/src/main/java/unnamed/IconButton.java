package unnamed;

/**
 * Button drawn either as an icon glyph (style 0, first constructor) or as a gradient box with a
 * centred label (style 1).
 */
public final class IconButton extends Widget {

    private int style;

    private boolean pressed;
    private String label;
    private char iconChar;
    private char altChar;
    private GlyphMetrics icon;
    private TextPainter font;

    public boolean enabled;

    public final void release() {
        this.pressed = false;
    }

    /**
     * Input that is neither navigation nor touch marks the button pressed. Only a pointer down on
     * an enabled button returns 3; all else returns -2.
     */
    public final int hitTestSelf(final InputEvent inputEvent) {
        if (!inputEvent.isTypeNav() && !inputEvent.isTypeTouch()) {
            this.pressed = true;
        }
        return (!inputEvent.isTypeNone() && inputEvent.isPointerDown() && this.enabled) ? 3 : -2;
    }

    public final int hitTestPoint(final InputEvent inputEvent, final int n, final int n2) {
        // Any point test clears the pressed look before the base class checks the hit.
        this.pressed = false;
        return super.hitTestPoint(inputEvent, n, n2);
    }

    public final void paint(final Painter g, final int n, final int n2) {
        switch (this.style) {
            case 0: {
                final PageFactory x = PageFactory.getInstance();
                if (this.pressed && this.enabled) {
                    // The highlight glyph is centred on the icon: a glyph width of 40 on an icon
                    // width of 30 draws it 5 px further left.
                    final int n3 = n - (this.icon.glyphWidth('\ued3d') - x.getIconWidth()) / 2;
                    final int n4 = n2 - (this.icon.glyphKerning('\ued3d') - x.getIconHeight()) / 2;
                    this.icon.drawGlyph('\ued3d', g, n3, n4);
                }
                this.icon.drawGlyph(this.enabled ? this.iconChar : this.altChar, g, n + x.getIconOffsetX(), n2 + PageFactory.getIconOffsetY());
                break;
            }
            case 1: {
                if (!this.pressed) {
                    FormBox.fillGradientV(g, 16382715, 13160156, n, n2, this.width, this.height);
                    g.setColor(-11842741);
                } else {
                    FormBox.fillGradientV(g, 8104929, 155334, n, n2, this.width, this.height);
                    g.setColor(-1);
                }
                g.drawRect(n, n2, this.width, this.height);
                // The label is centred: with a width of 100 and text 60 wide, it starts 20 px in.
                TextWrapper.drawWrapped(g, this.font, this.label, n + (this.width - this.font.stringWidth(this.label)) / 2, n2 + (this.height - this.font.getFontHeight()) / 2, new int[2], PageFactory.getInstance().icons);
            }
        }
    }

    public IconButton(final int n, final int n2, final char c, final char c2) {
        super(n, n2, PageFactory.getInstance().getIconWidth(), PageFactory.getInstance().getIconHeight());
        this.pressed = false;
        this.iconChar = c;
        this.altChar = c2;
        this.icon = PageFactory.getInstance().icons;
        this.enabled = true;
        this.style = 0;
    }

    public IconButton(final int n, final int n2, final int n3, final int n4, final String label) {
        super(n, n2, n3, n4);
        this.label = label;
        this.font = AppConfig.getInstance().getFontFactory().createFont(1, true, false, -11842741, false);
        this.enabled = true;
        this.style = 1;
    }
}
