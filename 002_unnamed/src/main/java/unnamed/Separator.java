/*
 * A Directions that has no record, default index 0 and at most one leg, built either around a host
 * or around an icon cache.
 */
package unnamed;

public final class Separator extends Directions
{
	
	public DataRecord getRecord()
	{
	    return null;
	}

    public Separator(ComponentHost host)
    {
        super(host, null);
    }

    public final int getDefaultIndex()
    {
        return 0;
    }

    public final int getMaxLegs()
    {
        return 1;
    }

    public Separator(RemoteIconCache iconCache)
    {
        super(iconCache);
    }
}
