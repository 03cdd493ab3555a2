/*
 * Represents a directions result that holds a single leg. It is read from a DataRecord and reports
 * kind 0, no header, at most one leg, and that leg's current step as its leg value.
 */
package unnamed;

import java.io.IOException;

public final class DirectionsRoute extends Directions {
    public static DirectionsRoute parse(DataRecord source, RemoteIconCache cache) throws IOException {
        DirectionsRoute route = new DirectionsRoute(cache);
        // A stream that readFrom rejects becomes an IOException rather than a half-filled route.
        if (route.readFrom(source)) {
            return route;
        }
        throw new IOException("Malformed directions stream.");
    }

    public final int getKind() {
        return 0;
    }

    public DataRecord getHeader() {
        // Routes of this kind carry no header record.
        return null;
    }

    public final int getLegValue() {
        return this.getLeg().getCurrentStep();
    }

    /** A single-leg route shows its only leg. */
    public final int getDefaultIndex() {
        return 0;
    }

    public DirectionsRoute(RemoteIconCache cache) {
        super(cache);
    }

    public DirectionsRoute(ComponentHost host) {
        super(host, null);
    }

    public final int getMaxLegs() {
        return 1;
    }
}
