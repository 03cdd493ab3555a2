package unnamed;

/**
 * Immutable input record; phase and kind are the numeric codes listed beside their fields.
 */
public final class InputEvent
{

    private final int phase; // 0=start, 1=drag, 2=end, 4=cancel

    private final int kind; // 1=pointer, 2=press, 3=focus, 4=key, 5=scroll, 6=wheel
    public final int x;
    public final int y;
    public final long time;
    public final Point point;
    
    public final boolean isPointer()
    {
        // A press also counts as a pointer event, so isActivation is true for kinds 1 and 2.
        return 1 == kind || 2 == kind;
    }

    public final boolean isFocus()
    {
        return 3 == kind;
    }

    public final boolean isPress()
    {
        return 2 == kind;
    }

    public final boolean isDrag()
    {
        return 1 == phase;
    }

    public final boolean isStart()
    {
        return 0 == phase;
    }

    public final boolean isEnd()
    {
        return 2 == phase;
    }

    public final boolean isCancel()
    {
        return 4 == phase;
    }

    public final boolean isKeyEvent()
    {
        return 4 == kind;
    }

    public final boolean isWheel()
    {
        return 6 == kind;
    }

    public final boolean isScroll()
    {
        return 5 == kind;
    }

    /**
     * A pointer release close to where the press started (within SWIPE_DISTANCE on both axes).
     */
    public final boolean isTap()
    {
        return isPointer() && isEnd() && point != null
            && Math.abs(x - point.x) < SWIPE_DISTANCE && Math.abs(y - point.y) < SWIPE_DISTANCE;
    }

    /**
     * A pointer release at least SWIPE_DISTANCE left of its press, mostly sideways: forward.
     */
    public final boolean isSwipeForward()
    {
        return isPointer() && isEnd() && point != null
            && point.x - x >= SWIPE_DISTANCE && Math.abs(y - point.y) < point.x - x;
    }

    /**
     * A pointer release at least SWIPE_DISTANCE right of its press, mostly sideways: back.
     */
    public final boolean isSwipeBack()
    {
        return isPointer() && isEnd() && point != null
            && x - point.x >= SWIPE_DISTANCE && Math.abs(y - point.y) < x - point.x;
    }

    /** Pixels a pointer must travel for a swipe. */
    public static final int SWIPE_DISTANCE = 20;

    /**
     * A scroll event carries its direction in y: negative scrolls up, positive down.
     */
    public final boolean isScrollUp()
    {
        return isScroll() && y < 0;
    }

    public final boolean isScrollDown()
    {
        return isScroll() && y > 0;
    }

    /**
     * This and the aliases below return exactly what the method they call returns.
     */
    public final boolean isBegin()
    {
        return isStart();
    }

    public final boolean isDragging()
    {
        return isDrag();
    }

    public final boolean isActivation()
    {
        return isPointer();
    }

    public final boolean isOpening()
    {
        return isStart();
    }

    public final String toString()
    {
        return super.toString();
    }

    public InputEvent(int phase, int kind, int x, int y, long time, Point point)
    {
        this.phase = phase;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.time = time;
        this.point = point;
    }
}
