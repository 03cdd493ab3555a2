package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives the body of a server reply as a stream.
 */
public interface Runner {

  void receive(InputStream input) throws IOException;
}
