package com.nttdocomo.io;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the phone's HTTP connection, as Connector.open gives it for http addresses.
 */
public interface HttpConnection extends Connection {

    String GET = "GET";

    void setRequestMethod(String method) throws IOException;

    void connect() throws IOException;

    /** The length of the answer's body, once connected. */
    long getLength();

    DataInputStream openDataInputStream() throws IOException;
}
