package unnamed;

public final class Mode
{

    /**
     * The name may be any string given to create, including null.
     */
    public final String toString()
    {
        return name;
    }

    public final String name;

    public final int kindA;

    public final int kindB;

    public static int KIND_2 = 2;
    public static int KIND_3 = 3;
    public static int KIND_4 = 4;
    public static int KIND_5 = 5;
    public static int KIND_7 = 7;
    public static int KIND_8 = 8;

    /**
     * defaultKind is stored as kindA and expandKind as kindB.
     */
    public static Mode create(String name, int defaultKind, int expandKind)
    {
        return new Mode(name, defaultKind, expandKind);
    }

    private Mode(String s, int i, int j)
    {
        name = s;
        kindA = i;
        kindB = j;
    }

}
