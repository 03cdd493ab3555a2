/*
 * Supplies fonts one size step larger on tall screens. Size code 1 becomes 2 and 2 becomes 3, and
 * every other code passes through to Painter.createFont unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontScaler extends Painter {

    private final boolean largeLayout;

    @Override
    public final TextPainter createFont(int sizeCode, boolean italic, boolean bold, int face, boolean upper) {
        if (this.largeLayout) {
            switch (sizeCode) {
                case 1:
                    sizeCode = 2;
                    break;
                case 2:
                    sizeCode = 3;
                default:
            }
        }

        return super.createFont(sizeCode, italic, bold, face, upper);
    }

    public FontScaler(int screenHeight) {
        // Tall means more than 18 lines of the small plain system font; with a 12 px font the
        // threshold is 216 px, so a 320 px screen counts as large.
        this.largeLayout = screenHeight > Font.getFont(0, 0, 8).getHeight() * 18;
    }
}
