/*
 * A text widget whose drawLines adds a fixed offset, taken from secondaryId at construction, to
 * its third argument before the inherited drawing.
 */
package unnamed;

public final class OffsetWidget extends TextWidget
{
    private final int yOffset;

    public final void drawLines(GraphicsCanvas canvas, int secondId, int thirdId)
    {
        super.drawLines(canvas, secondId, thirdId + yOffset);
    }
    
    public OffsetWidget(LocationHistoryPanel widget, int targetId, int lineCount, int initialCount, CanvasFont font, String label, int secondaryId)
    {
        super(targetId, lineCount, initialCount, font, label);
        yOffset = secondaryId;
    }
}
