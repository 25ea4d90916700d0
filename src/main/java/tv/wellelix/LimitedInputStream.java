/*
 * Caps how many bytes may pass through a wrapped stream. Both read methods add what they return to
 * bytesRead and throw IOException once the total exceeds maxBytes.
 */
package tv.wellelix;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// A FilterInputStream that throws once more than `maxBytes` bytes have passed through it.
public final class LimitedInputStream extends FilterInputStream {
    public int bytesRead;
    public final int maxBytes;

    public LimitedInputStream(InputStream inputStream, int maxBytes) {
        super(inputStream);
        this.maxBytes = maxBytes;
    }

    @Override
    public final int read() throws IOException {
        int read = in.read();
        if (read >= 0) {
            int total = this.bytesRead + 1;
            this.bytesRead = total;
            if (total > this.maxBytes) {
                throw new IOException("EPG response too large");
            }
        }
        return read;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int read = in.read(buffer, offset, length);
        // End of stream (-1) and empty reads leave the count unchanged. Example: with maxBytes 10,
        // reads of 8 then 4 reach 12, so the second read throws.
        if (read > 0 && (this.bytesRead = this.bytesRead + read) > this.maxBytes) {
            throw new IOException("EPG response too large");
        }
        return read;
    }
}
