/*
 * Clips a container's drawing to an inner rectangle whose margins come from the length of a
 * four-entry colour table. Subclasses supply the clip height through getOutlineMode, and they
 * supply a content widget. The static block derives the inset and border from that length. draw
 * saves the canvas clip, narrows it to the inner area, delegates to the container's drawing and
 * then restores the saved clip.
 */
package unnamed;

public abstract class OutlinedText extends ContainerWidget {

    public static final int[] OUTLINE_COLORS = new int[]{-14006936, -4860423, 12973567, -1};
    public static final int LAST_OUTLINE_INDEX;
    public static final int OUTLINE_INSET;
    public static final int OUTLINE_BORDER;
    public int[] outlineColors;

    public abstract int getOutlineMode();

    public abstract Widget getContent();

    public int getInnerWidth() {
        return this.width - OUTLINE_BORDER - OUTLINE_INSET;
    }

    public final int getPaddingX() {
        return OUTLINE_INSET;
    }

    public final void setOutlineColors(int[] colors) {
        // Only the count is checked, and the array itself is kept, not copied.
        if (colors.length != OUTLINE_COLORS.length) {
            throw new IllegalArgumentException("Number of outline colors should be equal to " + OUTLINE_COLORS.length);
        } else {
            this.outlineColors = colors;
        }
    }

    public void draw(GraphicsCanvas target, int x, int y) {
        int cx = target.getClipX();
        int cy = target.getClipY();
        int cw = target.getClipWidth();
        int ch = target.getClipHeight();
        target.setClipRect(x + OUTLINE_INSET, y + this.getPaddingY(), this.getInnerWidth(), this.getOutlineMode());
        super.draw(target, x, y);
        target.setClip(cx, cy, cw, ch);
    }

    static {
        LAST_OUTLINE_INDEX = OUTLINE_COLORS.length - 1;
        // With four colours the last index is 3, the inset is 5 and the border is 3, so
        // getInnerWidth returns width minus 8.
        OUTLINE_INSET = LAST_OUTLINE_INDEX + 2;
        OUTLINE_BORDER = LAST_OUTLINE_INDEX;
    }

    public OutlinedText(int x, int y, int width, int height) {
        super(x, y, width, height);
        this.setOutlineColors(OUTLINE_COLORS);
    }
}
