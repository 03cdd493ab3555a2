/*
 * Declares callbacks for an entry given by coordinate or by index.
 */
package unnamed;

public interface ServerEventListener
{
    public void onEntry(Coordinate point, LocationReporter caller);
    public void onIndexedEntry(int index, LocationReporter caller);
}
