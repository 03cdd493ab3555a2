/*
 * Objects that read and write themselves on data streams and report visibility, enabled and active
 * flags and a kind.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Storable {
    boolean readFrom(DataInput dis) throws IOException;

    void writeTo(DataOutput dos) throws IOException;

    boolean isVisible();

    boolean isEnabled();

    boolean isActive();

    int getKind();
}
