package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Byte array output stream that gives access to its buffer without copying it; the valid bytes are
 * getBuffer()[0 .. size()-1].
 */
public final class ByteArrayStream extends ByteArrayOutputStream {

	public ByteArrayStream() {
		super();
	}

	/** @return the internal buffer, which may be longer than size() */
	public final byte[] getBuffer() {
		return buf;
	}
}
