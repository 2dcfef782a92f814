/*
 * Copies an input stream into one byte array in 1024-byte reads, stopping when a read returns no
 * bytes, and closes the stream in a finally block so a failed read still closes it.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {
    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            for (int count = stream.read(buffer); count > 0; count = stream.read(buffer)) {
                out.write(buffer, 0, count);
            }
        } finally {
            stream.close();
        }
        return out.toByteArray();
    }
}
