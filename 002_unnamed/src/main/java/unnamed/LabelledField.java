/*
 * Draws a focusable one-line caption followed by a fixed suffix, indented by a gap, and reports
 * activation while it is the current widget. rebuildLabel runs from the constructor and from
 * onSizeChanged. When caption plus suffix is wider than the room, it keeps a MapCanvas holding the
 * whole text; otherwise it keeps none. paint uses that MapCanvas only while the field is current,
 * and onTick repaints it on every tick. A field that is not current draws the caption cut down
 * with "..." before the suffix. rebuildLabel depends on font, text, gapWidth and suffix, so it
 * must run after all four are set.
 */
package unnamed;

public final class LabelledField extends Widget
{

    public final boolean isFocusable()
    {
        return true;
    }

    private boolean isWrapped()
    {
        // True only while the field is current and the last rebuild found the text too wide; a
        // field that is not current never paints through the MapCanvas, even when one exists.
        return isCurrent() && wrappedLabel != null;
    }

    public final void paint(Painter painter, int x, int y)
    {
        int available = availableWidth();
        // On losing focus the MapCanvas query is reset, so it starts over the next time the field
        // is current; the frame is drawn only around the current field.
        if(!isCurrent())
        {
            if(wrappedLabel != null)
                wrappedLabel.resetQuery();
        } else
        {
            FormBox.drawFrameFor(painter, x, y, this);
        }
        font.setStyle(-14006936);
        if(!isWrapped())
        {
            int room = available - font.stringWidth(suffix);
            String shown;
            if(font.stringWidth(text) > room)
            {
                // Grows the prefix one char at a time from 2 until its width passes room minus the
                // ellipsis, then keeps one char fewer. E.g. if "Ham" fits but "Hamb" does not,
                // shown is "Ham..." plus suffix. Reaching the end of the text without overflow
                // shows it whole.
                int end = 2;
                int limit = room - font.stringWidth("...");
                while(true)
                {
                    if(end >= text.length())
                    {
                        shown = text + suffix;
                        break;
                    }
                    if(font.substringWidth(text, 0, end) > limit)
                    {
                        shown = text.substring(0, end - 1) + "..." + suffix;
                        break;
                    }
                    end++;
                }
            } else
            {
                shown = text + suffix;
            }
            font.drawStringTo(painter, shown, x + gapWidth, y + PaddedItem.getDefaultPadding());
        } else
        {
            wrappedLabel.showVersionBanner(painter, x + gapWidth, y + PaddedItem.getDefaultPadding());
        }
        // Sets the style on the passed-in font object again once drawing is done.
        font.setStyle(-16777216);
    }

    private void rebuildLabel()
    {
        if(font.stringWidth(text) > availableWidth() - font.stringWidth(suffix))
            wrappedLabel = new MapCanvas(font, text + suffix, availableWidth(), -14006936);
        else
            wrappedLabel = null;
    }

    public LabelledField(int x, int y, int w, TextPainter textFont, String caption, String link, int gap)
    {
        super(x, y, w, textFont.getFontHeight() + PaddedItem.getDefaultPadding() * 2);
        font = textFont;
        text = caption;
        gapWidth = gap;
        path = !link.startsWith("/") ? link : "gmm".concat(String.valueOf(EmptyTile.current().getBaseUrl().substring(4))).concat(String.valueOf(link));
        // Only paths starting with "gmm:" get an empty suffix; the suffix is counted in every
        // width check above.
        suffix = !path.startsWith("gmm:") ? " \001\uED09" : "";
        rebuildLabel();
    }

    public final int findFirst(KeyPress keypress)
    {
        if(!isCurrent())
            return super.findFirst(keypress);
        switch(keypress.code)
        {
        // While current, key code 7 returns -3, the same value ToolBar treats as choosing an item
        // when its ListBox returns it.
        case 7: 
            return -3;
        }
        return super.findFirst(keypress);
    }

    public final int hitTestSelf(InputEvent event)
    {
        return event.isPointerDown() && isCurrent() ? -3 : -1;
    }

    public final void onTick(int elapsed)
    {
        if(isWrapped())
            invalidate();
    }

    public static int measureMarker(TextPainter textFont)
    {
        return textFont.stringWidth("XX");
    }

    public final void onSizeChanged(int unused, int newWidth)
    {
        if(newWidth != width)
            rebuildLabel();
    }

    private int availableWidth()
    {
        // Width minus the left gap and two more pixels; caption and suffix together must fit in
        // this to avoid truncation.
        return width - gapWidth - 2;
    }

    private final TextPainter font;
    public final String text;
    private final int gapWidth;
    public final String path;
    private final String suffix;
    private MapCanvas wrappedLabel;
}
