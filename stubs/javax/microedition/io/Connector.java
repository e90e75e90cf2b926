/*
 * Maps the phone's connection factory onto a local scratchpad file and on to HTTP through
 * java.net.
 */
package javax.microedition.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import com.nttdocomo.io.HttpConnection;

/**
 * Stand-in for the phone's connection factory.
 * scratchpad:///0;pos=N is the phone's scratchpad from byte N on: a file (system property
 * "scratchpad") of the descriptor's size ("scratchpad.size"), zero-filled when new. Reading or
 * writing past its end fails.
 * http:// addresses give an HttpConnection over java.net, whose whole answer is read on connect.
 */
public final class Connector {

    public static final int READ = 1;
    private static String sized;

    private Connector() {
    }

    /**
     * The mode argument is ignored and every address is opened as HTTP, unlike the library's
     * Connector, which chooses a protocol from the address scheme and opens in the given mode.
     */
    public static Connection open(String url, int mode, boolean timeouts) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        if (timeouts) {
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
        }
        return new HttpConnection() {
            private byte[] body;

            public void setRequestMethod(String method) throws IOException {
                http.setRequestMethod(method);
            }

            public void connect() throws IOException {
                try (InputStream in = http.getInputStream()) {
                    body = in.readAllBytes();
                }
            }

            public long getLength() {
                return body.length;
            }

            public DataInputStream openDataInputStream() {
                return new DataInputStream(new ByteArrayInputStream(body));
            }

            public void close() {
                http.disconnect();
            }
        };
    }

    /**
     * Only scratchpad addresses are accepted here, while the library's stream shortcuts work for
     * any scheme that gives a stream.
     */
    public static DataInputStream openDataInputStream(String url) throws IOException {
        FileInputStream in = new FileInputStream(scratchpad());
        in.getChannel().position(position(url));
        return new DataInputStream(new BufferedInputStream(in));
    }

    public static DataOutputStream openDataOutputStream(String url) throws IOException {
        return new DataOutputStream(openOutputStream(url));
    }

    public static OutputStream openOutputStream(String url) throws IOException {
        RandomAccessFile file = new RandomAccessFile(scratchpad(), "rw");
        long size = file.length();
        file.seek(position(url));
        return new BufferedOutputStream(new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                if (file.getFilePointer() + len > size) {
                    throw new IOException("past the end of the scratchpad");
                }
                file.write(b, off, len);
            }

            public void close() throws IOException {
                file.close();
            }
        });
    }

    private static long position(String url) throws IOException {
        if (!url.startsWith("scratchpad:///0;pos=")) {
            throw new IOException("not a scratchpad address: " + url);
        }
        return Long.parseLong(url.substring(url.indexOf("pos=") + 4));
    }

    /** The scratchpad file, made at its size the first time it is used. */
    private static synchronized String scratchpad() throws IOException {
        String path = System.getProperty("scratchpad", "scratchpad.sp");
        if (!path.equals(sized)) {
            try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
                long size = Long.parseLong(System.getProperty("scratchpad.size", "0"));
                if (file.length() < size) {
                    file.setLength(size);
                }
            }
            sized = path;
        }
        return path;
    }
}
