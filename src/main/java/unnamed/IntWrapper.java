/*
 * Message holding an int that travels as one byte. readFrom stores the next stream byte (0–255)
 * and fails at end of stream. writeTo writes only the low 8 bits, so a value of 300 goes out as
 * 44.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IntWrapper extends FixedTypeMessage {

	public int value;

	public IntWrapper() {
		this.value = 0;
	}

	public IntWrapper(final int value) {
		this.value = value;
	}

	public final boolean isReady() {
		return CharUtils.isFolderId(this.value);
	}

	public final Result readFrom(final InputStream in) {
		try {
			final int read = in.read();
			if (read < 0) {
				return Result.FAILURE;
			}
			this.value = read;
		} catch (final IOException e) {
			return Result.FAILURE;
		}
		return Result.SUCCESS;
	}

	/**
	 * The argument must be an IntWrapper; any other Value throws ClassCastException.
	 */
	public final boolean isEqualTo(final Value value) {
		if (((IntWrapper) value).value == this.value) {
			return true;
		} else {
			return false;
		}
	}

	public final int hashCode() {
		// Equal values give equal hashes, consistent with isEqualTo.
		return this.value;
	}

	public final Result writeTo(final OutputStream out) {
		try {
			out.write(this.value);
		} catch (final IOException e) {
			return Result.FAILURE;
		}
		return Result.SUCCESS;
	}

	public final String getDisplayName() {
		return Integer.toString(this.value);
	}

}
