package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Change key of a mail (content 256): the mail flags that changed, by mail key (1054724 unread,
 * 1054752 unread count to adjust).
 */
public final class FlagUpdate implements Persistable {
	public IntObjectMap flags = new IntObjectMap();

	public final void setUnread(boolean unread) {
		flags.put(1054724, unread ? BoolValues.TRUE : BoolValues.FALSE);
	}

	public final String getKey() {
		return new StringBuffer().append(flags).append("J2MEMail").toString();
	}

	public final boolean matches(Persistable other) {
		return other != null && getKey().equals(other.getKey());
	}

	public final Result writeTo(OutputStream stream) {
		try {
			DataSerializer.writeObject(new DataOutputStream(stream), flags);
			return Result.OK;
		} catch (IOException e) {
			return Result.WRITE_FAILED;
		}
	}

	public final Result readFrom(InputStream stream) {
		try {
			flags = (IntObjectMap) DataSerializer.readObject(new DataInputStream(stream));
			return Result.OK;
		} catch (IOException e) {
			return Result.READ_FAILED;
		}
	}
}
