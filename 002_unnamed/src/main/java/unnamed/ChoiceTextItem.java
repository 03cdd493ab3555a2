/*
 * Directions list allowing at most three legs, with -1 as the default index, whose items are
 * described as icon text. copy and selectedRoute build a new instance on the same query and icon
 * cache, then carry state across field by field.
 */
package unnamed;

public final class ChoiceTextItem extends Directions {


    public final int getDefaultIndex() {
        return -1;
    }

    public final int getMaxLegs() {
        return 3;
    }

    public ChoiceTextItem(ComponentHost host, RemoteIconCache cache) {
        super(host, cache);
    }

    /**
     * Returns "" for an item that needs a redraw unless force is set; otherwise kind 3 wins over
     * kind 2, and any other item gets the cache's character for its leg time.
     */
    public final String describeItem(int index, RemoteIconCache cache, boolean force) {
        VectorPath item = (VectorPath) this.getItemAt(index);
        if (item.needsRedraw() && !force) {
            return "";
        } else if (item.isKind3()) {
            return PageFactory.iconText('e');
        } else {
            return item.isKind2() ? PageFactory.iconText('\uED17') : PageFactory.iconText(cache.charForKey(this.getLegTime(index)));
        }
    }

    public final ChoiceTextItem copy() {
        ChoiceTextItem map = new ChoiceTextItem(this.getQuery(), this.cache);
        map.date = this.date;
        map.flags = this.flags;
        map.extras = this.extras;
        // The index blob and leg range are fetched again only when this item has children.
        if (this.hasChildren()) {
            map.getBlob(this.getIndexId());
            map.getNodesBetween(this.legFrom, this.legTo);
        }

        return map;
    }

    /** The chosen neighbouring route, as a new request of the same rank and time. */
    public final ChoiceTextItem selectedRoute() {
        ChoiceTextItem route = copy();
        route.timeInfo = this.timeInfo;
        route.seconds = this.seconds;
        route.rank = this.rank;
        return route;
    }

    public ChoiceTextItem(RemoteIconCache cache) {
        super(cache);
    }

    public final String describeLeg(int i, RemoteIconCache cache) {
        return this.describeItem(i, cache, true);
    }

    public DataRecord createRecord() {
        return null;
    }
}
