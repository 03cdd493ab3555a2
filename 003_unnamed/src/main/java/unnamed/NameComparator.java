/*
 * Menu task that orders listeners by their place names, using String.compareTo, so ordering is
 * case-sensitive.
 */
package unnamed;

public final class NameComparator extends MenuTask
{
    public NameComparator(String name, LocationHistoryPanel parent)
    {
        super(name, parent, "ns");
    }

    public final int compareByDistance(Listener wrapper1, Listener wrapper2)
    {
        return wrapper1.place.getName().compareTo(wrapper2.place.getName());
    }
}
