package unnamed;

import java.io.IOException;

public final class DirectionsRoute extends Directions {
    /**
     * Parses a single-leg route. A stream that readFrom rejects raises IOException instead of
     * returning a partial route.
     */
    public static DirectionsRoute parse(Callback source, RemoteIconCache cache) throws IOException {
        DirectionsRoute route = new DirectionsRoute(cache);
        if (route.readFrom(source)) {
            return route;
        }
        throw new IOException("Malformed directions stream.");
    }

    @Override
    public final int getKind() {
        return 0;
    }

    @Override
    public Callback getHeader() {
        return null;
    }

    @Override
    public final int getLegValue() {
        return this.getLeg().value;
    }

    public DirectionsRoute(RemoteIconCache cache) {
        super(cache);
    }

    public DirectionsRoute(ComponentHost host) {
        super(host, null);
    }

    @Override
    public final int getMaxLegs() {
        return 1;
    }
}
