package unnamed;

public interface FontFactory 
{
    /**
     * The two ints and three flags are passed through unchanged; implementations decide how they
     * map onto a Font2.
     */
    public abstract Font2 createFont(int i, boolean flag, boolean flag1, int j, boolean flag2);
}
