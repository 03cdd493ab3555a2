package unnamed;

import javax.microedition.lcdui.Font;

public final class SmallScreenGraphics extends GraphicsContext {

    private final boolean compact;

    /** Default text font (UIHelper.textStyle); size 0 requests get it once it is set. */
    public Font2 style;

    public SmallScreenGraphics(final int screenHeight) {
        // True when the screen fits more than 18 lines of the default font. With 12px lines the
        // threshold is 216px.
        this.compact = (screenHeight > Font.getFont(0, 0, 8).getHeight() * 18);
    }

    @Override
    public final Font2 createFontRenderer(int size, final boolean firstFlag, final boolean secondFlag, final int option, final boolean thirdFlag) {
        // On tall screens sizes 1 and 2 are raised by one step.
        if (this.compact) {
            switch (size) {
                case 1: {
                    size = 2;
                    break;
                }
                case 2: {
                    size = 3;
                    break;
                }
            }
        }
        if (size == 0 && this.style != null) {
            return this.style;
        }
        // All other sizes pass through unchanged.
        return super.createFontRenderer(size, firstFlag, secondFlag, option, thirdFlag);
    }
}
