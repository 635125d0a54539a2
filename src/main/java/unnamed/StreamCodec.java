package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the encoder and the decoder streams of the packet codecs for SecureSession:
 * 32 is zlib compression, 64 is AES-CBC encryption with the IV sent first and PKCS5
 * padding. An encoder writes nothing until data is written to it, and finishes its
 * output in execute() (IoAction).
 */
public class StreamCodec {

    /** Compression level of codec 32 (zlib's default). */
    private static final int COMPRESSION_LEVEL = 6;

    /**
     * @param codecId the codec id
     * @param key     the endpoint's key (codec 64)
     * @param stream  where the encoded data goes
     * @return the encoder, or null for a codec this client doesn't have
     */
    public OutputStream createEncoder(short codecId, byte[] key, OutputStream stream) {
        switch (codecId) {
            case 32:
                return new CompressingOutputStream(stream, COMPRESSION_LEVEL);
            case 64:
                return key == null ? null : new EncryptOutputStream(key, stream);
            default:
                Log.error("no encoder for codec " + codecId);
                return null;
        }
    }

    /**
     * @param codecId the codec id
     * @param key     the endpoint's key (codec 64)
     * @param stream  the encoded data
     * @return the decoder, or null for a codec this client doesn't have
     */
    public InputStream createDecoder(short codecId, byte[] key, InputStream stream) {
        switch (codecId) {
            case 32:
                return new InflateInputStream(stream);
            case 64:
                return key == null ? null : new DecryptInputStream(key, stream);
            default:
                Log.error("no decoder for codec " + codecId);
                return null;
        }
    }
}
