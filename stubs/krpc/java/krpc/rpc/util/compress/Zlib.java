// Stand-in for krpc, written from the project's callers: zlib (deflate with zlib header)
// decompression.
package krpc.rpc.util.compress;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class Zlib {

    public byte[] unzip(byte[] data) throws IOException {
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }
}
