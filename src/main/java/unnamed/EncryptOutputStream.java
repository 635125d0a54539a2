package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * AES-CBC encryption (codec 64), the counterpart of DecryptInputStream: a random IV block
 * first, then the data in CBC blocks with PKCS5 padding. Nothing is written before the
 * first data byte; execute() (or close()) writes the padded last block.
 */
public final class EncryptOutputStream extends OutputStream implements IoAction {

    private OutputStream out;
    private BlockCipherMode encoder;
    private byte[] plainBlock = new byte[16];
    private byte[] encodedBlock = new byte[16];
    private int plainLength = 0;
    private boolean started = false;
    private boolean finished = false;

    /**
     * @param key the AES key
     * @param out receives the IV and the encrypted blocks
     */
    public EncryptOutputStream(byte[] key, OutputStream out) {
        this.out = out;
        this.encoder = new BlockCipherMode(true, key);
    }

    public final void write(int b) throws IOException {
        start();
        plainBlock[plainLength++] = (byte) b;
        if (plainLength == 16) {
            writeBlock();
        }
    }

    public final void write(byte[] buf, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(buf[off + i]);
        }
    }

    /** Blocks are written as they fill; a flush passes on what is written. */
    public final void flush() throws IOException {
        out.flush();
    }

    /** Write the IV: a random block encrypted with a zero chain becomes the chain itself. */
    private void start() throws IOException {
        if (started) {
            return;
        }
        started = true;
        byte[] iv = KeyProvider.randomBytes(16);
        encoder.processBlock(iv, 0, encodedBlock, 0);
        out.write(encodedBlock, 0, 16);
    }

    private void writeBlock() throws IOException {
        encoder.processBlock(plainBlock, 0, encodedBlock, 0);
        out.write(encodedBlock, 0, 16);
        plainLength = 0;
    }

    /** Pad and write the last block, then finish the stream below. */
    public final void execute() throws IOException {
        if (finished) {
            return;
        }
        finished = true;
        start();
        int pad = 16 - plainLength;
        while (plainLength < 16) {
            plainBlock[plainLength++] = (byte) pad;
        }
        writeBlock();
        out.flush();
        if (out instanceof IoAction) {
            ((IoAction) out).execute();
        }
    }

    public final void close() throws IOException {
        execute();
        out.close();
    }
}
