package unnamed;

/**
 * A phone-specific reader of the serving cell (cell id, area code, network codes), chosen at
 * startup by platform and handed to WorldKey.setSource.
 */
public interface WorldSource {

    /** The serving cell now, as a WorldKey. */
    WorldKey getCellLocation();
}
