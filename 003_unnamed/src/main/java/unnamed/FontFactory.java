package unnamed;

public interface FontFactory 
{
    /**
     * The two ints and three flags are passed through unchanged; implementations decide how they
     * map onto a CanvasFont.
     */
    public abstract CanvasFont createFont(int i, boolean flag, boolean flag1, int j, boolean flag2);
}
