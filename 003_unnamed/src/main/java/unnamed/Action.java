/*
 * A single no-argument command that callers run through execute.
 */
package unnamed;

public interface Action {
    void execute();
}
