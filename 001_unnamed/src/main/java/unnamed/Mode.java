/*
 * Bundles a display name, a command type and a priority into an immutable value that only create
 * can build; toString returns the name. The static ints give command type values by number.
 */
package unnamed;

public final class Mode
{

    public final String toString()
    {
        return name;
    }

    public final String name;

    public final int commandType;

    public final int priority;

    public static int BACK = 2;
    public static int CANCEL = 3;
    public static int OK = 4;
    public static int HELP = 5;
    public static int EXIT = 7;
    public static int ITEM = 8;

    /**
     * commandType is the MIDP Command type (BACK, CANCEL, OK, ...) and priority its priority.
     */
    public static Mode create(String name, int commandType, int priority)
    {
        return new Mode(name, commandType, priority);
    }

    private Mode(String s, int i, int j)
    {
        name = s;
        commandType = i;
        priority = j;
    }

}
