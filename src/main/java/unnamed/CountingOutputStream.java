package unnamed;

import java.io.OutputStream;

/**
 * Output stream that only counts the bytes written to it
 */
public final class CountingOutputStream extends OutputStream {
    public int count = 0;

    public CountingOutputStream() {
        this.count = 0;
    }

    public final void write(int b) {
        count++;
    }
}
