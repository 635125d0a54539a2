package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class CompressingOutputStream extends OutputStream implements IoAction {
    private ZlibStream zStream;
    private int bufferSize;
    private int mode;
    private byte[] outBuffer;
    private OutputStream out;
    private boolean compressing;
    private byte[] singleByte;

    public CompressingOutputStream(OutputStream out, int level) {
        this(out, level, false);
    }

    private CompressingOutputStream(OutputStream out, int level, boolean nowrap) {
        this.zStream = new ZlibStream();

        this.bufferSize = 512;
        this.mode = 0;
        this.outBuffer = new byte[this.bufferSize];
        this.singleByte = new byte[1];

        this.out = out;

        ZlibStream s = this.zStream;

        int nowrap2 = nowrap ? -10 : 10;
        s.deflateState = new DeflateState();
        s.deflateState.deflateInit(s, level, nowrap2);

        this.compressing = true;
    }

    public final void execute() throws IOException {
        this.drainBuffer();
        if (this.out instanceof IoAction) {
            ((IoAction) this.out).execute();
        }
        this.close();
    }

    public final void write(int b) throws IOException {
        this.singleByte[0] = (byte) b;
        this.write(this.singleByte, 0, 1);
    }

    public final void write(byte[] buf, int off, int n) throws IOException {
        if (n == 0) {
            return;
        } else {
            this.zStream.nextIn = buf;
            this.zStream.nextInIndex = off;
            this.zStream.availIn = n;

            do {
                this.zStream.nextOut = this.outBuffer;
                this.zStream.nextOutIndex = 0;
                this.zStream.availOut = this.bufferSize;
                int ret;
                if (this.compressing) {
                    ret = this.zStream.deflate(this.mode);
                } else {
                    ret = this.zStream.inflate(this.mode);
                }

                if (ret != 0) {
                    throw new IOException();
                }

                this.out.write(this.outBuffer, 0, this.bufferSize
                        - this.zStream.availOut);
            } while (this.zStream.availIn > 0 || this.zStream.availOut == 0);

        }
    }

    private void drainBuffer() throws IOException {
        int ret;
        do {
            this.zStream.nextOut = this.outBuffer;
            this.zStream.nextOutIndex = 0;
            this.zStream.availOut = this.bufferSize;
            if (this.compressing) {
                ret = this.zStream.deflate(4);
            } else {
                ret = this.zStream.inflate(4);
            }

            if (ret != 1 && ret != 0) {
                throw new IOException();
            }

            if (this.bufferSize - this.zStream.availOut > 0) {
                this.out.write(this.outBuffer, 0, this.bufferSize
                        - this.zStream.availOut);
            }
        } while (this.zStream.availIn > 0 || this.zStream.availOut == 0);

        this.flush();
    }

    private void releaseResources() {
        if (this.zStream == null) {
            return;
        }
        if (this.compressing) {
            ZlibStream stream = this.zStream;
            if (stream.deflateState != null) {
                stream.deflateState.deflateEnd();
                stream.deflateState = null;
            }
        } else {
            ZlibStream stream = this.zStream;
            if (stream.inflateState != null) {
                stream.inflateState.inflateEnd(stream);
                stream.inflateState = null;
            }
        }

        this.zStream.nextIn = null;
        this.zStream.nextOut = null;
        this.zStream = null;
    }

    public final void close() throws IOException {
        if (this.out == null) {
            return;
        }
        try {
            this.drainBuffer();
        } catch (IOException ioe) {
            // errors while finishing the stream are passed to the caller
            throw ioe;
        } finally {
            this.releaseResources();
            this.out.close();
            this.out = null;
        }

    }

    public final void flush() throws IOException {
        this.out.flush();
    }
}
