package unnamed;

/**
 * A control whose current state can be written into a record for the server.
 */
public interface StateProvider {
    DataRecord buildState();
}
