package javax.microedition.io;

import java.io.IOException;

/**
 * Stand-in for the phone's generic connection.
 */
public interface Connection {

    void close() throws IOException;
}
